/*
 * Carries a full registry description plus one metrics entry per component, the payload
 * DradisServer.receiveRegistryMetrics takes.
 */
package com.obvelor.lisa.dradis.client;

import java.util.List;

/**
 * Registry Metrics bean
 */

public class RegistryMetricsBean extends RegistryBean {
    private static final long serialVersionUID = 1L;
    
    /**
     * Null until set; the accessors give it the bean property name componentMetrics.
     */
    private List<ComponentMetricsBean> compMetrics = null;
    
    public List<ComponentMetricsBean> getComponentMetrics() {
        return this.compMetrics;
    }

    public void setComponentMetrics(List<ComponentMetricsBean> compMetrics) {
        this.compMetrics = compMetrics;
    }
}
