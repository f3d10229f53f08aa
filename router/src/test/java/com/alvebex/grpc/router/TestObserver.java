package com.alvebex.grpc.router;

import io.grpc.stub.StreamObserver;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Records how a stream ends: with its last value, or with the error.
 *
 * @param <V> the value type.
 */
public class TestObserver<V> implements StreamObserver<V> {

  public final CompletableFuture<V> done = new CompletableFuture<>();
  private final Consumer<V> onValue;
  private V last;

  /**
   * Ignores values; only the ending is recorded.
   */
  public TestObserver() {
    this(value -> {});
  }

  public TestObserver(Consumer<V> onValue) {
    this.onValue = onValue;
  }

  @Override
  public void onNext(V value) {
    // Kept for onCompleted, which completes done with the last value, or null if none arrived.
    last = value;
    onValue.accept(value);
  }

  @Override
  public void onError(Throwable t) {
    done.completeExceptionally(t);
  }

  @Override
  public void onCompleted() {
    done.complete(last);
  }
}
