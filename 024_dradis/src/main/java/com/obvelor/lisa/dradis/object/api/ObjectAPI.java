/*
 * Declares the write side of the generic table API on top of the read operations: add, update and
 * delete. Each of these has one overload that runs on its own and one that takes a
 * DbTransactionHandle, and update and delete also offer a choice of simple or complex filter. Data
 * is passed as a map from column name to value.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.DuplicateObjectException;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.Map;

public interface ObjectAPI extends ObjectReadAPI {

    /**
     * Inserts one row built from the column-to-value map; a DuplicateObjectException may be
     * thrown.
     */
    int add(SecurityContext ctx, Map<String, Object> data) throws SecurityViolation, DuplicateObjectException, SQLException;

    int add(SecurityContext ctx, DbTransactionHandle trans, Map<String, Object> data) throws SecurityViolation, DuplicateObjectException, SQLException;

    /**
     * Changes the columns named in the map on the rows the filter selects.
     */
    int update(SecurityContext ctx, SimpleFilterBean filter, Map<String, Object> data) throws SecurityViolation, SQLException, DuplicateObjectException;

    int update(SecurityContext ctx, ComplexFilterBean filter, Map<String, Object> data) throws SecurityViolation, SQLException, DuplicateObjectException;

    int update(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter, Map<String, Object> data) throws SecurityViolation, SQLException, DuplicateObjectException;

    int update(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter, Map<String, Object> data) throws SecurityViolation, SQLException, DuplicateObjectException;

    int delete(SecurityContext ctx, SimpleFilterBean filter) throws SecurityViolation, SQLException;

    int delete(SecurityContext ctx, ComplexFilterBean filter) throws SecurityViolation, SQLException;

    int delete(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter) throws SecurityViolation, SQLException;

    int delete(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter) throws SecurityViolation, SQLException;
}
