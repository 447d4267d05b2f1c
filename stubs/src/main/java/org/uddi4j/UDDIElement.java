/*
 * Stand-in for org.uddi4j.UDDIElement of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). Base of the UDDI data types: each is read from its element of a UDDI v2 reply.
 */
package org.uddi4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class UDDIElement {
    public static final String XMLNS = "urn:uddi-org:api_v2";

    protected UDDIElement() {
    }

    /** The child elements with this local name, in document order. */
    protected static List<Element> children(Element parent, String localName) {
        List<Element> out = new ArrayList<Element>();
        if (parent == null) {
            return out;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                int colon = name.indexOf(':');
                if (colon >= 0) {
                    name = name.substring(colon + 1);
                }
                if (name.equals(localName)) {
                    out.add((Element) n);
                }
            }
        }
        return out;
    }

    protected static Element child(Element parent, String localName) {
        List<Element> l = children(parent, localName);
        return l.isEmpty() ? null : l.get(0);
    }

    protected static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    /** An attribute's value, or null when it is absent. */
    protected static String attr(Element e, String name) {
        return e == null || !e.hasAttribute(name) ? null : e.getAttribute(name);
    }

    protected static <T> Vector<T> vector(Element parent, String localName, Function<Element, T> make) {
        Vector<T> v = new Vector<T>();
        for (Element e : children(parent, localName)) {
            v.add(make.apply(e));
        }
        return v;
    }
}
