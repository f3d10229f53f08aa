/*
 * Callback given the failure count and window size after a failure below the threshold.
 */
package com.alvebex.grpc.router.metrics;

public interface ErrorRateIncreaseListener {
  void onErrorRateIncrease(int failures, int total);
}
