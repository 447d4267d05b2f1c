package com.garvarix.asc.table;

import javax.swing.table.TableModel;

/**
 * Orders the rows of a model for a {@link SortedTableModel}.
 */
public interface RowComparator
{
    /**
     * @param row1 a row of the model
     * @param row2 another row of the model
     * @param column the column sorted on
     * @param tableModel the model sorted
     * @return negative, zero or positive as row1 comes before, with or after row2 (ascending)
     */
    int compare(int row1, int row2, int column, TableModel tableModel);
}
