// Stand-in for the feature-flag library, which no registry serves (see README.md).
package feature.flags;

/** Evaluates feature flags for the current context. */
public interface FeatureFlagClient {

  /**
   * Evaluate a boolean flag.
   *
   * @param flagKey the key of the flag.
   * @param defaultValue the value when the flag can't be evaluated.
   * @return the value of the flag.
   */
  boolean boolVariation(String flagKey, boolean defaultValue);
}
