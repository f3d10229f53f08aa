package com.alvebex.grpc.router.unary;

import com.google.protobuf.Message;
import com.alvebex.grpc.router.DeviceIdentity;

/**
 * A functional interface to inject custom behavior to a received unary request.
 *
 * @param <T> the request message type
 */
@FunctionalInterface
public interface UnaryRequestReceivedHook<T extends Message> {

  /**
   * Invoked when a unary-request has been received by the service. This custom hook may inspect the
   * request and may perform additional logic and side-effects. The returned request object is
   * further dispatched and sent to the end device.
   *
   * <p>This method may intentionally throw an unchecked exception. This pattern aborts any further
   * processing of the request. Any thrown exception is caught and counted as an error towards the
   * error rate when service would crash if error rate exceeds a threshold.
   *
   * @param route the route to the device handling the request. Routes typically vary by tenant and
   *     device type
   * @param request the request about to be passed on to the device
   * @return the (re-write) request to send to the device
   */
  T onReceived(DeviceIdentity route, T request);
}
