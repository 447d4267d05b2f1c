package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.RepresentationNode;
import com.obvelor.lisa.vse.wadl.parser.core.RequestNode;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The WADL {@code request} element.
 */
public class RequestNodeImpl extends ElementNode implements RequestNode {

    RequestNodeImpl(SimpleParser parser, Element element) {
        super(parser, element);
    }

    public List<RepresentationNode> getAllRepresentations() {
        return RepresentationNodeImpl.representations(this);
    }
}
