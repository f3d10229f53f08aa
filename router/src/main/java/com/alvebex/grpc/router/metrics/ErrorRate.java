/*
 * Tracks the outcomes of the last 100 operations in a ring buffer and reacts when failures reach
 * half of them. Callers open an Operation, call success() if it worked, and close it. Closing
 * records the outcome under a lock, and each recorded failure triggers a scan of the whole buffer.
 * Fifty or more failures call the exceeded handler; fewer pass the current failure count to every
 * increase listener. The buffer starts all true, so early failures count against assumed
 * successes.
 */
package com.alvebex.grpc.router.metrics;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ErrorRate {
  private static final int BUFFER_SIZE = 100;
  private static final double ERROR_RATE_THRESHOLD = 0.5;
  private final boolean[] buffer = new boolean[BUFFER_SIZE];
  private final Lock lock = new ReentrantLock();

  private final ErrorRateExceededHandler exceededHandler;
  private int writeSequence = 0;

  private final int acceptableFailureCount;

  private final List<ErrorRateIncreaseListener> increaseListeners = new CopyOnWriteArrayList<>();

  public ErrorRate(ErrorRateExceededHandler handler) {
    this.exceededHandler = handler;
    // With a 0.5 threshold this rounds 100 * 0.5 to 50, the failure count at which the rate counts
    // as exceeded.
    this.acceptableFailureCount = (int) Math.round(BUFFER_SIZE * (1.0d - ERROR_RATE_THRESHOLD));
    Arrays.fill(buffer, true); // By default, assume everything is success
  }

  public void addIncreaseListener(ErrorRateIncreaseListener listener) {
    increaseListeners.add(listener);
  }

  public void removeIncreaseListener(ErrorRateIncreaseListener listener) {
    increaseListeners.remove(listener);
  }

  public Operation operation() {
    return new Operation(this);
  }

  private void capture(boolean success) {
    lock.lock();
    try {
      // The sequence wraps modulo the buffer size, so the oldest outcome is overwritten and the
      // index never overflows.
      int index = writeSequence % BUFFER_SIZE;
      buffer[index] = success;
      writeSequence = (writeSequence + 1) % BUFFER_SIZE;

      // Successes never trigger a scan, so the handler and the listeners run only after a failure,
      // while the lock is still held.
      if (!success && isErrorRateExceeded()) {
        exceededHandler.onErrorRateExceeded(ERROR_RATE_THRESHOLD, BUFFER_SIZE);
      }
    } finally {
      lock.unlock();
    }
  }

  private boolean isErrorRateExceeded() {
    int failures = 0;
    for (int i = 0; i < BUFFER_SIZE; i++) {
      if (!buffer[i]) {
        failures++;
      }
      // Returns as soon as the count reaches the limit, so in that case the listeners are not
      // told.
      if (failures >= acceptableFailureCount) {
        return true;
      }
    }
    for (ErrorRateIncreaseListener listener : increaseListeners) {
      listener.onErrorRateIncrease(failures, BUFFER_SIZE);
    }
    return false;
  }

  public static final class Operation implements AutoCloseable {
    private final ErrorRate errorRate;
    /**
     * Starts false, so an Operation closed without success() is recorded as a failure.
     */
    private boolean success = false;

    private Operation(ErrorRate errorRate) {
      this.errorRate = errorRate;
    }

    public void success() {
      this.success = true;
    }

    @Override
    public void close() {
      errorRate.capture(success);
    }
  }
}
