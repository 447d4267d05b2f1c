package com.obvelor.lisa.dradis.client;

/**
 * Columns of the event log table; each constant knows its database column name.
 */
public enum EventLogColumns {
    EVENT_UUID("event_uuid"),
    REGISTRY_UUID("reg_uuid"),
    LAB_UUID("lab_uuid"),
    COMPONENT_UUID("comp_uuid"),
    USER_UUID("user_uuid"),
    EVENT_TYPE("event_typ"),
    EVENT_TIME("event_tm");

    private String databaseName;

    private EventLogColumns(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
