/*
 * Wraps a JDBC prepared statement so that each parameter set on it is also converted and kept in a
 * Row, then turned into name/value text pairs when the statement runs or is batched. The
 * constructor gets parameter and result set meta data from a real statement or, when none is
 * given, through a Call to the driver endpoint. In connection state 2 it also records that meta
 * data through the driver. The setters that keep a value follow one order: read the connection
 * state, call ensureStatement, let the parameter meta data take the index and type, forward to the
 * real statement unless the state is 3, then store the value. ensureStatement prepares a real
 * statement lazily, and only outside state 3.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Prepared statement that keeps a copy of the parameter values set on it.
 * Without a real statement, the parameter and result set meta data are
 * taken from the recorded data instead.
 */
public class PreparedStatement extends Statement
implements java.sql.PreparedStatement {
	/**
	 * Real statement that calls are forwarded to. It is null when none was passed in, until
	 * ensureStatement prepares one, and setStatement keeps it in step with the superclass
	 * reference.
	 */
	private java.sql.PreparedStatement statement;
	private String baseSQL;
	private java.sql.ParameterMetaData parameterMetaData;
	private ResultSetMetaData resultSetMetaData;
	/**
	 * Values set so far, one slot per parameter. It is sized from the meta data's parameter count
	 * and passed to ensureSize or ensureType along with each index that is set.
	 */
	protected Row parameters;
	PreparedStatement(Connection connection,
				   java.sql.PreparedStatement foreign,
				   String sql,
				   Driver driver) throws SQLException {
		super(connection, foreign, driver);
		statement = foreign;
		baseSQL = sql;
		
		// Without a real statement, the meta data is looked up at the driver endpoint using both
		// the SQL text and its split form.
		if (foreign == null) {
			Call.GetPreparedStatementMetaData call =
			new Call.GetPreparedStatementMetaData(
				connection,
				SQLLanguage.split(sql),
				sql,
				driver.getEndpoint());
			// An IOException from the lookup reaches the caller as the SQLException built by
			// Connection.wrap.
			try {
                            call.retrieveMetaData();
                        } catch (IOException ioe) {
                            throw Connection.wrap(
				ioe,
				"retrieving recorded prepared " +
				"statement meta data");
			}
			parameterMetaData = call.getParameterMetaData();
			resultSetMetaData = call.getResultSetMetaData();
		} else {
			// A driver that cannot describe the statement may throw anything here. Each failure
			// falls back to empty meta data of this package's own type instead of failing the
			// prepare.
			try {
				parameterMetaData = foreign.getParameterMetaData();
			} catch (Throwable t) {
				parameterMetaData = new ParameterMetaData();
			}
			try {
				resultSetMetaData = foreign.getMetaData();
			} catch (Throwable th) {
				resultSetMetaData = new RSMetaData();
			}

			// Foreign meta data is wrapped so that the casts to ParameterMetaData and RSMetaData
			// in the setters and in recordMetaData succeed.
			if (!(parameterMetaData instanceof ParameterMetaData)) {
				parameterMetaData =
					new ParameterMetaData(
						parameterMetaData);
			}

			if (!(resultSetMetaData instanceof RSMetaData)) {
				resultSetMetaData =
					new RSMetaData(resultSetMetaData);
			}


			// Only in state 2 is the meta data adjusted and recorded. The hook runs first, so the
			// recorded datum holds whatever it changed.
			if (connection.getState() == 2) {
				updateParameterMetaData(
					(ParameterMetaData)parameterMetaData);
				recordMetaData();
			}
		}

		// Created last because the count must come from whichever meta data was chosen above.
		parameters =
			new Row(parameterMetaData.getParameterCount());
	}
	/**
	 * Returns the SQL text as it was given, not its split form.
	 */
	final String getSQLText() { return baseSQL; }

	/**
	 * Empty hook, called from the constructor before recordMetaData. An override runs before the
	 * subclass's own field initializers, so it cannot rely on them.
	 */
	protected void updateParameterMetaData(
		ParameterMetaData metadata) throws SQLException {}

	/**
	 * Sends one PSMetaData datum to the driver, holding the SQL, its split form and both meta data
	 * objects. The casts require both fields to hold this package's types.
	 */
	protected void recordMetaData() throws SQLException {
		try {
			Datum datum =
				new Datum.PSMetaData(
					connection,
					SQLLanguage.split(baseSQL),
					baseSQL,
					(ParameterMetaData)parameterMetaData,
					(RSMetaData)resultSetMetaData);
			driver.record(datum);
		} catch (IOException ioe) {
			throw Connection.wrap(ioe, "recording meta data for " + getClass());
		}
	}

	/**
	 * @see java.sql.PreparedStatement#getParameterMetaData()
	 */
	public java.sql.ParameterMetaData getParameterMetaData()
	throws SQLException {
		return parameterMetaData;
	}
	/**
	 * @see java.sql.PreparedStatement#getMetaData()
	 */
	public java.sql.ResultSetMetaData getMetaData() throws SQLException {
		return resultSetMetaData;
	}
	/**
	 * @see java.sql.PreparedStatement#clearParameters()
	 */
	public void clearParameters() throws SQLException {
		// Outside state 3 the real statement's values are cleared too, and the kept Row is emptied
		// in every state, so a later run does not reuse earlier arguments.
		ensureStatement();
		if (connection.getState() != 3) {
			statement.clearParameters();
		}
		parameters.clear();
	}
	/**
	 * @see java.sql.PreparedStatement#setNull(int, int)
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// The state is read before ensureStatement, and the checks below use this value seen at
		// entry.
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureSize(
			parameterIndex, parameters);
		// The real statement receives the null before the nullability check. A columnNoNulls
		// parameter therefore raises SQLException after forwarding, but before the Row is changed.
		if (state != 3) {
			statement.setNull(parameterIndex, sqlType);
		}
		if (parameterMetaData.isNullable(parameterIndex)
				== ResultSetMetaData.columnNoNulls) {
			throw new SQLException("Parameter is not nullable.");
		}
		// A null is stored without conversion, the same way a null is stored by the typed setters.
		parameters.setValue(parameterIndex, null);
	}
	/**
	 * @see java.sql.PreparedStatement#setNull(int, int, java.lang.String)
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName)
	throws SQLException {
		// Same steps as the two-argument form. typeName is only passed on to the real statement
		// and is not kept.
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureSize(
			parameterIndex, parameters);
		if (state != 3) {
			statement.setNull(parameterIndex, sqlType, typeName);
		}
		if (parameterMetaData.isNullable(parameterIndex)
				== ResultSetMetaData.columnNoNulls) {
			throw new SQLException("Parameter is not nullable.");
		}
		parameters.setValue(parameterIndex, null);
	}
	/**
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object)
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// JAVA_OBJECT is the type requested from ensureType. The kept value is then converted to
		// the type the meta data reports for the index, not directly to JAVA_OBJECT.
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.JAVA_OBJECT, parameters);
		if (state != 3) {
			statement.setObject(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object, int)
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType)
	throws SQLException {
		// Unlike the two-argument form, the kept value is converted to targetSqlType itself rather
		// than to the type the meta data reports.
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, targetSqlType, parameters);
		if (state != 3) {
			statement.setObject(parameterIndex, x, targetSqlType);
		}
		// setScale(0) rounds half up when digits would be lost: 12.00 becomes 12, and 12.50
		// becomes 13.
		if (x instanceof BigDecimal) {
			// The real statement has already received the unrounded x; only the kept copy is
			// rebuilt from its text and rounded.
			BigDecimal xbd = new BigDecimal(x.toString());
			x = xbd.setScale(0, BigDecimal.ROUND_HALF_UP);
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null : Row.convert(x, targetSqlType));
	}
	/**
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object,
	 * int, int)
	 */
	public void setObject(
		int parameterIndex,
		Object x,
		int targetSqlType,
		int scaleOrLength) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, targetSqlType, parameters);
		if (state != 3) {
			statement.setObject(
				parameterIndex,
				x,
				targetSqlType,
				scaleOrLength);
		}
		// Streams and readers are read into memory using scaleOrLength as the length, so the kept
		// value is bytes or text rather than a stream.
		if (x instanceof InputStream) {
			x = ResultSet.buffer((InputStream)x, scaleOrLength);
		} else if (x instanceof Reader) {
			x = ResultSet.buffer((Reader)x, scaleOrLength);
		} else if (x instanceof BigDecimal) {
			BigDecimal xbd = new BigDecimal(x.toString());
			// The scale is the fourth argument: 1.5 with scaleOrLength 2 is stored as 1.50, and
			// 1.234 with 2 is rounded half up to 1.23.
			x = xbd.setScale(scaleOrLength, BigDecimal.ROUND_HALF_UP);
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null : Row.convert(x, targetSqlType));
	}
	/**
	 * @see java.sql.PreparedStatement#setBoolean(int, boolean)
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.BOOLEAN, parameters);
		if (state != 3) {
			statement.setBoolean(parameterIndex, x);
		}
		// A primitive cannot be null, so the value is always boxed and converted, with no null
		// branch.
		parameters.setValue(parameterIndex,
							 Row.convert(
							 	 x ?
							 	 	Boolean.TRUE :
							 	 	Boolean.FALSE,
							 	 parameterMetaData.getParameterType(
							 	 	parameterIndex)));

	}
	/**
	 * @see java.sql.PreparedStatement#setByte(int, byte)
	 */
	public void setByte(int parameterIndex, byte x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.TINYINT, parameters);
		if (state != 3) {
			statement.setByte(parameterIndex, x);
		}
		// TINYINT is only the type requested from ensureType. The boxed value is converted to
		// whatever type the meta data reports for the index.
		parameters.setValue(
			parameterIndex,
			Row.convert(
				new Byte(x),
				parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setShort(int, short)
	 */
	public void setShort(int parameterIndex, short x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.SMALLINT, parameters);
		if (state != 3) {
			statement.setShort(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			Row.convert(
				new Short(x),
				parameterMetaData.getParameterType(parameterIndex)));
	}
	/** 
	 * @see java.sql.PreparedStatement#setInt(int, int)
	 */
	public void setInt(int parameterIndex, int x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.INTEGER, parameters);
		if (state != 3) {
			statement.setInt(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			Row.convert(
				new Integer(x),
				parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setLong(int, long)
	 */
	public void setLong(int parameterIndex, long x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.BIGINT, parameters);
		if (state != 3) {
			statement.setLong(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			Row.convert(
				new Long(x),
				parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setFloat(int, float)
	 */
	public void setFloat(int parameterIndex, float x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.FLOAT, parameters);
		if (state != 3) {
			statement.setFloat(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			Row.convert(
				new Float(x),
				parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setDouble(int, double)
	 */
	public void setDouble(int parameterIndex, double x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.DOUBLE, parameters);
		if (state != 3) {
			statement.setDouble(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			Row.convert(
				new Double(x),
				parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setBigDecimal(int, java.math.BigDecimal)
	 */
	public void setBigDecimal(int parameterIndex, BigDecimal x)
	throws SQLException {
		// NUMERIC is requested here, and unlike the setObject forms, the kept value keeps its own
		// scale with no rounding.
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.NUMERIC, parameters);
		if (state != 3) {
			statement.setBigDecimal(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setDate(int, java.sql.Date)
	 */
	public void setDate(int parameterIndex, Date x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.DATE, parameters);
		if (state != 3) {
			statement.setDate(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setDate(int, java.sql.Date,
	 * java.util.Calendar)
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal)
	throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.DATE, parameters);
		if (state != 3) {
			statement.setDate(parameterIndex, x, cal);
		}
		// The real statement gets the original date and calendar. The kept copy is a new Date
		// built from the millisecond value that ResultSet.adjustTime returns for x and cal.
		if (x != null) {
			x = new Date(ResultSet.adjustTime(x, cal));
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setTime(int, java.sql.Time)
	 */
	public void setTime(int parameterIndex, Time x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.TIME, parameters);
		if (state != 3) {
			statement.setTime(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setTime(int, java.sql.Time,
	 * java.util.Calendar)
	 */
	public void setTime(int parameterIndex, Time x, Calendar cal)
	throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.TIME, parameters);
		if (state != 3) {
			statement.setTime(parameterIndex, x, cal);
		}
		if (x != null) {
			// As in setDate with a calendar, only the kept copy is adjusted through
			// ResultSet.adjustTime.
			x = new Time(ResultSet.adjustTime(x, cal));
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setTimestamp(int, java.sql.Timestamp)
	 */
	public void setTimestamp(int parameterIndex, Timestamp x)
	throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.TIMESTAMP, parameters);
		if (state != 3) {
			statement.setTimestamp(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setTimestamp(int, java.sql.Timestamp,
	 * java.util.Calendar)
	 */
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
	throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.TIMESTAMP, parameters);
		if (state != 3) {
			statement.setTimestamp(parameterIndex, x, cal);
		}
		if (x != null) {
			// Same calendar adjustment as setDate, applied to the kept Timestamp only.
			x = new Timestamp(ResultSet.adjustTime(x, cal));
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setString(int, java.lang.String)
	 */
	public void setString(int parameterIndex, String x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.VARCHAR, parameters);
		if (state != 3) {
			statement.setString(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setURL(int, java.net.URL)
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException {
		// A URL is requested as VARCHAR, the same type that setString requests.
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.VARCHAR, parameters);
		if (state != 3) {
			statement.setURL(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setBytes(int, byte[])
	 */
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.BINARY, parameters);
		if (state != 3) {
			statement.setBytes(parameterIndex, x);
		}
		parameters.setValue(
			parameterIndex,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream,
	 * int)
	 */
	public void setBinaryStream(
		int parameterIndex,
		InputStream x,
		int length) throws SQLException {
		int state = connection.getState();
		byte[] xb = null;
		ensureStatement();
		// In state 1 the stream is not buffered, so the real statement reads the caller's stream
		// and the kept value stays null. In the other states the bytes are read up to length. In
		// state 2 the real statement then gets a fresh stream over those bytes, because the
		// original has been consumed. In state 3 nothing is forwarded.
		if (x != null && state != 1) {
			xb = ResultSet.buffer(x, length);
			if (state == 2) {
				x = new ByteArrayInputStream(xb);
			}
		}
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.BINARY, parameters);
		if (state != 3) {
			statement.setBinaryStream(parameterIndex, x, length);
		}
		parameters.setValue(
			parameterIndex,
			xb == null ? null :
				Row.convert(
					xb,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setCharacterStream(int,
	 * java.io.Reader, int)
	 */
	public void setCharacterStream(
		int parameterIndex,
		Reader x,
		int length) throws SQLException {
		
		int state = connection.getState();
		String xs = null;
		ensureStatement();
		// Same buffering rules as setBinaryStream: nothing is kept in state 1, and state 2
		// forwards a new StringReader over the buffered text.
		if (x != null && state != 1) {
			xs = ResultSet.buffer(x, length);
			if (state == 2) {
				x = new StringReader(xs);
			}
		}
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.VARCHAR, parameters);
		if (state != 3) {
			statement.setCharacterStream(
				parameterIndex, x, length);
		}
		parameters.setValue(
			parameterIndex,
			xs == null ? null :
				Row.convert(
					xs,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream,
	 * int)
	 */
	public void setAsciiStream(
		int parameterIndex,
		InputStream x,
		int length) throws SQLException {
		int state = connection.getState();
		byte[] xb = null;
		ensureStatement();
		// Unlike the binary and character forms, the stream is buffered in every state. States 1
		// and 2 both forward a fresh stream over the buffered bytes.
		if (x != null) {
			xb = ResultSet.buffer(x, length);
			if (state == 1
					|| state == 2) {
				x = new ByteArrayInputStream(xb);
			}
		}
		String xs = null;
		if (xb != null) {
			try {
				// The kept value is the bytes decoded as US-ASCII, which every Java platform must
				// support, so it is stored as text under VARCHAR.
				xs = new String(xb, "US-ASCII");
			} catch (UnsupportedEncodingException uee) {
				throw new SQLException(uee.getMessage());
			}
		}
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.VARCHAR, parameters);
		if (state != 3) {
			statement.setAsciiStream(
				parameterIndex, x, length);
		}
		parameters.setValue(
			parameterIndex,
			xs == null ? null :
				Row.convert(
					xs,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setUnicodeStream(int,
	 * java.io.InputStream, int)
	 */
	public void setUnicodeStream(
		int parameterIndex,
		InputStream x,
		int length) throws SQLException {
		int state = connection.getState();
		byte[] xb = null;
		ensureStatement();
		if (x != null) {
			xb = ResultSet.buffer(x, length);
			if (state == 1
					|| state == 2) {
				x = new ByteArrayInputStream(xb);
			}
		}
		String xs = null;
		if (xb != null) {
			try {
				// Decoded as UTF-8 for the kept copy, while the real statement receives a stream
				// over the raw bytes.
				xs = new String(xb, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				throw new SQLException(uee.getMessage());
			}
		}
		((ParameterMetaData)parameterMetaData).ensureType(
			parameterIndex, Types.VARCHAR, parameters);
		if (state != 3) {
			statement.setUnicodeStream(parameterIndex, x, length);
		}
		parameters.setValue(
			parameterIndex,
			xs == null ? null :
				Row.convert(
					xs,
					parameterMetaData.getParameterType(parameterIndex)));
	}
	/**
	 * @see java.sql.PreparedStatement#setArray(int, java.sql.Array)
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		// Throws UnsupportedOperationException, which is unchecked, so a caller that catches only
		// SQLException does not catch it.
		throw new UnsupportedOperationException(
			"The setArray() method has not yet been implemented.");
	}
	/**
	 * @see java.sql.PreparedStatement#setBlob(int, java.sql.Blob)
	 */
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw new UnsupportedOperationException(
			"The setBlob() method has not yet been implemented.");
	}
	/**
	 * @see java.sql.PreparedStatement#setClob(int, java.sql.Clob)
	 */
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw new UnsupportedOperationException(
			"The setClob() method has not yet been implemented.");
	}
	/**
	 * @see java.sql.PreparedStatement#setRef(int, java.sql.Ref)
	 */
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new UnsupportedOperationException(
			"The setRef() method has not yet been implemented.");
	}
	/**
	 * @see java.sql.PreparedStatement#executeQuery()
	 */
	public java.sql.ResultSet executeQuery() throws SQLException {
		// Arguments are collected before ensureStatement. In state 3, handleQuery receives null
		// instead of a real result set, and sqlExecuted runs only if handleQuery returns without
		// throwing.
		String[] arguments = getArguments();
		ensureStatement();
		java.sql.ResultSet rs =
			handleQuery(
				connection,
				this,
				baseSQL,
				0,
				false,
				connection.getState() == 3 ?
					null :
					statement.executeQuery(),
				arguments,
				driver);
		sqlExecuted(baseSQL);
		return rs;
	}
	/**
	 * @see java.sql.PreparedStatement#executeUpdate()
	 */
	public int executeUpdate() throws SQLException {
		String[] arguments = getArguments();
		ensureStatement();
		// In state 3 the update count passed to handleQuery is 0. The count returned is whatever
		// handleQuery reports.
		int rows =
			handleQuery(
			connection,
			this,
			baseSQL, 0, false,
			connection.getState() == 3 ?
				0 :
				statement.executeUpdate(),
			arguments);
		setLastUpdateSQL(baseSQL);
		return rows;
	}
	/**
	 * @see java.sql.PreparedStatement#execute()
	 */
	public boolean execute() throws SQLException {
		ensureStatement();
		boolean multiresult = false;
		// States 1 and 2 run the real statement, and state 3 starts a multi-result from the SQL
		// and its arguments. Any other state leaves the result false. multiResultStarted is called
		// in every case.
		switch (connection.getState()) {
			case 1:
			case 2:
				multiresult = statement.execute();
				break;
			case 3:
				multiresult =
					startMultiResult(baseSQL, getArguments());
				break;
		}
		multiResultStarted(baseSQL);
		return multiresult;
	}
	/**
	 * @see java.sql.PreparedStatement#getResultSet()
	 */
	public java.sql.ResultSet getResultSet() throws SQLException {
		// The arguments are rebuilt on each call, so they reflect the parameters current at that
		// moment.
		String[] arguments = getArguments();
		return getResultSet(arguments);
	}
	/**
	 * @see java.sql.PreparedStatement#addBatch()
	 */
	public void addBatch() throws SQLException {
		int state = connection.getState();
		ensureStatement();
		// Only states 1 and 2 forward to the real statement, but the SQL and its arguments are
		// added to the batch in every state.
		if (state == 1 ||
			state == 2) {
			statement.addBatch();
		}
		addBatchedSQL(baseSQL, getArguments());
	}
	protected void ensureStatement() throws SQLException {
		ensureOpen();
		// In state 3 no real statement is prepared, which is why every setter skips forwarding in
		// that state.
		if (connection.getState() != 3 &&
			statement == null) {
			setStatement(connection.getRealConnection().
				prepareStatement(baseSQL));
		}
	}
	/**
	 * Keeps the typed field and the superclass reference on the same object. The cast throws
	 * ClassCastException if foreign is not a PreparedStatement.
	 */
	protected void setStatement(java.sql.Statement foreign) {
		statement = (java.sql.PreparedStatement)foreign;
		super.setStatement(foreign);
	}
	/**
	 * Returns a flat array of name/value pairs, with two slots per parameter.
	 */
	protected String[] getArguments() {
		// commit runs on the Row before its values are copied.
		parameters.commit();
		ParameterMetaData pmd = parameterMetaData instanceof ParameterMetaData ?
			(ParameterMetaData)parameterMetaData :
			null;
		Object[] values = parameters.getValuesCopy();
		String[] result = new String[values.length * 2];
		// For two unnamed parameters, where the first holds a value and the second is null, the
		// result is arg1, the first value converted to LONGVARCHAR text, arg2, null.
		for (int index = 0, ri = 0; index < values.length; index++) {
			try {
				// Names come from the meta data only when it is this package's type. Otherwise
				// each name is arg followed by the 1-based index.
				if (pmd != null)
					result[ri] = pmd.getParameterName(index + 1);
				if (result[ri] == null)
					result[ri] = "arg" + (index + 1);
				ri++;
				// An OUT parameter gets ? as its value, since the caller does not supply one.
				if (parameterMetaData.getParameterMode(index + 1)
						== ParameterMetaData.parameterModeOut) {
					result[ri] = "?";
				} else {
					result[ri] =
						values[index] == null ?
							null :
							(String)Row.convert(
								values[index], Types.LONGVARCHAR);
				}
				ri++;
			} catch (SQLException sql) {
			}
		}
		return result;
	}
	/**
	 * True only for a non-null iface that this object's class implements or extends. No inner
	 * object is ever reported.
	 */
	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface != null && iface.isAssignableFrom(getClass());
	}
	/**
	 * Returns this for any interface that isWrapperFor accepts, and never the real statement.
	 */
	public Object unwrap(Class iface) throws SQLException {
		if (isWrapperFor(iface)) {
			return this;
		}
		throw new SQLException(getClass().getCanonicalName() +
				       " does not wrap " +
				       iface.getCanonicalName());
	}

	/**
	 * Same steps as the form with a length, except that the whole stream is read because no length
	 * is given.
	 */
	public void setAsciiStream(int param, InputStream value) throws SQLException {
		int state = connection.getState();
		byte[] xb = null;
		ensureStatement();
		if (value != null) {
			xb = ResultSet.buffer(value);
			if (state == 1 ||
			    state == 2) {
				value = new ByteArrayInputStream(xb);
			}
		}
		String xs = null;
		if (xb != null) {
			try {
				xs = new String(xb, "US-ASCII");
			} catch (UnsupportedEncodingException uee) {
				throw new SQLException(uee.getMessage());
			}
		}
		((ParameterMetaData)parameterMetaData).ensureType(param,
								  Types.VARCHAR,
								  parameters);
		if (state != 3) {
			statement.setAsciiStream(param, value);
		}
		parameters.setValue(
			param,
			xs == null ?
			null :
			Row.convert(xs,
				    parameterMetaData.getParameterType(param)));
	}

	/**
	 * The long length is cast to int only for buffering; the real statement receives the long
	 * value.
	 */
	public void setAsciiStream(int param, InputStream value, long length) throws SQLException {
		int state = connection.getState();
		byte[] xb = null;
		ensureStatement();
		if (value != null) {
			xb = ResultSet.buffer(value, (int)length);
			if (state == 1 ||
			    state == 2) {
				value = new ByteArrayInputStream(xb);
			}
		}
		String xs = null;
		if (xb != null) {
			try {
				xs = new String(xb, "US-ASCII");
			} catch (UnsupportedEncodingException uee) {
				throw new SQLException(uee.getMessage());
			}
		}
		((ParameterMetaData)parameterMetaData).ensureType(param,
								  Types.VARCHAR,
								  parameters);
		if (state != 3) {
			statement.setAsciiStream(param, value, length);
		}
		parameters.setValue(
			param,
			xs == null ?
			null :
			Row.convert(xs,
				    parameterMetaData.getParameterType(param)));
	}

	/**
	 * As in the form with a length, state 1 leaves the stream unbuffered and the kept value null.
	 */
	public void setBinaryStream(int param, InputStream value) throws SQLException {
		int state = connection.getState();
		byte[] xb = null;
		ensureStatement();
		if (value != null && state != 1) {
			xb = ResultSet.buffer(value);
			if (state == 2) {
				value = new ByteArrayInputStream(xb);
			}
		}
		((ParameterMetaData)parameterMetaData).ensureType(param,
								  Types.BINARY,
								  parameters);
		if (state != 3) {
			statement.setBinaryStream(param, value);
		}
		parameters.setValue(
			param,
			xb == null ?
			null :
			Row.convert(xb,
				    parameterMetaData.getParameterType(param)));
	}

	public void setBinaryStream(int param, InputStream value, long length) throws SQLException {
		// The cast keeps only the low 32 bits, so a length above Integer.MAX_VALUE becomes a
		// different int, for example 2147483648 becomes -2147483648.
		setBinaryStream(param, value, (int) length);
	}

	/**
	 * Same unchecked failure as the other Blob, Clob and NClob setters.
	 */
	public void setBlob(int param, InputStream inputStream) throws SQLException {
		throw new UnsupportedOperationException(
			"The setBlob() method has not yet been implemented.");
	}

	public void setBlob(int param, InputStream inputStream, long length) throws SQLException {
		throw new UnsupportedOperationException(
			"The setBlob() method has not yet been implemented.");
	}

	/**
	 * Same rules as the character stream form with a length, except that the whole reader is read.
	 */
	public void setCharacterStream(int param, Reader value) throws SQLException {
		int state = connection.getState();
		String xs = null;
		ensureStatement();
		if (value != null && state != 1) {
			xs = ResultSet.buffer(value);
			if (state == 2) {
				value = new StringReader(xs);
			}
		}
		((ParameterMetaData)parameterMetaData).ensureType(param,
								  Types.VARCHAR,
								  parameters);
		if (state != 3) {
			statement.setCharacterStream(param, value);
		}
		parameters.setValue(
			param,
			xs == null ?
			null :
			Row.convert(xs,
				    parameterMetaData.getParameterType(param)));
	}

	public void setCharacterStream(int param, Reader value, long length) throws SQLException {
		// Delegates with the same int cast as setBinaryStream, so lengths above Integer.MAX_VALUE
		// wrap.
		setCharacterStream(param, value, (int) length);
	}

	public void setClob(int param, Reader reader) throws SQLException {
		throw new UnsupportedOperationException(
			"The setClob() method has not yet been implemented.");
	}

	public void setClob(int param, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException(
			"The setClob() method has not yet been implemented.");
	}

	/**
	 * National character streams are requested as LONGNVARCHAR. Buffering follows the character
	 * stream rules, so it is skipped in state 1.
	 */
	public void setNCharacterStream(int param, Reader value) throws SQLException {
		int state = connection.getState();
		String xs = null;
		ensureStatement();
		if (value != null && state != 1) {
			xs = ResultSet.buffer(value);
			if (state == 2) {
				value = new StringReader(xs);
			}
		}
		((ParameterMetaData)parameterMetaData).ensureType(param,
								  Types.LONGNVARCHAR,
								  parameters);
		if (state != 3) {
			statement.setNCharacterStream(param, value);
		}
		parameters.setValue(
			param,
			xs == null ?
			null :
			Row.convert(xs,
				    parameterMetaData.getParameterType(param)));
	}

	public void setNCharacterStream(int param, Reader value, long length) throws SQLException {
		int state = connection.getState();
		String xs = null;
		ensureStatement();
		if (value != null && state != 1) {
			// The length is cast to int only for buffering; the real statement gets the long.
			xs = ResultSet.buffer(value, (int)length);
			if (state == 2) {
				value = new StringReader(xs);
			}
		}
		((ParameterMetaData)parameterMetaData).ensureType(param,
								  Types.LONGNVARCHAR,
								  parameters);
		if (state != 3) {
			statement.setNCharacterStream(param, value, length);
		}
		parameters.setValue(
			param,
			xs == null ?
			null :
			Row.convert(xs,
				    parameterMetaData.getParameterType(param)));


	}

	public void setNClob(int param, NClob value) throws SQLException {
		throw new UnsupportedOperationException(
			"The setNClob() method has not yet been implemented.");
	}

	public void setNClob(int param, Reader reader) throws SQLException {
		throw new UnsupportedOperationException(
			"The setNClob() method has not yet been implemented.");
	}

	public void setNClob(int param, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException(
			"The setNClob() method has not yet been implemented.");
	}

		/**
		 * Requests LONGNVARCHAR, the same type that setNCharacterStream requests.
		 */
		public void setNString(int param, String x) throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			param, Types.LONGNVARCHAR, parameters);
		if (state != 3) {
			statement.setNString(param, x);
		}
		parameters.setValue(
			param,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(param)));
	}

	/**
	 * The RowId object is converted through Row.convert to the type the meta data reports, and is
	 * not otherwise read here.
	 */
	public void setRowId(int param, java.sql.RowId x)  throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			param, Types.ROWID, parameters);
		if (state != 3) {
			statement.setRowId(param, x);
		}
		parameters.setValue(
			param,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(param)));
	}

	/**
	 * The SQLXML object is converted and kept as given; this method does not read it into text.
	 */
	public void setSQLXML(int param, SQLXML x)
	throws SQLException {
		int state = connection.getState();
		ensureStatement();
		((ParameterMetaData)parameterMetaData).ensureType(
			param, Types.SQLXML, parameters);
		if (state != 3) {
			statement.setSQLXML(param, x);
		}
		parameters.setValue(
			param,
			x == null ? null :
				Row.convert(
					x,
					parameterMetaData.getParameterType(param)));
	}
}
