/*
 * Tests GrpcRouter with StringValue messages in both directions, an in-memory message bus, and a
 * device registry that writes "register" and "unregister" lines to a queue. The received hook adds
 * "!" to every request before it reaches a device, and the completed hook records every result. A
 * simulated device is a device stream whose messages go through onMessage. A caller makes a unary
 * request under a tenant's ClientContext and sees the outcome in TestObserver's future. The tests
 * cover routing, timeouts, tenant checks, the stream lifecycle and stream expiry, and check the
 * Prometheus counters and the duration histogram.
 */
package com.alvebex.grpc.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.StringValue;
import com.alvebex.grpc.router.messagebus.memory.InMemoryMessageBus;
import com.alvebex.grpc.router.metrics.GrpcRouterPrometheusMetrics;
import com.alvebex.grpc.router.stream.DeviceStreamSettings;
import com.alvebex.grpc.router.stream.Route;
import com.alvebex.grpc.router.unary.UnaryRequestCompletedHook.UnaryRequestResult;
import com.alvebex.grpc.router.unary.UnaryRequestSettings;
import com.alvebex.grpc.server.ClientContext;

import feature.flags.context.Token;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class GrpcRouterTest {

  /**
   * The metrics are static and shared by every router in every test. Each test therefore uses its
   * own tenant, such as tenant-r or tenant-t, so counts from one test never add to another's.
   */
  private static final GrpcRouterPrometheusMetrics METRICS = new GrpcRouterPrometheusMetrics("test");

  /**
   * Each test gets fresh copies of this queue and of completed, because JUnit creates a new
   * instance for every test method.
   */
  private final BlockingQueue<String> registry = new LinkedBlockingQueue<>();
  private final List<UnaryRequestResult<StringValue>> completed = new CopyOnWriteArrayList<>();

  private GrpcRouter<StringValue, StringValue> router(
      Duration requestTimeout, DeviceStreamSettings streamSettings) {
    return GrpcRouter.<StringValue, StringValue>newBuilder()
        .toDeviceParserSupplier(StringValue::parser)
        .fromDeviceParserSupplier(StringValue::parser)
        .oneOfMessageCase(message -> "Text")
        .messageBus(new InMemoryMessageBus())
        .metrics(METRICS)
        .deviceRegistry(new DeviceRegistry() {
          @Override
          public void register(DeviceIdentity device) {
            registry.add("register " + device.identity());
          }

          @Override
          public void unregister(DeviceIdentity device, long delayInMillis) {
            registry.add("unregister " + device.identity());
          }

          @Override
          public boolean isKnown(DeviceIdentity device) {
            // No device is ever reported as known.
            return false;
          }
        })
        .settings(new GrpcRouterSettings(
            new UnaryRequestSettings(() -> false, Duration.ZERO, requestTimeout), streamSettings))
        .unaryRequestReceivedHook((route, request) -> StringValue.of(request.getValue() + "!"))
        .unaryRequestCompletedHook((route, request, result) -> {
          completed.add(result);
          return Optional.empty();
        })
        .build();
  }

  private GrpcRouter<StringValue, StringValue> router() {
    return router(Duration.ofSeconds(5), DeviceStreamSettings.defaultSettings());
  }

  private static ClientContext context(String tenantId) {
    return ClientContext.create(tenantId, Token.of("Bearer any"));
  }

  /** The device: "hello:tenant:id" connects, "correlationId=text" responds, others unhandled. */
  private static void onMessage(StringValue message, Route<StringValue> route) {
    var text = message.getValue();
    if (text.startsWith("hello:")) {
      // For example, "hello:tenant-d:device-1" splits into hello, tenant-d and device-1, and the
      // stream connects TestDevice("tenant-d", "device-1").
      var parts = text.split(":");
      route.connect(new TestDevice(parts[1], parts[2]));
    } else if (text.contains("=")) {
      // "c1=ping!/pong" answers the request with correlation id "c1", and the whole message is the
      // reply.
      route.respond(text.substring(0, text.indexOf('=')), message);
    }
  }

  private static StreamObserver<StringValue> send(
      StreamObserver<StringValue> stream, String tenantId, String... messages) {
    // The messages are sent inside the tenant's gRPC Context, so the router sees that
    // ClientContext while it handles them, just as it would during a real call.
    context(tenantId).grpcContext().run(() -> {
      for (var message : messages) {
        stream.onNext(StringValue.of(message));
      }
    });
    return stream;
  }

  /** A connected device answering each request with the request followed by "/pong". */
  private static void answeringDevice(GrpcRouter<StringValue, StringValue> router,
      String tenantId, String deviceId) {
    var stream = new AtomicReference<StreamObserver<StringValue>>();
    // The device sends its answer on the stream that newDeviceStream returns, and that stream
    // exists only after this observer has been built.
    var toDevice = new TestObserver<StringValue>(
        request -> stream.get().onNext(StringValue.of(request.getValue() + "/pong")));
    stream.set(router.newDeviceStream(GrpcRouterTest::onMessage, toDevice));
    send(stream.get(), tenantId, "hello:" + tenantId + ":" + deviceId);
  }

  private static CompletableFuture<StringValue> request(GrpcRouter<StringValue, StringValue> router,
      String tenantId, DeviceIdentity destination, String correlationId) {
    var caller = new TestObserver<StringValue>();
    // The request text starts with its correlation id, so the device's answer names the same id.
    // The identity function returns the device's whole message as the reply.
    context(tenantId).grpcContext().run(() -> router.handleUnaryRequest(destination,
        StringValue.of(correlationId + "=ping"), correlationId, reply -> reply, caller));
    return caller.done;
  }

  private static Status.Code statusOf(CompletableFuture<?> future) {
    // Waits up to 5 seconds. A stream that ended with an error shows up as an ExecutionException
    // whose cause carries the gRPC status.
    var error = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
    return Status.fromThrowable(error.getCause()).getCode();
  }

  /** Observations of the duration histogram with these label values, in label name order. */
  private static long durationCount(String... labelValues) {
    // Adds the counts of all points whose label values match exactly, and returns 0 when none
    // match.
    return METRICS.unaryRequestDuration().collect().getDataPoints().stream()
        .filter(point -> List.of(labelValues).equals(
            point.getLabels().stream().map(label -> label.getValue()).toList()))
        .mapToLong(point -> point.getCount())
        .sum();
  }

  @Test
  void routesUnaryRequestToConnectedDeviceWithHooksAndMetrics() throws Exception {
    var router = router();
    answeringDevice(router, "tenant-r", "device-1");

    var reply = request(router, "tenant-r", new TestDevice("tenant-r", "device-1"), "c1");

    // Trace: "c1=ping" becomes "c1=ping!" after the received hook. The device answers
    // "c1=ping!/pong", and onMessage routes that back under "c1".
    assertEquals("c1=ping!/pong", reply.get(5, TimeUnit.SECONDS).getValue());
    assertEquals("c1=ping!/pong", completed.getFirst().response().getValue());
    assertNull(completed.getFirst().error());
    assertEquals(1.0,
        METRICS.unaryRequestTotalCounter().labelValues("tenant-r", "unknown", "Text").get());
    assertEquals(1, durationCount("unknown", "Text", "OK", "tenant-r"));
  }

  @Test
  void unansweredRequestEndsDeadlineExceeded() {
    var router = router(Duration.ofMillis(200), DeviceStreamSettings.defaultSettings());

    // No stream ever connects "silent", so the request can only end when the 200 ms timeout runs
    // out.
    var reply = request(router, "tenant-t", new TestDevice("tenant-t", "silent"), "c2");

    assertEquals(Status.Code.DEADLINE_EXCEEDED, statusOf(reply));
    // The completed hook sees the same DEADLINE_EXCEEDED that the caller got.
    assertEquals(Status.Code.DEADLINE_EXCEEDED,
        Status.fromThrowable(completed.getFirst().error()).getCode());
    assertEquals(1.0,
        METRICS.unaryRequestFailureCounter().labelValues("tenant-t", "unknown", "Text").get());
    assertEquals(1, durationCount("unknown", "Text", "DEADLINE_EXCEEDED", "tenant-t"));
  }

  @Test
  void otherTenantIsPermissionDenied() throws Exception {
    var router = router();

    // A caller of tenant-a addresses a device of tenant-b.
    var reply = request(router, "tenant-a", new TestDevice("tenant-b", "device-1"), "c3");
    assertEquals(Status.Code.PERMISSION_DENIED, statusOf(reply));

    var toDevice = new TestObserver<StringValue>();
    // A stream opened under tenant-a that says Hello as a device of tenant-b is closed as well.
    send(router.newDeviceStream(GrpcRouterTest::onMessage, toDevice), "tenant-a",
        "hello:tenant-b:device-2");
    assertEquals(Status.Code.PERMISSION_DENIED, statusOf(toDevice.done));
    // Neither rejected attempt ever reached the device registry.
    assertTrue(registry.isEmpty());
  }

  @Test
  void deviceStreamRegistersRejectsAndEnds() throws Exception {
    var router = router();

    var first = new TestObserver<StringValue>();
    var stream = send(router.newDeviceStream(GrpcRouterTest::onMessage, first), "tenant-d",
        "hello:tenant-d:device-1");
    // Waits up to 5 seconds for the registry line to appear.
    assertEquals("register device-1", registry.poll(5, TimeUnit.SECONDS));
    // Completing the device's stream unregisters the device it connected.
    stream.onCompleted();
    assertEquals("unregister device-1", registry.poll(5, TimeUnit.SECONDS));

    var twice = new TestObserver<StringValue>();
    send(router.newDeviceStream(GrpcRouterTest::onMessage, twice), "tenant-d",
        "hello:tenant-d:device-2", "hello:tenant-d:device-2");
    assertEquals(Status.Code.ALREADY_EXISTS, statusOf(twice.done));

    var invalid = new TestObserver<StringValue>();
    // "unknown" neither starts with "hello:" nor contains "=", so onMessage leaves it unhandled.
    send(router.newDeviceStream(GrpcRouterTest::onMessage, invalid), "tenant-d", "unknown");
    assertEquals(Status.Code.INVALID_ARGUMENT, statusOf(invalid.done));
  }

  @Test
  void deviceStreamCompletesAfterMaxExecutionTime() throws Exception {
    // With these stream settings the stream must end by itself within the 5 second wait below.
    var router = router(Duration.ofSeconds(5), new DeviceStreamSettings(
        Duration.ofSeconds(2), Duration.ZERO, Duration.ofSeconds(1), () -> false));

    var toDevice = new TestObserver<StringValue>();
    send(router.newDeviceStream(GrpcRouterTest::onMessage, toDevice), "tenant-s",
        "hello:tenant-s:device-1");

    // The stream ends normally, not with an error. The value is null because the device was never
    // sent a message.
    assertNull(toDevice.done.get(5, TimeUnit.SECONDS));
  }
}
