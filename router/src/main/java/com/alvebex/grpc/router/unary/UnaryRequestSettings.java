package com.alvebex.grpc.router.unary;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A configuration POJO for tuneable settings for the {@link UnaryRequestDispatcher}
 *
 * @param crashOnErrorRateExceeded should the gRPC service terminate with a crash when error rate
 *     exceeds a specific threshold
 * @param crashMinimumProcessAge used when {@link #crashOnErrorRateExceeded} is true, should any
 *     crash initiate only after this amount of time since process start
 * @param requestTimeout timeout of a request dispatched on the message bus
 */
public record UnaryRequestSettings(
    BooleanSupplier crashOnErrorRateExceeded,
    Duration crashMinimumProcessAge,
    Duration requestTimeout) {

  /**
   * Gives a newly started process time before an exceeded error rate may terminate it.
   */
  public static final Duration DEFAULT_CRASH_MINIMUM_PROCESS_AGE = Duration.ofMinutes(3);

  /**
   * Settings with the default minimum process age before crashing and the default request
   * timeout.
   */
  public UnaryRequestSettings(BooleanSupplier crashOnErrorRateExceeded) {
    this(crashOnErrorRateExceeded, DEFAULT_CRASH_MINIMUM_PROCESS_AGE, DEFAULT_REQUEST_TIMEOUT);
  }

  /**
   * Get default settings, which crash the service when the error rate is exceeded.
   *
   * @return the default settings
   */
  public static UnaryRequestSettings defaultSettings() {
    // The supplier is read on every exceeded event, so a dynamic supplier can toggle crashing at
    // runtime.
    return new UnaryRequestSettings(() -> true);
  }

  /**
   * Declared below the constructor that uses it; static initialization completes before any
   * instance is created, so the value is set.
   */
  public static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(8);
}
