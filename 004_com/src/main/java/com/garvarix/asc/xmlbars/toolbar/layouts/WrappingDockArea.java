/*
 * Lays out a dock area's toolbars in rows, wrapping to a new row when the running length passes
 * the area's length. Every row has the thickness of the thickest toolbar. Areas on the south and
 * east edges mirror each placement about the area's origin, so rows stack inward from the edge.
 * Toolbars keep the order in which they were inserted. Each toolbar reports row 0, and hit testing
 * uses toolbar bounds.
 */
package com.garvarix.asc.xmlbars.toolbar.layouts;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.JToolBar;

class WrappingDockArea extends DockArea
{
    public WrappingDockArea(int edge, int spacing)
    {
        super(edge, spacing);
        int align = edge;
        // The field initializer runs before this line, so it is safe to set reversed here.
        reversed = align == DockArea.SOUTH_EDGE || align == DockArea.EAST_EDGE;
    }

    public WrappingDockArea(int edge)
    {
        super(edge);
        int align = edge;
        reversed = align == DockArea.SOUTH_EDGE || align == DockArea.EAST_EDGE;
    }

    /**
     * Example: area length 200, spacing 0, thickness 30, toolbars of length 120, 100 and 90. The
     * second toolbar brings the run to 220, so it is placed again at the start of row two (offset
     * 30), and the third fits after it at 100. The resulting extent is 60.
     */
    public void layoutToolBars()
    {
        // Determine the spacing and the available length along the orientation
        int space = getSpacing();
        int orientation = getOrientation();
        int maxExtent = 0;
        if(orientation == DockArea.HORIZONTAL) {
            maxExtent = width;
        } else {
            maxExtent = height;
        }
        // Next, layout everything
        JToolBar toolbars[] = getToolBars();
        // This is 0 when there are no toolbars, so an empty area gets extent 0.
        int thickness = maxThickness();
        int preferredExtent = 0;
        int currentExtent = thickness;
        int currentPos = 0;
        for(int i = 0; i < toolbars.length; i++) {
            JToolBar toolbar = toolbars[i];
            // Check if adding this component to the current row would
            // create the row to exceed maxExtent, and if so start a new one.
            preferredExtent = preferredExtent(toolbar);
            if(currentPos != 0) {
                currentPos += space;
            }
            placeToolBar(toolbar, currentPos, currentExtent - thickness,
                                    Math.min(preferredExtent, maxExtent), thickness);
            currentPos += preferredExtent;
            // The condition i > 0 stops the first toolbar from wrapping, which would leave row one
            // empty.
            if(currentPos > maxExtent && i > 0) {
                currentExtent += thickness + space;
                currentPos = 0;
                placeToolBar(toolbar, currentPos, currentExtent - thickness,
                                        Math.min(preferredExtent, maxExtent), thickness);
                currentPos = preferredExtent;
            }
        }

        setExtent(currentExtent);
    }

    /**
     * Returns the position of the first toolbar whose bounds contain p. A miss returns
     * Integer.MAX_VALUE, the same value used for appending.
     */
    public int indexAt(Point p)
    {
        JToolBar toolbars[] = getToolBars();
        Rectangle r;
        for(int i = 0; i < toolbars.length; i++) {
            r = toolbars[i].getBounds();
            if(r.contains(p)) {
                return i;
            }
        }

        return Integer.MAX_VALUE;
    }

    public int dropIndexAt(Point p)
    {
        return 0;
    }

    /**
     * Rows are not tracked, so any member reports row 0 and a non-member reports -1.
     */
    public int dropIndexOf(JToolBar toolbar)
    {
        if(Arrays.asList(getToolBars()).contains(toolbar)) {
            return 0;
        } else {
            return -1;
        }
    }

    public int indexOf2(JToolBar toolbar)
    {
        return Arrays.asList(getToolBars()).indexOf(toolbar);
    }

    private int maxThickness()
    {
        int extent = 0;
        JToolBar toolBars[] = super.getToolBars();
        for(int i = 0; i < toolBars.length; i++) {
            JToolBar toolBar = toolBars[i];
            Dimension prefSize = toolBar.getPreferredSize();
            if(getOrientation() == DockArea.HORIZONTAL) {
                extent = Math.max(extent, prefSize.height);
                continue;
            }
            extent = Math.max(extent, prefSize.width);
        }

        return extent;
    }

    /**
     * For example, with a reversed horizontal area at y 600 and a toolbar at offset 0 and
     * thickness 30, mirrorAcross moves it to y 570, just above the edge line.
     */
    private void placeToolBar(JToolBar toolbar, int extentAlongOrientation, int thicknessAlongOrientation, int lengthAlongOrientation, int widthAlongOtho)
    {
        if(getOrientation() == HORIZONTAL) {
            toolbar.setBounds(x + extentAlongOrientation, y + thicknessAlongOrientation, lengthAlongOrientation, widthAlongOtho);
            if(reversed) {
                Rectangle r = toolbar.getBounds();
                mirrorAcross(r, y);
                toolbar.setBounds(r);
            }
        } else {
            toolbar.setBounds(x + thicknessAlongOrientation, y + extentAlongOrientation, widthAlongOtho, lengthAlongOrientation);
            if(reversed) {
                Rectangle r = toolbar.getBounds();
                mirrorAcross(r, x);
                toolbar.setBounds(r);
            }
        }
    }

    /**
     * True for south and east areas, whose toolbars are mirrored about the area origin.
     */
    private boolean reversed = false;
}
