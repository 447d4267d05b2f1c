package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Java bean storage class that represents one license role of an access event
 */

public class AccessEventRoleBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accessEventRoleUuid = null;
    private String accessEventUuid = null;
    private String licenseRoleId = null;

    public String getAccessEventRoleUuid() {
        return accessEventRoleUuid;
    }

    public void setAccessEventRoleUuid(String accessEventRoleUuid) {
        this.accessEventRoleUuid = accessEventRoleUuid;
    }

    public String getAccessEventUuid() {
        return accessEventUuid;
    }

    public void setAccessEventUuid(String accessEventUuid) {
        this.accessEventUuid = accessEventUuid;
    }

    public String getLicenseRoleId() {
        return licenseRoleId;
    }

    public void setLicenseRoleId(String licenseRoleId) {
        this.licenseRoleId = licenseRoleId;
    }
}
