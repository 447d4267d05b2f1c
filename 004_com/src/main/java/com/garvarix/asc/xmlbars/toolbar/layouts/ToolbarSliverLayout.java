/*
 * Stacks a DockArea's toolbars in several parallel slivers, each a rectangle holding an ordered
 * list of bars. onToolBarAdded picks or creates a sliver by index and inserts the bar;
 * onToolBarRemoved takes it out and drops the sliver if it becomes empty. layoutToolBars places
 * the slivers one after another across the orientation with spacing and sets their total thickness
 * as the area's extent. Each sliver sizes its thickness to its thickest bar and lays its bars
 * along its length, shrinking a bar that would run past the end. dropIndexAt and indexAt map a
 * point to a sliver and to a bar within it, returning Integer.MAX_VALUE when nothing is hit.
 */
package com.garvarix.asc.xmlbars.toolbar.layouts;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JToolBar;
import javax.swing.SwingConstants;

class ToolbarSliverLayout extends DockArea {
	
	/**
	 * Bounds are in container coordinates; along the orientation the sliver spans the whole area,
	 * and across it the sliver is as thick as its thickest bar.
	 */
	private class DockSliver extends Rectangle {
		private final ToolbarSliverLayout owner;
		
		public void removeToolBar(JToolBar toolBar) {
			toolBars.remove(toolBar);
		}

		/**
		 * Sets position and full length; layoutToolBars then recomputes the thickness and places
		 * the bars.
		 */
		public void setPlacement(int x, int y, int windowThickness) {
			setLocation(x, y);
			if (owner.getOrientation() == SwingConstants.HORIZONTAL) {
				width = windowThickness;
			} else {
				height = windowThickness;
			}
			
			layoutToolBars();
		}

		public void addToolBar(JToolBar toolBar) {
			toolBars.add(toolBar);
		}
		
		public int indexOfToolBar(JToolBar toolBar) {
			return toolBars.indexOf(toolBar);
		}
		/**
		 * Returns the size across the orientation, the thickness the outer layout advances by to
		 * stack the next sliver.
		 */
		public int getLength() {
			if (owner.getOrientation() == SwingConstants.HORIZONTAL) {
				return height;
			}else{
				return width;
			}
		}
		private ArrayList toolBars = new ArrayList();
		
		public DockSliver() {
			this.owner = ToolbarSliverLayout.this;
		}
		
		/**
		 * 0 for an empty sliver.
		 */
		public int computeThickness() {
			int thickness = 0;
			JToolBar bar;

			for (int i = 0; i < toolBars.size(); i++) {
				bar = (JToolBar)toolBars.get(i);
				int barThickness = owner.preferredThickness(bar);
				thickness = Math.max(thickness, barThickness);
			}
			
			return thickness;
		}
		/**
		 * Out-of-range indexes are clamped, so -1 inserts at the front and 7 in a two-bar list
		 * appends at position 2.
		 */
		public void addToolBarAt(JToolBar toolBar, int index) {
			if (index < 0) {
				toolBars.add(0, toolBar);
			} else if (index >= toolBars.size()) {
				toolBars.add(toolBar);
			} else {
				toolBars.add(index, toolBar);
			}
		}
		
		public int getToolBarCount() {
			return toolBars.size();
		}
		public void layoutToolBars() {
			int offset, maxExtent, areaExtent;
			offset = areaExtent = 0;
			int sliverOrientation = owner.getOrientation();
			int gap = owner.getSpacing();
			int toolExtent = 0;
			
			if (sliverOrientation == SwingConstants.HORIZONTAL) {
				areaExtent = x;
				offset = x;
				maxExtent = width;
				height = computeThickness();
			} else {
				areaExtent = y;
				offset = y;
				maxExtent = height;
				width = computeThickness();
			}
			JToolBar bar;

			for (int i = 0; i < toolBars.size(); i++) {
				bar = (JToolBar)toolBars.get(i);
				toolExtent = owner.preferredExtent(bar);
				// A bar running past the sliver's end is shortened; with x=0, width 200, spacing 4
				// and two 120-wide bars, the second starts at 124 and is cut to 76.
				if (offset+toolExtent > areaExtent+maxExtent) {
					 toolExtent = areaExtent+maxExtent-offset;
				}
				if (sliverOrientation == SwingConstants.HORIZONTAL) {
					bar.setBounds(offset, y, toolExtent, height);
				} else {
					bar.setBounds(x, offset, width, toolExtent);
				}
				// Spacing follows every bar, so the next bar starts after the gap.
				offset = offset+toolExtent+gap;
			}
		}
		
		public int indexAt(Point mouseLocation) {
			for (int i = 0; i < toolBars.size(); i++) {
				if (((JToolBar)toolBars.get(i)).getBounds().contains(mouseLocation)) { return i; }
			}
			// Integer.MAX_VALUE means no bar in this sliver lies under the point.
			return Integer.MAX_VALUE;
		}
		
		public boolean containsToolBar(JToolBar toolBar) {
			return toolBars.contains(toolBar);
		}
	}
	
	/**
	 * Order is the stacking order from the area's origin; the index is the row used by drops.
	 */
	private ArrayList slivers = new ArrayList();
	public int dropIndexAt(Point location) {
		for (int i = 0; i < slivers.size(); i++) {
			if (((DockSliver)slivers.get(i)).contains(location)) { return i; }
		}
		// An index past the end makes getOrCreateSliver append a new sliver, so dropping outside
		// every sliver starts a new row.
		return Integer.MAX_VALUE;
	}
	public int indexOf2(JToolBar toolBar) {
		DockSliver sliver = findSliver(toolBar);
		
		if (sliver == null) {
			return -1;
		}
		return sliver.indexOfToolBar(toolBar);
	}
	public int dropIndexOf(JToolBar toolBar) {
		for (int i = 0; i < slivers.size(); i++) {
			if (((DockSliver)slivers.get(i)).containsToolBar(toolBar)) { return i; }
		}
		return -1;
	}

	public ToolbarSliverLayout(int edge, int orientation) {
		super(edge, orientation);
	}
	protected void onToolBarRemoved(JToolBar toolBar) {
		// Empty slivers are dropped, so each stored sliver holds at least one bar.
		DockSliver sliver = findSliver(toolBar);

		if (sliver != null) {
			sliver.removeToolBar(toolBar);
			
			// If sliver is empty remove it
			if (sliver.getToolBarCount() == 0) {
				slivers.remove(sliver);
			}
		}
	}
	private DockSliver findSliver(JToolBar toolBar) {
		for (int i = 0; i < slivers.size(); i++) {
			DockSliver sliver = (DockSliver)slivers.get(i);
			if (sliver.containsToolBar(toolBar)) { return sliver; }
		}
		return null;
	}
	
	protected void onToolBarAdded(JToolBar toolBar, int sliverIndex, int toolBarIndex) {
		// The sliver index is clamped to create a new first or last sliver; the bar index is
		// clamped by addToolBarAt.
		DockSliver sliver = getOrCreateSliver(sliverIndex);
		sliver.addToolBarAt(toolBar, toolBarIndex);
	}

	public void layoutToolBars() {
		int gap = getSpacing();
		int orientation = getOrientation();
		int edge = getEdge();
		int atol = 0;
		int offset = 0;
		DockSliver currentSliver = null;

		// Orientation 0 is SwingConstants.HORIZONTAL; each sliver then spans the area's width.
		if (orientation == 0) {
			atol = width;
		}else{
			atol = height;
		}

		for (int i = 0; i < slivers.size(); i++) {
			currentSliver = (DockSliver)slivers.get(i);
			// Spacing goes only between slivers, not before the first one.
			if (offset != 0) {
				offset = offset+gap;
			}
			
			if (orientation == 0) {
				currentSliver.setPlacement(x, y+offset, atol);
			}else{
				currentSliver.setPlacement(x+offset, y, atol);
			}
			
			// For edges 3 and 5, the bounds are passed through mirrorAcross, and the bars are laid
			// out again because setPlacement already placed them at the old position.
			if ((edge == 3) || (edge == 5)) {
				Rectangle temp = currentSliver.getBounds();
				if (orientation == SwingConstants.HORIZONTAL) {
					mirrorAcross(temp, y);
				} else {
					mirrorAcross(temp, x);
				}
				currentSliver.setBounds(temp);
				currentSliver.layoutToolBars();
			}
			// Advances by the sliver's thickness, so the final offset is the total thickness
			// reported as the extent.
			offset = offset+currentSliver.getLength();
		}
		
		// The extent of the fixed area depends on the orientation.
		setExtent(offset);
	}
	
	private DockSliver getOrCreateSliver(int index) {
		DockSliver sliver;
		// Negative indexes create a new first sliver and indexes past the end a new last one; any
		// other index reuses an existing sliver.
		if (index < 0) {
			sliver = new DockSliver();
			slivers.add(0, sliver);
			return sliver;
		}
		if (index >= slivers.size()) {
			sliver = new DockSliver();
			slivers.add(sliver);
			return sliver;
		}
		return (DockSliver)slivers.get(index);
	}

	public ToolbarSliverLayout(int edge) {
		super(edge);
	}
	public int indexAt(Point location) {
		for (int i = 0; i < slivers.size(); i++) {
			DockSliver sliver = (DockSliver)slivers.get(i);
			// Slivers do not overlap, so the first one containing the point decides the bar index.
			if (sliver.contains(location)) { return sliver.indexAt(location); }
		}
		return Integer.MAX_VALUE;
	}
}
