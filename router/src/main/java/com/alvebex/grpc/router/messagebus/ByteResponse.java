package com.alvebex.grpc.router.messagebus;

import com.alvebex.grpc.router.DeviceIdentity;

import java.io.Serializable;

/**
 * A response from a device.
 *
 * @param identity   the identity
 * @param payload    the payload
 * @param responseId the response id
 */
public record ByteResponse(DeviceIdentity identity, BytePayload payload, String responseId)
    implements Serializable {

}
