/*
 * Registers five test metric collectors under the type name "Metric Testing" and supplies no
 * default metrics.
 */
package com.obvelor.lisa.stats;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class MetricIntegrationTest implements MetricIntegration {
    public MetricCollector[] addNewCollectors(Component parent) {
        // A new array is built on each call, holding one of each test collector in the order
        // added.
        List<MetricCollector> collectors = new ArrayList<MetricCollector>();
        collectors.add(new MetricCollectorTest());
        collectors.add(new MetricCollectorTestLongInit());
        collectors.add(new MetricCollectorTestInitFailure());
        collectors.add(new MetricCollectorTestInitTimeout());
        collectors.add(new MetricCollectorTestInitException());
        return collectors.toArray(new MetricCollector[collectors.size()]);
    }

    public List getDefaultMetrics() {
        // A new empty list is returned on each call.
        return new ArrayList();
    }

    public String getTypeName() throws Exception {
        return "Metric Testing";
    }
}
