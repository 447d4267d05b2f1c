package com.obvelor.lisa.dradis.client;

/**
 * Columns of the component table; each constant knows its database column name.
 */
public enum ComponentColumns {
    COMPONENT_UUID("comp_uuid"),
    REGISTRY_UUID("reg_uuid"),
    LAB_UUID("lab_uuid"),
    COMPONENT_TYPE("comp_typ"),
    COMPONENT_URL("comp_url"),
    COMPONENT_NAME("comp_name"),
    DISPLAY_NAME("display_name"),
    IS_HIDDEN("is_hidden"),
    LISA_VERSION("lisa_ver"),
    HOST_NAME("host_name"),
    OS_NAME("os_name"),
    JAVA_VERSION("java_ver"),
    IS_SECURITY_ENABLED("is_sec_enabled"),
    CONSOLE_URL("console_url"),
    LAST_START_TIME("last_start_tm"),
    LAST_END_TIME("last_end_tm"),
    LAST_UPDATE_TIME("last_update_tm"),
    IS_DELETED("is_deleted");

    private String databaseName;

    private ComponentColumns(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
