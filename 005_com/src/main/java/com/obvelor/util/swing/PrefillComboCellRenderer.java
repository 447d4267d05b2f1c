package com.obvelor.util.swing;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * Shows the entries of a {@link PrefillCombo} in its maintenance list: the value; default entries
 * (which cannot be removed) are greyed.
 */
public class PrefillComboCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		String text = value instanceof PrefillEntry ? ((PrefillEntry) value).value : (value == null ? "" : value.toString());
		super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		if (value instanceof PrefillEntry && ((PrefillEntry) value).timestamp == -1 && !isSelected) {
			setForeground(UIManager.getColor("Label.disabledForeground"));
		}
		return this;
	}
}
