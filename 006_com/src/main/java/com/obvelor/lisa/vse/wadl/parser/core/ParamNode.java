package com.obvelor.lisa.vse.wadl.parser.core;

import java.util.List;

/**
 * A WADL {@code param} element.
 */
public interface ParamNode {

    String getName();

    /**
     * The style: "template", "matrix", "query", "header" or "plain"; null when not given.
     */
    String getStyle();

    String getType();

    String getDefaultValue();

    String getFixedValue();

    boolean isRequired();

    boolean isRepeating();

    List<DocNode> getAllDocs();

    List<OptionNode> getAllOptions();
}
