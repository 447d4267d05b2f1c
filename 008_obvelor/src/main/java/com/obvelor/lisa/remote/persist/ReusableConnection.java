/*
 * Hands out JDBC connections that are recycled rather than closed: getConnection takes an idle
 * wrapper from a static, process-wide list or wraps a fresh connection from PersistManager, and
 * close puts the wrapper back on that list. Every other Connection method forwards straight to the
 * wrapped connection. Both places synchronize on the list, so callers on different threads never
 * receive the same idle wrapper. A caller must call close to make a wrapper reusable; a wrapper
 * dropped without close never enters the pool.
 */
package com.obvelor.lisa.remote.persist;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class ReusableConnection implements Connection {

    /**
     * Idle wrappers waiting for reuse, in the order they were closed. Nothing caps its size, and
     * close never closes the underlying connections, so every listed wrapper keeps its physical
     * connection open while it waits.
     */
    private static final List<ReusableConnection> m_pool = new ArrayList<ReusableConnection>();

    /**
     * The real connection that every delegating method calls. It is assigned only in the
     * constructor, so a pooled wrapper always brings back the same physical connection.
     */
    private Connection m_source;

    /**
     * Reuses the oldest idle wrapper at index 0 when one exists, and otherwise opens a new one.
     * For example, after wrappers A and then B are closed, the next two calls return A and then B.
     * Only close adds to the pool; this method never does.
     */
    public static Connection getConnection() throws SQLException {
        synchronized (m_pool) {
            if (m_pool.isEmpty()) {
                // PersistManager.getConnection runs while the pool lock is held, so other calls to
                // getConnection and close wait for it. An SQLException from it propagates to the
                // caller, and nothing is added to the pool.
                return new ReusableConnection(PersistManager.getConnection());
            } else {
                // Removing the wrapper under the lock hands each idle wrapper to exactly one
                // caller.
                return (Connection) m_pool.remove(0);
            }
        }
    }

    /**
     * Code can also wrap an existing connection directly. Such a wrapper joins the pool only when
     * its close is first called.
     */
    public ReusableConnection(Connection source) {
        m_source = source;
    }

    /**
     * From here down, methods forward unchanged to m_source, so statements, results and exceptions
     * all come from the underlying connection.
     */
    public Statement createStatement() throws SQLException {return m_source.createStatement();}
    public PreparedStatement prepareStatement(String sql) throws SQLException {return m_source.prepareStatement(sql);}
    public CallableStatement prepareCall(String sql) throws SQLException {return m_source.prepareCall(sql);}
    public String nativeSQL(String sql) throws SQLException {return m_source.nativeSQL(sql);}
    public void setAutoCommit(boolean autoCommit) throws SQLException {m_source.setAutoCommit(autoCommit);}
    public boolean getAutoCommit() throws SQLException {return m_source.getAutoCommit();}
    public void commit() throws SQLException {m_source.commit();}
    public void rollback() throws SQLException {m_source.rollback();}
    // Returns this connection to the pool instead of closing the underlying one
    public void close() throws SQLException {
        // A wrapper already idle in the pool is not added again, so a repeated close is a no-op.
        // Autocommit, read-only, isolation and other session state set by the previous user are
        // carried over unchanged.
        synchronized (m_pool) {
            // contains compares with equals, which this class inherits from Object, so only this
            // exact wrapper instance counts as already pooled.
            if (!m_pool.contains(this)) {
                m_pool.add(this);
            }
        }
    }
    /**
     * Reports the underlying connection's state rather than the pooled state. A wrapper that has
     * been passed to close therefore still reads false here unless the underlying connection
     * itself has closed.
     */
    public boolean isClosed() throws SQLException {return m_source.isClosed();}
    public DatabaseMetaData getMetaData() throws SQLException {return m_source.getMetaData();}
    public void setReadOnly(boolean readOnly) throws SQLException {m_source.setReadOnly(readOnly);}
    public boolean isReadOnly() throws SQLException {return m_source.isReadOnly();}
    public void setCatalog(String catalog) throws SQLException {m_source.setCatalog(catalog);}
    public String getCatalog() throws SQLException {return m_source.getCatalog();}
    public void setTransactionIsolation(int level) throws SQLException {m_source.setTransactionIsolation(level);}
    public int getTransactionIsolation() throws SQLException {return m_source.getTransactionIsolation();}
    public SQLWarning getWarnings() throws SQLException {return m_source.getWarnings();}
    public void clearWarnings() throws SQLException {m_source.clearWarnings();}
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {return m_source.createStatement(resultSetType, resultSetConcurrency);}
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {return m_source.prepareStatement(sql, resultSetType, resultSetConcurrency);}
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {return m_source.prepareCall(sql, resultSetType, resultSetConcurrency);}
    public Map<String, Class<?>> getTypeMap() throws SQLException {return m_source.getTypeMap();}
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {m_source.setTypeMap(map);}
    public void setHoldability(int holdability) throws SQLException {m_source.setHoldability(holdability);}
    public int getHoldability() throws SQLException {return m_source.getHoldability();}
    public Savepoint setSavepoint() throws SQLException {return m_source.setSavepoint();}
    public Savepoint setSavepoint(String name) throws SQLException {return m_source.setSavepoint(name);}
    public void rollback(Savepoint savepoint) throws SQLException {m_source.rollback(savepoint);}
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {m_source.releaseSavepoint(savepoint);}
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {return m_source.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);}
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {return m_source.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);}
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {return m_source.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);}
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {return m_source.prepareStatement(sql, autoGeneratedKeys);}
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {return m_source.prepareStatement(sql, columnIndexes);}
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {return m_source.prepareStatement(sql, columnNames);}
    public Clob createClob() throws SQLException {return m_source.createClob();}
    public Blob createBlob() throws SQLException {return m_source.createBlob();}
    public NClob createNClob() throws SQLException {return m_source.createNClob();}
    public SQLXML createSQLXML() throws SQLException {return m_source.createSQLXML();}
    public boolean isValid(int timeout) throws SQLException {return m_source.isValid(timeout);}
    public void setClientInfo(String name, String value) throws SQLClientInfoException {m_source.setClientInfo(name, value);}
    public void setClientInfo(Properties properties) throws SQLClientInfoException {m_source.setClientInfo(properties);}
    public String getClientInfo(String name) throws SQLException {return m_source.getClientInfo(name);}
    public Properties getClientInfo() throws SQLException {return m_source.getClientInfo();}
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {return m_source.createArrayOf(typeName, elements);}
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {return m_source.createStruct(typeName, attributes);}
    public void setSchema(String schema) throws SQLException {m_source.setSchema(schema);}
    public String getSchema() throws SQLException {return m_source.getSchema();}
    /**
     * abort acts on the underlying connection only. The wrapper stays in the pool, or out of it,
     * exactly as before.
     */
    public void abort(Executor executor) throws SQLException {m_source.abort(executor);}
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {m_source.setNetworkTimeout(executor, milliseconds);}
    public int getNetworkTimeout() throws SQLException {return m_source.getNetworkTimeout();}
    /**
     * Unwrap queries go to the underlying connection, so they answer for its types rather than for
     * this wrapper class.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {return m_source.unwrap(iface);}
    public boolean isWrapperFor(Class<?> iface) throws SQLException {return m_source.isWrapperFor(iface);}

}
