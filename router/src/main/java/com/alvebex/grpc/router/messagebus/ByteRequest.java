package com.alvebex.grpc.router.messagebus;

import com.alvebex.grpc.router.DeviceIdentity;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * A request towards a specific device within a domain.
 *
 * @param destination the device destination
 * @param payload     the payload
 * @param responseId  the response id
 * @param timeout     the timeout representation
 * @param timeUnit    the timeout unit
 */
public record ByteRequest(DeviceIdentity destination, BytePayload payload, String responseId,
                          long timeout, TimeUnit timeUnit) implements Serializable {

  /**
   * Create a request with a new payload.
   *
   * @param request the original request.
   * @param payload the new payload.
   * @return the new request.
   */
  public static ByteRequest copy(ByteRequest request, BytePayload payload) {
    // Keeps destination, response id and timeout, so the copy is still matched to and evicted as
    // the original request.
    return new ByteRequest(request.destination, payload, request.responseId, request.timeout,
        request.timeUnit);
  }

  @Override
  public String toString() {
    // Leaves out payload and timeout to keep log lines short.
    return "ByteRequest[destination=%s, responseId=%s]".formatted(destination,
        responseId);
  }
}
