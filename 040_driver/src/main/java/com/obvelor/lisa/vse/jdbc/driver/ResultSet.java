package com.obvelor.lisa.vse.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * A result set held in memory: its column meta data and rows, read from a live result set when
 * recording and sent by the VSE (or stored in a service image) when playing back. Rows are
 * numbered from 1; the cursor starts before the first row. Updates go to the current row (or the
 * insert row) as pending values and are applied by updateRow / insertRow.
 */
public class ResultSet implements java.sql.ResultSet, Cloneable
{
	private List<Row> rows = new ArrayList<Row>();
	private RSMetaData metaData = new RSMetaData();
	private String cursorName;
	private int type = TYPE_SCROLL_INSENSITIVE;
	private int concurrency = CONCUR_READ_ONLY;
	private int fetchDirection = FETCH_FORWARD;
	private int fetchSize;
	private int holdability = HOLD_CURSORS_OVER_COMMIT;

	/** The statement that produced this result set, told when it is closed; may be null. */
	private transient Statement statement;
	/** 0 is before the first row, rows.size() + 1 after the last. */
	private transient int cursor;
	private transient boolean closed;
	private transient boolean wasNull;
	private transient Row insertRow;
	private transient SQLWarning warnings;

	public ResultSet() {
	}

	/**
	 * Copies the meta data and all remaining rows of the result set, leaving it at its end.
	 */
	public ResultSet(java.sql.ResultSet rs) throws SQLException {
		this(null, rs);
	}

	/**
	 * Copies the result set as above and remembers the statement it belongs to.
	 */
	ResultSet(Statement statement, java.sql.ResultSet rs) throws SQLException {
		this.statement = statement;
		if (rs == null) {
			return;
		}
		ResultSetMetaData md = rs.getMetaData();
		this.metaData = new RSMetaData(md);
		try {
			this.cursorName = rs.getCursorName();
		} catch (SQLException e) {
			this.cursorName = null;
		}
		try {
			this.type = rs.getType();
			this.concurrency = rs.getConcurrency();
			this.holdability = rs.getHoldability();
			this.fetchSize = rs.getFetchSize();
		} catch (SQLException e) {
			// keep the defaults for what the source cannot tell
		} catch (AbstractMethodError e) {
			// drivers older than JDBC 4
		}
		while (rs.next()) {
			this.rows.add(new Row(rs, this.metaData));
		}
	}

	// -- helpers used by the rest of the driver --------------------------------------------------

	void setStatement(Statement statement) {
		this.statement = statement;
	}

	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		this.rows = (rows == null) ? new ArrayList<Row>() : rows;
		this.cursor = 0;
	}

	public void setCursorName(String cursorName) {
		this.cursorName = cursorName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}

	public void setHoldability(int holdability) {
		this.holdability = holdability;
	}

	public void setMetaData(RSMetaData metaData) {
		this.metaData = (metaData == null) ? new RSMetaData() : metaData;
	}

	/**
	 * Shifts the time of a date value by the difference between this JVM's time zone and the
	 * calendar's, so the wall-clock time it shows here is the one it shows in the calendar's zone.
	 * A null calendar leaves the time unchanged.
	 */
	static long adjustTime(java.util.Date value, Calendar calendar) {
		long time = value.getTime();
		if (calendar == null) {
			return time;
		}
		TimeZone local = TimeZone.getDefault();
		TimeZone target = calendar.getTimeZone();
		return time + local.getOffset(time) - target.getOffset(time);
	}

	/** Reads the whole stream. */
	static byte[] buffer(InputStream stream) throws SQLException {
		return buffer(stream, Integer.MAX_VALUE);
	}

	/** Reads at most length bytes of the stream. */
	static byte[] buffer(InputStream stream, int length) throws SQLException {
		if (stream == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int left = Math.max(length, 0);
			int n;
			while (left > 0 && (n = stream.read(buf, 0, Math.min(buf.length, left))) != -1) {
				out.write(buf, 0, n);
				left -= n;
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new SQLException("Cannot read the stream: " + e.getMessage(), e);
		}
	}

	/** Reads the whole reader. */
	static String buffer(Reader reader) throws SQLException {
		return buffer(reader, Integer.MAX_VALUE);
	}

	/** Reads at most length characters of the reader. */
	static String buffer(Reader reader, int length) throws SQLException {
		if (reader == null) {
			return null;
		}
		try {
			StringBuilder out = new StringBuilder();
			char[] buf = new char[8192];
			int left = Math.max(length, 0);
			int n;
			while (left > 0 && (n = reader.read(buf, 0, Math.min(buf.length, left))) != -1) {
				out.append(buf, 0, n);
				left -= n;
			}
			return out.toString();
		} catch (IOException e) {
			throw new SQLException("Cannot read the reader: " + e.getMessage(), e);
		}
	}

	static String typeToString(int type) {
		switch (type) {
			case TYPE_FORWARD_ONLY:
				return "TYPE_FORWARD_ONLY";
			case TYPE_SCROLL_INSENSITIVE:
				return "TYPE_SCROLL_INSENSITIVE";
			case TYPE_SCROLL_SENSITIVE:
				return "TYPE_SCROLL_SENSITIVE";
			default:
				return String.valueOf(type);
		}
	}

	static String concurrencyToString(int concurrency) {
		switch (concurrency) {
			case CONCUR_READ_ONLY:
				return "CONCUR_READ_ONLY";
			case CONCUR_UPDATABLE:
				return "CONCUR_UPDATABLE";
			default:
				return String.valueOf(concurrency);
		}
	}

	static String holdabilityToString(int holdability) {
		switch (holdability) {
			case HOLD_CURSORS_OVER_COMMIT:
				return "HOLD_CURSORS_OVER_COMMIT";
			case CLOSE_CURSORS_AT_COMMIT:
				return "CLOSE_CURSORS_AT_COMMIT";
			default:
				return String.valueOf(holdability);
		}
	}

	@Override
	public Object clone() {
		try {
			ResultSet copy = (ResultSet) super.clone();
			copy.rows = new ArrayList<Row>(rows.size());
			for (Row row : rows) {
				copy.rows.add((Row) row.clone());
			}
			copy.metaData = (RSMetaData) metaData.clone();
			copy.cursor = 0;
			copy.closed = false;
			copy.insertRow = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.getMessage());
		}
	}

	private void checkOpen() throws SQLException {
		if (closed) {
			throw new SQLException("The result set is closed.");
		}
	}

	private void checkScrollable() throws SQLException {
		if (type == TYPE_FORWARD_ONLY) {
			throw new SQLException("The result set is forward only.");
		}
	}

	private void checkUpdatable() throws SQLException {
		if (concurrency != CONCUR_UPDATABLE) {
			throw new SQLException("The result set is read only.");
		}
	}

	private Row currentRow() throws SQLException {
		checkOpen();
		if (insertRow != null) {
			return insertRow;
		}
		if (cursor < 1 || cursor > rows.size()) {
			throw new SQLException("The cursor is not on a row.");
		}
		return rows.get(cursor - 1);
	}

	private Object value(int columnIndex) throws SQLException {
		Object v = currentRow().getValue(columnIndex);
		wasNull = (v == null);
		return v;
	}

	private void update(int columnIndex, Object x) throws SQLException {
		checkUpdatable();
		currentRow().setValue(columnIndex, x);
	}

	private static <T> T cast(Object v, Class<T> type) throws SQLException {
		if (v == null || type.isInstance(v)) {
			return type.cast(v);
		}
		throw new SQLException("The column holds a " + v.getClass().getName() + ", not a " + type.getName());
	}

	// -- cursor ----------------------------------------------------------------------------------

	@Override
	public boolean next() throws SQLException {
		checkOpen();
		if (cursor <= rows.size()) {
			cursor++;
		}
		return cursor <= rows.size();
	}

	@Override
	public boolean previous() throws SQLException {
		checkOpen();
		checkScrollable();
		if (cursor > 0) {
			cursor--;
		}
		return cursor > 0;
	}

	@Override
	public boolean first() throws SQLException {
		return absolute(1);
	}

	@Override
	public boolean last() throws SQLException {
		return absolute(-1);
	}

	@Override
	public void beforeFirst() throws SQLException {
		checkOpen();
		checkScrollable();
		cursor = 0;
	}

	@Override
	public void afterLast() throws SQLException {
		checkOpen();
		checkScrollable();
		cursor = rows.size() + 1;
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		checkOpen();
		checkScrollable();
		int size = rows.size();
		int target = (row >= 0) ? row : size + 1 + row;
		if (target < 1) {
			cursor = 0;
			return false;
		}
		if (target > size) {
			cursor = size + 1;
			return false;
		}
		cursor = target;
		return true;
	}

	@Override
	public boolean relative(int delta) throws SQLException {
		checkOpen();
		checkScrollable();
		int target = cursor + delta;
		if (target < 1) {
			cursor = 0;
			return false;
		}
		if (target > rows.size()) {
			cursor = rows.size() + 1;
			return false;
		}
		cursor = target;
		return true;
	}

	@Override
	public int getRow() throws SQLException {
		checkOpen();
		return (cursor >= 1 && cursor <= rows.size()) ? cursor : 0;
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		checkOpen();
		return cursor == 0 && !rows.isEmpty();
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		checkOpen();
		return cursor > rows.size() && !rows.isEmpty();
	}

	@Override
	public boolean isFirst() throws SQLException {
		checkOpen();
		return cursor == 1 && !rows.isEmpty();
	}

	@Override
	public boolean isLast() throws SQLException {
		checkOpen();
		return cursor == rows.size() && !rows.isEmpty();
	}

	// -- state -----------------------------------------------------------------------------------

	@Override
	public void close() throws SQLException {
		if (!closed) {
			closed = true;
			if (statement != null) {
				statement.resultSetClosed(this);
			}
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return warnings;
	}

	@Override
	public void clearWarnings() throws SQLException {
		warnings = null;
	}

	@Override
	public String getCursorName() {
		return cursorName;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return metaData;
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		return metaData.findColumn(columnLabel);
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		if (direction != FETCH_FORWARD && direction != FETCH_REVERSE && direction != FETCH_UNKNOWN) {
			throw new SQLException("Invalid fetch direction: " + direction);
		}
		this.fetchDirection = direction;
	}

	@Override
	public int getFetchDirection() {
		return fetchDirection;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		if (rows < 0) {
			throw new SQLException("Invalid fetch size: " + rows);
		}
		this.fetchSize = rows;
	}

	@Override
	public int getFetchSize() {
		return fetchSize;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getConcurrency() {
		return concurrency;
	}

	@Override
	public int getHoldability() throws SQLException {
		return holdability;
	}

	@Override
	public java.sql.Statement getStatement() throws SQLException {
		return statement;
	}

	// -- row changes -----------------------------------------------------------------------------

	@Override
	public boolean rowUpdated() throws SQLException {
		return currentRow().wasExternallyUpdated();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return currentRow().wasExternallyInserted();
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		return currentRow().wasExternallyDeleted();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		checkOpen();
		checkUpdatable();
		insertRow = new Row(metaData.getColumnCount());
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		checkOpen();
		insertRow = null;
	}

	/**
	 * Adds the insert row (with its pending values) after the last row.
	 */
	@Override
	public void insertRow() throws SQLException {
		checkUpdatable();
		if (insertRow == null) {
			throw new SQLException("The cursor is not on the insert row.");
		}
		insertRow.commit();
		rows.add(insertRow);
		insertRow = new Row(metaData.getColumnCount());
	}

	@Override
	public void updateRow() throws SQLException {
		checkUpdatable();
		if (insertRow != null) {
			throw new SQLException("The cursor is on the insert row.");
		}
		currentRow().commit();
	}

	@Override
	public void deleteRow() throws SQLException {
		checkUpdatable();
		if (insertRow != null) {
			throw new SQLException("The cursor is on the insert row.");
		}
		currentRow();
		rows.remove(cursor - 1);
		cursor--;
	}

	@Override
	public void refreshRow() throws SQLException {
		cancelRowUpdates();
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		if (insertRow != null) {
			throw new SQLException("The cursor is on the insert row.");
		}
		currentRow().clearPendingUpdates();
	}

	// -- getters ---------------------------------------------------------------------------------

	/** @deprecated as in java.sql.ResultSet */
	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		BigDecimal v = getBigDecimal(columnIndex);
		return v == null ? null : v.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	/** @deprecated as in java.sql.ResultSet */
	@Deprecated
	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		String v = getString(columnIndex);
		try {
			return v == null ? null : new ByteArrayInputStream(v.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return getAsciiStream(findColumn(columnLabel));
	}

	/** @deprecated as in java.sql.ResultSet */
	@Deprecated
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		String v = getString(columnIndex);
		try {
			return v == null ? null : new ByteArrayInputStream(v.getBytes("UTF-16BE"));
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/** @deprecated as in java.sql.ResultSet */
	@Deprecated
	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return getUnicodeStream(findColumn(columnLabel));
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		byte[] v = getBytes(columnIndex);
		return v == null ? null : new ByteArrayInputStream(v);
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return getBinaryStream(findColumn(columnLabel));
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		String v = getString(columnIndex);
		return v == null ? null : new StringReader(v);
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(findColumn(columnLabel));
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getCharacterStream(columnIndex);
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(findColumn(columnLabel));
	}

	/**
	 * The type map is not used: values are held as the recorded objects.
	 */
	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return getObject(columnIndex);
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return cast(getObject(columnIndex), type);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return getObject(findColumn(columnLabel), type);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLFeatureNotSupportedException("Not a wrapper for " + iface.getName());
	}

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? null : v == null ? null : v.toString();
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? false : Row.getBoolean(v);
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }
    @Override
    public byte getByte(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? 0 : Row.getByte(v);
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }
    @Override
    public short getShort(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? 0 : Row.getShort(v);
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }
    @Override
    public int getInt(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? 0 : Row.getInt(v);
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }
    @Override
    public long getLong(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? 0 : Row.getLong(v);
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }
    @Override
    public float getFloat(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? 0 : Row.getFloat(v);
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }
    @Override
    public double getDouble(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? 0 : Row.getDouble(v);
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? null : Row.getBigDecimal(v);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? null : Row.getBytes(v);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }
    @Override
    public Date getDate(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? null : Row.getDate(v);
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }
    @Override
    public Time getTime(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? null : Row.getTime(v);
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }
    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? null : Row.getTimestamp(v);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }
    @Override
    public URL getURL(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? null : Row.toURL(v);
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }
    @Override
    public String getNString(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        return v == null ? null : v == null ? null : v.toString();
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return getNString(findColumn(columnLabel));
    }
    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        Date v = getDate(columnIndex);
        return (v == null || cal == null) ? v : new Date(adjustTime(v, cal));
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }
    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        Time v = getTime(columnIndex);
        return (v == null || cal == null) ? v : new Time(adjustTime(v, cal));
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }
    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        Timestamp v = getTimestamp(columnIndex);
        return (v == null || cal == null) ? v : new Timestamp(adjustTime(v, cal));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return cast(value(columnIndex), Object.class);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }
    @Override
    public Array getArray(int columnIndex) throws SQLException {
        return cast(value(columnIndex), Array.class);
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        return getArray(findColumn(columnLabel));
    }
    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        return cast(value(columnIndex), Ref.class);
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        return getRef(findColumn(columnLabel));
    }
    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        // Binary values are held as byte arrays, as recorded.
        Object v = value(columnIndex);
        return v instanceof byte[] ? new SerialBlob((byte[]) v) : cast(v, Blob.class);
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }
    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        // Character values are held as strings, as recorded.
        Object v = value(columnIndex);
        return v instanceof String ? new SerialClob(((String) v).toCharArray()) : cast(v, Clob.class);
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }
    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        return cast(value(columnIndex), NClob.class);
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }
    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        return cast(value(columnIndex), SQLXML.class);
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return getSQLXML(findColumn(columnLabel));
    }
    @Override
    public java.sql.RowId getRowId(int columnIndex) throws SQLException {
        return cast(value(columnIndex), java.sql.RowId.class);
    }

    @Override
    public java.sql.RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }
    @Override
    public void updateNull(int columnIndex) throws SQLException {
        update(columnIndex, null);
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        update(findColumn(columnLabel), null);
    }
    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateNString(int columnIndex, String x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        update(columnIndex, x);
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        update(findColumn(columnLabel), x);
    }
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        update(columnIndex, x == null ? null : new String(buffer(x, Math.min(length, Integer.MAX_VALUE)), StandardCharsets.US_ASCII));
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), x, length);
    }
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        update(columnIndex, x == null ? null : new String(buffer(x, (int) Math.min(length, Integer.MAX_VALUE)), StandardCharsets.US_ASCII));
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), x, length);
    }
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        update(columnIndex, x == null ? null : new String(buffer(x), StandardCharsets.US_ASCII));
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), x);
    }
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x, Math.min(length, Integer.MAX_VALUE)));
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x, (int) Math.min(length, Integer.MAX_VALUE)));
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x));
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x);
    }
    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x, Math.min(length, Integer.MAX_VALUE)));
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, length);
    }
    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x, (int) Math.min(length, Integer.MAX_VALUE)));
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, length);
    }
    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x));
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x);
    }
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x, (int) Math.min(length, Integer.MAX_VALUE)));
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        updateNCharacterStream(findColumn(columnLabel), x, length);
    }
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x));
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        updateNCharacterStream(findColumn(columnLabel), x);
    }
    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x, (int) Math.min(length, Integer.MAX_VALUE)));
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        updateBlob(findColumn(columnLabel), x, length);
    }
    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x));
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        updateBlob(findColumn(columnLabel), x);
    }
    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x, (int) Math.min(length, Integer.MAX_VALUE)));
    }

    @Override
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        updateClob(findColumn(columnLabel), x, length);
    }
    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x));
    }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException {
        updateClob(findColumn(columnLabel), x);
    }
    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x, (int) Math.min(length, Integer.MAX_VALUE)));
    }

    @Override
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        updateNClob(findColumn(columnLabel), x, length);
    }
    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        update(columnIndex, x == null ? null : buffer(x));
    }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        updateNClob(findColumn(columnLabel), x);
    }
}
