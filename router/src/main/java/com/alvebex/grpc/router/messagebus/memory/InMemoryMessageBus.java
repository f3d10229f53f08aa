/*
 * Carries requests and responses between callers and devices inside one process.
 * sendBlockingRequest stores a pending future and the full request under the request's responseId,
 * queues a payload-less copy in a RequestQueue, then waits up to the request's timeout. A device
 * takes queued entries through dequeueBlocking and answers through sendResponse, which completes
 * the matching future. The request map is shared with the queue through InMemoryRequestMap, so
 * both sides see the same entries.
 */
package com.alvebex.grpc.router.messagebus.memory;

import com.google.protobuf.StringValue;
import com.alvebex.grpc.router.DeviceIdentity;
import com.alvebex.grpc.router.messagebus.BytePayload;
import com.alvebex.grpc.router.messagebus.ByteRequest;
import com.alvebex.grpc.router.messagebus.ByteResponse;
import com.alvebex.grpc.router.messagebus.MessageBus;
import com.alvebex.grpc.router.messagebus.RequestQueue;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements {@link MessageBus} in memory.
 */
public class InMemoryMessageBus implements MessageBus {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private static final byte[] RESPONSE_TIMEOUT_BYTES = StringValue.of("ResponseTimeout")
      .toByteArray();

  /**
   * Waiting futures keyed by responseId; each entry is removed either by sendResponse or by the
   * finally block of sendBlockingRequest, whichever runs first.
   */
  private final ConcurrentMap<String, CompletableFuture<ByteResponse>> responsesMap =
      new ConcurrentHashMap<>();

  private final ConcurrentMap<String, ByteRequest> requestsMap;
  private final RequestQueue requestQueue;

  public InMemoryMessageBus() {
    this(new ConcurrentHashMap<>());
  }

  InMemoryMessageBus(ConcurrentMap<String, ByteRequest> requestsMap) {
    this.requestsMap = requestsMap;
    // The same map instance backs the queue, so removals made through the queue act on the entries
    // put in sendBlockingRequest.
    this.requestQueue = new RequestQueue(new InMemoryRequestMap(requestsMap));
  }

  @Override
  public Optional<ByteResponse> sendBlockingRequest(ByteRequest request) {
    try {
      var response = new CompletableFuture<ByteResponse>();
      // Registered before queueing so that a response arriving before get() starts still finds its
      // future.
      responsesMap.put(request.responseId(), response);
      requestsMap.put(request.responseId(), request);
      requestQueue.add(ByteRequest.copy(request, BytePayload.empty()));
      return Optional.ofNullable(response.get(request.timeout(), request.timeUnit()));
    } catch (ExecutionException e) {
      LOG.error("Caught exception for {}", request, e);
    } catch (TimeoutException e) {
      LOG.trace("Timed out waiting for {}", request, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      // A non-null result means no response claimed the future, since sendResponse removes it
      // before completing it.
      var removed = responsesMap.remove(request.responseId());
      if (removed != null) {
        // Remove the unanswered request from the queue using a timeout response
        requestQueue.remove(new ByteResponse(request.destination(), new BytePayload(
            RESPONSE_TIMEOUT_BYTES),
            request.responseId()));
      }
    }
    return Optional.empty();
  }

  @Override
  public Optional<ByteRequest> dequeueBlocking(DeviceIdentity identity, long timeout,
      TimeUnit timeUnit) {
    return this.requestQueue.poll(identity, timeout, timeUnit);
  }

  @Override
  public void sendResponse(ByteResponse response) {
    LOG.debug("Received response-id [{}]", response.responseId());
    var future = responsesMap.remove(response.responseId());
    if (future != null) {
      LOG.debug("Complete request for response-id [{}]", response.responseId());
      future.complete(response);
    }
    // Runs even when no caller is waiting any more.
    requestQueue.remove(response);
  }
}
