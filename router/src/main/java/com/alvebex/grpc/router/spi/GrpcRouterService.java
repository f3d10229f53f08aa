/*
 * Contract for a routed service: it supplies its router definition and registers itself in a gRPC
 * service registry with a router for its message types.
 */
package com.alvebex.grpc.router.spi;

import com.google.protobuf.Message;
import com.alvebex.grpc.router.GrpcRouter;
import com.alvebex.grpc.server.GrpcServiceRegistry;

public interface GrpcRouterService<T extends Message, F extends Message> {
    RouterDefinition<T, F> routerDefinition();

    void register(GrpcServiceRegistry serviceRegistry, GrpcRouter<T, F> router);
}
