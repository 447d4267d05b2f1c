/*
 * Represents one parsed constraint statement, such as w += 10. It evaluates an expression term
 * against the rectangles built so far and writes the rounded result into one field of a
 * component's Rectangle through reflection. The parser creates it with a layout context, a target
 * attribute and a source term. The layout then asks applies() whether the statement runs in the
 * current pass and calls apply() on the component's own rectangle.
 */
package com.obvelor.util.swing.layouts;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class Assignment
{
    /**
     * Maps each attribute an assignment may target to the Rectangle field it writes; rx and by
     * write width and height because apply turns a right or bottom edge into a size.
     */
    private static final Map<String, Field> FIELDS = new HashMap<String, Field>();

    static
    {
        FIELDS.put("x", JavaUtils.getField(Rectangle.class, "x"));
        FIELDS.put("y", JavaUtils.getField(Rectangle.class, "y"));
        FIELDS.put("w", JavaUtils.getField(Rectangle.class, "width"));
        FIELDS.put("h", JavaUtils.getField(Rectangle.class, "height"));
        FIELDS.put("rx", JavaUtils.getField(Rectangle.class, "width"));
        FIELDS.put("by", JavaUtils.getField(Rectangle.class, "height"));
    }

    private LayoutContext context;
    private String target;
    private Term source;

    Assignment(LayoutContext context, String target, Term source)
    {
        // The target must be one of the six keys above, so a bad attribute fails when the
        // statement is built rather than during layout.
        if (!FIELDS.containsKey(target))
            throw new IllegalArgumentException("Unsupported attribute: " + target);

        this.context = context;
        this.target = target;
        this.source = source;
    }

    void gatherDependentNames(ContainerInfo containerInfo, Set<String> dependentNames)
    {
        source.gatherDependentNames(containerInfo, dependentNames);
    }

    void renameComponentReference(String oldName, String newName)
    {
        source.renameComponentReference(oldName, newName);
    }

    boolean applies(LayoutContext context)
    {
        // A statement with context BOTH runs in every pass; otherwise it runs only when the pass
        // matches its own context.
        return this.context == context || this.context == LayoutContext.BOTH;
    }

    void apply(ContainerInfo containerInfo, Map<String, Rectangle> currentLayout, Rectangle target)
    {
        Field f = FIELDS.get(this.target);
        // The double is rounded to the nearest long and narrowed to int, so 12.5 becomes 13.
        int evaluation = (int)StrictMath.round(source.evaluate(containerInfo, currentLayout));

        // For example, rx evaluating to 150 with target.x at 40 stores a width of 110; x is read
        // now, so an x assignment that runs after rx is not reflected.
        if ("rx".equals(this.target))
            evaluation -= target.x;
        else if ("by".equals(this.target))
            evaluation -= target.y;

        try
        {
            f.setInt(target, evaluation);
        }
        catch (Exception e)
        {
            source.throwException(containerInfo, "Failure setting field " + f, e);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        // Gives text such as "place: w = ..." with the context name in lower case.
        buf.append(context.name().toLowerCase()).append(": ").append(target).append(" = ").append(source);

        return buf.toString();
    }

}
