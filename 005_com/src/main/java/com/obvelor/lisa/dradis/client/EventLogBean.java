package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Java bean storage class that represents an event log entry
 */

public class EventLogBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String eventUuid = null;
    private String registryUuid = null;
    private String labUuid = null;
    private String componentUuid = null;
    private String userUuid = null;
    private String eventTime = null;
    private String eventType = null;

    public String getEventUuid() {
        return eventUuid;
    }

    public void setEventUuid(String eventUuid) {
        this.eventUuid = eventUuid;
    }

    public String getRegistryUuid() {
        return registryUuid;
    }

    public void setRegistryUuid(String registryUuid) {
        this.registryUuid = registryUuid;
    }

    public String getLabUuid() {
        return labUuid;
    }

    public void setLabUuid(String labUuid) {
        this.labUuid = labUuid;
    }

    public String getComponentUuid() {
        return componentUuid;
    }

    public void setComponentUuid(String componentUuid) {
        this.componentUuid = componentUuid;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
}
