/*
 * Central entry point for persistence. On first use, init builds a class loader over the jar and
 * zip files in the agent directory and chooses a database sink unless a DataSource was injected:
 * the first sink from Rules, a runtime-defined sink, or a default Derby sink. In the broker
 * process it also boots embedded Derby with a network listener. The persist and update methods
 * delegate to persister classes, which obtain connections through getSafeConnection. In the
 * broker, that method first makes sure the schema exists. The dialect comes either from the
 * DataSource's product name, cached after the first lookup, or from the sink's driver class name.
 * All state is static and shared by the whole process.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.capture.UIScreenStream;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.assembly.TransactionArchival;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Manages persistent planes of the transport infrastructure
 * 
 * <p/>
 * Interacts with the various persistent retrievers and facilitates transparent access to various databases
 *
 */
public class PersistManager {
   
   public static final String DIALECT_DB2 = "db2";
   public static final String DIALECT_DERBY = "derby";
   public static final String DIALECT_MYSQL = "mysql";
   public static final String DIALECT_ORACLE = "oracle";
   public static final String DIALECT_POSTGRES = "postgres";
   public static final String DIALECT_SQLSERVER = "sqlserver";
   public static final String DIALECT_UNKNOWN = "unknown";

   private static final Log s_logger = Log.getLogger(PersistManager.class.getName());

   /**
    * s_sink is the configured sink, which defaults to a Derby network URL. s_esink is the sink
    * actually used locally: embedded Derby in the broker, or the sink obtained from the broker in
    * a console process. Both are volatile so that unsynchronized readers such as getNetworkSink
    * see updates.
    */
   private static volatile Sink s_sink = null;
   private static volatile Sink s_esink = null;

   /**
    * getNetworkSink and isDerby treat a null loader as "not initialized yet" and call init.
    */
   private static ClassLoader s_driverLoader = null;
   private static Driver s_driver = null;
   /**
    * True when connections go to Derby through DerbyHelper instead of a plain driver: the broker's
    * embedded database, or a console using Derby over the network.
    */
   private static boolean s_embedded = false;
   private static boolean s_derby = false;
   private static DataSource s_dataSource = null;
   /**
    * Sink in string form, set by setRuntimeDefinedSink or setDataSource. init uses it only when
    * Rules define no sinks.
    */
   private static String s_RuntimeDefinedSink = null;
   private static boolean s_buildClassloader = true;
   
   private static boolean s_inited = false;
   /**
    * Lower-cased database product name read from the DataSource; setDataSource clears it.
    */
   private static String s_dbnameFromConnection = null;
   
   private static synchronized void init() {
      if (s_inited)
         return;
      
      try {
         final ArrayList urls = new ArrayList();
         // The filter is used only for its side effect: it collects URLs and rejects every file. A
         // jar whose name starts with "__" is skipped, but because of how the condition groups,
         // any zip is accepted. For example, "__x.jar" is skipped and "__x.zip" is added.
         FileFilter jarsAndZipsFilter = new FileFilter() {
            public boolean accept(File file) {
               String path = file.getAbsolutePath();
               String name = file.getName();
               if (((!name.startsWith("__")) && path.endsWith(".jar")) || path.endsWith(".zip")) {
                  try { urls.add(file.toURI().toURL()); }
                  catch (MalformedURLException e1) {}
               }
               return false;
            }
         };
         (new File(Agent.getInstance().getAgentDir())).listFiles(jarsAndZipsFilter);
         if (s_buildClassloader) {
            // The loader is created inside doPrivileged so the permission to create a class loader
            // is checked against this code rather than against its callers.
            AccessController.doPrivileged(new PrivilegedAction() {
               public Object run() {
                  s_driverLoader = new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]));
                  return null;
               }
            });
         }
         else {
            s_driverLoader = PersistManager.class.getClassLoader();
         }
      } catch (Throwable t) {
         // A failure here is only logged; init still goes on to choose a sink.
         s_logger.error("Error loading DB drivers", t);
      }
      
      if (s_dataSource == null) {
         // The sink is chosen in this order: the first sink configured in Rules, then a
         // runtime-defined sink, then the Derby default.
         if (Rules.getSinks().size() == 0) {
            // Add a way to define a Sink at runtime
            if (s_RuntimeDefinedSink != null) {
               s_sink = new Sink().fromString(s_RuntimeDefinedSink);
            }
            else {
               // A DERBY_STORE value that exists and is writable becomes derby.system.home, where
               // Derby keeps its databases. Otherwise the property is left as it is and a warning
               // names the working directory.
               String derbyStore = Rules.getString("DERBY_STORE", "");
               if (derbyStore.length() > 0) {
                  if (!((new File(derbyStore).exists()) && (new File(derbyStore)).canWrite())) {
                     s_logger.warn(derbyStore + " is not a valid or writeable directory...reverting to " + System.getProperty("user.dir"));
                  }
                  else {
                     System.setProperty("derby.system.home", derbyStore);
                  }
               }
               try {
                  int port = Rules.getInt("BROKER_EMBEDDED_PORT", 1528);
                  // Every process gets a network-client sink that points at this machine's address
                  // and the broker port, 1528 by default. Only the broker also builds and boots
                  // the embedded sink.
                  s_sink = new Sink("org.apache.derby.jdbc.ClientDriver", DerbyHelper.getNetworkUrl(port), DerbyHelper.DB_USER, DerbyHelper.DB_PWD);
                  if (JMSConnectionConstants.isBrokerProcess()) {
                     s_embedded = true;
                     s_esink = new Sink("org.apache.derby.jdbc.EmbeddedDriver", DerbyHelper.getEmbeddedUrl(), DerbyHelper.DB_USER, DerbyHelper.DB_PWD);
                     s_logger.info("Booting embedded Derby database " + s_esink.toSafeString() + "...");
                     // Opening an embedded connection boots the database, creating it if needed,
                     // before the network listener starts on top of it. The returned connection is
                     // not kept.
                     DerbyHelper.getEmbddedConnection(s_driverLoader);
                     s_logger.info("Starting Derby network listener on port " + port + "...");
                     DerbyHelper.startNetworkServer(s_driverLoader, port);
                     s_logger.info("Ready!");
                  }
               } catch (Exception e) {
                  // A Derby boot failure is logged and init continues with s_sink already set.
                  s_logger.error("Error booting Derby", e);
               }
            }
         }
         else {
            // Only the first configured sink is used; any others are ignored.
            s_sink = (new Sink()).fromString((String) Rules.getSinks().iterator().next());
            s_logger.info("Using database sink: " + s_sink.toSafeString());
         }
         s_derby = ("org.apache.derby.jdbc.EmbeddedDriver".equals(s_sink.getDriver()) || "org.apache.derby.jdbc.ClientDriver".equals(s_sink.getDriver()));
      }
      
      // The cleaners start once, even when a DataSource is in use.
      TransactionCleaner.init();
      TicketCleaner.init();
     
      // The flag is set even when building the loader or booting Derby failed, so init never runs
      // its body again.
      s_inited = true;

   }
   // Add a way to define a Sink at runtime
   public static void setRuntimeDefinedSink(String sink)
   {
      // Takes effect only if set before the first init and only when Rules define no sinks.
      s_RuntimeDefinedSink = sink;
   }
   
   public static void setBuildClassloader(boolean cl)
   {
      // Must be set before init. When false, drivers load through this class's own loader and the
      // scanned URLs go unused.
      s_buildClassloader = cl;
   }
   

   public static void persistAgentInfo(IAgentInfo info) {
      AgentPersister.persistAgentInfo(info);
   }

   public static void persistStatistics(List stats) {
      StatisticsPersister.persistStatistics(stats);
   }

   public static void persistTransactions(List transactions) {
      TransactionPersister.persistTransactions(transactions);
   }

   public static void updateTransaction(String transactionId, long flags, boolean add) {
      TransactionPersister.updateTransaction(transactionId, flags, add);
   }

   public static void reattachTransaction(TransactionFrame frame) {
      TransactionPersister.reattachTransaction(frame);
   }

   public static void persistVSEFrames(List frames) {
      VSEPersister.persistVSEFrames(frames);
   }

   public static void clearTransactions(long agentId) {
      // Clears the in-memory buffer, then waits 200 ms before deleting the agent's stored rows. If
      // interrupted, the interrupt flag is restored and the deletion still happens.
      TransactionArchival.clearTransactionBuffer();
      try { Thread.sleep(200); }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      TransactionPersister.clearTransactions(agentId);
   }
   
   public static void persistTickets(List tickets) {
      TicketPersister.persistTickets(tickets);
   }
   
   public static void persistUIFrames(Collection uiFrames, UIScreenStream stream) {
      UIFramePersister.persistUIFrames(uiFrames, stream);
   }

   private static synchronized boolean createSchemaIfNeeded() {
      return SchemaPersister.createOrUpgradeSchemaIfNeeded();
   }
   
   /**
    * In the broker, returns the embedded sink if Derby was booted locally, and the configured sink
    * otherwise. A console asks the broker over JMS once and caches the answer in s_esink, falling
    * back to s_sink. Any other process gets null.
    */
   public static synchronized Sink getLocalSink() {
      if (!s_inited) {
         init();
      }
      
      if (JMSConnectionConstants.isBrokerProcess()) {
         return(s_embedded ? s_esink : s_sink);
      }
      else if (JMSConnectionConstants.isConsoleProcess()) {
         try { 
            if (s_esink == null) {
               // If this call throws, s_esink stays null and the next call asks the broker again.
               s_esink = JMSConsoleClient.getNetworkSink(); 

               // If we didn't actually connect, use our original sink as a fallback
               if ((s_esink == null) && (s_sink != null)) {
                  s_esink = s_sink;
               }

               // If we're actually connecting to a derby instance, set related flags.
               if ((s_esink != null) && "org.apache.derby.jdbc.ClientDriver".equals(s_esink.getDriver())) {
                  s_derby = true;
                  s_embedded = true;
               }

            }

            return(s_esink);
         }
         catch (JMSInvocationException e) { s_logger.error("getLocalSink", e); return(null); }
      }
      else {
         return null;
      }
   }
   
   public static Sink getNetworkSink() {
      if (s_driverLoader == null) {
         init();
      }
      Sink sink = new Sink();
      if (s_dataSource != null) {
            return s_esink;
      }
      else {
         sink.setDriver(s_sink.getDriver());
         sink.setUsername(s_sink.getUsername());
         sink.setPassword(s_sink.getPassword());
         sink.setUrl(s_sink.getUrl().replaceAll("localhost", SocketUtils.getLocalIP()).replaceAll("127.0.0.1", SocketUtils
               .getLocalIP()));
      }
      return sink;
   }

   /**
    * Checks run in a fixed order and the first match wins. Each check may run init or a broker
    * lookup through getLocalSink.
    */
   public static String getDialect() {
      if (isDerby()) {
         return(DIALECT_DERBY);
      }
      if (isOracle()) {
         return(DIALECT_ORACLE);
      }
      if (isSQLServer()) {
         return(DIALECT_SQLSERVER);
      }
      if (isPostgres()) {
         return(DIALECT_POSTGRES);
      }
      if (isMysql()) {
         return(DIALECT_MYSQL);
      }
      if (isDB2()) {
         return(DIALECT_DB2);
      }
      return(DIALECT_UNKNOWN);
   }
   
   /**
    * Only a successful lookup is cached; after an SQLException it returns "unknown" and tries
    * again on the next call. Matching is by substring, for example "Apache Derby" lowercases to
    * "apache derby", which contains "derby".
    */
   private static synchronized String getDbVendorFromDS() {
       if (s_dbnameFromConnection != null)
           return(s_dbnameFromConnection);
       
       try {
           Connection c = s_dataSource.getConnection();
           try {
               DatabaseMetaData metaData = c.getMetaData();
               s_dbnameFromConnection =  metaData.getDatabaseProductName().toLowerCase();
               return(s_dbnameFromConnection);
           }
           finally {
               c.close();
           }
       }
       catch (SQLException e) {
           return(DIALECT_UNKNOWN);
       }
   }
   
   public static boolean isDerby() { 
       if (s_dataSource != null)
           return(getDbVendorFromDS().indexOf("derby") > -1);
       else {
           if (s_driverLoader == null) {
               init();
           }
           // Without a DataSource, the driver class name is searched, for example
           // org.apache.derby.jdbc.ClientDriver contains "derby". The other checks search for
           // "sqlserver", "postgresql", "mysql", "db2" and "oracle".
           return(getLocalSink() != null && getLocalSink().getDriver().toLowerCase().indexOf("derby") != -1);
       }
   }
   
   public static boolean isOracle() {
       if (s_dataSource != null)
           return(getDbVendorFromDS().indexOf(DIALECT_ORACLE) > -1);
       else
           return(getLocalSink() != null && getLocalSink().getDriver().toLowerCase().indexOf(DIALECT_ORACLE) != -1);
   }
   
   public static boolean isSQLServer() {
       if (s_dataSource != null) {
           
           return(getDbVendorFromDS().indexOf(DIALECT_SQLSERVER) > -1);
       }
       else
           return(getLocalSink() != null && getLocalSink().getDriver().toLowerCase().indexOf("sqlserver") != -1);
   }
   
   public static boolean isPostgres() {
       if (s_dataSource != null)
           return(getDbVendorFromDS().indexOf(DIALECT_POSTGRES) > -1);
       else
           return(getLocalSink() != null && getLocalSink().getDriver().toLowerCase().indexOf("postgresql") != -1);
   }
   
   public static boolean isMysql() {
       if (s_dataSource != null)
           return(getDbVendorFromDS().indexOf(DIALECT_MYSQL) > -1);
       else
           return(getLocalSink() != null && getLocalSink().getDriver().toLowerCase().indexOf("mysql") != -1);
   }
   
   public static boolean isDB2() {
       if (s_dataSource != null)
           return(getDbVendorFromDS().indexOf(DIALECT_DB2) > -1);
       else
           return (getLocalSink() != null && getLocalSink().getDriver().toLowerCase().indexOf("db2") != -1);
   }

   /**
    * Ignores a null connection and swallows any error from close.
    */
   static void close(Connection c) {
      if (c != null) {
         try {
            c.close();
         } catch (SQLException e) {
            // nothing more to do with it
         }
      }
   }

   /**
    * In the broker, the schema is created or upgraded if needed before every connection is handed
    * out, and a failure throws SQLException. Other processes go straight to getConnection.
    */
   public static Connection getSafeConnection() throws SQLException {
      Sink sink = getLocalSink();
      if (JMSConnectionConstants.isBrokerProcess()) {
         if (!createSchemaIfNeeded()) {
            s_logger.error("Lisa Agent Schema could not be created for " + sink.getUrl() + "... No transactions will be saved there");
            throw new SQLException("Schema creation failed");
         } 
      }
      return getConnection();
   }

   /**
    * Tries, in order: the injected DataSource; the reflective path for VMs older than Java 5;
    * DerbyHelper when s_embedded is set; and finally a generic driver loaded through
    * s_driverLoader.
    */
   static Connection getConnection() throws SQLException {
      // for debugging JDBC latency issues
      long t0 = System.currentTimeMillis();
      try {
         if (s_dataSource != null){
            return s_dataSource.getConnection();
         } else {
            Sink sink = getLocalSink();
            if (sink == null) {
               throw new SQLException("No database sink available");
            }
            // this is done for VMs older than Java 5, passing user and password as properties
            if (VersionUtils.getMinorVersion() < 5) {
               // If the reflective call fails with any of the three caught exceptions, the error
               // is logged and control falls through to the paths below.
               try {
                  Method gc = DriverManager.class.getDeclaredMethod("getConnection", new Class[] { String.class, Properties.class,
                        ClassLoader.class });
                  gc.setAccessible(true);
                  Properties info = new Properties();
                  if (sink.getUsername() != null) {
                     info.put("user", sink.getUsername());
                  }
                  if (sink.getPassword() != null) {
                     info.put("password", sink.getPassword());
                  }
                  return (Connection) gc.invoke(null, new Object[] { sink.getUrl(), info, Thread.currentThread().getContextClassLoader() });
               } catch (NoSuchMethodException e) {
                  s_logger.error("getConnection", e);
               } catch (IllegalAccessException e) {
                  s_logger.error("getConnection", e);
               } catch (InvocationTargetException e) {
                  s_logger.error("getConnection", e);
               }
            }
            if (JMSConnectionConstants.isBrokerProcess() && s_embedded) {
               return (DerbyHelper.getEmbddedConnection(s_driverLoader));
            } else if (JMSConnectionConstants.isConsoleProcess() && s_embedded) {
               return (DerbyHelper.getNetworkConnection(s_driverLoader, sink));
            } else {
               // The driver is created once and cached. The context class loader is switched to
               // s_driverLoader first and is not restored. resetConnection clears the cache so the
               // next call loads the driver again.
               if (s_driver == null) {
                  Thread.currentThread().setContextClassLoader(s_driverLoader);
                  try {
                     s_driver = (Driver) Class.forName(sink.getDriver(), true, s_driverLoader).newInstance();
                  } catch (Exception e) {
                     s_logger.error("Could not locate/instantiate " + sink.getDriver(), e);
                     s_logger.error("Please make sure the driver jar is in the agent directory");
                     throw new SQLException("No suitable driver was found in " + FileUtils.getAgentDir());
                  }
               }
               // Under the JDBC Driver contract, connect returns null when the driver does not
               // accept the URL.
               return s_driver.connect(sink.getUrl(), sink.getProperties());
            }
         }
      }
      finally {
         // The elapsed time is logged on every exit, including when an exception is thrown.
         s_logger.dev("Get connection took " + (System.currentTimeMillis() - t0) + " ms");
      }
   }

   public static void resetConnection() {
      s_driver = null;
   }

   /**
    * Returns -1 if the query fails or yields no row.
    */
   public static int countTransactions(long agentId) {
      int rowCount = -1;

      // Flushes buffered transactions and waits 500 ms so pending writes can reach the table
      // before counting.
      TransactionArchival.flushTransactionBuffer();
      ThreadUtils.sleep(500);

      Connection conn = null;
      try {
         String query = "select count(*) from LISA_TRANSACTION_FRAME"
                        + (agentId == 0? "" : " where AGENT_ID = " + agentId);
         conn = PersistManager.getSafeConnection();
         Statement stmt = conn.createStatement();
         try {
            ResultSet rset = stmt.executeQuery(query);
            if (rset.next()) {
               rowCount = rset.getInt(1);
            }
         }
         finally {
            stmt.close();
         }
      }
      catch (SQLException e) {
         s_logger.error("Error counting transactions.", e);
      }
      finally {
         if (conn != null) {
            try { conn.close(); } catch (SQLException ignored) {}
         }
      }
      s_logger.debug("PersistManager.countTransactions: rowCount = " + rowCount);

      return(rowCount);
   }

   public static void main(String[] args) throws Exception {
      // Blocks the main thread by waiting on a private monitor that nothing notifies, which keeps
      // the JVM running.
      Object forever = new Object();
      synchronized (forever) {
         forever.wait();
      }
   }
   
   /**
    * The DataSource takes precedence over sinks in getConnection and in the dialect checks, and
    * the cached vendor name is cleared so it is read again. With exactly four dbinfo entries,
    * ordered driver, URL, user and password as in the Sink constructor used by init, both sinks
    * and the runtime sink string are also replaced.
    */
   public static void setDataSource(DataSource ds, String[] dbinfo) {
       s_dbnameFromConnection = null;
       s_dataSource = ds;
       if ((dbinfo != null) && (dbinfo.length == 4)) {
          Sink sink = new Sink(dbinfo[0], dbinfo[1], dbinfo[2], dbinfo[3]);
          s_esink = sink;
          s_sink = sink;
          s_RuntimeDefinedSink = sink.toString();
       }
       s_logger.info("Setting datasource to " + ds);
   }

}
