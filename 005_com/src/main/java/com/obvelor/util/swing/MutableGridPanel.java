package com.obvelor.util.swing;

import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * MutableGrid shown in a panel with a GridBagLayout: it keeps its rows and lays them out anew
 * after each change.
 */
public class MutableGridPanel implements MutableGrid<Component> {

	/** one row: its cells by column, or a single full width cell */
	private static final class Row {
		final Component[] cells;
		final boolean fullWidth;
		boolean visible = true;

		Row(Component[] cells, boolean fullWidth) {
			this.cells = cells;
			this.fullWidth = fullWidth;
		}
	}

	private final JPanel cellsPanel = new JPanel(new GridBagLayout());
	private final List<Row> rows = new ArrayList<Row>();
	private final Map<Integer, Double> weights = new HashMap<Integer, Double>();
	private final int hgap;
	private final int vgap;
	private int currentRow;
	private Color disabledBackground;
	private final Map<Component, Color> savedBackgrounds = new HashMap<Component, Color>();

	public MutableGridPanel() {
		this(4, 2);
	}

	/**
	 * @param hgap space left and right of each cell
	 * @param vgap space above and below each cell
	 */
	public MutableGridPanel(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
		weights.put(Integer.valueOf(1), Double.valueOf(1.0));
	}

	public void add(String label, Component component) {
		add(label, new Component[] {component});
	}

	public void add(String label, Component[] components) {
		Component[] cells = new Component[components.length + 1];
		cells[0] = label == null ? null : new LisaLabel(label);
		System.arraycopy(components, 0, cells, 1, components.length);
		insert(new Row(cells, false));
	}

	public void add(Component[] components) {
		insert(new Row(components.clone(), false));
	}

	public void addFullWidthComponent(Component component) {
		insert(new Row(new Component[] {component}, true));
	}

	public void addSeparator() {
		addFullWidthComponent(new JSeparator());
	}

	public void addFillWeight(int column, double weight) {
		weights.put(Integer.valueOf(column), Double.valueOf(weight));
		relayout();
	}

	public int getCurrentRow() {
		return currentRow;
	}

	public void setCurrentRow(int row) {
		currentRow = Math.max(0, Math.min(row, rows.size()));
	}

	public int size() {
		return rows.size();
	}

	public void remove(int row) {
		rows.remove(row);
		if (row < currentRow)
			currentRow--;
		if (currentRow > rows.size())
			currentRow = rows.size();
		relayout();
	}

	public void clear() {
		rows.clear();
		currentRow = 0;
		relayout();
	}

	public JPanel getPanel() {
		return cellsPanel;
	}

	/** Show or hide a row. */
	public void setVisible(int row, boolean visible) {
		rows.get(row).visible = visible;
		for (Component c : rows.get(row).cells)
			if (c != null)
				c.setVisible(visible);
	}

	public MutableGrid<Component> subGrid() {
		return subGrid(currentRow, 0);
	}

	public MutableGrid<Component> subGrid(int row, int column) {
		MutableGridPanel sub = new MutableGridPanel(0, 0);
		sub.weights.clear();
		sub.weights.putAll(weights);
		Component[] cells = new Component[column + 1];
		cells[column] = sub.getPanel();
		int at = Math.max(0, Math.min(row, rows.size()));
		rows.add(at, new Row(cells, true));
		if (currentRow >= at)
			currentRow++;
		relayout();
		return sub;
	}

	public void setVisible(boolean visible) {
		cellsPanel.setVisible(visible);
	}

	public void changeValue(int row, int column, Component component) {
		Row r = rows.get(row);
		if (column >= r.cells.length) {
			Component[] cells = new Component[column + 1];
			System.arraycopy(r.cells, 0, cells, 0, r.cells.length);
			Row n = new Row(cells, r.fullWidth);
			n.visible = r.visible;
			rows.set(row, n);
			r = n;
		}
		r.cells[column] = component;
		relayout();
	}

	public void setEnabled(boolean enabled) {
		cellsPanel.setEnabled(enabled);
		for (Row r : rows)
			for (Component c : r.cells)
				if (c != null) {
					c.setEnabled(enabled);
					if (disabledBackground != null && c instanceof JComponent && ((JComponent)c).isOpaque()) {
						if (enabled) {
							if (savedBackgrounds.containsKey(c))
								c.setBackground(savedBackgrounds.remove(c));
						} else {
							if (!savedBackgrounds.containsKey(c))
								savedBackgrounds.put(c, c.isBackgroundSet() ? c.getBackground() : null);
							c.setBackground(disabledBackground);
						}
					}
				}
	}

	public void setDisabledBackground(Color color) {
		this.disabledBackground = color;
	}

	private void insert(Row r) {
		rows.add(currentRow, r);
		currentRow++;
		relayout();
	}

	private void relayout() {
		cellsPanel.removeAll();
		for (int y = 0; y < rows.size(); y++) {
			Row r = rows.get(y);
			for (int x = 0; x < r.cells.length; x++) {
				Component c = r.cells[x];
				if (c == null)
					continue;
				c.setVisible(r.visible);
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = x;
				gbc.gridy = y;
				gbc.insets = new Insets(vgap, hgap, vgap, hgap);
				gbc.anchor = GridBagConstraints.WEST;
				if (r.fullWidth && x == r.cells.length - 1) {
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					gbc.weightx = 1.0;
					gbc.fill = GridBagConstraints.HORIZONTAL;
				} else {
					Double w = weights.get(Integer.valueOf(x));
					gbc.weightx = w == null ? 0.0 : w.doubleValue();
					gbc.fill = gbc.weightx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
				}
				cellsPanel.add(c, gbc);
			}
		}
		cellsPanel.revalidate();
		cellsPanel.repaint();
	}
}
