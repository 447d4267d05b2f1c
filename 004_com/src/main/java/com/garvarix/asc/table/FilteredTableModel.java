package com.garvarix.asc.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A view of a table model without the rows its {@link RowFilter} excludes. The rows are filtered
 * again by {@link #filter()} and whenever the model changes.
 */
public class FilteredTableModel
    extends AbstractTableModel
    implements TableModelListener
{
    private static final long serialVersionUID = 1L;

    private final TableModel model;
    private RowFilter rowFilter;
    private int[] rows = new int[0];

    public FilteredTableModel(TableModel model)
    {
        this.model = model;
        model.addTableModelListener(this);
        reindex();
    }

    /** the model filtered */
    public TableModel getModel()
    {
        return model;
    }

    /** Use this filter (null shows all rows) and filter again. */
    public void setRowFilter(RowFilter rowFilter)
    {
        this.rowFilter = rowFilter;
        filter();
    }

    /** Filter the rows again (after the filter's criteria changed). */
    public void filter()
    {
        reindex();
        fireTableDataChanged();
    }

    /** The row of the model shown in the given row of this view. */
    public int getRealRowIndex(int row)
    {
        return rows[row];
    }

    private void reindex()
    {
        int count = model.getRowCount();
        List<Integer> kept = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++)
        {
            if (rowFilter == null || !rowFilter.exclude(i, model))
            {
                kept.add(Integer.valueOf(i));
            }
        }
        int[] r = new int[kept.size()];
        for (int i = 0; i < r.length; i++)
        {
            r[i] = kept.get(i).intValue();
        }
        rows = r;
    }

    public void tableChanged(TableModelEvent e)
    {
        reindex();
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
        {
            fireTableStructureChanged();
        }
        else
        {
            fireTableDataChanged();
        }
    }

    public int getRowCount()
    {
        return rows.length;
    }

    public int getColumnCount()
    {
        return model.getColumnCount();
    }

    public String getColumnName(int column)
    {
        return model.getColumnName(column);
    }

    public Class<?> getColumnClass(int column)
    {
        return model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column)
    {
        return model.isCellEditable(rows[row], column);
    }

    public Object getValueAt(int row, int column)
    {
        return model.getValueAt(rows[row], column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        model.setValueAt(value, rows[row], column);
    }
}
