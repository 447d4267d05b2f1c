package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.MethodNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResourceNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResourceTypeNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The WADL {@code resource} element.
 */
public class ResourceNodeImpl extends ElementNode implements ResourceNode {

    ResourceNodeImpl(SimpleParser parser, Element element) {
        super(parser, element);
    }

    /**
     * The path attribute, "" when it is absent.
     */
    public String getPath() {
        String path = attr("path");
        return path == null ? "" : path;
    }

    public List<MethodNode> getAllMethods() {
        return MethodNodeImpl.methods(mParser, mElement);
    }

    public List<ResourceNode> getAllResources() {
        return ResourcesNodeImpl.resources(mParser, mElement);
    }

    public List<ResourceTypeNode> getAllResourceTypes() {
        List<ResourceTypeNode> result = new ArrayList<>();
        String type = attr("type");
        if (type == null) {
            return result;
        }
        for (String ref : type.trim().split("\\s+")) {
            if (ref.isEmpty()) {
                continue;
            }
            Element target = mParser.resolve(ref);
            if (target != null && "resource_type".equals(localName(target))) {
                result.add(new ResourceTypeNodeImpl(mParser, target));
            } else {
                result.add(null);
            }
        }
        return result;
    }
}
