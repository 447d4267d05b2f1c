package com.obvelor.lisa.vse.wadl.parser.core;

import java.util.List;

/**
 * A WADL {@code resource} element.
 */
public interface ResourceNode {

    String getId();

    String getPath();

    List<DocNode> getAllDocs();

    List<ParamNode> getAllParams();

    List<MethodNode> getAllMethods();

    List<ResourceNode> getAllResources();

    /**
     * The resource types named in the {@code type} attribute, in order; an entry is null when the
     * document defines no resource type of that name.
     */
    List<ResourceTypeNode> getAllResourceTypes();
}
