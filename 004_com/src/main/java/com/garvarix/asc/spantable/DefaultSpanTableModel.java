/*
 * Keeps a fixed grid of TableCell objects, one per row and column, in a Vector of row Vectors, and
 * serves the value and editable flag stored in each cell to Swing. Every constructor ends in the
 * (rowCount, colCount) one, which builds the cells; the others then name the columns or copy data
 * into the cells. Column names are optional.
 */
package com.garvarix.asc.spantable;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import unnamed.StringLookup;

public class DefaultSpanTableModel
    extends AbstractTableModel
{
    /**
     * Each element is a row Vector holding exactly columnCount TableCell objects, each built with
     * its own row and column index; no shown method adds or removes rows after construction.
     */
    private Vector rows;
    /**
     * Set once by the (rowCount, colCount) constructor, which every other constructor chains to;
     * it is not derived from columnNames afterwards.
     */
    private int columnCount;
    public static final Vector EMPTY_VECTOR = new Vector();
    /**
     * Null when the model is built from counts alone; getColumnName then falls back to
     * AbstractTableModel's generated names.
     */
    private Vector columnNames;

    private Vector getColumnNames()
    {
        return columnNames;
    }

    private Vector getRows()
    {
        return rows;
    }

    /**
     * Writes into the existing cell rather than replacing it, so the cell's span and editable
     * state survive; listeners are told about that one cell only.
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
        getTableCell0(rowIndex, columnIndex).setData(value);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    /**
     * Checked access for outside callers: an index outside 0..count-1 throws
     * IllegalArgumentException instead of the Vector's own exception.
     */
    public TableCell getTableCell(int rowIndex, int columnIndex)
    {
        checkIndices(rowIndex, columnIndex);
        return (TableCell)((List)getRows().get(rowIndex)).get(columnIndex);
    }

    /**
     * Each element of data must be a List with at least columnNames.size() values, and extra
     * values in a row are ignored. For 3 rows and 2 names the grid is 3x2, and cell (r, c) takes
     * row r's value at index c.
     */
    public DefaultSpanTableModel(Vector data, Vector columnNames)
    {
        this(columnNames, data.size());
        int rowCount = data.size();
        int colCount = columnNames.size();
        for (int row = 0;row < rowCount;row++)
        {
            List values = (List)data.get(row);
            for (int column = 0;column < colCount;column++)
                getTableCell0(row, column).setData(values.get(column));
        }

    }

    private void checkIndices(int rowIndex, int columnIndex) {
        if(rowIndex < 0 || rowIndex >= getRowCount()) {
            throw new IllegalArgumentException(StringLookup.lookup("") + rowIndex + StringLookup.lookup("")
                    + getRowCount());
        }
        if(columnIndex < 0 || columnIndex >= getColumnCount()) {
            throw new IllegalArgumentException(StringLookup.lookup("") + columnIndex + StringLookup.lookup("")
                    + getColumnCount());
        }
    }

    public DefaultSpanTableModel(Object columnNames[], int rowCount)
    {
        this(new Vector(Arrays.asList(columnNames)), rowCount);
    }

    public int getRowCount()
    {
        return getRows().size();
    }

    /**
     * Editability is kept per cell, so cells in one column may differ.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return getTableCell0(rowIndex, columnIndex).isEditable();
    }

    public String getColumnName(int column)
    {
        return getColumnNames() != null ? getColumnNames().get(column).toString() : super.getColumnName(column);
    }

    public DefaultSpanTableModel()
    {
        this(0, 0);
    }

    public DefaultSpanTableModel(int rowCount, int colCount)
    {
        rows = new Vector(rowCount);
        for (int row = 0;row < rowCount;row++)
        {
            Vector rowVector = new Vector(colCount);
            for (int column = 0;column < colCount;column++)
                rowVector.add(new TableCell(row, column));

            rows.add(rowVector);
        }

        columnCount = colCount;
    }

    /**
     * Same as the data constructor, but every cell also gets the same editable flag.
     */
    public DefaultSpanTableModel(Vector data, boolean editable, Vector columnNames)
    {
        this(columnNames, data.size());
        int rowCount = data.size();
        int colCount = columnNames.size();
        for (int row = 0;row < rowCount;row++)
        {
            List values = (List)data.get(row);
            for (int column = 0;column < colCount;column++)
            {
                TableCell tableCell = getTableCell0(row, column);
                tableCell.setData(values.get(column));
                tableCell.setEditable(editable);
            }

        }

    }

    public DefaultSpanTableModel(Vector columnNames, int rowCount)
    {
        this(rowCount, columnNames.size());
        this.columnNames = columnNames;
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    /**
     * Skips checkIndices for callers that already loop within bounds; a bad index surfaces as the
     * Vector's own exception.
     */
    protected TableCell getTableCell0(int rowIndex, int columnIndex)
    {
        return (TableCell)((List)getRows().get(rowIndex)).get(columnIndex);
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        return getTableCell0(rowIndex, columnIndex).getData();
    }
}
