/*
 * Presents a list of CounterInfo rows as a four-column table of machine, category, counter and
 * instance, on top of ListListTableModel.
 */
package com.obvelor.lisa.stats.wperfmon;

import com.obvelor.lisa.dynexec.ListListTableModel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.win32.wperfmon.CounterInfo;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;

/**
 * Table model used for the counter selections in wperfmon METS
 */
public class CounterInfoTM extends ListListTableModel {
	/**
	 * Static, so every instance shares one header list, which the static block below fills once.
	 */
	static private List columns = new LinkedList();
	
	static {
		columns.add("Machine");
		columns.add("Category");
		columns.add("Counter");
		columns.add("Instance");
	}
	
	public CounterInfoTM(List rows) {
		super(columns, rows);
	}
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		CounterInfo ci = (CounterInfo)getRowData().get(rowIndex);
		// Column indexes follow the order of the headers: 0 machine, 1 category, 2 counter, 3
		// instance. Any other index yields an empty string.
		switch(columnIndex) {
			case 0:
				return StrUtil.safeString(ci.getMachineName());
			case 1:
				return StrUtil.safeString(ci.getPerformanceCategory());
			case 2:
				return StrUtil.safeString(ci.getCounterName());
			case 3:
				return StrUtil.safeString(ci.getInstanceName());
			default:
				return "";
		}
	}
	
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		CounterInfo ci = (CounterInfo)getRowData().get(rowIndex);
		// Edited values are cast to String, and an index past 3 changes nothing.
		String s = (String)aValue;
		switch(columnIndex) {
			case 0:
				ci.setMachineName(s);
				break;
			case 1:
				ci.setPerformanceCategory(s);
				break;
			case 2:
				ci.setCounterName(s);
				break;
			case 3:
				ci.setInstanceName(s);
				break;
		}
	}

	public void addRow(JTable jTable) {
		List l = getRowData();
		CounterInfo ci = new CounterInfo("machine","cat", "inst", "countName");
		// A placeholder row is appended and refresh() is then called to update the table; the
		// JTable argument is not used.
		l.add(ci);
		refresh();
	}

	public void dblClick(JTable jTable, int rowIndex, int columnIndex) {
		// do nothing
	}
	
}
