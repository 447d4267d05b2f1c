/*
 * Plugs Unix metrics into the metric integration framework: addNewCollectors runs an
 * authentication dialog that yields a metric-set model, then wraps each of the model's metrics in
 * its own UnixMetricCollector that shares that model.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.stats.unix.component.AuthPanel;
import com.obvelor.lisa.stats.unix.model.UnixMetricModel;
import com.obvelor.lisa.stats.unix.model.UnixMetricSetModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnixIntegration implements MetricIntegration {
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.UnixIntegration");

    
    public MetricCollector[] addNewCollectors(Component parent) {
        UnixMetricSetModel umm = AuthPanel.doDialog(parent);
        // doDialog gives null when the dialog was cancelled.
        if (umm == null) return new MetricCollector[0];
        // The array is sized from the model's metric list and filled in iteration order.
        MetricCollector[] mc = new UnixMetricCollector[umm.getMetrics().size()];
        // Tracks the next free slot; with three metrics it fills slots 0, 1 and 2, ending equal to
        // the array length.
        int counter = 0;
        for (UnixMetricModel md: umm.getMetrics()) {
            UnixMetricCollector umc = new UnixMetricCollector(umm,md);
            mc[counter] = umc;
            counter++;
        }
        return mc;
    }

    
    /**
     * A fresh empty list each call, so Unix metrics appear only once added through
     * addNewCollectors.
     */
    public List getDefaultMetrics() {
        return new ArrayList();
    }

    
    public String getTypeName() throws Exception {
        return Strings.get("stats.unix.metric.title");
    }

}
