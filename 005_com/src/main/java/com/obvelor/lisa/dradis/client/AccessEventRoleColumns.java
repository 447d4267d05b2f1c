package com.obvelor.lisa.dradis.client;

/**
 * Columns of the access event role table; each constant knows its database column name.
 */
public enum AccessEventRoleColumns {
    ACCESS_EVENT_ROLE_UUID("access_event_role_uuid"),
    ACCESS_EVENT_UUID("access_event_uuid"),
    LICENSE_ROLE_ID("lic_role_id");

    private String databaseName;

    private AccessEventRoleColumns(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
