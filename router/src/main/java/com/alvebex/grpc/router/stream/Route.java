package com.alvebex.grpc.router.stream;

import com.google.protobuf.Message;
import com.alvebex.grpc.router.DeviceIdentity;

import io.grpc.StatusException;

/**
 * A client-side route interface that can be used to route a message, close a client stream, or
 * connect a device.
 *
 * @param <F> the {@link Message} type
 */
public interface Route<F extends Message> {

  /**
   * Connect a device associated with this client-streaming RPC.
   *
   * @param identity the device identity
   */
  void connect(DeviceIdentity identity);

  /**
   * Send a response to the client with a message and correlation Id.
   *
   * @param correlationId response Id
   * @param message message (response)
   */
  void respond(String correlationId, F message);

  /**
   * Close the client stream with an error.
   *
   * @param t the error to close the stream with
   */
  void closeClientStream(StatusException t);

  /**
   * Close the client stream with a completion message.
   *
   * @param message the message (response) to close the stream with.
   */
  void closeClientStream(F message);
}
