/*
 * Logs a dev-level line whenever an intercepted call matches a configured class and, optionally,
 * method. It has no other effect on processing, since each hook returns false.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;

public class DebugInterceptor extends AbstractInterceptor {
    private static final Log s_debugLogger = Log.getLogger(DebugInterceptor.class.getName());

    private static String s_classToDebug;
    private static String s_methodToDebug;

    /**
     * Disabled only while both filters are null; with just a method set it stays enabled, yet
     * nothing matches, because comparing a class name to a null filter is always false.
     */
    public boolean isDisabled() {
        return s_classToDebug == null && s_methodToDebug == null;
    }

    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        // The runtime class of src is compared when present, so a subclass instance matches its
        // own name rather than the intercepted class; a null method filter matches every method.
        if (getSafeClassName(src, clazz).equals(s_classToDebug) && (s_methodToDebug == null || method.equals(s_methodToDebug))) {
            s_debugLogger.dev("Debugging " + clazz + "." + method);
        }
        return false;
    }

    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (getSafeClassName(src, clazz).equals(s_classToDebug) && (s_methodToDebug == null || method.equals(s_methodToDebug))) {
            s_debugLogger.dev("Debugging " + clazz + "." + method);
        }
        return false;
    }

    public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (getSafeClassName(src, clazz).equals(s_classToDebug) && (s_methodToDebug == null || method.equals(s_methodToDebug))) {
            s_debugLogger.dev("Debugging " + clazz + "." + method);
        }
        return false;
    }

    private String getSafeClassName(Object src, String clazz) {
        // Falls back to the intercepted class name when no receiver object is given.
        return src != null ? src.getClass().getName() : clazz;
    }

    public static String getClassToDebug() {
        return s_classToDebug;
    }

    public static void setClassToDebug(String classToDebug) {
        s_classToDebug = classToDebug;
    }

    public static String getMethodToDebug() {
        return s_methodToDebug;
    }

    public static void setMethodToDebug(String methodToDebug) {
        s_methodToDebug = methodToDebug;
    }
}
