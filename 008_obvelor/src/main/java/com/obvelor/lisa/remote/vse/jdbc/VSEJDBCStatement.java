package com.obvelor.lisa.remote.vse.jdbc;

import java.sql.SQLException;

/**
 * The built-in statement used when no statement class is configured for a virtualized connection
 * or the database is down. Its class is virtualized, so its calls are answered by
 * {@link VSEJDBCManager}; unanswered calls do nothing.
 */
public class VSEJDBCStatement implements java.sql.CallableStatement {
    public void addBatch() throws SQLException { }
    public void addBatch(String a0) throws SQLException { }
    public void cancel() throws SQLException { }
    public void clearBatch() throws SQLException { }
    public void clearParameters() throws SQLException { }
    public void clearWarnings() throws SQLException { }
    public void closeOnCompletion() throws SQLException { }
    public void close() throws SQLException { }
    public int[] executeBatch() throws SQLException { return null; }
    public java.sql.ResultSet executeQuery() throws SQLException { return null; }
    public java.sql.ResultSet executeQuery(String a0) throws SQLException { return null; }
    public int executeUpdate() throws SQLException { return 0; }
    public int executeUpdate(String a0, int[] a1) throws SQLException { return 0; }
    public int executeUpdate(String a0, String[] a1) throws SQLException { return 0; }
    public int executeUpdate(String a0, int a1) throws SQLException { return 0; }
    public int executeUpdate(String a0) throws SQLException { return 0; }
    public boolean execute() throws SQLException { return false; }
    public boolean execute(String a0, int[] a1) throws SQLException { return false; }
    public boolean execute(String a0, String[] a1) throws SQLException { return false; }
    public boolean execute(String a0, int a1) throws SQLException { return false; }
    public boolean execute(String a0) throws SQLException { return false; }
    public java.sql.Array getArray(String a0) throws SQLException { return null; }
    public java.sql.Array getArray(int a0) throws SQLException { return null; }
    public java.math.BigDecimal getBigDecimal(String a0) throws SQLException { return null; }
    public java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException { return null; }
    public java.math.BigDecimal getBigDecimal(int a0) throws SQLException { return null; }
    public java.sql.Blob getBlob(String a0) throws SQLException { return null; }
    public java.sql.Blob getBlob(int a0) throws SQLException { return null; }
    public boolean getBoolean(String a0) throws SQLException { return false; }
    public boolean getBoolean(int a0) throws SQLException { return false; }
    public byte getByte(String a0) throws SQLException { return 0; }
    public byte getByte(int a0) throws SQLException { return 0; }
    public byte[] getBytes(String a0) throws SQLException { return null; }
    public byte[] getBytes(int a0) throws SQLException { return null; }
    public java.io.Reader getCharacterStream(String a0) throws SQLException { return null; }
    public java.io.Reader getCharacterStream(int a0) throws SQLException { return null; }
    public java.sql.Clob getClob(String a0) throws SQLException { return null; }
    public java.sql.Clob getClob(int a0) throws SQLException { return null; }
    public java.sql.Connection getConnection() throws SQLException { return null; }
    public java.sql.Date getDate(String a0, java.util.Calendar a1) throws SQLException { return null; }
    public java.sql.Date getDate(String a0) throws SQLException { return null; }
    public java.sql.Date getDate(int a0, java.util.Calendar a1) throws SQLException { return null; }
    public java.sql.Date getDate(int a0) throws SQLException { return null; }
    public double getDouble(String a0) throws SQLException { return 0; }
    public double getDouble(int a0) throws SQLException { return 0; }
    public int getFetchDirection() throws SQLException { return 0; }
    public int getFetchSize() throws SQLException { return 0; }
    public float getFloat(String a0) throws SQLException { return 0; }
    public float getFloat(int a0) throws SQLException { return 0; }
    public java.sql.ResultSet getGeneratedKeys() throws SQLException { return null; }
    public int getInt(String a0) throws SQLException { return 0; }
    public int getInt(int a0) throws SQLException { return 0; }
    public long getLong(String a0) throws SQLException { return 0; }
    public long getLong(int a0) throws SQLException { return 0; }
    public int getMaxFieldSize() throws SQLException { return 0; }
    public int getMaxRows() throws SQLException { return 0; }
    public java.sql.ResultSetMetaData getMetaData() throws SQLException { return null; }
    public boolean getMoreResults() throws SQLException { return false; }
    public boolean getMoreResults(int a0) throws SQLException { return false; }
    public java.io.Reader getNCharacterStream(String a0) throws SQLException { return null; }
    public java.io.Reader getNCharacterStream(int a0) throws SQLException { return null; }
    public java.sql.NClob getNClob(String a0) throws SQLException { return null; }
    public java.sql.NClob getNClob(int a0) throws SQLException { return null; }
    public String getNString(String a0) throws SQLException { return null; }
    public String getNString(int a0) throws SQLException { return null; }
    public <T> T getObject(String a0, Class<T> a1) throws SQLException { return null; }
    public Object getObject(String a0, java.util.Map<String, Class<?>> a1) throws SQLException { return null; }
    public Object getObject(String a0) throws SQLException { return null; }
    public <T> T getObject(int a0, Class<T> a1) throws SQLException { return null; }
    public Object getObject(int a0, java.util.Map<String, Class<?>> a1) throws SQLException { return null; }
    public Object getObject(int a0) throws SQLException { return null; }
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException { return null; }
    public int getQueryTimeout() throws SQLException { return 0; }
    public java.sql.Ref getRef(String a0) throws SQLException { return null; }
    public java.sql.Ref getRef(int a0) throws SQLException { return null; }
    public int getResultSetConcurrency() throws SQLException { return 0; }
    public int getResultSetHoldability() throws SQLException { return 0; }
    public int getResultSetType() throws SQLException { return 0; }
    public java.sql.ResultSet getResultSet() throws SQLException { return null; }
    public java.sql.RowId getRowId(String a0) throws SQLException { return null; }
    public java.sql.RowId getRowId(int a0) throws SQLException { return null; }
    public java.sql.SQLXML getSQLXML(String a0) throws SQLException { return null; }
    public java.sql.SQLXML getSQLXML(int a0) throws SQLException { return null; }
    public short getShort(String a0) throws SQLException { return 0; }
    public short getShort(int a0) throws SQLException { return 0; }
    public String getString(String a0) throws SQLException { return null; }
    public String getString(int a0) throws SQLException { return null; }
    public java.sql.Time getTime(String a0, java.util.Calendar a1) throws SQLException { return null; }
    public java.sql.Time getTime(String a0) throws SQLException { return null; }
    public java.sql.Time getTime(int a0, java.util.Calendar a1) throws SQLException { return null; }
    public java.sql.Time getTime(int a0) throws SQLException { return null; }
    public java.sql.Timestamp getTimestamp(String a0, java.util.Calendar a1) throws SQLException { return null; }
    public java.sql.Timestamp getTimestamp(String a0) throws SQLException { return null; }
    public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException { return null; }
    public java.sql.Timestamp getTimestamp(int a0) throws SQLException { return null; }
    public java.net.URL getURL(String a0) throws SQLException { return null; }
    public java.net.URL getURL(int a0) throws SQLException { return null; }
    public int getUpdateCount() throws SQLException { return 0; }
    public java.sql.SQLWarning getWarnings() throws SQLException { return null; }
    public boolean isCloseOnCompletion() throws SQLException { return false; }
    public boolean isClosed() throws SQLException { return false; }
    public boolean isPoolable() throws SQLException { return false; }
    public boolean isWrapperFor(Class<?> a0) throws SQLException { return false; }
    public void registerOutParameter(String a0, int a1, String a2) throws SQLException { }
    public void registerOutParameter(String a0, int a1, int a2) throws SQLException { }
    public void registerOutParameter(String a0, int a1) throws SQLException { }
    public void registerOutParameter(int a0, int a1, String a2) throws SQLException { }
    public void registerOutParameter(int a0, int a1, int a2) throws SQLException { }
    public void registerOutParameter(int a0, int a1) throws SQLException { }
    public void setArray(int a0, java.sql.Array a1) throws SQLException { }
    public void setAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException { }
    public void setAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void setAsciiStream(String a0, java.io.InputStream a1) throws SQLException { }
    public void setAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { }
    public void setAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void setAsciiStream(int a0, java.io.InputStream a1) throws SQLException { }
    public void setBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException { }
    public void setBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { }
    public void setBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException { }
    public void setBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void setBinaryStream(String a0, java.io.InputStream a1) throws SQLException { }
    public void setBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { }
    public void setBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void setBinaryStream(int a0, java.io.InputStream a1) throws SQLException { }
    public void setBlob(String a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void setBlob(String a0, java.io.InputStream a1) throws SQLException { }
    public void setBlob(String a0, java.sql.Blob a1) throws SQLException { }
    public void setBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void setBlob(int a0, java.io.InputStream a1) throws SQLException { }
    public void setBlob(int a0, java.sql.Blob a1) throws SQLException { }
    public void setBoolean(String a0, boolean a1) throws SQLException { }
    public void setBoolean(int a0, boolean a1) throws SQLException { }
    public void setByte(String a0, byte a1) throws SQLException { }
    public void setByte(int a0, byte a1) throws SQLException { }
    public void setBytes(String a0, byte[] a1) throws SQLException { }
    public void setBytes(int a0, byte[] a1) throws SQLException { }
    public void setCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException { }
    public void setCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { }
    public void setCharacterStream(String a0, java.io.Reader a1) throws SQLException { }
    public void setCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { }
    public void setCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { }
    public void setCharacterStream(int a0, java.io.Reader a1) throws SQLException { }
    public void setClob(String a0, java.io.Reader a1, long a2) throws SQLException { }
    public void setClob(String a0, java.io.Reader a1) throws SQLException { }
    public void setClob(String a0, java.sql.Clob a1) throws SQLException { }
    public void setClob(int a0, java.io.Reader a1, long a2) throws SQLException { }
    public void setClob(int a0, java.io.Reader a1) throws SQLException { }
    public void setClob(int a0, java.sql.Clob a1) throws SQLException { }
    public void setCursorName(String a0) throws SQLException { }
    public void setDate(String a0, java.sql.Date a1, java.util.Calendar a2) throws SQLException { }
    public void setDate(String a0, java.sql.Date a1) throws SQLException { }
    public void setDate(int a0, java.sql.Date a1, java.util.Calendar a2) throws SQLException { }
    public void setDate(int a0, java.sql.Date a1) throws SQLException { }
    public void setDouble(String a0, double a1) throws SQLException { }
    public void setDouble(int a0, double a1) throws SQLException { }
    public void setEscapeProcessing(boolean a0) throws SQLException { }
    public void setFetchDirection(int a0) throws SQLException { }
    public void setFetchSize(int a0) throws SQLException { }
    public void setFloat(String a0, float a1) throws SQLException { }
    public void setFloat(int a0, float a1) throws SQLException { }
    public void setInt(String a0, int a1) throws SQLException { }
    public void setInt(int a0, int a1) throws SQLException { }
    public void setLong(String a0, long a1) throws SQLException { }
    public void setLong(int a0, long a1) throws SQLException { }
    public void setMaxFieldSize(int a0) throws SQLException { }
    public void setMaxRows(int a0) throws SQLException { }
    public void setNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { }
    public void setNCharacterStream(String a0, java.io.Reader a1) throws SQLException { }
    public void setNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { }
    public void setNCharacterStream(int a0, java.io.Reader a1) throws SQLException { }
    public void setNClob(String a0, java.io.Reader a1, long a2) throws SQLException { }
    public void setNClob(String a0, java.io.Reader a1) throws SQLException { }
    public void setNClob(String a0, java.sql.NClob a1) throws SQLException { }
    public void setNClob(int a0, java.io.Reader a1, long a2) throws SQLException { }
    public void setNClob(int a0, java.io.Reader a1) throws SQLException { }
    public void setNClob(int a0, java.sql.NClob a1) throws SQLException { }
    public void setNString(String a0, String a1) throws SQLException { }
    public void setNString(int a0, String a1) throws SQLException { }
    public void setNull(String a0, int a1, String a2) throws SQLException { }
    public void setNull(String a0, int a1) throws SQLException { }
    public void setNull(int a0, int a1, String a2) throws SQLException { }
    public void setNull(int a0, int a1) throws SQLException { }
    public void setObject(String a0, Object a1, int a2, int a3) throws SQLException { }
    public void setObject(String a0, Object a1, int a2) throws SQLException { }
    public void setObject(String a0, Object a1) throws SQLException { }
    public void setObject(int a0, Object a1, int a2, int a3) throws SQLException { }
    public void setObject(int a0, Object a1, int a2) throws SQLException { }
    public void setObject(int a0, Object a1) throws SQLException { }
    public void setPoolable(boolean a0) throws SQLException { }
    public void setQueryTimeout(int a0) throws SQLException { }
    public void setRef(int a0, java.sql.Ref a1) throws SQLException { }
    public void setRowId(String a0, java.sql.RowId a1) throws SQLException { }
    public void setRowId(int a0, java.sql.RowId a1) throws SQLException { }
    public void setSQLXML(String a0, java.sql.SQLXML a1) throws SQLException { }
    public void setSQLXML(int a0, java.sql.SQLXML a1) throws SQLException { }
    public void setShort(String a0, short a1) throws SQLException { }
    public void setShort(int a0, short a1) throws SQLException { }
    public void setString(String a0, String a1) throws SQLException { }
    public void setString(int a0, String a1) throws SQLException { }
    public void setTime(String a0, java.sql.Time a1, java.util.Calendar a2) throws SQLException { }
    public void setTime(String a0, java.sql.Time a1) throws SQLException { }
    public void setTime(int a0, java.sql.Time a1, java.util.Calendar a2) throws SQLException { }
    public void setTime(int a0, java.sql.Time a1) throws SQLException { }
    public void setTimestamp(String a0, java.sql.Timestamp a1, java.util.Calendar a2) throws SQLException { }
    public void setTimestamp(String a0, java.sql.Timestamp a1) throws SQLException { }
    public void setTimestamp(int a0, java.sql.Timestamp a1, java.util.Calendar a2) throws SQLException { }
    public void setTimestamp(int a0, java.sql.Timestamp a1) throws SQLException { }
    public void setURL(String a0, java.net.URL a1) throws SQLException { }
    public void setURL(int a0, java.net.URL a1) throws SQLException { }
    public void setUnicodeStream(int a0, java.io.InputStream a1, int a2) throws SQLException { }
    public <T> T unwrap(Class<T> a0) throws SQLException { return null; }
    public boolean wasNull() throws SQLException { return false; }
}
