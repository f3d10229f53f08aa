/*
 * Callback for when failures reach the threshold; receives threshold and window size.
 */
package com.alvebex.grpc.router.metrics;

@FunctionalInterface
public interface ErrorRateExceededHandler {
  void onErrorRateExceeded(double error, int total);
}
