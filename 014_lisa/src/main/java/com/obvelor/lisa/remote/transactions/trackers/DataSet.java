package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.YStream;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collects result set columns and de-duplicated rows plus out parameters, then renders them as XML
 * on commit.
 */
public class DataSet implements IAccumulator
{  
  /**
   * Read once when the class loads. Later changes to the rule are not seen.
   */
  private static boolean s_captureLobs = Rules.getBoolean("TRANSACTION_CAPTURE_LOBS", false);
  
  private boolean m_empty = true;
  /**
   * This time-based key is only a placeholder until setResultSet derives one from the ResultSet.
   */
  private String m_srcKey = "" + System.currentTimeMillis();
  private String[] m_metaDataNames = new String[0];
  private int[] m_metaDataTypes = new int[0];
  private List m_data = new ArrayList();
  private Map m_outParams = new HashMap();

  
  public DataSet()
  {
  }
  
  public DataSet(ResultSet rs)
  {
	  setResultSet(rs);
  }

  public void setResultSet(ResultSet rs){
    try {
      // Must match the key form used in getDataSetForResultSet, or rows cannot be routed to this
      // set.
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
      // Only the metadata is captured here. Rows are added later through the set that
      // getDataSetForResultSet returns.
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
   * Returns null when neither this set nor any out-parameter set was built from rs.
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
  

  
  public void addRow(ResultSet rs)
  {
    try {
      
      Object[] data = new Object[m_metaDataNames.length];
      // JDBC column indexes are 1-based, while the arrays are 0-based.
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
      
      // This is set before the duplicate check, so reading a row that is a duplicate still marks
      // the set non-empty.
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
  
  
  /**
   * Compares element by element. Null equals only null.
   */
  private boolean equals(Object[] left, Object[] right)
  {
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
   * Returns null when nothing was captured or capture is off. When out parameters exist, only they
   * are rendered, in HashMap order, and this set's own rows are left out.
   */
  public String commit()
  {
    if (m_empty && m_outParams.isEmpty()) return null;
    
    if (!TransactionDispatcher.isCaptureRequestResponse()) {
      return null;
    }
    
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
   * Strings, arrays and Clobs are XML-escaped. Byte arrays, Blobs and other Serializable objects
   * are Base64-encoded.
   */
  private String cellToString(Object cell)
  {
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
      data = cell.toString();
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
        // Blob positions start at 1, and the length is cast to int, so the whole value is read
        // into memory.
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
      
      // Oracle values are converted through a reflective toJdbc call. If the result is still a
      // Datum, its toString is returned directly.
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

    // This also covers a failed encoding or an empty string. For example, "" becomes <Cell
    // type='java.lang.String'></Cell>.
    if (data.length() == 0) {
      //nothing encoded, fall back to the plain string form
      data = cell.toString();
    }
    return "<Cell type='" + cell.getClass().getName() + "'>" + data + "</Cell>";
    
  }
  

  /**
   * Matches by class name along the superclass chain, so no Oracle driver classes are needed at
   * compile time.
   */
  private static boolean isOracleDatum(Object cell)
  {
    Class c = cell.getClass();
    while (c.getSuperclass() != null) {
      if (c.getName().equals("oracle.sql.Datum")) return true;
      c = c.getSuperclass();
    }
    return false;
  }
  
  
}//--end class DataSet
