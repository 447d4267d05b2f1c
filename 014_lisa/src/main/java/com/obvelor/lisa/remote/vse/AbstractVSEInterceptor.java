package com.obvelor.lisa.remote.vse;

import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.CtPrimitiveType;
import com.obvelor.javassist.NotFoundException;
import com.obvelor.javassist.bytecode.Descriptor;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.xstream.XStream;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This base class for VSE interceptor makes sure the plug-in authors only have
 * to implement the methods they wish to intercept, and automatically proceeds
 * for every other call.
 * 
 */
public abstract class AbstractVSEInterceptor implements IVSEInterceptor {
    public boolean onPreRecord(final VSEFrame frame, final Object src,
            final String clazz, final String method, final String signature,
            final Object[] args, final Object ret) {
        // Returning false means nothing is recorded before the call unless a subclass overrides
        // this.
        return false;
    }

    public boolean onPostRecord(final VSEFrame frame, final Object src,
            final String clazz, final String method, final String signature,
            final Object[] args, final Object ret) {
        return false;
    }

    public Object onPreHijack(final VSEFrame frame, final Object src,
            final String clazz, final String method, final String signature,
            final Object[] args, final Object ret) throws Exception {
        // PROCEED lets the real method run; any other value is taken as the hijacked result.
        return Rules.PROCEED;
    }

    public Object onPostHijack(final VSEFrame frame, final Object src,
            final String clazz, final String method, final String signature,
            final Object[] args, final Object ret) throws Exception {
        // Handing back the original return value leaves the live result unchanged.
        return ret;
    }

    public void onNewStream(final XStream xs) {
    }

    /**
     * Convenience method to easily invoke a private or protected method,
     * bypassing its access restrictions. To use this method, simply pass the
     * object this refers to as the first argument, plus any parameters needed
     * to reach the desired method. To invoke a static method, use NULL as the
     * source argument.
     * 
     * @param src
     *            the source object; use NULL to invoke a static method
     * @param clazz
     *            the class name
     * @param method
     *            the method name
     * @param signature
     *            the method signature
     * @param args
     *            the arguments if any, NULL otherwise
     * @return the returned object from the method call
     */
    protected Object goLive(final Object src, final String clazz,
            final String method, final String signature, final Object[] args) {

        Method m = null;
        CtClass[] ctArgs;
        try {
            ctArgs = Descriptor.getParameterTypes(signature, ClassPool
                    .getDefault());
        } catch (final NotFoundException e) {
            // The NotFoundException is dropped, so only the signature text shows up in the
            // message.
            throw new IllegalArgumentException("Signature can't be computed from "
                    + signature);
        }

        final Class[] cArgs = new Class[ctArgs.length];

        for (int i = 0; i < ctArgs.length; i++) {
            // Void is not matched here, so a void parameter type would leave a null slot and make
            // the lookup fail.
            if (ctArgs[i] instanceof CtPrimitiveType) {
                if (ctArgs[i].getName().equals("int")) {
                    cArgs[i] = int.class;

                } else if (ctArgs[i].getName().equals("boolean")) {
                    cArgs[i] = boolean.class;

                } else if (ctArgs[i].getName().equals("double")) {
                    cArgs[i] = double.class;

                } else if (ctArgs[i].getName().equals("long")) {
                    cArgs[i] = long.class;

                } else if (ctArgs[i].getName().equals("float")) {
                    cArgs[i] = float.class;

                } else if (ctArgs[i].getName().equals("char")) {
                    cArgs[i] = char.class;

                } else if (ctArgs[i].getName().equals("byte")) {
                    cArgs[i] = byte.class;

                } else if (ctArgs[i].getName().equals("short")) {
                    cArgs[i] = short.class;
                }
            } else {
                // Reference parameter types are resolved through the agent, not through the class
                // loader of the target.
                cArgs[i] = Agent.getInstance().findClass(ctArgs[i].getName());
            }
        }

        // For a static call only the class named by clazz is searched, not its superclasses; for
        // an instance call clazz is ignored and the lookup starts from the runtime class of src.
        if (src == null) {
            try {
                m = Agent.getInstance().findClass(clazz).getDeclaredMethod(
                        method, cArgs);
            } catch (final NoSuchMethodException e) {
            }
        }

        if (src != null) {
            Class c = src.getClass();
            // The walk stops before Object, so methods declared only on Object are never found for
            // an instance.
            while (c.getSuperclass() != null) {
                try {
                    m = c.getDeclaredMethod(method, cArgs);
                    break;
                } catch (final NoSuchMethodException e) {
                    c = c.getSuperclass();
                }
            }
        }

        if (m == null) {
            throw new IllegalArgumentException(method + signature + " was not found on " + clazz + "'s class hierarchy");
        }

        m.setAccessible(true);
        try {
            // Exceptions thrown by the target are rethrown unchecked with the target's own
            // exception as the cause; an access failure yields null instead of an exception.
            return m.invoke(src, args);
        } catch (final IllegalAccessException e) {
            return null;
        } catch (final InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        }
    }

    /**
     * This method marks the whole class as virtual.
     * 
     * @param className
     *            the class name
     */
    protected void virtualize(final String className) {
        Agent.getInstance().getHotSwapper().virtualize(className);
    }

    /**
     * This method marks a single method in the given class as virtual. See
     * virtualize(String) for whole-class virtualization.
     * 
     * @param className
     *            the class name
     * @param method
     *            the method name
     * @param signature
     *            the method signature
     */
    protected void virtualizeMethod(final String className,
            final String method, final String signature) {

        Agent.getInstance().getHotSwapper().virtualizeOneMethod(className,
                method, signature);
    }
}
