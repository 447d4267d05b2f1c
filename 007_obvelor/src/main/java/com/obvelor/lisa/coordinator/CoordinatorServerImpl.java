package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.EventLogBeanEx;
import com.obvelor.lisa.dradis.client.EventTypeEnum;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.client.MetricTypeEnum;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.SuiteCoordinatorClient;
import com.obvelor.lisa.net.TestCoordinatorClient;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.stats.jmx.JavaProcessMonitor;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FlagArgument;
import com.obvelor.util.Monitor;
import com.obvelor.util.MonitorInfo;
import com.obvelor.util.MonitorManager;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents the LISA Coordinator Server.  The CS is a remote component that
 * can be installed on a host and wait for incoming orders from test clients.
 * The Coordinator Server exposes a remote interface to facilitate communication
 * with a target host(maintained by the CoordinatorServerClient). An instance of
 * the Coordinator Server is intended to be installed and running on every host
 * you want to use to run jobs on.
 */
public class CoordinatorServerImpl extends LisaServerObjectImpl implements CoordinatorServer, PulseCallback, LisaServerObject, MonitorManager {
    private static Log cat = LogFactory.getLog(CoordinatorServerImpl.class.getName());

    private RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();

    private static String DRADIS_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS z";
    private static final int NAME_WIDTH = 40;
    private static int count = 0;
    private Hashtable<String, Coordinator> coordinators = new Hashtable<String, Coordinator>(16);
    private static final long MONITOR_PULSE_MS = 5 * 1000;// 5 seconds
    @NonNls
    private static final String COORDINATOR_MAX_USER_LIFETIME_SECONDS = "coordinator.max.user.lifetime.seconds";
    private static final int DEFAULT_COORDINATOR_MAX_USER_LIFETIME_SECONDS = 20 * 60;// 20 minutes

    private ServiceName name = new ServiceName(DEF_CS_TARGET);
    private TestEventMgr tem;// for local
    private boolean ignoreShutdown = false;
    private int testCapacity = 128;// maybe we can figure this out on our own but that's a lot
    // of effort from the caller who is always likely to know this
    // already

    private JavaProcessMonitor stats = new JavaProcessMonitor();
    private Monitor monitor = new Monitor(this, 16);

    private String labName = "Default";
    private PulseCallback pulseCallbackForMetrics;

    /**
     * Command line tool options.
     */
    @NonNls private static final String APP_NAME_COORDINATOR = "Coordinator Server";
    @NonNls private static final CmdLineArgument NAME;
    @NonNls private static final CmdLineArgument LAB_NAME;
    @NonNls private static final CmdLineArgument FORCE;
    private static final CmdLineArgument REGISTRY;
    @NonNls private static final CmdLineArgument CAPACITY;
    private static final CmdLineArgumentSet CMD_LINE_ARGS;
    static {
        NAME = new StringArgument('n', "name", "name", ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.0"));
        LAB_NAME = new StringArgument('l', "labName", "lab-name", ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.3"));
        FORCE = new FlagArgument('f', "force", ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.5"));
        REGISTRY = new RegistryArgument();
        CAPACITY = new StringArgument('c', "capacity", "max-num-tests", ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.8"));
        CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[] {
                new CmdLineArgument.Help(), NAME, LAB_NAME, FORCE, REGISTRY, CAPACITY
        });
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("coordS.usage."));
    }

    /**
     * Ctor.
     *
     * @param name ServiceName describing the Coordinator.
     * @throws RemoteException When there is an underlying network error
     */
    public CoordinatorServerImpl(ServiceName name) throws RemoteException {
        super();

        this.name = name;

        // Set the coordinator name system property for the controller to use
        System.setProperty("lisa.coordName", name.toString());
        System.setProperty("coordinator.name", name.toString());

        tem = new TestEventMgr("coordSvrImpl");// tracks test events locally
        // Event type 0 announces this server's URL. Type 2 is used when a coordinator is added, 3
        // when one is removed, and 1 in finalizer.
        tem.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_COORDSERVERCREATED, name.getFullURL(), null, null, null));

        // The user cache lifetime is configured in seconds and passed in milliseconds. The default
        // of 1200 seconds becomes 1,200,000 ms.
        int userCacheMaxLifetime = StrUtil.safeIntValue(Environment.getProperty(COORDINATOR_MAX_USER_LIFETIME_SECONDS),
                DEFAULT_COORDINATOR_MAX_USER_LIFETIME_SECONDS);
        cat.info("user cache initialized with timeout seconds " + userCacheMaxLifetime);
        LisaSecurityManager.initializeUserCache(userCacheMaxLifetime * 1000);

        // The status pulse interval defaults to 30 and can be set with
        // lisa.coordinator.pulseInterval.
        Pulse.addObject(this, StrUtil.safeIntValue(Environment.getProperty("lisa.coordinator.pulseInterval"), 30));

        // setup the data flow through to the dradis pulse thread.
        setupPulseForMetrics();

        StatKeeper.initPerfmon();

        // enable JMX for remote troubleshooting
        MBeanSupport.enableJMX(name.getFullURL());

        // share me with the world
        register();
    }

    public String getLabName() {
        return labName;
    }

    /**
     * Toggle the flag to ignore shutdown requests.
     *
     * @param ignore just what it says
     */
    public void setIgnoreShutdownRequests(boolean ignore) {
        ignoreShutdown = ignore;
    }

    /**
     * What it says.
     *
     * @return said state
     */
    public boolean isIgnoreShutdownOn() {
        return ignoreShutdown;
    }

    /**
     * Get the name of this coordinator server.
     *
     * @return Name of this object.
     */
    public String getName() {
        return name.getFullURL();
    }

    /**
     * Get the name of this CoordinatorServer.
     *
     * @return LisaName object for this object.
     * @throws RemoteException Bad communication with registry
     */
    public ServiceName getServiceName() throws RemoteException {
       // the service name that this host is known to be off is discovered at runtime
        // on behalf of the server.  It might be on an INADDR_ANY address so I can't just get what I was
        // told; I need to get my actual machine name to my client
        name.setHost(com.obvelor.lisa.net.NetConstants.getOurHostName());
        return name;
    }

    /**
     * Get a CoordinatorServerClient to remotely talk to this CoordinatorServer.
     *
     * @return CoordinatorServerClient for this object
     * @throws RemoteException Bad communication with registry
     */
    public CoordinatorServerClient getClient() throws RemoteException {
        return new CoordinatorServerClient(getServiceName());
    }

    private String getFullyQualifiedName() {
        return "" + name.getFullURL() + "@" + getLabName() + "";
    }

    /**
     * Method to return the start time of the running CoordinatorServerImple instance Used for Metrics Data
     *
     * @return start time of the CoordinatorServerImpl instance
     * @throws RemoteException throws RemoteException if there is a error retrieving the value
     */
    public long getStartTime() throws RemoteException {
        // Returns 0 when no runtime bean is available.
        long starttime = 0L;
        if (mx != null) {
            starttime = mx.getStartTime();
        }

        return starttime;
    }

    /**
     * Method to return the Version of the Lisa Engine/Coordinator
     *
     * @return version of the Lisa Coordinator
     * @throws RemoteException throws RemoteException if there is a error retrieving the value
     */
    public String getLisaVersion() throws RemoteException {
        return Environment.getVersionString();
    }

    /**
     * Method to return the OS name of the underlying Operating System
     *
     * @return name of the underlying Operating System
     * @throws RemoteException throws RemoteException if there is a error retrieving the value
     */
    public String getOsName() throws RemoteException {
        return OSUtils.getOperatingSystemName();
    }

    /**
     * Method to return the Version of underlying JVM Used for the Metrics Data
     *
     * @return Version of underlying JVM
     * @throws RemoteException throws RemoteException if there is a error retrieving the value
     */
    public String getJavaVersion() throws RemoteException {
        return System.getProperty("java.version");
    }
    /**
     * Get the address that indicates where this CoordinatorServer lives.
     *
     * @return String representation of the address of this object.
     */
    public String getHostAddress() {
        return com.obvelor.lisa.net.NetConstants.getOurHostName();
    }

    /**
     * Used to determine how many tests can potentially be run on this CoordinatorServer.
     *
     * @return Remaining number of tests that can compute on this host at a time.
     */
    public int getAvailableCapacity() {
        // Capacity has three sources. With no coordinators, the monitor's maximum workload is used
        // if it is positive, otherwise the static testCapacity (default 128, or -c on the command
        // line).
        int cses = coordinators.size();
        if (cses == 0) {
            int max = stats.getMaxWorkloadSupported();
            return max > 0 ? max : (testCapacity);
        }

        // this is dynamic and a count is static but refreshed periodically
        int avail = stats.calcAvailableWorkload(cses);
        if (avail < 0) {
            cat.info("Could not dynamically calc coordinator capacity due to monitoring issue.");
            // The static fallback subtracts the running coordinators and clamps at zero. For
            // example, 128 - 3 gives 125, and 128 - 130 gives 0.
            return Math.max(0, testCapacity - cses);// fall back to static mechanism via truncation
        }

        return avail;
    }

    /**
     * Applications with direct access to the server can use this to discover all active coordinators
     * and talk to them, performing runtime actions.
     *
     * @return a Hashtable that has the name of each Coordinator mapped to its implementation.
     */
    public Hashtable<String, Coordinator> getCoordinators() {
        // NOTE: local to server only
        return coordinators;
    }

    /**
     * Adds this listener to the internal test event system.
     * @param tel The listener during local activities.
     * @param filter A list of event types.
     */
    public void addTestEventListener(TestEventListener tel, int[] filter) {
        // NOTE: local to server only
        tem.addListener(tel, filter);
    }

    /**
     * Removes this listener from the internal test event system.
     *
     * @param tel Listener to remove.
     */
    public void removeTestEventListener(TestEventListener tel) {
        // NOTE: local to server only
        tem.removeListener(tel);
    }

    /**
     * Adds a coordinator that will only be properly constructed by the server itself, and will thus
     * be able to monitor the construction of the Coordinator/Suite itself.
     *
     * @see com.obvelor.lisa.testing.StagedSuite
     * @see com.obvelor.lisa.coordinator.CoordinatorImpl
     * @param coordName the name of the Coordinator that is running or will start
     * @param c the constructed object implementation to add
     */
    private void addCoordinator(String coordName, Coordinator c) {
        // A duplicate name is ignored. The existing entry stays, and the new one is neither
        // monitored nor announced.
        if (coordinators.get(coordName) != null) {
            return;
        }
        coordinators.put(coordName, c);
        // Every tracked coordinator is watched by the monitor. monitorEvent relies on this to drop
        // coordinators that fail.
        monitor.monitorObject(c, MONITOR_PULSE_MS);
        tem.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_NEWCOORDINATOR, coordName, null, null, null));
    }

    /**
     * Removes a coordinator when it is finished.
     *
     * @param coordName the name of the coordinator to remove
     */
    public void removeCoordinator(String coordName) {
        try {
            cat.info(ModuleLegacy.resources.get("coordS.removeMsg") + " " + coordName);
            // The entry is removed from the table first, so a repeated or concurrent removal for
            // the same name finds null and returns early.
            Coordinator c = coordinators.remove(coordName);
            if (c == null) {
                cat.debug("We got asked to remove " + coordName + " but it's not there??");
                return;
            }
            monitor.unMonitorObject(c);
            // The unique id is read before destroy(), because it is still needed for the event and
            // for cloud lab cleanup afterwards.
            String stgUnique = c.getUniqueId();
            c.destroy();

            //push the event for others to hear
            tem.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_REMOVECOORDINATOR, coordName, stgUnique, null, null));

            // if there is an automated cloudon running with a uniqueID same as this,
            // we need to bring those down, if that has already not happen
            TestRegistry testRegistry = Environment.getTestRegistry();
            if (testRegistry.isCloudEnabled()) {
                testRegistry.bringDownCloudLabs(getLabName(), stgUnique);
            }

        } catch (Exception ex) {
            cat.debug(ex);
        }
    }

    /**
     * Start a new remote TestCoordinator and return it to our caller.
     *
     * @return a TestCoordinator representing the running coordinator
     * @throws TestDefException Something's wrong with the testdef
     */
    public TestCoordinator startTestCoordinator() throws TestDefException {
        Coordinator c = startCoordinatorCommon(true);
        try {
            return new TestCoordinatorClient(getServiceName(), c.getUniqueId(), c.getLocator());
        } catch (Exception ex) {
            throw new TestDefException(ModuleLegacy.resources.get("coordS.badStartTC"), ex);
        }
    }

    /**
     * Start a new remote SuiteCoordinator and return it to our caller.
     *
     * @return a SuiteCoordinator representing the running coordinator
     * @throws TestDefException Something's wrong with the testdef
     */
    public SuiteCoordinator startSuiteCoordinator() throws TestDefException {
        Coordinator c = startCoordinatorCommon(false);
        try {
            return new SuiteCoordinatorClient(getServiceName(), c.getUniqueId());
        } catch (Exception ex) {
            throw new TestDefException(ModuleLegacy.resources.get("coordS.badStartSC"), ex);
        }
    }

    /**
     * A true argument builds a test coordinator and false builds a staged suite. In both cases the
     * table stores a client wrapper built from the new coordinator's unique id, while the caller
     * receives the local object.
     */
    private Coordinator startCoordinatorCommon(boolean one) throws TestDefException {
        try {
            // get a unique name for our user since they are all stored in one hashtable
            String coordName;
            synchronized (CoordinatorServerImpl.class) {
                count++;
                coordName = name.getName() + count;
            }

            Coordinator c;
            if (one) {
                c = new CoordinatorImpl(new CoordinatorServerClient(getServiceName()), coordName);
                ((CoordinatorImpl) c).setLocator(CoordinatorLocator.createCSLocator(getFullyQualifiedName(), c.getUniqueId()).toString());
                addCoordinator(coordName, new TestCoordinatorClient(getServiceName(), c.getUniqueId(), c.getLocator()));
            } else {
                c = new StagedSuite(getClient(), coordName);
                addCoordinator(coordName, new SuiteCoordinatorClient(getServiceName(), c.getUniqueId()));
            }

            return c;
        } catch (Exception ex) {
            throw new TestDefException(ModuleLegacy.resources.get("coordS.badStartEx"), ex);
        }
    }

    /**
     * Get the history database connect info.
     *
     * @return a String array with the db connect info
     */
    public String[] getHistoryDBConnectInfo() {
        return ConnectionPoolManager.getInstance().getDbConnectInfo("reporting");
    }

    /**
     * This is the regular pull of operational status. Do not execute any long-running processes.
     */
    public void pulse() {
        // The order is cleanup, then status logging, then the registry check. Registry failures
        // are logged and swallowed so the pulse keeps running while the registry is offline.
        removeOldCoordinators();
        statusOutput();
        try {
            confirmOurConnection();
        } catch (RemoteException re) {
            cat.warn("Caught RemoteException in pulse(), swallowing it. Registry may be temporarily offline", re);
        } catch (Exception e) {
            cat.warn("Caught Exception in pulse(), swallowing it. Registry may be temporarily offline", e);
        }

    }

    private void setupPulseForMetrics() {
        // init for dradis metrics - send at the end of each 15, 30 or 60 minute interval.

        // default is 60 minutes
        int sendint = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
        // Only 15, 30 and 60 minutes are accepted. Any other configured value, including an
        // unparsable one, becomes 60, so the modulo test in the pulse always divides an hour
        // evenly.
        if (sendint != 15 && sendint != 30) {
            sendint = 60;
        }

        final int sendInterval = sendint;

        // This is a separate callback from this server's own pulse, so the metrics timing runs
        // independently of the status and cleanup work in pulse().
        pulseCallbackForMetrics = new PulseCallback() {
            public void pulse() {
                cat.debug("Metrics Pulse");

                Calendar now = Calendar.getInstance();
                int calMinute = now.get(Calendar.MINUTE);
                int calSecond = now.get(Calendar.SECOND);

                // The metrics pulse fires only in the last minute of each interval: (minute + 1)
                // divisible by sendInterval. With 15 that is minutes 14, 29, 44 and 59; with 60 it
                // is only minute 59.
                if ((calMinute + 1) % sendInterval == 0) {
                    try {
                        // Sleep until two seconds past the interval boundary. At 14:20 this sleeps
                        // (60 - 20 + 2) = 42 seconds and wakes at 15:02.
                        Thread.sleep(((60 - calSecond + 2) * 1000));
                    } catch (InterruptedException e) {
                    }

                    TestRegistry tr = Environment.getTestRegistry();
                    Calendar time = Calendar.getInstance();
                    // Step back four seconds from the wake-up time so the event time falls just
                    // before the boundary and is stamped in the interval that just ended. Waking
                    // at 15:02 gives 14:58.
                    time.add(Calendar.SECOND, -4);
                    SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
                    String eventTime = sdf.format(time.getTime());

                    // The relationship event is sent before the metrics, and both use the same
                    // event time.
                    sendRelationshipEventToDradis(tr, eventTime);

                    sendMetricsToDradis(tr, eventTime, sendInterval);
                }
            }
        };

        // This callback is registered with 60, separate from the configurable status pulse
        // interval.
        Pulse.addObject(pulseCallbackForMetrics, 60);
    }

    /**
     * Sends a relationship event for this coordinator to the registry, or caches it on disk if that fails.
     */
    private void sendRelationshipEventToDradis(TestRegistry tr, String eventTime) {
        ComponentEventsBean ceb = new ComponentEventsBean();

        ceb.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());
        ceb.setComponentUrl(name.getFullURL());
        ceb.setComponentName(name.getName());
        ceb.setLabName(getLabName());

        if (tr != null) {
            try {
                ceb.setRegistryUrl(tr.getServiceName().getFullURL());
            } catch (RemoteException re) {
                // returning local coordinator registry URL.
                ceb.setRegistryUrl(com.obvelor.lisa.net.NetConstants.getRegistryUrl());
            }
        } else {
            ceb.setRegistryUrl(com.obvelor.lisa.net.NetConstants.getRegistryUrl());
        }

        try {
            ceb.setLisaVersion(getLisaVersion());
            ceb.setOsName(getOsName());
            ceb.setJavaVersion(getJavaVersion());          
        } catch (RemoteException re) {
          cat.error(re.getMessage(), re);
        }
        List<EventLogBeanEx> elbeans = new ArrayList<EventLogBeanEx>();
        EventLogBeanEx elb = new EventLogBeanEx();
        elb.setEventTime(eventTime);
        elb.setEventType("" + EventTypeEnum.RELATIONSHIP.getDatabaseValue());
        elb.setRegistryUrl(ceb.getRegistryUrl());
        elb.setLabName(getLabName());
        elb.setComponentUrl(ceb.getComponentUrl());
        elbeans.add(elb);
        ceb.setEvents(elbeans);
        List<ComponentEventsBean> cebeans = new ArrayList<ComponentEventsBean>();
        cebeans.add(ceb);

        boolean sent = false;
        if (tr != null) {
            try {
                tr.sendRelationshipEventsToDradis(cebeans);
                sent = true;
            } catch (Exception ex) {
                cat.error("error sending relationship event to dradis: " + ex.getMessage(), ex);
            }
        }
        if (!sent) {
            // This is reached when there is no registry or the send threw. The event is serialized
            // to the temp-dir cache instead of being dropped. A failed mkdir is only logged, and
            // the write below then fails and is logged too.
            File dradiscache = new File(Environment.getTempDir(), "dradis.cache");

            if (!dradiscache.exists()) {
              if(!dradiscache.mkdir()) {
                cat.error("Failed to create directory: " + dradiscache);
              }
            }

            // The file name is built from the event time with spaces, colons and commas replaced
            // by underscores, so the time text is safe to use as a name. Two events with the same
            // millisecond stamp would share a file.
            String serfilepath = dradiscache.getPath() + "/"
                    + eventTime.replace(" ", "_").replace(":", "_").replace(",", "_") + ".ser";
            try {
                try (FileOutputStream fout = new FileOutputStream(serfilepath); ObjectOutputStream oos = new ObjectOutputStream(fout)) {
                    oos.writeObject(ceb);
                }
            } catch (FileNotFoundException ex) {
                cat.error(ex.getMessage(), ex);
            } catch (IOException ex) {
                cat.error(ex.getMessage(), ex);
            }

        }        
    }

    private void sendMetricsToDradis(TestRegistry tr, String eventTime, int sendInterval) {
        Map<String, Number> metrics = getMetrics(sendInterval, true);

        ComponentMetricsBean cmb = new ComponentMetricsBean();

        cmb.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());

        if (tr != null) {
            try {
                cmb.setRegistryUrl(tr.getServiceName().getFullURL());
            } catch (RemoteException re) {
                // returning local registry URL.
                cmb.setRegistryUrl(com.obvelor.lisa.net.NetConstants.getRegistryUrl());
            }
        } else {
            // returning local registry URL.
            cmb.setRegistryUrl(com.obvelor.lisa.net.NetConstants.getRegistryUrl());
        }

        cmb.setComponentUrl(name.getFullURL());
        cmb.setComponentName(name.getName());
        cmb.setLabName(getLabName());

        SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);

        String startTime = sdf.format(mx.getStartTime());
        cmb.setLastStartTime(startTime);

        List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();

        Set<Map.Entry<String, Number>> entrys = metrics.entrySet();
        for (Map.Entry<String, Number> m : entrys) {
            MetricBeanEx mb = new MetricBeanEx();
            mb.setRegistryUrl(cmb.getRegistryUrl());
            mb.setComponentUrl(name.getFullURL());
            mb.setLabName(cmb.getLabName());
            mb.setMetricClass(m.getKey());
            mb.setMetricTime(eventTime);
            mb.setMetricValue(m.getValue().toString());
            mb.setMetricType("" + getMetricType(m.getKey()).getDatabaseValue());

            mbeans.add(mb);
        }

        // When getMetrics returns nothing, no metrics list is set at all, so the bean is sent
        // without an empty list.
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
                cat.error("error sending metrics to dradis: " + ex.getMessage(), ex);
            }
        }
        if (!sent) {
            File dradiscache = new File(Environment.getTempDir(), "dradis.cache");
            if(!dradiscache.exists() && !dradiscache.mkdir()) {
              cat.error("Failed to create directory: " + dradiscache);
            }
            String serfilepath = dradiscache.getPath() + "/"
                    + eventTime.replace(" ", "_").replace(":", "_").replace(",", "_") + "_M.ser";
            try {
                try (FileOutputStream fout = new FileOutputStream(serfilepath); ObjectOutputStream oos = new ObjectOutputStream(fout)) {
                    oos.writeObject(cmb);
                }
            } catch (FileNotFoundException ex) {
                cat.error(ex.getMessage(), ex);
            } catch (IOException ex) {
                cat.error(ex.getMessage(), ex);
            }

        }
    }

    /**
     * Cleans up coordinators that haven't been used for a while but the CS didn't get the memo (he's gotten lazy).
     */
    private void removeOldCoordinators() {
        // The loop iterates over a copy because removeCoordinator, called from the catch below,
        // modifies the live table during iteration.
        Hashtable<String, Coordinator> copyOfCoordinators = new Hashtable<String, Coordinator>(16);// for safety
        copyOfCoordinators.putAll(coordinators);

        // A completed coordinator is kept for this long (default one minute) after its end so its
        // results can still be collected.
        long idleTimeMillis = StrUtil.safeLongValue(Environment.getProperty("lisa.coordinator.idle.ms"), (long) (1000 * 60)); // 1 min default
            // We want to find any instances in here that have been idle for some time and clean them up before leaving them around.

        for (Map.Entry<String, Coordinator> entry : copyOfCoordinators.entrySet()) {
            String cname = entry.getKey();
            Coordinator c = entry.getValue();

            try {
                // Only status 3 is aged out. The end time is estimated as start time plus actual
                // test time.
                if (c.getStatus() == Coordinator.STATUS_ENDED) {
                    // completed are destroyed only after the idle time has passed, which leaves time to pick up the object
                    long endTime = c.getActualTestTime() + c.getStartTime();
                    if (System.currentTimeMillis() - endTime > idleTimeMillis) {
                        cat.info("Removing idle coordinator " + cname);
                        removeCoordinator(cname);
                    }
                }
            } catch (RemoteException re) {
                // this is the only thing that could prevent us from checking the status
                cat.info("Removing bad coordinator " + cname);
                removeCoordinator(cname);
            }
        }
    }

    /**
     * Stop the Coordinator service, unless shutdown requests are ignored, in which case the service is reset.
     */
    public void serviceStop() {

        // Stop is permission-checked first. With ignoreShutdown set, it falls through to reset,
        // which has its own separate permission check.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STOP_COORDINATOR));
        }

        if (ignoreShutdown) {
            cat.info(ModuleLegacy.resources.get("coordS.noShutdownDoReset"));
            serviceReset();
            return;
        }

        TestRegistryImpl.sharedServiceStop();
    }

    private void shutdown() {

        cat.info(ModuleLegacy.resources.get("coordS.serviceStopCalled"));

        TestRegistry testRegistry = Environment.getTestRegistry();

        Calendar now = Calendar.getInstance();

        //default is 60 minutes
        int sendInterval = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
        // This applies the same 15/30/60 rule as the metrics pulse so both paths agree on interval
        // boundaries.
        if (sendInterval != 15 && sendInterval != 30) {
            sendInterval = 60;
        }

        // Only the minutes elapsed in the current interval are reported at shutdown. With a 30
        // minute interval at minute 47, this passes 17.
        Map<String, Number> metrics = getMetrics(now.get(Calendar.MINUTE) % sendInterval, true);

        ComponentMetricsBean cmb = new ComponentMetricsBean();

        cmb.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());

        if (testRegistry != null) {
            try {
                cmb.setRegistryUrl(testRegistry.getServiceName().getFullURL());
            } catch (RemoteException re) {
                // returning local registry URL.
                cmb.setRegistryUrl(com.obvelor.lisa.net.NetConstants.getRegistryUrl());
            }
        } else {
            // returning local registry URL.
            cmb.setRegistryUrl(com.obvelor.lisa.net.NetConstants.getRegistryUrl());
        }

        cmb.setComponentUrl(name.getFullURL());
        cmb.setComponentName(name.getName());
        cmb.setLabName(getLabName());

        SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);

        String startTime = sdf.format(mx.getStartTime());
        cmb.setLastStartTime(startTime);

        // The shutdown event is stamped with the current time. It is not shifted back like the
        // periodic metrics.
        String eventTime = sdf.format(now.getTime());

        List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();

        Set<Map.Entry<String, Number>> entrys = metrics.entrySet();
        for (Map.Entry<String, Number> m : entrys) {
            MetricBeanEx mb = new MetricBeanEx();
            mb.setRegistryUrl(cmb.getRegistryUrl());
            mb.setComponentUrl(name.getFullURL());
            mb.setLabName(cmb.getLabName());
            mb.setMetricClass(m.getKey());
            mb.setMetricTime(eventTime);
            mb.setMetricValue(m.getValue().toString());
            mb.setMetricType("" + getMetricType(m.getKey()).getDatabaseValue());

            mbeans.add(mb);
        }

        if (mbeans.size() > 0) {
            cmb.setMetrics(mbeans);
        }

        boolean sent = false;
        if (testRegistry != null) {
            try {
                // Removing this server from the registry carries the final metrics bean. That is
                // why the fallback below caches the same bean when removal fails.
                testRegistry.removeCoordinatorServer(getLabName(), name, cmb);
                sent = true;
            } catch (RemoteException ex) {
                cat.error("couldn't remove ourselves from the registry " + ex.getMessage(), ex);
            }
        }

        if (!sent) {
            File dradiscache = new File(Environment.getTempDir(), "dradis.cache");
            if(!dradiscache.exists() && !dradiscache.mkdir()) {
              cat.error("Failed to create directory: " + dradiscache);
            }
            // The "_R" suffix separates removal records from periodic metrics ("_M") and
            // relationship events (no suffix) written to the same cache directory.
            String serfilepath = dradiscache.getPath()
                    + "/"
                    + eventTime.replace(" ", "_").replace(":", "_").replace(",", "_") + "_R.ser";
            try {
                try (FileOutputStream fout = new FileOutputStream(serfilepath); ObjectOutputStream oos = new ObjectOutputStream(fout)) {
                    oos.writeObject(cmb);
                }
            } catch (FileNotFoundException ex) {
                cat.error(ex.getMessage(), ex);
            } catch (IOException ex) {
                cat.error(ex.getMessage(), ex);
            }

        }

        // endof dradis stuff

        LicenseHelper.checkIn();

        try {
            deregister();
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("coordS.badRemoveCS") + " " + ex.getMessage(), ex);
        }
    }

    /**
     * The name is matched case-insensitively as a substring, and "min" is tested before "max". A
     * name containing both is typed MIN, and anything matching neither is typed COUNT.
     */
    public static MetricTypeEnum getMetricType(String metricName) {
        if (metricName.toLowerCase().contains("min")) {
            return MetricTypeEnum.MIN;
        } else if (metricName.toLowerCase().contains("max")) {
            return MetricTypeEnum.MAX;
        } else {
            return MetricTypeEnum.COUNT;
        }
    }

    /**
     * Reset the Coordinator service. An Admin performed action; we get rid of all Suite/Test coordinators.
     */
    public void serviceReset() {

        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.RESET_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.RESET_COORDINATOR));
        }

        cat.info(ModuleLegacy.resources.get("coordS.resetService"));

        // at this time all we do is kill all Coordinators
        for (String coordName : new ArrayList<String>(coordinators.keySet())) {
            removeCoordinator(coordName);
        }
        coordinators.clear();
    }

    /**
     * Get the status of the Coordinator.
     *
     * @return A status report of the lisa Coordinator.
     */
    public String serviceStatus() {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_COORDINATOR));
        }

        return (ModuleLegacy.resources.get("coordS.statusmsg1Msg") + " " + coordinators.size() + " "
                + ModuleLegacy.resources.get("coordS.statusmsg2") + " " + Utilities.getJvmHeapInfo() + " "
                + Utilities.getCpuInfo());
    }

    private void statusOutput() {
        String msg = Utilities.getJvmHeapInfo() + " " + Utilities.getCpuInfo();
        int percentGc = getGcTimePercent();
        cat.info(ModuleCore.resources.get("shared.status.gcTime", msg, percentGc));

        cat.info("Active coordinators: " + coordinators.size());
        // Detailed per-coordinator lines are on by default. Any failure while listing is logged
        // and does not break the pulse.
        if (StrUtil.safeBooleanValue(Environment.getProperty("lisa.coordinator.status.detailed"), true)) {
            try {
                if (coordinators.size() > 0) {
                    cat.info("==================================================================================================");
                    cat.info(ModuleLegacy.resources.get("coordS.statout1"));
                    cat.info("==================================================================================================");
                }

                Enumeration<Coordinator> e = coordinators.elements();
                StringBuffer sb = new StringBuffer(64);

                while (e.hasMoreElements()) {
                    Coordinator c = e.nextElement();

                    // The buffer is reused for each row, and the name column is exactly NAME_WIDTH
                    // (40) characters including the leading "| ". Longer names are cut off and
                    // shorter ones are padded with spaces.
                    sb.setLength(0);
                    sb.append("| ");
                    sb.append(c.getRunName());

                    // truncate or pad the name column
                    if (sb.length() > NAME_WIDTH) {
                        sb.setLength(NAME_WIDTH);
                    } else {
                        for (int i = sb.length(); i < NAME_WIDTH; i++) {
                            sb.append(' ');
                        }
                    }

                    long start = c.getStartTime();
                    // A non-positive start time means the coordinator has not started, so the
                    // current time is shown instead.
                    if (start <= 0) {
                        sb.append(new Date());
                    } else {
                        sb.append(new Date(c.getStartTime()));
                    }

                    sb.append(" ");

                    long end = c.getEstimatedEndTime();
                    if (end <= 0) {
                        sb.append(ModuleLegacy.resources.get("coordS.na"));
                    } else {
                        sb.append(new Date(c.getEstimatedEndTime()));
                    }

                    cat.info(sb.toString());
                }

                if (coordinators.size() > 0) {
                    cat.info("--------------------------------------------------------------------------------------------------");
                } else {
                    cat.info(ModuleLegacy.resources.get("coordS.nothingRunningMsg"));
                }

            } catch (Exception ex) {
                cat.info("Bumped into this: " + ex.toString());
                cat.info(ModuleLegacy.resources.get("coordS.errorGettingStatus"));
            }
        }
    }

    /**
     * When no registry is held, one reconnect is attempted and the method returns without checking
     * registration. The check then happens on the next pulse.
     */
    private void confirmOurConnection() throws Exception {
        // ensure a connection to the testRegistry is still active and retry the connection if necessary
        TestRegistry myMgr = Environment.getTestRegistry();
        if (myMgr == null) {
            String registryUrl = com.obvelor.lisa.net.NetConstants.getRegistryUrl();
            cat.info("Couldn't find our registry " + registryUrl + ", retrying");
            try {
                Environment.setTestRegistry(registryUrl);
                myMgr = Environment.getTestRegistry();
                if (myMgr != null) {
                    cat.info("Successful reconnection to registry " + registryUrl);
                }
                return;
            } catch (Exception e) {
                cat.warn("Could not connect to " + registryUrl);
                throw e;
            }
        }

        try {
            // The lookup key is the full URL plus "@" plus the lab name, so the same server under
            // a different lab counts as unregistered.
            CoordinatorServer cs = myMgr.getCoordinatorServer(getFullyQualifiedName());
            if (cs != null) {
                return;
            }

            try {
                // we are not known to the registry, so attach ourselves again
                cat.info("Attaching " + name.getFullURL() + " to Registry " + myMgr.getName());
                // This attaches under the current lab name using the configured name, not the
                // host-resolved name from getServiceName().
                myMgr.putCoordinatorServer(getLabName(), new CoordinatorServerClient(name));
            } catch (Exception e) {
                cat.error("Couldn't attach: " + e.getMessage(), e);
                throw e;
            }

        } catch (Exception ex) {
            cat.info(ModuleLegacy.resources.get("coordS.lostTRconn"), ex);
            throw ex;
        }
    }

    public boolean monitorAlert() {
        return true;
    }

    /**
     * Destructor.
     */
    public void finalizer() {
        tem.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_REMOVECOORDSERVER, name.getFullURL(), null, null, null));
    }

    /**
     * The main.
     *
     * @param args the name=<name>, the -f indicates force (thus ignoring the spawn dir) & the -R override run time
     */
    public static void main(String[] args) {
        final CoordinatorServerImpl fcs;
       
        new Environment("Coordinator Server", 2, true);
        Environment.banner(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.15"));

        // Check to see if remote init is being called. returns an array without the remote argument
        // with original array as backup
        args = RemoteInitServerImpl.checkForRemoteInit(2, args);

        LisaProductInfo.welcome();

        System.out.println();

        String name = CoordinatorServer.DEF_CS_TARGET;
        boolean force = false;
        String factmgrname = Environment.getDefaultTestRegistryUrl();
        int cap = 128;

        String myLabName = null;

        try {
            String[] newCommandLineArgs = upgradeOldCommandLineArgs(args);
            CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, newCommandLineArgs, false);
            if (commandLineArgs.isAllOk()) {
                for (CmdLineArgumentHandler.Argument arg = commandLineArgs.getNextArgument(); arg != null; arg = commandLineArgs.getNextArgument()) {
                    CmdLineArgument spec = arg.getArgument();
                    if (NAME.equals(spec)) {
                        name = arg.getValueAsString();
                        name = TestExec.lookupLisaPropsValue(name);
                    } else if (LAB_NAME.equals(spec)) {
                        myLabName = arg.getValueAsString();
                        myLabName = TestExec.lookupLisaPropsValue(myLabName);
                    } else if (FORCE.equals(spec)) {
                        force = true;
                    } else if (REGISTRY.equals(spec)) {
                        // The registry URL is applied immediately, so the later setTestRegistry
                        // call and the first connection check use it.
                        factmgrname = TestExec.lookupLisaPropsValue(arg.getValueAsString());
                        com.obvelor.lisa.net.NetConstants.setRegistryUrl(factmgrname);
                    } else if (CAPACITY.equals(spec)) {
                        try {
                            // An unparsable capacity is logged and the default of 128 is kept.
                            cap = Integer.parseInt(TestExec.lookupLisaPropsValue(arg.getValueAsString()));
                        } catch (NumberFormatException e) {
                            cat.warn("Couldn't parse capacity value.  The default value will be used.", e);
                        }
                    } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                        System.exit(0);
                    }
                }
            } else {  //commandLineArgs.isAllOk()
                cat.fatal("Exiting due to bad param.");
                // Exit codes used here: 255 for bad arguments or startup errors, 253 for an
                // invalid license, 0 for the version request.
                System.exit(255);
            }

            System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.17", name, factmgrname));
            cat.info("Creating a CoordinatorServer, name=" + name + ", testRegistry=" + factmgrname);
            if (force) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.18"));
            }

            ServiceName sn = new ServiceName(name);
            NetConstants.setOurPrimaryName(sn);

            fcs = new CoordinatorServerImpl(sn);
            // Capacity and lab name are assigned after construction, and so after register().
            // Early callers may briefly see the defaults.
            fcs.testCapacity = cap;// set from command line or default

            if (!StrUtil.isEmpty(myLabName)) {
                fcs.labName = myLabName;
            }

            // The hook is installed before connecting to the registry, so a later exit still runs
            // shutdown(), which checks in the license and deregisters.
            Environment.setupShutdownHook(new Runnable() {
                public void run() {
                    cat.debug("shutting down coordinator.");
                    fcs.shutdown();
                }
            });
            try {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.19"));
                cat.info("Then we will add this server to the LISA Registry.");

                Environment.setTestRegistry(com.obvelor.lisa.net.NetConstants.getRegistryUrl());

                fcs.confirmOurConnection();

                // The license is checked only after the first registry connection attempt. On
                // failure the license is checked back in before exiting.
                if (!(Environment.isLicenseValid()) || !(FeatureMatrix.canDoCoordinator())) {
                    LicenseHelper.checkIn();
                    cat.fatal(ModuleLegacy.resources.get("coord.badLicense"), null);
                    System.exit(253);
                }

                cat.info("Check for license complete.");
                LicenseHelper.startCheckPulse();

                cat.info("Coordinator added to Registry.");
                JpaUtil.startReportingPersistenceFramework();

            } catch (Exception e) {
                System.out.println(ModuleLegacy.resources.get("sim.badTRReg") + e.getMessage() + "]");
                System.exit(255);
            }
        } catch (Exception ex) {
            // bad name or remoting problem
            cat.error("We had an error starting up the Coordinator Server. Error: " + ex.getMessage(), ex);
            System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.20", ex.toString()));
            LicenseHelper.checkIn();
            System.exit(255);
        }

        cat.info("Coordinator Server Ready.");
        System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.21"));
    }

    /**
     * If old-style arguments are used, make them into something the command line argument processor can handle.
     */
    private static String[] upgradeOldCommandLineArgs(String[] args) {
        List<String> newCommandLineArgs = new ArrayList<String>();
        for (String oldArg : args) {
            // The old "-R" flag is dropped with a message, and every other argument is passed
            // through unchanged.
            if ("-R".equals(oldArg)) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.23"));
            } else {
                newCommandLineArgs.add(oldArg);
            }
        }

        return newCommandLineArgs.toArray(new String[newCommandLineArgs.size()]);
    }

    /**
     * Handles MonitorManager requirements.
     *
     * @param event monitor event type.
     * @param mi MonitorInfo object passed to us about the object being monitored.
     */
    public void monitorEvent(int event, MonitorInfo mi) {
        // Monitor events 0 and 1 are treated as a failed coordinator. The object is always
        // unmonitored, even when it is no longer in the table.
        if (event == MonitorInfo.NO_PULSE || event == MonitorInfo.ALERT_FAILED) {
            // one of our coordinators got messed up! We must release it from this manager or it's
            // gone for good.
            try {
                Coordinator c = (Coordinator) mi.getObject();
                // contains() checks values, not keys, so this finds the coordinator by identity in
                // the table.
                if (coordinators.contains(c)) {
                    removeCoordinator(c.getName());
                }
                monitor.unMonitorObject(mi.getObject());

            } catch (Exception e) {
                cat.debug(e);
            }
        }
    }

    /**
     * Catastrophic failure of the monitor.
     */
    public void managerFailed() {
        cat.warn(ModuleLegacy.resources.get("coordS.csManagerFailed") + " ");
    }

    public ServiceName getRegistry() throws RemoteException {
        TestRegistry testRegistry = Environment.getTestRegistry();
        if (testRegistry != null) {
            return testRegistry.getServiceName();
        }
        else {
            return null;
        }
    }

    /**
     * For admin use. Used to troubleshoot a running system.
     *
     * @param tag String with info describing why a dump was needed.
     * @return path to the dump file
     * @throws RemoteException Communication problem.
     */
    public String dumpThreads(String tag) throws RemoteException {
        // The diagnostic operations below all require the monitor permission before delegating to
        // the base class.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_COORDINATOR));
        }

        return super.dumpThreads(tag);
    }

    /**
     * For admin use. Used to troubleshoot a running system.
     *
     * @param tag String with info describing why a dump was needed.
     * @return path to the dump file
     * @throws RemoteException Communication problem.
     */
    public String dumpHeap(String tag) throws RemoteException {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_COORDINATOR));
        }

        return super.dumpHeap(tag);
    }

    /**
     * This is the same call as you would make into the JVM to do a GC.
     *
     * @return return the amount of free memory in Mb after the gc
     */
    public String gc() {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_COORDINATOR));
        }

        return super.gc();
    }

    /**
     * Creates and sends back byte array representing zip file containing diagnostic information (logs, thread and heap dumps, testdefs,
     * various other files, etc.).
     *
     * @return Contents of diagnostic file.
     */
    public byte[] getDiagnosticZip() throws RemoteException {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_COORDINATOR));
        }

        return super.getDiagnosticZip();
    }
}
