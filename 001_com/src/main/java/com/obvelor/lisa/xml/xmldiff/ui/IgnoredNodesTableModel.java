/*
 * Single-column table model over a list of XPath strings that also handles add, delete, move and
 * double-click commands from a table. Each mutating method changes the list, then calls
 * fireTableDataChanged, then restores a row selection, so the selection always refers to rows the
 * table already knows about.
 */
package com.obvelor.lisa.xml.xmldiff.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.BrandedTableHandler;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Table model used to implement the table which allows editing of the List of
 * XPath expressions used to specify nodes to ignore for XML diffing.
 * 
 */

public class IgnoredNodesTableModel extends DefaultTableModel implements BrandedTableHandler {
	@NonNls private static final String[] columnNames =
	{
		"XPath"
	};
	
	private List<String> ignoredNodeXPaths = new ArrayList<String>();
	
	@Override
    public void setValueAt(Object aValue, int row, int column) {
		// The column is ignored because there is only one; the value replaces the string at that
		// row.
		ignoredNodeXPaths.set(row, (String) aValue);
		fireTableDataChanged();
	}
	
	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
    public Object getValueAt(int row, int column) {
		return ignoredNodeXPaths.get(row);
	}
	
	/**
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	@Override
    public boolean isCellEditable(int row, int column) {
		return true;
	}
	
	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
    public int getColumnCount() {
		return columnNames.length;
	}
	
	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
    public int getRowCount() {
		// may be called by the superclass constructor before the field is initialized
		return ignoredNodeXPaths != null ? ignoredNodeXPaths.size() : 0;
	}
	
	@Override
    public String getColumnName(int column) {
		return columnNames[column];
	}
	
	
	/**
	 * Returns the live list, so changes made through it bypass table events.
	 */
	public List<String> getIgnoredNodeXPaths() {
		return ignoredNodeXPaths;
	}
	
	public void setIgnoredNodeXPaths(List<String> ignoredNodeXPaths) {
		this.ignoredNodeXPaths = new ArrayList<String>();
		this.ignoredNodeXPaths.addAll(ignoredNodeXPaths);
		fireTableDataChanged();
	}

    /**
     * Inserts a blank row at the selected index, pushing that row down, or appends when nothing is
     * selected; with rows 0 to 4 and row 2 selected, the blank row becomes row 2 and is selected.
     */
    public void addRow(JTable onTable) {
		int rowIndex = onTable.getSelectedRow();
		if (rowIndex < 0)
			rowIndex = ignoredNodeXPaths.size();
		
		ignoredNodeXPaths.add(rowIndex, "");
		
		fireTableDataChanged();
		
		onTable.setRowSelectionInterval(rowIndex, rowIndex);
	}

    public void delRow(JTable onTable) {
		int[] rowIndexList = onTable.getSelectedRows();
		if (rowIndexList != null && rowIndexList.length > 0) {
			for (int i = 0; i < rowIndexList.length; i++) {
				// Selected rows arrive in ascending order, and each removal shifts later rows up
				// by one, so subtracting i keeps the indices right; selection {1, 3, 4} removes
				// index 1, then 2, then 2.
				ignoredNodeXPaths.remove(rowIndexList[i] - i);
			}
			
			fireTableDataChanged();
		}
		
		if (!ignoredNodeXPaths.isEmpty() && rowIndexList != null && rowIndexList.length > 0) {
			// Selects the row above the first deleted one, clamped to the remaining rows; deleting
			// {3, 4} from five rows leaves three and selects row 2.
			int rowIndex = rowIndexList[0] - 1;
			if (rowIndex < 0) {
				rowIndex = 0;
			} else if (rowIndex > ignoredNodeXPaths.size() - 1) {
				rowIndex = ignoredNodeXPaths.size() - 1;
			}
			
			onTable.setRowSelectionInterval(rowIndex, rowIndex);
		}
	}

    public void dblClick(JTable onTable, int row, int col) {
	}

    public void moveRowUp(JTable onTable) {
		int rowIndex = onTable.getSelectedRow();
		if (rowIndex <= 0)
			return;
		
		String xPath = ignoredNodeXPaths.remove(rowIndex);
		ignoredNodeXPaths.add(rowIndex - 1, xPath);
		
		fireTableDataChanged();
		
		onTable.setRowSelectionInterval(rowIndex - 1, rowIndex - 1);
	}

    public void moveRowDown(JTable onTable) {
		int rowIndex = onTable.getSelectedRow();
		// Does nothing without a selection or on the last row, since there is no row below it.
		if (rowIndex < 0 || rowIndex + 1 > ignoredNodeXPaths.size() - 1)
			return;
		
		String xPath = ignoredNodeXPaths.remove(rowIndex);
		ignoredNodeXPaths.add(rowIndex + 1, xPath);
		
		fireTableDataChanged();
		
		onTable.setRowSelectionInterval(rowIndex + 1, rowIndex + 1);
	}
}
