package com.obvelor.lisa.xml.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small helpers for walking a DOM.
 */
public final class DOMUtils {

    private DOMUtils() {
    }

    /**
     * @return the parent of the node if that parent is an element, else null (e.g. for the document
     *         element, whose parent is the document)
     */
    public static Element getParentElement(Node node) {
        if (node == null) {
            return null;
        }
        Node parent = node.getParentNode();
        return parent instanceof Element ? (Element) parent : null;
    }
}
