package com.obvelor.lisa.vse.wadl.parser.core;

import java.util.List;

/**
 * A WADL {@code response} element.
 */
public interface ResponseNode {

    /**
     * The first status code of the {@code status} attribute, 0 when none is given.
     */
    int getStatus();

    List<DocNode> getAllDocs();

    List<ParamNode> getAllParams();

    List<RepresentationNode> getAllRepresentations();
}
