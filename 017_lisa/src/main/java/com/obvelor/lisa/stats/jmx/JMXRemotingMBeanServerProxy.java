/*
 * Makes a remote MBeanServerConnection usable as an MBeanServer through a dynamic proxy.
 * buildServerProxy wraps the connection, and invoke dispatches each call by method name alone,
 * casting the arguments by position to the connection's matching method. Every call runs with this
 * class's loader as the context class loader, so results are deserialized against it.
 */
package com.obvelor.lisa.stats.jmx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Provide an implementation of MBeanServer realized as a proxy for the remote
 * JMX service interface. Only the query, attribute, invoke and notification
 * listener calls are forwarded; any other method fails.
 *
 */
public class JMXRemotingMBeanServerProxy implements InvocationHandler {
	
	/**
	 * Every forwarded call goes to this connection; the proxy keeps no other state.
	 */
	private MBeanServerConnection remoteServer;
	/**
	 * The proxy implements only MBeanServer, so callers can cast the result of buildServerProxy to
	 * that interface.
	 */
	private static final Class[] INTERFACES = new Class[] { MBeanServer.class };
	
	public JMXRemotingMBeanServerProxy(MBeanServerConnection remoteServer) {
		this.remoteServer = remoteServer;
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();
		try {
	    // The caller's loader is restored in finally, even when the remote call throws.
	    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			if (m.getName().equals("queryNames")) {
				return remoteServer.queryNames((ObjectName)args[0], (QueryExp)args[1]);
			} else if (m.getName().equals("getMBeanInfo")) {
				return remoteServer.getMBeanInfo((ObjectName)args[0]);
      } else if (m.getName().equals("getAttributes")) {
        return remoteServer.getAttributes((ObjectName)args[0], (String[])args[1]);
			} else if (m.getName().equals("getAttribute")) {
				return remoteServer.getAttribute((ObjectName)args[0], (String)args[1]);
      } else if (m.getName().equals("invoke")) {
        return remoteServer.invoke((ObjectName)args[0], (String)args[1], (Object[])args[2], (String[])args[3]);
			} else if (m.getName().equals("addNotificationListener")) {
				// Both addNotificationListener overloads are routed here; the type of the second
				// argument decides whether the listener is given as an ObjectName or as a
				// NotificationListener object.
				if (args[1] instanceof ObjectName) {
					remoteServer.addNotificationListener((ObjectName)args[0], (ObjectName)args[1], (NotificationFilter)args[2], args[3]);
				} else {
					remoteServer.addNotificationListener((ObjectName)args[0], (NotificationListener)args[1], (NotificationFilter)args[2], args[3]);
				}
				return null;
			} else if (m.getName().equals("setAttribute")) {
				remoteServer.setAttribute((ObjectName)args[0], (Attribute)args[1]);
				return null;
			} else if (m.getName().equals("setAttributes")) {
				remoteServer.setAttributes((ObjectName)args[0], (AttributeList)args[1]);
				return null;
			} else {
				// This checked exception is not declared by MBeanServer methods, so the proxy
				// mechanism delivers it to the caller wrapped in an UndeclaredThrowableException.
				throw new Exception("JMXRemotingMBeanServerProxy cannot handle method " + m.toString());
			}
		} finally {
	    Thread.currentThread().setContextClassLoader(ctxLoader);
		}
	}
	
	public static MBeanServer buildServerProxy(Object server) {
		// A server argument that is not an MBeanServerConnection fails here with a
		// ClassCastException.
		Object proxy = Proxy.newProxyInstance(JMXRemotingMBeanServerProxy.class.getClassLoader(), INTERFACES, new JMXRemotingMBeanServerProxy((MBeanServerConnection) server));
		return (MBeanServer) proxy;
	}
}
