package com.ca.l2w;

import com.obvelor.lisa.coordinator.TestRegistryImpl;
import com.obvelor.lisa.dradis.client.AccessEventLogBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;

import java.util.List;

/**
 * The registry of the light workstation: it lives in the workstation's own process, with no
 * server, broker or enterprise dashboard behind it.
 */
public class BareTestRegistryImpl extends TestRegistryImpl {

    public BareTestRegistryImpl() {
        super();
    }

    @Override
    public void sendComponentToDradis(Object obj) {
    }

    @Override
    public void sendEventsToDradis(List<ComponentEventsBean> cebeans) {
    }

    @Override
    public void sendAccessEventToDradis(AccessEventLogBeanEx aelbex) {
    }

    @Override
    public void sendMetricsToDradis(List<ComponentMetricsBean> cmbeans) {
    }

    @Override
    public void shutdown() {
    }

}
