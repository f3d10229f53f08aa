package com.alvebex.grpc.router;

/**
 * Interface to the shared device registry. This is the directory where devices which are connected
 * to the gRPC stream are marked as online to accept requests, even if the stream possible is to a
 * different instance of microservice in a cluster of such. Before that, when the bidirectional
 * stream is (re)established, it is a non-operation since we cannot tell how long the session has
 * been alive. Note that a device should to be registered before attempting to send a command to a
 * device.
 */
public interface DeviceRegistry {

  /**
   * Register a device is online. Registering a device multiple times may not have any effect, except
   * for updating the timestamp when the device was last seen.
   *
   * @param device the device
   */
  void register(DeviceIdentity device);

  /**
   * Unregister the device from the registry.
   *
   * @param device        the device
   * @param delayInMillis the delay in milliseconds
   */
  void unregister(DeviceIdentity device, long delayInMillis);

  /**
   * Query of the device is known, i.e. currently online.
   *
   * @param device the device
   * @return {@code true} if the device is online, {@code false} otherwise.
   */
  boolean isKnown(DeviceIdentity device);
}
