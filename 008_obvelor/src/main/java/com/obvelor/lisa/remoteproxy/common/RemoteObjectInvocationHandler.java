package com.obvelor.lisa.remoteproxy.common;

import com.obvelor.lisa.remoteproxy.client.IRemoteObjectManagerClient;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stands for an object held by a remote object manager in another process. The Java proxy it
 * makes implements the interfaces of the real object's class; calls on the proxy are sent through
 * the remote object client and run on the real object.
 */
public class RemoteObjectInvocationHandler implements InvocationHandler, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private GUID remoteObjectGuid;
    private String realValueClassName;
    private String[] interfaceNames;
    private transient IRemoteObjectManagerClient remoteObjectClient;
    private transient Object javaProxyObject;

    public RemoteObjectInvocationHandler(Object realObject) {
        this(realObject.getClass());
    }

    public RemoteObjectInvocationHandler(Class realValueClass) {
        remoteObjectGuid = new GUID();
        realValueClassName = realValueClass.getName();
        Set<String> names = new LinkedHashSet<String>();
        for (Class c = realValueClass; c != null; c = c.getSuperclass()) {
            addInterfaces(c, names);
        }
        interfaceNames = names.toArray(new String[names.size()]);
    }

    private static void addInterfaces(Class c, Set<String> names) {
        for (Class i : c.getInterfaces()) {
            if (names.add(i.getName())) {
                addInterfaces(i, names);
            }
        }
    }

    public GUID getRemoteObjectGuid() {
        return remoteObjectGuid;
    }

    public String getRealValueClassName() {
        return realValueClassName;
    }

    public IRemoteObjectManagerClient getRemoteObjectClient() {
        return remoteObjectClient;
    }

    public void setRemoteObjectClient(IRemoteObjectManagerClient remoteObjectClient) {
        this.remoteObjectClient = remoteObjectClient;
    }

    /**
     * The Java proxy for the remote object; interfaces that can't be loaded here are left out.
     */
    public synchronized Object getJavaProxyObject() {
        if (javaProxyObject == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = RemoteObjectInvocationHandler.class.getClassLoader();
            }
            Set<Class> interfaces = new LinkedHashSet<Class>();
            for (String name : interfaceNames) {
                try {
                    Class c = RemoteObjectUtils.classForName(name);
                    if (Modifier.isPublic(c.getModifiers())) {
                        interfaces.add(c);
                    }
                } catch (ClassNotFoundException e) {
                    // not available in this process
                }
            }
            javaProxyObject = Proxy.newProxyInstance(loader, interfaces.toArray(new Class[interfaces.size()]), this);
        }
        return javaProxyObject;
    }

    public Object getValue() {
        return getJavaProxyObject();
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            if ("equals".equals(method.getName())) {
                return proxy == args[0];
            }
            if ("hashCode".equals(method.getName())) {
                return remoteObjectGuid.hashCode();
            }
            if (remoteObjectClient == null) {
                return toString();
            }
        }
        if (remoteObjectClient == null) {
            throw new RemoteProxyException("No remote object client for " + realValueClassName);
        }
        Object[] remoteArgs = null;
        if (args != null) {
            remoteArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                remoteArgs[i] = toRemote(args[i]);
            }
        }
        RemoteObjectExecuteCall call = remoteObjectClient.executeRemoteProxyCall(
                new RemoteObjectExecuteCall(new RemoteObjectAvailableCall(method), remoteArgs), this);
        if (call.getThrowable() != null) {
            throw call.getThrowable();
        }
        return toLocal(call.getReturnValue(), method.getReturnType());
    }

    private Object toLocal(Object value, Class<?> returnType) {
        Object local = toLocal(value);
        if (value instanceof RemoteObjectInvocationHandler[] && returnType.isArray() && !returnType.isInstance(local)) {
            Object[] items = (Object[]) local;
            Object[] typed = (Object[]) Array.newInstance(returnType.getComponentType(), items.length);
            System.arraycopy(items, 0, typed, 0, items.length);
            return typed;
        }
        return local;
    }

    private static Object toRemote(Object arg) {
        if (arg != null && Proxy.isProxyClass(arg.getClass())
                && Proxy.getInvocationHandler(arg) instanceof RemoteObjectInvocationHandler) {
            return Proxy.getInvocationHandler(arg);
        }
        return arg;
    }

    private Object toLocal(Object value) {
        if (value instanceof RemoteObjectInvocationHandler) {
            RemoteObjectInvocationHandler handler = (RemoteObjectInvocationHandler) value;
            handler.setRemoteObjectClient(remoteObjectClient);
            return handler.getJavaProxyObject();
        }
        if (value instanceof RemoteObjectInvocationHandler[]) {
            RemoteObjectInvocationHandler[] handlers = (RemoteObjectInvocationHandler[]) value;
            Object[] proxies = new Object[handlers.length];
            for (int i = 0; i < handlers.length; i++) {
                proxies[i] = toLocal(handlers[i]);
            }
            return proxies;
        }
        return value;
    }

    public Object clone() {
        try {
            RemoteObjectInvocationHandler clone = (RemoteObjectInvocationHandler) super.clone();
            clone.javaProxyObject = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RemoteProxyException(e.toString(), e);
        }
    }

    public String toString() {
        return "RemoteObjectInvocationHandler[" + realValueClassName + ", " + remoteObjectGuid + "]";
    }
}
