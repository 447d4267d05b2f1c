package com.obvelor.lisa.dradis.client;

/**
 * Columns of the access event log view; each constant knows its database column name.
 */
public enum AccessEventLogExColumns {
    ACCESS_EVENT_UUID("access_event_uuid"),
    REGISTRY_UUID("reg_uuid"),
    COMPONENT_NAME("comp_name"),
    USER_ID("user_id"),
    HOST_NAME("host_name"),
    START_TIME("start_tm"),
    END_TIME("end_tm"),
    LICENSE_ROLE_ID("lic_role_id");

    private String databaseName;

    private AccessEventLogExColumns(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
