/*
 * Lays out the toolbars of a DockArea in one straight line. layoutToolBars places the bars one
 * after another along the area's orientation, separated by the spacing. Each bar gets the line's
 * thickness, the largest preferred size across the orientation, and that thickness becomes the
 * area's extent. For edges 3 and 5, each bar's bounds are passed through mirrorAcross. With a
 * single line, every drop row is 0.
 */
package com.garvarix.asc.xmlbars.toolbar.layouts;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.JToolBar;
import javax.swing.SwingConstants;

class ToolbarLinearLayout extends DockArea {
	
	/**
	 * Set only for edges 3 and 5; placeToolBar then passes each bar's bounds through mirrorAcross.
	 */
	private boolean clampToBounds = false;
	
	public int dropIndexOf(JToolBar toolBar) {
		// 0 when the toolbar is in this area, because the single line is row 0; otherwise -1.
		if (Arrays.asList(getToolBars()).contains(toolBar)) { return 0; }
		return -1;
	}

	/**
	 * offset runs along the orientation and start across it; a vertical area swaps width and
	 * height.
	 */
	private void placeToolBar(JToolBar toolBar, int offset, int start, int length, int thickness) {
		if (getOrientation() == SwingConstants.HORIZONTAL) {
			toolBar.setBounds(x+offset, y+start, length, thickness);
			
			if (clampToBounds) {
				Rectangle temp = toolBar.getBounds();
				mirrorAcross(temp, y);
				toolBar.setBounds(temp);
			}
		} else {
			toolBar.setBounds(x+start, y+offset, thickness, length);
			
			if (clampToBounds) {
				Rectangle temp = toolBar.getBounds();
				mirrorAcross(temp, x);
				toolBar.setBounds(temp);
			}
		}
	}

	public ToolbarLinearLayout(int edge, int orientation) {
		super(edge, orientation);
		
		clampToBounds = (edge == 5) || (edge == 3);
	}

	public ToolbarLinearLayout(int edge) {
		super(edge); 
		
		clampToBounds = (edge == 5) || (edge == 3);
	}

	public void layoutToolBars() {
		
		int gap = getSpacing();
		int orientation = getOrientation();
		int areaLength = 0;
		
		if (orientation == SwingConstants.HORIZONTAL) {
			areaLength = width;
		}else{
			areaLength = height;
		}
		JToolBar[] bars = getToolBars();

		int thickness = updateGrip();
		int length = 0;
		int offset = 0;
		JToolBar componentBar = null;

		for (int i = 0; i < bars.length; i++) {
			componentBar = bars[i];
			length = preferredExtent(componentBar);

			// Next component position, don't move if it is first
			if (offset != 0) {
				offset = offset+gap;
			}
			// The bar is clipped to the area length, but the next offset still advances by its
			// full preferred length.
			placeToolBar(componentBar, offset, 0, Math.min(length, areaLength), thickness);
			offset = offset+length;
		}
		
		// The extent of the fixed area depends on the orientation.
		setExtent(thickness);
	}
	
	public int dropIndexAt(Point location) {
		// There is only one line, so every drop goes to row 0.
		return 0;
	}

	private int updateGrip() {
		int thickness = 0;
		
		JToolBar[] bars = super.getToolBars();
		
		Dimension componentMax = null;

		for (int i = 0; i < bars.length; i++) {
			componentMax = bars[i].getPreferredSize();
			
			// Orientation 0 is SwingConstants.HORIZONTAL, so horizontal lines take the tallest
			// bar.
			if (getOrientation() == 0) {
				thickness = Math.max(thickness, componentMax.height);
			} else {
				thickness = Math.max(thickness, componentMax.width);
			}
		}
		return thickness;
	}
	
	public int indexAt(Point mouseLocation) {
		
		JToolBar[] bars = getToolBars();
		
		for (int i = 0; i < bars.length; i++) {
			if (bars[i].getBounds().contains(mouseLocation)) { return i; }
		}
		// Integer.MAX_VALUE means no bar lies under the point.
		return Integer.MAX_VALUE;
	}
	public int indexOf2(JToolBar toolBar) {
		// Returns the position in getToolBars, or -1 when absent.
		return Arrays.asList(getToolBars()).indexOf(toolBar);
	}
}
