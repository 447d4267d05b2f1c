/*
 * Carries a full registry description plus one events entry per component, the payload
 * DradisServer.receiveRegistryEvents takes.
 */
package com.obvelor.lisa.dradis.client;

import java.util.List;

/**
 * Registry Events bean
 */

public class RegistryEventsBean extends RegistryBean {
    private static final long serialVersionUID = 1L;
    
    /**
     * Null until set; the accessors give it the bean property name componentEvents.
     */
    private List<ComponentEventsBean> compEvents = null;
    
    public List<ComponentEventsBean> getComponentEvents() {
        return this.compEvents;
    }

    public void setComponentEvents(List<ComponentEventsBean> compEvents) {
        this.compEvents = compEvents;
    }
}
