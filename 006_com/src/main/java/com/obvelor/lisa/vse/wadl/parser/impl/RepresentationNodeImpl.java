package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.PayloadNode;
import com.obvelor.lisa.vse.wadl.parser.core.RepresentationNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The WADL {@code representation} element.
 */
public class RepresentationNodeImpl extends ElementNode implements RepresentationNode {

    RepresentationNodeImpl(SimpleParser parser, Element element) {
        super(parser, element);
    }

    static List<RepresentationNode> representations(ElementNode parent) {
        List<RepresentationNode> result = new ArrayList<>();
        for (Element el : parent.children("representation")) {
            result.add(new RepresentationNodeImpl(parent.mParser, parent.referenced(el)));
        }
        return result;
    }

    public String getMediaType() {
        return attr("mediaType");
    }

    public String getElement() {
        return attr("element");
    }

    public PayloadNode getApigeePayload() {
        for (Element el : children("payload")) {
            String ns = el.getNamespaceURI();
            if (ns == null || ns.toLowerCase().contains("apigee")) {
                return new PayloadNodeImpl(el);
            }
        }
        return null;
    }
}
