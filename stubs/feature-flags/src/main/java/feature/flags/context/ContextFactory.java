// Stand-in for the feature-flag library, which no registry serves (see README.md).
package feature.flags.context;

import com.launchdarkly.sdk.LDContext;

import java.util.Objects;
import java.util.function.Supplier;

/** Builds contexts, and gives the clients the context to evaluate flags for. */
public final class ContextFactory {

  private final Supplier<Context> currentContext;

  /**
   * Create a factory giving the current context at each evaluation.
   *
   * @param currentContext supplies the current context.
   */
  public ContextFactory(Supplier<Context> currentContext) {
    this.currentContext = Objects.requireNonNull(currentContext, "'currentContext' can't be null");
  }

  /**
   * Returns the context to evaluate flags for now.
   *
   * @return the current context.
   */
  public Context currentContext() {
    return currentContext.get();
  }

  /**
   * Build the context of a tenant.
   *
   * @param tenantId the tenant id.
   * @param token the token of the call; it is not verified.
   * @return the context, or {@link Context#NEUTRAL} when the tenant id is null or blank.
   */
  public static Context buildContext(String tenantId, Token token) {
    return tenantId == null || tenantId.isBlank() ? Context.NEUTRAL : new TenantContext(tenantId);
  }

  /** A context keyed by its tenant id. */
  record TenantContext(String tenantId) implements Context {

    @Override
    public String getTenantId() {
      return tenantId;
    }

    @Override
    public LDContext context() {
      return LDContext.builder(tenantId).set("tenantId", tenantId).build();
    }
  }
}
