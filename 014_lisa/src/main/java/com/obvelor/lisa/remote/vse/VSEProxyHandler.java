package com.obvelor.lisa.remote.vse;

import com.obvelor.lisa.remote.utils.YStreamGen;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stands in for a looked-up remote object (RMI, JNDI). Calls go to the real object when there is
 * one; protocol specific subclasses may answer first through {@link #protocolObject}, and without
 * a real object the answer is generated.
 */
public class VSEProxyHandler implements InvocationHandler {
    private final String m_name;
    private final transient Object m_real;

    public VSEProxyHandler(String name, Object real) {
        m_name = name;
        m_real = real;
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
        return YStreamGen.query(method.getDeclaringClass().getName(), name, args, type, null);
    }
}
