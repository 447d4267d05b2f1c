package com.obvelor.lisa.remote.utils;

import java.io.Serializable;

/**
 * Serializable structure to hold information about remotely-loaded methods.
 */
public class MethodInfo implements Serializable, Comparable {
    private String m_className = "";
    private String m_method = "";
    private String m_signature = "";
    private int m_modifiers = 0;
    private boolean m_delay = false;
    /**
     * Null only when set explicitly or through the no-arg constructor; the shorter constructors
     * default it to TransactionDispatcher.
     */
    private String m_dispatcher;
    private int m_minCodeLength = 0;
    private int m_minCodeVars = 0;
    private boolean m_intercepted = false;
    private boolean m_virtualized = false;

    /**
     * Constructor for MethodInfo.
     */
    public MethodInfo() {
    }

    /**
     * Constructor for MethodInfo.
     * 
     * @param className
     * @param method
     * @param signature
     */
    public MethodInfo(String className, String method, String signature) {
        this(className, method, signature, false);
    }

    /**
     * Constructor for MethodInfo.
     * 
     * @param className
     * @param method
     * @param signature
     * @param delay
     */
    public MethodInfo(String className, String method, String signature, boolean delay) {
        this(className, method, signature, delay,
                "com.obvelor.lisa.remote.transactions.TransactionDispatcher");
    }

    /**
     * Constructor for MethodInfo.
     * 
     * @param className
     * @param method
     * @param signature
     * @param delay
     * @param dispatcher Dispatcher class to use (for overriding the
     *        MethodInfoStart)
     */
    public MethodInfo(String className, String method, String signature,
            boolean delay, String dispatcher) {
        m_className = className;
        m_method = method;
        m_signature = signature;
        m_delay = delay;
        m_dispatcher = dispatcher;
    }

    /**
     * Returns the className.
     * 
     * @return String
     */
    public String getClassName() {
        return m_className;
    }

    /**
     * Sets the className.
     * 
     * @param className
     *            The className to set
     */
    public void setClassName(String className) {
        m_className = className;
    }

    /**
     * Returns the method.
     * 
     * @return String
     */
    public String getMethod() {
        return m_method;
    }

    /**
     * Sets the method.
     * 
     * @param method
     *            The method to set
     */
    public void setMethod(String method) {
        m_method = method;
    }

    /**
     * Returns the signature.
     * 
     * @return String
     */
    public String getSignature() {
        return m_signature;
    }

    /**
     * Sets the signature.
     * 
     * @param signature
     *            The signature to set
     */
    public void setSignature(String signature) {
        m_signature = signature;
    }

    /**
     * Returns the modifiers.
     * 
     * @return int
     */
    public int getModifiers() {
        return m_modifiers;
    }

    /**
     * Sets the modifiers.
     * 
     * @param modifiers
     *            The modifiers to set
     */
    public void setModifiers(int modifiers) {
        m_modifiers = modifiers;
    }

    /**
     * Returns the delay.
     * 
     * @return boolean
     */
    public boolean isDelay() {
        return m_delay;
    }

    /**
     * Sets the delay.
     * 
     * @param delay
     *            The delay to set
     */
    public void setDelay(boolean delay) {
        m_delay = delay;
    }

    /**
     * @return Returns the dispatcher class that overrides the
     *         MethodInfoStart's default, may be null.
     */
    public String getDispatcher() {
        return m_dispatcher;
    }

    /**
     * @param dispatcher
     *            The dispatcher class that overrides the MethodInfoStart's
     *            default.
     */
    public void setDispatcher(String dispatcher) {
        m_dispatcher = dispatcher;
    }

    public int getMinCodeLength() {
        return m_minCodeLength;
    }

    public void setMinCodeLength(int minCodeLength) {
        m_minCodeLength = minCodeLength;
    }

    /** A "*" or null method matches any. */
    public boolean matchesMethod(String method) {
        return m_method == null || "*".equals(m_method) || m_method.equals(method);
    }

    /** A "*" or null signature matches any. */
    public boolean matchesSignature(String signature) {
        return m_signature == null || "*".equals(m_signature) || m_signature.equals(signature);
    }

    /** Whether the console has this method intercepted on the agent. */
    public boolean isIntercepted() {
        return m_intercepted;
    }

    public void setIntercepted(boolean intercepted) {
        m_intercepted = intercepted;
    }

    /** Whether the console has this method virtualized on the agent. */
    public boolean isVirtualized() {
        return m_virtualized;
    }

    public void setVirtualized(boolean virtualized) {
        m_virtualized = virtualized;
    }

    public int getMinCodeVars() {
        return m_minCodeVars;
    }

    public void setMinCodeVars(int minCodeVars) {
        m_minCodeVars = minCodeVars;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return m_className + "." + m_method + m_signature;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Uses only class, method and signature, matching equals; modifiers, delay, dispatcher and
        // the code minimums do not affect identity. A null in any of the three fields throws here.
        return m_className.hashCode() + 29
                * (m_method.hashCode() + 29 * m_signature.hashCode());
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (o instanceof MethodInfo) {
            MethodInfo mi = (MethodInfo) o;
            return m_className.equals(mi.m_className)
                    && m_method.equals(mi.m_method)
                    && m_signature.equals(mi.m_signature);
        }
        return false;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        int ret = 0;
        if (o instanceof MethodInfo) {
            MethodInfo mo = (MethodInfo) o;
            ret = getMethod().compareTo(mo.getMethod());
            if (ret == 0) {
                ret = getSignature().compareTo(mo.getSignature());
            }
            if (ret == 0) {
                ret = getClassName().compareTo(mo.getClassName());
            }
        } else if (o instanceof ClassInfo) {
            return 1; // methods sort after classes
        }

        return ret;
    }
}
