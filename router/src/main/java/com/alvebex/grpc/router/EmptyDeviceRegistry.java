package com.alvebex.grpc.router;

/**
 * An empty device registry which knows no devices. This is the default if no registry is used to
 * the {@link com.alvebex.grpc.router.GrpcRouter}.
 */
final class EmptyDeviceRegistry implements DeviceRegistry {

  /**
   * Registration is ignored; nothing is stored, so unregister has nothing to undo.
   */
  @Override
  public void register(DeviceIdentity device) {

  }

  @Override
  public void unregister(DeviceIdentity device, long delayInMillis) {

  }

  @Override
  public boolean isKnown(DeviceIdentity device) {
    // Always false, so with this default registry no device is ever reported online.
    return false;
  }
}
