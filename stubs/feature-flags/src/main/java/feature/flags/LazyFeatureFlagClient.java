// Stand-in for the feature-flag library, which no registry serves (see README.md).
package feature.flags;

import java.util.Objects;
import java.util.function.Supplier;

/** A client that builds its delegate on first use. */
public final class LazyFeatureFlagClient implements FeatureFlagClient {

  private final Supplier<FeatureFlagClient> factory;
  private FeatureFlagClient delegate;

  /**
   * Create a client building its delegate once, on first use.
   *
   * @param factory builds the delegate.
   */
  public LazyFeatureFlagClient(Supplier<FeatureFlagClient> factory) {
    this.factory = Objects.requireNonNull(factory, "'factory' can't be null");
  }

  private synchronized FeatureFlagClient delegate() {
    if (delegate == null) {
      delegate = factory.get();
    }
    return delegate;
  }

  @Override
  public boolean boolVariation(String flagKey, boolean defaultValue) {
    return delegate().boolVariation(flagKey, defaultValue);
  }
}
