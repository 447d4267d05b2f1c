package com.obvelor.lisa.dradis.client;

/**
 * Java bean storage class that carries a component together with one access event
 */

public class ComponentAccessEventBean extends ComponentBeanEx {
    private static final long serialVersionUID = 1L;

    private AccessEventLogBeanEx accessEventLogBeanEx = null;

    public AccessEventLogBeanEx getAccessEventLogBeanEx() {
        return accessEventLogBeanEx;
    }

    public void setAccessEventLogBeanEx(AccessEventLogBeanEx accessEventLogBeanEx) {
        this.accessEventLogBeanEx = accessEventLogBeanEx;
    }
}
