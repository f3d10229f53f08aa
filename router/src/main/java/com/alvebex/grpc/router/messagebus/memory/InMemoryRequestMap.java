/*
 * Adapts a shared ConcurrentMap of requests keyed by responseId to RequestMap. removeAsync removes
 * the entry on another thread through supplyAsync; fastRemove removes it at once and reports
 * whether it existed.
 */
package com.alvebex.grpc.router.messagebus.memory;

import com.alvebex.grpc.router.messagebus.ByteRequest;
import com.alvebex.grpc.router.messagebus.RequestMap;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

public record InMemoryRequestMap(ConcurrentMap<String, ByteRequest> map) implements RequestMap {

  @Override
  public Future<ByteRequest> removeAsync(String responseId) {
    return CompletableFuture.supplyAsync(() -> map.remove(responseId));
  }

  @Override
  public boolean fastRemove(String responseId) {
    return (map.remove(responseId) != null);
  }
}
