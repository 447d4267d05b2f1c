package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Java bean storage class that records one value that was longer than its database column (the value is cut to the column length)
 */

public class BeanCheckLengthBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tableName = null;
    private String columnName = null;
    private String dataLength = null;
    private String schemaLength = null;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataLength() {
        return dataLength;
    }

    public void setDataLength(String dataLength) {
        this.dataLength = dataLength;
    }

    public String getSchemaLength() {
        return schemaLength;
    }

    public void setSchemaLength(String schemaLength) {
        this.schemaLength = schemaLength;
    }
}
