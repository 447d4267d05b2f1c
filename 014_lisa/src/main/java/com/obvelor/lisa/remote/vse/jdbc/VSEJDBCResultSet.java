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
    public Object getObject(int a0) throws SQLException { return cell(a0); }
    public Object getObject(String a0) throws SQLException { return cell(a0); }
    public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { return cell(a0); }
    public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { return cell(a0); }
    public <T> T getObject(int a0, Class<T> a1) throws SQLException { return (T) convert(cell(a0), a1, "getObject"); }
    public <T> T getObject(String a0, Class<T> a1) throws SQLException { return (T) convert(cell(a0), a1, "getObject"); }
    public <T> T unwrap(Class<T> a0) throws SQLException { if (a0.isInstance(this)) return (T) this; throw new SQLException("Not a wrapper for " + a0); }
    public boolean isWrapperFor(Class<?> a0) throws SQLException { return a0.isInstance(this); }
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
    public java.sql.Array getArray(String a0) throws SQLException { return (java.sql.Array) convert(cell(a0), java.sql.Array.class, "getArray"); }
    public java.sql.Array getArray(int a0) throws SQLException { return (java.sql.Array) convert(cell(a0), java.sql.Array.class, "getArray"); }
    public java.io.InputStream getAsciiStream(String a0) throws SQLException { return (java.io.InputStream) convert(cell(a0), java.io.InputStream.class, "getAsciiStream"); }
    public java.io.InputStream getAsciiStream(int a0) throws SQLException { return (java.io.InputStream) convert(cell(a0), java.io.InputStream.class, "getAsciiStream"); }
    public java.math.BigDecimal getBigDecimal(String a0, int a1) throws SQLException { return (java.math.BigDecimal) convert(cell(a0), java.math.BigDecimal.class, "getBigDecimal"); }
    public java.math.BigDecimal getBigDecimal(String a0) throws SQLException { return (java.math.BigDecimal) convert(cell(a0), java.math.BigDecimal.class, "getBigDecimal"); }
    public java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException { return (java.math.BigDecimal) convert(cell(a0), java.math.BigDecimal.class, "getBigDecimal"); }
    public java.math.BigDecimal getBigDecimal(int a0) throws SQLException { return (java.math.BigDecimal) convert(cell(a0), java.math.BigDecimal.class, "getBigDecimal"); }
    public java.io.InputStream getBinaryStream(String a0) throws SQLException { return (java.io.InputStream) convert(cell(a0), java.io.InputStream.class, "getBinaryStream"); }
    public java.io.InputStream getBinaryStream(int a0) throws SQLException { return (java.io.InputStream) convert(cell(a0), java.io.InputStream.class, "getBinaryStream"); }
    public java.sql.Blob getBlob(String a0) throws SQLException { return (java.sql.Blob) convert(cell(a0), java.sql.Blob.class, "getBlob"); }
    public java.sql.Blob getBlob(int a0) throws SQLException { return (java.sql.Blob) convert(cell(a0), java.sql.Blob.class, "getBlob"); }
    public boolean getBoolean(String a0) throws SQLException { return ((Boolean) convert(cell(a0), boolean.class, "getBoolean")).booleanValue(); }
    public boolean getBoolean(int a0) throws SQLException { return ((Boolean) convert(cell(a0), boolean.class, "getBoolean")).booleanValue(); }
    public byte getByte(String a0) throws SQLException { return ((Byte) convert(cell(a0), byte.class, "getByte")).byteValue(); }
    public byte getByte(int a0) throws SQLException { return ((Byte) convert(cell(a0), byte.class, "getByte")).byteValue(); }
    public byte[] getBytes(String a0) throws SQLException { return (byte[]) convert(cell(a0), byte[].class, "getBytes"); }
    public byte[] getBytes(int a0) throws SQLException { return (byte[]) convert(cell(a0), byte[].class, "getBytes"); }
    public java.io.Reader getCharacterStream(String a0) throws SQLException { return (java.io.Reader) convert(cell(a0), java.io.Reader.class, "getCharacterStream"); }
    public java.io.Reader getCharacterStream(int a0) throws SQLException { return (java.io.Reader) convert(cell(a0), java.io.Reader.class, "getCharacterStream"); }
    public java.sql.Clob getClob(String a0) throws SQLException { return (java.sql.Clob) convert(cell(a0), java.sql.Clob.class, "getClob"); }
    public java.sql.Clob getClob(int a0) throws SQLException { return (java.sql.Clob) convert(cell(a0), java.sql.Clob.class, "getClob"); }
    public java.sql.Date getDate(String a0, java.util.Calendar a1) throws SQLException { return (java.sql.Date) convert(cell(a0), java.sql.Date.class, "getDate"); }
    public java.sql.Date getDate(String a0) throws SQLException { return (java.sql.Date) convert(cell(a0), java.sql.Date.class, "getDate"); }
    public java.sql.Date getDate(int a0, java.util.Calendar a1) throws SQLException { return (java.sql.Date) convert(cell(a0), java.sql.Date.class, "getDate"); }
    public java.sql.Date getDate(int a0) throws SQLException { return (java.sql.Date) convert(cell(a0), java.sql.Date.class, "getDate"); }
    public double getDouble(String a0) throws SQLException { return ((Double) convert(cell(a0), double.class, "getDouble")).doubleValue(); }
    public double getDouble(int a0) throws SQLException { return ((Double) convert(cell(a0), double.class, "getDouble")).doubleValue(); }
    public float getFloat(String a0) throws SQLException { return ((Float) convert(cell(a0), float.class, "getFloat")).floatValue(); }
    public float getFloat(int a0) throws SQLException { return ((Float) convert(cell(a0), float.class, "getFloat")).floatValue(); }
    public int getInt(String a0) throws SQLException { return ((Integer) convert(cell(a0), int.class, "getInt")).intValue(); }
    public int getInt(int a0) throws SQLException { return ((Integer) convert(cell(a0), int.class, "getInt")).intValue(); }
    public long getLong(String a0) throws SQLException { return ((Long) convert(cell(a0), long.class, "getLong")).longValue(); }
    public long getLong(int a0) throws SQLException { return ((Long) convert(cell(a0), long.class, "getLong")).longValue(); }
    public java.io.Reader getNCharacterStream(String a0) throws SQLException { return (java.io.Reader) convert(cell(a0), java.io.Reader.class, "getNCharacterStream"); }
    public java.io.Reader getNCharacterStream(int a0) throws SQLException { return (java.io.Reader) convert(cell(a0), java.io.Reader.class, "getNCharacterStream"); }
    public java.sql.NClob getNClob(String a0) throws SQLException { return (java.sql.NClob) convert(cell(a0), java.sql.NClob.class, "getNClob"); }
    public java.sql.NClob getNClob(int a0) throws SQLException { return (java.sql.NClob) convert(cell(a0), java.sql.NClob.class, "getNClob"); }
    public String getNString(String a0) throws SQLException { return (String) convert(cell(a0), String.class, "getNString"); }
    public String getNString(int a0) throws SQLException { return (String) convert(cell(a0), String.class, "getNString"); }
    public java.sql.Ref getRef(String a0) throws SQLException { return (java.sql.Ref) convert(cell(a0), java.sql.Ref.class, "getRef"); }
    public java.sql.Ref getRef(int a0) throws SQLException { return (java.sql.Ref) convert(cell(a0), java.sql.Ref.class, "getRef"); }
    public java.sql.RowId getRowId(String a0) throws SQLException { return (java.sql.RowId) convert(cell(a0), java.sql.RowId.class, "getRowId"); }
    public java.sql.RowId getRowId(int a0) throws SQLException { return (java.sql.RowId) convert(cell(a0), java.sql.RowId.class, "getRowId"); }
    public java.sql.SQLXML getSQLXML(String a0) throws SQLException { return (java.sql.SQLXML) convert(cell(a0), java.sql.SQLXML.class, "getSQLXML"); }
    public java.sql.SQLXML getSQLXML(int a0) throws SQLException { return (java.sql.SQLXML) convert(cell(a0), java.sql.SQLXML.class, "getSQLXML"); }
    public short getShort(String a0) throws SQLException { return ((Short) convert(cell(a0), short.class, "getShort")).shortValue(); }
    public short getShort(int a0) throws SQLException { return ((Short) convert(cell(a0), short.class, "getShort")).shortValue(); }
    public String getString(String a0) throws SQLException { return (String) convert(cell(a0), String.class, "getString"); }
    public String getString(int a0) throws SQLException { return (String) convert(cell(a0), String.class, "getString"); }
    public java.sql.Time getTime(String a0, java.util.Calendar a1) throws SQLException { return (java.sql.Time) convert(cell(a0), java.sql.Time.class, "getTime"); }
    public java.sql.Time getTime(String a0) throws SQLException { return (java.sql.Time) convert(cell(a0), java.sql.Time.class, "getTime"); }
    public java.sql.Time getTime(int a0, java.util.Calendar a1) throws SQLException { return (java.sql.Time) convert(cell(a0), java.sql.Time.class, "getTime"); }
    public java.sql.Time getTime(int a0) throws SQLException { return (java.sql.Time) convert(cell(a0), java.sql.Time.class, "getTime"); }
    public java.sql.Timestamp getTimestamp(String a0, java.util.Calendar a1) throws SQLException { return (java.sql.Timestamp) convert(cell(a0), java.sql.Timestamp.class, "getTimestamp"); }
    public java.sql.Timestamp getTimestamp(String a0) throws SQLException { return (java.sql.Timestamp) convert(cell(a0), java.sql.Timestamp.class, "getTimestamp"); }
    public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException { return (java.sql.Timestamp) convert(cell(a0), java.sql.Timestamp.class, "getTimestamp"); }
    public java.sql.Timestamp getTimestamp(int a0) throws SQLException { return (java.sql.Timestamp) convert(cell(a0), java.sql.Timestamp.class, "getTimestamp"); }
    public java.net.URL getURL(String a0) throws SQLException { return (java.net.URL) convert(cell(a0), java.net.URL.class, "getURL"); }
    public java.net.URL getURL(int a0) throws SQLException { return (java.net.URL) convert(cell(a0), java.net.URL.class, "getURL"); }
    public java.io.InputStream getUnicodeStream(String a0) throws SQLException { return (java.io.InputStream) convert(cell(a0), java.io.InputStream.class, "getUnicodeStream"); }
    public java.io.InputStream getUnicodeStream(int a0) throws SQLException { return (java.io.InputStream) convert(cell(a0), java.io.InputStream.class, "getUnicodeStream"); }
    public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException("insertRow"); }
    public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException("moveToCurrentRow"); }
    public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException("moveToInsertRow"); }
    public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException("refreshRow"); }
    public boolean rowDeleted() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowUpdated() throws SQLException { return false; }
    public void setFetchDirection(int a0) throws SQLException { }
    public void setFetchSize(int a0) throws SQLException { }
    public void updateArray(String a0, java.sql.Array a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
    public void updateArray(int a0, java.sql.Array a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
    public void updateAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(String a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(int a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBigDecimal"); }
    public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBigDecimal"); }
    public void updateBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(String a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(int a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBlob(String a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(String a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(String a0, java.sql.Blob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int a0, java.sql.Blob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBoolean(String a0, boolean a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBoolean"); }
    public void updateBoolean(int a0, boolean a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBoolean"); }
    public void updateByte(String a0, byte a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateByte"); }
    public void updateByte(int a0, byte a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateByte"); }
    public void updateBytes(String a0, byte[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBytes"); }
    public void updateBytes(int a0, byte[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBytes"); }
    public void updateCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(String a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(String a0, java.sql.Clob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(int a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(int a0, java.sql.Clob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateDate(String a0, java.sql.Date a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateDate"); }
    public void updateDate(int a0, java.sql.Date a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateDate"); }
    public void updateDouble(String a0, double a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateDouble"); }
    public void updateDouble(int a0, double a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateDouble"); }
    public void updateFloat(String a0, float a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateFloat"); }
    public void updateFloat(int a0, float a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateFloat"); }
    public void updateInt(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateInt"); }
    public void updateInt(int a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateInt"); }
    public void updateLong(String a0, long a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateLong"); }
    public void updateLong(int a0, long a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateLong"); }
    public void updateNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(String a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(String a0, java.sql.NClob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(int a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(int a0, java.sql.NClob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNString"); }
    public void updateNString(int a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNString"); }
    public void updateNull(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("updateNull"); }
    public void updateNull(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("updateNull"); }
    public void updateObject(String a0, Object a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    public void updateObject(String a0, Object a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    public void updateObject(int a0, Object a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    public void updateObject(int a0, Object a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    public void updateRef(String a0, java.sql.Ref a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateRef"); }
    public void updateRef(int a0, java.sql.Ref a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateRef"); }
    public void updateRowId(String a0, java.sql.RowId a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateRowId"); }
    public void updateRowId(int a0, java.sql.RowId a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateRowId"); }
    public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException("updateRow"); }
    public void updateSQLXML(String a0, java.sql.SQLXML a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateSQLXML"); }
    public void updateSQLXML(int a0, java.sql.SQLXML a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateSQLXML"); }
    public void updateShort(String a0, short a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateShort"); }
    public void updateShort(int a0, short a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateShort"); }
    public void updateString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateString"); }
    public void updateString(int a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateString"); }
    public void updateTime(String a0, java.sql.Time a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateTime"); }
    public void updateTime(int a0, java.sql.Time a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateTime"); }
    public void updateTimestamp(String a0, java.sql.Timestamp a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateTimestamp"); }
    public void updateTimestamp(int a0, java.sql.Timestamp a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateTimestamp"); }
}
