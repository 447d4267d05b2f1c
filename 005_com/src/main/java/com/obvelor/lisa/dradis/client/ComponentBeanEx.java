/*
 * Extends the component data with the names of its registry and lab, the registry URL, a port and
 * a list of attribute beans. RegistryBean builds on this class, and DradisServer receives it
 * directly as component metadata.
 */
package com.obvelor.lisa.dradis.client;

import java.util.List;

/**
 * Extended Java bean storage class that represents a Component
 */

public class ComponentBeanEx extends ComponentBean {
    private static final long serialVersionUID = 1L;

    private String registryName;
    private String labName;
    private String registryUrl;
    /**
     * The port is kept as a string, and none of these added fields is covered by
     * ComponentBean.checkLength.
     */
    private String port;
    /**
     * Has no initializer and stays null until set.
     */
    private List<ComponentAttributeBean> componentAttributes;

    public String getRegistryName() {
        return registryName;
    }

    public void setRegistryName(String registryName) {
        this.registryName = registryName;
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

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public List<ComponentAttributeBean> getComponentAttributes() {
        return componentAttributes;
    }

    public void setComponentAttributes(List<ComponentAttributeBean> componentAttributes) {
        this.componentAttributes = componentAttributes;
    }
}
