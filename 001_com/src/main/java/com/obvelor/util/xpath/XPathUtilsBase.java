package com.obvelor.util.xpath;

import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * XPath evaluation with Xalan.
 */
public class XPathUtilsBase {

    /**
     * Evaluates xpath against context, resolving namespace prefixes through
     * prefixToNamespaceUriMap (prefix to URI; may be null).
     */
    public static XObject executeXPath(String xpath, Node context, Map<String, String> prefixToNamespaceUriMap)
            throws TransformerException {
        if (prefixToNamespaceUriMap == null) {
            return XPathAPI.eval(context, xpath);
        }
        return XPathAPI.eval(context, xpath, new XALANPrefixResolver(prefixToNamespaceUriMap));
    }
}
