/*
 * Tests EdgeContextInterceptor. One test starts a server with it and checks that a call with empty
 * metadata gets its tenant id from the given map. The other checks that construction throws when a
 * variable is missing.
 */
package com.alvebex.grpc.server.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvebex.grpc.server.ClientContext;
import com.alvebex.grpc.server.GrpcServer;
import com.alvebex.grpc.server.TestServer;

import io.grpc.Metadata;
import io.grpc.ServerInterceptor;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EdgeContextInterceptorTest {

  /**
   * The second test copies this map and removes one entry.
   */
  private static final Map<String, String> ENV = Map.of(
      "TENANT_ID", "tenant-e", "BUSINESS_UNIT_ID", "bu", "COUNTRY", "SE", "SYS_SITE", "site");

  @Test
  void tenantComesFromEnvironmentWithoutAuthorization() throws Exception {
    var builder = GrpcServer.newBuilder()
        .interceptors(new ServerInterceptor[] {new EdgeContextInterceptor(ENV)});
    // The handler returns the tenant id that ClientContext holds during the call.
    try (var server = TestServer.start(builder, () -> ClientContext.of().getTenantId())) {
      assertEquals("tenant-e", server.call(new Metadata()));
    }
  }

  @Test
  void missingVariableFailsConstruction() {
    var env = new HashMap<>(ENV);
    env.remove("SYS_SITE");
    // With SYS_SITE removed, the constructor is expected to throw NullPointerException naming that
    // key.
    var error = assertThrows(NullPointerException.class, () -> new EdgeContextInterceptor(env));
    assertEquals("'SYS_SITE' must be set", error.getMessage());
  }
}
