package com.obvelor.lisa.dradis.client;

/**
 * Columns of the metric table; each constant knows its database column name.
 */
public enum MetricColumns {
    METRIC_UUID("metric_uuid"),
    REGISTRY_UUID("reg_uuid"),
    LAB_UUID("lab_uuid"),
    COMPONENT_UUID("comp_uuid"),
    METRIC_TYPE("metric_typ"),
    METRIC_CLASS("metric_class"),
    METRIC_VALUE("metric_value"),
    METRIC_TIME("metric_tm");

    private String databaseName;

    private MetricColumns(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
