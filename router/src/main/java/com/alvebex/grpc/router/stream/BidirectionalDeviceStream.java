/*
 * Serves one bidirectional device stream. Device messages arrive in onNext and go to a
 * MessageHandler through a per-message Route, whose calls connect the device, forward responses to
 * the message bus or close the stream. A connect starts a virtual listener thread that polls the
 * bus for requests to the device, parses them, writes them to the client and records when each
 * response is due. The listener stops on client close, cancel or error, at the maximum execution
 * time, or on overdue responses when configured. It may wait briefly for a last response, then
 * completes the stream and unregisters the device.
 */
package com.alvebex.grpc.router.stream;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.alvebex.grpc.router.DeviceIdentity;
import com.alvebex.grpc.router.DeviceMDC;
import com.alvebex.grpc.router.DeviceRegistry;
import com.alvebex.grpc.router.OneOfMessageCase;
import com.alvebex.grpc.router.messagebus.BytePayload;
import com.alvebex.grpc.router.messagebus.ByteRequest;
import com.alvebex.grpc.router.messagebus.ByteResponse;
import com.alvebex.grpc.router.messagebus.MessageBus;
import com.alvebex.grpc.router.unary.TenantAuthorizer;

import io.grpc.Status;
import io.grpc.StatusException;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BidirectionalDeviceStream<T extends Message, F extends Message> implements StreamObserver<F> {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    public static final long DEFAULT_UNREGISTER_DELAY_MILLIS = 30_000;

    private final MessageBus messageBus;
    private final DeviceRegistry deviceRegistry;
    private final StreamLock<T> streamToClient;
    private final Parser<T> parser;
    private final MessageHandler<F> messageHandler;
    private final DeviceStreamSettings settings;
    private final OneOfMessageCase oneOfMessageCase;
    private DeviceIdentity identity;
    /**
     * Shared by the listener loop and the close paths; clearing it ends the loop after its current
     * poll, and respond reads it to tell whether a stopping listener is waiting.
     */
    final AtomicBoolean listening = new AtomicBoolean(false);
    /**
     * Completed with the correlation id of the first response sent after listening stops, which
     * ends the listener's grace period wait.
     */
    private final CompletableFuture<String> onCloseCompletion = new CompletableFuture<>();
    /**
     * Maps each correlation id to the instant its response is due; an entry is removed only when a
     * response with that id is sent.
     */
    private final ConcurrentMap<String, Instant> messageExpiryTime = new ConcurrentHashMap<>();
    /**
     * Delay passed to the device registry when the listener unregisters the device, 30 seconds by
     * default.
     */
    protected long unregisterDelayInMillis = DEFAULT_UNREGISTER_DELAY_MILLIS;

    /**
     * Null until connect starts the listener, so the close paths do nothing before a connection.
     */
    Thread listenerThread;

    public BidirectionalDeviceStream(
            MessageBus messageBus,
            DeviceRegistry deviceRegistry,
            StreamObserver<T> streamToClient,
            Parser<T> parser,
            MessageHandler<F> messageHandler,
            DeviceStreamSettings settings,
            OneOfMessageCase oneOfMessageCase) {
        this.messageBus = messageBus;
        this.deviceRegistry = deviceRegistry;
        this.streamToClient = new StreamLock<>(streamToClient);
        this.parser = parser;
        this.messageHandler = messageHandler;
        this.settings = settings;
        this.oneOfMessageCase = oneOfMessageCase;
        // Cancel and close hooks can only be installed on server-side observers; for other
        // observers only onError and onCompleted stop the listener.
        if (streamToClient instanceof ServerCallStreamObserver<T> scs) {
            scs.setOnCancelHandler(onStreamHandler("onCancel"));
            scs.setOnCloseHandler(onStreamHandler("onClose"));
        }
    }

    private Runnable onStreamHandler(String event) {
        return () -> {
            try (var ignored = guard(identity).deviceMDC()) {
                // Logs only when interruptListenerThread reports that its stream callback ran.
                if (interruptListenerThread()) {
                    LOG.info("Stream closed by {} event for [{}]", event, guard(identity));
                }
            }
        };
    }

    protected MessageBus messageBus() {
        return messageBus;
    }

    /**
     * Falls back to an empty MDC before the device has connected.
     */
    protected DeviceMDC deviceMDC() {
        return Optional.ofNullable(identity)
                .map(DeviceIdentity::deviceMDC)
                .orElseGet(DeviceMDC::empty);
    }

    protected DeviceIdentity getIdentity() {
        return identity;
    }

    protected void connect(DeviceIdentity identity) {
        // The whole check-and-set runs inside the stream lock, so two connects on one stream
        // cannot both pass the identity check.
        streamToClient.withLock(() -> {
            try (var ignored = identity.deviceMDC()) {
                // Tenant authorization comes first: a rejected tenant gets its status as the
                // stream error and no identity is stored.
                StatusException notAllowed = TenantAuthorizer.authorizeTenantAccess(identity).orElse(null);
                if (notAllowed != null) {
                    closeClientStream(notAllowed);
                    return;
                }
                // A second connect on the same stream is refused with ALREADY_EXISTS, and
                // closeClientStream also stops the listener of the first connection.
                if (this.identity != null) {
                    LOG.error("Connected client [{}] cannot connect again.", this.identity);
                    closeClientStream(new StatusException(Status.ALREADY_EXISTS));
                    return;
                }
                LOG.info("Connection established for client [{}]", identity);
                this.identity = identity;
                // The listener starts before the device is registered, so it may already be
                // polling when registration happens. Listening is set before the start, so a close
                // that comes before the thread runs is not undone by it.
                listening.set(true);
                listenerThread = createListener(identity);
                LOG.debug("Configured listener for client [{}]", identity);
                deviceRegistry.register(identity);
            }
        });
    }

    /**
     * Forwards a device response to the message bus under the connected identity, then clears its
     * expiry; once listening has stopped, this response also ends the listener's grace period.
     */
    protected void respond(String correlationId, F value) {
        try (var ignored = deviceMDC().correlationId(correlationId)) {
            String messageCase = oneOfMessageCase.messageCaseToString(value);
            LOG.info(
                    "Send response [{}] with response-id [{}] to destination [{}]",
                    messageCase, correlationId, identity);
            LOG.debug("Response [{}]\n{}", correlationId, value);
            messageBus().sendResponse(new ByteResponse(identity, BytePayload.create(value), correlationId));
            onResponseCompleted(correlationId);
        }
    }

    /**
     * Reports the error to the client, then stops the listener so no further requests are polled
     * for this device.
     */
    protected void closeClientStream(StatusException error) {
        LOG.error("Close client stream with error status [{}]", error.getStatus());
        streamToClient.withStream(true, (stream) -> stream.onError(error));
        interruptListenerThread();
    }

    private Thread createListener(DeviceIdentity identity) {
        // One virtual thread per device runs the blocking bus poll; exceptions escaping run are
        // only logged.
        return Thread.ofVirtual()
                .name("listener-" + identity.identity())
                .uncaughtExceptionHandler((thread, throwable) ->
                        LOG.error("Uncaught exception in thread [{}]", thread.getName(), throwable))
                .start(new StreamListener());
    }

    /**
     * Lets logging and MDC code run before connect without null checks.
     */
    protected DeviceIdentity guard(DeviceIdentity identity) {
        return identity == null ? DeviceIdentity.UNKNOWN : identity;
    }

    @Override
    public void onError(Throwable t) {
        try (var ignored = guard(identity).deviceMDC()) {
            // CANCELLED is logged at info level; any other status is logged as an error with the
            // throwable.
            var status = Status.fromThrowable(t);
            if (status.getCode() == Status.Code.CANCELLED) {
                LOG.info("Stream cancelled for client [{}]. Check client logs for root-cause. {}",
                        guard(identity), status);
            } else {
                LOG.error("Error observed on stream from client [{}].", guard(identity), t);
            }
            interruptListenerThread();
        }
    }

    @Override
    public void onCompleted() {
        try (var ignored = guard(identity).deviceMDC()) {
            LOG.info("Stream closed from client [{}].", guard(identity));
            interruptListenerThread();
        }
    }

    /**
     * Clears listening and interrupts the listener so it can leave a blocking wait, including the
     * grace period wait. Returns true only when withStream ran its callback; with no listener
     * thread it does nothing and returns false.
     */
    private boolean interruptListenerThread() {
        AtomicBoolean didClose = new AtomicBoolean(false);
        if (listenerThread != null) {
            streamToClient.withStream(true, (stream) -> {
                didClose.set(true);
                LOG.debug("Stream closed by client [{}]", guard(identity));
            });
            listening.set(false);
            listenerThread.interrupt();
        }
        return didClose.get();
    }

    private void onResponseCompleted(String correlationId) {
        messageExpiryTime.remove(correlationId);
        // Only after listening has stopped does a response complete the close future; earlier
        // responses just clear their expiry.
        if (!listening.get()) {
            onCloseCompletion.complete(correlationId);
        }
    }

    private class StreamListener implements Runnable {
        @Override
        public void run() {
            // Start of the listener, against which the maximum execution time is measured.
            Instant start = Instant.now();
            try (var ignored = identity.deviceMDC()) {
                try {
                    LOG.info("Device [{}] listening for requests...", identity);
                    boolean useGracefulShutdown = false;
                    while (listening.get()) {
                        // Keeps only the latest poll's result, so the grace wait happens only if
                        // the last poll before stopping delivered a request.
                        useGracefulShutdown = waitForMessage();
                        // Checked after each poll; with default settings a poll lasts up to 30
                        // seconds and the loop stops once 860 seconds have passed.
                        if (initiateShutdown(start)) {
                            listening.set(false);
                        }
                    }
                    LOG.info(
                            "Initiate {} close stream [{}] after {}s",
                            useGracefulShutdown ? "graceful" : "immediate",
                            identity,
                            Duration.between(start, Instant.now()).getSeconds());
                    if (useGracefulShutdown) {
                        gracefulShutdown();
                    }
                } catch (Exception e) {
                    // A parse failure or bus error ends the loop here, still followed by the
                    // cleanup in finally.
                    LOG.error("An error occurred on [{}].", identity, e);
                } finally {
                    // Completes the stream and unregisters the device on every exit path, passing
                    // unregisterDelayInMillis as the delay.
                    streamToClient.withStream(true, StreamObserver::onCompleted);
                    deviceRegistry.unregister(identity, unregisterDelayInMillis);
                    LOG.debug("Listener [{}] stopped", identity);
                }
            }
        }

        private void gracefulShutdown() throws ExecutionException {
            Instant gracePeriodStart = Instant.now();
            String correlationId = null;
            try {
                // Waits up to gracefulShutdownTimeout, in whole seconds, for respond to complete
                // the future; a timeout only logs and leaves correlationId null.
                correlationId = onCloseCompletion.get(settings.gracefulShutdownTimeout().toSeconds(), TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                LOG.warn("Grace period time out on [{}] without any response", identity, e);
            } catch (InterruptedException e) {
                LOG.warn("Grace period on [{}] was interrupted", identity);
                // Restores the interrupt flag so the rest of run still sees it after the wait is
                // cut short.
                Thread.currentThread().interrupt();
            }
            try (var ignored = DeviceMDC.empty().correlationId(correlationId)) {
                long graceDuration = Duration.between(gracePeriodStart, Instant.now()).getSeconds();
                LOG.info("Server close stream [{}] after {}s grace period", identity, graceDuration);
            }
        }

        private boolean initiateShutdown(Instant start) {
            Duration executionTime = Duration.between(start, Instant.now());
            long seconds = executionTime.getSeconds();
            // Example with defaults: maxExecutionTime is 900 - 10 - 30 = 860 seconds, so the first
            // check at or after 860 seconds stops the listener.
            boolean initiateShutdown = seconds >= settings.maxExecutionTime().toSeconds();
            if (initiateShutdown) {
                LOG.debug(
                        "Initiate listener shutdown for [{}] after {}s",
                        identity, seconds);
            } else {
                Instant now = Instant.now();
                // Counts every request past its due time with no response sent yet; such entries
                // stay in the map, so they are counted again on each later check.
                long numExpired = messageExpiryTime.values().stream()
                        .filter(instant -> instant.isBefore(now))
                        .count();
                if (numExpired > 0) {
                    // The supplier is read on each check, so its value may differ between checks.
                    if (settings.closeStreamOnResponseTimeout().getAsBoolean()) {
                        LOG.warn(
                                "Initiate listener shutdown for [{}] due to {} response timeouts",
                                identity, numExpired);
                        initiateShutdown = true;
                    } else {
                        LOG.warn(
                                "Detected {} response timeouts for [{}]",
                                numExpired, identity);
                    }
                }
            }
            return initiateShutdown;
        }

        private boolean waitForMessage()
                throws InvalidProtocolBufferException {
            LOG.debug("Awaiting message...");
            // Blocks up to maxPollWaitDuration in whole seconds; an empty result means no request
            // arrived and the method returns false.
            ByteRequest message = messageBus.dequeueBlocking(
                            identity,
                            settings.maxPollWaitDuration().toSeconds(),
                            TimeUnit.SECONDS)
                    .orElse(null);
            if (message != null) {
                String correlationId = message.responseId();
                LOG.info("Send input response-id [{}] to [{}].", correlationId, identity);
                // Expiry is recorded before sending, so a response that comes back at once
                // finds it to clear.
                var messageExpiry = Instant.now()
                        .plus(message.timeout(), message.timeUnit().toChronoUnit());
                // The due time is now plus the request's timeout in its own unit; for example, a
                // timeout of 5 with SECONDS is due five seconds from now.
                messageExpiryTime.put(correlationId, messageExpiry);
                sendMessageOverStream(message.payload().data());
                // True means a request went out, which the run loop uses to choose a graceful
                // close.
                return true;
            }
            return false;
        }

        private void sendMessageOverStream(byte[] message)
                throws InvalidProtocolBufferException {
            // A request without payload data is still tracked for expiry, but nothing is sent to
            // the client.
            if (Objects.nonNull(message)) {
                LOG.debug("Got message [length={}], sending to client [{}].",
                        message.length, identity);
                // A parse failure throws InvalidProtocolBufferException out of the run loop, which
                // ends the listener.
                T protoMessage = parser.parseFrom(message);
                streamToClient.withStream((stream) -> stream.onNext(protoMessage));
            }
        }
    }

    @Override
    public void onNext(F value) {
        try  (var ignored = deviceMDC()) {
            // A fresh route per message records whether the handler acted on it; a message the
            // handler ignores closes the stream with INVALID_ARGUMENT.
            ObservableRoute route = new ObservableRoute();
            messageHandler.onMessage(value, route);
            if (!route.isHandled()) {
                route.closeClientStream(value);
            }
        }
    }

    private class ObservableRoute implements Route<F> {

        /**
         * Set by every route method and read after onMessage returns.
         */
        private boolean handled;

        boolean isHandled() {
            return handled;
        }

        @Override
        public void connect(DeviceIdentity identity) {
            handled = true;
            BidirectionalDeviceStream.this.connect(identity);
        }

        @Override
        public void respond(String correlationId, F value) {
            handled = true;
            BidirectionalDeviceStream.this.respond(correlationId, value);
        }

        @Override
        public void closeClientStream(StatusException error) {
            handled = true;
            BidirectionalDeviceStream.this.closeClientStream(error);
        }

        @Override
        public void closeClientStream(F invalid) {
            handled = true;
            // Builds an INVALID_ARGUMENT status naming the message case and the sender, then
            // passes it to this route's closeClientStream(StatusException).
            closeClientStream(Status.INVALID_ARGUMENT.withDescription(
                            "Unsupported message in response [%s] from [%s]".formatted(
                                    oneOfMessageCase.messageCaseToString(invalid),
                                    guard(BidirectionalDeviceStream.this.getIdentity())))
                    .asException());
        }
    }

}
