/*
 * Tests GrpcServer through TestServer, which serves one unary method that answers with a handler's
 * string. The tests cover serving until the server is closed and authentication by the client
 * context interceptor. They also cover correlation ids, turning an uncaught exception into
 * INTERNAL, TLS from a certificate provider, the metrics endpoint, and a feature flag evaluated
 * for the tenant of each call.
 */
package com.alvebex.grpc.server;

import static com.alvebex.grpc.server.TestServer.headers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.TlsChannelCredentials;
import io.prometheus.metrics.core.metrics.Counter;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class GrpcServerTest {

  private static final String BEARER = "Bearer any";

  @Test
  void servesOnListenPortUntilDisposed() throws Exception {
    var server = TestServer.start(GrpcServer.newBuilder(), () -> "pong");
    assertEquals("pong", server.call(headers("tenant-a", BEARER)));

    // close disposes the server, so a later call on its port fails as UNAVAILABLE.
    server.close();
    var error = assertThrows(StatusRuntimeException.class,
        () -> server.call(headers("tenant-a", BEARER)));
    assertEquals(Status.Code.UNAVAILABLE, error.getStatus().getCode());
  }

  @Test
  void clientContextInterceptorAuthenticatesTenant() throws Exception {
    var reached = new AtomicInteger();
    try (var server = TestServer.start(GrpcServer.newBuilder(), () -> {
      reached.incrementAndGet();
      // The handler reads the tenant and correlation id that the interceptor put into the
      // ClientContext.
      return ClientContext.of().getTenantId() + "/" + ClientContext.of().getCorrelationId();
    })) {
      var withCorrelation = headers("tenant-a", BEARER);
      withCorrelation.put(Metadata.Key.of("Correlation-Id", Metadata.ASCII_STRING_MARSHALLER),
          "corr-1");
      // A Correlation-Id header is passed on unchanged.
      assertEquals("tenant-a/corr-1", server.call(withCorrelation));
      // The lowercase "bearer" scheme with a different token is still accepted. With no
      // Correlation-Id header, the correlation id is not the string "null".
      var generated = server.call(headers("tenant-a", "bearer other")).split("/");
      assertEquals("tenant-a", generated[0]);
      assertNotEquals("null", generated[1]);

      for (var unauthenticated : new Metadata[] {
          headers("tenant-a", null), headers("tenant-a", "Basic x"), headers(null, BEARER)}) {
        var error = assertThrows(StatusRuntimeException.class, () -> server.call(unauthenticated));
        assertEquals(Status.Code.UNAUTHENTICATED, error.getStatus().getCode());
      }
      // Only the two accepted calls reached the handler, so rejected calls stop at the
      // interceptor.
      assertEquals(2, reached.get());
    }
  }

  @Test
  void uncaughtExceptionIsAnsweredInternal() throws Exception {
    try (var server = TestServer.start(GrpcServer.newBuilder(), () -> {
      throw new IllegalStateException("boom");
    })) {
      var error = assertThrows(StatusRuntimeException.class,
          () -> server.call(headers("tenant-a", BEARER)));
      // The handler's IllegalStateException reaches the client as INTERNAL.
      assertEquals(Status.Code.INTERNAL, error.getStatus().getCode());
    }
  }

  @Test
  void servesTlsWithCertificateProvider() throws Exception {
    var crt = new File(getClass().getResource("/server.crt").toURI());
    var pem = new File(getClass().getResource("/server.pem").toURI());
    var provider = new CertificateProvider() {
      @Override
      public Optional<File> loadCertificate() {
        return Optional.of(crt);
      }

      @Override
      public Optional<File> loadPrivateKey() {
        return Optional.of(pem);
      }
    };
    try (var server = TestServer.start(
        GrpcServer.newBuilder().certificateProvider(provider), () -> "secure")) {
      var channel = Grpc.newChannelBuilderForAddress("localhost", server.port(),
          TlsChannelCredentials.newBuilder().trustManager(crt).build()).build();
      try {
        assertEquals("secure", TestServer.call(channel, headers("tenant-a", BEARER)));
      } finally {
        channel.shutdownNow();
      }
    }
  }

  @Test
  void metricsServerExportsRegistry() throws Exception {
    var registry = new PrometheusRegistry();
    Counter.builder().name("test_calls").register(registry).inc();
    // No metrics port is set, yet the endpoint is read on port 8081.
    try (var ignored = TestServer.start(GrpcServer.newBuilder().metricsServer(registry), () -> "")) {
      var response = HttpClient.newHttpClient().send(
          HttpRequest.newBuilder(URI.create("http://localhost:8081/metrics")).build(),
          HttpResponse.BodyHandlers.ofString());
      assertEquals(200, response.statusCode());
      // The counter named "test_calls" is exported as test_calls_total.
      assertTrue(response.body().contains("test_calls_total 1.0"), response.body());
    }
  }

  @Test
  void featureFlagFollowsTenantOfCall() throws Exception {
    try (var server = TestServer.start(GrpcServer.newBuilder(), () -> String.valueOf(
        GrpcFeatureFlagClient.getClient().boolVariation("router-enabled", false)))) {
      // The same flag evaluates true for tenant-a and false for tenant-b, following the Tenant-Id
      // of each call.
      assertEquals("true", server.call(headers("tenant-a", BEARER)));
      assertEquals("false", server.call(headers("tenant-b", BEARER)));
    }
    // Outside any call the flag evaluates false.
    assertFalse(GrpcFeatureFlagClient.getClient().boolVariation("router-enabled", false));
  }
}
