package com.obvelor.util.swing.layouts;

import java.awt.Rectangle;
import java.util.Map;

/**
 * sum(...): the total of the visible arguments.
 */
final class Sum extends FunctionTerm
{
    Sum(Term parent)
    {
        super(parent);
    }

    @Override
    protected String getName()
    {
        return "sum";
    }

    @Override
    double evaluate(ContainerInfo containerInfo, Map<String, Rectangle> rectangles)
    {
        double result = 0.0;
        for (Term argument : getArguments(containerInfo))
        {
            if (argument.isVisible(containerInfo))
            {
                result += argument.evaluate(containerInfo, rectangles);
            }
        }
        return result;
    }
}
