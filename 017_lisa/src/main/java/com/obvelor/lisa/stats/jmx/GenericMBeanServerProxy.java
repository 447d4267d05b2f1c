package com.obvelor.lisa.stats.jmx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.MBeanServer;

/**
 * Dynamic proxy that forwards MBeanServer / MBeanServerConnection calls to a
 * server object by reflection, with the given ClassLoader set as the thread
 * context ClassLoader for the duration of each call.
 */
public class GenericMBeanServerProxy implements InvocationHandler {
	
	private Object remoteServer;
	private ClassLoader cl;
	
	private GenericMBeanServerProxy(Object remoteServer, ClassLoader cl) {
		this.remoteServer = remoteServer;
		this.cl = cl;
	}	

	@SuppressWarnings("unchecked")
	public Object invoke(Object proxy, Method invoked, Object[] args) throws Throwable {
		Class serverClass = invoked.getDeclaringClass();
				
		// queryMBeans is resolved by name only; the last matching method is used
		Method method = null;
		Method[] methods = serverClass.getMethods();
		Method queryMethod = null;
		for(int i=0; i < methods.length; i++) {
			if(methods[i].getName().equals("queryMBeans")) {
				queryMethod = methods[i];
			}
		}
		
		if("queryMBeans".equals(invoked.getName()))
			method = queryMethod;
		else
			method = serverClass.getMethod(invoked.getName(), invoked.getParameterTypes());
		
		ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();		
		try {
			Thread.currentThread().setContextClassLoader(cl);
			return method.invoke(remoteServer, args);
		} catch(InvocationTargetException e) {
			throw e.getCause() != null ? e.getCause() : e;
		} catch(Throwable e) {
			throw e;
		} finally {
			Thread.currentThread().setContextClassLoader(ctxLoader);
		}
	}
	
	public static Object buildServerProxy(Object server, ClassLoader cl) throws ClassNotFoundException {
		// leverage JMX interfaces to build a dynamic proxy for method invocation		
		Class cls = null;
		if(server instanceof MBeanServer)
			cls = cl.loadClass("javax.management.MBeanServer");
		else
			cls = cl.loadClass("javax.management.MBeanServerConnection");
			
		Object proxy = Proxy.newProxyInstance(cl, new Class[]{cls}, new GenericMBeanServerProxy(server, cl));
		return proxy;
	}
}
