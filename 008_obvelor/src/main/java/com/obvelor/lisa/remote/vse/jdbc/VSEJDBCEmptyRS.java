package com.obvelor.lisa.remote.vse.jdbc;

import java.sql.SQLException;

/**
 * The built-in result set handed out for played back data sets. It holds nothing itself: its class
 * is virtualized, so while JDBC is virtualized its calls are answered by {@link VSEJDBCManager} from
 * the data set it was generated for; otherwise it is an empty result set.
 */
public class VSEJDBCEmptyRS implements java.sql.ResultSet {
    public boolean absolute(int row) throws SQLException { return false; }
    public void afterLast() throws SQLException { }
    public void beforeFirst() throws SQLException { }
    public void cancelRowUpdates() throws SQLException { }
    public void clearWarnings() throws SQLException { }
    public void close() throws SQLException { }
    public void deleteRow() throws SQLException { }
    public int findColumn(String columnLabel) throws SQLException { return 0; }
    public boolean first() throws SQLException { return false; }
    public java.sql.Array getArray(String columnLabel) throws SQLException { return null; }
    public java.sql.Array getArray(int columnIndex) throws SQLException { return null; }
    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException { return null; }
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException { return null; }
    public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return null; }
    public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException { return null; }
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return null; }
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException { return null; }
    public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException { return null; }
    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException { return null; }
    public java.sql.Blob getBlob(String columnLabel) throws SQLException { return null; }
    public java.sql.Blob getBlob(int columnIndex) throws SQLException { return null; }
    public boolean getBoolean(String columnLabel) throws SQLException { return false; }
    public boolean getBoolean(int columnIndex) throws SQLException { return false; }
    public byte getByte(String columnLabel) throws SQLException { return 0; }
    public byte getByte(int columnIndex) throws SQLException { return 0; }
    public byte[] getBytes(String columnLabel) throws SQLException { return null; }
    public byte[] getBytes(int columnIndex) throws SQLException { return null; }
    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException { return null; }
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException { return null; }
    public java.sql.Clob getClob(String columnLabel) throws SQLException { return null; }
    public java.sql.Clob getClob(int columnIndex) throws SQLException { return null; }
    public int getConcurrency() throws SQLException { return 0; }
    public String getCursorName() throws SQLException { return null; }
    public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException { return null; }
    public java.sql.Date getDate(String columnLabel) throws SQLException { return null; }
    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException { return null; }
    public java.sql.Date getDate(int columnIndex) throws SQLException { return null; }
    public double getDouble(String columnLabel) throws SQLException { return 0; }
    public double getDouble(int columnIndex) throws SQLException { return 0; }
    public int getFetchDirection() throws SQLException { return 0; }
    public int getFetchSize() throws SQLException { return 0; }
    public float getFloat(String columnLabel) throws SQLException { return 0; }
    public float getFloat(int columnIndex) throws SQLException { return 0; }
    public int getHoldability() throws SQLException { return 0; }
    public int getInt(String columnLabel) throws SQLException { return 0; }
    public int getInt(int columnIndex) throws SQLException { return 0; }
    public long getLong(String columnLabel) throws SQLException { return 0; }
    public long getLong(int columnIndex) throws SQLException { return 0; }
    public java.sql.ResultSetMetaData getMetaData() throws SQLException { return null; }
    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException { return null; }
    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException { return null; }
    public java.sql.NClob getNClob(String columnLabel) throws SQLException { return null; }
    public java.sql.NClob getNClob(int columnIndex) throws SQLException { return null; }
    public String getNString(String columnLabel) throws SQLException { return null; }
    public String getNString(int columnIndex) throws SQLException { return null; }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return null; }
    public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException { return null; }
    public Object getObject(String columnLabel) throws SQLException { return null; }
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return null; }
    public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException { return null; }
    public Object getObject(int columnIndex) throws SQLException { return null; }
    public java.sql.Ref getRef(String columnLabel) throws SQLException { return null; }
    public java.sql.Ref getRef(int columnIndex) throws SQLException { return null; }
    public java.sql.RowId getRowId(String columnLabel) throws SQLException { return null; }
    public java.sql.RowId getRowId(int columnIndex) throws SQLException { return null; }
    public int getRow() throws SQLException { return 0; }
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException { return null; }
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException { return null; }
    public short getShort(String columnLabel) throws SQLException { return 0; }
    public short getShort(int columnIndex) throws SQLException { return 0; }
    public java.sql.Statement getStatement() throws SQLException { return null; }
    public String getString(String columnLabel) throws SQLException { return null; }
    public String getString(int columnIndex) throws SQLException { return null; }
    public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException { return null; }
    public java.sql.Time getTime(String columnLabel) throws SQLException { return null; }
    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException { return null; }
    public java.sql.Time getTime(int columnIndex) throws SQLException { return null; }
    public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException { return null; }
    public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException { return null; }
    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException { return null; }
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException { return null; }
    public int getType() throws SQLException { return 0; }
    public java.net.URL getURL(String columnLabel) throws SQLException { return null; }
    public java.net.URL getURL(int columnIndex) throws SQLException { return null; }
    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException { return null; }
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException { return null; }
    public java.sql.SQLWarning getWarnings() throws SQLException { return null; }
    public void insertRow() throws SQLException { }
    public boolean isAfterLast() throws SQLException { return false; }
    public boolean isBeforeFirst() throws SQLException { return false; }
    public boolean isClosed() throws SQLException { return false; }
    public boolean isFirst() throws SQLException { return false; }
    public boolean isLast() throws SQLException { return false; }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }
    public boolean last() throws SQLException { return false; }
    public void moveToCurrentRow() throws SQLException { }
    public void moveToInsertRow() throws SQLException { }
    public boolean next() throws SQLException { return false; }
    public boolean previous() throws SQLException { return false; }
    public void refreshRow() throws SQLException { }
    public boolean relative(int rows) throws SQLException { return false; }
    public boolean rowDeleted() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowUpdated() throws SQLException { return false; }
    public void setFetchDirection(int direction) throws SQLException { }
    public void setFetchSize(int rows) throws SQLException { }
    public <T> T unwrap(Class<T> iface) throws SQLException { return null; }
    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException { }
    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException { }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException { }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException { }
    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException { }
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException { }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException { }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException { }
    public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length) throws SQLException { }
    public void updateBlob(String columnLabel, java.io.InputStream inputStream) throws SQLException { }
    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException { }
    public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws SQLException { }
    public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws SQLException { }
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException { }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { }
    public void updateByte(String columnLabel, byte x) throws SQLException { }
    public void updateByte(int columnIndex, byte x) throws SQLException { }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException { }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException { }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { }
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { }
    public void updateClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { }
    public void updateClob(String columnLabel, java.io.Reader reader) throws SQLException { }
    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException { }
    public void updateClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { }
    public void updateClob(int columnIndex, java.io.Reader reader) throws SQLException { }
    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException { }
    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException { }
    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException { }
    public void updateDouble(String columnLabel, double x) throws SQLException { }
    public void updateDouble(int columnIndex, double x) throws SQLException { }
    public void updateFloat(String columnLabel, float x) throws SQLException { }
    public void updateFloat(int columnIndex, float x) throws SQLException { }
    public void updateInt(String columnLabel, int x) throws SQLException { }
    public void updateInt(int columnIndex, int x) throws SQLException { }
    public void updateLong(String columnLabel, long x) throws SQLException { }
    public void updateLong(int columnIndex, long x) throws SQLException { }
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { }
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { }
    public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { }
    public void updateNClob(String columnLabel, java.io.Reader reader) throws SQLException { }
    public void updateNClob(String columnLabel, java.sql.NClob nClob) throws SQLException { }
    public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { }
    public void updateNClob(int columnIndex, java.io.Reader reader) throws SQLException { }
    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws SQLException { }
    public void updateNString(String columnLabel, String nString) throws SQLException { }
    public void updateNString(int columnIndex, String nString) throws SQLException { }
    public void updateNull(String columnLabel) throws SQLException { }
    public void updateNull(int columnIndex) throws SQLException { }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { }
    public void updateObject(String columnLabel, Object x) throws SQLException { }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { }
    public void updateObject(int columnIndex, Object x) throws SQLException { }
    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException { }
    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException { }
    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException { }
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException { }
    public void updateRow() throws SQLException { }
    public void updateSQLXML(String columnLabel, java.sql.SQLXML xmlObject) throws SQLException { }
    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws SQLException { }
    public void updateShort(String columnLabel, short x) throws SQLException { }
    public void updateShort(int columnIndex, short x) throws SQLException { }
    public void updateString(String columnLabel, String x) throws SQLException { }
    public void updateString(int columnIndex, String x) throws SQLException { }
    public void updateTime(String columnLabel, java.sql.Time x) throws SQLException { }
    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException { }
    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException { }
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException { }
    public boolean wasNull() throws SQLException { return false; }
}
