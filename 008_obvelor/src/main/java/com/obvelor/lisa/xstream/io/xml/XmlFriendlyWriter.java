/*
 * Escapes a name so it can be written as an XML name.
 */
package com.obvelor.lisa.xstream.io.xml;

public interface XmlFriendlyWriter {
    public String escapeXmlName(String name);
}
