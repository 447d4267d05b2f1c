package com.obvelor.lisa.remote.instrument;

import java.util.ArrayList;
import java.util.List;

/**
 * A method read from a class file (see {@link ClassFileParser}): its owner, name, descriptor, access
 * flags and the methods its body invokes.
 */
public class Method {

    private final String m_className;
    private final String m_name;
    private final String m_descriptor;
    private final int m_accessFlags;
    private final List m_invokees = new ArrayList();

    public Method(String className, String name, String descriptor, int accessFlags) {
        m_className = className;
        m_name = name;
        m_descriptor = descriptor;
        m_accessFlags = accessFlags;
    }

    public String getClassName() {
        return m_className;
    }

    public String getName() {
        return m_name;
    }

    public String getDescriptor() {
        return m_descriptor;
    }

    public int getAccessFlags() {
        return m_accessFlags;
    }

    /**
     * @return the {@link Method}s invoked from the body, in bytecode order (owner, name and descriptor only)
     */
    public List getInvokees() {
        return m_invokees;
    }

    public String toString() {
        return m_className + "." + m_name + m_descriptor;
    }
}
