package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.instrument.Rules;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A "respond" rule: calls to the matching class, method, signature, arguments and source are
 * answered by the agent with a generated value of the return class (or of the method's own
 * return type) instead of being run. "*" matches anything.
 */
public class Responder implements Serializable {
    private static final long serialVersionUID = 1L;

    private String m_className = "";
    private String m_method = "*";
    private String m_signature = "*";
    private String m_args = "*";
    private String m_source = "*";
    private String m_return;
    private boolean m_auto = true;

    /**
     * The responder of the rules for this call, or null.
     */
    public static Responder getResponder(String spec, String clazz, String method, String signature, Object[] args,
            Object src) {
        Map responders = Rules.getResponders();
        if (responders.isEmpty()) return null;
        Responder rsp = (Responder) responders.get(clazz);
        if (rsp == null && spec != null) rsp = (Responder) responders.get(spec);
        if (rsp == null || !rsp.matches(method, signature, args, src)) return null;
        return rsp;
    }

    /**
     * The intercept rule for the method of <code>srcClass</code> or of one of its super types;
     * <code>inOutSpec[0]</code> is set to the type that holds the rule.
     */
    public static MethodInfo getIntercept(Class srcClass, String[] inOutSpec, String clazz, String method,
            String signature) {
        MethodInfo mi = findIntercept(clazz, method, signature);
        if (mi != null) return mi;
        for (Class c = srcClass; c != null; c = c.getSuperclass()) {
            mi = findIntercept(c.getName(), method, signature);
            if (mi == null) {
                Class[] ifcs = c.getInterfaces();
                for (int i = 0; i < ifcs.length && mi == null; i++) {
                    mi = findIntercept(ifcs[i].getName(), method, signature);
                }
            }
            if (mi != null) {
                inOutSpec[0] = mi.getClassName();
                return mi;
            }
        }
        return null;
    }

    private static MethodInfo findIntercept(String clazz, String method, String signature) {
        Set s = (Set) Rules.getIntercepts().get(clazz);
        if (s == null) return null;
        synchronized (s) {
            for (Iterator it = s.iterator(); it.hasNext();) {
                MethodInfo mi = (MethodInfo) it.next();
                if (matches(mi.getMethod(), method) && matches(mi.getSignature(), signature)) return mi;
            }
        }
        return null;
    }

    private static boolean matches(String pattern, String value) {
        return pattern == null || "*".equals(pattern) || pattern.equals(value);
    }

    /**
     * True when this rule takes the call. The argument pattern is compared with the arguments
     * written as a list ("[a, b]"), the source pattern with the class name of the source.
     */
    public boolean matches(String method, String signature, Object[] args, Object src) {
        return matches(m_method, method) && matches(m_signature, signature)
            && matches(m_args, args == null ? null : Arrays.deepToString(args))
            && matches(m_source, src == null ? null : src.getClass().getName());
    }

    public String getClassName() {
        return m_className;
    }

    public void setClassName(String className) {
        m_className = className;
    }

    public String getMethod() {
        return m_method;
    }

    public void setMethod(String method) {
        m_method = method;
    }

    public String getSignature() {
        return m_signature;
    }

    public void setSignature(String signature) {
        m_signature = signature;
    }

    public String getArgs() {
        return m_args;
    }

    public void setArgs(String args) {
        m_args = args;
    }

    public String getSource() {
        return m_source;
    }

    public void setSource(String source) {
        m_source = source;
    }

    /** The class of the value to return; null for the method's own return type. */
    public String getReturn() {
        return m_return;
    }

    public void setReturn(String ret) {
        m_return = ret;
    }

    public boolean isAuto() {
        return m_auto;
    }

    public void setAuto(boolean auto) {
        m_auto = auto;
    }

    public String toString() {
        return "respond class=" + m_className + " method=" + m_method + " signature=" + m_signature + " args=" + m_args
            + " source=" + m_source + " return=" + m_return + " auto=" + m_auto;
    }
}
