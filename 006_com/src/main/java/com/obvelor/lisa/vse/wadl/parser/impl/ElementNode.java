package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.DocNode;
import com.obvelor.lisa.vse.wadl.parser.core.ParamNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the WADL nodes: one DOM element, read by local names so that both WADL namespaces
 * (and documents without one) are accepted.
 */
abstract class ElementNode {

    protected final SimpleParser mParser;
    protected final Element mElement;

    ElementNode(SimpleParser parser, Element element) {
        mParser = parser;
        mElement = element;
    }

    static String localName(Node n) {
        String name = n.getLocalName();
        if (name == null) {
            name = n.getNodeName();
            int idx = name.indexOf(':');
            if (idx != -1) {
                name = name.substring(idx + 1);
            }
        }
        return name;
    }

    /**
     * The attribute's value, or null when the element does not have it.
     */
    static String attr(Element el, String name) {
        return el.hasAttribute(name) ? el.getAttribute(name) : null;
    }

    static List<Element> children(Element el, String localName) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = el.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && localName.equals(localName(n))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    String attr(String name) {
        return attr(mElement, name);
    }

    List<Element> children(String localName) {
        return children(mElement, localName);
    }

    /**
     * The element itself, or the local element its {@code href} names when it has one.
     */
    Element referenced(Element el) {
        String href = attr(el, "href");
        if (href != null) {
            Element target = mParser.resolve(href);
            if (target != null) {
                return target;
            }
        }
        return el;
    }

    public String getId() {
        return attr("id");
    }

    public List<DocNode> getAllDocs() {
        List<DocNode> docs = new ArrayList<>();
        for (Element el : children("doc")) {
            docs.add(new DocNodeImpl(el));
        }
        return docs;
    }

    public List<ParamNode> getAllParams() {
        List<ParamNode> params = new ArrayList<>();
        for (Element el : children("param")) {
            params.add(new ParamNodeImpl(mParser, referenced(el)));
        }
        return params;
    }
}
