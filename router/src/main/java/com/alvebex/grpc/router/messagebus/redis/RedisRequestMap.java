/*
 * Adapts a Redisson RMap keyed by responseId to RequestMap. fastRemove turns the count of deleted
 * keys into true when it is above zero, that is, when the entry existed.
 */
package com.alvebex.grpc.router.messagebus.redis;

import com.alvebex.grpc.router.messagebus.ByteRequest;
import com.alvebex.grpc.router.messagebus.RequestMap;

import java.util.concurrent.Future;

import org.redisson.api.RMap;

public record RedisRequestMap(RMap<String, ByteRequest> map) implements RequestMap {

  @Override
  public Future<ByteRequest> removeAsync(String responseId) {
    return map.removeAsync(responseId);
  }

  @Override
  public boolean fastRemove(String responseId) {
    return map.fastRemove(responseId) > 0;
  }
}
