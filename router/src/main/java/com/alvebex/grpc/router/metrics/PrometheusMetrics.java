package com.alvebex.grpc.router.metrics;

import io.prometheus.metrics.core.metrics.Counter;
import io.prometheus.metrics.core.metrics.Histogram;

import java.util.Arrays;
import java.util.stream.Stream;

/***
 * <p>
 * Interface used by consumer of the <a href="https://github.com/prometheus/client_java">Prometheus</a>
 * java library to construct metrics for GRPC call definitions.
 * </p>
 *
 * For more information about <a href="https://prometheus.io/">Prometheus</a>
 */
public interface PrometheusMetrics {

  /**
   * Label order matters: label values must be supplied in this same order when recording.
   */
  String[] UNARY_REQUEST_TOTAL_COUNTER_LABELS = {"tenant_id", "device_type", "message_type"};
  /**
   * Shares the same array as the total counter, so both counters take identical label values.
   */
  String[] UNARY_REQUEST_FAILURE_COUNTER_LABELS = UNARY_REQUEST_TOTAL_COUNTER_LABELS;
  /**
   * Duration adds a fourth label, giving tenant_id, device_type, message_type, response_status.
   */
  String[] UNARY_REQUEST_DURATION_LABELS = joinLabels(UNARY_REQUEST_FAILURE_COUNTER_LABELS, "response_status");

  /**
   * Returns a new array with the base labels first and the extra labels after them.
   */
  static String[] joinLabels(String[] labels, String... additionalLabels) {
    return Stream.concat(Arrays.stream(labels), Arrays.stream(additionalLabels))
        .toArray(String[]::new);
  }

  /**
   * Counter metric counting number of requests received.
   *
   * @return The counter metric.
   */
  Counter unaryRequestTotalCounter();

  /**
   * Counter metric counting the number of requests resulting in failures.
   *
   * @return The counter metric.
   */
  Counter unaryRequestFailureCounter();

  /**
   * Histogram metric for the duration of the request.
   *
   * @return The histogram metric.
   */
  Histogram unaryRequestDuration();


  /**
   * Counter metric counting the number of forced terminations due to exceeded error rate.
   *
   * @return The counter metric.
   */
  Counter forceTerminationCounter();
}
