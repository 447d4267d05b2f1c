package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Java bean storage class that selects rows whose filter column equals one value; the value is
 * bound as the statement's only parameter
 */

public class SimpleFilterBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String columns = "*";
    private String filterColumn = null;
    private String filterValue = null;

    public String getSelectStatement(String tableName) {
        return "SELECT " + columns + " FROM " + tableName + " WHERE " + filterColumn + " = ?";
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getFilterColumn() {
        return filterColumn;
    }

    public void setFilterColumn(String filterColumn) {
        this.filterColumn = filterColumn;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }
}
