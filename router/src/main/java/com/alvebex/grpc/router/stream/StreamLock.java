package com.alvebex.grpc.router.stream;

import com.google.common.util.concurrent.Uninterruptibles;

import io.grpc.stub.StreamObserver;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A concurrent lock for the {@link StreamObserver} client stream. */
class StreamLock<T> {
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * The wait is retried in 5-second slices so a stuck holder shows up as repeated warnings instead
   * of a silent hang.
   */
  private static final long MAX_LOCK_WAIT_SECONDS = 5L;

  private final Lock lock = new ReentrantLock();
  private final StreamObserver<T> streamToClient;

  private final AtomicBoolean streamIsOpen = new AtomicBoolean(true);

  public StreamLock(StreamObserver<T> streamToClient) {
    this.streamToClient = streamToClient;
  }

  private void waitForLock() {
    // Loops until the lock is held; interrupts are deferred rather than aborting the wait, so
    // callers never proceed without the lock.
    while (!Uninterruptibles.tryLockUninterruptibly(lock, MAX_LOCK_WAIT_SECONDS, TimeUnit.SECONDS)) {
      LOG.warn("Waited {}s without obtaining lock. Continue waiting...", MAX_LOCK_WAIT_SECONDS);
    }
  }

  public void withLock(Runnable runnable) {
    waitForLock();
    try {
      runnable.run();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Execute the provided consumer while holding the lock to the stream.
   *
   * @param consumer consumer to execute
   */
  public void withStream(Consumer<StreamObserver<T>> consumer) {
    withStream(false, consumer);
  }

  /**
   * Execute the provided consumer while holding the lock to the stream and close the stream after
   * the consumer is running.
   *
   * @param close should the stream be closed after running the consumer
   * @param consumer the consumer to run
   */
  public void withStream(boolean close, Consumer<StreamObserver<T>> consumer) {
    // Once a close has run, later consumers are skipped, so nothing is written to the stream after
    // it completes or fails.
    waitForLock();
    try {
      if (streamIsOpen.get()) {
        consumer.accept(streamToClient);
        if (close) {
          // The flag is only cleared after the consumer returns normally; if it throws, the stream
          // stays marked open.
          streamIsOpen.set(false);
        }
      }
    } finally {
      lock.unlock();
    }
  }
}
