package com.obvelor.lisa.remote.instrument;

import java.util.ArrayList;
import java.util.List;

/**
 * A class read from a class file by {@link ClassFileParser}.
 */
public class JavaClass {

    private final String m_name;
    private final List m_methods = new ArrayList();

    public JavaClass(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    /**
     * @return the {@link Method}s declared by the class
     */
    public List getMethods() {
        return m_methods;
    }
}
