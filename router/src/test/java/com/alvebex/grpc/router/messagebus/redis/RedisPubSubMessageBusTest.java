/*
 * Tests RedisPubSubMessageBus with two instances on separate Redis connections, which stand in for
 * two router processes. One instance sends a blocking request, the other dequeues it for the same
 * device and sends a response, and that response ends the sender's wait. A request that nobody
 * answers returns empty after its timeout, and the receiver then finds nothing left to dequeue.
 */
package com.alvebex.grpc.router.messagebus.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.StringValue;
import com.alvebex.grpc.router.TestDevice;
import com.alvebex.grpc.router.messagebus.BytePayload;
import com.alvebex.grpc.router.messagebus.ByteRequest;
import com.alvebex.grpc.router.messagebus.ByteResponse;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Needs a redis-server on REDIS_HOST:REDIS_PORT, by default 127.0.0.1:6379. */
class RedisPubSubMessageBusTest {

  /**
   * A random device id keeps this run apart from any other messages on the same Redis server.
   */
  private static final TestDevice DEVICE = new TestDevice("tenant-a", UUID.randomUUID().toString());

  @Test
  void requestSentOnOneInstanceIsServedOnAnother() throws Exception {
    var senderConnection = new RedisConnection();
    var receiverConnection = new RedisConnection();
    var sender = new RedisPubSubMessageBus(senderConnection);
    var receiver = new RedisPubSubMessageBus(receiverConnection);
    try {
      var payload = BytePayload.create(StringValue.of("ping"));
      var answered = new ByteRequest(DEVICE, payload, UUID.randomUUID().toString(), 5,
          TimeUnit.SECONDS);
      // sendBlockingRequest waits for a response or its timeout, so it runs on another thread
      // while this thread plays the receiver.
      var response = CompletableFuture.supplyAsync(() -> sender.sendBlockingRequest(answered));

      assertEquals(payload, receiver.dequeueBlocking(DEVICE, 5, TimeUnit.SECONDS)
          .orElseThrow().payload());
      var reply = BytePayload.create(StringValue.of("pong"));
      // The request's responseId addresses the response to the sender that is waiting for it.
      receiver.sendResponse(new ByteResponse(DEVICE, reply, answered.responseId()));
      assertEquals(reply, response.get(5, TimeUnit.SECONDS).orElseThrow().payload());

      var unanswered = new ByteRequest(DEVICE, payload, UUID.randomUUID().toString(), 200,
          TimeUnit.MILLISECONDS);
      // Nobody dequeues this request, so the call returns empty once its 200 ms timeout has
      // passed.
      assertEquals(Optional.empty(), sender.sendBlockingRequest(unanswered));
      // Lets the timeout response published on return reach the receiver.
      Thread.sleep(100);
      // The unanswered request is no longer there for the receiver within 500 ms.
      assertEquals(Optional.empty(), receiver.dequeueBlocking(DEVICE, 500, TimeUnit.MILLISECONDS));
    } finally {
      // Both buses are disposed before the connections they use are shut down.
      sender.dispose();
      receiver.dispose();
      senderConnection.get().shutdown();
      receiverConnection.get().shutdown();
    }
  }
}
