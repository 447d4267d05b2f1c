/*
 * Captures the columns and rows of JDBC result sets, plus a statement's out parameters, where a
 * result-set value becomes a nested DataSet. commit then writes everything as XML. There are two
 * capture paths: addRow(ResultSet) drops rows equal to ones already held, while addRow() reads
 * this set's own result set and keeps every row in order. Captured rows can also be replayed
 * through a cursor: absolute and relative move it, get reads cells from it, and getMetaData and
 * generateResultSet stand in for a real result set. The result set, cursor, closed flag and
 * wasNull flag are transient.
 */
package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.YStream;
import com.obvelor.lisa.remote.vse.jdbc.VSEJDBCEmptyRS;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet extends AbstractAccumulator implements Comparable
{  
  /**
   * Read once when the class loads; when false, large-object columns are stored as the text
   * "Omitted Blob or Clob" instead of their values.
   */
  private static boolean s_captureLobs = Rules.getBoolean("TRANSACTION_CAPTURE_LOBS", false);
  
  private boolean m_empty = true;
  /**
   * Holds a time-based value until setResultSet replaces it with the result set's class name and
   * hex hash, the key getDataSetForResultSet searches for.
   */
  private String m_srcKey = "" + System.currentTimeMillis();
  private String[] m_metaDataNames = new String[0];
  private int[] m_metaDataTypes = new int[0];
  /**
   * Each row is an Object[] in column order.
   */
  private List m_data = new ArrayList();
  private Map m_outParams = new HashMap();

  private String m_rsClass;
  private int m_rsIndex;
  private ResultSetColumn[] m_rsMetaData;
  /** The live result set rows are read from, or the one last generated from this set. */
  private transient ResultSet m_resultSet;
  /** 0 is before the first row, rows are 1-based, size+1 is after the last row. */
  private transient int m_cursor;
  private transient boolean m_closed;
  private transient boolean m_wasNull;
  
  public DataSet()
  {
  }
  
  public DataSet(ResultSet rs)
  {
	  setResultSet(rs);
  }

  /**
   * A set for the rsIndex-th result of a statement, whose rows are read from rs by addRow().
   */
  public DataSet(ResultSet rs, int rsIndex)
  {
    // If the metadata cannot be read, the name and type arrays stay empty and the loop below
    // builds no columns.
    setResultSet(rs);
    m_resultSet = rs;
    m_rsIndex = rsIndex;
    m_rsClass = rs.getClass().getName();
    // One column entry per name from setResultSet; if a metadata call fails partway, the catch
    // gives the remaining entries their names only.
    m_rsMetaData = new ResultSetColumn[m_metaDataNames.length];
    try {
      ResultSetMetaData md = rs.getMetaData();
      for (int i=0; i<m_rsMetaData.length; i++) {
        ResultSetColumn column = new ResultSetColumn(m_metaDataNames[i]);
        column.setLabel(md.getColumnLabel(i+1));
        column.setType(m_metaDataTypes[i]);
        column.setTypeName(md.getColumnTypeName(i+1));
        column.setClassName(md.getColumnClassName(i+1));
        m_rsMetaData[i] = column;
      }
    }
    catch(Exception e) {
      for (int i=0; i<m_rsMetaData.length; i++) {
        if (m_rsMetaData[i] == null) m_rsMetaData[i] = new ResultSetColumn(m_metaDataNames[i]);
      }
    }
  }

  /**
   * A set with the given column names and rows (Object[] each).
   */
  public DataSet(String[] columns, List rows)
  {
    // The array is kept as given and the types stay zero-length, so columns built here carry names
    // only.
    m_metaDataNames = columns;
    m_rsMetaData = new ResultSetColumn[columns.length];
    for (int i=0; i<columns.length; i++) {
      m_rsMetaData[i] = new ResultSetColumn(columns[i]);
    }
    setRows(rows);
  }

  /**
   * Errors are swallowed, so a failure partway leaves any column names not yet read as null.
   */
  public void setResultSet(ResultSet rs){
    try {
      // Uses the same class@hash form that getDataSetForResultSet builds, so a later lookup with
      // the same result set object finds this set.
      m_srcKey = rs.getClass().getName() + "@" + Integer.toHexString(rs.hashCode());
      ResultSetMetaData md = rs.getMetaData();
      int columns = md.getColumnCount();
      m_metaDataNames = new String[columns];
      m_metaDataTypes = new int[columns];
      
      for (int i=1; i<=columns; i++) {
        m_metaDataNames[i-1] = md.getColumnName(i);
        m_metaDataTypes[i-1] = md.getColumnType(i);
      }
      
    }
    catch(Exception e) {
    }  
  }
  
  public String getSrcKey()
  {
    return m_srcKey;
  }
  
  public void addOutParam(Object key, Object value)
  {
    if (value instanceof ResultSet) {
      // A nested set built this way records only its columns; its rows come from later addRow
      // calls on that set.
      m_outParams.put(key, new DataSet((ResultSet)value));
    } else {
      m_outParams.put(key, value); 
    }
  }
  
  public Object getOutParam(Object key)
  {
    return m_outParams.get(key);
  }
  
  
  /**
   * Returns this set first if the key matches, then the first matching nested out-parameter set,
   * else null.
   */
  public DataSet getDataSetForResultSet(ResultSet rs)
  {
    String srcKey = rs.getClass().getName() + "@" + Integer.toHexString(rs.hashCode());
    if (m_srcKey.equals(srcKey)) return this;
    
    for (Iterator it=m_outParams.values().iterator(); it.hasNext(); ) {
      Object value = it.next();
      if (value instanceof DataSet && srcKey.equals(((DataSet)value).getSrcKey())) {
        return (DataSet)value;
      }
    }
 
    return null;
  }
  

  
  /**
   * Also stores DISTINCT and VARBINARY columns as the placeholder text. Any exception is logged,
   * and the row is dropped.
   */
  public void addRow(ResultSet rs)
  {
    try {
      
      Object[] data = new Object[m_metaDataNames.length];
      for (int i=1; i<=data.length; i++) {
        // don't capture BLOB/CLOB stream data
        if (m_metaDataTypes[i-1] == Types.BLOB || m_metaDataTypes[i-1] == Types.CLOB || m_metaDataTypes[i-1] == Types.DISTINCT ||
            m_metaDataTypes[i-1] == Types.LONGNVARCHAR || m_metaDataTypes[i-1] == Types.LONGVARBINARY || m_metaDataTypes[i-1] == Types.LONGVARCHAR ||
            m_metaDataTypes[i-1] == Types.VARBINARY) {
          data[i-1] = s_captureLobs ? rs.getObject(i) : "Omitted Blob or Clob";
        } else {
          data[i-1] = rs.getObject(i);
        }
      }
      
      // Set before the duplicate check, so a row that is found to be a duplicate still marks the
      // set as non-empty.
      m_empty = false;
      
      // search for equivalent entries
      for (int i=0; i<m_data.size(); i++) {
        Object[] row = (Object[])m_data.get(i);
        if (equals(data, row)) {
          // already exists, do NOT add
          return;
        }
      }
      
      m_data.add(data);
      
    }
    catch(Exception e) {
      Log.getLogger().error("", e);
    }
  }
  
  
  private boolean equals(Object[] left, Object[] right)
  {
    // Two null cells count as equal; arrays of different lengths, or a null array, never match.
    if (left != null && right != null && left.length == right.length) {
      for (int i=0; i<left.length; i++) {
        if (left[i] == null) {
          if (right[i] != null) return false;
        } else {
          if (!left[i].equals(right[i])) return false;
        }
      }
      return true;
    }
    return false;
  }
 
  
  public boolean isEmpty()
  {
    return m_empty;
  }

  /**
   * Adds the current row of the result set this set was made for; rows keep their order.
   */
  public void addRow()
  {
    // Does nothing unless a result set was given to the two-argument constructor or produced by
    // generateResultSet.
    if (m_resultSet == null) return;
    try {
      Object[] data = new Object[m_metaDataNames.length];
      for (int i=1; i<=data.length; i++) {
        int type = m_metaDataTypes[i-1];
        if (type == Types.BLOB || type == Types.CLOB || type == Types.LONGVARBINARY || type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR) {
          Object cell = s_captureLobs ? m_resultSet.getObject(i) : "Omitted Blob or Clob";
          // Blobs are copied into a JDBCStream and Clobs into a String, so the cell no longer
          // refers to the large-object handle from the driver.
          if (cell instanceof Blob) cell = new JDBCStream(((Blob)cell).getBytes(1, (int)((Blob)cell).length()));
          else if (cell instanceof Clob) cell = ((Clob)cell).getSubString(1, (int)((Clob)cell).length());
          data[i-1] = cell;
        } else {
          data[i-1] = m_resultSet.getObject(i);
        }
      }
      m_empty = false;
      m_data.add(data);
    }
    catch(Exception e) {
      Log.getLogger().error("", e);
    }
  }

  /** Replaces the captured streams in the rows by the data read from them. */
  public void commitStreams()
  {
    for (int r=0; r<m_data.size(); r++) {
      Object[] row = (Object[])m_data.get(r);
      for (int c=0; c<row.length; c++) {
        // Only JDBCStream cells change; each is replaced by whatever its commit() returns.
        if (row[c] instanceof JDBCStream) row[c] = ((JDBCStream)row[c]).commit();
      }
    }
  }

  /**
   * A result set standing for this set, of the recorded result set class when it can be made,
   * else the built-in one; its calls are answered from this set while JDBC is virtualized.
   */
  public ResultSet generateResultSet()
  {
    ResultSet rs = null;
    if (m_rsClass != null) {
      try {
        Object o = ClassUtils.newInstance(m_rsClass);
        if (o instanceof ResultSet) rs = (ResultSet)o;
      }
      catch(Exception e) {
      }
    }
    // Uses the recorded class if it can be made with ClassUtils and is a ResultSet; otherwise, or
    // when no class is recorded, uses VSEJDBCEmptyRS. The result is also kept as this set's result
    // set.
    return m_resultSet = rs != null ? rs : new VSEJDBCEmptyRS();
  }

  public ResultSet getResultSet()
  {
    return m_resultSet;
  }

  public String getRsClass()
  {
    return m_rsClass;
  }

  public void setRsClass(String rsClass)
  {
    m_rsClass = rsClass;
  }

  public int getRsIndex()
  {
    return m_rsIndex;
  }

  public void setRsIndex(int rsIndex)
  {
    m_rsIndex = rsIndex;
  }

  public ResultSetColumn[] getColumns()
  {
    // Built lazily from the column names alone when no column details were recorded.
    if (m_rsMetaData == null) {
      m_rsMetaData = new ResultSetColumn[m_metaDataNames.length];
      for (int i=0; i<m_metaDataNames.length; i++) m_rsMetaData[i] = new ResultSetColumn(m_metaDataNames[i]);
    }
    return m_rsMetaData;
  }

  public void setColumns(ResultSetColumn[] columns)
  {
    m_rsMetaData = columns;
  }

  public List getRows()
  {
    return m_data;
  }

  public void setRows(List rows)
  {
    // The list is kept as given, not copied; the empty flag follows its contents and the cursor
    // goes back to before the first row.
    m_data = rows != null ? rows : new ArrayList();
    m_empty = m_data.isEmpty();
    m_cursor = 0;
  }

  public String getId()
  {
    return Integer.toHexString(System.identityHashCode(this));
  }

  public ResultSetMetaData getMetaData()
  {
    // Each call returns a new dynamic proxy whose ResultSetMetaData calls are answered by RSMD
    // from the current columns.
    return (ResultSetMetaData)Proxy.newProxyInstance(DataSet.class.getClassLoader(), new Class[] { ResultSetMetaData.class }, new RSMD(getColumns()));
  }

  /** The 1-based index of the column with this label or name, ignoring case. */
  public int findColumn(String name) throws SQLException
  {
    // Labels are searched before names, so a label match wins; for a column named "ID" with the
    // label "USER_ID", "user_id" finds it and "id" finds it only if no label equals "id".
    ResultSetColumn[] columns = getColumns();
    for (int i=0; i<columns.length; i++) {
      if (name.equalsIgnoreCase(columns[i].getLabel())) return i+1;
    }
    for (int i=0; i<columns.length; i++) {
      if (name.equalsIgnoreCase(columns[i].getName())) return i+1;
    }
    throw new SQLException("Column not found: " + name);
  }

  private boolean onRow()
  {
    return m_cursor >= 1 && m_cursor <= m_data.size();
  }

  /**
   * Moves to the given row: 0 is before the first row, past the end is after the last row, and a
   * negative row counts back from the end (-1 is the last row).
   */
  public boolean absolute(int row)
  {
    // With 3 rows: absolute(-1) moves to row 3, absolute(-5) moves to max(-1, 0), which is before
    // the first row, and absolute(10) moves to 4, which is after the last row and returns false.
    int size = m_data.size();
    if (row >= 0) m_cursor = Math.min(row, size + 1);
    else m_cursor = Math.max(size + 1 + row, 0);
    return onRow();
  }

  public boolean relative(int rows)
  {
    // Adding in long avoids int overflow; the result is then clamped, so with the cursor on row 2,
    // relative(-5) moves to before the first row.
    long to = (long)m_cursor + rows;
    m_cursor = (int)Math.max(0, Math.min(to, m_data.size() + 1));
    return onRow();
  }

  public int getRow()
  {
    return onRow() ? m_cursor : 0;
  }

  public boolean isBeforeFirst()
  {
    // On an empty set this is false, as are isFirst, isLast and isAfterLast.
    return !m_data.isEmpty() && m_cursor == 0;
  }

  public boolean isFirst()
  {
    return !m_data.isEmpty() && m_cursor == 1;
  }

  public boolean isLast()
  {
    return !m_data.isEmpty() && m_cursor == m_data.size();
  }

  public boolean isAfterLast()
  {
    return !m_data.isEmpty() && m_cursor == m_data.size() + 1;
  }

  /** The cell of the current row in the given 1-based column. */
  public Object get(int column) throws SQLException
  {
    // Reading a cell needs a current row, and each read updates the wasNull flag.
    if (!onRow()) throw new SQLException("No current row");
    Object[] row = (Object[])m_data.get(m_cursor - 1);
    if (column < 1 || column > row.length) throw new SQLException("Invalid column index: " + column);
    Object cell = row[column - 1];
    m_wasNull = cell == null;
    return cell;
  }

  public Object get(String column) throws SQLException
  {
    return get(findColumn(column));
  }

  public boolean wasNull()
  {
    return m_wasNull;
  }

  public boolean isClosed()
  {
    return m_closed;
  }

  public void setClosed(boolean closed)
  {
    m_closed = closed;
  }

  public int compareTo(Object o)
  {
    // Sorts in ascending rsIndex order; passing anything other than a DataSet throws
    // ClassCastException.
    return m_rsIndex - ((DataSet)o).m_rsIndex;
  }
  
  public String commit()
  {
    // Returns null when there are no rows and no out parameters, or when request/response capture
    // is off.
    if (m_empty && m_outParams.isEmpty()) return null;
    
    if (!TransactionDispatcher.isCaptureRequestResponse()) {
      return null;
    }
    
    // When there are out parameters, only those are written, each as a Key/Value pair; this set's
    // own rows are not part of that form.
    if (m_outParams.isEmpty()) return commitOne();

    StringBuffer sb = new StringBuffer();
    sb.append("<MultiSet>");
    for (Iterator it=m_outParams.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry)it.next();
      sb.append("<Key>").append(entry.getKey()).append("</Key>");
      sb.append("<Value>");
      if (entry.getValue() instanceof DataSet) {
        sb.append(((DataSet)entry.getValue()).commitOne());
      } else {
        // Values that are not nested sets are written as YStream XML.
        sb.append(new YStream().toXML(entry.getValue()));
      }
      sb.append("</Value>");
    }
    return sb.append("</MultiSet>").toString();
  }
  
  
  private String commitOne()
  {
    StringBuffer sb = new StringBuffer("<ResultSet>");
    
    sb.append("<Columns>");
    for (int i=0; i<m_metaDataNames.length; i++) {
      // Only the column names are written, not their types.
      sb.append("<Column>").append(m_metaDataNames[i]).append("</Column>");
    }
    sb.append("</Columns>");
    
    for (int i=0; i<m_data.size(); i++) {
      
      sb.append("<Row>");
      
      Object[] row = (Object[])m_data.get(i);
      for (int j=0; j<row.length; j++) {
        sb.append(cellToString(row[j]));
      }
      
      sb.append("</Row>");
      
    }    
    
    return sb.append("</ResultSet>").toString();
  }
  
  /**
   * Strings, URLs, arrays and Clobs are XML-escaped. Byte arrays, Blobs and other Serializable
   * objects are Base64-encoded.
   */
  private String cellToString(Object cell)
  {
    // A null cell gives an empty Cell with no type attribute. For example, Integer 5 becomes
    // "<Cell type='java.lang.Integer'>5</Cell>".
    String data = "";
    if (cell == null) {
      return "<Cell></Cell>";
    } else if (cell instanceof String) {
      data = StringUtils.toEscapedXMLString((String)cell);
    } else if (cell instanceof Number) {
      data = cell.toString();
    } else if (cell instanceof Boolean) {
      data = cell.toString();
    } else if (cell instanceof Date) {
      data = cell.toString();
    } else if (cell instanceof byte[]) {
      data = Base64.encode((byte[])cell);
    } else if (cell instanceof URL) {
      data = StringUtils.toEscapedXMLString(cell.toString());
    } else if (cell instanceof Array) {
      Array array = (Array)cell;
      try {
        data = StringUtils.toEscapedXMLString(StringUtils.toString((Object[])array.getArray(), ","));
      }
      catch(Exception e) {
        Log.getLogger().debug("Could not encode in PF dataset " + array + ": " + e);
      }
    } else if (cell instanceof Blob) {
      Blob blob = (Blob)cell;
      try {
        data = Base64.encode(blob.getBytes(1, (int)blob.length()));
      }
      catch(Exception e) {
        Log.getLogger().debug("Could not encode in PF dataset " + blob + ": " + e);
      }
    } else if (cell instanceof Clob) {
      Clob clob = (Clob)cell;
      try {
        data = StringUtils.toEscapedXMLString(clob.getSubString(1, (int)clob.length()));
      }
      catch(Exception e) {
        Log.getLogger().debug("Could not encode in PF dataset " + clob + ": " + e);
      }
    } else if (cell instanceof Serializable) {
      
      // An Oracle datum is converted with its toJdbc method, found by reflection. If the result is
      // still a datum, its string form is used; otherwise the result is encoded again. If
      // conversion fails, the datum falls through to Java serialization.
      if (isOracleDatum(cell)) {
        try {
          Method toJdbc = cell.getClass().getMethod("toJdbc");
          Object jdbcObject = toJdbc.invoke(cell);
          return (isOracleDatum(jdbcObject)) ? jdbcObject.toString() : cellToString(jdbcObject);
        }
        catch(Exception e) {
        }
      }
      
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(cell);
        oos.flush();
        data = Base64.encode(baos.toByteArray());
      }
      catch(Exception e) {
        //can't do anything about this
      }
    }

    // Also used when an encoder failed or the type matched no branch.
    if (data.length() == 0) {
      //nothing encoded, fall back to the plain string form
      data = cell.toString();
    }
    return "<Cell type='" + cell.getClass().getName() + "'>" + data + "</Cell>";
    
  }
  

  private static boolean isOracleDatum(Object cell)
  {
    // Matches "oracle.sql.Datum" by name while walking up the superclass chain, so no Oracle class
    // has to be loaded.
    Class c = cell.getClass();
    while (c.getSuperclass() != null) {
      if (c.getName().equals("oracle.sql.Datum")) return true;
      c = c.getSuperclass();
    }
    return false;
  }
  
  
}//--end class DataSet
