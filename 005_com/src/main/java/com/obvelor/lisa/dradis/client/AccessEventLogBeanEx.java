/*
 * Adds to an access event log entry the registry and component names, the component's host name
 * and a list of license types. Each one is a plain field with a getter and a setter, and nothing
 * is checked.
 */
package com.obvelor.lisa.dradis.client;

import java.util.List;

/**
 * Extended Java bean storage class that represents an access event log entry
 */

public class AccessEventLogBeanEx extends AccessEventLogBean {    
    private static final long serialVersionUID = 1L;

    private String registryName;
    private String componentName;
    private String componentHostName;
    /**
     * Starts null, so readers must handle an absent list. The setter keeps the caller's list
     * itself, not a copy.
     */
    private List<String> licenseTypes = null;
    
    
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

    public String getComponentHostName() {
        return componentHostName;
    }

    public void setComponentHostName(String componentHostName) {
        this.componentHostName = componentHostName;
    }
    public List<String> getLicenseTypes() {
        return licenseTypes;
    }

    public void setLicenseTypes(List<String> licenseTypes) {
        this.licenseTypes = licenseTypes;
    }
}
