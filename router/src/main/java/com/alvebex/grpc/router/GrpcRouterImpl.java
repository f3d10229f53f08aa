/*
 * Implements the router as a record holding the collaborators that the builder assembles; it adds
 * no routing logic of its own. Opening a device stream builds a new BidirectionalDeviceStream that
 * shares this router's message bus, device registry, stream settings and oneof naming. Each unary
 * request is passed straight to the single UnaryRequestDispatcher created with the router.
 */
package com.alvebex.grpc.router;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.alvebex.grpc.router.messagebus.MessageBus;
import com.alvebex.grpc.router.stream.BidirectionalDeviceStream;
import com.alvebex.grpc.router.stream.DeviceStreamSettings;
import com.alvebex.grpc.router.stream.MessageHandler;
import com.alvebex.grpc.router.unary.UnaryRequestDispatcher;

import io.grpc.stub.StreamObserver;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The implementation of the gRPC router.
 *
 * @param <T> to device
 * @param <F> from device
 */
record GrpcRouterImpl<T extends Message, F extends Message>(MessageBus messageBus,
                                                            DeviceRegistry deviceRegistry,
                                                            Supplier<Parser<T>> toDeviceParserSupplier,
                                                            OneOfMessageCase oneOfMessageCase,
                                                            DeviceStreamSettings settings,
                                                            UnaryRequestDispatcher<T, F> requestDispatcher)
    implements GrpcRouter<T, F> {

  @Override
  public StreamObserver<F> newDeviceStream(MessageHandler<F> messageHandler,
                                           StreamObserver<T> streamObserver) {
    // The parser supplier is called once per new stream, and the given response stream becomes the
    // channel the device stream writes to-device messages to.
    return new BidirectionalDeviceStream<>(
        messageBus,
        deviceRegistry,
        streamObserver,
        toDeviceParserSupplier.get(),
        messageHandler,
        settings,
        oneOfMessageCase
    );
  }

  @Override
  public <R extends Message> void handleUnaryRequest(DeviceIdentity destination, T request,
                                                     String correlationId, Function<F, R> unwrapFunction, Function<R, Enum<?>> responseStatusFunction,
                                                     StreamObserver<R> responseObserver) {

    // The dispatcher takes the response observer before the unwrap and status functions, so the
    // arguments are reordered here.
    requestDispatcher().handle(destination, request, correlationId, responseObserver,
        unwrapFunction, responseStatusFunction);
  }
}
