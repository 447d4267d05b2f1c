package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.lisa.remote.transactions.trackers.DataSet;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A generated (recorded or synthetic) result set: named columns and rows of cells. Rows are lists
 * with one cell per column; getters convert the cell to the type they return. Read only.
 */
public class VSEJDBCResultSet implements java.sql.ResultSet, Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap m_columns = new LinkedHashMap(); // name -> Integer (1-based index)
    private ArrayList m_rows = new ArrayList(); // List<List>
    private transient int m_row;
    private transient boolean m_wasNull;
    private transient boolean m_closed;

    public VSEJDBCResultSet() {
    }

    public VSEJDBCResultSet(String columns[], Object source[][]) {
        for (int i = 0; i < columns.length; i++) {
            addColumn(columns[i]);
        }
        for (int i = 0; i < source.length; i++) {
            List row = new ArrayList();
            for (int j = 0; j < source[i].length; j++) {
                row.add(source[i][j]);
            }
            m_rows.add(row);
        }
    }

    /** The columns: name to 1-based index, in column order. */
    public Map columns() {
        return m_columns;
    }

    /** The rows, each a List of cells. */
    public List rows() {
        return m_rows;
    }

    public void addColumn(String name) {
        if (!m_columns.containsKey(name)) {
            m_columns.put(name, new Integer(m_columns.size() + 1));
        }
    }

    /** Adds a column known only by its index. */
    public void addColumn() {
        addColumn(String.valueOf(m_columns.size() + 1));
    }

    public Object clone() throws CloneNotSupportedException {
        VSEJDBCResultSet clone = (VSEJDBCResultSet) super.clone();
        clone.m_columns = new LinkedHashMap(m_columns);
        clone.m_rows = new ArrayList();
        for (Iterator i = m_rows.iterator(); i.hasNext();) {
            clone.m_rows.add(new ArrayList((List) i.next()));
        }
        clone.m_row = 0;
        return clone;
    }

    private Object cell(int column) throws SQLException {
        if (m_row < 1 || m_row > m_rows.size()) {
            throw new SQLException("No current row");
        }
        List row = (List) m_rows.get(m_row - 1);
        if (column < 1 || column > row.size()) {
            throw new SQLException("Invalid column index: " + column);
        }
        Object cell = row.get(column - 1);
        m_wasNull = cell == null;
        return cell;
    }

    private Object cell(String column) throws SQLException {
        return cell(findColumn(column));
    }

    private Object convert(Object cell, Class type, String method) throws SQLException {
        Object value = ConversionHelper.convert(null, cell, type, method);
        if (value != null && !type.isPrimitive() && !type.isInstance(value)) {
            throw new SQLException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
        }
        return value;
    }

    private boolean onRow() {
        return m_row >= 1 && m_row <= m_rows.size();
    }

    public int findColumn(String column) throws SQLException {
        for (Iterator i = m_columns.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (String.valueOf(e.getKey()).equalsIgnoreCase(column)) {
                return ((Integer) e.getValue()).intValue();
            }
        }
        throw new SQLException("Column not found: " + column);
    }

    public boolean next() throws SQLException { return relative(1); }
    public boolean previous() throws SQLException { return relative(-1); }
    public boolean first() throws SQLException { return absolute(1); }
    public boolean last() throws SQLException { return absolute(-1); }
    public void beforeFirst() throws SQLException { m_row = 0; }
    public void afterLast() throws SQLException { m_row = m_rows.size() + 1; }
    public boolean absolute(int row) throws SQLException {
        m_row = row >= 0 ? Math.min(row, m_rows.size() + 1) : Math.max(m_rows.size() + 1 + row, 0);
        return onRow();
    }
    public boolean relative(int rows) throws SQLException {
        m_row = (int) Math.max(0, Math.min((long) m_row + rows, m_rows.size() + 1));
        return onRow();
    }
    public int getRow() throws SQLException { return onRow() ? m_row : 0; }
    public boolean isBeforeFirst() throws SQLException { return !m_rows.isEmpty() && m_row == 0; }
    public boolean isFirst() throws SQLException { return !m_rows.isEmpty() && m_row == 1; }
    public boolean isLast() throws SQLException { return !m_rows.isEmpty() && m_row == m_rows.size(); }
    public boolean isAfterLast() throws SQLException { return !m_rows.isEmpty() && m_row == m_rows.size() + 1; }
    public boolean wasNull() throws SQLException { return m_wasNull; }
    public void close() throws SQLException { m_closed = true; }
    public boolean isClosed() throws SQLException { return m_closed; }
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        List rows = new ArrayList();
        for (Iterator i = m_rows.iterator(); i.hasNext();) {
            rows.add(((List) i.next()).toArray());
        }
        return new DataSet((String[]) m_columns.keySet().toArray(new String[m_columns.size()]), rows).getMetaData();
    }
    public Object getObject(int columnIndex) throws SQLException { return cell(columnIndex); }
    public Object getObject(String columnLabel) throws SQLException { return cell(columnLabel); }
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { return cell(columnIndex); }
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return cell(columnLabel); }
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return (T) convert(cell(columnIndex), type, "getObject"); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return (T) convert(cell(columnLabel), type, "getObject"); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return (T) this; throw new SQLException("Not a wrapper for " + iface); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    public int getType() throws SQLException { return TYPE_SCROLL_INSENSITIVE; }
    public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
    public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
    public int getFetchSize() throws SQLException { return 0; }
    public int getHoldability() throws SQLException { return HOLD_CURSORS_OVER_COMMIT; }
    public java.sql.Statement getStatement() throws SQLException { return null; }
    public java.sql.SQLWarning getWarnings() throws SQLException { return null; }
    public String getCursorName() throws SQLException { return "vse-" + Integer.toHexString(System.identityHashCode(this)); }
    public void cancelRowUpdates() throws SQLException { }
    public void clearWarnings() throws SQLException { }
    public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException("deleteRow"); }
    public java.sql.Array getArray(String columnLabel) throws SQLException { return (java.sql.Array) convert(cell(columnLabel), java.sql.Array.class, "getArray"); }
    public java.sql.Array getArray(int columnIndex) throws SQLException { return (java.sql.Array) convert(cell(columnIndex), java.sql.Array.class, "getArray"); }
    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException { return (java.io.InputStream) convert(cell(columnLabel), java.io.InputStream.class, "getAsciiStream"); }
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException { return (java.io.InputStream) convert(cell(columnIndex), java.io.InputStream.class, "getAsciiStream"); }
    public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return (java.math.BigDecimal) convert(cell(columnLabel), java.math.BigDecimal.class, "getBigDecimal"); }
    public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException { return (java.math.BigDecimal) convert(cell(columnLabel), java.math.BigDecimal.class, "getBigDecimal"); }
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return (java.math.BigDecimal) convert(cell(columnIndex), java.math.BigDecimal.class, "getBigDecimal"); }
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException { return (java.math.BigDecimal) convert(cell(columnIndex), java.math.BigDecimal.class, "getBigDecimal"); }
    public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException { return (java.io.InputStream) convert(cell(columnLabel), java.io.InputStream.class, "getBinaryStream"); }
    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException { return (java.io.InputStream) convert(cell(columnIndex), java.io.InputStream.class, "getBinaryStream"); }
    public java.sql.Blob getBlob(String columnLabel) throws SQLException { return (java.sql.Blob) convert(cell(columnLabel), java.sql.Blob.class, "getBlob"); }
    public java.sql.Blob getBlob(int columnIndex) throws SQLException { return (java.sql.Blob) convert(cell(columnIndex), java.sql.Blob.class, "getBlob"); }
    public boolean getBoolean(String columnLabel) throws SQLException { return ((Boolean) convert(cell(columnLabel), boolean.class, "getBoolean")).booleanValue(); }
    public boolean getBoolean(int columnIndex) throws SQLException { return ((Boolean) convert(cell(columnIndex), boolean.class, "getBoolean")).booleanValue(); }
    public byte getByte(String columnLabel) throws SQLException { return ((Byte) convert(cell(columnLabel), byte.class, "getByte")).byteValue(); }
    public byte getByte(int columnIndex) throws SQLException { return ((Byte) convert(cell(columnIndex), byte.class, "getByte")).byteValue(); }
    public byte[] getBytes(String columnLabel) throws SQLException { return (byte[]) convert(cell(columnLabel), byte[].class, "getBytes"); }
    public byte[] getBytes(int columnIndex) throws SQLException { return (byte[]) convert(cell(columnIndex), byte[].class, "getBytes"); }
    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException { return (java.io.Reader) convert(cell(columnLabel), java.io.Reader.class, "getCharacterStream"); }
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException { return (java.io.Reader) convert(cell(columnIndex), java.io.Reader.class, "getCharacterStream"); }
    public java.sql.Clob getClob(String columnLabel) throws SQLException { return (java.sql.Clob) convert(cell(columnLabel), java.sql.Clob.class, "getClob"); }
    public java.sql.Clob getClob(int columnIndex) throws SQLException { return (java.sql.Clob) convert(cell(columnIndex), java.sql.Clob.class, "getClob"); }
    public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException { return (java.sql.Date) convert(cell(columnLabel), java.sql.Date.class, "getDate"); }
    public java.sql.Date getDate(String columnLabel) throws SQLException { return (java.sql.Date) convert(cell(columnLabel), java.sql.Date.class, "getDate"); }
    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException { return (java.sql.Date) convert(cell(columnIndex), java.sql.Date.class, "getDate"); }
    public java.sql.Date getDate(int columnIndex) throws SQLException { return (java.sql.Date) convert(cell(columnIndex), java.sql.Date.class, "getDate"); }
    public double getDouble(String columnLabel) throws SQLException { return ((Double) convert(cell(columnLabel), double.class, "getDouble")).doubleValue(); }
    public double getDouble(int columnIndex) throws SQLException { return ((Double) convert(cell(columnIndex), double.class, "getDouble")).doubleValue(); }
    public float getFloat(String columnLabel) throws SQLException { return ((Float) convert(cell(columnLabel), float.class, "getFloat")).floatValue(); }
    public float getFloat(int columnIndex) throws SQLException { return ((Float) convert(cell(columnIndex), float.class, "getFloat")).floatValue(); }
    public int getInt(String columnLabel) throws SQLException { return ((Integer) convert(cell(columnLabel), int.class, "getInt")).intValue(); }
    public int getInt(int columnIndex) throws SQLException { return ((Integer) convert(cell(columnIndex), int.class, "getInt")).intValue(); }
    public long getLong(String columnLabel) throws SQLException { return ((Long) convert(cell(columnLabel), long.class, "getLong")).longValue(); }
    public long getLong(int columnIndex) throws SQLException { return ((Long) convert(cell(columnIndex), long.class, "getLong")).longValue(); }
    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException { return (java.io.Reader) convert(cell(columnLabel), java.io.Reader.class, "getNCharacterStream"); }
    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException { return (java.io.Reader) convert(cell(columnIndex), java.io.Reader.class, "getNCharacterStream"); }
    public java.sql.NClob getNClob(String columnLabel) throws SQLException { return (java.sql.NClob) convert(cell(columnLabel), java.sql.NClob.class, "getNClob"); }
    public java.sql.NClob getNClob(int columnIndex) throws SQLException { return (java.sql.NClob) convert(cell(columnIndex), java.sql.NClob.class, "getNClob"); }
    public String getNString(String columnLabel) throws SQLException { return (String) convert(cell(columnLabel), String.class, "getNString"); }
    public String getNString(int columnIndex) throws SQLException { return (String) convert(cell(columnIndex), String.class, "getNString"); }
    public java.sql.Ref getRef(String columnLabel) throws SQLException { return (java.sql.Ref) convert(cell(columnLabel), java.sql.Ref.class, "getRef"); }
    public java.sql.Ref getRef(int columnIndex) throws SQLException { return (java.sql.Ref) convert(cell(columnIndex), java.sql.Ref.class, "getRef"); }
    public java.sql.RowId getRowId(String columnLabel) throws SQLException { return (java.sql.RowId) convert(cell(columnLabel), java.sql.RowId.class, "getRowId"); }
    public java.sql.RowId getRowId(int columnIndex) throws SQLException { return (java.sql.RowId) convert(cell(columnIndex), java.sql.RowId.class, "getRowId"); }
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException { return (java.sql.SQLXML) convert(cell(columnLabel), java.sql.SQLXML.class, "getSQLXML"); }
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException { return (java.sql.SQLXML) convert(cell(columnIndex), java.sql.SQLXML.class, "getSQLXML"); }
    public short getShort(String columnLabel) throws SQLException { return ((Short) convert(cell(columnLabel), short.class, "getShort")).shortValue(); }
    public short getShort(int columnIndex) throws SQLException { return ((Short) convert(cell(columnIndex), short.class, "getShort")).shortValue(); }
    public String getString(String columnLabel) throws SQLException { return (String) convert(cell(columnLabel), String.class, "getString"); }
    public String getString(int columnIndex) throws SQLException { return (String) convert(cell(columnIndex), String.class, "getString"); }
    public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException { return (java.sql.Time) convert(cell(columnLabel), java.sql.Time.class, "getTime"); }
    public java.sql.Time getTime(String columnLabel) throws SQLException { return (java.sql.Time) convert(cell(columnLabel), java.sql.Time.class, "getTime"); }
    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException { return (java.sql.Time) convert(cell(columnIndex), java.sql.Time.class, "getTime"); }
    public java.sql.Time getTime(int columnIndex) throws SQLException { return (java.sql.Time) convert(cell(columnIndex), java.sql.Time.class, "getTime"); }
    public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException { return (java.sql.Timestamp) convert(cell(columnLabel), java.sql.Timestamp.class, "getTimestamp"); }
    public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException { return (java.sql.Timestamp) convert(cell(columnLabel), java.sql.Timestamp.class, "getTimestamp"); }
    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException { return (java.sql.Timestamp) convert(cell(columnIndex), java.sql.Timestamp.class, "getTimestamp"); }
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException { return (java.sql.Timestamp) convert(cell(columnIndex), java.sql.Timestamp.class, "getTimestamp"); }
    public java.net.URL getURL(String columnLabel) throws SQLException { return (java.net.URL) convert(cell(columnLabel), java.net.URL.class, "getURL"); }
    public java.net.URL getURL(int columnIndex) throws SQLException { return (java.net.URL) convert(cell(columnIndex), java.net.URL.class, "getURL"); }
    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException { return (java.io.InputStream) convert(cell(columnLabel), java.io.InputStream.class, "getUnicodeStream"); }
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException { return (java.io.InputStream) convert(cell(columnIndex), java.io.InputStream.class, "getUnicodeStream"); }
    public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException("insertRow"); }
    public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException("moveToCurrentRow"); }
    public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException("moveToInsertRow"); }
    public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException("refreshRow"); }
    public boolean rowDeleted() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowUpdated() throws SQLException { return false; }
    public void setFetchDirection(int direction) throws SQLException { }
    public void setFetchSize(int rows) throws SQLException { }
    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBigDecimal"); }
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBigDecimal"); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(String columnLabel, java.io.InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBoolean"); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBoolean"); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw new SQLFeatureNotSupportedException("updateByte"); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw new SQLFeatureNotSupportedException("updateByte"); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBytes"); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBytes"); }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(String columnLabel, java.io.Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(int columnIndex, java.io.Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException { throw new SQLFeatureNotSupportedException("updateDate"); }
    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException { throw new SQLFeatureNotSupportedException("updateDate"); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw new SQLFeatureNotSupportedException("updateDouble"); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw new SQLFeatureNotSupportedException("updateDouble"); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw new SQLFeatureNotSupportedException("updateFloat"); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw new SQLFeatureNotSupportedException("updateFloat"); }
    public void updateInt(String columnLabel, int x) throws SQLException { throw new SQLFeatureNotSupportedException("updateInt"); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw new SQLFeatureNotSupportedException("updateInt"); }
    public void updateLong(String columnLabel, long x) throws SQLException { throw new SQLFeatureNotSupportedException("updateLong"); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw new SQLFeatureNotSupportedException("updateLong"); }
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(String columnLabel, java.io.Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(String columnLabel, java.sql.NClob nClob) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(int columnIndex, java.io.Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNString(String columnLabel, String nString) throws SQLException { throw new SQLFeatureNotSupportedException("updateNString"); }
    public void updateNString(int columnIndex, String nString) throws SQLException { throw new SQLFeatureNotSupportedException("updateNString"); }
    public void updateNull(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException("updateNull"); }
    public void updateNull(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException("updateNull"); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    public void updateObject(String columnLabel, Object x) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRef"); }
    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRef"); }
    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRowId"); }
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRowId"); }
    public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException("updateRow"); }
    public void updateSQLXML(String columnLabel, java.sql.SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException("updateSQLXML"); }
    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException("updateSQLXML"); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw new SQLFeatureNotSupportedException("updateShort"); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw new SQLFeatureNotSupportedException("updateShort"); }
    public void updateString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException("updateString"); }
    public void updateString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException("updateString"); }
    public void updateTime(String columnLabel, java.sql.Time x) throws SQLException { throw new SQLFeatureNotSupportedException("updateTime"); }
    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException { throw new SQLFeatureNotSupportedException("updateTime"); }
    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException("updateTimestamp"); }
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException("updateTimestamp"); }
}
