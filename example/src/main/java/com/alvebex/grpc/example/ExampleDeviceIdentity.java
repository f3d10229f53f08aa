package com.alvebex.grpc.example;

import com.alvebex.grpc.router.DeviceIdentity;
import com.alvebex.grpc.router.DeviceMDC;

/**
 * The identity of an example device.
 *
 * @param tenantId the tenant of the device.
 * @param deviceId the id of the device.
 */
public record ExampleDeviceIdentity(String tenantId, String deviceId) implements DeviceIdentity {

  @Override
  public String getTenantId() {
    return tenantId;
  }

  @Override
  public String identity() {
    return deviceId;
  }

  @Override
  public DeviceMDC deviceMDC() {
    // Only the tenant and device id are known here. The two middle fields are left null, and the
    // device type comes from getDeviceType.
    return new DeviceMDC(tenantId, null, null, deviceId, getDeviceType());
  }
}
