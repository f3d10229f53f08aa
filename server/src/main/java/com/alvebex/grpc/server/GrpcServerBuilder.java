package com.alvebex.grpc.server;

import com.alvebex.grpc.server.interceptor.ClientContextInterceptor;
import com.alvebex.grpc.server.interceptor.UncaughtExceptionInterceptor;
import com.alvebex.grpc.server.metrics.MetricsServer;

import io.grpc.BindableService;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Builder for the {@link GrpcServer}. */
public final class GrpcServerBuilder implements GrpcServiceRegistry {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private CertificateProvider certificateProvider = CertificateProvider.defaultProvider();

  private List<ServerInterceptor> interceptors = new ArrayList<>();

  private IntSupplier portSupplier = new DefaultPortSupplier();

  private Duration shutdownDelay = Duration.ZERO;

  private final List<ServerServiceDefinition> serviceDefs = new ArrayList<>();

  private final List<BindableService> serviceBinds = new ArrayList<>();

  private PrometheusRegistry registry;

  GrpcServerBuilder() {
    // The context interceptor comes first in the list, and ServerInterceptors.intercept runs the
    // last one in the list first, so the exception interceptor wraps the context one.
    interceptors.addAll(List.of(new ClientContextInterceptor(), new UncaughtExceptionInterceptor()));
  }

  /**
   * Specifies the port for listening for incoming connections.
   *
   * @param portSupplier the supplier that supplies the port to listen on.
   * @return the builder to enable method chaining.
   */
  public GrpcServerBuilder listenPort(IntSupplier portSupplier) {
    this.portSupplier = portSupplier;
    return this;
  }

  /**
   * Sets the certificate provider to use for validate connections.
   *
   * @param provider the certificate provider.
   * @return the builder to enable method chaining.
   */
  public GrpcServerBuilder certificateProvider(CertificateProvider provider) {
    this.certificateProvider =
        Objects.requireNonNull(provider, "'certificateProvider' can't be null");
    return this;
  }

  /**
   * A list of server interceptors to apply. This will <b>override</b> the default interceptors.
   *
   * @param interceptors the interceptors to apply.
   * @return the builder to enable method chaining.
   */
  public GrpcServerBuilder interceptors(ServerInterceptor[] interceptors) {
    Objects.requireNonNull(interceptors, "'interceptors' can't be null");
    // Copied into a mutable list so that interceptor() can still add to it afterwards.
    this.interceptors = new ArrayList<>(List.of(interceptors));
    return this;
  }

  /**
   * Add a server interceptor. This will be inserted in the interceptor chain before the default
   * interceptors.
   *
   * @param interceptor the interceptor to apply.
   * @return the builder to enable method chaining.
   */
  public GrpcServerBuilder interceptor(final ServerInterceptor interceptor) {
    // Added at the front, so for an interceptor added with interceptor() the defaults run before
    // it on each call.
    interceptors.addFirst(interceptor);
    return this;
  }

  /**
   * Add a {@link ServerServiceDefinition service definition} to the server.
   *
   * @param service the service to add. Call can be repeated with all definitions.
   * @return the builder to enable method chaining.
   */
  public GrpcServerBuilder service(ServerServiceDefinition... service) {
    serviceDefs.addAll(List.of(service));
    return this;
  }

  /**
   * Add a {@link BindableService bindable service} to the server.
   *
   * @param service the service to add. Call can be repeated with all services.
   * @return the builder to enable method chaining.
   */
  public GrpcServerBuilder service(BindableService... service) {
    serviceBinds.addAll(List.of(service));
    return this;
  }

  /**
   * Enable the {@linkplain MetricsServer Prometheus metrics server} with the given registry.
   *
   * @param registry the metrics registry to use.
   * @return the builder to enable method chaining.
   */
  public GrpcServerBuilder metricsServer(PrometheusRegistry registry) {
    this.registry = registry;
    return this;
  }

  /**
   * Sets a delay to wait before shutting down the server. This is useful when the server has
   * incoming traffic from other services that need to be drained before shutting down.
   *
   * <p>The intention of this delay is to override the default 5s grace period with a longer delay
   * so that incoming traffic is redirected while the server still can handle incoming requests
   * (while shutting down).
   *
   * @param shutdownDelay the duration to wait before shutting down the server.
   * @return the builder to enable method chaining.
   */
  public GrpcServerBuilder shutdownDelay(Duration shutdownDelay) {
    this.shutdownDelay = Objects.requireNonNull(shutdownDelay, "'shutdownDelay' can't be null");
    return this;
  }

  /**
   * Builds the GrpcServer.
   *
   * @return the server.
   */
  public GrpcServer build() {
    // The port supplier is only asked here, so environment changes before build() are picked up.
    var serverBuilder = ServerBuilder.forPort(portSupplier.getAsInt());

    var crt = certificateProvider.loadCertificate().orElse(null);
    var pem = certificateProvider.loadPrivateKey().orElse(null);
    // If only one of the two files exists, the server starts without TLS and no warning is logged.
    if (crt != null && pem != null) {
      LOG.info("Transport layer security is enabled");
      serverBuilder.useTransportSecurity(crt, pem);
    }

    for (var service : serviceDefs) {
      // Every service gets the same interceptor list as it stands at build time; changes made
      // later are not applied.
      serverBuilder.addService(ServerInterceptors.intercept(service, interceptors));
    }
    for (var service : serviceBinds) {
      serverBuilder.addService(ServerInterceptors.intercept(service, interceptors));
    }
    // One new virtual thread per call instead of the default shared pool.
    serverBuilder.executor(ServerExecutors.executorService("virtual-grpc-"));
    return new GrpcServerImpl(
        serverBuilder.build(),
        Optional.ofNullable(registry).map(MetricsServer::new).orElse(null),
        shutdownDelay);
  }

  @Override
  public void addService(ServerServiceDefinition service) {
    service(service);
  }

  @Override
  public void addService(BindableService service) {
    service(service);
  }
}
