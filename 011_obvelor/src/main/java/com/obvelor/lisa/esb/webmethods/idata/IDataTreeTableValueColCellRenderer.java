package com.obvelor.lisa.esb.webmethods.idata;

import java.lang.reflect.Array;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * renderer for the value columns of the tree table: an array value shows its elements
 */
public class IDataTreeTableValueColCellRenderer extends DefaultTableCellRenderer {

	protected void setValue(Object value) {
		super.setValue(value != null && value.getClass().isArray() ? arrayText(value) : value);
	}

	private static String arrayText(Object array) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < Array.getLength(array); i++) {
			Object item = Array.get(array, i);
			sb.append(i == 0 ? "" : ", ").append(item != null && item.getClass().isArray() ? arrayText(item) : item);
		}
		return sb.append("]").toString();
	}
}
