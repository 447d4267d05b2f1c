package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.OptionNode;

import org.w3c.dom.Element;

/**
 * The WADL {@code option} element.
 */
public class OptionNodeImpl implements OptionNode {

    private final String mValue;
    private final String mMediaType;

    OptionNodeImpl(Element element) {
        mValue = ElementNode.attr(element, "value");
        mMediaType = ElementNode.attr(element, "mediaType");
    }

    public String getValue() {
        return mValue;
    }

    public String getMediaType() {
        return mMediaType;
    }
}
