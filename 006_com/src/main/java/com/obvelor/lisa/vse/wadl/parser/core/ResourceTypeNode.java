package com.obvelor.lisa.vse.wadl.parser.core;

import java.util.List;

/**
 * A WADL {@code resource_type} element.
 */
public interface ResourceTypeNode {

    String getId();

    List<DocNode> getAllDocs();

    List<ParamNode> getAllParams();

    List<MethodNode> getAllMethods();

    List<ResourceNode> getAllResources();
}
