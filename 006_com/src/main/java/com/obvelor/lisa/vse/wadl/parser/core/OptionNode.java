package com.obvelor.lisa.vse.wadl.parser.core;

/**
 * A WADL {@code option} element: one allowed value of a param.
 */
public interface OptionNode {

    String getValue();

    String getMediaType();
}
