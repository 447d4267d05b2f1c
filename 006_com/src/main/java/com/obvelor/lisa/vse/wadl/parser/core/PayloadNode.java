package com.obvelor.lisa.vse.wadl.parser.core;

/**
 * An example payload given inside a representation (the Apigee {@code payload} extension).
 */
public interface PayloadNode {

    /**
     * The text of the payload's {@code content} child, or the payload's own text when it has none.
     */
    String getContent();
}
