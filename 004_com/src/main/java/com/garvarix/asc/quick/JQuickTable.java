package com.garvarix.asc.quick;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table with a type-ahead search over its cells ({@link QuickSearch}): in the selected column,
 * or over the whole table when {@link #setSearchEntireTable(boolean)} is on.
 */
public class JQuickTable
    extends JTable
{
    private static final long serialVersionUID = 1L;

    private final QuickSearch quickSearch = new TableQuickSearch(this);
    private boolean searchEntireTable = false;

    public JQuickTable()
    {
        super();
    }

    public JQuickTable(TableModel model)
    {
        super(model);
    }

    public JQuickTable(int rows, int columns)
    {
        super(rows, columns);
    }

    public JQuickTable(Object[][] rowData, Object[] columnNames)
    {
        super(rowData, columnNames);
    }

    public JQuickTable(Vector rowData, Vector columnNames)
    {
        super(rowData, columnNames);
    }

    public QuickSearch getQuickSearch()
    {
        return quickSearch;
    }

    public boolean isSearchEntireTable()
    {
        return searchEntireTable;
    }

    public void setSearchEntireTable(boolean searchEntireTable)
    {
        this.searchEntireTable = searchEntireTable;
    }
}
