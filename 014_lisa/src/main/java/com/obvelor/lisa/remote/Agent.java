/*
 * Implements the process-wide agent singleton that a remote controller drives. start settles
 * broker settings, applies rules to the hot swapper, opens the JMS connection and sets up
 * transaction and VSE dispatch; the other public methods answer queries or run commands against
 * the host JVM. Many JVM facilities have up to three paths, chosen on each call: native methods in
 * native mode, an IAgent2 wrapper set through setAgent2 in pure java mode, and
 * java.lang.management beans when VersionUtils reports a minor version of 5 or more. Class and
 * loader lookups consult ColdSwapper's caches first and fall back to scanning the loaders from
 * getClassLoaders. Shared static state includes weak maps filled by the native side, a transient
 * object cache keyed by class name and hash code, and a cache of generated source text, while
 * exec, getThreadInfos and the source-text method suspend transaction dispatching and restore the
 * earlier flag afterwards.
 */
package com.obvelor.lisa.remote;

import bsh.Interpreter;
import bsh.classpath.ClassManagerImpl;

import com.obvelor.lisa.remote.application.IJ2EEAgent;
import com.obvelor.lisa.remote.application.J2EEAgent;
import com.obvelor.lisa.remote.instrument.ColdSwapper;
import com.obvelor.lisa.remote.instrument.HotSwapper;
import com.obvelor.lisa.remote.instrument.IHeapTraversal;
import com.obvelor.lisa.remote.instrument.IHotSwapper;
import com.obvelor.lisa.remote.instrument.InstanceTracker;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.instrument.RulesParser;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSInvocationHandler;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.profiler.CPUProfiler;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.stats.AgentStats;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.analyzers.TransactionAnalyzer;
import com.obvelor.lisa.remote.transactions.dispatchers.ExceptionDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher;
import com.obvelor.lisa.remote.transactions.extensions.WebExtensions;
import com.obvelor.lisa.remote.transactions.interceptors.DebugInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ExceptionInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ServletInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ThreadInterceptor;
import com.obvelor.lisa.remote.utils.Bouncer;
import com.obvelor.lisa.remote.utils.ClassInfo;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.JMXUtils;
import com.obvelor.lisa.remote.utils.JNDIUtils;
import com.obvelor.lisa.remote.utils.LivePatcher;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MegaLocation;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.ProcessUtils;
import com.obvelor.lisa.remote.utils.ReferenceMap;
import com.obvelor.lisa.remote.utils.RemoteFile;
import com.obvelor.lisa.remote.utils.SignatureUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadInfo;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.VersionUtils;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.remote.utils.ZipUtils;
import com.obvelor.lisa.remote.vse.VSEDispatcher;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.jit.VSEJitter;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.MBeanServer;

import net.sf.jode.bytecode.ClassPath;
import net.sf.jode.decompiler.Decompiler;


/**
 * Java Agent controller for LISA.
 */
public final class Agent implements IAgent {

	/**
	 * Agent Version
	 */
	public static String AGENT_VERSION = "5.1.6.1";

	/**
	 * Global enable/disable switch for the agent.
	 */
	public static boolean DEACTIVATED = false;

	/**
	 * Created lazily by getDebugger under the instance lock; null until first requested.
	 */
	private Debugger m_debugger;

	/**
	 * Platform line separator, used to end the first line of the allocation stack text built in
	 * getObjectGraph.
	 */
	private static final String CR = System.getProperty("line.separator");
	
	// -- Shutdown hook --
	
	static {
		// Registered as a JVM shutdown hook so stop runs as the process exits; getInstance is only
		// called when the hook runs, after s_agent below has been assigned, so the textual order
		// of this block and that field does not matter.
		Thread cleanup = new Thread() {
			@Override
            public void run() {
				Agent.getInstance().stop();
			}
		};
		cleanup.setName("Agent Cleanup Thread");
		cleanup.setPriority(Thread.MAX_PRIORITY);
		Runtime.getRuntime().addShutdownHook(cleanup);
	}

	// -- Private Static Members --
	
	private static final Agent s_agent = new Agent();
	/**
	 * Threads reported by the native side through _setThreads; a WeakHashMap, so an entry
	 * disappears once its thread is collected, and the empty-string values are placeholders
	 * because only the key set is read.
	 */
	private static final Map s_threads = new WeakHashMap();
	/**
	 * Class loaders reported through _setClassLoaders, held weakly in the same way; when
	 * non-empty, getClassLoaders returns these instead of asking the native side, and
	 * getInstances(Class) refuses to walk the heap.
	 */
	private static final Map s_classLoaders = new WeakHashMap();
	/**
	 * Maps a runtime class name to a ReferenceMap from hash code to instance; filled by
	 * getInstancesView and read by getTransientInstance, getObjectGraph and getRootPath(String,
	 * int).
	 */
	private static final Map s_transientObjectCache = new HashMap();
	/**
	 * Source text per class name produced by the source-generation method below, including the
	 * error text of a failed attempt, so a later request for the same name returns the stored
	 * result without retrying.
	 */
	private static final Map s_decompileCache = new HashMap();
	
	// -- Private Members --
	
	private String m_connectionString;
	/**
	 * Name given to start after any {{x}} marker has been replaced; may be null.
	 */
	private String m_name;
	/**
	 * Token passed to start, returned unchanged by getClearToken.
	 */
	private String m_clearToken;
	private boolean m_upgradable;
	/**
	 * Identifier from start: name.hashCode() for a non-empty name, otherwise a random UUID hash
	 * reduced modulo 1000000, which keeps its sign and so lies between -999999 and 999999.
	 */
	private int m_id;
	/**
	 * Set only after every step of start succeeded; a failure inside start leaves it false while
	 * m_running stays true, so later start calls skip initialisation and keep returning false.
	 */
	private boolean m_initialized = false;
	/**
	 * Guards start against initialising twice; cleared by stop.
	 */
	private boolean m_running = false;
	/**
	 * Resolved lazily by getAgentDir or set directly by setAgentDir.
	 */
	private String m_agentDir;
	private long m_startTime;
	/**
	 * Non-null means pure java mode for the many methods that test isPureJava; set only through
	 * setAgent2.
	 */
	private IAgent2 m_agent2;
	/**
	 * Read once in start from system property lisa.agent.ex; false unless that property is "true".
	 */
	private boolean m_ex;
	/**
	 * Read once in start from lisa.agent.heap; when false, getInstances(Class) returns an empty
	 * set instead of walking the heap.
	 */
	private boolean m_heap;
	private boolean m_service;

	// -- Bundle class loader lookup (resolved once) --

	private static Class s_bcl = null;
	/**
	 * Set once findClass for the bundle loader class has run in getClasspath, so an absent class
	 * (s_bcl left null) is remembered too and the lookup is not repeated.
	 */
	private static boolean s_bclInited = false;

	// -- Constructor --
	
	private Agent() {
	}

	// -- Native methods  --

	
	private synchronized native Thread[] _getThreads();
	/**
	 * Native counterparts of the JVM queries below, used in native mode or on VMs whose minor
	 * version is below 5; the synchronized ones serialise their calls on the singleton.
	 */
	private synchronized native ClassLoader[] _getClassLoaders();
	private synchronized native Class[] _getClasses();
	private synchronized native Object[] _getObjects(Class clazz);
	/**
	 * Its raw result is post-processed by getRootPath(Object), which merges a trailing thread and
	 * method name.
	 */
	private synchronized native Object[] _getRootPath(Object o);
	private synchronized native void _gc();
	private native long _getCurrentThreadCpuTime();
	private native long _getThreadCpuTime(Thread thread);
	private native long _getProcessCpuTime();
	private synchronized native String _getState(Thread thread);
	private synchronized native Object[] _getOwnedMonitors(Thread thread);
	private synchronized native Object _getCurrentContendedMonitor(Thread thread);
	private native String[] _getStackTrace(Thread thread);
	/**
	 * Used by hotSwap in native mode; the bytes are recorded in ColdSwapper afterwards by the
	 * caller.
	 */
	private synchronized native void _hotSwap(final Class clazz, byte [] bytecode);
	/**
	 * Fills the given view's frames before getSuperStack sets the exception details on it.
	 */
	private synchronized native void _fillSuperStack(final StackView view);

	/**
	 * Receives a thread list from the native side; each thread becomes a key of s_threads,
	 * duplicates collapse and existing entries stay, so repeated calls only add.
	 */
	protected void _setThreads(Thread[] threads) {
		for (int i = 0; i < threads.length;) {
			s_threads.put(threads[i++], "");
		}
	}

	/**
	 * Same as _setThreads but for s_classLoaders; once any loader is added, the agent counts as
	 * dynamic mode.
	 */
	protected void _setClassLoaders(ClassLoader[] cls) {
		for (int i = 0; i < cls.length;) {
			s_classLoaders.put(cls[i++], "");
		}
	}
	
	/**
	 * Logs a message from the native side at info level with a "[NATIVE]" prefix.
	 */
	protected void _trace(String msg) {
		Log.getLogger().info("[NATIVE] " + msg);
	}

	// -- Public API --
	
	/**
	 * Returns the singleton instance.
	 * 
	 * @return the singleton instance.
	 */
	public static Agent getInstance() {
		return s_agent;
	}

	/**
	 * @return true if the native side has registered threads or class loaders.
	 */
	public boolean isDynamicMode() {
		return !s_classLoaders.isEmpty() || !s_threads.isEmpty();
	}

	/**
	 * Switches the agent to pure java mode, backed by the given agent.
	 * 
	 * @param agent2 the pure java agent, ignored if null
	 */
	public void setAgent2(Object agent2) {
		if (agent2 != null) {
			// Wraps the raw object in WAgent2; a null argument leaves any earlier wrapper in
			// place, so pure java mode cannot be switched off here.
			m_agent2 = new WAgent2(agent2);
		}
	}

	/**
	 * 
	 * @return true if the agent was loaded as WAgent2
	 */
	public boolean isPureJava() {
		return m_agent2 != null;
	}

	/**
	 * 
	 * @return true if the agent is started as a service
	 */
	public boolean isService() {
		return m_service;
	}

	/**
	 * 
	 * @param service true if the agent is started as a service
	 */
	public void setService(boolean service) {
		m_service = service;
	}

	public boolean exceptionsEnabled() {
		return m_ex;
	}

	public boolean heapWalkEnabled() {
		return m_heap;
	}

	/**
	 * Starts the agent. Initiates communications with the broker, initializes
	 * rules and transaction dispatching.
	 * 
	 * @return true if agent initialized successfully, false otherwise.
	 */
	public boolean start(String name, String token, String connectionString) {
		// Setup runs under the instance lock, so concurrent start calls run one after another and
		// only the first performs initialisation; the pause prompt further down sits outside the
		// lock.
		synchronized (this) {
			if (!m_running) {
				// When VersionUtils.isIbm() reports true, the two JSSE socket factory properties
				// are filled only if unset, leaving any value the host already chose.
				if (VersionUtils.isIbm()) {
					if (Security.getProperty("ssl.SocketFactory.provider") == null) {
						Security.setProperty("ssl.SocketFactory.provider", "com.ibm.jsse2.SSLSocketFactoryImpl");
					}
					if (Security.getProperty("ssl.ServerSocketFactory.provider") == null) {
						Security.setProperty("ssl.ServerSocketFactory.provider", "com.ibm.jsse2.SSLServerSocketFactoryImpl");
					}
				}
				
				try {
					// Forces java.io.FileWriter to load at this point; any failure is printed and
					// ignored.
					Class.forName("java.io.FileWriter");
				}
				catch (Throwable e) {
					e.printStackTrace();
				}

				// Points the commons-logging factory property at FakeLogFactoryImpl before the
				// components below start logging through it.
				System.setProperty("com.obvelor.commons.logging.LogFactory", "com.obvelor.lisa.remote.utils.FakeLogFactoryImpl");
				
				if (name != null) {
					// Example: name "app-{{X}}" lower-cases to find the marker at index 4, so the
					// name becomes "app-" followed by the hash code of the system properties text;
					// anything after the marker is dropped and the case of the prefix is kept.
					int index = name.toLowerCase().indexOf("{{x}}");
					if (index != -1) {
						name = name.substring(0, index) + System.getProperties().toString().hashCode();
					}
				}
				
				m_running = true;
				m_name = name;
				// Example: name "orders" gives "orders".hashCode(); a null or empty name falls
				// back to the UUID hash modulo 1000000.
				m_id = name != null && !"".equals(name) ? name.hashCode() : UUID.newUUID().hashCode() % 1000000;
				m_connectionString = connectionString;
				m_clearToken = token;
				m_startTime = System.currentTimeMillis();
				m_ex = Boolean.valueOf(System.getProperty("lisa.agent.ex", "false")).booleanValue();
				m_heap = Boolean.valueOf(System.getProperty("lisa.agent.heap", "false")).booleanValue();
				
				try {
					String nativeVersion = System.getProperty("lisa.agent.version", "0.0.0.0");
					int av = VersionUtils.toInt(AGENT_VERSION);
					int nv = VersionUtils.toInt(nativeVersion);

					// The process exits with status 1 when the native version converts to a larger
					// number than AGENT_VERSION; an equal or older native side is accepted.
					if (av < nv) {
						Log.getLogger().error("!!!!! Agent Version mismatch: Native [v" + nativeVersion + "] Java [v" + AGENT_VERSION + "] !!!!!");
						System.exit(1);
					}
					
					Log.getLogger().info("Starting Agent (" + AGENT_VERSION + ")...");
					// Broker URL precedence: the argument when non-empty, otherwise rule
					// AGENT_BROKER_URL; if both are empty, JMSConnectionConstants keeps its own
					// default, which the log line below reports.
					if (m_connectionString != null && m_connectionString.length() > 0) {
						JMSConnectionConstants.setBrokerConnection(m_connectionString);
					}
					else {
						m_connectionString = Rules.getString("AGENT_BROKER_URL", null);
						if (m_connectionString != null && m_connectionString.length() > 0) {
							JMSConnectionConstants.setBrokerConnection(m_connectionString);
						}
					}
										
					// Rules are applied to the hot swapper before the broker connection is opened;
					// the cast relies on getHotSwapper returning the concrete HotSwapper.
					HotSwapper hs = (HotSwapper)getHotSwapper();
					hs.trackDescriptors();
					hs.processRules();
					hs.processLEKRules();
					
					if (m_connectionString != null && m_connectionString.length() > 0) {
						Log.getLogger().info("Broker Connection: " + m_connectionString);
					}
					else {
						Log.getLogger().info("Broker Connection: [empty] - defaulting to " + JMSConnectionConstants.getBrokerConnection());						
					}
					// Marks this JVM as the agent process and then opens the JMS connection, after
					// the broker URL has been settled above.
					JMSConnectionConstants.setAgentProcess();					
					JMSAgentClient.initConnection();
					
					// Transaction dispatch wraps its work in privileged blocks only in pure java
					// mode.
					TransactionDispatcher.setDoPrivileged(isPureJava());
					TransactionDispatcher.initExtensions();
					
					VSEDispatcher.initExtensions();
					// Each protocol configured in the rules is virtualized with its property map,
					// after VSEDispatcher's extensions are set up.
					Iterator i = Rules.getVirtualizedProtocols().entrySet().iterator();
					while (i.hasNext()) {
						Entry e = (Entry)i.next();
						VSEDispatcher.virtualizeProtocol((String)e.getKey(), (Map)e.getValue());
					}
								
					ColdSwapper.getInstance().setLookForMain(true);
					
					ThreadUtils.findMainClass();
					if (!isPureJava()) {
						// In native mode AgentStats is instantiated here; in pure java mode its
						// first instantiation happens later, for example through
						// setAgentProperties.
						AgentStats.getInstance();
					}
					
					// Preload classes that are needed later on
					
					try {
						Class.forName("java.io.FileWriter");
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
					
					try {
						// Loads the socket classes now, while start is still running.
						Class.forName("java.net.Socket");
						Class.forName("java.net.ServerSocket");
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
					
					try {
						// Loaded, not initialised: its initialiser loads HttpURLConnection, which would then
						// be loaded inside this start and miss its cold intercepts.
						Class.forName("sun.net.www.http.HttpClient", false, null);
						Class.forName("net.sf.jode.decompiler.Decompiler");
					}
					catch (Throwable e) {
						e.printStackTrace();
					}

					Log.getLogger().info("*** Started LISA Agent");
					Log.getLogger().info("*** Version    : " + AGENT_VERSION + " (" + nativeVersion + ")");
					Log.getLogger().info("*** Name       : " + m_name + " (" + m_id + ")");
					Log.getLogger().info("*** OS         : " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
					Log.getLogger().info("*** VM Version : " + System.getProperty("java.version") + " (" + getVMVersion() + ")");
					Log.getLogger().info("*** VM Name    : " + getVMName() + " (" + System.getProperty("java.vm.name") + ")");
					Log.getLogger().info("*** User Dir   : " + System.getProperty("user.dir"));
					Log.getLogger().info("*** Agent Dir  : " + getAgentDir());
					// The PID line is logged only above minor version 4, because getVMPid parses
					// the RuntimeMXBean name.
					if (VersionUtils.getMinorVersion() > 4) {
						Log.getLogger().info("*** PID        : " + getVMPid());
					}

					if (Log.getLogger().isDebugEnabled()) {
						Rules.logMe();
					}

					// Turns on thread contention monitoring when it is supported and off, so the
					// blocked and waited times collected in getThreadInfos carry measurements
					// instead of -1.
					if (VersionUtils.getMinorVersion() > 4) {
						ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
						if (tmx.isThreadContentionMonitoringSupported() && !tmx.isThreadContentionMonitoringEnabled()) {
							tmx.setThreadContentionMonitoringEnabled(true);
						}
					}

					try {
						// Constructing one SimpleDateFormat here loads its classes during start; a
						// failure is printed and ignored.
						new SimpleDateFormat();
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
					
					m_initialized = true;
				}
				catch (URISyntaxException e) {
					System.err.println(connectionString + " is not a valid broker url. Exiting...");
					System.exit(1);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		
		// Read on every call, even when the agent was already running; blocks the calling thread
		// until a byte or end of stream arrives on standard input.
		if (Rules.getBoolean("PAUSE_ON_STARTUP", false)) {
			Log.getLogger().info("### PROGRAM EXECUTION PAUSED. PRESS ANY KEY TO CONTINUE... ###");
			try {
				if (System.in.read() > 0) {}
			}
			catch (java.io.IOException e) {
				// ignore
			}
		}
		
		return m_initialized;
	}

	/**
	 * Stops the agent. Called by the shutdown hook.
	 * 
	 * @return true unless agent was already stopped.
	 */
	public synchronized boolean stop() {
		// Only clears m_running and logs; m_initialized keeps its value, so isInitialized stays
		// true after stop, and a second call returns false.
		if (m_running) {
			Log.getLogger().info("Stopping Agent");
			m_running = false;
			Log.getLogger().info("Stopped Agent");
			return true;
		}
		return false;
	}

	public boolean isInitialized() {
		return m_initialized;
	}

	public boolean isRunning() {
		return m_running;
	}

	public int getGuid() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public String getVMName() {
		// Above minor version 4 the RuntimeMXBean name is returned, which on common JVMs has the
		// form "1234@host"; older VMs report java.vm.name.
		if (VersionUtils.getMinorVersion() > 4) {
			return ManagementFactory.getRuntimeMXBean().getName();
		}
		else {
			return System.getProperty("java.vm.name", "");
		}
	}

	public String getVMVersion() {
		if (VersionUtils.getMinorVersion() > 4) {
			return ManagementFactory.getRuntimeMXBean().getVmVersion();
		}
		else {
			return System.getProperty("java.vm.version", "");
		}
	}

	public int getVMPid() {
		String name = getVMName();
		// Example: "1234@host" yields 1234; a name without '@', or with a non-numeric prefix such
		// as "abc@host", yields -1.
		if (name.indexOf('@') != -1) {
			name = name.substring(0, name.indexOf('@'));
			try {
				return Integer.parseInt(name);
			}
			catch (NumberFormatException nfe) {
				/* ignore */
			}
		}
		return -1;
	}

	public long getStartTime() {
		return m_startTime;
	}

	public String getCommandLine() {
		return ThreadUtils.getCommandLine(false);
	}

	public IJ2EEAgent getJ2EEAgent() {
		return J2EEAgent.getInstance();
	}

	public Debugger getDebugger() {
		synchronized (this) {
			// Check and creation share the lock, so concurrent callers receive the same Debugger.
			if (m_debugger == null) {
				m_debugger = new Debugger();
			}
			return m_debugger;
		}
	}

	public ColdSwapper getColdSwapper() {
		return ColdSwapper.getInstance();
	}

	public IHotSwapper getHotSwapper() {
		return HotSwapper.getInstance();
	}
	
	public Map getAgentProperties() {
		return Rules.getAgentProperties();
	}

	/**
	 * Each entry is first stored through Rules.setAgentProperty and then, for recognised keys,
	 * pushed into the component that uses it; unknown keys are only stored. Keys and values must
	 * be Strings, or the casts throw ClassCastException.
	 */
	public void setAgentProperties(Map props) {
		Iterator i = props.entrySet().iterator();
		while (i.hasNext()) {
			Entry e = (Entry)i.next();
			String key = (String)e.getKey();
			String val = (String)e.getValue();
			
			Rules.setAgentProperty(key, val);
			
			if ("HANDLES_MAX".equals(key)) {
				// Numeric values go through Double.parseDouble and a cast, so "1e3" becomes 1000
				// and "2.9" becomes 2; a non-numeric value throws NumberFormatException out of the
				// loop, leaving the remaining entries unapplied although this key is already
				// stored.
				InstanceTracker.setMaxHandles((int)Double.parseDouble(val));
			}
			else if ("HANDLES_PREF".equals(key)) {
				InstanceTracker.setPrefHandles((int)Double.parseDouble(val));
			}
			else if ("ENABLE_CAPTURE".equals(key)) {
				// Boolean.valueOf yields true only for "true" in any letter case; any other text,
				// and null, yields false.
				ServletInterceptor.enableCapture(Boolean.valueOf(val));
			}
			else if ("ENABLE_CAPTURE_SCREENSHOT".equals(key)) {
				WebExtensions.enableCaptureScreenshot(Boolean.valueOf(val));
			}
			else if ("ENABLE_SUPER_CAPTURE".equals(key)) {
				WebExtensions.enableSuperCapture(Boolean.valueOf(val));
			}
			else if ("ENABLE_FLEX_CAPTURE".equals(key)) {
				WebExtensions.enableFlexCapture(Boolean.valueOf(val));
			}
			else if ("DISCOVER_EXIT_POINTS".equals(key)) {
				SocketDispatcher.enableDiscovery(Boolean.valueOf(val));
			}
			else if ("DEADLOCK_MONITOR_ENABLED".equals(key)) {
				AgentStats.getInstance().enableDeadlockMonitor(Boolean.valueOf(val));
			}
			else if ("JMS_XML_SERIALIZATION".equals(key)) {
				JMSAgentClient.setUseXMLSerialization(Boolean.valueOf(val));
			}
			else if ("JMS_INVOKE_TIMEOUT".equals(key)) {
				JMSMethodInvocation.setDefaultTimeout((long)Double.parseDouble(val));
			}
			else if ("JMS_POLL_INT".equals(key)) {
				JMSAgentClient.setJMSPollInterval((long)Double.parseDouble(val));
			}
			else if ("TRANSACTION_AUTO_START_MAX_DELAY".equals(key)) {
				AgentStats.getInstance().setAutoStartMaxDelay((int)Double.parseDouble(val));
			}
			else if ("TRANSACTION_AUTO_START".equals(key)) {
				AgentStats.getInstance().setAutoStart(Boolean.valueOf(val));
			}
			else if ("TRANSACTION_WEIGHT".equals(key)) {
				TransactionDispatcher.setWeight((int)Double.parseDouble(val));
			}
			else if ("TRANSACTION_MIN_DEPTH".equals(key)) {
				TransactionDispatcher.setMinDepth((int)Double.parseDouble(val));
			}
			else if ("TRANSACTION_AUTO_EXIT_POINTS".equals(key)) {
				TransactionAnalyzer.interceptExitPoints(Boolean.valueOf(val));
			}
			else if ("TRANSACTION_COMPRESSION_THRESHOLD".equals(key)) {
				ZipUtils.setCompressionThreashold((int)Double.parseDouble(val));
			}
			else if ("TRANSACTION_MAX_GRAPH_SIZE".equals(key)) {
				XStreamFactory.setMaxTransactionSize((int)Double.parseDouble(val));
			}
			else if ("TRANSACTION_MERGE_THREAD_SPAWNS".equals(key)) {
				ThreadInterceptor.setMergeThreadSpawns(Boolean.valueOf(val));
			}
			else if ("TRANSACTION_MERGE_SWING_SPAWNS".equals(key)) {
				ThreadInterceptor.setMergeSwingSpawns(Boolean.valueOf(val));
			}
			else if ("VIRTUALIZE_SHALLOW_RECORDING".equals(key)) {
				VSEDispatcher.setShallowRecording(Boolean.valueOf(val));
			}
			else if ("VIRTUALIZE_MAX_GRAPH_SIZE".equals(key)) {
				XStreamFactory.setMaxVSESize((int)Double.parseDouble(val));
			}
			else if ("VIRTUALIZE_AUTO_EXIT_POINTS".equals(key)) {
				TransactionAnalyzer.virtualizeExitPoints(Boolean.valueOf(val));
			}
			else if ("VIRTUALIZE_SERIALIZE_OBJECTS".equals(key)) {
				VSEFrame.setSerializeObjects(Boolean.valueOf(val));
			}
			else if ("VIRTUALIZE_REPLY_TIMEOUT".equals(key)) {
				JMSAgentClient.setVSEReplyTimeout((long)Double.parseDouble(val));
			}
			else if ("VIRTUALIZE_CACHE_RESPONSES".equals(key)) {
				VSEFrame.setCacheResponses(Boolean.valueOf(val));
			}
			else if ("VIRTUALIZE_STREAM_REUSE".equals(key)) {
				XStreamFactory.setVirtualizeStreamReuse(Boolean.valueOf(val));
			}
			else if ("VIRTUALIZE_OMIT_BY_REF".equals(key)) {
				// One value drives both VSEFrame and VSEDispatcher, keeping the two in step.
				VSEFrame.setOmitByRef(Boolean.valueOf(val));
				VSEDispatcher.setOmitByRef(Boolean.valueOf(val));
			}
			else if ("VIRTUALIZE_JIT_ENABLED".equals(key)) {
				VSEJitter.setJitEnabled(Boolean.valueOf(val));
			}
			else if ("VIRTUALIZE_JIT_THRESHOLD".equals(key)) {
				VSEJitter.setJitThreshold((int)Double.parseDouble(val));
			}
			else if ("STATS_AUTO_START_MAX_DELAY".equals(key)) {
				// TRANSACTION_AUTO_START_MAX_DELAY and STATS_AUTO_START_MAX_DELAY both set the
				// same AgentStats delay, so the one met later in the map's iteration wins.
				AgentStats.getInstance().setAutoStartMaxDelay((int)Double.parseDouble(val));
			}
			else if ("STATS_SAMPLING_INTERVAL".equals(key)) {
				AgentStats.getInstance().setSamplingInterval((int)Double.parseDouble(val));
			}
			else if ("STATS_CPU_IDLE_THRESHOLD".equals(key)) {
				AgentStats.getInstance().setCpuIdleThreshold(Double.parseDouble(val));
			}
			else if ("STATS_CPU_IDLE_THRESHOLD".equals(key)) {
				AgentStats.getInstance().setIoIdleThreshold((int)Double.parseDouble(val));
			}
			else if ("PROFILER_CPU_LOCAL_INTERVAL".equals(key)) {
				CPUProfiler.setLocalSamplingInterval((int)Double.parseDouble(val));
			}
			else if ("PROFILER_CPU_GLOBAL_INTERVAL".equals(key)) {
				CPUProfiler.setGlobalSamplingInterval((int)Double.parseDouble(val));
			}
		}
	}
	
	public Map getVMProperties() {
		// Copies the system properties into a new Properties with each key and value converted by
		// String.valueOf, so non-string entries become text and changes to the returned copy leave
		// the system properties untouched.
		Properties sprops = new Properties();
		Iterator i = System.getProperties().entrySet().iterator();
		while (i.hasNext()) {
			Entry e = (Entry)i.next();
			sprops.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		}
		return sprops;
	}

	public long getCurrentThreadCpuTime() {
		try {
			// Below minor version 5 the native call answers; from 5 on, the ThreadMXBean value in
			// nanoseconds; any Throwable is logged and reported as 0.
			if (VersionUtils.getMinorVersion() < 5) {
				return _getCurrentThreadCpuTime();
			}
			else {
				return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
			}
		}
		catch (Throwable e) {
			Log.getLogger().error("getCurrentThreadCpuTime", e);
			return 0;
		}
	}

	public long getThreadCpuTime(final Thread thread) {
		try {
			if (VersionUtils.getMinorVersion() < 5) {
				return _getThreadCpuTime(thread);
			}
			else {
				// The MXBean call runs inside doPrivileged so it is made with this class's
				// permissions rather than the caller's; the Long is unwrapped afterwards.
				return ((Long)AccessController.doPrivileged(new PrivilegedExceptionAction() {
					@Override
                    public Object run() {
						return new Long(ManagementFactory.getThreadMXBean().getThreadCpuTime(thread.getId()));
					}
				})).longValue();
			}
		}
		catch (Throwable e) {
			Log.getLogger().error("getThreadCpuTime", e);
			return 0;
		}
	}

	public long getProcessCpuTime() {
		try {
			if (VersionUtils.getMinorVersion() < 5) {
				return _getProcessCpuTime();
			}
			else {
				// Process CPU time is the sum of per-thread CPU times of the threads alive now, so
				// time used by threads that have already ended is not included.
				if (isPureJava()) {
					return ((Long)AccessController.doPrivileged(new PrivilegedExceptionAction() {
						@Override
                        public Object run() {
							ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
							long cpuTime = 0;
							long[] tids = tmx.getAllThreadIds();
							for (int i = 0; i < tids.length; i++) {
								// The pure java branch skips thread id 0; the native-mode branch
								// below sums every id.
								if (tids[i] != 0) {
									cpuTime += tmx.getThreadCpuTime(tids[i]);
								}
							}
							return new Long(cpuTime);
						}
					})).longValue();
				}
				else {
					ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
					long cpuTime = 0;
					long[] tids = tmx.getAllThreadIds();
					for (int i = 0; i < tids.length; i++) {
						cpuTime += tmx.getThreadCpuTime(tids[i]);
					}
					return cpuTime;
				}
			}
		}
		catch (Throwable e) {
			Log.getLogger().error("getProcessCpuTime", e);
			return 0;
		}
	}

	public void gc() {
		try {
			// Native mode uses _gc; pure java mode asks the MemoryMXBean, whose gc call is
			// effectively System.gc(). Failures are logged only.
			if (m_agent2 == null) {
				_gc();
			}
			else {
				ManagementFactory.getMemoryMXBean().gc();
			}
		}
		catch (Throwable e) {
			Log.getLogger().error("gc", e);
		}
	}
	
	public long getObjectSize(Object o) {
		if (isPureJava()) {
			return m_agent2.getObjectSize(o);
		}
		else {
			throw new UnsupportedOperationException("getObjectSize in currently unsupported in native mode");
		}
	}
	
	public String dumpHeap(final boolean live) {
		// Requires a minor version above 5; older VMs log an error and get null.
		if (VersionUtils.getMinorVersion() > 5) {
			try {
				return (String)AccessController.doPrivileged(new PrivilegedExceptionAction() {
					@Override
                    public Object run() throws IOException, InterruptedException {
						// If javax.management.builder.initial names a builder class, its loader
						// becomes the context class loader so creating the platform MBean server
						// can load it; the finally block resets the context loader to null, not to
						// its earlier value.
						String pb = System.getProperty("javax.management.builder.initial");
						if (pb != null) {
							Class pbClass = findClass(pb);
							if (pbClass != null) {
								Thread.currentThread().setContextClassLoader(pbClass.getClassLoader());
							}
						}
						try {
							MBeanServer server = ManagementFactory.getPlatformMBeanServer();
							HotSpotDiagnosticMXBean hsdb = ManagementFactory.newPlatformMXBeanProxy(server,
									"com.sun.management:type=HotSpotDiagnostic",
									HotSpotDiagnosticMXBean.class);
							// Writes <agentDir>/java_<pid>.hprof, for example
							// /opt/agent/java_1234.hprof; the MXBean will not overwrite an
							// existing file, so a repeat dump in the same process fails, is
							// logged, and returns null while that file exists.
							hsdb.dumpHeap(getAgentDir() + File.separator + "java_" + getVMPid() + ".hprof", true);
							return getAgentDir() + File.separator + "java_" + getVMPid() + ".hprof";
						}
						finally {
							Thread.currentThread().setContextClassLoader(null);
						}
					}
				});
			}
			catch (PrivilegedActionException e) {
				Log.getLogger().error("dumpHeap", e);
				return null;
			}
		}
		else {
			Log.getLogger().error("dumpHeap is currently supported only on 1.6+ JVMs");
			return null;
		}
	}

	public String exec(String cmd) throws Throwable {
		// The convenience overloads all run through exec(dir, String[], async); the string forms
		// are tokenised by StringUtils.split2 with space as separator and the double quote as
		// quote character, and run synchronously.
		return exec(null, StringUtils.split2(cmd, ' ', '\"'), false);
	}

	public String exec(String dir, String cmd) throws Throwable {
		return exec(dir, StringUtils.split2(cmd, ' ', '\"'), false);
	}

	public String exec(String[] cmd, boolean async) throws Throwable {
		return exec(null, cmd, async);
	}

	public String exec(final String dir, final String[] cmd, final boolean async) throws Throwable {
		try {
			return (String)AccessController.doPrivileged(new PrivilegedExceptionAction() {
				@Override
                public Object run() throws IOException, InterruptedException {
					// Dispatching is suspended while the child process runs, and the earlier flag
					// is restored in finally, so a caller that had already suspended it stays
					// suspended.
					boolean suspended = TransactionDispatcher.isDispatchingSuspended();
					try {
						TransactionDispatcher.suspendDispatching(true);
						return ProcessUtils.exec(dir, Arrays.asList(cmd), async);
					}
					finally {
						TransactionDispatcher.suspendDispatching(suspended);
					}
				}
			});
		}
		catch (PrivilegedActionException ex) {
			// Unwraps the PrivilegedActionException and rethrows the checked exception raised
			// inside, such as an IOException from ProcessUtils.exec.
			throw ex.getCause();
		}
	}

	public String getLog() {
		return Log.readLog();
	}

	public String getLog(int lineCount) {
		return Log.readLog(lineCount);
	}

	public Thread[] getThreads() {
		// Threads are ordered by thread group name followed by thread name, a thread without a
		// group sorting by name alone; the TreeSet treats equal keys as one, so of several threads
		// with the same group and name only one is kept.
		Set threads = new TreeSet(new Comparator() {
			public int compare(Object o1, Object o2) {
				Thread t1 = (Thread)o1;
				Thread t2 = (Thread)o2;
				String n1 = t1.getName();
				String n2 = t2.getName();
	            String g1 = (t1.getThreadGroup() != null ? t1.getThreadGroup().getName() : "");
	            String g2 = (t2.getThreadGroup() != null ? t2.getThreadGroup().getName() : "");
				return (g1 + n1).compareTo(g2 + n2);
			}
		});	
		// Below minor version 5 the native list is fetched only while s_threads is empty, and then
		// whatever s_threads holds is added; from 5 on, the live threads come from
		// Thread.getAllStackTraces.
		if (VersionUtils.getMinorVersion() < 5) {
			if (s_threads.isEmpty()) {
				threads.addAll(Arrays.asList(_getThreads()));
			}
			if (!s_threads.isEmpty()) {
				threads.addAll(s_threads.keySet());
			}
		}
		else {
			threads.addAll(Thread.getAllStackTraces().keySet());
		}
		return (Thread[])threads.toArray(new Thread[threads.size()]);
	}

	public Thread getThread(String name) {
		Thread[] threads = getThreads();
		for (int i = 0; i < threads.length; i++) {
			// Returns the first match by name in sorted order, or null; a null name throws
			// NullPointerException.
			if (name.equals(threads[i].getName())) {
				return threads[i];
			}
		}
		return null;
	}

	public String getState(Thread thread) {
		if (VersionUtils.getMinorVersion() < 5) {
			return _getState(thread);
		}
		else {
			// Thread.State names such as RUNNABLE or WAITING; the native form is used before minor
			// version 5.
			return thread.getState().toString();
		}
	}

	public Object[] getOwnedMonitors(Thread thread) {
		return (Thread.currentThread() == thread) ? _getOwnedMonitors(null) : _getOwnedMonitors(thread);
	}

	public Object getCurrentContendedMonitor(Thread thread) {
		return (Thread.currentThread() == thread) ? _getCurrentContendedMonitor(null) : _getCurrentContendedMonitor(thread);
	}

	public String[] getStackTrace(Thread thread) {
		if (thread == Thread.currentThread()) {
			// For the calling thread the printed trace is split on "at ", so the first element
			// holds whatever precedes the first frame, and any "at " inside a frame's text splits
			// that frame further.
			String trace = ThreadUtils.printStackTrace();
			return trace.split("at ");
		}
		else {
			// With Rules.DEBUG set on a VM below minor version 5, other threads' stacks are not
			// fetched and an empty array is returned.
			if (Rules.DEBUG && VersionUtils.getMinorVersion() < 5) {
				return new String[0];
			}
			String[] rawTrace = _getStackTrace(thread);
			if (rawTrace == null) {
				// When the native side returns null, the result holds only the thread's toString.
				return new String[] { thread.toString() };
			}
			// Element 0 is a thread header from ThreadUtils.toString, followed by one converted
			// line per native frame.
			String[] trace = new String[rawTrace.length + 1];
			trace[0] = ThreadUtils.toString(thread);
			for (int i = 0; i < rawTrace.length; i++) {
				String rawFrame = rawTrace[i];
				String[] tokens = rawFrame.split(":");
				// Each native frame has the form "class:method:signature" in VM notation; example
				// "[Ljava/util/Map;" loses '[', then the leading 'L', then slashes become dots and
				// ';' is dropped, giving "java.util.Map". A frame with fewer than three
				// colon-separated parts throws ArrayIndexOutOfBoundsException.
				String clazz = tokens[0].replaceAll("\\[", "").replaceAll("^L", "").replaceAll("/", ".").replaceAll(";", "");
				String method = tokens[1];
				// Only the parameter part sig[0] returned by SignatureUtils.vmToJava is placed
				// inside the parentheses.
				String[] sig = SignatureUtils.vmToJava(tokens[2]);
				trace[i + 1] = clazz + "." + method + "(" + sig[0] + ")";
			}
			return trace;
		}
	}

	public ThreadInfo[] getThreadInfos() {
		// Dispatching is suspended for the whole collection and the earlier flag restored in
		// finally.
		boolean suspended = TransactionDispatcher.isDispatchingSuspended();
		try {
			TransactionDispatcher.suspendDispatching(true);
			Thread[] threads = getThreads();
			ThreadInfo[] ret = new ThreadInfo[threads.length];

			if (VersionUtils.getMinorVersion() > 4) {
				ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
				for (int i = 0; i < threads.length; i++) {
					ThreadInfo info = new ThreadInfo();
					info.setName(threads[i].getName());
					info.setParentName(ThreadInterceptor.getParentName(threads[i]));
					info.setGroup((threads[i].getThreadGroup() != null ? threads[i].getThreadGroup().getName() : null));
					info.setDaemon(threads[i].isDaemon());
					info.setPriority(threads[i].getPriority());
					// Integer.MAX_VALUE requests the full stack depth; the result is null for a
					// thread that has already ended, in which case the counts and times below stay
					// unset.
					java.lang.management.ThreadInfo tinfo = tmx.getThreadInfo(threads[i].getId(), Integer.MAX_VALUE);
					if (isPureJava()) {
						// Pure java mode has no native monitor queries, so owned monitors stay
						// empty and the contended monitor comes from the MXBean lock, for example
						// "java.lang.Object@1b6d held by worker-1", or just the lock name when no
						// owner is reported.
						info.setContendedMonitor("");
						info.setOwnedMonitors(new String[0]);
						if (tinfo != null) {
							info.setContendedMonitor(tinfo.getLockName() != null ? tinfo.getLockName() + (tinfo.getLockOwnerName() != null ? " held by " + tinfo.getLockOwnerName() : "") : "");
						}
					}
					else {
						// Native mode takes both owned and contended monitors from the native
						// queries, rendered as text.
						info.setOwnedMonitors(StringUtils.stringify(getOwnedMonitors(threads[i])));
						Object contendedMonitor = getCurrentContendedMonitor(threads[i]);
						info.setContendedMonitor(contendedMonitor != null ? contendedMonitor.toString() : "");
					}
					if (tinfo != null) {
						info.setBlockedCount(tinfo.getBlockedCount());
						info.setBlockedTime(tinfo.getBlockedTime());
						info.setWaitedCount(tinfo.getWaitedCount());
						info.setWaitedTime(tinfo.getWaitedTime());
					}
					info.setState(threads[i].getState().toString());
					info.setStack(StringUtils.toString(threads[i].getStackTrace(), "\n"));
					// Elapsed time is the thread's CPU time from getThreadCpuTime, 0 when that
					// call failed.
					info.setElapsed(getThreadCpuTime(threads[i]));
					info.setCreationStack(ThreadInterceptor.getCreationStack(threads[i]));
					ret[i] = info;
				}
			}
			else {
				// VMs below minor version 5 lack Thread.getState and ThreadMXBean, so state and
				// stack come from the native-backed getState and getStackTrace, and no CPU time or
				// blocked and waited figures are filled in.
				for (int i = 0; i < threads.length; i++) {
					ThreadInfo info = new ThreadInfo();
					info.setName(threads[i].getName());
					info.setParentName(ThreadInterceptor.getParentName(threads[i]));
					info.setGroup((threads[i].getThreadGroup() != null ? threads[i].getThreadGroup().getName() : null));
					info.setDaemon(threads[i].isDaemon());
					info.setPriority(threads[i].getPriority());
					info.setState(getState(threads[i]));
					info.setStack(StringUtils.toString(getStackTrace(threads[i]), "\n"));
					info.setCreationStack(ThreadInterceptor.getCreationStack(threads[i]));
					ret[i] = info;
				}
			}
			return ret;
		}
		finally {
			TransactionDispatcher.suspendDispatching(suspended);
		}
	}

	public String[] getStackTraces() {
		if (VersionUtils.getMinorVersion() < 5) {
			Thread[] threads = getThreads();
			String[] stacks = new String[threads.length];
			for (int i = 0; i < threads.length; i++) {
				stacks[i] = StringUtils.toString(getStackTrace(threads[i]), "\n");
			}
			return stacks;
		}
		else {
			// From minor version 5 the stacks follow the iteration order of
			// Thread.getAllStackTraces rather than the sorted order of getThreads, and carry no
			// thread header line.
			List threads = new ArrayList(Thread.getAllStackTraces().values());
			String[] stacks = new String[threads.size()];
			for (int i = 0; i < stacks.length; i++) {
				StackTraceElement[] ste = (StackTraceElement[])threads.get(i);
				stacks[i] = StringUtils.toString(ste, "\n");
			}
			return stacks;
		}
	}
	
	public StackView getSuperStack() {
		return getSuperStack(null, null, null, 0);
	}
	
	public StackView getSuperStack(Throwable t, String clazz, String method, int line) {
		if (isPureJava()) {
			throw new UnsupportedOperationException("SuperStack is not available in pure java mode.");
		}
		StackView view = new StackView();
		// The native side fills the frames first; exception, class, method, line and exception
		// class name are then copied from the arguments, so getSuperStack() leaves them null or 0.
		_fillSuperStack(view);
		view.setException(t);
		view.setClazz(clazz);
		view.setMethod(method);
		view.setLocation(line);
		view.setTclazz(t != null ? t.getClass().getName() : null);
		return view;
	}

	public ClassLoader[] getClassLoaders() {
		// True when this class was loaded by the bootstrap loader, for which getClassLoader
		// returns null; in that case no parent chain is appended below.
		boolean bootstrapped = getClass().getClassLoader() == null;
		
		List all;		
		// Source of loaders: the pure java wrapper's list; or, when the native side has registered
		// none, native _getClassLoaders, falling back to ColdSwapper's loader cache if that yields
		// null or nothing, plus the current context loader; otherwise the registered loaders.
		if (isPureJava()) {
			all = m_agent2.getLoadedClassLoaders();
		}
		else if (s_classLoaders.isEmpty()) {
			ClassLoader[] _classLoaders = _getClassLoaders();
			Set tset = (_classLoaders == null || _classLoaders.length == 0) ? new HashSet(getColdSwapper().getClassLoaderCache().keySet()) : new HashSet(Arrays.asList(_classLoaders));
			if (Thread.currentThread().getContextClassLoader() != null) {
				tset.add(Thread.currentThread().getContextClassLoader());
			}
			all = new ArrayList(tset);
		}
		else {
			all = new ArrayList(s_classLoaders.keySet());
		}
		
		List pruned = new ArrayList();
		for (int i = 0; i < all.size(); i++) {
			ClassLoader s = (ClassLoader)all.get(i);
			String sname = (s != null ? s.getClass().getName() : "");
			// Drops loaders whose class is one of the two named helper loaders; a null loader
			// entry has class name "" and is kept.
			if (
				!"sun.reflect.DelegatingClassLoader".equals(sname) && 
				!"org.eclipse.jst.j2ee.commonarchivecore.internal.util.ArchiveWrapperClassLoader".equals(sname)
			) {
				pruned.add(s);
			}
		}

		if (!bootstrapped) {
			// Appends every ancestor of the agent's own loader, not that loader itself; the list
			// is not deduplicated, so an ancestor already present appears twice.
			for (ClassLoader cl = getClass().getClassLoader().getParent(); cl != null; cl = cl.getParent()) {
				pruned.add(cl);
			}				
		}
		
		return (ClassLoader [])pruned.toArray(new ClassLoader[pruned.size()]);
	}

	public Class[] getClasses(boolean bootstrapped) {		
		if (isPureJava()) {
			return (Class[])m_agent2.getLoadedClasses().toArray(new Class[0]);
		}

		// With bootstrapped true in native mode, every class the native side reports is returned
		// as is.
		if (bootstrapped) {
			return _getClasses();
		}

		ClassLoader[] allLoaders = _getClassLoaders();
		if (allLoaders == null || allLoaders.length == 0) {
			// When the native side reports no loaders, classes come from ColdSwapper's class
			// cache, whose values are either a WeakReference to one class, skipped once cleared,
			// or a Map whose keys are classes.
			Collection classSets = getColdSwapper().getClassCache().values();
			List allClasses = new LinkedList();

			Iterator i = classSets.iterator();
		    while (i.hasNext()) {
		    	Object next = i.next();
		    	if (next instanceof WeakReference) {
			    	Class cl = (Class)((WeakReference)next).get();
			    	if (cl != null) {
						allClasses.add(cl);
					}
		    	}
		    	else if (next instanceof Map) {
		    		allClasses.addAll(((Map)next).keySet());
		    	}
		    }
			return (Class[])allClasses.toArray(new Class[0]);
		}
		else {
			Set allClasses = new HashSet();							
			for (int i = 0; i < allLoaders.length; i++) {
				ClassLoader cl = allLoaders[i];
				Field field;
				try {
					// Otherwise each loader's private "classes" Vector is read reflectively and
					// merged into a set; if the field is missing or inaccessible, the classes
					// gathered so far are returned.
					field = ClassLoader.class.getDeclaredField("classes");
				}
				catch (NoSuchFieldException e) {
					return (Class[])allClasses.toArray(new Class[allClasses.size()]);
				}
				field.setAccessible(true);
				Vector classes;
				try {
					classes = (Vector)field.get(cl);
				}
				catch (IllegalAccessException e) {
					return (Class[])allClasses.toArray(new Class[allClasses.size()]);
				}
				allClasses.addAll(classes);
			}
			return (Class[])allClasses.toArray(new Class[allClasses.size()]);
		}
	}

	public ClassNode getClassNodes(String fromPath) {
		// Pure java mode asks the wrapper; native mode navigates ColdSwapper's class tree to the
		// descendant at fromPath.
		return (isPureJava() ? m_agent2.getClassNodes(fromPath) : getColdSwapper().getClassesRoot().getDescendant(fromPath));
	}
	
	public ClassNode getArchiveNodes(URL url) {
		ClassNode root = new ClassNode("", 0);
		try {
			// "%20" in the URL path is turned back into a space before use as a file name; other
			// percent escapes stay encoded.
			String path = url.getFile().replaceAll("%20", " ");
			File file = new File(path);
			// A directory is walked recursively; anything else is opened as a zip or jar, where a
			// non-directory entry "p/q/Foo.class" is added as "p.q.Foo". An IOException is logged
			// and the tree built so far is returned.
			if (file.isDirectory()) {
				addDirClasses(root, file.getCanonicalPath(), file);
			}
			else {
				ZipFile archive = new ZipFile(path);
				try {
					Enumeration e = archive.entries();
					while (e.hasMoreElements()) {
						ZipEntry entry = (ZipEntry)e.nextElement();
						if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
							root.addPath(entry.getName().replaceAll("/", ".").replaceAll("\\.class", ""), 0);
						}
					}
				}
				finally {
					archive.close();
				}
			}
		}
		catch (IOException e) {
			Log.getLogger().error(url.toString(), e);
		}
		return root;
	}
	
	/**
	 * The FileFilter serves as a visitor: accept recurses into subdirectories and records class
	 * files itself, and returns false for every child so listFiles builds no array.
	 */
	private void addDirClasses(final ClassNode root, final String fromPath, File file) {
		if (file.isDirectory()) {
			file.listFiles(new FileFilter() {
				public boolean accept(File child) {
					if (child.isDirectory()) {
						addDirClasses(root, fromPath, child);
					}
					else if (child.getPath().endsWith(".class")) {
						try {
							// fromPath must be the canonical root; example root "/opt/app/classes"
							// and file "/opt/app/classes/p/q/Foo.class" leave "p/q/Foo.class",
							// which becomes "p.q.Foo", backslash separators being converted too.
							String path = child.getCanonicalPath().substring(fromPath.length() + 1);
							path = path.replaceAll("/", ".").replaceAll("\\\\", ".").replaceAll("\\.class", "");
							root.addPath(path, 0);
						}
						catch (IOException e) {
							Log.getLogger().error(child.getPath(), e);
						}
					}
					return false;
				}
			});
		}
	}

	public String getClassArchive(String className) {
		// The name goes through findClass, so the archive belongs to whichever loaded copy
		// findClass picks first; null when no copy is found.
		Class clazz = findClass(className);
		if (clazz == null) {
			return null;
		}
		else {
			return getClassArchive(clazz);
		}
	}

	public String getClassArchive(Class clazz) {
		String className = clazz.getName();
		// Looks up the class's own .class resource, first with a leading slash and then without
		// one.
		String classFile = "/" + className.replace('.', '/') + ".class";
		URL jarUrl = clazz.getResource(classFile);

		if (jarUrl == null) {
			classFile = className.replace('.', '/') + ".class";
			jarUrl = clazz.getResource(classFile);
		}

		if (jarUrl != null) {
			// OSGi bundleresource URLs are turned into a local URL by calling
			// BundleURLConnection.getLocalURL reflectively, then reduced like a jar URL; any
			// failure logs a warning and returns null.
			if (jarUrl.toString().startsWith("bundleresource://")) {
				try {
					Class buc = findClass("org.eclipse.osgi.framework.internal.core.BundleURLConnection");
					Method getLocal = buc.getMethod("getLocalURL", null);
					URL lurl = (URL)getLocal.invoke(jarUrl.openConnection(), null);
					String jarFile = lurl.toString();
					if (jarFile.startsWith("jar:")) {
						jarFile = jarFile.substring("jar:".length());
					}
					if (jarFile.startsWith("file:")) {
						jarFile = jarFile.substring("file:".length());
					}
					int end1 = jarFile.indexOf('!');
					int end2 = jarFile.lastIndexOf('/');
					jarFile = jarFile.substring(0, end1 != -1 ? end1 : end2);
					jarFile = jarFile.replaceAll("%20", " ");
					return new File(jarFile).getCanonicalPath();
				}
				catch (Exception e) {
					Log.getLogger().warn(e.getMessage());
					return null;
				}
			}
			else {
				// Example: file part "file:/opt/lib/a.jar!/p/q/Foo.class" is cut at '!' and loses
				// "file:", giving "/opt/lib/a.jar"; without '!' the cut falls at the last '/',
				// giving the class's own directory.
				String jarFile = jarUrl.getFile();
				int end1 = jarFile.indexOf('!');
				int end2 = jarFile.lastIndexOf('/');
				jarFile = jarFile.substring(0, end1 != -1 ? end1 : end2);
				jarFile = jarFile.replaceAll("%20", " ");
				if (jarFile.startsWith("file:")) {
					jarFile = jarFile.substring("file:".length());
				}
				// try dropping leading characters if the path does not exist as is
				if (!new File(jarFile).exists()) {
					// Example: "/C:/lib/a.jar" may not exist as written on Windows, while
					// "C:/lib/a.jar" does; one and then two leading characters are tried.
					if (new File(jarFile.substring(1)).exists()) {
						jarFile = jarFile.substring(1);
					}
					else if (new File(jarFile.substring(2)).exists()) {
						jarFile = jarFile.substring(2);
					}
				}
				// for class directories climb one level per package segment
				if (new File(jarFile).exists() && new File(jarFile).isDirectory()) {
					// Example: class p.q.Foo found under "/opt/app/classes/p/q" has two package
					// segments, so climbing twice gives "/opt/app/classes".
					int pkgs = className.split("\\.").length - 1;
					int i = 0;
					while (i < pkgs) {
						jarFile = new File(jarFile).getParent();
						i++;
					}
				}
				try {
					// The path is canonicalised; an IOException logs a warning and returns null.
					return new File(jarFile).getCanonicalPath();
				}
				catch (IOException e) {
					Log.getLogger().warn(e.getMessage());
					return null;
				}
			}
		}
		else {
			return null;
		}
	}

	public Set getClassInfo(String className) {
		// For each loaded copy of the class, one ClassInfo plus one MethodInfo per declared
		// constructor and method are added; the TreeSet orders and deduplicates them, so ClassInfo
		// and MethodInfo must be comparable with one another.
		Class[] clazzes = findClasses(className);
		Set infoSet = new TreeSet();
		
		for (int i = 0; i < clazzes.length; i++) {
			ClassInfo ci = new ClassInfo();
			
			// Every ClassInfo carries the requested name and the archive from
			// getClassArchive(String), which need not be the archive of this particular copy.
			ci.setName(className);
			ci.setModifiers(clazzes[i].getModifiers());
			Class parent = clazzes[i].getSuperclass();
			if (parent != null) {
				ci.setSuperName(parent.getName());
			}
	
			Class[] ifcs = clazzes[i].getInterfaces();
			for (int j = 0; j < ifcs.length; j++) {
				ci.getInterfaceNames().add(ifcs[j].getName());
			}
			ci.setArchive(getClassArchive(className));
			infoSet.add(ci);
	
			Constructor[] cstrs = clazzes[i].getDeclaredConstructors();
			for (int j = 0; j < cstrs.length; j++) {
				Constructor cstr = cstrs[j];
				// Constructors are recorded under the VM name "<init>" with a void return type in
				// their signature.
				String signature = SignatureUtils.javaToVM(cstr.getParameterTypes(), void.class);
				MethodInfo mi = new MethodInfo(className, "<init>", signature);
				mi.setModifiers(cstr.getModifiers());
				infoSet.add(mi);
			}
			
			Method[] methods = clazzes[i].getDeclaredMethods();
			for (int j = 0; j < methods.length; j++) {
				Method m = methods[j];
				String signature = SignatureUtils.javaToVM(m.getParameterTypes(), m.getReturnType());
				MethodInfo mi = new MethodInfo(className, m.getName(), signature);
				mi.setModifiers(m.getModifiers());
				infoSet.add(mi);
			}
		}
		
		return infoSet;
	}

	public String getClassSrc(String className) {
		return decompile(className);
	}

	public byte[] getClassBytecode(String className) {
		try {
			long start = System.currentTimeMillis();
			// When several copies are loaded, the first in the array is used; when none is found,
			// klasses[0] throws, the exception is swallowed, and an empty array is returned.
			Class[] klasses = findClasses(className);
			if (klasses.length > 1) {
				Log.getLogger().debug("getClassBytecode " + className + ": multiple results");
			}
			byte[] ret = ClassUtils.toBaseByteCode(klasses[0]);
			Log.getLogger().dev("Got bytecode for " + className + " in " + (System.currentTimeMillis() - start) + "ms");
			return ret;
		}
		catch (Exception e) {
			// ignore
		}
		return new byte[0];
	}

	public byte[] getResourceBytes(String resource) {
		try {
			long start = System.currentTimeMillis();
			byte[] ret = new byte[0];
			InputStream is = findResourceAsStream(resource);
			if (is != null) {
				// The buffer is sized by available() and filled with one read, so the result holds
				// only what the stream reports as available at once; a missing resource gives an
				// empty array.
				ret = new byte[is.available()];
				if (is.read(ret) > 0) {
					return ret;
				}
			}
			Log.getLogger().dev("Got bytecode for " + resource + " in " + (System.currentTimeMillis() - start) + "ms");
			return ret;
		}
		catch (Exception e) {
			// ignore
		}
		return new byte[0];
	}

	public Set getInstances(String className) {		
		// The name is tried in every loader, skipping those that cannot resolve it; results merge
		// in a HashSet, so an object reachable through several loaders appears once.
		ClassLoader[] loaders = getClassLoaders();
		Set instances = new HashSet();
		
		for (int i = 0; i < loaders.length; i++) {
			try {
				instances.addAll(getInstances(loaders[i].loadClass(className)));
				// java* classes: stop after the first loader that resolves them
				if (className.startsWith("java")) {
					return instances;
				}
			}
			catch (ClassNotFoundException e) {
			}
		}
		
		return instances;
	}

	/**
	 * @return the first live instance of the class the traversal selects, or null
	 */
	public Object traverse(String className, IHeapTraversal traversal) {
		// Returns the first instance, in HashSet iteration order, for which the traversal answers
		// true.
		for (Iterator i = getInstances(className).iterator(); i.hasNext();) {
			Object o = i.next();
			if (traversal.traverse(o)) {
				return o;
			}
		}
		return null;
	}

	public Set getInstances(Class clazz) {
		// With loaders registered by the native side, heap walks are refused with
		// UnsupportedOperationException; with heap walking off, an empty set is returned.
		if (!s_classLoaders.isEmpty()) {
			throw new UnsupportedOperationException("getObjects is not available in dynamic mode");
		}
		else if (!heapWalkEnabled()) {
			return new HashSet();
		}
		else {
			return new HashSet(Arrays.asList(_getObjects(clazz)));
		}
	}
	
	public ClassNode getInstancesView(String className) {
		// Tracked classes are answered by InstanceTracker; otherwise a native heap walk is used,
		// which needs minor version 5 or later and native mode.
		if (InstanceTracker.tracks(className)) {
			return InstanceTracker.getTrackedObjects();
		}
		else if (VersionUtils.getMinorVersion() < 5) {
			throw new UnsupportedOperationException("getInstancesView is unsupported on jdk 1.4- on non-tracked classes");
		}
		else if (isPureJava()) {
			throw new UnsupportedOperationException("getInstancesView is unsupported in pure java mode");
		}
		else {
			ClassNode root = new ClassNode();
			Object[] instances = _getObjects(findClass(className));
			// At most the first 100 instances are listed, and Proxy instances are skipped.
			int length = Math.min(instances.length, 100);
			for (int i = 0; i < length; i++) {
				Object o = instances[i];
				if (o instanceof Proxy) continue;
				String cn = o.getClass().getName();
				// Instances are cached under their runtime class name, which may be a subclass of
				// className, and keyed by hash code; two instances with the same hash code leave
				// only the later one in the cache.
				Map objectCache = (Map)s_transientObjectCache.get(cn);
				if (objectCache == null) {
					s_transientObjectCache.put(cn, objectCache = new ReferenceMap());
				}
				try {
					int hashCode = o.hashCode();
					// toString and hashCode run the instance's own code; an exception from either
					// skips that instance.
					String t = o.toString();
					ClassNode classNode = root.addPath(cn, 0);
					// Label example: an object whose toString is "Order#7" with hash 0x1b6d3586 is
					// shown as "Order#7 [1b6d3586]".
					classNode.add(t + " [" + Integer.toHexString(hashCode) + "]", o.hashCode());
					objectCache.put(new Integer(hashCode), o);
				}
				catch (Exception e) {
					continue;
				}
			}
			return root;
		}
	}
	
	public Object getTransientInstance(String className, int hashCode) {
		// tracked instances
		if (InstanceTracker.tracks(className)) {
			// Tracked objects are scanned for a matching hash code while holding the map's
			// monitor; the first match is returned.
			Map tracked = InstanceTracker.walk(className);
			synchronized (tracked) {
				Iterator i = tracked.keySet().iterator();
				while (i.hasNext()) {
					Object o = i.next();
					if (o.hashCode() == hashCode) {
						return o;
					}
				}
			}
		}
		// untracked
		Map objectCache = (Map)s_transientObjectCache.get(className);
		if (objectCache != null) {
			return objectCache.get(new Integer(hashCode));
		}		
		return null;
	}

	public ClassNode getTrackedObjects() {
		return InstanceTracker.getTrackedObjects();
	}
		
	public ClassNode getObjectGraph(String className, int hashCode) {
		if (InstanceTracker.tracks(className)) {
			return InstanceTracker.getObjectGraph(className, hashCode);
		}
		else if (VersionUtils.getMinorVersion() < 5) {
			throw new UnsupportedOperationException("getObjectGraph is unsupported on jdk 1.4- on non-tracked classes");
		}
		else {
			// An untracked object must first have been listed by getInstancesView; otherwise a
			// "garbage collected" node is returned.
			Map objectCache = (Map)s_transientObjectCache.get(className);
			Object o = objectCache != null ? objectCache.get(new Integer(hashCode)) : null;
			if (o == null) {
				return new ClassNode("Object has been Garbage Collected", 0);
			}
			else {
				ClassNode root = new ClassNode();
				InstanceTracker.buildObjectNode(root, o);
				InstanceTracker.StackInfo info = InstanceTracker.getFastStack(o);
				// The root's value is the creation stack text: "<className>.<init>" on the first
				// line, then the recorded fast stack or "at ..."; the recording thread and time
				// become the root's name and modifiers.
				String stack = className + ".<init>" + CR;
				if (info != null) {
					root.setName(info.Thread);
					root.setModifiers(info.Time);
					stack +=  info.Frame.printStackTrace();
				}
				else {
					stack += "at ...";
				}
				root.setValue(stack);
				return root;
			}
		}
	}
	
	public Map walkAllocations(String clazz) {
		return InstanceTracker.walk(clazz);
	}

	public Object[] getRootPath(Object o) {
		Object[] rootPath = _getRootPath(o);
		// Without a native path the object alone forms the path.
		if (rootPath == null) {
			return new Object[] { o };
		}
		else {
			// When the native path ends with a thread and a method name, those two entries merge
			// into one text entry; example [obj, holder, thread, "run"] becomes [obj, holder,
			// "Thread Stack: <thread> at run"].
			if (
					rootPath.length > 2 && 
					rootPath[rootPath.length - 1] instanceof String && 
					rootPath[rootPath.length - 2] instanceof Thread
			) {
				Thread t = (Thread)rootPath[rootPath.length - 2];
				String m = (String)rootPath[rootPath.length - 1];
				Object[] rp = new Object[rootPath.length - 1];
				System.arraycopy(rootPath, 0, rp, 0, rp.length);
				rp[rp.length - 1] = "Thread Stack: " + ThreadUtils.toString(t) + " at " + m;
				rootPath = rp;
			}
			return rootPath;
		}
	}
	
	public ClassNode getRootPath(String className, int hashCode) {
		Object o = getTransientInstance(className, hashCode);
		if (o != null) {
			ClassNode root = new ClassNode();
			Object[] path = getRootPath(o);
			ClassNode node = root;
			// Each path element becomes a child of the previous node, so the tree is one chain
			// from the object towards its root; labels read "class: toString", except the merged
			// thread-stack entry, shown as is.
			for (int j = 0; j < path.length; j++) {
				String name = path[j] != null ? path[j].getClass().getName() + ": " + path[j].toString() : "null: null";
				if (name.indexOf("Thread Stack") != -1) {
					name = path[j].toString();
				}
				node = node.add(name, 0);
			}
			return root;
		}
		else {
			return new ClassNode("Object has been Garbage Collected", 0);
		}
	}

	public ClassNode getJNDIRoot() {
		return JNDIUtils.getJNDIRoot();
	}
	
	public ClassNode getJMXRoot() {
		return JMXUtils.getJMXRoot();		
	}	
	
	public Object getJMXAttributeValue(String mbeanServerId, String mbeanName, String attributeName) {
		return JMXUtils.getAttributeValue(mbeanServerId, mbeanName, attributeName);
	}
	
	public String getClearToken() {
		return m_clearToken;
	}

	/** Whether LisaAgent.jar may be replaced by an upgrade (LisaAgent.jar.upgrade) on restart. */
	public void setUpgradable(boolean upgradable) {
		m_upgradable = upgradable;
	}

	public void hotSwap(Class clazz, byte[] bytecode) {
		// Interfaces are left as they are and nothing is recorded for them.
		if (clazz.isInterface()) {
			// interfaces are not hot swapped
		}
		else {
			// Rule ENABLE_HOT_INSTRUMENTATION, default true, can turn hot swapping off entirely.
			boolean enableHotInstrumentation = Rules.getBoolean("ENABLE_HOT_INSTRUMENTATION", true);
			if (!enableHotInstrumentation) {
				Log.getLogger().debug("Skipping HotSwapping of " + clazz.getName() + " due to rule");
				return;
			}
	
			try {
				// Pure java mode swaps through the wrapper; native mode calls _hotSwap unless
				// VersionUtils.isIbm() is true on a minor version below 5.
				if (isPureJava()) {
					m_agent2.hotSwap(clazz, bytecode);
				}
				else if (!VersionUtils.isIbm() || VersionUtils.getMinorVersion() >= 5) {
					_hotSwap(clazz, bytecode);
				}
				// The bytes are recorded per loader in ColdSwapper's WeakHashMap for this class
				// name, which is where getCurrentCachedBytecode looks them up.
				Map b = ColdSwapper.getInstance().getClassMap(clazz.getName());
				if (b == null) {
					ColdSwapper.getInstance().getClassMap().put(clazz.getName(), b = new WeakHashMap());
				}
				b.put(clazz.getClassLoader(), bytecode);
			}
			catch (IllegalArgumentException e) {
				String errMsg = Rules.getBoolean("DISCOVER_EXIT_POINTS", true) ? "Some JVMs will cause this exception if lisa.agent.discover.exit.points is set to true (in rules.properties). Consider disabling it." : "";
				Log.getLogger().error("Could not hotSwap " + clazz.getName() + ". " + errMsg + ": " + e.toString());
			}
			catch (Error e) {
				String errMsg = Rules.getBoolean("DISCOVER_EXIT_POINTS", true) ? "Some JVMs will cause this exception if lisa.agent.discover.exit.points is set to true (in rules.properties). Consider disabling it." : "";
				Log.getLogger().error("Could not hotSwap " + clazz.getName() + ". " + errMsg + ": " + e.toString());
			}
		}
	}

	public void reloadClasspath(Interpreter interpreter) {
		// The cast expects the interpreter's class manager to be a ClassManagerImpl.
		ClassManagerImpl cmi = (ClassManagerImpl)interpreter.getNameSpace().getClassManager();
		try {
			ClassLoader[] loaders = getClassLoaders();
			// URLs are compared with the interpreter's class path as it was before this call, and
			// only those absent from it are added; any failure is logged.
			List prev = Arrays.asList(cmi.getClassPath().getPathComponents());
			for (int i = 0; i < loaders.length; i++) {
				Iterator j = getClasspath(loaders[i]).iterator();
				while (j.hasNext()) {
					URL url = (URL)j.next();
					if (!prev.contains(url)) {
						cmi.addClassPath(url);						
					}
				}
			}
		}
		catch (Throwable e) {
			Log.getLogger().error("", e);
		}
	}

	public void onExceptionThrown(Throwable t, Class clazz, String method, int line) {
		ExceptionDispatcher.onExceptionThrown(t, clazz, method, line);
	}

	public void onExceptionCaught(Throwable t, Class clazz, String method, int line) {
		ExceptionDispatcher.onExceptionCaught(t, clazz, method, line);
	}

	public void onEvent() {		
		TransactionDispatcher.startDispatching();
		Log.getLogger().error("Agent dispatching started...");
	}

	public String toString() {
		StringBuffer toString = new StringBuffer(this.getClass().getName() + " ");
		toString.append("[cn: " + m_connectionString).append("]");
		return toString.toString();
	}

	public URL[] getURLs(URLClassLoader cl) {
		Set urls = new HashSet();
		
		URL[] urla = new URL[0];
		try {
			// A null or throwing getURLs gives an empty array; only URLs whose decoded file path
			// exists on disk are kept.
			urla = cl.getURLs();
			if (urla == null) {
				urla = new URL[0];
			}
		}
		catch (Exception e) {
			// fall back to an empty array
		}

		for (int i = 0; i < urla.length; i++) {
			if (new File(urla[i].getFile().replaceAll("%20", " ")).exists()) {
				urls.add(urla[i]);
			}
		}
		
		Field field;
		try {
			// The private "ucp" field is read reflectively; trySetAccessible returns false instead
			// of throwing when module rules deny access, and each failure path returns the URLs
			// gathered so far.
			field = URLClassLoader.class.getDeclaredField("ucp");
		}
		catch (NoSuchFieldException e) {
			return (URL[])urls.toArray(new URL[urls.size()]);
		}
		if (!field.trySetAccessible()) return (URL[])urls.toArray(new URL[urls.size()]);
		Object ucp;
		try {
			ucp = field.get(cl);
		}
		catch (IllegalAccessException e) {
			return (URL[])urls.toArray(new URL[urls.size()]);
		}
		
		urla = cl.getURLs();
		for (int i = 0; i < urla.length; i++) {
			if (new File(urla[i].getFile().replaceAll("%20", " ")).exists()) {
				urls.add(urla[i]);
			}
		}

		return (URL[])urls.toArray(new URL[urls.size()]);
	}
	
	public URL getResource(ClassLoader cl, String name) {
		Method method;
		try {
			// Calls the protected ClassLoader.findResource reflectively, so only this loader is
			// searched, without delegating to its parents; any reflective failure yields null.
			method = ClassLoader.class.getDeclaredMethod("findResource", new Class[] { String.class });
		}
		catch (NoSuchMethodException e) {
			return null;
		}
		method.setAccessible(true);
		try {
			return (URL)method.invoke(cl, new Object[] { name });
		}
		catch (InvocationTargetException e) {
			return null;
		}
		catch (IllegalAccessException e) {	
			return null;
		}
	}

	public Set getClasspath(ClassLoader cl) {		
		Set classpath = new HashSet();

		// Walks from cl up to the root loader, collecting each URLClassLoader's URLs and, for OSGi
		// bundle loaders, their host class path entries.
		while (cl != null) {
			if (cl instanceof URLClassLoader) {
				URL[] urls = getURLs((URLClassLoader)cl);
				for (int j = 0; j < urls.length; j++) {
					if (urls[j].getProtocol().startsWith("file")) {
						try {
							// File URLs are rebuilt as "file:/" plus the canonical path after
							// decoding "%20"; if canonicalising fails, the original URL is kept.
							urls[j] = new URL("file:/" + new File(urls[j].getFile().replaceAll("%20", " ")).getCanonicalPath());
						}
						catch (IOException e) {
							Log.getLogger().error(urls[j].toString(), e);
						}
					}
					classpath.add(urls[j]);
				}
			}
			else {
				// The bundle loader class is looked up once and kept in s_bcl, null when it cannot
				// be found.
				if (!s_bclInited) {
					s_bcl = findClass("org.eclipse.osgi.framework.adaptor.BundleClassLoader");
					s_bclInited = true;
				}
				if (s_bcl != null && s_bcl.isAssignableFrom(cl.getClass())) {
					try {
						Field hostclasspath = null;
						// Looks for a declared hostclasspath field and adds each of its String
						// entries as a URL; a missing field is ignored and other failures are
						// logged.
						for (Class c = cl.getClass(); c.getSuperclass() != null; c = c.getSuperclass()) {
							 hostclasspath = c.getDeclaredField("hostclasspath");
							 if (hostclasspath != null) break;
						}
						if (hostclasspath != null) {
							hostclasspath.setAccessible(true);
							String[] hostcp = (String[])hostclasspath.get(cl);
							for (int j = 0; j < hostcp.length; j++) {
								classpath.add(new URL(hostcp[j]));
							}							
						}
					}
					catch (NoSuchFieldException e) {
						// no hostclasspath field on this loader
					}
					catch (Exception e) {
						Log.getLogger().error("getClasspath for " + cl, e);
					}
				}
			}
			cl = cl.getParent();
		}
		
		return classpath;
	}
		
	public Set getClasspath() {
		ClassLoader[] loaders = getClassLoaders();
		Set classpath = new HashSet();
		
		try {
			// Adds the archives holding Object and Exception, the location of the runtime's own
			// classes.
			classpath.add(new URL("file:" + getClassArchive(Object.class.getName())));
			classpath.add(new URL("file:" + getClassArchive(Exception.class.getName())));
		}
		catch (MalformedURLException e) {
		}

		String javaClassPath = System.getProperty("java.class.path");
		// Each non-empty java.class.path entry becomes a canonical file URL; an entry that cannot
		// be canonicalised is logged and skipped.
		String[] paths = javaClassPath.split(System.getProperty("path.separator"));
		for (int i = 0; i < paths.length; i++) {
			if (paths[i].length() > 0) {
				try {
					classpath.add(new URL("file:/" + new File(paths[i]).getCanonicalPath()));
				}
				catch (IOException e) {
					Log.getLogger().error(paths[i], e);
				}
			}
		}
		
		// Adds the class path of each loader's chain; the set removes duplicates.
		int i = 0;
		while (i < loaders.length) {
			classpath.addAll(getClasspath(loaders[i++]));
		}
		
		return classpath;
	}
	
	public Class[] findClasses(String className) {
		// Classes ColdSwapper has already recorded under the name are returned without loading
		// anything.
		Set classSet = getColdSwapper().getClassCache(className);
		if (!classSet.isEmpty()) {
			return (Class[])classSet.toArray(new Class[classSet.size()]);			
		}
		Set classes = new HashSet();
		
        try {
			// Otherwise Class.forName with this class's loader is tried, then loadClass on the
			// loaders ColdSwapper knows for the name, or on all loaders when it knows none; copies
			// from different loaders all appear once each, and failures, NoClassDefFoundError
			// included, are ignored.
			Class clazz = Class.forName(className);
			if (clazz != null) {
				classes.add(clazz);
			}
		}
		catch (Exception e) {
		}
		catch (NoClassDefFoundError e) {
		}

		Set loaderSet = getColdSwapper().getLoadersByName(className);
		ClassLoader[] loaders = loaderSet.isEmpty() ? getClassLoaders() : (ClassLoader[])loaderSet.toArray(new ClassLoader[loaderSet.size()]);
		
		for (int i = 0; i < loaders.length; i++) {
			try {
				Class clazz = loaders[i].loadClass(className);
				if (clazz != null) {
					classes.add(clazz);
				}
			}
			catch (Exception e) {
			}
			catch (NoClassDefFoundError e) {
			}
		}

		return (Class[])classes.toArray(new Class[classes.size()]);
	}

	/**
	 * @param load false to look only among the classes already seen loaded, true to also load them
	 */
	public Class[] findClasses(String className, boolean load) {
		if (load) {
			return findClasses(className);
		}
		// With load false only cached classes are returned, possibly none.
		Set classSet = getColdSwapper().getClassCache(className);
		return (Class[])classSet.toArray(new Class[classSet.size()]);
	}

	public Class findClass(String className) {
		// Lookup order: a cached class, then the first loader ColdSwapper knows for the name, then
		// Class.forName, then each loader from getClassLoaders; the first hit wins, "first" of a
		// set depends on its iteration order, and null means none was found.
		Set classSet = getColdSwapper().getClassCache(className);
		if (!classSet.isEmpty()) {
			return (Class)classSet.iterator().next();			
		}
		Set loaderSet = getColdSwapper().getLoadersByName(className);
		if (!loaderSet.isEmpty()) {
			ClassLoader loader = (ClassLoader)loaderSet.iterator().next();
			try {
				return loader.loadClass(className);
			}
			catch (Exception e) {
				// not found here;
			}
			catch (NoClassDefFoundError e) {
			}
		}
		
		Class clazz = null;
		
		try {
			clazz = Class.forName(className);
		}
		catch (Exception e) {
			// try our own endorsed class loaders
		}
		catch (NoClassDefFoundError e) {
		}

		if (clazz == null) {
			ClassLoader[] loaders = getClassLoaders();
			for (int i = 0; i < loaders.length; i++) {
				try {
					clazz = loaders[i].loadClass(className);
					if (clazz != null) {
						return clazz;
					}
				}
				catch (Exception e) {
					// not found here;
				}
				catch (NoClassDefFoundError e) {
				}
			}
		}
		
		return clazz;
	}

	public URL findResource(String resource) {
		// The first loader returning a non-null URL wins, loaders that throw are skipped, and the
		// system loader is asked last; null when no loader has the resource.
		URL url = null;
		ClassLoader[] loaders = getClassLoaders();
		for (int i = 0; i < loaders.length; i++) {
			try {
				url = loaders[i].getResource(resource);
				if (url != null) {
					break;
				}
			}
			catch (Throwable e) {
			}
		}

		if (url == null) {
			url = ClassLoader.getSystemResource(resource);
		}
		
		return url;
	}

	public InputStream findResourceAsStream(String resource) {
		// Same search order as findResource; the caller owns and must close the returned stream.
		InputStream is = null;
		ClassLoader[] loaders = getClassLoaders();
		for (int i = 0; i < loaders.length; i++) {
			try {
				is = loaders[i].getResourceAsStream(resource);
				if (is != null) {
					break;
				}
			}
			catch (Throwable e) {
			}
		}

		if (is == null) {
			is = ClassLoader.getSystemResourceAsStream(resource);
		}
		
		return is;
	}

	public byte[] getCurrentCachedBytecode(Class clazz) {
		Map smap = ColdSwapper.getInstance().getClassMap(clazz.getName());
		if (smap != null) {
			Iterator i = smap.entrySet().iterator();
			while (i.hasNext()) {
				Entry e = (Entry)i.next();
				// The loader is compared by identity; null when hotSwap has recorded no bytes for
				// this class and loader.
				if (e.getKey() == clazz.getClassLoader()) {
					return (byte[])e.getValue();
				}
			}			
		}
		return null;
	}

	public Method findMethod(String className, String methodName, String[] argsClassNames) {
		// Only public methods, inherited ones included, match through getMethod; every argument
		// type name must resolve through findClass, and the first that does not makes the result
		// null.
		Class clazz = findClass(className);
		if (clazz == null) {
			return null;
		}
		Class[] argsClazzes = new Class[argsClassNames.length];
		for (int i = 0; i < argsClassNames.length; i++) {
			argsClazzes[i] = findClass(argsClassNames[i]);
			if (argsClazzes[i] == null) {
				return null;
			}
		}
		try {
			return clazz.getMethod(methodName, argsClazzes);
		}
		catch (NoSuchMethodException e) {
			return null;
		}
	}

	public String getAgentDir() {
		// Resolved from FileUtils on first use unless setAgentDir already set it.
		if (m_agentDir == null) {
			m_agentDir = FileUtils.getAgentDir();
		}
		return m_agentDir;
	}

	public byte[] getFile(String file) {
		File f = new File(file);
		if (f.exists()) {
			// The buffer size is the file length cast to int; a read failure is logged and the
			// partly filled array still returned, while a missing file gives null.
			byte[] ret = new byte[(int)f.length()];
			try {
				DataInputStream dis = new DataInputStream(new FileInputStream(f));
				dis.readFully(ret);
				dis.close();
			}
			catch (IOException ioe) {
				Log.getLogger().error(file, ioe);
			}
			return ret;
		}
		else {
			return null;
		}
	}

	public void setAgentDir(String thisJar) {
		// Example: "/opt/agent/LisaAgent.jar" makes the agent directory "/opt/agent".
		m_agentDir = new File(thisJar).getParentFile().getAbsolutePath();
	}

	public String decompile(String className) {
		// Results, failures included, are cached by class name, so later calls skip the work.
		if (s_decompileCache.containsKey(className)) {
			return (String)s_decompileCache.get(className);
		}
		Decompiler dc = new Decompiler();
		Set classpath = getClasspath();
		// Slot 0 holds the class's own archive and the rest the canonical paths of the URLs from
		// getClasspath; a slot stays null when its path cannot be canonicalised or the archive is
		// not found.
		String[] cp = new String[classpath.size() + 1];

		cp[0] = getClassArchive(className);
		int i = 1;
		Iterator it = classpath.iterator();
		while (it.hasNext()) {
			URL url = (URL)it.next();
			try {
				cp[i] = new File(url.getFile()).getCanonicalPath();
			}
			catch (IOException e) {
				Log.getLogger().error(url.toString(), e);
			}
			i++;
		}
		
		// MegaLocation is searched before the file-based class path.
		dc.setClassPath(new ClassPath(new ClassPath.Location[] { new MegaLocation() }, new ClassPath(cp)));
		dc.setOption("pretty", "yes");
		dc.setOption("verify", "no");
		StringWriter dco = new StringWriter();
		StringWriter dce = new StringWriter();
		dc.setErr(new PrintWriter(dce));

		boolean success = false;
		String errMsg = null;
		
		// Dispatching is suspended while the library runs and restored in finally.
		boolean dispatchingSuspended = TransactionDispatcher.isDispatchingSuspended();
		try {
			TransactionDispatcher.suspendDispatching(true);
			dc.decompile(className, dco, null);
			success = true;
		}
		catch (NoClassDefFoundError e) {
			success = false;
			errMsg = e.toString();
		}
		catch (Throwable t) {
			success = false;
			errMsg = t.toString();
		}
		finally {
			TransactionDispatcher.suspendDispatching(dispatchingSuspended);
		}
		
		dco.flush();
		dce.flush();
		
		String out = dco.toString();
		// On failure the result is the library's error output, a blank line, and the caught
		// exception text.
		String err = dce.toString() + "\r\n\r\n" + errMsg;
		
		// strip the decompiler's leading banner comment
		int bannerEnd = out.indexOf("*/") + 2;
		String ret = success ? out.substring(bannerEnd > 1 ? bannerEnd : 0) : err;
		
		s_decompileCache.put(className, ret);
		return ret;
	}

	public void fastTrack() {
		getHotSwapper().fastTrack();
	}

	public void fastReset() {
		getHotSwapper().fastReset();
	}

	public void setLogLevel(int level) {
		Log.getLogger().setLevel(level);
	}

	public void startXRecording() {
		TransactionDispatcher.startDispatching();
	}

	public void stopXRecording() {
		TransactionDispatcher.stopDispatching();
	}
	
	public void startLocalSampling() {
		TransactionDispatcher.setCpuProfiling(true);
	}
	
	public void stopLocalSampling() {
		TransactionDispatcher.setCpuProfiling(false);
	}
	
	public void startGlobalSampling() {
		CPUProfiler.startGlobalProfiling();
	}
	
	public SamplingFrame stopGlobalSampling() {
		return CPUProfiler.stopGlobalProfiling();
	}
	
	public void setLocalSamplingInterval(long interval) {
		CPUProfiler.setLocalSamplingInterval(interval);
	}
	
	public void setGlobalSamplingInterval(long interval) {
		CPUProfiler.setGlobalSamplingInterval(interval);
	}	
	
	public Map getMatchingClasses(String regex, boolean implementing) {
		return ClassUtils.getMatchingClasses(regex, implementing);
	}
	
	public void virtualize(String className) {
		// Rule VIRTUALIZE_HOT_RELOAD_DISABLED, default false, makes both virtualize and
		// unvirtualize do nothing when true.
		if (!Rules.getBoolean("VIRTUALIZE_HOT_RELOAD_DISABLED", false)) {
			getHotSwapper().virtualize(className);
		}
	}

	public void unvirtualize(String className) {
		if (!Rules.getBoolean("VIRTUALIZE_HOT_RELOAD_DISABLED", false)) {
			getHotSwapper().unvirtualize(className);
		}
	}

	public void virtualizeProtocol(String protocol, Map properties) {
		VSEDispatcher.virtualizeProtocol(protocol, properties);
	}
	
	public void unvirtualizeProtocol(String protocol) {
		// Uses an empty property map.
		unvirtualizeProtocol(protocol, new HashMap());
	}

	public void unvirtualizeProtocol(String protocol, Map properties) {
		VSEDispatcher.unvirtualizeProtocol(protocol, properties);
	}
	
	public void startVSERecording() {
		VSEDispatcher.startVSERecording();
	}
	
	public void startVSEPlayback() {	
		VSEDispatcher.startVSEPlayback();
	}
	
	public void startVSEValidation() {
		VSEDispatcher.startVSEValidation();
	}
	
	public void stopVSE() {
		VSEDispatcher.stopVSE();
	}
	
	public void resetVSE() {
		VSEDispatcher.resetVSE();
	}
	
	public Map getServicePoints() {
		// Maps each matching class key to a fixed number per search; a class found by several
		// searches keeps the value of the last, so a servlet that also implements java.rmi.Remote
		// ends with 30.
		Map sps = new HashMap();
		
		Iterator servletIt = getMatchingClasses("javax.servlet.http.HttpServlet", true).keySet().iterator();
		while (servletIt.hasNext()) {
			sps.put(servletIt.next(), new Integer(20));
		}

		Iterator remoteIt = getMatchingClasses("java.rmi.Remote", true).keySet().iterator();
		while (remoteIt.hasNext()) {
			sps.put(remoteIt.next(), new Integer(30));
		}

		Iterator beanIt = getMatchingClasses("javax.ejb.EnterpriseBean", true).keySet().iterator();
		while (beanIt.hasNext()) {
			sps.put(beanIt.next(), new Integer(40));
		}

		Iterator ejbRemoteIt = getMatchingClasses(".*@javax.ejb.Remote", true).keySet().iterator();
		while (ejbRemoteIt.hasNext()) {
			sps.put(ejbRemoteIt.next(), new Integer(40));
		}

		Iterator statefulIt = getMatchingClasses(".*@javax.ejb.Stateful", true).keySet().iterator();
		while (statefulIt.hasNext()) {
			sps.put(statefulIt.next(), new Integer(40));
		}

		Iterator statelessIt = getMatchingClasses(".*@javax.ejb.Stateless", true).keySet().iterator();
		while (statelessIt.hasNext()) {
			sps.put(statelessIt.next(), new Integer(40));
		}

		Iterator webServiceIt = getMatchingClasses(".*@javax.jws.WebService", true).keySet().iterator();
		while (webServiceIt.hasNext()) {
			sps.put(webServiceIt.next(), new Integer(22));
		}

		Iterator consumerIt = getMatchingClasses("javax.jms.MessageConsumer", true).keySet().iterator();
		while (consumerIt.hasNext()) {
			sps.put(consumerIt.next(), new Integer(60));
		}		

		Iterator listenerIt = getMatchingClasses("javax.jms.MessageListener", true).keySet().iterator();
		while (listenerIt.hasNext()) {
			sps.put(listenerIt.next(), new Integer(60));
		}		
		
		return sps;
	}
	
	public void enableSuperStack(boolean enable) {		
		// Sets the same flag on the dispatcher and the interceptor so the two stay in step.
		ExceptionDispatcher.enableSuperStack(enable);
		ExceptionInterceptor.enableSuperStack(enable);
	}

	public Set getExitPoints() {
		return TransactionAnalyzer.getExitPoints();
	}

	public void upload(String name, byte[] data) {
		try {
			// The target must resolve, after canonicalisation, inside the agent directory; a name
			// such as "../x" raises an IOException that is logged, not rethrown.
			String dir = getAgentDir() + java.io.File.separator;
			File target = new File(dir + name);
			String basePath = new File(dir).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			if (!target.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("Invalid upload name: " + name);
			}
			// Any existing file of that name is overwritten.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));
			bos.write(data);
			bos.flush();
			bos.close();
		}
		catch (Exception e) {
			Log.getLogger().error("upload", e);
		}
	}
	
	public void uploadFile(String path, byte[] data) {
		try {
			// Writes to the path as given, overwriting any existing file; failures are only
			// logged.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
			bos.write(data);
			bos.flush();
			bos.close();
		}
		catch (Exception e) {
			Log.getLogger().error("uploadFile", e);
		}
	}
	
	public void bounce(byte[] jarUpdate, String commandLine) throws Exception {
		Bouncer.bounce(jarUpdate, commandLine);
	}
	
	public Set findClassesJars(String [] classNames, int maxDepth) {
		return ClassUtils.findClassesJars(classNames, maxDepth);
	}
	
	public File makeJar(String [] classNames, int maxDepth) {
		return ClassUtils.makeJar(classNames, maxDepth);
	}
	
	public Set findUsages(String className, String method, String signature) {
		return ClassUtils.findUsages(className, method, signature);
	}
	
	public void commitRules(String rulesText) {
		File rulesFile = RulesParser.getRulesFile();
		try {
			// Appends to the rules file when it exists and creates it otherwise; the text is
			// written unchanged, without an added separator.
			BufferedWriter bw = new BufferedWriter(new FileWriter(rulesFile, rulesFile.exists()));
			bw.write(rulesText);
			bw.flush();
			bw.close();
		}
		catch (IOException e) {
			Log.getLogger().error("commitRules", e);
		}
	}
	
	public void patch() {
		LivePatcher.reload();
	}
	
	public Object wrap(final Object src) {
		return JMSInvocationHandler.wrap(src);
	}
	
	public File [] listRoots() {
		// Each root is copied into a RemoteFile carrying its path, directory flag, modification
		// time and length.
		File [] base = File.listRoots();
		File [] ret = new File[base.length];
		for (int i = 0; i < base.length; i++) {
			RemoteFile rf = new RemoteFile(base[i].getAbsolutePath());
			rf.setDirectory(base[i].isDirectory());
			rf.setLastModified(base[i].lastModified());
			rf.setLength(base[i].length());
			ret[i] = rf;
		}
		return ret;
	}

	public File [] listFiles(String dir) {
		// A bare drive such as "C:" gets a trailing backslash so it names the drive root; dir must
		// be a readable directory, otherwise File.listFiles returns null and the length access
		// throws NullPointerException.
		if (dir.endsWith(":")) {
			dir += "\\";
		}
		File[] base = new File(dir).listFiles();
		File[] ret = new File[base.length];
		for (int i = 0; i < base.length; i++) {
			RemoteFile rf = new RemoteFile(base[i].getAbsolutePath());
			rf.setDirectory(base[i].isDirectory());
			rf.setLastModified(base[i].lastModified());
			rf.setLength(base[i].length());
			ret[i] = rf;
		}
		return ret;
	}
	
	public void debug(String clazz) {
		debug(clazz, null);
	}
	
	public void debug(String clazz, String method) {
		DebugInterceptor.setClassToDebug(clazz);
		DebugInterceptor.setMethodToDebug(method);
	}
	
	public boolean startService() {
		// Both jars are copied from the agent directory to the temp directory only when no file of
		// that name is there yet, so an earlier copy stays in use; a copy failure logs and returns
		// false.
		String tmpDir = System.getProperty("java.io.tmpdir");
		
		// Copy LisaAgent.jar to the temp folder (if it's not already there)
		File agentSrc = new File(FileUtils.getAgentDir() + File.separator + "LisaAgent.jar");
		File agentDest = new File(tmpDir + File.separator + "LisaAgent.jar");
		
		try {
	        if (!agentDest.exists()) {
	            BufferedInputStream in = new BufferedInputStream(new FileInputStream(agentSrc));
	            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(agentDest));
	            try {
	                // Copies in 32 KiB chunks until read returns -1.
	                byte[] chunk = new byte[0x8000];
	                int size;
	                while ((size = in.read(chunk, 0, chunk.length)) != -1) {
	                    out.write(chunk, 0, size);
	                }
	            } finally {
	                in.close();
	                out.close();            
	            }
	        }
        }
        catch (IOException e) {
        	Log.getLogger().error("startService: " + e);
        	return false;
        }
        
        // Copy LisaAgent2.jar to the temp folder (if it's not already there)
		File agent2Src = new File(FileUtils.getAgentDir() + File.separator + "LisaAgent2.jar");
		File agent2Dest = new File(tmpDir + File.separator + "LisaAgent2.jar");
		
		try {
	        if (!agent2Dest.exists()) {
	            BufferedInputStream in = new BufferedInputStream(new FileInputStream(agent2Src));
	            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(agent2Dest));
	            try {
	                byte[] chunk = new byte[0x8000];
	                int size;
	                while ((size = in.read(chunk, 0, chunk.length)) != -1) {
	                    out.write(chunk, 0, size);
	                }
	            } finally {
	                in.close();
	                out.close();            
	            }
	        }
        }
        catch (IOException e) {
        	Log.getLogger().error("startService: " + e);
        	return false;
        }
        
		// Launch agent in (java -jar LisaAgent.jar -b service) mode
		String name = (m_name != null ? m_name : new AgentInfo2().getName());
		String javaExe = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		
		String url = JMSConnectionConstants.getBrokerConnection();
		if (url.startsWith("vm:")) {
			url = "tcp://localhost:2009?daemon=true";
		}

		String hook = "-javaagent:" + agent2Dest.getAbsolutePath() + "=name=" + name + "Service,url=" + url;
		String cmd = javaExe + " \"" + hook + "\" -jar \"" + agentDest.getAbsolutePath() + "\" -b service";
		try {
	        Runtime.getRuntime().exec(cmd);
	        return true;
        }
        catch (IOException e) {
        	Log.getLogger().error("startService: " + e);
        	return false;
        }
	}
	
	public boolean isDumpOnOOME() {
		// True only above minor version 5 when the exact flag is among the JVM input arguments; if
		// reading them fails, the empty list gives false.
		if (VersionUtils.getMinorVersion() > 5) {
			List inputArgs = new ArrayList();
			try {
				inputArgs = (List)java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() {
						return ManagementFactory.getRuntimeMXBean().getInputArguments();
					}
				});
			}
			catch (PrivilegedActionException e) {
			}
			return inputArgs.contains("-XX:+HeapDumpOnOutOfMemoryError");
		}
		return false;
	}

	public void setDumpOnOOME(final boolean enable) {
		if (VersionUtils.getMinorVersion() > 5) {
			try {
				java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws IOException, InterruptedException {
						// Same context class loader handling as dumpHeap, reset to null in
						// finally.
						String pb = System.getProperty("javax.management.builder.initial");
						if (pb != null) {
							Class pbClass = findClass(pb);
							if (pbClass != null) {
								Thread.currentThread().setContextClassLoader(pbClass.getClassLoader());
							}
						}

						try {
							MBeanServer server = ManagementFactory.getPlatformMBeanServer();
							HotSpotDiagnosticMXBean hsdb = ManagementFactory.newPlatformMXBeanProxy(server, 
									"com.sun.management:type=HotSpotDiagnostic", 
									HotSpotDiagnosticMXBean.class);
							// Sets the writable VM option; enabling also sets HeapDumpPath,
							// through sun.management.Flag called reflectively, to
							// <agentDir>/java_<pid>.hprof. Any failure here is logged as a warning
							// and the method returns normally.
							hsdb.setVMOption("HeapDumpOnOutOfMemoryError", Boolean.toString(enable));
							if (enable) {
								Class flag = Class.forName("sun.management.Flag");
								Method setStringValue = flag.getDeclaredMethod("setStringValue", new Class[]{String.class, String.class});
								setStringValue.setAccessible(true);
								setStringValue.invoke(null, new Object[]{"HeapDumpPath", getAgentDir() + File.separator + "java_" + getVMPid() + ".hprof"});
							}
						}
						catch (Throwable t) {
							Log.getLogger().warn("setDumpOnOOME error: " + t);
							return null;
						}
						finally {
							Thread.currentThread().setContextClassLoader(null);
						}
						return null;
					}
				});
				
			}
			catch (PrivilegedActionException e) {
				Log.getLogger().error("setDumpOnOOME", e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		// decompiles a JDK class as a local test
		Decompiler dc = new Decompiler();
		dc.setOption("pretty", "yes");
		dc.setOption("style", "sun");
		StringWriter dco = new StringWriter();
		StringWriter dce = new StringWriter();
		dc.setErr(new PrintWriter(dce));
		boolean success;
		try {
			dc.decompile("java.io.BufferedInputStream", dco, null);
			success = true;
		}
		catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		dco.flush();
		dce.flush();
		System.out.println(success ? dco.toString() : dce.toString());
	}
}
