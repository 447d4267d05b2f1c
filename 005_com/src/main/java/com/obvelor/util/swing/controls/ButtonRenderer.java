/*
 * Renders a table cell as one reused button that shows the value's text. The button sits inside a
 * new panel on each call. The panel's background shows selection, or alternates between two row
 * colours. Every call resets the button's text, enablement, foreground and reported focus, because
 * the same button paints each cell.
 */
package com.obvelor.util.swing.controls;

import com.obvelor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class ButtonRenderer extends JButton implements TableCellRenderer {

	private boolean       focused;
	private Color         listColor1, listColor2;

	public ButtonRenderer(Color col1, Color col2) {
		super();
		if (Utilities.isOSX()) {
			this.setContentAreaFilled(false);
		} else {
			this.setContentAreaFilled(true);
		}
		this.listColor1 = col1;
		this.listColor2 = col2;
	}

	@Override
	public boolean hasFocus() {
		// Reports the focused flag of the cell being painted, not real keyboard focus.
		return this.focused;
	}

	@Override
	public Component getTableCellRendererComponent(
		JTable table, 
		Object value,
		boolean selected,
		boolean focused,
		int row, 
		int column
	) {
		JPanel p = new JPanel(new BorderLayout(0, 0));
		this.setEnabled(table.isEnabled());
		this.setForeground(table.getForeground());
		this.setText(value == null ? "" : value.toString());
		this.focused = focused;
		p.add(this, BorderLayout.CENTER);
		if (selected || focused) {
			p.setBackground(table.getSelectionBackground());
		} else if (listColor1 != null && listColor2 != null) {
			// Even rows (0, 2, 4...) get the first colour and odd rows the second. If either
			// colour is null, the panel keeps its default background.
			if ((row & 1) == 0) {
				p.setBackground(listColor1);
			} else {
				p.setBackground(listColor2);
			}
		}
		return p;
	}
	
}
