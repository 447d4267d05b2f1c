package com.obvelor.lisa.vse.wadl.parser.core;

import java.util.List;

/**
 * The root {@code application} element of a WADL document.
 */
public interface ApplicationNode {

    List<DocNode> getAllDocs();

    List<ResourcesNode> getAllResources();

    List<ResourceTypeNode> getAllResourceTypes();

    List<MethodNode> getAllMethods();

    /**
     * The namespace URI bound to the given prefix in the document (on the application element or
     * in its grammars), or null when the prefix is not declared.
     */
    String getNamespaceByName(String prefix);
}
