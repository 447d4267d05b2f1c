package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.DocNode;
import com.obvelor.lisa.vse.wadl.parser.core.OptionNode;
import com.obvelor.lisa.vse.wadl.parser.core.ParamNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The WADL {@code param} element, or a param made up by name and style (for a URI template
 * placeholder that the document does not declare).
 */
public class ParamNodeImpl implements ParamNode {

    public static final String TEMPLATE_STYLE = "template";
    public static final String MATRIX_STYLE = "matrix";
    public static final String QUERY_STYLE = "query";
    public static final String HEADER_STYLE = "header";
    public static final String PLAIN_STYLE = "plain";

    private final String mName;
    private final String mStyle;
    private final String mType;
    private final String mDefault;
    private final String mFixed;
    private final boolean mRequired;
    private final boolean mRepeating;
    private final List<DocNode> mDocs;
    private final List<OptionNode> mOptions;

    public ParamNodeImpl(String name, String style) {
        mName = name;
        mStyle = style;
        mType = null;
        mDefault = null;
        mFixed = null;
        // template params are always required by the WADL specification
        mRequired = TEMPLATE_STYLE.equals(style);
        mRepeating = false;
        mDocs = Collections.emptyList();
        mOptions = Collections.emptyList();
    }

    ParamNodeImpl(SimpleParser parser, Element element) {
        mName = ElementNode.attr(element, "name");
        mStyle = ElementNode.attr(element, "style");
        mType = ElementNode.attr(element, "type");
        mDefault = ElementNode.attr(element, "default");
        mFixed = ElementNode.attr(element, "fixed");
        mRequired = TEMPLATE_STYLE.equals(mStyle) || "true".equals(ElementNode.attr(element, "required"));
        mRepeating = "true".equals(ElementNode.attr(element, "repeating"));
        mDocs = new ArrayList<>();
        for (Element el : ElementNode.children(element, "doc")) {
            mDocs.add(new DocNodeImpl(el));
        }
        mOptions = new ArrayList<>();
        for (Element el : ElementNode.children(element, "option")) {
            mOptions.add(new OptionNodeImpl(el));
        }
    }

    public String getName() {
        return mName;
    }

    public String getStyle() {
        return mStyle;
    }

    public String getType() {
        return mType;
    }

    public String getDefaultValue() {
        return mDefault;
    }

    public String getFixedValue() {
        return mFixed;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public boolean isRepeating() {
        return mRepeating;
    }

    public List<DocNode> getAllDocs() {
        return mDocs;
    }

    public List<OptionNode> getAllOptions() {
        return mOptions;
    }
}
