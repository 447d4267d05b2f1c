package com.obvelor.lisa.xml;

import java.util.Map;

/**
 * Key of the XPath result cache: an XPath, its namespace prefix mappings and the XML text it is
 * evaluated on. Two keys are equal when all three are equal.
 */
final class XPathNamespaceXml {

    private final String xpath;
    private final Map<String, String> namespace;
    private final String xml;
    private final int hash;

    XPathNamespaceXml(String xpath, Map<String, String> namespace, String xml) {
        this.xpath = xpath;
        this.namespace = namespace;
        this.xml = xml;
        int h = xpath == null ? 0 : xpath.hashCode();
        h = h * 31 + (namespace == null ? 0 : namespace.hashCode());
        this.hash = h * 31 + (xml == null ? 0 : xml.hashCode());
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof XPathNamespaceXml)) {
            return false;
        }
        XPathNamespaceXml o = (XPathNamespaceXml) obj;
        return hash == o.hash && eq(xpath, o.xpath) && eq(namespace, o.namespace) && eq(xml, o.xml);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return hash;
    }
}
