package com.obvelor.util.swing;

import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * Appends form rows (label, field, extra component) to a container laid out by a GridBagLayout.
 */
public class GridBagHelper {

	private static final Insets INSETS = new Insets(2, 3, 2, 3);

	private GridBagHelper() {
	}

	/** A row of one component across the whole width. */
	public static void addRow2GB(Container c, Component only) {
		GridBagConstraints gbc = constraints(nextRow(c), 1.0);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		c.add(only, gbc);
	}

	/** A row: label text and field. */
	public static void addRow2GB(Container c, String label, Component field) {
		addRow2GB(c, new LisaLabel(label == null ? "" : label), field, null);
	}

	/** A row: label text, field and extra component. */
	public static void addRow2GB(Container c, String label, Component field, Component extra) {
		addRow2GB(c, new LisaLabel(label == null ? "" : label), field, extra);
	}

	/** A row: label and field. */
	public static void addRow2GB(Container c, Component label, Component field) {
		addRow2GB(c, label, field, null);
	}

	/** A row: label, field (stretching) and extra component (may be null). */
	public static void addRow2GB(Container c, Component label, Component field, Component extra) {
		int row = nextRow(c);
		GridBagConstraints gbc = constraints(row, 0.0);
		gbc.gridx = 0;
		c.add(label, gbc);
		gbc = constraints(row, 1.0);
		gbc.gridx = 1;
		if (extra == null)
			gbc.gridwidth = GridBagConstraints.REMAINDER;
		c.add(field, gbc);
		if (extra != null) {
			gbc = constraints(row, 0.0);
			gbc.gridx = 2;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			c.add(extra, gbc);
		}
	}

	/**
	 * Keep a field between a least and a most width, given in characters of its font.
	 */
	public static void setCenterComponentBoundaries(JComponent c, int minChars, int maxChars) {
		FontMetrics fm = c.getFontMetrics(c.getFont());
		int w = fm.charWidth('m');
		int h = c.getPreferredSize().height;
		c.setMinimumSize(new Dimension(minChars * w, h));
		c.setMaximumSize(new Dimension(maxChars * w, h));
	}

	/** The row after the last row of the container (the container must use a GridBagLayout). */
	private static int nextRow(Container c) {
		GridBagLayout gbl = (GridBagLayout)c.getLayout();
		int next = 0;
		for (Component comp : c.getComponents()) {
			int y = gbl.getConstraints(comp).gridy;
			if (y >= next)
				next = y + 1;
		}
		return next;
	}

	private static GridBagConstraints constraints(int row, double weightx) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = row;
		gbc.weightx = weightx;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = weightx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		gbc.insets = INSETS;
		return gbc;
	}
}
