package com.alvebex.grpc.router.stream;

import com.google.protobuf.Message;

/**
 * A handler to receive messages from a client-streaming RPC.
 *
 * @param <F> the {@link Message} type
 */
public interface MessageHandler<F extends Message> {
  /**
   * Invoked when an incoming message arrives from the client stream.
   *
   * @param message incoming message (request)
   * @param route route to the client
   */
  void onMessage(F message, Route<F> route);
}
