package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.ApplicationNode;
import com.obvelor.lisa.vse.wadl.parser.core.MethodNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResourceTypeNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResourcesNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The WADL {@code application} element.
 */
public class ApplicationNodeImpl extends ElementNode implements ApplicationNode {

    ApplicationNodeImpl(SimpleParser parser, Element element) {
        super(parser, element);
    }

    public List<ResourcesNode> getAllResources() {
        List<ResourcesNode> result = new ArrayList<>();
        for (Element el : children("resources")) {
            result.add(new ResourcesNodeImpl(mParser, el));
        }
        return result;
    }

    public List<ResourceTypeNode> getAllResourceTypes() {
        List<ResourceTypeNode> result = new ArrayList<>();
        for (Element el : children("resource_type")) {
            result.add(new ResourceTypeNodeImpl(mParser, el));
        }
        return result;
    }

    public List<MethodNode> getAllMethods() {
        List<MethodNode> result = new ArrayList<>();
        for (Element el : children("method")) {
            result.add(new MethodNodeImpl(mParser, referenced(el)));
        }
        return result;
    }

    /**
     * Looks for an "xmlns:prefix" declaration on the application element first, then anywhere in
     * its grammars section.
     */
    public String getNamespaceByName(String prefix) {
        if (prefix == null) {
            return null;
        }
        String ns = declared(mElement, prefix);
        if (ns != null) {
            return ns;
        }
        for (Element grammars : children("grammars")) {
            ns = findDeclaration(grammars, prefix);
            if (ns != null) {
                return ns;
            }
        }
        return null;
    }

    private static String findDeclaration(Element el, String prefix) {
        String ns = declared(el, prefix);
        if (ns != null) {
            return ns;
        }
        NodeList nodes = el.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element) {
                ns = findDeclaration((Element) n, prefix);
                if (ns != null) {
                    return ns;
                }
            }
        }
        return null;
    }

    private static String declared(Element el, String prefix) {
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (("xmlns:" + prefix).equals(a.getName())) {
                return a.getValue();
            }
        }
        return null;
    }
}
