package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.PayloadNode;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The Apigee {@code payload} extension element of a representation.
 */
public class PayloadNodeImpl implements PayloadNode {

    private final Element mElement;

    PayloadNodeImpl(Element element) {
        mElement = element;
    }

    public String getContent() {
        List<Element> content = ElementNode.children(mElement, "content");
        String text = content.isEmpty() ? mElement.getTextContent() : content.get(0).getTextContent();
        return text == null ? null : text.trim();
    }
}
