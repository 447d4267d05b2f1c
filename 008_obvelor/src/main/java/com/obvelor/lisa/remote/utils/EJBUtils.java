package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.transactions.dispatchers.JNDIDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * The EJBUtils class has utility methods to access RMI and IIOP resources. There
 * are no same-name overloads for util methods, so Dispatchers can just call
 * these methods directly.
 */
public class EJBUtils {
	/**
	 * Cached IIOP port; -1 means not yet resolved, 0 means the dispatcher reported none and no
	 * creator stack matched, so the lookup repeats on the next call.
	 */
	private static int s_iiopPort = -1;

	/**
	 * Return ejbHome or remote instance given RMI target info.
	 * @param jndiFactory java.naming.factory.initial, null is OK
	 * @param jndiUrl java.naming.provider.url, null is OK
	 * @param jndiName ejb/someEjb, must not be null
	 * @param ejb3 true if remote interface expected, false to invoke home 
	 */
	public static Object[] getRemoteInterface(String jndiFactory, String jndiUrl, String jndiName, boolean ejb3) throws Exception {
		Object src = null;

		// If the lookup under the context class loader throws anything, including an Error, it is
		// retried once with a null context class loader.
		try {
			// First try with CLT
			src = multiLookup(Thread.currentThread().getContextClassLoader(), jndiFactory, jndiUrl, jndiName);
		} catch (Throwable t) {
			// Try without any class loader modification
			src = multiLookup(null, jndiFactory, jndiUrl, jndiName);
		}

		if (ejb3) {
			// Takes the first interface the looked-up object implements and narrows to it; if it
			// implements none, both slots of the result are null.
			for (int i = 0; i < src.getClass().getInterfaces().length; i++) {
				Class remoteInterface = src.getClass().getInterfaces()[i];
				if (remoteInterface.isAssignableFrom(src.getClass())) {
					Object ret = PortableRemoteObject.narrow(src, remoteInterface);
					return new Object[] { ret, ret.getClass() };
				}
			}

			return new Object[] { null, null };
		}

		// A target with a public no-argument create() is treated as a home and its result
		// returned; any failure falls through to the full EJBHome metadata path.
		try {
			// Try the shortcut first just to see if target has ".create()"
			Method create0 = src.getClass().getMethod("create");
			Object theRemote = create0.invoke(src);
			return new Object[] { theRemote, theRemote.getClass() };
		} catch (Exception e) {
			// Grab the ejbHome from the JNDI lookup
			Class ejbHomeClass = Agent.getInstance().findClass("javax.ejb.EJBHome");
			Object ejbHome = PortableRemoteObject.narrow(src, ejbHomeClass);
			// Grab the metaData from the ejbHome
			Class ejbMetaDataClass = Agent.getInstance().findClass("javax.ejb.EJBMetaData");
			Method getEJBMetaData = ejbHomeClass.getMethod("getEJBMetaData");
			Object metaData = getEJBMetaData.invoke(ejbHome);
			// Grab the homeClass from the EJBMetaData
			Method getHomeInterfaceClass = ejbMetaDataClass.getMethod("getHomeInterfaceClass");
			Class homeClass = (Class) getHomeInterfaceClass.invoke(metaData);
			// Invoke the create() method on the ejbHomeClass
			Method create = homeClass.getMethod("create");
			Object theRemote = create.invoke(ejbHome);
			// Grab the remoteClass from the EJBMetaData
			Method getRemoteInterfaceClass = ejbMetaDataClass.getMethod("getRemoteInterfaceClass");
			Class remoteClass = (Class) getRemoteInterfaceClass.invoke(metaData);
			// Unlike the shortcut path, the second element here is the declared remote interface
			// from the metadata, not the runtime class of the created object.
			return new Object[] { theRemote, remoteClass };
		}
	}

	/**
	 * Looks up a name first with a fresh context and then with every context the JNDI dispatcher
	 * knows; the caller's context class loader is always restored.
	 */
	private static Object multiLookup(ClassLoader cl, String jndiFactory, String jndiUrl, String jndiName) throws Exception {
		ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();
	
		try {
			Thread.currentThread().setContextClassLoader(cl);
			
			Properties params = new Properties();
			if (jndiFactory != null) {
				params.put(Context.INITIAL_CONTEXT_FACTORY, jndiFactory);
			}
			if (jndiUrl != null) {
				params.put(Context.PROVIDER_URL, jndiUrl);
			}
			
			Exception oe = null;
	
			// First try with open question
			try { 
				// With neither factory nor URL given, the no-argument constructor falls back to
				// the JVM's default JNDI environment.
				InitialContext ic = params.size() == 0 ? new InitialContext() : new InitialContext(params);
				return ic.lookup(jndiName);
			} catch (Exception e) {
				oe = e;
			}
		
			// Now try with all known contexts
			Set contexts = JNDIDispatcher.getContexts();
			// Errors from these contexts are dropped; only the first lookup's exception is kept as
			// the cause of the final failure.
			for (Iterator i = contexts.iterator(); i.hasNext();) {
				try { 
					Context c = (Context) i.next(); 			
					return c.lookup(jndiName);
				} catch (Exception e) { }
			}
			
			throw new IllegalArgumentException("No context is valid for lookup "+ jndiName, oe);
		} finally {
			Thread.currentThread().setContextClassLoader(prevLoader);
		}
	}

	/**
	 * Get IIOP connection string
	 */
	public static synchronized String getIIOPUrl() {
		int port = getIIOPPort();
		// Prefers the address bound to the IIOP port, falling back to the first non-loopback
		// address.
		String ip = SocketUtils.getIPForPort(port);
		if (ip == null)
			ip = SocketUtils.getFirstNonLoopbackAddress(false);

		// The port is converted to a string first so MessageFormat does not insert grouping
		// separators, e.g. 2809 instead of "2,809".
		return MessageFormat.format("iiop://{0}:{1}", ip, String.valueOf(port));
	}

	/**
	 * Get IIOP port
	 */
	public static synchronized int getIIOPPort() {
		if (s_iiopPort <= 0) {
			s_iiopPort = SocketDispatcher.getIbmIOOPPort();

			// When several stacks created IIOP listeners, whichever the map iterates first wins.
			if (s_iiopPort == 0) { // how to deal with multiple creators?
				Iterator i = SocketDispatcher.getPortCreationStacks().entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry e = (Map.Entry) i.next();
					int port = ((Integer) e.getKey()).intValue();
					String stack = (String) e.getValue();
					if (stack != null && stack.indexOf("com.ibm.CORBA.iiop.ORB.createListener") != -1) {
						s_iiopPort = port;
						break;
					}
				}
			}
		}

		return s_iiopPort;
	}
}
