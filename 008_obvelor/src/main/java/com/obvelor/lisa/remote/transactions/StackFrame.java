package com.obvelor.lisa.remote.transactions;

import com.obvelor.lisa.remote.utils.SignatureUtils;

import java.util.HashSet;
import java.util.Set;

/** 
 * Basic unit of a stack.  Operates as a hashable value object so that 
 * numbers of hits on a substack frame can be counted between invocations 
 * */
public class StackFrame {

    private static final String CR = System.getProperty("line.separator");

    private String m_name;

    private StackFrame m_parent;
    private Set        m_children;

    public StackFrame(String clazz, String method, String signature) {
        // The stored form is "class.method signature"; getName relies on the single space to
        // separate the signature back out.
        setName(clazz + "." + method + " " + signature);
    }

    public String getName() {
        final String[] tokens = m_name.split(" ");

        // If the class or method name itself contains a space, the split no longer separates the
        // signature correctly.
        final String method = tokens[0];
        final String sig    = tokens.length > 1 ? "(" + SignatureUtils.vmToJava(tokens[1])[0] + ")" : "";

        return method + sig;
    }

    public void setName(String name) {
        // Interned because many frames repeat the same name.
        m_name = name.intern();
    }

    public StackFrame getParent() {
        return m_parent;
    }

    public void setParent(StackFrame parent) {
        m_parent = parent;
    }

    public Set getChildren() {
        return m_children;
    }

    /**
     * Synchronized because the shared root receives children from every tracked thread.
     */
    public synchronized void addChild(StackFrame child) {
        if(m_children == null)
            m_children = new HashSet();

        m_children.add(child);
    }

    /**
     * Traverse parent frames to print entire stack trace
     * @return stack trace as a String similar to java.lang.Throwable
     */
    public String printStackTrace() {
        // give context of frame
        return "at " + getName() + CR + (getParent() != null ? getParent().printStackTrace() : "");
    }

    public int hashCode() {
        return m_name.hashCode();
    }

    public boolean equals(Object o) {
        // Equality compares the full names, so distinct names stay distinct in child sets.
        return o instanceof StackFrame && m_name.equals(((StackFrame) o).m_name);
    }
}
