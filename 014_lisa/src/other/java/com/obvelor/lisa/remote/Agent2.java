package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.instrument.ColdSwapper;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

public class Agent2 {
	/**
	 * Minimum LisaAgent.jar version this class accepts. Both it and Agent.AGENT_VERSION go through
	 * VersionUtils.toInt, and premain exits if the actual version compares lower.
	 */
	private static String AGENT_MIN_VERSION = "5.0.9.5";
	/** Handle to the agent's instrumentation instance */
	private static Instrumentation s_inst;

	/** Used to keep a list of the class loaders already seen */
	@SuppressWarnings("unchecked")
	private static final Map s_classLoaders = Collections
			.synchronizedMap(new WeakHashMap());

	/** Are we logging instrumentation */
	private static boolean s_logInstrumentation = "true".equals(System
			.getProperty("lisa.log.instrumentation"));

	/** Agent name passed in the agent arguments */
	private static String s_name;

	/** Optional agent token passed in the agent arguments */
	private static String s_token;

	/** Connection url passed in the agent arguments */
	private static String s_connection;

	/** Method invoked by the JVM as part of the initialization */
	public static void premain(String agentArgs, Instrumentation inst) {
		// check if we found class
		try {
			// Probes for Agent first. Only if it is not visible from here does premain try to put
			// LisaAgent.jar on the bootstrap search path.
			Class.forName("com.obvelor.lisa.remote.Agent");
		} catch (Throwable t) {
			String version = System.getProperty("java.version", "");
			// Splits on dots and underscores. For example, "1.6.0_45" gives major 1 and minor 6.
			String[] versions = version.split("\\.|_");
			int majorVersion = versions.length > 0 ? Integer
					.parseInt(versions[0]) : -1;
			int minorVersion = versions.length > 1 ? Integer
					.parseInt(versions[1]) : -1;
			String vendor = System.getProperty("java.vendor", "");
			String vmName = System.getProperty("java.vm.name", "");
			boolean isIbm = vmName.toLowerCase().indexOf("ibm") != -1
					|| vendor.toLowerCase().indexOf("ibm") != -1;
			
			// The jar is looked for beside the jar this class came from, or in user.dir as a
			// fallback (see getAgentDir).
			File jf = new File(getAgentDir() + File.separator + "LisaAgent.jar");
			// we try to add LisaAgent.jar to the bootstrap classpath
			if (majorVersion > 1 || (majorVersion > 0 && minorVersion > 5)) {
				// Runs when major > 1, or major 1 with minor > 5, so "1.6.x" and "11.0.2" qualify.
				try {
					if (jf.exists()) {
						inst.appendToBootstrapClassLoaderSearch(new JarFile(jf));
					}
				} catch (Throwable tt) {
					// ignore this
				}
			}

			// Second probe, made after the optional append. If Agent is still missing, the JVM
			// cannot run the agent, so the user is told how to set the boot classpath by hand.
			try {
				Class.forName("com.obvelor.lisa.remote.Agent");
			} catch (Throwable tt) {
				// we couldn't find classes; fail and tell user
				System.err
						.println("Agent classes could not be found. Make sure LisaAgent.jar is present in the agent directory.");
				System.err
						.println("You may try to add it explicitly to the bootstrap classpath using one of the following arguments:");
				// The IBM-specific property is printed only when the vendor or VM name contains
				// "ibm".
				if (isIbm) {
					System.err
							.println("-Dibm.jvm.bootclasspath=<path to LisaAgent.jar>");
				}
				System.err
						.println("-Xbootclasspath/p:<path to LisaAgent.jar>");
				System.err
						.println("-Xbootclasspath/a:<path to LisaAgent.jar>");
				// Stops the whole JVM with status 1 before the application's main runs.
				System.exit(1);
			}
		}

		// check agent version
		int actual = VersionUtils.toInt(Agent.AGENT_VERSION);
		// From here on Agent is known to load, so its version constant can be read.
		int required = VersionUtils.toInt(AGENT_MIN_VERSION);
		if (actual < required) {
			System.out.println("Required LISA Agent version: "
					+ AGENT_MIN_VERSION + ". Actual: "
					+ Agent.AGENT_VERSION + ". Please upgrade LisaAgent.jar. Exiting...");
			// A jar older than AGENT_MIN_VERSION also ends the JVM rather than running mismatched
			// classes.
			System.exit(1);
		}
		
		// We're good to go, let's init the instance
		s_inst = inst;

		// Set agent2 for Agent to use
		Agent.getInstance().setAgent2(new Agent2());

		// Add all the already loaded class loaders
		Class[] loaded = inst.getAllLoadedClasses();
		// Seeds the loader map and ColdSwapper with classes loaded before the transformer was
		// added. The transformer only sees classes loaded after that point. Bootstrap classes
		// report a null loader and are skipped.
		for (int i = 0; i < loaded.length; i++) {
			if (loaded[i].getClassLoader() != null) {
				s_classLoaders.put(loaded[i].getClassLoader(), Boolean.TRUE);                            
				ColdSwapper.getInstance().setLoaderByName(loaded[i].getName(), loaded[i].getClassLoader());
			}
		}

		// Extract the parameters
		String[] fargs = new String[3];
		// Expected form is "name=a,token=b,url=c". A null argument string yields no entries, and
		// every value stays null.
		String[] args = (agentArgs != null ? agentArgs.split(",")
				: new String[0]);

		for (int i = 0; i < args.length; i++) {
			// Limit 2 keeps any further '=' inside the value. Entries without '=' and unknown keys
			// are ignored, and a repeated key keeps its last value.
			String[] keyVal = args[i].split("=", 2);
			if (keyVal.length == 2) {
				if ("name".equals(keyVal[0])) {
					fargs[0] = keyVal[1];
				} else if ("token".equals(keyVal[0])) {
					fargs[1] = keyVal[1];
				} else if ("url".equals(keyVal[0])) {
					fargs[2] = keyVal[1];
				}
			}
		}

		if (s_logInstrumentation)
			Log.getLogger().debug("Loading Transformer...");
		// The statics are assigned in the same expression, so getName, getToken and getConnection
		// return exactly what the transformer was given.
		Agent2Transformer transformer = new Agent2Transformer(s_name = fargs[0],
				s_token = fargs[1], s_connection = fargs[2]);
		if (s_logInstrumentation)
			Log.getLogger().debug("Transformer loaded...");
		// Add our transformer
		inst.addTransformer(transformer);

	}
	
	/** Method invoked by the JVM as part of the initialization */
	public static void agentmain(String agentArgs) {
	}
	
	public static void main(String[] args) {
		System.out.println("Lisa Agent: " + Agent.AGENT_VERSION);
	}

	public void hotSwap(Class clazz, byte[] classfileBuffer) {
		if (s_logInstrumentation)
			Log.getLogger().debug(
					"[" + Thread.currentThread().getName() + "] HotSwapping "
							+ clazz.getName());
		// Redefines one class in place. Rejected redefinitions, unmodifiable classes and verifier
		// failures are logged only as warnings. Anything else is logged as an error. Nothing is
		// rethrown to the caller.
		try {
			s_inst.redefineClasses(new ClassDefinition[] { new ClassDefinition(
					clazz, classfileBuffer) });
		} catch (Throwable e) {
			// These aren't real errors, we just move on
			if (e instanceof UnsupportedOperationException && e.getMessage().startsWith("class redefinition failed")){
				Log.getLogger().warn("hotSwap " + clazz.getName() + ": " + e.toString());
			} else if (e instanceof UnmodifiableClassException) {
				Log.getLogger().warn("hotSwap " + clazz.getName() + ": " + e.toString());
			} else if (e instanceof InternalError && e.getCause() instanceof UnmodifiableClassException) {
				Log.getLogger().warn("hotSwap " + clazz.getName() + ": " + e.getCause().toString());
			} else if (e instanceof VerifyError) {
                                Log.getLogger().warn("hotSwap " + clazz.getName() + ": " + e.toString());
                        } else {
				Log.getLogger().error("hotSwap " + clazz.getName(), e);
			}
			
		}
	}

	public static String getName() {
		return s_name;
	}

	public static String getToken() {
		return s_token;
	}

	public static String getConnection() {
		return s_connection;
	}

	/**
	 * @return the classLoaders the instance has detected so far
	 */
	@SuppressWarnings("unchecked")
	static Map getClassLoaders() {
		return s_classLoaders;
	}

	/** Returns the size of an object in bytes */
	public long getObjectSize(Object o) {
		return s_inst.getObjectSize(o);
	}

	/** Returns a list of all known class loaders */
	public List getLoadedClassLoaders() {
		// Iterating keySet of a synchronizedMap requires holding the map's lock. Callers get a
		// copy that later loader registrations do not change.
		synchronized (s_classLoaders) {
			return new ArrayList(s_classLoaders.keySet());
		}
	}

	/** Returns a list of all loaded classes */
	public List getLoadedClasses() {
		// Snapshot of the classes loaded at the time of the call.
		return Arrays.asList(s_inst.getAllLoadedClasses());
	}

	/** Returns a relationship tree of the loaded classes */
	public ClassNode getClassNodes(String fromPath) {
		// The tree is rebuilt from every loaded class on each call. The fromPath argument is not
		// used here.
		ClassNode root = new ClassNode();
		Class[] loaded = s_inst.getAllLoadedClasses();
		for (int i = 0; i < loaded.length; i++) {
			root.addPath(loaded[i].getName(), loaded[i].getModifiers());
		}
		return root;
	}

	/**
	 * Registers the socket and servlet intercepts and processes the hot swap
	 * rules. Called once the agent has started.
	 */
	static void processDelayedRules() {
		// Socket intercepts registered after startup; Agent2Transformer calls this from a separate
		// thread about one second after starting the agent.
		Rules
				.addIntercept(
						"com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher",
						"java.net.Socket", "bind", "(Ljava/net/SocketAddress;)V", true);
		Rules
				.addIntercept(
						"com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher",
						"java.net.Socket", "connect",
						"(Ljava/net/SocketAddress;I)V", true);
		Rules
				.addIntercept(
						"com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher",
						"java.net.Socket", "close", "()V", true);
		Rules
				.addIntercept(
						"com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher",
						"java.net.SocketInputStream", "read", "([BII)I",
						true);
		Rules
				.addIntercept(
						"com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher",
						"java.net.SocketOutputStream", "socketWrite",
						"([BII)V", true);

		// do the servlet stuff...
		if (Agent.getInstance().findClasses("javax.servlet.http.HttpServlet").length > 0) {
			// Servlet intercepts are added only if HttpServlet is already loaded when the delayed
			// rules run.
			Rules
					.addIntercept(
							"javax.servlet.http.HttpServlet",
							"service",
							"(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V",
							true); // use this to catch all servlet calls
			Rules
					.addIntercept(
							"javax.servlet.http.HttpServlet",
							"doGet",
							"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
							true);
			Rules
					.addIntercept(
							"javax.servlet.http.HttpServlet",
							"doPost",
							"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
							true);
		}

		// HotSwap rules processing
		Agent.getInstance().getHotSwapper().processRules();
	}

	public static String getAgentDir() {

		// Resource name of this class, e.g. "/com/obvelor/lisa/remote/Agent2.class".
		String classFile = "/" + Agent2.class.getName().replace('.', '/')
				+ ".class";
		// For a class inside a jar, getFile returns "file:/<path>/LisaAgent.jar!/com/...". The
		// text between "file:" and '!' is the jar path.
		String jarUrl = Agent2.class.getResource(classFile).getFile();
		// file:/<path>/LisaAgent.jar!/com/obvelor/lisa/remote/Agent2.class

		if (jarUrl.length() > "file:".length()
				&& jarUrl.indexOf('!') != -1) {
			String jarPath = jarUrl.substring("file:".length(), jarUrl
					.indexOf('!'));
			// Only the escapes for ':' and space are decoded. Other percent escapes remain, and
			// the exists check below then fails.
			if (jarPath != null && jarPath.indexOf("%3a") != -1) {
				jarPath = jarPath.replaceAll("%3a", ":");
			}
			if (jarPath != null && jarPath.indexOf("%20") != -1) {
				jarPath = jarPath.replaceAll("%20", " ");
			}
			File jarFile = new File(jarPath);
			// A jar path that does not exist, or a class not loaded from a jar, falls back to
			// user.dir.
			if (jarFile.exists()) {
				return jarFile.getParentFile().getAbsolutePath();
			}
		}

		// not loaded from a jar; fall back to the working directory
		return System.getProperty("user.dir");
	}
}
