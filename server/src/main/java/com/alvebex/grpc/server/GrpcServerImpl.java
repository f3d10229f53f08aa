/*
 * Wraps a built gRPC server and an optional metrics HTTP server, starting both in start() and
 * stopping them in dispose(). Disposal first sleeps for the shutdown delay while still serving,
 * then requests an orderly shutdown, waits up to five seconds, stops the metrics server, and
 * finally forces shutdownNow in every outcome.
 */
package com.alvebex.grpc.server;

import com.alvebex.grpc.server.metrics.MetricsServer;

import io.grpc.Server;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Default implementation of the {@link GrpcServer}. */
record GrpcServerImpl(Server server, MetricsServer metricsServer, Duration shutdownDelay)
    implements GrpcServer {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private static final long SHUTDOWN_GRACE_PERIOD = 5;

  GrpcServerImpl {
    // A null delay is normalised to zero, so awaitShutdownDelay can call isZero without a null
    // check.
    shutdownDelay = shutdownDelay == null ? Duration.ZERO : shutdownDelay;
  }

  @Override
  public GrpcServer start() throws IOException {
    server.start();
    LOG.info("gRPC server started on port {}", server.getPort());

    if (metricsServer != null) {
      metricsServer.start();
      LOG.info("Metrics HTTP server started on port {}", metricsServer.getHttpPort());
    }

    return this;
  }

  @Override
  public void awaitTermination() throws InterruptedException {
    this.server.awaitTermination();
  }

  @Override
  public void dispose() {
    try {
      awaitShutdownDelay();

      LOG.info("Shutdown gRPC server");
      server.shutdown();
      server.awaitTermination(SHUTDOWN_GRACE_PERIOD, TimeUnit.SECONDS);

      if (metricsServer != null) {
        LOG.debug("Shutdown metrics HTTP server");
        metricsServer.dispose();
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; in this path the metrics server is not disposed.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      LOG.error("Caught exception during gRPC shutdown", e);
    } finally {
      // Runs even after interruption or errors, cancelling calls still active after the
      // five-second grace period.
      server.shutdownNow();
    }
  }

  private void awaitShutdownDelay() throws InterruptedException {
    if (shutdownDelay.isZero() || shutdownDelay.isNegative()) {
      return;
    }
    LOG.info(
        "Shutdown delay: keep serving for {} so that any incoming traffic is drained",
        shutdownDelay);
    Thread.sleep(shutdownDelay);
  }
}
