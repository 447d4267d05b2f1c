package com.obvelor.lisa.remoteproxy.common;

import java.io.Serializable;

/**
 * A property of a remote object as read in its process: name, value as text and the class name of the value.
 */
public class RemoteObjectProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private String propertyName;
    private String propertyValue;
    private String propertyClassName;

    public RemoteObjectProperty(String propertyName, String propertyValue, String propertyClassName) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
        this.propertyClassName = propertyClassName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public String getPropertyClassName() {
        return propertyClassName;
    }

    public String toString() {
        return propertyName + "=" + propertyValue;
    }
}
