/*
 * Keeps table cells from rendering their text as HTML by wrapping a column's renderer in a
 * decorator that sets the "html.disable" client property on any JLabel the wrapped renderer
 * returns. The static installInTable methods swap the decorator into columns of an existing table:
 * either every column whose renderer is null or a JLabel, or the columns whose header text is in a
 * given list. Only columns present at the time of the call are affected.
 */
package com.obvelor.util.swing;

import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a table cell renderer and disables HTML rendering on the JLabel it returns, so that cell data is
 * always shown as plain text.
 * 
 */
public class NonHTMLTableCellRenderer
		extends
			ITKOJTable.DefaultTableCellRenderer {

	protected static Log log = LogFactory.getLog("com.obvelor.util.swing.NonHTMLTableCellRenderer");

	/**
	 * Renderer being wrapped; when null, the table's default renderer for the column's class is
	 * looked up on every call.
	 */
	protected TableCellRenderer targetRenderer;

	public NonHTMLTableCellRenderer(TableCellRenderer targetRenderer) {
		super();
		this.targetRenderer = targetRenderer;
	}

	/**
	 * Wraps the normal functionality.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		TableCellRenderer renderer = targetRenderer;
		if (renderer == null) {
			renderer = table.getDefaultRenderer(table.getColumnClass(table.convertColumnIndexToModel(column)));
		}

		Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (component instanceof JLabel) {
			JLabel label = (JLabel) component;
			// The flag stays set on the returned label, and a shared default renderer reuses that
			// label for other cells, so those cells also stop rendering HTML.
			label.putClientProperty("html.disable", Boolean.TRUE);
		}

		return component;
	}

	/**
	 * To wrap all columns in the table.
	 * 
	 * @param table
	 */
	public static void installInTable(JTable table) {
		TableColumn tc = null;
		int columns = table.getColumnCount();
		if (columns == 0) {
			log.warn("There were no columns to install into.  HTML could cause UI renderring errors.");
		}

		TableCellRenderer targetRenderer = null;
		for (int i = 0; i < columns; i++) {

			tc = table.getColumnModel().getColumn(i);

			targetRenderer = tc.getCellRenderer();
			// Columns with any other kind of renderer are left unwrapped; a null renderer means
			// the column was using the table default.
			if (targetRenderer == null || targetRenderer instanceof JLabel) {
				tc.setCellRenderer(new NonHTMLTableCellRenderer(targetRenderer));
			}
		}
	}

	/**
	 * To wrap select columns
	 * 
	 * @param table
	 * @param cols
	 */
	public static void installInTable(JTable table, ArrayList cols) {
		if (cols == null) {
			return;
		}

		TableColumn tc = null;
		int columns = table.getColumnCount();

		TableCellRenderer targetRenderer = null;
		for (int i = 0; i < columns; i++) {

			tc = table.getColumnModel().getColumn(i);

			// Columns are matched by the string form of their header value, so cols should hold
			// header texts.
			if (cols.contains(tc.getHeaderValue().toString())) {
				targetRenderer = tc.getCellRenderer();
				tc.setCellRenderer(new NonHTMLTableCellRenderer(targetRenderer));
			}
		}
	}
}
