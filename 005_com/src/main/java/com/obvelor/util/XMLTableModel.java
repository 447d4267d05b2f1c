package com.obvelor.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table of named columns and rows of values, kept with the step that owns it. A row may be
 * shorter than the column list; the missing cells read as null.
 */
public class XMLTableModel extends AbstractTableModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> columnNames = new ArrayList<String>();
    private List rowData = new ArrayList();

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames == null ? new ArrayList<String>() : columnNames;
        fireTableStructureChanged();
    }

    /**
     * @return the rows, each a list of the values of the columns in order
     */
    public List getRowData() {
        return rowData;
    }

    public void setRowData(List rowData) {
        this.rowData = rowData == null ? new ArrayList() : rowData;
        fireTableDataChanged();
    }

    public int getRowCount() {
        return rowData.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    public Object getValueAt(int row, int column) {
        List r = (List) rowData.get(row);
        return column < r.size() ? r.get(column) : null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setValueAt(Object value, int row, int column) {
        List r = (List) rowData.get(row);
        while (r.size() <= column)
            r.add(null);
        r.set(column, value);
        fireTableCellUpdated(row, column);
    }
}
