package com.alvebex.grpc.server;

import com.google.protobuf.StringValue;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.ServerCalls;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.Supplier;

/** A started server with one unary method answering what its handler returns, and its port. */
public record TestServer(GrpcServer server, int port) implements AutoCloseable {

  /**
   * Shared by the server definition and the client calls, so both sides use the same full name,
   * "test.Test/Call".
   */
  static final MethodDescriptor<StringValue, StringValue> METHOD =
      MethodDescriptor.<StringValue, StringValue>newBuilder()
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName("test.Test/Call")
          .setRequestMarshaller(ProtoUtils.marshaller(StringValue.getDefaultInstance()))
          .setResponseMarshaller(ProtoUtils.marshaller(StringValue.getDefaultInstance()))
          .build();

  /**
   * Start a server from the builder on a free port, serving the handler.
   *
   * @param builder the server builder.
   * @param handler answers each call.
   * @return the started server.
   * @throws IOException if the server can't start.
   */
  public static TestServer start(GrpcServerBuilder builder, Supplier<String> handler)
      throws IOException {
    int port;
    // The port is read from a socket bound to port 0, and that socket is closed again before the
    // server binds the port.
    try (var socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    var service = ServerServiceDefinition.builder("test.Test")
        .addMethod(METHOD, ServerCalls.asyncUnaryCall((request, observer) -> {
          // Each call runs the handler again, so handlers can read ClientContext.of() for the call
          // in progress. A handler that throws reaches neither onNext nor onCompleted.
          observer.onNext(StringValue.of(handler.get()));
          observer.onCompleted();
        }))
        .build();
    // The same port goes to the server through listenPort and to the record, which the clients
    // use.
    return new TestServer(builder.listenPort(() -> port).service(service).build().start(), port);
  }

  /**
   * Headers of a call authenticated for a tenant.
   *
   * @param tenantId the tenant, or null for none.
   * @param authorization the Authorization value, or null for none.
   * @return the headers.
   */
  public static Metadata headers(String tenantId, String authorization) {
    var headers = new Metadata();
    // A null argument leaves its header out, so tests can build calls that lack a tenant or
    // authorization.
    if (tenantId != null) {
      headers.put(Metadata.Key.of("Tenant-Id", Metadata.ASCII_STRING_MARSHALLER), tenantId);
    }
    if (authorization != null) {
      headers.put(Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER),
          authorization);
    }
    return headers;
  }

  /**
   * Call the server over a plaintext channel.
   *
   * @param headers the headers to send.
   * @return the answer.
   */
  public String call(Metadata headers) {
    // Each call gets a new plaintext channel that is shut down right after, so no connection
    // outlives the call.
    var channel = ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build();
    try {
      return call(channel, headers);
    } finally {
      channel.shutdownNow();
    }
  }

  /**
   * Package-private so the TLS test can pass its own channel. The request is always an empty
   * StringValue; the handler ignores it.
   */
  static String call(ManagedChannel channel, Metadata headers) {
    Channel intercepted = io.grpc.ClientInterceptors.intercept(
        channel, MetadataUtils.newAttachHeadersInterceptor(headers));
    return ClientCalls.blockingUnaryCall(
        intercepted, METHOD, CallOptions.DEFAULT, StringValue.getDefaultInstance()).getValue();
  }

  @Override
  public void close() {
    // Lets try-with-resources stop the server at the end of each test.
    server.dispose();
  }
}
