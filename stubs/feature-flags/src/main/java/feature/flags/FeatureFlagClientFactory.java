// Stand-in for the feature-flag library, which no registry serves (see README.md).
package feature.flags;

import com.launchdarkly.sdk.server.Components;
import com.launchdarkly.sdk.server.LDClient;
import com.launchdarkly.sdk.server.LDConfig;
import com.launchdarkly.sdk.server.integrations.FileData;

import feature.flags.context.ContextFactory;

import java.util.Objects;

/** Builds feature flag clients that evaluate flags with the LaunchDarkly server SDK. */
public final class FeatureFlagClientFactory {

  private FeatureFlagClientFactory() {}

  /**
   * Build a client for the LaunchDarkly service, with the SDK key from {@code
   * LAUNCHDARKLY_SDK_KEY}.
   *
   * @param contextFactory gives the context of each evaluation.
   * @return the client.
   * @throws NullPointerException when {@code LAUNCHDARKLY_SDK_KEY} is not set.
   */
  public static FeatureFlagClient buildOnlineClient(ContextFactory contextFactory) {
    var sdkKey = Objects.requireNonNull(
        System.getenv("LAUNCHDARKLY_SDK_KEY"), "'LAUNCHDARKLY_SDK_KEY' must be set");
    return new SdkClient(new LDClient(sdkKey), contextFactory);
  }

  /**
   * Build a client reading flag data from the JSON file named by {@code FEATURE_FLAGS_FILE}; with
   * no file named, every flag answers its default.
   *
   * @param contextFactory gives the context of each evaluation.
   * @return the client.
   */
  public static FeatureFlagClient buildOfflineClient(ContextFactory contextFactory) {
    var flagsFile = System.getenv("FEATURE_FLAGS_FILE");
    var config = new LDConfig.Builder().events(Components.noEvents()).diagnosticOptOut(true);
    if (flagsFile == null) {
      config.offline(true);
    } else {
      config.dataSource(FileData.dataSource().filePaths(flagsFile));
    }
    return new SdkClient(new LDClient("offline", config.build()), contextFactory);
  }

  private record SdkClient(LDClient client, ContextFactory contextFactory)
      implements FeatureFlagClient {

    @Override
    public boolean boolVariation(String flagKey, boolean defaultValue) {
      return client.boolVariation(flagKey, contextFactory.currentContext().context(), defaultValue);
    }
  }
}
