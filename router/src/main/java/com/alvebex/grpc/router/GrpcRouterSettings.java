package com.alvebex.grpc.router;

import com.alvebex.grpc.router.stream.DeviceStreamSettings;
import com.alvebex.grpc.router.unary.UnaryRequestSettings;

/**
 * Settings for the grpc router.
 *
 * @param unaryRequest the unary request settings
 * @param deviceStream the device stream settings
 */
public record GrpcRouterSettings(UnaryRequestSettings unaryRequest,
                                 DeviceStreamSettings deviceStream) {

  /**
   * Default settings.
   *
   * @return the settings
   */
  public static GrpcRouterSettings defaultSettings() {
    // Both parts use their own defaults; this is what the builder uses when settings() is never
    // called.
    return new GrpcRouterSettings(UnaryRequestSettings.defaultSettings(),
        DeviceStreamSettings.defaultSettings());
  }
}
