package com.alvebex.grpc.server;

import feature.flags.FeatureFlagClient;
import feature.flags.FeatureFlagClientFactory;
import feature.flags.LazyFeatureFlagClient;
import feature.flags.context.Context;
import feature.flags.context.ContextFactory;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a feature flag client for use in a gRPC server.
 *
 * <p>In this implementation the client methods need not be passed a feature flag context as it
 * will use the one available from the {@link ClientContext#of()}. If the feature flag context from
 * the gRPC context is not available the system context will be used.
 */
public final class GrpcFeatureFlagClient {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Evaluated on every flag lookup, so it reads the context of whichever call is running at that
   * moment.
   */
  private static final Supplier<Context> GRPC_CLIENT_CONTEXT = () ->
  // It is possible that a context is not available from the gRPC context. In that case
  // we fallback to the system context.
  Optional.ofNullable(ClientContext.of().featureFlagContext()).orElse(Context.SYSTEM);

  /**
   * The real client is only built on first use, so a failing online setup does not break class
   * loading.
   */
  private static final FeatureFlagClient FEATURE_FLAG_CLIENT =
      new LazyFeatureFlagClient(GrpcFeatureFlagClient::createFeatureFlagClient);

  private GrpcFeatureFlagClient() {}

  /**
   * Returns the feature flag client.
   *
   * @return the feature flag client.
   */
  public static FeatureFlagClient getClient() {
    return FEATURE_FLAG_CLIENT;
  }

  /**
   * Creates a feature flag client for use in a gRPC server. If the client can not be created (due
   * to any reason) the fall-back offline store implementation will be used.
   *
   * @return the FeatureFlagClient or the offline client if it can not be created.
   * @see FeatureFlagClientFactory#buildOnlineClient(ContextFactory)
   * @see FeatureFlagClientFactory#buildOfflineClient(ContextFactory)
   */
  static FeatureFlagClient createFeatureFlagClient() {
    var contextFactory = new ContextFactory(GRPC_CLIENT_CONTEXT);
    try {
      return FeatureFlagClientFactory.buildOnlineClient(contextFactory);
    } catch (Exception e) {
      LOG.warn("Falling back to offline client", e);
      return FeatureFlagClientFactory.buildOfflineClient(contextFactory);
    }
  }
}
