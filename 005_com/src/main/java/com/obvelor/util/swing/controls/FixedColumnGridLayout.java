package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Grid layout with a set number of columns and as many rows as the components need. Every cell has
 * the size of the largest preferred size among the visible components, so the grid is as wide as
 * columns times that width. {@link #determineIdealColumnNum} fits the column count to a width.
 */
public class FixedColumnGridLayout implements LayoutManager {

	private int columns;

	/** @param columns the column count until determineIdealColumnNum changes it (at least 1) */
	public FixedColumnGridLayout(int columns) {
		this.columns = Math.max(1, columns);
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = Math.max(1, columns);
	}

	/**
	 * Sets the column count to as many cells as fit in the given width (at least one) and lays the
	 * container out again.
	 *
	 * @param parent the container using this layout
	 * @param width  the width available to the cells (without the container's insets)
	 */
	public void determineIdealColumnNum(Container parent, int width) {
		int cellWidth = cellSize(parent).width;
		setColumns(cellWidth <= 0 ? 1 : width / cellWidth);
		parent.invalidate();
		parent.validate();
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	private static Dimension cellSize(Container parent) {
		int w = 0;
		int h = 0;
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				Dimension d = c.getPreferredSize();
				w = Math.max(w, d.width);
				h = Math.max(h, d.height);
			}
		}
		return new Dimension(w, h);
	}

	private static int visibleCount(Container parent) {
		int n = 0;
		for (Component c : parent.getComponents()) {
			if (c.isVisible())
				n++;
		}
		return n;
	}

	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Dimension cell = cellSize(parent);
			int n = visibleCount(parent);
			int cols = Math.min(columns, Math.max(1, n));
			int rows = (n + columns - 1) / columns;
			Insets in = parent.getInsets();
			return new Dimension(in.left + in.right + cols * cell.width, in.top + in.bottom + rows * cell.height);
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Dimension cell = cellSize(parent);
			Insets in = parent.getInsets();
			int i = 0;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				int row = i / columns;
				int col = i % columns;
				c.setBounds(in.left + col * cell.width, in.top + row * cell.height, cell.width, cell.height);
				i++;
			}
		}
	}
}
