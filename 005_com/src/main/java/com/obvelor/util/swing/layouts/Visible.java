package com.obvelor.util.swing.layouts;

import java.awt.Rectangle;
import java.util.Map;

/**
 * visible(...): the value of the first visible argument (0 when none is visible).
 */
final class Visible extends FunctionTerm
{
    Visible(Term parent)
    {
        super(parent);
    }

    @Override
    protected String getName()
    {
        return "visible";
    }

    @Override
    double evaluate(ContainerInfo containerInfo, Map<String, Rectangle> rectangles)
    {
        for (Term argument : getArguments(containerInfo))
        {
            if (argument.isVisible(containerInfo))
            {
                return argument.evaluate(containerInfo, rectangles);
            }
        }
        return 0.0;
    }
}
