package com.obvelor.lisa.dradis.client;

/**
 * Columns of the component attribute table; each constant knows its database column name.
 */
public enum ComponentAttributeColumns {
    COMPONENT_UUID("comp_uuid"),
    ATTRIBUTE_KEY("attr_key"),
    STRING_VALUE("str_value"),
    START_TIME("start_tm"),
    END_TIME("end_tm");

    private String databaseName;

    private ComponentAttributeColumns(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
