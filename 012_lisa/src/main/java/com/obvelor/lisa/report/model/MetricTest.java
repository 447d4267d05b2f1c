package com.obvelor.lisa.report.model;

/**
 * The report metric of the fault-injection test collectors (MetricCollectorTest*): a plain
 * Metric with no source fields.
 */
public class MetricTest extends Metric {

    public MetricTest() {
        super();
        setDescription("MetricTest");
    }
}
