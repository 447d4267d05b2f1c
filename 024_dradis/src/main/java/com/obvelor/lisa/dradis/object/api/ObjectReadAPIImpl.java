/*
 * Implements the selects by asking the filter for a complete select statement on the subclass's
 * table, then passing that statement, its parameter values and the receiver to DbUtility. Unlike
 * the write side, simple filters are not wrapped into the complex form here; each filter kind
 * builds its own statement.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;

public abstract class ObjectReadAPIImpl implements ObjectReadAPI {

    @Override
    public int select(SecurityContext ctx, SimpleFilterBean filter, QueryReceiver handler) throws SecurityViolation, SQLException {
        // A null filter is rejected with an SQLException before any database call.
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        String sql = filter.getSelectStatement(getTableName());
        // A simple filter contributes exactly one bound value, its filter value, so its statement
        // is paired with a one-element parameter array.
        Object[] parms = new Object[1];
        parms[0] = filter.getFilterValue();
        return DbUtility.select(ctx, sql, handler, parms);
    }

    @Override
    public int select(SecurityContext ctx, ComplexFilterBean filter, QueryReceiver handler, Object... parms) throws SecurityViolation, SQLException {
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        // The caller's parms go through unchanged; the caller supplies whatever values the complex
        // filter's statement expects.
        String sql = filter.getSelectStatement(getTableName());
        return DbUtility.select(ctx, sql, handler, parms);
    }

    @Override
    public int select(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter, QueryReceiver handler) throws SecurityViolation, SQLException {
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        String sql = filter.getSelectStatement(getTableName());
        Object[] parms = new Object[1];
        parms[0] = filter.getFilterValue();
        return DbUtility.select(ctx, trans, sql, handler, parms);
    }

    @Override
    public int select(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter, QueryReceiver handler, Object... parms) throws SecurityViolation, SQLException {
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        String sql = filter.getSelectStatement(getTableName());
        return DbUtility.select(ctx, trans, sql, handler, parms);
    }

    /**
     * Each concrete subclass names its table here, and every statement built by these classes
     * starts from it.
     */
    @Override
    public abstract String getTableName();
}
