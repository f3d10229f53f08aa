/*
 * Tests that UnaryRequestErrorRate calls its exit function after sixty failed operations only in
 * one case: the supplier returns true and the third argument is -1. If the supplier returns false,
 * or the third argument is 60_000, nothing exits. When it does exit, it passes 1 once and adds one
 * to the force termination counter.
 */
package com.alvebex.grpc.router.unary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvebex.grpc.router.metrics.ErrorRate;
import com.alvebex.grpc.router.metrics.GrpcRouterPrometheusMetrics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class UnaryRequestErrorRateTest {

  private static void fail(ErrorRate errorRate, int times) {
    for (int i = 0; i < times; i++) {
      // Closing without calling success() records a failure.
      errorRate.operation().close();
    }
  }

  @Test
  void exitsOnceOnlyWhenCrashingIsOnAndProcessIsOldEnough() {
    var metrics = new GrpcRouterPrometheusMetrics("test");
    // The counter is read first so that the check below counts only the exit this test causes.
    var terminations = metrics.forceTerminationCounter().get();
    List<Integer> exits = new CopyOnWriteArrayList<>();

    fail(new UnaryRequestErrorRate(exits::add, () -> false, -1, metrics).errorRate(), 60);
    fail(new UnaryRequestErrorRate(exits::add, () -> true, 60_000, metrics).errorRate(), 60);
    assertEquals(List.of(), exits);

    fail(new UnaryRequestErrorRate(exits::add, () -> true, -1, metrics).errorRate(), 60);
    // Sixty failures give exactly one exit, and its argument is 1.
    assertEquals(List.of(1), exits);
    assertEquals(terminations + 1, metrics.forceTerminationCounter().get());
  }
}
