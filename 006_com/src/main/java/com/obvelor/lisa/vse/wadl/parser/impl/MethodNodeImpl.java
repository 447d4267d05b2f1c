package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.MethodNode;
import com.obvelor.lisa.vse.wadl.parser.core.RequestNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResponseNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The WADL {@code method} element.
 */
public class MethodNodeImpl extends ElementNode implements MethodNode {

    MethodNodeImpl(SimpleParser parser, Element element) {
        super(parser, element);
    }

    static List<MethodNode> methods(SimpleParser parser, Element parent) {
        List<MethodNode> result = new ArrayList<>();
        for (Element el : children(parent, "method")) {
            MethodNodeImpl ref = new MethodNodeImpl(parser, el);
            result.add(new MethodNodeImpl(parser, ref.referenced(el)));
        }
        return result;
    }

    public String getName() {
        return attr("name");
    }

    public RequestNode getRequest() {
        List<Element> requests = children("request");
        return requests.isEmpty() ? null : new RequestNodeImpl(mParser, requests.get(0));
    }

    public List<ResponseNode> getAllResponses() {
        List<ResponseNode> result = new ArrayList<>();
        for (Element el : children("response")) {
            result.add(new ResponseNodeImpl(mParser, el));
        }
        return result;
    }
}
