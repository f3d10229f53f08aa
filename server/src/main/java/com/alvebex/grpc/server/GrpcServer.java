package com.alvebex.grpc.server;

import java.io.IOException;

/**
 * The gRPC server that is listening for requests.
 */
public interface GrpcServer extends Disposable {

  /**
   * Starts the server.
   *
   * @return the server to enable method chaining.
   * @throws IOException if an error occurs.
   */
  GrpcServer start() throws IOException;

  /**
   * Awaits termination indefinitely.
   *
   * @throws InterruptedException when interrupted.
   */
  void awaitTermination() throws InterruptedException;

  /**
   * Returns a builder to configure a new GrpcServer.
   *
   * @return the builder.
   */
  static GrpcServerBuilder newBuilder() {
    // Each call returns a fresh builder with the default interceptors and providers.
    return new GrpcServerBuilder();
  }
}
