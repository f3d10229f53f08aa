package com.alvebex.grpc.router.messagebus;

import com.alvebex.grpc.router.DeviceIdentity;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * The message bus abstraction interface.
 */
public interface MessageBus {

  /**
   * Send a blocking request.
   *
   * @param request the request.
   * @return the resulting response.
   */
  Optional<ByteResponse> sendBlockingRequest(ByteRequest request);

  /**
   * Dequeue a request originally sent by {@link #sendBlockingRequest(ByteRequest)}.
   *
   * @param destination the destination that the request should have been directed to.
   * @param timeout     the timeout representation.
   * @param unit        the timeout unit.
   * @return the request, if available.
   */
  Optional<ByteRequest> dequeueBlocking(DeviceIdentity destination, long timeout, TimeUnit unit);

  /**
   * Send a response.
   *
   * @param response the response.
   */
  void sendResponse(ByteResponse response);
}
