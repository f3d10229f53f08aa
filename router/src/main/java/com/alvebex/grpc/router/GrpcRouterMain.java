package com.alvebex.grpc.router;

import com.google.protobuf.Message;
import com.alvebex.grpc.router.messagebus.MessageBus;
import com.alvebex.grpc.router.messagebus.redis.RedisConnection;
import com.alvebex.grpc.router.messagebus.redis.RedisPubSubMessageBus;
import com.alvebex.grpc.router.metrics.GrpcRouterPrometheusMetrics;
import com.alvebex.grpc.router.metrics.PrometheusMetrics;
import com.alvebex.grpc.router.spi.GrpcRouterService;
import com.alvebex.grpc.server.GrpcServer;
import com.alvebex.grpc.server.GrpcServerBuilder;

import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Starts the gRPC server with a router for every {@link GrpcRouterService} on the class path. */
public final class GrpcRouterMain {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private GrpcRouterMain() {}

  /**
   * Start the service over the Redis message bus and wait until it terminates.
   *
   * @param args not used.
   * @throws IOException if the server can't start.
   * @throws InterruptedException when interrupted while waiting.
   */
  public static void main(String[] args) throws IOException, InterruptedException {
    var messageBus = new RedisPubSubMessageBus(new RedisConnection());
    // main uses the process-wide default registry, while start lets tests pass their own.
    var server = start(GrpcServer.newBuilder(), messageBus, PrometheusRegistry.defaultRegistry);
    // Both hooks close their part on JVM exit; awaitTermination then keeps the main thread alive
    // until the server stops.
    server.registerShutdownHook();
    messageBus.registerShutdownHook();
    server.awaitTermination();
  }

  /**
   * Register a router for every {@link GrpcRouterService} that the {@link ServiceLoader} finds,
   * then build and start the server with metrics.
   *
   * @param serverBuilder the builder of the server.
   * @param messageBus the message bus of the routers.
   * @param registry the registry of the metrics server and the routers' metrics.
   * @return the started server.
   * @throws IOException if the server can't start.
   */
  public static GrpcServer start(
      GrpcServerBuilder serverBuilder, MessageBus messageBus, PrometheusRegistry registry)
      throws IOException {
    // One metrics instance is shared by every router. Its collectors are static, so the grpc
    // namespace set here holds for the whole JVM.
    var metrics = new GrpcRouterPrometheusMetrics(registry, "grpc");
    // Each provider adds its services to the same builder. If none are found, the server starts
    // with no router services.
    for (GrpcRouterService<?, ?> service : ServiceLoader.load(GrpcRouterService.class)) {
      register(service, serverBuilder, messageBus, metrics);
    }
    // Services must be added before build, which is why the loop runs first.
    return serverBuilder.metricsServer(registry).build().start();
  }

  /**
   * Binds the wildcard types from the loop to T and F, so the definition and the router builder
   * agree on message types.
   */
  private static <T extends Message, F extends Message> void register(
      GrpcRouterService<T, F> service,
      GrpcServerBuilder serverBuilder,
      MessageBus messageBus,
      PrometheusMetrics metrics) {
    LOG.info("Register router service [{}]", service.getClass().getName());
    // The definition supplies the parsers and the oneof case naming. The bus and metrics are
    // shared by all routers.
    var definition = service.routerDefinition();
    service.register(
        serverBuilder,
        GrpcRouter.<T, F>newBuilder()
            .toDeviceParserSupplier(definition.toDeviceParserSupplier())
            .fromDeviceParserSupplier(definition.fromDeviceParserSupplier())
            .oneOfMessageCase(definition.oneOfMessageCase())
            .messageBus(messageBus)
            .metrics(metrics)
            .build());
  }
}
