/*
 * Routes intercepted method calls into one of three pipelines (record, playback or validate),
 * chosen by the mode in Rules.virtualize_startup_mode. The start and stop methods switch that mode
 * and tell each of the seven protocol managers about it. Recording pairs methodPreRecord with
 * methodPostRecord through a per-thread stack of VSEFrame objects: the pre call pushes a frame,
 * and the post call pops it, checks that it matches, fills in result, state and timing, and sends
 * it through JMSAgentClient. Playback and validation go through methodHijack, which tries a
 * Responder first, then custom interceptors, protocol managers and VSEJitter, and otherwise sends
 * the frame and replays the answer it gets back. Most entry points turn on TransactionDispatcher's
 * suspend flag while they work, so that calls they make themselves are not intercepted again.
 */
package com.obvelor.lisa.remote.vse;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.ExceptionDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.JNDIDispatcher;
import com.obvelor.lisa.remote.transactions.interceptors.GUIInterceptor;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpSession;
import com.obvelor.lisa.remote.utils.BytecodeUtils;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.ExtensionUtils;
import com.obvelor.lisa.remote.utils.ExtensionWatcher;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MegaClassLoader;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.Responder;
import com.obvelor.lisa.remote.utils.ServletUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.WLStubUtils;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.remote.utils.YStreamGen;
import com.obvelor.lisa.remote.vse.ejb.VSEEJBManager;
import com.obvelor.lisa.remote.vse.jca.VSEJCAManager;
import com.obvelor.lisa.remote.vse.jdbc.VSEJDBCManager;
import com.obvelor.lisa.remote.vse.jit.VSEJitter;
import com.obvelor.lisa.remote.vse.rmi.VSERMIManager;
import com.obvelor.lisa.remote.vse.sap.VSESAPManager;
import com.obvelor.lisa.remote.vse.tibco.VSETibcoManager;
import com.obvelor.lisa.remote.vse.wm.VSEWMManager;

import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * Dispatches method interception calls to the Virtual Service Environment
 * subsystem of LISA.
 * <p>
 * It is configured with the following settings:
 * 
 * <pre>
 * {@link Rules#virtualize_startup_mode}
 * {@link Rules#virtualize_shallow_recording} 
 * {@link Rules#virtualize_class_loader_mode}
 * {@link Rules#virtualize_record_exceptions} 
 * {@link Rules#virtualize_omit_cstrs} 
 * {@link Rules#virtualize_omit_by_ref} 
 * {@link Rules#virtualize_max_processing_time} 
 * {@link Rules#dispatcher_vse_disabled}
 * </pre>
 * 
 */
@SuppressWarnings("rawtypes")
public class VSEDispatcher {
	/**
	 * Keyed by VSEFrame's class name rather than this class's, so output from the dispatcher lands
	 * in the same logger category as the frames it builds.
	 */
	private static final Log s_vseLogger = Log.getLogger(VSEFrame.class.getName());

	/**
	 * Values compared against Rules.virtualize_startup_mode. Zero means pass-through: none of the
	 * record, playback or validate paths run, and initVSEStatus leaves all three status flags
	 * false.
	 */
	private static final int VIRTUALIZE_NONE = 0;
	private static final int VIRTUALIZE_RECORD = 1;
	private static final int VIRTUALIZE_PLAYBACK = 2;
	private static final int VIRTUALIZE_VALIDATE = 3;

	/**
	 * Values of Rules.virtualize_class_loader_mode. methodHijack reads them to choose the context
	 * class loader it installs while it turns a returned frame into a result.
	 */
	private static final int CLASSLOADER_RET = 0;
	private static final int CLASSLOADER_SRC = 1;
	private static final int CLASSLOADER_SYSTEM = 2;
	private static final int CLASSLOADER_NONE = 3;

	/**
	 * Registers each stack that getCallStack creates, so that getCallStacks and clearCallStacks
	 * can reach the stacks of other threads. The Boolean value carries no meaning; only the keys
	 * are used.
	 */
	private static final Map s_callStacks = Collections.synchronizedMap(new IdentityWeakReferenceMap()); // <Stack,Boolean>
	/**
	 * This thread's stack of VSEFrame objects. methodPreRecord pushes onto it and methodPostRecord
	 * pops from it, so each pre call must be matched by one post call on the same thread.
	 */
	private static final ThreadLocal s_callStack = new ThreadLocal(); // <Stack<VSEFrame>>
	/**
	 * Used only as a non-null marker. suspendDispatching stores it in s_trackMonitor, and
	 * isDispatchingSuspended tests that thread-local for non-null.
	 */
	private static final Object s_monitor = new Object();
	private static final ThreadLocal s_trackMonitor = new ThreadLocal();
	/**
	 * Session id that pushSession stores when its push argument is false; getSessionId uses it as
	 * the last fallback.
	 */
	private static final ThreadLocal s_sessionId = new ThreadLocal();
	/**
	 * One BeanShell interpreter per thread, created the first time pushSession needs one and then
	 * reused. Variables such as $3 left by an earlier call with more arguments keep their values
	 * until something overwrites them.
	 */
	private static final ThreadLocal s_interpreter = new ThreadLocal();
	/**
	 * Maps a frame's cHash to a frame id. methodHijack stores an entry in validate mode when the
	 * answer is NO_HIJACK; methodPostRecord removes that entry and gives the recorded frame the
	 * stored id. A recorded frame with no entry is not sent.
	 */
	private static final Map s_validatingMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Maps a source object to a session id, filled by pushSession when push is true. getSessionId
	 * looks here second.
	 */
	private static final Map s_sessionMap = Collections.synchronizedMap(new IdentityWeakReferenceMap());
	/**
	 * Maps a bean instance to its EJBObject or primary key, filled by methodTrackEJBSessions. It
	 * is synchronized, like the maps around it.
	 */
	private static final Map s_ejbTrackingMap = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Class names left out of both recording and playback. Every check tests both the interface
	 * name from getInterfaceName and the runtime class name of src.
	 */
	private static final Set s_unvirtualized = Collections.synchronizedSet(new HashSet());

	/**
	 * Synthetic transaction frame of the methodHijack call running on this thread. It is set right
	 * after attachTransactionFrame and cleared in that method's outer finally.
	 */
	private static ThreadLocal s_syntheticFrame = new ThreadLocal(); // <TransactionFrame>
	/**
	 * Each change and each copy synchronizes on the list itself. Interceptor loops work on an
	 * array snapshot, so watcher callbacks can change the list while interceptors are running.
	 */
	private static final ArrayList s_customInterceptors = new ArrayList(); // List<IVSEInterceptor>

	/**
	 * Time of the last stack dump caused by exceeding the maximum processing time. It limits those
	 * dumps to at most about one per interval across all threads, with no lock around reads or
	 * writes.
	 */
	private static long s_lastMaxStackTime = System.currentTimeMillis();

	/**
	 * Filled once by registerProtocolManagers; the keys are lower-cased schemes. If two managers
	 * report the same scheme, the one later in s_protocolManagers replaces the earlier one.
	 */
	private static final Map s_procotolManagerByNormalizedProtocolScheme = new HashMap(); // Map<String,VSEProtocolManager>
	/**
	 * The order here is the order in which every pre-record, post-record and hijack loop asks the
	 * managers. A loop returns as soon as a manager gives it a decisive value, so managers further
	 * down are not asked.
	 */
	private static final VSEProtocolManager[] s_protocolManagers = { //
	new VSEEJBManager(), //
	new VSERMIManager(), //
	new VSEJCAManager(), //
	new VSEJDBCManager(), //
	new VSETibcoManager(), //
	new VSEWMManager(), //
	new VSESAPManager(), //
	};

	static {
		// Each tracker gives a class, a method, its descriptor and a script in which $1 is the
		// first argument. pushSession handles these four spec and method pairs in Java code and
		// evaluates the script only for trackers outside them.
		Rules.addSessionTracker("javax.servlet.http.HttpServlet", "service",
				"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
				"return $1.getSession(false) != null ? $1.".concat("getSession(false).getId() : null;"), false);
		Rules.addSessionTracker("javax.ejb.SessionBean", "setSessionContext", "(Ljavax/ejb/SessionContext;)V",
				"return $1.getEJBObject().getHandle().toString();", true);
		Rules.addSessionTracker("javax.ejb.EntityBean", "setEntityContext", "(Ljavax/ejb/EntityContext;)V",
				"return $1.getPrimaryKey().toString();", true);
		Rules.addSessionTracker("java.awt.event.ActionListener", "actionPerformed",
				"(Ljava/awt/event/ActionEvent;)V", "return GUIInterceptor().getSessionId();", false);
		// Static field initializers run in textual order before this block, so s_protocolManagers
		// is already filled when the scheme map is built.
		registerProtocolManagers();
	}

	private static void registerProtocolManagers() {
		// Managers whose scheme is null can still be reached by name through virtualizeProtocol,
		// but not through virtualizeURI. For example, a scheme "Abc" is stored under "abc".
		int nprotocolManagers = s_protocolManagers.length;
		for (int iprotocolManager = 0;iprotocolManager < nprotocolManagers;iprotocolManager++) {
			VSEProtocolManager protocolManager = s_protocolManagers[iprotocolManager];
			String protocolScheme = protocolManager.getScheme();
			if (protocolScheme != null) {
				String normalizedProtocolScheme = protocolScheme.toLowerCase();
				s_procotolManagerByNormalizedProtocolScheme.put(normalizedProtocolScheme, protocolManager);
			}
		}
	}

	/**
	 * @return the protocol managers for this agent.
	 */
	public static VSEProtocolManager[] getProtocolManagers() {
		// Returns the internal array itself, not a copy, so writing into it changes the managers
		// that every loop in this class iterates over.
		return s_protocolManagers;
	}

	/**
	 * Listens for creation, deletion, and modification of VSE extensions.
	 */
	public static void initExtensions() {
		// Each callback changes s_customInterceptors only while holding its lock and calls
		// XStreamFactory.resetStreams after each change. The number 4 is passed as given to the
		// notification.
		ExtensionUtils.addWatcher(new ExtensionWatcher() {
			public void onExtensionAdded(String path, String ext) {
				IVSEInterceptor icp = ExtensionUtils.getVSEInterceptorForExt(path, ext);
				if (icp != null) {
					synchronized (s_customInterceptors) {
						s_customInterceptors.add(icp);
					}
					XStreamFactory.resetStreams();
					s_vseLogger.info("Loaded custom VSE extension " + ext + " from " + path);
					JMSAgentClient.sendNotification(new Notification(4,
							"Loaded custom VSE extension " + ext + " from " + path));
				}
			}

			// Removes the first interceptor whose class name equals ext, then loads the extension
			// again. Because removal and addition take the lock separately, a snapshot taken in
			// between holds neither version. If loading returns null, the extension stays removed
			// and no notification is sent.
			public void onExtensionModified(String path, String ext) {
				synchronized (s_customInterceptors) {
					for (int i = 0;i < s_customInterceptors.size();i++) {
						if (s_customInterceptors.get(i).getClass().getName().equals(ext)) {
							s_customInterceptors.remove(i);
							XStreamFactory.resetStreams();
							break;
						}
					}
				}

				IVSEInterceptor icp = ExtensionUtils.getVSEInterceptorForExt(path, ext);
				if (icp != null) {
					synchronized (s_customInterceptors) {
						s_customInterceptors.add(icp);
					}
					XStreamFactory.resetStreams();
					s_vseLogger.info("Reloaded custom VSE extension " + ext + " from " + path);
					JMSAgentClient.sendNotification(new Notification(4,
							"Reloaded custom VSE extension " + ext + " from " + path));
				}
			}

			// The log entry and the notification are produced even when no loaded interceptor had
			// that class name.
			public void onExtensionDeleted(String path, String ext) {
				synchronized (s_customInterceptors) {
					for (int i = 0;i < s_customInterceptors.size();i++) {
						if (s_customInterceptors.get(i).getClass().getName().equals(ext)) {
							s_customInterceptors.remove(i);
							XStreamFactory.resetStreams();
							break;
						}
					}
				}
				s_vseLogger.info("Removed custom VSE extension at " + path);
				JMSAgentClient.sendNotification(new Notification(4,
						"Removed custom VSE extension " + ext + " from " + path));
			}
		});
	}

	/**
	 * Initializes the VSE status for this agent.
	 */
	public static void initVSEStatus() {
		// All three flags come from the same mode value, so at most one of them ends up true.
		AgentInfo2.setVSERecording(Rules.virtualize_startup_mode.get() == VIRTUALIZE_RECORD);
		AgentInfo2.setVSEPlayingBack(Rules.virtualize_startup_mode.get() == VIRTUALIZE_PLAYBACK);
		AgentInfo2.setVSEValidating(Rules.virtualize_startup_mode.get() == VIRTUALIZE_VALIDATE);
	}

	/**
	 * If true, VSE functionality is disabled.
	 * 
	 * @param b
	 */
	public static void setDisabled(boolean b) {
		// Every entry point reads this flag at its start, so a change takes effect at the next
		// intercepted call; calls already running finish on their current path.
		Rules.dispatcher_vse_disabled.set(b);
	}

	/**
	 * Instruct the VSE system to only record information for the outermost stack
	 * frame.
	 * 
	 * @param b
	 */
	public static void setShallowRecording(boolean b) {
		Rules.virtualize_shallow_recording.set(b);
	}

	/**
	 * Instruct the VSE system to not record arguments for methods that use them
	 * by reference (e.g., void foo(Bar myBar)). Instead, a stub that returns
	 * without disturbing the method's arguments will be recorded.
	 * 
	 * @param b
	 */
	public static void setOmitByRef(boolean b) {
		Rules.virtualize_omit_by_ref.set(b);
	}

	/**
	 * The current VSE synthetic {@link TransactionFrame} or null if none.
	 * 
	 * @return
	 */
	public static TransactionFrame getCurrentSyntheticFrame() {
		// Not null only while methodHijack runs on this thread and a transaction frame was current
		// when it started.
		return (TransactionFrame) s_syntheticFrame.get();
	}

	public static Set getCallStacks() {
		// The copy is made while holding the synchronized map's own lock, so callers iterate over
		// a snapshot that threads registering new stacks cannot change.
		synchronized (s_callStacks) {
			return new HashSet(s_callStacks.keySet());
		}
	}

	/**
	 * Clear the VSE call stacks and return the total number frames removed.
	 * 
	 * @return
	 */
	public static int clearCallStacks() {
		// Empties the stacks of other threads in place. For example, two threads holding 2 and 1
		// frames give a result of 3. A thread in the middle of recording then finds an empty stack
		// in methodPostRecord, logs a warning and returns NO_HIJACK.
		int total = 0;
		Iterator i = getCallStacks().iterator();
		while (i.hasNext()) {
			Stack stack = (Stack) i.next();
			total += stack.size();
			stack.clear();
		}
		return total;
	}

	public static List getCustomInterceptors() {
		// Returns a copy, so callers can iterate while watcher callbacks change the list.
		synchronized (s_customInterceptors) {
			return new ArrayList(s_customInterceptors);
		}
	}

	/**
	 * Array copy for the interceptor loops. The lock is released before any interceptor is called,
	 * so an interceptor that triggers a watcher callback does not block on it.
	 */
	private static Object[] getInterceptorSnapshot() {
		synchronized (s_customInterceptors) {
			return s_customInterceptors.toArray();
		}
	}

	public static boolean isManualRecordingMode() {
		// Read from Rules on every call, so no value is cached here.
		return Rules.getBoolean(Rules.VIRTUALIZE_MANUAL_QUERY, false);
	}

	public static VSEFrame getStoredFrame(String name) {
		// Returns the stored frame of the first manager that has this name and a non-null stored
		// frame. A null name throws NullPointerException from name.equals.
		for (int i = 0;i < s_protocolManagers.length;i++) {
			if (name.equals(s_protocolManagers[i].getName())) {
				VSEFrame stored = s_protocolManagers[i].getStoredFrame();
				if (stored != null) {
					return stored;
				}
			}
		}
		return null;
	}

	public static IVSEInterceptor getInterceptor(String ext) {
		// Matches on the interceptor's fully qualified class name, the same key the watcher
		// callbacks use; the first match wins.
		Object[] interceptors = getInterceptorSnapshot();
		for (int i = 0;i < interceptors.length;i++) {
			if (interceptors[i].getClass().getName().equals(ext)) {
				return (IVSEInterceptor) interceptors[i];
			}
		}
		return null;
	}

	public static void suspendDispatching(boolean b) {
		// Per-thread only. The dispatch paths in this class check
		// TransactionDispatcher.isDispatchingSuspended, not this flag.
		s_trackMonitor.set(b ? s_monitor : null);
	}

	public static boolean isDispatchingSuspended() {
		return s_trackMonitor.get() != null;
	}

	/**
	 * Start recording in the VSE system.
	 */
	public static void startVSERecording() {
		// Logs only on a real change of mode, but it always resets the flags and notifies every
		// manager, even when recording was already on.
		if (Rules.virtualize_startup_mode.get() != VIRTUALIZE_RECORD) {
			s_vseLogger.info("Starting VSE recording...");
		}

		Rules.virtualize_startup_mode.set(VIRTUALIZE_RECORD);

		AgentInfo2.setVSERecording(true);
		AgentInfo2.setVSEPlayingBack(false);
		AgentInfo2.setVSEValidating(false);

		for (int i = 0;i < s_protocolManagers.length;i++) {
			s_protocolManagers[i].onVSERecording();
		}
	}

	/**
	 * Start playback in the VSE system.
	 */
	public static void startVSEPlayback() {
		// As with recording, the log entry marks a real change, while the status flags and the
		// onVSEPlayback calls happen on every invocation.
		if (Rules.virtualize_startup_mode.get() != VIRTUALIZE_PLAYBACK) {
			s_vseLogger.info("Starting VSE playback...");
		}

		Rules.virtualize_startup_mode.set(VIRTUALIZE_PLAYBACK);

		AgentInfo2.setVSERecording(false);
		AgentInfo2.setVSEPlayingBack(true);
		AgentInfo2.setVSEValidating(false);

		for (int i = 0;i < s_protocolManagers.length;i++) {
			s_protocolManagers[i].onVSEPlayback();
		}
	}

	/**
	 * Set the VSE system into a validation mode.
	 */
	public static void startVSEValidation() {
		// Validation runs both pipelines: methodPreRecord and methodPostRecord record, and
		// methodHijack answers. The two halves are tied together through s_validatingMap.
		if (Rules.virtualize_startup_mode.get() != VIRTUALIZE_VALIDATE) {
			s_vseLogger.info("Starting VSE validation...");
		}

		Rules.virtualize_startup_mode.set(VIRTUALIZE_VALIDATE);

		AgentInfo2.setVSERecording(false);
		AgentInfo2.setVSEPlayingBack(false);
		AgentInfo2.setVSEValidating(true);

		for (int i = 0;i < s_protocolManagers.length;i++) {
			s_protocolManagers[i].onVSEValidate();
		}
	}

	/**
	 * Stop the VSE system on this agent.
	 */
	public static void stopVSE() {
		// Mode zero makes every record and hijack entry point return NO_HIJACK, and each manager
		// is told through onVSEPassthrough.
		if (Rules.virtualize_startup_mode.get() != VIRTUALIZE_NONE) {
			s_vseLogger.info("Stopping VSE...");
		}

		Rules.virtualize_startup_mode.set(VIRTUALIZE_NONE);

		AgentInfo2.setVSERecording(false);
		AgentInfo2.setVSEPlayingBack(false);
		AgentInfo2.setVSEValidating(false);

		for (int i = 0;i < s_protocolManagers.length;i++) {
			s_protocolManagers[i].onVSEPassthrough();
		}
	}

	/**
	 * Reset the VSE system.
	 */
	public static void resetVSE() {
		// Same as resetVSE(true): every class known to Rules.getVClasses is excluded.
		resetVSE(true);
	}

	/**
	 * Reset the VSE system.
	 * 
	 * @param unvirtualizeAll
	 *          if false, classes that still have virtualize rules stay virtualized
	 */
	public static void resetVSE(boolean unvirtualizeAll) {
		s_vseLogger.info("Resetting VSE...");

		// Clearing first means that names added by unvirtualize but missing from Rules.getVClasses
		// are no longer excluded after a reset.
		s_unvirtualized.clear();

		// Iterates over a copy, so changes made to Rules' set during the loop do not affect it.
		// For example, with VClasses {A, B}, a virtualize rule only for A and unvirtualizeAll
		// false, only B is excluded.
		Iterator i = new HashSet(Rules.getVClasses()).iterator();
		while (i.hasNext()) {
			String clazz = (String) i.next();
			if (unvirtualizeAll || !Rules.getVirtualizes().containsKey(clazz)) {
				s_unvirtualized.add(clazz);
			}
		}
	}

	/**
	 * @return true if the VSE system on this agent is recording.
	 */
	public static boolean isVSERecording() {
		return Rules.virtualize_startup_mode.get() == VIRTUALIZE_RECORD;
	}

	/**
	 * @return true if the VSE system on this agent is playing back.
	 */
	public static boolean isVSEPlayback() {
		return Rules.virtualize_startup_mode.get() == VIRTUALIZE_PLAYBACK;
	}

	/**
	 * Virtualize the specified class. If the class name includes a colon, assumed
	 * to be a URI that includes a specific protocol at its beginning, and is
	 * passed into {@link #virtualizeURI(String)}.
	 * 
	 * @param clazz
	 */
	public static void virtualize(String clazz) {
		// When hot reloading is disabled, this only logs a warning; neither the hot swapper nor a
		// protocol manager is called.
		if (Rules.virtualize_hot_reload_disabled.get()) {
			s_vseLogger.warn(clazz + " will not be virtualized due to hot swapping being disabled");
			return;
		}
		// A colon marks a URI: "abc:xyz" goes to virtualizeURI, while a plain class name, or null,
		// goes to the hot swapper.
		if (clazz == null || clazz.indexOf(":") == -1) {
			Agent.getInstance().getHotSwapper().virtualize(clazz);
		} else {
			virtualizeURI(clazz);
		}
	}

	/**
	 * Unvirtualize the specified class. If the class name includes a colon,
	 * assumed to be a URI that includes a specific protocol at its beginning, and
	 * is passed into {@link #unvirtualizeURI(String)}.
	 * 
	 * @param clazz
	 */
	public synchronized static void unvirtualize(String clazz) {
		// Synchronized on the class together with revirtualize and isunvirtualized. The hot-reload
		// check is the same as in virtualize.
		if (Rules.virtualize_hot_reload_disabled.get()) {
			s_vseLogger.warn(clazz + " will not be unvirtualized due to hot swapping being disabled");
			return;
		}
		if (clazz == null || clazz.indexOf(":") == -1) {
			// Adds the name itself and also the names of all implementors of every loaded class
			// with that name. Because the dispatch checks also test src.getClass().getName(), this
			// catches calls that arrive through a concrete class.
			s_unvirtualized.add(clazz);

			Class[] clazzes = Agent.getInstance().findClasses(clazz);
			for (int i = 0;i < clazzes.length;i++) {
				Class[] implementors = ClassUtils.getImplementing(clazzes[i]);
				for (int j = 0;j < implementors.length;j++) {
					s_unvirtualized.add(implementors[j].getName());
				}
			}
		} else {
			unvirtualizeURI(clazz);
		}
	}

	/**
	 * Re-virtualize the specified class.
	 * 
	 * @param clazz
	 */
	public synchronized static void revirtualize(String clazz) {
		// There is no hot-reload check and no URI branch here: a name containing a colon is simply
		// removed from the set. Implementors are removed in the same way unvirtualize added them.
		s_unvirtualized.remove(clazz);

		Class[] clazzes = Agent.getInstance().findClasses(clazz);
		for (int i = 0;i < clazzes.length;i++) {
			Class[] implementors = ClassUtils.getImplementing(clazzes[i]);
			for (int j = 0;j < implementors.length;j++) {
				s_unvirtualized.remove(implementors[j].getName());
			}
		}
	}

	/**
	 * Is the specified class unvirtualized?
	 * 
	 * @param clazz
	 * @return true if the specified class is unvirtualized.
	 */
	public synchronized static boolean isunvirtualized(String clazz) {
		// Only this read takes the class lock; the dispatch paths read s_unvirtualized directly
		// and rely on the synchronized set wrapper.
		return s_unvirtualized.contains(clazz);
	}

	/**
	 * Turn on virtualization for the protocol manager identified by
	 * <code>name</code> with the additional configuration properties identified
	 * by <code>properties</code>.
	 * 
	 * @param name
	 * @param properties
	 */
	public static void virtualizeProtocol(String name, Map properties) {
		// Every manager with a matching name is told, not only the first one. An unknown name
		// changes nothing and logs nothing.
		for (int i = 0;i < s_protocolManagers.length;i++) {
			if (name.equals(s_protocolManagers[i].getName())) {
				s_protocolManagers[i].virtualize(properties);
				s_vseLogger.debug("Virtualized Protocol " + name + " " + properties);
			}
		}
	}

	/**
	 * Turn off virtualization for the protocol manager identified by
	 * <code>name</code> with the additional configuration properties identified
	 * by <code>properties</code>.
	 * 
	 * @param name
	 * @param properties
	 */
	public static void unvirtualizeProtocol(String name, Map properties) {
		// Mirrors virtualizeProtocol: every manager with the name receives the properties, and an
		// unknown name is silently ignored.
		for (int i = 0;i < s_protocolManagers.length;i++) {
			if (name.equals(s_protocolManagers[i].getName())) {
				s_protocolManagers[i].unvirtualize(properties);
				s_vseLogger.debug("Unvirtualized Protocol " + name + " " + properties);
			}
		}
	}

	/**
	 * Keep track of this source instance EJBObject.
	 * 
	 * @param src
	 * @param ret
	 */
	public static void methodTrackEJBSessions(Object src, Object ret) {
		// Only non-null pairs are stored. pushSession later looks up its first argument in this
		// map for the session and entity bean trackers.
		if (Agent.DEACTIVATED || Rules.dispatcher_vse_disabled.get()) {
			return;
		}

		if (src != null && ret != null) {
			s_ejbTrackingMap.put(src, ret);
		}
	}

	/**
	 * Push the specified session.
	 * 
	 * @param src
	 * @param spec
	 * @param clazz
	 * @param method
	 * @param signature
	 * @param args
	 * @param code
	 * @param push
	 */
	public static void pushSession(final Object src, final String spec, final String clazz,
			final String method, final String signature, final Object[] args, final String code, final boolean push) {
		// Does nothing when the mode is zero or dispatching is already suspended. Otherwise it
		// suspends dispatching while the session id is computed and always resets the flag to
		// false afterwards. The result goes to s_sessionMap under src when push is true, or to the
		// thread-local otherwise.
		if (Agent.DEACTIVATED || Rules.dispatcher_vse_disabled.get()) {
			return;
		}

		if (Rules.virtualize_startup_mode.get() == VIRTUALIZE_NONE) {
			return;
		} else {
			if (TransactionDispatcher.isDispatchingSuspended()) {
				return;
			} else {
				TransactionDispatcher.suspendDispatching(true);
				try {
					// Runs in a privileged block, so reflection and script evaluation use this
					// code's permissions. Any exception thrown from run, including an EvalError
					// that is not a TargetError, comes back wrapped and is logged in the catch
					// below.
					AccessController.doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws EvalError {
							String sessionId = null;
							// Handles only a servlet's service call whose first argument is
							// recognized as a request; the session id is taken from the wrapper's
							// session if there is one.
							if (ServletUtils.isServlet(spec) && "service".equals(method) && args.length > 0
									&& HttpServletRequest.is(args[0])) {
								HttpServletRequest request = new HttpServletRequest(args[0]);
								HttpSession session = request.getSession();
								if (session != null) {
									sessionId = session.getId();
								}
							} else if ("javax.ejb.SessionBean".equals(spec) && "setSessionContext".equals(method)
									&& args.length > 0) {
								Object ejbObject = s_ejbTrackingMap.get(args[0]);
								if (ejbObject != null) {
									try {
										// Calls getHandle by reflection on the tracked object. If
										// that fails, a warning is logged and sessionId stays
										// null.
										sessionId = ejbObject.getClass().getMethod("getHandle").invoke(ejbObject).toString();
									} catch (Exception e) {
										s_vseLogger.warn(VSEDispatcher.class.getName() + ".pushSession(...): " + e);
									}
								}
							} else if ("javax.ejb.EntityBean".equals(spec) && "setEntityContext".equals(method)
									&& args.length > 0) {
								Object primaryKey = s_ejbTrackingMap.get(args[0]);
								if (primaryKey != null) {
									sessionId = primaryKey.toString();
								}
							} else if ("java.awt.event.ActionListener".equals(spec) && "actionPerformed".equals(method)) {
								sessionId = GUIInterceptor.getSessionId();
							} else {
								// This is the script path for trackers other than the four handled
								// above. $0 is src and $1 to $n are the arguments; for example,
								// two arguments set $1 and $2. A result that is not a String
								// throws ClassCastException, which the outer catch logs.
								Interpreter i = (Interpreter) s_interpreter.get();
								if (i == null) {
									s_interpreter.set(i = new Interpreter());
								}
								i.set("$0", src);
								for (int j = 0;j < args.length;j++) {
									i.set("$" + (j + 1), args[j]);
								}
								try {
									sessionId = (String) i.eval(code);
								} catch (TargetError e) {
									s_vseLogger.warn(VSEDispatcher.class.getName() + ".pushSession(...): "
											+ (e.getTarget() != null ? e.getTarget() : e));
								}
							}
							// A null id is never stored, so an id stored by an earlier call stays
							// in place.
							if (sessionId != null) {
								if (push) {
									s_sessionMap.put(src, sessionId);
								} else {
									s_sessionId.set(sessionId);
								}
							}
							return null;
						}
					});
				} catch (Exception e) {
					s_vseLogger.error("VSEDispatcher.pushSession(" + spec + ": " + clazz + "." + method + "." + signature
							+ ")", e);
				} finally {
					TransactionDispatcher.suspendDispatching(false);
				}
			}
		}
	}

	/**
	 * Returns the session id associated with the specified source object.
	 * 
	 * @param src
	 * @return The specific session id.
	 */
	public static String getSessionId(Object src) {
		String sessionId = null;
		// Looks in three places in order: the root session of the current transaction frame, then
		// the per-source map, then the thread-local. The first non-null value wins.
		TransactionFrame currentFrame = TransactionDispatcher.getCurrentFrame();
		if (currentFrame != null) {
			sessionId = currentFrame.getRootSessionId();
		}

		if (sessionId == null) {
			sessionId = (String) s_sessionMap.get(src);
		}

		if (sessionId == null) {
			sessionId = (String) s_sessionId.get();
		}
		return sessionId;
	}

	public static Stack getCallStack() {
		// The stack is created lazily and registered once per thread, so clearCallStacks can reach
		// it later.
		Stack callStack = (Stack) s_callStack.get();
		if (callStack == null) {
			callStack = new Stack();
			s_callStack.set(callStack);
			s_callStacks.put(callStack, Boolean.TRUE);
		}
		return callStack;
	}

	/**
	 * Catch and process an incoming VSE stack frame. This notifies any registered
	 * IVSEInterceptors and dispatches protocol-specific processing to the
	 * appropriate VSEProtocolManager instances.
	 * 
	 * @param src
	 * @param spec
	 * @param clazz
	 * @param method
	 * @param signature
	 * @param args
	 * @param ret
	 * @return the method return.
	 */
	public static Object methodPreRecord(final Object src, final String spec, String clazz,
			final String method, final String signature, final Object[] args, Object ret) {
		// Returns NO_HIJACK on almost every path, so the real method still runs; only a protocol
		// manager can return a different value. Work is done only in record or validate mode, on a
		// dispatching thread, with dispatching not suspended and the client connected.
		if (Agent.DEACTIVATED || Rules.dispatcher_vse_disabled.get()) {
			return Rules.NO_HIJACK;
		} else
			if ((Rules.virtualize_startup_mode.get() != VIRTUALIZE_RECORD
							&& Rules.virtualize_startup_mode.get() != VIRTUALIZE_VALIDATE)
							|| TransactionDispatcher.isNonDispatchingThread()
							|| TransactionDispatcher.isDispatchingSuspended() || !JMSAgentClient.isConnected()) {
				return Rules.NO_HIJACK;
			} else {
				// Suspends dispatching so that calls made by managers, interceptors and the state
				// tracker are not recorded in turn; the finally block turns it off again.
				TransactionDispatcher.suspendDispatching(true);
				try {
					final String className = getInterfaceName(clazz, src);
					// Excluded calls return before the push. methodPostRecord makes the same check
					// before its pop, so excluded calls neither push here nor pop there.
					if (s_unvirtualized.contains(className)
							|| (src != null && s_unvirtualized.contains(src.getClass().getName()))) {
						return Rules.NO_HIJACK;
					}

					s_vseLogger.dev("VSEDispatcher.methodPreRecord: " + className + "." + method + signature);

					final VSEFrame vframe = new VSEFrame();
					// The clock field first holds the start reading; methodPostRecord subtracts
					// it. For example, a start of 1000 and an end of 1250 give a duration of 250.
					vframe.setTime(System.currentTimeMillis());
					vframe.setClockDuration(TimerUtils.getWallClockTime());
					vframe.setAgentGuid(Agent.getInstance().getGuid());
					vframe.setSpec(spec);
					vframe.setClassName(className);
					vframe.setSource(src);
					vframe.setSessionId(getSessionId(src));
					vframe.setMethod(method);
					vframe.setSignature(signature);
					vframe.setRealSrc(src);

					final Stack callStack = getCallStack();
					// The frame is pushed before the managers run, so a stack size of 1 below
					// means this is the outermost recorded call on the thread.
					callStack.push(vframe);

					Object xret = Rules.NO_HIJACK;
					boolean block = false;
					// A BLOCK result marks the frame as blocked but lets the loop go on. Any value
					// other than BLOCK or NO_HIJACK is returned to the caller at once.
					for (int i = 0;i < s_protocolManagers.length;i++) {
						xret = s_protocolManagers[i].onPreRecord(vframe, src, spec, className, method, signature, args, ret);
						if (xret == Rules.BLOCK) {
							block = true;
						} else if (xret != Rules.NO_HIJACK) {
							return xret;
						}
					}

					final String fclassName = className;
					// Every interceptor is called even after one has blocked, because |= does not
					// short-circuit. The runner returns an autoboxed boolean, which is why the
					// cast to Boolean works.
					Boolean customBlock = (Boolean)AgentSM.runExtensionCode(new AgentSM.Runner() {
						public Object run() {
							boolean localBlock = false;
							Object[] interceptors = getInterceptorSnapshot();
							for (int i = 0;i < interceptors.length;i++) {
								localBlock |= ((IVSEInterceptor) interceptors[i]).onPreRecord(vframe, src,
										fclassName, method, signature, args, ret);
							}
							return localBlock;
						}
					});
					block |= customBlock.booleanValue();

					// Arguments are captured only for a frame that is not blocked and is either
					// outermost or recorded with shallow recording off, and only if a manager has
					// not already set them. For example, with shallow recording on, a call at
					// depth 2 gets no arguments.
					if ((callStack.size() == 1 || !Rules.virtualize_shallow_recording.get()) && !block) {
						if (vframe.getArgumentsLength() == 0) {
							vframe.setArguments(args);
						}
					}

					// The state tracker is notified even for blocked frames, so its view stays in
					// step with the calls that were made.
					VSEStateTracker.onPreRecord(src, className, method, signature, args);
				} catch (Throwable t) {
					Log.getLogger().error("methodPreRecord: " + clazz + "." + method, t);
					return Rules.NO_HIJACK;
				} finally {
					TransactionDispatcher.suspendDispatching(false);

					// methodPostRecord reads the last exception before anything else. Clearing it
					// here keeps an exception set earlier from being taken as one thrown by this
					// call.
					if (Rules.virtualize_record_exceptions.get()) {
						ExceptionDispatcher.setLastException(null);
					}
				}
				return Rules.NO_HIJACK;
			}
	}

	public static Object methodPostRecord(Object src, String spec, String clazz, String method,
			String signature, Object[] args, Object ret) {
		// Uses the same gates as methodPreRecord, so a call that pushed nothing there does not pop
		// here.
		if (Agent.DEACTIVATED || Rules.dispatcher_vse_disabled.get()) {
			return Rules.NO_HIJACK;
		}

		if ((Rules.virtualize_startup_mode.get() != VIRTUALIZE_RECORD
						&& Rules.virtualize_startup_mode.get() != VIRTUALIZE_VALIDATE)
						|| TransactionDispatcher.isNonDispatchingThread()
						|| TransactionDispatcher.isDispatchingSuspended() || !JMSAgentClient.isConnected()) {
			return Rules.NO_HIJACK;
		}

		TransactionDispatcher.suspendDispatching(true);
		try {
			// Read first, before the finally block clears it.
			Throwable lastThrown = ExceptionDispatcher.getLastException();

			String className = getInterfaceName(clazz, src);
			if (s_unvirtualized.contains(className)
					|| (src != null && s_unvirtualized.contains(src.getClass().getName()))) {
				return Rules.NO_HIJACK;
			}

			Stack callStack = getCallStack();
			// The stack can be empty, for example after clearCallStacks has emptied it from
			// another thread.
			if (callStack.isEmpty()) {
				s_vseLogger.warn("VSE call stack is empty while popping " + className + "." + method + signature);
				return Rules.NO_HIJACK;
			}

			VSEFrame vframe = (VSEFrame) callStack.pop();
			Object realSrc = vframe.getRealSrc();
			// Compares the source by identity, plus the class name and method. On a mismatch the
			// whole thread stack is cleared, so outer calls still open then find an empty stack
			// when they return.
			if (realSrc != src || !className.equals(vframe.getClassName()) || !method.equals(vframe.getMethod())) {
				StringBuffer stackShot = new StringBuffer();
				Iterator i = callStack.iterator();
				while (i.hasNext()) {
					stackShot.append("\r\n").append(i.next());
				}
				s_vseLogger.warn("VSEFrame stack is getting mixed up: popped " + vframe + " from " + stackShot
						+ "\r\ninstead of " + className + "." + method);
				callStack.clear();

				return Rules.NO_HIJACK;
			}

			Object xret = Rules.NO_HIJACK;
			boolean block = false;

			// Unlike the pre-record loop, this one stops at the first BLOCK.
			for (int i = 0;!block && i < s_protocolManagers.length;i++) {
				xret = s_protocolManagers[i].onPostRecord(vframe, src, spec, className, method, signature, args, ret);
				if (xret == Rules.BLOCK) {
					block = true;
				} else if (xret != Rules.NO_HIJACK) {
					return xret;
				}
			}

			s_vseLogger.dev("VSEDispatcher.methodPostRecord: " + className + "." + method + signature);

			TransactionFrame frame = TransactionDispatcher.getCurrentFrame();
			// Marks the enclosing transaction frame as one that contains a recorded call.
			if (frame != null) {
				frame.setVSERecord(true);
			}

			// Takes the state from the tracker, which is given the frame's earlier state. Clearing
			// realSrc means the popped frame no longer refers to the live object.
			String state = VSEStateTracker.onPostRecord(src, className, method, signature, args, ret, vframe.getState());
			vframe.setRealSrc(null);

			// With shallow recording off, every frame enters this branch, although a blocked one
			// is still not sent below. With it on, only the outermost frame enters, and only if no
			// manager blocked it.
			if ((!block && callStack.isEmpty()) || !Rules.virtualize_shallow_recording.get()) {
				if (Rules.virtualize_startup_mode.get() == VIRTUALIZE_VALIDATE) {
					vframe.setValidating(true);
					// remove makes each stored id usable only once. With no id from methodHijack
					// under this hash, the frame is dropped.
					String validatingId = (String) s_validatingMap.remove(vframe.cHash());
					if (validatingId == null) {
						return Rules.NO_HIJACK; // invalid object to validate
					}
					vframe.setFrameId(validatingId);
				}

				vframe.setState(state);

				// Turns an exception thrown by the call into throw code. For example, an
				// IllegalStateException with the message say "hi" gives throw new
				// java.lang.IllegalStateException("say \"hi\""). A class with only a (String,
				// Throwable) constructor gets ", null" added, and one with neither constructor
				// gets empty parentheses.
				if (Rules.virtualize_record_exceptions.get() && ret == null && lastThrown != null) {
					Class tClass = lastThrown.getClass();
					StringBuffer code = new StringBuffer("throw new ").append(tClass.getName()).append("(");

					try {
						tClass.getConstructor(String.class);
						code.append("\"").append(escapeCodeString(lastThrown.getMessage())).append("\"");
					} catch (NoSuchMethodException nsme) {
						try {
							tClass.getConstructor(String.class, Throwable.class);
							code.append("\"").append(escapeCodeString(lastThrown.getMessage())).append("\"");
							code.append(", null");
						} catch (NoSuchMethodException nsme_) {
						}
					}
					code.append(");");

					vframe.setUseCode(true);
					vframe.setCode(code.toString());
					// Stored as the result XML as well, so playback in methodHijack sees the
					// "throw" prefix and runs it as code.
					vframe.setResultXML(code.toString());
				}

				// A result already set by a manager is kept.
				if (!vframe.isFrameResultSet()) {
					vframe.setResult(ret);
				}

				// Turns the stored start reading into the elapsed wall-clock time.
				vframe.setClockDuration(TimerUtils.getWallClockTime() - vframe.getClockDuration());
				vframe.setThreadName(ThreadUtils.toString(Thread.currentThread()));
				// Tried again because pushSession may have stored a session id while the call was
				// running.
				if (vframe.getSessionId() == null) {
					vframe.setSessionId(getSessionId(src));
				}

				final String fclassName = className;
				// Interceptors can still block sending at this point; each receives the completed
				// frame.
				Boolean customBlock = (Boolean)AgentSM.runExtensionCode(new AgentSM.Runner() {
					public Object run() {
						boolean localBlock = false;
						Object[] interceptors = getInterceptorSnapshot();
						for (int i = 0;i < interceptors.length;i++) {
							localBlock |= ((IVSEInterceptor) interceptors[i]).onPostRecord(vframe, src,
									fclassName, method, signature, args, ret);
						}
						return localBlock;
					}
				});
				block |= customBlock.booleanValue();

				// A descriptor ending in V is a void method, for example "(Ljava/lang/String;)V".
				// When omitted, it is not sent; constructors named <init> are treated the same way
				// when omit_cstrs is on.
				if (Rules.virtualize_omit_by_ref.get() && signature.endsWith("V")) {
					return Rules.NO_HIJACK;// omitted
				} else if (Rules.virtualize_omit_cstrs.get() && method.equals("<init>")) {
					return Rules.NO_HIJACK;// omitted
				} else {
					if (!block) {
						// arguments2 holds the arguments as they are after the call. methodHijack
						// later copies them into the live arguments through VSEStateMigrator
						// unless omit_by_ref is on. The value returned by sendVSEFrame is not used
						// here.
						if (vframe.getArguments2Length() == 0) {
							vframe.setArguments2(args);
						}
						JMSAgentClient.sendVSEFrame(vframe, false);
					}
				}
			}
		} catch (Throwable t) {
			// Failures are logged and NO_HIJACK is returned, so the real result reaches the
			// caller.
			Log.getLogger().error("methodPostRecord: " + clazz + "." + method, t);
		} finally {
			TransactionDispatcher.suspendDispatching(false);

			if (Rules.virtualize_record_exceptions.get()) {
				ExceptionDispatcher.setLastException(null);
			}
		}
		return Rules.NO_HIJACK;
	}

	/**
	 * Process an incoming VSE stack frame and dispatch protocol-specific actions
	 * to the appropriate VSEProtocolManager.
	 * 
	 * @param src
	 * @param spec
	 * @param clazz
	 * @param method
	 * @param signature
	 * @param args
	 * @return the method return.
	 * @throws Exception
	 */
	public static Object methodHijack(Object src, String spec, String clazz, String method,
			String signature, Object[] args) throws Exception {
		// Returns Rules.NO_HIJACK to let the real method run, or a value that replaces its result.
		// Order of checks: disabled, suspended, responder, then mode and exclusion checks, then
		// interceptors, managers, jitter and finally the remote answer.
		if (Agent.DEACTIVATED || Rules.dispatcher_vse_disabled.get()) {
			return Rules.NO_HIJACK;
		}

		// Because of this check, the suspended variable below is always false, so each place that
		// restores it turns suspension off.
		if (TransactionDispatcher.isDispatchingSuspended()) { // sanity check to
																													// prevent
																													// dead
																													// recursion
			return Rules.NO_HIJACK;
		}

		Responder responder = null;
		boolean suspended = TransactionDispatcher.isDispatchingSuspended();
		TransactionDispatcher.suspendDispatching(true);
		try {
			// The responder lookup runs with dispatching suspended, so its own calls are not
			// intercepted.
			responder = Responder.getResponder(spec, clazz, method, signature, args, src);
		} finally {
			TransactionDispatcher.suspendDispatching(suspended);
		}

		// A responder is used before the mode is checked, so it answers even in record or
		// pass-through mode.
		if (responder != null) {
			TransactionDispatcher.suspendDispatching(true);
			try {
				s_vseLogger.dev("Returning via responder: " + responder);
				return respond(responder, src, spec, clazz, method, signature, args);
			} finally {
				TransactionDispatcher.suspendDispatching(suspended);
			}
		}

		// The rest of this method serves only playback and validate mode.
		if ((Rules.virtualize_startup_mode.get() != VIRTUALIZE_PLAYBACK && Rules.virtualize_startup_mode.get() != VIRTUALIZE_VALIDATE)
						|| TransactionDispatcher.isNonDispatchingThread()
						|| TransactionDispatcher.isDispatchingSuspended() || !JMSAgentClient.isConnected()) {
			return Rules.NO_HIJACK;
		}

		String className = getInterfaceName(clazz, src);
		// Excluded classes skip the block and reach the final NO_HIJACK return at its end.
		if (!s_unvirtualized.contains(className)
				&& (src == null || !s_unvirtualized.contains(src.getClass().getName()))) {
			TransactionDispatcher.suspendDispatching(true);
			try {
				// A synthetic frame is made only when a transaction frame is current; otherwise
				// syntheticFrame is null and every later use checks for that.
				TransactionFrame syntheticFrame = attachTransactionFrame(src, clazz, method, signature, args);
				s_syntheticFrame.set(syntheticFrame);

				// The start time is used both to shorten the replay sleep and for the
				// maximum-processing-time check.
				long start = System.currentTimeMillis();
				try {
					s_vseLogger.dev("Entering VSEDispatcher.methodHijack: " + className + "." + method + signature);

					// When validation is combined with shallow recording, a call made inside an
					// open recorded frame runs live, so only outermost calls are answered.
					if (Rules.virtualize_startup_mode.get() == VIRTUALIZE_VALIDATE && Rules.virtualize_shallow_recording.get()) {
						Stack callStack = getCallStack();
						if (callStack != null) {
							if (!callStack.isEmpty()) {
								TransactionDispatcher.suspendDispatching(false);
								return Rules.NO_HIJACK; // do not virtualize nested frames when
																				// validating
							}
						}
					}

					VSEFrame vframe = new VSEFrame();
					vframe.setAgentGuid(Agent.getInstance().getGuid());
					vframe.setSpec(spec);
					vframe.setClassName(className);
					vframe.setSource(src);
					vframe.setMethod(method);
					vframe.setSignature(signature);
					vframe.setTime(System.currentTimeMillis());
					vframe.setThreadName(ThreadUtils.toString(Thread.currentThread()));
					vframe.setSessionId(getSessionId(src));
					vframe.setValidating(Rules.virtualize_startup_mode.get() == VIRTUALIZE_VALIDATE);

					// PROCEED means nobody has decided yet. Each interceptor gets the previous
					// one's result, and an interceptor's exception is wrapped in VSEException
					// naming that interceptor.
					Object ret = Rules.PROCEED;

					final VSEFrame fvframe = vframe;
					final String fclassName = className;
					ret = AgentSM.runExtensionCode(new AgentSM.Runner() {
						public Object run() {
							Object localRet = Rules.PROCEED;
							Object[] interceptors = getInterceptorSnapshot();
							for (int i = 0;i < interceptors.length;i++) {
								try {
									localRet = ((IVSEInterceptor) interceptors[i]).onPreHijack(fvframe, src, fclassName,
											method, signature, args, localRet);
								} catch (Exception e) {
									throw new VSEException("Custom Extension " + interceptors[i], e);
								}
							}
							return localRet;
						}
					});

					// Managers are asked only while the interceptors have returned PROCEED. The
					// first manager returning something else decides; NO_HIJACK also marks the
					// synthetic frame as not played back.
					if (ret == Rules.PROCEED) {// not veto, etc.
						for (int i = 0;i < s_protocolManagers.length;i++) {
							ret = s_protocolManagers[i].onHijack(vframe, src, spec, className, method, signature, args);
							if (ret != Rules.PROCEED) {
								if (ret == Rules.NO_HIJACK) {
									TransactionDispatcher.suspendDispatching(false);

									if (syntheticFrame != null) {
										syntheticFrame.setVSEPlayback(false);
									}
								}
								return ret;
							}
						}

						// the protocol managers have been notified of the hijack
						// they haven't supplied a return value
						// leaving it up to us to supply the return from the VSE system

						if (Rules.virtualize_omit_by_ref.get() && signature.endsWith("V")) {
							TransactionDispatcher.suspendDispatching(false);
							return null;// omitted
						} else if (Rules.virtualize_omit_cstrs.get() && method.equals("<init>")) {
							return null;// omitted
						} else {
							// A jitter result other than PROCEED is returned directly, before any
							// frame is sent.
							Object jitRet = VSEJitter.evaluate(src, className, method, signature, args);
							if (jitRet != Rules.PROCEED) {
								if (ret == Rules.NO_HIJACK) {
									TransactionDispatcher.suspendDispatching(false);

									if (syntheticFrame != null) {
										syntheticFrame.setVSEPlayback(false);
									}
								}
								return jitRet;
							} else {
								if (vframe.getArgumentsLength() == 0) {
									vframe.setArguments(args);
								}

								// The frame id sent out must equal the id of the frame that comes
								// back; otherwise a VSEException reports both descriptions.
								String oldId = vframe.getFrameId();
								String oldDesc = vframe.toShortString();
								vframe = JMSAgentClient.sendVSEFrame(vframe, true);
								if (vframe != null) {
									String newId = vframe.getFrameId();
									String newDesc = vframe.toShortString();
									if (!oldId.equals(newId)) {
										throw new VSEException("VSE request/response mix-up: sent " + oldDesc + " (" + oldId
												+ ") but received " + newDesc + " (" + newId + ")");
									}

									// The class loader is chosen by mode only when src is set. If
									// the choice fails or gives null, the current context loader
									// is left in place. The finally block always restores the
									// original loader.
									ClassLoader retClassLoader = null;
									ClassLoader current = Thread.currentThread().getContextClassLoader();
									try {
										if (src != null) {
											try {
												if (Rules.virtualize_class_loader_mode.get() == CLASSLOADER_RET) {

													// When WLStubUtils recognizes the result XML,
													// retClassLoader stays null, so the context loader
													// is not changed.
													if (WLStubUtils.isStubInfo(vframe.getResultXML())) {
														// return type is a WebLogic Stub
														// logic would set the context class loader to be null
														retClassLoader = null;
													} else {
														try {
															Class rt = ClassUtils.getReturnType(src.getClass(), method, signature);
															retClassLoader = (rt != null ? rt.getClassLoader() : null);
														} catch (Exception e) {
															s_vseLogger.warn("VSE setting classloader failed due to: " + e);
														}
													}
												} else if (Rules.virtualize_class_loader_mode.get() == CLASSLOADER_SRC) {
													retClassLoader = src.getClass().getClassLoader();
												} else if (Rules.virtualize_class_loader_mode.get() == CLASSLOADER_SYSTEM) {
													retClassLoader = ClassLoader.getSystemClassLoader();
												} else if (Rules.virtualize_class_loader_mode.get() == CLASSLOADER_NONE) {
													retClassLoader = null;
												}
											} catch (Exception e) {
											}
											s_vseLogger.dev("Setting VSE thread classloader to " + retClassLoader);
											if (retClassLoader != null) {
												Thread.currentThread().setContextClassLoader(retClassLoader);
											}
										}

										String xmlRet = vframe.getResultXML();
										// A result starting with "throw", such as the code built
										// in methodPostRecord, is run through execute instead of
										// being taken from getResult.
										if (xmlRet != null && xmlRet.trim().startsWith("throw")) {
											vframe.setUseCode(true);
											vframe.setCode(xmlRet);
										}

										ret = (vframe.isUseCode() ? vframe.execute(src, method, args) : vframe.getResult());
									} finally {
										Thread.currentThread().setContextClassLoader(current);
									}

									// The jitter is given the outcome so that later evaluate calls
									// can use it.
									VSEJitter.analyze(src, className, method, signature, args, ret);

									// In playback, NO_HIJACK only logs a warning and the live
									// method runs; NO_MATCH throws VSENoMatchException to the
									// caller.
									if (Rules.virtualize_startup_mode.get() == VIRTUALIZE_PLAYBACK && ret == Rules.NO_HIJACK) {
										s_vseLogger
												.warn("VSE supplied a no hijack directive. This may or may not be expected. Falling back on live system...");
									}

									if (Rules.virtualize_startup_mode.get() == VIRTUALIZE_PLAYBACK && ret == Rules.NO_MATCH) {
										VSENoMatchException nme = new VSENoMatchException("VSE failed to find a match for " + vframe);
										s_vseLogger.error("VSE failed to find a match for " + vframe, nme);
										throw nme;
									}

									// For a virtual answer, the recorded post-call argument state
									// is copied into the live arguments under src's class loader,
									// unless omit_by_ref is on.
									if (ret != Rules.NO_HIJACK) {
										try {
											// use the callee's classloader while migrating state
											if (src != null) {
												ClassLoader srcClassLoader = src.getClass().getClassLoader();
												if (srcClassLoader != null) {
													Thread.currentThread().setContextClassLoader(srcClassLoader);
												}
											}

											if (!Rules.virtualize_omit_by_ref.get()) {
												VSEStateMigrator.migrateState(vframe.getArguments2(), args);
											}
										} finally {
											Thread.currentThread().setContextClassLoader(current);
										}
									}

									// Only a virtual answer is finished and attached as a child of
									// the current transaction frame; a live fallback just clears
									// the playback mark.
									if (syntheticFrame != null && ret != Rules.NO_HIJACK) {
										finishTransactionFrame(syntheticFrame, ret);
									}

									if (syntheticFrame != null && ret == Rules.NO_HIJACK) {
										syntheticFrame.setVSEPlayback(false);
									}

									// In validate mode the live call goes on to methodPostRecord,
									// which finds this id by cHash and sends the recorded frame
									// under it.
									if (Rules.virtualize_startup_mode.get() == VIRTUALIZE_VALIDATE && ret == Rules.NO_HIJACK) {
										s_validatingMap.put(vframe.cHash(), vframe.getFrameId());
									}

									final VSEFrame fvframe2 = vframe;
									final Object fret = ret;
									// Post-hijack interceptors are chained like the pre-hijack
									// ones; a final PROCEED means the answer computed above is
									// kept.
									Object extRet = AgentSM.runExtensionCode(new AgentSM.Runner() {
										public Object run() {
											Object localRet = fret;
											Object[] interceptors = getInterceptorSnapshot();
											for (int i = 0;i < interceptors.length;i++) {
												try {
													localRet = ((IVSEInterceptor) interceptors[i]).onPostHijack(fvframe2, src,
															fclassName, method, signature, args, localRet);
												} catch (Exception e) {
													throw new VSEException("Custom Extension " + interceptors[i], e);
												}
											}
											return localRet;
										}
									});
									if (extRet == Rules.PROCEED) {
										extRet = ret;
									}

									// Waits out the recorded sleep minus the time already spent.
									// For example, a sleep of 500 with 120 ms elapsed waits 380;
									// with 600 ms elapsed it waits 0.
									long execTime = System.currentTimeMillis() - start;
									long sleep = vframe.getSleep() - execTime;
									if (sleep < 0) {
										sleep = 0;
									}
									s_vseLogger.dev("Sleeping " + vframe.getSleep() + "ms" + " - " + execTime + "ms" + " = "
											+ sleep + "ms");

									ThreadUtils.sleep(sleep);

									// Dumps all stack traces only when this call took longer than
									// the maximum, the last dump is older than the maximum and
									// debug logging is on. For example, with a maximum of 3000, a
									// 3500 ms call logs at most once per 3000 ms.
									if ((System.currentTimeMillis() - start) > Rules.virtualize_max_processing_time.get()
											&& (System.currentTimeMillis() - s_lastMaxStackTime) > Rules.virtualize_max_processing_time
															.get() && s_vseLogger.isDebugEnabled()) {
										s_lastMaxStackTime = System.currentTimeMillis();
										s_vseLogger.debug("VSE Max Processing Time (" + Rules.virtualize_max_processing_time + "ms)"
												+ " exceeded:\r\n" + ThreadUtils.printStackTraces());
									}

									if (extRet == Rules.NO_HIJACK) {
										TransactionDispatcher.suspendDispatching(false);
									}
									return extRet;
								} else {
									// A null frame from the client makes the call run live.
									s_vseLogger.error("Got null frame back. Falling back on live system...");
									TransactionDispatcher.suspendDispatching(false);
									return Rules.NO_HIJACK;
								}
							}
						}
					} else if (ret == Rules.NO_HIJACK) {
						TransactionDispatcher.suspendDispatching(false);

						if (syntheticFrame != null) {
							syntheticFrame.setVSEPlayback(false);
						}
					} else if (syntheticFrame != null) {
						finishTransactionFrame(syntheticFrame, ret);
					}
					return ret;
				} finally {
					s_vseLogger.dev("Exiting VSEDispatcher.methodHijack: " + className + "." + method + signature + " after "
							+ (System.currentTimeMillis() - start) + "ms");
				}
			} finally {
				// Always clears the synthetic frame and suspension, whatever path returned.
				s_syntheticFrame.set(null);
				TransactionDispatcher.suspendDispatching(false);
			}
		}
		TransactionDispatcher.suspendDispatching(false);
		return Rules.NO_HIJACK;
	}

	/**
	 * Builds the answer from a Responder. The return class comes from the responder's named return
	 * type, loaded with the context loader preferred, or else from the method signature; an Object
	 * return is narrowed through BytecodeUtils. YStreamGen then produces the value. Failing to
	 * find the class throws VSEException.
	 */
	private static Object respond(Responder responder, Object src, String spec, String clazz, String method,
			String signature, Object[] args) {
		String className = getInterfaceName(clazz, src);
		if (responder != null) {
			// With a null src, as in a static call, the class is found by name.
			Class srcClass = (src != null ? src.getClass() : Agent.getInstance().findClass(className));
			Class retClass = null;
			try {
				if (responder.getReturn() != null) {
					MegaClassLoader cl = new MegaClassLoader();
					cl.setPreferredLoader(Thread.currentThread().getContextClassLoader());
					retClass = cl.loadClass(responder.getReturn());
				} else {
					// A constructor's result is an instance of srcClass itself, so srcClass is
					// used as the return class.
					retClass = "<init>".equals(method) ? srcClass : ClassUtils.getReturnType(srcClass, method, signature);

					if (retClass.equals(Object.class)) {
						retClass = BytecodeUtils.narrowReturnType(srcClass, retClass, responder.getClassName(), className,
								method, signature);
					}
				}
			} catch (Exception e) {
				throw new VSEException("Unable to determine return class for responder " + responder.toString(), e);
			}

			Object gret = YStreamGen.query(className, method, args, retClass, null, responder.isAuto());

			// Element 0 is read after getIntercept returns, so any spec it stores there is what
			// the dispatchers receive.
			String[] inOutSpec = new String[] { spec };
			MethodInfo info = Responder.getIntercept(srcClass, inOutSpec, clazz, method, signature);
			if (info != null) {
				String dispatcher = info.getDispatcher();
				// Suspension is lifted only around the replayed enter and exit calls, so the
				// chosen dispatcher records them, and is set again afterwards.
				TransactionDispatcher.suspendDispatching(false);

				// A null dispatcher name means TransactionDispatcher. A name matching none of the
				// three dispatchers gets no calls, but the value is still returned.
				if (dispatcher == null || TransactionDispatcher.class.getName().equals(dispatcher)) {
					TransactionDispatcher.methodEnter(src, inOutSpec[0], clazz, method, signature, 1, args, null);
					TransactionDispatcher.methodExit(src, inOutSpec[0], clazz, method, signature, 1, args, gret);
				} else if (JNDIDispatcher.class.getName().equals(dispatcher)) {
					JNDIDispatcher.methodEnter(src, inOutSpec[0], clazz, method, signature, 1, args, null);
					JNDIDispatcher.methodExit(src, inOutSpec[0], clazz, method, signature, 1, args, gret);
				} else if (ConnectionDispatcher.class.getName().equals(dispatcher)) {
					ConnectionDispatcher.methodEnter(src, inOutSpec[0], clazz, method, signature, 1, args, null);
					ConnectionDispatcher.methodExit(src, inOutSpec[0], clazz, method, signature, 1, args, gret);
				}

				TransactionDispatcher.suspendDispatching(true);
			}
			return gret;
		} else {
			return Rules.NO_HIJACK;
		}
	}

	private static TransactionFrame attachTransactionFrame(final Object src, String clazz, String method,
			String signature, final Object[] args) {
		// The frame is created but not linked here: its clock and CPU fields hold start readings,
		// and finishTransactionFrame attaches it to the current frame. Without a current frame,
		// null is returned.
		TransactionFrame currentFrame = TransactionDispatcher.getCurrentFrame();
		final TransactionFrame syntheticFrame;
		if (currentFrame != null) {
			syntheticFrame = new TransactionFrame();
			syntheticFrame.setAgentGuid(Agent.getInstance().getGuid());
			syntheticFrame.setClassName(clazz);
			syntheticFrame.setSource(src);
			syntheticFrame.setMethod(method);
			syntheticFrame.setSignature(signature);
			syntheticFrame.setTime(System.currentTimeMillis());
			syntheticFrame.setClockDuration(TimerUtils.getWallClockTime());
			syntheticFrame.setCpuDuration(TimerUtils.getThreadCpuTime());
			syntheticFrame.setRealSrc(src);
			syntheticFrame.setVSEPlayback(true);
			syntheticFrame.setArguments(args);
			return syntheticFrame;
		}

		return null;
	}

	private static void finishTransactionFrame(TransactionFrame syntheticFrame, Object ret) {
		// The current frame is dereferenced without a check; this method is called only with a
		// synthetic frame, which exists only when a frame was current at attach time.
		TransactionFrame currentFrame = TransactionDispatcher.getCurrentFrame();
		// Durations are measured against the synthetic frame's own stored start values.
		syntheticFrame.setClockDuration(TimerUtils.getWallClockTime() - syntheticFrame.getClockDuration());
		syntheticFrame.setCpuDuration(TimerUtils.getThreadCpuTime() - syntheticFrame.getCpuDuration());
		syntheticFrame.setResult(ret);

		// Links the frame in both directions, as a child of the current frame and with the current
		// frame as its parent.
		currentFrame.getChildren().add(syntheticFrame);
		syntheticFrame.setParent(currentFrame);
	}

	private static String getInterfaceName(String clazz, Object src) {
		String className = clazz;
		// Only JDK dynamic proxies with at least one interface are renamed. For example, a proxy
		// made for interfaces A and B is reported as A, because it takes the first interface.
		if (src != null && Proxy.isProxyClass(src.getClass())) {
			if (src.getClass().getInterfaces().length > 0) {
				className = src.getClass().getInterfaces()[0].getName();
			}
		}
		return className;
	}

	/**
	 * Escapes text for use inside a double-quoted string literal of generated
	 * code.
	 */
	private static String escapeCodeString(String text) {
		// String.valueOf turns a null message into the text "null". Backslashes are escaped first
		// so that the backslashes added for quotes and line breaks are not doubled. For example,
		// C:\x "y" becomes C:\\x \"y\".
		return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r")
				.replace("\n", "\\n");
	}

	/**
	 * Turns on virtualization for the specified URI. Finds the appropriate
	 * {@link VSEProtocolManager}. The first part of the URI before the colon is
	 * the protocol scheme; the scheme and the rest of the URI are passed to the
	 * protocol manager. An unknown scheme raises a {@link RuntimeException}.
	 * 
	 * @param uri
	 */
	public static void virtualizeURI(String uri) {
		// A null URI or one without a colon is ignored. The split happens at the first colon, so
		// the data part may contain more colons. For example, "Abc:foo:bar" looks up "abc" and
		// passes ("Abc", "foo:bar"), keeping the scheme's original case.
		if (uri != null) {
			int indexOfColon = uri.indexOf(":");
			if (indexOfColon >= 0) {
				String scheme = uri.substring(0, indexOfColon);
				String normalizedProtocolScheme = scheme.toLowerCase();
				VSEProtocolManager protocolManager = (VSEProtocolManager)
						s_procotolManagerByNormalizedProtocolScheme.get(normalizedProtocolScheme);
				if (protocolManager == null) {
					String message;
					message = MessageFormat.format("The specified protocol ({0}) isn't recognized.",
							new Object[] { normalizedProtocolScheme });
					RuntimeException exception = new RuntimeException(message);
					throw exception;
				}
				String data = uri.substring(indexOfColon + 1);
				protocolManager.virtualizeURI(scheme, data);
			}
		}
	}

	/**
	 * Stops virtualization for the specified URI. Finds the appropriate
	 * {@link VSEProtocolManager}. The first part of the URI before the colon is
	 * the protocol scheme; the scheme and the rest of the URI are passed to the
	 * protocol manager. An unknown scheme raises a {@link RuntimeException}.
	 * 
	 * @param uri
	 * @see #virtualizeURI(String)
	 */
	public static void unvirtualizeURI(String uri) {
		// Same parsing and lookup as virtualizeURI, ending in the manager's unvirtualizeURI; an
		// unknown scheme throws the same RuntimeException.
		if (uri != null) {
			int indexOfColon = uri.indexOf(":");
			if (indexOfColon >= 0) {
				String scheme = uri.substring(0, indexOfColon);
				String normalizedProtocolScheme = scheme.toLowerCase();
				VSEProtocolManager protocolManager = (VSEProtocolManager)
						s_procotolManagerByNormalizedProtocolScheme.get(normalizedProtocolScheme);
				if (protocolManager == null) {
					String message;
					message = MessageFormat.format("The specified protocol ({0}) isn't recognized.",
							new Object[] { normalizedProtocolScheme });
					RuntimeException exception = new RuntimeException(message);
					throw exception;
				}
				String data = uri.substring(indexOfColon + 1);
				protocolManager.unvirtualizeURI(scheme, data);
			}
		}
	}
}
