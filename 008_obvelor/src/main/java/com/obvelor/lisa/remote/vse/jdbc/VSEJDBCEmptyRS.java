package com.obvelor.lisa.remote.vse.jdbc;

import java.sql.SQLException;

/**
 * The built-in result set handed out for played back data sets. It holds nothing itself: its class
 * is virtualized, so while JDBC is virtualized its calls are answered by {@link VSEJDBCManager} from
 * the data set it was generated for; otherwise it is an empty result set.
 */
public class VSEJDBCEmptyRS implements java.sql.ResultSet {
    public boolean absolute(int a0) throws SQLException { return false; }
    public void afterLast() throws SQLException { }
    public void beforeFirst() throws SQLException { }
    public void cancelRowUpdates() throws SQLException { }
    public void clearWarnings() throws SQLException { }
    public void close() throws SQLException { }
    public void deleteRow() throws SQLException { }
    public int findColumn(String a0) throws SQLException { return 0; }
    public boolean first() throws SQLException { return false; }
    public java.sql.Array getArray(String a0) throws SQLException { return null; }
    public java.sql.Array getArray(int a0) throws SQLException { return null; }
    public java.io.InputStream getAsciiStream(String a0) throws SQLException { return null; }
    public java.io.InputStream getAsciiStream(int a0) throws SQLException { return null; }
    public java.math.BigDecimal getBigDecimal(String a0, int a1) throws SQLException { return null; }
    public java.math.BigDecimal getBigDecimal(String a0) throws SQLException { return null; }
    public java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException { return null; }
    public java.math.BigDecimal getBigDecimal(int a0) throws SQLException { return null; }
    public java.io.InputStream getBinaryStream(String a0) throws SQLException { return null; }
    public java.io.InputStream getBinaryStream(int a0) throws SQLException { return null; }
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
    public int getConcurrency() throws SQLException { return 0; }
    public String getCursorName() throws SQLException { return null; }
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
    public int getHoldability() throws SQLException { return 0; }
    public int getInt(String a0) throws SQLException { return 0; }
    public int getInt(int a0) throws SQLException { return 0; }
    public long getLong(String a0) throws SQLException { return 0; }
    public long getLong(int a0) throws SQLException { return 0; }
    public java.sql.ResultSetMetaData getMetaData() throws SQLException { return null; }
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
    public java.sql.Ref getRef(String a0) throws SQLException { return null; }
    public java.sql.Ref getRef(int a0) throws SQLException { return null; }
    public java.sql.RowId getRowId(String a0) throws SQLException { return null; }
    public java.sql.RowId getRowId(int a0) throws SQLException { return null; }
    public int getRow() throws SQLException { return 0; }
    public java.sql.SQLXML getSQLXML(String a0) throws SQLException { return null; }
    public java.sql.SQLXML getSQLXML(int a0) throws SQLException { return null; }
    public short getShort(String a0) throws SQLException { return 0; }
    public short getShort(int a0) throws SQLException { return 0; }
    public java.sql.Statement getStatement() throws SQLException { return null; }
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
    public int getType() throws SQLException { return 0; }
    public java.net.URL getURL(String a0) throws SQLException { return null; }
    public java.net.URL getURL(int a0) throws SQLException { return null; }
    public java.io.InputStream getUnicodeStream(String a0) throws SQLException { return null; }
    public java.io.InputStream getUnicodeStream(int a0) throws SQLException { return null; }
    public java.sql.SQLWarning getWarnings() throws SQLException { return null; }
    public void insertRow() throws SQLException { }
    public boolean isAfterLast() throws SQLException { return false; }
    public boolean isBeforeFirst() throws SQLException { return false; }
    public boolean isClosed() throws SQLException { return false; }
    public boolean isFirst() throws SQLException { return false; }
    public boolean isLast() throws SQLException { return false; }
    public boolean isWrapperFor(Class<?> a0) throws SQLException { return false; }
    public boolean last() throws SQLException { return false; }
    public void moveToCurrentRow() throws SQLException { }
    public void moveToInsertRow() throws SQLException { }
    public boolean next() throws SQLException { return false; }
    public boolean previous() throws SQLException { return false; }
    public void refreshRow() throws SQLException { }
    public boolean relative(int a0) throws SQLException { return false; }
    public boolean rowDeleted() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowUpdated() throws SQLException { return false; }
    public void setFetchDirection(int a0) throws SQLException { }
    public void setFetchSize(int a0) throws SQLException { }
    public <T> T unwrap(Class<T> a0) throws SQLException { return null; }
    public void updateArray(String a0, java.sql.Array a1) throws SQLException { }
    public void updateArray(int a0, java.sql.Array a1) throws SQLException { }
    public void updateAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException { }
    public void updateAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void updateAsciiStream(String a0, java.io.InputStream a1) throws SQLException { }
    public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { }
    public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void updateAsciiStream(int a0, java.io.InputStream a1) throws SQLException { }
    public void updateBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException { }
    public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { }
    public void updateBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException { }
    public void updateBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void updateBinaryStream(String a0, java.io.InputStream a1) throws SQLException { }
    public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { }
    public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void updateBinaryStream(int a0, java.io.InputStream a1) throws SQLException { }
    public void updateBlob(String a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void updateBlob(String a0, java.io.InputStream a1) throws SQLException { }
    public void updateBlob(String a0, java.sql.Blob a1) throws SQLException { }
    public void updateBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { }
    public void updateBlob(int a0, java.io.InputStream a1) throws SQLException { }
    public void updateBlob(int a0, java.sql.Blob a1) throws SQLException { }
    public void updateBoolean(String a0, boolean a1) throws SQLException { }
    public void updateBoolean(int a0, boolean a1) throws SQLException { }
    public void updateByte(String a0, byte a1) throws SQLException { }
    public void updateByte(int a0, byte a1) throws SQLException { }
    public void updateBytes(String a0, byte[] a1) throws SQLException { }
    public void updateBytes(int a0, byte[] a1) throws SQLException { }
    public void updateCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException { }
    public void updateCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { }
    public void updateCharacterStream(String a0, java.io.Reader a1) throws SQLException { }
    public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { }
    public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { }
    public void updateCharacterStream(int a0, java.io.Reader a1) throws SQLException { }
    public void updateClob(String a0, java.io.Reader a1, long a2) throws SQLException { }
    public void updateClob(String a0, java.io.Reader a1) throws SQLException { }
    public void updateClob(String a0, java.sql.Clob a1) throws SQLException { }
    public void updateClob(int a0, java.io.Reader a1, long a2) throws SQLException { }
    public void updateClob(int a0, java.io.Reader a1) throws SQLException { }
    public void updateClob(int a0, java.sql.Clob a1) throws SQLException { }
    public void updateDate(String a0, java.sql.Date a1) throws SQLException { }
    public void updateDate(int a0, java.sql.Date a1) throws SQLException { }
    public void updateDouble(String a0, double a1) throws SQLException { }
    public void updateDouble(int a0, double a1) throws SQLException { }
    public void updateFloat(String a0, float a1) throws SQLException { }
    public void updateFloat(int a0, float a1) throws SQLException { }
    public void updateInt(String a0, int a1) throws SQLException { }
    public void updateInt(int a0, int a1) throws SQLException { }
    public void updateLong(String a0, long a1) throws SQLException { }
    public void updateLong(int a0, long a1) throws SQLException { }
    public void updateNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { }
    public void updateNCharacterStream(String a0, java.io.Reader a1) throws SQLException { }
    public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { }
    public void updateNCharacterStream(int a0, java.io.Reader a1) throws SQLException { }
    public void updateNClob(String a0, java.io.Reader a1, long a2) throws SQLException { }
    public void updateNClob(String a0, java.io.Reader a1) throws SQLException { }
    public void updateNClob(String a0, java.sql.NClob a1) throws SQLException { }
    public void updateNClob(int a0, java.io.Reader a1, long a2) throws SQLException { }
    public void updateNClob(int a0, java.io.Reader a1) throws SQLException { }
    public void updateNClob(int a0, java.sql.NClob a1) throws SQLException { }
    public void updateNString(String a0, String a1) throws SQLException { }
    public void updateNString(int a0, String a1) throws SQLException { }
    public void updateNull(String a0) throws SQLException { }
    public void updateNull(int a0) throws SQLException { }
    public void updateObject(String a0, Object a1, int a2) throws SQLException { }
    public void updateObject(String a0, Object a1) throws SQLException { }
    public void updateObject(int a0, Object a1, int a2) throws SQLException { }
    public void updateObject(int a0, Object a1) throws SQLException { }
    public void updateRef(String a0, java.sql.Ref a1) throws SQLException { }
    public void updateRef(int a0, java.sql.Ref a1) throws SQLException { }
    public void updateRowId(String a0, java.sql.RowId a1) throws SQLException { }
    public void updateRowId(int a0, java.sql.RowId a1) throws SQLException { }
    public void updateRow() throws SQLException { }
    public void updateSQLXML(String a0, java.sql.SQLXML a1) throws SQLException { }
    public void updateSQLXML(int a0, java.sql.SQLXML a1) throws SQLException { }
    public void updateShort(String a0, short a1) throws SQLException { }
    public void updateShort(int a0, short a1) throws SQLException { }
    public void updateString(String a0, String a1) throws SQLException { }
    public void updateString(int a0, String a1) throws SQLException { }
    public void updateTime(String a0, java.sql.Time a1) throws SQLException { }
    public void updateTime(int a0, java.sql.Time a1) throws SQLException { }
    public void updateTimestamp(String a0, java.sql.Timestamp a1) throws SQLException { }
    public void updateTimestamp(int a0, java.sql.Timestamp a1) throws SQLException { }
    public boolean wasNull() throws SQLException { return false; }
}
