package com.obvelor.lisa.report.model;

import com.obvelor.lisa.stats.MetricCollector;

import org.apache.log4j.Logger;

/**
 * A TRI (test run info) metric of a Report, named by its index in the built-in TRI metrics.
 */
public class TriMetric extends Metric {

    private static final Logger LOG = Logger.getLogger(TriMetric.class.getName());


    private int metric;

    public TriMetric() {
        super();
    }

    public TriMetric(MetricCollector mc, int sampleRate, int intervalRate, int metric) {
        super(mc, sampleRate, intervalRate);
        setMetric(metric);
    }

    public int getMetric() {
        return metric;
    }

    public void setMetric(int metric) {
        this.metric = metric;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TriMetric that = (TriMetric) o;

        if (metric != that.metric) return false;
        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + metric;
        return result;
    }
}
