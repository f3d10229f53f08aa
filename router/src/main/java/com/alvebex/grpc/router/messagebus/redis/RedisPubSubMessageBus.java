package com.alvebex.grpc.router.messagebus.redis;

import com.google.protobuf.StringValue;
import com.alvebex.grpc.router.DeviceIdentity;
import com.alvebex.grpc.router.messagebus.BytePayload;
import com.alvebex.grpc.router.messagebus.ByteRequest;
import com.alvebex.grpc.router.messagebus.ByteResponse;
import com.alvebex.grpc.router.messagebus.MessageBus;
import com.alvebex.grpc.router.messagebus.RequestQueue;
import com.alvebex.grpc.server.Disposable;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.redisson.api.RMap;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.api.listener.StatusListener;
import org.redisson.client.RedisException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link MessageBus} that uses Redis Pub/Sub.
 *
 * <p>Whenever a request is made a {@link ByteRequest} without payload is published to a requests
 * {@link RTopic}. Server instances listen to the topic and add each request to a local queue.
 * {@link ByteResponse}s are then published back into another topic where each request awaits a
 * response.
 *
 * <p>Requests are stored in a distributed {@link RMap} in Redis. In case the request timed out and
 * a device checks the queue for new messages it is able to quickly determine if it still has to
 * retrieve and send a response.
 */
public class RedisPubSubMessageBus implements MessageBus, Disposable {
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private static final byte[] RESPONSE_TIMEOUT_BYTES = StringValue.of("ResponseTimeout")
      .toByteArray();

  private final RTopic requestsTopic;
  private final RTopic responsesTopic;
  private final int requestsListener;
  private final int requestsStatusListener;
  private final int responsesListener;
  private final int responsesStatusListener;

  private final ConcurrentMap<String, CompletableFuture<ByteResponse>> responsesMap =
      new ConcurrentHashMap<>();

  private final RequestQueue requestQueue;
  private final RMap<String, ByteRequest> requestsMap;

  /**
   * Setup the Redis pub sub connection.
   *
   * @param redissonSupplier the method to get the underlying redis connection
   */
  public RedisPubSubMessageBus(Supplier<RedissonClient> redissonSupplier) {
    var namespace = "device";
    var redisson = redissonSupplier.get();

    // Names are prefixed with the service name when one is set, so different services sharing one
    // Redis keep their maps and topics apart.
    requestsMap = redisson.getMap(Namespace.namespaced("map", namespace, "requests"));
    this.requestQueue = new RequestQueue(new RedisRequestMap(requestsMap));
    requestsTopic = redisson.getTopic(Namespace.namespaced("topic", namespace, "requests"));
    // Listener ids are kept so dispose can remove exactly these listeners.
    requestsStatusListener = requestsTopic.addListener(new TopicStatusListener());
    requestsListener = requestsTopic.addListener(ByteRequest.class,
        (channel, message) -> onByteRequest(channel, message));

    responsesTopic = redisson.getTopic(Namespace.namespaced("topic", namespace, "responses"));
    responsesStatusListener = responsesTopic.addListener(new TopicStatusListener());
    responsesListener = responsesTopic.addListener(ByteResponse.class,
        (channel, message) -> onByteResponse(channel, message));
  }

  @Override
  public void dispose() {
    LOG.info("Close topic subscriptions");
    requestsTopic.removeListener(requestsListener, requestsStatusListener);
    responsesTopic.removeListener(responsesListener, responsesStatusListener);
  }

  private void onByteRequest(CharSequence channel, ByteRequest request) {
    LOG.debug("Received request with response-id [{}]", request.responseId());
    // Every instance subscribed to the topic queues every request, so any instance can serve the
    // device that polls it.
    this.requestQueue.add(request);
  }

  private void onByteResponse(CharSequence channel, ByteResponse response) {
    LOG.debug("Received response-id [{}]", response.responseId());
    // Only the instance that sent the request holds a future for this id; on the others the lookup
    // is null and only the local queue is cleared.
    var future = this.responsesMap.remove(response.responseId());
    if (future != null) {
      LOG.debug("Complete request for response-id [{}]", response.responseId());
      future.complete(response);
    }
    this.requestQueue.remove(response);
  }

  @Override
  public Optional<ByteResponse> sendBlockingRequest(ByteRequest request) {
    try {
      var response = new CompletableFuture<ByteResponse>();
      // The future is registered before publishing, so a response that arrives quickly is not
      // lost.
      responsesMap.put(request.responseId(), response);
      // The full request is stored in Redis while only a payload-less copy is published, so
      // pollers must fetch the payload from the map.
      requestsMap.fastPut(request.responseId(), request);
      publish(requestsTopic, ByteRequest.copy(request, BytePayload.empty()));
      return Optional.ofNullable(response.get(request.timeout(), request.timeUnit()));
    } catch (RedisException e) {
      // A Redis error caused by an interrupt is not logged as an error.
      if (!(e.getCause() instanceof InterruptedException)) {
        LOG.error("Caught redis exception while sending request", e);
      }
    } catch (ExecutionException e) {
      LOG.error("Caught exception for {}", request, e);
    } catch (TimeoutException e) {
      LOG.trace("Timed out waiting for {}", request, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      // A non-null value here means nothing completed the request, so every instance is told to
      // drop it.
      var removed = responsesMap.remove(request.responseId());
      if (removed != null) {
        publishTimeoutResponse(request);
      }
    }
    return Optional.empty();
  }

  /**
   * Publish a timeout response through the topic so record is ack:ed.
   *
   * @param request the timed out request
   */
  private void publishTimeoutResponse(ByteRequest request) {
    // Failures are only logged at trace level so cleanup never throws out of the finally block.
    try {
      // Notify the device that the request timed out
      responsesTopic.publish(new ByteResponse(request.destination(), new BytePayload(
          RESPONSE_TIMEOUT_BYTES),
          request.responseId()));
    } catch (Exception e) {
      LOG.trace("Caught exception on publish timeout response", e);
    }
  }

  @Override
  public Optional<ByteRequest> dequeueBlocking(DeviceIdentity deviceIdentifier, long timeout,
      TimeUnit unit) {
    return this.requestQueue.poll(deviceIdentifier, timeout, unit);
  }

  @Override
  public void sendResponse(ByteResponse response) {
    // The response is not completed locally; it is delivered through the topic listener, including
    // on this instance.
    publish(responsesTopic, response);
  }

  /**
   * Publish the message to given topic.
   *
   * @param topic the topic to publish message to
   * @param message the message to publish
   * @param <T> the message type
   */
  private static <T> void publish(RTopic topic, T message) {
    // The count is how many subscribers received the message; zero means no instance was
    // listening.
    long count = topic.publish(message);
    if (LOG.isDebugEnabled()) {
      LOG.debug("{} subscribers on {} received {}", count, topic.getChannelNames(), message);
    }
  }

  private static class TopicStatusListener implements StatusListener {
    @Override
    public void onSubscribe(String name) {
      LOG.info("Topic '{}' subscribed", name);
    }

    @Override
    public void onUnsubscribe(String name) {
      LOG.warn("Topic '{}' unsubscribed", name);
    }
  }

}
