/*
 * Adds a startNode variant that also takes a Class argument.
 */
package com.obvelor.lisa.xstream.io;

public interface ExtendedHierarchicalStreamWriter extends HierarchicalStreamWriter {

    void startNode(String name, Class clazz);

}
