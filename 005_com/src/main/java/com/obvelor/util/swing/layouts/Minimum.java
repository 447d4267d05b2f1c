package com.obvelor.util.swing.layouts;

import java.awt.Rectangle;
import java.util.Map;

/**
 * min(...): the smallest value of the visible arguments (0 when none is visible).
 */
final class Minimum extends FunctionTerm
{
    Minimum(Term parent)
    {
        super(parent);
    }

    @Override
    protected String getName()
    {
        return "min";
    }

    @Override
    double evaluate(ContainerInfo containerInfo, Map<String, Rectangle> rectangles)
    {
        double result = Double.NaN;
        for (Term argument : getArguments(containerInfo))
        {
            if (argument.isVisible(containerInfo))
            {
                double v = argument.evaluate(containerInfo, rectangles);
                result = Double.isNaN(result) ? v : StrictMath.min(result, v);
            }
        }
        return Double.isNaN(result) ? 0.0 : result;
    }
}
