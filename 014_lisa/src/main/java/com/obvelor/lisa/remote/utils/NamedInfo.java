package com.obvelor.lisa.remote.utils;

/**
 * Something that has a name and can write itself into a frame's XML (a JMS destination, session,
 * connection factory, JNDI lookup, message-driven bean ...).
 */
public interface NamedInfo {

    String getName();

    void appendXml(StringBuffer buffer);
}
