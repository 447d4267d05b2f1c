/*
 * Implements the write operations for any table whose name a subclass gives through getTableName,
 * by turning the inputs into SQL text and handing it to DbUtility. Inserts and updates are built
 * from the data map, with one "?" placeholder per entry and the values in a parameter array in the
 * same order. Deletes, and the row selection for updates, come from the filter's where clause.
 * Each simple-filter overload wraps its filter in a ComplexFilterBean and calls the matching
 * complex overload, and a DbTransactionHandle, where given, is passed through to DbUtility
 * unchanged.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.DuplicateObjectException;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ObjectAPIImpl extends ObjectReadAPIImpl implements ObjectAPI {

    protected static Log log = LogFactory.getLog("com.obvelor.lisa.dradis.object.api.OjbectAPIImpl");

    @Override
    public int add(SecurityContext ctx, Map<String, Object> data) throws SecurityViolation, DuplicateObjectException, SQLException {
        // The array is sized to the map because mapToInsertSql writes exactly one value per entry;
        // a null map fails here with a NullPointerException.
        Object[] parms = new Object[data.size()];
        String sql = mapToInsertSql(data, parms);
        return DbUtility.add(ctx, sql, parms);
    }

    @Override
    public int add(SecurityContext ctx, DbTransactionHandle trans, Map<String, Object> data) throws SecurityViolation, DuplicateObjectException, SQLException {
        Object[] parms = new Object[data.size()];
        String sql = mapToInsertSql(data, parms);
        return DbUtility.add(ctx, trans, sql, parms);
    }

    @Override
    public int update(SecurityContext ctx, SimpleFilterBean filter, Map<String, Object> data) throws SecurityViolation, SQLException, DuplicateObjectException {
        // A null filter is refused before any SQL is built, and before the wrapping constructor is
        // reached.
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        // Converting to the complex form lets both filter kinds share one SQL builder below.
        ComplexFilterBean _filter = new ComplexFilterBean(filter);
        return update(ctx, _filter, data);
    }

    @Override
    public int update(SecurityContext ctx, ComplexFilterBean filter, Map<String, Object> data) throws SecurityViolation, SQLException, DuplicateObjectException {
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        // Holds only the SET values; the where clause from the filter is sent with no bound values
        // of its own.
        Object[] parms = new Object[data.size()];
        String sql = mapToUpdateSql(data, parms, filter);
        return DbUtility.update(ctx, sql, parms);
    }

    @Override
    public int update(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter, Map<String, Object> data) throws SecurityViolation, SQLException, DuplicateObjectException {
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        ComplexFilterBean _filter = new ComplexFilterBean(filter);
        return update(ctx, trans, _filter, data);
    }

    @Override
    public int update(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter, Map<String, Object> data) throws SecurityViolation, SQLException, DuplicateObjectException {
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        Object[] parms = new Object[data.size()];
        String sql = mapToUpdateSql(data, parms, filter);
        return DbUtility.update(ctx, trans, sql, parms);
    }

    @Override
    public int delete(SecurityContext ctx, SimpleFilterBean filter) throws SecurityViolation, SQLException {
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        ComplexFilterBean _filter = new ComplexFilterBean(filter);
        return delete(ctx, _filter);
    }

    @Override
    public int delete(SecurityContext ctx, ComplexFilterBean filter) throws SecurityViolation, SQLException {
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        // Deletes get no parameter array, so the row selection rests entirely on the text of the
        // filter's where clause; the space after the table name separates the two.
        StringBuilder sql = new StringBuilder("DELETE FROM " + getTableName() + " ");
        sql.append(filter.getWhereClause());
        return DbUtility.delete(ctx, sql.toString());
    }

    @Override
    public int delete(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter) throws SecurityViolation, SQLException {
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        ComplexFilterBean _filter = new ComplexFilterBean(filter);
        return delete(ctx, trans, _filter);
    }

    @Override
    public int delete(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter) throws SecurityViolation, SQLException {
        if (filter == null) {
            throw new SQLException("filter cannot be null");
        }
        StringBuilder sql = new StringBuilder("DELETE FROM " + getTableName() + " ");
        sql.append(filter.getWhereClause());
        return DbUtility.delete(ctx, trans, sql.toString());
    }

    /**
     * Writes each key as a column name and a "?" in the same pass that stores its value in parms,
     * so placeholder order matches parameter order whatever order the map iterates in. For a map
     * {a=1, b=2} on table T this gives "INSERT INTO T (a, b) VALUES (?, ?)" with parms [1, 2].
     */
    private String mapToInsertSql(Map<String, Object> data, Object[] parms) {
        StringBuilder sql = new StringBuilder("INSERT INTO " + getTableName());
        StringBuilder flds = new StringBuilder(" (");
        StringBuilder vals = new StringBuilder(" VALUES (");
        Iterator<String> i = data.keySet().iterator();
        int x = 0;
        while (i.hasNext()) {
            String fldName = i.next();
            // The separator goes before every entry but the first, so no trailing comma is left.
            if (x > 0) {
                flds.append(", ");
                vals.append(", ");
            }
            flds.append(fldName);
            vals.append("?");
            parms[x++] = data.get(fldName);
        }
        flds.append(")");
        vals.append(")");

        sql.append(flds.toString());
        sql.append(vals.toString());

        return sql.toString();
    }

    /**
     * Same single pass as the insert builder: {a=1, b=2} on table T gives "UPDATE T SET a = ?, b =
     * ? " followed by the filter's where clause, with parms [1, 2].
     */
    private String mapToUpdateSql(Map<String, Object> data, Object[] parms, ComplexFilterBean filter) {
        StringBuilder sql = new StringBuilder("UPDATE " + getTableName());
        StringBuilder flds = new StringBuilder(" SET ");
        Iterator<String> i = data.keySet().iterator();
        int x = 0;
        while (i.hasNext()) {
            String fldName = i.next();
            if (x > 0) {
                flds.append(", ");
            }
            flds.append(fldName + " = ?");

            parms[x++] = data.get(fldName);
        }
        sql.append(flds.toString() + " ");

        sql.append(filter.getWhereClause());
        return sql.toString();
    }
}
