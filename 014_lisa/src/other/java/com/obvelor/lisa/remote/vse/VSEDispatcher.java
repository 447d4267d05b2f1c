/*
 * Routes instrumented method calls through virtual-service recording, validation or playback,
 * chosen by one process-wide mode. In record or validate mode, methodPreRecord builds a VSEFrame
 * and pushes it on a per-thread call stack, and methodPostRecord pops it, completes it with
 * result, state and session id, and sends it over JMS. In playback or validate mode, methodHijack
 * builds a frame and lets protocol managers, custom interceptors and the jitter answer first.
 * Otherwise it queries over JMS and returns the supplied result in place of the real call.
 * pushSession derives session ids that the frames carry, and an extension watcher keeps the list
 * of custom interceptors current. Each entry point suspends transaction dispatching while it
 * works, so instrumented calls made during that work return early.
 */
package com.obvelor.lisa.remote.vse;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpSession;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.ExtensionUtils;
import com.obvelor.lisa.remote.utils.ExtensionWatcher;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ServletUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.YStreamGen;
import com.obvelor.lisa.remote.vse.ejb.VSEEJBManager;
import com.obvelor.lisa.remote.vse.jca.VSEJCAManager;
import com.obvelor.lisa.remote.vse.jdbc.VSEJDBCManager;
import com.obvelor.lisa.remote.vse.jit.VSEJitter;
import com.obvelor.lisa.remote.vse.jndi.VSEJNDIManager;
import com.obvelor.lisa.remote.vse.rmi.VSERMIManager;
import com.obvelor.lisa.xstream.XStream;

import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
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

public class VSEDispatcher {
	/**
	 * Logger named after VSEFrame, used for the dev-level traces of session pushes and record
	 * steps.
	 */
	private static final Log s_vseLogger = Log.getLogger(VSEFrame.class.getName());

	/**
	 * Values of s_virtualizingMode: RECORD and VALIDATE enable pre/post recording, while PLAYBACK
	 * and VALIDATE enable hijacking, so VALIDATE enables both.
	 */
	private static final int VIRTUALIZE_NONE = 0;
	private static final int VIRTUALIZE_RECORD = 1;
	private static final int VIRTUALIZE_PLAYBACK = 2;
	private static final int VIRTUALIZE_VALIDATE = 3;

	/**
	 * Registry of every thread's call stack, keyed by the Stack object itself with the value
	 * always TRUE, so clearCallStacks can reach stacks owned by other threads.
	 */
	private static final Map s_callStacks = Collections.synchronizedMap(new IdentityWeakReferenceMap());
	/**
	 * Per-thread stack of VSEFrames, pushed by methodPreRecord and popped by methodPostRecord, so
	 * nested instrumented calls pair up innermost first.
	 */
	private static final ThreadLocal s_callStack = new ThreadLocal();
	private static final Object s_monitor = new Object();
	/**
	 * Per-thread suspension flag: only whether it holds s_monitor or null matters, never the
	 * monitor's identity.
	 */
	private static final ThreadLocal s_trackMonitor = new ThreadLocal();
	
	/**
	 * Session id for the current thread, set by pushSession when push is false and read by
	 * getSessionId as the fallback.
	 */
	private static final ThreadLocal s_sessionId = new ThreadLocal();
	/**
	 * One BeanShell interpreter per thread, created on first use and then reused for every snippet
	 * evaluated on that thread.
	 */
	private static final ThreadLocal s_interpreter = new ThreadLocal();
	/**
	 * Frame hash to frame id, filled by methodHijack in validate mode when the service declines to
	 * answer, and consumed by methodPostRecord, which removes the entry so each id is used by one
	 * recording only.
	 */
	private static final Map s_validatingMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Session id keyed by the source object, set by pushSession when push is true; getSessionId
	 * checks this before the thread-local value.
	 */
	private static final Map s_sessionMap = Collections.synchronizedMap(new IdentityWeakReferenceMap());
	/**
	 * Maps an EJB context argument to the object returned for it, as recorded by
	 * methodTrackEJBSessions; WeakHashMap holds its keys weakly.
	 */
	private static final Map s_ejbTrackingMap = Collections.synchronizedMap(new WeakHashMap());
	
	/**
	 * Class names excluded from virtualization, checked against both the resolved class name
	 * (first interface for proxies) and the concrete runtime class.
	 */
	private static final Set s_unvirtualized = Collections.synchronizedSet(new HashSet()); 
	/**
	 * Startup mode comes from the VIRTUALIZE_STARTUP_MODE rule and defaults to none, so nothing is
	 * recorded or hijacked until a start method runs.
	 */
	private static int s_virtualizingMode = Rules.getInt("VIRTUALIZE_STARTUP_MODE", VIRTUALIZE_NONE);
	/**
	 * When true, only the outermost call on a thread's stack has its arguments captured and its
	 * frame sent.
	 */
	private static boolean s_shallowRecording = Rules.getBoolean("VIRTUALIZE_SHALLOW_RECORDING", true);
	/**
	 * When true, methods whose signature ends in V (void returns) are neither sent after recording
	 * nor hijacked.
	 */
	private static boolean s_omitByRef = Rules.getBoolean("VIRTUALIZE_OMIT_BY_REF", false);
	private static boolean s_disabled = false;
	
  /**
   * Starts true and only ever turns false, once any loaded interceptor's own class does not
   * declare onNewStream(XStream); inherited declarations do not count for getDeclaredMethod. While
   * false, methodPreRecord skips interceptors' onPreRecord.
   */
  private static boolean s_newExtensions = true;
	/**
	 * Guarded by synchronizing on the list itself; dispatch paths iterate over array snapshots
	 * from getInterceptorSnapshot instead.
	 */
	private static final ArrayList s_customInterceptors = new ArrayList();
	private static boolean s_manualRecordingMode = Rules.getBoolean("VIRTUALIZE_MANUAL_QUERY", false);

	/**
	 * Consulted in array order by every dispatch path; the first manager returning something other
	 * than NO_HIJACK ends the dispatch.
	 */
	private static final VSEProtocolManager[] s_protocolManagers = new VSEProtocolManager[]{
		new VSEJNDIManager(),
		new VSEEJBManager(),
		new VSERMIManager(),
		new VSEJCAManager(),
		new VSEJDBCManager()
	};

	static {
		// BeanShell snippets bind $1 to the first argument of the tracked method, matching how
		// pushSession binds $0 to the source and $1 onward to the arguments.
		Rules.addSessionTracker("javax.servlet.http.HttpServlet", "service", 
			"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
			"return $1.getSession(false) != null ? $1.getSession(false).getId() : null;", false);
		
		Rules.addSessionTracker("javax.ejb.SessionBean", "setSessionContext", "(Ljavax/ejb/SessionContext;)V",
			"return $1.getEJBObject().getHandle().toString();", true);

		Rules.addSessionTracker("javax.ejb.EntityBean", "setEntityContext", "(Ljavax/ejb/EntityContext;)V",
			"return $1.getPrimaryKey().toString();", true);
	}
	
	public static void initExtensions() {
		ExtensionUtils.addWatcher(new ExtensionWatcher() {
			public void onExtensionAdded( final String path, final String interceptor ) {
				// A null interceptor, when the extension yields none, leaves the list unchanged
				// apart from the onNewStream probe being skipped.
				final IVSEInterceptor icp = ExtensionUtils.getVSEInterceptorForExt(path, interceptor);
				if ( icp != null ) {
          // The probe runs only while the flag is still true; one interceptor lacking the method
          // disables pre-record interception for all of them.
          if ( s_newExtensions ) {
            try {
              icp.getClass().getDeclaredMethod("onNewStream", new Class[] { XStream.class });
            } catch (NoSuchMethodException e){
              s_newExtensions = false;
            }
          }
					synchronized (s_customInterceptors) {
						s_customInterceptors.add(icp);
					}
					Log.getLogger().info("Loaded custom VSE extension " + interceptor + " from " + path);
				}
			}
			
			// Removes the first interceptor whose class name equals the given name, then loads it
			// anew; if the reload yields null, the old instance stays removed.
			public void onExtensionModified( final String path, final String interceptor ) {
        synchronized (s_customInterceptors) {
          // Only the first match is removed, so a second loaded instance of the same class stays
          // in the list.
          for ( int i = 0; i < s_customInterceptors.size(); i++ ) {
            if ( s_customInterceptors.get(i).getClass().getName().equals(interceptor) ) {
              s_customInterceptors.remove(i);
              break;
            }
          }
        }
        final IVSEInterceptor icp = ExtensionUtils.getVSEInterceptorForExt(path, interceptor);
        if ( icp != null ) {
          if ( s_newExtensions ) {
            try {
              icp.getClass().getDeclaredMethod("onNewStream", new Class[] { XStream.class });
            } catch (NoSuchMethodException e) {
              s_newExtensions = false;
            }
          }
          synchronized (s_customInterceptors) {
            s_customInterceptors.add(icp);
          }
          Log.getLogger().info("Reloaded custom VSE extension " + interceptor + " from " + path);
        }
			}
			
			// Removes only the first interceptor with a matching class name; the path is used only
			// in the log message.
			public void onExtensionDeleted( final String path, final String interceptor ) {
        synchronized (s_customInterceptors) {
          for ( int i = 0; i < s_customInterceptors.size(); i++ ) {
            if ( s_customInterceptors.get(i).getClass().getName().equals(interceptor) ) {
              s_customInterceptors.remove(i);
              break;
            }
          }
        }
				Log.getLogger().info("Removed custom VSE extension at " + path);
			}
		});
	}
	
	/**
	 * Publishes the current mode to AgentInfo2 as three flags, at most one of which is true.
	 */
	public static void initVSEStatus() {
		AgentInfo2.setVSERecording(s_virtualizingMode == VIRTUALIZE_RECORD);
		AgentInfo2.setVSEPlayingBack(s_virtualizingMode == VIRTUALIZE_PLAYBACK);
		AgentInfo2.setVSEValidating(s_virtualizingMode == VIRTUALIZE_VALIDATE);
	}
	
	/**
	 * While true, every dispatch entry point returns at once: the record and hijack methods return
	 * NO_HIJACK, and the session methods do nothing.
	 */
	public static void setDisabled(boolean disabled) {
		s_disabled = disabled;
	}
	
	/**
	 * Also stored as an agent property, alongside the in-memory flag.
	 */
	public static void setShallowRecording(boolean enable) {
		s_shallowRecording = enable;
		Rules.setAgentProperty("VIRTUALIZE_SHALLOW_RECORDING", enable);
	}
	
	public static void setOmitByRef(boolean enable) {
		s_omitByRef = enable;
		Rules.setAgentProperty("VIRTUALIZE_OMIT_BY_REF", enable);
	}

	public static boolean isManualRecordingMode() {
		return s_manualRecordingMode;
	}

	/**
	 * The copy is made while holding the map's lock, as a synchronized map requires for iterating
	 * its key set, so callers can iterate without it.
	 */
	public static Set getCallStacks() {
		synchronized (s_callStacks) {
			return new HashSet(s_callStacks.keySet());
		}
	}

	/**
	 * Empties every thread's stack and returns how many frames were discarded; for example, stacks
	 * holding 3 and 1 frames give 4.
	 */
	public static int clearCallStacks() {
		int total = 0;
		for ( Iterator i = getCallStacks().iterator(); i.hasNext(); ) {
			Stack stack = (Stack)i.next();

			total += stack.size();

			stack.clear();
		} 

		return total;
	}
 
	public static boolean isNewExtensions()
  {
	  return s_newExtensions;
	}

  public static List getCustomInterceptors() {
		synchronized (s_customInterceptors) {
			return new ArrayList(s_customInterceptors);
		}
	}

	/**
	 * Callers invoke interceptors on this array without the lock, so a concurrent add or remove
	 * does not affect a dispatch already under way.
	 */
	private static Object[] getInterceptorSnapshot() {
		synchronized (s_customInterceptors) {
			return s_customInterceptors.toArray();
		}
	}

	/**
	 * Per-thread: true stores s_monitor and false stores null, which isDispatchingSuspended reads
	 * back.
	 */
	public static void suspendDispatching(boolean b) {
		s_trackMonitor.set((b ? s_monitor : null));
	}

	public static boolean isDispatchingSuspended() {
		return (s_trackMonitor.get() != null);
	}
	
	/**
	 * The log line appears only on an actual change of mode; the AgentInfo2 flags are rewritten
	 * every time.
	 */
	public static void startVSERecording() {
		if(s_virtualizingMode != VIRTUALIZE_RECORD) {
			Log.getLogger().info("Starting VSE recording...");
		}
		s_virtualizingMode = VIRTUALIZE_RECORD;
		AgentInfo2.setVSERecording(true);
		AgentInfo2.setVSEPlayingBack(false);
		AgentInfo2.setVSEValidating(false);
	}
	
	public static void startVSEPlayback() {
		if(s_virtualizingMode != VIRTUALIZE_PLAYBACK) {
			Log.getLogger().info("Starting VSE playback...");
		}
		s_virtualizingMode = VIRTUALIZE_PLAYBACK;
		AgentInfo2.setVSERecording(false);
		AgentInfo2.setVSEPlayingBack(true);
		AgentInfo2.setVSEValidating(false);
	}
	
	public static void startVSEValidation() {
		if(s_virtualizingMode != VIRTUALIZE_VALIDATE) {
			Log.getLogger().info("Starting VSE validation...");
		}
		s_virtualizingMode = VIRTUALIZE_VALIDATE;
		AgentInfo2.setVSERecording(false);
		AgentInfo2.setVSEPlayingBack(false);
		AgentInfo2.setVSEValidating(true);
	}
	
	public static void stopVSE() {
		if(s_virtualizingMode != VIRTUALIZE_NONE) {
			Log.getLogger().info("Stopping VSE...");
		}
		s_virtualizingMode = VIRTUALIZE_NONE;
		AgentInfo2.setVSERecording(false);
		AgentInfo2.setVSEPlayingBack(false);
		AgentInfo2.setVSEValidating(false);
	}
	
	/**
	 * Excludes every class in Rules.getVClasses().
	 */
	public static void resetVSE() {
		resetVSE(true);
	}
	
	/**
	 * Clears the exclusions, then re-excludes classes from a copy of Rules.getVClasses(): all of
	 * them when all is true, otherwise only those that are not keys of Rules.getVirtualizes(). For
	 * example, vclasses {A, B} with A in virtualizes and all false excludes only B.
	 */
	public static void resetVSE(boolean all) {
		Log.getLogger().info("Resetting VSE...");
		s_unvirtualized.clear();
		for (Iterator i = new HashSet(Rules.getVClasses()).iterator(); i.hasNext(); ) {
			String clazz = (String)i.next();
			if(all || !Rules.getVirtualizes().containsKey(clazz)) {
				s_unvirtualized.add(clazz);
			}
		}
	}
	
	public static boolean isVSERecording() {
		return s_virtualizingMode == VIRTUALIZE_RECORD;
	}
	
	public static boolean isVSEPlayback() {
		return s_virtualizingMode == VIRTUALIZE_PLAYBACK;
	}

	synchronized public static void unvirtualize(String className) {
		s_unvirtualized.add(className);
	}
	
	synchronized public static void revirtualize(String className) {
		s_unvirtualized.remove(className);
	}
	
	synchronized public static boolean isunvirtualized(String className) {
		return s_unvirtualized.contains(className);
	}

	/**
	 * Calls every manager whose name matches, without stopping at the first; an unknown name does
	 * nothing.
	 */
	public static void virtualizeProtocol(String name, Map properties) {
		for (int i=0; i < s_protocolManagers.length; i++) {
			if(name.equals(s_protocolManagers[i].getName())) {
				s_protocolManagers[i]._virtualize(properties);
				Log.getLogger().info("Virtualized Protocol "+name);
			}
		}
	}
	
	public static void unvirtualizeProtocol(String name) {
		for (int i=0; i < s_protocolManagers.length; i++) {
			if(name.equals(s_protocolManagers[i].getName())) {
				s_protocolManagers[i]._unvirtualize();
				Log.getLogger().info("Unirtualized Protocol "+name);
			}
		}
	}

	/**
	 * Returns the stored frame of the first matching manager that has one, or null if none does.
	 */
	public static VSEFrame getStoredFrame(String name) {
		for (int i=0; i < s_protocolManagers.length; i++) {
			if(name.equals(s_protocolManagers[i].getName())) {
				VSEFrame stored = s_protocolManagers[i].getStoredFrame();
				if (stored != null)
					return stored;
			}
		}
		return null;
	}
	
	/**
	 * Remembers the value returned for src so pushSession can derive EJB session ids from it.
	 */
	public static void methodTrackEJBSessions(Object src, Object ret) {
		// Null source or return values are ignored; a later call for the same source replaces the
		// earlier value.
		if(Agent.DEACTIVATED || s_disabled) return;
		
		if(src != null && ret != null) {
			s_ejbTrackingMap.put(src, ret);
		}

	}
	
	/**
	 * Resolves a session id for the intercepted call and stores it per source (push true) or per
	 * thread (push false); it does nothing unless some virtualization mode is active.
	 */
	public static void pushSession(final Object src, final String spec, final String clazz, final String method, 
		final String signature, final Object[] args, final String code, final boolean push) {
		if(Agent.DEACTIVATED || s_disabled) return;
		
		if(s_virtualizingMode != VIRTUALIZE_NONE) {
			// Returning when dispatching is already suspended keeps calls made during session
			// lookup from re-entering here; suspension is always lifted in finally.
			if(TransactionDispatcher.isDispatchingSuspended()) return;
			TransactionDispatcher.suspendDispatching(true);
			try {
				// Checked exceptions thrown inside run, such as BeanShell EvalError, come out of
				// doPrivileged wrapped and are logged as errors by the catch below.
				AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws EvalError {
						String sessionId = null;
						// For a servlet service call, the id comes from the request's existing
						// session; getSession(false) means no session is created, so a request
						// without one yields null.
						if(ServletUtils.isServlet(spec) && "service".equals(method) && 
							args.length > 0 && HttpServletRequest.is(args[0])) {
			
							HttpSession session = new HttpServletRequest(args[0]).getSession(false);
							if(session != null) {
								sessionId = session.getId();
							}
						} else if("javax.ejb.SessionBean".equals(spec) && "setSessionContext".equals(method) &&
							args.length > 0) {
							
							// args[0] is the SessionContext; the object recorded for it by
							// methodTrackEJBSessions supplies getHandle, called reflectively, and
							// its string form is the id.
							Object ejbObject = s_ejbTrackingMap.get(args[0]);
							if(ejbObject != null) {
								try {
									sessionId = ejbObject.getClass().getMethod("getHandle").invoke(ejbObject).toString();
								} catch (Exception e) {
									Log.getLogger().warn(VSEDispatcher.class.getName()+".pushSession(...): " + e);
								}
							}
							
						} else if("javax.ejb.EntityBean".equals(spec) && "setEntityContext".equals(method) &&
							args.length > 0) {
							
							// For entity beans, the recorded value for the EntityContext is used
							// directly, and its string form becomes the id.
							Object primaryKey = s_ejbTrackingMap.get(args[0]);
							if(primaryKey != null) {
								sessionId = primaryKey.toString();
							}
							
						} else {
							// Fallback for other trackers: $0 is the source and $1 through $n are
							// the arguments, bound on this thread's reused interpreter before the
							// snippet runs.
							Interpreter i = (Interpreter)s_interpreter.get();
							if(i == null) {
								s_interpreter.set( i = new Interpreter() );
							}
							i.set("$0", src);
							for (int j = 0; j < args.length; j++) {
								i.set("$"+(j+1), args[j]);
							}
							try {
								// A non-String result fails the cast and is logged by the outer
								// catch; a TargetError, meaning the snippet itself threw, is
								// logged as a warning with its cause.
								sessionId = (String)i.eval(code);
							} catch (TargetError e) {
								Log.getLogger().warn(VSEDispatcher.class.getName()+".pushSession(...): " + (e.getTarget() != null ? e.getTarget() : e));
							}
						}
						// A null id stores nothing, so any earlier value for this source or thread
						// stays in place.
						if(sessionId != null) {
							if(push) {
								s_sessionMap.put(src, sessionId);
							} else {
								s_sessionId.set(sessionId);
							}
	
							s_vseLogger.dev("VSEDispatcher.pushSession("+spec+": "+ clazz+"."+method+"."+signature+") = " + sessionId);
						}
						return null;
					}
				});
			} catch (Exception e) {
				Log.getLogger().error("VSEDispatcher.pushSession("+spec+": "+ clazz+"."+method+"."+signature+")", e);
			} finally {
				TransactionDispatcher.suspendDispatching(false);
			}
		}
	}

	/**
	 * Prefers the id stored for this source object, falls back to the thread's id, and returns
	 * null when neither was pushed.
	 */
	public static String getSessionId(Object src) {
		String sessionId = (String)s_sessionMap.get(src);

		if(sessionId == null) {
			sessionId = (String)s_sessionId.get();
		}
		
		return sessionId;
	}
	
	/**
	 * Creates the thread's stack on first use and registers it in s_callStacks once, so
	 * clearCallStacks can reach it.
	 */
	private static Stack getCallStack() {
		Stack callStack = (Stack)s_callStack.get();
		if(callStack == null) {
			s_callStack.set(callStack = new Stack());
			s_callStacks.put(callStack, Boolean.TRUE);
		}
		
		return callStack;
	}
	
	// pre-record the method call so we can construct a VSEFrame
	// push the VSEFrame onto the call stack
	public static Object methodPreRecord(Object src, String clazz, String method, String signature, Object[] args, Object ret) {
		// Pushes a frame for the call about to run and returns NO_HIJACK so the real method
		// proceeds, unless a protocol manager or manual query mode supplies a value.
		if(Agent.DEACTIVATED || s_disabled) return Rules.NO_HIJACK;

		if((s_virtualizingMode != VIRTUALIZE_RECORD && s_virtualizingMode != VIRTUALIZE_VALIDATE)
				|| TransactionDispatcher.isNonDispatchingThread() 
				|| TransactionDispatcher.isDispatchingSuspended()) {
			return Rules.NO_HIJACK;
		}
		
		if(!JMSAgentClient.isConnected()) {
			return Rules.NO_HIJACK;
		}

		// Suspension from here on makes nested instrumented calls made while building the frame
		// return early instead of being recorded.
		TransactionDispatcher.suspendDispatching(true);
		try {
			String className = clazz;
			// For a dynamic proxy the first implemented interface names the call, since the proxy
			// class name itself is generated.
			if(src != null && Proxy.isProxyClass(src.getClass()) && src.getClass().getInterfaces().length > 0) {
				className = src.getClass().getInterfaces()[0].getName();
			}
			
			// Excluded calls return before any push; methodPostRecord repeats the same check, so
			// it skips the pop for them.
			if(s_unvirtualized.contains(className) 
					|| (src != null && s_unvirtualized.contains(src.getClass().getName()))) {
				return Rules.NO_HIJACK;
			}

			s_vseLogger.dev("VSEDispatcher.methodPreRecord: " + className + "." + method + signature);

			// create and populate the frame
			VSEFrame vframe = new VSEFrame();
			vframe.setTime(System.currentTimeMillis());
			// The duration field temporarily holds the starting wall-clock reading;
			// methodPostRecord subtracts it, so a start of 1000 and an end of 1250 give 250.
			vframe.setClockDuration(TimerUtils.getWallClockTime());
			vframe.setAgentGuid(Agent.getInstance().getGuid());
			vframe.setClassName(className);
			vframe.setSource(src);
			vframe.setMethod(method);

			// The live source is kept only so methodPostRecord can confirm the popped frame
			// belongs to the same call; it is cleared there.
			vframe.setRealSrc(src);
			
			// push on to the call stack
			Stack callStack = getCallStack();
			callStack.push(vframe);

			Object xret = Rules.NO_HIJACK;
			// When a manager handles the call, its value is returned at once and the pushed frame
			// stays on the stack for the matching post-record to pop.
			for (int i=0; i < s_protocolManagers.length; i++) {
				if((xret = s_protocolManagers[i]._onPreRecord(null, src, className, method, signature, args, ret)) != Rules.NO_HIJACK) {
					return xret;
				} 
			}
			
			boolean block = false;
			// Every interceptor runs even after one blocks, because the results are ORed; any
			// single true blocks argument capture below.
			if ( s_newExtensions ) {
        Object[] interceptors = getInterceptorSnapshot();
        for ( int i = 0; i < interceptors.length; i++ ) {
          block |= ((IVSEInterceptor)interceptors[i]).onPreRecord(vframe, src, className, method, signature, args, ret);
        }
			}
	
			// capture call inputs only at the outermost call unless recording is not shallow
			if((callStack.size() == 1 || !s_shallowRecording) && !block && vframe.getArgumentsLength() == 0) {
				vframe.setArguments(args);
			}

			VSEStateTracker.onPreRecord(src, className, method, signature, args);

			// manual query mode
			if(isManualRecordingMode()) {
				Class retClass = ClassUtils.getReturnType(src != null ? src.getClass() : Agent.getInstance().findClass(className), method, signature);
				// Manual query mode asks for a return value before the real call. With no src, for
				// example a static call, the class is looked up by name.
				return YStreamGen.query(className, method, args, retClass , null);
			}
		} finally {
			TransactionDispatcher.suspendDispatching(false);
		}

		return Rules.NO_HIJACK;
	}
	
	// record this VSEFrame and send it over JMS
	public static Object methodPostRecord(Object src, String clazz, String method, String signature, Object[] args, Object ret ) {
		// Pops the frame pushed by methodPreRecord, completes it and sends it; it always returns
		// NO_HIJACK unless a protocol manager supplies another value.
		if(Agent.DEACTIVATED || s_disabled) return Rules.NO_HIJACK;

		if((s_virtualizingMode != VIRTUALIZE_RECORD && s_virtualizingMode != VIRTUALIZE_VALIDATE)
				|| TransactionDispatcher.isNonDispatchingThread() 
				|| TransactionDispatcher.isDispatchingSuspended()) {
			return Rules.NO_HIJACK;
		}
		
		if(!JMSAgentClient.isConnected()) {
			return Rules.NO_HIJACK;
		}

		TransactionDispatcher.suspendDispatching(true);
		try {
			String className = clazz;
			if(src != null && Proxy.isProxyClass(src.getClass()) && src.getClass().getInterfaces().length > 0) {
				className = src.getClass().getInterfaces()[0].getName();
			}

			if(s_unvirtualized.contains(className) 
					|| (src != null && s_unvirtualized.contains(src.getClass().getName()))) {
				return Rules.NO_HIJACK;
			}
			
			// An empty stack means no matching push happened on this thread, so the call is
			// skipped with a warning.
			Stack callStack = getCallStack();
			if(callStack.isEmpty()) {
				Log.getLogger().warn("VSE call stack is empty while popping " + className + "." + method + signature);
				return Rules.NO_HIJACK;
			}
			
			// The pop happens before the protocol managers run, so the frame leaves the stack even
			// when a manager handles the call.
			VSEFrame vframe = (VSEFrame)callStack.pop();

			Object xret = Rules.NO_HIJACK;
			for (int i=0; i < s_protocolManagers.length; i++) {
				if((xret = s_protocolManagers[i]._onPostRecord(null, src, className, method, signature, args, ret)) != Rules.NO_HIJACK) {
					// A handled call's frame is stored with its manager only when outer frames
					// remain, that is, for nested calls; note that storeFrame receives the raw
					// clazz, not the proxy-resolved name.
					if(callStack != null && !callStack.isEmpty()) {
						s_protocolManagers[i].storeFrame(vframe, src, clazz, method, signature, args, ret);
					}
					return xret;
				} 
			}
			
			s_vseLogger.dev("VSEDispatcher.methodPostRecord: " + className + "." + method + signature); 

			// Marks the enclosing transaction frame, if any, as having a VSE recording.
			TransactionFrame frame = TransactionDispatcher.getCurrentFrame();
			if(frame != null) {
				frame.setVSERecord(true);
			}

			// complete building frame
			String state = VSEStateTracker.onPostRecord(src, className, method, signature, args, ret);
			Object realSrc = vframe.getRealSrc();
			vframe.setRealSrc(null);
			// The popped frame must come from this same call (same source, class and method); on a
			// mismatch the whole thread stack is cleared so later pairs start fresh, and nothing
			// is sent.
			if(realSrc != src || !className.equals(vframe.getClassName()) || !method.equals(vframe.getMethod())) {
				StringBuffer stackShot = new StringBuffer();
				for (Iterator i = callStack.iterator(); i.hasNext(); ) {
					stackShot.append("\r\n").append(i.next());
				}
				Log.getLogger().warn("VSEFrame stack is getting mixed up: popped " + vframe + " from " +
					stackShot + "\r\ninstead of " + className + "." + method);
				callStack.clear();
				return Rules.NO_HIJACK;
			}
			
			// Under shallow recording only the outermost call is sent: if A calls B, B's
			// post-record still sees A on the stack and returns here, while A's sees an empty
			// stack and continues.
			if(!callStack.isEmpty() && s_shallowRecording) {
				return Rules.NO_HIJACK;
			}
			
			// In validate mode only calls that methodHijack passed to the live system are sent,
			// reusing that query's frame id so the recording can be matched to it; other calls
			// return here.
			if(s_virtualizingMode == VIRTUALIZE_VALIDATE) {
				vframe.setValidating(true);
				String validatingId = (String)s_validatingMap.remove(vframe.cHash());
				if(validatingId == null) {
					return Rules.NO_HIJACK;
				}
				vframe.setFrameId(validatingId);
			}

			vframe.setState(state);
			vframe.setResult(ret);
			vframe.setClockDuration(TimerUtils.getWallClockTime() - vframe.getClockDuration());
			vframe.setThreadName(ThreadUtils.toString(Thread.currentThread()));
			vframe.setSessionId(getSessionId(src));
			
			// call interceptors
			boolean block = false;
			// All interceptors run here whatever s_newExtensions holds, unlike in methodPreRecord.
			Object[] interceptors = getInterceptorSnapshot();
			for ( int i = 0; i < interceptors.length; i++ ) {
				block |= ((IVSEInterceptor)interceptors[i]).onPostRecord(vframe, src, className, method, signature, args, ret);
			}
	
			// Void methods are skipped only after the interceptors have seen the frame.
			if(s_omitByRef && signature.endsWith("V")) {
				return Rules.NO_HIJACK;
			}

			if(!block) {
				// Arguments2 records the arguments after the call, so any mutations are kept;
				// methodHijack later migrates them into the live arguments during playback.
				if(vframe.getArguments2Length() == 0) {
					vframe.setArguments2(args);
				}
	
				// send the recorded frame
				JMSAgentClient.sendVSEFrame(vframe, false);
			}
		} finally {
			TransactionDispatcher.suspendDispatching(false);
		}
		
		return Rules.NO_HIJACK;
	}
	
	//  create a frame, populate it (inputs) and probe VSE for return
	public static Object methodHijack(Object src, String clazz, String method, String signature, Object[] args ) 
		throws Exception {
		
		// Returns a substitute result for the call, or NO_HIJACK to let the real method run; in
		// playback mode an unmatched call throws instead.
		if(Agent.DEACTIVATED || s_disabled) return Rules.NO_HIJACK;

		if((s_virtualizingMode != VIRTUALIZE_PLAYBACK && s_virtualizingMode != VIRTUALIZE_VALIDATE)
				|| TransactionDispatcher.isNonDispatchingThread() 
				|| TransactionDispatcher.isDispatchingSuspended()) {
			return Rules.NO_HIJACK;
		}
		
		if(!JMSAgentClient.isConnected()) {
			return Rules.NO_HIJACK;
		}

		String className = clazz;
		if(src != null && Proxy.isProxyClass(src.getClass()) && src.getClass().getInterfaces().length > 0) {
			className = src.getClass().getInterfaces()[0].getName();
		}
		
		// Unlike the record paths, the exclusion check runs before suspending dispatch, so
		// excluded calls never touch the suspension flag.
		if(s_unvirtualized.contains(className) || (src != null && s_unvirtualized.contains(src.getClass().getName()))) {
			return Rules.NO_HIJACK;
		}
		
		TransactionDispatcher.suspendDispatching(true);
		try {
			// add in synthetic frame
			TransactionFrame syntheticFrame = attachTransactionFrame(src, clazz, method, signature, args);
	
			long start = System.currentTimeMillis();
			try {
				Log.getLogger().debug("Entering VSEDispatcher.methodHijack: " + className + "." + method + signature);

				// In validate mode pre-record also pushes frames, so a non-empty stack means an
				// outer call on this thread is still in progress.
				if(s_virtualizingMode == VIRTUALIZE_VALIDATE && s_shallowRecording) {
					// only the outermost call is handled in shallow recording mode
					Stack callStack = getCallStack();
					if(callStack != null && !callStack.isEmpty()) {
						return Rules.NO_HIJACK;
					}
				}

				// create and populate the frame
				VSEFrame vframe = new VSEFrame();
				vframe.setAgentGuid(Agent.getInstance().getGuid());
				vframe.setClassName(className);
				vframe.setSource(src);
				vframe.setMethod(method);
				vframe.setTime(System.currentTimeMillis());
				vframe.setThreadName(ThreadUtils.toString(Thread.currentThread()));
				vframe.setSessionId(getSessionId(src));
				vframe.setValidating(s_virtualizingMode == VIRTUALIZE_VALIDATE);
				
				Object xret = Rules.NO_HIJACK;
				for (int i=0; i < s_protocolManagers.length; i++) {
					// A manager answering the call ends the hijack before any interceptor or JMS
					// query runs.
					if((xret = s_protocolManagers[i]._onHijack(vframe, src, className, method, signature, args)) != Rules.NO_HIJACK) {
						return xret;
					} 
				}
			
				// call interceptors
				Object ret = Rules.PROCEED;
				Object[] interceptors = getInterceptorSnapshot();
				for ( int i = 0; i < interceptors.length; i++ ) {
					ret = ((IVSEInterceptor)interceptors[i]).onPreHijack(vframe, src, className, method, signature, args, ret);
				}
				if(ret != Rules.PROCEED) {
					return ret;
				}

				if(s_omitByRef && signature.endsWith("V")) {
					return Rules.NO_HIJACK;
				}

				// jit
				Object jitRet = VSEJitter.evaluate( src, className, method, signature, args );
				if(jitRet != Rules.PROCEED) {
					return jitRet;
				}

				if(vframe.getArgumentsLength() == 0) {
					vframe.setArguments(args);
				}
					
				// query VSE
				vframe = JMSAgentClient.sendVSEFrame(vframe, true);
				if(vframe != null) {
          // execute the method
          ClassLoader current = Thread.currentThread().getContextClassLoader();
          try {
            if (src != null) {
              ClassLoader retClassLoader = null;
              try {
                retClassLoader = ClassUtils.getReturnType(src.getClass(), method, signature).getClassLoader();
              } catch(Exception e){}
              if(retClassLoader != null) {
                Thread.currentThread().setContextClassLoader(retClassLoader);
              }
						}
						// The reply either carries code to run against the live source or a stored
						// result.
						ret = vframe.isUseCode() ? vframe.execute(src, method, args) : vframe.getResult();
					} finally {
						Thread.currentThread().setContextClassLoader(current);
					}
					
					// analyze for future potential
					VSEJitter.analyze(src, className, method, signature, args, ret);
					
					
					if(s_virtualizingMode == VIRTUALIZE_PLAYBACK && ret == Rules.NO_HIJACK) {
						Log.getLogger().warn("VSE supplied a no hijack directive. This may or may not be expected.");
					}
					
					// Only playback turns NO_MATCH into an exception; in validate mode the value
					// passes on to the post-hijack interceptors.
					if(s_virtualizingMode == VIRTUALIZE_PLAYBACK && ret == Rules.NO_MATCH) {
						throw new RuntimeException("VSE failed to find a match for " + vframe);
					}

					// For any substituted result, recorded post-call arguments are copied into the
					// live arguments under the source's class loader, which is then restored.
					if (ret != Rules.NO_HIJACK) {
						try {
							if(src != null) {
								ClassLoader srcClassLoader = src.getClass().getClassLoader();
								if(srcClassLoader != null) {
									Thread.currentThread().setContextClassLoader(srcClassLoader);
								}										
							}
							VSEStateMigrator.migrateState(vframe.getArguments2(), args);
						} finally {
							Thread.currentThread().setContextClassLoader(current);
						}
					}

					// complete synthetic frame
					if(syntheticFrame != null && ret != Rules.NO_HIJACK) {
						finishTransactionFrame(syntheticFrame, ret);
					}
				} else {
					Log.getLogger().error("Got null frame back. Falling back on live system...");
					return Rules.NO_HIJACK;
				}

				// When validation lets the live call run, the frame id is saved under the frame's
				// hash so methodPostRecord can send the recording under that id.
				if(s_virtualizingMode == VIRTUALIZE_VALIDATE && ret == Rules.NO_HIJACK) {
					s_validatingMap.put(vframe.cHash(), vframe.getFrameId());
				}

				// Post-hijack interceptors are chained like the pre-hijack ones; a final PROCEED
				// keeps the service's result.
				Object extRet = ret;
				interceptors = getInterceptorSnapshot();
				for ( int i = 0; i < interceptors.length; i++ ) {
					extRet = ((IVSEInterceptor)interceptors[i])
						.onPostHijack(vframe, src, className, method, signature, args, extRet);
				}
				if(extRet == Rules.PROCEED) {
					return ret;
				}
				return extRet;
			} finally {
				Log.getLogger().debug("Exiting VSEDispatcher.methodHijack: " + className + "." + method + signature + " after " + 
					(System.currentTimeMillis() - start) + "ms");
			}
		} finally {
			TransactionDispatcher.suspendDispatching(false);
		}
	}
	
	/**
	 * With no current transaction frame it returns null. If the current frame is this same class,
	 * method and signature, it is only marked as playback and null is returned. Otherwise it
	 * returns a new synthetic frame whose duration fields hold starting readings for
	 * finishTransactionFrame.
	 */
	private static TransactionFrame attachTransactionFrame(Object src, String clazz, String method, 
		String signature, Object[] args) {
		
		TransactionFrame currentFrame = TransactionDispatcher.getCurrentFrame();
		TransactionFrame syntheticFrame = null;
		boolean attachFrame = false;

		if(currentFrame != null) {
			if(currentFrame.getClassName().equals(clazz) && currentFrame.getMethod().equals(method) 
					&& currentFrame.getSignature().equals(signature)) {
				currentFrame.setVSEPlayback(true);
			} else {
				attachFrame = true;
				// create a synthetic frame 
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
				if(TransactionDispatcher.isCaptureArgs()) {
					syntheticFrame.setArguments(args);
				}
			}
		}

		// attachFrame is true exactly when a synthetic frame was built, so this returns that frame
		// or null.
		return (attachFrame ? syntheticFrame : null);
	}
	
	private static void finishTransactionFrame(TransactionFrame syntheticFrame, Object ret) {
		TransactionFrame currentFrame = TransactionDispatcher.getCurrentFrame();
		
		// Elapsed times are measured against the synthetic frame's own starting values from
		// attachTransactionFrame. The current frame is read again here and is assumed non-null,
		// which held when the synthetic frame was created.
		syntheticFrame.setClockDuration(TimerUtils.getWallClockTime() - syntheticFrame.getClockDuration());
		syntheticFrame.setCpuDuration(TimerUtils.getThreadCpuTime() - syntheticFrame.getCpuDuration());
		// The substituted value is recorded as the synthetic frame's result.
		syntheticFrame.setResult(ret);
		
		// attach synthetic frame as a child of the current frame
		currentFrame.getChildren().add(syntheticFrame);
		syntheticFrame.setParent(currentFrame);
	}
}
