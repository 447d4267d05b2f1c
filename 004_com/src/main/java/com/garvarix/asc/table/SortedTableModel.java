package com.garvarix.asc.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A view of a table model with its rows sorted on one column. A table showing this model sorts on
 * a click on a column header (a second click on the same column reverses the order). The rows are
 * compared by the {@link RowComparator} when one is set, else by their values (comparable values
 * by their order, others by their text; empty cells first).
 */
public class SortedTableModel
    extends AbstractTableModel
    implements TableModelListener
{
    private static final long serialVersionUID = 1L;

    private final TableModel model;
    private RowComparator rowComparator;
    private int sortColumn = -1;
    private boolean descending = false;
    private Integer[] rows = new Integer[0];
    private final transient Map<JTable, Boolean> tables = new WeakHashMap<JTable, Boolean>();

    public SortedTableModel(TableModel model)
    {
        this.model = model;
        model.addTableModelListener(this);
        reindex();
    }

    /** the model sorted */
    public TableModel getModel()
    {
        return model;
    }

    /** Compare the rows with this comparator (null compares their values) and sort again. */
    public void setRowComparator(RowComparator rowComparator)
    {
        this.rowComparator = rowComparator;
        reindex();
        fireTableDataChanged();
    }

    /** the column sorted on, -1 when unsorted */
    public int getSortColumn()
    {
        return sortColumn;
    }

    public boolean isDescending()
    {
        return descending;
    }

    /**
     * Sort the rows on a column of the model.
     *
     * @param column the column (of the model)
     * @param descending false for ascending order
     */
    public void sortColumn(int column, boolean descending)
    {
        this.sortColumn = column;
        this.descending = descending;
        reindex();
        fireTableDataChanged();
    }

    /** The row of the model shown in the given row of this view. */
    public int getRealRowIndex(int row)
    {
        return rows[row].intValue();
    }

    private void reindex()
    {
        int count = model.getRowCount();
        Integer[] r = new Integer[count];
        for (int i = 0; i < count; i++)
        {
            r[i] = Integer.valueOf(i);
        }
        if (sortColumn >= 0 && sortColumn < model.getColumnCount())
        {
            final int column = sortColumn;
            Comparator<Integer> c = new Comparator<Integer>()
            {
                public int compare(Integer a, Integer b)
                {
                    int res;
                    if (rowComparator != null)
                    {
                        res = rowComparator.compare(a.intValue(), b.intValue(), column, model);
                    }
                    else
                    {
                        res = compareValues(model.getValueAt(a.intValue(), column), model.getValueAt(b.intValue(), column));
                    }
                    return descending ? -res : res;
                }
            };
            // a stable sort, so equal rows keep the model's order
            List<Integer> list = new ArrayList<Integer>(Arrays.asList(r));
            Collections.sort(list, c);
            r = list.toArray(new Integer[list.size()]);
        }
        rows = r;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Object v1, Object v2)
    {
        if (v1 == null || "".equals(v1))
        {
            return (v2 == null || "".equals(v2)) ? 0 : -1;
        }
        if (v2 == null || "".equals(v2))
        {
            return 1;
        }
        if (v1 instanceof Comparable && v1.getClass().isInstance(v2))
        {
            try
            {
                return ((Comparable) v1).compareTo(v2);
            }
            catch (ClassCastException e)
            {
                // compared by text below
            }
        }
        return v1.toString().compareToIgnoreCase(v2.toString());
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

    /**
     * A table that shows this model registers itself as a listener; its header then sorts on a
     * click.
     */
    public void addTableModelListener(TableModelListener l)
    {
        super.addTableModelListener(l);
        if (l instanceof JTable)
        {
            final JTable table = (JTable) l;
            if (tables.containsKey(table))
            {
                return;
            }
            tables.put(table, Boolean.TRUE);
            table.addPropertyChangeListener("tableHeader", evt -> listenToHeader(table, (JTableHeader) evt.getNewValue()));
            // the table makes its header after it takes its model
            SwingUtilities.invokeLater(() -> listenToHeader(table, table.getTableHeader()));
        }
    }

    private void listenToHeader(final JTable table, JTableHeader header)
    {
        if (header == null || header.getClientProperty(SortedTableModel.class) != null)
        {
            return;
        }
        header.putClientProperty(SortedTableModel.class, Boolean.TRUE);
        header.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (table.getModel() != SortedTableModel.this || !SwingUtilities.isLeftMouseButton(e))
                {
                    return;
                }
                int viewColumn = table.columnAtPoint(e.getPoint());
                if (viewColumn < 0)
                {
                    return;
                }
                int column = table.convertColumnIndexToModel(viewColumn);
                sortColumn(column, column == sortColumn ? !descending : false);
            }
        });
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
        return model.isCellEditable(getRealRowIndex(row), column);
    }

    public Object getValueAt(int row, int column)
    {
        return model.getValueAt(getRealRowIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        model.setValueAt(value, getRealRowIndex(row), column);
    }
}
