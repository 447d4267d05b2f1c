/*
 * Runs a Derby network server inside the current process for the processes that pass the
 * application id check in start, reading its settings from properties named after an
 * application-specific prefix. start calls init to load the settings and build a
 * NetworkServerControl client. It then alternates ping and doStart, where each doStart launches a
 * daemon thread that runs the server, until a ping succeeds or the retries run out. stop shuts the
 * server down through the same client and then drops it.
 */
package com.obvelor.lisa.report.db;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.net.InetAddress;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.impl.drda.NetworkServerControlImpl;
import org.apache.log4j.Logger;

/**
 * Starts up the Derby database
 */
public class InternalDatabase {
    private static final Logger LOG = Logger.getLogger("com.obvelor.lisa.report.db.InternalDatabase"); //$NON-NLS-1$

    @NonNls
    private static final String LOCALHOST = "localhost"; //$NON-NLS-1$
    @NonNls
    private static final String ALLHOST = "0.0.0.0"; //$NON-NLS-1$
    @NonNls
    private static final String PORT_PARAM = "-p"; //$NON-NLS-1$
    @NonNls
    private static final String HOST_PARAM = "-h"; //$NON-NLS-1$
    @NonNls
    private static final String START = "start"; //$NON-NLS-1$
    @NonNls
    private static final String NO_SECURITY_MANAGER = "-noSecurityManager"; //$NON-NLS-1$

    /**
     * LOCAL binds the server to localhost only and ignores the host property; REMOTE binds to the
     * configured host, which defaults to all interfaces.
     */
    public static enum Mode { LOCAL, REMOTE }

    private static Mode mode;

    private static boolean enabled = false;
    private static String host;
    private static int port;
    private static int startRetries;
    private static int startDelay;

    /**
     * Set by stop and cleared by init, so repeated stop calls shut down only once and a later
     * start can be stopped again.
     */
    private static volatile boolean stopping = false;

    private static Thread embeddedThread = null;
    /**
     * Client used by ping and shutdown; it is null before the first init and after stop.
     */
    private static NetworkServerControl server = null;

    /**
     * Reads the settings under the application-specific prefix, for example
     * "lisadb.internal.port" with a default of 1528. It also clears the stopping flag so a later
     * start works after stop, and builds the ping client for host and port.
     */
    private static void init(Mode localMode) throws Exception {
        mode = localMode;
        enabled = StrUtil.safeBooleanValue(Environment.getProperty(getEnvKey()+"db.internal.enabled"), true); //$NON-NLS-1$
        host = mode==Mode.LOCAL ? LOCALHOST : StrUtil.safeString(Environment.getProperty(getEnvKey()+"db.internal.host"), ALLHOST); //$NON-NLS-1$
        port = StrUtil.safeIntValue(Environment.getProperty(getEnvKey()+"db.internal.port"), 1528); //$NON-NLS-1$
        startRetries = StrUtil.safeIntValue(Environment.getProperty(getEnvKey()+"db.internal.start.retries"), 3); //$NON-NLS-1$
        startDelay = StrUtil.safeIntValue(Environment.getProperty(getEnvKey()+"db.internal.start.delay"), 5000); //$NON-NLS-1$
        stopping = false;
        InetAddress pingAddr = InetAddress.getByName(host.equals(ALLHOST) ? LOCALHOST : host);
        server = new NetworkServerControl(pingAddr, port);
    }

    /**
     * The returned prefix leads every property name read in init, so for app id 17 the port comes
     * from "cicdb.internal.port", and for any unmatched id from "lisadb.internal.port".
     */
    private static String getEnvKey() {
        if (Environment.getAppId()==15) {
            return "dradis"; //$NON-NLS-1$
        } else if (Environment.getAppId()==17) {
            return "cic"; //$NON-NLS-1$
        } else {
            return "lisa"; //$NON-NLS-1$
        }
    }

    /**
     * The class lock is held for the whole retry loop, sleeps included, so stop and ping from
     * other threads wait until start returns. With the defaults of 3 retries and 5000 ms, a server
     * that never answers costs three doStart calls and 15 seconds before the exception.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SWL", justification = "yes, we are deliberately sleeping with lock held")
    public static synchronized  void start(Mode localMode) throws Exception {
        if (Environment.getAppId()!=3 &&
                Environment.getAppId()!=17 &&
                Environment.getAppId()!=15) {
            LOG.warn("Non-Registry process tried to start internal DB, not starting"); //$NON-NLS-1$
            return;
        }

        try {
            init(localMode);
        } catch (Exception e) {
            LOG.error("Could not init internal database properties: " + e.getMessage(), e); //$NON-NLS-1$
            throw e;
        }

        if (!enabled) {
            LOG.info("Internal database disabled"); //$NON-NLS-1$
            return;
        }

        int tryCount = 0;
        try {
            // Pinging before each attempt leaves an already running server alone, and tryCount
            // then stays 0.
            while (tryCount<startRetries && !ping()) {
                tryCount++;
                LOG.debug("Attempt #" + tryCount + " at starting internal database"); //$NON-NLS-1$ //$NON-NLS-2$

                doStart();
                Thread.sleep(startDelay);
            }
        } catch (Exception e) {
            LOG.error("Could not start internal dataase: " + e.getMessage(), e); //$NON-NLS-1$
            throw e;
        }

        // Reaching startRetries means the loop ended without a successful ping, so one more ping
        // checks whether the server came up during the final sleep.
        if (tryCount>=startRetries && !ping()) {
            LOG.error("Unable to start internal database after " + tryCount + " attempts, giving up"); //$NON-NLS-1$  //$NON-NLS-2$
            throw new Exception(ModuleLegacy.resources.get("autogen.report.db.InternalDatabase.str.2",
                    new Object[]{Integer.valueOf(tryCount)}));
        }

        LOG.info("Internal database running on " + host + " port " + port); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void doStart() throws Exception {
        final NetworkServerControlImpl nsci = new NetworkServerControlImpl();
        final int parseResult = nsci.parseArgs(new String[] {
                NO_SECURITY_MANAGER,
                START,
                HOST_PARAM, host,
                PORT_PARAM, Integer.toString(port)
                });

        // Default the Derby home directory to the application data directory
        if (StrUtil.isEmpty(System.getProperty("derby.system.home"))) //$NON-NLS-1$
            System.setProperty("derby.system.home", Environment.getAppDataDir()); //$NON-NLS-1$

        // executeWork blocks for as long as the server runs, so it gets its own thread; the daemon
        // flag keeps that thread from holding the JVM open.
        embeddedThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    nsci.executeWork(parseResult);
                    LOG.info("Derby process exited"); //$NON-NLS-1$
                } catch (Exception e) {
                    LOG.error("Exception from internal DB process: " + e.getMessage(), e); //$NON-NLS-1$
                }
            }
        });
        embeddedThread.setName("Derby DB"); //$NON-NLS-1$
        embeddedThread.setDaemon(true);
        embeddedThread.start();
    }

    public static synchronized void stop() throws Exception {
        // Before any start, enabled is false, so stop does nothing; the stopping check keeps a
        // second call from reaching the nulled server.
        if (!enabled || stopping) return;

        stopping = true;
        server.shutdown();
        server = null;
    }

    /**
     * Any failure counts as not running, including the NullPointerException thrown when server is
     * null after stop.
     */
    private static synchronized boolean ping() {
        try {
            server.ping();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; //$NON-NLS-1$
}
