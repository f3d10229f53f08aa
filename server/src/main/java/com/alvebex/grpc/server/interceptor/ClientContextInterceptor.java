/*
 * Authenticates each gRPC call by turning its Tenant-Id and Authorization headers into a
 * feature-flag context and attaching that to the call, or closing the call as UNAUTHENTICATED when
 * none can be built. interceptCall asks populateContext for the context. populateContext looks the
 * header pair up in a shared cache and builds a context only for bearer-type values, so repeated
 * calls with the same headers reuse one built context. Subclasses may override populateContext.
 */
package com.alvebex.grpc.server.interceptor;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.alvebex.grpc.server.ClientContext;

import feature.flags.context.Context;
import feature.flags.context.ContextFactory;
import feature.flags.context.Token;

import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.Metadata.Key;
import io.grpc.ServerCall;
import io.grpc.ServerCall.Listener;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Populate a context from authorization headers. */
public class ClientContextInterceptor implements ServerInterceptor {

  private static final Logger LOG =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private static final String BEARER_TYPE = "Bearer ";

  private static final int CACHE_SIZE = 200;

  static final Key<String> AUTHORIZATION_METADATA_KEY =
      Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);
  static final Key<String> KEY_TENANT_ID =
      Key.of("Tenant-Id", Metadata.ASCII_STRING_MARSHALLER);
  static final Key<String> KEY_CORRELATION_ID =
      Key.of("Correlation-Id", Metadata.ASCII_STRING_MARSHALLER);

  @Override
  public <T, U> Listener<T> interceptCall(
      ServerCall<T, U> call, Metadata metadata, ServerCallHandler<T, U> next) {

    // An empty result covers a missing or non-bearer header, a null built context, and a null or
    // neutral tenant id.
    var context = populateContext(metadata).orElse(null);
    if (context != null) {
      return Contexts.interceptCall(context, call, metadata, next);
    }

    if (LOG.isWarnEnabled()) {
      LOG.warn(
          "Rejecting unauthenticated RPC call to [{}] with metadata keys [{}]",
          call.getMethodDescriptor().getFullMethodName(),
          String.join(", ", metadata.keys()));
    }
    call.close(Status.UNAUTHENTICATED.withDescription("Unauthenticated"), new Metadata());

    // The call is already closed, so this listener ignores every further event.
    return new ServerCall.Listener<>() {};
  }

  /**
   * Either field may be null when its header is absent, and record equality treats two nulls as
   * equal, so all calls lacking a header share one entry.
   */
  private record ContextCacheKey(String tenantId, String auth) {}

  /**
   * Holds at most 200 entries, each dropped five minutes after its last read. When
   * createFlagContext returns null, Caffeine stores nothing and returns null, so rejected headers
   * are checked again on every call.
   */
  private final Cache<ContextCacheKey, Context> contextCache =
      Caffeine.newBuilder()
          .maximumSize(CACHE_SIZE)
          .expireAfterAccess(Duration.ofMinutes(5))
          .build();

  Optional<io.grpc.Context> populateContext(Metadata metadata) {
    var cacheKey =
        new ContextCacheKey(metadata.get(KEY_TENANT_ID), metadata.get(AUTHORIZATION_METADATA_KEY));
    Context flagContext = contextCache.get(cacheKey, this::createFlagContext);
    if (flagContext == null) {
      return Optional.empty();
    }

    var context = ClientContext.create(flagContext, metadata.get(KEY_CORRELATION_ID));
    if (context.getTenantId() == null
        || context.getTenantId().equals(Context.NEUTRAL.getTenantId())) {
      return Optional.empty();
    }
    return Optional.of(context.grpcContext());
  }

  private Context createFlagContext(ContextCacheKey cacheKey) {
    if (isBearerToken(cacheKey.auth())) {
      return ContextFactory.buildContext(cacheKey.tenantId(), Token.of(cacheKey.auth()));
    }
    return null;
  }

  /**
   * The prefix match ignores case: "bearer abc" passes, while "Basic abc" and a null header do
   * not.
   */
  private static boolean isBearerToken(String auth) {
    return auth != null
        && auth.regionMatches(true, 0, BEARER_TYPE, 0, BEARER_TYPE.length());
  }
}
