package com.alvebex.grpc.router.unary;

import com.alvebex.grpc.router.metrics.ErrorRate;
import com.alvebex.grpc.router.metrics.ErrorRateExceededHandler;
import com.alvebex.grpc.router.metrics.PrometheusMetrics;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Error rate used by the {@link UnaryRequestDispatcher}. */
public final class UnaryRequestErrorRate implements ErrorRateExceededHandler {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private final ErrorRate errorRate = new ErrorRate(this);
  private final AtomicBoolean errorRateExceeded = new AtomicBoolean(false);
  private final IntConsumer systemExit;
  private final BooleanSupplier crashOnErrorRateExceeded;
  private final long minProcessAgeBeforeCrash;
  private final PrometheusMetrics metrics;

  /**
   * Instantiate an error rate for monitoring unexpected errors when dispatching a request via the
   * unary-request dispatcher.
   *
   * @param settings unary request settings contains whether to crash when error rate is exceeded
   *     and after which process age
   * @param metrics prometheus metrics
   */
  public UnaryRequestErrorRate(UnaryRequestSettings settings, PrometheusMetrics metrics) {
    this(
        System::exit,
        settings.crashOnErrorRateExceeded(),
        settings.crashMinimumProcessAge().toMillis(),
        metrics);
  }

  UnaryRequestErrorRate(
      IntConsumer systemExit,
      BooleanSupplier crashOnErrorRateExceeded,
      long minProcessAgeBeforeCrash,
      PrometheusMetrics metrics) {
    this.systemExit = systemExit;
    this.crashOnErrorRateExceeded = crashOnErrorRateExceeded;
    // Stored as an absolute deadline: e.g. with a 3 minute minimum, crashes are allowed only once
    // 180000 ms have passed since construction.
    this.minProcessAgeBeforeCrash = System.currentTimeMillis() + minProcessAgeBeforeCrash;
    this.metrics = metrics;
  }

  public ErrorRate errorRate() {
    return errorRate;
  }

  @Override
  public void onErrorRateExceeded(double exceededThreshold, int sampleSize) {
    LOG.error("Error rate {} exceeded over the last {} requests", exceededThreshold, sampleSize);

    // The flag is checked last so only the first qualifying call exits the process; calls made too
    // early or with crashing disabled leave it unset.
    if (crashOnErrorRateExceeded.getAsBoolean()
        && isProcessOldEnoughToCrash()
        && errorRateExceeded.compareAndSet(false, true)) {
      LOG.error(
          "Force service termination. Error rate {} exceeded over the last {} requests",
          exceededThreshold,
          sampleSize);
      metrics.forceTerminationCounter().inc();

      // Terminate the process by system exiting
      systemExit.accept(1);
    }
  }

  private boolean isProcessOldEnoughToCrash() {
    return System.currentTimeMillis() > minProcessAgeBeforeCrash;
  }
}
