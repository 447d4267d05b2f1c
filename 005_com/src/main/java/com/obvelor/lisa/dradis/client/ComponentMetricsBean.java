package com.obvelor.lisa.dradis.client;

import java.util.List;

/**
 * Java bean storage class that carries a component together with its metrics
 */

public class ComponentMetricsBean extends ComponentBeanEx {
    private static final long serialVersionUID = 1L;

    /**
     * Null until it is set. The component fields inherited from ComponentBeanEx travel alongside
     * these metrics.
     */
    private List<MetricBeanEx> metrics = null;

    public List<MetricBeanEx> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<MetricBeanEx> metrics) {
        this.metrics = metrics;
    }
}
