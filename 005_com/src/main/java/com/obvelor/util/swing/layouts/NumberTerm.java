package com.obvelor.util.swing.layouts;

import java.awt.Rectangle;
import java.util.Map;

/**
 * A number in an expression.
 */
final class NumberTerm extends Term
{
    private final double value;

    NumberTerm(Term parent, double value)
    {
        super(parent);
        this.value = value;
    }

    @Override
    double evaluate(ContainerInfo containerInfo, Map<String, Rectangle> rectangles)
    {
        return value;
    }

    @Override
    public String toString()
    {
        // whole numbers print without a fraction
        return value == StrictMath.rint(value) && !Double.isInfinite(value) ? Long.toString((long)value) : Double.toString(value);
    }
}
