/*
 * Adds to an event log entry the context that identifies where it came from: the registry name and
 * URL, the lab name, and the component's host, port, name and URL. Every added field starts null,
 * and the accessors only read and store, with no validation or derivation.
 */
package com.obvelor.lisa.dradis.client;

/**
 * Extended Java bean storage class that represents an event log entry
 */

public class EventLogBeanEx extends EventLogBean {
    private static final long serialVersionUID = 1L;

    private String registryName = null;
    private String componentHost = null;
    /**
     * Host and port are held as separate strings, and nothing checks that the port is numeric.
     */
    private String componentPort = null;
    private String componentName = null;
    private String labName = null;
    private String registryUrl = null;
    /**
     * This componentUrl is independent of ComponentBean's field of the same name, since this class
     * does not extend ComponentBean, and nothing here limits its length.
     */
    private String componentUrl = null;

    public String getRegistryName() {
        return registryName;
    }

    public void setRegistryName(String registryName) {
        this.registryName = registryName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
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
