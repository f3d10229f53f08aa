package com.alvebex.grpc.router.messagebus.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Helper class for namespace management. */
public final class Namespace {

  private Namespace() {
    // noop
  }

  /**
   * Create a namespace, optionally using the service-name as a prefix.
   *
   * <p>If this function is called from within a google cloud run service, the service-name can be
   * automatically read fom the environment.
   *
   * @param identifiers additional identifiers
   * @return the namespace, using a dash as separator
   */
  public static String namespaced(String... identifiers) {
    // Null or empty input fails early, so the result always has at least one part.
    if (Objects.isNull(identifiers) || identifiers.length == 0) {
      throw new IllegalArgumentException("You must supply at least one identifier");
    }

    // Get the service identifier from google cloud run environment
    var serviceName = Optional.ofNullable(System.getenv("K_SERVICE")).orElse("");

    // We add the service identifier to the namespace
    // Here to make sure we also separate between different services
    List<String> strings = new ArrayList<>();
    // A blank service name is skipped, so "map", "device", "requests" gives "map-device-requests"
    // outside Cloud Run and "svc-map-device-requests" with K_SERVICE=svc.
    if (!serviceName.isBlank()) {
      strings.add(serviceName);
    }

    strings.addAll(List.of(identifiers));
    return String.join("-", strings.toArray(String[]::new));
  }
}
