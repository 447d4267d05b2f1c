package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Java bean storage class that represents an attribute of a component (a key with a string value
 * over a time span)
 */

public class ComponentAttributeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String componentUuid = null;
    private String attributeKey = null;
    private String stringValue = null;
    /**
     * The times are stored as strings. This bean does not parse or check them.
     */
    private String startTime = null;
    private String endTime = null;

    public String getComponentUuid() {
        return componentUuid;
    }

    public void setComponentUuid(String componentUuid) {
        this.componentUuid = componentUuid;
    }

    public String getAttributeKey() {
        return attributeKey;
    }

    public void setAttributeKey(String attributeKey) {
        this.attributeKey = attributeKey;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
