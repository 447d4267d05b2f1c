package com.obvelor.util.swing.layouts;

import java.awt.Rectangle;
import java.util.Map;

/**
 * max(...): the largest value of the visible arguments (0 when none is visible).
 */
final class Maximum extends FunctionTerm
{
    Maximum(Term parent)
    {
        super(parent);
    }

    @Override
    protected String getName()
    {
        return "max";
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
                result = Double.isNaN(result) ? v : StrictMath.max(result, v);
            }
        }
        return Double.isNaN(result) ? 0.0 : result;
    }
}
