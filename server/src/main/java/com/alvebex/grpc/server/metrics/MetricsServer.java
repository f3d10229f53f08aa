package com.alvebex.grpc.server.metrics;

import com.alvebex.grpc.server.Disposable;
import com.alvebex.grpc.server.ServerExecutors;
import com.sun.net.httpserver.HttpServer;

import io.prometheus.metrics.exporter.httpserver.MetricsHandler;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Http server exposing prometheus metrics. */
public class MetricsServer implements Disposable {

  private static final int METRICS_PORT = 8081;

  private final PrometheusRegistry registry;

  private final int httpPort;

  private HttpServer httpServer;

  public MetricsServer(PrometheusRegistry registry) {
    this(registry, METRICS_PORT);
  }

  MetricsServer(PrometheusRegistry registry, int httpPort) {
    this.registry = registry;
    this.httpPort = httpPort;
  }

  public void start() throws IOException {
    // A second start on a running server does nothing.
    if (httpServer == null) {
      // Port 0 lets the system pick a free port; getHttpPort reports the one actually bound.
      // Backlog 0 leaves the system default. Binding comes first, so a port in use leaves
      // httpServer unset and no executor behind, and a later start tries again.
      httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
      httpServer.setExecutor(ServerExecutors.executorService("http-metrics-"));
      httpServer.createContext("/metrics", new MetricsHandler(registry));
      httpServer.start();
    }
  }

  /**
   * Only valid after start; before that httpServer is null.
   */
  public int getHttpPort() {
    return httpServer.getAddress().getPort();
  }

  @Override
  public void dispose() {
    // Stops at once without waiting for exchanges in progress; requires start to have run.
    httpServer.stop(0);
  }
}
