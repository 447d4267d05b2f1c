package com.obvelor.lisa.dradis.client;

/**
 * How a metric value is to be read (a count, a minimum or a maximum); the database keeps the number.
 */
public enum MetricTypeEnum {
    COUNT(0, "Count"),
    MIN(1, "Min"),
    MAX(2, "Max");

    private String resourceid;
    private int databaseValue;

    private MetricTypeEnum(int databaseValue, String resourceid) {
        this.databaseValue = databaseValue;
        this.resourceid = resourceid;
    }

    public String toString() {
        return resourceid;
    }

    public int getDatabaseValue() {
        return databaseValue;
    }
}
