package com.alvebex.grpc.router.unary;

import com.google.protobuf.Message;
import com.alvebex.grpc.router.DeviceIdentity;

import java.util.Optional;

/**
 * A functional interface to inject custom behavior to a unary request result (response).
 *
 * @param <T> the request message type
 * @param <F> the response message type
 */
@FunctionalInterface
public interface UnaryRequestCompletedHook<T extends Message, F extends Message> {

  /**
   * Invoked when a unary-request have completed. The result holds either a non-null response or a
   * non-null error (mutually exclusive).
   *
   * <p>This method should never throw. Any exception thrown by the hook will be erroneously
   * interpreted as an exception thrown by the endpoint itself.
   *
   * @param destination the device identity of the device receiving (handling) the request
   * @param request the request that was sent to the device
   * @param result either the response from the device, or an unexpected error trying to get a
   *     response
   * @return the result to return to the calling gRPC service
   */
  Optional<F> onCompleted(DeviceIdentity destination, T request, UnaryRequestResult<F> result);

  /**
   * POJO a unary request result, holding either a device response or an unexpected error (trying to
   * get a response).
   *
   * @param response the device response, mutually exclusive with an error
   * @param error the unexpected error, mutually exclusive with a response
   * @param <F> the response message type
   */
  record UnaryRequestResult<F extends Message>(F response, Throwable error) {}
}
