package com.obvelor.lisa.stats;

import java.awt.Component;
import java.util.List;

/**
 * A kind of metric source (SNMP, JMX, TRI, test events, ...). MetricsEditorSupport loads the
 * integrations named in the type map and offers them in the metrics panel.
 */
public interface MetricIntegration {

    /** The name shown for this kind of metric. */
    String getTypeName() throws Exception;

    /** The collectors (MetricCollector) a new run watches by default; never null. */
    List getDefaultMetrics();

    /** Asks the user for new collectors; null when the user cancels. */
    MetricCollector[] addNewCollectors(Component parent);
}
