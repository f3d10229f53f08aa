package com.alvebex.grpc.router;

import java.io.Serializable;

/**
 * The identity of a device. In data centric systems this would usually be an identifier reference
 * to an entity or a value object, whereas it would be for example, an IP number in a networks
 * context.
 *
 * <p>To aid with observability, a device identity should be able to convert itself to {@link
 * DeviceMDC}. Since the correlation id is orthogonal to a device object identity lifecycle, it is
 * not part of this abstraction, but rather must be passed as a separate parameter, for example, see
 * {@link GrpcRouter#handleUnaryRequest(DeviceIdentity, Message, String, Function, StreamObserver)}.
 */
public interface DeviceIdentity extends Serializable {

  /**
   * Tenant identifier to use on messaging topics.
   *
   * @return the tenant id.
   */
  default String getTenantId() {
    // Falls back to "unknown" so topic names can still be built for identities that carry no
    // tenant.
    return "unknown";
  }

  /**
   * Type of device to use on messaging topics.
   *
   * @return the device type.
   */
  default String getDeviceType() {
    return "unknown";
  }

  /**
   * The identity of the device.
   *
   * @return the identifier
   */
  String identity();

  /**
   * Populate the MDC with the attributes of this device identity.
   *
   * @return the device MDC
   */
  DeviceMDC deviceMDC();

  /**
   * Default implementation of a unknown device.
   */
  DeviceIdentity UNKNOWN = new DeviceIdentity() {
    // Shared default identity: every method returns a constant and deviceMDC() touches no MDC
    // keys, so it can be used before a device is identified.
    @Override
    public String identity() {
      return "unknown";
    }

    @Override
    public DeviceMDC deviceMDC() {
      return DeviceMDC.empty();
    }
  };
}
