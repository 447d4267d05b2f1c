package com.obvelor.lisa.vse.wadl.parser.core;

import java.util.List;

/**
 * A WADL {@code resources} element: the resources offered under one base URI.
 */
public interface ResourcesNode {

    String getBase();

    List<DocNode> getAllDocs();

    List<ResourceNode> getAllResources();
}
