/*
 * Runs a simulator server process that hosts simulators for tests and reports its state to a test
 * registry. `main` parses the command line, builds the server, installs a shutdown hook and
 * attaches the server to the registry. Two pulses then drive the server. The status pulse logs
 * heap and CPU, prunes and reports the `simulators` list, and re-attaches to the registry if
 * needed. The metrics pulse sends relationship events and metrics to the registry's dradis
 * endpoints, or serializes them into a `dradis.cache` temp directory when sending fails. Per-test
 * hold-over state from remote step execution is kept in a static map until `remoteNodeExecCleanup`
 * processes it.
 */
package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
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
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.SimulatorClient;
import com.obvelor.lisa.net.SimulatorServerClient;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.simulator.SimulatorImpl;
import com.obvelor.lisa.stats.jmx.JavaProcessMonitor;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.HistogramEx;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.NodeExecEngine;
import com.obvelor.lisa.test.SlidingHourWindowReservoir;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FlagArgument;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The `simulators` list is shared by the pulse thread, remote callers and shutdown, so every
 * access to it synchronizes on the list itself.
 */
public class SimulatorServerImpl extends LisaServerObjectImpl implements SimulatorServer, PulseCallback, LisaServerObject {
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.SimulatorServerImpl");
    
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor. All rights reserved";
    /**
     * Runtime bean for this JVM; its start time feeds `getStartTime` and the `lastStartTime` field
     * of the metrics beans.
     */
    private RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
    /**
     * Pattern used for every event and metric timestamp sent to dradis; the cache file names are
     * derived from strings in this format.
     */
    private static String DRADIS_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS z";
    @NonNls
    private static final String SIMULATOR_MAX_USER_LIFETIME_SECONDS = "simulator.max.user.lifetime.seconds";
    /**
     * Used when the property is missing or not an integer; the constructor multiplies it by 1000
     * before passing it on as milliseconds.
     */
    private final static int DEFAULT_SIMULATOR_MAX_USER_LIFETIME_SECONDS = 30;
    /**
     * Clients for the simulators started by this server, added in `startSimulator` and dropped on
     * reset, on explicit removal, or when a remote call to them fails.
     */
    private final List<SimulatorClient> simulators = new LinkedList<SimulatorClient>();
    private ServiceName name;
    /**
     * Upper bound on instances this server offers; `main` overwrites it from the instances
     * argument only after the constructor has run, so the constructor and any pulse it starts see
     * 256.
     */
    private int instanceCapacity = 256;
    /**
     * Process monitor that `getAvailableCapacity` asks for the dynamic workload limit.
     */
    private JavaProcessMonitor stats = new JavaProcessMonitor();
    /**
     * Lab used in the registry lookup key and in every dradis bean; like `instanceCapacity`, it is
     * replaced by `main` after construction.
     */
    private String labName = "Default"; //$NON-NLS-1$
    /**
     * Kept as a field so the anonymous metrics callback stays referenced after it is handed to
     * `Pulse`.
     */
    private PulseCallback pulseCallbackForMetrics;
    
    // vars for cmdline args
    @NonNls
    private static final String APP_NAME_SIMULATOR = "Simulator Server";
    
    @NonNls
    private static final CmdLineArgument NAME = new StringArgument('n', "name", "name", ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.0", new String[] {}));
    
    @NonNls
    private static final CmdLineArgument LAB_NAME = new StringArgument('l', "labName", "lab-name", ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.1", new String[] {}));
    @NonNls
    private static final CmdLineArgument FORCE = new FlagArgument('f', "force", ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.2", new String[] {}));
    /**
     * Sets the registry URL through `NetConstants.setRegistryUrl` when parsed in `main`.
     */
    private static final CmdLineArgument REGISTRY = new RegistryArgument();
    @NonNls
    
    private static final CmdLineArgument INSTANCES = new StringArgument('i', "instances", "num-instances", ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.4", new String[] {}));
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE,
                    new CmdLineArgument[] {
                                    new CmdLineArgument.Help(), // help
                                    NAME, // name
                                    LAB_NAME, // labname
                                    FORCE, // force
                                    REGISTRY, // registry-url
                                    INSTANCES // instances
                    });
    
    static { // initialize static command line arg vars
        // Appends every resource entry with the `sim.usage.` prefix to the help output.
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("sim.usage.")); // usage header
    }
    
    /**
     * Holds recent totals of running instances, sampled once per status pulse in `statusOutput`;
     * the sliding-hour reservoir keeps only samples from the last hour.
     */
    private static final Histogram vuserHistory = new HistogramEx(new SlidingHourWindowReservoir());
    
    /**
     * Hold-over state from remote step execution, keyed by test case id and guarded by
     * synchronizing on the map; entries live until `remoteNodeExecCleanup` is called for that id.
     */
    private static Map<String, Map<Object, Object>> holdOverState;
    
    /**
     * Column width, including the leading "| ", that run names are padded or cut to in the status
     * table.
     */
    private static final int NAME_WIDTH = 40;
    
    static {
        // Exposes the histogram in the shared metrics registry under the class name plus
        // `vuser.maxInLastHour`, so it can be read without this class.
        MetricRegistry mr = Environment.getMetricsRegistry();
        mr.register(MetricRegistry.name(SimulatorServerImpl.class, "vuser", "maxInLastHour"), vuserHistory);
        // Created in the same static block that registers the histogram, before any instance can
        // call `executeNode`.
        holdOverState = new HashMap<String, Map<Object, Object>>();
    }
    
    /**
     * Creates the server and starts its background work, in this order: user cache, status pulse,
     * metrics pulse, then registration. `main` sets the primary name before calling this, and the
     * constructor reads that name back after `register()`.
     */
    public SimulatorServerImpl(ServiceName name) throws RemoteException {
        super();
        
        if (cat.isDebugEnabled()) cat.debug("Creating Sim: " + name);
        
        cat.info("Creating Sim: " + name);
        
        this.name = name;
        
        System.setProperty("lisa.simulatorName", name.toString());
        System.setProperty("simulator.name", name.toString());
        
        // A missing or non-numeric property falls back to 30 seconds, which becomes 30000 ms at
        // the next call.
        int userCacheMaxLifeTime = StrUtil.safeIntValue(Environment.getProperty(SIMULATOR_MAX_USER_LIFETIME_SECONDS), DEFAULT_SIMULATOR_MAX_USER_LIFETIME_SECONDS);
        cat.info("User cache initialized with timeout seconds " + userCacheMaxLifeTime);
        LisaSecurityManager.initializeUserCache(userCacheMaxLifeTime * 1000);
        
        // Registers this object's `pulse()` with the given interval, 30 when the property is
        // absent or unparsable.
        Pulse.addObject(this, StrUtil.safeIntValue(Environment.getProperty("lisa.simulator.pulseInterval"), 30));
        setupPulseForMetrics();
        // Must run before the primary name is read back below.
        register();
        
        // use the primary name once registered
        this.name = NetConstants.getOurPrimaryName();
        
        // Set the name properties on the simulator
        System.setProperty("lisa.simulatorName", name.toString());
        System.setProperty("simulator.name", name.toString());
    }
    
    /**
     * Reports 0 when no runtime bean was obtained, instead of failing the remote call.
     */
    public long getStartTime() throws RemoteException {
        long starttime = 0;
        if (mx!=null){
            starttime = mx.getStartTime();
        }
        return starttime;
    }
    
    public String getLisaVersion() throws RemoteException {
        return Environment.getVersionString();
    }
    
    public String getOsName() throws RemoteException {
        return OSUtils.getOperatingSystemName();
    }
    
    public String getJavaVersion() throws RemoteException {
        return System.getProperty("java.version"); //$NON-NLS-1$
    }
    
    public String getLabName() {
        return labName;
    }
    
    public String getHostAddress() {
        return NetConstants.getOurHostName();
    }
    
    /**
     * Runs one step of a test on behalf of a remote caller and returns the engine's response. Any
     * hold-over state the engine produces is stored under the test case id taken from `state`, to
     * be processed later by `remoteNodeExecCleanup`.
     */
    public NodeExecResponse executeNode(TestCase test, Map<Object, Object> state, String node, Map<String, DataSet> globals) throws RemoteException {
        if (cat.isDebugEnabled()) cat.debug("Received remote execution request on test " + test.getName() + " for step " + node);
        
        // Global data sets are attached to the test before the engine is built, so the step can
        // resolve them.
        for (DataSet ds : globals.values()) {
            test.addGlobalDataSet(ds);
        }
        
        NodeExecEngine nee = new NodeExecEngine(test, state, node);
        
        NodeExecResponse ner = nee.execute();
        
        Map<Object, Object> holdOver = nee.getHoldOverState();
        // Without hold-over state nothing needs to be kept, so the map is not touched.
        if (holdOver == null) return ner;
        
        String tid = TestExec.getTestCaseIdFromState(state);
        // Several steps of the same test may leave hold-over state. Later entries are merged into
        // the map already stored, and a key seen twice keeps the newest value.
        synchronized (holdOverState) {
            Map<Object,Object> existingHoldOver = holdOverState.get(tid);
            if (existingHoldOver != null) {
                existingHoldOver.putAll(holdOver);
            }
            else {
                holdOverState.put(tid, holdOver);
            }
        }
        
        return ner;
    }
    
    /**
     * Processes and discards the hold-over state collected for one test case. An unknown id is
     * ignored, so a repeated call is harmless.
     */
    public void remoteNodeExecCleanup(String testCaseId) {
        synchronized (holdOverState) {
            Map<Object,Object> holdOver = holdOverState.get(testCaseId);
            if (holdOver == null) return;
            
            // Processing happens while the map lock is held, so `executeNode` cannot add to this
            // entry between processing and removal.
            NodeExecEngine.processHoldOverState(holdOver);
            
            holdOverState.remove(testCaseId);
        }
    }
    
    public String getName() {
        return name.getFullURL();
    }
    
    /**
     * Refreshes the stored name with the current host, port and primary name before returning it,
     * so callers always see the live network identity; this changes the shared `name` object
     * itself.
     */
    public ServiceName getServiceName() throws RemoteException {
        name.setHost(NetConstants.getOurHostName());
        name.setPort(NetConstants.getOurPort());
        name.setName(NetConstants.getOurPrimaryName().getName());
        return name;
    }
    
    public ClientBase getClient() throws RemoteException {
        return new SimulatorServerClient(getServiceName());
    }
    
    /**
     * Hands out a read-only view of the live list. The lock is held only while the view is
     * created, not while callers iterate it.
     */
    public List<SimulatorClient> getSimulators() {
        synchronized (simulators) {
            return Collections.unmodifiableList(simulators);
        }
    }
    
    /**
     * Makes sure the registry knows this server and rethrows any failure to the caller. When no
     * registry is held, it only reconnects and returns; attaching is then left to the next pulse.
     * When the registry is reachable but has no simulator under this server's key, the server
     * attaches itself.
     */
    private void confirmOurConnection() throws Exception {
        TestRegistry myMgr = Environment.getTestRegistry();
        if (myMgr == null) {
            String registryUrl = NetConstants.getRegistryUrl();
            cat.info("Couldn't find our registry " + registryUrl + ", retrying");
            try {
                // Reconnects using the URL from `NetConstants`; a failure is logged and rethrown,
                // and `pulse()` swallows it.
                Environment.setTestRegistry(registryUrl);
                myMgr = Environment.getTestRegistry();
                if (myMgr != null) cat.info("Successful reconnection to registry " + registryUrl);
            }
            catch (Exception e) {
                cat.warn("Could not connect to " + registryUrl);
                throw e;
            }
            return;
        }
        
        try {
            // The registry lookup key is the full URL joined to the lab name with "@".
            SimulatorServer ss = myMgr.getSimulator("" + name.getFullURL() + "@" + labName + "");
            if (ss == null) {
                try {
                    cat.info("Attaching " + name.getFullURL() + " to Registry " + myMgr.getName());
                    // Registers a client pointing at this server's name under its lab.
                    myMgr.putSimulator(labName, new SimulatorServerClient(name));
                }
                catch (Exception e) {
                    cat.error("Couldn't attach: " + e.getMessage(), e);
                    throw e;
                }
                return;
            }
            return;
        }
        catch (Exception ex) {
            // Logs any failure from lookup or attach once more before rethrowing it.
            cat.info(ModuleLegacy.resources.get("coordS.lostTRconn"), ex);
            throw ex;
        }
    }
    
    // Launch a simulator
    public SimulatorClient startSimulator(String stgUniqueId) throws TestRunException {
        try {
            // make simulator server, add it to local list and return client for
            // STG to use
            Simulator c = new SimulatorImpl(name.getFullURL(), this);
            cat.info(name + " :: starting simulator..");
            synchronized (simulators) {
                simulators.add(c.getClient());
            }
            return new SimulatorClient(this, c.getUid());
        }
        catch (Exception ex) {
            // Any construction or registration failure is wrapped, so callers only have to handle
            // `TestRunException`.
            throw new TestRunException(ModuleLegacy.resources.get("sim.badSimStart"), ex);
        }
    }
    
    // Status dump.
    public void pulse() {
        // Status pulse steps, in order: log heap, CPU and GC share, drop null entries, log the run
        // table, log capacity, then confirm the registry connection.
        String msg = Utilities.getJvmHeapInfo() + " " + Utilities.getCpuInfo(); //$NON-NLS-1$
        int percentGc = getGcTimePercent();
        
        cat.info(ModuleCore.resources.get("shared.status.gcTime", new Object[]{msg,percentGc}));
        
        // Null entries are removed first so `statusOutput` and the capacity count do not trip over
        // them.
        removeStaleSimulators();
        
        statusOutput();
        
        try {
            cat.info("Capacity: " + getAvailableCapacity());
            // Any exception is caught below, so a registry outage does not stop later pulses.
            confirmOurConnection();
        }
        catch (RemoteException re) {
            cat.warn("Caught RemoteException in pulse(), swallowing it. Registry may be temporarily offline", re);
        }
        catch (Exception e) {
            cat.warn("Caught Exception in pulse(), swallowing it. Registry may be temporarily offline", e);
        }
    }
    
    /**
     * Installs a callback that `Pulse` runs every 60 seconds. It fires the dradis send only on the
     * minute just before each multiple of the send interval.
     */
    private void setupPulseForMetrics() {
        //setup pulse for metrics to dradis
        int sendint = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
        // Only 15, 30 and 60 minutes are accepted; any other configured value, for example 20,
        // becomes 60.
        if (sendint != 15 && sendint != 30)
            sendint = 60;
        final int sendInterval = sendint;
        
        this.pulseCallbackForMetrics= new PulseCallback(){
            public void pulse() {
                cat.debug("Metrics Pulse");
                
                Calendar now = Calendar.getInstance();
                int calMinute = now.get(Calendar.MINUTE);
                int calSecond = now.get(Calendar.SECOND);
                // For example, with an interval of 15 at minute 14 second 20, (14+1)%15 is 0. The
                // thread sleeps 42 seconds to second 2 of minute 15, and the timestamp is then set
                // back 4 seconds to 14:58, so it belongs to the period just ending.
                if ((calMinute + 1) % sendInterval == 0){
                    try {
                        // Sleeping past the boundary happens on the pulse thread; on interrupt the
                        // flag is restored and nothing is sent for this period.
                        Thread.sleep((60 - calSecond + 2) * 1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    TestRegistry tr = Environment.getTestRegistry();
                    Calendar time = Calendar.getInstance();
                    time.add(Calendar.SECOND, -4); //step back to just before the minute boundary
                    SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
                    String eventTime = sdf.format(time.getTime());
                    // The relationship event is sent first, then the metrics; both use the same
                    // timestamp, and each falls back to the cache on its own.
                    sendRelationshipEventToDradis(tr, eventTime);
                    sendMetricsToDradis(tr, eventTime, sendInterval);
                }
            }
        };
        
        Pulse.addObject(pulseCallbackForMetrics, 60);
        
    }
    
    /**
     * Builds one component bean with one relationship event describing this simulator and its
     * registry. It sends the bean through the registry, or serializes it into the cache directory
     * when there is no registry or the send throws.
     */
    private void sendRelationshipEventToDradis(TestRegistry tr, String eventTime){
        
        //create ComponentEvent
        ComponentEventsBean ceb = new ComponentEventsBean();
        ceb.setComponentType(""+ComponentTypeEnum.SIMULATOR.getDatabaseValue());
        ceb.setComponentUrl(name.getFullURL());
        ceb.setComponentName(name.getName());
        ceb.setLabName(getLabName());
        // If the registry cannot report its own URL, the configured registry URL is used instead,
        // so the bean always carries one.
        if (tr != null) {
            try {
                ceb.setRegistryUrl(tr.getServiceName().getFullURL());
            } catch (RemoteException re) {
                ceb.setRegistryUrl(NetConstants.getRegistryUrl());
            }
        }
        else
            ceb.setRegistryUrl(NetConstants.getRegistryUrl());

        
        // If these remote-declared getters fail, the error is logged and the bean is still sent
        // without the remaining version fields.
        try {
            ceb.setLisaVersion(getLisaVersion());
            ceb.setOsName(getOsName());
            ceb.setJavaVersion(getJavaVersion());
        } catch (RemoteException re){
            cat.error(re.getMessage(),re);
        }
        
        List<EventLogBeanEx> elbeans = new ArrayList<EventLogBeanEx>();
        EventLogBeanEx elb = new EventLogBeanEx();
        elb.setEventTime(eventTime);
        elb.setEventType(""+EventTypeEnum.RELATIONSHIP.getDatabaseValue());
        elb.setRegistryUrl(ceb.getRegistryUrl());
        elb.setLabName(getLabName());
        elb.setComponentUrl(ceb.getComponentUrl());
        
        
        elbeans.add(elb);
        
        ceb.setEvents(elbeans);
        
        List<ComponentEventsBean> cebeans = new ArrayList<ComponentEventsBean>();
        cebeans.add(ceb);
        
        // `sent` is set only after the remote call returns without an exception.
        boolean sent = false;
        if (tr != null) { 
            //if we can send the events now - fine
            try {
                tr.sendRelationshipEventsToDradis(cebeans);
                sent = true;
            } catch (Exception ex){
                cat.error("error sending relationship event to dradis: " + ex.getMessage(),ex);
            }
        }
        if (!sent){
            //else write the dradis bean to a cache dir
            File dradiscache = new File(Environment.getTempDir(), "dradis.cache");
            // A failed mkdir is only logged; the write below then fails and is logged too.
            if (!dradiscache.exists() && !dradiscache.mkdir())
                cat.error("Failed to create directory: " + dradiscache);
            // The file name is the event time with spaces, colons and commas replaced by
            // underscores, plus `.ser`.
            String serfilepath = dradiscache.getPath() + "/" + eventTime.replace(
                " ", "_").replace(":", "_").replace(",", "_") + ".ser";
            try {
    			// Nested try-with-resources closes the object stream and then the file stream,
    			// even when `writeObject` throws.
    			try (FileOutputStream fout = new FileOutputStream(serfilepath)) {
    				try (ObjectOutputStream oos = new ObjectOutputStream(fout)) {
    					oos.writeObject(ceb);
    				}
    			}
            } catch (FileNotFoundException ex) { 
                cat.error(ex.getMessage(),ex);
            } catch (IOException ex) {
                cat.error(ex.getMessage(),ex);
            }   
        }
      
    }

    /**
     * Builds a metrics bean whose entries come from `getMetrics(sendInterval, true)`, one
     * `MetricBeanEx` per map entry, all stamped with the same event time. It sends the bean
     * through the registry, or caches it when that is not possible.
     */
    private void sendMetricsToDradis(TestRegistry tr, String eventTime, int sendInterval){
        
        
        Map<String, Number> metrics = getMetrics(sendInterval, true);
        
        ComponentMetricsBean cmb = new ComponentMetricsBean();
        cmb.setComponentType(""+ComponentTypeEnum.SIMULATOR.getDatabaseValue());
        if (tr != null) {
            try {
                cmb.setRegistryUrl(tr.getServiceName().getFullURL());
            } catch (RemoteException re) {
                cmb.setRegistryUrl(NetConstants.getRegistryUrl());
            }
        }
        else
            cmb.setRegistryUrl(NetConstants.getRegistryUrl());
        cmb.setComponentUrl(name.getFullURL());
        cmb.setComponentName(name.getName());
        cmb.setLabName(getLabName());
        SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
        // Reports when this JVM started, formatted like the event times.
        String startTime = sdf.format(mx.getStartTime());
        cmb.setLastStartTime(startTime);
        
        List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
        for (Map.Entry<String, Number> metric: metrics.entrySet()) {
            MetricBeanEx mb = new MetricBeanEx();
            mb.setRegistryUrl(cmb.getRegistryUrl());
            mb.setComponentUrl(name.getFullURL());
            mb.setLabName(cmb.getLabName());
            mb.setMetricClass(metric.getKey());
            mb.setMetricTime(eventTime);
            mb.setMetricValue(metric.getValue().toString());
            // The metric type is inferred from the metric's name by `getMetricType`.
            mb.setMetricType("" + getMetricType(metric.getKey()).getDatabaseValue());
            mbeans.add(mb);
        }
        // With an empty metric map no list is set, so the bean keeps whatever default its class
        // gives.
        if (mbeans.size() > 0)
            cmb.setMetrics(mbeans);
        
        List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
        cmbeans.add(cmb);
        
        boolean sent = false;
        if (tr != null) { 
            //if we can send the metrics now - fine
            try {
                // Only a send that completes without an exception avoids the cache file.
                tr.sendMetricsToDradis(cmbeans);
                sent = true;
            } catch (Exception ex){
                cat.error("error sending metrics to dradis: " + ex.getMessage(),ex);
            }
        }
        if (!sent){
            //else write the dradis bean to a cache dir
            File dradiscache = new File(Environment.getTempDir(), "dradis.cache");
            if (!dradiscache.exists() && !dradiscache.mkdir())
                cat.error("Failed to create directory: " + dradiscache);
            // The `_M.ser` suffix keeps the metrics file apart from the relationship event file
            // written for the same event time.
            String serfilepath = dradiscache.getPath() + "/" + eventTime.replace(
                " ", "_").replace(":", "_").replace(",", "_") + "_M.ser";
            try {
    			try (FileOutputStream fout = new FileOutputStream(serfilepath)) {
    				try (ObjectOutputStream oos = new ObjectOutputStream(fout)) {
    					oos.writeObject(cmb);
    				}
    			}
            } catch (FileNotFoundException ex) { 
                cat.error(ex.getMessage(),ex);
            } catch (IOException ex) {
                cat.error(ex.getMessage(),ex);
            }   
        }
        
    }

    
    
    /**
     * Needs the STOP_SIMULATOR permission for the current user; the stop itself is delegated to
     * the shared routine in `TestRegistryImpl`.
     */
    public void serviceStop() {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_SIMULATOR))
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STOP_SIMULATOR));
        
        TestRegistryImpl.sharedServiceStop();
    }
    
    // called from the shutdown hook
    private void shutdown() {
        // Runs from the shutdown hook set in `main`. It builds a final metrics bean and hands it
        // to the registry while removing this simulator, or caches it. It then checks the license
        // in and deregisters; failures are logged so the hook finishes.
        cat.info(ModuleLegacy.resources.get("sim.stopCalled"));
        
        TestRegistry testRegistry = Environment.getTestRegistry();

        Calendar now = Calendar.getInstance();
        // Same clamping to 15, 30 or 60 as the metrics pulse.
        int sendInterval =  StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
        if (sendInterval != 15 && sendInterval != 30)
            sendInterval = 60;
        // The first argument is the number of minutes already elapsed in the current send period;
        // for example, minute 37 with an interval of 15 gives 7.
        Map<String, Number> metrics = getMetrics((now.get(Calendar.MINUTE))%sendInterval, true);
        ComponentMetricsBean cmb = new ComponentMetricsBean();
        cmb.setComponentType(""+ComponentTypeEnum.SIMULATOR.getDatabaseValue());
        if (testRegistry != null) {
            try {
                cmb.setRegistryUrl(testRegistry.getServiceName().getFullURL());
            } catch (RemoteException re) {
                cmb.setRegistryUrl(NetConstants.getRegistryUrl());
            }
        }
        else
            cmb.setRegistryUrl(NetConstants.getRegistryUrl());
        cmb.setComponentUrl(name.getFullURL());
        cmb.setComponentName(name.getName());
        cmb.setLabName(labName);
        SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
        String startTime = sdf.format(mx.getStartTime());
        cmb.setLastStartTime(startTime);
        // Unlike the periodic send, the timestamp is the actual shutdown moment, with no step
        // back.
        String eventTime = sdf.format(now.getTime());
        
        List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
        for (Map.Entry<String, Number> metric: metrics.entrySet()) {
            MetricBeanEx mb = new MetricBeanEx();
            mb.setRegistryUrl(cmb.getRegistryUrl());
            mb.setComponentUrl(name.getFullURL());
            mb.setLabName(labName);
            mb.setMetricClass(metric.getKey());
            mb.setMetricTime(eventTime);
            mb.setMetricValue(metric.getValue().toString());
            mb.setMetricType("" + getMetricType(metric.getKey()).getDatabaseValue());
            mbeans.add(mb);
        }
        if (mbeans.size() > 0)
            cmb.setMetrics(mbeans);
        
        boolean sent = false;
        
        try {
            if (testRegistry != null) {
                // The final metrics travel with the removal call, so one remote call both
                // unregisters and reports.
                testRegistry.removeSimulator(labName, name, cmb);
                sent = true;
            }
        }
        catch (RemoteException ex) {
            cat.error("couldn't remove ourselves from the registry " + ex.getMessage(), ex);
        }
        
        // When there is no registry or the removal fails, the bean is cached under a name ending
        // only in `.ser`.
        if (!sent){
            //else write the dradis bean to a cache dir
            File dradiscache = new File(Environment.getTempDir(), "dradis.cache");
            if (!dradiscache.exists() && !dradiscache.mkdir())
                cat.error("Failed to create directory: " + dradiscache);
            String serfilepath = dradiscache.getPath() + "/" + eventTime.replace(
                " ", "_").replace(":", "_").replace(",", "_") + ".ser";
            try {
    			try (FileOutputStream fout = new FileOutputStream(serfilepath)) {
    				try (ObjectOutputStream oos = new ObjectOutputStream(fout)) {
    					oos.writeObject(cmb);
    				}
    			}
            } catch (FileNotFoundException ex) { 
                cat.error(ex.getMessage(),ex);
            } catch (IOException ex) {
                cat.error(ex.getMessage(),ex);
            }   
        }

        
        // The license is checked in before deregistering, and deregistration errors are logged,
        // not thrown, so shutdown completes.
        LicenseHelper.checkIn();
        
        try {
            deregister();
        }
        catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("sim.badSimStop") + " " + ex.getMessage(), ex); //$NON-NLS-1$
        }
    }
    
    /**
     * Classifies by substring, ignoring case, and checks "min" before "max"; for example
     * `vuserMin` gives MIN, `peakMax` gives MAX, and `total` gives COUNT. A name containing both
     * gives MIN.
     */
    public static MetricTypeEnum getMetricType(String metricName) {
        if (metricName.toLowerCase().contains("min"))
            return MetricTypeEnum.MIN;
        else if (metricName.toLowerCase().contains("max"))
            return MetricTypeEnum.MAX;
        
        return MetricTypeEnum.COUNT;
    }
    
    /**
     * Needs RESET_SIMULATOR. It only forgets the tracked simulator clients and sends nothing to
     * the simulators themselves.
     */
    public void serviceReset() {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.RESET_SIMULATOR)){
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.RESET_SIMULATOR));
        }
        cat.info(ModuleLegacy.resources.get("sim.reset")); //$NON-NLS-1$
        synchronized (simulators) {
            simulators.clear();
        }
    }
    
    /**
     * Needs MONITOR_SIMULATOR; the message combines the number of tracked simulators with heap and
     * CPU info.
     */
    public String serviceStatus() {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)){
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
        }
            
        return ModuleLegacy.resources.get("sim.status1Msg") + " " + simulators.size() + " " + ModuleLegacy.resources.get("sim.status2") + " " + Utilities.getJvmHeapInfo() + " " + Utilities.getCpuInfo(); //$NON-NLS-1$
    }
    
    /**
     * Free instance slots are the capacity left after the running instances, further limited by
     * the monitor's dynamic estimate when one is available. For example, with capacity 256, 100
     * running and an estimate of 120, the result is min(120, 156) = 120.
     */
    public int getAvailableCapacity() throws RemoteException {
        int instances = getRunningInstances();
        
        cat.debug("while calculating available capacity, we found: " + String.valueOf(instances) + " running instances.");
        
        // With nothing running, the monitor's maximum is used when positive, for example min(80,
        // 256) = 80; otherwise the full capacity is returned.
        if (instances == 0) {
            cat.debug("instance count was 0 while trying to get running instances.");
            
            int maxWorkloadSupported = stats.getMaxWorkloadSupported();
            if (maxWorkloadSupported > 0) {
                return Math.min(maxWorkloadSupported, instanceCapacity);
            }
            
            return instanceCapacity;
        }
        
        int avail = stats.calcAvailableWorkload(instances);
        
        cat.debug("available capacity is: " + String.valueOf(avail));
        cat.debug("instance capacity is: " + String.valueOf(instanceCapacity));
        
        // A negative estimate means monitoring failed. The static remainder is used instead, never
        // below 0, for example max(0, 256 - 300) = 0.
        if (avail < 0) {
            cat.info("Could not dynamically calc instance capacity due to monitoring issue.");
            int capacity = Math.max(0, instanceCapacity - instances);
            return capacity;
        }
        
        // This result can be negative when more instances run than the configured capacity, since
        // only the fallback branch clamps at 0.
        int capacity = Math.min(avail, instanceCapacity - instances);
        return capacity;
    }
    
    /**
     * Sums the instance counts reported by all tracked simulators. A simulator whose remote call
     * fails counts as 0 and is dropped from the list.
     */
    private int getRunningInstances() {
        cat.debug("getRunningInstances()");
        
        int count = 0;
        
        // cycle through sim clients and sum their instances
        List<SimulatorClient> copyOfSims = new ArrayList<SimulatorClient>();
        
        synchronized (simulators) {
            // Remote calls are made on a copy, so the list lock is not held during network I/O,
            // and removal from the real list is still possible.
            copyOfSims.addAll(simulators);
        }
        
        Iterator<SimulatorClient> i = copyOfSims.iterator();
        while (i.hasNext()) {
            SimulatorClient s = i.next();
            try {
                count += s.getNumInstances();
            }
            catch (RemoteException re) {
                // If we find a dead sim, remove it from the list.
                cat.info("Removed simulator " + s.getServiceName() + " from list"); //$NON-NLS-1$
                // Removal takes the lock again, because the loop runs outside it.
                synchronized (simulators) {
                    simulators.remove(s);
                }
            }
        }
        
        if (cat.isDebugEnabled()) cat.debug("getRunningInstances() - instances found: " + count); //$NON-NLS-1$
        
        return count;
    }
    
    // Spit out status on our simulator servers and whatever they're running
    private void statusOutput() {
        // Logs one table row per simulator with an active run and records the total instance count
        // in the hour histogram. Any exception is logged, so the pulse continues.
        try {
            boolean printedHeader = false;
            List<Simulator> copyOfSimList = new LinkedList<Simulator>();
            
            int totalInstances = 0;
            
            synchronized (simulators) {
                // Copy the list under the lock, then query each simulator remotely without holding
                // it.
                copyOfSimList.addAll(simulators);
            }
            
            Iterator<Simulator> i = copyOfSimList.iterator();
            StringBuffer sb = new StringBuffer(64);
            while (i.hasNext()) {
                ServiceName sn = null;
                int instances = 0;
                // get sim server, get running names, iterate and print
                // if necessary
                Simulator simulator = i.next();
                
                String runName;
                try {
                    // The service name is read first, so the removal message below can name the
                    // simulator if a later call fails.
                    sn = simulator.getServiceName();
                    simulator.getName();
                    instances = simulator.getNumInstances();
                    
                    totalInstances += instances;
                    
                    runName = simulator.getRunName();
                }
                catch (RemoteException re) {
                    // If we find a dead sim, remove it from the list.
                    synchronized (simulators) {
                        // A simulator that fails any of these calls is treated as dead, removed
                        // from the shared list, and its instances are left out of the total.
                        simulators.remove(simulator);
                    }
                    cat.info("Removed dead simulator " + sn + " from list"); //$NON-NLS-1$
                    continue;
                }
                
                // Simulators without a run name count toward the total but get no row.
                if (runName != null) {
                    StringBuffer sb1 = new StringBuffer(64);
                    // The header is put before the first row only; `printedHeader` also chooses
                    // the closing line below.
                    if (!printedHeader) {
                        sb1.append(ModuleLegacy.resources.get("sim.statout2"));
                        printedHeader = true;
                    }
                    sb.setLength(0);
                    sb.append("| "); //$NON-NLS-1$
                    sb.append(runName);
                    // The row is "| " plus the run name, padded with spaces or cut to 40
                    // characters, then the instance count. A 50-character name loses its last 12
                    // characters.
                    if (sb.length() > NAME_WIDTH) {
                        sb.setLength(NAME_WIDTH);
                    }
                    else for (int x = sb.length(); x < NAME_WIDTH; x++) {
                        sb.append(' ');
                    }
                    sb.append(String.valueOf(instances));
                    cat.info(sb1.toString() + "\n" + sb.toString()); //$NON-NLS-1$
                }
            }
            
            // The sample is recorded on every successful pass, even when it is 0, so the hourly
            // maximum reflects idle periods.
            vuserHistory.update(totalInstances);
            
            if (printedHeader) {
                cat.info("-----------------------------------------------------------"); //$NON-NLS-1$
            }
            else {
                cat.info(ModuleLegacy.resources.get("sim.nothingRunning")); //$NON-NLS-1$
            }
        }
        catch (Exception ex) {
            // we consume this exception in order to let the pulse continue
            cat.info(ModuleLegacy.resources.get("sim.badGetSimData") + " - " + ex.toString()); //$NON-NLS-1$
            // The full stack trace appears only at debug level; info level gets just the message.
            cat.debug(ModuleLegacy.resources.get("sim.badGetSimData"), ex); //$NON-NLS-1$
        }
    }
    
    /**
     * Always reports true.
     */
    public boolean monitorAlert() {
        return true;
    }
    
    // If they specify the old command line arguments translate them into
    // the new format and spit a message.
    private static String[] upgradeOldCommandLineArgs(String[] args) {
        // Rewrites legacy arguments: `-c` becomes `-i` followed by whatever value comes next,
        // while `-detached` and `-R` are dropped with a notice. The first two match ignoring case;
        // `-R` must match exactly. All other arguments pass through in order.
        List<String> newCommandLineArgs = new ArrayList<String>();

        String oldArg;
        for (int i = 0; i < args.length; i++) {
            oldArg = args[i];

            if ("-c".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(INSTANCES.getShortForm()));
            }
            else if ("-detached".equalsIgnoreCase(oldArg)) {
                System.out.println(ModuleLegacy.resources.get("sim.detached.deprecated"));
            }
            else if ("-R".equals(oldArg)) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.23", new String[] {}));
            }
            else {
                newCommandLineArgs.add(oldArg);
            }
        }

        return newCommandLineArgs.toArray(new String[newCommandLineArgs.size()]);
    }

    // starts simulator server
    public static void main(String[] args) {
        // Startup order matters: environment and banner, remote-init argument handling, parsing,
        // server construction, shutdown hook, registry attach, then the license check.
        new Environment("Simulator Server", 1, true);
        
        Environment.banner(ModuleLegacy.resources.get("sim.banner")); //$NON-NLS-1$
        
        // Remote-init handling may replace the argument array before any parsing happens.
        args = RemoteInitServerImpl.checkForRemoteInit(1, args);
        
        LisaProductInfo.welcome();
        System.out.println();
        
        String name = SimulatorServer.DEF_TARGET_NAME;
        boolean force = false;
        // Defaults used when the related arguments are absent or invalid: 256 instances, no forced
        // override, and no lab name, so the server keeps "Default".
        int instances = 256;
        String myLabName = null;
        
        try {
            String[] newCommandLineArgs = upgradeOldCommandLineArgs(args);
            
            // Arguments are parsed after legacy translation; if parsing is not all right, the
            // process exits with status 255.
            CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, newCommandLineArgs, false);
            if (commandLineArgs.isAllOk()) {
                try {
                    // Consume all our arguments for saving
                    CmdLineArgumentHandler.Argument arg;
                    // Each recognized argument updates a local setting, and only after the loop
                    // are these applied to the server.
                    while ((arg = commandLineArgs.getNextArgument()) != null) {
                        CmdLineArgument spec = arg.getArgument();
                        
                        if (NAME.equals(spec)) {
                            name = arg.getValueAsString();
                            name = TestExec.lookupLisaPropsValue(name);
                            // The resolved name is also stored in the shared properties under
                            // `lisa.simulatorName`.
                            Environment.lisaProps.setProperty("lisa.simulatorName", name); //$NON-NLS-1$
                        }
                        else if (LAB_NAME.equals(spec)) {
                            myLabName = arg.getValueAsString();
                            myLabName = TestExec.lookupLisaPropsValue(myLabName);
                        }
                        else if (FORCE.equals(spec)) {
                            force = true;
                        }
                        else if (REGISTRY.equals(spec)) {
                            String regUrl = TestExec.lookupLisaPropsValue(arg.getValueAsString());
                            NetConstants.setRegistryUrl(regUrl);
                        }
                        else if (INSTANCES.equals(spec)) {
                            try {
                                // An unparsable instance count keeps the default 256 and startup
                                // continues.
                                instances = Integer.parseInt(TestExec.lookupLisaPropsValue(arg.getValueAsString()));
                            }
                            catch (NumberFormatException e) {
                                cat.warn("Couldn't parse instances value.  The default value will be used.", e); //$NON-NLS-1$
                            }
                        }
                        else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                            // The version request exits right away with status 0, after the
                            // version has been shown.
                            System.exit(0);
                        }
                    }
                }
                catch (IllegalArgumentException iae) {
                    // An invalid argument value is printed, and startup continues with the values
                    // parsed so far.
                    System.err.println(iae.getMessage());
                }
                catch (Throwable th) {
                    System.err.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.42", new String[] {}));
                    th.printStackTrace();
                    System.exit(255);
                }
                finally {
                    // The login used while parsing arguments is ended whether parsing succeeded or
                    // not.
                    LisaSecurityManager.logout();
                }
            }
            else {
                System.exit(255);
            }
            
            System.out.println(ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.9",new Object[] { name, NetConstants.getRegistryUrl(), Integer.valueOf(instances) }));
            
            if (force) {
                System.out.println(ModuleLegacy.resources.get("sim.overrideMsg"));
            }
            
            ServiceName sn = new ServiceName(name, NetConstants.getOurPort());
            System.out.println(ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.10",new Object[] { sn }));
            
            // The primary name must be set before the constructor, which reads it back after
            // registering.
            NetConstants.setOurPrimaryName(sn);
            
            SimulatorServerImpl sim = new SimulatorServerImpl(sn);
            // Capacity and lab name are applied after construction, so the constructor and a pulse
            // fired in between use the defaults.
            sim.instanceCapacity = instances;
            if (!StrUtil.isEmpty(myLabName)) sim.labName = myLabName;
            
            final SimulatorServerImpl fsim = sim;
            // The hook calls the private `shutdown()` at JVM exit so the registry learns of the
            // departure.
            Environment.setupShutdownHook(new Runnable() {
                public void run() {
                    fsim.shutdown();
                }
            });
            
            // add sim server to tr
            try {
                System.out.println(ModuleLegacy.resources.get("sim.adding2DefaultTR"));
                Environment.setTestRegistry(NetConstants.getRegistryUrl());
                // Connecting and attaching at once gives a fatal startup error here, instead of
                // waiting for the first pulse.
                sim.confirmOurConnection();

                // An invalid license or a missing simulator feature checks the license in and
                // exits with status 1, after the server has already attached.
                if (!Environment.isLicenseValid() || !FeatureMatrix.canDoSimulator()) {
                    LicenseHelper.checkIn();
                    cat.fatal(ModuleLegacy.resources.get("sim.badLicense")); //$NON-NLS-1$
                    System.exit(1);
                }
                
                // Periodic license checking starts only after a successful attach and license
                // check.
                LicenseHelper.startCheckPulse();
                
                String msg = "" + ModuleLegacy.resources.get("sim.readyMsg") + " '" + sim.getServiceName() + "'";
                cat.info(msg);
                System.out.println(msg);
            }
            catch (Exception e) {
                // Any failure while attaching or checking the license ends the process with status
                // 255.
                System.out.println(ModuleLegacy.resources.get("sim.badTRReg") + e.getMessage() + "]"); //$NON-NLS-1$
                System.exit(255);
            }
        }
        catch (Exception ex) {
            System.out.println(ModuleLegacy.resources.get("sim.exception") + " " + ex.toString()); //$NON-NLS-1$
            System.exit(255);
        }
    }
    
    /**
     * Rebuilds the list without null entries, under one lock, so no other thread sees it half
     * rebuilt.
     */
    private void removeStaleSimulators() {
        List<SimulatorClient> newList = new LinkedList<SimulatorClient>();
        synchronized (simulators) {
            for (SimulatorClient sim : simulators) {
                if (sim != null) newList.add(sim);
            }
            simulators.clear();
            simulators.addAll(newList);
        }
    }
    
    // Find and remove sim from list
    public void removeSimulator(String uid) throws RemoteException {
        // Removes only the first client whose uid matches; a second entry with the same uid stays.
        synchronized (simulators) {
            Iterator<SimulatorClient> i = simulators.iterator();
            while (i.hasNext()) {
                SimulatorClient s = i.next();
                if (uid.equals(s.getUid())) {
                    i.remove();
                    cat.info("was told to remove simulator " + s.getServiceName()); //$NON-NLS-1$
                    return;
                }
            }
        }
        // An unknown uid is only logged at debug level; no exception reaches the remote caller.
        cat.debug("Was asked to remove sim " + uid + " byt didn't find it in the list of simulators I own??"); //$NON-NLS-1$
    }
    
    /**
     * Returns null when no registry connection is held.
     */
    public ServiceName getRegistry() throws RemoteException {
        TestRegistry testRegistry = Environment.getTestRegistry();
        if (testRegistry != null) {
            return testRegistry.getServiceName();
        }
        return null;
    }
    
    /**
     * This and the next two overrides only add a MONITOR_SIMULATOR permission check before the
     * inherited behaviour.
     */
    @Override
    public String dumpThreads(String tag) throws RemoteException {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
        }
        return super.dumpThreads(tag);
    }

    @Override
    public String dumpHeap(String tag) throws RemoteException {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
        }
        return super.dumpHeap(tag);
    }
    
    @Override
    public String gc() {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
        }
        return super.gc();
    }
    
    @Override
    public byte[] getDiagnosticZip() throws RemoteException {
        // Unlike the other monitor checks, this one is scoped to this server's full URL.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
        }
        return super.getDiagnosticZip();
    }

}
