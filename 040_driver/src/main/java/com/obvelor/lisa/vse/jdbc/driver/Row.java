package com.obvelor.lisa.vse.jdbc.driver;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* A single row of a simulated result set.
*/

public final class Row implements Cloneable {
    /**
     * Class of a byte array, used in SQL_TYPE_CLASSES for the binary types, since a byte[] class
     * cannot be written as a plain class literal in that list.
     */
    private static final Class BYTE_ARRAY = new byte[0].getClass();

    /**
     * Java SQL type codes as defined in java.sql.Types. Correlates with the
     * type names array and the type classes array.
     */
    private static final int[] SQL_TYPE_CODES = {Types.ARRAY,
        Types.BIGINT,
        Types.BINARY,
            Types.BIT,
        Types.BLOB,
        Types.BOOLEAN,
        Types.CHAR,
        Types.CLOB,
        Types.DATALINK,
        Types.DATE,
        Types.DECIMAL,
        Types.DISTINCT,
        Types.DOUBLE,
        Types.FLOAT,
        Types.INTEGER,
        Types.JAVA_OBJECT,
        Types.LONGVARBINARY,
        Types.LONGVARCHAR,
        Types.NULL,
        Types.NUMERIC,
        Types.OTHER,
        Types.REAL,
        Types.REF,
        Types.SMALLINT,
        Types.STRUCT,
        Types.TIME,
        Types.TIMESTAMP,
        Types.TINYINT,
        Types.VARBINARY,
        Types.VARCHAR,
        Types.ROWID,
        Types.NCHAR, // JDBC4
        Types.NVARCHAR, // JDBC4
        Types.LONGNVARCHAR, // JDBC4
        Types.NCLOB, // JDBC4
        Types.SQLXML // JDBC4
        };

    /**
     * Names of corresponding JDBC types.
     */
    public static final String[] SQL_TYPE_NAMES = {"ARRAY", "BIGINT", "BINARY", "BIT", 
        "BLOB", "BOOLEAN", "CHAR", "CLOB", "DATALINK", "DATE", "DECIMAL",
        "DISTINCT", "DOUBLE", "FLOAT", "INTEGER", "JAVA_OBJECT",
        "LONGVARBINARY", "LONGVARCHAR", "NULL", "NUMERIC", "OTHER", "REAL", "REF",
        "SMALLINT", "STRUCT", "TIME", "TIMESTAMP", "TINYINT", "VARBINARY", "VARCHAR", "ROWID", "NCHAR", "NVARCHAR", "LONGNVARCHAR", "NCLOB", "SQLXML"};

    /**
     * Corresponding Java object types. Correlates with the type codes array
     * and type names array.
     */
    private static final Class[] SQL_TYPE_CLASSES = {Object.class, Long.class,
        BYTE_ARRAY, Boolean.class, BYTE_ARRAY, Boolean.class, String.class,
        String.class, Object.class, Date.class, BigDecimal.class, null,
        Double.class, Float.class, Integer.class, Object.class, BYTE_ARRAY,
        String.class, null, BigDecimal.class, Object.class, Float.class,
        Object.class, Short.class, Object.class, Time.class, Timestamp.class,
        Byte.class, BYTE_ARRAY, String.class, RowId.class, String.class, String.class, String.class, String.class, String.class};

    /** Current values of this row. */
    private Object[] values;

    /** Pending updates to this row, maps column Integer to value. */
    private transient Map pendingUpdates;

    /** <code>true</code> if this row was inserted after the reading began. Valid with scrollable result sets only. */
    private boolean inserted;

    /** <code>true</code> if this row was updated after the reading began. Valid with scrollable result sets only. */
    private boolean updated;

    /** <code>true</code> if this row was deleted after the reading began. Valid with scrollable result sets only. */
    private boolean deleted;

    /**
     * Constructor.
     */
    private Row() {
    }

    /**
     * Constructor.
     *
     * @param size New row size.
     */
    Row(int size) {
        this.values = new Object[size];
    }

    /**
     * Constructor.
     *
     * @param data Row values.
     */
    public Row(Object[] data) {
        this.values = data;
    }

    /**
     * Constructor. Creates a row from the current row of a result
     * set and normalizes data values to the getObject() types we
     * support.
     *
     * @param rs Result set.
     * @param resultSetMetaDataImpl Result set meta data.
     *
     * @throws SQLException On result set access error.
     */
    Row(java.sql.ResultSet rs,
        ResultSetMetaData resultSetMetaDataImpl) throws SQLException {
        // JDBC columns start at 1, so array slot i holds column i + 1.
        this(resultSetMetaDataImpl.getColumnCount());

        for (int i = 0; i < this.values.length; ++i) {
            this.values[i] = normalizeValue(rs, resultSetMetaDataImpl, i + 1);
        }

        // Insert/update/delete tracking is only valid with scrollable result
        // sets. It is asked via the standard JDBC API; if there is a
        // problem, the attribute is initialized to "false".
        try {
            // Each flag is asked for on its own, so a driver that rejects one call does not affect
            // the other two flags.
            this.inserted = rs.rowInserted();
        } catch (SQLException sqle) {
            this.inserted = false;
        }
        try {
            this.updated = rs.rowUpdated();
        } catch (SQLException sqle) {
            this.updated = false;
        }
        try {
            this.deleted = rs.rowDeleted();
        } catch (SQLException sqle) {
            this.deleted = false;
        }
    }

    /**
     * Retrieves the number of value elements in this row.
     */
    int getValueCount() {
        return this.values.length;
    }

    /**
     * Changes the length of the value array. The new size must be
     * greater.
     */
    void setValueCount(int n) {
        // A smaller or equal size is ignored without error. New trailing slots start as null.
        if (n > this.values.length) {
            Object[] tmp = new Object[n];
            System.arraycopy(this.values, 0, tmp, 0, this.values.length);
            this.values = tmp;
        }
    }

    /**
     * Retrieves a value from this row.
     *
     * @param i The column number index, starting from 1.
     */
    Object getValue(int i) throws SQLException {

        if (i < 1 || i > this.values.length) {
            throw new SQLException("Column number out of range: " + i);
        }
        // Keys are Integer column numbers starting at 1. commit() reads them back through
        // Number.intValue().
        Integer index = new Integer(i);
        // A pending update shadows the committed value until commit(). containsKey is used instead
        // of a null check from get(), so a pending null still overrides a non-null committed
        // value.
        if (this.pendingUpdates != null && this.pendingUpdates.containsKey(index)) {
            return this.pendingUpdates.get(index);
        } else {
            return this.values[i - 1];
        }
    }

    /**
     * Retrieves all values, directly.
     */
    public Object[] getAllValues() {
        // Returns the live array. Writes by the caller change the row directly and bypass the
        // pending updates.
        return this.values;
    }
    
    /**
     * Retrieves a copy of all values.
     */
    public Object[] getValuesCopy() {
        Object[] newValues = new Object[this.values.length];
        System.arraycopy(this.values, 0, newValues, 0, this.values.length);
        return newValues;
    }

    /**
     * Sets a pending new value for i-th column.
     * The value is finalized in the #commit() method
     *
     * @param i The column number index, starting from 1.
     * @param value Value. Allowed types are defined in the SQL_TYPE_CLASSES array.
     * @see #commit()
     */
    void setValue(int i, Object value) throws SQLException {

        if (i < 1 || i > this.values.length) {
            throw new SQLException("Column number out of range: " + i);
        }
        if (this.pendingUpdates == null) {
            this.pendingUpdates = new HashMap();
        }
        // Wrap foreign result sets in the simulator's own result set
        if ((value instanceof java.sql.ResultSet) && !(value instanceof ResultSet)) {
            value = new ResultSet((java.sql.ResultSet) value);
        }

        // Add value to pending updates
        this.pendingUpdates.put(new Integer(i), value);
    }

    /**
     * Applies all pending value updates and clears the pending updates.
     */
    void commit() {

        if (this.pendingUpdates != null) {
            for (Iterator iter = this.pendingUpdates.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                int i = ((Number) entry.getKey()).intValue();
                this.values[i - 1] = entry.getValue();
            }
        }
        clearPendingUpdates();
    }

    /**
     * Clears the row contents. Used when a row is deleted and is no
     * more valid. Assumes that the row's length won't be changed.
     */
    void clear() {

        Arrays.fill(this.values, null);
        clearPendingUpdates();
    }

    /**
     * Clears all pending updates.
     */
    void clearPendingUpdates() {
        this.pendingUpdates = null;
    }

    /**
     * Retrieves whether the current row has been inserted externally.
     * Valid only with scrollable result sets.
     */
    boolean wasExternallyInserted() {
        return this.inserted;
    }

    /**
     * Retrieves whether the current row has been updated externally.
     * Valid only with scrollable result sets.
     */
    boolean wasExternallyUpdated() {
        return this.updated;
    }

    /**
     * Retrieves whether the current row has been deleted externally.
     * Valid only with scrollable result sets.
     */
    boolean wasExternallyDeleted() {
        return this.deleted;
    }

    /**
     * Returns a copy of this row with its own value array.
     */
    @Override
    public Object clone() {
        Row row = null;
        try {
            row = (Row) super.clone();
            row.values = getValuesCopy();
        } catch (CloneNotSupportedException ce) {
            // should never happen: we do implement Cloneable
        }
        return row;
    }

    /**
     * Converts SQL data values to the types supported by getObject().
     *
     * @param rs . Result set.
     * @param resultSetMetaDataImpl Result set metadata.
     * @param i Column number index, starting from 1.
     *
     * @return Converted value object.
     */
    private static Object normalizeValue(java.sql.ResultSet rs,
        ResultSetMetaData resultSetMetaDataImpl, int i) throws SQLException {
        Object value = null;
        int type = resultSetMetaDataImpl.getColumnType(i);
        switch (type) {
        case Types.BIGINT:
            // The primitive getters return 0 or false for SQL NULL. wasNull() must be checked
            // right after the get, before any other column is read, to turn that back into null.
            value = rs.getLong(i);
            if (rs.wasNull()) {
                value = null;
            } else {
                value = new Long((Long) value);
            }
            break;

        case Types.BIT:
        case Types.BOOLEAN:
            value = rs.getBoolean(i);
            if (rs.wasNull()) {
                value = null;
            } else {
                // Stores the shared Boolean constants rather than whatever instance autoboxing
                // produced.
                value = (Boolean) value ? Boolean.TRUE : Boolean.FALSE;
            }
            break;

        case Types.BLOB:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            value = rs.getBytes(i);
            break;

        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.NCLOB:
            value = rs.getString(i);
            break;

        case Types.DATE:
            value = rs.getDate(i);
            // A driver may return its own subclass. It is replaced by a plain java.sql.Date with
            // the same milliseconds, so stored values have exactly the class listed for the type.
            if (value != null && !value.getClass().equals(Date.class)) {
                value = new Date(((Date) value).getTime());
            }
            break;

        case Types.TIME:
            value = rs.getTime(i);
            if (value != null && !value.getClass().equals(Time.class)) {
                value = new Time(((Time) value).getTime());
            }
            break;

        case Types.TIMESTAMP:
            value = rs.getTimestamp(i);
            // A driver subclass is rebuilt as a plain Timestamp. Its nanoseconds are copied over,
            // so sub-millisecond precision is kept.
            if (value != null && !value.getClass().equals(Timestamp.class)) {
                Timestamp ts = new Timestamp(((Timestamp) value).getTime());
                ts.setNanos(((Timestamp) value).getNanos());
                value = ts;
            }
            break;

        case Types.DECIMAL:
        case Types.NUMERIC:
            value = rs.getBigDecimal(i);
            break;

        case Types.FLOAT:
        case Types.REAL:
            value = rs.getFloat(i);
            if (rs.wasNull()) {
                value = null;
            } else {
                value = new Float((Float) value);
            }
            break;

        case Types.DOUBLE:
            value = rs.getDouble(i);
            if (rs.wasNull()) {
                value = null;
            } else {
                value = new Double((Double) value);
            }
            break;

        case Types.SMALLINT:
            value = rs.getShort(i);
            if (rs.wasNull()) {
                value = null;
            } else {
                value = new Short((Short) value);
            }
            break;

        case Types.INTEGER:
            value = rs.getInt(i);
            if (rs.wasNull()) {
                value = null;
            } else {
                value = new Integer((Integer) value);
            }
            break;

        case Types.TINYINT:
            value = rs.getByte(i);
            if (rs.wasNull()) {
                value = null;
            } else {
                value = new Byte((Byte) value);
            }
            break;

        case Types.ROWID:
            value = rs.getRowId(i);
            break;

        case Types.JAVA_OBJECT:
        case Types.ARRAY:
        case Types.STRUCT:
        case Types.REF:
        case Types.OTHER:
        case Types.DATALINK:
        case Types.SQLXML:
            // These types are known by name but cannot be held as simple values, so reading such a
            // column stops the whole row with an exception.
            throw new SQLException("Data type not supported for simulation: "
                + getNameForType(type));

        default:
            // Types with no case here reach this branch, including DISTINCT and NULL, whose names
            // exist in the table.
            throw new SQLException("Unknown SQL data type specified: "
                + getNameForType(type));
        }

        

        return value;
    }

    // -------------------------------------------------------------------------
    // Conversion utilities.
    // -------------------------------------------------------------------------

    /**
     * If <code>value</code> is <code>null</code>, returns <code>false</code>.
     * If <code>value</code> is an instance of <code>java.lang.Boolean</code>,
     * its boolean value is returned. If <code>value</code> is an instance of
     * <code>java.lang.Number</code>, <code>false</code> is returned if the
     * number value is zero. If <code>value</code> is an instance
     * of <code>java.lang.String</code>, only the value "true" (ignoring case),
     * results in <code>true</code>.
     * Otherwise a <code>SQLException</code> is thrown.
     */
    static boolean getBoolean(Object value) throws SQLException {

        if (value == null) {
            return false;
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else if (value instanceof Number) {
            // Any non-zero number is true, including NaN, because NaN != 0.0. 0.0 and -0.0 are
            // false.
            return ((Number) value).doubleValue() != 0.0;
        } else if (value instanceof String) {
            // Only "true" in any case is accepted. "1", "yes" and "TRUE " with a trailing space
            // all give false.
            return "true".equalsIgnoreCase(value.toString());
        } else {
            throw new SQLException("Cannot convert value to boolean.");
        }
    }

    /**
     * If <code>value</code> is <code>null</code>, returns 0.
     * If <code>value</code> is an instance of <code>java.lang.Number</code>,
     * its byte value is returned. If <code>value</code> is an instance of
     * <code>java.lang.String</code>, a <code>Byte.decode</code> is applied.
     * If <code>value</code> is an instance of <code>java.lang.Boolean</code>,
     * then 0 or 1 is returned, depending on whether the boolean value is
     * <code>true</code> or <code>false</code>.
     * Otherwise a <code>SQLException</code> is thrown.
     */
    static byte getByte(Object value) throws SQLException {

        if (value == null) {
            return (byte) 0;
        }
        if (value instanceof String) {
            try {
                // decode accepts hex and octal forms: "0x1F" and "#1F" give 31, and "010" gives 8.
                // An unparsable string stays a String and ends in the exception below.
                value = Byte.decode(value.toString().trim());
            } catch (NumberFormatException ne) {
            }
        }
        if (value instanceof Number) {
            // Narrowing truncates without a range check: 300 gives 44, and 3.9 gives 3.
            return ((Number) value).byteValue();
        } else if (value instanceof Boolean) {
            return (byte) (((Boolean) value).booleanValue() ? 0 : 1);
        } else {
            throw new SQLException("Cannot convert value to byte.");
        }
    }

    /**
     * If <code>value</code> is <code>null</code>, returns 0.
     * If <code>value</code> is an instance of <code>java.lang.Number</code>,
     * its short value is returned. If <code>value</code> is an instance of
     * <code>java.lang.String</code>, a <code>Short.decode</code> is applied.
     * If <code>value</code> is an instance of <code>java.lang.Boolean</code>,
     * then 0 or 1 is returned, depending on whether the boolean value is
     * <code>true</code> or <code>false</code>.
     * Otherwise a <code>SQLException</code> is thrown.
     */
    static short getShort(Object value) throws SQLException {

        if (value == null) {
            return (short) 0;
        }
        if (value instanceof String) {
            try {
                // Same decode rules as getByte. Text out of the short range fails to parse and
                // ends in the exception below.
                value = Short.decode(value.toString().trim());
            } catch (NumberFormatException ne) {
            }
        }
        if (value instanceof Number) {
            return ((Number) value).shortValue();
        } else if (value instanceof Boolean) {
            return (short) (((Boolean) value).booleanValue() ? 0 : 1);
        } else {
            throw new SQLException("Cannot convert value to short.");
        }
    }

    /**
     * If <code>value</code> is <code>null</code>, returns 0.
     * If <code>value</code> is an instance of <code>java.lang.Number</code>,
     * its integer value is returned. If <code>value</code> is an instance of
     * <code>java.lang.String</code>, a <code>Integer.decode</code> is applied.
     * If <code>value</code> is an instance of <code>java.lang.Boolean</code>,
     * then 0 or 1 is returned, depending on whether the boolean value is
     * <code>true</code> or <code>false</code>.
     * Otherwise a <code>SQLException</code> is thrown.
     */
    static int getInt(Object value) throws SQLException {

        if (value == null) {
            return 0;
        }
        if (value instanceof String) {
            try {
                // Same decode rules as getByte. A string like "1.5" does not parse and ends in the
                // exception below.
                value = Integer.decode(value.toString().trim());
            } catch (NumberFormatException ne) {
            }
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 0 : 1;
        } else {
            throw new SQLException("Cannot convert value to int.");
        }
    }

    /**
     * If <code>value</code> is <code>null</code>, returns 0.
     * If <code>value</code> is an instance of <code>java.lang.Number</code>,
     * its long value is returned. If <code>value</code> is an instance of
     * <code>java.lang.String</code>, a <code>Long.decode</code> is applied.
     * If <code>value</code> is an instance of <code>java.lang.Boolean</code>,
     * then 0 or 1 is returned, depending on whether the boolean value is
     * <code>true</code> or <code>false</code>.
     * Otherwise a <code>SQLException</code> is thrown.
     */
    static long getLong(Object value) throws SQLException {

        if (value == null) {
            return 0L;
        }
        if (value instanceof String) {
            try {
                // Same decode rules as getByte. A string like "1e3" does not parse and ends in the
                // exception below.
                value = Long.decode(value.toString().trim());
            } catch (NumberFormatException ne) {
            }
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 0L : 1L;
        } else {
            throw new SQLException("Cannot convert value to long.");
        }
    }

    /**
     * If <code>value</code> is <code>null</code>, returns 0.
     * If <code>value</code> is an instance of <code>java.lang.Number</code>,
     * its float value is returned. If <code>value</code> is an instance of
     * <code>java.lang.String</code>, a <code>Float.valueOf</code> is applied.
     * If <code>value</code> is an instance of <code>java.lang.Boolean</code>,
     * then 0 or 1 is returned, depending on whether the boolean value is
     * <code>true</code> or <code>false</code>.
     * Otherwise a <code>SQLException</code> is thrown.
     */
    static float getFloat(Object value) throws SQLException {

        if (value == null) {
            return 0.0f;
        }
        if (value instanceof String) {
            try {
                // Unlike the integer getters, this accepts decimal and exponent forms such as
                // "1.5e2", but not hex like "0x10".
                value = Float.valueOf(value.toString().trim());
            } catch (NumberFormatException ne) {
            }
        }
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 0.0f : 1.0f;
        } else {
            throw new SQLException("Cannot convert value to float.");
        }
    }

    /**
     * If <code>value</code> is <code>null</code>, returns 0.
     * If <code>value</code> is an instance of <code>java.lang.Number</code>,
     * its double value is returned. If <code>value</code> is an instance of
     * <code>java.lang.String</code>, a <code>Double.valueOf</code> is applied.
     * If <code>value</code> is an instance of <code>java.lang.Boolean</code>,
     * then 0 or 1 is returned, depending on whether the boolean value is
     * <code>true</code> or <code>false</code>.
     * Otherwise a <code>SQLException</code> is thrown.
     */
    static double getDouble(Object value) throws SQLException {

        if (value == null) {
            return 0.0;
        }
        if (value instanceof String) {
            try {
                // Same parsing as getFloat, but at double precision.
                value = Double.valueOf(value.toString().trim());
            } catch (NumberFormatException ne) {
            }
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 0.0 : 1.0;
        } else {
            throw new SQLException("Cannot convert value to double.");
        }
    }

    /**
     * If <code>value</code> is <code>null</code>, returns <code>null</code>.
     * If <code>value</code> is an instance of <code>java.lang.Number</code>,
     * a <code>new java.math.BigDecimal("value")</code> is returned.
     * If <code>value</code> is an instance of <code>java.lang.String</code>,
     * a <code>new java.math.BigDecimal(value)</code> is returned.
     * If <code>value</code> is an instance of <code>java.lang.Boolean</code>,
     * then "0" or "1" is evaluated, depending on whether the boolean value is
     * <code>true</code> or <code>false</code>.
     * Otherwise a <code>SQLException</code> is thrown.
     */
    static BigDecimal getBigDecimal(Object value) throws SQLException {

        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Goes through toString, so a Double 0.1 gives exactly 0.1 rather than its binary
            // expansion. NaN or Infinity produce text that BigDecimal rejects, and that ends in
            // the SQLException below.
            value = value.toString();
        }
        if (value instanceof Boolean) {
            value = ((Boolean) value).booleanValue() ? "0" : "1";
        }
        try {
            if (value instanceof String) {
                return new BigDecimal(value.toString().trim());
            }
        } catch (NumberFormatException ne) {
        }
        // Reached for any type that is not Number, Boolean or String, and for text that does not
        // parse.
        throw new SQLException("Cannot convert value to BigDecimal.");
    }

    /**
     * If <code>value</code> is <code>null</code>, returns <code>null</code>.
     * If <code>value</code> is an instance of <code>java.sql.Date</code>,
     * it is returned. If <code>value</code> is an instance of
     * <code>java.sql.Timestamp</code>, a date with its time is returned.
     * If <code>value</code> is an instance of
     * <code>java.lang.String</code>, it is converted to a date using the
     * <code>java.sql.Date.valueOf</code> method. Otherwise a
     * <code>SQLException</code> is thrown.
     */
    static Date getDate(Object value) throws SQLException {

        if (value == null || value instanceof Date) {
            return (Date) value;
        } else if (value instanceof Timestamp) {
            // The result keeps the full time of day from the timestamp's milliseconds, not only
            // the date part.
            return new Date(((Timestamp) value).getTime());
        } else if (value instanceof String) {
            try {
                // Only the yyyy-[m]m-[d]d form is accepted. Other formats throw
                // IllegalArgumentException and fall through to the SQLException.
                return Date.valueOf(value.toString().trim());
            } catch (IllegalArgumentException iae) {
            }
        }
        throw new SQLException("Cannot convert value to Date.");
    }

    /**
     * If <code>value</code> is <code>null</code>, returns <code>null</code>.
     * If <code>value</code> is an instance of <code>java.sql.Time</code>,
     * it is returned. If <code>value</code> is an instance of
     * <code>java.sql.Timestamp</code>, a time with its time is returned.
     * If <code>value</code> is an instance of
     * <code>java.lang.String</code>, it is converted to a time using the
     * <code>java.sql.Time.valueOf</code> method. Otherwise a
     * <code>SQLException</code> is thrown.
     */
    static Time getTime(Object value) throws SQLException {

        if (value == null || value instanceof Time) {
            return (Time) value;
        } else if (value instanceof Timestamp) {
            return new Time(((Timestamp) value).getTime());
        } else if (value instanceof String) {
            try {
                // Only the hh:mm:ss form is accepted. Fractional seconds are rejected.
                return Time.valueOf(value.toString().trim());
            } catch (IllegalArgumentException iae) {
            }
        }
        throw new SQLException("Cannot convert value to Time.");
    }

    /**
     * If <code>value</code> is <code>null</code>, returns <code>null</code>.
     * If <code>value</code> is an instance of <code>java.sql.Timestamp</code>,
     * it is returned. If <code>value</code> is an instance of
     * <code>java.util.Date</code>, a timestamp with its time is returned.
     * If <code>value</code> is an instance of
     * <code>java.lang.String</code>, it is converted to a timestamp using the
     * <code>java.sql.Timestamp.valueOf</code> method. Otherwise a
     * <code>SQLException</code> is thrown.
     */
    static Timestamp getTimestamp(Object value) throws SQLException {

        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        } else if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime());
        } else if (value instanceof String) {
            try {
                // The form yyyy-[m]m-[d]d hh:mm:ss[.f...] is required. A date without a time of
                // day fails.
                return Timestamp.valueOf(value.toString().trim());
            } catch (IllegalArgumentException iae) {
            }
        }
        throw new SQLException("Cannot convert value to Timestamp.");
    }

    /**
     * Converts <code>value</code> to a url. Returns <code>null</code> if
     * <code>value</code> is <code>null</code>.
     */
    static URL toURL(Object value) throws SQLException {

        URL url = null;
        if (value != null) {
            try {
                // Any object is turned into text with toString() and then parsed, so a String or a
                // URL both work.
                url = new URL(value.toString());
            } catch (MalformedURLException mue) {
                throw new SQLException("Cannot create URL from " + value +
                    ": " + mue.getMessage());
            }
        }
        return url;
    }

    /**
     * If <code>value</code> is <code>null</code>, returns <code>null</code>.
     * If <code>value</code> is an instance of <code>byte[]</code>,
     * it is returned. Otherwise a <code>SQLException</code> is thrown.
     */
    static byte[] getBytes(Object value) throws SQLException {

        if (value != null && !(value instanceof byte[])) {
            throw new SQLException("Cannot convert value to Timestamp.");
        }
        return (byte[]) value;
    }

    /**
     * Tries to convert the value to the SQL data type requested, raising an
     * exception if this is not possible.
     *
     * @param value The object typically delivered by a JDBC data type.
     * @param sqlType One of the provided {@link java.sql.Types Types}
     */
    static Object convert(Object value, int sqlType) throws SQLException {
        // Java objects are passed through unchanged
        if (sqlType == Types.JAVA_OBJECT) {
            // Every value, including null, is returned unchanged for JAVA_OBJECT.
            return value;
        }
        // Raw bytes for binary types are passed through unchanged
        if ((sqlType == Types.BINARY || sqlType == Types.BLOB || sqlType == Types.LONGVARBINARY || sqlType == Types.VARBINARY) && value instanceof byte[]) {
            // Binary targets accept only byte[]. Other values continue below and the typed
            // converters reject binary targets.
            return value;
        }
        
        // An existing RowId is passed through only for a ROWID target. For other targets it falls
        // to the final else.
        if (sqlType == Types.ROWID && value instanceof RowId) {
            return value;
        }
        
        // URLs are converted as strings
        if (value instanceof URL) {
            // After this, URLs follow the string rules. DATALINK and the character types return
            // the text unchanged.
            value = value.toString();
        }
        
        if (value instanceof Boolean) {
            // Autounboxing selects the boolean overload. The Number and java.util.Date overloads
            // are chosen by the casts that follow.
            return convert(((Boolean) value).booleanValue(), sqlType);
        } else if (value instanceof Number) {
            return convert((Number) value, sqlType);
        } else if (value instanceof java.util.Date) {
            // Timestamp, Time and java.sql.Date all extend java.util.Date, so all three arrive
            // here.
            return  convert((java.util.Date) value, sqlType);
        } else if (value instanceof String) {
            return convert((String) value, sqlType);
        } else if (value == null) {
            return null;
        } else {
            throw new SQLException("Data type " + getNameForType(sqlType) + " not supported for conversion from " + value.getClass() + ".");
        }
    }

    /**
     * Tries to convert a boolean value.
     * No RowId allowed!
     */
    private static Object convert(boolean value, int sqlType) throws
        SQLException {
        switch (sqlType) {
        case Types.BIGINT:
            return new Long(value ? 0 : 1);
        case Types.INTEGER:
            return new Integer(value ? 0 : 1);
        case Types.SMALLINT:
            return new Short((short) (value ? 0 : 1));
        case Types.TINYINT:
            return new Byte((byte) (value ? 0 : 1));
        case Types.BIT:
        case Types.BOOLEAN:
        case Types.JAVA_OBJECT:
            return value ? Boolean.TRUE : Boolean.FALSE;
        case Types.FLOAT:
        case Types.REAL:
            return new Float(value ? 0 : 1);
        case Types.DOUBLE:
            return new Double(value ? 0 : 1);
        case Types.DECIMAL:
        case Types.NUMERIC:
            return new BigDecimal(value ? "0" : "1");
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:    
            return value ? "true" : "false";
        case Types.BLOB:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.ARRAY:
        case Types.OTHER:
        case Types.STRUCT:
        case Types.REF:
        case Types.DATALINK:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.ROWID:
            throw new SQLException("Data type " + getNameForType(sqlType) + " not supported for conversion from a boolean.");
        default:
                throw new SQLException("Unknown SQL data type specified: " + getNameForType(sqlType));
        }
    }

    /**
     * Tries to convert a numeric value.
     */
    private static Object convert(Number number, int sqlType) throws
        SQLException {
        switch (sqlType) {
        case Types.BIGINT:
            return number instanceof Long ? (Long) number : new Long(number
                .longValue());
        case Types.INTEGER:
            return number instanceof Integer ? (Integer) number : new Integer(
                number.intValue());
        case Types.SMALLINT:
            return number instanceof Short ? (Short) number : new Short(number
                .shortValue());
        case Types.TINYINT:
            return number instanceof Byte ? (Byte) number : new Byte(number
                .byteValue());
        case Types.BIT:
        case Types.BOOLEAN:
            // Truncation comes before the test, so 0.5 gives FALSE and 1.5 gives TRUE.
            return number.intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
        case Types.FLOAT:
        case Types.REAL:
            return number instanceof Float ? (Float) number : new Float(number.floatValue());
        case Types.DOUBLE:
            return number instanceof Double ? (Double) number : new Double(number.doubleValue());
        case Types.DECIMAL:
        case Types.NUMERIC:
            // Built from toString() so that Double 0.1 becomes 0.1, not its binary expansion.
            return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:    
                // Produces the Number's toString(), for example a Double 5 gives "5.0".
                return number.toString();
        case Types.BLOB:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.ARRAY:
        case Types.OTHER:
        case Types.DATALINK:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.STRUCT:
        case Types.REF:
            throw new SQLException("Data type " + getNameForType(sqlType) + " not supported for conversion from a number.");
        case Types.ROWID:
                return new RowId(number.toString());
        case Types.JAVA_OBJECT:
            return number;
        default:
                throw new SQLException("Unknown SQL data type specified: " + getNameForType(sqlType));
        }
    }

    /**
     * Tries to convert a date/time value.
     */
    private static Object convert(java.util.Date date, int sqlType) throws
        SQLException {
        switch (sqlType) {
        case Types.DATE:
            return date instanceof Date ? (Date) date : new Date(date.getTime());
        case Types.TIME:
            return date instanceof Time ? (Time) date : new Time(date.getTime());
        case Types.TIMESTAMP:
            return date instanceof Timestamp ? (Timestamp) date : new Timestamp(date.getTime());
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR: 
            // Uses each class's own toString(): a java.sql.Date gives yyyy-mm-dd and a Timestamp
            // gives yyyy-mm-dd hh:mm:ss.f.
            return date.toString();
        case Types.BIGINT:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.BIT:
        case Types.BOOLEAN:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.BLOB:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.ARRAY:
        case Types.OTHER:
        case Types.DATALINK:
        case Types.STRUCT:
        case Types.REF:
        case Types.SQLXML:                
            throw new SQLException("Data type " + getNameForType(sqlType) + " not supported for conversion from a date/time.");
        case Types.ROWID:
            return new RowId(date.toString());
        case Types.JAVA_OBJECT:
            return date;
        default:
                throw new SQLException("Unknown SQL data type specified: " + getNameForType(sqlType));
        }
    }

    /**
     * Tries to convert a string value.
     *
     * @param value String containing the values formatted in a specific way.
     * @param sqlType The engine recognized SQL Type.
     */
    private static Object convert(String value, int sqlType) throws
        SQLException {

        try {
            switch (sqlType) {
            case Types.BIGINT:
                // Unlike the public getters, there is no trim here, so " 5" fails. Decode rules
                // apply, so "0x10" gives 16.
                return Long.decode(value);
            case Types.INTEGER:
                return Integer.decode(value);
            case Types.SMALLINT:
                return Short.decode(value);
            case Types.TINYINT:
                return Byte.decode(value);
            case Types.FLOAT:
            case Types.REAL:
                return Float.valueOf(value);
            case Types.DOUBLE:
                return Double.valueOf(value);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new BigDecimal(value);
            case Types.DATE:
                return Date.valueOf(value);
            case Types.TIME:
                return Time.valueOf(value);
            case Types.TIMESTAMP:
                return Timestamp.valueOf(value);
            case Types.ROWID:
            	return new RowId(value);
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.DATALINK:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:  
            case Types.NCLOB:
            case Types.JAVA_OBJECT:
                return value;
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.ARRAY:
            case Types.OTHER:
            case Types.STRUCT:
            case Types.REF:
            case Types.SQLXML:
                throw new SQLException("Data type " + getNameForType(sqlType) + " not supported for conversion from a string.");
            default:
                throw new SQLException("Unknown SQL data type specified: " + getNameForType(sqlType));
            }
        } catch (IllegalArgumentException iae) {
            // NumberFormatException is a subclass of IllegalArgumentException, so parse failures
            // and the date/time valueOf failures both end here.
            throw new SQLException("Cannot convert \"" + value + "\" to " + getNameForType(sqlType));
        }
    }

    /**
     * Retrieves the SQL data type name.
     *
     * @param type The SQL type.
     * @return The associated type name.
     * @throws SQLException Thrown if the type is invalid.
     */
    public static final String getNameForType(int type) throws SQLException {
        // An unlisted type code throws here with the numeric code in the message. So the error
        // paths in normalizeValue and convert that call this method raise this exception rather
        // than their own message.
        return SQL_TYPE_NAMES[indexOf(type)];
    }

    /**
     * Retrieves the SQL data type for a name.
     *
     * @param name The SQL type name.
     * @return The associated SQL type.
     * @throws SQLException Thrown if the name is unknown.
     */
    public static final int getTypeForName(String name) throws SQLException {

        for (int i = 0; i < SQL_TYPE_NAMES.length; i++) {
            // The name match is exact and case-sensitive: "VARCHAR" is found, "varchar" throws.
            if (SQL_TYPE_NAMES[i].equals(name)) {
                return SQL_TYPE_CODES[i];
            }
        }
        throw new SQLException("Unknown SQL data type name specified: "+ name);
    }

    /**
     * Retrieves the mapped Java class object for the specified SQL data type.
     *
     * @param sqlType The SQL type.
     * @return The associated class.
     * @throws SQLException Thrown if the type is invalid.
     */
    static final Class getClassForType(int sqlType) throws SQLException {
        // NULL and DISTINCT are listed but map to a null class, so callers can get null back
        // without an exception.
        return SQL_TYPE_CLASSES[indexOf(sqlType)];
    }

    /**
     * @param sqlType The SQL type.
     * @return The position of the data type in the internal data structures.
     * @throws SQLException Thrown if the type is invalid.
     */
    private static final int indexOf(int sqlType) throws SQLException {
        // SQL_TYPE_CODES, SQL_TYPE_NAMES and SQL_TYPE_CLASSES are parallel arrays, and the index
        // found here is used in all three. A new type must go at the same position in each array,
        // or names and classes will belong to the wrong code. The lookup is a linear scan over a
        // few dozen entries.
        for (int i = 0; i < SQL_TYPE_CODES.length; i++) {
            if (SQL_TYPE_CODES[i] == sqlType) {
                return i;
            }
        }
        throw new SQLException("Unknown SQL data type specified: " + sqlType);
    }

}
