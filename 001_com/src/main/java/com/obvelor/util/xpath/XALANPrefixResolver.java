package com.obvelor.util.xpath;

import java.util.Collections;
import java.util.Map;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;

/**
 * Resolves the namespace prefixes of an XPath evaluated with Xalan from a fixed map of prefix to
 * namespace URI (e.g. the prefixes declared in the document or set by the user). The "xml" prefix
 * is always known.
 */
public class XALANPrefixResolver implements PrefixResolver {

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    private final Map<String, String> prefixToNamespaceUriMap;

    public XALANPrefixResolver(Map<String, String> prefixToNamespaceUriMap) {
        this.prefixToNamespaceUriMap = prefixToNamespaceUriMap != null ? prefixToNamespaceUriMap : Collections.<String, String>emptyMap();
    }

    public String getNamespaceForPrefix(String prefix) {
        if ("xml".equals(prefix)) {
            return XML_NS;
        }
        return prefixToNamespaceUriMap.get(prefix == null ? "" : prefix);
    }

    public String getNamespaceForPrefix(String prefix, Node context) {
        return getNamespaceForPrefix(prefix);
    }

    public String getBaseIdentifier() {
        return null;
    }

    public boolean handlesNullPrefixes() {
        return false;
    }
}
