package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands for an object of the agent that cannot be serialized: {@link #wrap(Object)} keeps the object
 * in the agent and sends a proxy of its interfaces instead; calls on the proxy are run on the agent's
 * object over the broker.
 */
public class JMSInvocationHandler implements InvocationHandler, Serializable {
    private static final long serialVersionUID = 1L;

    /** Wrapped objects of this process by id. */
    private static final Map s_objects = Collections.synchronizedMap(new HashMap());

    private final IAgentInfo m_info;
    private final String m_id;

    private JMSInvocationHandler(IAgentInfo info, String id) {
        m_info = info;
        m_id = id;
    }

    /**
     * @param src an object of this process
     * @return a proxy of all the interfaces of the object calling back into it, or the object itself
     *         if it is null, serializable or has no interface
     */
    public static Object wrap(Object src) {
        if (src == null || src instanceof Serializable) {
            return src;
        }
        Set ifcs = new LinkedHashSet();
        for (Class c = src.getClass(); c != null; c = c.getSuperclass()) {
            Class[] is = c.getInterfaces();
            for (int i = 0; i < is.length; i++) {
                ifcs.add(is[i]);
            }
        }
        if (ifcs.isEmpty()) {
            return src;
        }
        String id = UUID.randomUUID().toString();
        s_objects.put(id, src);
        return Proxy.newProxyInstance(src.getClass().getClassLoader(), (Class[]) ifcs.toArray(new Class[ifcs.size()]), new JMSInvocationHandler(new AgentInfo2(), id));
    }

    /**
     * Forgets a wrapped object; its proxies stop working.
     * 
     * @param id the id of the object, or null to forget all of them
     */
    public static void clearProxy(String id) {
        if (id == null) {
            s_objects.clear();
        } else {
            s_objects.remove(id);
        }
    }

    /**
     * Runs a call of a proxy on the wrapped object (called over the broker).
     * 
     * @param id the id of the object
     * @param method the method name
     * @param types the parameter type names
     * @param args the arguments
     * @return the result, wrapped if it cannot be serialized
     * @throws Throwable what the method threw
     */
    public static Object invokeWrapped(String id, String method, String[] types, Object[] args) throws Throwable {
        Object o = s_objects.get(id);
        if (o == null) {
            throw new IllegalStateException("No wrapped object " + id);
        }
        ClassLoader cl = o.getClass().getClassLoader();
        Class[] ptypes = new Class[types.length];
        for (int i = 0; i < types.length; i++) {
            ptypes[i] = toClass(types[i], cl);
        }
        Method m = null;
        for (Class c = o.getClass(); c != null && m == null; c = c.getSuperclass()) {
            Class[] is = c.getInterfaces();
            for (int i = 0; i < is.length && m == null; i++) {
                try {
                    m = is[i].getMethod(method, ptypes);
                } catch (NoSuchMethodException e) {
                }
            }
        }
        if (m == null) {
            m = o.getClass().getMethod(method, ptypes);
        }
        try {
            return wrap(m.invoke(o, args));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Class toClass(String name, ClassLoader cl) throws ClassNotFoundException {
        if (name.equals("int")) return int.class;
        if (name.equals("long")) return long.class;
        if (name.equals("boolean")) return boolean.class;
        if (name.equals("short")) return short.class;
        if (name.equals("byte")) return byte.class;
        if (name.equals("char")) return char.class;
        if (name.equals("double")) return double.class;
        if (name.equals("float")) return float.class;
        return Class.forName(name, false, cl);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) {
                return Boolean.valueOf(proxy == args[0]);
            }
            if (method.getName().equals("hashCode")) {
                return Integer.valueOf(m_id.hashCode());
            }
        }
        Class[] ptypes = method.getParameterTypes();
        String[] types = new String[ptypes.length];
        for (int i = 0; i < ptypes.length; i++) {
            types[i] = ptypes[i].getName();
        }
        JMSMethodInvocation jmi = new JMSMethodInvocation("return " + JMSInvocationHandler.class.getName() + ".invokeWrapped($1, $2, $3, $4);",
                        new Serializable[] { m_id, method.getName(), types, args == null ? new Object[0] : args });
        return JMSConsoleClient.invoke(m_info, jmi);
    }
}
