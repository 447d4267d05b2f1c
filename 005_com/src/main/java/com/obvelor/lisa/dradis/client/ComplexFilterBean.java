package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Java bean storage class that selects rows by a where clause given as SQL text
 */

public class ComplexFilterBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String columns = "*";
    private String whereClause = "";

    public ComplexFilterBean() {
    }

    /**
     * Statements built from this filter run without parameters, so the simple filter's value is
     * written into the clause as a string literal with its quotes doubled.
     */
    public ComplexFilterBean(SimpleFilterBean filter) {
        this.columns = filter.getColumns();
        String value = filter.getFilterValue();
        this.whereClause = "WHERE " + filter.getFilterColumn()
                + (value == null ? " IS NULL" : " = '" + value.replace("'", "''") + "'");
    }

    public String getSelectStatement(String tableName) {
        return "SELECT " + columns + " FROM " + tableName + " " + whereClause;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }
}
