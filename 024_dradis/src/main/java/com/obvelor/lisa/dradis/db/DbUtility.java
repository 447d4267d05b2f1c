/*
 * Wraps a single JDBI DBI over the dradis data source and runs parameterised SQL through it,
 * detecting the database product once so callers can branch on it. init must run first: it builds
 * the DBI, opens a test connection, records the product kind in a static field and in the
 * db.context system property, and only then publishes the DBI. The select, count, add, update and
 * delete methods either open and close their own handle or use the one inside a
 * DbTransactionHandle from beginTransaction. That handle stays open until commit or rollback
 * closes it. Arguments are bound by position, with nulls bound as VARCHAR nulls and MySQL
 * timestamps bound as strings.
 */
package com.obvelor.lisa.dradis.db;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dradis.client.ObjectNotFoundException;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.util.StrUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.ResultIterator;
import org.skife.jdbi.v2.Update;
import org.skife.jdbi.v2.logging.PrintStreamLog;

public class DbUtility {
    @NonNls
    protected static Log log = LogFactory.getLog(DbUtility.class.getName());

    /**
     * Read once when the class loads, so changing the log level later does not change this flag.
     */
    protected static boolean DEBUG = log.isDebugEnabled();
    /**
     * Set once at class load from the dradisdb.sqltrace.enabled system property, defaulting to
     * false; when true, init sends JDBI's SQL log to standard output.
     */
    protected static boolean SQLTRACE = StrUtil.safeBooleanValue(System.getProperty("dradisdb.sqltrace.enabled"),false);
    public final static String  SQL_SERVER_CONTEXT = "SQL_SERVER_DB";
    public final static String  ORACLE_CONTEXT = "ORACLE_DB";
    public final static String  MYSQL_CONTEXT = "MYSQL_DB";
    public final static String  DB2_CONTEXT = "DB2_DB";
    public final static String  DERBY_CONTEXT = "DERBY_DB";

    /**
     * Product kind found by init, one of the *_CONTEXT values or UNKNOWN_DB; the isX methods fill
     * it from the db.context system property if it is still null.
     */
    private static String context = null;

    /**
     * Shared by every statement method; it stays null until init finishes its connection test, and
     * it must be set for any call that opens its own handle.
     */
    private static DBI dbi = null;


    /**
     * Does nothing if already initialised. The DBI is stored only at the end, so if the test
     * connection or a metadata call throws, dbi stays null and a later call tries again.
     */
    public static void init () throws SQLException {
        if (dbi != null) return ;
        DBI d = new DBI(ConnectionPoolManager.getInstance().getDradisDataSource());
        if (SQLTRACE) {
            d.setSQLLog(new PrintStreamLog(System.out));
        }
        // make sure we can get at least one DBI connection
        try (Connection conn = ConnectionPoolManager.getInstance().getDradisDataSource().getConnection()) {
            // The test connection is closed by try-with-resources after its metadata has been
            // printed, logged and matched, even if one of those steps throws.
            DatabaseMetaData meta = conn.getMetaData();
            String dbProductName = meta.getDatabaseProductName();
            System.out.println(ModuleLegacy.resources.get("test.env.dbinfo.server.type", new String[]{dbProductName}));
            System.out.println(ModuleLegacy.resources.get("test.env.dbinfo.server.ver", new String[]{meta.getDatabaseProductVersion()}));
            System.out.println(ModuleLegacy.resources.get("test.env.dbinfo.driver.name", new String[]{meta.getDriverName()}));
            System.out.println(ModuleLegacy.resources.get("test.env.dbinfo.driver.ver", new String[]{meta.getDriverVersion()}));
            log.info(ModuleLegacy.resources.get("test.env.dbinfo.server.type", new String[]{dbProductName}));
            log.info(ModuleLegacy.resources.get("test.env.dbinfo.server.ver", new String[]{meta.getDatabaseProductVersion()}));
            log.info(ModuleLegacy.resources.get("test.env.dbinfo.driver.name", new String[]{meta.getDriverName()}));
            log.info(ModuleLegacy.resources.get("test.env.dbinfo.driver.ver", new String[]{meta.getDriverVersion()}));

            // Matching is by substring of the product name, in this order, so the first listed
            // product contained in the name wins; any other name becomes UNKNOWN_DB.
            if (dbProductName.contains("Microsoft SQL Server")) {   // ms sql server
                context = SQL_SERVER_CONTEXT;
                System.setProperty("db.context", SQL_SERVER_CONTEXT);
            } else if (dbProductName.contains("Oracle")) { // oracle product name
                context = ORACLE_CONTEXT;
                System.setProperty("db.context", ORACLE_CONTEXT);
            } else if (dbProductName.contains("MySQL")) { // mysql product name
                context = MYSQL_CONTEXT;
                System.setProperty("db.context", MYSQL_CONTEXT);
            } else if (dbProductName.contains("DB2")) { // DB2 product name
                context = DB2_CONTEXT;
                System.setProperty("db.context", DB2_CONTEXT);
            } else if (dbProductName.contains("Apache Derby")) { // DERBY product name
                context = DERBY_CONTEXT;
                System.setProperty("db.context", DERBY_CONTEXT);
            } else {
                // unknown and/or unsupported
                context = "UNKNOWN_DB";
                System.setProperty("db.context", "UNKNOWN_DB");
            }

        }
        dbi = d;
    }


    /**
     * Drops the shared DBI so the next init builds a new one; handles that are already open are
     * not closed here.
     */
    public static void term () {
        if (dbi != null) {
            dbi = null;
        }
    }



    /**
     * Runs outside any transaction: the full select opens a handle for this call and closes it
     * afterwards.
     */
    public static int select (SecurityContext context, String sql, QueryReceiver receiver, Object ... objects) throws SQLException, SecurityViolation {
        return select(context, (DbTransactionHandle) null, sql, receiver, objects);
    }

    /**
     * Opens a handle from the DBI set up by init and starts a transaction on it; the caller must
     * end it with commit or rollback, which are the calls that close the handle.
     */
    public static DbTransactionHandle beginTransaction () throws SQLException {
      Handle h = dbi.open();
      h.begin();
      return new DbTransactionHandle(h);
    }

    /**
     * The handle is closed in finally, so it is released even if the commit throws, and the
     * DbTransactionHandle cannot be used afterwards.
     */
    public static void commit (DbTransactionHandle trans) {
      try {
        trans.getHandle().commit();
      } finally {
        trans.getHandle().close();
      }
    }

    /**
     * As with commit, the handle is closed whether or not the rollback succeeds.
     */
    public static void rollback (DbTransactionHandle trans) {
      try {
        trans.getHandle().rollback();
      } finally {
        trans.getHandle().close();
      }
    }

    /**
     * Returns the number of rows handed to the receiver. A row is counted before receive is
     * called, so if receive returns false on the third row the loop stops and the result is 3.
     * Only a handle opened by this method is closed here; a transaction's handle is left open for
     * the caller.
     */
    public static int select (SecurityContext context, DbTransactionHandle trans, String sql, QueryReceiver receiver, Object ... objects) throws SQLException, SecurityViolation {
        int rows_processed = 0;
        Handle h = null;
        try {
            if (trans == null) {
              h = dbi.open();
            } else {
              h = trans.getHandle();
            }
        
            Query<Map<String,Object>> q = h.createQuery(sql);
            // Parameters are bound by zero-based position in argument order, so the first varargs
            // value fills the first placeholder.
            int index = 0;
            for (Object object : objects) {
                if (object != null) {
                    q.bind(index++, getObject(object));
                } else {
                    // A null carries no type, so it is bound as an SQL NULL of type VARCHAR.
                    q.bindNull(index++, Types.VARCHAR);
                }
            }
            ResultIterator<Map<String,Object>> it = q.iterator();
            try {
                while (it.hasNext()) {
                    Map<String,Object> result = it.next();
                    rows_processed++;
                    if (!receiver.receive(result)) break;
                }
            } finally {
                // Closing the iterator in finally releases the result set even when the receiver
                // throws or stops early.
                it.close();
            }
        } finally {
          if (trans == null && h != null) {
            h.close();
          }
        }
        return rows_processed;
    }

    /**
     * Runs sql through select and returns the numeric value read from the result, which suits a
     * one-column result such as a COUNT query; it returns 0 when no row comes back.
     */
    public static int count (SecurityContext context, DbTransactionHandle trans, String sql) throws SQLException, SecurityViolation {
        // A local holder object lets the anonymous receiver store the count, because a captured
        // local int could not be reassigned inside it.
        class CountBean {
           int count = 0;
           public void setCount(int count) {this.count = count;}
           public int getCount() {return count;}
        };
        final CountBean countbean = new CountBean();

        select(context, null, sql.toString(), new QueryReceiver() {
            public boolean receive(Map<String,Object> row) {
                log.debug("count row: " + row);
                for (Map.Entry<String,Object> e : row.entrySet()) {
                    Object obj = e.getValue();
                    // Each column value is cast to Number and overwrites the count, so the value
                    // kept is the last column of the last row; a null or non-numeric value throws
                    // here.
                    countbean.setCount(((Number) obj).intValue());
                    }
                log.debug("count: " + countbean.getCount());
                return true;
            }
        });
        return countbean.getCount();
    }

    /**
     * performs an SQL INSERT statement w/ no transaction
     */
    public static int add (SecurityContext context, String sql, Object ... objects) throws SecurityViolation, SQLException {
      return add(context, null, sql, objects);
    }

    /**
     * performs an SQL INSERT statement using a transaction or not
     */
    public static int add (SecurityContext context, DbTransactionHandle trans, String sql, Object ... objects) throws SecurityViolation, SQLException {
        // Returns the affected row count from execute; unlike update, a count of zero is returned
        // without error.
        Handle h = null;
        try {
            if (trans == null) {
              h = dbi.open();
            } else {
              h = trans.getHandle();
            }
            Update update = h.createStatement(sql);
            int index = 0;
            for (Object object : objects) {
                if (object != null) {
                    update.bind(index++, getObject(object));
                } else {
                    update.bindNull(index++, Types.VARCHAR);
                }
            }
            return update.execute();
        } finally {
          if (trans == null && h != null) {
            h.close();
          }
        }
    }
    /**
     * performs an SQL UPDATE statement w/ no transaction
     * Throw an ObjectNotFoundException when rowsProcessed is 0
     */
    public static int update (SecurityContext context, String sql, Object ... objects) throws SQLException, SecurityViolation {
      return update(context, (DbTransactionHandle) null, sql, objects);
    }

    /**
     * performs an SQL UPDATE statement w/ a transaction
     * Throw an ObjectNotFoundException when rowsProcessed is 0
     */
    public static int update (SecurityContext context, DbTransactionHandle trans, String sql, Object ... objects) throws SQLException, SecurityViolation {
        log.debug("DbUtility.update(): sql='" + sql + "'");
        Handle h = null;
        try {
            if (trans == null) {
              h = dbi.open();
            } else {
              h = trans.getHandle();
            }
            Update update = h.createStatement(sql);
            int index = 0;
            // An explicit null array binds no parameters here.
            if (objects != null) {
                for (Object object : objects) {
                    if (object != null) {
                        update.bind(index++, getObject(object));
                    } else {
                        update.bindNull(index++, Types.VARCHAR);
                    }
                }
            }
            // rows is the number of rows the statement changed.
            int rows = update.execute();
            log.debug("DbUtility.update(): rows updated=" + rows);
            if (rows == 0) {
                throw new ObjectNotFoundException("");
            }
            return rows;
        } finally {
          if (trans == null && h != null) {
            h.close();
          }
        }
    }

    /**
     * delete a row w/ no transaction
     */
    public static int delete (SecurityContext context, String sql, Object ... objects) throws SQLException, SecurityViolation {
        return delete(context, (DbTransactionHandle) null, sql, objects);
    }

    /**
     * delete a row w/ a transaction
     */
    public static int delete (SecurityContext context, DbTransactionHandle trans, String sql, Object ... objects) throws SQLException, SecurityViolation {
        // Uses the same handle rules as add: a handle opened here is closed in finally, while a
        // transaction's handle is not. Returns the execute count, which may be 0 without error.
        Handle h = null;
        try {
            if (trans == null) {
              h = dbi.open();
            } else {
              h = trans.getHandle();
            }

            Update update = h.createStatement(sql);
            int index = 0;
            for (Object object : objects) {
                if (object != null) {
                    update.bind(index++, getObject(object));
                } else {
                    update.bindNull(index++, Types.VARCHAR);
                }
            }
            return update.execute();
        } finally {
          if (trans == null && h != null) {
            h.close();
          }
        }
    }


    /**
     * Prepares a value for binding: on MySQL a Timestamp is bound as the string from
     * Timestamp.toString; all other values, and all values on other databases, are returned
     * unchanged.
     */
    private static Object getObject(Object obj) {
              if (isMySQL()) {
                if (obj instanceof Timestamp) {
                  obj = obj.toString();
                }
              }
        return obj;
    }

    /**
     * Each isX check reads the cached field, loading it from the db.context system property if
     * init has not set it, so init or that property must have supplied a value first.
     */
    public static boolean isSQLServer() {
        if (context == null) {
            context =  System.getProperty("db.context");
        }
        return context.equals(SQL_SERVER_CONTEXT);
    }

    public static boolean isOracle() {
        if (context == null) {
            context =  System.getProperty("db.context");
        }
        return context.equals(ORACLE_CONTEXT);
    }

    public static boolean isMySQL() {
        if (context == null) {
            context =  System.getProperty("db.context");
        }
        return context.equals(MYSQL_CONTEXT);
    }

    public static boolean isDB2() {
        if (context == null) {
            context =  System.getProperty("db.context");
        }
        return context.equals(DB2_CONTEXT);
    }

    public static boolean isDerby() {
      if (context == null) {
        context =  System.getProperty("db.context");
      }
      return context.equals(DERBY_CONTEXT);
    }
    
    /**
     * Returns a Map of Strings to Strings containing some product/version information from the dradis database.
     * 
     * @return the product/version information
     */
    public static Map<String, String> getDatabaseInfo() throws SQLException {
        Map<String, String> dbinfo = new HashMap<String, String>();
        String[] connInfo = ConnectionPoolManager.getInstance().getDbConnectInfo("dradis");
        String driver = connInfo[0];
        String url = connInfo[1];
        // This check depends on the product kind already being known, so it needs init to have run
        // or db.context to be set; the timeout parameter is appended only for Derby and SQL Server
        // URLs.
        if (DbUtility.isDerby() || DbUtility.isSQLServer()) {
            url = url + ";loginTimeout=1";      // wait 1 sec max before failing to connect
        }
        String user = connInfo[2];
        String pwd = connInfo[3];

        Connection conn = null;
        try {
            conn = DriverManager.getConnection(url, user, pwd);
            DatabaseMetaData md = conn.getMetaData();
            // Records the configured URL, without the loginTimeout suffix added above.
            dbinfo.put("url", connInfo[1]);
            dbinfo.put("productName", md.getDatabaseProductName());
            dbinfo.put("productVersion", md.getDatabaseProductVersion());
            dbinfo.put("driverName", md.getDriverName());
            dbinfo.put("driverVersion", md.getDriverVersion());
            dbinfo.put("user", md.getUserName());
        } catch (SQLException se) {
            // A failure is logged at info level and rethrown, so callers still receive the
            // SQLException.
            log.info(se.getMessage() , se);
            throw se;
        } finally {
            try {
                // Close failures are logged and swallowed so that they do not replace the method's
                // result or its thrown exception.
                if (conn != null && ! conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException e) {  
                log.error("Exception Occurred in ConnectionHelper closing connection", e);
            }
        }
        return dbinfo;
    }
}
