/*
 * Intercepts InitialContext construction, lookup and getEnvironment so that JNDI lookups can be
 * answered with dynamic proxies. virtualize sets the name filter and extra properties, then asks
 * HotSwapper to instrument those three methods. After that, onPreRecord and onHijack send matching
 * calls through the same handling. A lookup first tries the real context and caches, per name,
 * whether it resolved and what class came back. When nothing is known, the interface is read from
 * the cast that follows the lookup in the calling method's bytecode, and the result is either the
 * real object or a proxy whose handler depends on that interface.
 */
package com.obvelor.lisa.remote.vse.jndi;

import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.CtMethod;
import com.obvelor.javassist.NotFoundException;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.HotSwapper;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.BytecodeUtils;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEProtocolManager;
import com.obvelor.lisa.remote.vse.VSEProxyHandler;
import com.obvelor.lisa.remote.vse.ejb.IEJBCreator;
import com.obvelor.lisa.remote.vse.jca.VSEJCAProxyHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;


public class VSEJNDIManager extends VSEProtocolManager {

	private static final String LOOKUP = "lookup";
	private static final String LOOKUP_SIG = "(Ljava/lang/String;)Ljava/lang/Object;";

	/**
	 * Static and keyed by JNDI name only, so every manager instance shares it. Once a name fails
	 * to resolve it is marked FALSE, and later lookups of that name skip the real context
	 * entirely.
	 */
	private static final Map s_availabilityCache = Collections.synchronizedMap(new HashMap());

	/**
	 * Null until virtualize receives a "name" property; while null, every InitialContext lookup is
	 * virtualized.
	 */
	private Pattern m_namePattern = null;

	/**
	 * Maps a JNDI name to the class used to build the returned object: the concrete class of a
	 * successful lookup, or the interface inferred from the caller's cast.
	 */
	private final Map m_jndiInterfaces = Collections.synchronizedMap(new HashMap());
	/**
	 * Holds every property passed to virtualize, not only class entries, and is handed to each
	 * EJB-style VSEProxyHandler.
	 */
	private final Map m_jndiClasses = Collections.synchronizedMap(new HashMap());


	public String getName() {
		return "JNDI";
	}

	/**
	 * Handles the same three InitialContext calls as onHijack, with identical logic. Any other
	 * call, or a lookup whose name is not virtualized, returns Rules.NO_HIJACK.
	 */
	public Object onPreRecord(final VSEFrame frame, final Object src, final String clazz, final String method, final String signature, final Object[] args, Object ret) {
		if ((src instanceof InitialContext) && "init".equals(method) && args.length == 1 && args[0] instanceof Hashtable) {
			// Just call the constructor with no Context Factory to prevent a recursive
			// call to itself if it's instancied anywhere else by the application.
			Hashtable env = (Hashtable)args[0];
			// The factory entry is taken out of the caller's table and put back in finally, so the
			// caller's Hashtable is restored even when init throws.
			String factory = (env != null ? (String)((Hashtable)args[0]).remove(Context.INITIAL_CONTEXT_FACTORY) : null);
			try {
				Method init = InitialContext.class.getDeclaredMethod("init", new Class[] { Hashtable.class });
				init.setAccessible(true);
				init.invoke(src, new Object[] { env });
			} catch(Exception e) {
			} finally {
			    if (env != null && factory != null) {
					env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
			    }
			}
			// Null is returned for the intercepted init, since it has no result.
			return (null);
		}
		if ((src instanceof InitialContext) && LOOKUP.equals(method) && args.length == 1 && args[0] instanceof String) {
			boolean vlookup = this.virtualizeLookup((String)args[0]);
			Log.getLogger().debug("Looking up " + (String)args[0] + " - virtualized: " + vlookup);
			if (vlookup) {
				return (this.getJNDIProxy((Context)src, (String)args[0]));
			}
		}
		// A failure to read the environment yields an empty Hashtable rather than an exception.
		if ((src instanceof InitialContext) && "getEnvironment".equals(method)) {
			try {
				InitialContext ctx = (InitialContext)src;
				return (ctx.getEnvironment());
			} catch(Exception e) {
				return (new Hashtable());
			}
		}
		return (Rules.NO_HIJACK);
	}

	/**
	 * Only init is answered after recording, by passing back the recorded return value; nothing
	 * else is substituted.
	 */
	public Object onPostRecord(final VSEFrame frame, final Object src, final String clazz, final String method, final String signature, final Object[] args, Object ret) {
		if (src instanceof InitialContext && "init".equals(method)) {
			return (ret);
		}
		return (Rules.NO_HIJACK);
	}

	public Object onHijack(final VSEFrame frame, final Object src, final String clazz, final String method, final String signature, final Object[] args) {
		if (src instanceof InitialContext && "init".equals(method)) {
			// Just call the constructor with no Context Factory to prevent a recursive
			// call to itself if it's instancied anywhere else by the application.
			Hashtable env = (Hashtable)args[0];
			String factory = (env != null ? (String)((Hashtable)args[0]).remove(Context.INITIAL_CONTEXT_FACTORY) : null);
			try {
				Method init = InitialContext.class.getDeclaredMethod("init", new Class[] { Hashtable.class });
				init.setAccessible(true);
				init.invoke(src, new Object[] { env });
			} catch(Exception e) {
			} finally {
			    if (env != null && factory != null) {
					env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
			    }
			}
			return (null);
		}
		if ((src instanceof InitialContext) && LOOKUP.equals(method) && args.length == 1 && args[0] instanceof String) {
			boolean vlookup = this.virtualizeLookup((String)args[0]);
			Log.getLogger().debug("Looking up " + (String)args[0] + " - virtualized: " + vlookup);
			if (vlookup) {
				return (this.getJNDIProxy((Context)src, (String)args[0]));
			}
		}
		if ((src instanceof InitialContext) && "getEnvironment".equals(method)) {
			try {
				InitialContext ctx = (InitialContext)src;
				return (ctx.getEnvironment());
			} catch(Exception e) {
				return (new Hashtable());
			}
		}
		return (Rules.NO_HIJACK);
	}

	/**
	 * Synchronized, so concurrent calls replace the pattern and request instrumentation one at a
	 * time. A later call without "name" keeps the previous pattern. Properties accumulate across
	 * calls because the map is never cleared.
	 */
	public synchronized void virtualize(Map properties) {
		// We only hijack 'InitialContext'
		String jndiNames = (String)properties.get("name");
		if (jndiNames != null) {
			this.m_namePattern = Pattern.compile(jndiNames);
		}
		this.m_jndiClasses.putAll(properties);
		HotSwapper.getInstance().virtualizeOneMethod(InitialContext.class.getName(), "init", "(Ljava/util/Hashtable;)V");
		HotSwapper.getInstance().virtualizeOneMethod(InitialContext.class.getName(), LOOKUP, LOOKUP_SIG);
		HotSwapper.getInstance().virtualizeOneMethod(InitialContext.class.getName(), "getEnvironment", "()Ljava/util/Hashtable;");		
	}

	private boolean virtualizeLookup(final String name) {
		// find() matches anywhere in the name, so the pattern "ejb" accepts
		// "java:comp/env/ejb/Orders" as well as "ejb/Orders"; anchor it with ^ or $ to restrict
		// it.
		return this.m_namePattern == null || this.m_namePattern.matcher(name).find();
	}

	/**
	 * Resolution runs in this order: cached availability, real lookup, cached class for the name,
	 * then cast inference from the calling method's bytecode, then class loading. A class already
	 * cached for the name skips inference even when the current real lookup fails.
	 */
	private Object getJNDIProxy(final Context ctx, final String name) {
		Object real = null;
		try {
			// We first check if the name is is available from the client's point of view
			Boolean available = (Boolean)s_availabilityCache.get(name);
			// Unknown names (null) and names that resolved before are looked up again on each
			// call; only names marked FALSE are skipped.
			if (available == null || available.booleanValue()) {
				real = ctx.lookup(name);
				this.m_jndiInterfaces.put(name, real.getClass());
				s_availabilityCache.put(name, Boolean.TRUE);
			}
		} catch(Exception e) {
			// Any exception from the lookup marks the name unavailable for all later calls in this
			// JVM, across every manager instance.
			Log.getLogger().info(name + " is not available. Using generated proxy...");
			s_availabilityCache.put(name, Boolean.FALSE);
		}
		Class retIfc = (Class)this.m_jndiInterfaces.get(name);
		if (retIfc == null) {
			Class retCls = null;
			// The trace frame at fixed depth 6 supplies the class and method whose bytecode is
			// searched for the cast. Adding or removing a call level between the intercepted
			// lookup and this method changes which frame is read.
			StackTraceElement calledStackFrame = Thread.currentThread().getStackTrace()[6];
			CtClass cc = null;
			try {
				cc = ClassPool.getDefault().get(calledStackFrame.getClassName());
			} catch(NotFoundException e) {
				// The class pool must find that class's bytecode; otherwise no proxy can be
				// generated and the lookup fails here.
				throw new IllegalStateException(calledStackFrame.getClassName() + " could not be located. VSE proxy generation will not be available...");
			}
			Log.getLogger().debug("Inspecting " + calledStackFrame.getClassName() + "." + calledStackFrame.getMethodName() + " to identify remote interface");
			CtMethod[] candidates = cc.getDeclaredMethods();
			String castRet = null;
			// Overloads with the caller's method name are tried until one gives the cast after
			// lookup.
			for (int i=0;i<candidates.length;i++) {
				// Once castRet is set, the null check skips the remaining candidates. The context
				// class's lookup method is resolved again for each matching overload.
				if (castRet == null && candidates[i].getName().equals(calledStackFrame.getMethodName())) {
					CtClass contextClass = ClassUtils.toBaseCtClass(ctx.getClass());
					// Do the method exists
					try {
						// A NotFoundException leaves castRet null and moves on to the next
						// overload.
						CtMethod lookup = contextClass.getMethod(LOOKUP, LOOKUP_SIG);
						// Now try to get the remote interface name from there
						castRet = BytecodeUtils.getRetCast(candidates[i], lookup);
					} catch(NotFoundException e) {
					}
				}
			}
			if (castRet == null) {
				throw new IllegalStateException("Interface for " + name + " could not be computed. Please specify it explicitly.");
			}
			Log.getLogger().debug("Found remote interface for " + name + ": " + castRet);
			// The loader comes from the declaring class of the stack-walker frame at index 5 (five
			// skipped), which is read separately from the trace frame above. It is used to load
			// the cast type.
			ClassLoader calledClassLoader = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames.skip(5).findFirst()).get().getDeclaringClass().getClassLoader();
			// Special case for embedded client that will run all the JNDI stuff in
			// the system class loader which can't be referenced directly.
			if (calledClassLoader == null || calledClassLoader == ClassLoader.getSystemClassLoader()) {
				calledClassLoader = Thread.currentThread().getContextClassLoader();
			}
			// False only when the context class loader is null as well; loading then goes straight
			// to the agent fallback.
			if (calledClassLoader != null) {
				try {
					retCls = calledClassLoader.loadClass(castRet);
					retIfc = retCls;
				} catch(ClassNotFoundException e) {
					Log.getLogger().warn("VSE Proxy: Unable to find " + castRet + " from " + calledClassLoader);
				}
			}
			// Reached when no loader is available or it cannot load the class. If Agent.findClass
			// also gives null, that null is cached and then rejected below.
			if (retIfc == null) {
				// Fall back on agent's class loader
				retCls = Agent.getInstance().findClass(castRet);
				retIfc = retCls;
			}
			this.m_jndiInterfaces.put(name, retIfc);
		}
		if (retIfc == null) {
			throw new IllegalStateException("Interface for " + name + " could not be computed or found. Please specify it explicitly.");
		}
		// A real result that is already a JDK dynamic proxy is rewrapped with all of its own
		// interfaces, whatever retIfc is.
		if (real != null && Proxy.isProxyClass(real.getClass())) {
			return (Proxy.newProxyInstance(real.getClass().getClassLoader(), real.getClass().getInterfaces(), new VSEProxyHandler(name, real)));
		}
		// Can't detect what it is in advance so must return a dynamic proxy :)
		if (!retIfc.isInterface()) {
			// A concrete class, such as the class of a successful non-proxy lookup, means the real
			// object is returned unwrapped.
			return (real);
		} else if (retIfc.getName().startsWith("javax.resource.cci")) {
			// Types under javax.resource.cci get a JCA handler. For example, a cast to
			// javax.resource.cci.ConnectionFactory produces a single-interface proxy around real.
			return (Proxy.newProxyInstance(retIfc.getClassLoader(), new Class[] { retIfc }, new VSEJCAProxyHandler(name, real)));
		} else {
			// Any other interface gets a proxy that also implements IEJBCreator, and the handler
			// receives the virtualize properties and the interface's own loader.
			return (Proxy.newProxyInstance(retIfc.getClassLoader(), new Class[] { retIfc, IEJBCreator.class }, new VSEProxyHandler(name, real, this.m_jndiClasses, retIfc.getClassLoader())));
		}
	}
}
