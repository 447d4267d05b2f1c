package com.obvelor.lisa.vse.jdbc.driver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects that are sent around the system in order to inform the system of the passed in state.
 */
public abstract class Datum {
  /**
   * Insertion order is kept: id, url, user and operation come first, then the keys each subclass
   * adds.
   */
  protected Map keys;
  protected Object datum;

  protected Datum() {
    keys = new LinkedHashMap();
  }

  protected Datum(Connection connection, String operation, Object datum) {
    this();
    // getId() can create a new transaction ID and bind it to the calling thread, even in
    // subclasses that remove the id key later.
    keys.put("id", connection.getId());
    keys.put("url", connection.getURL());
    keys.put("user", connection.getUser());
    keys.put("operation", operation);
    this.datum = datum;
  }

  public String getId() {
    return (String) keys.get("id");
  }

  public String getURL() {
    return (String) keys.get("url");
  }

  public String getUser() {
    return (String) keys.get("user");
  }

  public String getOperation() {
    return (String) keys.get("operation");
  }

  public Map getKeys() {
    return keys;
  }

  public Object getDatum() {
    return datum;
  }

  /**
   * The fact that a new client connection has been made.
   */
  public static final class Connected extends Datum {
    private Connected() {
    }

    /**
     * A connect record carries no transaction ID, only URL, user and operation.
     */
    Connected(String url, String user) {
      keys.put("url", url);
      keys.put("user", user);
      keys.put("operation", "CONNECT TO DATABASE");
      datum = Boolean.TRUE;
    }
  }

  /**
   * A mapping from JDBC SQL to native SQL.
   */
  public static final class NativeSQL extends Datum {
    private NativeSQL() {
    }

    NativeSQL(Connection connection, String jdbcSQL, String nativeSQL) {
      super(connection, "CONVERT TO NATIVE SQL", nativeSQL);
      keys.put("sql", jdbcSQL);
      // The connection's ID was still looked up in the super constructor before being dropped
      // here.
      keys.remove("id"); // don't really need an ID
    }
  }

  /**
   * A conglomeration of information about the database that can be passed around.
   */
  public static final class DBMetaData extends Datum {
    private DBMetaData() {
    }

    DBMetaData(Connection connection, Map dbInfo) {
      super(connection, "DESCRIBE DATABASE META-DATA", dbInfo);
      // Re-putting an existing key keeps its first position; for example, ID "a1" becomes
      // "a1-DBMD".
      keys.put("id", getId() + "-DBMD"); // kept apart from the connection's own ID
    }
  }

  /**
   * A conglomeration of information about a prepared statement.
   */
  public static final class PSMetaData extends Datum {
    private PSMetaData() {
    }

    PSMetaData(Connection connection, String[] parts, String sql, ParameterMetaData pmd, RSMetaData rsmd) {
      super(connection, parts[0], new Object[] { pmd, rsmd });
      // This runs on the base keys before the extra key, sql and the id removal are applied.
      Call.adjustForPrepare(keys);
      // parts needs at least three entries: the operation, then an optional extra key name and its
      // value. The extra pair is added only when both are non-null.
      if (parts[1] != null && parts[2] != null) {
        keys.put(parts[1], parts[2]);
      }
      keys.put("sql", sql);
      keys.remove("id"); // don't really need an ID
    }
  }

  /**
   * A query, either update or regular.
   */
  public static final class Query extends Datum {
    private Query() {
    }

    Query(Connection connection, String[] parts, String sql, ResultSet resultSet, int slot) {
      super(connection, parts[0], resultSet);
      if (parts[1] != null && parts[2] != null) {
        keys.put(parts[1], parts[2]);
      }
      keys.put("sql", sql);
      // The slot is stored as text, so 0 becomes "0".
      keys.put("slot", String.valueOf(slot));
    }

    Query(Connection connection, String[] parts, String sql, int count, int slot) {
      super(connection, parts[0], new Integer(count));
      if (parts[1] != null && parts[2] != null) {
        keys.put(parts[1], parts[2]);
      }
      keys.put("sql", sql);
      keys.put("slot", String.valueOf(slot));
    }
  }

  /**
   * Output parameters for a stored procedure.
   */
  public static final class StoredProcedureOutputParameters extends Datum {
    private StoredProcedureOutputParameters() {
    }

    StoredProcedureOutputParameters(Connection connection, String[] parts, String sql, Row parameters,
        ParameterMetaData metaData) {
      // The operation name is prefixed; for example, an operation "CALL" becomes "ACQUIRE OUTPUT
      // PARAMETERS FOR CALL".
      super(connection, "ACQUIRE OUTPUT PARAMETERS FOR " + parts[0], new Object[] { parameters, metaData });
      if (parts[1] != null && parts[2] != null) {
        keys.put(parts[1], parts[2]);
      }
      keys.put("sql", sql);
    }
  }

  /**
   * Change state of a lot of entities at once.
   */
  public static final class ChangeState extends Datum {
    private ChangeState() {
    }

    public ChangeState(List entities, int state) {
      // No keys are set; the getters below depend on this two-element layout of list then state.
      datum = new Object[] { entities, new Integer(state) };
    }

    List getEntities() {
      Object[] data = (Object[]) datum;
      return (List) data[0];
    }

    int getState() {
      Object[] data = (Object[]) datum;
      return ((Integer) data[1]).intValue();
    }
  }
}
