package com.obvelor.util.swing.layouts;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The layout constraints of one component: its assignments, in order, and whether it occupies space
 * while hidden ("os").
 */
final class ComponentInfo
{
    private final List<Assignment> assignments = new ArrayList<Assignment>();
    private boolean occupySpace = false;

    void addAssignment(Assignment assignment)
    {
        assignments.add(assignment);
    }

    boolean isOccupySpace()
    {
        return occupySpace;
    }

    void setOccupySpace(boolean occupySpace)
    {
        this.occupySpace = occupySpace;
    }

    void renameComponentReference(String oldName, String newName)
    {
        for (Assignment a : assignments)
        {
            a.renameComponentReference(oldName, newName);
        }
    }

    /** The names of the components whose rectangles the assignments for this purpose read. */
    Set<String> getDependentNames(ContainerInfo containerInfo, LayoutContext purpose)
    {
        Set<String> names = new HashSet<String>();
        for (Assignment a : assignments)
        {
            if (a.applies(purpose))
            {
                a.gatherDependentNames(containerInfo, names);
            }
        }
        return names;
    }

    /** Applies, in order, the assignments for this purpose to the component's rectangle. */
    void applyAssignments(ContainerInfo containerInfo, LayoutContext purpose, Map<String, Rectangle> rectangles, Rectangle target)
    {
        for (Assignment a : assignments)
        {
            if (a.applies(purpose))
            {
                a.apply(containerInfo, rectangles, target);
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        for (Assignment a : assignments)
        {
            b.append(a).append("; ");
        }
        if (occupySpace)
        {
            b.append("os = true;");
        }
        return b.toString().trim();
    }
}
