package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.IAgentInfo;

import java.io.Serializable;

/**
 * The console side picture of an object that lives in an agent: the agent it lives in, the name
 * it is reached by (a member name, an array index such as "[0]" or "this"), its declared type,
 * its class and its value as text.
 */
public class JMSStub implements Serializable {
    private static final long serialVersionUID = 1L;

    private final IAgentInfo m_info;
    private final String m_name;
    private final String m_type;
    private final String m_className;
    private final String m_value;
    private final boolean m_primitive;
    private final boolean m_array;
    private final boolean m_static;
    private final boolean m_leaf;

    public JMSStub(IAgentInfo info, String name, String type, String className, String value,
                   boolean primitive, boolean array, boolean isStatic, boolean leaf) {
        m_info = info;
        m_name = name;
        m_type = type;
        m_className = className;
        m_value = value;
        m_primitive = primitive;
        m_array = array;
        m_static = isStatic;
        m_leaf = leaf;
    }

    public IAgentInfo getInfo() {
        return m_info;
    }

    public String getName() {
        return m_name;
    }

    public String getType() {
        return m_type;
    }

    public String getClassName() {
        return m_className;
    }

    public String getValue() {
        return m_value;
    }

    public boolean isPrimitive() {
        return m_primitive;
    }

    public boolean isArray() {
        return m_array;
    }

    public boolean isStatic() {
        return m_static;
    }

    /**
     * Whether the object has no members to show.
     */
    public boolean isLeaf() {
        return m_leaf;
    }

    public String toString() {
        return m_name + " {" + m_type + "} " + m_value;
    }
}
