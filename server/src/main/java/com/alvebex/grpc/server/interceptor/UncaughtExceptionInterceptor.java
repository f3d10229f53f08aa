/*
 * Turns exceptions thrown while a call starts, or while its listener handles a message or the
 * client's half-close, into a logged error and an INTERNAL status instead of letting them escape.
 * interceptCall guards next.startCall, which runs the interceptors after this one and then the
 * handler. It wraps the returned listener in ExceptionListener so that later events are guarded as
 * well.
 */
package com.alvebex.grpc.server.interceptor;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCall.Listener;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Catches all uncaught exceptions and responds with INTERNAL. */
public class UncaughtExceptionInterceptor implements ServerInterceptor {

  private static final Logger LOG = LoggerFactory.getLogger(UncaughtExceptionInterceptor.class);

  @Override
  public <T, U> Listener<T> interceptCall(
      final ServerCall<T, U> call, final Metadata metadata, final ServerCallHandler<T, U> next) {
    try {
      var listener = next.startCall(call, metadata);
      return new ExceptionListener<>(call, listener);
    } catch (Exception e) {
      LOG.error(
          "Uncaught exception in gRPC interceptors for [{}]",
          call.getMethodDescriptor().getFullMethodName(),
          e);
      call.close(
          Status.INTERNAL.withDescription("Uncaught exception in gRPC interceptors"),
          new Metadata());
      // The call is already closed, so this listener drops any further events.
      return new ServerCall.Listener<>() {};
    }
  }

  /**
   * Only onMessage and onHalfClose are guarded. onReady, onCancel and onComplete pass straight
   * through, and Errors, which are not Exceptions, are never caught.
   */
  private static class ExceptionListener<T, U>
      extends ForwardingServerCallListener.SimpleForwardingServerCallListener<T> {

    private final ServerCall<T, U> call;

    public ExceptionListener(final ServerCall<T, U> call, Listener<T> delegate) {
      super(delegate);
      this.call = call;
    }

    @Override
    public void onMessage(final T message) {
      try {
        super.onMessage(message);
      } catch (Exception e) {
        closeWithException(e);
      }
    }

    @Override
    public void onHalfClose() {
      try {
        super.onHalfClose();
      } catch (Exception e) {
        closeWithException(e);
      }
    }

    private void closeWithException(Exception e) {
      LOG.error(
          "Uncaught exception in gRPC implementation of [{}]",
          call.getMethodDescriptor().getFullMethodName(),
          e);
      call.close(
          Status.INTERNAL.withDescription("Uncaught exception in gRPC implementation"),
          new Metadata());
    }
  }
}
