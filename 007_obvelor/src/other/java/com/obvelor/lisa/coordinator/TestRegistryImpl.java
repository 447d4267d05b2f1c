/*
 * Runs the registry process, which keeps track of the coordinator servers, simulators, VSEs and
 * VSE remote message servers of each lab in nested concurrent maps keyed first by lab name and
 * then by ServiceName. It also hands out licenses through a pluggable selector, checks users
 * through the ACL helper, and forwards component metadata, relationship events and metrics to a
 * Dradis server. main parses the command line and builds the instance; the constructor starts the
 * pulses, checks the license, creates the "Default" lab, starts the database and optional broker,
 * and registers last. Each put method adds a server to its lab map, records a lab member, starts a
 * monitor and reports the component; each remove method undoes this and reports an end time. Pulse
 * callbacks count running instances, update hourly histograms, replay payloads cached on disk
 * while Dradis was unreachable, and send events and metrics at interval boundaries.
 */
package com.obvelor.lisa.coordinator;

import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.ACLManager;
import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.acl.model.DbUser;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dcm.integration.LisaCloudBroker;
import com.obvelor.lisa.dradis.DradisClient;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.EventLogBeanEx;
import com.obvelor.lisa.dradis.client.EventTypeEnum;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.client.MetricTypeEnum;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.net.CTSClient;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.net.RemoteInitServerClient;
import com.obvelor.lisa.net.ServerRequestHandler;
import com.obvelor.lisa.net.ServiceManagerSupportClient;
import com.obvelor.lisa.net.SimulatorServerClient;
import com.obvelor.lisa.net.VSEClient;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.LoggingClient;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.plumbing.IAgentEventListener;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.report.db.InternalDatabase;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.HistogramEx;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.SiteProperties;
import com.obvelor.lisa.test.SlidingHourWindowReservoir;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.data.TestDataGenerator;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.utils.PersistentMapImpl;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.vse.remote.VSERemoteMessageClient;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServer;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FlagArgument;
import com.obvelor.util.Monitor;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.StringGeneratorPattern;
import com.obvelor.util.Utilities;
import com.obvelor.util.license.DefaultLicenseSelector;
import com.obvelor.util.license.ILicense;
import com.obvelor.util.license.LicenseException;
import com.obvelor.util.license.LicenseFactory;
import com.obvelor.util.license.LicenseGroup;
import com.obvelor.util.license.LicenseSelector;
import com.obvelor.util.license.LicenseSettings;
import com.obvelor.util.license.NoLicenseGroupException;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registered with Pulse in the constructor, so pulse() runs on that schedule; as an
 * IAgentEventListener it is added to AgentTopology at the end of startup in main, which is when
 * onAgentOnline and onAgentOffline begin to fill the live agent list.
 */
public class TestRegistryImpl extends LisaServerObjectImpl implements TestRegistry, PulseCallback, LisaServerObject, IAgentEventListener {
    @NonNls
	public final static String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";

    /**
     * Every Dradis timestamp built here uses this pattern, with millisecond precision and a zone
     * name. saveObjectToDradisCache also reuses it for cache file names after replacing spaces,
     * colons and commas. The field is static but not final.
     */
    private static String DRADIS_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS z";
    /**
     * Looked up once when the class loads; every authentication, user, audit and resource-group
     * call in this class goes through this one helper.
     */
    private static final ACLHelper ACL_HELPER = (ACLHelper) ModuleUtils.getModuleHelper(ACLHelper.class);
    public static final String FILESEP = File.separator;
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.TestRegistryImpl");
    /**
     * Read once when the class loads, so a log level changed later does not change this flag; most
     * of the methods below call cat.isDebugEnabled() directly instead.
     */
    protected static boolean DEBUG = cat.isDebugEnabled();

    /**
     * Starts at the default registry target and is replaced by the constructor argument.
     * getServiceName() rewrites its host on every call, and every Dradis bean takes its registry
     * URL from this object.
     */
    private ServiceName name = new ServiceName(DEF_REGISTRY_TARGET);
    private String dradisUrl = null;
    private DradisClient dradisClient = null;
    /**
     * JVM runtime bean used for uptime and start time; getRegistryUptime and getStartTime return 0
     * if it is null, but the Dradis payload builders call it without that check.
     */
    private RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
    /**
     * Copy-on-write list, so lab lists can be walked while labs are added or removed; getLabs
     * hands out a read-only view of this same list, not a copy.
     */
    private List<Lab> labs = new CopyOnWriteArrayList<Lab>();
    // map<labName, map<coordname, coordinator> >
    private Map<String, Map<ServiceName, CoordinatorServer>> labCoords = new ConcurrentHashMap<String, Map<ServiceName, CoordinatorServer>>();

    // <labName, sims>
    private Map<String, Map<ServiceName, SimulatorServer>> labSims = new ConcurrentHashMap<String, Map<ServiceName, SimulatorServer>>();

    // <LabName, Map<ServiceName, VirtualServiceEnvironment> >
    private Map<String, Map<ServiceName, VirtualServiceEnvironment>> labVSEs = new ConcurrentHashMap<String, Map<ServiceName, VirtualServiceEnvironment>>();

    // <LabName, Map<ServiceName, VSERemoteMessageServer> >
    private Map<String, Map<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>>> labVSERemoteMessageServers = new ConcurrentHashMap<String,Map<ServiceName,VSERemoteMessageServer<? extends VSERemotePayload>>>();
    /**
     * Keyed by the workstation's component name; each value wraps the bean that putLiveWorkstation
     * stored and that the live workstation monitor watches.
     */
    private Map<String, LiveWorkstationMonitoredObject> liveWorkstations = new ConcurrentHashMap<String, LiveWorkstationMonitoredObject>();
    /**
     * Keyed by agent name; filled only by onAgentOnline and emptied by onAgentOffline.
     */
    private Map<String, ComponentBeanEx> liveAgents = new ConcurrentHashMap<String, ComponentBeanEx>();
    /**
     * Stub receivers for runs inside this process, keyed by the unique id given to
     * registerLocalRun; findCoordinator looks up LOCAL locators here.
     */
    private Map<String, CoordinatorDataReceiver> localRuns = new ConcurrentHashMap<String, CoordinatorDataReceiver>();
    /**
     * Each monitor wraps one of the shared lab maps (or the workstation map) together with this
     * registry. A server is watched from monitorObject in its put method until unMonitorObject in
     * its remove method; the VSE monitor is also asked to stop watching removed VSE remote message
     * servers.
     */
    private Monitor csMonitor = new Monitor(new LabServerMonitor(labCoords, labs, this), 16);
    private Monitor vseMonitor = new Monitor(new LabServerMonitor(labVSEs, labs, this), 16);
    private Monitor simMonitor = new Monitor(new LabServerMonitor(labSims, labs, this), 16);
    private Monitor liveWorkstationMonitor = new Monitor(new LiveWorkstationMonitor(liveWorkstations, this), 16);
    /**
     * Interval in milliseconds given to every monitorObject call.
     */
    private static final long MONITOR_PULSE = 5000l;

    @NonNls
    private static final String REGISTRY_MAX_USER_LIFETIME_SECONDS = "registry.max.user.lifetime.seconds";
    /**
     * Fallback user-session lifetime of 1200 seconds; the constructor multiplies by 1000, so the
     * cache gets 1,200,000 ms unless the property overrides it.
     */
    private static final int DEFAULT_REGISTRY_MAX_USER_LIFETIME_SECONDS = 1200;
	private ScheduleManager cvsEngine = null;
    /**
     * When false, doshutdown checks the license back in.
     */
    private boolean local = false;
    /**
     * Decides whether status lines log at debug or info level, whether doshutdown deregisters
     * unconditionally, and whether it stops the scheduler.
     */
    private boolean embedded = false;
    /**
     * Set by the shutdown hook in main just before doshutdown; in embedded mode it stops
     * doshutdown from deregistering.
     */
    private boolean shuttingDownWithHook = false;
    /**
     * Updated only by the instance pulse: the total instance count of running coordinators, or -1
     * after a failed count. confirmLicenseRoom and the status line read it, so both can lag by up
     * to one pulse.
     */
    private AtomicInteger runningInstances = new AtomicInteger();
    /**
     * Guards dumpAllServerThreads so that only one fan-out of thread dumps runs at a time in this
     * JVM.
     */
    private static volatile boolean dumpingThreads = false;
    private static final String LAB_ID_SEP = ":";
    /**
     * Set by setLicenseGroup; passed to the selector on every license request.
     */
    private LicenseGroup licenseGroup;
    /**
     * Created lazily the first time a non-null group is set, and cleared when the group is set to
     * null; runLicenseSelector fails while it is null.
     */
    private LicenseSelector licenseSelector;

    // hourly histories of the number of registered components
    private static final HistogramEx coordsHistory = new HistogramEx(new SlidingHourWindowReservoir());
    /**
     * Like the coordinator history, each of these is fed a fresh count once a minute by the
     * metrics pulse and is registered twice in the static block.
     */
    private static final HistogramEx simsHistory = new HistogramEx(new SlidingHourWindowReservoir());
    private static final HistogramEx vsesHistory = new HistogramEx(new SlidingHourWindowReservoir());
    private static final HistogramEx worksHistory = new HistogramEx(new SlidingHourWindowReservoir());
    private static final HistogramEx agentsHistory = new HistogramEx(new SlidingHourWindowReservoir());
    
    /**
     * The order matters here. Pulses and JMX start first, then the user cache and license group
     * are set up before the license check. The "Default" lab must exist before Dradis setup and
     * registration, and register() comes last, so remote callers only see a fully built registry.
     */
    private TestRegistryImpl(ServiceName name, boolean pathfinderBroker) throws Exception {
        super();
        this.name = name;
        // The Pulse interval comes from a property, with 30 as the fallback value when the
        // property is missing or not a number.
        Pulse.addObject(this, StrUtil.safeIntValue(Environment.getProperty("lisa.defaultRegistry.pulseInterval"), 30));
        setupPulseForInstanceCount();
        setupPulseForMetrics();
        MBeanSupport.enableJMX(name.getFullURL());
        int userCacheMaxLifetime = StrUtil.safeIntValue(Environment.getProperty(REGISTRY_MAX_USER_LIFETIME_SECONDS), DEFAULT_REGISTRY_MAX_USER_LIFETIME_SECONDS);
        cat.info("User cache initialized with timeout in seconds " + userCacheMaxLifetime);
        // The user cache is given the lifetime in milliseconds; the session methods further down
        // all work on this cache.
        LisaSecurityManager.initializeUserCache(userCacheMaxLifetime * 1000);
        // Sets the group before the license check so that the selector exists by the time any
        // component asks for a license.
        setLicenseGroup(LicenseHelper.getLicenseGroup());
        Environment.setTestRegistry(this, false);
        // With true, the check also installs the duplicate-serial watcher that can later end the
        // process with exit code 253.
        if (!doLicenseCheck(true)) {
            LicenseHelper.checkIn();
            // cantStart checks the license in again and calls System.exit(253), so the constructor
            // never returns on a failed license.
            cantStart(ModuleLegacy.resources.get("treg.badLic"), null, 253);
        }
        // All four server maps and the lab list need a "Default" entry: getStatusString reads the
        // "Default" maps directly, and put methods with an empty lab name fall back to "Default".
        // serviceReset re-creates these entries.
        labCoords.put("Default", new ConcurrentHashMap<ServiceName, CoordinatorServer>());
        labSims.put("Default", new ConcurrentHashMap<ServiceName, SimulatorServer>());
        labVSEs.put("Default", new ConcurrentHashMap<ServiceName, VirtualServiceEnvironment>());
        labVSERemoteMessageServers.put("Default", new ConcurrentHashMap<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>>());
        LabUtils.createAndAddLab("Default", labs);
        // Reads the dashboard URL; when it is unset, Dradis sends are dropped instead of cached.
        setupDradisClient();
        // The internal database is started before the broker, which takes its data source and
        // connection info from the connection pool manager.
        InternalDatabase.start(InternalDatabase.Mode.REMOTE);
        // True unless the -b (nobroker) flag was given; this process then becomes the Pathfinder
        // broker using the "broker" data source.
        if (pathfinderBroker) {
            PathfinderSupport.setIsBrokerProcess();
            DataSource ds = ConnectionPoolManager.getInstance().getBrokerDataSource();
            String[] dbinfo = ConnectionPoolManager.getInstance().getDbConnectInfo("broker");
            PathfinderSupport.setDataSource(ds, dbinfo);
            PathfinderSupport.startBroker();
        }
        Environment.updateBrokerUrl(this);
        // Registration comes last so that nothing can reach this registry before its maps, labs
        // and services exist.
        register();
    }

    /** {@inheritDoc} */
	@Override
    public Properties getSiteProperties() {
        // Loads the site properties file on every call; nothing is cached here.
        return SiteProperties.loadPropertiesFile("LISA_SITE_PROPERTIES", "site.properties");
    }
    
    /**
     * Returns the URL of the stored name without refreshing the host, unlike getServiceName.
     */
    public String getName() {
        return name.getFullURL();
    }

    /**
     * Changes the shared name object by setting the host to the current host name on each call;
     * getClient and getRegistry go through here.
     */
    public ServiceName getServiceName() throws RemoteException {
        name.setHost(NetConstants.getOurHostName());
        return name;
    }

    public RegistryClient getClient() throws RemoteException {
        return new RegistryClient(getServiceName());
    }
    
    public boolean isLocal() {
        return local;
    }

    public ILicense getLicense() {
        return Environment.getLicense();
    }
    
    public LicenseGroup getLicenseGroup() {
        return licenseGroup;
    }
    
    /**
     * The selector class comes from the laf.selector.class system property and is created by
     * reflection with its no-argument constructor. Any failure, whether the class is missing, not
     * a LicenseSelector or has no such constructor, falls back to DefaultLicenseSelector. A later
     * non-null group keeps the existing selector.
     */
    public void setLicenseGroup(LicenseGroup lg) {
        licenseGroup = lg;
        if (licenseGroup == null)
            licenseSelector = null;
        else if (licenseSelector == null) {
            String lsClassName = System.getProperty("laf.selector.class", "com.obvelor.util.license.DefaultLicenseSelector");
            try {
                licenseSelector = (LicenseSelector)Class.forName(lsClassName).newInstance();
            } catch (Exception e) {
                cat.error("LicenseSelector "+lsClassName+" not loaded", e);
                cat.error("Using DefaultLicenseSelector instead");
                licenseSelector = new DefaultLicenseSelector();
            }
        }
    }
    
    /**
     * Checkout, checkin, refresh and validation share one pattern: resolve the application's
     * settings through runLicenseSelector, call the matching LicenseFactory method, and on any
     * exception log it with the appId and rethrow it unchanged.
     */
    public ILicense checkoutLicense(int appId, String productAppName, String productVersion, String productBuildNumber) throws Exception {
        try {
            LicenseSettings ls = runLicenseSelector(appId);
            cat.debug("Checking out license for appId = " + appId);
            return LicenseFactory.getLicense(ls, productAppName, productVersion, productBuildNumber);
        } catch (Exception e) {
            cat.error("Could not check out license for application id " + appId, e);
            throw e;
        }
    }
    
    public void checkinLicense(int appId, ILicense license, String productAppName, String productVersion, String productBuildNumber) throws Exception {
        try {
            LicenseSettings ls = runLicenseSelector(appId);
            cat.debug("Checking in license for appId = " + appId);
            LicenseFactory.checkinLicense(ls, license, productAppName, productVersion, productBuildNumber);
        } catch (Exception e) {
            cat.error("Could not check in license for application id " + appId, e);
            throw e;
        }
    }
    
    public ILicense refreshLicense(int appId, ILicense currentLicense, String productAppName, String productVersion, String productBuildNumber) throws Exception {
        try {
            LicenseSettings ls = runLicenseSelector(appId);
            cat.debug("Refreshing license for appId = " + appId);
            return LicenseFactory.refreshLicense(ls, currentLicense, productAppName, productVersion, productBuildNumber);
        } catch (Exception e) {
            cat.error("Could not refresh license for application id " + appId, e);
            throw e;
        }
    }
    
    public boolean isLicenseStillValid(int appId, ILicense license, String productAppName, String productVersion, String productBuildNumber) throws Exception {
        try {
            LicenseSettings ls = runLicenseSelector(appId);
            cat.debug("Validating license for appId = " + appId);
            return LicenseFactory.isLicenseStillValid(ls, license, productAppName, productVersion, productBuildNumber);
        } catch (Exception e) {
            cat.error("Could not validate license for application id " + appId, e);
            throw e;
        }
    }

    /**
     * Fails with NoLicenseGroupException when no group (and so no selector) is set, and with
     * LicenseException when the selector returns no settings for this appId.
     */
    private LicenseSettings runLicenseSelector(int appId) throws LicenseException {
        cat.debug("appId "+appId+" is requesting a license selector");
        if (licenseSelector == null)
            throw new NoLicenseGroupException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.8"));
        LicenseSettings ls = licenseSelector.select(licenseGroup, appId);
        if (ls == null)
            throw new LicenseException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.9", appId));
        return ls;
    }    
    
    public String getHostAddress() {
        return NetConstants.getOurHostName();
    }

    public Integer getBrokerPort() {
        return PathfinderSupport.getBrokerPort();
    }
    
    @NonNls
	public String [] getPathfinderDbInfo() {
        // Returns the connection info of the "broker" data source, the same value the constructor
        // gives to PathfinderSupport.
        return ConnectionPoolManager.getInstance().getDbConnectInfo("broker");
    }
    
    /**
     * With a null or empty lab name the result holds every server of every lab. Otherwise the
     * exact lab name must be a key; when it is, every lab whose name starts with it is included.
     * For example "Perf" also brings in "Perf2" and "PerfChild", while a missing "Perf" gives an
     * empty map. Keys are full URLs, so a URL found in two labs keeps the later value.
     */
    public Map<String, CoordinatorServer> getCoordinatorServers(final String labName) {
    	
        Map<String, CoordinatorServer> m = new HashMap<String, CoordinatorServer>();
        if(StrUtil.isEmpty(labName)) {
            Iterator<String> itLabs = labCoords.keySet().iterator();
            while(itLabs.hasNext()) {
            	String lab = itLabs.next();
                Map<ServiceName, CoordinatorServer> coords = labCoords.get(lab);
                Iterator<Map.Entry<ServiceName, CoordinatorServer>> itCoords = coords.entrySet().iterator();
                while(itCoords.hasNext()) {
                	Map.Entry<ServiceName, CoordinatorServer> oneCoord = itCoords.next();
                    m.put(oneCoord.getKey().getFullURL(), oneCoord.getValue());
                }
            }
        }
        else if (labCoords.containsKey(labName)) {	
            Iterator<String> keys = labCoords.keySet().iterator();
            while (keys.hasNext()) {
            	String lab = keys.next();
            	if(lab.startsWith(labName)) {
            		Map<ServiceName, CoordinatorServer> factories = labCoords.get(lab);
            		for(java.util.Map.Entry<ServiceName, CoordinatorServer> e: factories.entrySet()) {
                		m.put(e.getKey().getFullURL(), e.getValue());
            		}
            	}
            }
        }
        
        if (cat.isDebugEnabled())
            cat.debug("getCoordinatorServers '"+labName+"' returning "+m);
        return m;
    }

    public List<Lab> getLabs() {
        // The view is live: labs added or removed later show up in it, but callers cannot change
        // the list through it.
        return Collections.unmodifiableList(labs);
    }
    
    public List<String> getLabNames() {
    	List<String> names = new ArrayList<String>();
    	getLabNames(labs, names);
    	return names;
    }
    
    /**
     * Depth-first walk that adds each lab's fully qualified name before the names of its child
     * labs.
     */
    private void getLabNames(List<Lab> labs, List<String> names) {
    	Iterator<Lab> i = labs.iterator();
    	while(i.hasNext()) {
    		Lab lab = i.next();
    		names.add(lab.getFullyQualifiedName());
    		getLabNames(lab.getChildLabs(), names);
    	}
    }
    

    /**
     * Gets the current list of labs that the registry knows about.
     * This will be done via a remote call to the broker.
     * @return A list of labs.  Empty or null list means no labs found.
     */
    public Collection<Lab> getRunnableLabList() throws RemoteException {
        // Checks the list-labs permission before the broker is contacted; any failure from the
        // broker comes back wrapped in a RemoteException.
        if ( ! LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_LIST_LABS)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_LIST_LABS));
        }

        try {
            Collection<Lab> labs = LisaCloudBroker.getLabs(null);
            return Collections.unmodifiableCollection(labs);
        } catch (Exception ex) {
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.11"), ex);
        }
    }

    /**
     * Will attempt to reach the broker and launch the specified lab.
     *
     * @param labKey What lab to attempt to launch.
     * @return The Lab that was launched.
     */
    public Lab startRunnableLab(LabKey labKey) throws RemoteException {
        // The permission check runs before the cloud check, so a caller without rights gets a
        // SecurityException even when cloud support is off; with cloud off the method returns
        // null.
        if ( ! LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_START_STOP_LABS,
                ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.12", labKey.getId()), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_START_STOP_LABS));
        }
        try {
            if ( ! LisaCloudBroker.isCloudEnabled()) return null;
            Lab labTemplate = LisaCloudBroker.getLabTemplate(labKey);

            // Create a name for the lab
            String newLabName = ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.13", labTemplate.getName(), ServerRequestHandler.getCurrentRequestUser().getUniqueId().replace("@", "-"));
            return LisaCloudBroker.startRunnableLab(labKey, newLabName, null);
        } catch (LabException e) {
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.14", e.getMessage()), e);
        }
    }

    /**
     * Attempt to reach the broker and remove the given lab.
     * @param labKey Lab to attempt to remove.
     */
    public void killRunnableLab(LabKey labKey) throws RemoteException {
    	// denied is set only on the SecurityException path; the finally block reads it to leave
    	// local state alone when the caller had no right to kill the lab.
    	Lab labToKill = null;
    	boolean denied = false;
    	if (labKey == null) {
    		throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.15"));
    	}
        try {
            // The finally block runs on this early return too, so local servers and the lab entry
            // are still dropped when cloud support is off.
            if ( ! LisaCloudBroker.isCloudEnabled()) {
            	cat.info("Attempting to kill a lab with no lab provider registered.");
            	return;
            }
            
            labToKill = LabUtils.getLab(labKey, getLabs());
            if (labToKill != null) {
                // A kill is allowed when ACL is off, when the caller owns the lab, or when the
                // caller may kill other users' labs. When the key matches no local lab, nothing is
                // killed at the broker, but the finally block still runs its cleanup.
                if (!ACLManager.isAclEnabled() || labToKill.getOwner().getUniqueId().equals(LisaSecurityManager.getCurrentUser().getUniqueId())
                	|| LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_KILL_OTHER_LABS, ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.12", labKey.getId()), null)) {
	        		LisaCloudBroker.killLab(labKey);
	        	}
	            else {
	            	denied = true;
	            	throw new SecurityException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.16"));
	            }
            }
        } 
        catch (LabException e) {
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.17", e.getMessage()), e);
        }
        finally {
        	if (!denied) {
        		// removeLab(LabKey) calls removeServersFromLocals again after taking the lab out
        		// of the list, so this second pass finds no lab and only logs a warning. A
        		// LabException from the broker still leads to this cleanup before the
        		// RemoteException leaves.
        		removeServersFromLocals(labKey);
        		removeLab(labKey);
        	}
        }
    }
    
    /**
     * Get lab with the given LabKey.
     * If not null, the caller should use getName on the result to ensure that the lab was found.
     * This is due to the equivalence definition of LabKey requiring it to be empty to match a non-empty Lab.
     * So if this method returns an empty Lab, that means no matches so don't assume a match.
     * @param labKey The key that was given to use by the broker.
     */
    public Lab getLab(LabKey labKey) throws RemoteException {
    	// A null key or a key whose string form is empty is refused; any other key goes to
    	// LabUtils, which may return an empty Lab for no match, as the comment above describes.
    	if (labKey == null || StrUtil.isEmpty(labKey.toString())) {
    		throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.18"));
    	}
    	return LabUtils.getLab(labKey, labs);
    }
    
    /**
     * Removes servers of a given lab from their caches
     * @param labKeyToKill - LabKey of lab to remove components from caches for.
     */
    private void removeServersFromLocals(LabKey labKeyToKill) {
    	// Drops each member's server from the local maps according to its app id. The ids match
    	// those passed to addLabMemberIfNeeded: 1 for simulators, 2 for coordinator servers and 8
    	// for VSEs. Members with app id 6 (VSE remote message servers) and any other id are left
    	// as they are.
    	Lab labToKill = LabUtils.getLab(labKeyToKill, getLabs());
    	if (labToKill != null) {
        	for (LabMember member : labToKill.getLabMembers()) {
        		
        		switch (member.getAppId()) {
        			case 1:
        				removeSimulator(labToKill.getName(), member.getServiceName());
        				break;
        			case 2:
        				removeCoordinatorServer(labToKill.getName(), member.getServiceName());
        				break;
        			case 8:
        				removeVirtualServiceEnvironment(labToKill.getName(), member.getServiceName());
        				break;
        			default:
        				// other app ids have nothing cached here
        		}
        	}
    	}
    	else {
    		cat.warn("We were asked to remove servers from their caches but were unable to find the lab with key " + labKeyToKill.toString() + " operation ignored");
    	}
    	
    }

    public boolean isCloudEnabled() throws RemoteException {
        return LisaCloudBroker.isCloudEnabled();
    }

    public void putLab(Lab labToPut) {
        // Labs without a fully qualified name are refused with a log entry instead of an
        // exception.
        if (labToPut == null || StrUtil.isEmpty(labToPut.getFullyQualifiedName())) {
            cat.error("Lab or labId was null.  Could not put in collection.");
            return;
        }
        LabUtils.putLab(labToPut, labs);
    }

    public Lab getLab(final String fqLabName) {
        return LabUtils.getLab(fqLabName, labs);
    }
    
    public void removeLab(final LabKey labKey) {
        // Removes the lab first, so the removeServersFromLocals call that follows can no longer
        // find it and only logs a warning.
        LabUtils.removeLab(labKey, labs);
        removeServersFromLocals(labKey);
    }
    
    public void removeLab(final String fqLabName) {
        LabUtils.removeLab(fqLabName, labs);
    }
    
    /**
     * Add a stub CoordinatorDataReceiver so that the local process can
     * collect data.
     * @return a CoordinatorBridge to talk to the stub for the data stored.
     */
    public CoordinatorBridge registerLocalRun(String uniqueId)
        throws RemoteException {
        // Any receiver already stored under the same unique id is replaced; unregisterLocalRun
        // destroys only the one stored at that moment.
        CoordinatorDataReceiver receiver =
            new CoordinatorDataReceiver(getServiceName(), uniqueId);
        localRuns.put(uniqueId, receiver);
        return receiver.getClient();
    }
    
    /**
     * unregister the stub Receiver.
     */
    public void unregisterLocalRun(String uniqueId) {
        // Unknown ids are ignored; a receiver that is found is destroyed once it is out of the
        // map.
        CoordinatorDataReceiver receiver = localRuns.remove(uniqueId);
        if (receiver != null)
            receiver.destroy();
    }
    
    /**
     * find the coordinator object with the given stagingId.
     * @param locator see {@link com.obvelor.lisa.coordinator.CoordinatorLocator}.
     * `null` if unable to find the specified coordinator.
     */
    public Coordinator findCoordinator(String locator)
        throws RemoteException {
        
        // Any failure while parsing the locator, Errors included, makes the method return null
        // rather than throw.
        CoordinatorLocator cl;
        try {
            cl = new CoordinatorLocator(locator);
        } catch (Throwable th) {
            // anything screwy here means no coordinator
            return null;
        }
        
        String stagingId = cl.getStagingId();
        CoordinatorDataReceiver receiver;
        // LOCAL looks the staging id up among in-process runs. CS takes the first name as a
        // coordinator server and scans its coordinators for a matching unique id. VSE takes the
        // first name as the environment and the second as the service. Any case without a match
        // falls through to null.
        switch (cl.getPlace()) {
            case LOCAL:
                receiver = localRuns.get(stagingId);
                if (receiver != null)
                    return receiver.getCoordinator();
                break;
            
            case CS:
                CoordinatorServer cs = null;
                try {
                    // Lookup failures, including a lab that would need cloud provisioning, are
                    // swallowed so the method returns null instead of throwing.
                    cs = getCoordinatorServer(cl.getNames()[0]);
                } catch (Exception keepGoing) {}
                if (cs != null) {
                    for (Coordinator c : cs.getCoordinators().values()) {
                        if (stagingId.equals(c.getUniqueId()))
                            return c;
                    }
                }
                break;
                
            case VSE:
                VirtualServiceEnvironment vse = getVirtualServiceEnvironment(cl.getNames()[0]);
                VirtualService vs = null;
                if (vse != null) {
                    try {
                        // An IllegalArgumentException from the VSE counts as "no such service" and
                        // leads to null.
                        vs = vse.getService(cl.getNames()[1]);
                    } catch (IllegalArgumentException iae) {}
                }
                if (vs != null)
                    return vs.getCoordinator();
                break;
        }
        
        return null;
    }

    /**
     * With a lab name only that lab's coordinator servers are listed, as "name@lab"; otherwise
     * those of every lab are. When cloud support is on, the cloud's Coordinator labs are appended;
     * errors on that path are logged and the partial list is returned.
     */
    public List<String> getCoordinatorServersAvailableToStage(String labName) {
        List<String> all = new ArrayList<String>();
        
        if(!StrUtil.isEmpty(labName)) {
            populateCoordinatorServersList(labName, all);
        } else {
        	for (Map.Entry<String, Map<ServiceName, CoordinatorServer>> e: labCoords.entrySet()) {
        		populateCoordinatorServersList(e.getKey(), all);
        	}
        }
        
        try {
        	if (!isCloudEnabled())
        		return all;
        } catch (RemoteException e) {
        	cat.error("There was an error trying to get lab lists while getting available Coordinator servers. " + e.getMessage(), e);
            return all;
        }
        
        // add any from the cloud, too
        try {
            Collection<Lab> labs = LisaCloudBroker.getLabs("Coordinator");
            all.addAll(getStringOfLabs(labs));
        } catch (Exception e) {
            cat.error("Error loading CS list from DCM: " + e.getMessage(), e);
        }
        return all;
    }

    private List<String> getStringOfLabs(Collection<Lab> labs) {
        ArrayList<String> list = new ArrayList<String>();
        for (Lab lab: labs) {
            // Each cloud entry is the provider prefix, the lab key separator and the fully
            // qualified lab name.
            list.add(lab.getProviderPrefix() + LabUtils.LAB_KEY_SEP + lab.getFullyQualifiedName());
        }
        return list;
    }

    /**
     * Adds one "shortName@labName" entry per server in that exact lab, so a server "cs1" in
     * "Default" gives "cs1@Default"; an unknown lab adds nothing.
     */
    private void populateCoordinatorServersList(String labName, List<String> all) {
        Map<ServiceName, CoordinatorServer> coords = labCoords.get(labName);
        if (coords == null) {
            return;
        }
        for (ServiceName sn : coords.keySet()) {
            all.add(""+sn.getName()+"@"+labName+"");
        }
    }

    /**
     * For a server that lives in a cloud lab, a new full staging lab is launched. It is named from
     * the model archive name, the staging document's base name and the user id with '@' replaced
     * by '-'. The first coordinator server of that lab is returned, or null on a
     * SecurityException; otherwise the one-argument lookup is used.
     */
    public CoordinatorServer getCoordinatorServer(String name, ModelArchiveInfo marInfo) throws LabException, RemoteException {
        String csName = LabUtils.parseServerName(name);
        if (isCloudEnabled() && LisaCloudBroker.isServerInALab(csName)) {
            String stageDocName = marInfo.getDeploymentParameter("StagingDocument");
            stageDocName = getRunName(stageDocName);
            String newLabName = ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.19", marInfo.getName(), stageDocName, ServerRequestHandler.getCurrentRequestUser().getUniqueId().replace("@", "-"));            
            List<CoordinatorServer> cses = null;
            try {
                cses = LisaCloudBroker.launchFullTestStagingLab(csName, newLabName);
                CoordinatorServer coordinatorServer = cses.get(0);
                cat.debug("Picked cloud coord " + coordinatorServer.getName());
                return coordinatorServer;
            } catch (SecurityException e) {
                return null;
            }
        }
        return getCoordinatorServer(name);
    }
    
    @NonNls
	private String getRunName(String stageDocName) {
        // Keeps only the last path part and removes every ".stg" in it, so "tests/run1.stg"
        // becomes "run1".
        File file = new File(stageDocName);
        return file.getName().replace(".stg", "");
    }

    /**
     * Lab and server names are both parsed from the combined name. Cloud servers lead to a new
     * staging lab as in the overload above. A lab with no local map gives null, and otherwise the
     * server is looked up in that lab's map.
     */
    public CoordinatorServer getCoordinatorServer(String name) throws LabException, RemoteException {
        String labName = LabUtils.getOrMakeLabName(name);
        String csName = LabUtils.parseServerName(name);
        if (isCloudEnabled() && LisaCloudBroker.isServerInALab(csName)) {
            List<CoordinatorServer> cses = null;
            try {
                cses = LisaCloudBroker.launchFullTestStagingLab(csName, ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.20", ServerRequestHandler.getCurrentRequestUser().getUniqueId().replace("@", "-")));
                CoordinatorServer coordinatorServer = cses.get(0);
                cat.debug("Picked cloud coord " + coordinatorServer.getName());
                return coordinatorServer;
            } catch (SecurityException e) {
                return null;
            }
        }
        Map<ServiceName, CoordinatorServer> factories = labCoords.get(labName);
        if (factories == null) {
            cat.debug(new StringBuilder()
                .append("getCoordinatorServer got asked for lab name: '")
                .append(labName)
                .append("' but couldn't locate that lab.  ")
                .append("We will check to see if this is a lab to be cloud provisioned.").toString());
            return null;
        }
        if (factories.size() > 0) {
            // The Random is seeded with the current time, so two calls in the same millisecond
            // pick the same server. With 3 servers and nextInt() = -7, -7 % 3 = -1 and abs gives
            // 1, so one key is skipped and the second is taken.
            if (StrUtil.isEmpty(csName) || csName.equals("auto")) { // an empty or "auto" name picks a random server
                Random r = new Random(System.currentTimeMillis());
                int index = Math.abs(r.nextInt() % factories.size());
                Iterator<ServiceName> i = factories.keySet().iterator();
                while (index > 0) {
                    i.next();
                    index--;
                }
                csName = i.next().getName();
                if (cat.isDebugEnabled()) {
                    cat.debug("picked random name '"+csName+"'");
                }
            }
        }
        
        // The first match on short name wins, whatever the port.
        for (ServiceName check : factories.keySet()) {
            if (check.getName().equals(csName)) {
                return factories.get(check);
            }
        }

        // okay, try this -- just in case
        ServiceName sn;
        try {
            // As a last try, builds a ServiceName with the default port for app id 2 and looks it
            // up as an exact key; if the name cannot be built, the default coordinator server
            // target on that port is tried instead.
            sn = new ServiceName(csName, NetConstants.getDefaultPort(2));
        } catch (Exception e) {
            // bad news here, probably
            cat.warn("tried to build a service name from '"+csName+"' and it didn't work out so well. looking for default CS name now...");
            
            sn = new ServiceName(CoordinatorServer.DEF_CS_TARGET, NetConstants.getDefaultPort(2));
        }
        if (factories.containsKey(sn)) {
            return factories.get(sn);
        }
        
        if (cat.isDebugEnabled()) {
            cat.debug("getCoordinatorServer got asked for name: '"+csName+"' but couldn't locate that CS");
        }

        return null;
    }
    
    /**
     * An empty lab name means "Default". A server whose short name is already in the lab is
     * refused, but a Remote or LabException during that check is only logged and registration goes
     * on. After the license check the lab is created if needed, then the server is stored,
     * recorded as member app id 2, monitored and reported to Dradis.
     */
    public void putCoordinatorServer(String labName, CoordinatorServerClient csClient) throws RemoteException, TestRunException {
        if (StrUtil.isEmpty(labName)) {
            labName = "Default";
        }
        
        String shortName = csClient.getServiceName().getName();
        try {
            if (getCoordinatorServer(""+shortName+"@"+labName+"") != null) {
                throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.21", shortName), null);
            }
        } catch (RemoteException e) {
            cat.error("Failed during put coordinator.", e);
        } catch (LabException e) {
            cat.error("Failed during put coordinator.", e);
        }

        if (!FeatureMatrix.canBeAServer())
            throw new TestRunException(ModuleLegacy.resources.get("treg.noCSLic"), null);

        // A new lab gets both its map entry and a Lab object; addLabMemberIfNeeded needs the Lab
        // to exist.
        if (!labCoords.containsKey(labName)) {
            labCoords.put(labName, new ConcurrentHashMap<ServiceName, CoordinatorServer>());
            LabUtils.createAndAddLab(labName, labs);
        }

        Map<ServiceName, CoordinatorServer> factories = labCoords.get(labName);
        factories.put(csClient.getServiceName(), csClient);
        cat.info("Added coordinator "+csClient.getServiceName().getFullURL()+" to lab "+labName);
        addLabMemberIfNeeded(labName, csClient, 2);

        csMonitor.monitorObject(csClient, MONITOR_PULSE);
        
        // update the dradis metadata with the new component
        ComponentBeanEx cb = new ComponentBeanEx();
        cb.setRegistryUrl(name.getFullURL());
        cb.setComponentType(""+ComponentTypeEnum.COORDINATOR.getDatabaseValue());
        cb.setComponentUrl(csClient.getServiceName().getFullURL());
        cb.setComponentName(csClient.getServiceName().getName());
        cb.setLabName(labName);
        // A RemoteException caused by NoSuchMethodException means the remote server lacks this
        // call, and the field is left unset. Any other RemoteException leaves the method, with the
        // server already stored and monitored.
        try {
            cb.setLisaVersion(csClient.getLisaVersion());
        } catch (RemoteException re) {
            if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
        }
        try {
            cb.setOsName(csClient.getOsName());
        } catch (RemoteException re) {
            if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
        }
		try {
			cb.setJavaVersion(csClient.getJavaVersion());
        } catch (RemoteException re) {
            if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
		}
        
		// When the server cannot report its start time, the registration time is used instead.
		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
		try {
			cb.setLastStartTime(sdf.format(new Date(csClient.getStartTime())));
		} catch (RemoteException re) {
			if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
			else {
	            cb.setLastStartTime(sdf.format(new Date()));
			}
		}
		
        // update "relationships"
        dradisCoordRels.put(cb.getComponentName(), cb);
        
        // call module in dradis client to update metadata
        sendComponentToDradis(cb);
    }

    /**
     * Matches members by short service name. A matching member is marked ready and given the new
     * ServiceName; otherwise a member is built from the name, app id, host and port. The lab must
     * already be known to getLab(String), which the put methods ensure.
     */
    private void addLabMemberIfNeeded(String labName, LisaServerObject server, int appId) throws RemoteException {
        boolean foundMember = false;
        for (LabMember member : getLab(labName).getLabMembers()) {
            if (member.getName().equals(server.getServiceName().getName())) {
                member.setLisaServerReady(true);
                member.setServiceName(server.getServiceName());
                foundMember = true;
                break;
            }
        }

        if (!foundMember) {
            LabMember member = new LabMemberImpl();
            member.setName(server.getServiceName().getName());
            member.setAppId(appId);
            member.setIp(server.getServiceName().getHost());
            member.setPort(server.getServiceName().getPort());
            member.setServiceName(server.getServiceName());
            member.setLisaServerReady(true);
            cat.info("added lab member "+member+" to "+labName);
            getLab(labName).addLabMember(member);
        }
    }

    /**
     * Removes every member whose name equals the short name, and expects getLab to find the lab.
     */
    private void removeLabMemberIfNeeded(String labName, String shortName) {
        cat.debug("removeLabMemberIfNeeded for "+shortName);
        for (LabMember member : getLab(labName).getLabMembers()) {
            cat.debug("checking "+member.getName());
            if (member.getName().equals(shortName)) {
                cat.debug("removing "+member.getName());
                getLab(labName).removeLabMember(member);
            }
        }
    }
    
    public void removeCoordinatorServer(String labName, ServiceName coordName) {
    	removeCoordinatorServer(labName, coordName, null);
    }

    /**
     * Does nothing when the lab key is unknown. Otherwise the server leaves the map and its lab
     * member is removed; only if the server was really in the map is monitoring stopped and an end
     * time sent. That is a metrics bean when cmb is given and a bare component bean otherwise.
     */
    public void removeCoordinatorServer(String labName, ServiceName coordName, ComponentMetricsBean cmb) {
        cat.info("Asked to remove coordinator server "+coordName+" from lab :"+labName);

        if (labCoords.containsKey(labName)) {
            CoordinatorServer cs = labCoords.get(labName).remove(coordName);
            removeLabMemberIfNeeded(labName, coordName.getName());
            if (cs == null) {
                cat.warn("Couldn't find a cs by that name??");
            }
            else {
                csMonitor.unMonitorObject(cs);

                SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
                String eventTime = sdf.format(new Date());
                if (cmb != null) {
                    cmb.setLastEndTime(eventTime);
                	List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
                	cmbeans.add(cmb);
                    try {
						// sendMetricsToDradis already logs its own RemoteExceptions; this catch
						// covers what it declares.
						sendMetricsToDradis(cmbeans);
					} catch (RemoteException re) {
						cat.error(re.getMessage(), re);
					}
                }
                else {
                    ComponentBeanEx cb = new ComponentBeanEx();
                    cb.setRegistryUrl(name.getFullURL());
                    cb.setComponentType(""+ComponentTypeEnum.COORDINATOR.getDatabaseValue());
                    cb.setComponentUrl(coordName.getFullURL());
                    cb.setComponentName(coordName.getName());
                    cb.setLabName(labName);
                    cb.setLastEndTime(eventTime);
                    sendComponentToDradis(cb);
                }
            }
        }
    }

    /**
     * Unlike getSimulator this needs the exact lab key and does not merge labs with the same
     * prefix. A short-name match comes first, then an exact key with the default port for app id
     * 8.
     */
    public VirtualServiceEnvironment getVirtualServiceEnvironment(String name) {
        String labName = LabUtils.getOrMakeLabName(name);
        String serverName = LabUtils.parseServerName(name);
        if (!labVSEs.containsKey(labName)) {
            return null;
        }
        Map<ServiceName, VirtualServiceEnvironment> vses = labVSEs.get(labName);
        for (ServiceName check : vses.keySet()) {
            if (check.getName().equals(serverName)) {
                return vses.get(check);
            }
        }

        ServiceName sn = new ServiceName(serverName, NetConstants.getDefaultPort(8));
        if (vses.containsKey(sn)) {
            return vses.get(sn);
        }

        return null;
    }

    /**
     * Works like putCoordinatorServer, except that a failed duplicate lookup is not caught here,
     * the member app id is 8 and the VSE monitor is used.
     */
    public void putVirtualServiceEnvironment(String labName, VSEClient vseClient) throws RemoteException, TestRunException {
        if (StrUtil.isEmpty(labName)) {
            labName = "Default";
        }

        if (cat.isInfoEnabled()) {
            cat.info("Attempting to add a VSE Server shortName='" + vseClient.getServiceName().getName()
                    + "', labName='" + labName + "', name='" + vseClient.getServiceName().getFullURL()+"'");
        }
        
        if (getVirtualServiceEnvironment(""+vseClient.getServiceName().getName()+"@"+labName+"") != null) {
            throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.22",vseClient.getServiceName().getName(), labName), null);
        }

        if (!FeatureMatrix.canBeAServer())
            throw new TestRunException(ModuleLegacy.resources.get("vse.badLicense"), null);

        if (!labVSEs.containsKey(labName)) {
            labVSEs.put(labName, new ConcurrentHashMap<ServiceName, VirtualServiceEnvironment>());
            LabUtils.createAndAddLab(labName, labs);
        }
        Map<ServiceName, VirtualServiceEnvironment> vses = labVSEs.get(labName);
        if (vses.containsKey(vseClient.getServiceName())) {
            cat.warn("A VSE Server is being re-registered in the specified LISA Registry using the name '"
             + vseClient.getServiceName().getName() + "@" + labName + ".", null);
        	}
        vses.put(vseClient.getServiceName(), vseClient);
        if (cat.isInfoEnabled()) {
            cat.info("Added vse "+vseClient.getServiceName().toString()+" to lab "+labName);
        }

        try {
            // Probes the VSE with a remote call; a RemoteException here is logged as a warning and
            // registration goes on.
            vseClient.getHostAddress();
        } catch (RemoteException e) {
            cat.warn("failed to determine hostname for "+vseClient.getServiceName().toString()+"@"+labName, e);
        }

        addLabMemberIfNeeded(labName, vseClient, 8);

        vseMonitor.monitorObject(vseClient, MONITOR_PULSE);
        
        // update the dradis metadata with the new component
        ComponentBeanEx cb = new ComponentBeanEx();
        cb.setRegistryUrl(name.getFullURL());
        cb.setComponentType(""+ComponentTypeEnum.VSE.getDatabaseValue());
        cb.setComponentUrl(vseClient.getServiceName().getFullURL());
        cb.setComponentName(vseClient.getServiceName().getName());
        cb.setLabName(labName);
        try {
            cb.setLisaVersion(vseClient.getLisaVersion());
        } catch (RemoteException re) {
            if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
        }
        try {
            cb.setOsName(vseClient.getOsName());
        } catch (RemoteException re) {
            if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
        }
		try {
			cb.setJavaVersion(vseClient.getJavaVersion());
        } catch (RemoteException re) {
            if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
		}

		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
		try {
			cb.setLastStartTime(sdf.format(new Date(vseClient.getStartTime())));
		} catch (RemoteException re) {
			if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
			else {
	            cb.setLastStartTime(sdf.format(new Date()));
			}
		}
		
        // update "relationships"
        dradisVseRels.put(cb.getComponentName(), cb);
        
        // call module in dradis client to update metadata
        sendComponentToDradis(cb);
    }

    public void removeVirtualServiceEnvironment(String labName, ServiceName vseName) {
    	removeVirtualServiceEnvironment(labName, vseName, null);
    }

	/**
	 * The lab member is removed before the map entry here, the reverse of removeCoordinatorServer;
	 * the end-time reporting is the same.
	 */
	public void removeVirtualServiceEnvironment(String labName, ServiceName vseName, ComponentMetricsBean cmb) {
        cat.info("Asked to remove vse " + vseName + " from lab " + labName);

        if (labVSEs.containsKey(labName)) {
            removeLabMemberIfNeeded(labName, vseName.getName());
            VirtualServiceEnvironment removed = labVSEs.get(labName).remove(vseName);
            if (removed == null) {
                cat.info("Hmm, we didn't find that VSE. Oh well.");
            }
            else {
                vseMonitor.unMonitorObject(removed);

                SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
                String eventTime = sdf.format(new Date());
                if (cmb != null) {
                    cmb.setLastEndTime(eventTime);
                	List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
                	cmbeans.add(cmb);
                    try {
						sendMetricsToDradis(cmbeans);
					} catch (RemoteException re) {
						cat.error(re.getMessage(), re);
					}
                }
                else {
                    ComponentBeanEx cb = new ComponentBeanEx();
                    cb.setRegistryUrl(name.getFullURL());
                    cb.setComponentType(""+ComponentTypeEnum.VSE.getDatabaseValue());
                    cb.setComponentUrl(vseName.getFullURL());
                    cb.setComponentName(vseName.getName());
                    cb.setLabName(labName);
                    cb.setLastEndTime(eventTime);
                    sendComponentToDradis(cb);
                }
            }
        }
    }

    /**
     * Counts of zero or less are always allowed. Otherwise the pulse-maintained count plus the
     * request may reach but not pass the license maximum: with 40 running, 15 requested and a
     * maximum of 50, 55 > 50 is refused, while 10 requested gives exactly 50 and passes.
     */
    public void confirmLicenseRoom(int instances) throws RemoteException, TestRunException {
        if (instances < 1)
            return;

        int sofar = runningInstances();
        int max = Environment.getLicense().getMaxResources();
        if ((sofar + instances) > max)
            throw new TestRunException(ModuleLegacy.resources.get("coord.badLicense1") + 
                " " + max + " " + ModuleLegacy.resources.get("coord.badLicense2"), null);
    }
    
    private int runningInstances() throws RemoteException { 
        // Returns the value cached by the last instance pulse, not a live count.
        return runningInstances.get();
    }
    
    private PulseCallback pulseCallbackForInstanceCount, pulseCallbackForMetrics;
    
    private void setupPulseForInstanceCount() {
        // Each pulse calls every registered coordinator server and sums the instances of
        // coordinators reporting status 2. Any failure at all, even a single unreachable server,
        // sets the count to -1 until the next successful pulse.
        pulseCallbackForInstanceCount = new PulseCallback() {
            public void pulse() {
                try {
                    cat.debug("Instance Pulse");
                    int count = 0;
                    for (Map<ServiceName, CoordinatorServer> factories : labCoords.values()) {
	                    Iterator<CoordinatorServer> i = factories.values().iterator();
	                    while (i.hasNext()) {
	                        CoordinatorServer cs = i.next();
	                        Iterator<Coordinator> csi = cs.getCoordinators().values().iterator();
	                        while (csi.hasNext()) {
	                            Coordinator c = csi.next();
	                            if (c.getStatus() == 2) {
	                                TestRunInfo tri = c.getTestStats();
	                                if (tri != null) {
	                                    count += tri.getInstances();
	                                }
	                            }
	                        }
	                    }
                    }
                    if (cat.isDebugEnabled()) {
                        cat.debug("Instance count " + count);
	                }
                    runningInstances.set(count);
                }
                catch (Throwable error) {
                    cat.error(error, error);
                    runningInstances.set(-1);
                }
            }
        };
        // The interval comes from its own property, with 30 as the fallback value.
        Pulse.addObject(pulseCallbackForInstanceCount, StrUtil.safeIntValue(Environment.getProperty("lisa.defaultRegistry.instancePulseInterval"), 30));
    }
    
    private void setupPulseForMetrics() {
		// Only 15 and 30 are kept; any other value, such as 45 or a missing property, becomes 60.
		int sendint = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
    	if ((sendint != 15) && (sendint != 30))
    		sendint = 60;
    	final int sendInterval = sendint;
    	
    	// Runs once a minute: replays cached Dradis payloads, adds the current component counts to
    	// the hourly histograms, and in the last minute of each send interval sends relationship
    	// events and metrics.
    	pulseCallbackForMetrics = new PulseCallback() {
            public void pulse() {
            	try {
	                cat.debug("Metrics Pulse");

					//Check the dradis cache, if files exist attempt to send them to the dradis server.
		            try {
		            	processDradisCache();
		            }
	                catch (Exception ex) {
		                cat.error(ex.getMessage(), ex);
		            }
		            
		            // update historical histograms
		            coordsHistory.update(getCoordinatorServers(null).size());
		            simsHistory.update(getSimulators(null).size());
		            vsesHistory.update(getVirtualServiceEnvironments(null).size());
		            worksHistory.update(getLiveWorkstations().size());
		            agentsHistory.update(getLiveAgents().size());
		            
            		// every sendInterval minutes, in the minute before the interval boundary
					Calendar time = Calendar.getInstance();
		            int calMinute = time.get(Calendar.MINUTE);
		            int calSecond = time.get(Calendar.SECOND);
	                // True in the minute before a boundary: with an interval of 15 that is minutes
	                // 14, 29, 44 and 59; with 60 only minute 59.
	                if (((calMinute + 1) % sendInterval) == 0) {
			            // compute time to sleep until the minute rolls over, plus two seconds
			            long sleepTime = (long)((60-calSecond + 2)*1000);
			            try {
				            Thread.sleep(sleepTime);
			            } catch (InterruptedException ie) {}
			            
			            // put in the correct four second interval
			            time = Calendar.getInstance();
			            // Two seconds past the boundary minus four seconds gives second 58 of the
			            // minute that just ended, so the timestamp falls inside the interval being
			            // reported.
			            time.add(Calendar.SECOND, -4);
			    		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
			    		String eventTime = sdf.format(time.getTime());
	
			            // send comp relationship events; updates the relationship table in dradis
			            sendRelationshipEventsToDradis(eventTime);
	
			            // send the registry metrics for the last send interval to dradis
		            	sendMetricsToDradis(getMetrics(eventTime, sendInterval));
	                }
            	} catch (RemoteException re) {
            		cat.error(re, re);
            	}
            }
        };
        Pulse.addObject(pulseCallbackForMetrics, 60);
    }
    
    /**
     * Same lookup rules as getCoordinatorServers: empty means all labs, and otherwise an existing
     * exact key includes every lab starting with that name, keyed by full URL.
     */
    public Map<String, SimulatorServer> getSimulators(final String labName) {
        Map<String, SimulatorServer> sims2go = new HashMap<String, SimulatorServer>();
        if(StrUtil.isEmpty(labName)) {
            Iterator<String> itSimsKeys = labSims.keySet().iterator();
            while(itSimsKeys.hasNext()) {
                Map<ServiceName, SimulatorServer> sims = labSims.get(itSimsKeys.next());
                Iterator<Map.Entry<ServiceName, SimulatorServer>> itSims = sims.entrySet().iterator();
                while(itSims.hasNext()) {
                    Map.Entry<ServiceName, SimulatorServer> oneSim = itSims.next();
                    sims2go.put(oneSim.getKey().getFullURL(), oneSim.getValue());
                }
            }
        }
        else if (labSims.containsKey(labName)) {
            Iterator<String> keys = labSims.keySet().iterator();
            while (keys.hasNext()) {
                String lab = keys.next();
                if(lab.startsWith(labName)) {
                    Map<ServiceName, SimulatorServer> factories = labSims.get(lab);
                    for(java.util.Map.Entry<ServiceName, SimulatorServer> e: factories.entrySet()) {
                        sims2go.put(e.getKey().getFullURL(), e.getValue());
                    }
                }
            }
        }
        if (cat.isDebugEnabled())
            cat.debug("getSimulatorServers '"+labName+"' returning "+sims2go);
        return sims2go;
    }

    /**
     * Merges the simulators of every lab whose name starts with the parsed lab name, without
     * needing the exact lab to exist. For example "sim1@Lab" also searches "Lab2". After that a
     * short-name match wins, then an exact key with the default port for app id 1.
     */
    public SimulatorServer getSimulator(String name) throws RemoteException {
        String labName = LabUtils.getOrMakeLabName(name);
        String simName = LabUtils.parseServerName(name);
        Map<ServiceName, SimulatorServer> sims = new HashMap<ServiceName, SimulatorServer>();
        for (String lab : labSims.keySet()) {
            if (lab.startsWith(labName)) {
                sims.putAll(labSims.get(lab));
            }
        }

        if (sims.size() == 0) {
            cat.warn("getSimulator - could not find sims for " + labName);
            return null;
        }
        
        for (ServiceName check : sims.keySet()) {
            if (check.getName().equals(simName)) {
                return sims.get(check);
            }
        }

        ServiceName sn = new ServiceName(simName, NetConstants.getDefaultPort(1));
        if (sims.containsKey(sn)) {
            return sims.get(sn);
        }
        cat.warn("getSimulator - simulator not found for " + name);
        return null;
    }
    
    /**
     * Follows the same steps as putCoordinatorServer, except that a failed duplicate lookup is not
     * caught, the member app id is 1 and the simulator monitor is used.
     */
    public void putSimulator(String labName, SimulatorServerClient simClient) throws RemoteException, TestRunException {
        if (StrUtil.isEmpty(labName)) {
            labName = "Default";
        }
        
        if (getSimulator(""+simClient.getServiceName().getName()+"@"+labName+"") != null) {
            throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.23",simClient.getServiceName().getName()), null);
        }

        if (!FeatureMatrix.canBeAServer())
            throw new TestRunException(ModuleLegacy.resources.get("treg.simBadLic"), null);

        Map<ServiceName, SimulatorServer> sims = labSims.get(labName);
        if (sims == null) {
            sims = new ConcurrentHashMap<ServiceName, SimulatorServer>();
            labSims.put(labName, sims);
            LabUtils.createAndAddLab(labName, labs);
        }
        cat.info("Added simulator "+simClient.getServiceName().getFullURL()+" to lab "+labName);
        sims.put(simClient.getServiceName(), simClient);
        addLabMemberIfNeeded(labName, simClient, 1);

        simMonitor.monitorObject(simClient, MONITOR_PULSE);
        
        // update the dradis metadata with the new component
        ComponentBeanEx cb = new ComponentBeanEx();
        cb.setRegistryUrl(name.getFullURL());
        cb.setComponentType(""+ComponentTypeEnum.SIMULATOR.getDatabaseValue());
        cb.setComponentUrl(simClient.getServiceName().getFullURL());
        cb.setComponentName(simClient.getServiceName().getName());
        cb.setLabName(labName);
        try {
            cb.setLisaVersion(simClient.getLisaVersion());
        } catch (RemoteException re) {
            if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
        }
        try {
            cb.setOsName(simClient.getOsName());
        } catch (RemoteException re) {
            if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
        }
		try {
			cb.setJavaVersion(simClient.getJavaVersion());
        } catch (RemoteException re) {
            if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
		}
        
		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
		try {
			cb.setLastStartTime(sdf.format(new Date(simClient.getStartTime())));
		} catch (RemoteException re) {
			if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
			else {
	            cb.setLastStartTime(sdf.format(new Date()));								
			}
		}
		
        // update "relationships"
        dradisSimRels.put(cb.getComponentName(), cb);

        // call module in dradis client to update metadata
        sendComponentToDradis(cb);
    }

    public void removeSimulator(String labName, ServiceName simName) {
    	removeSimulator(labName, simName, null);
    }
    
    /**
     * Same flow as removeVirtualServiceEnvironment: lab member first, then map entry, then
     * monitoring stopped and an end time reported only if the simulator was found.
     */
    public void removeSimulator(String labName, ServiceName simName, ComponentMetricsBean cmb) {
        cat.info("Asked to remove simulator " + simName + " from lab " + labName);
        if (labSims.containsKey(labName)) {
            removeLabMemberIfNeeded(labName, simName.getName());
            SimulatorServer removed = labSims.get(labName).remove(simName);
            if (removed == null) {
                cat.info("Hmm, we didn't find that simulator. Oh well.");
            }
            else {
                simMonitor.unMonitorObject(removed);
                
                SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
                String eventTime = sdf.format(new Date());
                if (cmb != null) {
                    cmb.setLastEndTime(eventTime);
                	List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
                	cmbeans.add(cmb);
                    try {
						sendMetricsToDradis(cmbeans);
					} catch (RemoteException re) {
						cat.error(re.getMessage(), re);
					}
                }
                else {
                    ComponentBeanEx cb = new ComponentBeanEx();
                    cb.setRegistryUrl(name.getFullURL());
                    cb.setComponentType(""+ComponentTypeEnum.SIMULATOR.getDatabaseValue());
                    cb.setComponentUrl(simName.getFullURL());
                    cb.setComponentName(simName.getName());
                    cb.setLabName(labName);
                    cb.setLastEndTime(eventTime);
                    sendComponentToDradis(cb);
                }
            }
        }
    }

    /**
     * implement Pulse interface
     */
    public void pulse() {
        // Logs status, then closes remote log writers idle for more than a minute.
        statusOutput();
        closeStaleRemoteLoggers();
        
        try {
            // Collecting all metrics makes remote calls to every server, so it only happens when
            // debug logging is on.
            if (cat.isDebugEnabled())
                cat.debug(getAllMetrics());
        } catch (RemoteException e) {
            cat.error("Error getting metrics", e);
        }
    }
    
	/**
	 * Each file in the cache directory holds one serialized payload and is handled according to
	 * its type. RegistryBean, RegistryEventsBean and RegistryMetricsBean objects go straight to
	 * the client. Single component metrics or events are wrapped through the send methods, which
	 * may cache them again under a new file name. A file is deleted only after its send returns.
	 */
	public void processDradisCache() {
        File dradiscache = new File(Environment.getTempDir(), "dradis.cache");
		if (!dradiscache.exists() && !dradiscache.mkdir()) {
            cat.error("Failed to create directory: " + dradiscache);
		} else {
			// getDradisClient pings the server on each call, so this and the checks below each
			// make a round trip.
			if (getDradisClient() == null) {setupDradisClient();}

			if (getDradisClient() != null) {
				File[] listOfFiles = dradiscache.listFiles(); 					
				for (int i = 0; i < listOfFiles.length; i++) {
				  if (listOfFiles[i].isFile()) {
					// Send it to the dradis server
					String filepath = listOfFiles[i].getPath();
					// read object from file
					try (	FileInputStream file = new FileInputStream(filepath);
							BufferedInputStream buffer = new BufferedInputStream(file);
							ObjectInputStream input = new ObjectInputStream(buffer)) {
				        Object obj = input.readObject();
						if (obj instanceof RegistryBean) {
							RegistryBean rb = (RegistryBean)obj;
				        	getDradisClient().receiveRegistryMetaData(rb);
							// The streams are closed before delete so that the file is no longer
							// open when it is removed; try-with-resources would only close them
							// afterwards.
							input.close(); buffer.close(); file.close();
							// Delete file
							if (!listOfFiles[i].delete()) {
				    			cat.error("Error deleting file '" + listOfFiles[i].getPath() + "'");
				    		}
						} else if (obj instanceof RegistryEventsBean) {
							RegistryEventsBean reb = (RegistryEventsBean)obj;
							getDradisClient().receiveRegistryEvents(reb);

				        	input.close(); buffer.close(); file.close();
							// Delete file
							if (!listOfFiles[i].delete()) {
				    			cat.error("Error deleting file '" + listOfFiles[i].getPath() + "'");
				    		}
						} else if (obj instanceof RegistryMetricsBean) {
							RegistryMetricsBean rmb = (RegistryMetricsBean)obj;
							getDradisClient().receiveRegistryMetrics(rmb);

				        	input.close(); buffer.close(); file.close();
							// Delete file
							if (!listOfFiles[i].delete()) {
				    			cat.error("Error deleting file '" + listOfFiles[i].getPath() + "'");
				    		}
						} else if (obj instanceof ComponentMetricsBean) {
							ComponentMetricsBean cmb = (ComponentMetricsBean)obj;
							List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
							cmbeans.add(cmb);
							sendMetricsToDradis(cmbeans);

				        	input.close(); buffer.close(); file.close();
							// Delete file
							if (!listOfFiles[i].delete()) {
				    			cat.error("Error deleting file '" + listOfFiles[i].getPath() + "'");
				    		}
						} else if (obj instanceof ComponentEventsBean) {
							ComponentEventsBean ceb = (ComponentEventsBean)obj;
							List<ComponentEventsBean> cebeans = new ArrayList<ComponentEventsBean>();
							cebeans.add(ceb);
							sendRelationshipEventsToDradis(cebeans);

				        	input.close(); buffer.close(); file.close();
							// Delete file
							if (!listOfFiles[i].delete()) {
				    			cat.error("Error deleting file '" + listOfFiles[i].getPath() + "'");
				    		}
						}
				    } catch (ClassNotFoundException ex) {
	                    cat.error(ex.getMessage(), ex);
				    } catch (IOException ex) {
	                    cat.error(ex.getMessage(), ex);
					}
				  }
				}
			} else {
				// With no dashboard URL set, cached payloads can never be sent, so they are
				// deleted; with a URL set but unreachable they are kept.
				if ((dradisUrl == null) || (dradisUrl.isEmpty())) {
					// Dradis is disabled, delete the cached item
					File[] listOfFiles = dradiscache.listFiles(); 
					for (int i = 0; i < listOfFiles.length; i++) {
			    		if (!listOfFiles[i].delete()) {
			    			cat.error("Error deleting file '" + listOfFiles[i].getPath() + "'");
			    		}
					}
				} else
					cat.debug("processDradisCache(): Error connecting to Enterprise Dashboard at '" + dradisUrl + "'");
			}
		}
	}
	
	/**
	 * An empty or missing URL leaves any existing client untouched; a client that cannot be built
	 * leaves the field null, which makes later sends cache or drop their payloads.
	 */
	private void setupDradisClient() {
		// Get the Enterprise Dashboard URL and create a client for it.
        dradisUrl = Environment.getProperty("lisa.enterprisedashboard.url");
        cat.debug("Enterprise Dashboard URL: " + dradisUrl);
		if ((dradisUrl != null) && (!dradisUrl.isEmpty())) {
			try {
	        	dradisClient = new DradisClient(new ServiceName(dradisUrl));
			} catch (Exception e) {
                cat.warn("Error connecting to Enterprise Dashboard at '" + dradisUrl + "'");
                cat.debug("Exception: " + e.getMessage());
			    dradisClient = null;
			}
		}
	}
	
	/**
	 * Returns the client only when a ping succeeds. A failed ping or an IllegalStateException
	 * gives null but keeps the field, and callers then rebuild it through setupDradisClient.
	 */
	private DradisClient getDradisClient() {
		try {
	    	if (dradisClient != null) {
	    		if (dradisClient.pingServer()) {
	            	// Ping returns true, carry on.
	    			return dradisClient;
	    		} else {
	    			// Returns false so we need to reinitialize the client
	    			return null;
	    		}
	    	} else {
	    		// no client has been set up
				return null;
	    	}
		} catch (IllegalStateException ise) {
			return null;
		}
	}

    private void statusOutput() {
        try {
            // if this is embedded, we probably don't want to see this all the time
            if (embedded? cat.isDebugEnabled() : cat.isInfoEnabled()) {
	            String msg = getStatusString(); 
	            if (embedded)
	                cat.debug(msg);
	            else
	                cat.info(msg);
            }
            
            if (cat.isDebugEnabled()) {
            	cat.debug("Labs: " + labs.toString());
            }
        }
        catch (RemoteException nex) {
            cat.info("Error: " + nex.getMessage(), nex);
        }
    }
    
    /**
     * One writer per remote server and the time of its last write. Both maps are only changed
     * under the class lock, which static synchronized getPrintWriter also holds.
     */
    private static final Map<ServiceName, PrintWriter> remotePrintWriters = new ConcurrentHashMap<ServiceName, PrintWriter>();
    private static final Map<ServiceName, Long> lastWritten = new ConcurrentHashMap<ServiceName, Long>();
    
    /**
     * Writers idle for more than 60000 ms are closed and forgotten; the next logMessage for that
     * server reopens the file in append mode.
     */
    private void closeStaleRemoteLoggers() {
        long now = System.currentTimeMillis();
        synchronized (TestRegistryImpl.class) {
            for (Map.Entry<ServiceName, Long> entry : lastWritten.entrySet()) {
                if (now - entry.getValue() > 60000) {
                    cat.info("Shutting down idle remote logger for "+entry.getKey());
                    lastWritten.remove(entry.getKey());
                    PrintWriter pw = remotePrintWriters.remove(entry.getKey());
                    if (pw != null) {
                        pw.close();
                    }
                }
            }
        }
    }

    /**
     * Reads the "Default" entries directly, so the constructor and serviceReset must keep them in
     * all three maps.
     */
    private String getStatusString() throws RemoteException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ModuleLegacy.resources.get("treg.status1",numLisaServers(labCoords)));
        stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status2",numLisaServers(labSims)));
        stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status3",numLisaServers(labVSEs)));
        stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status4",runningInstances()));
        stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status5",getLabCount(labs)));
        stringBuilder.append(" ").append(Utilities.getJvmHeapInfo());                    
        stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status6",labSims.get("Default").size()));
        stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status7",labVSEs.get("Default").size()));
        stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status8",labCoords.get("Default").size()));                    
        stringBuilder.append(" ").append(Utilities.getCpuInfo());                    
        stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status9",getGcTimePercent()));                    
        return stringBuilder.toString();
    }
    
    /**
     * Counts labs at every depth: two top labs, one of them with three children, give 5.
     */
    private int getLabCount(List<Lab> labs) {
    	   int count = labs.size();
    	   Iterator<Lab> i = labs.iterator();
    	   while(i.hasNext()) {
    	     Lab lab = i.next();
    	     if(lab.getChildLabs()!=null && !lab.getChildLabs().isEmpty()) {
    	       count+=getLabCount(lab.getChildLabs());
    	     }
    	   }
    	   return count;
    }

    public Map<String, Integer> findSimulatorsForLoad(Integer instances,
                                                      String coordServerName,
                                                      Configuration config)
        throws RemoteException, TestRunException {
        return findSimulatorsForLoad(instances.intValue(), coordServerName, config, 0);
    }
    
    /**
     * Tries up to maxDepth + 1 times (9 with the default of 8), sleeping 500 ms between tries,
     * then fails. Candidates are the lab's simulators that the caller's granted resource groups
     * allow. Each try picks random simulators without replacement and gives each min(capacity,
     * remaining). A retry returns a fresh result and does not merge it with the previous one.
     */
    private Map<String, Integer> findSimulatorsForLoad(int instances,
                                                       String coordServerName,
                                                       Configuration config,
                                                       int depth)
        throws RemoteException, TestRunException {
        if (cat.isDebugEnabled())
            cat.debug("(findSimulatorsForLoad) instances="+instances+" depth="+depth);
        String sMaxDepth = System.getProperty("lisa.coordinator.findSimulatorsForLoad.maxDepth");
        int maxDepth = StrUtil.safeIntValue(sMaxDepth, 8);
        if (depth > maxDepth)
            throw new TestRunException(ModuleLegacy.resources.get("treg.badfindsims") + 
                " " + ModuleLegacy.resources.get("treg.badfindsim2"), null);

        Random r = new Random(System.currentTimeMillis());

        Map<String, Integer> ht = new Hashtable<String,Integer>();

        String labName = LabUtils.getOrMakeLabName(coordServerName);
        Map<String, SimulatorServer> sims = getSimulators(labName);
        
        List<IResource> simResources = null;
        try {
            // Any non-remote failure while reading granted resources is wrapped in a
            // RemoteException.
            simResources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR, config);
        }
        catch (Exception e) {
            if (e instanceof RemoteException) {
                throw (RemoteException)e;
            }
            throw new RemoteException("Couldn't get available resources", e);
        }
        
        Vector<SimulatorServer> v = new Vector<SimulatorServer>();
        for (SimulatorServer s: sims.values()) {
            if (LisaSecurityManager.isResourceAuthorized(s.getServiceName().getName(), s.getLabName(), simResources)) {
                v.add(s);
            }
        }

        if (v.size() == 0) {
            throw new TestRunException(ModuleLegacy.resources.get("treg.badfindsimsnone"), null);
        }
        
        if (cat.isDebugEnabled()) {
            cat.debug("(findSimulatorsForLoad) there are "+v.size()+" simulator servers running");
        }

        int sofar = 0;
        while (v.size() > 0 && sofar < instances) {
            // Needing 10 instances from A (capacity 6) and B (capacity 8): picking B first gives
            // B=8, so 2 remain, and A then gets min(6, 2) = 2.
            int index = Math.abs(r.nextInt() % v.size());
            SimulatorServer s = v.elementAt(index);
            if (s != null) {
                int availableCapacity = s.getAvailableCapacity();
                String simName = s.getName();
                if (cat.isDebugEnabled()) {
                    cat.debug("(findSimulatorsForLoad) "+simName+" has available"+
                        " capacity of "+availableCapacity);
                }
    
                int thisSim = Math.min(availableCapacity, (instances - sofar));
    
                // Hashtable rejects null keys, so nameless simulators and simulators with no
                // capacity are left out of the result.
                if (thisSim > 0 && simName != null) {
                    ht.put(simName, thisSim);
                }
    
                v.remove(index);
                sofar += thisSim;
            }
            else { if (cat.isDebugEnabled()) {
                           cat.debug("(findSimulatorsForLoad) encountered a null SimulatorServer handle. Skipping over it.");
                }
            }
        }

        if (sofar < instances) {
            if (cat.isDebugEnabled())
                cat.debug("(findSimulatorsForLoad) need "+instances+" instances but only found "+sofar+
                    " available; trying again...");
            
            try {
                Thread.sleep(500l);
            }
            catch (InterruptedException ignored) {                
                cat.debug("fyi: thread got interrupted. moving on...");
            }
			
			depth++;			
            ht = findSimulatorsForLoad(instances, labName, config, depth);
        }
        
        return ht;
    }

    public ContinuousValidationService getContinuousValidationService() throws RemoteException {
        // cvsEngine stays null until initScheduler runs near the end of main.
        if (cvsEngine == null) {
        	throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.30"));
        }
				
        return cvsEngine.getClient();
    }
    
    private void initScheduler() throws Exception {
        // The static registry is set before the ScheduleManager is built; its CTS client name is
        // derived from this registry's name with "cvs".
        ScheduleManager.registry = this;
		cvsEngine = new ScheduleManager(new CTSClient(getServiceName().makeServiceNameFromParent("cvs")));
    }

	private ScheduledExecutorService executor;
	
    /**
     * The executor is made lazily with a single thread, so every scheduled task runs one after
     * another and a slow task delays the rest; fixed delay means each wait starts after the
     * previous run ends.
     */
    public void scheduleTask(final IScheduleTask task) {
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(1); //use 1 thread
		}
		executor.scheduleWithFixedDelay(task, task.getInitialDelay(), task.getFrequency(), task.getTimeUnit());
    }
    
    private void stopScheduler() {
		if (cvsEngine != null) {
			cvsEngine.shutdown();
		}
    }

    public void serviceStop() {
        if ( ! LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_REGISTRY,
                getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STOP_REGISTRY));
        }

        shutdown();
    }

    /**
     * The two-second delay lets the remote stop call return to its caller before System.exit ends
     * the JVM.
     */
    public static void sharedServiceStop() {
        // do this in background so that they have time to hear us say goodbye
        new Thread (new Runnable() {
            public void run() {
                try { Thread.sleep(2000l); } catch (InterruptedException ignored) {}
                System.exit(0);
            }
        }).start();
    }
    
    public void shutdown() {
        // A standalone process started as app id 3, as main does, exits through sharedServiceStop;
        // main registers a hook through Environment.setupShutdownHook that calls doshutdown. Other
        // cases shut down directly.
        if (!embedded && Environment.getAppId() == 3) {
            sharedServiceStop();
            return;
        }

        doshutdown();
    }
    
    /**
     * The steps are: license check-in (unless local), deregistration, scheduler stop (unless
     * embedded), broker, web server and database stop, then a registry end event and final metrics
     * for Dradis. The one-second sleeps come before the first step and after the last.
     */
    public void doshutdown() {
        cat.info(ModuleLegacy.resources.get("treg.stopMsg"));

        try {
                Thread.sleep(1000);
                if (!local)
                    LicenseHelper.checkIn();
                // An embedded registry being stopped from the hook skips deregistration; all other
                // paths deregister.
                if (!embedded)
                    deregister();
                else
                    if (!shuttingDownWithHook)
                        deregister();

        }
        catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("treg.badremovecs"), ex);
        }
		
		if (!embedded) {
			stopScheduler();
		}
		
        PathfinderSupport.stopBroker();
        EmbeddedWebServer.shutdown();
        try {
            InternalDatabase.stop();
        }
        catch (Exception ex) {
            cat.error("Problem stopping the internal database: " + ex.getMessage(), ex);       
        }

        // Sends the event to the dradis server
        try {
       		Calendar now = Calendar.getInstance();
    		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
    		String eventTime = sdf.format(now.getTime());
    		
            RegistryBean rb = this.getMetaData();
            // update the lastEndTime value
        	rb.setLastEndTime(eventTime);
	        sendComponentToDradis(rb);

	        List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
	        // The number of minutes passed is the current minute of the hour, so at minute 37 the
	        // registry reports metrics for the last 37 minutes.
	        Map<String, java.lang.Number> regMetrics = this.getMetrics(now.get(Calendar.MINUTE));
	        cat.debug("Found " + regMetrics.size() + " registry metrics.");
	        ComponentMetricsBean cmb = new ComponentMetricsBean();
			cmb.setRegistryUrl(name.getFullURL());
			cmb.setComponentType(""+ComponentTypeEnum.REGISTRY.getDatabaseValue());
			cmb.setComponentUrl(name.getFullURL());
			cmb.setComponentName(rb.getComponentName());
			cmb.setLabName(null);
			
			List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
	        for (Map.Entry<String, java.lang.Number> metric : regMetrics.entrySet()) {
	        	MetricBeanEx mb = new MetricBeanEx();
				mb.setRegistryUrl(name.getFullURL());
				mb.setComponentUrl(name.getFullURL());
                mb.setLabName(null);
                
                mb.setMetricClass(metric.getKey());
                mb.setMetricTime(eventTime);
                mb.setMetricValue(metric.getValue().toString());
                
                mb.setMetricType(""+getMetricType(metric.getKey()).getDatabaseValue());
                // finally, add this metric to the list of metrics
                mbeans.add(mb);
	        }
	        if (mbeans.size() > 0) {
		        cmb.setMetrics(mbeans);
	        }
	        cmbeans.add(cmb);
	        
            // and send them all up to dradis
            sendMetricsToDradis(cmbeans);
        }
        catch (RemoteException re) {
            cat.error("Error sending registry stop event to dradis: " + re.getMessage(), re);
        }
        
        try { Thread.sleep(1000); } catch (Exception ignored) {}
    }
    
    /**
     * Only the server maps are cleared and their "Default" entries re-created; labs, lab members
     * and monitors are not touched.
     */
    public void serviceReset() {
        if ( ! LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.RESET_REGISTRY,
                getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.RESET_REGISTRY));
        }

        cat.info(ModuleLegacy.resources.get("treg.resetMsg"));

        labCoords.clear();
        labSims.clear();
        labVSEs.clear();
        labVSERemoteMessageServers.clear();

        labCoords.put("Default", new ConcurrentHashMap<ServiceName, CoordinatorServer>());
        labSims.put("Default", new ConcurrentHashMap<ServiceName, SimulatorServer>());
        labVSEs.put("Default", new ConcurrentHashMap<ServiceName, VirtualServiceEnvironment>());
        labVSERemoteMessageServers.put("Default", new ConcurrentHashMap<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>>());
    }

    public String serviceStatus() throws RemoteException {
        if ( ! LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY,
                getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_REGISTRY));
        }

        // A RemoteException while building the status comes back as the status text instead of
        // being thrown.
        try {
            return getStatusString();
        }
        catch (RemoteException e) {
           return e.getMessage(); 
        }
    }

    /**
     * Rewrites the older long options to short flags: "-shutdown" becomes "-s", "-nobroker" "-b"
     * and "-nowebserver" "-w". "-l" and "-R" only print a message and are dropped. All matches
     * ignore case except "-R"; other arguments pass through unchanged.
     */
    private static String[] upgradeOldCommandLineArgs(String[] args) {
        List<String> newCommandLineArgs = new ArrayList<String>();
        for (String oldArg : args) {
            if ("-l".equalsIgnoreCase(oldArg)) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.32"));
            }
            else if ("-R".equals(oldArg)) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.23"));
            }
            else if ("-shutdown".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(STOP.getShortForm()));
            }
            else if ("-nobroker".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(NO_BROKER.getShortForm()));
            }
            else if ("-nowebserver".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(NO_WEB_SERVER.getShortForm()));
            }
            else {
                newCommandLineArgs.add(oldArg);
            }
        }
        return newCommandLineArgs.toArray(new String[newCommandLineArgs.size()]);
    }
    
    /**
     * With a null message the process exits without logging anything; the license is always
     * checked in first.
     */
    private static void cantStart(String message, Throwable exception, int exitCode) {
        LicenseHelper.checkIn();
        if (message != null) {
            cat.fatal(message, exception);
            System.err.println(message);
            if (exception != null)
                exception.printStackTrace();
        }
        System.exit(exitCode);
    }
    
    @NonNls
	private static final String APP_NAME_REGISTRY = "LISA Registry";
    @NonNls
	private static final CmdLineArgument NAME = new StringArgument('n', "name", "name", ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.0"));
    @NonNls
	private static final CmdLineArgument FORCE = new FlagArgument('f', "force", ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.1"));
    @NonNls
	private static final CmdLineArgument STOP = new FlagArgument('s', "stop", ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.2"));
    
    @NonNls
	private static final CmdLineArgument NO_BROKER = new FlagArgument('b', "nobroker", ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.4"));
    
    @NonNls
	private static final CmdLineArgument NO_WEB_SERVER = new FlagArgument('w', "nowebserver", ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.6"));
    
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[]{
        new CmdLineArgument.Help(), NAME, FORCE, STOP, NO_BROKER, NO_WEB_SERVER
    });    

    static {
        // Each histogram is registered under both a maxInLastHour and a minInLastHour name
        // pointing to the same object. This happens when the class loads, so the Environment
        // metrics registry must exist by then, and MetricRegistry refuses a name that is already
        // registered.
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("treg.usage."));

        // register the component count histories with the metrics registry
        MetricRegistry mr = Environment.getMetricsRegistry();
        mr.register(MetricRegistry.name(TestRegistryImpl.class, "coordinators", "maxInLastHour"), coordsHistory);
        mr.register(MetricRegistry.name(TestRegistryImpl.class, "coordinators", "minInLastHour"), coordsHistory);
        mr.register(MetricRegistry.name(TestRegistryImpl.class, "simulators", "maxInLastHour"), simsHistory);
        mr.register(MetricRegistry.name(TestRegistryImpl.class, "simulators", "minInLastHour"), simsHistory);
        mr.register(MetricRegistry.name(TestRegistryImpl.class, "vses", "maxInLastHour"), vsesHistory);
        mr.register(MetricRegistry.name(TestRegistryImpl.class, "vses", "minInLastHour"), vsesHistory);
        mr.register(MetricRegistry.name(TestRegistryImpl.class, "workstations", "maxInLastHour"), worksHistory);
        mr.register(MetricRegistry.name(TestRegistryImpl.class, "workstations", "minInLastHour"), worksHistory);
        mr.register(MetricRegistry.name(TestRegistryImpl.class, "agents", "maxInLastHour"), agentsHistory);
        mr.register(MetricRegistry.name(TestRegistryImpl.class, "agents", "minInLastHour"), agentsHistory);
    }

    public static void main(String[] args) {
        // The Environment is built as app id 3, the id that shutdown() later compares with
        // getAppId().
        new Environment(APP_NAME_REGISTRY, 3);
        Environment.banner(ModuleLegacy.resources.get("treg.banner"));
        
        // Remote initialization may replace the arguments before they are parsed.
        args = RemoteInitServerImpl.checkForRemoteInit(3, args);

        // tell the world we're here
        LisaProductInfo.welcome();
        
        TestRegistryImpl mgr = null;
        String nm = DEF_REGISTRY_TARGET;
        boolean force = false;
        boolean pathfinderBroker = true;
        boolean embeddedServer = true;
        LicenseHelper.setIsGui(false);
        boolean shutdown = false;

        String[] newCommandLineArgs = upgradeOldCommandLineArgs(args);

        try {
            CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, newCommandLineArgs, false);
            
            // Invalid arguments end the process with 255; the version flag ends it with 0.
            if (commandLineArgs.isAllOk()) {
                for (CmdLineArgumentHandler.Argument arg = commandLineArgs.getNextArgument(); arg != null; arg = commandLineArgs.getNextArgument()) {
                    CmdLineArgument spec = arg.getArgument();
                    
                    if (NAME.equals(spec)) {
                        nm = arg.getValueAsString();
                        // The name may be a reference to a property value, which is resolved here.
                        nm = TestExec.lookupLisaPropsValue(nm);
                    }
                    else if (FORCE.equals(spec)) {
                        force = true;
                    }
                    else if (STOP.equals(spec)) {
                        shutdown = true;
                    }
                    else if (NO_BROKER.equals(spec)) {
                        pathfinderBroker = false;
                    }
                    else if (NO_WEB_SERVER.equals(spec)) {
                        embeddedServer = false;
                    }
                    else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                        System.exit(0);
                    }
                }
            }
            else {
                System.exit(255);
            }    
            
            // -s does not start a registry: it asks the running registry of that name to stop,
            // always over the network, and exits.
            if (shutdown) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.36", nm));
                NetConstants.setAlwaysRemote(true);
                new ServiceManagerSupportClient(new ServiceName(nm)).serviceStop();
                System.exit(0);
            }
            
			System.out.println();
            System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.37", nm));
            if (force)
                System.out.println(ModuleLegacy.resources.get("treg.overrideMsg"));

            ServiceName sn = new ServiceName(nm);
            NetConstants.setOurPrimaryName(sn);
            mgr = new TestRegistryImpl(sn, pathfinderBroker);
            mgr.sendComponentToDradis(mgr.getMetaData());
            System.setProperty("eclipselink.validateschema", "true");
            System.setProperty("rpt.eclipselink.validateschema", "true");
            // The hook holds only a soft reference and does nothing once the registry has been
            // collected.
            final SoftReference<TestRegistryImpl> ftr = new SoftReference<TestRegistryImpl>(mgr);
            Environment.setupShutdownHook(new Runnable() {
                public void run() {
                    TestRegistryImpl mgr = ftr.get();
                    if (mgr != null) {
                        mgr.shuttingDownWithHook = true;
                        mgr.doshutdown();
                    }
                }
            });
        }
        catch (Exception ex) {
            cat.error(ex.getMessage(), ex);
            System.out.println(ModuleLegacy.resources.get("treg.ex") + " " + ex.toString());
            System.exit(255);
        }

        // Persistence, the optional web server, test data and the agent listener start after
        // construction; a failure checks the license in and exits with 255.
        try {
            ACL_HELPER.startSecurityPersistenceFramework();
            JpaUtil.startReportingPersistenceFramework();
            if (embeddedServer) {
                EmbeddedWebServer.launch();
            }
            
            TestDataGenerator.backgroundEnsureTestDataExists();

            // register for agent status changes so we can update dradis lists
            AgentTopology.addAgentStatusListener(mgr);
        }
        catch (Exception ex) {
            LicenseHelper.checkIn();
            System.out.println(ModuleLegacy.resources.get("treg.badCreateCS") + " " + ex.getMessage());
            System.exit(255);
        }
        
        try {
            cat.info(ModuleLegacy.resources.get("treg.schedstartMsg"));
            // A scheduler failure exits with -1; only after this step is the ready message
            // printed.
            mgr.initScheduler();
        }
        catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("treg.badstartsched") + " " + ex.getMessage();
            cat.error(msg, ex);
            System.err.println(msg);
            ex.printStackTrace();
            System.exit(-1);
        }
        System.out.println(ModuleLegacy.resources.get("treg.readyMsg"));
    }

    /**
     * Expand the given lab with the given number of simulators.
     * @param uniqueId - The unique identifier for the provider of the lab.
     * @param dcmLabName - The name of the lab at the lab provider.
     * @param appId - The appId of the component we are expanding.
     * @param simsToMake - The number of simulation servers to create.
     * @param capPerSim - The capacity of each sim to create.
     * @param lab - The lab to expand into.
     */
    @Override
    public void expandLab(String uniqueId, String dcmLabName, int appId, int simsToMake, int capPerSim, Lab lab, String coordinatorServerName) throws RemoteException {
        // Needs the expand-labs permission; a LabException from the broker is wrapped in a
        // RemoteException.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_EXPAND_LABS)) {
        	throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_EXPAND_LABS));
        }
        try {
        	LisaCloudBroker.expandLab(uniqueId, dcmLabName, appId, simsToMake, capPerSim, lab, coordinatorServerName);
		} catch (LabException e) {
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.40", e.getMessage()), e);
		}
    }
    
    /**
     * Deactivate all cloud labs that match the given stagingId.
     * @param stgUniqueId - The unique ID of the .stg that originated the lab
     * @throws LabException
     */
    public void bringDownCloudLabs(String fqLabName, String stgUniqueId) throws LabException {
    	LisaCloudBroker.bringDownMyLabs(fqLabName, stgUniqueId);
    }

    /**
     * Fails on an invalid license or when the feature matrix disallows a registry. With true it
     * also installs a duplicate-serial callback that logs an error ten times about a second apart
     * and then exits with 253. On success it starts the license check pulse.
     */
    public static boolean doLicenseCheck(boolean testRegistryRunning) {
        if (!Environment.isLicenseValid() || !FeatureMatrix.canDoTestRegistry())
            return false;
        if (testRegistryRunning)
            Environment.getLicense().ensureUniqueSerial(new Runnable() {
                public void run() {
                    for (int i = 0; i < 10; i++) {
                        cat.error(ModuleLegacy.resources.get("lisa.lic.dupelicshutdown"));
                        try { Thread.sleep(1000); } catch (Exception ignored) {}
                    }
                    System.exit(253);
                }
            });
        LicenseHelper.startCheckPulse();
        return true;
    }

    /**
     * Authenticates a user and returns the user's roles
     * username at the supplied password.
     * @param username - User name to check
     * @param hashedPassword - Password to check
     * @return
     * 		User
     * 			otherwise null if authentication fails.
     * @throws RemoteException
     * @throws AuthenticationException
     * @deprecated Use authenticateAndAuthorizeUser();
     */
    @Override @SuppressWarnings("deprecation")
    @Deprecated
    public User authenticateUser(String username, String hashedPassword) throws RemoteException, AuthenticationException
    {
        return authenticateAndAuthorizeUser(username, hashedPassword);
    }

    /**
     * Authenticates a user and returns the user's roles
     * username at the supplied password.
     * @param username - User name to check
     * @param hashedPassword - Password to check
     * @return
     * 		User
     * 			otherwise null if authentication fails.
     * @throws RemoteException
     * @throws AuthenticationException
     */
    @Override
    public User authenticateAndAuthorizeUser(String username, String hashedPassword) throws RemoteException, AuthenticationException
    {
        // Passwords are compared as given with the stored secure password; an unknown user or a
        // mismatch gives null.
        DbUser dbUser = getUser(username, hashedPassword);
        if (dbUser != null) {return ACL_HELPER.createPojoForUser(dbUser);}
        return null;
    }
    
    @Override
    public User getAuthorizations(String username, String password, boolean autoAddUser, String ... roles) throws RemoteException, AuthenticationException
    {
    	// Use ACLHelper to get database user matching the username.
        DbUser dbUser = ACL_HELPER.getUser(username);

        // If the database user exists, create a User object and return it.
        if (dbUser != null) {return ACL_HELPER.createPojoForUser(dbUser);}

        // maybe we're auto-adding?
        if (autoAddUser) {
            dbUser = ACL_HELPER.addUser(username, password, roles);
            return ACL_HELPER.createPojoForUser(dbUser);
        }

        return null;    	
    }
    
    @Override
    public void createAuditLogEntry(String username, String roleName, IActivity permission, boolean allowed)
    {
    	ACL_HELPER.createAuditLogEntry(username, roleName, permission, allowed);
    }
    
    @Override
    public void createAuditLogEntry(AuditLog auditLog)
    {
    	ACL_HELPER.createAuditLogEntry(auditLog);
    }
    
    private DbUser getUser(String username, String hashedPassword)
    {
        // The password check is exact string equality; an unknown user stays null without logging.
        DbUser user = ACL_HELPER.getUser(username);
        if (user != null && ! user.getSecurePassword().equals(hashedPassword)) {
            cat.debug("Incorrect password for user \"" + username);
            user = null;
        }
        return user;
    }

    public String createUserSession(User user)
    {
        // These three session methods all go through the user cache that the constructor set up
        // with the configured lifetime.
        return LisaSecurityManager.getUserCache().createUserSession(user);
    }

    public User getSessionUser(String securityToken)
    {
        return LisaSecurityManager.getUserCache().getUser(securityToken);
    }

    public void destroyUserSession(String securityToken)
    {
        LisaSecurityManager.getUserCache().destroyUserSession(securityToken);
    }

    public Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironmentsWithLab() {
        // Keys here are the full URL followed by "@" and the lab name, so the same server in two
        // labs shows up twice.
        return getAllVirtualServiceEnvironments(true);
    }
    /**
     * Gets the VSEs for the given lab.
     * @param labName The lab name to get VSEs from
     * @return A Map of the VSEs
     */
    public Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironments(final String labName)
    {
    	// Empty names give every VSE keyed by full URL only; otherwise the exact-key-then-prefix
    	// rule of getCoordinatorServers applies.
    	if(StrUtil.isEmpty(labName)) {
    		return getAllVirtualServiceEnvironments(false);
    	}
        Map<String, VirtualServiceEnvironment> m = new HashMap<String, VirtualServiceEnvironment>();
        if (labVSEs.containsKey(labName)) {
            Iterator<String> itVSEKeys = labVSEs.keySet().iterator();
            while (itVSEKeys.hasNext()) {
                String labVSEsKey = itVSEKeys.next();
            	if(labVSEsKey.startsWith(labName)) {
	                Map<ServiceName, VirtualServiceEnvironment> vses = labVSEs.get(labVSEsKey);
	                Iterator<Map.Entry<ServiceName, VirtualServiceEnvironment>> itVSEs = vses.entrySet().iterator();
	                while(itVSEs.hasNext()) {
	                	Map.Entry<ServiceName, VirtualServiceEnvironment> e = itVSEs.next();
	                    m.put(e.getKey().getFullURL(), e.getValue());
	                }
            	}
            }
        }
        
        if (cat.isDebugEnabled()) {cat.debug("getVirtualServiceEnvironments '"+labName+"' returning "+m);}
        return m;
    }
    
    /**
     * Gets all VSEs.
     * @param withLab Whether the map keys get the lab name appended
     * @return A Map of the VSEs
     */
    private Map<String, VirtualServiceEnvironment> getAllVirtualServiceEnvironments(boolean withLab)
    {
        Map<String, VirtualServiceEnvironment> m = new HashMap<String, VirtualServiceEnvironment>();
        Iterator<String> itVSEKeys = labVSEs.keySet().iterator();
        while(itVSEKeys.hasNext()) {
        	String vseKey = itVSEKeys.next();
            Map<ServiceName, VirtualServiceEnvironment> vses = labVSEs.get(vseKey);
            Iterator<Map.Entry<ServiceName, VirtualServiceEnvironment> > itVSEs = vses.entrySet().iterator();
            while(itVSEs.hasNext()) {
            	Map.Entry<ServiceName, VirtualServiceEnvironment> oneVSE = itVSEs.next();
            	// withLab appends "@" and the lab key to each full URL.
            	if(withLab) {
            	    m.put(oneVSE.getKey().getFullURL()+"@"+vseKey, oneVSE.getValue());
            	}
            	else {
            		m.put(oneVSE.getKey().getFullURL(), oneVSE.getValue());
            	}
            }
        }
        if (cat.isDebugEnabled()) {cat.debug("getAllVirtualServiceEnvironments returning "+m);}
        return m;
    }

    public void dumpAllServerThreads(String tag) {
        boolean startDump;
        // Callers that arrive while a dump is running return at once without dumping.
        synchronized (TestRegistryImpl.class) {
            startDump = !dumpingThreads;
            if (startDump) dumpingThreads = true;
        }
        if (startDump) {
            cat.warn("Asking all servers for a thread dump");
            try {
                dumpServerThreads(tag, labCoords);
                dumpServerThreads(tag, labSims);
                dumpServerThreads(tag, labVSEs);
            }
            finally {
                // The flag is cleared in finally, so an exception in one dump does not block later
                // ones.
                dumpingThreads = false;
            }
        }
    }
    
    private int numLisaServers(Map<String, ? extends Map<ServiceName, ? extends LisaServerObject>> labsToServers) {
        int count = 0;
        for (final Map<?,?> serversForLab : labsToServers.values()) {
            count += serversForLab.size();
        }
        return count;
    }
    /**
     * A RemoteException from one server is logged and the loop moves on to the next server.
     */
    private int dumpServerThreads(String tag, Map<String, ? extends Map<ServiceName, ? extends LisaServerObject>> labsToServers) {
        int count = 0;
        for (final Map<?,? extends LisaServerObject> serversForLab : labsToServers.values()) {
            for (final LisaServerObject server : serversForLab.values()) {
                try {
                    server.dumpThreads(tag);
                } catch (RemoteException e) {
                    cat.warn(e, e);
                }
            }
        }
        return count;
    }

    public boolean isSecurityEnabled() throws RemoteException {
        return ACLManager.isAclEnabled();
    }

    @Override
	public String getAuthenticationModuleClassName() throws RemoteException {
    	// The lisa.acl.auth.module.impl system property takes precedence over the helper's
    	// built-in module class.
    	String authenticationModuleClassName = System.getProperty("lisa.acl.auth.module.impl", ACL_HELPER.getITKOAuthenticationModuleClass().getName());
    	cat.info("Authentication module class name="+authenticationModuleClassName);
		return authenticationModuleClassName;
    }

    @Override
	public URL[] getAuthenticationModuleURLs() throws RemoteException {
    	String baseUrl = "";
    	try {
			baseUrl = EmbeddedWebServer.getWebAppURL("lisa.webserver.acl.authmodule.baseurl");
		} catch (Exception e1) {
			cat.debug("Error creating the base URL for webserver acl directory ",e1);
			return null;
		}
    	String authenticationModuleJars = System.getProperty("lisa.acl.auth.module.jars", "");
    	cat.info("Authentication module jar files are="+authenticationModuleJars);
    	StringTokenizer strTkn = new StringTokenizer(authenticationModuleJars, ",");
    	if(strTkn.countTokens() <= 0) {
    		return null;
    	} else {
    		URL[] urls = new URL[strTkn.countTokens()];
    		int i=0;
    		while(strTkn.hasMoreTokens()) {
    			try {
					urls[i]= new URL(baseUrl+strTkn.nextToken().trim());
					i++;
				} catch (MalformedURLException e) {
					cat.error("Error creating URL for Custom Authentication Jars",e);
				}
    		}
    		return i == urls.length ? urls : Arrays.copyOf(urls, i);
    	}
    }
    @Override
	public Properties getAuthenticationConfigProperties() throws RemoteException {
    	Properties props = new Properties();
    	// Copies every property whose name starts with lisa.acl.
    	props.putAll(Environment.propsStartingWith("lisa.acl"));
		return props;
    }

    public ServiceName getRegistry() throws RemoteException {
        return getServiceName();
    }

	/**
	 * Generates a thread dump for this registry.
	 *
	 * @param tag The comment field for the dump.  Helps identify what process the thread dump is for.
	 * @return The result of the thread dump.
	 */
	@Override
	public String dumpThreads(String tag) throws RemoteException {
		// The permission check carries an audit detail built from the tag before the inherited
		// dump runs.
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, getName(), ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.38", tag))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_REGISTRY));
        }
		
		return super.dumpThreads(tag);
	}

	@Override
	public String dumpHeap(String tag) throws RemoteException {
        if ( ! LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY,
                getName(), ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.39", tag))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_REGISTRY));
        }		
		return super.dumpHeap(tag);
	}

	@Override
	public String gc() {
        if ( ! LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY,
                getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_REGISTRY));
        }
		return super.gc();
	}

	@Override
	public void logMessage(ServiceName sn, String message) {
		// Messages are written as given, with no newline added, and flushed at once. Each write
		// records the time that closeStaleRemoteLoggers compares with its 60000 ms limit.
		try {
			synchronized (TestRegistryImpl.class) {
				PrintWriter pw = getPrintWriter(sn);
				pw.write(message);
				pw.flush();
				lastWritten.put(sn, System.currentTimeMillis());
			}
		}
		catch (IOException e) {
			cat.error("Error writing for a remote server log request", e);
		}
	}
	
	@Override
    public void remoteInitThisServer(RemoteInitServerClient ris) throws RemoteException {
        // Sends this registry's license to the server being initialized before telling it to
        // start.
        RemoteInitServerImpl.sendMyLicense(ris);
        ris.startServer();
    }

    @NonNls
	static private synchronized PrintWriter getPrintWriter(ServiceName sn) throws IOException {
		PrintWriter out = remotePrintWriters.get(sn);
		if (out == null) {			
			String snSafeFilename = serviceNameToFilename(sn) + ".log";
			String dir = (Environment.getTempDir()+"/remoteLogs/");
			File d = new File(dir);
			if (!d.isDirectory()) {
				if (!d.mkdirs()) {
					cat.warn("Could not create directory: " + d);
				}
			}
			snSafeFilename = dir + snSafeFilename;
			boolean append = true;
			out = new PrintWriter(new BufferedWriter(new FileWriter(snSafeFilename, append)));
			remotePrintWriters.put(sn, out);
			cat.info("Created a remote log file for " + snSafeFilename);
		}
		return out;
	}
	
	@SuppressWarnings("all")
    @Override
	public synchronized byte[] getDiagnosticZip() throws RemoteException {
        if ( ! LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY,
                getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_REGISTRY));
        }		
		String tmpDir = java.lang.System.getProperty("java.io.tmpdir");
		if (StrUtil.isEmpty(tmpDir)) {
			throw new RemoteException("java.io.tmpdir is not defined");
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
		tmpDir += "/lab_diagnostics_" + sdf.format(new Date(System.currentTimeMillis()));
		File diagDirName = new File(tmpDir);
		try {
		 	FileUtils.deleteDirectory(diagDirName);
		} catch (IOException ioe) {
			throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.nodelete", tmpDir));
		}
		if(!diagDirName.mkdirs()) {
			throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.41", tmpDir));
		}
		this.dumpThreads("lab_diagnostics");
		dumpAllServerThreads("lab_diagnostics");
	
		try {
			diagnose(tmpDir, getVirtualServiceEnvironments(null).values());
			diagnose(tmpDir, getCoordinatorServers(null).values());
			diagnose(tmpDir, getSimulators(null).values());
			getAgentLogs(tmpDir);
			//Get diagnostic of Registry itself
			String baseName = tmpDir + FILESEP + serviceNameToFilename(getServiceName());
			File file = new File(baseName + ".zip");			
			// The inherited diagnostic zip is unpacked like the remote ones, so the final archive
			// holds folders only.
			FileUtils.writeByteArrayToFile(file, super.getDiagnosticZip());
			ZipFile zip = new ZipFile(file);
			zip.extractAll(baseName);
			FileUtils.forceDelete(file);
			//Now whole directory is zipped
			String finalZip = tmpDir + ".zip";
			makeZipFromDir(new File(tmpDir), finalZip);
			byte[] bytes = FileUtils.readFileToByteArray(new File(finalZip));					
			FileUtils.forceDelete(new File(finalZip));
			FileUtils.deleteDirectory(diagDirName);
			return bytes;
		} catch (IOException | ZipException e) {
			throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.42"), e);
		}		
	}

	/**
	 * Agents are only asked when this process is the broker. Agents whose main class starts with
	 * "com.obvelor" are left out, so this set holds outside agents only.
	 */
	private Set<IAgentInfo> getIAgentInfos() {
		Set<IAgentInfo> ret = new HashSet<IAgentInfo>();
		AgentInfo2 ai = new AgentInfo2();

		IAgentInfo agent = null;
		// only query the agents when running as the broker
		if (ai.isBroker()) {
			// get agent list from agent plumbing
	        AgentClient ac = AgentClient.getInstance();
	        Set<IAgentInfo> agents = ac.getRemoteAgentInfos(null);
	        Iterator<IAgentInfo> i = agents.iterator();
	        while (i.hasNext()) {
	        	agent = i.next();
	        	// build our workstation list!  don't include LISA components
	    		if (agent.getMainClass().startsWith("com.obvelor")) {
	    			cat.info("Skipping agent " + agent.toString());
	    		}
	    		else {
	    			ret.add(agent);
	    		}
	        }
		}
		return ret;
	}

	/**
	 * Same broker-only query as getIAgentInfos, but every agent is kept.
	 */
	private Set<IAgentInfo> getAllIAgentInfos() {
		Set<IAgentInfo> ret = new HashSet<IAgentInfo>();
		AgentInfo2 ai = new AgentInfo2();

		IAgentInfo agent = null;
		// only query the agents when running as the broker
		if (ai.isBroker()) {
			// get agent list from agent plumbing
	        AgentClient ac = AgentClient.getInstance();
	        Set<IAgentInfo> agents = ac.getRemoteAgentInfos(null);
	        Iterator<IAgentInfo> i = agents.iterator();
	        while (i.hasNext()) {
	        	agent = i.next();
	        	// include every agent, LISA components too
	    		ret.add(agent);
	        }
		}
		return ret;
	}
	
	private void getAgentLogs(String tmpDir) {
		Iterator<IAgentInfo> workstationsIterator = getIAgentInfos().iterator();
		while (workstationsIterator.hasNext()) {
			IAgentInfo agent = workstationsIterator.next();
			cat.info("Attempting to get diagnostic for agent " + agent.toString());
			try {
				// A log that cannot be fetched is only warned about, so one bad agent does not
				// stop the others.
				String log = AgentClient.getInstance().getLoggingClient().getAgentLog(agent);
				String baseName = tmpDir + FILESEP + safeFilename(agent.toString() + ".log");
				FileUtils.writeStringToFile(new File(baseName), log);
			} catch (Exception e) {
				// agent log cannot be retrieved.
				cat.warn("Error getting agent log for " + agent.getName(), e);
			}
		}
	}
	
	/**
	 * RemoteException is an IOException, so remote failures are caught here too. Logging the
	 * service name is itself a remote call, hence the nested catch.
	 */
	private void diagnose(String tmpDir, Collection<? extends LisaServerObject> servers)  {
		for (LisaServerObject lso: servers) {
			try {
				cat.info("Attempting to get diagnostic for server " + lso.getServiceName());
				String baseName = tmpDir + FILESEP + serviceNameToFilename(lso.getServiceName());
				String zipname = baseName + ".zip";
				FileUtils.writeByteArrayToFile(new File(zipname), lso.getDiagnosticZip());
				ZipFile zip = new ZipFile(zipname);
				zip.extractAll(baseName);
				FileUtils.forceDelete(new File(zipname));
			} catch (IOException | ZipException e) {
				try {
					cat.warn("Could not get diagnostic from remote server " + lso.getServiceName(), e);
				} catch (RemoteException e1) {
					cat.warn("Could not get diagnostic from remote server ",e);
				}
			}
		}
	}

	@Override
	public void pushLogging(String newlog4jLogLevel) throws RemoteException {
		pushLogging(newlog4jLogLevel,getVirtualServiceEnvironments(null).values());
		pushLogging(newlog4jLogLevel,getCoordinatorServers(null).values());
		pushLogging(newlog4jLogLevel,getSimulators(null).values());
		pushAgentLogging(newlog4jLogLevel);
		super.pushLogging(newlog4jLogLevel);
	}

	// map iteration happens single threaded, so no synchronization necessary (cheaper, too)
	private Stack<Map<IAgentInfo, Map<String, Integer>>> savedAgentLogLevels = new Stack<Map<IAgentInfo, Map<String, Integer>>>();
	
	private void pushAgentLogging(String newlog4jLogLevel) {
		int agentLogLevel;
		
		// TODO smarter conversion here...
		switch(newlog4jLogLevel.toLowerCase()) {
			case "trace":
				agentLogLevel = 5;
				break;
			case "debug":
				agentLogLevel = 4;
				break;
			case "info":
				agentLogLevel = 3;
				break;
			case "warn":
				agentLogLevel = 2;
				break;
			case "error":
				agentLogLevel = 1;
				break;
			default:
				agentLogLevel = 4;
		}
		
		// save off current settings
		Map<IAgentInfo, Map<String, Integer>> savedLevels = new HashMap<IAgentInfo, Map<String, Integer>>();
		LoggingClient loggingClient = AgentClient.getInstance().getLoggingClient();
		Iterator<IAgentInfo> workstationsIterator = getIAgentInfos().iterator();
		while (workstationsIterator.hasNext()) {
			IAgentInfo agent = workstationsIterator.next();
			try {
				cat.info("Setting agent log level to "+agentLogLevel +" for "+ agent);
				// save current levels
				Map<String, Integer> levels = loggingClient.getLogLevels(agent);
				savedLevels.put(agent, levels);
				
				// iterate again and set the desired agent level for each one
				for(String loggerName : levels.keySet()) {
					loggingClient.setLogLevel(agent, loggerName, agentLogLevel);
				}
			} catch (JMSInvocationException e) {
				// agent log cannot be retrieved and overridden.
				cat.warn("Could not get agent log levels for " + agent.toString(), e);
			}					
	    }
		savedAgentLogLevels.push(savedLevels);
	}
	
	/**
	 * Only agents that are still present and were saved at push time get their loggers restored; a
	 * failure on one logger does not stop the others.
	 */
	private void popAgentLogging() {
		Map<IAgentInfo, Map<String, Integer>> savedAgentLevels = savedAgentLogLevels.pop();
		LoggingClient loggingClient = AgentClient.getInstance().getLoggingClient(); 
		Iterator<IAgentInfo> workstationsIterator = getIAgentInfos().iterator();
		while (workstationsIterator.hasNext()) {
			IAgentInfo agent = workstationsIterator.next();
			Map<String, Integer> thisAgentLevels = savedAgentLevels.get(agent);
			if(thisAgentLevels!=null) {
				for (String loggerName : thisAgentLevels.keySet()) {
					try {
						loggingClient.setLogLevel(agent, loggerName, thisAgentLevels.get(loggerName));
					} catch (JMSInvocationException e) {
						// agent log cannot be retrieved and overridden.
						cat.warn("Could not set agent log levels for " + agent.toString(), e);
					}
				}	
			}
		}
	}	
	
	private void pushLogging(String logLevel, Collection<? extends LisaServerObject> servers) throws RemoteException {
		Iterator<? extends LisaServerObject> lsoi = servers.iterator();
		while (lsoi.hasNext()) {
			LisaServerObject lso = lsoi.next();
			lso.pushLogging(logLevel);
		}
	}

	@Override
	public void popLogging() throws RemoteException {
		super.popLogging();
		popLogging(getVirtualServiceEnvironments(null).values());
		popLogging(getCoordinatorServers(null).values());
		popLogging(getSimulators(null).values());
		popAgentLogging();
	}
	
	private void popLogging(Collection<? extends LisaServerObject> servers) throws RemoteException {
		Iterator<? extends LisaServerObject> lsoi = servers.iterator();
		while (lsoi.hasNext()) {
			LisaServerObject lso = lsoi.next();
			lso.popLogging();
		}
	}
 
    /**
     * Uses the exact lab key, then a short-name match, then an exact key with the default port for
     * app id 6. The cast to the caller's payload type is unchecked.
     */
    public <T extends VSERemotePayload> VSERemoteMessageServer<T> getVSERemoteMessageServer(final String name) throws RemoteException {
        String labName = LabUtils.getOrMakeLabName(name);
        String serverName = LabUtils.parseServerName(name);
        if (!labVSERemoteMessageServers.containsKey(labName)) {
            return null;
        }
        Map<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>> remoteMessageServers = labVSERemoteMessageServers.get(labName);
        for (ServiceName check : remoteMessageServers.keySet()) {
            if (check.getName().equals(serverName)) {
                return (VSERemoteMessageServer<T>) remoteMessageServers.get(check);
            }
        }

        ServiceName sn = new ServiceName(serverName, NetConstants.getDefaultPort(6));
        if (remoteMessageServers.containsKey(sn)) {
            return (VSERemoteMessageServer<T>) remoteMessageServers.get(sn);
        }

        return null;
    }
     
	/**
	 * Unlike the other put methods there is no duplicate or license check, no monitor and no
	 * Dradis report. An entry with the same ServiceName is replaced, and the member is recorded
	 * with app id 6.
	 */
	public void putVSERemoteMessageServer(String labName, VSERemoteMessageClient<? extends VSERemotePayload> client) throws RemoteException {
        if (StrUtil.isEmpty(labName)) {
            labName = "Default";
        }
        
        if (!labVSERemoteMessageServers.containsKey(labName)) {
            labVSERemoteMessageServers.put(labName, new ConcurrentHashMap<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>>());
            LabUtils.createAndAddLab(labName, labs);
        }
        
        Map<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>> map = labVSERemoteMessageServers.get(labName);
        map.put(client.getServiceName(), client);
        addLabMemberIfNeeded(labName, client, 6);
	}
	
	public void removeVSERemoteMessageServer(String labName, ServiceName serviceName) {
        cat.info("Asked to remove VSE Remote Message Server "+serviceName.getName()+" from lab "+labName);
        if (labVSERemoteMessageServers.containsKey(labName)) {
            removeLabMemberIfNeeded(labName, serviceName.getName());
            LisaServerObject removed =
                labVSERemoteMessageServers.get(labName).remove(serviceName);
           if (removed == null) {
                cat.info("Hmm, we didn't find that VSE Remote Message Server. Oh well.");
            }
            else {
            	cat.debug("Removed "+labName+":"+serviceName.getName());
                vseMonitor.unMonitorObject(removed);
            }
        }
	}
	
    /**
     * Logs every known workstation name at debug level before looking up the requested one by
     * exact name.
     */
    public ComponentBeanEx getLiveWorkstation(String workstationName) throws RemoteException {
    	for (String lw : liveWorkstations.keySet()) {
    		cat.debug("live workstation in set: "+lw);
    	}
        if (liveWorkstations.size() > 0 && liveWorkstations.containsKey(workstationName)) {
        	ComponentBeanEx cb = liveWorkstations.get(workstationName).getComponentBean();
            return cb;
        }
        return null;
    }

	/**
	 * A new workstation gets start and update times set to now, is stored, watched by the monitor,
	 * tracked for relationship events and reported to Dradis. For a known one only the stored
	 * bean's update time is refreshed; the other fields of the incoming bean are ignored.
	 */
	public void putLiveWorkstation(ComponentBeanEx cb) throws RemoteException {
		// figure out if the bean exists already.  if so, all we do is "update" the timestamp
		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
		Boolean bNew = false;
		ComponentBeanEx cb2 = getLiveWorkstation(cb.getComponentName());
		if (cb2 == null) {
			cb2 = cb;
			
			// start time is when the record is created; the update time is refreshed
			// every time the workstation reports in to show it is still alive
			String eventTime = sdf.format(new Date());
			cb2.setLastStartTime(eventTime);
			cb2.setLastUpdateTime(eventTime);	//we use this to "update" the agents coming in
			bNew = true;
		}

        cb2.setRegistryUrl(name.getFullURL());
        cb2.setComponentType(""+ComponentTypeEnum.WORKSTATION.getDatabaseValue());
        // The component URL of a workstation is its component name.
        cb2.setComponentUrl(cb2.getComponentName());
        LiveWorkstationMonitoredObject lwmo = null;
        if (!bNew) {
        	lwmo = liveWorkstations.get(cb2.getComponentName());
        	cat.debug("updating last update time of workstation monitored object: "+lwmo.getComponentBean().getComponentName());
        	lwmo.getComponentBean().setLastUpdateTime(sdf.format(new Date()));
        }
        else {
	        // log the event and metrics to dradis
	        cat.info("adding new live workstation: "+cb2.getComponentName());
        	lwmo = new LiveWorkstationMonitoredObject();
        	lwmo.setComponentBean(cb2);
        	liveWorkstations.put(cb2.getComponentName(), lwmo);
        	liveWorkstationMonitor.monitorObject(lwmo, MONITOR_PULSE);
            dradisWorkstationRels.put(cb2.getComponentName(), cb2);
        	sendComponentToDradis(cb2);
        }
	}

	/**
	 * Reports an end time for the stored bean before the monitor stops watching it.
	 */
	public void removeLiveWorkstation(ComponentBeanEx cb) {
		cat.info("Asked to remove workstation "+cb.getComponentName());
		if (liveWorkstations.containsKey(cb.getComponentName())) {
			LiveWorkstationMonitoredObject lwmo = liveWorkstations.remove(cb.getComponentName());
			if (lwmo == null) {
				cat.warn("Couldn't find a workstation by that name.");
			}
			else {
				ComponentBeanEx cb2 = lwmo.getComponentBean();
                SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
                String eventTime = sdf.format(new Date());
                cb2.setLastEndTime(eventTime);
                sendComponentToDradis(cb2);
				liveWorkstationMonitor.unMonitorObject(lwmo);
			}
		}
	}

	/**
     * Generate a list of all built-in patterns.
     * @return List
     */
    public List<StringGeneratorPattern> getBuiltInPatterns() throws RemoteException {
        List<StringGeneratorPattern> builtinPatterns = TestDataGenerator.getBuiltinPatterns();

        if (cat.isDebugEnabled()) {cat.debug("Returning built-in patterns: " + builtinPatterns);}

        return (builtinPatterns);
    }

    public String getLisaVersion() throws RemoteException {
    	return Environment.getVersionString();
    }

    /**
     * Joins the prefix, host, an optional ":" and port, and the base URL: host "reg1" with port
     * "8080" gives prefix + "reg1:8080" + base. A missing prefix or base is appended by
     * StringBuilder as the text "null".
     */
    public String getLisaConsoleUrl() throws RemoteException {
    	String host = name.getHost();
    	String preFix = Environment.getProperty("lisa.portal.url.prefix");
    	String port = Environment.getProperty("lisa.webserver.port");
    	String baseUrl = Environment.getProperty("lisa.portal.root.base.url");
    	
		StringBuilder buffer = new StringBuilder(80);
		buffer.append(preFix);
		buffer.append(host);
		if(!StrUtil.isEmpty(port)) {
			buffer.append(":");
			buffer.append(port);
		}
		buffer.append(baseUrl);
    	return buffer.toString();
    }
    
	public String getOsName() throws RemoteException {
		return OSUtils.getOperatingSystemName();
	}
	
    public String getIPAddress() throws RemoteException {
        return OSUtils.getHost().getHostAddress();
    }
    
    public String getRegistryPort() throws RemoteException {
    	Integer port = name.getOurPort();
    	return port.toString();
    }
	
	public String getJavaVersion() throws RemoteException {
		return java.lang.System.getProperty("java.version");
	}
	
	public long getRegistryUptime() throws RemoteException {
		long uptime = 0;
		if (mx != null)
			uptime = mx.getUptime();
		return uptime;
	}
	
	public long getStartTime() throws RemoteException {
		long starttime = 0;
		if (mx != null)
			starttime = mx.getStartTime();
		return starttime;
	}

	/**
	 * Builds a full snapshot for Dradis. For every lab name, nested ones included, it collects
	 * coordinators, simulators and VSEs through the prefix-matching getters, so a child lab's
	 * servers are listed under the parent too; it then adds all live workstations and agents.
	 */
	public RegistryBean getMetaData() throws RemoteException {
		RegistryBean rb = new RegistryBean();
		rb.setRegistryUrl(name.getFullURL());
		rb.setComponentType(""+ComponentTypeEnum.REGISTRY.getDatabaseValue());
		rb.setComponentUrl(name.getFullURL());
		rb.setComponentName(name.getName() + "@" + name.getHost() + ":" + name.getPort());
		rb.setLisaVersion(Environment.getVersionString());
		rb.setOsName(OSUtils.getOperatingSystemName());
		rb.setJavaVersion(java.lang.System.getProperty("java.version"));
		
		if (this.isSecurityEnabled()) rb.setIsSecurityEnabled("1");
		rb.setConsoleUrl(getLisaConsoleUrl());
		
		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
		rb.setLastStartTime(sdf.format(new Date(mx.getStartTime())));
        
        // list of labs, just the key
        List<ComponentBeanEx> labs = new ArrayList<ComponentBeanEx>();
        // list of coordinator servers
        List<ComponentBeanEx> coords = new ArrayList<ComponentBeanEx>();
        // list of simulator servers
        List<ComponentBeanEx> sims = new ArrayList<ComponentBeanEx>();
        // list of virtual service environments
        List<ComponentBeanEx> vses = new ArrayList<ComponentBeanEx>();
        // list of workstations
        List<ComponentBeanEx> workstations = new ArrayList<ComponentBeanEx>();
        // list of agents
        List<ComponentBeanEx> agents = new ArrayList<ComponentBeanEx>();

        for (String lab : getLabNames()) {
        	ComponentBeanEx cb = new ComponentBeanEx();
			cb.setRegistryUrl(name.getFullURL());
			cb.setComponentType(""+ComponentTypeEnum.LAB.getDatabaseValue());
			cb.setComponentUrl(lab);
			cb.setComponentName(lab);
			cb.setLabName(lab);	
	    	labs.add(cb);

	    	Map<String, CoordinatorServer> _coords = getCoordinatorServers(lab);
	    	for (Map.Entry<String, CoordinatorServer> entry: _coords.entrySet()) {
	    		ComponentBeanEx cb1 = new ComponentBeanEx();
				cb1.setRegistryUrl(name.getFullURL());
				cb1.setComponentType(""+ComponentTypeEnum.COORDINATOR.getDatabaseValue());
				cb1.setComponentUrl(entry.getKey());
				// The component name is the part of the full URL after the last '/'.
				cb1.setComponentName(entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1));
				cb1.setLabName(lab);
				CoordinatorServer cs = entry.getValue();
	            // The four remote calls share one try, so after a NoSuchMethodException the rest
	            // of the fields stay unset; other RemoteExceptions leave the method.
	            try {
	        		cb1.setLastStartTime(sdf.format(new Date(cs.getStartTime())));
	    			cb1.setLisaVersion(cs.getLisaVersion());
	    			cb1.setJavaVersion(cs.getJavaVersion());
	    			cb1.setOsName(cs.getOsName());
	            } catch (RemoteException re) {
	                if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
	            }
	    		
	    		coords.add(cb1);
	    	}
	    	
	    	Map<String, SimulatorServer> _sims = getSimulators(lab);
	    	for (Map.Entry<String, SimulatorServer> entry: _sims.entrySet()) {
	    		ComponentBeanEx cb1 = new ComponentBeanEx();
				cb1.setRegistryUrl(name.getFullURL());
				cb1.setComponentType(""+ComponentTypeEnum.SIMULATOR.getDatabaseValue());
				cb1.setComponentUrl(entry.getKey());
				cb1.setComponentName(entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1));
				cb1.setLabName(lab);
				SimulatorServer sim = entry.getValue();
	            try {
					cb1.setLastStartTime(sdf.format(new Date(sim.getStartTime())));
	    			cb1.setLisaVersion(sim.getLisaVersion());
	    			cb1.setJavaVersion(sim.getJavaVersion());
	    			cb1.setOsName(sim.getOsName());
	            } catch (RemoteException re) {
	                if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
	            }
	    		
	    		sims.add(cb1);
	    	}
	    	
	    	Map<String, VirtualServiceEnvironment> _vses = getVirtualServiceEnvironments(lab);
	    	for (Map.Entry<String, VirtualServiceEnvironment> entry: _vses.entrySet()) {
	    		ComponentBeanEx cb1 = new ComponentBeanEx();
				cb1.setRegistryUrl(name.getFullURL());
				cb1.setComponentType(""+ComponentTypeEnum.VSE.getDatabaseValue());
				cb1.setComponentUrl(entry.getKey());
				cb1.setComponentName(entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1));
				cb1.setLabName(lab);	
				VirtualServiceEnvironment vse = entry.getValue();
	            try {
	        		cb1.setLastStartTime(sdf.format(new Date(vse.getStartTime())));
	    			cb1.setLisaVersion(vse.getLisaVersion());
	    			cb1.setJavaVersion(vse.getJavaVersion());
	    			cb1.setOsName(vse.getOsName());
	            } catch (RemoteException re) {
	                if (!(re.getCause() instanceof NoSuchMethodException)) throw re;
	            }
	    		
	    		vses.add(cb1);
	    	}
        }
        
		Iterator<LiveWorkstationMonitoredObject> it = liveWorkstations.values().iterator();
		while (it.hasNext()) {
			LiveWorkstationMonitoredObject lmo = it.next();
			workstations.add(lmo.getComponentBean());
		}
		
        Iterator<ComponentBeanEx> ait = liveAgents.values().iterator();
        while (ait.hasNext()) {
        	agents.add(ait.next());
        }
        
        // ready to send
        rb.setLabs(labs);
        rb.setCoordinators(coords);
        rb.setSimulators(sims);
        rb.setVses(vses);
        rb.setWorkstations(workstations);
        rb.setAgents(agents);

		return rb;
	}
	
	/**
	 * Despite the list return type this reports only the registry itself: one component bean whose
	 * metrics each carry the event time and a type taken from the metric name.
	 */
	public List<ComponentMetricsBean> getMetrics(String eventTime, int lastx_minutes) throws RemoteException {
        List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();

        Map<ServiceName, Map<String, java.lang.Number>> regMetrics = new TreeMap<ServiceName, Map<String, java.lang.Number>>();
        regMetrics.put(getServiceName(), this.getMetrics(lastx_minutes));
        cat.debug("Found " + regMetrics.entrySet().size() + " registry metrics.");
        for (Map.Entry<ServiceName, Map<String, java.lang.Number>> metricdata : regMetrics.entrySet()) {
        	// might be overkill, but for every component, we have to look up each time; name, type, etc
        	ServiceName sn = (ServiceName)metricdata.getKey();
        	Map<String, java.lang.Number> metrics = metricdata.getValue();
        	ComponentMetricsBean cmb = new ComponentMetricsBean();
			cmb.setRegistryUrl(name.getFullURL());
			cmb.setComponentType(""+ComponentTypeEnum.REGISTRY.getDatabaseValue());
			cmb.setComponentUrl(sn.getFullURL());
			cmb.setComponentName(sn.getName());
			
			List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
            for (Map.Entry<String, java.lang.Number> metric : metrics.entrySet()) {
            	MetricBeanEx mb = new MetricBeanEx();
				mb.setRegistryUrl(name.getFullURL());
				mb.setComponentUrl(sn.getFullURL());
                
                mb.setMetricClass(metric.getKey());
                mb.setMetricTime(eventTime);
                mb.setMetricValue(metric.getValue().toString());
                mb.setMetricType(""+getMetricType(metric.getKey()).getDatabaseValue());
                // finally, add this metric to the list of metrics
                mbeans.add(mb);
            }
            if (mbeans.size() > 0) {
    	        cmb.setMetrics(mbeans);
            }
            cmbeans.add(cmb);
        }
        // return the list of all component metrics
        return cmbeans;
	}
	
	public static MetricTypeEnum getMetricType(String metricName) {
		// The test is a lowercase substring match with "min" checked before "max": "minInLastHour"
		// and even "terminated" give MIN, "heapMax" gives MAX, and "requests" gives COUNT.
		if (metricName.toLowerCase().contains("min"))
			return MetricTypeEnum.MIN;
		else if (metricName.toLowerCase().contains("max"))
			return MetricTypeEnum.MAX;
		else
			return MetricTypeEnum.COUNT;
	}

    /**
     * Groups metrics under "vse", "coordinator", "simulator" and "registry", each keyed by
     * ServiceName in sorted order. A failure of any one server aborts the whole call.
     */
    public Map<String, Map<ServiceName, Map<String, java.lang.Number>>> getAllMetrics() throws RemoteException {
        Set<String> metricNames = new HashSet<String>();
        
        Map<String, Map<ServiceName, Map<String, java.lang.Number>>> allMetrics = new TreeMap<String, Map<ServiceName, Map<String, java.lang.Number>>>();
        
        Map<ServiceName, Map<String, java.lang.Number>> vseMetrics = new TreeMap<ServiceName, Map<String, java.lang.Number>>();
        Collection<VirtualServiceEnvironment> vses = getVirtualServiceEnvironments(null).values();
        for (LisaServerObject server : vses) {
            vseMetrics.put(server.getServiceName(), server.getMetrics());
        }
        allMetrics.put("vse", vseMetrics);
        
        Map<ServiceName, Map<String, java.lang.Number>> csMetrics = new TreeMap<ServiceName, Map<String, java.lang.Number>>();
        Collection<CoordinatorServer> coordinatorServers = getCoordinatorServers(null).values();
        for (LisaServerObject server : coordinatorServers) {
            csMetrics.put(server.getServiceName(), server.getMetrics());
        }
        allMetrics.put("coordinator", csMetrics);
        
        Map<ServiceName, Map<String, java.lang.Number>> ssMetrics = new TreeMap<ServiceName, Map<String, java.lang.Number>>();
        Collection<SimulatorServer> sims = getSimulators(null).values();
        for (LisaServerObject server : sims) {
            ssMetrics.put(server.getServiceName(), server.getMetrics());
        }
        allMetrics.put("simulator", ssMetrics);

        Map<ServiceName, Map<String, java.lang.Number>> regMetrics = new TreeMap<ServiceName, Map<String, java.lang.Number>>();
		regMetrics.put(getServiceName(), this.getMetrics());
        allMetrics.put("registry", regMetrics);
        
        return allMetrics;
    }
    
    /**
     * Same grouping as getAllMetrics, with each server asked only for its last lastx_minutes
     * minutes.
     */
    public Map<String, Map<ServiceName, Map<String, java.lang.Number>>> getAllMetrics(int lastx_minutes) throws RemoteException {
        Set<String> metricNames = new HashSet<String>();
        
        Map<String, Map<ServiceName, Map<String, java.lang.Number>>> allMetrics = new TreeMap<String, Map<ServiceName, Map<String, java.lang.Number>>>();
        
        Map<ServiceName, Map<String, java.lang.Number>> vseMetrics = new TreeMap<ServiceName, Map<String, java.lang.Number>>();
        Collection<VirtualServiceEnvironment> vses = getVirtualServiceEnvironments(null).values();
        for (LisaServerObject server : vses) {
            vseMetrics.put(server.getServiceName(), server.getMetrics(lastx_minutes));
        }
        allMetrics.put("vse", vseMetrics);
        
        Map<ServiceName, Map<String, java.lang.Number>> csMetrics = new TreeMap<ServiceName, Map<String, java.lang.Number>>();
        Collection<CoordinatorServer> coordinatorServers = getCoordinatorServers(null).values();
        for (LisaServerObject server : coordinatorServers) {
            csMetrics.put(server.getServiceName(), server.getMetrics(lastx_minutes));
        }
        allMetrics.put("coordinator", csMetrics);
        
        Map<ServiceName, Map<String, java.lang.Number>> ssMetrics = new TreeMap<ServiceName, Map<String, java.lang.Number>>();
        Collection<SimulatorServer> sims = getSimulators(null).values();
        for (LisaServerObject server : sims) {
            ssMetrics.put(server.getServiceName(), server.getMetrics(lastx_minutes));
        }
        allMetrics.put("simulator", ssMetrics);
        
        Map<ServiceName, Map<String, java.lang.Number>> regMetrics = new TreeMap<ServiceName, Map<String, java.lang.Number>>();
		regMetrics.put(getServiceName(), this.getMetrics(lastx_minutes));
        allMetrics.put("registry", regMetrics);
        
        return allMetrics;
    }
        
	public String getMapValue(String namespace, String key) throws RemoteException {
		// The four map methods only pass through to the persistent map store, grouped by
		// namespace.
		return PersistentMapImpl.get(namespace, key);
	}

	public String putMapValue(String namespace, String key, String value) {
		return PersistentMapImpl.put(namespace, key, value);
	}

	public String removeMapValue(String namespace, String key) {
		return PersistentMapImpl.remove(namespace, key);
	}

	public Map<String, String> getAllMapValues(String namespace) {
		return PersistentMapImpl.getAll(namespace);
	}
	
    public List<IResourceGroup> getAvailableResourceGroups() throws RemoteException 
    {
        return ACL_HELPER.getAvailableResourceGroups();
    }

    @Override
    public List<IResource> getResourcesForGroups(List<String> resourceGroups, IResource.ResourceTypes type) throws RemoteException 
    {
        return ACL_HELPER.getResourcesForGroups(resourceGroups, type);
    }

	@Override
	public List<ComponentBeanEx> getLiveWorkstations() throws RemoteException {
		// Returns a new list, but the beans in it are the same objects that the monitors and
		// Dradis payloads use.
		List<ComponentBeanEx> workstations = new ArrayList<ComponentBeanEx>();
		Iterator<LiveWorkstationMonitoredObject> it = liveWorkstations.values().iterator();
		while (it.hasNext()) {
			LiveWorkstationMonitoredObject lmo = it.next();
			workstations.add(lmo.getComponentBean());
		}
		return workstations;
	}

	@Override
	public List<ComponentBeanEx> getLiveAgents() throws RemoteException {
        List<ComponentBeanEx> agents = new ArrayList<ComponentBeanEx>();
        Iterator<ComponentBeanEx> ait = liveAgents.values().iterator();
        while (ait.hasNext()) {
        	ComponentBeanEx agent = ait.next();
            if (agent != null) {
            	agents.add(agent);
            }
        }
		return agents;
	}

	@Override
	public Map<String, IAgentInfo> getWorkstations() throws RemoteException {
		// Uses the full agent set, LISA components included, keeping only workstation agents with
		// a name; on duplicate names the last one wins.
		Map<String, IAgentInfo> m = new HashMap<String, IAgentInfo>();
		// get agent list from agent plumbing and filter only workstation agents
        for (IAgentInfo agent : getAllIAgentInfos()) {
        	if (agent.isLW() && !StrUtil.isEmpty(agent.getName())) {
        		m.put(agent.getName(), agent);
            }
        }
		return m;
	}
	
	@Override
	public Map<String, IAgentInfo> getAgents() throws RemoteException {
		// Uses the filtered set, so LISA components never appear here, and keeps only real agents
		// with a name.
		Map<String, IAgentInfo> m = new HashMap<String, IAgentInfo>();
		// get agent list from agent plumbing and filter only real agents
        for (IAgentInfo agent : getIAgentInfos()) {
        	if (agent.isAgent() && !StrUtil.isEmpty(agent.getName())) {
        		m.put(agent.getName(), agent);
            }
        }
		return m;
	}
	
	private List<String> getLiveWorkstationNames() {
        List<String> names = new ArrayList<String>();
		Iterator<LiveWorkstationMonitoredObject> it = liveWorkstations.values().iterator();
		while (it.hasNext()) {
			LiveWorkstationMonitoredObject lmo = it.next();
			names.add(lmo.getComponentBean().getComponentName());
		}
		return names;
	}
	
	private List<String> getLiveAgentNames() {
        List<String> names = new ArrayList<String>();
        Iterator<ComponentBeanEx> ait = liveAgents.values().iterator();
        while (ait.hasNext()) {
        	ComponentBeanEx agent = ait.next();
            if (agent != null) {
            	names.add(agent.getComponentName());
            }
        }
		return names;
	}

	/**
	 * Sends registry or component meta data to the dradis server.  If the server cannot be reached,
	 * the data is saved to the local dradis cache for later delivery.
	 * 
	 * @param obj - a RegistryBean or a ComponentBeanEx
	 */
	public void sendComponentToDradis(Object obj) {
        try {
        	RegistryBean rb = null;
        	if (obj instanceof RegistryBean) {
        		rb = (RegistryBean)obj;
        	} else if (obj instanceof ComponentBeanEx) {
        		ComponentBeanEx cb = (ComponentBeanEx)obj;
            	rb = new RegistryBean();
            	rb.setComponentType(""+ComponentTypeEnum.REGISTRY.getDatabaseValue());
            	rb.setComponentUrl(name.getFullURL());
            	rb.setComponentName(name.getName() + "@" + name.getHost() + ":" + name.getPort());
        		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
        		rb.setLastStartTime(sdf.format(new Date(mx.getStartTime())));
            	List<ComponentBeanEx> cbeans = new ArrayList<ComponentBeanEx>();
            	cbeans.add(cb);
            	rb.setCoordinators(cbeans);
        	} else {
        		cat.error("Invalid object sent to sendComponentToDradis().");
        		return;
        	}
        	
    		if (getDradisClient() == null) {setupDradisClient();}

    		if (getDradisClient() != null) {
    			getDradisClient().receiveRegistryMetaData(rb);
    		} else {
    	        // client is null, so we're saving the message away for later distribution to dradis server
    			if ((dradisUrl != null) && (!dradisUrl.isEmpty())) {
    				saveObjectToDradisCache(rb);
    			}
    		}
        }
        catch (RemoteException re) {
            cat.error("RemoteException: " + re.getMessage());
        }
    }
    
    /**
     * After sending, the tracking maps are rebuilt from what is registered now, so components that
     * left since the last send drop out of the next one.
     */
    private void sendRelationshipEventsToDradis(String eventTime) {
        // send comp relationship events; updates the relationship table in dradis
    	cat.debug("sendRelationshipEventsToDradis: Event Time - " + eventTime);
        try {
        	List<ComponentEventsBean> cebeans = getComponentRelationshipEvents(eventTime);
        	// then, send the whole list off to dradis
        	sendRelationshipEventsToDradis(cebeans);
            // reset tracking to the currently registered components
        	resetDradisComponentLists();
        }
        catch (RemoteException re) {
            cat.error("RemoteException: " + re.getMessage());
        }
    }
    
    /**
     * Wraps the events in one registry payload. A RemoteException while building or sending it is
     * logged here, not thrown.
     */
    public void sendRelationshipEventsToDradis(List<ComponentEventsBean> cebeans) throws RemoteException {
        // send comp relationship events in one registry payload; updates the relationship table in dradis
    	cat.debug("sendRelationshipEventsToDradis: ");
        try {
	        // might be overkill, but for every component, we have to look up each time; name, type, etc
			RegistryEventsBean reb = new RegistryEventsBean();
	        reb.setRegistryUrl(name.getFullURL());
	        reb.setComponentType(""+ComponentTypeEnum.REGISTRY.getDatabaseValue());
	        reb.setComponentUrl(name.getFullURL());
	        reb.setComponentName(name.getName() + "@" + name.getHost() + ":" + name.getPort());
	        reb.setLisaVersion(Environment.getVersionString());
	        reb.setOsName(OSUtils.getOperatingSystemName());
	        reb.setJavaVersion(java.lang.System.getProperty("java.version"));
	        
	        if (this.isSecurityEnabled()) reb.setIsSecurityEnabled("1");
	        reb.setConsoleUrl(getLisaConsoleUrl());

    		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
        	reb.setLastStartTime(sdf.format(new Date(mx.getStartTime())));
        	
        	reb.setComponentEvents(cebeans);

    		if (getDradisClient() == null) {setupDradisClient();}

    		if (getDradisClient() != null) {
    			getDradisClient().receiveRegistryEvents(reb);
    		} else {
    	        // client is null, so we're saving the message away for later distribution to dradis server
    			if ((dradisUrl != null) && (!dradisUrl.isEmpty())) {
    				saveObjectToDradisCache(reb);
    			}    			
    		}
        }
        catch (RemoteException re) {
            cat.error("RemoteException: " + re.getMessage());
        }
    }
    
    // agents are treated as registry components; this simplifies the lists
    private Map<String, ComponentBeanEx> dradisCoordRels = new ConcurrentHashMap<String, ComponentBeanEx>();
    private Map<String, ComponentBeanEx> dradisSimRels = new ConcurrentHashMap<String, ComponentBeanEx>();
    private Map<String, ComponentBeanEx> dradisVseRels = new ConcurrentHashMap<String, ComponentBeanEx>();
    private Map<String, ComponentBeanEx> dradisWorkstationRels = new ConcurrentHashMap<String, ComponentBeanEx>();
    private Map<String, ComponentBeanEx> dradisAgentRels = new ConcurrentHashMap<String, ComponentBeanEx>();

    /**
     * Builds one bean per tracked workstation and per tracked agent, each with a single
     * RELATIONSHIP event at the given time; only the workstation and agent maps are read here.
     */
    public List<ComponentEventsBean> getComponentRelationshipEvents(String eventTime) throws RemoteException {
    	List<ComponentEventsBean> cebeans = new ArrayList<ComponentEventsBean>();
        for (ComponentBeanEx cb: dradisWorkstationRels.values()) {
    		ComponentEventsBean ceb = new ComponentEventsBean();
    		ceb.setRegistryUrl(name.getFullURL());
    		ceb.setComponentType(""+ComponentTypeEnum.WORKSTATION.getDatabaseValue());
    		ceb.setComponentUrl(cb.getComponentUrl());
    		ceb.setComponentName(cb.getComponentName());
			ceb.setLisaVersion(cb.getLisaVersion());
			ceb.setOsName(cb.getOsName());
			ceb.setJavaVersion(cb.getJavaVersion());
			// list for events.  at this time, should only be relationship events
    		List<EventLogBeanEx> elbeans = new ArrayList<EventLogBeanEx>();
    		EventLogBeanEx elb = new EventLogBeanEx();
			elb.setEventTime(eventTime);
			elb.setEventType(""+EventTypeEnum.RELATIONSHIP.getDatabaseValue());
			elb.setRegistryUrl(name.getFullURL());
			elb.setLabName(null);
			elb.setComponentUrl(cb.getComponentUrl());
			elbeans.add(elb);
			ceb.setEvents(elbeans);
			cebeans.add(ceb);
		}

        for (ComponentBeanEx cb: dradisAgentRels.values()) {
    		ComponentEventsBean ceb = new ComponentEventsBean();
    		ceb.setRegistryUrl(name.getFullURL());
    		ceb.setComponentType(""+ComponentTypeEnum.AGENT.getDatabaseValue());
    		ceb.setComponentUrl(cb.getComponentUrl());
    		ceb.setComponentName(cb.getComponentName());
			ceb.setLisaVersion(cb.getLisaVersion());
			ceb.setOsName(cb.getOsName());
			ceb.setJavaVersion(cb.getJavaVersion());
			// list for events.  at this time, should only be relationship events
    		List<EventLogBeanEx> elbeans = new ArrayList<EventLogBeanEx>();
    		EventLogBeanEx elb = new EventLogBeanEx();
			elb.setEventTime(eventTime);
			elb.setEventType(""+EventTypeEnum.RELATIONSHIP.getDatabaseValue());
			elb.setRegistryUrl(name.getFullURL());
			elb.setLabName(null);
			elb.setComponentUrl(cb.getComponentUrl());
			elbeans.add(elb);
			ceb.setEvents(elbeans);
			cebeans.add(ceb);
		}
        
		return cebeans;
    }
	
    /**
     * Everything is cleared, then refilled from the current registrations. Servers are gathered
     * per lab through the prefix getters, so a server seen in more than one lab keeps one entry
     * per component name, and a server whose name cannot be fetched is skipped silently.
     */
    private void resetDradisComponentLists() {
    	dradisCoordRels.clear();
    	dradisSimRels.clear();
    	dradisVseRels.clear();
    	dradisWorkstationRels.clear();
    	dradisAgentRels.clear();
    	
        for (String labName : getLabNames()) {
        	Map<String, CoordinatorServer> _coords = getCoordinatorServers(labName);
        	for (Map.Entry<String, CoordinatorServer> entry: _coords.entrySet()) {
        		try {
    	    		ComponentBeanEx cb = new ComponentBeanEx();
    	    		cb.setRegistryUrl(name.getFullURL());
    	    		cb.setComponentType(""+ComponentTypeEnum.COORDINATOR.getDatabaseValue());
    	    		cb.setComponentUrl(entry.getValue().getServiceName().getFullURL());
    	    		cb.setComponentName(entry.getValue().getServiceName().getName());
    	    		cb.setLabName(labName);
    	    		dradisCoordRels.put(cb.getComponentName(), cb);
				} catch (RemoteException e) {
				}
        	}

        	Map<String, SimulatorServer> _sims = getSimulators(labName);
        	for (Map.Entry<String, SimulatorServer> entry: _sims.entrySet()) {
        		try {
	        		ComponentBeanEx cb = new ComponentBeanEx();
	        		cb.setRegistryUrl(name.getFullURL());
	        		cb.setComponentType(""+ComponentTypeEnum.SIMULATOR.getDatabaseValue());
	        		cb.setComponentUrl(entry.getValue().getServiceName().getFullURL());
	        		cb.setComponentName(entry.getValue().getServiceName().getName());
	        		cb.setLabName(labName);
	        		dradisSimRels.put(cb.getComponentName(), cb);
        		} catch (RemoteException e) {
				}
        	}

        	Map<String, VirtualServiceEnvironment> _vses = getVirtualServiceEnvironments(labName);
        	for (Map.Entry<String, VirtualServiceEnvironment> entry: _vses.entrySet()) {
        		try {
    	    		ComponentBeanEx cb = new ComponentBeanEx();
    	    		cb.setRegistryUrl(name.getFullURL());
    	    		cb.setComponentType(""+ComponentTypeEnum.VSE.getDatabaseValue());
    	    		cb.setComponentUrl(entry.getValue().getServiceName().getFullURL());
    	    		cb.setComponentName(entry.getValue().getServiceName().getName());
    	    		cb.setLabName(labName);
    	    		dradisVseRels.put(cb.getComponentName(), cb);
				} catch (RemoteException e) {
				}
        	}
        }
		Iterator<LiveWorkstationMonitoredObject> it = liveWorkstations.values().iterator();
		while (it.hasNext()) {
			LiveWorkstationMonitoredObject lmo = it.next();
			ComponentBeanEx cb = lmo.getComponentBean();
    		dradisWorkstationRels.put(cb.getComponentName(), cb);
		}

        Iterator<ComponentBeanEx> ait = liveAgents.values().iterator();
        while (ait.hasNext()) {
        	ComponentBeanEx cb = ait.next();
            if (cb != null) {
        		dradisAgentRels.put(cb.getComponentName(), cb);
            }
        }
    }
    
    /**
     * Sends all the given component metrics in one registry payload. An unreachable Dradis leads
     * to caching when a URL is configured; RemoteExceptions are logged, not thrown.
     */
    public void sendMetricsToDradis(List<ComponentMetricsBean> cmbeans) throws RemoteException {
        // sends the given component metrics to dradis in one registry payload to limit REST calls
    	cat.debug("sendMetricsToDradis: ");
        try {
	        // might be overkill, but for every component, we have to look up each time; name, type, etc
			RegistryMetricsBean rmb = new RegistryMetricsBean();
			rmb.setRegistryUrl(name.getFullURL());
			rmb.setComponentType(""+ComponentTypeEnum.REGISTRY.getDatabaseValue());
			rmb.setComponentUrl(name.getFullURL());
			rmb.setComponentName(name.getName() + "@" + name.getHost() + ":" + name.getPort());
			rmb.setLisaVersion(Environment.getVersionString());
			rmb.setOsName(OSUtils.getOperatingSystemName());
			rmb.setJavaVersion(java.lang.System.getProperty("java.version"));
			
			if (this.isSecurityEnabled()) rmb.setIsSecurityEnabled("1");
	        rmb.setConsoleUrl(getLisaConsoleUrl());

			SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
			rmb.setLastStartTime(sdf.format(new Date(mx.getStartTime())));
			
			rmb.setComponentMetrics(cmbeans);
            // finally, send the list off to dradis
    		if (getDradisClient() == null) {setupDradisClient();}

    		if (getDradisClient() != null) {
    			getDradisClient().receiveRegistryMetrics(rmb);
    		} else {
    	        // client is null, so we're saving the message away for later distribution to dradis server
    			if ((dradisUrl != null) && (!dradisUrl.isEmpty())) {
    				saveObjectToDradisCache(rmb);
    			}    			
    		}
        }
        catch (RemoteException re) {
            cat.error("RemoteException: " + re.getMessage());
        }
    }

    /**
     * Only the first online event for a name adds the bean to the live and tracking maps, while
     * every event is sent to Dradis with the current start time.
     */
    public void onAgentOnline(IAgentInfo info) {
		ComponentBeanEx cb = new ComponentBeanEx();
	    cb.setRegistryUrl(this.name.getFullURL());
	    cb.setComponentType(""+ComponentTypeEnum.AGENT.getDatabaseValue());
		cb.setComponentUrl(info.getName());
		cb.setComponentName(info.getName());
		cb.setLisaVersion(info.getVersion());
		cb.setOsName(info.getOS());
		cb.setJavaVersion(info.getJVMVersion());

		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
		cb.setLastStartTime(sdf.format(new Date()));
		if (!liveAgents.containsKey(cb.getComponentName())) {
			liveAgents.put(cb.getComponentName(), cb);
			dradisAgentRels.put(cb.getComponentName(), cb);
		}

    	sendComponentToDradis(cb);
    }

    /**
     * Removes the agent from the live list at once; its tracking entry stays until the next
     * resetDradisComponentLists.
     */
    public void onAgentOffline(IAgentInfo info) {
		ComponentBeanEx cb = new ComponentBeanEx();
	    cb.setRegistryUrl(this.name.getFullURL());
	    cb.setComponentType(""+ComponentTypeEnum.AGENT.getDatabaseValue());
		cb.setComponentUrl(info.getName());
		cb.setComponentName(info.getName());
		cb.setLisaVersion(info.getVersion());
		cb.setOsName(info.getOS());
		cb.setJavaVersion(info.getJVMVersion());

		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
		cb.setLastEndTime(sdf.format(new Date()));
		
		if (liveAgents.containsKey(info.getName())) {
			liveAgents.remove(info.getName());
		}

		sendComponentToDradis(cb);    		
    }
    
    public void onAgentStatusChanged(IAgentInfo info, long oldFlags, long newFlags) {
    }
    
    /**
     * Sequence number added to cache file names so that two payloads saved in the same millisecond
     * do not overwrite each other.
     */
    private static final AtomicInteger dradisCacheSeq = new AtomicInteger();

    /**
     * Writes one serialized object per file into the same directory that processDradisCache reads.
     * A time part such as "10:15:30,123" becomes "10_15_30_123", followed by the sequence number
     * and ".ser". Objects that cannot be serialized raise an IOException, which is logged, and
     * nothing is kept.
     */
    private void saveObjectToDradisCache(Object obj) {
		File dradiscache = new File(Environment.getTempDir(), "dradis.cache");
		if (!dradiscache.exists() && !dradiscache.mkdir()) {
            cat.error("Failed to create directory: " + dradiscache);
		} else {
			Calendar now = Calendar.getInstance();				
    		SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);
			String UIDstr = sdf.format(now.getTime());

			// strip out spaces, colons and commas so the timestamp is usable as a file name
			String serfilepath = dradiscache.getPath() + "/" + UIDstr.replace(" ", "_").replace(":", "_").replace(",", "_") + "_" + dradisCacheSeq.incrementAndGet() + ".ser";
			// write object to file
			try (FileOutputStream fout = new FileOutputStream(serfilepath);
				ObjectOutputStream oos = new ObjectOutputStream(fout)) {
	        	oos.writeObject(obj);
        	} catch (FileNotFoundException ex) {
                cat.error(ex.getMessage(), ex);
			} catch (IOException ex) {
                cat.error(ex.getMessage(), ex);
			}
		}
    }
}
