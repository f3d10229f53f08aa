package com.alvebex.grpc.router.unary;

import com.alvebex.grpc.router.DeviceIdentity;
import com.alvebex.grpc.server.ClientContext;

import io.grpc.Status;
import io.grpc.StatusException;

import java.lang.invoke.MethodHandles;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tenant authorizer that is invoked by the client-bidirectional stream and the unary request
 * dispatchers.
 *
 * <p>Compares the tenant ID between the (auth) token and the Payload. If the tenant ID does not
 * match, the returned Optional contains a {@link StatusException}.
 */
public final class TenantAuthorizer {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private TenantAuthorizer() {}

  /**
   * Authorize that the tenant access from the tenant ID of the (auth) token matches the tenant ID
   * of the Payload.
   *
   * @param identity the device identity with tenant ID contained in the (auth) token
   * @return a {@link StatusException} if tenant ID does not match for the (auth) token,
   *     otherwise empty
   */
  public static Optional<StatusException> authorizeTenantAccess(DeviceIdentity identity) {
    // Compares the token tenant against the tenant in the current client context; a null tenant on
    // the identity throws rather than being rejected.
    if (!identity.getTenantId().equals(ClientContext.of().getTenantId())) {
      LOG.warn("Mismatch between token and payload tenant ID for device {}", identity);
      // Callers send this exception to the client as PERMISSION_DENIED, so the payload is never
      // dispatched.
      return Optional.of(
          Status.fromCode(Status.Code.PERMISSION_DENIED)
              .withDescription("Mismatch between token and payload tenant ID")
              .asException());
    }
    return Optional.empty();
  }
}
