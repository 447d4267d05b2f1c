package com.obvelor.lisa.coordinator;

import com.ca.l2w.gui.AppUtils;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.LicenseHelper;
import com.obvelor.util.license.ILicense;
import com.obvelor.util.license.LicenseException;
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
import com.obvelor.lisa.acl.standards.utils.UserUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.ReportingHelper;
import com.obvelor.lisa.core.helpers.SeleniumHelper;
import com.obvelor.lisa.dradis.client.AccessEventLogBeanEx;
import com.obvelor.lisa.dradis.client.AttributeKeyEnum;
import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.ComponentAttributeBean;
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
import com.obvelor.lisa.dradis.comm.DradisCacheProcessor;
import com.obvelor.lisa.dradis.comm.DradisCommContext;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.net.CTSClient;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.net.RemoteInitServerClient;
import com.obvelor.lisa.net.SimulatorServerClient;
import com.obvelor.lisa.net.VSEClient;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.LoggingClient;
import com.obvelor.lisa.remote.persist.PersistManager;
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
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.utils.PersistentMapImpl;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.utils.db.safeguard.DatabaseSafeGuard;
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
import com.obvelor.util.json.SerializableJSONArray;
import com.obvelor.util.json.SerializableJSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements PulseCallback so that initialize can pass this object to Pulse.addObject and have
 * pulse() run on a schedule. Implements IAgentEventListener so that main's addAgentStatusListener
 * call routes agent online and offline events into liveAgents and the dashboard relationship maps.
 */
public class TestRegistryImpl extends LisaServerObjectImpl
		implements TestRegistry, PulseCallback, LisaServerObject, IAgentEventListener
{
	
	@NonNls
    public static final String copyrightNotice =
    "Copyright 2015 Example Corp. All rights reserved";
	
	/**
	 * Both helpers are looked up once, when the class loads. Every ACL user lookup, audit entry
	 * and preference schema call goes through ACL_HELPER; REPORTING_HELPER starts and stops the
	 * reporting services in main and doshutdown.
	 */
	private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);	
	private static final ReportingHelper REPORTING_HELPER = ModuleUtils.getModuleHelper(ReportingHelper.class);
	public static final String FILESEP = java.io.File.separator;
	static final Logger log = LoggerFactory.getLogger(TestRegistryImpl.class);
	/**
	 * Read once from the logger in the static block below, so a later change of log level does not
	 * change it; the methods in this class call log.isDebugEnabled() directly instead.
	 */
	protected static boolean DEBUG;

	static{
		DEBUG = log.isDebugEnabled();
	}
	
	/**
	 * The full constructor replaces this default with the name from the command line; the
	 * no-argument local constructor keeps it. getServiceName rewrites its host on every call, so
	 * all callers share one mutable object.
	 */
	private ServiceName name = new ServiceName(NetConstants.getDefRegistryTarget());
	/**
	 * Stays null for the local registry built by the no-argument constructor, which is why
	 * sendComponentToDradis and sendMetricsToDradis test it before use; initialize creates it
	 * before the dashboard handshake.
	 */
	private DradisCommContext dradisCommContext = null; 
	
	@NonNls
	protected static final String keyStoreFName = "com.obvelor.util.itkoKeys.res";
	
	@NonNls 
	protected static final String keyStorePassword = "KEYSTORE_PASSWORD_PLACEHOLDER";
	@NonNls public static String licenseKeyName = "itkoKey";

	/**
	 * Only the JVM start time is read from it; that time becomes lastStartTime in every registry
	 * bean sent to the dashboard, so it stays the same for the life of the process.
	 */
	private RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
	
	/**
	 * Holds the top-level labs; each lab may hold child labs, which getLabNames and getLabCount
	 * walk recursively. A CopyOnWriteArrayList lets status logging and the monitors iterate while
	 * labs are added or removed on other threads.
	 */
	private List<Lab> labs = new CopyOnWriteArrayList<Lab>();
	/**
	 * Maps a lab name to that lab's servers, keyed by ServiceName. Each inner map is created with
	 * putIfAbsent, so two registrations racing for a new lab share one map and only the one that
	 * created it calls LabUtils.createAndAddLab. labSims, labVSEs and labVSERemoteMessageServers
	 * have the same shape.
	 */
	private Map<String, Map<ServiceName, CoordinatorServer>> labCoords = new ConcurrentHashMap<String, Map<ServiceName, CoordinatorServer>>();
	private Map<String, Map<ServiceName, SimulatorServer>> labSims = new ConcurrentHashMap<String, Map<ServiceName, SimulatorServer>>();
	private Map<String, Map<ServiceName, VirtualServiceEnvironment>> labVSEs = new ConcurrentHashMap<String, Map<ServiceName, VirtualServiceEnvironment>>();
	private Map<String, Map<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>>> labVSERemoteMessageServers = new ConcurrentHashMap<String, Map<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>>>();
	/**
	 * Keyed by component URL, as put and removed by putLiveWorkstation and removeLiveWorkstation.
	 */
	private Map<String, LiveWorkstationMonitoredObject> liveWorkstations = new ConcurrentHashMap<String, LiveWorkstationMonitoredObject>();
	/**
	 * Keyed by the name@machine (or name@ip) string that onAgentOnline builds; onAgentOffline
	 * removes by the same string.
	 */
	private Map<String, ComponentBeanEx> liveAgents = new ConcurrentHashMap<String, ComponentBeanEx>();

	/**
	 * Maps the uniqueId given to registerLocalRun to its receiver; findCoordinator's LOCAL case
	 * looks up this map by the locator's staging id.
	 */
	private Map<String, CoordinatorDataReceiver> localRuns = new ConcurrentHashMap<String, CoordinatorDataReceiver>();

	/**
	 * One Monitor per server kind. The put methods start watching a proxy with monitorObject(...,
	 * MONITOR_PULSE) and the remove methods stop with unMonitorObject; the VSE monitor also
	 * watches nothing added by putVSERemoteMessageServer but is the one
	 * removeVSERemoteMessageServer calls.
	 */
	private Monitor csMonitor;
	private Monitor vseMonitor;
	private Monitor simMonitor;
	private Monitor liveWorkstationMonitor;

	/**
	 * The interval handed to every monitorObject call in this class.
	 */
	private static final long MONITOR_PULSE = 5000;
	
	@NonNls
	private static final String REGISTRY_MAX_USER_LIFETIME_SECONDS = "registry.max.user.lifetime.seconds";
	/**
	 * In seconds: initialize and the local constructor multiply it by 1000, so the default 1200
	 * becomes a user cache lifetime of 1 200 000 ms (20 minutes).
	 */
	private static final int DEFAULT_REGISTRY_MAX_USER_LIFETIME_SECONDS = 1200;

	/**
	 * Null until main calls initScheduler; until then getContinuousValidationService throws and
	 * stopScheduler does nothing.
	 */
	private ScheduleManager cvsEngine = null;

	/**
	 * Set true only by the no-argument constructor; doshutdown then skips the licence check-in.
	 */
	private boolean local = false;
	/**
	 * When true, shutdown always runs doshutdown in this process, status lines are logged at debug
	 * instead of info, and the scheduler is not stopped.
	 */
	private boolean embedded = false;
	/**
	 * Set by the shutdown hook installed in main just before it calls doshutdown, so an embedded
	 * registry skips deregister while the JVM is exiting.
	 */
	private boolean shuttingDownWithHook = false;
	
	/**
	 * Written only by the instance-count pulse: the sum of instances in running coordinators, or
	 * -1 after a pass that failed.
	 */
	private AtomicInteger runningInstances = new AtomicInteger();

	/**
	 * Shared by all instances; dumpAllServerThreads reads and sets it under the class lock, so
	 * only one fan-out of thread dumps runs at a time and overlapping calls return at once.
	 */
	private static volatile boolean dumpingThreads = false;

	/**
	 * Milliseconds that getDbPingTime waits in InetAddress.isReachable for each database host.
	 */
	private static int PING_TIMEOUT = 5000;
	/**
	 * Filled on first use by getDbPingTime from the ACL database URL and then reused; it is
	 * refilled only while it is empty.
	 */
	private List<String> dbHostList = new ArrayList<String>();
	
	/** Constructor
	 * @param name name of registry
	 * @param pathfinderBroker broker flag
	 * @throws Exception exception possibility
	 */
	protected TestRegistryImpl(ServiceName name, boolean pathfinderBroker) throws Exception {
		
		// Set before initialize so that the JMX URL, key name and dashboard beans built during
		// initialize use the requested name.
		this.name = name;

		// Each LabServerMonitor is handed the live map and the labs list themselves, not copies,
		// so it sees every server registered or removed later.
		csMonitor = new Monitor(
			new LabServerMonitor(labCoords, labs, this), 16);
		
		vseMonitor = new Monitor(
			new LabServerMonitor(labVSEs, labs, this), 16);
		
		simMonitor = new Monitor(
			new LabServerMonitor(labSims, labs, this), 16);
		
		liveWorkstationMonitor = new Monitor(
				new LiveWorkstationMonitor(liveWorkstations, this), 16);

		// initialize can end the process through cantStart when the dashboard handshake fails;
		// register() is reached only after initialize has finished.
		initialize(name, pathfinderBroker);
		
		
		register();
	}

	/** A registry of this process alone: no server, broker or dashboard. */
	protected TestRegistryImpl() {
		// Repeats the Default-lab setup of initialize but starts no pulses, JMX, internal
		// database, dashboard context, broker or persistence, and never calls register;
		// dradisCommContext stays null and doshutdown skips the licence check-in.
		local = true;
		csMonitor = new Monitor(new LabServerMonitor(labCoords, labs, this), 16);
		vseMonitor = new Monitor(new LabServerMonitor(labVSEs, labs, this), 16);
		simMonitor = new Monitor(new LabServerMonitor(labSims, labs, this), 16);
		liveWorkstationMonitor = new Monitor(new LiveWorkstationMonitor(liveWorkstations, this), 16);
		labCoords.put("Default", new ConcurrentHashMap<ServiceName, CoordinatorServer>());
		labSims.put("Default", new ConcurrentHashMap<ServiceName, SimulatorServer>());
		labVSEs.put("Default", new ConcurrentHashMap<ServiceName, VirtualServiceEnvironment>());
		labVSERemoteMessageServers.put("Default", new ConcurrentHashMap<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>>());
		LabUtils.createAndAddLab("Default", labs);
		// Same user-cache lifetime rule as initialize: the property in seconds, default 1200,
		// times 1000 for milliseconds.
		LisaSecurityManager.initializeUserCache(StrUtil.safeIntValue(Environment.getProperty(REGISTRY_MAX_USER_LIFETIME_SECONDS), DEFAULT_REGISTRY_MAX_USER_LIFETIME_SECONDS) * 1000);
	}

	/**
	 * Brings up the registry's services in a fixed order: lab maps and the Default lab, three
	 * pulses, JMX, the user cache, the registry handle and Spring security, the internal database,
	 * the dashboard handshake, then the broker or persistence data source, and last the broker
	 * URL.
	 */
	protected void initialize(ServiceName name, boolean pathfinderBroker) throws Exception
	{
		// Put methods turn a blank lab name into Default, so Default's four maps and its Lab must
		// exist before any server can register.
		labCoords.put("Default", new ConcurrentHashMap<ServiceName, CoordinatorServer>());
		labSims.put("Default", new ConcurrentHashMap<ServiceName, SimulatorServer>());
		labVSEs.put("Default", new ConcurrentHashMap<ServiceName, VirtualServiceEnvironment>());
		labVSERemoteMessageServers.put("Default", new ConcurrentHashMap<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>>());

		LabUtils.createAndAddLab("Default", labs);

	  	// Schedules this object's pulse() with the interval from
	  	// lisa.defaultRegistry.pulseInterval, 30 when the property is absent or not a number.
	  	Pulse.addObject(this, StrUtil.safeIntValue(Environment.getProperty("lisa.defaultRegistry.pulseInterval"), 30));
	    	// Two more pulses: one recounts running test instances, the other samples server
	    	// counts and drives dashboard sends.
	    	setupPulseForInstanceCount();
	    	setupPulseForMetrics();
	    	
	    // JMX is enabled under this registry's full URL.
	    MBeanSupport.enableJMX(name.getFullURL());
	    int userCacheMaxLifetime = StrUtil.safeIntValue(Environment.getProperty(REGISTRY_MAX_USER_LIFETIME_SECONDS), DEFAULT_REGISTRY_MAX_USER_LIFETIME_SECONDS);
		log.info("User cache initialized with timeout in seconds "+userCacheMaxLifetime);
		LisaSecurityManager.initializeUserCache( userCacheMaxLifetime* 1000);
		
		// The registry must be set on Environment first, because initializeSpringSecurity is given
		// Environment.getTestRegistry() and so receives this object.
		Environment.setTestRegistry(this, false);
		LisaSecurityManager.initializeSpringSecurity(Environment.getTestRegistry());
			
	    //Dradis -	
		this.dradisCommContext = new DradisCommContext();
		
		// Started in REMOTE mode before the dashboard handshake and the connection pool calls that
		// follow.
		InternalDatabase.start(InternalDatabase.Mode.REMOTE);
		
		// getMetaData builds a full snapshot of labs and servers; at this point only the Default
		// lab exists and no servers have registered.
		RegistryBean rb = getMetaData();
		// On a failed handshake cantStart logs the message with the dashboard URL and exits with
		// its code, so nothing below runs; on success the snapshot is sent at once.
		if (dradisCommContext.doEnterpriseDashboardHandshake(name, rb)) {
	        sendComponentToDradis(rb);
        } else {
	        cantStart(ModuleLegacy.resources.get("treg.notActivated",
	        		new String[] {this.dradisCommContext.getDradisUrl() }), null, 253);
        }
		
		// The broker data source and its connection info are read whichever branch runs.
		DataSource ds = ConnectionPoolManager.getInstance().getBrokerDataSource();
		String[] dbinfo = ConnectionPoolManager.getInstance().getDbConnectInfo("broker");
		// With the broker enabled (no -b/-nobroker flag) and an embedded broker available, this
		// process starts the broker itself; otherwise only PersistManager gets the data source.
		if(pathfinderBroker && PathfinderSupport.isEmbeddedBroker()) {
			PathfinderSupport.setDataSource(ds, dbinfo);
			PathfinderSupport.setIsBrokerProcess();
		    PathfinderSupport.startBroker();
		} else {
			PersistManager.setDataSource(ds, dbinfo);
		}

	    // Runs last, after any broker has started, so the broker URL it records reflects the
	    // branch taken above.
	    Environment.updateBrokerUrl(this);
	}

    public Properties getSiteProperties()
	{
		// Loaded again on every call; the first argument names the variable that can point at
		// another file, the second is the default file name.
		return SiteProperties.loadPropertiesFile("LISA_SITE_PROPERTIES", "site.properties");
	}

	public String getName()
	{
		return name.getFullURL();
	}
	/**
	 * Overwrites the host of the shared name with this machine's host name on each call before
	 * returning that same object.
	 */
	public ServiceName getServiceName() throws RemoteException
	{
		name.setHost(NetConstants.getOurHostName());
		return name;
	}
	public String getKeyName()
	{
		// Builds name@canonicalHost:port. Every bean sent to the dashboard uses this as the
		// registry name, so a change to its format changes how the dashboard matches this
		// registry.
		return name.getName() + "@" + OSUtils.getCanonicalHostName() + ":" + name.getPort();
	}
	public RegistryClient getClient() throws RemoteException
	{
		// Wraps the current service name, so the client points at this machine's host as set by
		// getServiceName.
		return new RegistryClient(getServiceName());
	}

	public boolean isLocal()
	{
		return local;
	}

	protected boolean isEmbedded() {
		return embedded;
	}

	public String getHostAddress()
	{
		return NetConstants.getOurHostName();
	}

	public Integer getBrokerPort()
	{
		return PathfinderSupport.getBrokerPort();
	}

	@NonNls
	public String[] getPathfinderDbInfo()
	{
		return ConnectionPoolManager.getInstance().getDbConnectInfo("broker");
	}

	public String[] getHistoryDBConnectInfo()
	{
		return ConnectionPoolManager.getInstance().getDbConnectInfo("reporting");
	}

    public Map<String, String> getDradisDbInfo()
	{
        return this.dradisCommContext.getDradisDbInfo();
	}

	/**
	 * A null or empty labName returns every coordinator in every lab, keyed by full URL; two labs
	 * holding the same URL keep only one entry. Otherwise labName must exist exactly as a key, and
	 * then every lab whose name starts with it is included.
	 */
	public Map<String, CoordinatorServer> getCoordinatorServers(String labName)
	{
		Map<String, CoordinatorServer> m = new HashMap<String, CoordinatorServer>();

		if (StrUtil.isEmpty(labName))
		{
			for (Map.Entry<String, Map<ServiceName, CoordinatorServer>> entry : labCoords.entrySet())
			{
				Map<ServiceName, CoordinatorServer> coords = entry.getValue();
				for (Map.Entry<ServiceName, CoordinatorServer> oneCoord : coords.entrySet())
				{
					// pick the name and the coord
					m.put(oneCoord.getKey().getFullURL(), oneCoord.getValue());
				}
			}
		}
		else if (labCoords.containsKey(labName))
		{
				// Example: with keys Default, QA and QA-East, labName QA returns the coordinators
				// of both QA and QA-East, while labName QA- returns an empty map because no key is
				// exactly QA-.
				for (String lab: labCoords.keySet())
				{
					if (lab.startsWith(labName)) {
						for (Map.Entry<ServiceName, CoordinatorServer> e : labCoords.get(lab).entrySet())
						{
							m.put(e.getKey().getFullURL(), e.getValue());
						}
					}
				}
		}
		if (log.isDebugEnabled())
			log.debug("getCoordinatorServers '" + labName + "' returning " + m);
		return m;
	}
	
	public List<Lab> getLabs() {
		// A read-only view over the live list, so later additions and removals show through it.
		return Collections.unmodifiableList(labs);
	}
	
	public List<String> getLabNames () {
		// Fully qualified names of every lab at every depth, in the order getLabNames(List, List)
		// visits them.
		List<String> names = new ArrayList<String>();
		getLabNames(labs, names);
		return names;
	}
	
	/** The licence this registry's process holds; null when it holds none. */
	public ILicense getLicense() {
		return Environment.getLicense();
	}

	/**
	 * Leases capacity from the licence this registry holds; a registry without a valid licence has
	 * nothing to lease and refuses.
	 */
	public ILicense checkoutLicense(int roomForThreads, String requestor, String requestorHost, String username) throws Exception {
		// The same process-wide licence object is returned to every requestor; roomForThreads is
		// only logged.
		if (!Environment.isLicenseValid()) {
			throw new LicenseException("No licence to lease to " + requestor + "@" + requestorHost);
		}
		log.debug("Licence leased to {}@{} for {} threads", requestor, requestorHost, roomForThreads);
		return Environment.getLicense();
	}

	/**
	 * Nothing is tracked per lease, so a check-in only writes a debug line.
	 */
	public void checkinLicense(int leaseID, ILicense lic, String reason, String requestorHost, String username) throws Exception {
		log.debug("Licence lease {} returned from {}: {}", leaseID, requestorHost, reason);
	}

	/**
	 * A refresh is a fresh checkout; lastLicense is not read.
	 */
	public ILicense refreshLicense(int roomForThreads, ILicense lastLicense, String requestor, String requestorHost, String username) throws Exception {
		return checkoutLicense(roomForThreads, requestor, requestorHost, username);
	}

	/**
	 * True only when the caller sends a licence and this process's licence is valid; the caller's
	 * licence contents are not compared.
	 */
	public boolean isLicenseStillValid(int roomForThreads, ILicense informantLic, String requestor, String requestorHost, String username) throws Exception {
		return informantLic != null && Environment.isLicenseValid();
	}

	/** This registry has no cloud lab provider: no runnable labs, and none can be started. */
	public Collection<Lab> getRunnableLabList() {
		return Collections.emptyList();
	}

	public Lab startRunnableLab(LabKey key) {
		return null;
	}

	public void killRunnableLab(LabKey key) throws RemoteException {
		// A null key is rejected before anything is logged; any other key only produces a log
		// line.
		if (key == null) {
			throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.15"));
		}
		log.info("Attempting to kill a lab with no lab provider registered.");
	}

	public boolean isCloudEnabled() {
		return false;
	}

	public void bringDownCloudLabs(String tenant, String labName) {
		log.info("No cloud labs to bring down for {}", labName);
	}

	public void expandLab(String tenant, String labName, int capacity, int vcGroupSize, int maxCoords, Lab lab, String uid) throws RemoteException {
		// Throws for every call, since no cloud lab provider exists here.
		throw new RemoteException("No cloud lab provider to expand " + labName);
	}

	/**
	 * Walks depth-first and adds each lab before its children, so a parent's name always comes
	 * earlier in the list than the names of its child labs.
	 */
	private void getLabNames(List<Lab> labs, List<String> names) {
		for (Lab lab : labs) {
			names.add(lab.getFullyQualifiedName());
			getLabNames(lab.getChildLabs(), names);
		}
	}
	
	public Lab getLab(LabKey labKey) throws RemoteException {
		// A null key, or one whose text is empty, is rejected before the lab list is searched.
		if (labKey == null || StrUtil.isEmpty(labKey.toString())) {
			throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.18"));
		}
		
		return LabUtils.getLab(labKey, labs);
		
	}
	
	/**
	 * Drops a lab's servers from the local maps by the app id each member carries: 1 goes to
	 * removeSimulator, 2 to removeCoordinatorServer and 8 to removeVirtualServiceEnvironment,
	 * matching the ids the put methods pass to addLabMemberIfNeeded. Members with other ids, such
	 * as 6 from putVSERemoteMessageServer, are left alone. It must run while the lab is still in
	 * the list, which is why removeLab(LabKey) calls it first.
	 */
	private void removeServersFromLocals(LabKey labKeyToKill) {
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
				}
			}
		} else {
			log.warn("We were asked to remove servers from their caches but were unable to find the lab with key "+labKeyToKill.toString()+" operation ignored");
		}
		
	}
	
	public void putLab(Lab labToPut) {
		// A lab without a fully qualified name is logged and dropped rather than stored.
		if (labToPut == null || StrUtil.isEmpty(labToPut.getFullyQualifiedName())) {
			log.error("Lab or labId was null.  Could not put in collection.");
			return;
		}
		
		LabUtils.putLab(labToPut, labs);

	}
	
	public Lab getLab(String fqLabName) {
		return LabUtils.getLab(fqLabName, labs);
	}
	
	public void removeLab(LabKey labKey) {
		// Servers are removed first, because removeServersFromLocals finds them through the lab
		// that LabUtils.removeLab then deletes.
		removeServersFromLocals(labKey);
		LabUtils.removeLab(labKey, labs);
	}
	
	public void removeLab(String fqLabName) {
		// Unlike removeLab(LabKey), this drops only the Lab; its servers stay in the lab maps and
		// monitors.
		LabUtils.removeLab(fqLabName, labs);
	}

	
	public CoordinatorBridge registerLocalRun(String uniqueId) throws RemoteException
	{
		// The receiver is stored under uniqueId, and only its client is returned;
		// unregisterLocalRun later removes and destroys it.
		CoordinatorDataReceiver receiver = new CoordinatorDataReceiver(getServiceName(), uniqueId);
		localRuns.put(uniqueId, receiver);
		return receiver.getClient();
	}

	public void unregisterLocalRun(String uniqueId)
	{
		// An unknown id is ignored.
		CoordinatorDataReceiver receiver = localRuns.remove(uniqueId);
		if (receiver != null)
			receiver.destroy();
	}

	/**
	 * Parses the locator and searches the place it names: local runs by staging id, a coordinator
	 * server's coordinators by unique id, or a VSE's service by name. A locator that fails to
	 * parse, any lookup failure and any miss all give null.
	 */
	public Coordinator findCoordinator(String locator) throws RemoteException
	{
		CoordinatorLocator cl = null;
		try
		{
			cl = new CoordinatorLocator(locator);
		}
		catch (Throwable th)
		{
			return null;
		}
		String stagingId = cl.getStagingId();
		switch (cl.getPlace())
		{
		case LOCAL:
		{
			CoordinatorDataReceiver receiver = localRuns.get(stagingId);
			if (receiver != null)
				return receiver.getCoordinator();
			break;
		}
		case CS:
		{
			CoordinatorServer cs = null;
			try
			{
				// Any failure finding the server, including a LabException, is swallowed and
				// treated as no server, which ends in null.
				cs = getCoordinatorServer(cl.getNames()[0]);
			}
			catch (Exception e){ }
			if (cs != null)
			{
				// Linear scan of the server's coordinators; the first whose unique id equals the
				// staging id is returned.
				for (Coordinator c : cs.getCoordinators().values())
				{
					if (stagingId.equals(c.getUniqueId()))
						return c;
				}
			}
			break;
		}
		case VSE:
		{
			// For a VSE locator the first name is the environment and the second the service
			// inside it.
			VirtualServiceEnvironment vse = getVirtualServiceEnvironment(cl.getNames()[0]);
			VirtualService vs = null;
			if (vse != null)
			{
				try
				{
					vs = vse.getService(cl.getNames()[1]);
				}
				catch (IllegalArgumentException e)
				{
					// nada
				}
			}
			if (vs != null)
				return vs.getCoordinator();
			break;
		}
		default:
			break;
		}
		return null;
	}

	/**
	 * Returns shortName@lab strings. With a lab name only that exact lab key is listed, with no
	 * prefix match; with none, every lab is listed.
	 */
	public List<String> getCoordinatorServersAvailableToStage(String labName)
	{
		List<String> all = new ArrayList<String>();
		if (!StrUtil.isEmpty(labName)) {
			populateCoordinatorServersList(labName, all);
		} else {
			for (Map.Entry<String, Map<ServiceName, CoordinatorServer>> entry : labCoords.entrySet())
			{
				populateCoordinatorServersList(entry.getKey(), all);
			}
		}
		return all;
	}
	
	@SuppressWarnings("unused")
    private List<String> getStringOfLabs(Collection<Lab> labs) {
		ArrayList<String> list = new ArrayList<String>();
		for (Lab lab : labs) {
			list.add(lab.getProviderPrefix() + LabUtils.LAB_KEY_SEP + lab.getFullyQualifiedName());
		}
		return list;
	}
	
	private void populateCoordinatorServersList(String labName, List<String> all) {
		// A lab with no coordinator map adds nothing, so an unknown lab gives an empty list
		// instead of an error.
		Map<ServiceName, CoordinatorServer> coords = labCoords.get(labName);
		if (coords == null) {
			return;
		}
		for (ServiceName sn : coords.keySet())
		{
			all.add("" + sn.getName() + "@" + labName + "");
		}
	}
	
	public CoordinatorServer getCoordinatorServer(String name, ModelArchiveInfo marInfo) throws LabException, RemoteException {
		// The parse result is not used; the lookup is the same as getCoordinatorServer(String),
		// and marInfo is not read.
		LabUtils.parseServerName(name);
	    return getCoordinatorServer(name);
    }
	
	@NonNls
	private String getRunName(String stageDocName){
		File file = new File(stageDocName);
		return file.getName().replace(".stg", "");
	}
	
	/**
	 * Splits name into lab and server parts with LabUtils, then looks in that lab only. An empty
	 * server part, or auto, picks a coordinator at random. Lookups then go by the string itself,
	 * then by a ServiceName built with the coordinator default port, then by short name. A missing
	 * lab or no match returns null.
	 */
	public CoordinatorServer getCoordinatorServer(String name) throws LabException, RemoteException
	{
		String labName = LabUtils.getOrMakeLabName(name);
		String csName = LabUtils.parseServerName(name);		

		Map<ServiceName, CoordinatorServer> factories = labCoords.get(labName);

		if (factories == null)
		{
			log.debug("getCoordinatorServer got asked for lab name: '" + labName + "' but couldn't locate that lab.  " +
					"We will check to see if this is a lab to be cloud provisioned.");
			return null;
		}

		if (factories.size() > 0)
		{
			// empty or 'auto' means use randomness
			if (StrUtil.isEmpty(csName) || csName.equals("auto"))
			{
				Random r = new Random(System.currentTimeMillis());
				// The remainder lies between -(size-1) and size-1, and Math.abs makes it a valid
				// index. Example: with 3 servers and nextInt() = -7, -7 % 3 = -1, index 1, so the
				// loop skips one key and picks the second.
				int index = Math.abs(r.nextInt()%factories.size());
				Iterator<ServiceName> i = factories.keySet().iterator();
				for (;index>0;index--) i.next();
				csName = i.next().getName();
				log.debug("picked random name '" + csName + "'");
			}
		}

		if (factories.containsKey(csName))
		{
			return factories.get(csName);
		}

		// see if it registered as a full URL
		ServiceName sn = null;
		try
		{
			// If this construction fails, the default coordinator target with the default port is
			// tried instead, so a bad name can still find the default coordinator.
			sn = new ServiceName(csName, NetConstants.getDefaultPort(2));
		}
		catch (Exception e)
		{
			log.warn("tried to build a service name from '" + csName + "' and it didn't work out so well. looking for default CS name now...");
			sn = new ServiceName(CoordinatorServer.DEF_CS_TARGET, NetConstants.getDefaultPort(2));
		}
		if (factories.containsKey(sn))
			return factories.get(sn);

		// fall back to matching by short name
		for (ServiceName s : factories.keySet())
		{
			if ( s.getName().equals(csName))
			{
				return factories.get(s);
			}
		}
		if (log.isDebugEnabled())
			log.debug("getCoordinatorServer got asked for name: '" + csName + "' but couldn't locate that CS");
		return null;
	}

	public void putCoordinatorServer(String labName, CoordinatorServerClient csClient) throws RemoteException, TestRunException
	{
		// Registers a coordinator: rejects a full URL already present in the lab, requires server
		// capability from FeatureMatrix, creates the lab on first use, stores the proxy, updates
		// the lab member, starts monitoring and reports to the dashboard, in that order.
		if (StrUtil.isEmpty(labName))
		{
			labName = "Default";
		}
		
		String fullURL = csClient.getServiceName().getFullURL();
		try {
			// Only the TestRunException for a duplicate escapes; a RemoteException or LabException
			// from the check is logged and registration goes on.
			if (getCoordinatorServer("" + fullURL + "@" + labName + "") != null) {
				throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.21", new String[] {fullURL}), null);
			}

		} catch (RemoteException e) {
			log.error("Failed during put coordinator.", e);
		} catch (LabException e) {
        	log.error("Failed during put coordinator.", e);
        }

		if (!FeatureMatrix.canBeAServer())
			throw new TestRunException(ModuleLegacy.resources.get("treg.noCSLic"), null);

		// putIfAbsent returns null only for the call that created the map, so the Lab is created
		// once even when two coordinators join a new lab at the same moment.
		if (labCoords.putIfAbsent(labName, new ConcurrentHashMap<ServiceName, CoordinatorServer>()) == null)
		{
			LabUtils.createAndAddLab(labName, labs);
		}

		Map<ServiceName, CoordinatorServer> factories = labCoords.get(labName);

		factories.put(csClient.getServiceName(), csClient);
		log.info("Added coordinator " + csClient.getServiceName().getFullURL() + " to lab " + labName);
		// App id 2 is what removeServersFromLocals maps back to removeCoordinatorServer.
		addLabMemberIfNeeded(labName, csClient, 2);
		csMonitor.monitorObject(csClient, MONITOR_PULSE);
		
		// The bean is built after the proxy is stored and monitored, so a RemoteException from it
		// reaches the caller while the coordinator stays registered.
		ComponentBeanEx cb = getComponentBeanEx(labName, csClient);
		dradisCoordRels.put(cb.getComponentName(), cb);
		sendComponentToDradis(cb);
	}
	
	/**
	 * Builds the dashboard bean for a coordinator from its ServiceName and remote calls. A
	 * RemoteException caused by NoSuchMethodException means the server does not implement that
	 * call; the field is then left unset, or for the start time set to now. Any other
	 * RemoteException is rethrown. An unresolvable host keeps the raw host string.
	 */
	private ComponentBeanEx getComponentBeanEx(String labName, CoordinatorServerClient csClient)
			throws RemoteException
	{
		ComponentBeanEx cb = new ComponentBeanEx();
        cb.setRegistryName(this.getKeyName());
        cb.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());
        cb.setComponentUrl(csClient.getServiceName().getFullURL());
        cb.setComponentName(csClient.getServiceName().getName());
        cb.setDisplayName(csClient.getServiceName().getName());
        cb.setLabName(labName);
        try {
        	cb.setHostName(OSUtils.getCanonicalHostName(csClient.getServiceName().getHost()));
        } catch (java.net.UnknownHostException uhe) {
		    cb.setHostName(csClient.getServiceName().getHost());
		}
        cb.setPort("" + csClient.getServiceName().getPort());
        try {
            cb.setLisaVersion(csClient.getLisaVersion());
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        }
        } 
        try {
            cb.setOsName(csClient.getOsName());
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        }
        }
        try {
            cb.setJavaVersion(csClient.getJavaVersion());
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        }
        } 
        try {
        	cb.setLastStartTime(DradisDateUtils.format(new Date(csClient.getStartTime())));
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        } else
	        	cb.setLastStartTime(DradisDateUtils.format(new Date()));
        }
		return cb;
	}
	
	/**
	 * Matches members by short name. A match is marked ready and given the new ServiceName, which
	 * lets a server that restarts on another port reuse its member; otherwise a new member is
	 * built with the app id, host and port and added to the lab.
	 */
	private void addLabMemberIfNeeded(String labName, LisaServerObject server, int appId) throws RemoteException {
		boolean foundMember = false;
		for (LabMember member: getLab(labName).getLabMembers()) {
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
			log.info("added lab member " + member + " to " + labName);
			getLab(labName).addLabMember(member);
		}
		
	}
	
	/**
	 * Removes every member of the lab whose short name matches, not only the first.
	 */
	private void removeLabMemberIfNeeded(String labName, String shortName) {
		log.debug("removeLabMemberIfNeeded for " + shortName);
		for (LabMember member: getLab(labName).getLabMembers()) {
			log.debug("checking " + member.getName());
			if (member.getName().equals(shortName)) {
				log.debug("removing " + member.getName());
				getLab(labName).removeLabMember(member);
			}
		}
	}

	public void removeCoordinatorServer(String labName, ServiceName coordName)
	{
		removeCoordinatorServer(labName, coordName, null);
	}

	/**
	 * Removes the coordinator from its lab's map, its lab member and its monitor. With cmb, the
	 * end time goes to the dashboard as a metrics bean; without it, as a freshly built component
	 * bean. An unknown lab does nothing; an unknown server only drops the lab member and logs.
	 */
	public void removeCoordinatorServer(String labName, ServiceName coordName, ComponentMetricsBean cmb)
	{
		log.info("Asked to remove coordinator server " + coordName + " from lab :" + labName);
		if (labCoords.containsKey(labName))
		{
			// The map entry is removed before the lab member; the simulator and VSE removes do
			// these two steps the other way round.
			CoordinatorServer cs = labCoords.get(labName).remove(coordName);
			removeLabMemberIfNeeded(labName, coordName.getName());
			
			if (cs == null)
			{
				log.warn("Couldn't find a cs by that name??");
			}
			else
			{
				csMonitor.unMonitorObject(cs);
				String eventTime = DradisDateUtils.format(new Date());
				if (cmb != null) {
					cmb.setLastEndTime(eventTime);
					List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
					cmbeans.add(cmb);
			        try {
			        	this.sendMetricsToDradis(cmbeans);
			        } catch (RemoteException re) {
			        	log.error(re.getMessage(), re);
			        }
				} else {
			        ComponentBeanEx cb = new ComponentBeanEx();
			        cb.setRegistryName(this.getKeyName());
			        cb.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());
			        cb.setComponentUrl(coordName.getFullURL());
			        cb.setComponentName(coordName.getName());
			        cb.setDisplayName(coordName.getName());
			        cb.setLabName(labName);
			        try {
			        	cb.setHostName(OSUtils.getCanonicalHostName(coordName.getHost()));
			        } catch (java.net.UnknownHostException uhe) {
					    cb.setHostName(coordName.getHost());
					}
			        cb.setPort("" + coordName.getPort());
			        cb.setLastEndTime(eventTime);
			        this.sendComponentToDradis(cb);
                }
			}
		}
	}

	/**
	 * Splits name into lab and server parts and looks only in that exact lab: first a ServiceName
	 * built with the VSE default port, then any entry whose short name matches. A missing lab or
	 * no match gives null.
	 */
	public VirtualServiceEnvironment getVirtualServiceEnvironment(String name)
	{
		String labName = LabUtils.getOrMakeLabName(name);
		String serverName = LabUtils.parseServerName(name);
		if (!labVSEs.containsKey(labName))
		{
			return null;
		}

		Map<ServiceName, VirtualServiceEnvironment> vses = labVSEs.get(labName);
		// see if it registered as a full URL
		ServiceName sn = new ServiceName(serverName, NetConstants.getDefaultPort(8));
		if (vses.containsKey(sn))
		{
			return vses.get(sn);
		}

		for (ServiceName s : vses.keySet())
		{
			if ((s.getName().equals(serverName)))
			{
				return vses.get(s);
			}
		}

		return null;
	}

	/**
	 * Registers a VSE in the same order as putCoordinatorServer, but here a RemoteException from
	 * the duplicate check is not caught and reaches the caller. Re-registering the same
	 * ServiceName replaces the stored proxy and only logs a warning.
	 */
	public void putVirtualServiceEnvironment(String labName, VSEClient vseClient) throws RemoteException, TestRunException
	{
		if (StrUtil.isEmpty(labName))
		{
			labName = "Default";
		}
		
		if (log.isInfoEnabled())
			log.info("Attempting to add a VSE Server shortName='" + vseClient.getServiceName().getName() + "', labName='" + labName + "', name='" + vseClient.getServiceName().getFullURL() + "'");
		// The duplicate check goes through getVirtualServiceEnvironment with url@lab, so it finds
		// a VSE already registered in this lab with the same short name or default-port name.
		if (getVirtualServiceEnvironment("" + vseClient.getServiceName().getFullURL() + "@" + labName + "" ) != null) {
			throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.22", new String[] {vseClient.getServiceName().getFullURL(), labName }), null);
		}
		
		if (!FeatureMatrix.canBeAServer())
		{
			throw new TestRunException(ModuleLegacy.resources.get("vse.badLicense"), null);
		}

		// allocate the new 'labvse' structure if necessary
		if (labVSEs.putIfAbsent(labName, new ConcurrentHashMap<ServiceName, VirtualServiceEnvironment>()) == null)
		{
			LabUtils.createAndAddLab(labName, labs);
		}

		Map<ServiceName, VirtualServiceEnvironment> vses = labVSEs.get(labName);
		
		if (vses.containsKey(vseClient.getServiceName())) {
			log.warn("A VSE Server is being re-registered in the specified LISA Registry using the name '" + vseClient.getServiceName().getName() + "@" + labName + ".");
		}
		vses.put(vseClient.getServiceName(), vseClient);
		if (log.isInfoEnabled())
			log.info("Added vse " + vseClient.getServiceName().toString() + " to lab " + labName);
		
		try {
			vseClient.getHostAddress();
		} catch (RemoteException e) {
			log.warn("failed to determine hostname for " + vseClient.getServiceName().toString() + "@" + labName, e);
		}
		// App id 8 is what removeServersFromLocals maps back to removeVirtualServiceEnvironment.
		addLabMemberIfNeeded(labName, vseClient, 8);
		vseMonitor.monitorObject(vseClient, MONITOR_PULSE);

        ComponentBeanEx cb = getComponentBeanEx(labName, vseClient);
        dradisVseRels.put(cb.getComponentName(), cb);
        this.sendComponentToDradis(cb);
	}
	
	/**
	 * Same fields and NoSuchMethodException tolerance as the coordinator bean. A performance VSE
	 * also gets one VSE_PERFORMANCE attribute carrying the bean's start and end times.
	 */
	private ComponentBeanEx getComponentBeanEx(String labName, VSEClient vseClient) throws RemoteException {
		ComponentBeanEx cb = new ComponentBeanEx();
        cb.setRegistryName(this.getKeyName());
        cb.setComponentType("" + ComponentTypeEnum.VSE.getDatabaseValue());
        cb.setComponentUrl(vseClient.getServiceName().getFullURL());
        cb.setComponentName(vseClient.getServiceName().getName());
        cb.setDisplayName(vseClient.getServiceName().getName());
        cb.setLabName(labName);
        try {
        	cb.setHostName(OSUtils.getCanonicalHostName(vseClient.getServiceName().getHost()));
        } catch (java.net.UnknownHostException uhe) {
		    cb.setHostName(vseClient.getServiceName().getHost());
		}
        cb.setPort("" + vseClient.getServiceName().getPort());
        try {
            cb.setLisaVersion(vseClient.getLisaVersion());
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        }
        } 
        try {
            cb.setOsName(vseClient.getOsName());
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        }
        }
        try {
            cb.setJavaVersion(vseClient.getJavaVersion());
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        }
        } 
        try {
        	cb.setLastStartTime(DradisDateUtils.format(new Date(vseClient.getStartTime())));
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        } else
	        	cb.setLastStartTime(DradisDateUtils.format(new Date()));
        } 
        try {
	        if(vseClient.isPerformanceVSE()) {
	        	log.debug("adding performance vse attribute: start time=" + cb.getLastStartTime() + " end time=" + cb.getLastEndTime());
		        List<ComponentAttributeBean> abeans = new ArrayList<ComponentAttributeBean>();
		        abeans.add(createVSEPerformanceAttribute(cb.getLastStartTime(), cb.getLastEndTime()));
		        cb.setComponentAttributes(abeans);
	        }
        } catch (RemoteException re) {
        	if (!(re.getCause() instanceof NoSuchMethodException)) {
        		throw re;
        	}	        	
        }
		return cb;
    }
	
	private ComponentAttributeBean createVSEPerformanceAttribute(String lastStartTime, String lastEndTime)
	{
		// The attribute's value is always 1; its start and end times are copied from the VSE bean.
		ComponentAttributeBean cab = new ComponentAttributeBean();
		cab.setAttributeKey("" + AttributeKeyEnum.VSE_PERFORMANCE.getName());
		cab.setStartTime(lastStartTime);
		cab.setEndTime(lastEndTime);
		cab.setStringValue("1");
		return cab;
	}

	public void removeVirtualServiceEnvironment(String labName, ServiceName vseName)
	{
		removeVirtualServiceEnvironment(labName, vseName, null);
	}

	/**
	 * Mirrors removeCoordinatorServer for VSEs, except that the lab member is removed before the
	 * map entry.
	 */
	public void removeVirtualServiceEnvironment(String labName, ServiceName vseName, ComponentMetricsBean cmb)
	{
		log.info("Asked to remove vse " + vseName + " from lab " + labName);
		if (labVSEs.containsKey(labName))
		{
			removeLabMemberIfNeeded(labName, vseName.getName());
			VirtualServiceEnvironment removed = labVSEs.get(labName).remove(vseName);

			if (removed == null)
			{
				log.info("Hmm, we didn't find that VSE. Oh well.");
			} else
			{
				vseMonitor.unMonitorObject(removed);
				String eventTime = DradisDateUtils.format(new Date());
				if (cmb != null) {
					cmb.setLastEndTime(eventTime);
					List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
					cmbeans.add(cmb);
			        try {
			        	this.sendMetricsToDradis(cmbeans);
			        } catch (RemoteException re) {
			        	log.error(re.getMessage(), re);
			        }
				} else {
			        ComponentBeanEx cb = new ComponentBeanEx();
			        cb.setRegistryName(this.getKeyName());
			        cb.setComponentType("" + ComponentTypeEnum.VSE.getDatabaseValue());
			        cb.setComponentUrl(vseName.getFullURL());
			        cb.setComponentName(vseName.getName());
			        cb.setDisplayName(vseName.getName());
			        cb.setLabName(labName);
			        try {
			        	cb.setHostName(OSUtils.getCanonicalHostName(vseName.getHost()));
			        } catch (java.net.UnknownHostException uhe) {
					    cb.setHostName(vseName.getHost());
					}
			        cb.setPort("" + vseName.getPort());
			        cb.setLastEndTime(eventTime);
			        this.sendComponentToDradis(cb);
                }
			}
		} 
	}

	/**
	 * Returns the value the instance pulse last stored, so it can be up to one pulse interval old
	 * and is -1 after a failed pass.
	 */
	private int runningInstances() throws RemoteException
	{
		return runningInstances.get();
	}
	
	private PulseCallback pulseCallbackForInstanceCount;
	private void setupPulseForInstanceCount()
	{
		
		// Sums getTestStats().getInstances() over every running coordinator of every coordinator
		// server in every lab, making remote calls to each server and coordinator. Any failure in
		// any server ends the pass and stores -1, so the status line shows the count could not be
		// taken instead of a partial sum.
		pulseCallbackForInstanceCount = new PulseCallback() {
			public void pulse()
			{
				try
				{
					log.debug("Instance Pulse");
					int count = 0;
					for (Map<ServiceName, CoordinatorServer> factories : labCoords.values())
					{
						Iterator<CoordinatorServer> i = factories.values().iterator();
						while (i.hasNext())
						{
							CoordinatorServer cs = i.next();
							// this can fail with remote error if hitting
							// a coordinator that is old. they are not compatible
	                        Iterator<Coordinator> csi = cs.getCoordinators().values().iterator();
							while (csi.hasNext())
							{
								Coordinator c = csi.next();
								// only count running coordinators
								if (c.getStatus() == 2)
								{
									TestRunInfo tri = c.getTestStats();
									if (tri != null)
									{
										count += tri.getInstances();
									}
								}
							}
						}
					}
					if (log.isDebugEnabled())
						log.debug("Instance count " + count);
					runningInstances.set(count);
				}
				catch (Throwable re)
				{
					log.error("", re);
					// indicate the failure, since zero is the correct value when none are running
					runningInstances.set(-1);
				}
			}

		};
		// Runs at the interval from lisa.defaultRegistry.instancePulseInterval, 30 by default.
		Pulse.addObject(pulseCallbackForInstanceCount, StrUtil.safeIntValue(Environment.getProperty("lisa.defaultRegistry.instancePulseInterval"), 30));
	}
	
	/**
	 * Static, so every registry in the JVM shares them; the static block below registers each
	 * under a maxInLastHour and a minInLastHour name.
	 */
	private static final HistogramEx coordsHistory = new HistogramEx(new SlidingHourWindowReservoir());
	private static final HistogramEx simsHistory = new HistogramEx(new SlidingHourWindowReservoir());
	private static final HistogramEx vsesHistory = new HistogramEx(new SlidingHourWindowReservoir());
	private static final HistogramEx worksHistory = new HistogramEx(new SlidingHourWindowReservoir());
	private static final HistogramEx agentsHistory = new HistogramEx(new SlidingHourWindowReservoir());

	private PulseCallback pulseCallbackForMetrics;
	private void setupPulseForMetrics()
	{
	    // The send interval in minutes must divide 60 evenly or it falls back to 60. Example: 7
	    // gives 60 % 7 = 4, so 60 is used; 15 is kept.
	    int sendint = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
	    if ((60%sendint) != 0)
	    	sendint = 60;
	    final int sendInterval = sendint;

	    // Each pulse records the current server, workstation and agent counts, then may queue two
	    // dashboard jobs on a lazily created two-thread scheduler: processing of cached dashboard
	    // data, and a delayed send of relationship events and metrics.
	    pulseCallbackForMetrics = new PulseCallback() {
			// Created on the first pulse and reused; sf holds the last cache-processing job so
			// that a new one starts only after the last has finished.
			ScheduledExecutorService ex = null;
			ScheduledFuture<?> sf = null;
			public void pulse()
			{
				log.debug("Metrics Pulse");
				try {
					// A RemoteException while sampling is logged and the scheduling steps below
					// still run.
					coordsHistory.update(getCoordinatorServers(null).size());
					simsHistory.update(getSimulators(null).size());
					vsesHistory.update(getVirtualServiceEnvironments(null).size());
					worksHistory.update(getLiveWorkstations().size());
					agentsHistory.update(getLiveAgents().size());
				}
				catch (RemoteException re)
				{
					log.error("", re);
				}
				
				Calendar time = Calendar.getInstance();
		        final int calMinute = time.get(Calendar.MINUTE);
		        final int calSecond = time.get(Calendar.SECOND);
		        if (ex == null)
		        	ex = Executors.newScheduledThreadPool(2);
				// The first pulse always queues the cache job. Later it is queued only when the
				// previous one is done and the next minute is a multiple of 15, which is during
				// minutes 14, 29, 44 and 59.
				if (sf == null || (sf.isDone() && ((calMinute+1)%15 == 0))) {
					sf = ex.schedule(new Runnable() {
			        	public void run() {
			        		try {
			                    DradisCacheProcessor.processDradisCachedData(dradisCommContext);
			                } catch (Exception ex) {
			                    log.error(ex.getMessage(), ex);
			                }
			        	}
			        },0, TimeUnit.SECONDS);
				}
		        // Fires in the minute before each send boundary. Example with sendInterval 15 at
		        // 10:14:40: (14 + 1) % 15 = 0, so the job waits 60 - 40 + 2 = 22 seconds and runs
		        // at 10:15:02. With 60 it fires only in minute 59.
		        if ((calMinute+1)%sendInterval == 0) {
			        ex.schedule(new Runnable() {
			        	public void run() {
			        		Calendar time = Calendar.getInstance();
			        		// Stepping back 3 seconds places the event time in the minute that
			        		// just ended; in the example, 10:14:59.
			        		time.add(Calendar.SECOND, -3);
			        		String eventTime = DradisDateUtils.format(time.getTime());
			    			try {
			    				sendRelationshipEventsToDradis(eventTime);
					            // calMinute, 14 in the example, is what is passed as the
					            // lastx_minutes argument of getMetrics.
					            sendMetricsToDradis(getMetrics(eventTime, calMinute));
			    			} catch (RemoteException re) {
			    				log.error("", re);
			    			}
			        	}
			        },(60 - calSecond + 2), TimeUnit.SECONDS);
		        }
			}
		};
		// Registered with 60, and the minute checks above assume one pass per minute.
		Pulse.addObject(pulseCallbackForMetrics, 60);
	}

	/**
	 * Same rules as getCoordinatorServers: a null or empty lab gives every simulator keyed by full
	 * URL; otherwise labName must exist exactly and every lab whose name starts with it is merged.
	 */
	public Map<String, SimulatorServer> getSimulators(String labName)
	{
		Map<String, SimulatorServer> sims2go = new HashMap<String, SimulatorServer>();

		if (StrUtil.isEmpty(labName))
		{
			for (Map.Entry<String, Map<ServiceName, SimulatorServer>> entry : labSims.entrySet())
			{
				Map<ServiceName, SimulatorServer> sims = entry.getValue();
				for (Map.Entry<ServiceName, SimulatorServer> oneSim : sims.entrySet())
				{
					// pick the name and the sim
					sims2go.put(oneSim.getKey().getFullURL(), oneSim.getValue());
				}
			}
		}
		else if (labSims.containsKey(labName))
		{
			for (String lab : labSims.keySet())
			{
				if (lab.startsWith(labName)) {
					for(Map.Entry<ServiceName, SimulatorServer> e : labSims.get(lab).entrySet())
					{
						sims2go.put(e.getKey().getFullURL(), e.getValue());
					}
				}
			}
		}
		if (log.isDebugEnabled())
			log.debug("getSimulatorServers '" + labName + "' returning " + sims2go);
		return sims2go;
	}

	/**
	 * Unlike getSimulators, this merges every lab whose name starts with the lab part of name
	 * without needing an exact key. It then tries the string itself, then any short name match,
	 * then a ServiceName with the simulator default port. No simulators in any matching lab, or no
	 * match, gives null.
	 */
	public SimulatorServer getSimulator(String name) throws RemoteException
	{
		String labName = LabUtils.getOrMakeLabName(name);
		String simName = LabUtils.parseServerName(name);
		Map<ServiceName, SimulatorServer> sims = new HashMap<ServiceName, SimulatorServer>();
		// check if we have any sims for this lab
		for (String lab : labSims.keySet())
		{
			if (lab.startsWith(labName)) {
				sims.putAll(labSims.get(lab));
			}
		}

		if (sims.size() == 0) 
		{
			log.warn("getSimulator - could not find sims for " + labName);
			return null;
		}

		// any served object may be registered as just its full URL of name@host:port
		if (sims.containsKey(simName))
		{
			return sims.get(simName);
		}

		// check if there is a service name whose name matches 'simName'
		for (ServiceName sn : sims.keySet()) {
			if (sn.getName().equals(simName))
				return sims.get(sn);
		}

		// look for the name with the default sim port
		ServiceName sn = new ServiceName(simName, NetConstants.getDefaultPort(NetConstants.LISA_SIM_ID));
		if (sims.containsKey(sn)) {
			return sims.get(sn);
		}

		log.info("getSimulator - simulator not found for " + name);
		return null;
	}

	/**
	 * Registers a simulator in the same order as putVirtualServiceEnvironment: duplicate check by
	 * url@lab, server capability, once-only lab creation, store, lab member with app id 1,
	 * monitor, dashboard. A RemoteException from the duplicate check reaches the caller.
	 */
	public void putSimulator(String labName, SimulatorServerClient simClient) throws RemoteException, TestRunException
	{
		if (StrUtil.isEmpty(labName))
		{
			labName = "Default";
		}
		
		if (getSimulator("" + simClient.getServiceName().getFullURL() + "@" + labName + "") != null) {
			throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.23", new String[] {simClient.getServiceName().getFullURL()}), null);
		}
		
		if (!FeatureMatrix.canBeAServer())
			throw new TestRunException(ModuleLegacy.resources.get("treg.simBadLic"), null);

		if (labSims.putIfAbsent(labName, new ConcurrentHashMap<ServiceName, SimulatorServer>()) == null)
		{
			// first!
			LabUtils.createAndAddLab(labName, labs);
		}
		Map<ServiceName, SimulatorServer> sims = labSims.get(labName);

		log.info("Added simulator " + simClient.getServiceName().getFullURL() + " to lab " + labName);
		sims.put(simClient.getServiceName(), simClient);
		addLabMemberIfNeeded(labName, simClient, 1);
		simMonitor.monitorObject(simClient, MONITOR_PULSE);

        ComponentBeanEx cb = getComponentBeanEx(labName, simClient, ComponentTypeEnum.SIMULATOR.getDatabaseValue());
        dradisSimRels.put(cb.getComponentName(), cb);
        this.sendComponentToDradis(cb);
	}
	
	/**
	 * Same fields and NoSuchMethodException tolerance as the coordinator bean; the component type
	 * comes from the caller as databaseValue.
	 */
	private ComponentBeanEx getComponentBeanEx(String labName, SimulatorServerClient simClient, int databaseValue)
			throws RemoteException
	{
		ComponentBeanEx cb = new ComponentBeanEx();
        cb.setRegistryName(this.getKeyName());
        cb.setComponentType("" + databaseValue);
        cb.setComponentUrl(simClient.getServiceName().getFullURL());
        cb.setComponentName(simClient.getServiceName().getName());
        cb.setDisplayName(simClient.getServiceName().getName());
        cb.setLabName(labName);
        try {
        	cb.setHostName(OSUtils.getCanonicalHostName(simClient.getServiceName().getHost()));
        } catch (java.net.UnknownHostException uhe) {
		    cb.setHostName(simClient.getServiceName().getHost());
		}
        cb.setPort("" + simClient.getServiceName().getPort());
        try {
            cb.setLisaVersion(simClient.getLisaVersion());
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        }
        } 
        try {
            cb.setOsName(simClient.getOsName());
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        }
        }
        try {
            cb.setJavaVersion(simClient.getJavaVersion());
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        }
        } 
        try {
        	cb.setLastStartTime(DradisDateUtils.format(new Date(simClient.getStartTime())));
        } catch (RemoteException re) {
	        if (!(re.getCause() instanceof NoSuchMethodException)) {
	            throw re;
	        } else
	        	cb.setLastStartTime(DradisDateUtils.format(new Date()));
        }
		return cb;
    }

	public void removeSimulator(String labName, ServiceName simName)
	{
		removeSimulator(labName, simName, null);
	}

	/**
	 * Mirrors removeVirtualServiceEnvironment for simulators: lab member first, then map entry,
	 * monitor, and the dashboard end event as metrics when cmb is given or as a component bean
	 * when it is not.
	 */
	public void removeSimulator(String labName, ServiceName simName, ComponentMetricsBean cmb)
	{
		log.info("Asked to remove simulator " + simName + " from lab " + labName);
		if (labSims.containsKey(labName))
		{
			removeLabMemberIfNeeded(labName, simName.getName());
			SimulatorServer removed = labSims.get(labName).remove(simName);
			if (removed == null)
			{
				log.info("Hmm, we didn't find that simulator. Oh well.");
			} else
			{
				simMonitor.unMonitorObject(removed);
				String eventTime = DradisDateUtils.format(new Date());
				if (cmb != null) {
					cmb.setLastEndTime(eventTime);
					List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
					cmbeans.add(cmb);
			        try {
			        	this.sendMetricsToDradis(cmbeans);
			        } catch (RemoteException re) {
			        	log.error(re.getMessage(), re);
			        }
				} else {
			        ComponentBeanEx cb = new ComponentBeanEx();
			        cb.setRegistryName(this.getKeyName());
			        cb.setComponentType("" + ComponentTypeEnum.SIMULATOR.getDatabaseValue());
			        cb.setComponentUrl(simName.getFullURL());
			        cb.setComponentName(simName.getName());
			        cb.setDisplayName(simName.getName());
			        cb.setLabName(labName);
			        try {
			        	cb.setHostName(OSUtils.getCanonicalHostName(simName.getHost()));
			        } catch (java.net.UnknownHostException uhe) {
					    cb.setHostName(simName.getHost());
					}
			        cb.setPort("" + simName.getPort());
			        cb.setLastEndTime(eventTime);
			        this.sendComponentToDradis(cb);
                }
			}
		} 
	}

	/**
	 * Called by the pulse thread
	 */
	public void pulse()
	{
		// Each pass logs status, closes idle remote log files and, only at debug level, logs
		// getAllMetrics, which makes one remote metrics call per registered server.
		statusOutput();

		// check for dead log connections
        closeStaleRemoteLoggers();

        try {
		    if (log.isDebugEnabled()) {
			    log.debug(getAllMetrics().toString());
		    }
		} catch(RemoteException e) {
		    log.error("Error getting metrics", e);
		}
	}
	private void statusOutput()
	{
		try
		{
			// An embedded registry logs its status line at debug and a standalone one at info;
			// getStatusString, which pings the database, runs only when that level is on.
			if (isEmbedded() ? log.isDebugEnabled() : log.isInfoEnabled())
			{
				String msg = getStatusString(); 
				if (isEmbedded())
				{
					log.debug(msg);
				}
				else
				{
					log.info(msg);
				}
			}
			if(log.isDebugEnabled()){
			    log.debug("Labs: "+labs.toString());
			}
		}
		catch (RemoteException nex)
		{
			log.info("Error: " + nex.getMessage(), nex);
		}
	}

	/**
	 * Static and shared by all instances; getPrintWriter, logMessage and closeStaleRemoteLoggers
	 * all touch them only while holding the TestRegistryImpl class lock.
	 */
	private static final Map<ServiceName, PrintWriter> remotePrintWriters = new ConcurrentHashMap<ServiceName, PrintWriter>();
	private static final Map<ServiceName, Long> lastWritten = new ConcurrentHashMap<ServiceName, Long>();

	/**
	 * Closes the log file of any remote server that has written nothing for over 60 s. Example:
	 * last write at t, pulse at t + 61 000 ms, so the writer is closed and both map entries
	 * removed; the next logMessage opens the file again in append mode.
	 */
	private void closeStaleRemoteLoggers()
	{
		long now = System.currentTimeMillis();
		synchronized (TestRegistryImpl.class)
		{
			// Entries are removed while iterating, which ConcurrentHashMap's iterators allow
			// without ConcurrentModificationException.
			for (Map.Entry<ServiceName, Long> entry : lastWritten.entrySet())
			{
				if (now - entry.getValue() > 60000)
				{
					log.info("Shutting down idle remote logger for " + entry.getKey());
					lastWritten.remove(entry.getKey());
					PrintWriter pw = remotePrintWriters.remove(entry.getKey());
					if (pw != null)
					{
						pw.close();
					}
				}
			}
		}
	}
	
	/**
	 * One line joining coordinator, simulator and VSE counts, running instances, lab count, heap,
	 * CPU, GC time percentage and database ping time; the database ping can wait up to
	 * PING_TIMEOUT per host.
	 */
	private String getStatusString() throws RemoteException
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(ModuleLegacy.resources.get("treg.status1", new Object[]
		{ numLisaServers(labCoords) }));
		stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status2",
				new Object[]
		{ numLisaServers(labSims) }));
		stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status3",
				new Object[]
		{ numLisaServers(labVSEs) }));
		stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status4", new Object[]
		{ runningInstances() }));

		stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status5", new Object[]
		{ getLabCount(labs)}));

		stringBuilder.append(" ").append(getJvmHeapInfo());

		stringBuilder.append(" ").append(getCpuInfo());

		stringBuilder.append(" ").append(ModuleLegacy.resources.get("treg.status9", new Object[]
		{ getGcTimePercent() }));

		stringBuilder.append(" ").append(getDbPingTime());

		return stringBuilder.toString();
	}
	
	/**
	 * Counts each lab at every depth. Example: two top-level labs, one with three children, gives
	 * 2 + 3 = 5.
	 */
	private int getLabCount(List<Lab> labs) {
		int count = 0;
		count += labs.size();

		for (Lab lab : labs) {
			if (lab.getChildLabs() != null && !lab.getChildLabs().isEmpty()) {
				count += getLabCount(lab.getChildLabs());
			}
		}
		
		return count;
	}
	
	/**
	 * Reports the time to the first database host that answers within PING_TIMEOUT. Hosts that
	 * throw are logged at debug and skipped; if none answers the no-connection message is
	 * returned, and if no host could be read from the ACL URL the error message is returned.
	 */
	private String getDbPingTime(){
		if(dbHostList.isEmpty()) {
			dbHostList = StrUtil.getHostFromDBUrl(ConnectionPoolManager.getInstance().getAclUrl());
		}
		if(!dbHostList.isEmpty()) {
			for (String host : dbHostList) {
				try {
					InetAddress address = InetAddress.getByName(host);
					long startTime = System.currentTimeMillis();
					if(address.isReachable(PING_TIMEOUT)) {
						long pingTime = (System.currentTimeMillis() - startTime);
						return ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.dbpingTime", new Object[] { pingTime } );
					}
				} catch(Exception e) {
					log.debug("Exception raised pinging the DB Server: "+e.getMessage(),e);
				}
			}
			return ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.dbpingTime.NoConnection" );
		}
		return ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.dbpingTime.error" );
	}

	public void confirmLicenseRoom(int instances) throws RemoteException, TestRunException
	{
	 // nothing to confirm here
	}

	public Map<String, Integer> findSimulatorsForLoad(Integer instances, String coordServerName, Configuration config) throws RemoteException, TestRunException
	{
		// Starts the bounded search at depth 0.
		return findSimulatorsForLoad(instances.intValue(), coordServerName, config, 0);
	}

	/**
	 * Spreads instances over the simulators this user may use in the coordinator's lab, each
	 * taking up to its available capacity, in random order. Example: 10 instances with A free for
	 * 6 and B for 3, B drawn first: B gets 3, A gets min(6, 7) = 6, total 9, so after 500 ms the
	 * whole search restarts and its result replaces this one.
	 */
	private Map<String, Integer> findSimulatorsForLoad(int instances, String coordServerName, Configuration config, int depth) throws RemoteException, TestRunException
	{
		if (log.isDebugEnabled())
		{
			log.debug("(findSimulatorsForLoad) instances=" + instances + " depth=" + depth);
		}
		
		String sMaxDepth = System.getProperty("lisa.coordinator.findSimulatorsForLoad.maxDepth");
		// Read from System properties, default 8. The check runs before any work, so depths 0 to 8
		// are tried and the call at depth 9 throws.
		int maxDepth = StrUtil.safeIntValue(sMaxDepth, 8);
		if (depth > maxDepth)
		{
			throw new TestRunException(ModuleLegacy.resources.get("treg.badfindsims") + " " + ModuleLegacy.resources.get("treg.badfindsim2"), null);
		}
		
		Random r = new Random(System.currentTimeMillis());
		java.util.Map<String, Integer> ht = new java.util.Hashtable<String, Integer>();
		String labName = LabUtils.getOrMakeLabName(coordServerName);
		Map<String, SimulatorServer> sims = getSimulators(labName);
		
		// filter the simulators to only those for which we have access
		List<com.obvelor.lisa.acl.standards.shared.IResource> simResources = null;
		try {
			// Any failure reading the granted resources becomes a RemoteException, so a caller
			// never gets a partial filter.
			simResources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR, config);
		} catch(Exception e) {
			if (e instanceof RemoteException) {
				throw (RemoteException)e;
			}
			throw new RemoteException("Couldn't get available resources", e);
		}
		Vector<SimulatorServer> v = new Vector<SimulatorServer>();
		for(SimulatorServer s : sims.values()) {
			if(LisaSecurityManager.isResourceAuthorized(s.getServiceName().getName(), s.getLabName(), simResources)) {
				v.add(s);
			}
		}
		// No authorized simulator fails at once, without retrying.
		if (v.size() == 0) {
			throw new TestRunException(ModuleLegacy.resources.get("treg.badfindsimsnone"), null);
		}
		int index;
		int sofar = 0;
		
		if (log.isDebugEnabled())
		{
			log.debug("(findSimulatorsForLoad) there are " + v.size() + " simulator servers running");
		}
		
		while (v.size() > 0 && sofar < instances)
		{
			index = Math.abs(r.nextInt()%v.size());
			SimulatorServer s = v.elementAt(index);
			
			if (s != null)
			{
                int availableCapacity = s.getAvailableCapacity();

				String simName = s.getName();
			
				if (log.isDebugEnabled())
				{
				    log.debug("(findSimulatorsForLoad) " + simName + " has available capacity of " + availableCapacity);
				}

				// Taking the minimum keeps the total from going over the request; a simulator with
				// no free capacity is dropped without an entry.
				int thisSim = Math.min(availableCapacity, instances - sofar);
				if ((thisSim > 0) && simName != null)
				{
					ht.put(simName, Integer.valueOf(thisSim));
				}
				v.remove(index);
				sofar += thisSim;
			}
			else
			{
			 	if (log.isDebugEnabled())
			 	{
			 		log.debug("(findSimulatorsForLoad) encountered a null SimulatorServer handle. Skipping over it.");
			 	}
			}
		}

		if (sofar < instances)
		{
		 	if (log.isDebugEnabled())
		 	{
		 		log.debug("(findSimulatorsForLoad) need " + instances + " instances but only found " + sofar + " " +
		 		"available; trying again...");
		 	}
		 	
		 	try
			{
		 		Thread.sleep(500);
			}
			catch (InterruptedException ignored)
			{
				log.debug("fyi: thread got interrupted. moving on...");
			}
		 	
		 	// Call this version of findSimulatorsForLoad that bounds the number of times we'll call it.
		 	depth++;
		 	ht = findSimulatorsForLoad(instances, coordServerName, config, depth);
		}

		return ht;
	}

	/**
	 * Available only after main has run initScheduler.
	 */
	public ContinuousValidationService getContinuousValidationService() throws RemoteException
	{
		if (cvsEngine == null)
		{
			throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.30"));
		}
		return cvsEngine.getClient();
	}

    private void initScheduler() throws Exception
    {
        // The static field is assigned before the manager is built, so a constructor that reads it
        // sees this registry.
        ScheduleManager.registry = this;
        cvsEngine =  new ScheduleManager(new CTSClient(getServiceName().makeServiceNameFromParent("cvs")));
    }

    private ScheduledExecutorService executor;

    /**
     * The single-thread executor is created on the first call; each task then runs with a fixed
     * delay taken from the task's own delay, frequency and time unit.
     */
    public void scheduleTask(IScheduleTask task)
    {
    	if (executor == null)
    		executor =  Executors.newScheduledThreadPool(1);
        executor.scheduleWithFixedDelay(task, task.getInitialDelay(), task.getFrequency(), task.getTimeUnit());
    }

    private void stopScheduler()
	{
		if (cvsEngine != null)
		{
			cvsEngine.shutdown();
		}
	}

	public void serviceStop()
	{
		// The current user needs STOP_REGISTRY on this registry, or a SecurityException is thrown
		// before anything stops.
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_REGISTRY, getName(), null)) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STOP_REGISTRY));
		}
		shutdown();
	}

	public static void sharedServiceStop()
	{
		// Exits on a separate thread after a 2 s sleep, so this method returns to its caller
		// before the JVM stops; the 0 status is used whatever state the process is in.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException e){ }
				System.exit(0);
			}
		}).start();

	}

	public void shutdown() {
		// App id 3 is the id main gives Environment for this registry. A standalone registry
		// process therefore exits through sharedServiceStop, whose System.exit runs the shutdown
		// hook that calls doshutdown; an embedded one, or another app, runs doshutdown directly.
		if (isEmbedded() || Environment.getAppId() != 3) {
			doshutdown();
		} else {
			sharedServiceStop();
		}
	}
	
	/**
	 * Stops in order: licence check-in (not for a local registry), deregister, dashboard shutdown
	 * events, scheduler, broker, web server, reporting, internal database. A failure in the first
	 * step is logged and the rest still run.
	 */
	public void doshutdown()
	{
		log.info(ModuleLegacy.resources.get("treg.stopMsg"));;
		
		try
		{
			Thread.sleep(1000);
			// tell the license helper we are done
			if (!local)
				LicenseHelper.checkIn();
	
			// Deregisters unless this is an embedded registry being stopped by the shutdown hook.
			if (!isEmbedded() || !shuttingDownWithHook)
				deregister();
		}
		catch (Exception ex)
		{
			log.error(ModuleLegacy.resources.get("treg.badremovecs"), ex);
		}
		// notify enterprise dashboard that the registry and all components are being shutdown
		sendRegistryShutdownEventsToDradis();
		
		if (!isEmbedded())
			stopScheduler();
		PathfinderSupport.stopBroker();
		EmbeddedWebServer.shutdown();
		
		REPORTING_HELPER.stopReportingServices();
			
		  try {
		    InternalDatabase.stop();
		  } catch (Exception ex) {
		    log.error(
		        "Problem stopping the internal database: " + ex.getMessage(), ex);
		  }

		  try {
		    Thread.sleep(1000);
		  } catch (Exception ignore) {
		  }
	}
	
	/**
	 * Needs RESET_REGISTRY. Drops every registered server from the four lab maps and puts back
	 * empty Default maps; labs, lab members and monitors are left as they are.
	 */
	public void serviceReset()
	{
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.RESET_REGISTRY, getName(), null)) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.RESET_REGISTRY));
		}
		log.info(ModuleLegacy.resources.get("treg.resetMsg"));
		
		labCoords.clear();
		labSims.clear();
		labVSEs.clear();
		labVSERemoteMessageServers.clear();

		labCoords.put("Default", new ConcurrentHashMap<ServiceName, CoordinatorServer>());
		labSims.put("Default", new ConcurrentHashMap<ServiceName, SimulatorServer>());
		labVSEs.put("Default", new ConcurrentHashMap<ServiceName, VirtualServiceEnvironment>());
		labVSERemoteMessageServers.put("Default", new ConcurrentHashMap<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>>());
	}

	public String serviceStatus() throws RemoteException
	{
		// Needs MONITOR_REGISTRY; a RemoteException while building the status is returned as its
		// message rather than thrown.
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, getName(), null)) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_REGISTRY));
		}
		try
		{
			return getStatusString();
		}
		catch (RemoteException e)
		{
			return e.getMessage();
		}
	}

	/**
	 * Rewrites old options for the current parser: -nobroker becomes -b and -nowebserver becomes
	 * -w; -l and -R are dropped with a printed notice. Every other argument passes through
	 * unchanged and in order.
	 */
	private static String[] upgradeOldCommandLineArgs(String[] args) {
		List<String> newCommandLineArgs = new ArrayList<String>(); 
		for (String oldArg : args) {
			if ("-l".equalsIgnoreCase(oldArg)) {
				System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.32"));;
			} else if ("-R".equals(oldArg)) {
				System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.23"));;
			} else if ("-nobroker".equalsIgnoreCase(oldArg)) {
				newCommandLineArgs.add('-' + String.valueOf(NO_BROKER.getShortForm()));
			} else if ("-nowebserver".equalsIgnoreCase(oldArg)) {
				newCommandLineArgs.add('-' + String.valueOf(NO_WEB_SERVER.getShortForm()));
			} else {
				newCommandLineArgs.add(oldArg);
			}
		}
		return newCommandLineArgs.toArray(new String[newCommandLineArgs.size()]);
	}
	
	@NonNls
	private static final CmdLineArgument NAME = new StringArgument('n', "name", "name", ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.0"));
	@NonNls
	private static final CmdLineArgument NO_BROKER = new FlagArgument('b', "nobroker", ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.4"));
	@NonNls
	private static final CmdLineArgument NO_WEB_SERVER = new FlagArgument('w', "nowebserver", ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.6"));
	private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(
			Integer.MAX_VALUE, new CmdLineArgument[]
			{ new CmdLineArgument.Help(), NAME, NO_BROKER, NO_WEB_SERVER });
	/**
	 * Runs when the class loads, so Environment's metrics registry must be usable by then. A
	 * Codahale MetricRegistry refuses a name that is already registered, so a second registration
	 * of these names under the same class fails.
	 */
	static
	{
		CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("treg.usage."));

		// the same histogram backs both the max and the min metric
		MetricRegistry mr = Environment.getMetricsRegistry();
		mr.register(MetricRegistry.name(TestRegistryImpl.class, new String[] {"coordinators", "maxInLastHour"}), coordsHistory);
		mr.register(MetricRegistry.name(TestRegistryImpl.class, new String[] {"coordinators", "minInLastHour"}), coordsHistory);
		mr.register(MetricRegistry.name(TestRegistryImpl.class, new String[] {"simulators", "maxInLastHour"}), simsHistory);
		mr.register(MetricRegistry.name(TestRegistryImpl.class, new String[] {"simulators", "minInLastHour"}), simsHistory);
		mr.register(MetricRegistry.name(TestRegistryImpl.class, new String[] {"vses", "maxInLastHour"}), vsesHistory);
		mr.register(MetricRegistry.name(TestRegistryImpl.class, new String[] {"vses", "minInLastHour"}), vsesHistory);
		mr.register(MetricRegistry.name(TestRegistryImpl.class, new String[] {"workstations", "maxInLastHour"}), worksHistory);
		mr.register(MetricRegistry.name(TestRegistryImpl.class, new String[] {"workstations", "minInLastHour"}), worksHistory);
		mr.register(MetricRegistry.name(TestRegistryImpl.class, new String[] {"agents", "maxInLastHour"}), agentsHistory);
		mr.register(MetricRegistry.name(TestRegistryImpl.class, new String[] {"agents", "minInLastHour"}), agentsHistory);
	}

	/**
	 * Logs and prints the message when there is one, then exits with exitCode whether or not a
	 * message was given.
	 */
	private static void cantStart(String message, Throwable exception, int exitCode)
	{
		if (message != null)
		{
			log.error(message, exception);
			System.err.println(message);
			if (exception != null)
			{
				exception.printStackTrace();
			}
		}
		System.exit(exitCode);
	}
	
	public static void main(String[] args)
	{
		// App id 3 is the value shutdown later compares Environment.getAppId() against.
		new Environment("Registry", 3);

		Environment.banner(ModuleLegacy.resources.get("treg.banner"));

		// May replace the arguments with ones supplied by a remote init server.
		args = RemoteInitServerImpl.checkForRemoteInit(3, args);
		LisaProductInfo.welcome();
		if (log != null)
			log.info(ModuleLegacy.resources.get("treg.acl.enabled", new String[]{(ACLManager.isAclEnabled()?"true":"false")}));
		System.out.println(ModuleLegacy.resources.get("treg.acl.enabled", new String[]{(ACLManager.isAclEnabled()?"true":"false")}));
		
		TestRegistryImpl mgr = null;
		String nm = NetConstants.getDefRegistryTarget();
        boolean pathfinderBroker = true;
        boolean embeddedServer = true;
        AppUtils.setIsGui(false);
        
        String[] newCommandLineArgs = upgradeOldCommandLineArgs(args);
        // Stop options are refused before parsing, so the process exits with 255 instead of
        // starting a registry.
        for (String oldArg : args) {
	        if("-shutdown".equalsIgnoreCase(oldArg) || "-s".equalsIgnoreCase(oldArg) || "--stop".equalsIgnoreCase(oldArg)) {
                System.out.println(ModuleCore.resources.get("testregistry.shutdown.not.supported"));
                System.exit(255);
	        }
        }
		try
		{
			// A failed parse exits with 255; a version request exits with 0 once it is reached in
			// the argument loop.
			CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, newCommandLineArgs, false);
			if (commandLineArgs.isAllOk())
			{
                for (CmdLineArgumentHandler.Argument arg = commandLineArgs.getNextArgument(); arg != null; arg = commandLineArgs
                        .getNextArgument())
				{
					CmdLineArgument spec = arg.getArgument();

					if (NAME.equals(spec))
					{
						nm = arg.getValueAsString();
						// The given name is passed through lisa properties lookup before it
						// becomes the service name.
						nm = TestExec.lookupLisaPropsValue(nm);
					} else if (NO_BROKER.equals(spec))
					{
                        pathfinderBroker = false;
                    } else if (NO_WEB_SERVER.equals(spec))
                    {
                        embeddedServer = false;
                    }
					else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
						System.exit(0);
					}
				}
			}
			else
			{
				System.exit(255);
			}
			
			System.out.println();
			System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.37", new String[]{ nm }));;
			ServiceName sn = new ServiceName(nm);
			// The primary name is set before construction, so initialize and register already see
			// this registry's name.
			NetConstants.setOurPrimaryName(sn);
			mgr = new TestRegistryImpl(sn, pathfinderBroker);
		    Boolean safeGuardsEnabled = new Boolean(Environment.getProperty("lisa.database.migration.safeguards"));
		    DatabaseSafeGuard dbSafeGuard = new DatabaseSafeGuard(safeGuardsEnabled);
			dbSafeGuard.checkIfDatabaseCanBeChanged();
            PersistManager.getSafeConnection();
            // Sends the snapshot again now that the database check has passed; initialize sent one
            // already.
            mgr.sendComponentToDradis(mgr.getMetaData());
			System.setProperty("eclipselink.validateschema", "true");
			System.setProperty("rpt.eclipselink.validateschema", "true");

			// The hook holds the registry through a SoftReference, so it does nothing if the
			// registry has been collected. Otherwise it marks the shutdown as hook-driven, so an
			// embedded registry skips deregister, and then runs doshutdown.
			final SoftReference<TestRegistryImpl> ftr = new SoftReference<TestRegistryImpl>(mgr);
			Environment.setupShutdownHook(new Runnable()
			{
				public void run()
				{
					TestRegistryImpl testRegistry = ftr.get();
					if(testRegistry != null)
					{
						
						testRegistry.shuttingDownWithHook = true;
						testRegistry.doshutdown();
					}
				}
			});
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
			System.out.println(ModuleLegacy.resources.get("treg.ex") + " " + ex.toString() );
			System.exit(255);
		}

		
		Thread bgThread = null;
		
		try {
	      ACL_HELPER.startSecurityPersistenceFramework();
	      // Starts reporting persistence on a background thread whose uncaught error exits the
	      // process with 255; the thread is joined at the end of main.
	      bgThread = JpaUtil.startReportingPersistenceFramework(new Thread.UncaughtExceptionHandler() {
	        @Override
	        public void uncaughtException(Thread t, Throwable e) {
	          System.out.println(ModuleLegacy.resources.get("treg.badCreateCS")
	              + ": " + e.getMessage());
	          System.exit(255);
	        }
	      }, false);
	      ACL_HELPER.createPreferenceSchema();
	      if (embeddedServer)
          {
              EmbeddedWebServer.launch();
          }
	      REPORTING_HELPER.startReportingServices();
	      TestDataGenerator.backgroundEnsureTestDataExists();
	      // Registers the agent listener last, after persistence, web server, reporting and test
	      // data are started.
	      addAgentStatusListener(mgr);
        }
        catch (Exception ls)
        {
	        // Any failure in this block returns the licence before exiting with 255.
	        LicenseHelper.checkIn();
	        System.out.println(ModuleLegacy.resources.get("treg.badCreateCS")
			        + " " + ls.getMessage());
	        System.exit(255);
        }

		try
		{
			log.info(ModuleLegacy.resources.get("treg.schedstartMsg"));
			// The scheduler starts only after persistence and the listener; a failure exits with
			// -1.
			mgr.initScheduler();
		}
		catch (Exception ex)
		{
			String msg = ModuleLegacy.resources.get("treg.badstartsched") + " "
					+ ex.getMessage();
			log.error(msg, ex);
			System.err.println(msg);
			ex.printStackTrace();
			System.exit(-1);
		}
		
		// wait for the reporting persistence thread
		if (bgThread != null) {
	      try {
	        // main prints the ready message only after the reporting persistence thread ends.
	        bgThread.join();
	      } catch (InterruptedException e) {
	        log.info(e.getMessage());
	      }
		}

		System.out.println(ModuleLegacy.resources.get("treg.readyMsg"));
	}

	/**
	 * Opens, or returns the already open, writer for one remote server's log: Environment's temp
	 * dir, then remoteLogs, then a file named from the service name with .log, opened in append
	 * mode. A directory that can't be made is only logged, so FileWriter then throws the
	 * IOException.
	 */
	@NonNls
	private static synchronized PrintWriter getPrintWriter(ServiceName sn) throws IOException
	{
		PrintWriter out = remotePrintWriters.get(sn);
		if (out == null)
		{
			@NonNls
			String snSafeFilename = serviceNameToFilename(sn) + ".log";

			String dir = Environment.getTempDir() + "/remoteLogs/";
			File d = new File(dir);
			if (!d.isDirectory() && !d.mkdirs())
			{
				log.warn("Could not create directory: " + d);
			}

			snSafeFilename = dir + snSafeFilename;

			boolean append = true;
			out = new PrintWriter(new BufferedWriter(new FileWriter(snSafeFilename, append)));

			remotePrintWriters.put(sn, out);
			log.info("Created a remote log file for " + snSafeFilename);
		}
		return out;
	}

	/**
	 * Writes and flushes under the class lock and stamps the write time, which keeps
	 * closeStaleRemoteLoggers from closing this server's file for the next 60 s.
	 */
	public void logMessage(ServiceName sn, String message)
	{
		try
		{
			synchronized (TestRegistryImpl.class)
			{
				PrintWriter pw = getPrintWriter(sn);
				pw.write(message);
				pw.flush();
				lastWritten.put(sn, System.currentTimeMillis());
			}
		}
		catch (IOException e)
		{
			log.error("Error writing for a remote server log request", e);
		}
	}


	public void remoteInitThisServer(RemoteInitServerClient ris) throws RemoteException {
		// The licence is sent before the remote server is told to start.
		RemoteInitServerImpl.sendMyLicense(ris);
		ris.startServer();
	}
	
	/**
	 * Needs MONITOR_REGISTRY and is synchronized, so only one bundle is built at a time. A
	 * timestamped temp directory gets thread dumps, each VSE's, coordinator's and simulator's
	 * diagnostics, agent logs and this registry's own diagnostics, each unpacked into its own
	 * folder. The directory is zipped, read into memory, and both zip and directory are deleted.
	 */
	public synchronized byte[] getDiagnosticZip() throws RemoteException {
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, getName(), null)) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_REGISTRY));
		}
		
		String tmpDir = System.getProperty("java.io.tmpdir");
		if (StrUtil.isEmpty(tmpDir)) {
			throw new RemoteException("java.io.tmpdir is not defined");
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
			
		// The millisecond timestamp gives each call its own directory; any directory already at
		// that path is deleted first.
		tmpDir += "/lab_diagnostics" + "_" + sdf.format(new Date(System.currentTimeMillis()));
		File diagDirName = new File(tmpDir);
		try {
			FileUtils.deleteDirectory(diagDirName);
		} catch (IOException e) {
			throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.nodelete", new String[] {tmpDir}));
		}
		
		if (!diagDirName.mkdirs()) {
			throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.41", new String[] {tmpDir}));
		}
		
		// Thread dumps are requested, including a fan-out to every server, before the servers'
		// diagnostics are collected.
		dumpThreads("lab_diagnostics");

		dumpAllServerThreads("lab_diagnostics");

		try {
			diagnose(tmpDir, getVirtualServiceEnvironments(null).values());
			diagnose(tmpDir, getCoordinatorServers(null).values());
			diagnose(tmpDir, getSimulators(null).values());
			getAgentLogs(tmpDir);
		    String baseName = tmpDir + FILESEP + serviceNameToFilename(getServiceName());
		    File file = new File(baseName + ".zip");
		    // This registry's own diagnostics come from the superclass as zip bytes, which are
		    // unpacked next to the servers' folders and the zip file is then deleted.
		    FileUtils.writeByteArrayToFile(file, super.getDiagnosticZip());
			ZipFile zip = new ZipFile(file);
			zip.extractAll(baseName);
			FileUtils.forceDelete(file);
			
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
	
	// For diag only!
    private Set<IAgentInfo> getIAgentInfos() {
    	// Only for diagnostics: returns nothing unless this process is the agent broker. Agents
    	// whose main class is in the product's own package or is the installer launcher are
    	// skipped, as are agents shutting down or not running.
    	Set<IAgentInfo> ret = new HashSet<IAgentInfo>();
    	
		AgentInfo2 ai = new AgentInfo2();
		if (ai.isBroker()) {
			AgentClient ac = AgentClient.getInstance();
			Set<IAgentInfo> agents = ac.getRemoteAgentInfos(null);
			for (IAgentInfo agent : agents) {
				if (agent.getMainClass().startsWith("com.obvelor") || agent.getMainClass().equals("com.install4j.runtime.launcher.Launcher")) {
					// agents/lisa generated
					log.info("Skipping agent " + agent.toString());
				} else {
					// a customer generated agent
					if (agent.isShuttingDown() || !agent.isRunning()) {
						log.info("Agent " + agent + " is not running or is shutting down; skipping");
					} else {
						ret.add(agent);
					}
				}
			}
		}
	   return ret;
    }
    
    
    // For other than diag!
    private Set<IAgentInfo> getAllIAgentInfos() {
    	// Every agent the broker knows, with no filter, or an empty set when this process is not
    	// the broker.
    	Set<IAgentInfo> ret = new HashSet<IAgentInfo>();
    	
		AgentInfo2 ai = new AgentInfo2();
		if (ai.isBroker()) {
			AgentClient ac = AgentClient.getInstance();
			Set<IAgentInfo> agents = ac.getRemoteAgentInfos(null);
			for (IAgentInfo agent : agents) {
				ret.add(agent);
			}
		}
	   return ret;
    }
    
    /**
     * An agent whose log can't be fetched or written is logged and skipped. The String named log
     * is scoped to the try block, so log in the catch refers to the class logger again.
     */
    private void getAgentLogs(String tmpDir) {
    	for (IAgentInfo agent : getIAgentInfos()) {
    		log.info("Attempting to get diagnostic for agent " + agent.toString());
    		try {
	            String log = AgentClient.getInstance().getLoggingClient().getAgentLog(agent);
	            String baseName = tmpDir + FILESEP + safeFilename(agent.toString() + ".log");
	            FileUtils.writeStringToFile(new File(baseName), log);
            } catch (Exception e) {
	           log.warn("Error getting agent log for " + agent.getName(), e);
            }
    	}    	
    }
	
	/**
	 * Each server's zip is written to disk, unpacked into a folder named after the server, and the
	 * zip deleted. A RemoteException is an IOException, so a server that fails is logged and
	 * skipped; getServiceName can throw again while logging, hence the inner try.
	 */
	private void diagnose(String tmpDir, Collection<? extends LisaServerObject> servers) {
		for (LisaServerObject lso : servers) {
			try {
				log.info("Attempting to get diagnostic for server " + lso.getServiceName());
			    String baseName = tmpDir + FILESEP + serviceNameToFilename(lso.getServiceName());
			    String zipname = baseName + ".zip";
			    FileUtils.writeByteArrayToFile(new File(zipname), lso.getDiagnosticZip());
				ZipFile zip = new ZipFile(zipname);
				zip.extractAll(baseName);
				FileUtils.forceDelete(new File(zipname));
			} catch (IOException | ZipException e) {
			   try {
	               log.warn("Could not get diagnostic from remote server " + lso.getServiceName(), e);
               } catch (RemoteException e1) {
            	   log.warn("Could not get diagnostic from remote server ", e);
               }
			}
		}
	}
	
	public void pushLogging(String newlog4jLogLevel) throws RemoteException
	{
		// Pushes the level to every VSE, coordinator and simulator, then to agents, then to this
		// registry. A RemoteException from any server stops the remaining pushes.
		pushLogging(newlog4jLogLevel, getVirtualServiceEnvironments(null).values());
		pushLogging(newlog4jLogLevel, getCoordinatorServers(null).values());
		pushLogging(newlog4jLogLevel, getSimulators(null).values());

		pushAgentLogging(newlog4jLogLevel);
		
        super.pushLogging(newlog4jLogLevel);
	}

	private void pushAgentLogging(String newlog4jLogLevel) {
		// Maps the level name onto agent levels trace=5, debug=4, info=3, warn=2, error=1,
		// case-insensitively; any other name uses 4, the same as debug.
		int agentLogLevel = 0;

        switch (newlog4jLogLevel.toLowerCase()) {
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
        
		// saved AgentLogLevels[]
		Map<IAgentInfo, Map<String, Integer>> savedLevels = new HashMap<IAgentInfo, Map<String, Integer>>();

		// Each agent's current level for every logger is saved before being overwritten, so
		// popAgentLogging can restore them; an agent whose levels can't be read is left out of the
		// saved map.
		LoggingClient loggingClient = AgentClient.getInstance().getLoggingClient();
    	for (IAgentInfo agent : getIAgentInfos()) {
        	try {
        		log.info("Setting agent log level to " + agentLogLevel + " for " + agent);
        		Map<String, Integer> levels = loggingClient.getLogLevels(agent);
        		savedLevels.put(agent, levels);
        		for (String loggerName : levels.keySet()) {
        			loggingClient.setLogLevel(agent, loggerName, agentLogLevel);
        		}
        	} catch (JMSInvocationException e) {
        	   log.warn("Could not get agent log levels for " + agent.toString(), e);
        	}
        }
    	// One map is pushed per call, even when it is empty, so each popLogging has a matching
    	// entry to pop.
    	savedAgentLogLevels.push(savedLevels);
    }
    
	/**
	 * One entry per pushLogging call, taken off by popAgentLogging; popping with no earlier push
	 * makes Stack.pop throw EmptyStackException.
	 */
	private Stack<Map<IAgentInfo, Map<String, Integer>>> savedAgentLogLevels = new Stack<Map<IAgentInfo, Map<String, Integer>>>();
	
	/**
	 * Restores the saved levels of agents that are still in the diagnostic agent set; agents saved
	 * but gone now are not touched, and agents that appeared since the push are not changed.
	 */
	private void popAgentLogging() {
		Map<IAgentInfo, Map<String, Integer>> savedAgentLevels = savedAgentLogLevels.pop();
		LoggingClient loggingClient = AgentClient.getInstance().getLoggingClient();
		for (IAgentInfo agent : getIAgentInfos()) {
			Map<String, Integer> thisAgentLevels = savedAgentLevels.get(agent);
			if (thisAgentLevels != null) {
				// lets set the agent log level to the original settings
				for (String loggerName : thisAgentLevels.keySet()) {
					try {
						loggingClient.setLogLevel(agent, loggerName, thisAgentLevels.get(loggerName));
					} catch (JMSInvocationException e) {
					   log.warn("Could not set agent log levels for " + agent.toString(), e);
					}
				}
			}
		}
	}
	
	private void pushLogging(String logLevel, Collection<? extends LisaServerObject> servers) throws RemoteException
	{
		for (LisaServerObject lso : servers)
		{
			lso.pushLogging(logLevel);
		}
	}
	

	/**
	 * Restores this registry first, then VSEs, coordinators, simulators and last the agents.
	 */
	public void popLogging() throws RemoteException
	{
		super.popLogging();
		popLogging(getVirtualServiceEnvironments(null).values());
		popLogging(getCoordinatorServers(null).values());
		popLogging(getSimulators(null).values());
		popAgentLogging();
	}

	private void popLogging(Collection<? extends LisaServerObject> servers) throws RemoteException
	{
		for (LisaServerObject lso : servers) {
			lso.popLogging();
		}		
	}
	
	/**
	 * Looks only in the exact lab: first by short name, then by a ServiceName built with default
	 * port id 6. The cast to the caller's payload type is unchecked, so a wrong T shows up later
	 * as a ClassCastException.
	 */
	@SuppressWarnings("unchecked")
    public <T extends VSERemotePayload> VSERemoteMessageServer<T> getVSERemoteMessageServer(String name) throws RemoteException {
		String labName = LabUtils.getOrMakeLabName(name);
		String serverName = LabUtils.parseServerName(name);
		if (!labVSERemoteMessageServers.containsKey(labName)) {
			return null;
		}

		Map<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>> remoteMessageServers = labVSERemoteMessageServers.get(labName);
		// match by name first; if nothing matches, check for matching by full URL
		for (ServiceName check : remoteMessageServers.keySet()) {
			if (check.getName().equals(serverName)) {
				return (VSERemoteMessageServer<T>)remoteMessageServers.get(check);
			}
		}
		
		ServiceName sn = new ServiceName(serverName, NetConstants.getDefaultPort(6));
		if (remoteMessageServers.containsKey(sn)) {
			return (VSERemoteMessageServer<T>)remoteMessageServers.get(sn);
		}

	    return null;
    }

	/**
	 * Stores the proxy and updates the lab member with app id 6. Unlike the other put methods
	 * there is no duplicate check, licence check, monitor or dashboard report.
	 */
	public void putVSERemoteMessageServer(String labName, VSERemoteMessageClient<? extends VSERemotePayload> client) throws RemoteException {
		if (StrUtil.isEmpty(labName))
		{
			labName = "Default";
		}
		
		if (labVSERemoteMessageServers.putIfAbsent(labName, new ConcurrentHashMap<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>>()) == null) {
			LabUtils.createAndAddLab(labName, labs);
		}
		Map<ServiceName, VSERemoteMessageServer<? extends VSERemotePayload>> map = labVSERemoteMessageServers.get(labName);
		map.put(client.getServiceName(), client);
		
		addLabMemberIfNeeded(labName, client, 6);
    }

	/**
	 * Removes the lab member and then the entry; the removed object is handed to the VSE monitor's
	 * unMonitorObject.
	 */
	public void removeVSERemoteMessageServer(String labName, ServiceName serviceName) {
		log.info("Asked to remove VSE Remote Message Server " + serviceName.getName() + " from lab " + labName);
		if (labVSERemoteMessageServers.containsKey(labName)) {
			removeLabMemberIfNeeded(labName, serviceName.getName());
			LisaServerObject removed = labVSERemoteMessageServers.get(labName).remove(serviceName);
			if (removed == null) {
				log.info("Hmm, we didn't find that VSE Remote Message Server. Oh well.");
			} else {
				log.debug("Removed " + labName + ":" + serviceName.getName());
				vseMonitor.unMonitorObject(removed);
			}
		}
	}
	
	/**
	 * The workstation name must be the component URL, the key putLiveWorkstation stores under; the
	 * stored bean itself is returned, not a copy.
	 */
	public ComponentBeanEx getLiveWorkstation(String workstationName) throws RemoteException {
		for (String lw : liveWorkstations.keySet()) {
			log.debug("live workstation in set: " + lw);
		}
		
		if ((liveWorkstations.size() > 0) && liveWorkstations.containsKey(workstationName)) {
			ComponentBeanEx cb = liveWorkstations.get(workstationName).getComponentBean();
			return cb;
		}
		return null;
    }

	/**
	 * A first report stores the bean with start and update times, monitors it, adds it to the
	 * relationship map and sends it to the dashboard. A repeat report copies identity fields onto
	 * the stored bean and only refreshes its update time, with no dashboard send.
	 */
	public void putLiveWorkstation(ComponentBeanEx cb) throws RemoteException {
		Boolean bNew = Boolean.valueOf(false);
		ComponentBeanEx cb2 = getLiveWorkstation(cb.getComponentUrl()); 
		if (cb2 == null) {
			cb2 = cb;
			String eventTime = DradisDateUtils.format(new Date());
			cb2.setLastStartTime(eventTime);
			cb2.setLastUpdateTime(eventTime);
			bNew = Boolean.valueOf(true);
		}
		cb2.setRegistryName(this.getKeyName());
        cb2.setComponentType("" + ComponentTypeEnum.WORKSTATION.getDatabaseValue());
        cb2.setComponentUrl(cb.getComponentUrl());
        cb2.setComponentName(cb.getComponentName());
        cb2.setHostName(cb.getHostName());
        cb2.setDisplayName(cb.getDisplayName());
        
        LiveWorkstationMonitoredObject lwmo = null;
        if (!bNew) {
        	lwmo = liveWorkstations.get(cb2.getComponentUrl());
			log.debug("updating last update time of workstation monitored object: " + lwmo.getComponentBean().getComponentName());
			lwmo.getComponentBean().setLastUpdateTime(DradisDateUtils.format(new Date()));
		} else {
			log.info("adding new live workstation: " + cb2.getComponentName());
			lwmo = new LiveWorkstationMonitoredObject();
			lwmo.setComponentBean(cb2);
			this.liveWorkstations.put(cb2.getComponentUrl(), lwmo);
			this.liveWorkstationMonitor.monitorObject(lwmo, MONITOR_PULSE);
			// add it to the dradis cache
			dradisWorkstationRels.put(cb2.getComponentUrl(), cb2);
	        sendComponentToDradis(cb2);
		}
    }
	
	public void removeLiveWorkstation(ComponentBeanEx cb) {
		log.info("Asked to remove workstation " + cb.getComponentName());
		// The stored bean, not the caller's, gets the end time and goes to the dashboard.
		LiveWorkstationMonitoredObject lwmo = this.liveWorkstations.remove(cb.getComponentUrl());
		if (lwmo == null)
		{
			log.warn("Couldn't find a workstation by that name.");
		}
		else
		{
			cb = lwmo.getComponentBean();
			cb.setLastEndTime(DradisDateUtils.format(new Date()));
			sendComponentToDradis(cb);
			this.liveWorkstationMonitor.unMonitorObject(lwmo);
		}
	}
	
	public List<StringGeneratorPattern> getBuiltInPatterns() throws RemoteException {
		List<com.obvelor.util.StringGeneratorPattern> builtinPatterns = com.obvelor.lisa.test.data.TestDataGenerator
		        .getBuiltinPatterns();
        if ( log.isDebugEnabled() ) {
        	log.debug("Returning built-in patterns: " + builtinPatterns);
        }
        return builtinPatterns;
    }

	public String getLisaConsoleUrl() throws RemoteException {
		
		// Built from the prefix, the registry host, an optional :port and the base URL, all from
		// properties; the port is left out when it is empty.
		String host = this.name.getHost();
	    String preFix = Environment.getProperty("lisa.portal.url.prefix");
	    String port = Environment.getProperty("lisa.webserver.port");
	    String baseUrl = Environment.getProperty("lisa.portal.root.base.url");
	    StringBuilder buffer = new StringBuilder(80);
	    buffer.append(preFix);
		buffer.append(host);
	    if (!StrUtil.isEmpty(port)) {
	      buffer.append(":").append(port);
	    }
	    buffer.append(baseUrl);
	    return buffer.toString();
    }

	public String getIPAddress() throws RemoteException {
	    return OSUtils.getHost().getHostAddress();
    }

	public String getRegistryPort() throws RemoteException {
	    // name.getOurPort() must not return null, since toString() is called on it.
	    Integer port = this.name.getOurPort();

	    return port.toString();
    }
	
	/**
	 * Builds a snapshot for the dashboard: registry identity, security flag, console URL and start
	 * time, plus one bean per lab and per coordinator, simulator and VSE found through each lab
	 * name, and every workstation and agent. A RemoteException caused by NoSuchMethodException
	 * leaves a server's bean partly filled; any other is rethrown.
	 */
	public RegistryBean getMetaData() throws RemoteException {
	    RegistryBean rb = new RegistryBean();
        rb.setRegistryName(this.getKeyName());
        rb.setComponentType("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());
        rb.setComponentUrl(this.name.getFullURL());
        rb.setComponentName(rb.getRegistryName());
        rb.setHostName(OSUtils.getCanonicalHostName());
        rb.setPort("" + this.name.getPort());
        rb.setDisplayName(rb.getComponentName());
        rb.setLisaVersion(Environment.getVersionString());
        rb.setOsName(OSUtils.getOperatingSystemName());
        rb.setJavaVersion(System.getProperty("java.version"));
        if (isSecurityEnabled()) {
        	rb.setIsSecurityEnabled("1");
        }
        rb.setConsoleUrl(getLisaConsoleUrl());
        rb.setLastStartTime(DradisDateUtils.format(new Date(this.mx.getStartTime())));

        List<ComponentBeanEx> labs = new ArrayList<ComponentBeanEx>();
        List<ComponentBeanEx> coords = new ArrayList<ComponentBeanEx>();
        List<ComponentBeanEx> sims = new ArrayList<ComponentBeanEx>();
        List<ComponentBeanEx> vses = new ArrayList<ComponentBeanEx>();
        List<ComponentBeanEx> workstations = new ArrayList<ComponentBeanEx>();
        List<ComponentBeanEx> agents = new ArrayList<ComponentBeanEx>();
		for (String lab : getLabNames()) {
            ComponentBeanEx cb = new ComponentBeanEx();
            cb.setRegistryName(this.getKeyName());
            cb.setComponentType("" + ComponentTypeEnum.LAB.getDatabaseValue());
            cb.setComponentUrl(lab);
            cb.setComponentName(lab);
            cb.setHostName(OSUtils.getCanonicalHostName());
            cb.setDisplayName(lab);
            cb.setLabName(lab);
            labs.add(cb);
            
            Map<String, CoordinatorServer> _coords = getCoordinatorServers(lab);
            for (Map.Entry<String, CoordinatorServer> entry : _coords.entrySet())
			{
            	ComponentBeanEx cb1 = new ComponentBeanEx();
				try {
					CoordinatorServer cs = entry.getValue();
		            cb1.setRegistryName(this.getKeyName());
		            cb1.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());
		            cb1.setComponentUrl(cs.getServiceName().getFullURL());
		            cb1.setComponentName(cs.getServiceName().getName());
		            cb1.setDisplayName(cs.getServiceName().getName());
		            cb1.setLabName(lab);
		            try {
		            	cb1.setHostName(OSUtils.getCanonicalHostName(cs.getServiceName().getHost()));
		            } catch (java.net.UnknownHostException uhe) {
					    cb1.setHostName(cs.getServiceName().getHost());
					}
		            cb1.setPort("" + cs.getServiceName().getPort());
		            cb1.setLastStartTime(DradisDateUtils.format(new Date(cs.getStartTime())));
		            cb1.setLisaVersion(cs.getLisaVersion());
		            cb1.setJavaVersion(cs.getJavaVersion());
		            cb1.setOsName(cs.getOsName());
				} catch (RemoteException re) {
			        if (!(re.getCause() instanceof NoSuchMethodException)) {
			            throw re;
			        }
	            } 
	            coords.add(cb1);
			}
            
            Map<String, SimulatorServer> _sims = getSimulators(lab);
            for (Map.Entry<String, SimulatorServer> entry : _sims.entrySet()) {
            	ComponentBeanEx cb1 = new ComponentBeanEx();
				try {
					SimulatorServer sim = entry.getValue();
		            cb1.setRegistryName(this.getKeyName());
		            cb1.setComponentType("" + ComponentTypeEnum.SIMULATOR.getDatabaseValue());
		            cb1.setComponentUrl(sim.getServiceName().getFullURL());
		            cb1.setComponentName(sim.getServiceName().getName());
		            cb1.setDisplayName(sim.getServiceName().getName());
		            cb1.setLabName(lab);
		            try {
		            	cb1.setHostName(OSUtils.getCanonicalHostName(sim.getServiceName().getHost()));
		            } catch (java.net.UnknownHostException uhe) {
					    cb1.setHostName(sim.getServiceName().getHost());
					}
		            cb1.setPort("" + sim.getServiceName().getPort());
		            cb1.setLastStartTime(DradisDateUtils.format(new Date(sim.getStartTime())));
		            cb1.setLisaVersion(sim.getLisaVersion());
		            cb1.setJavaVersion(sim.getJavaVersion());
		            cb1.setOsName(sim.getOsName());
				} catch (RemoteException re) {
			        if (!(re.getCause() instanceof NoSuchMethodException)) {
			            throw re;
			        }
	            }  
		        sims.add(cb1); 
            }
            
            Map<String, VirtualServiceEnvironment> _vses = getVirtualServiceEnvironments(lab);
            for (Map.Entry<String, VirtualServiceEnvironment> entry : _vses.entrySet()) {
            	ComponentBeanEx cb1 = new ComponentBeanEx();
				try {
					VirtualServiceEnvironment vse = entry.getValue();
		            cb1.setRegistryName(this.getKeyName());
		            cb1.setComponentType("" + ComponentTypeEnum.VSE.getDatabaseValue());
		            cb1.setComponentUrl(vse.getServiceName().getFullURL());
		            cb1.setComponentName(vse.getServiceName().getName());
		            cb1.setDisplayName(vse.getServiceName().getName());
		            cb1.setLabName(lab);
		            try {
		            	cb1.setHostName(OSUtils.getCanonicalHostName(vse.getServiceName().getHost()));
		            } catch (java.net.UnknownHostException uhe) {
					    cb1.setHostName(vse.getServiceName().getHost());
					}
		            cb1.setPort("" + vse.getServiceName().getPort());
		            cb1.setLastStartTime(DradisDateUtils.format(new Date(vse.getStartTime())));
		            cb1.setLisaVersion(vse.getLisaVersion());
		            cb1.setJavaVersion(vse.getJavaVersion());
		            cb1.setOsName(vse.getOsName());
				} catch (RemoteException re) {
			        if (!(re.getCause() instanceof NoSuchMethodException)) {
			            throw re;
			        }
	            } 
		        vses.add(cb1); 
            }
		}
		
		for (LiveWorkstationMonitoredObject lmo : liveWorkstations.values()) {
			workstations.add(lmo.getComponentBean());
		}
		for (ComponentBeanEx cb : liveAgents.values()) {
			agents.add(cb);
        }

		// Lists are set only when non-empty, while the counts are always set, so an empty list
		// shows on the bean as no list and a count of 0.
		if (labs.size() > 0) rb.setLabs(labs);
		if (coords.size() > 0) rb.setCoordinators(coords);
		if (sims.size() > 0) rb.setSimulators(sims);
		if (vses.size() > 0) rb.setVses(vses);
		if (workstations.size() > 0) rb.setWorkstations(workstations);
		if (agents.size() > 0) rb.setAgents(agents);
		rb.setLabsCount("" + labs.size());
		rb.setCoordinatorsCount("" + coords.size());
		rb.setSimulatorsCount("" + sims.size());
		rb.setVsesCount("" + vses.size());
		rb.setWorkstationsCount("" + workstations.size());
		rb.setAgentsCount("" + agents.size());
		rb.setStatusTime(DradisDateUtils.format(new Date()));
	    return rb;
    }

	/**
	 * Returns one bean for this registry holding one metric per entry of
	 * getMetrics(lastx_minutes), each stamped with eventTime and typed by getMetricType.
	 */
	public List<ComponentMetricsBean> getMetrics(String eventTime, int lastx_minutes) throws RemoteException {
		List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
		Map<ServiceName, Map<String, Number>> regMetrics = new TreeMap<ServiceName, Map<String, Number>>();
		regMetrics.put(this.getServiceName(), getMetrics(lastx_minutes));
		log.debug("Found " + regMetrics.entrySet().size() + " registry metrics.");
		for (Map.Entry<ServiceName, Map<String, Number>> metricdata : regMetrics.entrySet()) {
			ServiceName sn = metricdata.getKey();
			Map<String, Number> metrics = metricdata.getValue();
			ComponentMetricsBean cmb = new ComponentMetricsBean();
            cmb.setRegistryName(this.getKeyName());
            cmb.setComponentType("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());
            cmb.setComponentUrl(sn.getFullURL());
            cmb.setComponentName(cmb.getRegistryName());
            cmb.setHostName(OSUtils.getCanonicalHostName());
            cmb.setPort("" + this.name.getPort());
            cmb.setDisplayName(cmb.getComponentName());
            List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
			for(Map.Entry<String, Number> metric : metrics.entrySet()) {
				MetricBeanEx mb = new MetricBeanEx();
	            mb.setRegistryName(this.getKeyName());
	            mb.setComponentName(mb.getRegistryName());
	            mb.setComponentHost(cmb.getHostName());
	            mb.setComponentPort(cmb.getPort());
				mb.setMetricClass(metric.getKey());
	            mb.setMetricTime(eventTime);
	            mb.setMetricValue(metric.getValue().toString());
	            mb.setMetricType("" + getMetricType(metric.getKey()).getDatabaseValue());
	            mbeans.add(mb);
			}
			// A registry with no metrics still gets a bean, with no metrics list set.
			if (mbeans.size() > 0) cmb.setMetrics(mbeans);
			cmbeans.add(cmb);
		}
		return cmbeans;
    }

	/**
	 * Types a metric by its name, case-insensitively, and tests min before max. Example:
	 * coordinators.minInLastHour is MIN, coordinators.maxInLastHour is MAX, any name with neither
	 * is COUNT.
	 */
	public static MetricTypeEnum getMetricType(String metricName) {
		if (metricName.toLowerCase().contains("min")) return MetricTypeEnum.MIN;
		if (metricName.toLowerCase().contains("max")) return MetricTypeEnum.MAX;
		return MetricTypeEnum.COUNT;
	}

	/**
	 * Groups metrics under vse, coordinator, simulator and registry, each mapping a ServiceName to
	 * that server's metrics. It makes one remote call per server, and a RemoteException from any
	 * of them ends the whole call.
	 */
	public Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics() throws RemoteException {
		Map<String, Map<ServiceName, Map<String, Number>>> allMetrics = new TreeMap<String, Map<ServiceName, Map<String, Number>>>();
		
		Map<ServiceName, Map<String, Number>> vseMetrics = new TreeMap<ServiceName, Map<String, Number>>();
		Collection<VirtualServiceEnvironment> vses = getVirtualServiceEnvironments(null).values();
		for (LisaServerObject server : vses) {
			vseMetrics.put(server.getServiceName(), server.getMetrics());
		}
		allMetrics.put("vse", vseMetrics);
		
		Map<ServiceName, Map<String, Number>> csMetrics = new TreeMap<ServiceName, Map<String, Number>>();
		Collection<CoordinatorServer> coordinatorServers = getCoordinatorServers(null).values();
		for (LisaServerObject server : coordinatorServers) {
			csMetrics.put(server.getServiceName(), server.getMetrics());
		}
		allMetrics.put("coordinator", csMetrics);
		
		Map<ServiceName, Map<String, Number>> ssMetrics = new TreeMap<ServiceName, Map<String, Number>>();
		Collection<SimulatorServer> sims = getSimulators(null).values();
		for (LisaServerObject server : sims) {
			ssMetrics.put(server.getServiceName(), server.getMetrics());
		}
		allMetrics.put("simulator", ssMetrics);
		
		Map<ServiceName, Map<String, Number>> regMetrics = new TreeMap<ServiceName, Map<String, Number>>();
		regMetrics.put(this.getServiceName(), getMetrics());
		allMetrics.put("registry", regMetrics);
		
		return allMetrics;
	}

	/**
	 * Same grouping as getAllMetrics(), with every server asked for its metrics over
	 * lastx_minutes.
	 */
	public Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics(int lastx_minutes) throws RemoteException {
		Map<String, Map<ServiceName, Map<String, Number>>> allMetrics = new TreeMap<String, Map<ServiceName, Map<String, Number>>>();
		
		Map<ServiceName, Map<String, Number>> vseMetrics = new TreeMap<ServiceName, Map<String, Number>>();
		Collection<VirtualServiceEnvironment> vses = getVirtualServiceEnvironments(null).values();
		for (LisaServerObject server : vses) {
			vseMetrics.put(server.getServiceName(), server.getMetrics(lastx_minutes));
		}
		allMetrics.put("vse", vseMetrics);
		
		Map<ServiceName, Map<String, Number>> csMetrics = new TreeMap<ServiceName, Map<String, Number>>();
		Collection<CoordinatorServer> coordinatorServers = getCoordinatorServers(null).values();
		for (LisaServerObject server : coordinatorServers) {
			csMetrics.put(server.getServiceName(), server.getMetrics(lastx_minutes));
		}
		allMetrics.put("coordinator", csMetrics);
		
		Map<ServiceName, Map<String, Number>> ssMetrics = new TreeMap<ServiceName, Map<String, Number>>();
		Collection<SimulatorServer> sims = getSimulators(null).values();
		for (LisaServerObject server : sims) {
			ssMetrics.put(server.getServiceName(), server.getMetrics(lastx_minutes));
		}
		allMetrics.put("simulator", ssMetrics);
		
		Map<ServiceName, Map<String, Number>> regMetrics = new TreeMap<ServiceName, Map<String, Number>>();
		regMetrics.put(this.getServiceName(), getMetrics(lastx_minutes));
		allMetrics.put("registry", regMetrics);
		
		return allMetrics;
	}

	public String getMapValue(String namespace, String key) throws RemoteException
	{
		return PersistentMapImpl.get(namespace, key);
	}

	public String putMapValue(String namespace, String key, String value)
	{
		return PersistentMapImpl.put(namespace, key, value);
	}

	public String removeMapValue(String namespace, String key)
	{
		return PersistentMapImpl.remove(namespace, key);
	}

	public Map<String, String> getAllMapValues(String namespace)
	{
		return PersistentMapImpl.getAll(namespace);
	}
	
	// ACL Interface stuff
	public boolean isSecurityEnabled() throws RemoteException{
		return ACLManager.isAclEnabled();
	}
	
	@Deprecated
	public User authenticateUser(String username, String hashedPassword)
			throws RemoteException, AuthenticationException {
		// Kept for old callers; it only forwards to authenticateAndAuthorizeUser.
		return authenticateAndAuthorizeUser(username, hashedPassword);
	}

	public User authenticate(String username, String password) throws RemoteException, AuthenticationException {
		User user = LisaSecurityManager.authenticate(username, password);
		return user;
	}

    public User authenticateAndAuthorizeUser(String username,
            String hashedPassword) throws RemoteException, AuthenticationException {
		// Null when the user is unknown or the hash does not match; a match returns a user object
		// built from the database record.
		DbUser dbUser = getUser(username, hashedPassword);
		if (dbUser != null) {
			return ACL_HELPER.createPojoForUser(dbUser);
		}
		return null;
	}

	public User getAuthorizations(String username, String password,
			boolean autoAddUser, String... roles) throws RemoteException,
			AuthenticationException {
		// Delegates to UserUtils.addUser, which receives the autoAddUser flag and the roles.
		User user = UserUtils.addUser(username, password, autoAddUser, roles);		
		return user;
	}

	public void createAuditLogEntry(String username, String roleName,
			IActivity permission, boolean allowed) {
		ACL_HELPER.createAuditLogEntry(username, roleName, permission, allowed);
	}

	public void createAuditLogEntry(AuditLog auditLog) {
		ACL_HELPER.createAuditLogEntry(auditLog);
	}
	
	/**
	 * Looks the user up by name and compares the stored secure password with the supplied hash
	 * as-is; a mismatch is logged at debug and gives null.
	 */
	private DbUser getUser(String username, String hashedPassword){
		DbUser user = ACL_HELPER.getUser(username);
		if(user != null){
			if(!hashesMatch(user.getSecurePassword(), hashedPassword)){
				log.debug("Incorrect password for user \"" + username);
				user = null;
			}
		}
		return user;
	}

	/**
	 * Either side null gives false; otherwise the UTF-8 bytes are compared with
	 * MessageDigest.isEqual.
	 */
	private static boolean hashesMatch(String stored, String supplied) {
		if (stored == null || supplied == null) {
			return false;
		}
		return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), supplied.getBytes(StandardCharsets.UTF_8));
	}
	
	public String createUserSession(User user) {
		return LisaSecurityManager.getUserCache().createUserSession(user);
	}
	
	/**
	 * Sessions opened with no app name, or from Console, send no access event; every other app
	 * sends a CREATE event with the user's id, hosts and licence types.
	 */
	public String createUserSession(User user, String userHostName, String appName, String appHost) {
		String securityToken = LisaSecurityManager.getUserCache().createUserSession(user);
		if (appName != null && !"Console".equals(appName)) {
			sendAccessEventToDradis(securityToken, appName, appHost, user.getUniqueId(), userHostName, user.getLicenseTypes(), TestRegistry.When.CREATE);
		}
		return securityToken;
	}
	
	public void updateUserSession(User user, String... utilizedLicenseTypes) {
		// The event is tied to the current thread's security token, not to the user argument, and
		// carries only the licence types used.
		sendAccessEventToDradis(LisaSecurityManager.getCurrentSecurityToken(), null, null, null, null, Arrays.asList(utilizedLicenseTypes), TestRegistry.When.UPDATE);
	}

	public User getSessionUser(String securityToken) {
		return LisaSecurityManager.getUserCache().getUser(securityToken);
	}

	public void destroyUserSession(String securityToken) {
		// The session is removed from the cache before the DESTROY event, carrying the end time,
		// is sent.
		LisaSecurityManager.getUserCache().destroyUserSession(securityToken);
		sendAccessEventToDradis(securityToken, null, null, null, null, null, TestRegistry.When.DESTROY);
	}
	
	/**
	 * Builds one URL per comma-separated jar in lisa.acl.auth.module.jars, prefixed by the web app
	 * base URL. Example: a.jar, b.jar gives base+a.jar and base+b.jar. A jar that forms a bad URL
	 * is logged and dropped and the array is shortened to the good ones; no base URL or no jars
	 * gives null.
	 */
	public URL[] getAuthenticationModuleURLs() throws RemoteException {
		String baseUrl = "";
		try {
			 baseUrl = EmbeddedWebServer.getWebAppURL("lisa.webserver.acl.authmodule.baseurl");
		} catch (Exception e1) {
			log.debug("Error creating the base URL for webserver acl directory ",e1);
			return null;
		}
		String authenticationModuleJars = System.getProperty("lisa.acl.auth.module.jars","");
		log.info("Authentication module jar files are=" + authenticationModuleJars);
		StringTokenizer strTkn = new StringTokenizer(authenticationModuleJars, ",");
		if(strTkn.countTokens() <= 0)
			return null;
		URL[] urls = new URL[strTkn.countTokens()];
		int i=0;
		while(strTkn.hasMoreTokens()){
			try{
				urls[i] = new URL(baseUrl + strTkn.nextToken().trim());
				i++;
			}
			catch(MalformedURLException e){
				log.error("Error creating URL for Custom Authentication Jars", e);
			}
		}
		return i == urls.length ? urls : Arrays.copyOf(urls, i);
	}

	public String getAuthenticationModuleClassName()throws RemoteException{
		// The system property wins; without it, the class of the module ACL_HELPER reports is
		// used.
		String authenticationModuleClassName = System.getProperty("lisa.acl.auth.module.impl", 
				ACL_HELPER.getITKOAuthenticationModuleClass().getName());
		log.info("Authentication module class name=" + authenticationModuleClassName);
		return authenticationModuleClassName;
	}
	
	public Properties getAuthenticationConfigProperties()throws RemoteException{
		Properties props = new Properties();
		// Copies every Environment property whose name starts with lisa.acl.
		props.putAll(Environment.propsStartingWith("lisa.acl"));
		return props;
	}

	@Override
	public Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironmentsWithLab() {
		// Keys are url@lab, so the same VSE URL in two labs gives two entries.
		return getAllVirtualServiceEnvironments(true);
	}

	@Override
	public Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironments(String labName)
	{
		// A null or empty lab gives every VSE keyed by URL alone. Otherwise the lab must exist
		// exactly, then every lab key starting with it is merged, as in getCoordinatorServers.
		if(StrUtil.isEmpty(labName)) {
			return getAllVirtualServiceEnvironments(false);
		}

		Map<String, VirtualServiceEnvironment> m = new HashMap<String, VirtualServiceEnvironment>();

		if(labVSEs.containsKey(labName))
		{
			for(String labVSEsKey : labVSEs.keySet()) {
				if(labVSEsKey.startsWith(labName)) {
					for(Map.Entry<ServiceName, VirtualServiceEnvironment> e : labVSEs.get(labVSEsKey).entrySet())
					{
						m.put(e.getKey().getFullURL(), e.getValue());
					}
				}
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("getVirtualServiceEnvironments '" + labName + "' returning " + m);
		}
		return m;
	}

	/**
	 * Flattens every lab's VSEs; without withLab, the same URL in two labs keeps only one entry.
	 */
	private Map<String, VirtualServiceEnvironment> getAllVirtualServiceEnvironments(boolean withLab) {

		Map<String, VirtualServiceEnvironment> m = new HashMap<String, VirtualServiceEnvironment>();

		for (Iterator<String> itVSEKeys = labVSEs.keySet().iterator(); itVSEKeys.hasNext(); )
		{
			String vseKey = itVSEKeys.next();

			Map<ServiceName, VirtualServiceEnvironment> vses = labVSEs.get(vseKey);
			for (Map.Entry<ServiceName, VirtualServiceEnvironment> oneVSE : vses.entrySet())
			{
				if (withLab) {
					// pick the name originally registered and the vse
					m.put(oneVSE.getKey().getFullURL() + "@" + vseKey, oneVSE.getValue());
				} else {
					// pick the name originally registered and the vse. don't append the lab name
					m.put(oneVSE.getKey().getFullURL(), oneVSE.getValue());
				}
			}
		}
		if (log.isDebugEnabled())
		{
			log.debug("getAllVirtualServiceEnvironments returning " + m);
		}
		return m;
	}
	
	/**
	 * Asks every coordinator, simulator and VSE for a thread dump. The flag is tested and set
	 * under the class lock and cleared in finally, so a failure can't leave it set and a second
	 * caller during a dump returns at once.
	 */
	public void dumpAllServerThreads(String tag)
	{
		boolean startDump;
		synchronized (TestRegistryImpl.class)
		{
			startDump = !dumpingThreads;
			if (startDump) dumpingThreads = true;
		}
		if (startDump)
		{
			log.warn("Asking all servers for a thread dump");
			try
			{
				dumpServerThreads(tag, labCoords);
				dumpServerThreads(tag, labSims);
				dumpServerThreads(tag, labVSEs);
			}
			finally
			{
				dumpingThreads = false;
			}
		}

	}

	/**
	 * Adds up the sizes of the inner maps, counting every server in every lab.
	 */
	private int numLisaServers(Map<String, ? extends Map<ServiceName, ? extends LisaServerObject>> labsToServers)
	{
		int count = 0;
		for (Map<?, ?> serversForLab : labsToServers.values())
		{
			count += serversForLab.size();
		}
		return count;
	}

	/**
	 * A server that fails its remote dump call is logged and the loop goes on to the rest.
	 */
	private int dumpServerThreads(String tag, Map<String, ? extends Map<ServiceName, ? extends LisaServerObject>> labsToServers)
	{
		int count = 0;
		for (Map<?, ? extends LisaServerObject> serversForLab : labsToServers.values())
		{
			for (LisaServerObject server : serversForLab.values())
			{
				try
				{
					server.dumpThreads(tag);
				}
				catch (RemoteException e)
				{
					log.warn("", e);
				}
			}
		}
		return count;
	}
	public ServiceName getRegistry() throws RemoteException {
		return this.getServiceName();
	}

	public String dumpThreads(String tag) throws RemoteException {
		// Needs MONITOR_REGISTRY; the tag is put into the message passed to the permission check.
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, getName(), ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.38", new String[] {tag} ))) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_REGISTRY));
		}
	    return super.dumpThreads(tag);
    }

	public String dumpHeap(String tag) throws RemoteException {
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, getName(), ModuleCore.resources.get("autogen.coordinator.TestRegistryImpl.str.39", new String[] {tag} ) )) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_REGISTRY));
		}
	    return super.dumpHeap(tag);
    }

	/**
	 * Needs MONITOR_REGISTRY before the superclass runs garbage collection.
	 */
	public String gc() {
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, getName(), null)) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_REGISTRY));
		}
	    return super.gc();
    }

	public List<IResourceGroup> getAvailableResourceGroups() throws RemoteException {
		return ACL_HELPER.getAvailableResourceGroups();
	}

	public List<IResource> getResourcesForGroups(List<String> resourceGroups, IResource.ResourceTypes type) throws RemoteException {
		return ACL_HELPER.getResourcesForGroups(resourceGroups, type);
	}

	public List<String> getAvailableSeBrowserTypes() throws RemoteException, com.obvelor.lisa.test.LisaException {
        // The Selenium helper is looked up on every call rather than kept in a field.
        SeleniumHelper SELENIUM_HELPER = ModuleUtils.getModuleHelper(SeleniumHelper.class);
        return SELENIUM_HELPER.getAvailableSeBrowserTypes();
	}

	public List<ComponentBeanEx> getLiveWorkstations() throws RemoteException {
        // A new list of the stored beans, not copies, so changes to a returned bean change the
        // registry's record.
        List<ComponentBeanEx> workstations = new ArrayList<ComponentBeanEx>();
        for (LiveWorkstationMonitoredObject lmo : this.liveWorkstations.values()) {
            workstations.add(lmo.getComponentBean());
        }
	    return workstations;
    }	
	
	public List<ComponentBeanEx> getLiveAgents() throws RemoteException {
        List<ComponentBeanEx> agents = new ArrayList<ComponentBeanEx>();
		for (ComponentBeanEx cb : liveAgents.values()) {
			agents.add(cb);
        }
	    return agents;
    }

	/**
	 * Keeps only workstation agents that have a name, keyed by name; a later agent with the same
	 * name replaces the earlier one.
	 */
	public Map<String, IAgentInfo> getWorkstations() throws RemoteException {
		Map<String, IAgentInfo> m = new HashMap<String, IAgentInfo>();
		for (IAgentInfo agent : getAllIAgentInfos()) {
			if (agent.isLW()) {
				if (!StrUtil.isEmpty(agent.getName())) {
					m.put(agent.getName(), agent);
				}
			}
		}
		return m;
	}

	/**
	 * Same as getWorkstations but for plain agents.
	 */
	public Map<String, IAgentInfo> getAgents() throws RemoteException {
		Map<String, IAgentInfo> m = new HashMap<String, IAgentInfo>();
		for (IAgentInfo agent : getAllIAgentInfos()) {
			if (agent.isAgent()) {
				if (!StrUtil.isEmpty(agent.getName())) {
					m.put(agent.getName(), agent);
				}
			}
		}
		return m;
	}
	
	/**
	 * A RegistryBean is sent as it is. Any ComponentBeanEx is wrapped in a fresh registry bean
	 * with current counts and carried in its coordinators list whatever its component type.
	 * Anything else is logged and dropped; a failed send is only logged.
	 */
	public void sendComponentToDradis(Object obj) {
		RegistryBean rb = null;
		if (obj instanceof RegistryBean) {
			rb = (RegistryBean)obj;
		} else if (obj instanceof ComponentBeanEx) {
			com.obvelor.lisa.dradis.client.ComponentBeanEx cb = (com.obvelor.lisa.dradis.client.ComponentBeanEx)obj;
	        rb = new RegistryBean();
	        rb.setRegistryName(this.getKeyName());
	        rb.setComponentType("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());
	        rb.setComponentUrl(this.name.getFullURL());
	        rb.setComponentName(rb.getRegistryName());
	        rb.setHostName(OSUtils.getCanonicalHostName());
	        rb.setPort("" + this.name.getPort());
	        rb.setDisplayName(rb.getRegistryName());
	        rb.setLastStartTime(DradisDateUtils.format(new Date(this.mx.getStartTime())));
	        List<com.obvelor.lisa.dradis.client.ComponentBeanEx> cbeans = new ArrayList<com.obvelor.lisa.dradis.client.ComponentBeanEx>();
	        cbeans.add(cb);
	        rb.setCoordinators(cbeans);
	        getComponentCounts(rb);
		} else {
			log.error("Invalid object sent to sendComponentToDradis().");
			return;
		}
		if (dradisCommContext != null && !dradisCommContext.registryDataToDradis(rb)) {
			log.error("Failed sending component '" + rb.getComponentName() + "', saving to dradis cache.");
		}
    }
	
	/**
	 * Counts servers lab by lab with the per-lab getters, uses the sizes of liveAgents and
	 * liveWorkstations, stamps the status time and returns the same bean it was given.
	 */
	public com.obvelor.lisa.dradis.client.RegistryBean getComponentCounts(com.obvelor.lisa.dradis.client.RegistryBean rb) {
        int coordCnt = 0;
        int simCnt = 0;
        int vseCnt = 0;
        List<String> labList = getLabNames();
        for (String lab : labList) {
            coordCnt += getCoordinatorServers(lab).size();
            simCnt += getSimulators(lab).size();
            vseCnt += getVirtualServiceEnvironments(lab).size();
        }
        rb.setLabsCount("" + labList.size());
        rb.setCoordinatorsCount("" + coordCnt);
        rb.setSimulatorsCount("" + simCnt);
        rb.setVsesCount("" + vseCnt);
        rb.setAgentsCount("" + liveAgents.size());
        rb.setWorkstationsCount("" + liveWorkstations.size());
        rb.setStatusTime(DradisDateUtils.format(new Date()));
		return rb;
	}

	/**
	 * Sends one relationship event per workstation and agent in the relationship maps, then
	 * rebuilds all five maps from current state, so the next send starts from what is registered
	 * now plus anything added in between. A RemoteException skips the rebuild.
	 */
	private void sendRelationshipEventsToDradis(String eventTime) {
		log.debug("sendRelationshipEventsToDradis: Event Time - " + eventTime);
		
		try {
		    List<ComponentEventsBean> cebeans = getComponentRelationshipEvents(eventTime);
		    sendEventsToDradis(cebeans);
		    resetDradisComponentLists();
		} catch (RemoteException e) {
			log.error("RemoteException: " + e.getMessage());
		}
	}

	public long getRegistryUptime() throws RemoteException {
		return getUpTime();
	}

	/**
	 * Sends the caller's events as given, with no rebuild of the relationship maps.
	 */
	public void sendRelationshipEventsToDradis(List<ComponentEventsBean> cebeans) throws RemoteException {
		sendEventsToDradis(cebeans);
	}

	/**
	 * Wraps the events in a registry events bean carrying the same identity, version, security and
	 * counts as the other registry beans; a failed send is only logged.
	 */
	public void sendEventsToDradis(List<ComponentEventsBean> cebeans) throws RemoteException {
		log.debug("sendEventsToDradis:");
		
	    RegistryEventsBean reb = new RegistryEventsBean();
	    reb.setRegistryName(this.getKeyName());
	    reb.setComponentType("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());
	    reb.setComponentUrl(this.name.getFullURL());
	    reb.setComponentName(this.getKeyName());
	    reb.setHostName(OSUtils.getCanonicalHostName());
	    reb.setPort("" + this.name.getPort());
	    reb.setDisplayName(this.getKeyName());
	    reb.setLisaVersion(Environment.getVersionString());
	    reb.setOsName(OSUtils.getOperatingSystemName());
        reb.setJavaVersion(System.getProperty("java.version"));
        if (isSecurityEnabled()) {
        	reb.setIsSecurityEnabled("1");
        }
        reb.setConsoleUrl(getLisaConsoleUrl());
	    reb.setLastStartTime(DradisDateUtils.format(new Date(this.mx.getStartTime())));
	    
	    reb.setComponentEvents(cebeans);
	    getComponentCounts(reb);
		
		if (!dradisCommContext.registryEventsToDradis(reb)) {
			log.error("Failed sending component '" + reb.getComponentName() + "'', saving to dradis cache.");
		}
    }

	/**
	 * CREATE sets the licence types and start time, UPDATE only the licence types, DESTROY only
	 * the end time; the security token is the event id that links all three.
	 */
	public void sendAccessEventToDradis(String securityToken, String compName, String compHostName, String userid, String hostName, List<String> licenseTypes, When when) {
		AccessEventLogBeanEx aelbex = new AccessEventLogBeanEx();
		aelbex.setAccessEventUuid(securityToken);
		aelbex.setComponentName(compName);
		aelbex.setComponentHostName(compHostName);
		aelbex.setUserId(userid);
		aelbex.setHostName(hostName);
		String eventTime = DradisDateUtils.format(new Date());

		if (when == When.CREATE) {
			aelbex.setLicenseTypes(licenseTypes);
			aelbex.setStartTime(eventTime);
		} else {
			if (when == When.UPDATE) {
				aelbex.setLicenseTypes(licenseTypes);
			} else if (when == When.DESTROY) {
				aelbex.setEndTime(eventTime);
			}
		}
		
		sendAccessEventToDradis(aelbex);
	}
	
	/**
	 * Adds the registry name and this JVM's version, OS and Java version to the event before
	 * sending; a failed send is only logged.
	 */
	public void sendAccessEventToDradis(AccessEventLogBeanEx aelbex) {
		log.debug("sendAccessEventToDradis:");
		
		ComponentAccessEventBean caeb = new ComponentAccessEventBean();
		caeb.setRegistryName(this.getKeyName());			
		caeb.setComponentName(aelbex.getComponentName());
		caeb.setHostName(aelbex.getComponentHostName());
	    caeb.setLisaVersion(Environment.getVersionString());
	    caeb.setOsName(OSUtils.getOperatingSystemName());
	    caeb.setJavaVersion(System.getProperty("java.version"));
	    aelbex.setRegistryName(this.getKeyName());
		caeb.setAccessEventLogBeanEx(aelbex);
		
		if (!dradisCommContext.componentAccessEventToDradis(caeb)) {
			log.error("Failed sending component '" + caeb.getComponentName() + "', saving to dradis cache.");
		}
    }
	
	/**
	 * Components to report as relationships in the next send. The put methods and agent events add
	 * to them, and resetDradisComponentLists clears and refills them after each send.
	 */
	private Map<String, ComponentBeanEx> dradisCoordRels = new ConcurrentHashMap<String, ComponentBeanEx>();
	private Map<String, ComponentBeanEx> dradisSimRels = new ConcurrentHashMap<String, ComponentBeanEx>();
	private Map<String, ComponentBeanEx> dradisVseRels = new ConcurrentHashMap<String, ComponentBeanEx>();
	private Map<String, ComponentBeanEx> dradisWorkstationRels = new ConcurrentHashMap<String, ComponentBeanEx>();
	private Map<String, ComponentBeanEx> dradisAgentRels = new ConcurrentHashMap<String, ComponentBeanEx>();
	
	/**
	 * Builds one relationship event per workstation and per agent, each stamped with eventTime and
	 * no lab. The coordinator, simulator and VSE maps are not read here.
	 */
	public List<ComponentEventsBean> getComponentRelationshipEvents(String eventTime)
			throws RemoteException
	{
		List<ComponentEventsBean> cebeans = new ArrayList<ComponentEventsBean>();
		for(ComponentBeanEx cb : dradisWorkstationRels.values()) {
			ComponentEventsBean ceb = new ComponentEventsBean();
			ceb.setRegistryName(this.getKeyName());
			ceb.setComponentType("" + ComponentTypeEnum.WORKSTATION.getDatabaseValue());
			ceb.setComponentUrl(cb.getComponentUrl());
			ceb.setComponentName(cb.getComponentName());
			ceb.setHostName(cb.getHostName());
			ceb.setDisplayName(cb.getDisplayName());
			ceb.setLisaVersion(cb.getLisaVersion());
			ceb.setOsName(cb.getOsName());
            ceb.setJavaVersion(cb.getJavaVersion());
			List<EventLogBeanEx> elbeans = new ArrayList<EventLogBeanEx>();
			EventLogBeanEx elb = new EventLogBeanEx();
			elb.setEventTime(eventTime);
			elb.setEventType("" + EventTypeEnum.RELATIONSHIP.getDatabaseValue());
			elb.setRegistryName(this.getKeyName());
			elb.setLabName(null);
			elb.setComponentName(cb.getComponentName());
			elb.setComponentHost(cb.getHostName());
			elbeans.add(elb);
			ceb.setEvents(elbeans);
			cebeans.add(ceb);
		}
		for(ComponentBeanEx cb : dradisAgentRels.values()) {
			ComponentEventsBean ceb = new ComponentEventsBean();
			ceb.setRegistryName(this.getKeyName());
			ceb.setComponentType("" + ComponentTypeEnum.AGENT.getDatabaseValue());
			ceb.setComponentUrl(cb.getComponentUrl());
			ceb.setComponentName(cb.getComponentName());
			ceb.setHostName(cb.getHostName());
			ceb.setDisplayName(cb.getDisplayName());
			ceb.setLisaVersion(cb.getLisaVersion());
			ceb.setOsName(cb.getOsName());
            ceb.setJavaVersion(cb.getJavaVersion());
			List<EventLogBeanEx> elbeans = new ArrayList<EventLogBeanEx>();
			EventLogBeanEx elb = new EventLogBeanEx();
			elb.setEventTime(eventTime);
			elb.setEventType("" + EventTypeEnum.RELATIONSHIP.getDatabaseValue());
			elb.setRegistryName(this.getKeyName());
			elb.setLabName(null);
			elb.setComponentName(cb.getComponentName());
			elb.setComponentHost(cb.getHostName());
			elbeans.add(elb);
			ceb.setEvents(elbeans);
			cebeans.add(ceb);
		}
		
		return cebeans;
	}
	
	/**
	 * Clears all five maps and refills them from the current labs, workstations and agents. A
	 * server whose remote call fails is left out until the next rebuild.
	 */
	private void resetDradisComponentLists() {
		dradisCoordRels.clear();
		dradisSimRels.clear();
		dradisVseRels.clear();
		dradisWorkstationRels.clear();
		dradisAgentRels.clear();
		
		for (String labName : getLabNames()) {
			Map<String, CoordinatorServer> _coords = getCoordinatorServers(labName);
            for (Map.Entry<String, CoordinatorServer> entry : _coords.entrySet())
			{
				try {
                    com.obvelor.lisa.dradis.client.ComponentBeanEx cb = new com.obvelor.lisa.dradis.client.ComponentBeanEx();
					cb.setRegistryName(this.getKeyName());
                    cb.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());
                    cb.setComponentUrl(entry.getValue().getServiceName().getFullURL());
                    cb.setComponentName(entry.getValue().getServiceName().getName());
                    cb.setDisplayName(entry.getValue().getServiceName().getName());
                    cb.setLabName(labName);
                    try {
                        cb.setHostName(OSUtils.getCanonicalHostName(entry.getValue().getServiceName().getHost()));
                    } catch (java.net.UnknownHostException uhe) {
                    	cb.setHostName(entry.getValue().getServiceName().getHost());
                    }
                    dradisCoordRels.put(cb.getComponentName(), cb);
				} catch (RemoteException e) {
					// nada
				}
			}
            
			Map<String, SimulatorServer> _sims = getSimulators(labName);
            for (Map.Entry<String, SimulatorServer> entry : _sims.entrySet())
			{
				try {
                    com.obvelor.lisa.dradis.client.ComponentBeanEx cb = new com.obvelor.lisa.dradis.client.ComponentBeanEx();
					cb.setRegistryName(this.getKeyName());
                    cb.setComponentType("" + ComponentTypeEnum.SIMULATOR.getDatabaseValue());
                    cb.setComponentUrl(entry.getValue().getServiceName().getFullURL());
                    cb.setComponentName(entry.getValue().getServiceName().getName());
                    cb.setDisplayName(entry.getValue().getServiceName().getName());
                    cb.setLabName(labName);
                    try {
                        cb.setHostName(OSUtils.getCanonicalHostName(entry.getValue().getServiceName().getHost()));
                    } catch (java.net.UnknownHostException uhe) {
                    	cb.setHostName(entry.getValue().getServiceName().getHost());
                    }
                    dradisSimRels.put(cb.getComponentName(), cb);
				} catch (RemoteException e) {
					// nada
				}
			}
            
            Map<String, VirtualServiceEnvironment> _vses = getVirtualServiceEnvironments(labName);
            for (Map.Entry<String, VirtualServiceEnvironment> entry : _vses.entrySet())
            {
				try {
                    com.obvelor.lisa.dradis.client.ComponentBeanEx cb = new com.obvelor.lisa.dradis.client.ComponentBeanEx();
					cb.setRegistryName(this.getKeyName());
                    cb.setComponentType("" + ComponentTypeEnum.VSE.getDatabaseValue());
                    cb.setComponentUrl(entry.getValue().getServiceName().getFullURL());
                    cb.setComponentName(entry.getValue().getServiceName().getName());
                    cb.setDisplayName(entry.getValue().getServiceName().getName());
                    cb.setLabName(labName);
                    try {
                        cb.setHostName(OSUtils.getCanonicalHostName(entry.getValue().getServiceName().getHost()));
                    } catch (java.net.UnknownHostException uhe) {
                    	cb.setHostName(entry.getValue().getServiceName().getHost());
                    }
                    dradisVseRels.put(cb.getComponentName(), cb);
				} catch (RemoteException e) {
					// nada
				}
            }
		}
		for (LiveWorkstationMonitoredObject lmo : liveWorkstations.values()) {
			com.obvelor.lisa.dradis.client.ComponentBeanEx cb = lmo.getComponentBean();
			dradisWorkstationRels.put(cb.getComponentUrl(), cb);
		}
		for (ComponentBeanEx cb : liveAgents.values()) {
			dradisAgentRels.put(cb.getComponentUrl(), cb);
		}
	}

	/**
	 * Wraps the metric beans in a registry metrics bean with identity, security flag, console URL,
	 * start time and counts; it is not sent when there is no dashboard context, and a failed send
	 * is only logged.
	 */
	public void sendMetricsToDradis(List<ComponentMetricsBean> cmbeans) throws RemoteException {
		log.debug("sendMetricsToDradis: ");
		
	    RegistryMetricsBean rmb = new RegistryMetricsBean();
        rmb.setRegistryName(this.getKeyName());
        rmb.setComponentType("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());
        rmb.setComponentUrl(this.name.getFullURL());
        rmb.setComponentName(this.getKeyName());
        rmb.setHostName(OSUtils.getCanonicalHostName());
        rmb.setDisplayName(rmb.getComponentName());
        rmb.setLisaVersion(Environment.getVersionString());
        rmb.setOsName(OSUtils.getOperatingSystemName());
        rmb.setJavaVersion(System.getProperty("java.version"));
        if (isSecurityEnabled()) {
        	rmb.setIsSecurityEnabled("1");
        }
        rmb.setConsoleUrl(getLisaConsoleUrl());
        rmb.setLastStartTime(DradisDateUtils.format(new Date(this.mx.getStartTime())));
        
        rmb.setComponentMetrics(cmbeans);
        getComponentCounts(rmb);
        
		if (dradisCommContext != null && !dradisCommContext.registryMetricsToDradis(rmb)) {
			log.error("Failed sending component '" + rmb.getComponentName() + "', saving to dradis cache.");
		}
    }
	
	/**
	 * Sends the final registry snapshot with an end time, then one registry metrics bean. Every
	 * metric named ...minInLastHour is sent as 0, others with their value. Any RemoteException is
	 * logged, so shutdown goes on.
	 */
	public void sendRegistryShutdownEventsToDradis() {
		try {
			Calendar now = Calendar.getInstance();
			String eventTime = DradisDateUtils.format(now.getTime());
			
			RegistryBean rb = getMetaData();
			rb.setLastEndTime(eventTime);
	        sendComponentToDradis(rb);

			List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
			// The current minute of the hour is passed as the lastx_minutes argument, as the
			// metrics pulse does.
			Map<String, Number> regMetrics = getMetrics(now.get(Calendar.MINUTE));
			log.debug("Found " + regMetrics.size() + " registry metrics.");
			ComponentMetricsBean cmb = new ComponentMetricsBean();
            cmb.setRegistryName(this.getKeyName());
            cmb.setComponentType("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());
            cmb.setComponentUrl(this.name.getFullURL());
            cmb.setComponentName(rb.getComponentName());
            cmb.setHostName(OSUtils.getCanonicalHostName());
            cmb.setPort("" + this.name.getPort());
			cmb.setLabName(null);
	        List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
			for(Map.Entry<String, Number> metric : regMetrics.entrySet()) {
				MetricBeanEx mb = new MetricBeanEx();
	            mb.setRegistryName(this.getKeyName());
		        mb.setLabName(null);
	            mb.setComponentName(cmb.getComponentName());
	            mb.setComponentHost(cmb.getHostName());
	            mb.setComponentPort(cmb.getPort());
				mb.setMetricClass(metric.getKey());
	            mb.setMetricTime(eventTime);
	            if (mb.getMetricClass().endsWith("minInLastHour")) {
	            	mb.setMetricValue("0");
	            } else {
	            	mb.setMetricValue(metric.getValue().toString());
	            }
	            mb.setMetricType("" + getMetricType(metric.getKey()).getDatabaseValue());
	            mbeans.add(mb);
			}
			if (mbeans.size() > 0) cmb.setMetrics(mbeans);
			cmbeans.add(cmb);
	        sendMetricsToDradis(cmbeans);
		} catch (RemoteException re) {
			log.error("Error sending registry shutdown events to dradis: " + re.getMessage(), re);
		}
    }

	public void onAgentOnline(IAgentInfo info) {
		if (info.isAgent()) {
			if (!StrUtil.isEmpty(info.getName())) {
                ComponentBeanEx cb = new ComponentBeanEx();
	            cb.setRegistryName(this.getKeyName());
	            cb.setComponentType("" + ComponentTypeEnum.AGENT.getDatabaseValue());
	            String name = info.getName();
	            if (!name.contains("@")) {
	            	if (info.getMachine() != null && !"".equals(info.getMachine().trim())) {
	                    name = name + "@" + info.getMachine();
	            	} else {
	                    name = name + "@" + info.getIp();
	            	}
	            }
	            cb.setComponentUrl(name);
	            cb.setComponentName(name);
                cb.setHostName(info.getMachine());
	            cb.setDisplayName(name);
	            cb.setLisaVersion(info.getVersion());
	            cb.setOsName(info.getOS());
	            cb.setJavaVersion(info.getJVMVersion());
	            cb.setLastStartTime(DradisDateUtils.format(new Date()));
	            if (!liveAgents.containsKey(name)) {
	            	liveAgents.put(cb.getComponentUrl(), cb);
	            	dradisAgentRels.put(cb.getComponentUrl(), cb);
	            }
		        this.sendComponentToDradis(cb);
			}
		}
    }

	/**
	 * Builds the agent name the same way as onAgentOnline, so the remove hits the same key, and
	 * sends the agent with an end time.
	 */
	public void onAgentOffline(IAgentInfo info) {
		if (info.isAgent()) {
			if (!StrUtil.isEmpty(info.getName())) {
                ComponentBeanEx cb = new ComponentBeanEx();
	            cb.setRegistryName(this.getKeyName());
	            cb.setComponentType("" + ComponentTypeEnum.AGENT.getDatabaseValue());
	            String name = info.getName();
	            if (!name.contains("@")) {
	            	if (info.getMachine() != null && !"".equals(info.getMachine().trim())) {
	            		name = name + "@" + info.getMachine();
	            	} else {
	            		name = name + "@" + info.getIp();
	            	}
	            }
	            cb.setComponentUrl(name);
	            cb.setComponentName(name);
                cb.setHostName(info.getMachine());
	            cb.setDisplayName(name);
	            cb.setLisaVersion(info.getVersion());
	            cb.setOsName(info.getOS());
	            cb.setJavaVersion(info.getJVMVersion());
	            cb.setLastEndTime(DradisDateUtils.format(new Date()));
	            liveAgents.remove(name);
		        this.sendComponentToDradis(cb);
			}
		}
	    
    }

	public void onAgentStatusChanged(IAgentInfo info, long oldFlags, long newFlags) {
	}
	
	/**
	 * After registering the listener, replays every agent already live as an online event, so
	 * agents that connected before startup are in liveAgents too.
	 */
	private static void addAgentStatusListener(IAgentEventListener listener) {
        AgentTopology.addAgentStatusListener(listener);
        Set liveAgents = AgentTopology.getLiveAgents();
        Iterator i = liveAgents.iterator();
        while (i.hasNext()) {
            IAgentInfo info = (IAgentInfo) i.next();
            listener.onAgentOnline(info);
        }
	}

    public SerializableJSONObject getServerStatus() throws RemoteException
	{
		Map<String, Object> info = new HashMap<String, Object>();

		// return a count of the active Users
		info.put("UserConnectionCount", Long.valueOf(LisaSecurityManager.getUserCache().size()));
		
        SerializableJSONObject resp = getServerStatus("Registry", info);

		return resp;
	}

    /**
     * Lists the status of this registry and of every coordinator, simulator and VSE the current
     * user may see. A server the user may not monitor gets a PermissionNotAllowed entry; one
     * outside the user's granted resources gets ResourceNotAuthorized. A server whose status call
     * fails gets basic info instead.
     */
    public SerializableJSONArray getAllServerStatuses() throws RemoteException {
        SerializableJSONArray resp = new SerializableJSONArray();
        
        // add self
        List<LisaServerObject> objects = new ArrayList<LisaServerObject>();
    	// if we have permission, add ourself to the list
    	if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, getServiceName().getName(), null)) {
    		objects.add(this);
    	} else {
    		resp.getJSONArray().put(getNameObject(getServiceName().getName(), "Registry", true));
    	}
    	
    	// add coords
    	objects.addAll(getCoordForStatus(resp));
        
        // add simulators
    	objects.addAll(getSimForStatus(resp));
        
        // add vses
    	objects.addAll(getVseForStatus(resp));

        // add each registered lisa server
        for (LisaServerObject entry : objects) {
            try {
                SerializableJSONObject joC = entry.getServerStatus();
                resp.getJSONArray().put(joC.getJSONObject());
            } catch (RemoteException e) {
            	addBaseServerInfo(resp, entry, e);
            }
        }
        
		log.debug("getAllServerStatuses() returns " + resp.getJSONArray().toString(4));
		
        return resp;
    }
    
    /**
     * The granted coordinator resources are read once for the whole list; a failure reading them
     * becomes a RemoteException and ends the status call.
     */
    private Collection<LisaServerObject> getCoordForStatus(SerializableJSONArray resp) throws RemoteException {
		// filter the coords to only those for which we have access
		List<com.obvelor.lisa.acl.standards.shared.IResource> resources = null;
		try {
			resources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR, null);
		} catch(Exception e) {
			if (e instanceof RemoteException) {
				throw (RemoteException)e;
			}
			throw new RemoteException("Couldn't get available coordinator resources", e);
		}
        Collection<LisaServerObject> objects = new Vector<LisaServerObject>();
        for (CoordinatorServer o : getCoordinatorServers(null).values()) {
        	if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_COORDINATOR, o.getServiceName().getName(), null)) {
        		if (LisaSecurityManager.isResourceAuthorized(o.getServiceName().getName(), o.getLabName(), resources)) {
        			objects.add(o);
        		} else {
        			resp.getJSONArray().put(getNameObject(o.getServiceName().getName(), "Coordinator", false));
        		}
        	} else {
        		resp.getJSONArray().put(getNameObject(o.getServiceName().getName(), "Coordinator", true));
        	}
        }
        return objects;
    }
    
    /**
     * Same checks as getCoordForStatus, with simulator activity and resource type.
     */
    private Collection<LisaServerObject> getSimForStatus(SerializableJSONArray resp) throws RemoteException {
		// filter the simulators to only those for which we have access
		List<com.obvelor.lisa.acl.standards.shared.IResource> resources = null;
		try {
			resources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR, null);
		} catch(Exception e) {
			if (e instanceof RemoteException) {
				throw (RemoteException)e;
			}
			throw new RemoteException("Couldn't get available simulator resources", e);
		}
        Collection<LisaServerObject> objects = new Vector<LisaServerObject>();
        for (SimulatorServer o : getSimulators(null).values()) {
        	if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR, o.getServiceName().getName(), null)) {
        		if (LisaSecurityManager.isResourceAuthorized(o.getServiceName().getName(), o.getLabName(), resources)) {
        			objects.add(o);
        		} else {
        			resp.getJSONArray().put(getNameObject(o.getServiceName().getName(), "Simulator", false));
        		}
        	} else {
        		resp.getJSONArray().put(getNameObject(o.getServiceName().getName(), "Simulator", true));
        	}
        }
        return objects;
    }
    
    /**
     * Same checks as getCoordForStatus, with VSE server activity and resource type.
     */
    private Collection<LisaServerObject> getVseForStatus(SerializableJSONArray resp) throws RemoteException {
		// filter the vses to only those for which we have access
		List<com.obvelor.lisa.acl.standards.shared.IResource> resources = null;
		try {
			resources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_VSE, null);
		} catch(Exception e) {
			if (e instanceof RemoteException) {
				throw (RemoteException)e;
			}
			throw new RemoteException("Couldn't get available VSE resources", e);
		}
        Collection<LisaServerObject> objects = new Vector<LisaServerObject>();
        for (VirtualServiceEnvironment o : getVirtualServiceEnvironments(null).values()) {
        	if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_VSE_SERVER, o.getServiceName().getName(), null)) {
        		if (LisaSecurityManager.isResourceAuthorized(o.getServiceName().getName(), o.getLabName(), resources)) {
        			objects.add(o);
        		} else {
        			resp.getJSONArray().put(getNameObject(o.getServiceName().getName(), "VSE", false));
        		}
        	} else {
        		resp.getJSONArray().put(getNameObject(o.getServiceName().getName(), "VSE", true));
        	}
        }
        return objects;
    }
    
    /**
     * Exactly one of the two flags is written: PermissionNotAllowed when the activity check
     * failed, ResourceNotAuthorized when the resource check failed.
     */
    private JSONObject getNameObject(String name, String type, boolean isPermDenied) {
    	JSONObject jsonObject = new JSONObject();
        jsonObject.put("Name", name);
        jsonObject.put("Type", type);
        jsonObject.put(isPermDenied ? "PermissionNotAllowed" : "ResourceNotAuthorized", true);
        return jsonObject;
    }
    
    /**
     * Without the status call (NoSuchMethodException) the entry also carries version, OS and Java
     * version from calls the server does answer; after any other error only type, name, host and
     * port are written. The type falls back to VSE for anything that isn't a registry, coordinator
     * or simulator.
     */
    private void addBaseServerInfo(SerializableJSONArray resp, LisaServerObject obj, RemoteException e) throws RemoteException {
        ServiceName sn = obj.getServiceName();
        boolean getVer;
        if (e.getCause() instanceof NoSuchMethodException) {
            log.warn("We can only get basic server info for " + sn.getFullURL() + " due to it lacks the required method (is its version older than 9.5?)");
            getVer = true;
        } else {
            log.error("We can only get basic server info for " + sn.getFullURL() + " due to error : " + e.getMessage());
            getVer = false;
        }

        String type;
        if (obj instanceof TestRegistry) {
            type = "Registry";
        } else if (obj instanceof CoordinatorServer) {
            type = "Coordinator";
        } else if (obj instanceof SimulatorServer) {
        	type = "Simulator";
        } else {
        	type = "VSE";
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Type", type);
        jsonObject.put("Name", sn.getName());
        jsonObject.put("Host", sn.getHost());
        jsonObject.put("Port", Integer.valueOf(sn.getPort()));
        if(getVer) {
            jsonObject.put("ProductVersion", obj.getLisaVersion());
            jsonObject.put("OsName", obj.getOsName());
            jsonObject.put("JavaVersion", obj.getJavaVersion());
        }
        resp.getJSONArray().put(jsonObject);
    }

}
