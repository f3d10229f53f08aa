package com.alvebex.grpc.router.unary;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.alvebex.grpc.router.DeviceIdentity;
import com.alvebex.grpc.router.OneOfMessageCase;
import com.alvebex.grpc.router.messagebus.BytePayload;
import com.alvebex.grpc.router.messagebus.ByteRequest;
import com.alvebex.grpc.router.messagebus.MessageBus;
import com.alvebex.grpc.router.metrics.ErrorRate;
import com.alvebex.grpc.router.metrics.PrometheusMetrics;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import io.prometheus.metrics.model.snapshots.Unit;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatcher to send unary requests over the message bus and process the response. Confines the
 * handling of metrics and error rates to simplify the gRPC endpoint.
 *
 * <p>Requests and responses are tagged (MDC) with the correlation ID.
 *
 * @param <T> the request message type
 * @param <F> the response message type
 */
public class UnaryRequestDispatcher<T extends Message, F extends Message> {
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final MessageBus messageBus;
  private final Supplier<Parser<F>> parserSupplier;
  private final OneOfMessageCase oneOfMessageCase;
  private final PrometheusMetrics metrics;
  private final UnaryRequestSettings settings;
  private final ErrorRate errorRate;
  private final UnaryRequestReceivedHook<T> receivedHook;
  private final UnaryRequestCompletedHook<T, F> completedHook;

  /**
   * Instantiate the dispatcher for a unary request and response types.
   *
   * @param messageBus the message bus to dispatch unary requests on
   * @param parserSupplier a supplier to parse from the raw bus-response to device response message
   * @param oneOfMessageCase used to tag metrics with the type of the request
   * @param metrics prometheus metrics
   * @param settings various settings that serve for tuning
   * @param errorRate an error rate for monitoring unexpected errors handling the request
   * @param receivedHook hook to inspect or rewrite a request before it is dispatched
   * @param completedHook hook to decorate a device response
   */
  public UnaryRequestDispatcher(
      MessageBus messageBus,
      Supplier<Parser<F>> parserSupplier,
      OneOfMessageCase oneOfMessageCase,
      PrometheusMetrics metrics,
      UnaryRequestSettings settings,
      ErrorRate errorRate,
      UnaryRequestReceivedHook<T> receivedHook,
      UnaryRequestCompletedHook<T, F> completedHook) {
    this.messageBus = messageBus;
    this.parserSupplier = parserSupplier;
    this.oneOfMessageCase = oneOfMessageCase;
    this.metrics = metrics;
    this.settings = settings;
    this.errorRate = errorRate;
    // Missing hooks fall back to no-ops: the request passes through unchanged and an empty result
    // keeps the device response.
    this.receivedHook = Optional.ofNullable(receivedHook).orElse((device, request) -> request);
    this.completedHook =
        Optional.ofNullable(completedHook).orElse((device, request, result) -> Optional.empty());
  }

  /**
   * Dispatch the request to the device handling it, wait for the response, and complete the
   * provided `responseObserver`.
   *
   * @param destination the routing information, including device id and tenant id
   * @param request request
   * @param correlationId the ID of this request to correlate with response
   * @param responseObserver the observer to complete the future with
   * @param unwrapFunction function converting the raw result into a more useful type
   * @param responseStatusFunction derive the response status (e.g. for logs and metrics)
   * @param <R> the response type
   */
  @SuppressWarnings("java:S107") // Suppressing: ignore using too many arguments here
  public <R extends Message> void handle(
      DeviceIdentity destination,
      T request,
      String correlationId,
      StreamObserver<R> responseObserver,
      Function<F, R> unwrapFunction,
      Function<R, Enum<?>> responseStatusFunction) {

    // Tag metrics with tenant, device type, and request type
    var labelValues =
        new String[] {
          destination.getTenantId(),
          destination.getDeviceType(),
          oneOfMessageCase.messageCaseToString(request)
        };

    // Start time for the duration histogram, which is recorded in the finally block on every path
    // including rejection.
    var t0 = System.currentTimeMillis();

    /*
     Attaching the correlation ID here will add it to every bus-request log message in
     the MDC, including the log of the received response from the device
    */
    var responseStatus = "UNKNOWN_ERROR";
    // The default status covers exceptions, so a failed request is still recorded as UNKNOWN_ERROR
    // in the duration metric.
    try {
      try (var ignored = destination.deviceMDC().correlationId(correlationId)) {
        metrics.unaryRequestTotalCounter().labelValues(labelValues).inc();

        // Authorization runs outside the error-rate operation, so tenant mismatches are never
        // counted toward the crash threshold.
        var notAllowed = TenantAuthorizer.authorizeTenantAccess(destination).orElse(null);
        if (notAllowed != null) {
          LOG.warn("Tenant mismatch between token and payload. Request rejected.");
          responseStatus = "NOT_ALLOWED";
          onError(responseObserver, labelValues, notAllowed);
          return;
        }

        // Closing the operation without success() counts as an error, so timeouts and exceptions
        // both raise the error rate.
        try (var operation = errorRate.operation()) {

          /*
          Invoke hook before any processing occurs. This may throw any exception that aborts the
          processing of the request, which is caught and logged by the error rate.
           */
          request = receivedHook.onReceived(destination, request);

          var byteRequest =
              new ByteRequest(
                  destination,
                  BytePayload.create(request),
                  correlationId,
                  settings.requestTimeout().toMillis(),
                  TimeUnit.MILLISECONDS);

          if (LOG.isInfoEnabled()) {
            LOG.info(
                "Send request [{}] with response-id [{}] to destination [{}]",
                oneOfMessageCase.messageCaseToString(request),
                correlationId,
                destination);
          }
          LOG.debug("Request [{}]\n{}", correlationId, request);
          // An empty result means no response arrived within the request timeout and is reported
          // as DEADLINE_EXCEEDED.
          var byteResponse = messageBus.sendBlockingRequest(byteRequest).orElse(null);
          if (byteResponse != null) {

            // Parse bus-response to the inner device-response message type
            F responseMessage = parserSupplier.get().parseFrom(byteResponse.payload().data());

            // Invoke hook. May throw exception, in which case the device response message
            // is discarded
            responseMessage = invokeCompletedHook(destination, request, responseMessage, null);

            // Map response to the appropriate return type in the gRPC return type
            var unwrappedResponse = unwrapFunction.apply(responseMessage);

            // Complete future with gRPC response
            responseObserver.onNext(unwrappedResponse);
            responseObserver.onCompleted();

            // Computed after the response is sent, so an exception here reaches the catch after
            // onCompleted and the client is signalled twice.
            responseStatus = responseStatusFunction.apply(unwrappedResponse).name();

            // Only this path marks the operation successful; every other exit counts as a failure.
            operation.success();
          } else {
            var message =
                "Response timeout for response-id [%s] and destination [%s]"
                    .formatted(correlationId, destination);
            LOG.warn(message);
            var timeoutError =
                Status.fromCode(Status.Code.DEADLINE_EXCEEDED)
                    .augmentDescription(message)
                    .asException();
            responseStatus = "DEADLINE_EXCEEDED";
            // The hook's return value is ignored on error paths; it can only observe the error
            // here.
            invokeCompletedHook(destination, request, null, timeoutError);
            onError(responseObserver, labelValues, timeoutError);
          }
        } catch (Exception e) {
          // Also catches hook exceptions, including from the received hook, so a rejecting hook
          // turns into an onError to the client.
          LOG.error("Error parsing response", e);
          invokeCompletedHook(destination, request, null, e);
          onError(responseObserver, labelValues, e);
        }
      }
    } finally {
      metrics
          .unaryRequestDuration()
          .labelValues(PrometheusMetrics.joinLabels(labelValues, responseStatus))
          .observe(Unit.millisToSeconds(System.currentTimeMillis() - t0));
    }
  }

  private F invokeCompletedHook(
      DeviceIdentity destination, T request, F response, Throwable error) {
    // An empty hook result keeps the original response; on error paths that response is null.
    return completedHook
        .onCompleted(
            destination, request, new UnaryRequestCompletedHook.UnaryRequestResult<>(response, error))
        .orElse(response);
  }

  private <R extends Message> void onError(
      StreamObserver<R> responseObserver, String[] labelValues, Exception exception) {
    metrics.unaryRequestFailureCounter().labelValues(labelValues).inc();
    responseObserver.onError(exception);
  }
}
