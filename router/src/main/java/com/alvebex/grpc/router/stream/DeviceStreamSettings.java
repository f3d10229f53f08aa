/*
 * Timing limits for a device stream listener and whether overdue responses close the stream;
 * defaults are 900, 10 and 30 seconds.
 */
package com.alvebex.grpc.router.stream;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public record DeviceStreamSettings(Duration cloudRunRequestTimeout,
                                   Duration gracefulShutdownTimeout,
                                   Duration maxPollWaitDuration,
                                   BooleanSupplier closeStreamOnResponseTimeout) {
  public static Duration DEFAULT_CLOUD_RUN_REQUEST_TIMEOUT = Duration.ofSeconds(900);
  public static Duration DEFAULT_GRACEFUL_SHUTDOWN_TIMEOUT = Duration.ofSeconds(10);
  public static Duration DEFAULT_MAX_POLL_WAIT_DURATION = Duration.ofSeconds(30);

  public DeviceStreamSettings(BooleanSupplier closeStreamOnResponseTimeout) {
    this(
        DEFAULT_CLOUD_RUN_REQUEST_TIMEOUT,
        DEFAULT_GRACEFUL_SHUTDOWN_TIMEOUT,
        DEFAULT_MAX_POLL_WAIT_DURATION,
        closeStreamOnResponseTimeout
    );
  }

  public static DeviceStreamSettings defaultSettings() {
    // Default settings never close a stream on response timeouts.
    return new DeviceStreamSettings(() -> false);
  }

  /**
   * Subtracts the grace period and one poll wait from the request timeout, giving 860 seconds with
   * the defaults; a negative result stops the listener after its first poll.
   */
  public Duration maxExecutionTime() {
    return Duration.ofSeconds(cloudRunRequestTimeout
        .toSeconds() - gracefulShutdownTimeout.toSeconds() - maxPollWaitDuration.toSeconds());
  }
}
