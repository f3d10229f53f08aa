/*
 * Plugs a device service into the router. routerDefinition gives the router a parser for each
 * message direction and a function that names a message's oneof case. register adds a gRPC service
 * with two calls: the Connect stream is handed to the router, and an Echo call is forwarded
 * through the router to the device named in the request. Each message on a device stream goes
 * through onMessage. A Hello binds the stream to a device identity, and an echo reply answers the
 * pending call that carries the same correlation id.
 */
package com.alvebex.grpc.example;

import com.google.protobuf.Message;
import com.alvebex.grpc.router.GrpcRouter;
import com.alvebex.grpc.router.spi.GrpcRouterService;
import com.alvebex.grpc.router.spi.RouterDefinition;
import com.alvebex.grpc.router.stream.Route;
import com.alvebex.grpc.server.ClientContext;
import com.alvebex.grpc.server.GrpcServiceRegistry;

import io.grpc.stub.StreamObserver;

/** Example plug-in: devices hold {@code Connect} open and callers send them {@code Echo}. */
public final class ExampleRouterService implements GrpcRouterService<ToDevice, FromDevice> {

  @Override
  public RouterDefinition<ToDevice, FromDevice> routerDefinition() {
    return new RouterDefinition<>(
        ToDevice::parser, FromDevice::parser, ExampleRouterService::messageCase);
  }

  @Override
  public void register(
      GrpcServiceRegistry serviceRegistry, GrpcRouter<ToDevice, FromDevice> router) {
    serviceRegistry.addService(
        new DeviceServiceGrpc.DeviceServiceImplBase() {
          @Override
          public StreamObserver<FromDevice> connect(StreamObserver<ToDevice> responseObserver) {
            // The router reads the device's messages from the observer it returns and passes each
            // one to onMessage. The router writes to the device through responseObserver.
            return router.newDeviceStream(ExampleRouterService::onMessage, responseObserver);
          }

          @Override
          public void echo(EchoRequest request, StreamObserver<EchoReply> responseObserver) {
            // The same correlation id goes into the message for the device and to the router. The
            // device copies it into its reply, which lets the reply be matched to this call.
            var correlationId = ClientContext.of().getCorrelationId();
            router.handleUnaryRequest(
                new ExampleDeviceIdentity(request.getTenantId(), request.getDeviceId()),
                ToDevice.newBuilder().setCorrelationId(correlationId).setEchoRequest(request).build(),
                correlationId,
                FromDevice::getEchoReply,
                responseObserver);
          }
        });
  }

  private static void onMessage(FromDevice message, Route<FromDevice> route) {
    // Anything else is left unhandled, and the stream closes it as invalid.
    switch (message.getMessageCase()) {
      case HELLO -> route.connect(new ExampleDeviceIdentity(
          message.getHello().getTenantId(), message.getHello().getDeviceId()));
      // The correlation id the device copied from the request picks the waiting Echo call that
      // gets this message.
      case ECHO_REPLY -> route.respond(message.getCorrelationId(), message);
      default -> { }
    }
  }

  private static String messageCase(Message message) {
    // For a ToDevice that carries an echo request this gives "ECHO_REQUEST", which the main test
    // expects as the message_type label of the unary request counter.
    return switch (message) {
      case ToDevice toDevice -> toDevice.getMessageCase().name();
      case FromDevice fromDevice -> fromDevice.getMessageCase().name();
      // Any other message type is named "UNKNOWN" instead of failing.
      default -> "UNKNOWN";
    };
  }
}
