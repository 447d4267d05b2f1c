package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Java bean storage class that represents an access event log entry with one of its license roles
 */

public class AccessEventLogExBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accessEventUuid = null;
    private String registryUuid = null;
    private String componentName = null;
    private String userId = null;
    private String hostName = null;
    private String startTime = null;
    private String endTime = null;
    private String licenseRoleId = null;

    public String getAccessEventUuid() {
        return accessEventUuid;
    }

    public void setAccessEventUuid(String accessEventUuid) {
        this.accessEventUuid = accessEventUuid;
    }

    public String getRegistryUuid() {
        return registryUuid;
    }

    public void setRegistryUuid(String registryUuid) {
        this.registryUuid = registryUuid;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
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

    public String getLicenseRoleId() {
        return licenseRoleId;
    }

    public void setLicenseRoleId(String licenseRoleId) {
        this.licenseRoleId = licenseRoleId;
    }
}
