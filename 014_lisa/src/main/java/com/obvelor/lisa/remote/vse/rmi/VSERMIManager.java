/*
 * Intercepts RMI registry lookups so that a looked-up remote object is returned through a dynamic
 * proxy. virtualize asks HotSwapper to instrument lookup on both the local registry implementation
 * and its stub. onPreRecord and onHijack then pass matching calls to getRemoteProxy. That method
 * tries the real registry and remembers, per name, the class it obtained. When nothing is known,
 * it infers the interface from the cast that follows the lookup in the calling method's bytecode
 * and resolves it through the agent.
 */
package com.obvelor.lisa.remote.vse.rmi;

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

import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.registry.Registry;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sun.rmi.registry.RegistryImpl;
import sun.rmi.registry.RegistryImpl_Stub;

public class VSERMIManager extends VSEProtocolManager {

	private static final String LOOKUP = "lookup";
	private static final String LOOKUP_SIG = "(Ljava/lang/String;)Ljava/rmi/Remote;";

	/**
	 * Maps an RMI name to the class of a successful lookup or to the interface inferred for it.
	 * There is no availability cache, so the registry is queried on every call.
	 */
	private final Map m_rmiInterfaces = Collections.synchronizedMap(new HashMap());

	public String getName() {
		return "RMI";
	}

	/**
	 * Both hooks handle only lookup with a single String argument; anything else returns
	 * Rules.NO_HIJACK.
	 */
	public Object onPreRecord(final VSEFrame frame, final Object src, final String clazz, final String method, final String signature, final Object[] args, Object ret) {
		if ((src instanceof Registry) && LOOKUP.equals(method) && args.length == 1 && args[0] instanceof String) {
			return (this.getRemoteProxy((Registry)src, (String)args[0]));
		}
		return (Rules.NO_HIJACK);
	}

	public Object onHijack(final VSEFrame frame, final Object src, final String clazz, final String method, final String signature, final Object[] args) {
		if ((src instanceof Registry) && LOOKUP.equals(method) && args.length == 1 && args[0] instanceof String) {
			return (this.getRemoteProxy((Registry)src, (String)args[0]));
		}
		return (Rules.NO_HIJACK);
	}

	/**
	 * The properties are ignored; only the two lookup methods are instrumented.
	 */
	public synchronized void virtualize(Map properties) {
		HotSwapper.getInstance().virtualizeOneMethod(RegistryImpl.class.getName(), LOOKUP, LOOKUP_SIG);
		HotSwapper.getInstance().virtualizeOneMethod(RegistryImpl_Stub.class.getName(), LOOKUP, LOOKUP_SIG);
	}

	/**
	 * A cached class for the name is reused when the current lookup fails, so inference runs only
	 * for names never resolved or inferred before.
	 */
	private Remote getRemoteProxy(final Registry registry, final String name) {
		Remote real = null;
		try {
			real = registry.lookup(name);
			this.m_rmiInterfaces.put(name, real.getClass());
		} catch(Exception e) {
			Log.getLogger().info(name + " is not available. Using generated proxy...");
		}
		Class retIfc = (Class)this.m_rmiInterfaces.get(name);
		if (retIfc == null) {
			// Uses the same fixed depth 6 as the JNDI manager, so the call chain from the hijacked
			// lookup to here must keep the same length.
			StackTraceElement calledStackFrame = Thread.currentThread().getStackTrace()[6];
			CtClass cc = null;
			try {
				cc = ClassPool.getDefault().get(calledStackFrame.getClassName());
			} catch(NotFoundException e) {
				throw new IllegalStateException(calledStackFrame.getClassName() + " could not be located. VSE proxy generation will not be available...");
			}
			Log.getLogger().debug("Inspecting " + calledStackFrame.getClassName() + "." + calledStackFrame.getMethodName() + " to identify remote interface");
			CtMethod[] candidates = cc.getDeclaredMethods();
			String castRet = null;
			// The overloads with the caller's method name are inspected until one yields a cast type.
			for (int i=0;i<candidates.length;i++) {
				// Overloads stop being inspected once one yields a cast. A NotFoundException for
				// the lookup method moves on to the next overload.
				if (castRet == null && candidates[i].getName().equals(calledStackFrame.getMethodName())) {
					CtClass contextClass = ClassUtils.toBaseCtClass(registry.getClass());
					// Do the method exists
					try {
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
			// Resolve through the agent's class loader
			retIfc = Agent.getInstance().findClass(castRet);
			// A null result is cached here too, then rejected by the check below.
			this.m_rmiInterfaces.put(name, retIfc);
		}
		if (retIfc == null) {
			throw new IllegalStateException("Interface for " + name + " could not be computed or found. Please specify it explicitly.");
		}
		// A registry result that is already a dynamic proxy is rewrapped with its own loader and
		// interfaces. Otherwise the proxy implements retIfc if it is an interface, or else the
		// interfaces its class declares directly. For example, a concrete stub class implementing
		// remote interface X yields a proxy for X.
		if (real != null && Proxy.isProxyClass(real.getClass())) {
			return ((Remote)Proxy.newProxyInstance(real.getClass().getClassLoader(), real.getClass().getInterfaces(), new VSEProxyHandler(name, real)));
		}
		// Can't detect what it is in advance so must return a dynamic proxy :)
		return ((Remote)Proxy.newProxyInstance(retIfc.getClassLoader(), retIfc.isInterface() ? new Class[] { retIfc } : retIfc.getInterfaces(), new VSEProxyHandler(name, real)));
	}
}
