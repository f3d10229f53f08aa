package com.alvebex.grpc.server;

import io.grpc.BindableService;
import io.grpc.ServerServiceDefinition;

/** Add gRPC service definitions to an instance of the gRPC server. */
public interface GrpcServiceRegistry {

  /**
   * Add a {@link ServerServiceDefinition service definition} to the server.
   *
   * @param service the service to add.
   */
  void addService(ServerServiceDefinition service);

  /**
   * Add a {@link BindableService bindable service} to the server.
   *
   * @param service the service to add.
   */
  void addService(BindableService service);
}
