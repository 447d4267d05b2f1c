/*
 * Declares read access to a single table. Selects take a simple or a complex filter, with or
 * without a DbTransactionHandle, and each passes a QueryReceiver along; getTableName names the
 * table that all statements use.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;

public interface ObjectReadAPI {

    /**
     * Issue a select against the database.
     */
    int select(SecurityContext ctx, SimpleFilterBean filterClause, QueryReceiver handler) throws SecurityViolation, SQLException;

    /**
     * The parms are the values bound to the complex filter's statement.
     */
    int select(SecurityContext ctx, ComplexFilterBean filterClause, QueryReceiver handler, Object... parms) throws SecurityViolation, SQLException;

    int select(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filterClause, QueryReceiver handler) throws SecurityViolation, SQLException;

    int select(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filterClause, QueryReceiver handler, Object... parms) throws SecurityViolation, SQLException;

    public String getTableName();
}
