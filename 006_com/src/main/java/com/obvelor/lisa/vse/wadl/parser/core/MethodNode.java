package com.obvelor.lisa.vse.wadl.parser.core;

import java.util.List;

/**
 * A WADL {@code method} element (a reference by {@code href} is resolved to the method it names).
 */
public interface MethodNode {

    String getId();

    String getName();

    List<DocNode> getAllDocs();

    /**
     * The request element, or null when the method has none.
     */
    RequestNode getRequest();

    List<ResponseNode> getAllResponses();
}
