package com.obvelor.util.swing;

import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Builds a form of rows: label | field (stretches) | extra component.
 * A row with a single component spans the whole width.
 */
public class GridPanel {

	private final JPanel panel = new JPanel(new GridBagLayout());
	private final int gap;
	private int row;

	public GridPanel() {
		this(2);
	}

	/**
	 * @param gap space in pixels around each cell
	 */
	public GridPanel(int gap) {
		this.gap = gap;
	}

	/** A row of one component across all columns. */
	public void add(Component c) {
		if (c != null)
			panel.add(c, constraints(0, 3, 1.0));
		row++;
	}

	/** A row: label text and field. */
	public void add(String label, Component c) {
		add(label, c, null);
	}

	/** A row: label text, field and extra component (each may be null). */
	public void add(String label, Component c, Component extra) {
		add(label == null ? null : new LisaLabel(label), c, extra);
	}

	/** A row: label component and field. */
	public void add(Component label, Component c) {
		add(label, c, null);
	}

	/** A row: label component, field and extra component (each may be null). */
	public void add(Component label, Component c, Component extra) {
		if (label != null)
			panel.add(label, constraints(0, 1, 0.0));
		if (c != null)
			panel.add(c, constraints(1, extra == null ? 2 : 1, 1.0));
		if (extra != null)
			panel.add(extra, constraints(2, 1, 0.0));
		row++;
	}

	/** Remove all rows. */
	public void removeAll() {
		panel.removeAll();
		row = 0;
	}

	/** The panel holding the rows. */
	public JPanel getPanel() {
		return panel;
	}

	private GridBagConstraints constraints(int col, int width, double weightx) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = col;
		gbc.gridy = row;
		gbc.gridwidth = width;
		gbc.weightx = weightx;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = weightx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		gbc.insets = new Insets(gap, gap, gap, gap);
		return gbc;
	}
}
