/*
 * Lays out a container as four toolbar dock areas around one center component. The constructor
 * builds an area of the chosen style for each edge. Adding a toolbar routes it to an area by its
 * string constraint, or else by the edge kept in its ToolBarFloatManager, which is stored as a
 * client property on the toolbar; any other component becomes the center. layoutContainer places
 * the north and south areas first, then the west and east areas in the height left between them,
 * and gives the center what remains. areaAt and areaContaining let callers find the area under a
 * window point.
 */
package com.garvarix.asc.xmlbars.toolbar.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.Point;

import javax.swing.JToolBar;

import unnamed.StringLookup;

public class ToolbarDockLayout implements LayoutManager, LayoutManager2
{
    // Orientations 
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    // Dock edges
    static final int NORTH_EDGE = 1;
    static final int SOUTH_EDGE = 5;
    static final int EAST_EDGE = 3;
    static final int WEST_EDGE = 7;

    // Predefined string constraints
    public static final String Center = "";
    public static final String North = "";
    public static final String South = "";
    public static final String East = "";
    public static final String West = "";

    public static final int MAX_VALUE = Integer.MAX_VALUE;

    // Layout style constants
    public static final int DOCK_STYLE_MULTILINE = 0;
    public static final int DOCK_STYLE_WRAPPING_MULTILINE = 1;
    public static final int DOCK_STYLE_SINGLE_LINE = 2;

    /**
     * The constructor fills all four through installArea, so the methods below use them without
     * null checks.
     */
    private DockArea northArea = null, southArea, westArea, eastArea;
    private Component centerComponent;
    private Container container;
    private int verticalSpacing;
    private int horizontalSpacing;
    /**
     * Passed to createArea as the spacing argument, so every area starts with spacing 0.
     */
    private static int defaultIndex = 0;

    /**
     * Creates a ToolbarDockLayout for {@code container} using the multiline dock style.
     * @param container to which to apply the layout
     */
    public ToolbarDockLayout(Container container)
    {
        // Style 0 is DOCK_STYLE_MULTILINE.
        this(container, 0);
    }

    public ToolbarDockLayout(Container container, int style)
    {
        this.container = null;
        verticalSpacing = 0;
        horizontalSpacing = 0;
        this.container = container;
        // Each new area reports the edge it was built with, and installArea stores it under that
        // edge. Here no area exists yet, so there are no toolbars to move.
        installArea(createArea(style,  NORTH_EDGE, defaultIndex));
        installArea(createArea(style,  SOUTH_EDGE, defaultIndex));
        installArea(createArea(style,  EAST_EDGE, defaultIndex));
        installArea(createArea(style,  WEST_EDGE, defaultIndex));
    }

    public void setVerticalSpacing(int spacing)
    {
        verticalSpacing = spacing;
    }

    public void setHorizontalSpacing(int spacing)
    {
        horizontalSpacing = spacing;
    }

    public int getHorizontalSpacing()
    {
        return horizontalSpacing;
    }

    public int getVerticalSpacing()
    {
        return verticalSpacing;
    }

    /**
     * DOCK_STYLE_MULTILINE and DOCK_STYLE_SINGLE_LINE get their own classes, and any other value,
     * including DOCK_STYLE_WRAPPING_MULTILINE, falls through to WrappingDockArea.
     */
    private DockArea createArea(int style, int alignment, int spacing)
    {
        if(style == DOCK_STYLE_MULTILINE) {
            return new ToolbarSliverLayout(alignment, spacing);
        }
        if(style == DOCK_STYLE_SINGLE_LINE) {
            return new ToolbarLinearLayout(alignment, spacing);
        } else {
            return new WrappingDockArea(alignment, spacing);
        }
    }

    /**
     * Replaces the area for newArea's edge and moves the old area's toolbars into it in their old
     * order. Each is added at row 0 with index Integer.MAX_VALUE. An edge outside the four
     * constants leaves every field unchanged.
     */
    private void installArea(DockArea newArea)
    {
        if(newArea == null) {
            return;
        }
        int alignment = newArea.getEdge();
        DockArea oldArea = areaForEdge(alignment);
        JToolBar toolbars[] = null;
        if(oldArea != null) {
            toolbars = oldArea.getToolBars();
        }
        if(toolbars != null) {
            for(int i = 0; i < toolbars.length; i++) {
                newArea.insertToolBar(toolbars[i],  0,  Integer.MAX_VALUE);
            }
        }
        if(alignment == NORTH_EDGE) {
            northArea = newArea;
        } else if(alignment == SOUTH_EDGE) {
            southArea = newArea;
        } else if(alignment == EAST_EDGE) {
            eastArea = newArea;
        } else if(alignment == WEST_EDGE) {
            westArea = newArea;
        }
    }

    /**
     * Creates the dock info lazily and stores it on the toolbar, so later calls for the same
     * toolbar return that same object.
     */
    private ToolBarFloatManager getOrCreateDockInfo(JToolBar toolbar)
    {
        if(toolbar == null) {
            return null;
        }
        ToolBarFloatManager info;
        String id;
        if((info = getDockInfo(toolbar)) == null) {
            id = StringLookup.lookup("");
            info = new ToolBarFloatManager(toolbar, this);
            toolbar.putClientProperty(id,  info);
        }
        return info;
    }

    private ToolBarFloatManager getDockInfo(JToolBar toolbar)
    {
        if(toolbar == null) {
            return null;
        } else {
            String id = StringLookup.lookup("");
            return (ToolBarFloatManager) toolbar.getClientProperty(id);
        }
    }

    /**
     * Sets all four areas to the same value; DockArea clamps a negative value to 0.
     * getToolBarSpacing reads only the north area, relying on this.
     */
    public void setToolBarSpacing(int spacing)
    {
        northArea.setSpacing(spacing);
        southArea.setSpacing(spacing);
        eastArea.setSpacing(spacing);
        westArea.setSpacing(spacing);
    }

    public int getToolBarSpacing()
    {
        return northArea.getSpacing();
    }

    /**
     * Example: an 800x600 container with no insets, north extent 30, south 0, west 40, east 0,
     * vertical spacing 4, horizontal spacing 2. Then north becomes 34 and the side length is 566,
     * starting at y 34. West becomes 42, so the center gets bounds (42, 34, 758, 566).
     */
    public void layoutContainer(Container container)
    {
        this.container = container;
        synchronized(container.getTreeLock()) {
            int containerWidth = container.getWidth();
            int containerHeight = container.getHeight();
            Insets in = container.getInsets();
            int topY = in.top;
            int bottomY = containerHeight - in.bottom;
            int leftX = in.left;
            int rightX = containerWidth - in.right;
            // The south area is given the bottom line; DockArea.placeAt shifts a south area up by
            // its own extent so it ends there.
            northArea.placeAt(leftX, topY, containerWidth);
            southArea.placeAt(leftX, bottomY, containerWidth);
            // Read only after placeAt, because placeAt lays out the toolbars and so sets the
            // extent that is read here.
            int northExtent = northArea.getExtent();
            int southExtent = southArea.getExtent();
            // Spacing is added only after a non-empty area, so an empty edge leaves no gap.
            if(northExtent > 0) {
                northExtent += verticalSpacing;
            }
            if(southExtent > 0) {
                southExtent += verticalSpacing;
            }
            int extent = (bottomY - topY) - (northExtent + southExtent);
            topY += northExtent;
            westArea.placeAt(leftX, topY, extent);
            // DockArea.placeAt shifts an east area left by its extent, so it ends at the right
            // inset.
            eastArea.placeAt(rightX, topY, extent);
            int eastExtent = eastArea.getExtent();
            int westExtent = westArea.getExtent();
            if(eastExtent > 0) {
                eastExtent += horizontalSpacing;
            }
            if(westExtent > 0) {
                westExtent += horizontalSpacing;
            }
            int centerWidth = (rightX - leftX) - (eastExtent + westExtent);
            leftX += westExtent;
            if(centerComponent != null) {
                centerComponent.setBounds(leftX,  topY,  centerWidth, extent);
            }
        }
    }

    /**
     * A toolbar with ToolBarDockConstraints first copies them into its dock info, and a string
     * constraint is then picked from the info's edge. A String constraint is passed on as it is.
     * Both paths end in the string overload below.
     */
    public void addLayoutComponent(Component component, Object constraints)
    {
        String constraint = StringLookup.lookup("");
        if((component instanceof JToolBar) && (constraints instanceof ToolBarDockConstraints)) {
            JToolBar toolbar = (JToolBar) component;
            ToolBarFloatManager info = getOrCreateDockInfo(toolbar);
            ToolBarDockConstraints stclCons = (ToolBarDockConstraints) constraints;
            info.setConstraints(stclCons);
            int edge;
            if((edge = info.getEdge()) == NORTH_EDGE) {
                constraint = StringLookup.lookup("");
            } else if(edge == SOUTH_EDGE) {
                constraint = StringLookup.lookup("");
            } else if(edge == WEST_EDGE) {
                constraint = StringLookup.lookup("");
            } else if(edge == EAST_EDGE) {
                constraint = StringLookup.lookup("");
            }
        } else if(constraints != null && (constraints instanceof String)) {
            constraint = constraints.toString();
        }
        addLayoutComponent(constraint,  component);
    }

    /**
     * Uses the extents from the most recent layout, not fresh ones. Spacing is added only when
     * both the area and the size so far are non-zero. Example: no center, north 30, south 20,
     * vertical spacing 4: the height becomes 30 with no gap, then 30 + 4 + 20 = 54.
     */
    public Dimension preferredLayoutSize(Container container)
    {
        Dimension size = null;
        if(centerComponent != null) {
            size = centerComponent.getPreferredSize();
        } else {
            size = new Dimension(0, 0);
        }
        int extent;
        if((extent = northArea.getExtent()) > 0 && size.height > 0) {
            size.height += verticalSpacing;
        }
        size.height += extent;
        if((extent = southArea.getExtent()) > 0 && size.height > 0) {
            size.height += verticalSpacing;
        }
        size.height += extent;
        if((extent = westArea.getExtent()) > 0 && size.width > 0) {
            size.width += horizontalSpacing;
        }
        size.width += extent;
        if((extent = eastArea.getExtent()) > 0 && size.width > 0) {
            size.width += horizontalSpacing;
        }
        size.width += extent;
        return size;
    }

    public Dimension minimumLayoutSize(Container container)
    {
        return new Dimension(0, 0);
    }

    public Dimension maximumLayoutSize(Container container)
    {
        return new Dimension(MAX_VALUE, MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container container)
    {
        return 0.5F;
    }

    public float getLayoutAlignmentY(Container container)
    {
        return 0.5F;
    }

    public void invalidateLayout(Container container)
    {
    }

    /**
     * Any value other than the four edge constants yields null.
     */
    private DockArea areaForEdge(int edge)
    {
        if(edge == NORTH_EDGE) {
            return northArea;
        }
        if(edge == SOUTH_EDGE) {
            return southArea;
        }
        if(edge == EAST_EDGE) {
            return eastArea;
        }
        if(edge == WEST_EDGE) {
            return westArea;
        } else {
            return null;
        }
    }

    /**
     * Checks north, south, east, then west, and the first match wins; no match yields null. The
     * constraint must be non-null.
     */
    private DockArea areaForConstraint(String constraint)
    {
        if(constraint.equals(StringLookup.lookup(""))) {
            return northArea;
        }
        if(constraint.equals(StringLookup.lookup(""))) {
            return southArea;
        }
        if(constraint.equals(StringLookup.lookup(""))) {
            return eastArea;
        }
        if(constraint.equals(StringLookup.lookup(""))) {
            return westArea;
        } else {
            return null;
        }
    }

    /**
     * Holds the AWT tree lock while the area's toolbar list and the dock info are changed. A
     * non-toolbar component replaces any previous center component.
     */
    public void addLayoutComponent(String constraint, Component component)
    {
        synchronized(component.getTreeLock()) {
            if(component instanceof JToolBar) {
                JToolBar toolbar = (JToolBar) component;
                ToolBarFloatManager dockInfo = getOrCreateDockInfo(toolbar);
                DockArea area = null;
                if(constraint != null) {
                    area = areaForConstraint(constraint);
                }
                // A missing or unrecognised string constraint falls back to the edge recorded in
                // the dock info.
                if(area == null) {
                    area = areaForEdge(dockInfo.getEdge());
                }
                // The recorded row and index come from the dock info.
                area.insertToolBar(toolbar,  dockInfo.getRow(),  dockInfo.getIndex());
                // The area may store the toolbar somewhere other than where it was asked. For
                // example, WrappingDockArea always appends, so a requested index of
                // Integer.MAX_VALUE becomes the toolbar's real list position. This step writes the
                // actual edge, row and index back to every toolbar in the area.
                area.syncDockInfo();
            } else {
                centerComponent = component;
            }
        }
    }

    /**
     * Asks every area, since the component's area is not tracked here. DockArea.removeComponent
     * ignores components that are not toolbars.
     */
    public void removeLayoutComponent(Component component)
    {
        northArea.removeComponent(component);
        southArea.removeComponent(component);
        eastArea.removeComponent(component);
        westArea.removeComponent(component);
        if(component == centerComponent) {
            centerComponent = null;
        }
    }

    Container getContainer()
    {
        return container;
    }

    /**
     * Tests the grips, which extend the area's bounds by the grip size toward the center. Where
     * grips overlap, the order north, south, west, east decides which area wins.
     */
    DockArea areaAt(Point windowPoint)
    {
        if(northArea.containsPoint(windowPoint)) {
            return northArea;
        }
        if(southArea.containsPoint(windowPoint)) {
            return southArea;
        }
        if(westArea.containsPoint(windowPoint)) {
            return westArea;
        }
        if(eastArea.containsPoint(windowPoint)) {
            return eastArea;
        } else {
            return null;
        }
    }

    /**
     * Unlike areaAt, uses the area rectangles themselves, without the grip margin.
     */
    DockArea areaContaining(Point windowPoint)
    {
        if(northArea.contains(windowPoint)) {
            return northArea;
        }
        if(southArea.contains(windowPoint)) {
            return southArea;
        }
        if(westArea.contains(windowPoint)) {
            return westArea;
        }
        if(eastArea.contains(windowPoint)) {
            return eastArea;
        } else {
            return null;
        }
    }

}
