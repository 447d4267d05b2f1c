/*
 * Turns an escaped XML name back into its original form.
 */
package com.obvelor.lisa.xstream.io.xml;

public interface XmlFriendlyReader {
    public String unescapeXmlName(String name);
}
