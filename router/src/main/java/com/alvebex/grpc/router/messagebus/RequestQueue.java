/*
 * Keeps, per device identity, a local FIFO of response ids naming requests held in a RequestMap;
 * the queue stores only ids, and the request itself is fetched from the map when polled. Adding an
 * id also starts a virtual thread that, once the request's timeout passes, drops the id from the
 * queue and the map if they are still there. Queues are created lazily per identity and never
 * removed from the map of queues.
 */
package com.alvebex.grpc.router.messagebus;

import com.google.common.util.concurrent.Uninterruptibles;
import com.alvebex.grpc.router.DeviceIdentity;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue used for requests.
 */
public class RequestQueue {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  /**
   * Keyed by the identity object, so lookups rely on the DeviceIdentity implementation's equals
   * and hashCode.
   */
  private final ConcurrentMap<DeviceIdentity, BlockingQueue<String>> queues = new ConcurrentHashMap<>();
  private final RequestMap requestMap;

  /**
   * Create a queue using a request map.
   *
   * @param requestMap the request map
   */
  public RequestQueue(RequestMap requestMap) {
    this.requestMap = requestMap;
  }

  private BlockingQueue<String> queue(DeviceIdentity identity) {
    return queues.computeIfAbsent(identity, k -> new LinkedBlockingQueue<>());
  }


  /**
   * Add a request to the queue.
   *
   * @param request the request
   */
  public void add(ByteRequest request) {
    queue(request.destination()).add(request.responseId());
    // Each added request gets its own virtual thread, named after the response id, that only
    // sleeps and then evicts.
    Thread.ofVirtual().name("request-evicter-" + request.responseId())
        .start(() -> evict(request));
  }

  private void evict(ByteRequest request) {
    Uninterruptibles.sleepUninterruptibly(request.timeout(), request.timeUnit());
    // Returns false when poll or remove already took the id, so only requests that nobody consumed
    // are logged as evicted.
    if (queue(request.destination()).remove(request.responseId())) {
      LOG.trace("Evicted: {}", request);
    }
    if (requestMap.fastRemove(request.responseId())) {
      LOG.trace("Evicted from map: {}", request);
    }
  }

  /**
   * Remove a response from the queue.
   *
   * @param response the response
   */
  public void remove(ByteResponse response) {
    // Compares with equals on the response's id, so every id equal to it is dropped; a null
    // response id throws here.
    queue(response.identity()).removeIf(responseId -> response.responseId().equals(responseId));
  }

  /**
   * Poll for a request.
   *
   * @param identity the device identity
   * @param timeout  the timeout representation
   * @param timeUnit the timeout unit
   * @return the request
   */
  public Optional<ByteRequest> poll(DeviceIdentity identity, long timeout, TimeUnit timeUnit) {
    try {
      // Yields null when nothing arrives within the timeout, which falls through to an empty
      // result.
      final String responseId = queue(identity).poll(timeout, timeUnit);
      if (responseId != null) {
        // The same timeout also bounds the map lookup, so with a 5 second timeout one call can
        // block for up to about 10 seconds.
        final ByteRequest request = requestMap.removeAsync(responseId).get(timeout, timeUnit);
        if (request == null) {
          LOG.debug(
              "No request found with response-id [{}] for [{}] while polling. This can happen if the client "
                  + "reconnected to a different service instance before the local blocking queue got updated "
                  + "through Redis pub/sub", responseId, identity);
        }
        return Optional.ofNullable(request);
      }
    } catch (InterruptedException e) {
      LOG.debug("Interrupted while polling request for [{}]", identity);
      // Restores the interrupt flag that catching the exception cleared, so callers can still see
      // it.
      Thread.currentThread().interrupt();
    } catch (ExecutionException | TimeoutException e) {
      // The id was already taken from the queue before this failure, so the request cannot be
      // polled again.
      LOG.error("Error when removing request for [{}] from Redis. Message has been lost", identity,
          e);
    }
    return Optional.empty();
  }
}
