package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;

/**
 * Class loader that tries the thread context class loader first and then
 * falls back to the classes known to the currently running agent.
 */
public class MegaClassLoader extends ClassLoader {

    private static ThreadLocal s_guard = new ThreadLocal();

    /**
     * @see java.lang.ClassLoader#loadClass(java.lang.String)
     */
    public Class loadClass(String name) throws ClassNotFoundException {

        ClassLoader tcl = Thread.currentThread().getContextClassLoader();
        // Skips a context loader that is itself a MegaClassLoader, to avoid recursing into this
        // method.
        if (tcl != null && !(tcl instanceof MegaClassLoader)) {
            try {
                return tcl.loadClass(name);
            } catch (ClassNotFoundException e) {
            }
        }

        Class c = null;
        // Check guard to prevent looping
        if (s_guard.get() == null) {
            s_guard.set(Boolean.TRUE);
            try {
                c = Agent.getInstance().findClass(name);
            } finally {
                // Cleared in finally so a failed lookup does not block later lookups on the same
                // thread.
                s_guard.set(null);
            }
        }
        if (c == null) {
            throw new ClassNotFoundException(name);
        }
        return c;
    }
}
