package com.obvelor.lisa.report.db;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.net.InetAddress;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.impl.drda.NetworkServerControlImpl;
import org.apache.log4j.Logger;

/**
 * Top-level class for managing LISA's internal database, based upon Derby
 * 
 */

public class InternalDatabase {
  private static final Logger LOG = Logger.getLogger(InternalDatabase.class.getName());

  public static enum Mode {
    LOCAL(),
    REMOTE()
  }

  private static boolean enabled = false;
  private static String host;
  private static int port;
  private static int startRetries;
  private static int startDelay;

  private static volatile boolean stopping = false;

  private static Mode mode;

  private static Thread embeddedThread = null;
  private static NetworkServerControl server = null;

  private static void init(Mode localMode) throws Exception {
    mode = localMode;
    enabled = StrUtil.safeBooleanValue(Environment.getProperty("lisadb.internal.enabled"), true);
    // In LOCAL mode restrict to loopback
    host = (mode == Mode.LOCAL) ? "localhost" : StrUtil.safeString(Environment.getProperty("lisadb.internal.host"),
        "0.0.0.0");
    port = StrUtil.safeIntValue(Environment.getProperty("lisadb.internal.port"), 1528);
    startRetries = StrUtil.safeIntValue(Environment.getProperty("lisadb.internal.start.retries"), 3);
    startDelay = StrUtil.safeIntValue(Environment.getProperty("lisadb.internal.start.delay"), 5000);
    // Resetting the flag lets stop() work again after a restart.
    stopping = false;

    // The wildcard address cannot be pinged, so the ping goes to localhost on the same port.
    InetAddress pingAddr = InetAddress.getByName(host.equals("0.0.0.0") ? "localhost" : host);
    server = new NetworkServerControl(pingAddr, port);
  }

  /**
   * Start the internal database. If the system is configured to use the internal database, we use the mode-specific defaults to
   * properly set bind address and such. We attempt to start the internal DB process and ping it; if it doesn't respond, we
   * retry starting it for a few tries until throwing an exception if it keeps failing.
   * 
   * @param localMode
   * @throws Exception
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SWL", justification = "yes, we are deliberately sleeping with lock held")
  public static synchronized void start(Mode localMode) throws Exception {
    // only start if we're in a registry
    if (Environment.getAppId() != 3) {
      LOG.warn("Non-Registry process tried to start internal DB, not starting");
      return;
    }

    try {
      init(localMode);
    } catch (Exception e) {
      LOG.error("Could not init internal database properties: " + e.getMessage(), e);
      throw e;
    }

    if (!enabled) {
      LOG.info("Internal database disabled");
      return;
    }

    int tryCount = 0;
    try {
      // Each attempt starts only if the ping fails. A server that is already running means zero
      // attempts, and tryCount stays 0.
      while (tryCount < startRetries && !ping()) {
        tryCount++;
        LOG.debug("Attempt #" + tryCount + " at starting internal database");
        doStart();

        // The lock is held during the sleep. With the defaults, 3 retries times 5000 ms blocks
        // stop() and ping() for up to about 15 s.
        Thread.sleep(startDelay);
      }
    } catch (Exception e) {
      LOG.error("Could not start internal dataase: " + e.getMessage(), e);
      throw e;
    }

    // One last ping after the loop catches a server that came up during the final sleep.
    if (tryCount >= startRetries && !ping()) {
      LOG.error("Unable to start internal database after " + tryCount + " attempts, giving up");
      throw new Exception("Unable to start internal database after " + tryCount + " attempts, giving up");
    }

    LOG.info("Internal database running on " + host + " port " + port);
  }

  /**
   * Starts an internal Derby listener using the commandline engine on a daemon thread.
   * 
   * @throws Exception
   */
  private static void doStart() throws Exception {
    final NetworkServerControlImpl controlImpl = new NetworkServerControlImpl();
    final int parsed = controlImpl.parseArgs(new String[] { "-noSecurityManager", "start", "-h", host, "-p",
        Integer.toString(port) });

    String lisaHome = Environment.getLisaHomeFile("");
    // The Derby home is set before the server thread starts, so the database files resolve under
    // the LISA home.
    System.setProperty("derby.system.home", lisaHome);

    embeddedThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          controlImpl.executeWork(parsed);
          LOG.info("Derby process exited");
        } catch (Exception e) {
          LOG.error("Exception from internal DB process: " + e.getMessage(), e);
        }
      }
    });
    embeddedThread.setName("Derby DB");
    // The server thread is a daemon, so it does not keep the JVM alive on exit.
    embeddedThread.setDaemon(true);
    embeddedThread.start();
  }

  public static synchronized void stop() throws Exception {
    if (!enabled) {
      return;
    }

    // Repeated stop calls are ignored. The server is nulled after shutdown, so a second shutdown
    // attempt would throw.
    if (stopping) {
      return;
    }

    stopping = true;

    server.shutdown();
    server = null;
  }

  private static synchronized boolean ping() {
    try {
      server.ping();
      return true;
    } catch (Exception e) {
      // Any failure, including an unreachable server, counts as not running.
      return false;
    }
  }

}
