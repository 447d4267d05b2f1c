/*
 * Runs the dashboard server process, which collects registry, component, event, metric and access
 * data sent by remote components and stores it through the component, event-log and metric
 * persistence classes. main parses the command line and then either stops an instance that is
 * already running, or builds the server, starts its receiver thread, brings the database schema up
 * to date with Flyway and, unless told not to, launches the embedded web server. The remote
 * receive* calls only place beans on a bounded queue; the receiver thread in run takes them one at
 * a time and processObject dispatches each to a process* method. Each process* method that writes
 * to the database synchronizes on the shared dbLock, and main holds that lock for its whole
 * startup, so queued work waits until the schema is ready. Lookups turn registry, lab and
 * component names or URLs into uuids, and create missing labs and components along the way.
 */
package com.obvelor.lisa.dradis;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.EmbeddedWebServer;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dradis.client.AccessEventLogBeanEx;
import com.obvelor.lisa.dradis.client.AccessEventLogColumns;
import com.obvelor.lisa.dradis.client.AccessEventRoleColumns;
import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.ComponentAttributeBean;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.DuplicateObjectException;
import com.obvelor.lisa.dradis.client.EventLogBeanEx;
import com.obvelor.lisa.dradis.client.EventTypeEnum;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.client.ObjectNotFoundException;
import com.obvelor.lisa.dradis.client.RegistryActivationBean;
import com.obvelor.lisa.dradis.client.RegistryActivationResponseBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.db.DbQueries;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.object.AccessEventLog;
import com.obvelor.lisa.dradis.object.AccessEventRole;
import com.obvelor.lisa.dradis.object.Component;
import com.obvelor.lisa.dradis.object.ComponentAttribute;
import com.obvelor.lisa.dradis.object.EventLog;
import com.obvelor.lisa.dradis.object.Metric;
import com.obvelor.lisa.dradis.resources.MetricConstants;
import com.obvelor.lisa.dradis.security.SecurityViolation;
import com.obvelor.lisa.dradis.util.UUID;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.net.ServiceManagerSupportClient;
import com.obvelor.lisa.report.db.InternalDatabase;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.util.Base64;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FlagArgument;
import com.obvelor.util.SignatureSupport;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server object that is both the remote endpoint for incoming beans and the Runnable that drains
 * them: remote threads enqueue through receiveObject, and the single thread started in main
 * dequeues and persists them.
 */
public class DradisServerImpl extends LisaServerObjectImpl implements Runnable, DradisServer, LisaServerObject {
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor Corp.  All rights reserved";
    private static Logger cat;
    private ServiceName name;
    /**
     * Set to true only by the runnable that main passes to Environment.setupShutdownHook, just
     * before that runnable calls doshutdown.
     */
    private boolean shuttingDownWithHook;
    /**
     * Shared monitor that serializes database work; main holds it during startup and migration,
     * and the metadata, event, access-event and metric processing paths each hold it while they
     * query and write, so two beans are never persisted at the same time.
     */
    private static final Object dbLock;
    /**
     * Capacity of pendingReceives, read once in the static block from the
     * lisa.net.max.pending.receives system property, with 102400 as the default.
     */
    protected static final int MAX_PENDING_RECEIVES;
    /**
     * Bounded hand-off between remote callers and the receiver thread: receiveObject offers
     * without blocking, run blocks in take, and doshutdown polls its size until it is empty.
     */
    private final BlockingQueue<Object> pendingReceives;
    @NonNls
    protected static final String keyStoreFName = "com.obvelor.util.itkoKeys.res";
    @NonNls
    protected static final String keyStorePassword = "KEYSTORE_PASSWORD_PLACEHOLDER";
    /**
     * Alias of the signing key used by verifyRegistryActivation; it is public, static and mutable,
     * and the static block sets it.
     */
    @NonNls
    public static String licenseKeyName;
    /**
     * Receiver thread that runs this object; main assigns it after construction, and doshutdown
     * interrupts and joins it, so doshutdown depends on main having set it first.
     */
    private Thread thread;
    /**
     * Loop flag for run; volatile so that the false written by the thread running doshutdown is
     * seen by the receiver thread when it re-checks the loop after being interrupted.
     */
    private volatile boolean keepGoing;
    @NonNls
    private static final CmdLineArgument NAME;
    @NonNls
    private static final CmdLineArgument STOP;
    @NonNls
    private static final CmdLineArgument NO_WEB_SERVER;
    /**
     * The command-line grammar: help, -n/--name, -s/--stop and -w/--nowebserver, all built in the
     * static block.
     */
    private static final CmdLineArgumentSet CMD_LINE_ARGS;

    /**
     * Builds the server under the given service name and creates the empty bounded queue. A failed
     * license check ends the process through cantStart, so register is reached only with a valid
     * license.
     */
    public DradisServerImpl(ServiceName name) throws RemoteException {
        this.name = new ServiceName(DradisServerImpl.DEF_DRADIS_TARGET);
        this.shuttingDownWithHook = false;
        this.pendingReceives = new LinkedBlockingQueue<Object>(DradisServerImpl.MAX_PENDING_RECEIVES);
        this.keepGoing = true;
        this.name = name;
        // With an invalid license the license is checked in and the process exits with code 253
        // via cantStart; the constructor never returns in that case.
        if (!doLicenseCheck()) {
            LicenseHelper.checkIn();
            cantStart(ModuleLegacy.resources.get("treg.badLic", new String[0]), null, 253);
        }
        this.register();
    }

    /**
     * Returns false without side effects when Environment reports the license invalid; otherwise
     * it starts the license pulse and returns true, so a true result means the pulse is running.
     */
    public static boolean doLicenseCheck() {
        if (!Environment.isLicenseValid()) {
            return false;
        }
        LicenseHelper.startCheckPulse();
        return true;
    }

    /**
     * Checks the license in, logs and prints the message and any stack trace (a null message skips
     * all output), then ends the JVM with the given exit code; it does not return.
     */
    private static void cantStart(String msg, Throwable t, int exitCode) {
        LicenseHelper.checkIn();
        if (msg != null) {
            DradisServerImpl.cat.error(msg, t);
            System.err.println(msg);
            if (t != null) {
                t.printStackTrace();
            }
        }
        System.exit(exitCode);
    }

    /**
     * Ends the JVM with exit code 0 from a new thread after a two-second pause, so the caller
     * returns at once instead of being cut off by System.exit.
     */
    public static void sharedServiceStop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000L);
                }
                catch (InterruptedException ex) {}
                System.exit(0);
            }
        }).start();
    }

    /**
     * When the environment carries the app id that main registers (15), the stop takes the
     * delayed-exit path; otherwise doshutdown runs in the calling thread.
     */
    public void shutdown() {
        if (Environment.getAppId() != 15) {
            this.doshutdown();
        }
        else {
            sharedServiceStop();
        }
    }

    /**
     * Stops in a fixed order: deregister, wait for the queue to drain, stop the receiver thread,
     * then the web server and the internal database, with a final one-second pause. Exceptions in
     * the first stage are logged and the remaining steps still run.
     */
    public void doshutdown() {
        DradisServerImpl.cat.info(ModuleCore.resources.get("DradisServerImpl.INFO_SHUTDOWN_ENTERPRISE_DASHBOARD", new String[0]));
        try {
            this.deregister();
            // Polls once per second until the queue is empty; an empty queue only means every bean
            // has been taken, and the join below waits for the one still being processed.
            while (this.pendingReceives.size() > 0) {
                DradisServerImpl.cat.warn("We have been asked to shut down but there are " + this.pendingReceives.size() + " pending messages??");
                Thread.sleep(1000L);
            }
            // keepGoing is cleared before the interrupt so that the interrupted take lands in
            // run's catch, the loop condition is re-checked, and the thread ends, letting join
            // return.
            this.keepGoing = false;
            this.thread.interrupt();
            this.thread.join();
        }
        catch (Exception ex) {
            DradisServerImpl.cat.error(ModuleCore.resources.get("DradisServerImpl.ERROR_SHUTTING_DOWN", new String[0]) + ex);
        }
        // The web server and the database are stopped after the receiver thread has ended, so no
        // bean is being written while the database shuts down.
        EmbeddedWebServer.shutdown();
        try {
            InternalDatabase.stop();
        }
        catch (Exception ex2) {
            DradisServerImpl.cat.error("Problem stopping the internal database: " + ex2.getMessage(), ex2);
        }
        try {
            Thread.sleep(1000L);
        }
        catch (Exception ex3) {}
    }

    /**
     * Process entry point. It parses arguments, either sends a stop request to a running instance
     * or starts this server and its receiver thread, installs the shutdown runnable, migrates the
     * schema and launches the web console. Any failure in the start or database stages prints a
     * message and exits with 255.
     */
    public static void main(String[] args) {
        try {
            // The lock is held for the entire startup, so the receiver thread started below cannot
            // persist anything until the database is running and migrated, even if beans arrive
            // early.
            synchronized (DradisServerImpl.dbLock) {
                // Registers the process environment with app id 15; shutdown compares
                // Environment.getAppId() with this same value to choose the delayed-exit path.
                new Environment(ModuleCore.resources.get("DradisServerImpl.ENTERPRISE_DASHBOARD_NAME", new String[0]), 15);
                LisaProductInfo.welcome();
                DradisServerImpl ds = null;
                String nm = DradisServerImpl.DEF_DRADIS_TARGET;
                boolean embeddedServer = true;
                boolean shutdown = false;
                try {
                    // Arguments are parsed against CMD_LINE_ARGS; when the handler reports a
                    // problem the process exits with 255 before any server is built.
                    CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(DradisServerImpl.CMD_LINE_ARGS, args, false);
                    if (commandLineArgs.isAllOk()) {
                        for (CmdLineArgumentHandler.Argument arg = commandLineArgs.getNextArgument(); arg != null; arg = commandLineArgs.getNextArgument()) {
                            final CmdLineArgument spec = arg.getArgument();
                            if (DradisServerImpl.NAME.equals(spec)) {
                                nm = arg.getValueAsString();
                                // The -n value is passed through TestExec.lookupLisaPropsValue
                                // before use, and the result becomes the service name for this
                                // instance.
                                nm = TestExec.lookupLisaPropsValue(nm);
                            }
                            else if (DradisServerImpl.STOP.equals(spec)) {
                                shutdown = true;
                            }
                            else if (DradisServerImpl.NO_WEB_SERVER.equals(spec)) {
                                embeddedServer = false;
                            }
                            else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                                // The version argument ends the process with 0 right away; the
                                // later arguments are not examined.
                                System.exit(0);
                            }
                        }
                    }
                    else {
                        System.exit(255);
                    }
                    final ServiceName sn = new ServiceName(nm);
                    // The primary name is set before the stop branch, so a stop request and a
                    // normal start both identify themselves under the same name.
                    NetConstants.setOurPrimaryName(sn);
                    if (shutdown) {
                        System.out.println(ModuleCore.resources.get("DradisServerImpl.INFO_SHUTDOWN_ENTERPRISE_DASHBOARD", new String[0]));
                        // With -s the process acts only as a client: it forces remote calls, asks
                        // the instance registered under nm to stop, and exits with 0 without
                        // building a server.
                        NetConstants.setAlwaysRemote(true);
                        new ServiceManagerSupportClient(new ServiceName(nm)).serviceStop();
                        System.exit(0);
                    }
                    System.out.println();
                    System.out.println(ModuleCore.resources.get("DradisServerImpl.INFO_STARTING_ENTERPRISE_DASHBOARD", new String[0]) + sn.getFullURL());
                    // Construction performs the license check and registration; the receiver
                    // thread is started only after the constructor has returned.
                    ds = new DradisServerImpl(sn);
                    final Thread thread = new Thread(ds);
                    ds.thread = thread;
                    // The receiver is a daemon thread, so it alone does not keep the JVM alive
                    // once the main thread and the non-daemon threads end.
                    thread.setDaemon(true);
                    thread.start();
                    // The shutdown runnable reaches the server through a soft reference; if the
                    // reference has been cleared by the time the runnable runs, it does nothing.
                    final SoftReference<DradisServerImpl> ftr = new SoftReference<DradisServerImpl>(ds);
                    Environment.setupShutdownHook(new Runnable() {
                        @Override
                        public void run() {
                            final DradisServerImpl _ds = ftr.get();
                            if (_ds != null) {
                                _ds.shuttingDownWithHook = true;
                                _ds.doshutdown();
                            }
                        }
                    });
                }
                catch (Exception ex) {
                    // Failures while parsing arguments, building the server or starting the thread
                    // are logged and printed, and the process exits with 255 before the database
                    // stage.
                    DradisServerImpl.cat.error(ex.getMessage(), ex);
                    System.out.println(ModuleLegacy.resources.get("treg.ex", new String[0]) + " " + ex.toString());
                    System.exit(255);
                }
                try {
                    // The internal database is started in REMOTE mode and DbUtility is initialized
                    // before Flyway gets its data source from the connection pool manager.
                    InternalDatabase.start(InternalDatabase.Mode.REMOTE);
                    DbUtility.init();
                    final Flyway flyway = new Flyway();
                    flyway.setDataSource(ConnectionPoolManager.getInstance().getDradisDataSource());
                    final List<String> locations = new ArrayList<String>();
                    // The first location set holds the full schema scripts for the detected
                    // database type; Derby is the fallback for any type not matched above.
                    if (DbUtility.isSQLServer()) {
                        locations.add("com/obvelor/lisa/dradis/resources/db/schema/sqlserver");
                    }
                    else if (DbUtility.isOracle()) {
                        locations.add("com/obvelor/lisa/dradis/resources/db/schema/oracle");
                    }
                    else if (DbUtility.isMySQL()) {
                        locations.add("com/obvelor/lisa/dradis/resources/db/schema/mysql");
                    }
                    else if (DbUtility.isDB2()) {
                        locations.add("com/obvelor/lisa/dradis/resources/db/schema/db2");
                    }
                    else {
                        locations.add("com/obvelor/lisa/dradis/resources/db/schema/derby");
                    }
                    flyway.setLocations(locations.toArray(new String[locations.size()]));
                    // A null current version means Flyway finds no applied migration, so the
                    // schema scripts chosen above are run from scratch.
                    MigrationVersion currentSchemaVersion = null;
                    if (flyway.info().current() != null) {
                        currentSchemaVersion = flyway.info().current().getVersion();
                        System.out.println(ModuleLegacy.resources.get("test.env.dbinfo.schema.ver", new Object[] { currentSchemaVersion }));
                    }
                    // an existing older schema is upgraded from the migration scripts of its own version
                    if (currentSchemaVersion != null) {
                        // pending() lists the migrations still to apply; the version of the last
                        // entry is compared with the current one to decide whether an upgrade is
                        // needed.
                        final MigrationInfo[] pendingVersions = flyway.info().pending();
                        if (pendingVersions.length > 0) {
                            MigrationVersion pendingSchemaVersion = pendingVersions[pendingVersions.length - 1].getVersion();
                            if (currentSchemaVersion != null && pendingSchemaVersion.compareTo(currentSchemaVersion) != 0) {
                                // For an upgrade the schema location is replaced, not added to, so
                                // only the folder named after the current version is scanned; for
                                // a current version whose text is 2 on Derby the folder is the
                                // derby migration path ending in V2.
                                locations.clear();
                                String location = null;
                                if (DbUtility.isSQLServer()) {
                                    location = "com/obvelor/lisa/dradis/resources/db/migration/sqlserver/V" + currentSchemaVersion;
                                }
                                else if (DbUtility.isOracle()) {
                                    location = "com/obvelor/lisa/dradis/resources/db/migration/oracle/V" + currentSchemaVersion;
                                }
                                else if (DbUtility.isMySQL()) {
                                    location = "com/obvelor/lisa/dradis/resources/db/migration/mysql/V" + currentSchemaVersion;
                                }
                                else if (DbUtility.isDB2()) {
                                    location = "com/itko/lisa/dradis/resources/db/migration/db2/V" + currentSchemaVersion;
                                }
                                else {
                                    location = "com/obvelor/lisa/dradis/resources/db/migration/derby/V" + currentSchemaVersion;
                                }
                                System.out.println(ModuleLegacy.resources.get("test.env.dbinfo.schema.ver.migrating", new Object[] { pendingSchemaVersion }));
                                locations.add(location);
                            }
                        }
                    }
                    // Locations are applied a second time because the upgrade branch may have
                    // changed the list after the first setLocations call.
                    flyway.setLocations(locations.toArray(new String[locations.size()]));
                    // Turning off validation on migrate lets migrate proceed without Flyway first
                    // comparing the applied migrations with the scripts in the chosen folder.
                    flyway.setValidateOnMigrate(false);
                    try {
                        flyway.migrate();
                    }
                    catch (Exception ex2) {
                        // On DB2 a hint is printed before the error is rethrown; the rethrow
                        // reaches the outer catch, which exits with 255.
                        if (DbUtility.isDB2()) {
                            System.out.println(ModuleCore.resources.get("DradisServerImpl.DB2_ERROR_HINT", new String[0]));
                        }
                        throw ex2;
                    }
                    // After a first-time install the version just created is printed, mirroring
                    // the message shown earlier for an existing schema.
                    if (currentSchemaVersion == null) {
                        System.out.println(ModuleLegacy.resources.get("test.env.dbinfo.schema.ver", new Object[] { flyway.info().current().getVersion() }));
                    }
                    System.out.println(ModuleCore.resources.get("DradisServerImpl.ENTERPRISE_DASHBOARD_READY", new String[0]));
                    // The console port comes from dradis.webserver.port, default 1506;
                    // dradis.webserver.https.enabled only chooses the scheme in the printed URL.
                    final String port = StrUtil.safeString(System.getProperty("dradis.webserver.port"), "1506");
                    final boolean httpsEnabled = StrUtil.safeBooleanValue(System.getProperty("dradis.webserver.https.enabled"), false);
                    System.out.println(ModuleCore.resources.get("DradisServerImpl.INFO_WEB_CONSOLE_URL_MSG", new String[0]) + (httpsEnabled ? " https://" : " http://") + NetConstants.getOurHostName() + ":" + port);
                    // With -w the URL is still printed, but the embedded web server is not
                    // launched.
                    if (embeddedServer) {
                        EmbeddedWebServer.launch();
                    }
                }
                catch (Exception ex) {
                    System.out.println(ModuleCore.resources.get("DradisServerImpl.ENTERPRISE_DASHBOARD_EXCEPTION", new String[0]) + " " + ex.getMessage());
                    ex.printStackTrace();
                    System.exit(255);
                }
                // After startup a RegistryClient for the fixed local registry name is created and
                // pinged; an exception here reaches the outer catch, which prints it without
                // exiting.
                final RegistryClient rc = new RegistryClient(new ServiceName("tcp://localhost:2010/Registry"));
                rc.pingServer();
            }
        }
        catch (Exception e2) {
            // Catches what escapes the synchronized block; the stack trace is printed and main
            // then returns normally.
            e2.printStackTrace();
            e2.getMessage();
        }
    }

    /**
     * Returns the full URL form of the service name passed to the constructor.
     */
    public String getName() {
        return this.name.getFullURL();
    }

    /**
     * Returns null; dumpHeap, gc and getDiagnosticZip below likewise return null.
     */
    public String dumpThreads(final String prefix) throws RemoteException {
        return null;
    }

    public String dumpHeap(final String messagePrefix) throws RemoteException {
        return null;
    }

    public String gc() {
        return null;
    }

    public byte[] getDiagnosticZip() throws RemoteException {
        return null;
    }

    public ServiceName getServiceName() throws RemoteException {
        return this.name;
    }

    /**
     * Builds a new client for this server's own service name on each call.
     */
    @Override
    public DradisClient getClient() throws RemoteException {
        return new DradisClient(this.getServiceName());
    }

    /**
     * Non-blocking enqueue with up to ten attempts, sleeping 100 ms after each refused offer, so a
     * full queue delays the caller about one second before a RemoteException. LinkedBlockingQueue
     * rejects null, so a null object fails in offer with a NullPointerException.
     */
    public void receiveObject(final Object obj) throws RemoteException {
        boolean ok = false;
        for (int i = 0; i < 10; ++i) {
            ok = this.pendingReceives.offer(obj);
            if (ok) {
                break;
            }
            DradisServerImpl.cat.debug("Weird condition trying to add to the pending queue; retrying");
            try {
                // An interrupt during the pause is logged and swallowed; Thread.sleep clears the
                // interrupt status when it throws, so the remaining attempts continue.
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {
                DradisServerImpl.cat.debug("swallowing InterruptedException");
            }
        }
        DradisServerImpl.cat.debug("receiveObject: New object added to internal receiver queue. queue size=" + this.pendingReceives.size());
        // The queue size is logged even when the offer failed; only then is the failure raised to
        // the remote caller.
        if (!ok) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.Transporter.str.11", new String[0]));
        }
    }

    /**
     * Enqueues the registry bean; processRegistryMetaData later runs it on the receiver thread.
     */
    public void receiveRegistryMetaData(final RegistryBean rb) throws RemoteException {
        this.receiveObject(rb);
    }

    /**
     * Stores the registry itself first, then its coordinators, simulators, virtual services,
     * workstations and agents in that order, so each child can resolve the registry it names. Each
     * child list must be non-null, since a for-each over null throws.
     */
    public void processRegistryMetaData(final RegistryBean rb) {
        DradisServerImpl.cat.debug("processRegistryMetaData " + rb.getComponentUrl());
        this.processComponentMetaData(rb);
        for (final ComponentBeanEx cb : rb.getCoordinators()) {
            this.processComponentMetaData(cb);
        }
        for (final ComponentBeanEx cb : rb.getSimulators()) {
            this.processComponentMetaData(cb);
        }
        for (final ComponentBeanEx cb : rb.getVses()) {
            this.processComponentMetaData(cb);
        }
        for (final ComponentBeanEx cb : rb.getWorkstations()) {
            this.processComponentMetaData(cb);
        }
        for (final ComponentBeanEx cb : rb.getAgents()) {
            this.processComponentMetaData(cb);
        }
    }

    /**
     * Enqueues a single component bean; processObject has no branch for a plain component bean, so
     * one that is not also one of the dispatched types is logged as unhandled when it is dequeued.
     */
    public void receiveComponentMetaData(final ComponentBeanEx cb) throws RemoteException {
        this.receiveObject(cb);
    }

    /**
     * Creates or updates one component row from a bean and records START or STOP events when its
     * start or end time changes. It resolves the owning registry and lab first, finds the
     * component by name or URL, copies the non-null fields, saves, then handles attributes.
     * Unresolvable registries or components are logged and skipped; SecurityViolation and
     * SQLException are logged, and any other exception propagates to the caller.
     */
    public void processComponentMetaData(final ComponentBeanEx cb) {
        synchronized (DradisServerImpl.dbLock) {
            DradisServerImpl.cat.debug("processComponentMetaData: ");
            DradisServerImpl.cat.debug("  : registry name='" + cb.getRegistryName() + "' registry url='" + cb.getRegistryUrl() + "'");
            DradisServerImpl.cat.debug("  : componment name='" + cb.getComponentName() + "' component url='" + cb.getComponentUrl() + "'");
            DradisServerImpl.cat.debug("  : lab name='" + cb.getLabName() + "'");
            // A bean carrying events but no lab name takes the first non-null lab name found among
            // its events; if none has one, the lab stays null.
            if (cb.getLabName() == null && cb instanceof ComponentEventsBean) {
                final List<EventLogBeanEx> elbeans = ((ComponentEventsBean)cb).getEvents();
                for (final EventLogBeanEx elb : elbeans) {
                    if (elb.getLabName() != null) {
                        cb.setLabName(elb.getLabName());
                        break;
                    }
                }
                DradisServerImpl.cat.debug("  : lab name from event='" + cb.getLabName() + "'");
            }
            Component comp = null;
            try {
                String regUuid = null;
                String labUuid = null;
                // Any bean whose type is null or not the registry's database value is treated as a
                // child of a registry, which must be resolved first.
                if (cb.getComponentType() == null || !cb.getComponentType().equals("" + ComponentTypeEnum.REGISTRY.getDatabaseValue())) {
                    Component regcomp = null;
                    // The registry lookup tries the registry name first; a failed lookup returns a
                    // Component whose uuid is null.
                    if (cb.getRegistryName() != null) {
                        regcomp = Component.getComponentByName(null, null, cb.getRegistryName(), null);
                        regUuid = regcomp.getComponentUuid();
                    }
                    // When the name gave no uuid, the URL is turned into a key name of the form
                    // name@canonical-host:port; the lookup by that key runs only when it differs,
                    // ignoring case, from the name already tried, and then the URL itself is
                    // tried.
                    if (regUuid == null & cb.getRegistryUrl() != null) {
                        final ServiceName sn = new ServiceName(cb.getRegistryUrl());
                        final String keyName = this.getRegistryKeyName(sn);
                        if (cb.getRegistryName() == null || !keyName.toLowerCase().equals(cb.getRegistryName().toLowerCase())) {
                            regcomp = Component.getComponentByName(null, null, keyName, null);
                        }
                        if (regcomp.getComponentUuid() == null) {
                            regcomp = Component.getComponentByUrl(null, cb.getRegistryUrl());
                        }
                        regUuid = regcomp.getComponentUuid();
                    }
                    // When no registry is found the bean is dropped; the error includes a stack
                    // trace only when debug logging is on.
                    if (regUuid == null) {
                        if (cb.getRegistryName() != null) {
                            DradisServerImpl.cat.error("component not found for registry '" + cb.getRegistryName() + "'", DradisServerImpl.cat.isDebugEnabled() ? new Exception() : null);
                            return;
                        }
                        DradisServerImpl.cat.error("component not found for registry '" + cb.getRegistryUrl() + "'", DradisServerImpl.cat.isDebugEnabled() ? new Exception() : null);
                        return;
                    }
                    else {
                        // A named lab is looked up within the registry and created on first sight
                        // as a LAB component whose URL, name and display name are all the lab
                        // name.
                        if (cb.getLabName() != null) {
                            Component labcomp = Component.getComponentByName(null, regUuid, cb.getLabName(), null);
                            if (labcomp.getComponentUuid() == null) {
                                labcomp.setComponentUuid(UUID.sequentialUUID().toString());
                                labcomp.setComponentType("" + ComponentTypeEnum.LAB.getDatabaseValue());
                                labcomp.setComponentUrl(cb.getLabName());
                                labcomp.setComponentName(cb.getLabName());
                                labcomp.setDisplayName(cb.getLabName());
                                labcomp.setRegistryUuid(regUuid);
                                labcomp.setLastUpdateTime(DradisDateUtils.format(new Date()));
                                labcomp.add(null);
                            }
                            labUuid = labcomp.getComponentUuid();
                        }
                    }
                }
                // A named component is looked up within its registry and lab; for a registry bean
                // both scopes are null, so the name alone decides.
                if (cb.getComponentName() != null) {
                    comp = Component.getComponentByName(null, regUuid, cb.getComponentName(), labUuid);
                }
                else {
                    // Without a name, only a non-registry bean with a URL can be located;
                    // otherwise the bean is rejected.
                    if (("" + ComponentTypeEnum.REGISTRY.getDatabaseValue()).equals(cb.getComponentType()) || cb.getComponentUrl() == null) {
                        DradisServerImpl.cat.error("Error locating component - component name and component url cannot both be null.");
                        return;
                    }
                    comp = Component.getComponentByUrl(null, cb.getComponentUrl());
                    // A component found only by URL must already exist, since a new component
                    // cannot be added without a name; the registry uuid is then taken from the
                    // stored row.
                    if (comp.getComponentUuid() == null) {
                        DradisServerImpl.cat.error("Error adding new component - component name cannot be null.");
                        return;
                    }
                    regUuid = comp.getRegistryUuid();
                }
                // A registry bean not found by its name retries by key name, then by URL. If none
                // match, regUuid stays null and the registry is created below as its own registry.
                if (cb.getComponentType() != null && cb.getComponentType().equals("" + ComponentTypeEnum.REGISTRY.getDatabaseValue()) && comp.getComponentUuid() == null) {
                    final ServiceName sn2 = new ServiceName(cb.getComponentUrl());
                    final String keyName2 = this.getRegistryKeyName(sn2);
                    if (cb.getComponentName() == null || !keyName2.toLowerCase().equals(cb.getComponentName().toLowerCase())) {
                        DradisServerImpl.cat.debug("processComponentMetaData(): component name ('" + cb.getComponentName() + "') != key name ('" + keyName2 + "')");
                        comp = Component.getComponentByName(null, null, keyName2, null);
                        // For beans reporting a version starting with 7 the key name replaces the
                        // bean's name, and is therefore written as the stored component name.
                        if (cb.getLisaVersion() != null && cb.getLisaVersion().startsWith("7")) {
                            cb.setComponentName(keyName2);
                        }
                    }
                    if (comp.getComponentUuid() == null) {
                        comp = Component.getComponentByUrl(null, cb.getComponentUrl());
                        if (comp.getComponentUuid() == null) {
                            DradisServerImpl.cat.debug("processComponentMetaData(): component not found by url either ('" + cb.getComponentUrl() + "')");
                        }
                        else {
                            DradisServerImpl.cat.debug("processComponentMetaData(): component found by url ('" + cb.getComponentUrl() + "')," + "uuid='" + comp.getComponentUuid() + "'");
                        }
                    }
                    regUuid = comp.getRegistryUuid();
                }
                else if (regUuid != null) {
                    comp.setRegistryUuid(regUuid);
                }
                else {
                    regUuid = comp.getRegistryUuid();
                }
                // The type is overwritten only when the bean carries one; a new component without
                // a type gets UNKNOWN.
                if (cb.getComponentType() != null) {
                    comp.setComponentType(cb.getComponentType());
                }
                else if (comp.getComponentType() == null) {
                    comp.setComponentType("" + ComponentTypeEnum.UNKNOWN.getDatabaseValue());
                }
                if (cb.getComponentName() != null) {
                    comp.setComponentName(cb.getComponentName());
                }
                // A component with no URL from the bean or the database uses its name as the URL.
                if (cb.getComponentUrl() != null) {
                    comp.setComponentUrl(cb.getComponentUrl());
                }
                else if (comp.getComponentUrl() == null) {
                    comp.setComponentUrl(cb.getComponentName());
                }
                // Every bean that reaches this point marks the row as not deleted, so a previously
                // deleted component is revived when it reports again.
                comp.setIsDeleted(DbTypeConverter.toDatabaseBoolean("false"));
                if (cb.getLisaVersion() != null) {
                    comp.setLisaVersion(cb.getLisaVersion());
                }
                if (cb.getOsName() != null) {
                    comp.setOsName(cb.getOsName());
                }
                if (cb.getJavaVersion() != null) {
                    comp.setJavaVersion(cb.getJavaVersion());
                }
                if (cb.getHostName() != null) {
                    comp.setHostName(cb.getHostName());
                }
                // Unlike the fields around it, the security flag is copied even when the bean's
                // value is null.
                comp.setIsSecurityEnabled(DbTypeConverter.toDatabaseBoolean(cb.getIsSecurityEnabled()));
                if (cb.getConsoleUrl() != null) {
                    comp.setConsoleUrl(cb.getConsoleUrl());
                }
                // Stored start and end times are captured before being overwritten, so the later
                // comparison can tell whether a new START or STOP event is needed; an unparsable
                // stored time leaves the old value null, which counts as changed.
                String oldLastStartTime = null;
                Calendar oldStartTime = null;
                if (cb.getLastStartTime() != null) {
                    if (comp.getLastStartTime() != null) {
                        oldLastStartTime = comp.getLastStartTime();
                        try {
                            final Date date = DradisDateUtils.parse(comp.getLastStartTime());
                            (oldStartTime = Calendar.getInstance()).setTime(date);
                        }
                        catch (ParseException ex) {}
                    }
                    comp.setLastStartTime(cb.getLastStartTime());
                }
                String oldLastEndTime = null;
                Calendar oldEndTime = null;
                if (cb.getLastEndTime() != null) {
                    if (comp.getLastEndTime() != null) {
                        oldLastEndTime = comp.getLastEndTime();
                        try {
                            final Date date = DradisDateUtils.parse(comp.getLastEndTime());
                            (oldEndTime = Calendar.getInstance()).setTime(date);
                        }
                        catch (ParseException ex2) {}
                    }
                    comp.setLastEndTime(cb.getLastEndTime());
                }
                comp.setLastUpdateTime(DradisDateUtils.format(new Date()));
                // A component without a uuid is new: it gets a sequential uuid and is inserted;
                // otherwise the existing row is updated.
                if (comp.getComponentUuid() == null) {
                    comp.setComponentUuid(UUID.sequentialUUID().toString());
                    // A new registry is its own registry, so its registry uuid equals its
                    // component uuid.
                    if (comp.getComponentType().equals("" + ComponentTypeEnum.REGISTRY.getDatabaseValue())) {
                        regUuid = comp.getComponentUuid();
                        comp.setRegistryUuid(regUuid);
                    }
                    // The display name comes from the bean when it has one, and otherwise from the
                    // component name.
                    if (comp.getDisplayName() == null) {
                        if (cb.getDisplayName() == null) {
                            comp.setDisplayName(cb.getComponentName());
                        }
                        else {
                            comp.setDisplayName(cb.getDisplayName());
                        }
                    }
                    comp.setLabUuid(labUuid);
                    comp.setIsHidden(DbTypeConverter.toDatabaseBoolean("false"));
                    try {
                        DradisServerImpl.cat.debug("processComponentMetaData(): adding component '" + comp.getComponentName() + "' url='" + comp.getComponentUrl() + "'");
                        comp.add(null);
                    }
                    catch (DuplicateObjectException doe) {
                        DradisServerImpl.cat.error("Error adding component '" + comp.getComponentName() + "'.", doe);
                        return;
                    }
                    catch (SQLException sqle) {
                        DradisServerImpl.cat.error("Error adding component '" + comp.getComponentName() + "'.", sqle);
                        return;
                    }
                }
                else {
                    try {
                        comp.update(null);
                    }
                    catch (SQLException sqle) {
                        DradisServerImpl.cat.error("Error updating component '" + comp.getComponentName() + "'.", sqle);
                        return;
                    }
                }
                // The bean's start time is parsed again here to compare with the stored start time
                // captured before the update.
                if (cb.getLastStartTime() != null) {
                    try {
                        final Date date = DradisDateUtils.parse(cb.getLastStartTime());
                        // For SQL Server and MySQL the new time passes through
                        // DbTypeConverter.normalizeMsecs before comparison; a leftover difference
                        // only in milliseconds would make compareTo nonzero and record another
                        // START.
                        if (DbUtility.isSQLServer() || DbUtility.isMySQL()) {
                            final Timestamp ts = DbTypeConverter.normalizeMsecs(new Timestamp(date.getTime()));
                            date.setTime(ts.getTime());
                        }
                        final Calendar newStartTime = Calendar.getInstance();
                        newStartTime.setTime(date);
                        DradisServerImpl.cat.debug("Old Last Start Time: " + oldLastStartTime);
                        DradisServerImpl.cat.debug("New Last Start Time: " + cb.getLastStartTime());
                        // A START event is written when there was no stored start time or the time
                        // moved; resending the same start time writes nothing.
                        if (oldStartTime == null || newStartTime.compareTo(oldStartTime) != 0) {
                            DradisServerImpl.cat.debug("Creating start record.");
                            final EventLogBeanEx elb2 = new EventLogBeanEx();
                            elb2.setEventTime(comp.getLastStartTime());
                            elb2.setEventType("" + EventTypeEnum.START.getDatabaseValue());
                            elb2.setRegistryUuid(comp.getRegistryUuid());
                            elb2.setLabUuid(comp.getLabUuid());
                            elb2.setComponentUuid(comp.getComponentUuid());
                            final List<EventLogBeanEx> elbeans2 = new ArrayList<EventLogBeanEx>();
                            elbeans2.add(elb2);
                            // processEvents also locks dbLock; Java monitors are reentrant, so
                            // this nested call from the thread already holding the lock proceeds.
                            this.processEvents(elbeans2);
                        }
                    }
                    catch (ParseException pe) {
                        DradisServerImpl.cat.debug("Error parsing '" + cb.getLastStartTime() + "': " + pe.getMessage());
                    }
                }
                // Same comparison for the end time, producing a STOP event that carries the
                // component's registry, lab and component uuids.
                if (cb.getLastEndTime() != null) {
                    try {
                        final Date date2 = DradisDateUtils.parse(cb.getLastEndTime());
                        if (DbUtility.isSQLServer() || DbUtility.isMySQL()) {
                            final Timestamp ts2 = DbTypeConverter.normalizeMsecs(new Timestamp(date2.getTime()));
                            date2.setTime(ts2.getTime());
                        }
                        final Calendar newEndTime = Calendar.getInstance();
                        newEndTime.setTime(date2);
                        DradisServerImpl.cat.debug("Old Last End Time: " + oldLastEndTime);
                        DradisServerImpl.cat.debug("New Last End Time: " + cb.getLastEndTime());
                        if (oldEndTime == null || newEndTime.compareTo(oldEndTime) != 0) {
                            DradisServerImpl.cat.debug("Creating stop record.");
                            final EventLogBeanEx elb2 = new EventLogBeanEx();
                            elb2.setEventTime(comp.getLastEndTime());
                            elb2.setEventType("" + EventTypeEnum.STOP.getDatabaseValue());
                            elb2.setRegistryUuid(comp.getRegistryUuid());
                            elb2.setLabUuid(comp.getLabUuid());
                            elb2.setComponentUuid(comp.getComponentUuid());
                            final List<EventLogBeanEx> elbeans2 = new ArrayList<EventLogBeanEx>();
                            elbeans2.add(elb2);
                            this.processEvents(elbeans2);
                        }
                    }
                    catch (ParseException pe) {
                        DradisServerImpl.cat.debug("Error parsing '" + cb.getLastEndTime() + "': " + pe.getMessage());
                    }
                }
                // Each attribute is bound to this component and keyed by component uuid, attribute
                // key and start time; an attribute without a start time uses the component's last
                // start time.
                if (cb.getComponentAttributes() != null) {
                    DradisServerImpl.cat.debug("processing component attributes for '" + cb.getComponentName() + "'");
                    for (final ComponentAttributeBean cab : cb.getComponentAttributes()) {
                        cab.setComponentUuid(comp.getComponentUuid());
                        if (cab.getStartTime() == null) {
                            cab.setStartTime(comp.getLastStartTime());
                        }
                        ComponentAttribute ca = null;
                        try {
                            // An existing attribute with the same key and start has its value and
                            // end time replaced and is updated.
                            ca = ComponentAttribute.getComponentAttribute(null, cab.getComponentUuid(), cab.getAttributeKey(), cab.getStartTime());
                            ca.setStringValue(cab.getStringValue());
                            ca.setEndTime(cab.getEndTime());
                            DradisServerImpl.cat.debug("updating existing component attribute: component uuid: " + ca.getComponentUuid() + ", attribute: " + ca.getAttributeKey() + ", value: " + ca.getStringValue() + ", start time: " + cab.getStartTime() + ", end time: " + ca.getEndTime());
                            ca.update(null);
                        }
                        catch (ObjectNotFoundException e) {
                            ca = new ComponentAttribute();
                            ca.fromBean(cab);
                            DradisServerImpl.cat.debug("adding new component attribute: component uuid: " + ca.getComponentUuid() + ", attribute: " + ca.getAttributeKey() + ", value: " + ca.getStringValue() + ", start time: " + ca.getStartTime() + ", end time: " + ca.getEndTime());
                            ca.add(null);
                        }
                        catch (ParseException pe) {
                            DradisServerImpl.cat.error("invalid start date format in component attribute: component uuid: " + cab.getComponentUuid() + ", attribute: " + cab.getAttributeKey() + ", value: " + cab.getStringValue() + ", start time: " + cab.getStartTime() + ", end time: " + cab.getEndTime());
                        }
                    }
                }
                // When an end time arrives, DbQueries.updateComponentAttributeEndTimes runs with
                // the component's last start and end times, and the returned row count is logged.
                if (cb.getLastEndTime() != null) {
                    try {
                        final int rowcount = DbQueries.updateComponentAttributeEndTimes(null, comp.getComponentUuid(), comp.getLastStartTime(), comp.getLastEndTime());
                        DradisServerImpl.cat.debug("updated " + rowcount + " component attribute records.");
                    }
                    catch (ObjectNotFoundException ex3) {}
                    catch (Exception e2) {
                        DradisServerImpl.cat.error("error updating component attributes without an end time.", e2);
                    }
                }
            }
            catch (SecurityViolation sv) {
                DradisServerImpl.cat.error("SecurityViolation", sv);
            }
            catch (SQLException sqle2) {
                DradisServerImpl.cat.error("SQLException", sqle2);
            }
        }
    }

    public void receiveRegistryEvents(final RegistryEventsBean reb) throws RemoteException {
        this.receiveObject(reb);
    }

    /**
     * Stores the registry's own metadata first, so the per-component metadata and events that
     * follow can resolve it.
     */
    public void processRegistryEvents(final RegistryEventsBean reb) {
        DradisServerImpl.cat.debug("processing RegistryEvents for '" + reb.getComponentUrl() + "'");
        this.processComponentMetaData(reb);
        this.processComponentEvents(reb.getComponentEvents());
    }

    /**
     * For each component, metadata is saved before its events, so the component, and its lab,
     * exist when the events look them up.
     */
    public void processComponentEvents(final List<ComponentEventsBean> cebs) {
        final Iterator<ComponentEventsBean> i = cebs.iterator();
        while (i.hasNext()) {
            final ComponentEventsBean ceb = i.next();
            DradisServerImpl.cat.debug("processing ComponentEvents for '" + ceb.getComponentUrl() + "'");
            this.processComponentMetaData(ceb);
            this.processEvents(ceb.getEvents());
        }
    }

    /**
     * Resolves registry, lab and component uuids for each event that lacks them and stores the
     * event. The last resolved uuids are reused while consecutive events name the same registry,
     * lab or component, ignoring case, which saves repeated lookups in a batch from one component.
     */
    public void processEvents(final List<EventLogBeanEx> elbeans) {
        synchronized (DradisServerImpl.dbLock) {
            DradisServerImpl.cat.debug("processEvents: ");
            try {
                // Cache of the last resolution, shared across loop iterations; regName holds
                // either a registry name or a URL, whichever resolved it.
                String regName = null;
                String regUuid = null;
                String componentName = null;
                String compUuid = null;
                String labName = null;
                String labUuid = null;
                for (final EventLogBeanEx elb : elbeans) {
                    if (elb.getRegistryUuid() == null) {
                        // A lookup is needed when nothing is cached or the cached key matches
                        // neither this event's registry name nor its URL.
                        if (regUuid == null || regName == null || (!regName.equalsIgnoreCase(elb.getRegistryName()) && !regName.equalsIgnoreCase(elb.getRegistryUrl()))) {
                            DradisServerImpl.cat.debug("processEvents: querying for the registry uuid - registry name='" + elb.getRegistryName() + "'");
                            // The cached uuid is cleared first, so a failed lookup does not leave
                            // the previous registry's uuid for the next event.
                            regUuid = null;
                            Component comp = null;
                            if (elb.getRegistryName() != null) {
                                regName = elb.getRegistryName();
                                comp = Component.getComponentByName(null, null, regName, null);
                                regUuid = comp.getComponentUuid();
                            }
                            if (regUuid == null & elb.getRegistryUrl() != null) {
                                // When resolving by URL the URL becomes the cache key, which the
                                // check above compares against getRegistryUrl of the next event.
                                regName = elb.getRegistryUrl();
                                final ServiceName sn = new ServiceName(elb.getRegistryUrl());
                                final String keyName = this.getRegistryKeyName(sn);
                                if (elb.getRegistryName() == null || !keyName.toLowerCase().equals(elb.getRegistryName().toLowerCase())) {
                                    comp = Component.getComponentByName(null, null, keyName, null);
                                }
                                if (comp.getComponentUuid() == null) {
                                    comp = Component.getComponentByUrl(null, elb.getRegistryUrl());
                                }
                                regUuid = comp.getComponentUuid();
                            }
                            // An event whose registry cannot be found is skipped; the remaining
                            // events are still processed.
                            if (regUuid == null) {
                                if (elb.getRegistryName() != null) {
                                    DradisServerImpl.cat.error("component not found for registry '" + elb.getRegistryName() + "'", DradisServerImpl.cat.isDebugEnabled() ? new Exception() : null);
                                }
                                else {
                                    DradisServerImpl.cat.error("component not found for registry '" + elb.getRegistryUrl() + "'", DradisServerImpl.cat.isDebugEnabled() ? new Exception() : null);
                                }
                                continue;
                            }
                        }
                        elb.setRegistryUuid(regUuid);
                    }
                    // A lab is looked up within the resolved registry; an event without a lab name
                    // gets a null lab uuid.
                    if (elb.getLabUuid() == null) {
                        if (labUuid == null || labName == null || !labName.equalsIgnoreCase(elb.getLabName())) {
                            labName = elb.getLabName();
                            if (labName != null) {
                                DradisServerImpl.cat.debug("processEvents: querying for the lab uuid - lab name='" + labName + "'");
                                final Component comp = Component.getComponentByName(null, regUuid, labName, null);
                                labUuid = comp.getComponentUuid();
                            }
                            else {
                                labUuid = null;
                            }
                        }
                        elb.setLabUuid(labUuid);
                    }
                    // The component is looked up by name within registry and lab, otherwise by
                    // URL; with neither, an error is logged and the event goes on with a null
                    // component uuid.
                    if (elb.getComponentUuid() == null) {
                        if (compUuid == null || componentName == null || !componentName.equalsIgnoreCase(elb.getComponentName())) {
                            componentName = elb.getComponentName();
                            if (componentName != null) {
                                DradisServerImpl.cat.debug("processEvents: querying for the component uuid - component name='" + componentName + "'");
                                final Component comp = Component.getComponentByName(null, regUuid, componentName, labUuid);
                                compUuid = comp.getComponentUuid();
                            }
                            else if (elb.getComponentUrl() != null) {
                                final Component comp = Component.getComponentByUrl(null, elb.getComponentUrl());
                                compUuid = comp.getComponentUuid();
                            }
                            else {
                                DradisServerImpl.cat.error("processEvents: component name is null!");
                                compUuid = null;
                            }
                        }
                        elb.setComponentUuid(compUuid);
                    }
                    // The event type must parse as an integer; a null or non-numeric type throws,
                    // which the catch below turns into the end of this whole batch.
                    if (Integer.parseInt(elb.getEventType()) != EventTypeEnum.RELATIONSHIP.getDatabaseValue()) {
                        // An ordinary event is inserted only when no matching stored event is
                        // found, so a resent event is not duplicated.
                        final EventLog el = EventLog.getComponentEvent(null, elb);
                        if (el.getEventUuid() == null) {
                            el.fromBean(elb);
                            el.setEventUuid(UUID.sequentialUUID().toString());
                            el.add(null);
                        }
                    }
                    else {
                        // The lookup uses this event's own component uuid, whether it arrived set
                        // or was resolved above.
                        final EventLog el2 = EventLog.getComponentRelationshipEvent(null, elb.getComponentUuid(), elb.getEventTime());
                        // A relationship event already recorded for this component and time has
                        // its time rewritten and is updated; otherwise it is inserted with a new
                        // uuid.
                        if (el2.getEventUuid() != null) {
                            el2.setEventTime(elb.getEventTime());
                            el2.update(null);
                        }
                        else {
                            el2.fromBean(elb);
                            el2.setEventUuid(UUID.sequentialUUID().toString());
                            el2.add(null);
                        }
                    }
                }
            }
            catch (Exception e) {
                DradisServerImpl.cat.error(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public void receiveComponentAccessEvent(final ComponentAccessEventBean caeb) throws RemoteException {
        this.receiveObject(caeb);
    }

    /**
     * Records or updates one access session with its license roles. A new session is inserted with
     * one role row per license type in a single transaction; a known session either gets its end
     * time or has its role set replaced by the incoming set.
     */
    public void processComponentAccessEvent(final ComponentAccessEventBean caeb) {
        DradisServerImpl.cat.debug("processing ComponentAccessEvent for '" + caeb.getComponentName() + "'");
        // Component metadata is saved first, outside dbLock, only when the bean names a component.
        if (caeb.getComponentName() != null) {
            this.processComponentMetaData(caeb);
        }
        synchronized (DradisServerImpl.dbLock) {
            try {
                final AccessEventLogBeanEx aelb = caeb.getAccessEventLogBeanEx();
                final SimpleFilterBean filter = new SimpleFilterBean();
                filter.setFilterColumn(AccessEventLogColumns.ACCESS_EVENT_UUID.getDatabaseName());
                filter.setFilterValue(aelb.getAccessEventUuid());
                // The stored session is loaded by its access-event uuid; when none matches, the
                // loaded object's uuid is null.
                final AccessEventLog ael = new AccessEventLog(null, filter);
                // A bean for an unknown session that names no component, neither by uuid nor by
                // name, cannot be stored and is only logged.
                if (ael.getAccessEventUuid() == null && aelb.getComponentUuid() == null && aelb.getComponentName() == null) {
                    DradisServerImpl.cat.debug("processComponentAccessEvent - end record for unknown sessionid: " + aelb.getAccessEventUuid());
                }
                else {
                    if (ael.getAccessEventUuid() == null) {
                        String regName = null;
                        String regUuid = null;
                        String compName = null;
                        Component comp = null;
                        // Unlike the other processors, this path resolves a missing registry uuid
                        // only by registry name; without a match the access event is dropped.
                        if (aelb.getRegistryUuid() == null) {
                            if (aelb.getRegistryName() != null) {
                                DradisServerImpl.cat.debug("  registry name='" + aelb.getRegistryName() + "'");
                                regName = aelb.getRegistryName();
                                comp = Component.getComponentByName(null, null, regName, null);
                            }
                            if (comp == null || comp.getComponentUuid() == null) {
                                DradisServerImpl.cat.error("component not found for registry '" + aelb.getRegistryName() + "'", DradisServerImpl.cat.isDebugEnabled() ? new Exception() : null);
                                return;
                            }
                            aelb.setRegistryUuid(comp.getComponentUuid());
                        }
                        regUuid = aelb.getRegistryUuid();
                        if (aelb.getComponentUuid() == null && aelb.getComponentName() != null) {
                            DradisServerImpl.cat.debug("  component name='" + aelb.getComponentName() + "'");
                            compName = aelb.getComponentName();
                            // A named component that does not exist yet is created from the access
                            // bean under the resolved registry before the session is stored.
                            comp = Component.getComponentByName(null, regUuid, compName, null);
                            if (comp.getComponentUuid() == null) {
                                comp.fromBean(caeb);
                                comp.setComponentUuid(UUID.sequentialUUID().toString());
                                comp.setRegistryUuid(regUuid);
                                try {
                                    DradisServerImpl.cat.debug("processComponentAccessEvent(): adding component '" + comp.getComponentName());
                                    comp.add(null);
                                }
                                catch (DuplicateObjectException doe) {
                                    DradisServerImpl.cat.error("Error adding component '" + comp.getComponentName() + "'.", doe);
                                    return;
                                }
                                catch (SQLException sqle) {
                                    DradisServerImpl.cat.error("Error adding component '" + comp.getComponentName() + "'.", sqle);
                                    return;
                                }
                            }
                            aelb.setComponentUuid(comp.getComponentUuid());
                        }
                        ael.setAccessEventUuid(aelb.getAccessEventUuid());
                        ael.setRegistryUuid(aelb.getRegistryUuid());
                        ael.setComponentUuid(aelb.getComponentUuid());
                        ael.setUserId(aelb.getUserId());
                        ael.setHostName(aelb.getHostName());
                        ael.setStartTime(aelb.getStartTime());
                        ael.setEndTime(aelb.getEndTime());
                        // The session row and its role rows share one transaction, committed after
                        // the last role.
                        final DbTransactionHandle dbTrans = DbUtility.beginTransaction();
                        ael.add(null, dbTrans);
                        for (final String licenseType : aelb.getLicenseTypes()) {
                            final AccessEventRole aer = new AccessEventRole();
                            aer.setAccessEventRoleUuid(UUID.sequentialUUID().toString());
                            aer.setAccessEventUuid(ael.getAccessEventUuid());
                            aer.setLicenseRoleId(licenseType);
                            aer.add(null, dbTrans);
                        }
                        DbUtility.commit(dbTrans);
                    }
                    else if (aelb.getEndTime() != null) {
                        ael.setEndTime(aelb.getEndTime());
                        ael.update(null);
                    }
                    else if (aelb.getLicenseTypes() != null) {
                        final DbTransactionHandle dbTrans = DbUtility.beginTransaction();
                        final List<String> dbRoleList = AccessEventRole.getLicenseRoleListByUuid(null, ael.getAccessEventUuid());
                        for (final String licenseType2 : dbRoleList) {
                            if (!aelb.getLicenseTypes().contains(licenseType2)) {
                                final ComplexFilterBean cbf = new ComplexFilterBean();
                                cbf.setColumns("*");
                                // quotes are doubled so the values stay SQL string literals
                                String where = "WHERE " + AccessEventRoleColumns.LICENSE_ROLE_ID.getDatabaseName() + " =" + "'" + String.valueOf(licenseType2).replace("'", "''") + "'";
                                where = where + " AND " + AccessEventRoleColumns.ACCESS_EVENT_UUID.getDatabaseName() + "=" + "'" + String.valueOf(ael.getAccessEventUuid()).replace("'", "''") + "'";
                                cbf.setWhereClause(where);
                                AccessEventRole.delete(null, cbf);
                            }
                        }
                        for (final String licenseType2 : aelb.getLicenseTypes()) {
                            if (!dbRoleList.contains(licenseType2)) {
                                final AccessEventRole aer2 = new AccessEventRole();
                                aer2.setAccessEventRoleUuid(UUID.sequentialUUID().toString());
                                aer2.setAccessEventUuid(ael.getAccessEventUuid());
                                aer2.setLicenseRoleId(licenseType2);
                                aer2.add(null, dbTrans);
                            }
                        }
                        DbUtility.commit(dbTrans);
                    }
                }
            }
            catch (SecurityViolation sv) {
                DradisServerImpl.cat.error("SecurityViolation", sv);
            }
            catch (SQLException sqle2) {
                DradisServerImpl.cat.error("SQLException", sqle2);
            }
        }
    }

    public void receiveRegistryMetrics(final RegistryMetricsBean rmb) throws RemoteException {
        DradisServerImpl.cat.debug("receiveRegistryMetrics received for '" + rmb.getComponentUrl() + "'");
        this.receiveObject(rmb);
    }

    /**
     * Stores the registry's own metadata before its component metrics, so those metrics can
     * resolve it.
     */
    public void processRegistryMetrics(final RegistryMetricsBean rmb) {
        DradisServerImpl.cat.debug("processRegistryMetrics received for '" + rmb.getComponentUrl() + "'");
        this.processComponentMetaData(rmb);
        this.processComponentMetrics(rmb.getComponentMetrics());
    }

    /**
     * For each component, metadata is saved outside dbLock, then its metrics are stored under the
     * lock. The registry comes from the containing component bean, while lab and component come
     * from each metric bean, with the same last-resolution cache as processEvents.
     */
    public void processComponentMetrics(final List<ComponentMetricsBean> cmbs) {
        DradisServerImpl.cat.debug("processComponentMetrics: ");
        final Iterator<ComponentMetricsBean> i = cmbs.iterator();
        while (i.hasNext()) {
            final ComponentMetricsBean cmb = i.next();
            this.processComponentMetaData(cmb);
            synchronized (DradisServerImpl.dbLock) {
                try {
                    String regName = null;
                    String regUuid = null;
                    String componentName = null;
                    String compUuid = null;
                    String labName = null;
                    String labUuid = null;
                    for (final MetricBeanEx mb : cmb.getMetrics()) {
                        if (mb.getRegistryUuid() == null) {
                            // The cache check and lookups use the containing bean's registry name
                            // and URL, so every metric of one component resolves to the same
                            // registry.
                            if (regUuid == null || regName == null || (!regName.equalsIgnoreCase(cmb.getRegistryName()) && !regName.equalsIgnoreCase(cmb.getRegistryUrl()))) {
                                regUuid = null;
                                Component comp = null;
                                if (cmb.getRegistryName() != null) {
                                    regName = cmb.getRegistryName();
                                    comp = Component.getComponentByName(null, null, regName, null);
                                    regUuid = comp.getComponentUuid();
                                }
                                if (regUuid == null & cmb.getRegistryUrl() != null) {
                                    regName = cmb.getRegistryUrl();
                                    final ServiceName sn = new ServiceName(cmb.getRegistryUrl());
                                    final String keyName = this.getRegistryKeyName(sn);
                                    if (cmb.getRegistryName() == null || !keyName.toLowerCase().equals(cmb.getRegistryName().toLowerCase())) {
                                        comp = Component.getComponentByName(null, null, keyName, null);
                                    }
                                    if (comp.getComponentUuid() == null) {
                                        comp = Component.getComponentByUrl(null, cmb.getRegistryUrl());
                                    }
                                    regUuid = comp.getComponentUuid();
                                }
                                if (regUuid == null) {
                                    if (cmb.getRegistryName() != null) {
                                        DradisServerImpl.cat.error("component not found for registry '" + cmb.getRegistryName() + "'", DradisServerImpl.cat.isDebugEnabled() ? new Exception() : null);
                                    }
                                    else {
                                        DradisServerImpl.cat.error("component not found for registry '" + cmb.getRegistryUrl() + "'", DradisServerImpl.cat.isDebugEnabled() ? new Exception() : null);
                                    }
                                    // A metric whose registry cannot be found is skipped; the
                                    // remaining metrics are still processed.
                                    continue;
                                }
                            }
                            mb.setRegistryUuid(regUuid);
                        }
                        if (mb.getLabUuid() == null) {
                            if (labUuid == null || labName == null || !labName.equalsIgnoreCase(mb.getLabName())) {
                                labName = mb.getLabName();
                                if (labName != null) {
                                    final Component comp2 = Component.getComponentByName(null, regUuid, labName, null);
                                    labUuid = comp2.getComponentUuid();
                                }
                                else {
                                    labUuid = null;
                                }
                            }
                            mb.setLabUuid(labUuid);
                        }
                        if (mb.getComponentUuid() == null) {
                            if (compUuid == null || componentName == null || !componentName.equalsIgnoreCase(mb.getComponentName())) {
                                componentName = mb.getComponentName();
                                if (componentName != null) {
                                    final Component comp2 = Component.getComponentByName(null, regUuid, componentName, labUuid);
                                    compUuid = comp2.getComponentUuid();
                                }
                                else if (mb.getComponentUrl() != null) {
                                    final Component comp2 = Component.getComponentByUrl(null, mb.getComponentUrl());
                                    compUuid = comp2.getComponentUuid();
                                }
                                else {
                                    compUuid = null;
                                }
                            }
                            mb.setComponentUuid(compUuid);
                        }
                        // The stored metric is matched by component uuid, metric class and metric
                        // time.
                        final Metric m = Metric.getComponentMetricByName(null, compUuid, mb.getMetricClass(), mb.getMetricTime());
                        if (m.getMetricUuid() != null) {
                            m.setMetricTime(mb.getMetricTime());
                            // For this one class, a repeated report at the same time is added to
                            // the stored value, not replacing it: a stored 40 plus an incoming 2.5
                            // gives 42.5, stored as the Double text "42.5".
                            if (mb.getMetricClass().equals("com.obvelor.lisa.coordinator.VirtualServiceCoordinator.global.transactionsInLastHour")) {
                                DradisServerImpl.cat.debug("vse.global.transactionInLastHour before update " + m.getMetricValue());
                                final Number metricValue = Double.parseDouble(m.getMetricValue()) + Double.parseDouble(mb.getMetricValue());
                                m.setMetricValue(metricValue.toString());
                                DradisServerImpl.cat.debug("vse.global.transactionInLastHour after update " + m.getMetricValue());
                            }
                            else {
                                // For every other class the incoming value replaces the stored
                                // one.
                                m.setMetricValue(mb.getMetricValue());
                            }
                            m.update(null);
                        }
                        else {
                            try {
                                // A new metric is kept only when MetricConstants has an entry for
                                // its class with dots turned into underscores, so a.b.c is checked
                                // as a_b_c; a failing lookup skips the metric.
                                MetricConstants.getString(mb.getMetricClass().replace('.', '_'));
                            }
                            catch (Exception ex) {
                                DradisServerImpl.cat.debug("Metric lookup failed, not including metric: " + mb.getMetricClass());
                                continue;
                            }
                            // The uuid is set on the bean before fromBean, so the inserted row
                            // carries it.
                            mb.setMetricUuid(UUID.sequentialUUID().toString());
                            m.fromBean(mb);
                            m.add(null);
                        }
                    }
                }
                catch (SecurityViolation sv) {
                    DradisServerImpl.cat.error("SecurityViolation", sv);
                }
                catch (SQLException sqle2) {
                    DradisServerImpl.cat.error("SQLException", sqle2);
                }
            }
        }
    }

    /**
     * Queues the registry's metadata and answers with a response that expires one month from now,
     * signed over the serialized activation bean. The caller receives the response even when
     * signing fails, in which case it has no signature.
     */
    public RegistryActivationResponseBean verifyRegistryActivation(final RegistryActivationBean rab) throws RemoteException {
        DradisServerImpl.cat.debug("verifyRegistryActivation: " + rab.getMachineName());
        final RegistryBean rb = rab.getRegistryBean();
        // The registry bean is detached before it is queued, so it is not part of the serialized,
        // signed activation bean.
        rab.setRegistryBean(null);
        this.receiveRegistryMetaData(rb);
        final RegistryActivationResponseBean response = new RegistryActivationResponseBean();
        final Calendar calExpireTime = Calendar.getInstance();
        // Calendar field 2 is Calendar.MONTH, so the expiry is the current time plus one month,
        // formatted without milliseconds.
        calExpireTime.add(2, 1);
        response.setExpireTime(DradisDateUtils.formatNoMsec(calExpireTime.getTime()));
        try {
            // The expiry is set on the activation bean before serialization, so the signature
            // covers the same expiry the response carries.
            rab.setExpireTime(response.getExpireTime());
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(rab);
            oos.close();
            // The activation bean is written with Java serialization, Base64-encoded, and signed
            // with the key named by licenseKeyName from the keystore resource.
            final String signature = SignatureSupport.generateSignature("com.obvelor.util.itkoKeys.res", "KEYSTORE_PASSWORD_PLACEHOLDER", DradisServerImpl.licenseKeyName, "KEY_PASSWORD_PLACEHOLDER", new String(Base64.encodeBytes(baos.toByteArray())));
            response.setSignature(signature);
        }
        catch (IOException ioe) {
            DradisServerImpl.cat.debug("Error converting the registry activation bean to a string.", ioe);
        }
        catch (Exception e) {
            DradisServerImpl.cat.debug("Unable to encrypt the registry activation response.", e);
        }
        return response;
    }

    /**
     * Builds the key name for a registry as name@host:port, with the host in canonical form when
     * it resolves and left as given when resolving throws UnknownHostException.
     */
    private String getRegistryKeyName(final ServiceName name) {
        String host;
        try {
            host = OSUtils.getCanonicalHostName(name.getHost());
        }
        catch (UnknownHostException uhe) {
            host = name.getHost();
        }
        return name.getName() + "@" + host + ":" + name.getPort();
    }

    /**
     * Receiver loop: blocks for the next queued bean and processes it on this thread, so beans are
     * persisted one at a time in arrival order. It runs until doshutdown clears keepGoing and
     * interrupts it.
     */
    @Override
    public void run() {
        DradisServerImpl.cat.debug("starting dradis object receiver thread " + this);
        while (this.keepGoing) {
            Object obj = null;
            try {
                DradisServerImpl.cat.debug("Waiting for an object on the internal receive queue to process: queue size=" + this.pendingReceives.size());
                // take blocks while the queue is empty; an interrupt here ends the wait and the
                // loop re-checks keepGoing.
                obj = this.pendingReceives.take();
                if (obj != null) {
                    if (DradisServerImpl.cat.isTraceEnabled()) {
                        DradisServerImpl.cat.trace("processing object from internal receive queue: " + obj.getClass().getName());
                    }
                    this.processObject(obj);
                    if (DradisServerImpl.cat.isTraceEnabled()) {
                        DradisServerImpl.cat.trace("done processing object from internal receive queue: " + obj.getClass().getName());
                    }
                }
                DradisServerImpl.cat.debug("Done processing object from the internal receive queue: queue size=" + this.pendingReceives.size());
            }
            catch (InterruptedException ie) {
                DradisServerImpl.cat.debug("Interrupted, keepGoing=" + this.keepGoing);
            }
            catch (Exception ex) {
                DradisServerImpl.cat.debug("Exception while processing internal receive queue: ", ex);
            }
        }
    }

    /**
     * Routes a dequeued bean by its runtime type to the matching process* method.
     */
    public void processObject(final Object obj) {
        if (obj instanceof RegistryEventsBean) {
            final RegistryEventsBean reb = (RegistryEventsBean)obj;
            DradisServerImpl.cat.debug("processing queued registry events data for component '" + reb.getComponentName() + "'.");
            this.processRegistryEvents(reb);
        }
        else if (obj instanceof RegistryMetricsBean) {
            final RegistryMetricsBean rmb = (RegistryMetricsBean)obj;
            DradisServerImpl.cat.debug("processing queued registry metric data for component '" + rmb.getComponentName() + "'.");
            this.processRegistryMetrics(rmb);
        }
        else if (obj instanceof RegistryBean) {
            final RegistryBean rb = (RegistryBean)obj;
            DradisServerImpl.cat.debug("processing queued registry meta data for component '" + rb.getComponentName() + "'.");
            this.processRegistryMetaData(rb);
        }
        else if (obj instanceof ComponentAccessEventBean) {
            final ComponentAccessEventBean caeb = (ComponentAccessEventBean)obj;
            DradisServerImpl.cat.debug("processing queued component access event data for component '" + caeb.getComponentName() + "'.");
            this.processComponentAccessEvent(caeb);
        }
        else {
            DradisServerImpl.cat.error("Unhandled object type found in internal receive queue: " + obj.getClass().getName());
        }
    }

    static {
        // Sets up the shared logger, the database lock, the queue capacity, the signing key alias
        // and the command-line arguments before any instance or main runs.
        DradisServerImpl.cat = LoggerFactory.getLogger(DradisServerImpl.class);
        dbLock = new Object();
        // The capacity falls back to 102400 when the property is absent or not a valid integer.
        MAX_PENDING_RECEIVES = StrUtil.safeIntValue(System.getProperty("lisa.net.max.pending.receives"), 102400);
        DradisServerImpl.licenseKeyName = "itkoKey";
        // -n/--name takes a value; -s/--stop and -w/--nowebserver are flags, and main checks them
        // in that order.
        NAME = new StringArgument('n', "name", "name", ModuleCore.resources.get("DradisServerImpl.CMDLINE_NAME", new String[0]));
        STOP = new FlagArgument('s', "stop", ModuleCore.resources.get("DradisServerImpl.CMDLINE_STOP_ENTERPRISE_SERVER", new String[0]));
        NO_WEB_SERVER = new FlagArgument('w', "nowebserver", ModuleCore.resources.get("DradisServerImpl.CMDLINE_NO_WEB_SERVER", new String[0]));
        CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[] { new CmdLineArgument.Help(), DradisServerImpl.NAME, DradisServerImpl.STOP, DradisServerImpl.NO_WEB_SERVER });
    }
}
