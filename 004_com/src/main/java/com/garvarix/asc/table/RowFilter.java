package com.garvarix.asc.table;

import javax.swing.table.TableModel;

/**
 * Decides which rows of a model a {@link FilteredTableModel} hides.
 */
public interface RowFilter
{
    /**
     * @param row the row in the model
     * @param tableModel the model filtered
     * @return true to hide the row
     */
    boolean exclude(int row, TableModel tableModel);
}
