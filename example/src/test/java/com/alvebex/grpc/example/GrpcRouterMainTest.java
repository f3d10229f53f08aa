/*
 * Runs the router end to end over Redis. The server starts on a free port, a client opens a device
 * stream as device-1 of tenant-a, and then the client makes an Echo call on the same channel. The
 * simulated device answers each request with an echo reply that copies the request's correlation
 * id and text. So the call returns "hi" only if the router delivers the request to the stream and
 * routes the reply back. The test then checks that the metrics endpoint counted exactly one unary
 * request.
 */
package com.alvebex.grpc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvebex.grpc.router.GrpcRouterMain;
import com.alvebex.grpc.router.messagebus.redis.RedisConnection;
import com.alvebex.grpc.router.messagebus.redis.RedisPubSubMessageBus;
import com.alvebex.grpc.server.GrpcServer;

import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** Needs a redis-server on REDIS_HOST:REDIS_PORT, by default 127.0.0.1:6379. */
class GrpcRouterMainTest {

  @Test
  void deviceAnswersUnaryCallOfItsTenant() throws Exception {
    int port;
    // Binding port 0 and closing the socket at once yields a port that was free at that moment.
    // The server then listens on it.
    try (var socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    var connection = new RedisConnection();
    var messageBus = new RedisPubSubMessageBus(connection);
    // start registers only the router services that ServiceLoader finds. The Connect and Echo
    // calls exist only if ExampleRouterService is found on the class path.
    var server = GrpcRouterMain.start(
        GrpcServer.newBuilder().listenPort(() -> port), messageBus, new PrometheusRegistry());
    var headers = new Metadata();
    // The interceptor attaches these headers to both the stream and the unary call. GrpcServerTest
    // shows that a call without a Bearer Authorization or a Tenant-Id is rejected. The tenant
    // matches the one in the Hello and the Echo request.
    headers.put(Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER), "Bearer any");
    headers.put(Metadata.Key.of("Tenant-Id", Metadata.ASCII_STRING_MARSHALLER), "tenant-a");
    var channel = ManagedChannelBuilder.forAddress("localhost", port).usePlaintext()
        .intercept(MetadataUtils.newAttachHeadersInterceptor(headers)).build();
    try {
      // connect returns the stream toward the server only after the observer has been built, so
      // the observer reaches that stream through this reference.
      var toServer = new AtomicReference<StreamObserver<FromDevice>>();
      toServer.set(DeviceServiceGrpc.newStub(channel).connect(new StreamObserver<>() {
        @Override
        public void onNext(ToDevice request) {
          toServer.get().onNext(FromDevice.newBuilder()
              .setCorrelationId(request.getCorrelationId())
              .setEchoReply(EchoReply.newBuilder().setText(request.getEchoRequest().getText()))
              .build());
        }

        @Override
        public void onError(Throwable t) {}

        @Override
        public void onCompleted() {}
      }));
      // The Hello binds this stream to tenant-a/device-1, and the Echo call below is addressed to
      // that device.
      toServer.get().onNext(FromDevice.newBuilder()
          .setHello(Hello.newBuilder().setTenantId("tenant-a").setDeviceId("device-1")).build());

      var reply = DeviceServiceGrpc.newBlockingStub(channel).echo(EchoRequest.newBuilder()
          .setTenantId("tenant-a").setDeviceId("device-1").setText("hi").build());
      assertEquals("hi", reply.getText());

      // The builder sets no metrics port, yet both this test and GrpcServerTest read the metrics
      // from port 8081.
      var metrics = HttpClient.newHttpClient().send(
          HttpRequest.newBuilder(URI.create("http://localhost:8081/metrics")).build(),
          HttpResponse.BodyHandlers.ofString()).body();
      // One echo call gives a count of 1.0. message_type is the case name that messageCase returns
      // for the ToDevice sent to the device.
      assertTrue(metrics.contains("grpc_unary_requests_total{device_type=\"unknown\","
          + "message_type=\"ECHO_REQUEST\",tenant_id=\"tenant-a\"} 1.0"), metrics);
      toServer.get().onCompleted();
    } finally {
      // Cleanup runs in order: the client channel, the server, the message bus, and last the Redis
      // connection the bus was built on.
      channel.shutdownNow();
      server.dispose();
      messageBus.dispose();
      connection.get().shutdown();
    }
  }
}
