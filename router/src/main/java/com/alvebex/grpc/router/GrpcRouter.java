package com.alvebex.grpc.router;

import com.google.protobuf.Message;
import com.alvebex.grpc.router.metrics.ErrorRate;
import com.alvebex.grpc.router.stream.MessageHandler;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.function.Function;

/**
 * The gRPC router.
 *
 * @param <T> to device message
 * @param <F> from device message
 */
public interface GrpcRouter<T extends Message, F extends Message> {

  /**
   * Notify the router that a device has established a connection through a new bidirectional stream
   * message.
   *
   * @param messageHandler the message handler.
   * @param responseStream the response stream.
   * @return the request stream.
   */
  StreamObserver<F> newDeviceStream(MessageHandler<F> messageHandler,
      StreamObserver<T> responseStream);

  /**
   * Convenience method to handle a request where the status of the gRPC response is {@link
   * Status.Code#OK}.
   */
  default <R extends Message> void handleUnaryRequest(DeviceIdentity destination, T request,
      String correlationId, Function<F, R> unwrapFunction, StreamObserver<R> responseObserver) {
    // Every unwrapped response is treated as OK, so the status function never marks a reply as
    // failed.
    handleUnaryRequest(destination, request, correlationId, unwrapFunction,
        i -> Status.Code.OK, responseObserver);
  }

  /**
   * Convenience method to handle a unary request-response, i.e. a traditional gRPC method with a
   * request/response structure.
   *
   * @param destination            the destination to the device.
   * @param request                the request message.
   * @param correlationId          the correlation id used for diagnostics.
   * @param unwrapFunction         unwrap function to get the response type from the from device
   *                               message.
   * @param responseStatusFunction function to extract a status enum from the unwrapped message.
   * @param responseObserver       the response observer.
   * @param <R>                    gRPC message response type.
   */
  <R extends Message> void handleUnaryRequest(DeviceIdentity destination, T request,
      String correlationId, Function<F, R> unwrapFunction,
      Function<R, Enum<?>> responseStatusFunction, StreamObserver<R> responseObserver);

  /**
   * Get the device registry.
   *
   * @return the registry
   */
  DeviceRegistry deviceRegistry();

  /**
   * Register an {@link ErrorRate} metric to be shared among all instances of router.
   *
   * @param errorRate the error rate metric
   */
  static void sharedErrorRate(ErrorRate errorRate) {
    // Only the first registered metric wins; later calls, and later builds, keep the existing one
    // because compareAndSet succeeds only while the value is null.
    GrpcRouterBuilder.SHARED_ERROR_RATE.compareAndSet(null, errorRate);
  }

  /**
   * Get the shared error metric.
   *
   * @return the shared metric
   */
  static ErrorRate sharedErrorRate() {
    // Returns null until either this setter or a router build has stored a metric.
    return GrpcRouterBuilder.SHARED_ERROR_RATE.get();
  }

  /**
   * Create a new builder for the router.
   *
   * @param <T> gRPC to device type.
   * @param <F> gRPC from device type.
   * @return builder.
   */
  static <T extends Message, F extends Message> GrpcRouterBuilder<T, F> newBuilder() {
    return new GrpcRouterBuilder<>();
  }
}
