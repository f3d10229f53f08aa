package com.alvebex.grpc.router;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.alvebex.grpc.router.messagebus.MessageBus;
import com.alvebex.grpc.router.metrics.ErrorRate;
import com.alvebex.grpc.router.metrics.GrpcRouterPrometheusMetrics;
import com.alvebex.grpc.router.metrics.PrometheusMetrics;
import com.alvebex.grpc.router.unary.UnaryRequestCompletedHook;
import com.alvebex.grpc.router.unary.UnaryRequestDispatcher;
import com.alvebex.grpc.router.unary.UnaryRequestErrorRate;
import com.alvebex.grpc.router.unary.UnaryRequestReceivedHook;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The builder for the gRPC router.
 *
 * @param <T> to device
 * @param <F> from device
 */
public final class GrpcRouterBuilder<T extends Message, F extends Message> {

  /**
   * Static, so one error rate is shared by every router built in the JVM; the first non-null value
   * stored is kept for good.
   */
  static final AtomicReference<ErrorRate> SHARED_ERROR_RATE = new AtomicReference<>();
  private MessageBus messageBus;
  /**
   * Defaults to a registry that knows no devices, so a router can be built without one.
   */
  private DeviceRegistry deviceRegistry = new EmptyDeviceRegistry();
  private PrometheusMetrics metrics;
  private Supplier<Parser<T>> toDeviceParserSupplier;
  private Supplier<Parser<F>> fromDeviceParserSupplier;
  /**
   * Defaults to a case function that names every message "UNKNOWN".
   */
  private OneOfMessageCase oneOfMessageCase = OneOfMessageCase.ALWAYS_UNKNOWN;
  private GrpcRouterSettings settings = GrpcRouterSettings.defaultSettings();
  private UnaryRequestReceivedHook<T> receivedHook;
  private UnaryRequestCompletedHook<T, F> completedHook;

  GrpcRouterBuilder() {
  }

  /**
   * Set the message bus.
   *
   * @param messageBus the message bus.
   * @return the builder
   */
  public GrpcRouterBuilder<T, F> messageBus(MessageBus messageBus) {
    this.messageBus = Objects.requireNonNull(messageBus, "'messageBus' can't be null");
    return this;
  }

  /**
   * Set the Prometheus metrics.
   *
   * @param metrics the metrics.
   * @return the builder.
   */
  public GrpcRouterBuilder<T, F> metrics(PrometheusMetrics metrics) {
    this.metrics = Objects.requireNonNull(metrics, "'metrics' can't be null");
    return this;
  }

  /**
   * Set the registry of all devices (stream) currently connected online.
   *
   * @param deviceRegistry the device registry.
   * @return the builder
   */
  public GrpcRouterBuilder<T, F> deviceRegistry(DeviceRegistry deviceRegistry) {
    this.deviceRegistry = Objects.requireNonNull(deviceRegistry, "'deviceRegistry' can't be null");
    return this;
  }

  /**
   * Set the gRPC router settings.
   *
   * @param settings the settings.
   * @return the builder
   * @throws NullPointerException if {@code settings} is {@code null}.
   */
  public GrpcRouterBuilder<T, F> settings(GrpcRouterSettings settings) {
    this.settings = Objects.requireNonNull(settings, "'settings' can't be null");
    return this;
  }

  /**
   * The {@link Parser} supplier of the <code>to device</code> message type.
   *
   * @param parserSupplier the supplier.
   * @return the builder
   */
  public GrpcRouterBuilder<T, F> toDeviceParserSupplier(Supplier<Parser<T>> parserSupplier) {
    // Not checked here; a null supplier is rejected only when build() runs.
    this.toDeviceParserSupplier = parserSupplier;
    return this;
  }

  /**
   * The {@link Parser} supplier of the <code>from device</code> message type.
   *
   * @param parserSupplier the supplier.
   * @return the builder
   */
  public GrpcRouterBuilder<T, F> fromDeviceParserSupplier(Supplier<Parser<F>> parserSupplier) {
    this.fromDeviceParserSupplier = parserSupplier;
    return this;
  }

  /**
   * The {@link OneOfMessageCase} the <code>oneof</code> name of the <code>to device</code> message
   * type.
   *
   * @param oneOfMessageCase the <code>oneof</code> message name.
   * @return the builder
   */
  public GrpcRouterBuilder<T, F> oneOfMessageCase(OneOfMessageCase oneOfMessageCase) {
    this.oneOfMessageCase = Objects.requireNonNull(oneOfMessageCase,
        "'oneOfMessageCase' can't be null");
    return this;
  }

  /**
   * Set hook for when a unary request is received.
   *
   * @param receivedHook the received hook
   * @return the builder
   */
  public GrpcRouterBuilder<T, F> unaryRequestReceivedHook(UnaryRequestReceivedHook<T> receivedHook) {
    // A null hook is accepted and passed on to the dispatcher as is.
    this.receivedHook = receivedHook;
    return this;
  }

  /**
   * Set hook for when a unary request has received a reply from the device.
   *
   * @param completedHook the completed hook
   * @return the builder
   */
  public GrpcRouterBuilder<T, F> unaryRequestCompletedHook(
      UnaryRequestCompletedHook<T, F> completedHook) {
    this.completedHook = completedHook;
    return this;
  }

  /**
   * Build the {@link GrpcRouter}.
   *
   * @return the router
   */
  public GrpcRouter<T, F> build() {
    // Parsers and the bus have no default, so build() fails fast with a NullPointerException
    // naming the missing one.
    Objects.requireNonNull(toDeviceParserSupplier, "'toDeviceParserSupplier' must be set");
    Objects.requireNonNull(fromDeviceParserSupplier, "'fromDeviceParserSupplier' must be set");
    Objects.requireNonNull(messageBus, "'messageBus' must be set");
    if (metrics == null) {
      // Metrics are created with the "grpc" prefix only when none were set; the field is assigned
      // so a second build reuses the same instance.
      metrics = new GrpcRouterPrometheusMetrics("grpc");
    }

    // The error rate built here is discarded if one was already shared, and
    // settings.unaryRequest() then has no effect on it.
    SHARED_ERROR_RATE.compareAndSet(null,
        new UnaryRequestErrorRate(settings.unaryRequest(), metrics).errorRate());

    // Reads SHARED_ERROR_RATE after the compareAndSet, so the dispatcher gets whichever metric
    // won, which is never null at this point.
    return new GrpcRouterImpl<>(
        messageBus,
        deviceRegistry,
        toDeviceParserSupplier, oneOfMessageCase, settings.deviceStream(),
        new UnaryRequestDispatcher<>(messageBus, fromDeviceParserSupplier, oneOfMessageCase,
            metrics, settings.unaryRequest(), SHARED_ERROR_RATE.get(), receivedHook, completedHook));
  }

}
