/*
 * Replaces header-based authentication with one fixed context that is read from environment
 * variables once, at construction. Every call therefore receives the same tenant, business unit,
 * country and site, and is never rejected as unauthenticated. populateContext ignores the
 * authorization and tenant headers and the parent's cache, and takes only the Correlation-Id
 * header from each call.
 */
package com.alvebex.grpc.server.interceptor;

import com.launchdarkly.sdk.ContextKind;
import com.launchdarkly.sdk.LDContext;
import com.launchdarkly.shaded.com.google.common.hash.Hashing;
import com.alvebex.grpc.server.ClientContext;

import io.grpc.Context;
import io.grpc.Metadata;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Populate context from environment data. */
@SuppressWarnings("UnstableApiUsage")
public class EdgeContextInterceptor extends ClientContextInterceptor {

  private final EnvContext context;

  public EdgeContextInterceptor() {
    this(System.getenv());
  }

  EdgeContextInterceptor(Map<String, String> env) {
    this.context = new EnvContext(env);
  }

  @Override
  Optional<io.grpc.Context> populateContext(Metadata metadata) {
    var context = ClientContext.create(this.context, metadata.get(KEY_CORRELATION_ID));

    // This result is always present, so the parent's interceptCall never takes its rejection path.
    return Optional.of(context.grpcContext());
  }

  private static class EnvContext implements feature.flags.context.Context {

    private final String tenantId;
    private final String businessUnitId;
    private final String site;
    private final String country;
    private final String contextKey;

    /**
     * Construction fails with a NullPointerException naming the first missing variable, checked in
     * the order TENANT_ID, BUSINESS_UNIT_ID, COUNTRY, SYS_SITE.
     */
    public EnvContext(Map<String, String> env) {
      this.tenantId = getEnv(env, "TENANT_ID");
      this.businessUnitId = getEnv(env, "BUSINESS_UNIT_ID");
      this.country = getEnv(env, "COUNTRY");
      this.site = getEnv(env, "SYS_SITE");
      // The key is the lowercase hex SHA-256 of site, tenant and business unit joined by slashes,
      // for example "s1/t1/b1". Country is left out, so settings differing only in country share a
      // key.
      this.contextKey =
          Hashing.sha256()
              .hashString(
                  String.join("/", this.site, this.tenantId, this.businessUnitId),
                  StandardCharsets.UTF_8)
              .toString();
    }

    private String getEnv(Map<String, String> env, String name) {
      return Objects.requireNonNull(env.get(name), "'%s' must be set".formatted(name));
    }

    public LDContext context() {
      return LDContext.builder(ContextKind.DEFAULT, this.contextKey)
          .set("tenantId", this.tenantId)
          .set("country", this.country)
          .set("businessUnitId", this.businessUnitId)
          .set("site", this.site)
          .set("userType", "ocms")
          .build();
    }

    @Override
    public String getTenantId() {
      return tenantId;
    }
  }
}
