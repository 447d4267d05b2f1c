package com.obvelor.lisa.vse.wadl.parser.core;

/**
 * A WADL {@code doc} element.
 */
public interface DocNode {

    String getXmlLang();

    String getTitle();

    String getText();
}
