package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.coordinator.JMXAgentConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Designed to create a double loader barrier - since many things can be
 * loaded by a system loader issue is that same objects will not interchange
 * with one from an alternative loader.
 * 
 * <p>You can use this class by calling makeConnectionProxy or makeAgentProxy
 * on any object (remote) and the class loader that loaded the remote object (cl).
 * You then have a temporary object that will switch in and out of the right loader. 
 * 
 */
public class JMXAccessProxy implements InvocationHandler {

   /** The real thing. */
   private Object remote;

   /** Reverse loader. */
   private ClassLoader cl;

   private JMXAccessProxy(Object remote, ClassLoader cl) {
      this.remote = remote;
      this.cl = cl;
   }

   /** Switch the loader, make the proxy call, change loader back. */
   public Object invoke(Object proxy, Method ifaceMethod, Object[] args) throws Throwable {

      Class serverClass = remote.getClass();

      // Looks up the method by name and parameter types on the real object's class, so that class
      // must have a public method with the same signature as the interface method.
      Method remoteMethod = serverClass.getMethod(ifaceMethod.getName(), ifaceMethod.getParameterTypes());

      ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();

      try {
         // swap the loader
         Thread.currentThread().setContextClassLoader(cl);

         return remoteMethod.invoke(remote, args);
      } catch (InvocationTargetException te) {
         // Unwraps so callers see the connector's own exception, not the reflection wrapper.
         throw te.getTargetException();
      } catch (Throwable e) {
         throw e;
      } finally {
         // swap the loader back
         Thread.currentThread().setContextClassLoader(ctxLoader);
      }
   }

   /** Proxy for a JMX connection. */
   public static Object makeConnectionProxy(Object server, ClassLoader cl) {
      // The interface is resolved through cl, which must see the same JMXConnection class as the
      // caller or the cast in the factory fails.
      Object proxy = Proxy.newProxyInstance(cl, new Class[] { JMXConnection.class }, new JMXAccessProxy(server, cl));
      return proxy;
   }

   /** Proxy for a JMX agent connection. */
   public static Object makeAgentProxy(Object server, ClassLoader cl) {
      Object proxy = Proxy.newProxyInstance(cl, new Class[] { JMXAgentConnection.class }, new JMXAccessProxy(server, cl));
      return proxy;
   }

}
