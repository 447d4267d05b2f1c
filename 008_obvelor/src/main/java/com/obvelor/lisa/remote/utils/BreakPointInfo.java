package com.obvelor.lisa.remote.utils;

import java.io.Serializable;

/**
 * A break point: a line of a method of a class (method and signature in VM form, such as
 * "&lt;init&gt;" and "(I)V"; "*" stands for any). Two break points are the same when class,
 * method, signature and line are. When hit, it carries the name of the thread that hit it.
 */
public class BreakPointInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String m_className;
    private final String m_method;
    private final String m_signature;
    private final int m_lineNo;
    private boolean m_static;
    private String m_file;
    private String m_threadName;

    public BreakPointInfo(String className, String method, String signature, int lineNo) {
        m_className = className;
        m_method = method;
        m_signature = signature;
        m_lineNo = lineNo;
    }

    public String getClassName() {
        return m_className;
    }

    public String getMethod() {
        return m_method;
    }

    public String getSignature() {
        return m_signature;
    }

    /**
     * The 1-based line.
     */
    public int getLineNo() {
        return m_lineNo;
    }

    public boolean isStatic() {
        return m_static;
    }

    public void setStatic(boolean isStatic) {
        m_static = isStatic;
    }

    /**
     * The source file, as a path such as "com/x/Y.java".
     */
    public String getFile() {
        return m_file;
    }

    public void setFile(String file) {
        m_file = file;
    }

    public String getThreadName() {
        return m_threadName;
    }

    public void setThreadName(String threadName) {
        m_threadName = threadName;
    }

    public boolean equals(Object o) {
        if (!(o instanceof BreakPointInfo)) {
            return false;
        }
        BreakPointInfo b = (BreakPointInfo) o;
        return m_lineNo == b.m_lineNo && same(m_className, b.m_className) && same(m_method, b.m_method) && same(m_signature, b.m_signature);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return (m_className + "." + m_method + m_signature).hashCode() * 31 + m_lineNo;
    }

    public String toString() {
        return m_className + "." + m_method + m_signature + ":" + m_lineNo;
    }
}
