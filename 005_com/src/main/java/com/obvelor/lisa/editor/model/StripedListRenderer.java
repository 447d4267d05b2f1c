package com.obvelor.lisa.editor.model;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * List renderer that paints unselected rows in alternating background colours.
 */
public class StripedListRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * The background of a row: the component's normal background on even rows, a slightly
	 * darker one on odd rows.
	 * @param uiPrefix look and feel prefix of the component kind ("Table", "List", ...)
	 * @param row row index
	 */
	public static Color getBackground(String uiPrefix, int row) {
		Color bg = UIManager.getColor(uiPrefix + ".background");
		if (bg == null)
			bg = Color.WHITE;
		if (row % 2 == 0)
			return bg;
		return new Color(Math.max(0, bg.getRed() - 12), Math.max(0, bg.getGreen() - 12), Math.max(0, bg.getBlue() - 8));
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
		Component c = super.getListCellRendererComponent(list, value, index, selected, focused);
		if (!selected)
			c.setBackground(getBackground("List", index));
		return c;
	}
}
