package com.obvelor.lisa.dradis.client;

import java.util.List;

/**
 * Java bean storage class that carries a component together with its event log entries
 */

public class ComponentEventsBean extends ComponentBeanEx {
    private static final long serialVersionUID = 1L;

    /**
     * Null until it is set. The component fields inherited from ComponentBeanEx travel alongside
     * these events.
     */
    private List<EventLogBeanEx> events = null;

    public List<EventLogBeanEx> getEvents() {
        return events;
    }

    public void setEvents(List<EventLogBeanEx> events) {
        this.events = events;
    }
}
