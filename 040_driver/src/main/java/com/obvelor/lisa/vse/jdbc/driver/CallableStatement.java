package com.obvelor.lisa.vse.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A simple wrapper for a <code>CallableStatement</code> object.
 */

public class CallableStatement
  extends PreparedStatement
  implements java.sql.CallableStatement
{

  /**
   * The wrapped statement.
   */

  private java.sql.CallableStatement statement;

  /**
   * Where we track if the last value was null.
   */

  private boolean lastWasNull;

  /**
   * Create a new statement based on an existing JDBC statement.
   *
   * @param connection The connection this is based on.
   * @param statement  The statement this is based on.
   * @param sql        The sql for this statement.
   * @param driver     The driver creating this statement.
   *
   * @throws SQLException If one occurs previewing the metadata.
   */

  CallableStatement(Connection          connection,
                    java.sql.CallableStatement statement,
                    String              sql,
                    Driver              driver)
         throws SQLException
  {

    // The wrapped call is kept in its own field with its callable type, so the named and output
    // methods below can use it without casting.
    super(connection,statement,sql,driver);
    this.statement = statement;
    this.lastWasNull = false;

  }

  /**
   * Update the specified metadata based on the actual meta data.
   *
   * @param meta The metadata to update.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  protected void updateParameterMetaData(ParameterMetaData meta)
            throws SQLException
  {

    // Naming is attempted only when the SQL text holds a recognisable call and the connection
    // state is 2. Otherwise the parameters keep whatever names they already have.
    String procedure = parseProcedureName(getSQLText());
    if (procedure != null && connection.getState() == 2) {
      tryToNameParameters(procedure,(ParameterMetaData)getParameterMetaData());
    }

  }

  /**
   * Try to name the parameters, based on externally discovered metadata.
   * Named parameters are "more correct", however, names are not strictly required.
   *
   * @param procedure The name of the procedure.
   * @param data The metadata to update.
   *
   * @throws SQLException If one occurs.
   */

  private void tryToNameParameters(String           procedure,
                                   ParameterMetaData data)
          throws SQLException
  {

    DatabaseMetaData source = connection.getRealConnection().getMetaData();
    java.sql.ResultSet      results;
    int                     loop;
    // A qualified name is split at the first dot only. For example, "sch.proc" becomes schema
    // "sch" and procedure "proc", and "a.b.c" becomes schema "a" and procedure "b.c". Without a
    // dot, schema stays null, which getProcedureColumns treats as not narrowing by schema.
    int                     dot = procedure.indexOf('.');
    String                  schema = dot < 0 ? null : procedure.substring(0,dot).trim();
    List                    names;

    if (dot >= 0) {
      procedure = procedure.substring(dot + 1).trim();
    }

    // The catalog comes from the real connection, and the column name pattern null asks for every
    // column of the matching procedures.
    results = source.getProcedureColumns(connection.getRealConnection().getCatalog(),
                                          schema,
                                          procedure,
                                          null);

    try {
      names = getParameterNameList(results,data);
    }

    finally {
      results.close();
    }

    // Well?  did we get named parameters?

    if (names != null) {
      // Names are applied by position starting at 1, in the order the metadata rows matched the
      // known types.
      for (loop = 0; loop < names.size(); loop++) {
        data.setParameterName(loop + 1,(String)names.get(loop));
      }
    }

  }

  /**
   * Try to pull the parameter names from the metadata ResultSet.
   * We try to match on used parameter positions and class types.
   * This does not guarantee that we are right, we just try to.
   *
   * @param results  The parameter metadata.
   * @param meta The actual parameter metadata we are trying to name.
   *
   * @return Null if we couldn't get the names, the names otherwise.
   *
   * @throws SQLException If the result set throws one.
   */

  private List getParameterNameList(java.sql.ResultSet results,
                                    ParameterMetaData  meta)
          throws SQLException
  {

    // Matching runs per procedure. Rows are grouped by the key catalog.schema.proc, and each group
    // is scored by how many leading rows have a data type equal to the already known type at the
    // same position. A group is accepted only if exactly count names were collected, so a partial
    // match or an overload with more parameters is never used.
    int      count = meta.getParameterCount();
    List     names = new ArrayList(count);
    // Starts as the empty string so the first qualifying row always counts as a new procedure and
    // resets the state.
    String   lastProc = "";
    // Holds the next 1-based position to match within the current group. Zero means the group has
    // already failed on a type mismatch, so its remaining rows are ignored until the key changes.
    int      position = 1;
    String   catalog,schema,proc,parameterName;
    int      type;

    while(results.next()) {
      // Columns of DatabaseMetaData.getProcedureColumns().
      catalog = results.getString(1);
      schema  = results.getString(2);
      proc    = results.getString(3);
      parameterName = results.getString(4);
      type    = results.getInt(5);
      // Only IN, INOUT, OUT and return-value columns take part. Result-set columns and unknown
      // kinds are skipped without moving position, so they cannot shift the numbering.
      if (type != DatabaseMetaData.procedureColumnIn &&
          type != DatabaseMetaData.procedureColumnInOut &&
          type != DatabaseMetaData.procedureColumnOut &&
          type != DatabaseMetaData.procedureColumnReturn) {
        continue;
      }
      // A null catalog or schema is simply left out. For example, catalog null, schema "dbo" and
      // proc "p" give the key "dbo.p"; both parts null give "p".
      proc = (catalog == null ? "" : catalog + ".") +
             (schema == null ? "" : schema + ".") +
             proc;
      // A change of key closes the previous group. If that group produced exactly count names it
      // wins at once, and later overloads are never examined.
      if (!lastProc.equals(proc)) {

        // OK, new procedure receiving data,
        // let's interpret the prior results.

        if (names.size() == count) {
          return names;
        }

        // Clearing the list and restarting at position 1 means names from a failed group never
        // carry into the next one.
        names.clear();
        position = 1;
        lastProc = proc;

      }

      // Column 6 of getProcedureColumns is DATA_TYPE, a java.sql.Types code, and it is compared
      // with the type this statement already holds for that position.
      if (position > 0) {
        type = results.getInt(6);
        // Names are taken only while types agree in order. For example, with known types INTEGER,
        // VARCHAR and rows INTEGER "a", VARCHAR "b", the result is ["a","b"]. If the second row is
        // DATE instead, position drops to 0 and the group yields nothing.
        if (type == meta.getParameterType(position)) {
          names.add(parameterName);
          ++position;
        }

        else {
          // The last group is never closed by a key change inside the loop, so it is checked here.
          // An empty result set with count 0 returns an empty list rather than null.
          position = 0;
        }
        
      }

    }

    // The last group is never closed by a key change inside the loop, so it is checked here. An
    // empty result set with count 0 returns an empty list rather than null.
    if (names.size() == count) {
      return names;
    }

    return null;

  }

  /**
   * Set a named parameter to null.
   *
   * @param parameterName   The parameter name.
   * @param sqlType    The SQL type of the parameter.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setNull(String parameterName,
                      int    sqlType) throws SQLException {

    // The state is read once at entry, so every branch below sees the same value even if the
    // connection changes state during the call.
    int                 state   = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    // In state 3 no wrapped statement exists, so only the stored row is updated.
    if (state != 3) {
      statement.setNull(parameterName,sqlType);
    }

    pmd = (ParameterMetaData)getParameterMetaData();
    parameter = pmd.findParameter(parameterName);
    // The row is grown to cover this index before the nullability check, so setValue cannot index
    // past its end.
    pmd.ensureSize(parameter,parameters);
    // The rejection happens after the wrapped statement was already given the null, so in other
    // states the driver's own setNull has already run.
    if (pmd.isNullable(parameter) == java.sql.ParameterMetaData.parameterNoNulls) {
      throw new SQLException("Parameter is not nullable.");
    }

    parameters.setValue(parameter,null);

  }

  /**
   * Set a named parameter to null.
   *
   * @param parameterName   The parameter name.
   * @param sqlType    The SQL type of the parameter.
   * @param typeName      The SQL type name of the parameter.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setNull(String parameterName,
                      int    sqlType,
                      String typeName) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    if (state != 3) {
      statement.setNull(parameterName,sqlType,typeName);
    }

    pmd = (ParameterMetaData)getParameterMetaData();
    parameter = pmd.findParameter(parameterName);
    pmd.ensureSize(parameter,parameters);
    if (pmd.isNullable(parameter) == java.sql.ParameterMetaData.parameterNoNulls) {
      throw new SQLException("Parameter is not nullable.");
    }

    parameters.setValue(parameter,null);

  }

  /**
   * Set the value of an object.
   *
   * @param parameterName The name of the parameter.
   * @param value     The new value.  This should match the parameter type.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setObject(String parameterName,
                        Object value) throws SQLException {

    // Every setter follows one pattern. The type is ensured in the metadata first, the wrapped
    // call is given the value unless the state is 3, and then a copy converted to the parameter's
    // recorded type is stored for later replay.
    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    // The type is ensured before the lookup below, so a name not seen before is registered before
    // findParameter resolves it.
    pmd.ensureType(parameterName,Types.JAVA_OBJECT,parameters);
    if (state != 3) {
      statement.setObject(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    // The value is converted to whatever type the metadata now holds, which may be a type set
    // earlier rather than JAVA_OBJECT.
    parameters.setValue(parameter,value == null ? null : Row.convert(value,pmd.getParameterType(parameter)));

  }

  /**
   * Set the value of an object.
   *
   * @param parameterName The name of the parameter.
   * @param value     The new value.  This should match the parameter type.
   * @param sqlType   The type the value should be set to.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setObject(String parameterName,
                        Object value,
                        int    sqlType) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,sqlType,parameters);
    if (state != 3) {
      statement.setObject(parameterName,value,sqlType);
    }

    parameter = pmd.findParameter(parameterName);

    // A BigDecimal is rebuilt from its string and forced to scale 0 for storage only; the wrapped
    // call already received the original. For example, 12.00 becomes 12, and 12.5 is rounded half
    // up to 13.
    if (value instanceof BigDecimal) {
      BigDecimal     number = new BigDecimal(value.toString());
      value = number.setScale(0,BigDecimal.ROUND_HALF_UP);
    }

    // Unlike the single-argument form, this converts to the caller's sqlType rather than the
    // metadata type.
    parameters.setValue(parameter,value == null ? null : Row.convert(value,sqlType));

  }

  /**
   * Set the value of an object.
   *
   * @param parameterName The name of the parameter.
   * @param value     The new value.  This should match the parameter type.
   * @param sqlType   The type the value should be set to.
   * @param scale     The scale of the value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setObject(String parameterName,
                        Object value,
                        int    sqlType,
                        int    scale) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,sqlType,parameters);
    if (state != 3) {
      statement.setObject(parameterName,value,sqlType,scale);
    }

    parameter = pmd.findParameter(parameterName);

    // The stored copy takes the caller's scale. For example, 3.1 at scale 2 becomes 3.10, and
    // 3.14159 at scale 2 is rounded half up to 3.14.
    if (value instanceof BigDecimal) {
      BigDecimal     number = new BigDecimal(value.toString());
      value = number.setScale(scale,BigDecimal.ROUND_HALF_UP);
    }

    parameters.setValue(parameter,value == null ? null : Row.convert(value,sqlType));

  }

  /**
   * Set a named parameter to a boolean value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setBoolean(String  parameterName,
                         boolean value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.BOOLEAN,parameters);
    if (state != 3) {
      statement.setBoolean(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    // The primitive is boxed to a Boolean before conversion, because Row.convert works on objects.
    parameters.setValue(parameter,Row.convert(value ? Boolean.TRUE : Boolean.FALSE,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a byte value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setByte(String parameterName,
                      byte   value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.TINYINT,parameters);
    if (state != 3) {
      statement.setByte(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    // Primitives are boxed before conversion to the recorded parameter type.
    parameters.setValue(parameter,Row.convert(new Byte(value),pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a short value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setShort(String parameterName,
                       short  value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.SMALLINT,parameters);
    if (state != 3) {
      statement.setShort(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,Row.convert(new Short(value),pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to an int value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setInt(String parameterName,
                     int    value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.INTEGER,parameters);
    if (state != 3) {
      statement.setInt(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,Row.convert(new Integer(value),pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a long value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setLong(String parameterName,
                      long   value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.BIGINT,parameters);
    if (state != 3) {
      statement.setLong(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,Row.convert(new Long(value),pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a float value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setFloat(String parameterName,
                       float  value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.FLOAT,parameters);
    if (state != 3) {
      statement.setFloat(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,Row.convert(new Float(value),pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a double value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setDouble(String parameterName,
                        double value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.DOUBLE,parameters);
    if (state != 3) {
      statement.setDouble(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,Row.convert(new Double(value),pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a BigDecimal value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setBigDecimal(String     parameterName,
                            BigDecimal value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.NUMERIC,parameters);
    if (state != 3) {
      statement.setBigDecimal(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,value == null ? null : Row.convert(value,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a Date value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setDate(String parameterName,
                      Date   value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.DATE,parameters);
    if (state != 3) {
      statement.setDate(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,value == null ? null : Row.convert(value,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a Date value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   * @param calendar  The time zone data.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setDate(String   parameterName,
                      Date     value,
                      Calendar calendar) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.DATE,parameters);
    if (state != 3) {
      statement.setDate(parameterName,value,calendar);
    }

    parameter = pmd.findParameter(parameterName);
    if (value != null) {
      // The stored copy is shifted by the calendar so replay holds the adjusted instant. The
      // wrapped call has already received the raw date with the calendar.
      value = new Date(ResultSet.adjustTime(value,calendar));
    }

    parameters.setValue(parameter,value == null ? null : Row.convert(value,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a Time value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setTime(String parameterName,
                      Time   value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.TIME,parameters);
    if (state != 3) {
      statement.setTime(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,value == null ? null : Row.convert(value,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a Time value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   * @param calendar  The time zone data.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setTime(String   parameterName,
                      Time     value,
                      Calendar calendar) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.TIME,parameters);
    if (state != 3) {
      statement.setTime(parameterName,value,calendar);
    }

    parameter = pmd.findParameter(parameterName);
    if (value != null) {
      // The stored copy is shifted by the calendar so replay holds the adjusted instant. The
      // wrapped call has already received the raw time with the calendar.
      value = new Time(ResultSet.adjustTime(value,calendar));
    }

    parameters.setValue(parameter,value == null ? null : Row.convert(value,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a Timestamp value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setTimestamp(String    parameterName,
                           Timestamp value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.TIMESTAMP,parameters);
    if (state != 3) {
      statement.setTimestamp(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,value == null ? null : Row.convert(value,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a Timestamp value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   * @param calendar  The time zone data.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setTimestamp(String    parameterName,
                           Timestamp value,
                           Calendar  calendar) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.TIMESTAMP,parameters);
    if (state != 3) {
      statement.setTimestamp(parameterName,value,calendar);
    }

    parameter = pmd.findParameter(parameterName);
    if (value != null) {
      // The stored copy is shifted by the calendar so replay holds the adjusted instant. The
      // wrapped call has already received the raw timestamp with the calendar.
      value = new Timestamp(ResultSet.adjustTime(value,calendar));
    }

    parameters.setValue(parameter,value == null ? null : Row.convert(value,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a String value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setString(String parameterName,
                        String value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.VARCHAR,parameters);
    if (state != 3) {
      statement.setString(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,value == null ? null : Row.convert(value,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a URL value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setURL(String parameterName,
                     URL    value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    // A URL is stored as VARCHAR and converted to the recorded type of the parameter.
    pmd.ensureType(parameterName,Types.VARCHAR,parameters);
    if (state != 3) {
      statement.setURL(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,value == null ? null : Row.convert(value,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a byte array value.
   *
   * @param parameterName   The parameter name.
   * @param value     The new value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setBytes(String parameterName,
                       byte[] value) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.BINARY,parameters);
    if (state != 3) {
      statement.setBytes(parameterName,value);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,value == null ? null : Row.convert(value,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a binary data stream value.
   *
   * @param parameterName   The parameter name.
   * @param stream    The new value.
   * @param length    THe number of bytes in the stream.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setBinaryStream(String      parameterName,
                              InputStream stream,
                              int         length) throws SQLException {

    // The stream can be read only once but is needed twice, once for the wrapped call and once for
    // storage. It is therefore buffered first and, in states 1 and 2, replaced with an in-memory
    // copy.
    int                 state = connection.getState();
    byte[]              buffer = null;
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    if (stream != null) {
      // At most length bytes are buffered, and the wrapped call is still told the original length.
      buffer = ResultSet.buffer(stream,length);
      // In state 3 the stream is not handed on, so no replacement is built.
      if (state == 1 || state == 2) {
        stream = new ByteArrayInputStream(buffer);
      }
    }

    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.BINARY,parameters);
    if (state != 3) {
      statement.setBinaryStream(parameterName,stream,length);
    }

    parameter = pmd.findParameter(parameterName);
    // The stored value comes from the buffer, so a null stream stores null.
    parameters.setValue(parameter,buffer == null ? null : Row.convert(buffer,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to a character stream value.
   *
   * @param parameterName   The parameter name.
   * @param reader    The new value.
   * @param length    The number of characters in the stream.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setCharacterStream(String parameterName,
                                 Reader reader,
                                 int    length) throws SQLException {

    int                 state = connection.getState();
    String              string = null;
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    if (reader != null) {
      // The reader is buffered up to length characters, then replaced in states 1 and 2 so the
      // wrapped call receives the same text.
      string = ResultSet.buffer(reader,length);
      if (state == 1 || state == 2) {
        reader = new StringReader(string);
      }
    }

    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.VARCHAR,parameters);
    if (state != 3) {
      statement.setCharacterStream(parameterName,reader,length);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,string == null ? null : Row.convert(string,pmd.getParameterType(parameter)));

  }

  /**
   * Set a named parameter to an ascii stream value.
   *
   * @param parameterName   The parameter name.
   * @param stream    The new value.
   * @param length    The number of bytes in the stream.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void setAsciiStream(String      parameterName,
                             InputStream stream,
                             int         length) throws SQLException {

    int                 state = connection.getState();
    byte[]              buffer = null;
    ParameterMetaData   pmd;
    int                 parameter;
    String              string = null;

    ensureStatement();
    if (stream != null) {
      // The bytes are buffered so they can be both passed on and decoded.
      buffer = ResultSet.buffer(stream,length);
      if (state == 1 || state == 2) {
        stream = new ByteArrayInputStream(buffer);
      }
    }

    if (buffer != null) {
      try {
        // The stored copy is decoded as US-ASCII to match an ascii stream. Bytes above 127 decode
        // to the replacement character.
        string = new String(buffer,"US-ASCII");
      }

      catch(UnsupportedEncodingException uee) {
        // The UnsupportedEncodingException is rethrown as an SQLException so the method keeps the
        // JDBC exception contract.
        throw new SQLException(uee.getMessage());
      }
    }

    pmd = (ParameterMetaData)getParameterMetaData();
    pmd.ensureType(parameterName,Types.VARCHAR,parameters);
    if (state != 3) {
      statement.setAsciiStream(parameterName,stream,length);
    }

    parameter = pmd.findParameter(parameterName);
    parameters.setValue(parameter,string == null ? null : Row.convert(string,pmd.getParameterType(parameter)));

  }

  /**
   * Register a specific output parameter.
   *
   * @param parameter The parameter index.
   * @param sqlType   The type of the parameter.  The value
   *                  returned will be converted to this type.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void registerOutParameter(int parameter,
                                   int sqlType) throws SQLException {

    // Registering an output parameter reaches the wrapped call unless the state is 3. The type is
    // recorded in metadata unless the state is 1, and metadata is recorded only in state 2 when
    // the metadata is not an avatar.
    int                 state = connection.getState();
    ParameterMetaData   pmd;

    ensureStatement();
    if (state != 3) {
      statement.registerOutParameter(parameter,sqlType);
    }

    // In state 1 only the wrapped call learns the output type, and the local metadata is left
    // untouched.
    if (state != 1) {
      pmd = (ParameterMetaData)getParameterMetaData();
      pmd.ensureType(parameter,sqlType,parameters);
      // Recording happens after ensureType, so the recorded metadata already includes this
      // registration.
      if (state == 2 && !pmd.isAvatar()) {
        recordMetaData();
      }
    }

  }

  /**
   * Register a specific output parameter.
   *
   * @param parameterName The parameter name.
   * @param sqlType   The type of the parameter.  The value
   *                  returned will be converted to this type.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void registerOutParameter(String parameterName,
                                   int    sqlType) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;

    ensureStatement();
    if (state != 3) {
      statement.registerOutParameter(parameterName,sqlType);
    }

    if (state != 1) {
      pmd = (ParameterMetaData)getParameterMetaData();
      pmd.ensureType(parameterName,sqlType,parameters);
      if (state == 2 && !pmd.isAvatar()) {
        recordMetaData();
      }
    }

  }

  /**
   * Register a specific output parameter.
   *
   * @param parameter The parameter index.
   * @param sqlType   The type of the parameter.  The value
   *                  returned will be converted to this type.
   * @param typeName  The name of the type for the parameter.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void registerOutParameter(int    parameter,
                                   int    sqlType,
                                   String typeName) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;

    ensureStatement();
    if (state != 3) {
      statement.registerOutParameter(parameter,sqlType,typeName);
    }

    if (state != 1) {
      pmd = (ParameterMetaData)getParameterMetaData();
      pmd.ensureType(parameter,sqlType,parameters);
      // The type name is stored after ensureType, so the slot exists when it is written.
      pmd.setParameterTypeName(parameter,typeName);
      if (state == 2 && !pmd.isAvatar()) {
        recordMetaData();
      }
    }

  }

  /**
   * Register a specific output parameter.
   *
   * @param parameterName The parameter name.
   * @param sqlType   The type of the parameter.  The value
   *                  returned will be converted to this type.
   * @param typeName  The name of the type for the parameter.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void registerOutParameter(String parameterName,
                                   int    sqlType,
                                   String typeName) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    if (state != 3) {
      statement.registerOutParameter(parameterName,sqlType,typeName);
    }

    if (state != 1) {
      pmd = (ParameterMetaData)getParameterMetaData();
      pmd.ensureType(parameterName,sqlType,parameters);
      // The name is resolved after ensureType has registered it, so the lookup finds the slot.
      parameter = pmd.findParameter(parameterName);
      pmd.setParameterTypeName(parameter,typeName);
      if (state == 2 && !pmd.isAvatar()) {
        recordMetaData();
      }
    }

  }

  /**
   * Register a specific output parameter.
   *
   * @param parameter The parameter index.
   * @param sqlType   The type of the parameter.  The value
   *                  returned will be converted to this type.
   * @param scale     The scale of the data.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void registerOutParameter(int parameter,
                                   int sqlType,
                                   int scale) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;

    ensureStatement();
    if (state != 3) {
      statement.registerOutParameter(parameter,sqlType,scale);
    }

    if (state != 1) {
      pmd = (ParameterMetaData)getParameterMetaData();
      pmd.ensureType(parameter,sqlType,parameters);
      // The scale is stored after ensureType, so the slot exists when it is written.
      pmd.setScale(parameter,scale);
      if (state == 2 && !pmd.isAvatar()) {
        recordMetaData();
      }
    }

  }

  /**
   * Register a specific output parameter.
   *
   * @param parameterName The parameter name.
   * @param sqlType   The type of the parameter.  The value
   *                  returned will be converted to this type.
   * @param scale     The scale of the data.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public void registerOutParameter(String parameterName,
                                   int    sqlType,
                                   int    scale) throws SQLException {

    int                 state = connection.getState();
    ParameterMetaData   pmd;
    int                 parameter;

    ensureStatement();
    if (state != 3) {
      statement.registerOutParameter(parameterName,sqlType,scale);
    }

    if (state != 1) {
      pmd = (ParameterMetaData)getParameterMetaData();
      pmd.ensureType(parameterName,sqlType,parameters);
      // The name is resolved after ensureType has registered it, so the lookup finds the slot.
      parameter = pmd.findParameter(parameterName);
      pmd.setScale(parameter,scale);
      if (state == 2 && !pmd.isAvatar()) {
        recordMetaData();
      }
    }

  }

  /**
   * Was the last parameter read a null?
   *
   * @return True if the last parameter read was a null.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public boolean wasNull() throws SQLException {

    // In state 3 the answer comes from the value last read out of the parameters row, because the
    // wrapped statement was never executed. In other states the wrapped statement decides.
    return connection.getState() == 3 ? lastWasNull : statement.wasNull();

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Object getObject(int parameter) throws SQLException {

    // Every getter follows one pattern. In state 3 it reads the stored parameters row and sets
    // lastWasNull. Otherwise it reads from the wrapped call, and in state 2 it also stores the
    // value and records the call results.
    int        state  = connection.getState();
    Object     result = null;

    ensureStatement();
    if (state == 3) {
      result = parameters.getValue(parameter);
      // A missing value counts as SQL NULL, so wasNull() reports true for it.
      lastWasNull = result == null;
    }

    else {
      result = statement.getObject(parameter);
      if (state == 2) {
        // The value is stored at its index before recording, so the recorded snapshot includes it.
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   * @param typeMap   The type conversion map to use.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Object getObject(int parameter,
                          Map typeMap) throws SQLException {

    int        state  = connection.getState();
    Object     result = null;

    ensureStatement();
    if (state == 3) {
      result = parameters.getValue(parameter);
      lastWasNull = result == null;
    }

    else {
      result = statement.getObject(parameter,typeMap);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported yet.");
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported yet.");
    }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Object getObject(String parameterName) throws SQLException {

    int        state  = connection.getState();
    Object     result = null;

    ensureStatement();
    if (state == 3) {
      // Named access is resolved to an index through the parameter metadata, because the stored
      // row is indexed by position.
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      result = parameters.getValue(parameter);
      lastWasNull = result == null;
    }

    else {
      result = statement.getObject(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   * @param typeMap   The type conversion map to use.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Object getObject(String parameterName,
                          Map    typeMap) throws SQLException {

    int        state  = connection.getState();
    Object     result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      result = parameters.getValue(parameter);
      lastWasNull = result == null;
    }

    else {
      result = statement.getObject(parameterName,typeMap);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public boolean getBoolean(int parameter) throws SQLException {

    int        state  = connection.getState();
    boolean    result = false;

    ensureStatement();
    if (state == 3) {
      Object value = parameters.getValue(parameter);
      // Row.getBoolean turns a stored null into the primitive default. lastWasNull is taken from
      // the raw value, so wasNull() can tell null apart from false.
      result = Row.getBoolean(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getBoolean(parameter);
      if (state == 2) {
        // The primitive is boxed so the stored row holds an object that can be converted back on a
        // later read.
        parameters.setValue(parameter,result ? Boolean.TRUE : Boolean.FALSE);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public boolean getBoolean(String parameterName) throws SQLException {

    int        state  = connection.getState();
    boolean    result = false;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      Object value = parameters.getValue(parameter);
      result = Row.getBoolean(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getBoolean(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result ? Boolean.TRUE : Boolean.FALSE);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public byte getByte(int parameter) throws SQLException {

    int        state  = connection.getState();
    byte       result = 0;

    ensureStatement();
    if (state == 3) {
      Object value = parameters.getValue(parameter);
      // The stored value is converted to a byte, and lastWasNull is set from the raw object so a
      // null is not mistaken for 0.
      result = Row.getByte(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getByte(parameter);
      if (state == 2) {
        parameters.setValue(parameter,new Byte(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public byte getByte(String parameterName) throws SQLException {

    int        state  = connection.getState();
    byte       result = 0;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      Object value = parameters.getValue(parameter);
      result = Row.getByte(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getByte(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,new Byte(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public short getShort(int parameter) throws SQLException {

    int        state  = connection.getState();
    short      result = 0;

    ensureStatement();
    if (state == 3) {
      Object value = parameters.getValue(parameter);
      // The stored value is converted to a short, and lastWasNull is set from the raw object so a
      // null is not mistaken for 0.
      result = Row.getShort(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getShort(parameter);
      if (state == 2) {
        parameters.setValue(parameter,new Short(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public short getShort(String parameterName) throws SQLException {

    int        state  = connection.getState();
    short      result = 0;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      Object value = parameters.getValue(parameter);
      result = Row.getShort(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getShort(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,new Short(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public int getInt(int parameter) throws SQLException {

    int        state  = connection.getState();
    int        result = 0;

    ensureStatement();
    if (state == 3) {
      Object value = parameters.getValue(parameter);
      // The stored value is converted to an int, and lastWasNull is set from the raw object so a
      // null is not mistaken for 0.
      result = Row.getInt(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getInt(parameter);
      if (state == 2) {
        parameters.setValue(parameter,new Integer(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public int getInt(String parameterName) throws SQLException {

    int        state  = connection.getState();
    int        result = 0;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      Object value = parameters.getValue(parameter);
      result = Row.getInt(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getInt(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,new Integer(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public long getLong(int parameter) throws SQLException {

    int        state  = connection.getState();
    long       result = 0;

    ensureStatement();
    if (state == 3) {
      Object value = parameters.getValue(parameter);
      // The stored value is converted to a long, and lastWasNull is set from the raw object so a
      // null is not mistaken for 0.
      result = Row.getLong(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getLong(parameter);
      if (state == 2) {
        parameters.setValue(parameter,new Long(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public long getLong(String parameterName) throws SQLException {

    int        state  = connection.getState();
    long       result = 0;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      Object value = parameters.getValue(parameter);
      result = Row.getLong(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getLong(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,new Long(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public float getFloat(int parameter) throws SQLException {

    int        state  = connection.getState();
    float      result = 0;

    ensureStatement();
    if (state == 3) {
      Object value = parameters.getValue(parameter);
      // The stored value is converted to a float, and lastWasNull is set from the raw object so a
      // null is not mistaken for 0.
      result = Row.getFloat(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getFloat(parameter);
      if (state == 2) {
        parameters.setValue(parameter,new Float(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public float getFloat(String parameterName) throws SQLException {

    int        state  = connection.getState();
    float      result = 0;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      Object value = parameters.getValue(parameter);
      result = Row.getFloat(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getFloat(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,new Float(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public double getDouble(int parameter) throws SQLException {

    int        state  = connection.getState();
    double     result = 0;

    ensureStatement();
    if (state == 3) {
      Object value = parameters.getValue(parameter);
      // The stored value is converted to a double, and lastWasNull is set from the raw object so a
      // null is not mistaken for 0.
      result = Row.getDouble(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getDouble(parameter);
      if (state == 2) {
        parameters.setValue(parameter,new Double(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public double getDouble(String parameterName) throws SQLException {

    int        state  = connection.getState();
    double     result = 0;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      Object value = parameters.getValue(parameter);
      result = Row.getDouble(value);
      lastWasNull = value == null;
    }

    else {
      result = statement.getDouble(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,new Double(result));
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public BigDecimal getBigDecimal(int parameter) throws SQLException {

    int        state  = connection.getState();
    BigDecimal result = null;

    ensureStatement();
    if (state == 3) {
      result = Row.getBigDecimal(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getBigDecimal(parameter);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   * @param scale     The scale of the value.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public BigDecimal getBigDecimal(int parameter,
                                  int scale) throws SQLException {

    int        state  = connection.getState();
    BigDecimal result = null;

    ensureStatement();
    if (state == 3) {
      result = Row.getBigDecimal(parameters.getValue(parameter));
      lastWasNull = result == null;
      // setScale without a rounding mode throws ArithmeticException if nonzero digits would be
      // dropped. For example, 1.25 at scale 1 throws, while 1.20 at scale 1 gives 1.2.
      if (!lastWasNull) {
        result = result.setScale(scale);
      }
    }

    else {
      result = statement.getBigDecimal(parameter,scale);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public BigDecimal getBigDecimal(String parameterName) throws SQLException {

    int        state  = connection.getState();
    BigDecimal result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      result = Row.getBigDecimal(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getBigDecimal(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Date getDate(int parameter) throws SQLException {

    int        state  = connection.getState();
    Date       result = null;

    ensureStatement();
    if (state == 3) {
      result = Row.getDate(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getDate(parameter);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   * @param calendar  The time zone data.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Date getDate(int      parameter,
                      Calendar calendar) throws SQLException {

    int        state  = connection.getState();
    Date       result = null;

    ensureStatement();
    if (state == 3) {
      result = Row.getDate(parameters.getValue(parameter));
      lastWasNull = result == null;
      // A stored date is shifted by the calendar only when present. A null stays null and is not
      // turned into an adjusted epoch.
      if (!lastWasNull) {
        result = new Date(ResultSet.adjustTime(result,calendar));
      }
    }

    else {
      result = statement.getDate(parameter,calendar);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Date getDate(String parameterName) throws SQLException {

    int        state  = connection.getState();
    Date       result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      result = Row.getDate(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getDate(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   * @param calendar  The time zone data.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Date getDate(String   parameterName,
                      Calendar calendar) throws SQLException {

    int        state  = connection.getState();
    Date       result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      result = Row.getDate(parameters.getValue(parameter));
      lastWasNull = result == null;
      // A stored date is shifted by the calendar only when present. A null stays null and is not
      // turned into an adjusted epoch.
      if (!lastWasNull) {
        result = new Date(ResultSet.adjustTime(result,calendar));
      }
    }

    else {
      result = statement.getDate(parameterName,calendar);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Time getTime(int parameter) throws SQLException {

    int        state  = connection.getState();
    Time       result = null;

    ensureStatement();
    if (state == 3) {
      result = Row.getTime(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getTime(parameter);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   * @param calendar  The time zone data.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Time getTime(int      parameter,
                      Calendar calendar) throws SQLException {

    int        state  = connection.getState();
    Time       result = null;

    ensureStatement();
    if (state == 3) {
      result = Row.getTime(parameters.getValue(parameter));
      lastWasNull = result == null;
      // A stored time is shifted by the calendar only when present, so a null is returned
      // unchanged.
      if (!lastWasNull) {
        result = new Time(ResultSet.adjustTime(result,calendar));
      }
    }

    else {
      result = statement.getTime(parameter,calendar);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Time getTime(String parameterName) throws SQLException {

    int        state  = connection.getState();
    Time       result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      result = Row.getTime(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getTime(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   * @param calendar  The time zone data.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Time getTime(String   parameterName,
                      Calendar calendar) throws SQLException {

    int        state  = connection.getState();
    Time       result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      result = Row.getTime(parameters.getValue(parameter));
      lastWasNull = result == null;
      // A stored time is shifted by the calendar only when present, so a null is returned
      // unchanged.
      if (!lastWasNull) {
        result = new Time(ResultSet.adjustTime(result,calendar));
      }
    }

    else {
      result = statement.getTime(parameterName,calendar);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Timestamp getTimestamp(int parameter) throws SQLException {

    int        state  = connection.getState();
    Timestamp  result = null;

    ensureStatement();
    if (state == 3) {
      result = Row.getTimestamp(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getTimestamp(parameter);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   * @param calendar  The time zone data.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Timestamp getTimestamp(int      parameter,
                                Calendar calendar) throws SQLException {

    int        state  = connection.getState();
    Timestamp  result = null;

    ensureStatement();
    if (state == 3) {
      result = Row.getTimestamp(parameters.getValue(parameter));
      lastWasNull = result == null;
      // A stored timestamp is shifted by the calendar only when present, so a null is returned
      // unchanged.
      if (!lastWasNull) {
        result = new Timestamp(ResultSet.adjustTime(result,calendar));
      }
    }

    else {
      result = statement.getTimestamp(parameter,calendar);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Timestamp getTimestamp(String parameterName) throws SQLException {

    int        state  = connection.getState();
    Timestamp  result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      result = Row.getTimestamp(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getTimestamp(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   * @param calendar  The time zone data.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Timestamp getTimestamp(String   parameterName,
                                Calendar calendar) throws SQLException {

    int        state  = connection.getState();
    Timestamp  result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      result = Row.getTimestamp(parameters.getValue(parameter));
      lastWasNull = result == null;
      // A stored timestamp is shifted by the calendar only when present, so a null is returned
      // unchanged.
      if (!lastWasNull) {
        result = new Timestamp(ResultSet.adjustTime(result,calendar));
      }
    }

    else {
      result = statement.getTimestamp(parameterName,calendar);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public String getString(int parameter) throws SQLException {

    int        state  = connection.getState();
    String     result = null;

    ensureStatement();
    if (state == 3) {
      Object value = parameters.getValue(parameter);
      // Any stored type is returned through toString, so a stored number 42 comes back as "42".
      result = value == null ? null : value.toString();
      lastWasNull = result == null;
    }

    else {
      result = statement.getString(parameter);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public String getString(String parameterName) throws SQLException {

    int        state  = connection.getState();
    String     result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      Object value = parameters.getValue(parameter);
      // Any stored type is returned through toString, so a stored number 42 comes back as "42".
      result = value == null ? null : value.toString();
      lastWasNull = result == null;
    }

    else {
      result = statement.getString(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public URL getURL(int parameter) throws SQLException {

    int        state  = connection.getState();
    URL        result = null;

    ensureStatement();
    if (state == 3) {
      // Row.toURL converts the stored value, and lastWasNull follows that result.
      result = Row.toURL(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getURL(parameter);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public URL getURL(String parameterName) throws SQLException {

    int        state  = connection.getState();
    URL        result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      result = Row.toURL(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getURL(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public byte[] getBytes(int parameter) throws SQLException {

    int        state  = connection.getState();
    byte[]     result = null;

    ensureStatement();
    if (state == 3) {
      // Row.getBytes converts the stored value, and lastWasNull follows that result.
      result = Row.getBytes(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getBytes(parameter);
      if (state == 2) {
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter value.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public byte[] getBytes(String parameterName) throws SQLException {

    int        state  = connection.getState();
    byte[]     result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      result = Row.getBytes(parameters.getValue(parameter));
      lastWasNull = result == null;
    }

    else {
      result = statement.getBytes(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        parameters.setValue(parameter,result);
        recordCallResults();
      }
    }

    return result;

  }

    @Override
    public Array getArray(int parameter) throws SQLException {
        throw new UnsupportedOperationException("The getArray() method has not yet been implemented.");
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        throw new UnsupportedOperationException("The getArray() method has not yet been implemented.");
    }

    @Override
    public Blob getBlob(int parameter) throws SQLException {
        throw new UnsupportedOperationException("The getBlob() method has not yet been implemented.");
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        throw new UnsupportedOperationException("The getBlob() method has not yet been implemented.");
    }

    @Override
    public Clob getClob(int parameter) throws SQLException {
        throw new UnsupportedOperationException("The getClob() method has not yet been implemented.");
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        throw new UnsupportedOperationException("The getClob() method has not yet been implemented.");
    }

    @Override
    public Ref getRef(int parameter) throws SQLException {
        throw new UnsupportedOperationException("The getRef() method has not yet been implemented.");
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        throw new UnsupportedOperationException("The getRef() method has not yet been implemented.");
    }

  /**
   * Record the data returned by a call.
   *
   * @throws SQLException If the data cannot be recorded.
   */

  private void recordCallResults()
          throws SQLException {

    // Every output read in state 2 records a fresh snapshot holding all current parameter values,
    // not just the one that was read.
    String[]    arguments = getArguments();

    try {
      // The snapshot captures the split SQL, the raw text, all current parameters and their
      // metadata in one datum passed to driver.record.
      Datum datum =
           new Datum.StoredProcedureOutputParameters(connection,
                                                      SQLLanguage.split(getSQLText()),
                                                      getSQLText(),
                                                      parameters,
                                                      (ParameterMetaData)getParameterMetaData());
      // Keys are added as flat pairs, with a key at the even index and its value at the next one.
      for (int loop = 0;loop < arguments.length;loop += 2) {
        datum.getKeys().put(arguments[loop],arguments[loop + 1]);
      }

      driver.record(datum);
    }

    catch(IOException ioe) {
      // An IOException is wrapped in an SQLException that names the SQL text, so callers only have
      // to handle SQLException.
      throw Connection.wrap(ioe,"recording out parameters for " + getSQLText());
    }

  }

  /**
   * Execute a query.
   *
   * @return a ResultSet that contains the data produced by the
   *         query; never null.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public java.sql.ResultSet executeQuery()
           throws SQLException
  {

    // In state 3, output parameter values are fetched before the superclass runs, so later getters
    // read them from the parameters row.
    if (connection.getState() == 3) {
      retrieveCallResults();
    }

    return super.executeQuery();

  }

  /**
   * Execute an update.
   *
   * @return either (1) the row count for SQL Data Manipulation Language (DML) statements or
   *         (2) 0 for SQL statements that return nothing
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public int executeUpdate()
           throws SQLException
  {

    // In state 3, output parameter values are fetched before the superclass runs, so later getters
    // read them from the parameters row.
    if (connection.getState() == 3) {
      retrieveCallResults();
    }

    return super.executeUpdate();

  }

  /**
   * Execute a general statement.
   *
   * @return true if the first result is a ResultSet object false
   *         if it is an update count or there are no results
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public boolean execute()
         throws SQLException
  {

    // In state 3, output parameter values are fetched before the superclass runs, so later getters
    // read them from the parameters row.
    if (connection.getState() == 3) {
      retrieveCallResults();
    }

    return super.execute();

  }

  /**
   * Retrieve the results of a call.
   *
   * @throws SQLException If the results cannot be retrieved.
   */

  private void retrieveCallResults()
          throws SQLException
  {

    // Arguments are read as flat pairs, with a key at the even index and its value at the next
    // index. For example, {"k1","v1","k2","v2"} adds k1 and k2. An odd-length array would index
    // past the end on its last key.
    String[]    arguments = getArguments();

    try {
      Call.GetStoredProcedureOutputParameters call =
           new Call.GetStoredProcedureOutputParameters(connection,
                                                    SQLLanguage.split(getSQLText()),
                                                    getSQLText(),
                                                    driver.getEndpoint());
      for (int loop = 0;loop < arguments.length;loop += 2) {
        call.getArguments().put(arguments[loop],arguments[loop + 1]);
      }

      // A null reply leaves the existing parameters in place, so values set before execution are
      // still what the getters return.
      Row                                      result = call.getParameters();

      if (result != null) {
        parameters = result;
      }

    }

    catch(IOException ioe) {
      // An IOException is wrapped in an SQLException that names the SQL text, so callers only have
      // to handle SQLException.
      throw Connection.wrap(ioe,"retrieving out parameters for " + getSQLText());
    }

  }

  /**
   * Ensure that the actual statment is valid.
   *
   * @throws SQLException If the real statement cannot be ensured.
   */

  @Override
  protected void ensureStatement() throws SQLException {

    // The wrapped call is prepared lazily and only when the state is not 3. In state 3 the
    // statement field may stay null, and every method below guards its use of the field with the
    // same state test.
    ensureOpen();
    if (connection.getState() != 3 && statement == null) {
      setStatement(connection.getRealConnection().prepareCall(getSQLText()));
    }

  }

  /**
   * Set the statement for this statement. The statement
   * is also set for the superclass for use by it's
   * fields.
   *
   * @param statement the callable statement
   */

  @Override
  protected void setStatement(java.sql.Statement statement) {

    // The field is assigned before the superclass is told, so both layers refer to the same
    // wrapped call. The cast fails unless a CallableStatement is passed.
    this.statement = (java.sql.CallableStatement)statement;
    super.setStatement(statement);

  }

  /**
   * Parse the procedure name out of the SQL text. This
   * handles the syntax of the { } style stored procedure calls.
   *
   * @param sql The call text to check.
   *
   * @return The procedure name.
   */

  private static final String parseProcedureName(String sql) {

    // Strips optional JDBC escape braces, then takes the text after the first "call " up to the
    // first '('. For example, "{ call sch.proc(?, ?) }" yields "sch.proc", and "call proc" with no
    // parentheses yields "proc". Returns null when "call " is absent; the match is
    // case-insensitive and needs a trailing space, so "call\tproc" is not found.
    int     position;

    sql = sql.trim();
    if (sql.startsWith("{")) {
      sql = sql.substring(1);
    }

    if (sql.endsWith("}")) {
      sql = sql.substring(0,sql.length() - 1);
    }

    sql = sql.trim();
    // Lower-casing is only for the search; the substring below is cut from the original text, so
    // the procedure name keeps its case.
    position = sql.toLowerCase().indexOf("call ");
    if (position < 0) {
      return null;
    }

    // Skips the five characters of "call " so the name starts right after the keyword.
    position += 5;
    sql = sql.substring(position).trim();
    position = sql.indexOf('(');
    return position < 0 ? sql : sql.substring(0,position).trim();

  }

  /**
   * Is this JDBC object either a direct instance or
   * a wrapper for the class of one of it's components.
   *
   * @param iface A class object.
   *
   * @return True if it is assignable or wrapped.
   *
   * @throws SQLException If this check fails.
   */

  @Override
  public boolean isWrapperFor(Class iface) throws SQLException {

    // Only this object's own class is considered; the wrapped statement is never reported as
    // wrapped. A null interface gives false.
    return iface != null && iface.isAssignableFrom(getClass());

  }

  /**
   * Unwrap a class to the specified type. If the current
   * class is not assignable from the proposed type then
   * an SQLException is thrown.
   *
   * @param iface The interface to unwrap.
   *
   * @return This object, which is a wrapper for the parameter.
   *
   * @throws SQLException If the class is not valid or assignable.
   */

  @Override
  public Object unwrap(Class iface) throws SQLException {

    if (isWrapperFor(iface)) {
      return this;
    }

    // Reaching here with a null iface throws NullPointerException while building the message, not
    // SQLException.
    throw new SQLException(getClass().getCanonicalName() + " does not wrap " + iface.getCanonicalName());

  }

  /**
   * Get the value of a specific output parameter as a character stream.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Reader getCharacterStream(int parameter) throws SQLException {

    int        state  = connection.getState();
    Reader     result = null;

    ensureStatement();
    if (state == 3) {
      Object value = parameters.getValue(parameter);
      // Stored bytes are decoded with the platform default charset. Any other non-null value is
      // read through its toString.
      if (value instanceof byte[]) {
        result = new InputStreamReader(new ByteArrayInputStream((byte[])value));
      }

      else if (value != null) {
        result = new StringReader(value.toString());
      }

      lastWasNull = result == null;
    }

    else {
      result = statement.getCharacterStream(parameter);
      if (state == 2) {
        // The stream from the wrapped call is read fully into a string so it can be stored. A
        // fresh reader over that string is returned, because the original has been consumed.
        String     string = ResultSet.buffer(result);
        parameters.setValue(parameter,string);
        result = new StringReader(string);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter as a character stream.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Reader getCharacterStream(String parameterName) throws SQLException {

    int        state  = connection.getState();
    Reader     result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      Object value = parameters.getValue(parameter);
      // Stored bytes are decoded with the platform default charset. Any other non-null value is
      // read through its toString.
      if (value instanceof byte[]) {
        result = new InputStreamReader(new ByteArrayInputStream((byte[])value));
      }

      else if (value != null) {
        result = new StringReader(value.toString());
      }

      lastWasNull = result == null;
    }

    else {
      result = statement.getCharacterStream(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        // The stream is buffered fully and replaced with a StringReader, because the original is
        // consumed by buffering.
        String     string = ResultSet.buffer(result);
        parameters.setValue(parameter,string);
        result = new StringReader(string);
        recordCallResults();
      }

    }

    return result;

  }

  /**
   * Get the value of a specific output parameter as a national character stream.
   *
   * @param parameter The parameter index.
   *
   * @return The output parameter.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Reader getNCharacterStream(int parameter) throws SQLException {

    int        state  = connection.getState();
    Reader     result = null;

    ensureStatement();
    if (state == 3) {
      Object value = parameters.getValue(parameter);
      if (value instanceof byte[]) {
        // Stored bytes are decoded with the platform default charset, as for getCharacterStream.
        result = new InputStreamReader(new ByteArrayInputStream((byte[])value));
      }

      else if (value != null) {
        result = new StringReader(value.toString());
      }

      lastWasNull = result == null;
    }

    else {
      result = statement.getNCharacterStream(parameter);
      if (state == 2) {
        // The stream is buffered fully and replaced with a StringReader, because the original is
        // consumed by buffering.
        String     string = ResultSet.buffer(result);
        parameters.setValue(parameter,string);
        result = new StringReader(string);
        recordCallResults();
      }
    }

    return result;

  }

  /**
   * Get the value of a specific output parameter as a national character stream.
   *
   * @param parameterName The parameter name.
   *
   * @return The output parameter.
   *
   * @throws SQLException If one occurs.
   */

  @Override
  public Reader getNCharacterStream(String parameterName) throws SQLException {

    int        state  = connection.getState();
    Reader     result = null;

    ensureStatement();
    if (state == 3) {
      int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
      Object value = parameters.getValue(parameter);
      if (value instanceof byte[]) {
        result = new InputStreamReader(new ByteArrayInputStream((byte[])value));
      }

      else if (value != null) {
        result = new StringReader(value.toString());
      }

      lastWasNull = result == null;
    }

    else {
      result = statement.getNCharacterStream(parameterName);
      if (state == 2) {
        int parameter = ((ParameterMetaData)getParameterMetaData()).findParameter(parameterName);
        // The stream is buffered fully and replaced with a StringReader, because the original is
        // consumed by buffering.
        String     string = ResultSet.buffer(result);
        parameters.setValue(parameter,string);
        result = new StringReader(string);
        recordCallResults();
      }

    }

    return result;

  }

    @Override
    public NClob getNClob(int parameter) throws SQLException {
        throw new UnsupportedOperationException("The getNClob() method has not yet been implemented.");
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        throw new UnsupportedOperationException("The getNClob() method has not yet been implemented.");
    }

    @Override
    public String getNString(int parameter) throws SQLException {

        int state = connection.getState();
        String result = null;

        ensureStatement();
        if (state == 3) {
            Object value = parameters.getValue(parameter);
            result = value == null ? null : value.toString();
            lastWasNull = result == null;
        } else {
            result = statement.getNString(parameter);
            if (state == 2) {
                parameters.setValue(parameter, result);
                recordCallResults();
            }
        }

        return result;

    }

    @Override
    public String getNString(String parameterName) throws SQLException {

        int state = connection.getState();
        String result = null;

        ensureStatement();
        if (state == 3) {
            int parameter = ((ParameterMetaData) getParameterMetaData()).findParameter(parameterName);
            Object value = parameters.getValue(parameter);
            result = value == null ? null : value.toString();
            lastWasNull = result == null;
        } else {
            result = statement.getNString(parameterName);
            if (state == 2) {
                int parameter = ((ParameterMetaData) getParameterMetaData()).findParameter(parameterName);
                parameters.setValue(parameter, result);
                recordCallResults();
            }
        }

        return result;

    }

    @Override
    public java.sql.RowId getRowId(int parameter) throws SQLException {

        int state = connection.getState();
        java.sql.RowId result = null;

        ensureStatement();
        if (state == 3) {
            Object value = parameters.getValue(parameter);
            // The stored object is cast directly, so a stored value of another type throws
            // ClassCastException.
            result = value == null ? null : (java.sql.RowId) value;
            lastWasNull = result == null;
        } else {
            result = statement.getRowId(parameter);
            if (state == 2) {
                parameters.setValue(parameter, result);
                recordCallResults();
            }
        }

        return result;

    }

    @Override
    public java.sql.RowId getRowId(String parameterName) throws SQLException {

        int state = connection.getState();
        java.sql.RowId result = null;

        ensureStatement();
        if (state == 3) {
            int parameter = ((ParameterMetaData) getParameterMetaData()).findParameter(parameterName);
            Object value = parameters.getValue(parameter);
            // The stored object is cast directly, so a stored value of another type throws
            // ClassCastException.
            result = value == null ? null : (java.sql.RowId) value;
            lastWasNull = result == null;
        } else {
            result = statement.getRowId(parameterName);
            if (state == 2) {
                int parameter = ((ParameterMetaData) getParameterMetaData()).findParameter(parameterName);
                parameters.setValue(parameter, result);
                recordCallResults();
            }
        }

        return result;

    }

    @Override
    public SQLXML getSQLXML(int parameter) throws SQLException {

        int state = connection.getState();
        SQLXML result = null;

        ensureStatement();
        if (state == 3) {
            Object value = parameters.getValue(parameter);
            // The stored object is cast directly, so a stored value of another type throws
            // ClassCastException.
            result = value == null ? null : (SQLXML) value;
            lastWasNull = result == null;
        } else {
            result = statement.getSQLXML(parameter);
            if (state == 2) {
                parameters.setValue(parameter, result);
                recordCallResults();
            }
        }

        return result;

    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {

        int state = connection.getState();
        SQLXML result = null;

        ensureStatement();
        if (state == 3) {
            int parameter = ((ParameterMetaData) getParameterMetaData()).findParameter(parameterName);
            Object value = parameters.getValue(parameter);
            // The stored object is cast directly, so a stored value of another type throws
            // ClassCastException.
            result = (SQLXML) (value == null ? null : value);
            lastWasNull = result == null;
        } else {
            result = statement.getSQLXML(parameterName);
            if (state == 2) {
                int parameter = ((ParameterMetaData) getParameterMetaData()).findParameter(parameterName);
                parameters.setValue(parameter, result);
                recordCallResults();
            }
        }

        return result;

    }

    @Override
    public void setAsciiStream(String parameterName, InputStream stream)
            throws SQLException {

        int state = connection.getState();
        byte[] buffer = null;
        ParameterMetaData pmd;
        int parameter;
        String string = null;

        ensureStatement();
        if (stream != null) {
            // The stream is read fully because no length is given, then decoded as US-ASCII for
            // the stored copy.
            buffer = ResultSet.buffer(stream);
            if (state == 1 || state == 2) {
                stream = new ByteArrayInputStream(buffer);
            }
        }

        if (buffer != null) {
            try {
                string = new String(buffer, "US-ASCII");
            } catch (UnsupportedEncodingException uee) {
                throw new SQLException(uee.getMessage());
            }
        }

        pmd = (ParameterMetaData) getParameterMetaData();
        pmd.ensureType(parameterName, Types.VARCHAR, parameters);
        if (state != 3) {
            statement.setAsciiStream(parameterName, stream);
        }

        parameter = pmd.findParameter(parameterName);
        parameters.setValue(parameter, string == null ? null : Row.convert(string, pmd.getParameterType(parameter)));

    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) 
            throws SQLException {
        // The long length is narrowed to int. Values above Integer.MAX_VALUE wrap, for example
        // 3000000000 becomes -1294967296.
        setAsciiStream(parameterName, x, (int) length);

    }

    @Override
    public void setBinaryStream(String parameterName, InputStream stream)
            throws SQLException {

        int state = connection.getState();
        byte[] buffer = null;
        ParameterMetaData pmd;
        int parameter;

        ensureStatement();
        if (stream != null) {
            buffer = ResultSet.buffer(stream);
            if (state == 1 || state == 2) {
                stream = new ByteArrayInputStream(buffer);
            }
        }

        pmd = (ParameterMetaData) getParameterMetaData();
        pmd.ensureType(parameterName, Types.BINARY, parameters);
        if (state != 3) {
            statement.setBinaryStream(parameterName, stream);
        }

        parameter = pmd.findParameter(parameterName);
        parameters.setValue(parameter, buffer == null ? null : Row.convert(buffer, pmd.getParameterType(parameter)));

    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length)
            throws SQLException {
        // The long length is narrowed to int before delegating, with the same wrap for values
        // above Integer.MAX_VALUE.
        setBinaryStream(parameterName, x, (int) length);

    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader)
            throws SQLException {

        int state = connection.getState();
        String string = null;
        ParameterMetaData pmd;
        int parameter;

        ensureStatement();
        if (reader != null) {
            string = ResultSet.buffer(reader);
            if (state == 1 || state == 2) {
                reader = new StringReader(string);
            }
        }

        pmd = (ParameterMetaData) getParameterMetaData();
        pmd.ensureType(parameterName, Types.VARCHAR, parameters);
        if (state != 3) {
            statement.setCharacterStream(parameterName, reader);
        }

        parameter = pmd.findParameter(parameterName);
        parameters.setValue(parameter, string == null ? null : Row.convert(string, pmd.getParameterType(parameter)));

    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, long length)
            throws SQLException {

        // The long length is narrowed to int before delegating, with the same wrap for values
        // above Integer.MAX_VALUE.
        setCharacterStream(parameterName, reader, (int) length);

    }

    @Override
    public void setNCharacterStream(String parameterName, Reader reader)
            throws SQLException {

        int state = connection.getState();
        String string = null;
        ParameterMetaData pmd;
        int parameter;

        ensureStatement();
        if (reader != null) {
            string = ResultSet.buffer(reader);
            if (state == 1 || state == 2) {
                reader = new StringReader(string);
            }
        }

        pmd = (ParameterMetaData) getParameterMetaData();
        pmd.ensureType(parameterName, Types.NVARCHAR, parameters);
        if (state != 3) {
            statement.setNCharacterStream(parameterName, reader);
        }

        parameter = pmd.findParameter(parameterName);
        parameters.setValue(parameter, string == null ? null : Row.convert(string, pmd.getParameterType(parameter)));

    }

    @Override
    public void setNCharacterStream(String parameterName, Reader reader, long length)
            throws SQLException {

        int state = connection.getState();
        String string = null;
        ParameterMetaData pmd;
        int parameter;

        ensureStatement();
        if (reader != null) {
            // The text is buffered up to the narrowed length, while the wrapped call receives the
            // original long length.
            string = ResultSet.buffer(reader, (int) length);
            if (state == 1 || state == 2) {
                reader = new StringReader(string);
            }
        }

        pmd = (ParameterMetaData) getParameterMetaData();
        pmd.ensureType(parameterName, Types.NVARCHAR, parameters);
        if (state != 3) {
            statement.setNCharacterStream(parameterName, reader, length);
        }

        parameter = pmd.findParameter(parameterName);
        parameters.setValue(parameter, string == null ? null : Row.convert(string, pmd.getParameterType(parameter)));

    }

    @Override
    public void setNString(String parameterName, String value) throws SQLException {

        int state = connection.getState();
        ParameterMetaData pmd;
        int parameter;

        ensureStatement();
        pmd = (ParameterMetaData) getParameterMetaData();
        pmd.ensureType(parameterName, Types.NVARCHAR, parameters);
        if (state != 3) {
            statement.setNString(parameterName, value);
        }

        parameter = pmd.findParameter(parameterName);
        parameters.setValue(parameter, value == null ? null : Row.convert(value, pmd.getParameterType(parameter)));

    }

    @Override
    public void setRowId(String parameterName, java.sql.RowId value) throws SQLException {

        int state = connection.getState();
        ParameterMetaData pmd;
        int parameter;

        ensureStatement();
        pmd = (ParameterMetaData) getParameterMetaData();
        pmd.ensureType(parameterName, Types.ROWID, parameters);
        if (state != 3) {
            statement.setRowId(parameterName, value);
        }

        parameter = pmd.findParameter(parameterName);
        parameters.setValue(parameter, value == null ? null : Row.convert(value, pmd.getParameterType(parameter)));

    }

    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {

        int state = connection.getState();
        ParameterMetaData pmd;
        int parameter;

        ensureStatement();
        pmd = (ParameterMetaData) getParameterMetaData();
        pmd.ensureType(parameterName, Types.SQLXML, parameters);
        if (state != 3) {
            statement.setSQLXML(parameterName, xmlObject);
        }

        parameter = pmd.findParameter(parameterName);
        parameters.setValue(parameter, xmlObject == null ? null : Row.convert(xmlObject, pmd.getParameterType(parameter)));

    }

    @Override
    public void setBlob(String parameterName, Blob biggie) throws SQLException {
        throw new UnsupportedOperationException("The setBlob() method has not yet been implemented.");
    }


    @Override
    public void setBlob(String parameterName, InputStream stream)
            throws SQLException {
        throw new UnsupportedOperationException("The setBlob() method has not yet been implemented.");
    }

    @Override
    public void setBlob(String parameterName, InputStream stream, long length)
            throws SQLException {
        throw new UnsupportedOperationException("The setBlob() method has not yet been implemented.");
    }

    @Override
    public void setClob(String parameterName, Clob biggie) throws SQLException {
        throw new UnsupportedOperationException("The setClob() method has not yet been implemented.");
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException {
        throw new UnsupportedOperationException("The setClob() method has not yet been implemented.");
    }

    @Override
    public void setClob(String parameterName, Reader reader, long length)
            throws SQLException {
        throw new UnsupportedOperationException("The setClob() method has not yet been implemented.");
    }

    @Override
    public void setNClob(String parameterName, NClob biggie) throws SQLException {
        throw new UnsupportedOperationException("The setNClob() method has not yet been implemented.");
    }

    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException {
        throw new UnsupportedOperationException("The setNClob() method has not yet been implemented.");
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length)
            throws SQLException {
        throw new UnsupportedOperationException("The setNClob() method has not yet been implemented.");
    }
}
