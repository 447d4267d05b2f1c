/*
 * Renders a tree-table cell as an opaque label and picks its icon by node class. For value nodes
 * and array-value nodes, the icon also depends on the runtime type of the value in column index 1.
 * The superclass supplies the text and selection colours. The icon is then replaced, and the
 * background is set to a row stripe or to dark blue when selected.
 */
package com.obvelor.lisa.esb.webmethods.idata;

import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.esb.webmethods.WmConstants;
import com.obvelor.lisa.gui.ClientUtils;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * custom renderer for the table
 */
public class IDataTreeTableCellRenderer extends DefaultTreeCellRenderer {

	/**
	 * Each icon is copied from WmConstants once, at class load, and shared by every renderer
	 * instance.
	 */
	private static ImageIcon FIELD_OBJECT_ICON = WmConstants.FIELD_OBJECT_ICON;
	private static ImageIcon FIELD_OBJECTLIST_ICON = WmConstants.FIELD_OBJECTLIST_ICON;
	private static ImageIcon FIELD_RECORD_ICON = WmConstants.FIELD_RECORD_ICON;
	private static ImageIcon FIELD_RECORDLIST_ICON = WmConstants.FIELD_RECORDLIST_ICON;
	private static ImageIcon FIELD_STRING_ICON = WmConstants.FIELD_STRING_ICON;
	private static ImageIcon FIELD_STRINGLIST_ICON = WmConstants.FIELD_STRINGLIST_ICON;

	private static ImageIcon FIELD_BYTE_ICON = WmConstants.FIELD_BYTE_ICON;
	private static ImageIcon FIELD_DOUBLE_ICON = WmConstants.FIELD_DOUBLE_ICON;
	private static ImageIcon FIELD_FLOAT_ICON = WmConstants.FIELD_FLOAT_ICON;
	private static ImageIcon FIELD_INTLONG_ICON = WmConstants.FIELD_INTLONG_ICON;
	private static ImageIcon FIELD_INTSHORT_ICON = WmConstants.FIELD_INTSHORT_ICON;
	private static ImageIcon FIELD_INT_ICON = WmConstants.FIELD_INT_ICON;
	private static ImageIcon FIELD_LIST_BYTE_ICON = WmConstants.FIELD_LIST_BYTE_ICON;
	private static ImageIcon FIELD_LIST_DOUBLE_ICON = WmConstants.FIELD_LIST_DOUBLE_ICON;
	private static ImageIcon FIELD_LIST_FLOAT_ICON = WmConstants.FIELD_LIST_FLOAT_ICON;
	private static ImageIcon FIELD_LIST_INTLONG_ICON = WmConstants.FIELD_LIST_INTLONG_ICON;
	private static ImageIcon FIELD_LIST_INTSHORT_ICON = WmConstants.FIELD_LIST_INTSHORT_ICON;
	private static ImageIcon FIELD_LIST_INT_ICON = WmConstants.FIELD_LIST_INT_ICON;
	private static ImageIcon FIELD_LIST_UNKNOWN_ICON = WmConstants.FIELD_LIST_UNKNOWN_ICON;
	private static ImageIcon FIELD_UNKNOWN_ICON = WmConstants.FIELD_UNKNOWN_ICON;

	public IDataTreeTableCellRenderer() {
		// The same dark blue is applied again as the component background below, so the selection
		// highlight fills the whole label.
		setBackgroundSelectionColor(ClientUtils.DARK_BLUE);
		setTextSelectionColor(ClientUtils.WHITE);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The superclass sets the text and a default icon; the branches below only override the
		// icon.
		Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		Object rVal;

		// A node matching none of the four classes keeps the superclass default icon.
		if (value instanceof IDataObjectTreeNode) {
			setIcon(FIELD_RECORD_ICON);
		} else if (value instanceof IDataArrayValueTreeNode) {
			// Column 1 holds the node's value; null is treated as an empty array and drawn as a
			// record.
			rVal = (((IDataArrayValueTreeNode) value).getValueAt(1));
			// is the array empty...
			if (rVal == null) {
				// render as a record
				setIcon(FIELD_RECORD_ICON);
			} else {
				if (rVal.getClass().isArray()) {
					// Each test also accepts the two-dimensional form of that element type.
					// Object[] is tested last because every reference-type array matches it, so a
					// Boolean[] gets the object-list icon. Only primitive arrays such as int[]
					// reach the unknown-list icon.
					if (rVal instanceof String[] || rVal instanceof String[][]) {
						setIcon(FIELD_STRINGLIST_ICON);
					} else if (rVal instanceof Integer[] || rVal instanceof Integer[][]) {
						setIcon(FIELD_LIST_INT_ICON);
					} else if (rVal instanceof Short[] || rVal instanceof Short[][]) {
						setIcon(FIELD_LIST_INTSHORT_ICON);
					} else if (rVal instanceof Long[] || rVal instanceof Long[][]) {
						setIcon(FIELD_LIST_INTLONG_ICON);
					} else if (rVal instanceof Double[] || rVal instanceof Double[][]) {
						setIcon(FIELD_LIST_DOUBLE_ICON);
					} else if (rVal instanceof Float[] || rVal instanceof Float[][]) {
						setIcon(FIELD_LIST_FLOAT_ICON);
					} else if (rVal instanceof Byte[] || rVal instanceof Byte[][]) {
						setIcon(FIELD_LIST_BYTE_ICON);
					} else if (rVal instanceof Object[] || rVal instanceof Object[][]) {
						setIcon(FIELD_OBJECTLIST_ICON);
					} else {
						setIcon(FIELD_LIST_UNKNOWN_ICON);
					}
				} else {
					// A non-array value inside an array-value node is drawn as a record.
					setIcon(FIELD_RECORD_ICON);
				}
			}
		} else if (value instanceof IDataArrayTreeNode) {
			setIcon(FIELD_RECORDLIST_ICON);
		} else if (value instanceof IDataValueTreeNode) {
			rVal = (((IDataValueTreeNode) value).getValueAt(1));
			// is the value empty...
			if (rVal == null) {
				// render as a string
				setIcon(FIELD_STRING_ICON);
			} else {
				// Boxed types are matched before the Object catch-all, so a Boolean value gets the
				// object icon.
				if (rVal instanceof String) {
					setIcon(FIELD_STRING_ICON);
				} else if (rVal instanceof Integer) {
					setIcon(FIELD_INT_ICON);
				} else if (rVal instanceof Short) {
					setIcon(FIELD_INTSHORT_ICON);
				} else if (rVal instanceof Long) {
					setIcon(FIELD_INTLONG_ICON);
				} else if (rVal instanceof Double) {
					setIcon(FIELD_DOUBLE_ICON);
				} else if (rVal instanceof Float) {
					setIcon(FIELD_FLOAT_ICON);
				} else if (rVal instanceof Byte) {
					setIcon(FIELD_BYTE_ICON);
				} else if (rVal instanceof Object) {
					setIcon(FIELD_OBJECT_ICON);
				} else {
					setIcon(FIELD_UNKNOWN_ICON);
				}
			}
		}

		if (!sel) {
			// Unselected cells take the "Table" stripe colour for their row index.
			comp.setBackground(StripedListRenderer.getBackground("Table", row));
		} else {
			comp.setBackground(ClientUtils.DARK_BLUE);
		}
		((JLabel) comp).setOpaque(true);
		return comp;
	}

	// summarize array contents
	private String getShortViewText(Object ar) {
		// Appends up to the first three elements back to back and closes with "... ]" only if more
		// remain. For example, {"a","b","c","d"} gives "[ abcd" truncated to "[ abc... ]".
		StringBuffer out = new StringBuffer(36);
		Object[] l;
		if (ar instanceof Object[]) {
			l = (Object[]) ar;
			out.append("[ ");
			for (int i = 0; i < l.length && i < 3; i++) {
				out.append(l[i]);
			}
			if (l.length > 3) {
				out.append("... ]");
			} else {
				out.append(" ]");
			}
		} else {
			// Anything that is not an Object[], including primitive arrays, falls back to
			// toString; a null argument would throw here.
			out.append(ar.toString());
		}
		return out.toString();
	}
}
