package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.MethodNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResourceNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResourceTypeNode;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The WADL {@code resource_type} element.
 */
public class ResourceTypeNodeImpl extends ElementNode implements ResourceTypeNode {

    ResourceTypeNodeImpl(SimpleParser parser, Element element) {
        super(parser, element);
    }

    public List<MethodNode> getAllMethods() {
        return MethodNodeImpl.methods(mParser, mElement);
    }

    public List<ResourceNode> getAllResources() {
        return ResourcesNodeImpl.resources(mParser, mElement);
    }
}
