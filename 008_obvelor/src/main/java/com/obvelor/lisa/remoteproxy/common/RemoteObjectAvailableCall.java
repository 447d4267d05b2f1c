package com.obvelor.lisa.remoteproxy.common;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * A method or constructor of a remote object, described by names so that it can be sent to the
 * process holding the object.
 */
public class RemoteObjectAvailableCall implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean constructor;
    private final String methodName;
    private final String[] parameterTypeNames;
    private final String returnClassName;

    public RemoteObjectAvailableCall(Member member) {
        constructor = member instanceof Constructor;
        methodName = member.getName();
        Class[] types = constructor ? ((Constructor) member).getParameterTypes() : ((Method) member).getParameterTypes();
        parameterTypeNames = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            parameterTypeNames[i] = types[i].getName();
        }
        returnClassName = constructor ? member.getDeclaringClass().getName() : ((Method) member).getReturnType().getName();
    }

    public boolean isConstructor() {
        return constructor;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * The parameter types, loaded in the calling process.
     */
    public Class[] getActualParameterTypes() {
        Class[] types = new Class[parameterTypeNames.length];
        for (int i = 0; i < types.length; i++) {
            try {
                types[i] = RemoteObjectUtils.classForName(parameterTypeNames[i]);
            } catch (ClassNotFoundException e) {
                throw new RemoteProxyException(parameterTypeNames[i], e);
            }
        }
        return types;
    }

    public String getActualReturnClassName() {
        return returnClassName;
    }

    public String toString() {
        return methodName + "(" + String.join(",", parameterTypeNames) + ")";
    }
}
