package com.alvebex.grpc.server;

import feature.flags.context.ContextFactory;
import feature.flags.context.Token;

import io.grpc.Context;

import java.util.Optional;
import java.util.UUID;

/**
 * Server context for the ongoing gRPC call that may hold information used during a request.
 *
 * <ul>
 *   <li>client execution context, such as features flag context.
 *   <li>correlation id this is fetched from Correlation-Id header and should be passed on to any
 *       client call during the lifetime of this call
 * </ul>
 */
public class ClientContext {

  /**
   * The key is package-private so that the interceptor and this class share the same key instance;
   * gRPC keys match by identity, not by name.
   */
  static final Context.Key<feature.flags.context.Context> KEY_CLIENT_CONTEXT =
      Context.key("client-context");
  static final Context.Key<String> KEY_CORRELATION_ID = Context.key("Correlation-Id");
  private final Context context;

  private ClientContext(Context context) {
    this.context = context;
  }

  /**
   * Returns the client context from the current context.
   *
   * @return the client context.
   */
  public static ClientContext of() {
    // Only meaningful on a thread where the call context is attached; elsewhere both getters
    // return null.
    return of(Context.current());
  }

  /**
   * Extract the client context from the given gRPC context.
   *
   * @param context the gRPC context to extract from.
   * @return the client context.
   */
  public static ClientContext of(Context context) {
    return new ClientContext(context);
  }

  /**
   * Create a new context to be used in a server request. A random <em>correlation id</em> will be
   * assigned. If you don't have a specific client context use {@link
   * feature.flags.context.Context#SYSTEM}.
   *
   * @param tenantId the tenant id to use.
   * @param token the token to use.
   * @return the client context.
   */
  public static ClientContext create(String tenantId, Token token) {
    return create(ContextFactory.buildContext(tenantId, token), UUID.randomUUID().toString());
  }

  /**
   * Create a new context to be used in a server request. If you don't have a specific client
   * context use {@link feature.flags.context.Context#SYSTEM}.
   *
   * @param tenantId the tenant id to use.
   * @param correlationId the correlation id to use.
   * @param token the token to use.
   * @return the client context.
   */
  public static ClientContext create(String tenantId, String correlationId, Token token) {
    return create(ContextFactory.buildContext(tenantId, token), correlationId);
  }

  /**
   * Create a new context to be used in a server request.
   *
   * @param featureFlagContext the client context to use in feature flag calls.
   * @param correlationId the correlation id assigned to a new request. This is a generated if
   *     {@code null} is passed.
   * @return the client context.
   */
  public static ClientContext create(
      feature.flags.context.Context featureFlagContext, String correlationId) {
    // A null correlation id is replaced by a random UUID, so getCorrelationId() on a created
    // context is never null.
    String correlationIdUuid = Optional.ofNullable(correlationId).orElseGet( () -> UUID.randomUUID().toString());

    // Values are layered on top of the current context, so any other keys already set on it stay
    // visible to the new one.
    return ClientContext.of(
        Context.current()
            .withValue(KEY_CLIENT_CONTEXT, featureFlagContext)
            .withValue(KEY_CORRELATION_ID, correlationIdUuid));
  }

  /**
   * Returns the tenant id from the feature flags context.
   *
   * @return the tenant id, or null if not set.
   */
  public String getTenantId() {
    // A context built with of() on a plain gRPC context has no feature flag context, so this
    // returns null instead of throwing.
    return Optional.ofNullable(featureFlagContext())
        .map(feature.flags.context.Context::getTenantId)
        .orElse(null);
  }

  /**
   * Returns the correlation ID from the client context (created with {@link
   * #create(feature.flags.context.Context, String)}).
   *
   * @return the correlation ID, or null if not set.
   */
  public String getCorrelationId() {
    return KEY_CORRELATION_ID.get(context);
  }

  /**
   * Returns the grpc context which contains this client context.
   *
   * @return the grpc context.
   */
  public Context grpcContext() {
    return context;
  }

  /**
   * Returns the feature flag context.
   *
   * @return the feature flag context, or null if not set.
   */
  public feature.flags.context.Context featureFlagContext() {
    return KEY_CLIENT_CONTEXT.get(context);
  }
}
