/*
 * Resolves XML namespace prefixes and URIs from a caller-supplied prefix-to-URI map. The map is
 * kept by reference for getNamespaceURI and getPrefixes, while getPrefix uses a reverse map built
 * once in the constructor, so later changes to the given map are not seen by getPrefix.
 */
package com.obvelor.lisa.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class MapNamespaceContext implements NamespaceContext {

    private Map<String, String> prefixToNamespaceURIMap;
    private Map<String, String> namespaceURIToPrefixMap;

    public MapNamespaceContext(Map<String, String> prefixToNamespaceURIMap) {
        super();
        if (prefixToNamespaceURIMap == null) {
            throw new NullPointerException("prefixToNamespaceURIMap");
        }
        this.prefixToNamespaceURIMap = prefixToNamespaceURIMap;
        // When several prefixes share a URI, the one iterated last wins here, though getPrefixes
        // still returns all of them.
        this.namespaceURIToPrefixMap = new HashMap<String, String>(prefixToNamespaceURIMap.size());
        for (Map.Entry<String, String> entry : prefixToNamespaceURIMap.entrySet()) {
            this.namespaceURIToPrefixMap.put(entry.getValue(), entry.getKey());
        }
    }

    public String getNamespaceURI(String prefix) {
        return this.prefixToNamespaceURIMap.get(prefix);
    }

    public String getPrefix(String namespaceURI) {
        return this.namespaceURIToPrefixMap.get(namespaceURI);
    }

    /**
     * Returns every prefix in the map that is bound to the given namespaceURI.
     */
    public Iterator<String> getPrefixes(String namespaceURI) {
        List<String> prefixes = new ArrayList<String>();
        for (Map.Entry<String, String> entry : this.prefixToNamespaceURIMap.entrySet()) {
            String uri = entry.getValue();
            // Compares null-safely so an entry with a null URI matches a null argument.
            if (uri == null ? namespaceURI == null : uri.equals(namespaceURI)) {
                prefixes.add(entry.getKey());
            }
        }
        return prefixes.iterator();
    }
}
