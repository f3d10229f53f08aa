/*
 * Resolves the listen port from LISTEN_PORT, then the grpc.port system property, then 8080; a
 * non-numeric value makes parseInt throw.
 */
package com.alvebex.grpc.server;

import java.util.Optional;
import java.util.function.IntSupplier;

/** The default port supplier implementation. */
final class DefaultPortSupplier implements IntSupplier {

  @Override
  public int getAsInt() {
    var port =
        Optional.ofNullable(
                System.getenv().getOrDefault("LISTEN_PORT", System.getProperty("grpc.port")))
            .orElse("8080");
    return Integer.parseInt(port);
  }
}
