/*
 * Tests ErrorRate over a window of the last hundred outcomes. An operation closed without
 * success() counts as a failure. The exceeded handler fires once when failures reach half of the
 * window. Increase listeners get the failure count each time it rises below that point.
 */
package com.alvebex.grpc.router.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ErrorRateTest {

  private static void capture(ErrorRate errorRate, boolean success, int times) {
    for (int i = 0; i < times; i++) {
      // Closing the operation records its outcome. It counts as a success only if success() was
      // called first.
      try (var operation = errorRate.operation()) {
        if (success) {
          operation.success();
        }
      }
    }
  }

  @Test
  void handlerIsCalledOnceHalfOfLastHundredFailed() {
    var exceeded = new AtomicInteger();
    List<Integer> increases = new CopyOnWriteArrayList<>();
    var errorRate = new ErrorRate((error, total) -> exceeded.incrementAndGet());
    errorRate.addIncreaseListener((failures, total) -> increases.add(failures));

    capture(errorRate, false, 49);
    assertEquals(0, exceeded.get());
    // Each of the 49 failures raised the count, so the listener last saw 49.
    assertEquals(49, increases.getLast());

    capture(errorRate, false, 1);
    assertEquals(1, exceeded.get());
    // The 50th failure calls the handler but not the increase listener, which still has 49 calls.
    assertEquals(49, increases.size());

    // A full window of successes pushes every failure out.
    capture(errorRate, true, 100);
    capture(errorRate, false, 1);
    assertEquals(1, exceeded.get());
    // After the hundred successes, one failure gives a count of 1 and the handler is not called
    // again.
    assertEquals(1, increases.getLast());
  }

  @Test
  void keepsCountingPastMoreOutcomesThanAnIntHolds() {
    var exceeded = new AtomicInteger();
    var errorRate = new ErrorRate((error, total) -> exceeded.incrementAndGet());

    // Over 2^31 outcomes in all; this takes some 40 seconds.
    capture(errorRate, true, Integer.MAX_VALUE);
    // Fifty failures after Integer.MAX_VALUE successes still reach the threshold exactly once.
    capture(errorRate, false, 50);
    assertEquals(1, exceeded.get());
  }
}
