package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.lisa.remote.vse.VSEMethodHelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The answers virtualized JDBC objects give to housekeeping calls: setters and transaction calls do
 * nothing, property getters answer the JDBC defaults.
 */
public class JDBCMethodHelper extends VSEMethodHelper {
    private static final Integer ZERO = new Integer(0);

    private final VSEJDBCConfigMap m_configMap;

    public JDBCMethodHelper(VSEJDBCConfigMap configMap) {
        m_configMap = configMap;

        register(Driver.class, "getMajorVersion", new Integer(1));
        register(Driver.class, "getMinorVersion", ZERO);
        register(Driver.class, "jdbcCompliant", Boolean.FALSE);
        register(Driver.class, "getPropertyInfo", new DriverPropertyInfo[0]);

        register(Connection.class, new String[] { "setAutoCommit", "commit", "rollback", "setReadOnly", "setCatalog",
                "clearWarnings", "setTransactionIsolation", "setHoldability", "setTypeMap", "releaseSavepoint",
                "setSchema", "abort", "setNetworkTimeout", "setClientInfo", "getWarnings", "getCatalog",
                "getSchema" }, null);
        register(Connection.class, "getAutoCommit", Boolean.TRUE);
        register(Connection.class, "isReadOnly", Boolean.FALSE);
        register(Connection.class, "getTransactionIsolation", new Integer(Connection.TRANSACTION_READ_COMMITTED));
        register(Connection.class, "getHoldability", new Integer(ResultSet.HOLD_CURSORS_OVER_COMMIT));
        register(Connection.class, "getNetworkTimeout", ZERO);

        register(Statement.class, new String[] { "addBatch", "clearBatch", "clearParameters", "clearWarnings",
                "cancel", "closeOnCompletion", "registerOutParameter", "getWarnings" }, null);
        register(Statement.class, new String[] { "getMaxRows", "getQueryTimeout", "getFetchSize", "getMaxFieldSize" },
                ZERO);
        register(Statement.class, "getFetchDirection", new Integer(ResultSet.FETCH_FORWARD));
        register(Statement.class, "getResultSetType", new Integer(ResultSet.TYPE_FORWARD_ONLY));
        register(Statement.class, "getResultSetConcurrency", new Integer(ResultSet.CONCUR_READ_ONLY));
        register(Statement.class, "getResultSetHoldability", new Integer(ResultSet.HOLD_CURSORS_OVER_COMMIT));
        register(Statement.class, new String[] { "isPoolable", "isCloseOnCompletion" }, Boolean.FALSE);

        register(ResultSet.class, new String[] { "getWarnings", "clearWarnings", "setFetchSize", "setFetchDirection" },
                null);
        register(ResultSet.class, "getFetchSize", ZERO);
        register(ResultSet.class, "getFetchDirection", new Integer(ResultSet.FETCH_FORWARD));
        register(ResultSet.class, "getType", new Integer(ResultSet.TYPE_FORWARD_ONLY));
        register(ResultSet.class, "getConcurrency", new Integer(ResultSet.CONCUR_READ_ONLY));
        register(ResultSet.class, "getHoldability", new Integer(ResultSet.HOLD_CURSORS_OVER_COMMIT));
        register(ResultSet.class, new String[] { "rowUpdated", "rowInserted", "rowDeleted" }, Boolean.FALSE);

        register(DatabaseMetaData.class, new String[] { "getMaxRowSize", "getMaxStatements", "getMaxConnections",
                "getMaxColumnsInSelect", "getMaxStatementLength" }, ZERO);
    }

    public VSEJDBCConfigMap getConfigMap() {
        return m_configMap;
    }

    /** Statement setters not answered otherwise (the database is down) do nothing. */
    public Object resolve(Class type, String method, String signature) {
        Object ret = super.resolve(type, method, signature);
        if (ret == NO_METHOD_RESOLUTION && type != null && Statement.class.isAssignableFrom(type)
                && method.startsWith("set") && signature != null && signature.endsWith(")V")) {
            return null;
        }
        return ret;
    }
}
