package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.ResourceNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResourcesNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The WADL {@code resources} element.
 */
public class ResourcesNodeImpl extends ElementNode implements ResourcesNode {

    ResourcesNodeImpl(SimpleParser parser, Element element) {
        super(parser, element);
    }

    public String getBase() {
        return attr("base");
    }

    public List<ResourceNode> getAllResources() {
        return resources(mParser, mElement);
    }

    static List<ResourceNode> resources(SimpleParser parser, Element parent) {
        List<ResourceNode> result = new ArrayList<>();
        for (Element el : children(parent, "resource")) {
            result.add(new ResourceNodeImpl(parser, el));
        }
        return result;
    }
}
