package com.obvelor.util.swing.layouts;

import java.awt.Rectangle;
import java.util.Map;

/**
 * A string literal in an expression: a pattern of component names or an attribute name given to a
 * function; it has no numeric value.
 */
final class StringTerm extends Term
{
    private final String text;

    StringTerm(Term parent, String text)
    {
        super(parent);
        this.text = text;
    }

    @Override
    String getTextValue()
    {
        return text;
    }

    @Override
    double evaluate(ContainerInfo containerInfo, Map<String, Rectangle> rectangles)
    {
        throwException(containerInfo, "A string has no numeric value", null);
        return 0.0;
    }

    @Override
    public String toString()
    {
        return "\"" + text + "\"";
    }
}
