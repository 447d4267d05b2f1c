package com.obvelor.lisa.remote.instrument;

import com.obvelor.javassist.CannotCompileException;
import com.obvelor.javassist.ClassClassPath;
import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.CtConstructor;
import com.obvelor.javassist.CtMethod;
import com.obvelor.javassist.Modifier;
import com.obvelor.javassist.NotFoundException;
import com.obvelor.javassist.bytecode.Descriptor;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.instrument.rules.RulesInternal;
import com.obvelor.lisa.remote.lek.LEKDispatcher;
import com.obvelor.lisa.remote.transactions.StackDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.analyzers.TransactionAnalyzer;
import com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher;
import com.obvelor.lisa.remote.transactions.interceptors.ReflectionInterceptor;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SignatureUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.vse.VSEDispatcher;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * <p>
 * The HotSwapper is the class that takes care of modifying the target
 * application's classes' bytecode when there's a new rule for installing a new
 * instrumentation.
 *
 */

public class HotSwapper implements IHotSwapper {
	static final private Log s_logger = Log.getLogger(HotSwapper.class);

	private static final List s_hotInterceptQueue = Collections.synchronizedList(new LinkedList());

	private static HotSwapper s_hotSwapper = new HotSwapper();

	private static IAgent s_agent = Agent.getInstance();

	private static ThreadLocal s_swappingForClass = new ThreadLocal();

	private static byte[] s_obcode = null;

	private static boolean s_reflectionHijacked;

	static {
		// The queue processor thread is created only when hot swapping of missing methods is
		// enabled; otherwise interceptLater only fills a queue that nothing drains.
		if (Rules.hot_swap_missing_methods.get()) {
			Thread t = new Thread(IAgent.AGENT_GROUP, "Pathfinder - New Rules Processor") {
				public void run() {
					for (;;) {
						boolean sleep = false;
						synchronized (s_hotInterceptQueue) {
							if (s_hotInterceptQueue.isEmpty()) {
								sleep = true;
								try {
									// Waits until flushNewRules notifies; an interrupt just
									// restarts the loop and rechecks the queue.
									s_hotInterceptQueue.wait();
								} catch (InterruptedException ex) {
									continue;
								}
							}
						}

						if (sleep) {
							// Allows new rules to be processed in "chunks" thus
							// avoiding to consume the agent resources
							ThreadUtils.sleep(2000);
						}

						// The head element is read but removed only after it has been processed,
						// so interceptLater's contains check still sees it and does not enqueue it
						// twice while it is being handled.
						MethodInfo mi = (MethodInfo) s_hotInterceptQueue.get(0);

						// Skips methods that are already intercepted (level 1) or whose class is
						// virtualized.
						if (!Rules.hasInstrumentation(mi, 1) && !Rules.isVClass(mi.getClassName())) {
							s_logger.debug("BEGIN - Intercept of " + mi);
							HotSwapper.getInstance().intercept(mi.getDispatcher(), mi.getClassName(), mi.getMethod(), mi.getSignature());
							s_logger.debug("END - Intercept of " + mi);
						}

						s_hotInterceptQueue.remove(0);
					}
				}
			};

			// Daemon so the processor never keeps the target JVM alive on shutdown.
			t.setDaemon(true);
			t.start();
		}
	}

	private HotSwapper() {
	}

	/**
	 * The only instance of this class.
	 *
	 * @return The only instance of this class
	 */
	public static HotSwapper getInstance() {
		return s_hotSwapper;
	}

	/**
	 * Says if we are in fast tracking mode.
	 *
	 * @return true if we are in fast tracking mode
	 */
	public boolean isFastTracking() {
		return StackDispatcher.isFastTracking();
	}

	public void setFastTracking(boolean fastTracking) {
		StackDispatcher.setFastTracking(fastTracking);
	}

	/**
	 * Tells if the given class is currently being hot swapped on this thread.
	 *
	 * @param clazz
	 * @return true if we are swapping the given class
	 */
	public static boolean isSwappingClass(Class clazz) {
		// Identity comparison against the thread-local value; a null class is never reported as
		// being swapped.
		if (clazz != null && s_swappingForClass.get() == clazz) {
			return true;
		}
		return false;
	}

	/**
	 * Queues a method to be intercepted by the new rules processor thread.
	 *
	 * @param method
	 *            indicates the method to intercept
	 */
	public static void interceptLater(MethodInfo method) {
		// Duplicates are ignored, so enqueuing the same MethodInfo twice only intercepts it once.
		if (RulesInternal.excludeHot(method.getClassName())) {
			s_logger.debug("ignoring new intercept: " + method);
		} else if (!s_hotInterceptQueue.contains(method)) {
			s_logger.debug("enqueue new rule: " + method + " " + method.getDispatcher());
			s_hotInterceptQueue.add(method);
		}
	}

	public void flushNewRules() {
		// The unsynchronized empty check is only a shortcut; the notify itself is done while
		// holding the queue lock as wait/notify requires.
		if (s_hotInterceptQueue.isEmpty())
			return;
		synchronized (s_hotInterceptQueue) {
			s_hotInterceptQueue.notify();
		}
	}

	/**
	 * Intercept the given method.
	 *
	 * The dispatcher used to intercept the method is the TransactionDispatcher.
	 *
	 * @param className
	 *            indicates the class name to modify
	 * @param method
	 *            indicates the method to modify
	 * @param signature
	 *            indicates the signature of the method to modify
	 */
	public void intercept(String className, String method, String signature) {
		intercept("com.obvelor.lisa.remote.transactions.TransactionDispatcher", className, method, signature);
	}

	/**
	 * Intercept the given method using the given dispatcher.
	 *
	 * @param dispatcher
	 *            indicates the full class name of the dispatcher to use
	 * @param className
	 *            indicates the class name to modify
	 * @param method
	 *            indicates the method to modify
	 * @param signature
	 *            indicates the signature of the method to modify
	 */
	public void intercept(String dispatcher, String className, String method, String signature) {
		MethodInfo mi = new MethodInfo(className, method, signature);

		// Inject the bytecode
		StringBuffer bcBefore = new StringBuffer();
		// Builds Javassist source for the entry hook: $0 is the receiver, $args the arguments, and
		// $m a placeholder later replaced by the numeric modifiers.
		bcBefore.append(dispatcher).append(".methodEnter($0,\"").append(className).append("\",");
		bcBefore.append("\"").append(mi.getClassName()).append("\",");
		bcBefore.append("\"").append(mi.getMethod()).append("\",");
		bcBefore.append("\"").append(mi.getSignature()).append("\",");
		bcBefore.append("(long)$m,$args,null);");

		StringBuffer bcAfter = new StringBuffer();
		bcAfter.append(dispatcher).append(".methodExit($0,\"").append(className).append("\",");
		bcAfter.append("\"").append(mi.getClassName()).append("\",");
		bcAfter.append("\"").append(mi.getMethod()).append("\",");
		bcAfter.append("\"").append(mi.getSignature()).append("\",");
		// ($w) boxes a primitive return value; for void methods and constructors this text is
		// replaced by null before insertion.
		bcAfter.append("(long)$m,$args,($w) $_);");

		hotSwap(dispatcher, mi.getClassName(), mi.getMethod(), mi.getSignature(), bcBefore.toString(), bcAfter.toString());
	}

	/**
	 * Intercept the given method and the methods it calls up to the specified
	 * depth.
	 *
	 * The TransactionDispatcher is used to intercept the methods.
	 *
	 * @param className
	 *            indicates the class name to modify
	 * @param method
	 *            indicates the method to modify
	 * @param signature
	 *            indicates the signature of the method to modify
	 * @param depth
	 *            indicates how many levels of method calls to modify
	 */
	public void intercept(String className, String method, String signature, int depth) {
		intercept("com.obvelor.lisa.remote.transactions.TransactionDispatcher", className, method, signature, depth);
	}

	/**
	 * Intercept the given method and the methods it calls up to the specified
	 * depth.
	 *
	 * The given dispatcher is used to intercept the methods.
	 *
	 * @param dispatcher
	 *            indicates the full name of the dispatcher to use
	 * @param className
	 *            indicates the class name to modify
	 * @param method
	 *            indicates the method to modify
	 * @param signature
	 *            indicates the signature of the method to modify
	 * @param depth
	 *            indicates how many levels of method calls to modify
	 */
	public void intercept(String dispatcher, String className, String method, String signature, int depth) {
		// A depth below 1 does nothing; depth 1 intercepts only the given method, and each deeper
		// level recurses into methods found by MethodWalker with depth reduced by one.
		if (depth < 1)
			return;

		MethodInfo mi = new MethodInfo(className, method, signature, false, dispatcher);

		// Don't allow intercept of java core classes
		if (mi.getClassName().startsWith("java.lang.") || mi.getClassName().startsWith("java.util.")) {
			return;
		}

		intercept(dispatcher, mi.getClassName(), mi.getMethod(), mi.getSignature());

		if (depth == 1)
			return;

		for (Iterator i = MethodWalker.walk(mi).iterator(); i.hasNext();) {
			MethodInfo cmi = (MethodInfo) i.next();
			intercept(dispatcher, cmi.getClassName(), cmi.getMethod(), cmi.getSignature(), (depth - 1));
		}
	}

	/**
	 * Modify the bytecode of the given class as to allow creating virtual
	 * instances of it when running in TEST mode.
	 *
	 * @param className
	 *            indicates the name of the class to virtualize
	 */
	public void virtualize(String className) {
		// Names starting with '$' and agent classes are not virtualized, except the VSEJDBCEmptyRS
		// classes.
		if (className.startsWith("$"))
			return;

		if (className.startsWith("com.obvelor.lisa.remote.") && !className.startsWith("com.obvelor.lisa.remote.vse.jdbc.VSEJDBCEmptyRS"))
			return;

		// The previous suspension state is saved and restored in finally, so nested calls do not
		// re-enable dispatching too early.
		boolean suspended = TransactionDispatcher.isDispatchingSuspended();

		try {
			TransactionDispatcher.suspendDispatching(true);
			VSEDispatcher.revirtualize(className);

			Class[] clazzes = s_agent.findClasses(className);
			if (clazzes.length == 0) {
				// An entry with a null set means the whole class should be virtualized when it
				// loads.
				Rules.getVirtualizes().put(className, null);
				Log.getLogger().debug("Could not locate class: " + className + " . It will be virtualized upon load...");
				return;
			}

			for (int i = 0; i < clazzes.length; i++) {
				virtualize(clazzes[i]);
			}
		} finally {
			TransactionDispatcher.suspendDispatching(suspended);
		}
	}

	/**
	 * Modify the bytecode of the given class in order to allow creating virtual
	 * instances of it.
	 *
	 * @param clazz
	 *            indicates the class to virtualize
	 */
	public void virtualize(Class clazz) {
		String className = clazz.getName();

		try {
			CtClass cc = ClassUtils.toCurrentCtClass(clazz);

			// Falls back to proxy bytecode and then to dynamically generated bytecode when the
			// class file cannot be found; without either the class is skipped.
			if (cc == null) {
				cc = ColdSwapper.getInstance().getProxyBytecode(className);
				if (cc == null) { // check dynamic classes
					byte[] rawStub = ColdSwapper.getInstance().getDynamicBytecode(className);
					if (rawStub != null) {
						cc = ClassPool.getDefault().makeClass(new ByteArrayInputStream(rawStub), false);
					}
					if (cc == null) {
						Log.getLogger().warn(className + " will not be virtualized because we can't find its bytecode!");
						return;
					}
				}
			}

			// Interfaces are never rewritten directly; a class is redone if it is not yet
			// registered as virtualized or its bytecode lacks the virtualization.
			if (!cc.isInterface() && (!Rules.isVClass(cc.getName()) || !ClassUtils.isVirtualized(cc))) {
				cc.stopPruning(true);
				cc.defrost();

				CtMethod[] ms = cc.getDeclaredMethods();
				for (int j = 0; j < ms.length; j++) {
					// The synthetic class$ helper is left alone.
					if ("class$".equals(ms[j].getName())) {
						continue;
					}
					virtualizeMethod(ms[j], className);
				}

				CtConstructor[] cs = cc.getDeclaredConstructors();
				for (int j = 0; j < cs.length; j++) {
					virtualizeConstructor(cs[j], className);
				}

				s_agent.hotSwap(clazz, cc.toBytecode());

				// Keep track that the class has been virtualized
				Rules.addVClass(cc.getName());

			}

			Class[] implementors = ClassUtils.getImplementing(clazz);
			for (int j = 0; j < implementors.length; j++) {
				Class ic = implementors[j];
				if (RulesInternal.exclude(ic.getName()))
					continue;

				CtClass icc = ClassUtils.toCurrentCtClass(ic);

				if (icc == null) {

					icc = ColdSwapper.getInstance().getProxyBytecode(ic.getName());
					if (icc == null) { // check dynamic classes

						byte[] rawIStub = ColdSwapper.getInstance().getDynamicBytecode(ic.getName());
						if (rawIStub != null) {
							icc = ClassPool.getDefault().makeClass(new ByteArrayInputStream(rawIStub), false);
						}
						if (icc == null) {
							Log.getLogger().warn(ic.getName() + " will not be virtualized because we can't find its bytecode!");
							// A missing implementor's bytecode ends the whole method here,
							// skipping later implementors and the final registration below.
							return;
						}
					}
				}

				VSEDispatcher.revirtualize(icc.getName());

				if (Rules.isVClass(icc.getName()) && ClassUtils.isVirtualized(icc)) {
					continue;
				}

				icc.stopPruning(true);
				icc.defrost();

				CtMethod[] ms = icc.getDeclaredMethods();
				for (int k = 0; k < ms.length; k++) {
					if ("class$".equals(ms[k].getName())) {
						continue;
					}

					// Implementors are virtualized under the original class name so recordings
					// group under the requested class.
					virtualizeMethod(ms[k], className);
				}

				CtConstructor[] cs = icc.getDeclaredConstructors();
				for (int k = 0; k < cs.length; k++) {
					virtualizeConstructor(cs[k], className);
				}

				s_agent.hotSwap(ic, icc.toBytecode());

				// Keep track that the class has been virtualized
				Rules.addVClass(icc.getName());
			}
		} catch (Exception e) {
			Log.getLogger().error("virtualize: " + className, e);
		}

		// Remember that the class was virtualized
		Rules.getVirtualizes().put(className, null);
	}

	/**
	 * Virtualize the given method in the given class.
	 *
	 * @param className
	 *            indicates the class to modify
	 * @param method
	 *            indicates the method to modify
	 * @param signature
	 *            indicates the signature of the method to modify
	 */
	public void virtualizeOneMethod(String className, String method, String signature) {
		virtualizeOneMethod(className, method, signature, false);
	}

	/**
	 * Virtualize all the methods that matches the given method and signature,
	 * in the given class and its derivatives if requested.
	 *
	 * It is possible to indicate if the modifications should be applied on
	 * derivative classes by specifying true as parameter.
	 *
	 * @param className
	 *            indicates the full name of the class to modify
	 * @param method
	 *            indicates the method name to modify
	 * @param signature
	 *            indicates the signature of the methods to modify
	 * @param subtypes
	 *            indicates if derivative classes should be included
	 */
	public void virtualizeOneMethod(String className, String method, String signature, boolean subtypes) {
		Class[] targets = s_agent.findClasses(className, subtypes);
		if (targets.length == 0) {
			Log.getLogger().debug("Could not locate class: " + className + ". " + method + " will be virtualized upon load...");

			// Ok, we're not going to do it now...let's do it when we see the
			// class on load

			Set vs = (Set) Rules.getVirtualizes().get(className);
			// A null set already stored for the class means the whole class is pending, which
			// already covers this method.
			if (Rules.getVirtualizes().containsKey(className) && vs == null)
				return;

			if (vs == null) {
				Rules.getVirtualizes().put(className, vs = new HashSet());
			}

			vs.add(new MethodInfo(className, method, signature));

			return;
		}

		for (int i = 0; i < targets.length; i++) {
			try {
				CtClass ccTarget = ClassUtils.toCurrentCtClass(targets[i]);
				if (ccTarget == null) {
					Log.getLogger().warn(className + "." + method + " will not be virtualized because we can't find its bytecode!");
					// A target without bytecode ends the loop, so later targets are not processed.
					return;
				}

				CtMethod[] candidates = ccTarget.getDeclaredMethods();

				for (int j = 0; j < candidates.length; j++) {
					if (matches(candidates[j], method, signature)) {
						virtualizeMethod(candidates[j], className);

						// The class is swapped once per matching member, so several matches mean
						// several redefinitions with accumulating changes.
						s_agent.hotSwap(targets[i], ccTarget.toBytecode());

					}
				}

				CtConstructor[] ccandidates = ccTarget.getDeclaredConstructors();
				for (int j = 0; j < ccandidates.length; j++) {
					if ("<init>".equals(method) && ccandidates[j].getSignature().equals(signature)) {
						virtualizeConstructor(ccandidates[j], className);

						s_agent.hotSwap(targets[i], ccTarget.toBytecode());
					}
				}
			} catch (Exception e) {
				Log.getLogger().error("virtualizeOneMethod: " + className + "." + method, e);
			}
		}
	}

	private static boolean matches(CtMethod method, String methodName, String signature) {
		// A null method name or signature acts as a wildcard for that part.
		return (methodName == null || methodName.equals(method.getName())) && (signature == null || signature.equals(method.getSignature()));
	}

	private void virtualizeMethod(CtMethod m, String className) {
		// Empty and native members have no body to wrap.
		if (m.isEmpty() || Modifier.isNative(m.getModifiers())) {
			return;
		}

		if (RulesInternal.exclude(m.getDeclaringClass(), new MethodInfo(m.getDeclaringClass().getName(), m.getName(), "*"), 2))
			return;

		if (Rules.hasInstrumentation(new MethodInfo(m.getDeclaringClass().getName(), m.getName(), m.getSignature()), 2)) {
			if (ClassUtils.isVirtualized(m)) {
				return;
			}
		}

		CtClass cc = m.getDeclaringClass();
		String newRet;

		try {
			// Handle return types
			if (m.getReturnType().equals(CtClass.voidType)) {
				newRet = "return;";
			} else if (m.getReturnType().equals(CtClass.byteType)) {
				newRet = "return ((Byte) __vseRet).byteValue();";
			} else if (m.getReturnType().equals(CtClass.charType)) {
				newRet = "return ((Character) __vseRet).charValue();";
			} else if (m.getReturnType().equals(CtClass.shortType)) {
				newRet = "return ((Short) __vseRet).shortValue();";
			} else if (m.getReturnType().equals(CtClass.intType)) {
				newRet = "return ((Integer) __vseRet).intValue();";
			} else if (m.getReturnType().equals(CtClass.longType)) {
				newRet = "return ((Long) __vseRet).longValue();";
			} else if (m.getReturnType().equals(CtClass.floatType)) {
				newRet = "return ((Float) __vseRet).floatValue();";
			} else if (m.getReturnType().equals(CtClass.doubleType)) {
				newRet = "return ((Double) __vseRet).doubleValue();";
			} else if (m.getReturnType().equals(CtClass.booleanType)) {
				newRet = "return ((Boolean) __vseRet).booleanValue();";
			} else if (m.getReturnType().isArray()) {
				// Arrays need an explicit cast to the component type plus [] because getName alone
				// would not yield valid source for the cast.
				newRet = "return (" + m.getReturnType().getComponentType().getName() + "[]) __vseRet;";
			} else {
				// Any primitive type not handled above cannot be unboxed, so such a method is left
				// unchanged.
				if (m.getReturnType().isPrimitive()) {
					return;
				}
				newRet = "return (" + m.getReturnType().getName() + ") __vseRet;";
			}

			// Static methods pass null as the receiver.
			String src = Modifier.isStatic(m.getModifiers()) ? "null" : "$0";
			String ret = m.getReturnType().equals(CtClass.voidType) ? "null" : "($w) $_";

			// The template is a MessageFormat pattern, so literal braces of the injected block are
			// quoted as '{' and '}'; placeholders 0-10 fill in dispatcher class, callback name,
			// receiver, class names, method, signature, return value and the Rules.NO_HIJACK
			// sentinel compared by identity.
			String recordTemplate = "'{'Object __vseRet = {0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",\"{6}\",$args,{7}); if (__vseRet != {8}.{9}) {10}'}'";
			String preRecord = MessageFormat.format(recordTemplate, new Object[] { VSEDispatcher.class.getName(), "methodPreRecord", src, className, cc.getName(),
					m.getName(), m.getSignature(), "null", Rules.class.getName(), "NO_HIJACK", newRet });

			String postRecord = MessageFormat.format(recordTemplate, new Object[] { VSEDispatcher.class.getName(), "methodPostRecord", src, className, cc.getName(),
					m.getName(), m.getSignature(), ret, Rules.class.getName(), "NO_HIJACK", newRet });

			String playbackTemplate = "'{'Object __vseRet = {0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",\"{6}\",$args); if (__vseRet != {7}.{8}) {9}'}'";
			String playback = MessageFormat.format(playbackTemplate, new Object[] { VSEDispatcher.class.getName(), "methodHijack", src, className, cc.getName(),
					m.getName(), m.getSignature(), Rules.class.getName(), "NO_HIJACK", newRet });

			// Order matters: preRecord is inserted first and playback second, so playback ends up
			// at the very start of the method and runs before preRecord; a non-sentinel value from
			// methodHijack returns early and skips both recording and the original body.
			m.insertBefore(preRecord);
			// The true flag makes postRecord run on exceptional exits too, so a recording is
			// produced even when the original body throws.
			m.insertAfter(postRecord, true);
			m.insertBefore(playback);

			Rules.addInstrumentation(new MethodInfo(m.getDeclaringClass().getName(), m.getName(), m.getSignature()), 2);

			Log.getLogger().debug("Hot Virtualized " + m.getDeclaringClass().getName() + "." + m.getName());
		} catch (NotFoundException e) {
			Log.getLogger().error("Error virtualizing " + cc.getName() + "." + m.getName(), e);
		} catch (CannotCompileException e) {
			Log.getLogger().error("Error virtualizing " + cc.getName() + "." + m.getName(), e);
		}
	}

	private void virtualizeConstructor(CtConstructor c, String className) {
		if (c.isEmpty() || Modifier.isNative(c.getModifiers())) {
			return;
		}

		if (Rules.hasInstrumentation(new MethodInfo(c.getDeclaringClass().getName(), "<init>", c.getSignature()), 2)) {
			if (ClassUtils.isVirtualized(c)) {
				return;
			}
		}

		try {
			CtClass cc = c.getDeclaringClass();

			// Constructors are treated as void: there is no return value to
			// record or hand back.
			String newRet = "return;";
			String src = "$0";
			String ret = "null";

			String recordTemplate = "'{'Object __vseRet = {0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",\"{6}\",$args,{7}); if (__vseRet != {8}.{9}) {10}'}'";
			String preRecord = MessageFormat.format(recordTemplate, new Object[] { VSEDispatcher.class.getName(), "methodPreRecord", src, className, cc.getName(),
					"<init>", c.getSignature(), "null", Rules.class.getName(), "NO_HIJACK", newRet });

			String postRecord = MessageFormat.format(recordTemplate, new Object[] { VSEDispatcher.class.getName(), "methodPostRecord", src, className, cc.getName(),
					"<init>", c.getSignature(), ret, Rules.class.getName(), "NO_HIJACK", newRet });

			String playbackTemplate = "'{'Object __vseRet = {0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",\"{6}\",$args); if (__vseRet != {7}.{8}) {9}'}'";
			String playback = MessageFormat.format(playbackTemplate, new Object[] { VSEDispatcher.class.getName(), "methodHijack", src, className, cc.getName(),
					"<init>", c.getSignature(), Rules.class.getName(), "NO_HIJACK", newRet });

			// insertBeforeBody places code after the super() or this() call, so the hooks see an
			// initialized $0; as with methods, the second insert (playback) runs before preRecord.
			c.insertBeforeBody(preRecord);
			c.insertAfter(postRecord, true);
			c.insertBeforeBody(playback);

			Rules.addInstrumentation(new MethodInfo(c.getDeclaringClass().getName(), "<init>", c.getSignature()), 2);

			Log.getLogger().debug("Hot Virtualized " + c.getDeclaringClass().getName() + ".<init>");
		} catch (CannotCompileException e) {
			Log.getLogger().error("Error virtualizing " + c.getName() + ".<init>", e);
		}
	}

	/**
	 * Injects the given code into the given method of the given class.
	 *
	 * A TransactionDispatcher is used as the default.
	 *
	 * @param className
	 *            indicates the class name to modify
	 * @param method
	 *            indicates the method for which it is to be modified
	 * @param signature
	 *            indicates the signature of the method to modify
	 * @param bcBefore
	 *            the code to insert at the start of the method
	 * @param bcAfter
	 *            the code to insert at the end of the method
	 */
	public void hotSwap(String className, String method, String signature, String bcBefore, String bcAfter) {
		hotSwap("com.obvelor.lisa.remote.transactions.TransactionDispatcher", className, method, signature, bcBefore, bcAfter);
	}

	private void hotSwap(final String dispatcher, final String className, final String method, final String signature, final String bcBefore, final String bcAfter) {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() {
					safeHotSwap(dispatcher, className, method, signature, bcBefore, bcAfter);
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			Log.getLogger().error("hotSwap", e);
		}
	}

	private void safeHotSwap(String dispatcher, String className, String method, String signature, String bcBefore, String bcAfter) {
		if (className.startsWith("com.obvelor.lisa.remote.")) {
			// internal classes
			return;
		}

		// When no loaded class matches, the rule is stored and applied once the class loads.
		Class[] clazzes = s_agent.findClasses(className);
		if (clazzes.length == 0) {
			// Ok, we're not going to do it now...let's do it when we see the
			// class on load
			Rules.addIntercept(dispatcher, className, method, signature, false);
			Log.getLogger().debug("Could not locate class " + className + " for hot swapping. " + method + " will be intercepted upon load.");
		}

		for (int i = 0; i < clazzes.length; i++) {
			safeHotSwap(dispatcher, clazzes[i], method, signature, bcBefore, bcAfter);
		}
	}

	private void safeHotSwap(String dispatcher, Class clazz, String method, String signature, String bcBefore, String bcAfter) {
		String className = clazz.getName();
		// Escapes '$' in nested class names (Outer$Inner becomes Outer\$Inner) because the name is
		// used as a replaceAll replacement string, where a bare '$' would be read as a group
		// reference.
		String escapedName = className.replaceAll("\\$", "\\\\\\$");

		boolean isLek = Rules.LEK_CLASS_INTERCEPTOR.getName().equals(className) && "put".equals(method)
				&& "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;".equals(signature);
		boolean isExitDiscovery = bcBefore.indexOf(TransactionAnalyzer.class.getName()) != -1;
		boolean doHotSwap = false;

		try {

			CtClass cc = ClassUtils.toCurrentCtClass(clazz);

			// Defrost is needed because the cached CtClass may have been frozen by an earlier
			// toBytecode call.
			cc.defrost();

			// Check that the current class declares the requested method
			boolean isDeclared = false;
			// A '*' signature only requires some declared member with that name; for constructors
			// it is always treated as declared.
			if ("*".equals(signature)) {
				try {
					if (!"<init>".equals(method)) {
						cc.getDeclaredMethod(method);
					}
					isDeclared = true;
				} catch (NotFoundException nfe) {
					// The class does not contain such a method declaration
				}
			} else {
				try {
					if ("<init>".equals(method)) {
						cc.getDeclaredConstructor(Descriptor.getParameterTypes(Descriptor.getParamDescriptor(signature), ClassPool.getDefault()));
					} else {
						cc.getDeclaredMethod(method, Descriptor.getParameterTypes(Descriptor.getParamDescriptor(signature), ClassPool.getDefault()));
					}
					isDeclared = true;
				} catch (NotFoundException nfe) {
					// The class does not contain such a method declaration
				}
			}

			if (!cc.isInterface() && isDeclared) {
				cc.stopPruning(true);
				cc.defrost();

				if ("<init>".equals(method)) {
					if ("*".equals(signature)) {
						CtConstructor[] cstrs = cc.getDeclaredConstructors();
						for (int j = 0; j < cstrs.length; j++) {
							MethodInfo mi = new MethodInfo(cstrs[j].getDeclaringClass().getName(), cstrs[j].getName(), cstrs[j].getSignature());

							if (Rules.hasInstrumentation(mi, 1))
								continue;

							long modifiers = cstrs[j].getModifiers();
							String realSignature = SignatureUtils.javaToVM(cstrs[j].getParameterTypes(), CtClass.voidType);

							// For wildcard constructors every '*' becomes the constructor's VM
							// signature and $m becomes its numeric modifiers, e.g. public
							// modifiers 1 give "(long)1"; $s is replaced by the escaped class
							// name.
							String realBcBefore = bcBefore.replaceAll("\\*", Matcher.quoteReplacement(realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", escapedName);
							String realBcAfter = bcAfter.replaceAll("\\*", Matcher.quoteReplacement(realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", escapedName);
							cstrs[j].insertBeforeBody(realBcBefore);

							// Constructors have no return value to pass on
							realBcAfter = realBcAfter.replaceAll("\\(\\$w\\) \\$_", "null");
							cstrs[j].insertAfter(realBcAfter, true);

							Rules.addInstrumentation(mi, 1);
							Log.getLogger().debug("Hot Intercepted " + cc.getName() + "." + "<init>");
							doHotSwap = true;
						}
					} else {
						// The signature here is the full VM descriptor, e.g.
						// "(Ljava/lang/String;)V".
						CtConstructor cstr = cc.getConstructor(signature);
						MethodInfo mi = new MethodInfo(cstr.getDeclaringClass().getName(), cstr.getName(), cstr.getSignature());

						if (!Rules.hasInstrumentation(mi, 1)) {

							long modifiers = cstr.getModifiers();
							String realBcBefore = bcBefore.replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", escapedName);
							String realBcAfter = bcAfter.replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", escapedName);

							if (bcBefore != null) {
								cstr.insertBeforeBody(realBcBefore);
							}

							if (bcAfter != null) {
								// Constructors have no return value to pass on
								realBcAfter = realBcAfter.replaceAll("\\(\\$w\\) \\$_", "null");
								cstr.insertAfter(realBcAfter, true);
							}

							Rules.addInstrumentation(mi, 1);
							Log.getLogger().debug("Hot Intercepted " + cc.getName() + "." + "<init>");
							doHotSwap = true;
						}
					}
				} else if ("*".equals(method)) {
					// If method is '*' inject bytecode in all the method
					// definitions of the current class
					CtMethod[] ms = cc.getDeclaredMethods();
					for (int j = 0; j < ms.length; j++) {
						MethodInfo mi = new MethodInfo(ms[j].getDeclaringClass().getName(), ms[j].getName(), ms[j].getSignature());

						if (Rules.hasInstrumentation(mi, 1) && ClassUtils.isIntercepted(ms[j]))
							continue;

						long modifiers = ms[j].getModifiers();

						if (ClassUtils.isAnnotatedRemote(cc, ms[j])) {
							// Extra flag bits beyond the standard access modifiers: 0x10000 marks
							// a method annotated as remote and 0x8000 one that implements an
							// interface method; the dispatcher receives them through the $m value.
							modifiers |= 0x10000L;
						}

						if (ClassUtils.isImplementor(cc, ms[j])) {
							modifiers |= 0x8000L;
						}

						String realMethod = ms[j].getName();
						String realSignature = SignatureUtils.javaToVM(ms[j].getParameterTypes(), ms[j].getReturnType());
						// Only the "*,*" pair is replaced here, so a template built for method "*"
						// gets the real name and VM signature, e.g. "*,*" becomes "run,()V".
						String realBcBefore = bcBefore.replaceAll("\\*,\\*", Matcher.quoteReplacement(realMethod + "," + realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s",
								escapedName);
						String realBcAfter = bcAfter.replaceAll("\\*,\\*", Matcher.quoteReplacement(realMethod + "," + realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s",
								escapedName);

						instrumentMethod(ms[j], realBcBefore, realBcAfter);
						Rules.addInstrumentation(mi, 1);
						Log.getLogger().debug("Hot Intercepted " + cc.getName() + "." + ms[j].getName());
						doHotSwap = true;
					}
				} else if ("*".equals(signature)) { // We have a wildcard in the
													// signature.
													// Instrument any method
													// that matches the method
													// name
					// only.
					CtMethod[] ms = cc.getDeclaredMethods();
					for (int j = 0; j < ms.length; j++) {
						if (method.equals(ms[j].getName())) {
							MethodInfo mi = new MethodInfo(ms[j].getDeclaringClass().getName(), ms[j].getName(), ms[j].getSignature());

							if (Rules.hasInstrumentation(mi, 1) && ClassUtils.isIntercepted(ms[j]))
								continue;

							long modifiers = ms[j].getModifiers();
							if (ClassUtils.isAnnotatedRemote(cc, ms[j])) {
								modifiers |= 0x10000L;
							}

							if (ClassUtils.isImplementor(cc, ms[j])) {
								modifiers |= 0x8000L;
							}

							String realSignature = SignatureUtils.javaToVM(ms[j].getParameterTypes(), ms[j].getReturnType());

							String realBcBefore = bcBefore.replaceAll("\\*", Matcher.quoteReplacement(realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", escapedName);
							String realBcAfter = bcAfter.replaceAll("\\*", Matcher.quoteReplacement(realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", escapedName);

							instrumentMethod(ms[j], realBcBefore, realBcAfter);
							// Exit discovery instrumentation is not recorded
							// as a regular interception
							if (!isExitDiscovery) {
								Rules.addInstrumentation(mi, 1);
								Log.getLogger().debug("Hot Intercepted " + cc.getName() + "." + ms[j].getName());
							}
							doHotSwap = true;
						}
					}
				} else {
					CtMethod m = cc.getMethod(method, signature);
					MethodInfo mi = new MethodInfo(m.getDeclaringClass().getName(), m.getName(), m.getSignature());

					// Reinstruments when either the rule registry or the bytecode says the method
					// is not intercepted, so a class reloaded with fresh bytecode is instrumented
					// again.
					if ((!Rules.hasInstrumentation(mi, 1) || !ClassUtils.isIntercepted(m)) && !isExitDiscovery) {
						long modifiers = m.getModifiers();
						String realBcBefore = bcBefore.replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", escapedName);
						String realBcAfter = bcAfter == null ? null : bcAfter.replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", escapedName);
						instrumentMethod(m, realBcBefore, realBcAfter);
						Rules.addInstrumentation(mi, 1);
						Log.getLogger().debug("Hot Intercepted " + cc.getName() + "." + m.getName());
						doHotSwap = true;
					}
				}

				if (doHotSwap) {
					// Mark the class as being swapped while the new bytecode
					// is installed
					try {
						// The thread-local is set around the hotSwap call so isSwappingClass can
						// tell, on this thread, that a redefinition in progress belongs to this
						// swap; the finally block clears it even when the swap throws.
						s_swappingForClass.set(clazz);
						s_agent.hotSwap(clazz, cc.toBytecode());
						// Defrosting after toBytecode keeps the CtClass editable for later rules
						// on the same class.
						cc.defrost();
					} finally {
						s_swappingForClass.set(null);
					}
				}
			}

			// The LEK put intercept applies only to the declaring class; its implementors are
			// neither processed nor recorded as an intercept.
			if (isLek) {
				return;
			}

			// Handling of subtypes for derivative types and implementations
			// If signature is * then check all the subtypes/implementations and
			// hot swap whatever matches the given method name

			Class[] implementors = ClassUtils.getImplementing(clazz);
			for (int j = 0; j < implementors.length; j++) {
				doHotSwap = false;
				Class ic = implementors[j];

				// Skips the class itself, agent internals, and the socket stream classes so
				// instrumentation is not propagated into them through the hierarchy.
				if (ic.getName().equals(className) || ic.getName().startsWith("com.obvelor.lisa.remote.") || ic.getName().equals("java.net.SocketInputStream")
						|| ic.getName().equals("java.net.SocketOutputStream")) {
					continue;
				}

				CtClass icc = ClassUtils.toCurrentCtClass(ic);

				if (icc == null || icc.getName().equals(cc.getName())) {
					continue;
				}

				// Make sure the method exists in the derivative class before
				// doing anything heavy
				if ("*".equals(signature)) {
					try {
						icc.getDeclaredMethod(method);
					} catch (NotFoundException nfe) {
						// The interface/derivative class does not contain such
						// a method declaration
						continue;
					}
				} else {
					try {
						icc.getDeclaredMethod(method, Descriptor.getParameterTypes(Descriptor.getParamDescriptor(signature), ClassPool.getDefault()));
					} catch (NotFoundException nfe) {
						// The interface/derivative class does not contain such
						// a method declaration
						continue;
					}
				}

				icc.stopPruning(true);
				icc.defrost();
				CtMethod m = "*".equals(signature) ? icc.getDeclaredMethod(method) : icc.getMethod(method, signature);
				MethodInfo mi = new MethodInfo(m.getDeclaringClass().getName(), m.getName(), m.getSignature());

				if (!Rules.hasInstrumentation(mi, 1) || !ClassUtils.isIntercepted(m)) {
					// Implementors receive the raw templates: $s and '*' placeholders are not
					// substituted here, while instrumentMethod still replaces $m and $0.
					instrumentMethod(m, bcBefore, bcAfter);
					// Exit discovery instrumentation is not recorded as a
					// regular interception
					if (!isExitDiscovery) {
						Rules.addInstrumentation(mi, 1);
						Log.getLogger().debug("Hot Intercepted " + icc.getName() + "." + m.getName());
					}
					doHotSwap = true;
				}

				if (doHotSwap) {
					s_agent.hotSwap(ic, icc.toBytecode());
					icc.defrost();
				}
			}

			// Keep track that it's been hot swapped, so when a new derivative
			// or implementation class is found new rules are automatically
			// applied
			if (!isExitDiscovery && !isLek) {
				// Recording the intercept lets classes loaded later (new implementors or the class
				// itself) receive the same rule automatically.
				Rules.addIntercept(dispatcher, className, method, signature, false);
			}
		} catch (Exception e) {
			if (isExitDiscovery) {
				// Any failure during exit discovery turns discovery off globally instead of
				// retrying on each class.
				SocketDispatcher.enableDiscovery(false);
				Log.getLogger().error(
						"An error occurred while discovering exit point " + className + " " + method + " " + signature + ": " + e.toString()
								+ ". Discovery will be disabled.");
			} else {
				Log.getLogger().error("safeHotSwap: " + className + " " + method + " " + signature, e);
			}
		}
	}

	/**
	 * Replaces the bytecode of all the classes with the given name (or of
	 * their implementors, for interfaces) with the given array.
	 *
	 * @param className
	 *            indicates the full class name
	 * @param bytecode
	 *            indicates the new bytecode to be loaded
	 */
	public void hotSwap(String className, byte[] bytecode) {
		Class[] clazzes = s_agent.findClasses(className);
		for (int i = 0; i < clazzes.length; i++) {
			if (!clazzes[i].isInterface()) {
				s_agent.hotSwap(clazzes[i], bytecode);
			} else {
				Class[] implementors = ClassUtils.getImplementing(clazzes[i]);
				for (int j = 0; j < implementors.length; j++) {
					s_agent.hotSwap(implementors[j], bytecode);
				}
			}
		}
	}

	private void instrumentMethod(CtMethod m, String bcBefore, String bcAfter) throws Exception {
		if (Modifier.isAbstract(m.getModifiers()) || Modifier.isNative(m.getModifiers())) {
			return;
		}

		long modifiers = m.getModifiers();
		if (ClassUtils.isAnnotatedRemote(m.getDeclaringClass(), m)) {
			modifiers |= 0x10000L;
		}

		if (ClassUtils.isImplementor(m.getDeclaringClass(), m)) {
			modifiers |= 0x8000L;
		}

		if (bcBefore != null) {
			// Static methods have no receiver, so $0 is replaced by null before Javassist compiles
			// the snippet.
			if (Modifier.isStatic(m.getModifiers())) {
				bcBefore = bcBefore.replaceAll("\\$0", "null");
			}

			bcBefore = bcBefore.replaceAll("\\$m", String.valueOf(modifiers));
			m.insertBefore(bcBefore);
		}

		if (bcAfter != null) {
			if (Modifier.isStatic(m.getModifiers())) {
				bcAfter = bcAfter.replaceAll("\\$0", "null");
			}

			// Handle methods that return void
			if (m.getReturnType().equals(CtClass.voidType)) {
				// Void methods have no $_ to box, so the wrapped return value is replaced by null.
				bcAfter = bcAfter.replaceAll("\\(\\$w\\) \\$_", "null");
			}

			bcAfter = bcAfter.replaceAll("\\$m", String.valueOf(modifiers));
			// The true flag runs the exit hook as a finally block, so it also fires when the
			// method throws.
			m.insertAfter(bcAfter, true);
		}
	}

	/**
	 * Reset the class, removing all the modified methods and restoring the
	 * base bytecode.
	 *
	 * @param className
	 *            the full class name
	 */
	public void hotReset(String className) {
		Class[] cs = s_agent.findClasses(className);
		for (int i = 0; i < cs.length; i++) {
			hotReset(cs[i]);
		}

		Rules.getTracks().remove(className);
		Rules.getIntercepts().remove(className);
		Rules.getVirtualizes().remove(className);
		Log.getLogger().debug("Fully reset " + className);
	}

	private void hotReset(Class c) {
		try {
			// Reset uses the base, uninstrumented bytecode, undoing every earlier change at once.
			CtClass cc = ClassUtils.toBaseCtClass(c);
			if (cc == null) {
				Log.getLogger().warn(c.getName() + " will not be reset because we can't find its bytecode!");
				return;
			}

			if (!cc.isInterface()) {
				cc.stopPruning(true);
				s_agent.hotSwap(c, cc.toBytecode());

				cc.defrost();

				CtMethod[] methods = cc.getDeclaredMethods();

				for (int i = 0; i < methods.length; i++) {
					Rules.getInstrumented().remove(new MethodInfo(cc.getName(), methods[i].getName(), methods[i].getSignature()));
				}

				Rules.getVClasses().remove(c.getName());
			} else {
				Class[] implementors = ClassUtils.getImplementing(c);
				for (int j = 0; j < implementors.length; j++) {
					Class ic = implementors[j];
					if (ic.getName().equals(c.getName())) {
						continue;
					}

					CtClass icc = ClassUtils.toBaseCtClass(ic);

					icc.stopPruning(true);
					s_agent.hotSwap(ic, icc.toBytecode());

					icc.defrost();

					CtMethod[] methods = icc.getDeclaredMethods();
					for (int i = 0; i < methods.length; i++) {
						Rules.getInstrumented().remove(new MethodInfo(icc.getName(), methods[i].getName(), methods[i].getSignature()));
					}

					Rules.getVClasses().remove(ic.getName());
				}
			}
		} catch (Exception e) {
			Log.getLogger().error("HotReset " + c.getName(), e);
		}
	}

	/**
	 * Adds instance tracking to the given class.
	 *
	 * Each time a constructor on an instancing of a class that was enabled to
	 * be hot swapped is called by the target application, an event will be
	 * generated on the InstanceTracker.
	 *
	 * @param className
	 *            indicates the name of the class to hot swap
	 */
	public void track(String className) {
		if (Rules.getTracks().contains(className))
			return;

		ClassLoader[] loaders = s_agent.getClassLoaders();

		for (int i = 0; i < loaders.length; i++) {

			try {
				Class c = loaders[i].loadClass(className);
				// Classes without a readable .class resource in this loader are skipped, so only
				// loaders owning the class file are used; the first loader that succeeds ends the
				// search.
				InputStream is = loaders[i].getResourceAsStream(className.replaceAll("\\.", "/") + ".class");

				if (is == null) {
					continue;
				}
				is.close();

				CtClass cc = ClassUtils.toCurrentCtClass(c);

				if (cc == null) {
					Log.getLogger().warn(c.getName() + " will not be tracked because we can't find its bytecode!");
					continue;
				}

				if (!cc.isInterface()) {
					cc.stopPruning(true);

					CtConstructor[] ccc = cc.getDeclaredConstructors();

					for (int j = 0; j < ccc.length; j++) {
						// Skip class static initializer
						if (ccc[j].isClassInitializer())
							continue;

						StringBuffer bcBefore = new StringBuffer();
						bcBefore.append(InstanceTracker.class.getName());
						// Instances of implementors are reported under the requested name, not
						// their own.
						bcBefore.append(".track(\"").append(className).append("\",$0);");
						ccc[j].insertBeforeBody(bcBefore.toString());
					}

					s_agent.hotSwap(c, cc.toBytecode());

					cc.defrost();
				} else {
					Class[] implementors = ClassUtils.getImplementing(c);
					for (int j = 0; j < implementors.length; j++) {
						Class ic = implementors[j];

						InputStream js = loaders[i].getResourceAsStream(ic.getName().replaceAll("\\.", "/") + ".class");
						if (js == null) {
							continue;
						}
						js.close();

						CtClass icc = ClassUtils.toCurrentCtClass(ic);
						if (icc == null) {
							Log.getLogger().warn(ic.getName() + " will not be tracked because we can't find its bytecode!");
							continue;
						}

						icc.stopPruning(true);

						CtConstructor[] ccc = icc.getDeclaredConstructors();
						for (int k = 0; k < ccc.length; k++) {
							// Skip class static initializer
							if (ccc[k].isClassInitializer())
								continue;

							StringBuffer bcBefore = new StringBuffer();
							bcBefore.append(InstanceTracker.class.getName());
							bcBefore.append(".track(\"").append(className).append("\",$0);");
							ccc[k].insertBeforeBody(bcBefore.toString());
						}

						s_agent.hotSwap(ic, icc.toBytecode());

						icc.defrost();
					}
				}

				break;
			} catch (ClassNotFoundException ex) {
			} catch (Exception e) {
				Log.getLogger().error("track " + className, e);
			}
		}
	}

	/**
	 * Enables tracking of instance of all classes that are instances of the
	 * basic java.lang.Object class.
	 *
	 * Once this tracking is enabled, calls to the InstanceTracker's fastTrack
	 * method will be generated for each object instance that is created by the
	 * target application.
	 */
	public synchronized void fastTrack() {
		if (isFastTracking())
			return;

		try {
			ClassPool pool = ClassPool.getDefault();

			CtClass cc;
			try {
				cc = pool.get(Object.class.getName());
			} catch (NotFoundException nfe) {
				cc = pool.makeClass(Object.class.getName());
			}

			// Keep a copy of the original object class so it can be
			// subsequently restored
			s_obcode = cc.toBytecode();

			cc.defrost();
			cc.stopPruning(true);

			// The no-argument constructor is the only one Object has, so every object creation
			// passes through the hook.
			CtConstructor ccc = cc.getConstructor("()V");

			StringBuffer bcBefore = new StringBuffer();
			bcBefore.append(InstanceTracker.class.getName());
			bcBefore.append(".fastTrack($0);");
			ccc.insertBeforeBody(bcBefore.toString());

			s_agent.hotSwap(Object.class, cc.toBytecode());

			cc.defrost();

			setFastTracking(true);
			// Turn on allocation tracking as well
			AgentInfo2.setAllocationTracking(true);
		} catch (Exception e) {
			Log.getLogger().error("fastTrack", e);
		}
	}

	/**
	 * Resets the system to its original state, that is the Object class will be
	 * the same as the original one and each object creation will not generate
	 * tracking events.
	 */
	public synchronized void fastReset() {
		if (!isFastTracking())
			return;

		try {
			s_agent.hotSwap(Object.class, s_obcode);
			setFastTracking(false);
			AgentInfo2.setAllocationTracking(false);
		} catch (Exception e) {
			Log.getLogger().error("fastReset", e);
		}
	}

	/*
	 * Applies the delayed intercept rules whose classes are not excluded from hot swapping.
	 */
	public void processRules() {
		Map clone;
		synchronized (Rules.getIntercepts()) {
			clone = new HashMap(Rules.getIntercepts());
		}

		// Re-instrument methods for delayed intercepts
		for (Iterator i = clone.values().iterator(); i.hasNext();) {
			Set mis = new HashSet((Set) i.next());
			for (Iterator j = mis.iterator(); j.hasNext();) {
				MethodInfo mi = (MethodInfo) j.next();
				if (mi.isDelay() && !RulesInternal.excludeHot(mi.getClassName())) {
					intercept(mi.getDispatcher(), mi.getClassName(), mi.getMethod(), mi.getSignature());
				}
			}
		}
	}

	/**
	 * Inserts into all FileDescriptor constructors a call to the
	 * InstanceTracker that tracks the created descriptors.
	 */
	public void trackDescriptors() {
		String trackName = FileDescriptor.class.getName();
		CtClass cc = ClassUtils.toBaseCtClass(FileDescriptor.class);
		CtConstructor[] ccc = cc.getDeclaredConstructors();

		// Inject the bytecode
		for (int i = 0; i < ccc.length; i++) {

			// Skip class static initializer
			if (ccc[i].isClassInitializer())
				continue;

			// Make the parameter types resolvable, adding the missing class to
			// the class pool if needed
			try {
				// Resolving parameter types may fail when a type is missing from the pool; the
				// agent then tries to add that class's path and retry once, giving up on all
				// remaining constructors if it still fails.
				ccc[i].getParameterTypes();
			} catch (NotFoundException nfe) {
				Class c = Agent.getInstance().findClass(nfe.getMessage());
				if (c != null) {
					ClassPool.getDefault().appendClassPath(new ClassClassPath(c));
				}

				try {
					ccc[i].getParameterTypes();
				} catch (NotFoundException nfe2) {
					System.err.println("[WARN] LISA AGENT: could not find " + nfe.getMessage() + " when loading " + cc.getName());
					return;
				}
			}

			StringBuffer bcBefore = new StringBuffer();
			bcBefore.append(InstanceTracker.class.getName());
			bcBefore.append(".track(\"").append(trackName).append("\",$0);");
			try {
				cc.defrost();
				// Each constructor is hot swapped separately, with the changes accumulating on the
				// same CtClass.
				ccc[i].insertAfter(bcBefore.toString());
				s_agent.hotSwap(FileDescriptor.class, cc.toBytecode());

				cc.defrost();
				Log.getLogger().debug("Tracking " + cc.getName() + " as " + trackName);
			} catch (Exception e) {
				Log.getLogger().error("Handle protection will not be available: ", e);
			}
		}
	}

	/**
	 * Hot swaps the java.lang.reflect.Method class in order to trap the
	 * calls using it.
	 */
	public void hijackReflection() {
		// Reflection is hooked at most once per agent lifetime; a non-sentinel value from
		// methodHijack is returned in place of the real invoke.
		if (!s_reflectionHijacked) {
			CtClass cc = ClassUtils.toBaseCtClass(java.lang.reflect.Method.class);
			String hijackTemplate = "'{'Object __refRet = {0}.{1}($0, $1, $2); if (__refRet != {2}.{3}) return __refRet;'}'";
			String hijack = MessageFormat.format(hijackTemplate, new Object[] { ReflectionInterceptor.class.getName(), "methodHijack", Rules.class.getName(),
					"NO_HIJACK" });

			hotSwap(cc.getName(), "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", hijack, null);
			s_reflectionHijacked = true;
		}
	}

	/**
	 * Instrument the agent to support LEK functionality.
	 */
	public void processLEKRules() {
		// When LEKDispatcher.record returns true, put returns null without storing the entry.
		String lekTemplate = "if ({0}.{1}({2},{3},{4})) '{' return null; '}'";
		String lekHook = MessageFormat.format(lekTemplate, new Object[] { LEKDispatcher.class.getName(), "record", "$0", "$1", "$2" });

		try {
			CtClass cc = ClassUtils.toBaseCtClass(Properties.class);

			cc.defrost();
			cc.stopPruning(true);

			CtMethod m = cc.getMethod("put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
			m.insertBefore(lekHook);

			s_agent.hotSwap(Properties.class, cc.toBytecode());

		} catch (Exception ex) {
			Log.getLogger().error("LEK unavailable", ex);
		}

		// Intercept put on the LEK interceptor class
		hotSwap(Rules.LEK_CLASS_INTERCEPTOR.getName(), "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", lekHook, "");

		Log.getLogger().debug("Instrumented LEK");
	}

	/**
	 * Return the hierarchy of classes related to the given class.
	 *
	 * @param className
	 *            the full class name
	 * @return the hierarchy of classes
	 */
	public ClassNode[] getHierarchy(String className) {
		return ClassUtils.getHierarchy(className);
	}
}
