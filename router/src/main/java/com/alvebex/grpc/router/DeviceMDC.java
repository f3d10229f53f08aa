package com.alvebex.grpc.router;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.MDC;

/**
 * Populate the Message Diagnostic Context with labeled attributes from a device identity. It is
 * also possible to add a correlation id, where the correlation id has an orthogonal lifecycle to a
 * device identity, so it is not tied to the device identity itself.
 */
public class DeviceMDC implements AutoCloseable {

  /**
   * Holds one closeable per key put by this instance, including any added later by correlationId.
   */
  private final List<MDC.MDCCloseable> mdc = new ArrayList<>();

  private DeviceMDC() {
  }

  /**
   * Add to the MDC.
   *
   * @param tenantId         the tenant identity to associate with the MDC.
   * @param countryCode      the country code to associate with the MDC.
   * @param businessUnitId   the business unit id to associate with the MDC.
   * @param workstationId    the workstation id to associate with the MDC.
   * @param deviceTypeString the device type to associate with the MDC.
   */
  public DeviceMDC(String tenantId, String countryCode, String businessUnitId, String workstationId,
      String deviceTypeString) {
    // Each value is pushed with its own closeable so that close() can remove exactly the keys set
    // here; a null argument is passed to the MDC as given.
    this.mdc.add(MDC.putCloseable("Tenant-Id", tenantId));
    this.mdc.add(MDC.putCloseable("Country-Code", countryCode));
    this.mdc.add(MDC.putCloseable("Business-Unit-Id", businessUnitId));
    this.mdc.add(MDC.putCloseable("Workstation-Id", workstationId));
    this.mdc.add(MDC.putCloseable("Device-Type", deviceTypeString));
  }

  /**
   * Empty MDC.
   *
   * @return the empty MDC.
   */
  public static DeviceMDC empty() {
    return new DeviceMDC();
  }

  /**
   * Add a corelation id to the MDC.
   *
   * @param correlationId the correlation id
   * @return the MDC
   */
  public DeviceMDC correlationId(String correlationId) {
    // A null correlation id adds nothing, so close() never removes a "Correlation-Id" key this
    // instance did not set.
    if (correlationId != null) {
      this.mdc.add(MDC.putCloseable("Correlation-Id", correlationId));
    }
    return this;
  }

  /**
   * Close this MDC.
   */
  @Override
  public void close() {
    // Closes every entry in insertion order; an instance from empty() holds no entries and closing
    // it leaves the MDC untouched.
    this.mdc.forEach(MDC.MDCCloseable::close);
  }
}
