package com.obvelor.lisa.gui;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a table cell holding a boolean (a Boolean or its text) as a check box.
 */
public class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public CheckBoxRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(false);
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (isSelected) {
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		boolean checked;
		if (value instanceof Boolean) {
			checked = ((Boolean) value).booleanValue();
		} else {
			checked = value != null && Boolean.parseBoolean(value.toString().trim());
		}
		setSelected(checked);
		setEnabled(table.isEnabled() && table.isCellEditable(row, column));
		if (hasFocus) {
			setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			setBorderPainted(true);
		} else {
			setBorderPainted(false);
		}
		return this;
	}
}
