package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.DocNode;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;

/**
 * A WADL {@code doc} element; its text is the element's whole text content.
 */
public class DocNodeImpl implements DocNode {

    private final Element mElement;

    DocNodeImpl(Element element) {
        mElement = element;
    }

    public String getXmlLang() {
        if (mElement.hasAttributeNS(XMLConstants.XML_NS_URI, "lang")) {
            return mElement.getAttributeNS(XMLConstants.XML_NS_URI, "lang");
        }
        return ElementNode.attr(mElement, "xml:lang");
    }

    public String getTitle() {
        return ElementNode.attr(mElement, "title");
    }

    public String getText() {
        String text = mElement.getTextContent();
        return text == null || text.trim().isEmpty() ? null : text;
    }
}
