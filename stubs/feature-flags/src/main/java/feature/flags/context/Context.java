// Stand-in for the feature-flag library, which no registry serves (see README.md).
package feature.flags.context;

import com.launchdarkly.sdk.LDContext;

/** The context that feature flags are evaluated for. */
public interface Context {

  /** The context of no tenant; its tenant id is never a real one. */
  Context NEUTRAL = new ContextFactory.TenantContext("neutral");

  /** The context outside of any call. */
  Context SYSTEM = new ContextFactory.TenantContext("system");

  /**
   * Returns the tenant id of this context.
   *
   * @return the tenant id.
   */
  String getTenantId();

  /**
   * Returns the context that flags are evaluated for.
   *
   * @return the evaluation context.
   */
  LDContext context();
}
