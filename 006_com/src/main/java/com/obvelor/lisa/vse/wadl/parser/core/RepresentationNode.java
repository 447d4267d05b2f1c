package com.obvelor.lisa.vse.wadl.parser.core;

import java.util.List;

/**
 * A WADL {@code representation} element (a reference by {@code href} is resolved to the
 * representation it names).
 */
public interface RepresentationNode {

    String getId();

    String getMediaType();

    /**
     * The qualified name of the grammar element, e.g. "xs:order", or null.
     */
    String getElement();

    List<DocNode> getAllDocs();

    List<ParamNode> getAllParams();

    /**
     * The Apigee {@code payload} extension element of this representation, or null.
     */
    PayloadNode getApigeePayload();
}
