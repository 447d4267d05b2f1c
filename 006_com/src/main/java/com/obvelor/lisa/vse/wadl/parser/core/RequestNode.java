package com.obvelor.lisa.vse.wadl.parser.core;

import java.util.List;

/**
 * A WADL {@code request} element.
 */
public interface RequestNode {

    List<DocNode> getAllDocs();

    List<ParamNode> getAllParams();

    List<RepresentationNode> getAllRepresentations();
}
