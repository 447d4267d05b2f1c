/*
 * Runs a virtual service environment process. main parses the command line, builds the
 * environment, registers it with a test registry, starts server resources, reloads catalogued
 * services and then waits on a background thread. Deployed services are held in a name-keyed map
 * that mirrors a persistent catalog, and starts, stops, updates and removals go through
 * startTheService, stopTheService or the per-service shutdown so that license counts, catalog
 * state, metrics and events stay in step. Recording sessions live in a separate recording catalog
 * and run on a shared thread pool, and checkRecordingDetails re-validates their details on add,
 * update and start. Two pulse callbacks log status, reconnect to the registry and send metrics and
 * events, keeping anything that could not be sent in an in-memory cache that is retried later.
 */
package com.obvelor.lisa.coordinator;

import com.ca.sv.opaque.OpaqueTransactionsHelper;
import com.ca.sv.remote.VSBuilder;
import com.ca.sv.remote.VSBuilderImpl;
import com.ca.sv.remote.VSBundleCreator;
import com.ca.sv.remote.VSBundleCreatorImpl;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dradis.client.AttributeKeyEnum;
import com.obvelor.lisa.dradis.client.ComponentAttributeBean;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.EventLogBeanEx;
import com.obvelor.lisa.dradis.client.EventTypeEnum;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.client.MetricTypeEnum;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.TrackingSourceProviderClient;
import com.obvelor.lisa.net.VSEClient;
import com.obvelor.lisa.net.VirtualServiceCoordClient;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.EventAccumulator;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ListenPortSuggest;
import com.obvelor.lisa.vse.LocalPortUsage;
import com.obvelor.lisa.vse.MiscConfigProcessing;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.PeriodicMetricDTO;
import com.obvelor.lisa.vse.RecordingSupportsSSL;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.TargetValidation;
import com.obvelor.lisa.vse.TransactionCountsDTO;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordedRequest;
import com.obvelor.lisa.vse.VSRecordedResponse;
import com.obvelor.lisa.vse.VSRecordedTransaction;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingImportResult;
import com.obvelor.lisa.vse.VSRecordingStatus;
import com.obvelor.lisa.vse.VSRecordingTransportProtocol;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.lisa.vse.dashboard.TrackingSource;
import com.obvelor.lisa.vse.dashboard.TrackingSourceImpl;
import com.obvelor.lisa.vse.dashboard.TrackingSourceProvider;
import com.obvelor.lisa.vse.internal.helpers.VirtualServiceHelper;
import com.obvelor.lisa.vse.metrics.VSEMetrics;
import com.obvelor.lisa.vse.metrics.VSEMetricsApi;
import com.obvelor.lisa.vse.recording.RecordingParameterException;
import com.obvelor.lisa.vse.recording.VSERecordingCatalog;
import com.obvelor.lisa.vse.recording.VSRecordingCatalogEntry;
import com.obvelor.lisa.vse.recording.VSRecordingInjector;
import com.obvelor.lisa.vse.recording.VSRecordingManager;
import com.obvelor.lisa.vse.recording.VSRecordingManagerResult;
import com.obvelor.lisa.vse.recording.VSRecordingSession;
import com.obvelor.lisa.vse.stateful.LicenseEnforcer;
import com.obvelor.lisa.vse.stateful.TrackingSupport;
import com.obvelor.lisa.vse.stateful.VSProcessorFileProvider;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfigHandler;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfigHandlerLookup;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransactionStore;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler;
import com.obvelor.lisa.vse.stateful.recorder.NullDataProtocolHandler;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.GUID;
import com.obvelor.util.Monitor;
import com.obvelor.util.MonitorInfo;
import com.obvelor.util.MonitorManager;
import com.obvelor.util.PortArgument;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.json.SerializableJSONObject;
import com.obvelor.util.network.NetworkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actual implementation of the Virtual Service Environment server or controller.
 */
public class VirtualServiceEnvironmentImpl
        extends LisaServerObjectImpl
        implements VirtualServiceEnvironment, PulseCallback, MonitorManager, LisaServerObject {

    /**
     * JVM runtime bean. Its getStartTime supplies the last-start timestamp on every metrics,
     * component and attribute bean built here, and it is the fallback start of a performance-mode
     * period when none was recorded.
     */
    private RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

    /**
     * Internally-used copyright notice.
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor. All rights reserved";

    /**
     * Pertinent log handles.
     */
    private static final Logger log = LoggerFactory.getLogger(VirtualServiceEnvironmentImpl.class.getName());

    /**
     * A separately named logger for the steps of startRecordingSession, so recording start-up
     * tracing can be switched on apart from this class's own logger.
     */
    static final Logger VSE_RECORDER = LoggerFactory.getLogger("VSE_RECORDER");

    /**
     * Time in milliseconds at which setPerformanceVSE last switched performance mode on. 0 means
     * it was never switched on here, and then the JVM start time is used as the period start when
     * the mode is switched off.
     */
    private long vsePerfStartTime = 0;

    /**
     * Beans that could not be sent to the registry, keyed by a timestamp string with the
     * characters space, colon and comma replaced by underscores, plus a "_component", "_events" or
     * "_metrics" suffix. It is a concurrent map because scheduled send tasks add to it while
     * processDradisSFCache removes entries during iteration. A later bean with the same key
     * replaces the earlier one.
     */
    private Map<String, Object> dradis_sfcache = new ConcurrentHashMap<String, Object>();

    /**
     * Created lazily with two threads by the first metrics pulse that is not skipped. It runs both
     * the cache retry task and the delayed metric sends, and shutdown stops it.
     */
    private ScheduledExecutorService scheduledExecutor = null;
    /**
     * Handle of the most recent cache retry task. A new retry is scheduled only when this is null
     * or done, and shutdown polls it once a second until it is done before continuing.
     */
    private ScheduledFuture<?> cacheFuture = null;

    /**
     * Time of the last metrics pulse seen. Only its minute and hour are compared, so only the
     * first pulse in a clock minute does any work.
     */
    private Calendar lastSendTS = null;

    /**
     * Created and started in initializeVirtualServiceCreator before register(). The same instance
     * is handed to the builder and to each bundle import delegate, and it is shut down near the
     * end of shutdown.
     */
    private VSBundleCreatorImpl vsBundleCreator;
    private VSBuilderImpl vsBuilder;

    /**
     * Passed with this object as manager to the Monitor constructor, which reports failures back
     * through monitorEvent and managerFailed.
     */
    private static final int MONITOR_EXPECTED_OBJECTS = 16;
    /**
     * Interval value given to monitorObject for each service that gets monitored, at load, add and
     * update alike.
     */
    private static final long MONITOR_INTERVAL = 5000L;

    /**
     * Application name of the Virtual Service Environment.
     */
    @NonNls
    private static final String APP_NAME_VSE = "Virtual Service Environment";

    // Command line arguments

    /**
     * Command line argument to pass in the name of this environment.
     */
    @NonNls
    private static final StringArgument NAME =
            new StringArgument('n', "name", "name",
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.0", new String[0]));

    /**
     * Command line argument to pass in the name of the registry (optional).
     */
    private static final RegistryArgument REGISTRY = new RegistryArgument();

    /**
     * Performance VSE flag
     */
    @NonNls
    private static final String VSE_PERFORMANCE = "lisa.vse.performance.enabled";

    /**
     * Command line argument to pass in the name of the lab (optional).
     */
    @NonNls
    private static final StringArgument LAB_NAME =
            new StringArgument('l', "labName", "lab-name",
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.3", new String[0]));

    /**
    * Command line argument for specifying a local port.
    */
    private static final PortArgument PORT =
            new PortArgument(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.8", new String[0]));

    /**
     * The command line arguments as described by the constants given above.
     */
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(0, new CmdLineArgument[] { new CmdLineArgument.Help(), NAME, REGISTRY, LAB_NAME, PORT});

    /**
     * Gauge of running services. It is set from runningServiceCount after every start and stop and
     * at each status pulse, and the static block registers it as a metric.
     */
    private static EventAccumulator modelsInLastHour = new EventAccumulator();

    static {
        // Appends every resource text whose key starts with "vse.usage." to the help output of the
        // argument set.
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("vse.usage."));
        // MetricRegistry.name joins the class name and the two parts with dots, so the gauge is
        // published under this class's name followed by
        // ".models.maxNumberOfDeployedModelsLastHour".
        Environment.registerMetric(
            MetricRegistry.name(VirtualServiceEnvironmentImpl.class, "models", "maxNumberOfDeployedModelsLastHour"),
            modelsInLastHour);
    }

    /**
     * Entry point.
     *
     * @param argvParam command line arguments.
     */
    public static void main(String[] argvParam) {

        new Environment(APP_NAME_VSE, 8);
        Environment.banner(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.11", new String[0]));
        // checkForRemoteInit may hand back a different argument array, so all parsing below reads
        // argv and never argvParam.
        String[] argv = RemoteInitServerImpl.checkForRemoteInit(8, argvParam);

        LisaProductInfo.welcome();
        System.out.println();

        CmdLineArgumentHandler cmdLine = new CmdLineArgumentHandler(CMD_LINE_ARGS, argv, false);
        // When the handler reports that the arguments are not all acceptable, the process exits
        // with status 0 before anything is created.
        if (!cmdLine.isAllOk()) {
            System.exit(0);
        }

        // Defaults used when an option is absent: the inherited default name, the registry name
        // currently configured, lab "Default" and port -1, which is passed into ServiceName
        // unchanged.
        String name = DEF_VSE_NAME;
        String registryName = NetConstants.getRegistryName().toString();
        String labName = "Default";
        int port = -1;

        // Options are consumed in command-line order, so a repeated option overwrites the earlier
        // value. The version option ends the process at once with status 0.
        CmdLineArgumentHandler.Argument arg = cmdLine.getNextArgument();
        while (arg != null) {
            CmdLineArgument<?> spec = arg.getArgument();
            if (NAME.equals(spec)) {
                // Each string value is passed through TestExec.lookupLisaPropsValue before it is
                // stored, as are the registry and lab values below.
                name = TestExec.lookupLisaPropsValue(NAME.getValue(arg));
            } else if (REGISTRY.equals(spec)) {
                registryName = TestExec.lookupLisaPropsValue(REGISTRY.getValue(arg));
                // The registry URL is set globally right away, so later NetConstants lookups,
                // including the registry name fallbacks in shutdown and the send methods, use the
                // chosen registry.
                NetConstants.setRegistryUrl(registryName);
            } else if (LAB_NAME.equals(spec)) {
                labName = TestExec.lookupLisaPropsValue(LAB_NAME.getValue(arg));
            } else if (PORT.equals(spec)) {
                port = PORT.getValue(arg);
            } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                System.exit(0);
            }
            arg = cmdLine.getNextArgument();
        }

        ServiceName ourName = new ServiceName(name, port);

        VirtualServiceEnvironmentImpl vs = null;
        // Becomes true only after setTestRegistry returns normally. The outer catch blocks call
        // shutdown only when it is true.
        boolean registered = false;  // do this if startup fails

        // Performance mode comes from property lisa.vse.performance.enabled, defaulting to false,
        // and is stored in Environment before the environment object exists.
        boolean performanceVSE = StrUtil.safeBooleanValue(
                Environment.getProperty(VSE_PERFORMANCE), false);
        Environment.setPerformanceVSE(performanceVSE);
        if (performanceVSE) {
            log.info("Performance VSE has been set through a property file");
        }

        Thread bgThread = null;
        try {
            log.info("Creating a virtual service environment, name={}, testRegistry={}", ourName, registryName);
            System.out.println(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.12", new String[0]));
            System.out.println(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.13", new Object[] {ourName }));
            System.out.println(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.14", new String[] {registryName }));

            // The constructor already calls register() at its end. setTestRegistry then publishes
            // the environment to the registry under labName.
            vs = new VirtualServiceEnvironmentImpl(labName, ourName);
            try {
                log.info("... adding this virtual service environment to the LISA Registry.");
                vs.setTestRegistry(registryName);
                registered = true;
            } catch (Exception ex) {
                if (registered) {
                    vs.shutdown(false);
                }
                // cantStart exits with status 255, so nothing after it runs when registration
                // fails.
                cantStart(ModuleLegacy.resources.get("vse.notregError", new String[0])
                        + ex.getMessage() + "]", ex, 255);
            }
            try {
                // The order matters. Server resources (metrics thread, pulses, JMX, tracking,
                // shutdown hook) must exist before loadInitialServices starts services, and the
                // status becomes running only after loading returns. Any failure shuts down with
                // duringStartup true, which skips stopping services and recordings, and then exits
                // with 255.
                bgThread = vs.startServerResources();
                vs.loadInitialServices();
                vs.setStatusRunning();
            } catch (Exception ex) {
                vs.shutdown(true);
                cantStart(
                        ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.16", new String[0]),
                        ex, 255);
            }

        } catch (RuntimeException re) {
            if (registered) {
                vs.shutdown(true);
            }
            // A runtime exception whose cause is an AuthenticationException is reported with the
            // cause's own message and no stack trace. Every other failure gets the generic start
            // error along with its trace.
            Throwable cause = re.getCause();
            if (cause instanceof AuthenticationException) {
                cantStart(cause.getMessage(), null, 255);
            } else {
                cantStart(
                        ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.17", new String[0]),
                        re, 255);
            }
        } catch (Throwable th) {
            if (registered) {
                vs.shutdown(true);
            }
            cantStart(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.17", new String[0]),
                    th, 255);
        }

        // main blocks here until the thread returned by VSEMetrics.initialize ends. The ready
        // message is logged only after that join, or after an interrupt, which is merely logged.
        if (bgThread != null) {
            try {
                bgThread.join();
            } catch (InterruptedException e) {
                log.info(e.getMessage());
            }
        }
        log.info("Virtual service environment is now ready.");
        System.out.println(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.18", new String[0]));
    }


    /**
     * Reports a start failure to the log and to stderr and then ends the JVM. A null message skips
     * all output, but the process still exits with exitCode.
     */
    private static void cantStart(String message, Throwable exception, int exitCode) {
        if (message != null) {
            log.error(message, exception);
            System.err.println(message);
            if (exception != null) {
                exception.printStackTrace();
            }
        }
        System.exit(exitCode);
    }

    /**
     * Lifecycle state of the environment. The constructor sets STARTING, main sets RUNNING once
     * startup finishes, and shutdown or stopEnvironment set STOPPING. getStatus and
     * getStatusDescription read it.
     */
    private int status                                                           = STATUS_UNKNOWN;
    /**
     * getServiceName overwrites the host of this object on every call.
     */
    private ServiceName name;
    /**
     * Persistent record of deployed services and their UP, DOWN or DEAD state. loadInitialServices
     * rebuilds the services map from it, and every add, update, removal, start and stop writes
     * back to it.
     */
    private VirtualServiceCatalog catalog;
    private VSERecordingCatalog recordingCatalog;

    /**
     * Live services keyed by the name they were added under. The per-service shutdown rebuilds
     * this key from the service's own name by dropping its first three characters. A LinkedHashMap
     * keeps names, clients and status maps in load and add order.
     */
    private Map<String, VirtualServiceImpl> services;
    private TestRegistry testRegistry;
    /**
     * Kept so that checkOnTestRegistry can reconnect. While it is null, no registry was ever set
     * and reconnection is skipped.
     */
    private String testRegistryName;
    /**
     * Remote listeners are added and removed here. Service start and stop events, and server stop,
     * reset and shutdown events, are pushed through it.
     */
    private TestEventMgr eventManager;
    private final Monitor monitor = new Monitor(this, MONITOR_EXPECTED_OBJECTS);
    /**
     * Set only by makeServiceStopsIntoResets. It turns serviceStop into serviceReset and makes
     * stopEnvironment run the local shutdown instead of the shared service stop.
     */
    private boolean makeServiceStopAReset;
    private String labName;

    /**
     * Built once in the constructor from VSRecordingInjector. Each startRecordingSession takes a
     * fresh VSRecordingManager from it.
     */
    private final Injector recordingInjector;

    VirtualServiceEnvironmentImpl(String labName, ServiceName name)
            throws RemoteException {
        recordingInjector = Guice.createInjector(new VSRecordingInjector());
        status = STATUS_STARTING;
        this.name = name;
        this.labName = labName;
        NetConstants.setOurPrimaryName(name);
        // Publishes the environment name as system property lisa.vseName, which other code in the
        // process can read.
        System.setProperty("lisa.vseName", name.toString());
        catalog = new VirtualServiceCatalog(this, name);

        recordingCatalog = new VSERecordingCatalog(this, name);

        eventManager = new TestEventMgr();
        services = new LinkedHashMap<String, VirtualServiceImpl>();
        makeServiceStopAReset = false;

        // Rules gives the user lifetime in seconds and initializeUserCache receives milliseconds,
        // so 3600 seconds becomes 3,600,000.
        LisaSecurityManager.initializeUserCache(Rules.getVseMaxUserLifeTimeSeconds() * 1000);
        log.info("User cache initialized with timeout in seconds {} ",Rules.getVseMaxUserLifeTimeSeconds());

        // The bundle creator and builder are set up before register(), so getVSBundleCreator and
        // getVSBuilder work as soon as the object can be reached remotely.
        initializeVirtualServiceCreator();

        // register() runs last, after every field it might expose has been assigned.
        register();
    }

    /**
     * The builder is constructed with the creator, so the creator must be created and started
     * first.
     */
    private void initializeVirtualServiceCreator() throws RemoteException {
        vsBundleCreator = new VSBundleCreatorImpl(name);
        vsBundleCreator.startup();
        vsBuilder = new VSBuilderImpl(name, vsBundleCreator);
    }

    public VSBundleCreator getVSBundleCreator() throws RemoteException {
        // Callers receive the creator's remote client, not the implementation object.
        return vsBundleCreator.getClient();
    }

    public VSBuilder getVSBuilder() throws RemoteException {
        // Like getVSBundleCreator, this returns the builder's remote client.
        return vsBuilder.getClient();
    }

    /**
     * Start all server resources, like JMX or the ability to communicate
     * with other components
     *
     * @return the background initialization thread for the VSE.
     */
    public Thread startServerResources() {
        // VSEMetrics.initialize supplies the background thread that main joins before it reports
        // readiness.
        Thread bgThread = VSEMetrics.initialize();
        // The status pulse interval comes from property lisa.vse.pulseInterval, defaulting to 30.
        // Each tick calls pulse().
        Pulse.addObject(this, StrUtil.safeIntValue(Environment.getProperty("lisa.vse.pulseInterval"), 30));
        setupPulseForMetrics();
        MBeanSupport.enableJMX(name.getFullURL());
        TrackingSupport.initialize();

        // Shut this environment down when the JVM exits
        Environment.setupShutdownHook(new Runnable() {
            @Override
            public void run() {
                shutdown(false);
            }
        });
        // Records an UP event metric for the environment itself, which is why the service name
        // argument is null.
        VSEMetrics.recordEventMetric(name.getFullURL(), null, VSCatalogEntry.State.UP.getName());
        return bgThread;
    }

    /**
     * Loads in two passes. The first pass builds an implementation for every catalog entry, and
     * the second starts those recorded as UP, so a service that fails to start does not keep later
     * services from loading.
     */
    private void loadInitialServices()
                throws Exception {

        // Ignore state changes, or we will end up re-writing our catalog
        // entries with the wrong state.
        catalog.setIgnoreStateChanges(true);

        try {
            Set<String> loadedServices = new HashSet<String>();
            // Used only for the log line, which adds "s" unless there is exactly one service. For
            // example, 3 services logs "Loading 3 virtual services from" the catalog's folder.
            int n = catalog.getServiceNames().size();
            log.info("Loading {} virtual service{} from {}", n, n == 1? "" : "s", catalog.getCatalogFile().getParentFile());

            for (String serviceName : catalog.getServiceNames()) {
                try {
                    VSCatalogEntry entry = catalog.getEntry(serviceName);
                    // An entry that throws is logged and skipped. It is then neither in services
                    // nor in loadedServices, so the second pass never tries to start it.
                    VirtualServiceImpl service = new VirtualServiceImpl(serviceName, this, entry);
                    services.put(serviceName, service);
                    // DEAD entries are loaded into the map but never monitored.
                    if (entry.getState() != VSCatalogEntry.State.DEAD) {
                        monitor.monitorObject(service, MONITOR_INTERVAL);
                    }
                    loadedServices.add(serviceName);
                } catch (Throwable th) {
                    log.error("Could not load virtual service '{}'.", serviceName, th);
                }
            }

            // Alright... we've loaded the collection of services,
            // let's try to start each one if they were started before.
            try {
                // The whole loop sits inside the try, so the first SecurityException (the license
                // refusal in startTheService) leaves every later UP service down. Other exceptions
                // propagate to main, which shuts down and exits.
                for (String serviceName : loadedServices) {
                    if (catalog.getState(serviceName) == VSCatalogEntry.State.UP) {
                        startTheService(serviceName);
                    }
                }
            } catch (SecurityException se) {
                log.warn("Could not start all services due to license restrictions.", se);
            }
        } finally {
            // State changes are recorded again even when loading fails, so later starts and stops
            // update the catalog.
            catalog.setIgnoreStateChanges(false);
        }
    }

    private void setStatusRunning() {
        status = STATUS_RUNNING;
    }

    /**
     * Full teardown. It waits for a running cache retry, sends final metrics along with the
     * registry removal, then stops tracking, services, recordings, metrics, pulses, the executor,
     * the builder and the creator, and deregisters. Registry failures are logged and do not block
     * the local teardown.
     */
    private void shutdown(boolean duringStartup) {
        status = STATUS_STOPPING;

        log.info(ModuleLegacy.resources.get("vse.serviceStopCalled", new String[0]));

        // Wait for our cached Dradis secondary format data to be sent,
        // before shutting down the vse.
        try {
            // Polls once a second until the current cache retry task finishes. An interrupt or
            // other exception simply ends the wait.
            while ((cacheFuture != null) && !cacheFuture.isDone()) {
                Thread.sleep(1000);
            }
        } catch (Exception ex) {}

        // From here the recording pool accepts no new sessions. Running ones are handled by
        // stopAllRecordings.
        recordingExecutor.shutdown();

        // Reads the registry again from Environment, so the removal below uses the process's
        // current connection and not a stale field.
        testRegistry = Environment.getTestRegistry();


        Calendar now = Calendar.getInstance();

        // The send interval must divide 60 evenly, otherwise 60 is used. For example, 15 is kept
        // and 7 becomes 60.
        int sendInterval = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
        if (60 % sendInterval != 0) {
            sendInterval = 60;
        }

        // The first argument is the minute modulo the interval, so 10:37 with interval 15 passes
        // 7. This call passes true as the flag, while the periodic sends pass false.
        Map<String, Number> metrics = getMetrics(now.get(Calendar.MINUTE) % sendInterval, true);
        ComponentMetricsBean cmb = new ComponentMetricsBean();
        cmb.setComponentType("" + ComponentTypeEnum.VSE.getDatabaseValue());
        // When the registry can report its key name, that becomes the bean's registry name. A
        // RemoteException leaves the name null for the fallback below.
        if (testRegistry != null) {
            try {
                cmb.setRegistryName(testRegistry.getKeyName());
            } catch (RemoteException re) {
                // ignore
            }
        }
        // Fallback registry name "name@canonicalHost:port" built from the configured registry URL.
        // If the host cannot be resolved, the name stays null.
        if (cmb.getRegistryName() == null) {
            ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
            try {
                cmb.setRegistryName(sn.getName() + '@' +
                        OSUtils.getCanonicalHostName(sn.getHost()) + ':' + sn.getPort());
            } catch (UnknownHostException e) {
                // leave name as null
            }
        }
        cmb.setComponentUrl(name.getFullURL());
        cmb.setComponentName(name.getName());
        cmb.setHostName(OSUtils.getCanonicalHostName());
        cmb.setPort("" + name.getPort());
        cmb.setDisplayName(name.getName());
        cmb.setLabName(labName);
        String startTime = DradisDateUtils.format(new Date(runtimeBean.getStartTime()));
        cmb.setLastStartTime(startTime);

        String eventTime = DradisDateUtils.format(now.getTime());
        // One MetricBeanEx per metric. Each copies the component identity, carries the same event
        // time, and takes its type from getMetricType on the metric key.
        List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
        for (Map.Entry<String, Number> metric: metrics.entrySet()) {
            MetricBeanEx mb = new MetricBeanEx();
            mb.setRegistryName(cmb.getRegistryName());
            mb.setLabName(labName);
            mb.setComponentName(cmb.getComponentName());
            mb.setComponentHost(cmb.getHostName());
            mb.setComponentPort(cmb.getPort());
            mb.setMetricClass(metric.getKey());
            mb.setMetricTime(eventTime);
            mb.setMetricValue(metric.getValue().toString());
            mb.setMetricType("" + getMetricType(metric.getKey()).getDatabaseValue());
            mbeans.add(mb);
        }
        // The metrics list is attached only when at least one metric exists.
        if (mbeans.size() > 0) {
            cmb.setMetrics(mbeans);
        }

        if (testRegistry != null) {
            try {
                // The final metrics bean goes along with the removal request. A RemoteException is
                // logged, and the local shutdown continues.
                testRegistry.removeVirtualServiceEnvironment(labName, name, cmb);
            } catch (RemoteException ex) {
                log.error("couldn't remove ourselves from the registry " + ex.getMessage(), ex);
            }
        }

        // We can try to shut down the services we have even if we couldn't
        // connect to the registry.
        try {

            TrackingSupport.shutdown();
            // During a failed startup, services and recordings are not stopped one by one. Only
            // the shared subsystems below are shut down.
            if (!duringStartup) {
                stopAllServices();
                stopAllRecordings();
            }
            VSEMetrics.recordEventMetric(name.getFullURL(), null, VSCatalogEntry.State.DOWN.getName());
            catalog.shutdown();
            VSEMetrics.shutdown();
            // Pauses one second after metrics shutdown before the pulse callbacks are removed.
            Thread.sleep(1000);
            Pulse.removeObject(this);
            if (pulseCallbackForMetrics != null) {
                Pulse.removeObject(pulseCallbackForMetrics);
            }
            if (scheduledExecutor != null) {
                scheduledExecutor.shutdown();
            }
            vsBuilder.shutdown();
            vsBundleCreator.shutdown();
            // Deregistration comes last, after every local component has been stopped. If any
            // earlier step throws, the rest of the sequence, this one included, is skipped and
            // only logged.
            deregister(true);
        } catch (Exception ex) {
            log.error(ModuleLegacy.resources.get("vse.badRemoveVS", new String[0])
                    + " " + ex.getMessage(), ex);
        }
    }

    /**
     * Classifies by case-insensitive substring, and "min" is tested before "max". So
     * "maxResponseTime" is MAX, "maxAdminCount" is MIN because "Admin" contains "min", and
     * "transactions" is COUNT.
     */
    public static MetricTypeEnum getMetricType(String metricName) {
        if (metricName.toLowerCase().contains("min")) {
            return MetricTypeEnum.MIN;
        }
        if (metricName.toLowerCase().contains("max")) {
            return MetricTypeEnum.MAX;
        }
        return MetricTypeEnum.COUNT;
    }

    private void stopAllRecordings() {
        // Graceful first: no new tasks are accepted, running recordings get up to 10 seconds, and
        // then shutdownNow interrupts the rest. The tasks it returns never started, and each one
        // is only logged.
        recordingExecutor.shutdown();
        try {
            recordingExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // ignore
        }

        List<Runnable> list = recordingExecutor.shutdownNow();
        for (Object o : list) {
            log.info("Unable to shutdown recording={}", o.toString());
        }
    }


    private void stopAllServices() {
        // Builds one shutdown task per catalog service that is not DEAD and runs them in parallel.
        // Catalog state changes are suppressed while they run, so stopping for shutdown leaves UP
        // entries as UP and they restart on the next load.
        List<Callable<String>> servicesList = new ArrayList<Callable<String>>();
        for (final String serviceName : catalog.getServiceNames()) {
             VSCatalogEntry entry = catalog.getEntry(serviceName);
            if (entry.getState() != VSCatalogEntry.State.DEAD) {
                final VirtualServiceImpl service = services.get(serviceName);
                if (log.isTraceEnabled()) {
                    log.trace("Adding service for shutdown: '" + serviceName + "'");
                }
                // Each task catches its own exception and still returns the service name, so one
                // failing service neither cancels nor hides the others.
                servicesList.add(new Callable<String>() {
                    public String call() throws Exception {
                        try {
                            if (log.isTraceEnabled()) {
                                log.trace("Shutting down vse service '" + service.getName() + "'");
                            }
                            shutdown(service, "shutdown");
                        } catch (Exception e) {
                            log.error("Exception shutting down vse service " + serviceName, e);
                        }
                        return serviceName;
                    }
                });
            }
        }

        catalog.setIgnoreStateChanges(true);
        // The pool size comes from Rules.getVSEServicesShutdownThreadCount, so at most that many
        // services shut down at the same time.
        ExecutorService executor = Executors.newFixedThreadPool(Rules.getVSEServicesShutdownThreadCount());
        List<Future<String>> shutdownServices = null;
        try {
            if (log.isTraceEnabled()) {
                log.trace("Invoking shutdown on service count=" + servicesList.size());
            }
            // invokeAll blocks until every task has finished, so all futures are complete when it
            // returns.
            shutdownServices = executor.invokeAll(servicesList);
            if (log.isTraceEnabled()) {
                log.trace("Services shutdown count=" + shutdownServices.size() + ", waiting on completion.");
            }
        } catch (InterruptedException e1) {
            // On interrupt the method returns early, but the finally block still logs, shuts the
            // pool down, waits and restores catalog state changes.
            log.warn("Shutdown of services has been interrupted.", e1);
            return;
        } finally {
            logServicesShutdown(shutdownServices, " services");
            executor.shutdown();
            try {
                // Waits in 30-second steps until the pool has terminated. There is no overall
                // limit.
                while (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                    ;
                }
            } catch (InterruptedException e1) {
                // ignore
            }
            catalog.setIgnoreStateChanges(false);
        }
    }


    private void logServicesShutdown(List<Future<String>> services, String shutdownType) {
        // Works only with trace logging on. The get() calls do not wait, because the futures are
        // already complete after invokeAll.
        if ((services == null) || !log.isTraceEnabled()) {
            return;
        }
        try {
            log.trace("Logging service shutdown for " + services.size() + " " + shutdownType);
            for (Future<String> service : services) {
                log.trace(shutdownType + " " + service.get() + " shutdown is done=" + service.isDone());
            }
        } catch (Exception e) {
            log.error("Shutdown logging for " + shutdownType + " has caused an exception", e);
        }
    }

    /**
     * Tears one service down without removing it from the map or the catalog. It unmonitors the
     * service, stops it if it is starting or running, unregisters its tracking and destroys it.
     * The verb only labels log messages.
     */
    private void shutdown(VirtualServiceImpl service, String verb) {
        // Placeholders used in logs when the service's name cannot be read.
        String serviceName = "VS__unknown__";
        String shortName = "__unknown__";
        try {
            serviceName = service.getName();
            if (log.isTraceEnabled()) {
                log.trace("Shutdown entered for " + serviceName
            );}
            // The map key is the service name without its first three characters. "VS_Orders"
            // gives "Orders", and a name of three characters or fewer keeps "__unknown__".
            if (serviceName.length() > 3) {
                shortName = serviceName.substring(3);
            }
        } catch (RemoteException e) {
            log.error("Error retrieving service name for " + verb, e);
        }

        // Unmonitored first, so a missing monitor pulse during teardown cannot make monitorEvent
        // stop the service at the same time.
        monitor.unMonitorObject(service);

        // Defaults to ENDED, so when the status cannot be read no stop is attempted, but tracking
        // unregistration and destroy still run.
        int status = VirtualService.STATUS_ENDED;
        try {
            try {
                status = service.getStatus();
            } catch (Exception e) {
                // ignore... we will try to force whatever state to clean up.
            }
            // Only a starting or running service is stopped through stopTheService, which also
            // releases its license count and marks the catalog entry DOWN unless state changes are
            // being ignored.
            if ((status == VirtualService.STATUS_STARTING) || (status == VirtualService.STATUS_RUNNING)) {
                try {
                    stopTheService(shortName);
                } catch (Exception ex) {
                    log.error("Error stopping service for " + verb + ": " + service.toString(), ex);
                }
            }
            TrackingSupport.unregister(shortName);
            try {
                service.destroy();
            } catch (Exception ex) {
                log.error("Error destroying service for " + verb + ": " + service.toString(), ex);
            }
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("Shutdown complete for " + serviceName
                                  );}
        }
    }

    @Override
    public String getName() throws RemoteException {
        return name.getFullURL();
    }

    public TestRegistry getTestRegistry() throws RemoteException {
        return testRegistry;
    }

    public void setTestRegistry(String registryName) throws Exception {

        // Find and save the test registry reference object
        testRegistryName = registryName;
        // Environment.setTestRegistry resolves the registry. If it returns null, nothing is
        // published here, but the name stays set so checkOnTestRegistry keeps retrying.
        testRegistry = Environment.setTestRegistry(registryName);

        // Register this environment with the registry
        if (testRegistry != null) {
            // Publishes a client for this environment under the lab name.
            testRegistry.putVirtualServiceEnvironment(labName, new VSEClient(name));
        }
    }

    public void addTestEventListener(TestEventListener listener, int[] filter)
            throws RemoteException {
        eventManager.addListener(listener, filter);
    }

    public void removeTestEventListener(TestEventListener listener)
            throws RemoteException {
        eventManager.removeListener(listener);
    }

    @Override
    public Set<String> getServiceNames()
            throws RemoteException {
        // Returns a copy in map order, so callers cannot change the live map through it.
        return new LinkedHashSet<String>(services.keySet());
    }

    public Set<String> getRecordingNames()
            throws RemoteException {
        return recordingCatalog.getRecordingNames();
    }

    public Map<String, VirtualServiceCoordClient> getServices()
            throws RemoteException {
        // Each entry gets a fresh remote client built from this environment's name and the service
        // name. No service object leaves the process.
        Map<String, VirtualServiceCoordClient> forUsers = new LinkedHashMap<String, VirtualServiceCoordClient>();
        for (Map.Entry<String, VirtualServiceImpl> me : services.entrySet()) {
            forUsers.put(me.getKey(), new VirtualServiceCoordClient(name, me.getKey()));
        }
        return forUsers;
    }

    @Override
    public Map<String, VirtualServiceStatus> getServiceInfo() throws RemoteException {
        // Status objects are built from the live services in map order, keyed by service name.
        Map<String, VirtualServiceStatus> result = new LinkedHashMap<String, VirtualServiceStatus>();
        for (Map.Entry<String, VirtualServiceImpl> entry : services.entrySet()) {
            String name = entry.getKey();
            result.put(name, new VirtualServiceStatus(name, entry.getValue()));
        }
        return result;
    }

    public Map<String, VSRecordingStatus> getRecordingInfo() throws RemoteException {
        Map<String, VSRecordingStatus> result = new LinkedHashMap<String, VSRecordingStatus>();
        // One status per recording id in the recording catalog. The status code is 0 when an entry
        // has no state.
        Set<String>recordingIds = recordingCatalog.getRecordingIds();
        for (String recordingId : recordingIds) {
            VSRecordingCatalogEntry entry = recordingCatalog.getEntry(recordingId);
            VSRecordingStatus status = new VSRecordingStatus();
            status.setDescription(entry.getDescription());
            status.setResource(entry.getResource());
            status.setStatus(entry.getStatus());
            status.setStatusCode(entry.getState() == null ? 0 : entry.getState().getStatus());
            status.setId(entry.getRecordingId());
            status.setName(entry.getName());
            result.put(entry.getRecordingId(), status);
        }
        return result;
    }

    @Override
    public VirtualService getService(String name)
            throws IllegalArgumentException, RemoteException {
        // An unknown name gives an IllegalArgumentException. A known one returns the service's
        // client.
        VirtualServiceImpl service = services.get(name);
        if (service == null) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.21", new String[] {name }));
        }
        return service.getClient();
    }

    public ModelArchive getModelArchive(String name)
            throws RemoteException, IllegalArgumentException {
        // Requires permission to retrieve the archive of this service. The resource text shown to
        // the security check is built from "fullURL@lab".
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.RETRIEVE_VSE_SERVICE_ARCHIVE,
                name,
                ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.31", new String[] {this.name.getFullURL() + '@' + labName }))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.RETRIEVE_VSE_SERVICE_ARCHIVE));
        }

        VSCatalogEntry entry = catalog.getEntry(name);
        return entry.getModelArchive();
    }

    /**
     * Lets a service replace one named service image inside its catalog entry, keeping the entry's
     * current archive.
     */
    void replaceServiceImage(String serviceName, String imageName, ServiceImage image) {
        VSCatalogEntry entry = catalog.getEntry(serviceName);
        ModelArchive archive = entry.getModelArchive();
        catalog.updateLearningServiceEntry(entry, archive, imageName, image);
    }

    @Override
    public void addService(ModelArchive archive)
            throws Exception {
        // Remote deployment path. The caller needs deployment permission for the archive's name,
        // and the null file makes a duplicate name an error instead of being renamed.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.VSE_SERVICE_DEPLOYMENT, archive.getMARInfo().getName(),
                ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.31", new String[] {name.getFullURL() + '@' + labName}))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.VSE_SERVICE_DEPLOYMENT));
        }
        addService(archive, null);
    }

    String addService(ModelArchive archive, File file)
            throws Exception {
        // Deploys an archive. With a file, the catalog picks a unique name; without one, an
        // existing name is rejected. The returned name may therefore differ from the archive's own
        // name.
        ModelArchiveInfo marInfo = archive.getMARInfo();
        String name = marInfo.getName();
        // Only archives of type VIRTUAL_SERVICE are accepted.
        if (marInfo.getType() != ModelArchiveInfoType.VIRTUAL_SERVICE) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.22", new String[0]));
        }
        if (file != null) {
            name = catalog.getUniqueName(archive);
        } else if (services.containsKey(name)) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.23", new String[] {name }));
        }

        VSCatalogEntry entry = new VSCatalogEntry(name, archive);
        VirtualServiceImpl service = new VirtualServiceImpl(name, this, entry);
        // The catalog entry is stored and tracking registered before the service enters the map
        // and the monitor, so a monitored service always has its catalog entry.
        catalog.addEntry(entry, file);
        TrackingSupport.register(name, service.getTrackingStorage());
        services.put(name, service);
        monitor.monitorObject(service, MONITOR_INTERVAL);

        // The "StartOnDeploy" deployment parameter starts the service at once. It defaults to
        // false, and any start failure propagates to the caller after the service is already
        // deployed.
        if (StrUtil.safeBooleanValue(marInfo.getDeploymentParameter("StartOnDeploy"), false)) {
            startTheService(name);
        }
        return name;
    }

    public String addRecording(File file) throws RecordingParameterException, IOException {
        if (log.isTraceEnabled())
            log.trace("addRecording file=" + file.getAbsolutePath()
                              );
        // The entry, and with it the recording id, comes from the file. A recording name already
        // in the catalog is refused.
        VSRecordingCatalogEntry entry = VSRecordingCatalogEntry.create(file);
        if (recordingCatalog.hasName(entry.getName())) {
            throw new RecordingParameterException("Cannot add the recording named '" + entry.getName() + "'. That name already exists.");
        }

        String recordingId = entry.getRecordingId();
        recordingCatalog.addEntry(entry);
        return recordingId;
    }

    public String addRecording(VSRecordingDetails details) throws RecordingParameterException, RemoteException {
        if (log.isTraceEnabled())
            log.trace("addRecording details=" + details.toString()
                              );
        // A name is required and must not already be in the recording catalog.
        if (details.getName() == null) {
            throw new RecordingParameterException("Cannot add the recording without a name.");
        }

        if (recordingCatalog.hasName(details.getName())) {
            throw new RecordingParameterException("Cannot add the recording named '" + details.getName() + "'. That name already exists.");
        }

        // Only new recordings are accepted. An id that is neither null nor empty gives a
        // RuntimeException.
        if (!(details.getId() == null) && !"".equals(details.getId())) {
            throw new RuntimeException("Adding a recording that already has an id assigned");
        }

        // A new GUID becomes the id. The details start as status 0 with the draft state
        // description.
        String recordingId = GUID.newGUID();
        if (log.isTraceEnabled()) {
            log.trace("addRecording assigning an id:" + recordingId);
        }

        details.setId(recordingId);
        details.setStatus(0);
        details.setStatusDescription(VSRecordingCatalogEntry.State.STATE_DRAFT.getName());

        VSRecordingCatalogEntry entry = VSRecordingCatalogEntry.create(details, recordingCatalog.getRecordingDirectory());
        recordingCatalog.addEntry(entry);
        // Validation runs after the entry is added. On failure the entry is removed again and the
        // same exception rethrown, so a failed add leaves no catalog entry.
        try {
            checkRecordingDetails(details);
        } catch (Exception e) {
            log.error("Error checking RecordingDetails. ", e);
            recordingCatalog.removeEntry(recordingId);
            throw e;
        }

        // A recordable session is set to status 6 with the ready description. This changes the
        // details object after the catalog entry was created from it.
        if (details.isRecordable()) {
            details.setStatus(6);
            details.setStatusDescription(VSRecordingCatalogEntry.State.STATE_READY.getName());

        }

        return recordingId;
    }

    public VSRecordingDetails addRecording(ModelArchive mar) throws RecordingParameterException, IOException {
        // Builds an edit session from an existing archive. A null result from the helper becomes a
        // RecordingParameterException.
        VSRecordingDetails recDetails = new VirtualServiceHelper(recordingCatalog).createRecordingSessionFromMar(mar);
        if (recDetails != null) {
            return recDetails;
        } else {
            throw new RecordingParameterException("Unable to create edit session");
        }
    }

    public VSRecordingDetails getRecordingDetails(String recordingId) throws IOException, RemoteException {
        // Unknown ids give null instead of an exception.
        VSRecordingCatalogEntry entry = recordingCatalog.getEntry(recordingId);
        if (entry == null) {
            return null;
        }
        if (log.isTraceEnabled()) {
            log.trace("Returning details for id=" + entry.getDetails().getId()
                    + ", status=" + entry.getDetails().getStatusDescription() + "/" + entry.getDetails().getStatus());
        }
        return entry.getDetails();

    }

    public Collection<VSRecordingDetails> getRecordingDetails() throws IOException, RemoteException {

        // Collects the details of every catalog entry. Entries that are missing or have no details
        // are skipped.
        Set<String> recordingIds = recordingCatalog.getRecordingIds();
        Collection<VSRecordingDetails> list = new ArrayList<VSRecordingDetails>();
        for (String id : recordingIds) {
            VSRecordingCatalogEntry entry = recordingCatalog.getEntry(id);
            if (entry != null && entry.getDetails() != null) {
                list.add(entry.getDetails());
            }
        }
        return list;
    }

    public void setRecordingDetails(String recordingId, VSRecordingDetails details) throws
            IllegalArgumentException, IOException, RemoteException {
        if (log.isTraceEnabled()) {
            log.trace("setRecordingDetails setting new details= " + details.toString());
        }

        // The recording must exist. Otherwise an IllegalArgumentException is thrown before
        // anything changes.
        VSRecordingCatalogEntry entry = recordingCatalog.getEntry(recordingId);
        if (entry == null) {
            throw new IllegalArgumentException("Recording Session does not exist: " + recordingId);
        }

        // This must run before updateEntry, because it tells new protocol configs apart by
        // comparing them with the details still stored in the catalog.
        initNewAppliedDataProtocols(details);


        checkRecordingDetails(details);

        // The validated details replace the stored ones.
        recordingCatalog.updateEntry(recordingId, details);

    }

    public File getRecordingDirectory(String recordingId) {
        return recordingCatalog.getRecordingDirectory(recordingId);
    }

    private void initNewAppliedDataProtocols(VSRecordingDetails details) throws IOException {
        // All transactions (range 0 to Integer.MAX_VALUE, with no data protocols applied) are
        // loaded once up front and given to each new config's handler.
        List<VSRecordedTransaction> allTransactions = getAllTransactions(details.getId());
        VSRecordingDetails originalDetails = recordingCatalog.getEntry(details.getId()).getDetails();

        for (DataProtocolConfig config : details.getAppliedDPH()) {
            boolean newConfig = true;
            for (DataProtocolConfig originalConfig : originalDetails.getAppliedDPH()) {
                // A config counts as existing when any stored config has the same id, compared
                // without regard to case.
                if (originalConfig.getId().equalsIgnoreCase(config.getId())) {
                    newConfig = false;
                    break;
                }
            }
            if (newConfig) {  // this must be new, even if an ID was assigned
                // assign an ID and process any adjustments
                config.generateId();
                DataProtocolConfigHandler handler = DataProtocolConfigHandlerLookup.lookupDataProtocolHandler(config);
                if (handler != null) {
                    handler.init(allTransactions, config);
                }
            }
        }
    }

    /**
     * Validates details in place. Problems become validation messages on the details, not
     * exceptions, and the modify and create dates are stamped. It is called on add, on update and
     * at session start.
     */
    private void checkRecordingDetails(VSRecordingDetails details) throws RemoteException {

        TransportProtocolConfig protocol = details.getTransportProtocol();
        // Messages are cleared first, so each check reports only the problems found this time.
        details.resetMessages();

        if (protocol != null) {

            if (protocol instanceof RecordingSupportsSSL) {
                File keystoreDir = recordingCatalog.getKeystoreDirectory(details.getId());
                RecordingSupportsSSL config = (RecordingSupportsSSL) protocol;
                try {
                    // SSL transports write their keystores into the recording's keystore folder.
                    // Any failure becomes an ERROR message with key "writeTempKeystore".
                    config.updateLocalKeystores(keystoreDir);
                } catch (UnrecoverableKeyException | CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", "writeTempKeystore", e.getMessage()));
                }

            }
            if (protocol instanceof ListenPortSuggest) {
                ListenPortSuggest s = (ListenPortSuggest) protocol;
                int port = s.getSuggestedListenPort();

                // A port of 0 or below is replaced by a random free port from getSuggestedPort.
                if (port <= 0) {
                    s.setSuggestedListenPort(getSuggestedPort());

                } else if (port != prevPort) {
                    // avoids doing a lot of work if no changes were made
                    if (!NetworkUtil.isPortAvailable(port)) {
                        // A port that is not available adds an ERROR "recordingPortError" message
                        // carrying the port number.
                        details.addMessage(new VSRecordingValidationMessage("ERROR", "recordingPortError", port + " "));
                    }
                }
                // prevPort holds the port read before any suggestion and is shared by all
                // recordings. Checking 8080 twice in a row tests availability once, and after a
                // suggestion it holds the original 0 or negative value.
                prevPort = port;

            }
            if (protocol instanceof TargetValidation) {
                TargetValidation v = (TargetValidation) protocol;
                // Every message from target validation is appended to the details.
                List<VSRecordingValidationMessage> msgs = v.validateTarget();
                for (VSRecordingValidationMessage m : msgs) {
                    details.addMessage(m);
                }
            }
            if (protocol instanceof MiscConfigProcessing) {
                MiscConfigProcessing m = (MiscConfigProcessing) protocol;
                // Protocol-specific processing may change the details further.
                m.miscProcessing(details);
            }
        }

        // The modify date is set on every check. The create date is set only when it is still
        // missing.
        Date now = new Date();
        details.setModifyDate(now);
        if (details.getCreateDate() == null) {
            details.setCreateDate(now);
        }
    }

    @Override
    public void updateService(ModelArchive archive)
            throws IllegalArgumentException, RemoteException, Exception {
        String name = archive.getMARInfo().getName();
        // Remote update path. The caller needs deployment permission for the archive's name.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.VSE_SERVICE_DEPLOYMENT, name,
                ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.34", new String[] {this.name.getFullURL() + '@' + labName }))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.VSE_SERVICE_DEPLOYMENT));
        }

        ModelArchive matchArchive = null;
        try {
            // An IllegalArgumentException here is only logged. matchArchive stays null, and the
            // internal updateService then rejects names that are not deployed.
            matchArchive = getModelArchive(name);
        } catch (IllegalArgumentException e) {
            log.error(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.24", new String[] {name }), e);
        }

        if (matchArchive != null) {
            // An update must keep the deployed archive's primary asset. A different one is refused
            // with the same message used for duplicate names.
            if (!archive.getMARInfo().getPrimaryAsset().equals(matchArchive.getMARInfo().getPrimaryAsset())) {
                throw new IllegalArgumentException(
                        ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.23", new String[] {name }));
            }
        }
        updateService(name, archive, true);
    }

    void updateService(String name, ModelArchive archive, boolean rewrite)
            throws Exception {
        ModelArchiveInfo marInfo = archive.getMARInfo();
        VirtualServiceImpl service = services.get(name);
        if (service == null) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.24", new String[] {name }));
        }
        if (marInfo.getType() != ModelArchiveInfoType.VIRTUAL_SERVICE) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.22", new String[0]));
        }

        VSCatalogEntry entry = catalog.getEntry(name);
        // The UP state is captured before teardown, because stopping the service marks the entry
        // DOWN.
        boolean wasUp = entry.getState() == VSCatalogEntry.State.UP;
        shutdown(service, "update");
        services.remove(name);
        // The rewrite flag is handed to the catalog, and the public path always passes true.
        catalog.updateEntry(entry, archive, rewrite);
        service = new VirtualServiceImpl(name, this, entry);
        TrackingSupport.register(name, service.getTrackingStorage());
        services.put(name, service);
        monitor.monitorObject(service, MONITOR_INTERVAL);

        // If we were running before, or ask to start on deployment, let's go
        if (wasUp || StrUtil.safeBooleanValue(marInfo.getDeploymentParameter("StartOnDeploy"), false)) {
            startTheService(name);
        }
    }

    @Override
    public void removeService(String name)
            throws IllegalArgumentException, RemoteException {
        // Requires deployment permission. The name must be deployed, and the service is torn down
        // before it leaves the map and the catalog.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.VSE_SERVICE_DEPLOYMENT, name,
                ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.33", new String[] {this.name.getFullURL() + '@' + labName }))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.VSE_SERVICE_DEPLOYMENT));
        }
        if (!services.containsKey(name)) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.24", new String[] {name }));
        }
        VirtualServiceImpl service = services.get(name);
        shutdown(service, "removal");
        services.remove(name);
        catalog.removeEntry(name);
    }

    public VSRecordingDetails removeRecording(String recordingId) throws IllegalStateException, RemoteException {
        // Deleting an unknown id only logs a warning and returns null.
        VSRecordingCatalogEntry entry = recordingCatalog.getEntry(recordingId);
        if (entry == null) {
            log.warn("Attempted to delete a recording session that doesn't exist: {}", recordingId);
            return null;
        }

        // A session whose state is recording cannot be removed. The states are compared by their
        // status codes.
        if (entry.getState() != null && entry.getState().getStatus() == VSRecordingCatalogEntry.State.STATE_RECORDING.getStatus()) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.38", new String[0]));
        }

        // Returns the removed session's details.
        VSRecordingDetails details = entry.getDetails();
        recordingCatalog.removeEntry(recordingId);
        return details;
    }

    @Override
    public void startService(String name)
            throws IllegalArgumentException, IllegalStateException, RemoteException, Exception {
        // Remote start path. It needs start permission and then uses the same internal start as
        // loading and deployment.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.START_VSE_SERVICE, name,
                ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.31", new String[] {this.name.getFullURL() + '@' + labName }))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.START_VSE_SERVICE));
        }
        startTheService(name);
    }

    private void startTheService(String name)
            throws IllegalArgumentException, IllegalStateException, RemoteException, Exception {
        VirtualServiceImpl service = services.get(name);
        if (service == null) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.21", new String[] {name }));
        }
        // Service status codes 2 and 5 are refused, each with its own message.
        if (service.getStatus() == 2) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.26", new String[] {name }));
        }
        if (service.getStatus() == 5) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.27", new String[] {name }));
        }

        // When incrementActiveVSCount returns true, the increment is undone and a
        // SecurityException thrown. loadInitialServices relies on this type to stop restarting
        // services.
        if (LicenseEnforcer.incrementActiveVSCount()) {
            LicenseEnforcer.decrementActiveVSCount();
            throw new SecurityException(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.28", new String[] {name }));
        }

        // Set only after every step succeeds. Any exception in the start, catalog update or metric
        // call leaves it false, so the finally block releases the license count and marks the
        // entry DOWN.
        boolean started = false;
        try {
            service.start();
            catalog.setServiceState(name, VSCatalogEntry.State.UP);
            VSEMetrics.recordEventMetric(this.name.getFullURL(), name, VSCatalogEntry.State.UP.getName());
            started = true;

            // The gauge is recomputed from the live statuses, not incremented.
            modelsInLastHour.set(runningServiceCount());
        } finally {
            if (!started) {
                LicenseEnforcer.decrementActiveVSCount();
                catalog.setServiceState(name, VSCatalogEntry.State.DOWN);
            }
        }

        // Indicate that this service has just started.
        eventManager.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_VSE_SERVICE_START, service.getName(), null, null, null));
    }

    private int runningServiceCount()
    {
        // Counts services whose status is 2, asking each one directly. A service whose status call
        // throws is logged and not counted.
        int ret = 0;

        for (VirtualService s : services.values())
        {
            // this looks a little silly, but it's simpler than holding a collection of running services and
            // updating it every time a stateful service's status changes (which can occur at any time based
            // on the current state of the protocol)
            try {
                if (s.getStatus() == 2) {
                    ret++;
                }
            } catch (RemoteException e) {
                log.error("Error getting service status?",e);
            }
        }

        return ret;
    }

    @Override
    public void stopService(String name)
            throws IllegalArgumentException, IllegalStateException, RemoteException, Exception {
        // Remote stop path. It needs stop permission and then uses the internal stop.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.STOP_VSE_SERVICE, name,
                ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.31", new String[] {this.name.getFullURL() + '@' + labName }))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STOP_VSE_SERVICE));
        }
        stopTheService(name);
    }

    public void stopServiceQuietly(String name)
            throws IllegalArgumentException, IllegalStateException, RemoteException, Exception {
        try {
            stopTheService(name);
        } catch (Exception ex) {
            log.info("An attempt to stop the VSE service \"{}\" has failed with an exception", name, ex);
        }
    }

    private void stopTheService(String name)
            throws IllegalArgumentException, IllegalStateException, RemoteException, Exception {
        VirtualServiceImpl service = services.get(name);
        if (service == null) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.21", new String[] {name }));
        }
        // Only status codes 1 and 2 can be stopped. Anything else gives an IllegalStateException,
        // which monitorEvent and the per-service shutdown catch and log.
        if (service.getStatus() != 1
                && service.getStatus() != 2) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.29", new String[] {name }));
        }
        // The license count is released before service.stop() is called.
        LicenseEnforcer.decrementActiveVSCount();
        service.stop();

        modelsInLastHour.set(runningServiceCount());

        catalog.setServiceState(name, VSCatalogEntry.State.DOWN);
        VSEMetrics.recordEventMetric(this.name.getFullURL(), name, VSCatalogEntry.State.DOWN.getName());

        // Indicate that this service has just stopped.
        eventManager.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_VSE_SERVICE_STOP, service.getName(), null, null, null));
    }

    public void stopEnvironment() throws RemoteException {
        // Needs server stop permission. The status becomes STOPPING and a shutdown event is pushed
        // before either path runs.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.STOP_VSE_SERVER,
                name.getFullURL() + '@' + labName, null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STOP_VSE_SERVER));
        }
        status = STATUS_STOPPING;
        eventManager.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_VSE_SERVER_SHUTDOWN, name.getFullURL(), null, null, null));
        // In reset mode this process shuts itself down fully. Otherwise the stop is handed to
        // TestRegistryImpl.sharedServiceStop.
        if (makeServiceStopAReset) {
            shutdown(false);
        } else {
            TestRegistryImpl.sharedServiceStop();
        }
    }

    public long getRollingTransactionCount() throws RemoteException {
        return LicenseEnforcer.getTransCount();
    }

    public long getLifetimeTransactionCount() throws RemoteException {
        return LicenseEnforcer.getLifetimeTransCount();
    }

    public void setExecutionMode(String name, ExecutionMode mode)
            throws IllegalArgumentException, IllegalStateException, TestDefException, RemoteException {

        // An unknown name gives an IllegalArgumentException. Otherwise the mode is passed straight
        // to the service.
        VirtualServiceImpl service = services.get(name);
        if (service == null) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.30", new String[] {name }));
        }
        service.setExecutionMode(mode);
    }

    public long getDeleteCyclePeriod() throws RemoteException {
        return TrackingSupport.getDeleteCyclePeriod();
    }

    public long getDeleteDataAge() throws RemoteException {
        return TrackingSupport.getDeleteDataAge();
    }

    public void configureDeleteSweepThread(long deleteCyclePeriod, long deleteDataAge)
            throws RemoteException {
        // Needs the tracking cleanup permission for "fullURL@lab" before the sweep settings are
        // handed to TrackingSupport.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.CONFIGURE_VSE_TRACKING_DATA_CLEANUP,
                name.getFullURL() + '@' + labName, null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CONFIGURE_VSE_TRACKING_DATA_CLEANUP));
        }
        TrackingSupport.configureDeleteSweepThread(deleteCyclePeriod, deleteDataAge);
    }

    public TrackingSource getTrackingSource(String name)
            throws IllegalArgumentException, RemoteException {
        // Each call wraps the service in a new TrackingSourceImpl and returns its client. Unknown
        // names give an IllegalArgumentException.
        VirtualServiceImpl service = services.get(name);
        if (service == null) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.21", new String[] {name }));
        }
        return new TrackingSourceImpl(service).getClient();
    }

    @Override
    public void pulse() {
        showServiceStatus();
        checkOnTestRegistry();
    }

    /**
     * The metrics pulse callback. It is kept so shutdown can remove it from Pulse.
     */
    private PulseCallback pulseCallbackForMetrics;

    /**
     * Registers a second pulse that, at most once per clock minute, schedules cache retries and,
     * at interval boundaries, schedules a relationship event and metrics send for 2 seconds past
     * the next minute.
     */
    private void setupPulseForMetrics() {
        Calendar starttime = Calendar.getInstance();
        // The start second is captured once and shifts which minutes run the cache retry.
        final int startSecond = starttime.get(Calendar.SECOND);
        lastSendTS = starttime;
        // Same rule as in shutdown: intervals that do not divide 60 become 60.
        int sendint = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
        if (60 % sendint != 0) {
            sendint = 60;
        }
        final int sendInterval = sendint;

        pulseCallbackForMetrics = new PulseCallback() {
            @Override
            public void pulse() {
                log.debug("Metrics Pulse VSE");

                Calendar now = Calendar.getInstance();
                int calMinute = now.get(Calendar.MINUTE);
                int calSecond = now.get(Calendar.SECOND);

                log.debug("Metrics Pulse VSE - minute " + calMinute + ", second=" + calSecond);
                // Pulses in the same minute and hour as the last one are skipped. Calendar.HOUR is
                // the 12-hour field.
                if ((now.get(Calendar.MINUTE) == lastSendTS.get(Calendar.MINUTE)) &&
                        (now.get(Calendar.HOUR) == lastSendTS.get(Calendar.HOUR))) {
                    // lastSendTS moves forward even on a skipped pulse.
                    lastSendTS = now;
                    log.debug("Metrics Pulse: skipping pulse in the same minute: now=" + now + ", lastSendTS=" + lastSendTS);
                    return;
                }

                lastSendTS = now;

                if (scheduledExecutor == null) {
                    scheduledExecutor = Executors.newScheduledThreadPool(2);
                }

                // run cache occasionally if the registry cannot be reached
                if (((cacheFuture == null) || cacheFuture.isDone()) && ((startSecond + calMinute) % 15 == 0)) {
                    cacheFuture = scheduledExecutor.schedule(new Runnable() {
                        public void run() {
                            try {
                                processDradisSFCache();
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                    }, 0, TimeUnit.SECONDS);
                }

                // A send is scheduled when the next minute is a multiple of the interval. With
                // interval 15 that is at minutes 14, 29, 44 and 59.
                if ((calMinute + 1) % sendInterval == 0) {
                    // schedule transfer of metrics for 2 seconds after the next minute boundary
                    scheduledExecutor.schedule(new Runnable() {
                        public void run() {
                            Calendar time = Calendar.getInstance();
                            // The task runs about 2 seconds after the minute boundary, and
                            // subtracting 3 seconds puts the event time just before that boundary.
                            // A pulse at second 40 gives a delay of 60 - 40 + 2 = 22 seconds.
                            time.add(Calendar.SECOND, -3);
                            String eventTime = DradisDateUtils.format(time.getTime());
                            TestRegistry tr = Environment.getTestRegistry();

                            sendRelationshipEventToDradis(tr, eventTime);
                            // The next minute is passed as calTime, so minute 14 sends 15 and
                            // minute 59 sends 60.
                            sendMetricsToDradis(tr, eventTime, sendInterval, calMinute + 1);
                        }
                    }, (60 - calSecond + 2), TimeUnit.SECONDS);
                }
            }
        };

        // Registered with interval value 50, separate from the status pulse.
        Pulse.addObject(pulseCallbackForMetrics, 50);
    }

    /**
     * Sends component attributes to the registry. If there is no registry or the send throws, the
     * bean is kept in the cache for processDradisSFCache.
     */
    private void sendComponentAttributesToDradis(TestRegistry tr, List<ComponentAttributeBean> abeans) {
        ComponentBeanEx cbex = new ComponentBeanEx();
        cbex.setComponentType("" + ComponentTypeEnum.VSE.getDatabaseValue());
        if (tr != null) {
            try {
                cbex.setRegistryName(tr.getKeyName());
            } catch (RemoteException re) {
                // When the registry's key name cannot be read, the registry URL itself becomes the
                // name. Without a registry at all, the resolved "name@host:port" fallback below is
                // used.
                cbex.setRegistryName(NetConstants.getRegistryUrl());
            }
        }
        if (cbex.getRegistryName() == null) {
            ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
            try {
                cbex.setRegistryName(sn.getName() + '@' +
                        OSUtils.getCanonicalHostName(sn.getHost()) + ':' + sn.getPort());
            } catch (UnknownHostException e) {
                // leave name as null
            }
        }

        cbex.setComponentUrl(name.getFullURL());
        cbex.setComponentName(name.getName());
        cbex.setHostName(OSUtils.getCanonicalHostName());
        cbex.setPort("" + name.getPort());
        cbex.setDisplayName(name.getName());
        cbex.setLabName(labName);

        String startTime = DradisDateUtils.format(new Date(runtimeBean.getStartTime()));
        cbex.setLastStartTime(startTime);
        cbex.setComponentAttributes(abeans);

        boolean sent = false;

        if (tr != null) {
            try {
                tr.sendComponentToDradis(cbex);
                sent = true;
            } catch (Exception ex) {
                log.error("error sending metrics to dradis: " + ex.getMessage(), ex);
            }
        }

        if (!sent) {
            // The key comes from the JVM start time, so while sends keep failing each new
            // component bean replaces the previous cached one.
            String key = startTime.replace(" ", "_").replace(":", "_").replace(",", "_") +
                    "_component";
            dradis_sfcache.put(key, cbex);
            log.debug("New component object added to internal dradis sf cache. queue size={}", dradis_sfcache.size());
        }
    }

    /**
     * Sends one RELATIONSHIP event describing this environment. If it cannot be sent, the event is
     * cached under a key built from the event time.
     */
    private void sendRelationshipEventToDradis(TestRegistry tr, String eventTime) {
        ComponentEventsBean ceb = new ComponentEventsBean();
        ceb.setComponentType("" + ComponentTypeEnum.VSE.getDatabaseValue());
        ceb.setComponentUrl(name.getFullURL());
        ceb.setComponentName(name.getName());
        ceb.setHostName(OSUtils.getCanonicalHostName());
        ceb.setPort("" + name.getPort());
        ceb.setDisplayName(name.getName());
        ceb.setLabName(labName);

        if (tr != null) {
            try {
                ceb.setRegistryName(tr.getKeyName());
            } catch (RemoteException re) {
                ceb.setRegistryName(NetConstants.getRegistryUrl());
            }
        }
        if (ceb.getRegistryName() == null) {
            ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
            try {
                ceb.setRegistryName(sn.getName() + '@' +
                        OSUtils.getCanonicalHostName(sn.getHost()) + ':' + sn.getPort());
            } catch (UnknownHostException e) {
                // leave name as null
            }
        }
        try {
            // Version, OS and Java details are filled in if possible. A RemoteException is logged
            // and the event is still sent without them.
            ceb.setLisaVersion(getLisaVersion());
            ceb.setOsName(getOsName());
            ceb.setJavaVersion(getJavaVersion());
        } catch (RemoteException re) {
            log.error(re.getMessage(), re);
        }

        List<EventLogBeanEx> elbeans = new ArrayList<EventLogBeanEx>();
        EventLogBeanEx elb = new EventLogBeanEx();
        elb.setEventTime(eventTime);
        elb.setEventType("" + EventTypeEnum.RELATIONSHIP.getDatabaseValue());
        elb.setRegistryName(ceb.getRegistryName());
        elb.setLabName(labName);
        elb.setComponentName(ceb.getComponentName());
        elb.setComponentHost(ceb.getHostName());
        elb.setComponentPort(ceb.getPort());
        elbeans.add(elb);
        ceb.setEvents(elbeans);
        List<ComponentEventsBean> cebeans = new ArrayList<ComponentEventsBean>();
        cebeans.add(ceb);

        boolean sent = false;

        if (tr != null) {
            try {
                tr.sendEventsToDradis(cebeans);
                sent = true;
            } catch (Exception ex) {
                log.error("error sending relationship event to dradis: " + ex.getMessage(), ex);
            }
        }

        if (!sent) {
            // Keyed by event time, so each interval's cached event gets its own entry.
            String key = eventTime.replace(" ", "_").replace(":", "_").replace(",", "_") +
                    "_events";
            dradis_sfcache.put(key, ceb);
            log.debug("New events object added to internal dradis sf cache. queue size={}", dradis_sfcache.size());
        }
    }

    /**
     * Replaces global.transactionsInLastHour in the given metrics with the value
     * computed for the send interval.
     *
     * @param metrics the previously constructed metrics map to update
     * @param sendInterval the number of minute between time-grid driven sends - for calculation when calTime = :00
     */
    private void updateGlobalTransactionWithIncrements(Map<String, Number> metrics, int sendInterval) {
        if (metrics != null) {
            String globalTransactionInLastHourClassString = "com.obvelor.lisa.coordinator.VirtualServiceCoordinator.global.transactionsInLastHour";
            log.debug("global.transactionsInLastHour before update {}", metrics.get(globalTransactionInLastHourClassString));
            // Only the global transactions-in-last-hour key is replaced, with the value getMetrics
            // returns when given the send interval instead of the minute.
            Map<String, Number> metricsIncrements = getMetrics(sendInterval, false);
            metrics.put(globalTransactionInLastHourClassString, metricsIncrements.get(globalTransactionInLastHourClassString));
            log.debug("global.transactionsInLastHour after update {}", metrics.get(globalTransactionInLastHourClassString));
        }
    }

    /**
     * Sends this environment's metrics for one interval boundary. If there is no registry or the
     * send fails, the bean is cached under an event-time key.
     */
    private void sendMetricsToDradis(TestRegistry tr, String eventTime, int sendInterval, int calTime) {
        // calTime is the minute just reached, such as 15 or 60, and the flag is false here, unlike
        // the final send in shutdown.
        Map<String, Number> metrics  = getMetrics(calTime, false);
        // update consolidated metrics here
        updateGlobalTransactionWithIncrements(metrics, sendInterval);

        ComponentMetricsBean cmb = new ComponentMetricsBean();
        cmb.setComponentType("" + ComponentTypeEnum.VSE.getDatabaseValue());
        if (tr != null) {
            try {
                cmb.setRegistryName(tr.getKeyName());
            } catch (RemoteException re) {
                cmb.setRegistryName(NetConstants.getRegistryUrl());
            }
        }
        if (cmb.getRegistryName() == null) {
            ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
            try {
                cmb.setRegistryName(sn.getName() + '@' + OSUtils.getCanonicalHostName(sn.getHost()) + ':' + sn.getPort());
            } catch (UnknownHostException e) {
                // leave name as null
            }
        }

        cmb.setComponentUrl(name.getFullURL());
        cmb.setComponentName(name.getName());
        cmb.setHostName(OSUtils.getCanonicalHostName());
        cmb.setPort("" + name.getPort());
        cmb.setDisplayName(name.getName());
        cmb.setLabName(labName);
        
        String startTime = DradisDateUtils.format(new Date(runtimeBean.getStartTime()));
        cmb.setLastStartTime(startTime);

        List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
        for (Map.Entry<String, Number> metric: metrics.entrySet()) {
            MetricBeanEx mb = new MetricBeanEx();
            mb.setRegistryName(cmb.getRegistryName());
            mb.setLabName(cmb.getLabName());
            mb.setComponentName(cmb.getComponentName());
            mb.setComponentHost(cmb.getHostName());
            mb.setComponentPort(cmb.getPort());
            mb.setMetricClass(metric.getKey());
            mb.setMetricTime(eventTime);
            mb.setMetricValue(metric.getValue().toString());
            mb.setMetricType("" + getMetricType(metric.getKey()).getDatabaseValue());
            mbeans.add(mb);
        }
        if (mbeans.size() > 0) {
            cmb.setMetrics(mbeans);
        }

        List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
        cmbeans.add(cmb);

        boolean sent = false;

        if (tr != null) {
            try {
                tr.sendMetricsToDradis(cmbeans);
                sent = true;
            } catch (Exception ex) {
                log.error("error sending metrics to dradis: " + ex.getMessage(), ex);
            }
        }

        if (!sent) {
            // Keyed by event time with a "_metrics" suffix, so metrics and events from the same
            // boundary do not collide.
            String key = eventTime.replace(" ", "_").replace(":", "_").replace(",", "_") +
                    "_metrics";
            dradis_sfcache.put(key, cmb);
            log.debug("New metrics object added to internal dradis sf cache. queue size={}", dradis_sfcache.size());
        }
    }

    private void showServiceStatus() {
        // Logs heap, CPU and GC time share, then either the "nothing running" message or one line
        // per service between separator lines, and refreshes the running gauge.
        String msg = getJvmHeapInfo() + ' ' + getCpuInfo();

        int percentGc = getGcTimePercent();
        log.info(ModuleCore.resources.get("shared.status.gcTime", new Object[] {msg, percentGc }));

        if (services.size() == 0) {
            log.info(ModuleLegacy.resources.get("vse.nothingRunningMsg", new String[0]));
        } else {
            log.info("==================================================================================================");
            log.info(ModuleLegacy.resources.get("vse.statout1", new String[0]));
            log.info("==================================================================================================");
            for (VirtualServiceImpl service : services.values()) {
                log.info(service.toString());
            }
            log.info("--------------------------------------------------------------------------------------------------");
        }

        modelsInLastHour.set(runningServiceCount());
    }

    private void checkOnTestRegistry() {
        // Without a registry name nothing was ever registered, so there is nothing to restore.
        if (testRegistryName == null) {
            return;
        }

        try {
            // A missing connection is re-established before checking the registration.
            if (testRegistry == null) {
                setTestRegistry(testRegistryName);
            }
            if (testRegistry != null) {
                // The registry is asked for this environment under "fullURL@lab". A null answer
                // means the registration was lost, and it is published again.
                VirtualServiceEnvironment vse = testRegistry.getVirtualServiceEnvironment(
                        name.getFullURL() + "@" + labName);
                if (vse == null) {
                    log.info(ModuleLegacy.resources.get("vse.badTRWillReset", new String[0]));
                    setTestRegistry(testRegistryName);
                }
            }
        } catch (Throwable th) {
            // Any failure is logged and followed by exactly one more registration attempt. A
            // second failure is only logged, and the next pulse tries again.
            log.info(ModuleLegacy.resources.get("vse.lostTRconn", new String[0]), th);

            try {
                setTestRegistry(testRegistryName);
                log.info(ModuleLegacy.resources.get("vse.trRegRequired", new String[0]));
            } catch (Exception ex2) {
                log.error(ModuleLegacy.resources.get("vse.badFindTR", new String[0]), ex2);
            }
        }
    }

    /**
     * Retries cached sends. Each bean is sent through the matching registry call and removed only
     * after that call returns, so a send that throws stops the pass and leaves that entry and all
     * unvisited ones for a later retry.
     */
    public void processDradisSFCache() throws RemoteException {
        // This checks the testRegistry field, not Environment's registry, so the cache waits until
        // this object's connection is set.
        if (testRegistry == null) {
            log.debug("Error: Failed to get registry connection while processing the dradis sf cache, suspending cache processing until next pulse until next pulse.");
            return;
        }

        // The concurrent map's iterator tolerates the removals made during this loop and may or
        // may not see entries added meanwhile.
        for (Map.Entry<String, Object> entry : dradis_sfcache.entrySet()) {
            Object obj = entry.getValue();

            if (obj instanceof ComponentBeanEx) {
                ComponentBeanEx cbex = (ComponentBeanEx)obj;
                log.debug("sending cached component data for component '{}' to dradis.", cbex.getComponentName());
                testRegistry.sendComponentToDradis(cbex);
                dradis_sfcache.remove(entry.getKey());
                log.debug("Done processing cached component data from the internal dradis sf cache: cache size={}", dradis_sfcache.size());
            }

            if (obj instanceof ComponentEventsBean) {
                ComponentEventsBean ceb = (ComponentEventsBean) obj;
                log.debug("sending cached component events data for component '{}' to dradis.", ceb.getComponentName());
                List<ComponentEventsBean> cebeans = new ArrayList<ComponentEventsBean>();
                cebeans.add(ceb);
                testRegistry.sendEventsToDradis(cebeans);
                dradis_sfcache.remove(entry.getKey());
                log.debug("Done processing cached component events from the internal dradis sf cache: cache size={}", dradis_sfcache.size());
            }

            if (obj instanceof ComponentMetricsBean) {
                ComponentMetricsBean cmb = (ComponentMetricsBean) obj;
                log.debug("sending cached component metrics for component '{}' to dradis.", cmb.getComponentName());
                List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
                cmbeans.add(cmb);
                testRegistry.sendMetricsToDradis(cmbeans);
                dradis_sfcache.remove(entry.getKey());
                log.debug("Done processing cached component metrics from the internal dradis sf cache: cache size={}", dradis_sfcache.size());
            }

            // Objects of any other type are logged and dropped so they cannot block the cache.
            if ((obj instanceof ComponentEventsBean) || (obj instanceof ComponentMetricsBean) || (obj instanceof ComponentBeanEx)) {
                // already handled above
            } else {
                log.error("Unhandled object type in dradis sf cache '{}'", obj.getClass().getName());
                dradis_sfcache.remove(entry.getKey());
                log.debug("object removed from the internal dradis sf cache: cache size={}", dradis_sfcache.size());

            }
        }
    }

    public boolean monitorAlert()
            throws RemoteException {
        // We will always reply that we are still here, as
        // long as we are not blocked somehow.
        return true;
    }

    /**
     * Hook for catalog entries to persist the whole catalog after a change.
     */
    final void catalogEntryChanged() {
        catalog.save();
    }

    /**
     * Monitor callback. For event codes 0 and 1 the affected service is stopped through
     * stopTheService; other codes are ignored.
     */
    public void monitorEvent(int event, MonitorInfo monitorInfo) {

        // We have a failure of some sort.  Probably a watchdog thing.
        if ((event == 1) || (event == 0)) {
            try {
                VirtualServiceImpl service = (VirtualServiceImpl)monitorInfo.getObject();
                String name = service.toString();
                // The service name is the text of toString() up to the first colon, so "Orders:
                // running" gives "Orders". Without a colon, substring(0, -1) throws and the
                // exception is only logged at debug.
                int p = name.indexOf(':');
                name = name.substring(0, p);
                log.warn("Service \"" + name
                        + "\" is being forced to shut down per failure or loss of monitor pulse.");
                stopTheService(name);
            } catch (Exception ex) {
                // It's dead - we can't talk to it
                log.debug(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Only logged. Monitoring simply stops working after this.
     */
    public void managerFailed() {
        log.warn(ModuleLegacy.resources.get("vse.vseManagerFailed", new String[0]));
        // Looks like our monitoring manager failed somehow - dead. Not much we can do about it now.
    }

    //
    // VirtualServiceEnvironenment Methods
    //

    public String serviceStatus()
            throws RemoteException {
        // Needs monitor permission. The result combines the running count (services with
        // STATUS_RUNNING), the total count, and heap and CPU details.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.MONITOR_VSE_SERVER,
                name.getFullURL() + '@' + labName, null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_VSE_SERVER));
        }
        int count = 0;
        for (VirtualServiceImpl service : services.values()) {
            if (service.getStatus() == VirtualService.STATUS_RUNNING) {
                ++count;
            }
        }
        String s = ModuleVSE.resources.get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.32", new Object[] {
                ModuleLegacy.resources.get("vse.statusmsg1Msg", new String[0]),
                Integer.valueOf(count),
                Integer.valueOf(services.size()),
                ModuleLegacy.resources.get("vse.statusmsg2", new String[0]), });
        s += getJvmHeapInfo();
        s += ' ' + getCpuInfo();
        return s;
    }

    public void serviceReset()
            throws RemoteException {
        // Needs reset permission. It restarts starting and running services in place by calling
        // stop and start on them directly, so license counts, catalog state and metrics are not
        // touched, and then pushes a reset event.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.RESET_VSE_SERVER,
                name.getFullURL() + '@' + labName, null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.RESET_VSE_SERVER));
        }
        for (VirtualServiceImpl service : services.values()) {
            int status = service.getStatus();
            if ((status == VirtualService.STATUS_STARTING)
                    || (status == VirtualService.STATUS_RUNNING)) {
                try {
                    service.stop();
                } catch (Exception ex) {
                    log.debug(ex.getMessage(), ex);
                }
                // Polls every 100 ms, with no time limit, until the service reports STOPPING or
                // ENDED before starting it again.
                while ((service.getStatus() != VirtualService.STATUS_STOPPING)
                        && (service.getStatus() != VirtualService.STATUS_ENDED)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // ignore and continue
                    }
                }
                try {
                    service.start();
                } catch (Exception ex) {
                    log.debug(ex.getMessage(), ex);
                }
            }
        }
        eventManager.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_VSE_SERVER_RESET, name.getFullURL(), null, null, null));
        log.info(ModuleLegacy.resources.get("vse.resetService", new String[0]));
    }

    public void serviceStop()
            throws RemoteException {
        // In reset mode the stop request becomes a reset, which checks reset permission instead of
        // stop permission.
        if (makeServiceStopAReset) {
            log.info(ModuleLegacy.resources.get("vse.noShutdownDoReset", new String[0]));
            serviceReset();
        } else {
            if (!LisaSecurityManager.canCurrentUserPerformActivity(
                    ITKOActivity.STOP_VSE_SERVER,
                    name.getFullURL() + '@' + labName, null)) {
                throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STOP_VSE_SERVER));
            }
            eventManager.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_VSE_SERVER_STOP, name.getFullURL(), null, null, null));
            // Pushes a stop event and hands the process stop to
            // TestRegistryImpl.sharedServiceStop.
            TestRegistryImpl.sharedServiceStop();
        }
    }
    /**
     * Switches this environment into reset mode for serviceStop and stopEnvironment. Nothing here
     * switches it back.
     */
    void makeServiceStopsIntoResets() {
        makeServiceStopAReset = true;
    }

    //
    // VirtualServiceProcess methods (mostly)
    //
    @Override
    public ServiceName getServiceName()
            throws RemoteException {
        // Refreshes the host from NetConstants on every call and returns the shared name object
        // itself, not a copy.
        name.setHost(NetConstants.getOurHostName());
        return name;
    }

    //
    // LisaServerObject methods
    //
    @Override
    public ClientBase getClient() throws RemoteException {
        // The client is built from getServiceName, so it carries the current host name.
        return new VSEClient(getServiceName());
    }

    public String getHostAddress() {
        return NetConstants.getOurHostName();
    }

    public int getStatus()
            throws RemoteException {
        return status;
    }

    public String getStatusDescription() {
        // Unknown or other states fall to the default description.
        switch (status) {
        case STATUS_STARTING:
            return ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.88", new String[0]);
        case STATUS_RUNNING:
            return ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.89", new String[0]);
        case STATUS_STOPPING:
            return ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.90", new String[0]);
        default:
            return ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.OEMDriverInfo.str.5", new String[0]);
        }
    }

    public boolean canDeployResource(URI resourceUri) {
        // HTTP and TCP resources are checked by their protocol handlers. Every other scheme is
        // accepted.
        switch (resourceUri.getScheme()) {
            case "http" : return HttpProtocolHandler.canDeployResource(resourceUri);
            case "tcp"  : return TCPProtocolHandler.canDeployResource(resourceUri);
        }
        return true;
    }

    public Set<String> getGroupTags() throws RemoteException {
        // One tag per catalog service. The set drops duplicate tags, so ten services sharing one
        // tag give a single element.
        Set<String> tagNames = new HashSet<String>();

        Set<String> serviceNames = catalog.getServiceNames();

        for (String serviceName : serviceNames) {
            VSCatalogEntry catalogEntry = catalog.getEntry(serviceName);
            tagNames.add(catalogEntry.getGroupTagOverride());
        }

        return tagNames;
    }

    public Collection<VSRecordingTransportProtocol> getRecordingTransportProtocols() throws RemoteException {
        // Always exactly one protocol, HTTP_GATEWAY version "1.0".
        Collection<VSRecordingTransportProtocol> protos = new ArrayList<VSRecordingTransportProtocol>();
        protos.add(new VSRecordingTransportProtocol("HTTP_GATEWAY", "1.0"));
        return protos;
    }

    private class ActiveRecording{
        private final Future<String> recordingFuture;
        private final VSRecordingManager recordingManager;

        public ActiveRecording(Future<String> recordingFuture, VSRecordingManager recordingManager) {
            this.recordingFuture = recordingFuture;
            this.recordingManager = recordingManager;
        }

        public Future<String> getRecordingFuture() {
            return recordingFuture;
        }

        public VSRecordingManager getRecordingManager() {
            return recordingManager;
        }
    }

    /**
     * Pool of 40 threads shared by every recording session and by bundle import delegates.
     * shutdown and stopAllRecordings stop it.
     */
    final ExecutorService recordingExecutor = Executors.newFixedThreadPool(40);

    /**
     * Starts a recording session on the shared pool and returns only after the session signals its
     * start through a semaphore. If the session is already active, nothing happens.
     */
    public void startRecordingSession(String recordingId) throws IllegalArgumentException, IOException {
        if (log.isTraceEnabled()) {
            log.trace("startRecordingSession entered for " + recordingId);
        }
        if (recordingId == null) {
            throw new IllegalArgumentException("recording session id can not be null");
        }
        if (recordingCatalog.isRecordingActive(recordingId)) {
            return;
        }

        // It starts with zero permits, so the acquire below waits until someone releases one; the
        // only other holder is the recording manager it is handed to.
        final Semaphore recordingSemaphore = new Semaphore(0);

        // let's do this *after* we get past the above null pointer check
        if (VSE_RECORDER.isDebugEnabled()) {
            VSE_RECORDER.debug("startRecordingSession(): setting VSRecordingManager");
        }
        VSRecordingManager recordingMgr = recordingInjector.getInstance(VSRecordingManager.class);
        recordingMgr.setRecordingStartSemaphore(recordingSemaphore);
        if (VSE_RECORDER.isDebugEnabled()) {
            VSE_RECORDER.debug("startRecordingSession(): setting VSRecordingManager completed");
        }

        // The session's project is loaded from the "Project" folder inside the recording's folder,
        // and its TestExec is given to the manager.
        String projDir = recordingCatalog.getRecordingDirectory(recordingId) + "/Project";
        TestExec testExec = ProjectUtils.createTestExec(Project.loadProject(new File(projDir)));

        recordingMgr.initialize(recordingId, recordingCatalog, testExec, false);

        VSRecordingDetails details = ((VSRecordingSession)recordingMgr.getRecordingSession()).getRecordingDetails();

        // Validate and re-save the recording details.
        checkRecordingDetails(details);
        // The session's details are re-validated and saved before recording begins, so a port
        // suggestion or keystore update made there is stored.
        recordingCatalog.updateEntry(recordingId, details);

        if (VSE_RECORDER.isDebugEnabled()) {
            VSE_RECORDER.debug("startRecordingSession(): initialized Recording");
        }
        // The manager is submitted to the pool, and the manager together with its future is
        // registered as active, which stopRecordingSession later looks up.
        recordingCatalog.addActiveRecording(recordingMgr, recordingExecutor.submit(recordingMgr));
        try {
            recordingSemaphore.acquire();
        } catch (InterruptedException e) {
            // An interrupt is only printed, and the method returns without waiting further.
            e.printStackTrace();
        }

        if (VSE_RECORDER.isDebugEnabled()) {
            VSE_RECORDER.debug("startRecordingSession(): Recording completed");
        }

        // With trace on, the method logs the full, request and response data protocol lists.
        if (log.isTraceEnabled()) {

            List<DataProtocolConfig> dpcList = getRecordingDataProtocols();
            log.trace("All Data protocol list size = " + dpcList.size());
            for (DataProtocolConfig pc : dpcList) {
                log.trace("Data protocol, id= " + pc.getId() + ", Name=" + pc.getName() + " is request=" + pc.getIsRequest() + " is response=" + pc.getIsResponse());
            }

            dpcList = getRecordingRequestDataProtocols(false);
            log.trace("Req Data protocol list size = " + dpcList.size());
            for (DataProtocolConfig pc : dpcList) {
                log.trace("Data protocol, id= " + pc.getId() + ", Name=" + pc.getName() + " is request=" + pc.getIsRequest() + " is response=" + pc.getIsResponse());
            }

            dpcList = getRecordingResponseDataProtocols(false);
            log.trace("RSP Data protocol list size = " + dpcList.size());
            for (DataProtocolConfig pc : dpcList) {
                log.trace("Data protocol, id= " + pc.getId() + ", Name=" + pc.getName() + " is request=" + pc.getIsRequest() + " is response=" + pc.getIsResponse());
            }
        }


    }

    public List<DataProtocolConfig> getRecordingDataProtocols() {

        List<DataProtocolConfig> dpcList = new ArrayList<DataProtocolConfig>();

        // Lists every data protocol flagged "SCAP". The request and response flags copy "REQ" and
        // "RESP", and the config id is left null.
        ProtocolInfo[] dpis = ProtocolInfo.getDataProtocolInfos(false);
        for (ProtocolInfo pi : dpis) {
            if (pi.isSet("SCAP")) {
                DataProtocolConfig dpc = new DataProtocolConfig(null,
                        pi.getName(), pi.getClassName(), pi.isSet("REQ"),
                        pi.isSet("RESP"));
                dpcList.add(dpc);
            }
        }

        return dpcList;
    }

    public List<DataProtocolConfig> getRecordingRequestDataProtocols(boolean forEditor) {

        List<DataProtocolConfig> dpcList = new ArrayList<DataProtocolConfig>();

        ProtocolInfo[] dpis = ProtocolInfo.getDataProtocolInfos(false);
        for (ProtocolInfo pi : dpis) {
            // Request protocols are "SCAP" and "REQ" infos other than NullDataProtocolHandler.
            // When the list is for the editor, protocols not supported there are left out.
            if (!pi.getClassName().equals(NullDataProtocolHandler.class.getCanonicalName()) && pi.isSet("SCAP") && pi.isSet("REQ")) {
                if (forEditor && !VSProcessorFileProvider.isDPHSupportedOnEditor(pi.getClassName())) {
                    // data protocols that cannot be applied to scans during editing are not included
                    continue;
                }
                DataProtocolConfig dpc = new DataProtocolConfig(null,
                        pi.getName(), pi.getClassName(), pi.isSet("REQ"),
                        pi.isSet("RESP"));

                // Protocols that need no configuration are marked as already user-configured.
                if (!VSProcessorFileProvider.isDPHConfigurationRequired(pi.getClassName())) {
                    dpc.setUserConfigured(true);
                }
                dpcList.add(dpc);
            }
        }
        return dpcList;
    }

    public List<DataProtocolConfig> getRecordingResponseDataProtocols(boolean forEditor) {

        List<DataProtocolConfig> dpcList = new ArrayList<DataProtocolConfig>();

        ProtocolInfo[] dpis = ProtocolInfo.getDataProtocolInfos(false);
        for (ProtocolInfo pi : dpis) {
            // Same as the request list, but filtered on the "RESP" flag.
            if (!pi.getClassName().equals(NullDataProtocolHandler.class.getCanonicalName()) && pi.isSet("SCAP") && pi.isSet("RESP")) {
                if (forEditor && !VSProcessorFileProvider.isDPHSupportedOnEditor(pi.getClassName())) {
                    // data protocols that cannot be applied to scans during editing are not included
                    continue;
                }
                DataProtocolConfig dpc = new DataProtocolConfig(null,
                        pi.getName(), pi.getClassName(), pi.isSet("REQ"),
                        pi.isSet("RESP"));
                if (!VSProcessorFileProvider.isDPHConfigurationRequired(pi.getClassName())) {
                    dpc.setUserConfigured(true);
                }
                dpcList.add(dpc);
            }
        }
        return dpcList;
    }

    /**
     * Stops an active session. It sends the stop, waits briefly, cancels if needed, saves the
     * detected request data protocols and marks the entry stopped. An inactive session returns at
     * once.
     */
    public void stopRecordingSession(String recordingId)
            throws RemoteException, FileNotFoundException, IllegalArgumentException {
        if (!recordingCatalog.isRecordingActive(recordingId))
            return;

        // The manager and future are read before the session is removed from the active set, since
        // only the active set holds them.
        VSRecordingManager mgr = recordingCatalog.getRecordingManager(recordingId);
        Future<VSRecordingManagerResult> recordingFuture = recordingCatalog.getFuture(recordingId);

        VSRecordingCatalogEntry entry = recordingCatalog.getEntry(recordingId);
        // After this, isRecordingActive is false, so a second stop call returns at once while this
        // one is still waiting.
        recordingCatalog.removeActiveRecording(recordingId);

        // let's send "stop" notice
        mgr.stopControlledRecording();

        // It is possible that due to a transient issue, recorder might hang, post-stop actions
        // might be stuck waiting.
        VSRecordingManagerResult recordingResult = null;
        // The loop predecrements, so with 3 it runs at most two get attempts of 3 seconds each. A
        // timeout or interrupt retries, and any other exception records a message and stops
        // retrying.
        int retries = 3;
        String resultMessage = "";
        while (--retries > 0) {
            try {
                recordingResult = recordingFuture.get(3, TimeUnit.SECONDS);
                resultMessage = recordingResult.getMessage();
                break;
            } catch (InterruptedException | TimeoutException e) {
                resultMessage = "Attempt to stop the recording session was interrupted, id='" +
                        recordingId + "', Exception message: " + e.getMessage();
                log.warn(resultMessage, e);
            } catch (Exception e) {
                resultMessage = "Exception attempting to stop the recording session, id='" +
                        recordingId + "', Exception message: " + e.getMessage();
                log.error(resultMessage, e);
                break;
            }
        }
        // A future that is still not done is cancelled with interruption. The message says a
        // cancel was issued when no other message was recorded.
        if (!recordingFuture.isDone()) {
            //recording didn't actually stop within the timeout, let's cancel this future
            recordingFuture.cancel(true);
            //catch "no exception" case and set the message
            if ("".equals(resultMessage)) {
                resultMessage = "Stop recording cancel issued.";
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("Recording ended. isDone="
                              + recordingFuture.isDone() + ", state =" + recordingCatalog.getState(recordingId).getName());
        }

        // The detected request data protocols are turned into configs and saved on the details. A
        // save failure is only logged.
        List<DataProtocol> reqDpList = mgr.getRecordingSession().getTransportProtocol().getDataProtocols(true);

        VSRecordingDetails details = entry.getDetails();
        details.setDetectedDPH(DataProtocolConfigHandler.getDPHConfigList(reqDpList));
        
        try {
            recordingCatalog.updateEntry(recordingId, details);
        } catch (IOException ioe) {
            log.error("Save recordingdetails with detected dph's failed ", ioe);
        }

        // The state is set to stopped after the details are saved.
        entry.setState(VSRecordingCatalogEntry.State.STATE_STOP);

        if (reqDpList != null && log.isTraceEnabled()) {
            log.trace("Recording ended. req dph count=" + reqDpList.size());
            for (DataProtocol dp : reqDpList) {
                log.trace(" -- DPH=" + dp.getClass().getCanonicalName());
            }
            List<DataProtocolConfig> l = DataProtocolConfigHandler.getDPHConfigList(reqDpList);
            for (DataProtocolConfig dpc : l) {
                log.trace(" -- DPH config=" + dpc.getId() + " : " + dpc.getName());
            }
            log.trace("Recording ended. Result msg=" + resultMessage);
        }
    }

    public ModelArchive finishRecordingSession(String recordingId, boolean preserveImage) throws RecordingParameterException {
        // Delegates to the helper, which builds the archive from the session and may keep its
        // image depending on preserveImage.
        return new VirtualServiceHelper(recordingCatalog).finishRecordingAndGetMar(recordingId, preserveImage);
    }

    private List<Transaction> getInternalTransactionList(String recordingId, int startTxn, int txnCount, boolean applyDPH) throws IOException {
        // Pages through the recording catalog's transactions, with or without data protocols
        // applied.
        return recordingCatalog.getTransactionList(recordingId,startTxn, txnCount, applyDPH);
    }

    private List<Transaction> getInternalTransactionList(String recordingId, int startTxn, int txnCount, boolean applyDPH, Integer numRequestDPHToApply, Integer numResponseDPHToApply) throws IOException {
        // Like the other overload, but with request and response data protocol counts to apply.
        return recordingCatalog.getTransactionList(recordingId,startTxn, txnCount, applyDPH, numRequestDPHToApply, numResponseDPHToApply);
    }

    /**
     * Copies a stored transaction into transfer objects. The request keeps its metadata, body,
     * charset, operation, arguments, attributes and match tolerance code text, and every response
     * keeps its metadata, body, charset and think time.
     */
    private VSRecordedTransaction createVSTransaction(Transaction t) {
        Request request = t.getRequest();
        VSRecordedRequest vsRequest = new VSRecordedRequest(request.getMetaData(), request.isBinary(), request.getBodyAsByteArray(), request.getCharset(), request.getOperation(), request.getArguments(), request.getAttributes(), request.getMatchTolerance().getCodeText());

        List<VSRecordedResponse> vsResponses = new LinkedList<VSRecordedResponse>();
        for (Response response : t.getResponses()) {
            vsResponses.add(new VSRecordedResponse(response.getMetaData(), response.isBinary(), response.getBodyAsByteArray(), response.getCharset(), response.getThinkTimeSpec()));
        }

        return new VSRecordedTransaction(t.getId(), t.getCreationTime(), vsRequest, vsResponses);
    }

    /**
     * Returns null when the recording has no transaction library file or the id is not in it.
     */
    public VSRecordedTransaction getTransaction(String recordingId, Integer transactionId, boolean applyDPH) throws IOException {
        VSRecordingDetails recordingDetails = recordingCatalog.getEntry(recordingId).getDetails();
        Project project = recordingCatalog.getProject(recordingId);

        File txStore = recordingCatalog.getTransactionLibraryFile(recordingId);
        if (txStore == null) {
            return null;
        }
        Transaction txn = TransactionStore.getTransaction(txStore, transactionId, recordingDetails, applyDPH, project);
        if (txn == null) {
            return null;
        }

        return createVSTransaction(txn);
    }

    public VSRecordedTransaction getTransaction(String recordingId, Integer transactionId, Integer numRequestDPHToApply, Integer numResponseDPHToApply) throws IOException {

        VSRecordingDetails recordingDetails = recordingCatalog.getEntry(recordingId).getDetails();
        // Works on a copy, so applying fewer data protocols here does not change the stored
        // details.
        VSRecordingDetails recordingDetailsCopy = recordingDetails.copy();

        List<DataProtocolConfig> newAppliedDPH = new ArrayList<DataProtocolConfig>();
        // Takes the first N request and the first M response data protocols, capped at the list
        // sizes. With 3 request protocols and N = 5, all 3 are used, and N = 0 adds none.
        for (int i = 0; i < numRequestDPHToApply; i++) {
            if (i + 1 <= recordingDetailsCopy.getRequestDPH().size()) {
                newAppliedDPH.add(recordingDetailsCopy.getRequestDPH().get(i));
            }
        }

        for (int i = 0; i < numResponseDPHToApply; i++) {
            if (i + 1 <= recordingDetailsCopy.getResponseDPH().size()) {
                newAppliedDPH.add(recordingDetailsCopy.getResponseDPH().get(i));
            }
        }

        recordingDetailsCopy.setAppliedDPH(newAppliedDPH);

        Project project = recordingCatalog.getProject(recordingId);

        File txStore = recordingCatalog.getTransactionLibraryFile(recordingId);
        if (txStore == null) {
            return null;
        }
        // The applied flag is always true here, because the copy's applied list already limits
        // what runs.
        Transaction txn = TransactionStore.getTransaction(txStore, transactionId, recordingDetailsCopy, true, project);
        if (txn == null) {
            return null;
        }

        return createVSTransaction(txn);
    }

    @Override
    public List<VSRecordedTransaction> getTransactionList(String recordingId, Integer startTxn, Integer txnCount, boolean applyDPH) throws IOException {
        // Same paging as the internal list, converted to transfer objects in order.
        List<Transaction> transList = getInternalTransactionList(recordingId, startTxn, txnCount, applyDPH);

        List<VSRecordedTransaction> recordedTransactions = new LinkedList<VSRecordedTransaction>();
        for (Transaction t: transList) {
            recordedTransactions.add(createVSTransaction(t));
        }

        return recordedTransactions;
    }

    public List<VSRecordedTransaction> getTransactionList(String recordingId, Integer startTxn, Integer txnCount, boolean applyDPH,  Integer numRequestDPHToApply, Integer numResponseDPHToApply) throws IOException {

        // Pages with the given data protocol counts, converted in order.
        List<Transaction> transList = getInternalTransactionList(recordingId, startTxn, txnCount, applyDPH, numRequestDPHToApply, numResponseDPHToApply);

        List<VSRecordedTransaction> recordedTransactions = new LinkedList<VSRecordedTransaction>();
        for (Transaction t : transList) {
            VSRecordedTransaction tr = createVSTransaction(t);
            recordedTransactions.add(tr);
        }

        return recordedTransactions;
    }

    /**
     * Clears the stored transactions and the detected data protocols, saves the details, and
     * returns the full list read again without data protocols.
     */
    public List<VSRecordedTransaction> clearTransactionList(String recordingId) throws IOException {
        recordingCatalog.clearTransactionList(recordingId);

        VSRecordingCatalogEntry entry = recordingCatalog.getEntry(recordingId);

        VSRecordingDetails details = entry.getDetails();
        details.getDetectedDPH().clear();
        recordingCatalog.updateEntry(recordingId, details);

        return getTransactionList(recordingId, 0, Integer.MAX_VALUE, false);
    }

    public ServiceName getRegistry() throws RemoteException {
        // Returns null when the process has no registry.
        TestRegistry testRegistry = Environment.getTestRegistry();
        if(null != testRegistry) {
        	return testRegistry.getServiceName();
        }
        return null;
    }

    @Override
    public byte[] getDiagnosticZip() throws RemoteException {
        // Diagnostic downloads, thread dumps, heap dumps and GC each need monitor permission
        // before the inherited method runs.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.MONITOR_VSE_SERVER,
                name.getFullURL() + '@' + labName, null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_VSE_SERVER));
        }
        return super.getDiagnosticZip();
    }

    @Override
    public String dumpThreads(String tag) throws RemoteException {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.MONITOR_VSE_SERVER,
                name.getFullURL() + '@' + labName, null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_VSE_SERVER));
        }
        return super.dumpThreads(tag);
    }

    @Override
    public String dumpHeap(String tag) throws RemoteException {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.MONITOR_VSE_SERVER,
                name.getFullURL() + '@' + labName, null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_VSE_SERVER));
        }
        return super.dumpHeap(tag);
    }

    @Override
    public String gc() {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.MONITOR_VSE_SERVER,
                name.getFullURL() + '@' + labName, null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_VSE_SERVER));
        }
        return super.gc();
    }

    /**
     * Only TrackingSourceProvider is supported. Any other class, or a RemoteException while
     * creating the client, gives null.
     */
    public <T> T adaptTo(Class<T> clazz) {
        T result = null;
        if (clazz == TrackingSourceProvider.class) {
            try {
                result = (T) new TrackingSourceProviderClient(getServiceName());
            } catch (RemoteException e) {
                log.error("Error creating TrackingSourceProviderClient", e);
            }
        }
        return result;
    }

    @Override
    public String getLabName() {
        return labName;
    }

    public int getPort() throws RemoteException {
        return name.getPort();
    }

    /**
     * Collects ports that a suggested recording port must avoid: this environment's port, numeric
     * parts of service resource names, ports used by recordings, and the excluded ranges from
     * Rules.
     */
    private Set<Integer> getUsedPorts() {
        try {
            Set<Integer> usedPorts = new HashSet<Integer>();
            //adding our port
            usedPorts.add(getPort());
            //getting ports used by other services
            for (VirtualServiceImpl service : services.values()) {
                // Resource names are split on colons and each all-digit part counts as a port.
                // "localhost:8001:/orders" adds 8001.
                String[] resourceTokens = service.getResourceName().split(":");
                for (String token : resourceTokens) {
                    token = token.trim();
                    if (token.length() > 0 && StringUtils.isNumeric(token)) {
                        try {
                            // isNumeric accepts any run of digits, so a part such as "99999999999"
                            // passes it but fails to parse and is skipped.
                            usedPorts.add(Integer.parseInt(token));
                        } catch (NumberFormatException e) {
                            //ignore
                        }
                    }
                }
            }
            //getting ports used by active recordings
            for (VSRecordingDetails recording : getRecordingDetails()) {
                TransportProtocolConfig protocol = recording.getTransportProtocol();
                // Each recording whose transport reports local port usage adds all the ports it
                // uses.
                if (protocol != null && protocol instanceof LocalPortUsage) {
                    LocalPortUsage portProtocol = (LocalPortUsage) protocol;
                    usedPorts.addAll(portProtocol.getLocalPortsUsed());
                }
            }
            //adding ranges from rules
            usedPorts.addAll(Rules.getLowerExcludedRecordingPortRange());
            // Both the lower and the upper excluded ranges from Rules are added.
            usedPorts.addAll(Rules.getUpperExcludedRecordingPortRange());
            return usedPorts;

        } catch (IOException e) {
            // When reading the recordings fails, an empty set is returned, so even this
            // environment's own port is not excluded.
            log.error(e.getMessage(), e);
            return new HashSet<Integer>();
        }
    }

    private int getSuggestedPort() throws RemoteException {
        int port = -1;
        // Picks a random port outside the used set through NetworkUtil.
        port = NetworkUtil.getRandomPort(getUsedPorts());
        return port;
    }


    /**
     * The last listen port checked in checkRecordingDetails, shared by all recordings.
     * Availability is tested again only when the port differs from it.
     */
    private int prevPort = 0;
    public List<InetAddress> getInetAddresses() throws RemoteException, SocketException {
        // Returns the machine's addresses, with any whose canonical host name matches this
        // environment's host name, ignoring case, moved to the front.
        final String ourHostName = name.getOurHostName();

        List<InetAddress> addr = NetworkUtil.getAddressList();
        if (ourHostName != null && ourHostName.length() > 0) {
            // The comparator only moves matches forward. Collections.sort is stable, so the other
            // addresses keep their original order.
            Collections.sort(addr, new Comparator<InetAddress>() {
                @Override
                public int compare(InetAddress o1, InetAddress o2) {
                    if (ourHostName.equalsIgnoreCase(o1.getCanonicalHostName()))
                        return -1;
                    if (ourHostName.equalsIgnoreCase(o2.getCanonicalHostName()))
                        return 1;
                    return 0;
                }
            });

        }
        return addr;
    }

    public Collection<PeriodicMetricDTO> getPeriodicMetric(String vseName, String serviceName,
                                                           String apiMetricName, Date startDate, Date endDate ) throws RemoteException {
        // The metric name moves to the first argument of the metrics API call.
        return VSEMetricsApi.getPeriodicMetric(apiMetricName, vseName, serviceName, startDate, endDate);
    }

    public Collection<TransactionCountsDTO> getTransactionCounts(String vseName, String serviceName,
                                                                 String apiMetricName, Date startDate, Date endDate ) throws RemoteException {
        // Same argument order change as getPeriodicMetric.
        return VSEMetricsApi.getTransactionCounts(apiMetricName, vseName, serviceName, startDate, endDate);
    }

    public boolean isPerformanceVSE() throws RemoteException {
        return Environment.isPerformanceVSE();
    }

    @Override
    public void setPerformanceVSE(boolean performance) throws RemoteException {
        // Needs administration permission. Nothing is sent when the mode does not change.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(
                ITKOActivity.VSE_SERVER_ADMINISTRATION,
                name.getFullURL() + '@' + labName, null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.VSE_SERVER_ADMINISTRATION));
        }
        if (isPerformanceVSE() != performance) {
            Environment.setPerformanceVSE(performance);

            ComponentAttributeBean cab = new ComponentAttributeBean();
            cab.setAttributeKey(AttributeKeyEnum.VSE_PERFORMANCE.getName());
            // The attribute value is "1" in both directions. Switching on sets only a start time,
            // and switching off sets a start and an end time.
            cab.setStringValue("1");
            if (performance) {
                Date now = new Date();
                vsePerfStartTime = now.getTime();
                cab.setStartTime(DradisDateUtils.format(now));
            } else {
                // The end of a period starts at the recorded switch-on time, or at JVM start when
                // performance mode was on without being switched on here.
                long startTime = (vsePerfStartTime > 0) ? vsePerfStartTime : runtimeBean.getStartTime();
                cab.setStartTime(DradisDateUtils.format(new Date(startTime)));
                cab.setEndTime(DradisDateUtils.format(new Date()));
            }
            List<ComponentAttributeBean> cabeans = new ArrayList<ComponentAttributeBean>();
            cabeans.add(cab);
            // Sent through the current registry. If it cannot be sent, it waits in the cache.
            sendComponentAttributesToDradis(Environment.getTestRegistry(), cabeans);
        }
    }

    private List<VSRecordedTransaction> getAllTransactions(String recordingId) throws IOException {
            // Every transaction of a recording, range 0 to Integer.MAX_VALUE, with no data
            // protocols applied.
            return getTransactionList(recordingId, 0, Integer.MAX_VALUE, false);
        }

        public DataProtocolConfig getAppliedDataProtocol(String recordingId, String dpId) throws IOException, RemoteException {
            // Loads all transactions and validates the applied config with that id against them.
            return getAppliedDataProtocol(recordingId, dpId, getAllTransactions(recordingId));
        }

        private DataProtocolConfig getAppliedDataProtocol(String recordingId, String dpId, List<VSRecordedTransaction> allTransactions) throws IOException, RemoteException {
            // The lookup throws RemoteException when the recording, its details or the id is
            // missing. A config without a handler also gives a RemoteException.
            DataProtocolConfig config = lookupDataProtocolConfig(recordingId, dpId);
            DataProtocolConfigHandler handler = DataProtocolConfigHandlerLookup.lookupDataProtocolHandler(config);
            if (handler == null) {
                log.error("Error occurred while getting applied Data Protocol: Handler not found for data protocol id: " + dpId + "   with name: " + config.getName());
                throw new RemoteException("Handler not found for data protocol id: " + dpId + "   with name: " + config.getName());
            }

            // The handler validates the config against all transactions, which may update it
            // before it is returned.
            handler.validate(allTransactions, config);
            return config;
        }

        public DataProtocolConfig updateAppliedDataProtocol(String recordingId, String dpId, DataProtocolConfig updatedConfig) throws IOException, RemoteException {
            // Loads all transactions and lets the handler update the given config.
            return updateAppliedDataProtocol(recordingId, dpId, updatedConfig, getAllTransactions(recordingId));
        }

        private DataProtocolConfig updateAppliedDataProtocol(String recordingId, String dpId, DataProtocolConfig updatedConfig, List<VSRecordedTransaction> allTransactions) throws IOException, RemoteException {
            // The handler comes from the updated config, not from the stored one. dpId appears
            // only in the error messages.
            DataProtocolConfigHandler handler = DataProtocolConfigHandlerLookup.lookupDataProtocolHandler(updatedConfig);
            if (handler == null) {
                log.error("Error occurred while updating applied Data Protocol: Handler not found for data protocol id: " + dpId + "   with name: " + updatedConfig.getName());
                throw new RemoteException("Handler not found for data protocol id: " + dpId + "   with name: " + updatedConfig.getName());
            }

            handler.update(allTransactions, updatedConfig);
            return updatedConfig;
        }

        /**
         * Finds an applied data protocol by exact, case-sensitive id. Missing recordings, details
         * or ids each give a logged RemoteException.
         */
        public DataProtocolConfig lookupDataProtocolConfig(String recordingId, String dpId) throws RemoteException {

            VSRecordingCatalogEntry entry = recordingCatalog.getEntry(recordingId);
            if (entry == null) {
            	log.error("Error occurred while looking up a Data Protocol: Recording session not found for id: " + recordingId);
                throw new RemoteException("Recording session not found for id: " + recordingId);
            }

            VSRecordingDetails details = entry.getDetails();
            if (details == null) {
            	log.error("Error occurred while looking up a Data Protocol: Recording details not found for recording session with id: " + recordingId);
                throw new RemoteException("Recording details not found for recording session with id: " + recordingId);
            }

            for (DataProtocolConfig config : details.getAppliedDPH()) {
                if (config.getId() != null && config.getId().equals(dpId)) {
                    return config;
                }
            }

            log.error("Error occurred while looking up a Data Protocol: Data Protocol not found with id: " + dpId + " in recording session with id: " + recordingId);
            throw new RemoteException("Data Protocol not found with id: " + dpId + " in recording session with id: " + recordingId);
        }

        public List<VSRecordedTransaction> getODPTransactionList(String recordingId, Integer startTxn, Integer txnCount) throws IOException{
        		// Pages through the recording catalog's ODP transactions and converts them in
        		// order.
        		List<Transaction> transList = recordingCatalog.getODPTransactionList(recordingId, startTxn, txnCount);
        		
        		List<VSRecordedTransaction> odpTransactions = new LinkedList<VSRecordedTransaction>();
                for (Transaction t: transList) {
                	odpTransactions.add(createVSTransaction(t));
                }

                return odpTransactions;
         }

        public List<VSRecordedTransaction> getODPClusterList(String sessionId, Integer numClusters) throws IOException{
        	// Converts the catalog's clusters for the session, one transfer object per cluster
        	// transaction.
        	List<Transaction> transList = recordingCatalog.getODPClusterList(sessionId, numClusters);
            List<VSRecordedTransaction> recordedTransactions = new LinkedList<VSRecordedTransaction>();
            for(Transaction t: transList){
            	recordedTransactions.add(createVSTransaction(t));
            }
            return recordedTransactions;
        }

        public List<VSRecordedTransaction> getODPClusterTransactionList(String sessionId, String clusterId, Integer offset, Integer limit) throws IOException{
        	// Converts the transactions of one cluster in the order the catalog returns them.
        	List<Transaction> transList = recordingCatalog.getODPClusterTransactionList(sessionId, clusterId);
            List<VSRecordedTransaction> recordedTransactions = new LinkedList<VSRecordedTransaction>();
            for(Transaction t: transList){
            	recordedTransactions.add(createVSTransaction(t));
            }
            return recordedTransactions;
        }
        
        
        /**
         * Reads one ODP transaction by id through OpaqueTransactionsHelper, and returns null when
         * there is no library file or no such transaction.
         */
        public VSRecordedTransaction getODPTransaction(String sessionId, String transactionId) throws IOException {
            VSRecordingDetails recordingDetails = recordingCatalog.getEntry(sessionId).getDetails();
            
            File txStore = recordingCatalog.getTransactionLibraryFile(sessionId);
            if (txStore == null) {
                return null;
            }
            Transaction txn = OpaqueTransactionsHelper.getODPTransaction(txStore, transactionId, recordingDetails);
            
            if (txn == null) {
                return null;
            }

            return createVSTransaction(txn);
        }

        public SerializableJSONObject getServerStatus() throws RemoteException {
			// Adds the performance mode flag to the inherited server status for type "VSE".
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("PerformanceMode", Environment.isPerformanceVSE());
            SerializableJSONObject resp = getServerStatus("VSE", info);
			return resp;
		}

	public VSRecordingImportResult addBundleTransactionsToRecordingSession(
			String recordingId, final String bundleId)
			throws IllegalArgumentException, RemoteException,
			FileNotFoundException {

	    // A new delegate is made per call, sharing the recording catalog, the recording pool, the
	    // bundle creator and this environment.
	    BundleTransactionsImporterDelegate delegate = new BundleTransactionsImporterDelegate(recordingCatalog, recordingExecutor, vsBundleCreator, this);
		VSRecordingImportResult importResult = delegate.addBundleTransactionsToRecordingSession(recordingId, bundleId);
		return importResult;
	}

    /**
     * Appends the bundle id to the session's list, creating the list when missing. Duplicates are
     * kept, and the recording file is saved at once.
     */
    public void addBundleToRecordingSession(String recordingId, final String bundleId) throws RemoteException {
        VSRecordingCatalogEntry entry = recordingCatalog.getEntry(recordingId);
        List<String> bundleIds = entry.getDetails().getBundleIds();
        if (bundleIds == null) {
            bundleIds = new ArrayList<>();
        }
        bundleIds.add(bundleId);
        entry.getDetails().setBundleIds(bundleIds);
        entry.saveRecordingFile();
    }
}
