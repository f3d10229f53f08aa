package com.alvebex.grpc.router.metrics;

import io.prometheus.metrics.core.metrics.Counter;
import io.prometheus.metrics.core.metrics.Histogram;
import io.prometheus.metrics.model.registry.Collector;
import io.prometheus.metrics.model.registry.PrometheusRegistry;
import io.prometheus.metrics.model.snapshots.Unit;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Metrics live in static references, so only the first instance ever registers; later instances
 * with another namespace, qualifier or registry get the first instance's collectors.
 */
public class GrpcRouterPrometheusMetrics implements PrometheusMetrics {

  private static final AtomicReference<Counter> UNARY_REQUEST_TOTAL_COUNTER = new AtomicReference<>();
  private static final AtomicReference<Counter> UNARY_REQUEST_FAILURE_COUNTER = new AtomicReference<>();
  private static final AtomicReference<Histogram> UNARY_REQUEST_DURATION = new AtomicReference<>();
  private static final AtomicReference<Counter> FORCE_TERMINATIONS_COUNTER = new AtomicReference<>();

  /**
   * @param namespace The namespace used to identify this service's metrics.
   */
  public GrpcRouterPrometheusMetrics(String namespace) {
    // Without a registry the collectors are built but never registered, so they are not exported.
    this(null, namespace);
  }

  /**
   * @param registry The registry where metrics are registered.
   */
  public GrpcRouterPrometheusMetrics(PrometheusRegistry registry, String namespace) {
    this(registry, namespace, "unary");
  }

  /**
   * A null registry skips registration and still returns the metric, so callers always get a
   * usable collector.
   */
  static <T extends Collector> T register(
      PrometheusRegistry registry,
      T metric) {
    if (registry != null) {
      registry.register(metric);
    }
    return metric;
  }

  /**
   * @param registry The registry where metrics are registered.
   * @param namespace The namespace used to identify this service's metrics.
   * @param qualifier The qualifier used to identify metric. Used to separate different metrics
   */
  public GrpcRouterPrometheusMetrics(PrometheusRegistry registry, String namespace, String qualifier) {
    // Once the first instance has set the collectors, a later one builds and registers none, so
    // the registry never sees the same name twice.
    if (FORCE_TERMINATIONS_COUNTER.get() != null) {
      return;
    }
    UNARY_REQUEST_TOTAL_COUNTER.compareAndSet(null, register(registry,Counter.builder()
        .name(name(namespace, qualifier, "requests"))
        .help("Number of " + qualifier + " requests received.")
        .labelNames(UNARY_REQUEST_TOTAL_COUNTER_LABELS)
        .build()));
    UNARY_REQUEST_FAILURE_COUNTER.compareAndSet(null, register(registry,Counter.builder()
        .name(name(namespace, qualifier, "failures"))
        .help("Number of " + qualifier + " requests resulting in failures")
        .labelNames(UNARY_REQUEST_FAILURE_COUNTER_LABELS)
        .build()));
    UNARY_REQUEST_DURATION.compareAndSet(null, register(registry,Histogram.builder()
        .name(name(namespace, qualifier, "requests_duration"))
        .help("The " + qualifier + " requests duration")
        .labelNames(UNARY_REQUEST_DURATION_LABELS)
        .unit(Unit.SECONDS)
        .build()));
    // Named without the qualifier, e.g. namespace "router" gives "router_force_terminations" for
    // any qualifier.
    FORCE_TERMINATIONS_COUNTER.compareAndSet(null, register(registry,Counter.builder()
        .name(name(namespace, "force_terminations"))
        .help("Number of forced terminations due to exceeded error rate")
        .build()));
  }

  /**
   * Joins parts with underscores, e.g. ("router", "unary", "requests") gives
   * "router_unary_requests".
   */
  private static String name(String... name) {
    return String.join("_", name);
  }

  @Override
  public Counter unaryRequestTotalCounter() {
    return UNARY_REQUEST_TOTAL_COUNTER.get();
  }

  @Override
  public Counter unaryRequestFailureCounter() {
    return UNARY_REQUEST_FAILURE_COUNTER.get();
  }

  @Override
  public Histogram unaryRequestDuration() {
    return UNARY_REQUEST_DURATION.get();
  }

  @Override
  public Counter forceTerminationCounter() {
    return FORCE_TERMINATIONS_COUNTER.get();
  }
}
