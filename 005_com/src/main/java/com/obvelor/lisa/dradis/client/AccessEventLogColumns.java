package com.obvelor.lisa.dradis.client;

/**
 * Columns of the access event log table; each constant knows its database column name.
 */
public enum AccessEventLogColumns {
    ACCESS_EVENT_UUID("access_event_uuid"),
    REGISTRY_UUID("reg_uuid"),
    COMPONENT_UUID("comp_uuid"),
    USER_ID("user_id"),
    HOST_NAME("host_name"),
    START_TIME("start_tm"),
    END_TIME("end_tm");

    private String databaseName;

    private AccessEventLogColumns(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
