/*
 * Shows a list of DynamicParameter rows as a five-column Swing table, with one extra summary row
 * after the last parameter. Reads give each row's node name, encoded key and value, and its filter
 * and data-set flags. Edits to the flag columns go through DynamicParameter.setFilter and
 * setDataSet, which also rewrite the parameter's value. Editing a flag on the summary row applies
 * it to the rows in one pass. The list given to setDynamicParameterInfoRows is kept by reference,
 * so later changes to it show after refresh.
 */
package com.obvelor.lisa.web.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.URLTransParams;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 
 * TableModel for the dynamic parameter table
 * 
 * 
 * 
 * 
 */

public class DynamicParameterTableModel extends AbstractTableModel {
	protected static Logger log = LoggerFactory.getLogger("com.obvelor.lisa.editor.NodeMgrURLParamsTM");

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor. All rights reserved";
	public static final int COLUMN_COUNT = 5;

	public static final int NODENAME_COL = 0;
	public static final int KEY_COL = 1;
	public static final int VALUE_COL = 2;
	public static final int FILTER_COL = 3;
	public static final int DS_COL = 4;
	private List rows = new ArrayList();

	public void setDynamicParameterInfoRows(List rows) {
		this.rows = rows;
		refresh();
	}

	public List getDynamicParameterInfoRows() {
		return rows;
	}

	/** refresh the table */
	public void refresh() {
		fireTableDataChanged();
	}

	public int getRowCount() {
		// The extra row is the summary row, at index rows.size(); with an empty list the table
		// still has that one row.
		return rows.size() + 1;
	}

	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	public Object getValueAt(int row, int col) {
		// This check must come before rows.get, which would throw for index rows.size().
		if (row == rows.size())
			return getValueAtSummary(col);

		DynamicParameter entry = (DynamicParameter) rows.get(row);
		Object data = null;
		if (entry == null)
			return "";
		switch (col) {
		case NODENAME_COL:
			data = entry.getNodeName();
			break;
		case KEY_COL: {
			data = entry.getParameter().getKey();
			// 0 = encode
			data = HtmlUtils.encodeDecodeString((String) data, 0,
					(String) entry.getNode().getAttribute("URLTRANS.REQUEST.CHARSET"), true);
		}
			break;
		case VALUE_COL: {
			Parameter t = entry.getParameter();
			// Single parameters show the shared placeholder text, not their value; setValueAt
			// turns that text back into the single flag.
			if (t.isSingle())
				data = URLTransParams.singleValueString;
			else
				data = t.getValue();
			data = HtmlUtils.encodeDecodeString((String) data, 0,
					(String) entry.getNode().getAttribute("URLTRANS.REQUEST.CHARSET"), true);
		}
			break;
		case FILTER_COL:
			data = new Boolean(entry.isFilter());
			break;
		case DS_COL:
			data = new Boolean(entry.isDataSet());
			break;
		}
		if (data == null)
			data = "";
		return data;
	}

	private Object getValueAtSummary(int col) {
		switch (col) {
		case NODENAME_COL:
			return ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicParameterTableModel.str.0");
		case FILTER_COL:
			return new Boolean(areAllFiltersOn());
		case DS_COL:
			return new Boolean(areAllDataSetsOn());
		default:
			return "";
		}
	}

	private boolean areAllFiltersOn() {
		Iterator i = rows.iterator();
		while (i.hasNext()) {
			DynamicParameter dp = (DynamicParameter) i.next();
			// Rows that cannot filter are skipped, so a list with no filterable rows, or an empty
			// list, reports true.
			if (dp.canFilter() && !dp.isFilter())
				return false;
		}
		return true;
	}

	private void checkAllFiltersOn(boolean on) {
		Iterator i = rows.iterator();
		while (i.hasNext()) {
			DynamicParameter dp = (DynamicParameter) i.next();
			// Skipping rows that cannot filter keeps setFilter(false) from resetting their value
			// to the observed value, which would overwrite a data-set placeholder.
			if (dp.canFilter())
				dp.setFilter(on);
		}
		fireTableDataChanged();
	}

	private boolean areAllDataSetsOn() {
		Iterator i = rows.iterator();
		while (i.hasNext()) {
			DynamicParameter dp = (DynamicParameter) i.next();
			// Consistent rows are ignored, so a list made only of consistent rows reports true.
			if (!dp.isConsistent() && !dp.isDataSet())
				return false;
		}
		return true;
	}

	private void checkAllDataSetsOn(boolean on) {
		Iterator i = rows.iterator();
		while (i.hasNext()) {
			DynamicParameter dp = (DynamicParameter) i.next();
			// Every row is set; setDataSet forces single parameters to false, and turning it on
			// also turns the row's filter off.
			dp.setDataSet(on);
		}
		fireTableDataChanged();
	}

	/**
	 * Sets the value of the cell object. Overrides TableModel#setValueAt
	 */
	public void setValueAt(Object aValue, int row, int col) {
		if (row == rows.size()) {
			setValueAtSummary(aValue, col);
			return;
		}

		try {
			DynamicParameter entry = (DynamicParameter) rows.get(row);

			switch (col) {
			case NODENAME_COL:
				return;
			case KEY_COL: {
				return;
			}
			case VALUE_COL: {
				String s = (String) aValue;

				// The placeholder marks the parameter single and leaves its value alone; any other
				// text is decoded with no charset given.
				if (URLTransParams.singleValueString.equals(s))
					entry.getParameter().setSingle(true);
				else {
					// 1 = decode
					s = HtmlUtils.encodeDecodeString(s, 1);
					entry.getParameter().setValue(s);
				}
			}
				break;
			case FILTER_COL: {
				Boolean f = (Boolean) aValue;
				// Auto-unboxing throws on a null Boolean; the catch below logs it.
				entry.setFilter(f);
				fireTableRowsUpdated(row, row);
				break;
			}
			case DS_COL: {
				Boolean ds = (Boolean) aValue;
				entry.setDataSet(ds);
				fireTableRowsUpdated(row, row);
				break;
			}
			}
		} catch (Throwable tw) {
			// Any failure here, such as a bad cast or row index, is logged and the edit is dropped
			// rather than passed to the table.
			log.error(ModuleLegacy.resources.get("editor.nodemgrtbl.badsetvalue"), tw);
		}
	}

	private void setValueAtSummary(Object aValue, int col) {
		switch (col) {
		case FILTER_COL: {
			Boolean b = (Boolean) aValue;
			checkAllFiltersOn(b);
			break;
		}
		case DS_COL: {
			Boolean b = (Boolean) aValue;
			checkAllDataSetsOn(b);
			break;
		}
		}
	}

	public Class getColumnClass(int col) {
		switch (col) {
		case NODENAME_COL:
		case KEY_COL:
		case VALUE_COL:
			return String.class;
		case FILTER_COL:
		case DS_COL:
			return Boolean.class;
		}
		return String.class;
	}

	public boolean isCellEditable(int row, int col) {
		if (row == rows.size())
			return isCellEditableSummary(col);
		DynamicParameter entry = (DynamicParameter) rows.get(row);
		switch (col) {
		case NODENAME_COL:
			return false;
		case KEY_COL:
			return false;
		case VALUE_COL:
			// While a filter or data set is on, the value holds a {{key}} placeholder, so direct
			// edits are blocked.
			return !(entry.isFilter() || entry.isDataSet());
		case FILTER_COL:
			// Matches setFilter, which ignores turning a filter on when canFilter is false.
			return entry.canFilter();
		case DS_COL:
			return true;
		}
		return false;
	}

	private boolean isCellEditableSummary(int col) {
		// On the summary row only the two flag columns are editable.
		return col == FILTER_COL || col == DS_COL;
	}

	public String getColumnName(int col) {
		switch (col) {
		case NODENAME_COL:
			return ModuleLegacy.resources.get("editor.nodemgrtbl.namecolMsg");
		case KEY_COL:
			return ModuleLegacy.resources.get("editor.nodemgrtbl.keycol");
		case VALUE_COL:
			return ModuleLegacy.resources.get("editor.nodemgrtbl.valuecol");
		case FILTER_COL:
			return ModuleLegacy.resources.get("editor.nodemgrtbl.filtercol");
		case DS_COL:
			return ModuleLegacy.resources.get("editor.nodemgrtbl.dscol");
		}
		return "";
	}
}
