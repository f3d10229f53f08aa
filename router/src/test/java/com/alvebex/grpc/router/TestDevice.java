package com.alvebex.grpc.router;

/**
 * A device of the tests.
 *
 * @param tenantId the tenant of the device.
 * @param identity the id of the device.
 */
public record TestDevice(String tenantId, String identity) implements DeviceIdentity {

  @Override
  public String getTenantId() {
    return tenantId;
  }

  /**
   * An empty MDC adds no device fields to the test logs.
   */
  @Override
  public DeviceMDC deviceMDC() {
    return DeviceMDC.empty();
  }
}
