package com.obvelor.lisa.stats;

/**
 * Told by MetricStatusInfoTableModel when the user changed a metric in the table.
 */
public interface MSITableModelCallback {

    void graphChanged(MetricStatusInfo msi);

    void rowAdded(MetricStatusInfo msi);

    void nameChanged(MetricStatusInfo msi, String old, String newVal);

    void scaleChanged(MetricStatusInfo msi, double old, double newVal);
}
