/*
 * Extends TCP interception to RMI: stubs and proxies of Remote count as client calls, and other
 * Remote implementations as server calls. Registry create, bind, rebind and lookup are hooked only
 * to learn the registry port and the name each class was bound or looked up under, kept in static
 * shared state. For any Remote call, the arguments and return value are serialized into the frame
 * and an RMI state is added, then the TCP superclass runs its own processing.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteStub;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RMIInterceptor extends TCPInterceptor {

	private static final String LOCATE_REGISTRY = "java.rmi.registry.LocateRegistry";
	private static final String RMI_CREATE = "createRegistry";
	private static final String RMI_LOOKUP = "lookup";
	private static final String RMI_BIND = "bind";
	private static final String RMI_REBIND = "rebind";
	
	/**
	 * Stays 1099 until a createRegistry call returns. After that it holds the port of the last
	 * registry created, shared by all instances.
	 */
	private static int s_rmiRegistryPort = 1099;
	/**
	 * Keyed by Class and synchronized, since registry calls can record names from any thread.
	 */
	private static final Map s_boundNames = Collections.synchronizedMap(new HashMap());

	public RMIInterceptor() {
		super();
	}

	protected void loadRules() {
		// Match against all instances of Remote
        Rules.addIntercept("java.rmi.Remote", "*", "*", false);
		Rules.addIntercept("java.rmi.server.RemoteStub", "*", "*", false);

		// Match against all calls to Registry
		Rules.addIntercept(LOCATE_REGISTRY, RMI_CREATE, "*", false);
		Rules.addIntercept("java.rmi.registry.Registry", RMI_BIND, "(Ljava/lang/String;Ljava/rmi/Remote;)V", false);
		Rules.addIntercept("java.rmi.registry.Registry", RMI_REBIND, "(Ljava/lang/String;Ljava/rmi/Remote;)V", false);
		Rules.addIntercept("java.rmi.registry.Registry", RMI_LOOKUP, "(Ljava/lang/String;)Ljava/rmi/Remote;", false);
	}

	/**
	 * Registry creation and bind/rebind on a Registry are always dispatched. Lookup is not listed
	 * here.
	 */
	public boolean alwaysDispatch(Object src, String spec, String clazz, String method) {
		return (LOCATE_REGISTRY.equals(clazz) && RMI_CREATE.equals(method)) || 
		 ( (RMI_BIND.equals(method) || RMI_REBIND.equals(method)) && src instanceof Registry);
	}

	protected boolean isTCPClientCall(Object src, String spec, String clazz, String method) {
		// Client side means a stub, or a dynamic proxy that implements Remote.
		return src instanceof RemoteStub || (src instanceof java.rmi.Remote && ClassUtils.isProxyClass(src.getClass()));
	}

	protected boolean isTCPServerCall(Object src, String spec, String clazz, String method) {
		// Server side is every other Remote object: neither a stub nor a proxy.
		return src instanceof Remote && !(src instanceof RemoteStub) && !ClassUtils.isProxyClass(src.getClass());
	}

	public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if (LocateRegistry.class.getName().equals(clazz) && RMI_CREATE.equals(method)) {
			// The port is read only on exit, from the first argument, so createRegistry(2000)
			// makes the URL end in ":2000".
			if (!wayIn) s_rmiRegistryPort = ((Integer) args[0]).intValue();
			return true;
		} else if (src instanceof Registry) {
			if (!wayIn && (RMI_BIND.equals(method) || RMI_REBIND.equals(method))) {
				// On bind or rebind, the bound object's class and its interfaces are mapped to the
				// name.
				if (args[1] != null) addBoundName(args[1].getClass(), (String)args[0]);
			}
			if (!wayIn && RMI_LOOKUP.equals(method)) {
				// On lookup, the returned object's class is mapped, so calls through a client-side
				// stub or proxy also find a name.
				if (ret != null) addBoundName(ret.getClass(), (String)args[0]);
			}
			// Any call on a Registry returns true, including calls that record nothing.
			return true;
		}
		return false;
	}

	public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if (src instanceof java.rmi.Remote) {
			frame.setRequest(serialize(args));
		}
		return super.preProcess(frame, src, spec, clazz, method, signature, args, ret);
	}

	public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if (src instanceof java.rmi.Remote) {
			frame.setCategory(TransactionFrame.CATEGORY_RMI);
			StringBuffer state = new StringBuffer();
			state.append("<RMI>");
			state.append("<Url>").append(StringUtils.toEscapedXMLString(findRMIURL())).append("</Url>");
			// The name is found by the source object's exact class, as stored by addBoundName.
			state.append("<Server>").append(StringUtils.toEscapedXMLString((String)s_boundNames.get(src.getClass()))).append("</Server>");
			state.append("</RMI>");
			frame.setState(state.toString());
			frame.setResponse(serialize(ret));
		}
		return super.postProcess(frame, src, spec, clazz, method, signature, args, ret);
	}

	private static String findRMIURL() {
		// The port is passed as a string so MessageFormat does not group its digits; an int 1099
		// would be formatted as "1,099".
		return MessageFormat.format("rmi://{0}:{1}", new AgentInfo2().getIp(), String.valueOf(s_rmiRegistryPort));
	}

	/**
	 * getInterfaces returns only directly declared interfaces. For example, binding "calc" to a
	 * class Impl that implements Calc and Remote maps both Impl and Calc to "calc". A later
	 * binding of the same class overwrites the earlier name.
	 */
	public static void addBoundName(Class clazz, String name) {
		// Map the class itself unless it is Remote
		if (!clazz.equals(Remote.class)) s_boundNames.put(clazz, name);

		// Also map each of its interfaces, except Remote
		Class[] ifcs = clazz.getInterfaces();
		for (int j = 0; j < ifcs.length; ++j) {
			if (!ifcs[j].equals(Remote.class)) 
				s_boundNames.put(ifcs[j], name);
		}
	}
}
