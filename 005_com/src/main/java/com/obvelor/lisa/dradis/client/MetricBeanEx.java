/*
 * Attaches to a metric the registry, lab and component details that place it: the registry name
 * and URL, the lab name, and the component's host, port, name, display name and URL. Serializable
 * is declared here directly, and all fields are plain strings with unchecked accessors.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Extended Java bean storage class that represents a metric
 */

public class MetricBeanEx extends MetricBean implements Serializable {
    /**
     * Pinned so that the serialized class version comes from this value rather than from a hash of
     * the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String registryName;
    private String componentHost;
    private String componentPort;
    private String componentName;
    /**
     * displayName is kept beside componentName. Nothing here fills one from the other, unlike the
     * RegistryBean constructor that copies the name into displayName.
     */
    private String displayName;
    private String labName;
    private String registryUrl;
    private String componentUrl;

    public String getRegistryName() {
        return registryName;
    }

    public void setRegistryName(String registryName) {
        this.registryName = registryName;
    }

    public String getComponentHost() {
        return componentHost;
    }

    public void setComponentHost(String componentHost) {
        this.componentHost = componentHost;
    }

    public String getComponentPort() {
        return componentPort;
    }

    public void setComponentPort(String componentPort) {
        this.componentPort = componentPort;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLabName() {
        return labName;
    }

    public void setLabName(String labName) {
        this.labName = labName;
    }

    public String getRegistryUrl() {
        return registryUrl;
    }

    public void setRegistryUrl(String registryUrl) {
        this.registryUrl = registryUrl;
    }

    public String getComponentUrl() {
        return componentUrl;
    }

    public void setComponentUrl(String componentUrl) {
        this.componentUrl = componentUrl;
    }
}
