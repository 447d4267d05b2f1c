package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.utils.ClassNode;

import java.util.List;

/**
 * Java 2 Agent Interface
 */

public interface IAgent2 {
    /**
     * Repeats several IAgent signatures so a second implementation can offer them on their own.
     */
    public long getObjectSize(Object obj);

    public List getLoadedClassLoaders();

    public List getLoadedClasses();

    public ClassNode getClassNodes(String pattern);

    public void hotSwap(Class clazz, byte[] bytecode);
}
