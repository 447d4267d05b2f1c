package com.obvelor.lisa.remote.vse;

import com.obvelor.lisa.remote.utils.YStreamGen;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Stands in for a looked-up remote object (RMI, JNDI). Calls go to the real object when there is
 * one; protocol specific subclasses may answer first through {@link #protocolObject}, and without
 * a real object the answer is generated.
 */
public class VSEProxyHandler implements InvocationHandler {
    private final String m_name;
    private final transient Object m_real;
    private Map m_classes;
    private transient ClassLoader m_loader;

    public VSEProxyHandler(String name, Object real) {
        m_name = name;
        m_real = real;
    }

    /**
     * For a JNDI object that creates others (an EJB home): without a real object its create
     * methods answer with virtualized objects of the returned interface, from the given loader.
     */
    public VSEProxyHandler(String name, Object real, Map classes, ClassLoader loader) {
        this(name, real);
        m_classes = classes;
        m_loader = loader;
    }

    public String getName() {
        return m_name;
    }

    public Object getReal() {
        return m_real;
    }

    /** A protocol specific answer for the call, or null to let the real object or the generator answer. */
    protected Object protocolObject(Method method, Object[] args, Class type) {
        return null;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (args == null) {
            args = new Object[0];
        }
        Class type = method.getReturnType();
        Object ret = protocolObject(method, args, type);
        if (ret != null) {
            return ret;
        }
        if (m_real != null) {
            try {
                method.setAccessible(true);
                return method.invoke(m_real, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            if ("equals".equals(name)) {
                return proxy == args[0] ? Boolean.TRUE : Boolean.FALSE;
            } else if ("hashCode".equals(name)) {
                return new Integer(System.identityHashCode(proxy));
            } else if ("toString".equals(name)) {
                return "VSEProxy[" + m_name + "]";
            }
        }
        if (type == void.class) {
            return null;
        }
        if (m_loader != null && type.isInterface() && name.startsWith("create")) {
            return Proxy.newProxyInstance(m_loader, new Class[] { type }, new VSEProxyHandler(m_name + "." + name, null, m_classes, m_loader));
        }
        return YStreamGen.query(method.getDeclaringClass().getName(), name, args, type, null);
    }
}
