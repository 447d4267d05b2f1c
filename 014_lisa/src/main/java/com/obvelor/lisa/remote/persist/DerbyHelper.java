/*
 * Builds Derby JDBC URLs and connections and runs a Derby network server inside this JVM. Every
 * Derby class is loaded by name through a class loader the caller supplies, and the server
 * controller is driven by reflection. Each driver is created on first use and cached in a static
 * field, and the connection and server methods are synchronized on the class. startNetworkServer
 * waits until the server answers a ping and registers a shutdown hook that calls
 * stopNetworkServer.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.utils.Log;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;

public class DerbyHelper {

   public static final String EMBEDDED_JDBC_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
   public static final String NETWORK_JDBC_DRIVER = "org.apache.derby.jdbc.ClientDriver";

   public static final String NETWORK_CONTROLLER = "org.apache.derby.drda.NetworkServerControl";

   public static final String EMBEDDED_JDBC_URL = "jdbc:derby:{0};create=true";
   public static final String NETWORK_JDBC_URL = "jdbc:derby://{0}:{1}/{2}";

   public static final String DB_NAME = "pathfinder.db";
   /**
    * User and password are read from system properties once, when the class loads, and fall back
    * to built-in defaults when those properties are unset.
    */
   public static final String DB_USER = System.getProperty("lisadb.broker.embedded.user", "rpt");
   public static final String DB_PWD = System.getProperty("lisadb.broker.embedded.password", "rpt");

   private static Driver s_embeddedDriver;
   private static Driver s_networkDriver;
   private static boolean s_controlledRunning;
   /**
    * Filled in by the static block below; stays null if the local host cannot be resolved.
    */
   private static String s_localIP;
   private static Object s_networkController;

   static {
      try { s_localIP= InetAddress.getLocalHost().getHostAddress(); }
      catch (UnknownHostException e) { Log.getLogger().error("", e); }
   }

   public static String getEmbeddedUrl() {
      return MessageFormat.format(EMBEDDED_JDBC_URL, DB_NAME);
   }

   public static String getNetworkUrl(int port) {
      return MessageFormat.format(NETWORK_JDBC_URL, s_localIP, String.valueOf(port), DB_NAME);
   }

   /**
    * The embedded driver is loaded only on the first call, and a load failure is wrapped in a
    * RuntimeException rather than an SQLException. Because the URL carries create=true, Derby
    * creates the database if it does not exist yet.
    */
   public static synchronized Connection getEmbddedConnection(ClassLoader cl) throws SQLException {
      if (s_embeddedDriver == null) {
         try { s_embeddedDriver = (Driver) cl.loadClass(EMBEDDED_JDBC_DRIVER).newInstance(); }
         catch (Exception e) { throw new RuntimeException(e); }
      }
      String jdbcUrl = MessageFormat.format(EMBEDDED_JDBC_URL, DB_NAME);
      Properties props = new Properties();
      props.put("user", DB_USER);
      props.put("password", DB_PWD);
      return s_embeddedDriver.connect(jdbcUrl, props);
   }

   /**
    * Unlike the embedded form, the URL and credentials come from the given Sink, not from this
    * class's constants.
    */
   public static synchronized Connection getNetworkConnection(ClassLoader cl, Sink sink) throws SQLException {
      if (s_networkDriver == null) {
         try { s_networkDriver = (Driver) cl.loadClass(NETWORK_JDBC_DRIVER).newInstance(); }
         catch (Exception e) { throw new RuntimeException(e); }
      }
      return s_networkDriver.connect(sink.getUrl(), sink.getProperties());
   }

   public static synchronized void startNetworkServer(ClassLoader cl, int port) {
      if (!s_controlledRunning) {
         try {
            Class ncClass = cl.loadClass(DerbyHelper.NETWORK_CONTROLLER);
            Constructor ncCtr = ncClass.getConstructor(new Class[] { InetAddress.class, int.class });
            Method ncStart = ncClass.getMethod("start", new Class[] { PrintWriter.class });
            Method ncPing = ncClass.getMethod("ping", new Class[] { });
            // The port is boxed as an Integer to match the int parameter of the constructor found
            // by reflection. start then sends server output to standard output.
            s_networkController = ncCtr.newInstance(new Object[] { InetAddress.getByAddress(new byte[]{ 0x0, 0x0, 0x0, 0x0 }), new Integer(port) });
            ncStart.invoke(s_networkController, new Object[] { new PrintWriter(System.out) });
            // Calls ping up to 10 times and sleeps 500 ms after each failure, giving the server
            // about 5 seconds to come up. A successful ping breaks out of the loop with i below
            // 10.
            int i = 0; for (; i < 10; i++) { try { ncPing.invoke(s_networkController, new Object[0]); } catch (Exception ex) { Thread.sleep(500); continue; } break; }
            if (i == 10) { throw new IllegalStateException("Network server did not respond to ping"); }

            Runtime.getRuntime().addShutdownHook(new Thread() { @Override
            public void run() { stopNetworkServer(); } });
            // The flag is set only after a successful start, so a failed start leaves it false and
            // a later call tries again.
            s_controlledRunning = true;
         }
         catch (Exception e) { throw new RuntimeException(e); }
      }
   }

   /**
    * Does nothing unless this class started the server. A failure to shut down is wrapped in a
    * RuntimeException, also when this runs from the shutdown hook.
    */
   public static synchronized void stopNetworkServer() {
      if (s_controlledRunning) {
         try {
            Method ncStop = s_networkController.getClass().getMethod("shutdown", new Class[] { });
            ncStop.invoke(s_networkController, new Object[0]);
            s_controlledRunning = false;
         }
         catch (Exception e) { throw new RuntimeException(e); }
      }
   }


}
