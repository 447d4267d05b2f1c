package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.RepresentationNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResponseNode;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The WADL {@code response} element.
 */
public class ResponseNodeImpl extends ElementNode implements ResponseNode {

    ResponseNodeImpl(SimpleParser parser, Element element) {
        super(parser, element);
    }

    /**
     * The status attribute may list several codes ("200 201"); the first one is returned, 0 when
     * there is none or it is not a number.
     */
    public int getStatus() {
        String status = attr("status");
        if (status == null || status.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(status.trim().split("\\s+")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public List<RepresentationNode> getAllRepresentations() {
        return RepresentationNodeImpl.representations(this);
    }
}
