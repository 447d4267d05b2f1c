/*
 * Implements type-ahead search over a JQuickTable, addressing cells by one linear index, row *
 * columnCount + column. findMatch tries the selected cell first when preferred selection is on. It
 * then walks cells either row-major across the whole table or down the selected column alone,
 * depending on isSearchEntireTable, and returns a RowColInfo for the hit. handleKey turns the key
 * into a start index and direction, then selects and scrolls to a single hit, or on Ctrl+A adds
 * every hit to the row and column selections. The start index and the step between calls both
 * follow the search-mode flag, so the two methods must agree on it.
 */
package com.garvarix.asc.quick;

import java.awt.event.KeyEvent;

class TableQuickSearch extends QuickSearch {
    private JQuickTable getTable() {
        return (JQuickTable) component;
    }

    public TableQuickSearch(JQuickTable table) {
        super(table);
    }

    /**
     * Returns a RowColInfo for the first matching cell, or null.
     */
    Object findMatch(String prefix, int startIndex, boolean forward) {
        if (isPrefereSelection()) { // examine preffered selection first
            try {
                Object object =
                        getTable().getValueAt(getTable().getSelectedRow(), getTable().getSelectedColumn());

                int index;
                // Linearises the selection so it can be compared with startIndex; with 3 columns,
                // row 2 column 1 gives 7. The deliberate throws and any failure in reading the
                // selected cell drop through to the scan.
                if ((index
                        = getTable().getSelectedRow() * getTable().getColumnCount() + getTable().getSelectedColumn()) >= 0) {
                    if (index < startIndex && forward) {
                        throw new Exception();
                    }
                    if (index > startIndex && !forward) {
                        throw new Exception();
                    }
                }
                String string = object.toString();
                if (startsWithIgnoreCase(string, prefix)) {
                    return new RowColInfo(getTable().getSelectedRow(),
                                          getTable().getSelectedColumn());
                }
            }
            catch (Exception e) {
                //ignore -> proceed iteration
            }
        }

        int length = getTable().getRowCount();
        int cols = getTable().getColumnCount();
        // Decodes startIndex back into a cell. With 3 columns, 7 gives row 2; in whole-table mode
        // the column is 7 % 3 = 1, otherwise the scan stays in the selected column.
        int currentRow = startIndex / cols, currentCol;
        if (getTable().isSearchEntireTable()) {
            currentCol = startIndex % cols;
        }
        else {
            currentCol = getTable().getSelectedColumn();
        }

        // Column-only mode with no selected column has nothing to scan.
        if (currentCol == -1) {
            return null;
        }

        while (true) {
            Object object = getTable().getValueAt(currentRow, currentCol);
            // A null cell value is skipped and the scan moves on to the next cell.
            String str = object == null ? null : object.toString();
            if (startsWithIgnoreCase(str, prefix)) {
                return new RowColInfo(currentRow, currentCol);
            }

            // Column mode moves one row per step within the same column. Whole-table mode moves
            // along the row and wraps: with 3 columns, stepping backward from row 1 column 0 lands
            // on row 0 column 2.
            if (!getTable().isSearchEntireTable()) {
                currentRow += forward ? 1 : -1;
            }
            else {
                currentCol += forward ? 1 : -1;
                if (currentCol >= cols || currentCol < 0) {
                    currentRow += forward ? 1 : -1;
                    currentCol = forward ? 0 : cols - 1;
                }
            }

            // The scan ends as soon as the row or column leaves the table.
            if (currentRow < 0 || currentRow >= length) {
                break;
            }
            else if (currentCol < 0 || currentCol >= cols) {
                break;
            }
        }
        return null;
    }

    void handleKey(KeyEvent e) {
        if (getTable().getRowCount() <= 0) {
            return;
        }
        if (!getTable().hasFocus()) {
            return;
        }
        if (!isEnabled()) {
            return;
        }
        String searchString;
        if ((searchString = input.getText()) == null || searchString.length() == 0) {
            return;
        }

        int startIndex = 0;
        boolean goUp = e.getKeyCode() == KeyEvent.VK_UP;
        boolean goDown = e.getKeyCode() == KeyEvent.VK_DOWN;
        boolean selectAll = e.isControlDown() && e.getKeyCode() == KeyEvent.VK_A;

        if (selectAll) { // select all cells that start with given prefix
            boolean previousPrefereSelection = isPrefereSelection();
            setPrefereSelection(false); // we have to ignore preferred selection

            RowColInfo lastMatch;
            if ((lastMatch = (RowColInfo) findMatch(searchString, startIndex, true)) != null) {
                // The old selection is cleared only after a first hit, so Ctrl+A with no match
                // leaves the selection unchanged.
                getTable().clearSelection();

                while (true) {
                    getTable().addRowSelectionInterval(RowColInfo.getRow(lastMatch),
                            RowColInfo.getRow(lastMatch));
                    getTable().addColumnSelectionInterval(RowColInfo.getColumn(
                            lastMatch), RowColInfo.getColumn(lastMatch));

                    // The next scan starts one cell past the hit in whole-table mode, or one row
                    // below it in column mode. With 3 columns, a hit at row 1 column 2 (index 5)
                    // continues at 6, which is row 2 column 0, or at 8, which is row 2 column 2.
                    startIndex =
                            RowColInfo.getRow(lastMatch) * getTable().getColumnCount() + RowColInfo.getColumn(
                            lastMatch);
                    startIndex += getTable().isSearchEntireTable()?1:getTable().getColumnCount();
                    // Collection ends once the next index would fall past the last cell, rows *
                    // columns - 1.
                    if (startIndex < getTable().getRowCount() * getTable().getColumnCount()) {
                        lastMatch = (RowColInfo) findMatch(searchString, startIndex, true);
                    }
                    else {
                        lastMatch = null;
                    }
                    if (lastMatch == null) {
                        break;
                    }
                }
            }
            setPrefereSelection(previousPrefereSelection);
            return;
        }

        if (e.isControlDown()) {
            return; // nothing is done
        }

        if (goUp || goDown) { // obtain starting index in table
            // Up and Down move the start one cell or one row from the selected cell, following the
            // search mode, and the result is then clamped into 0..rows*columns-1.
            startIndex = getTable().getSelectedRow() * getTable().getColumnCount()
                    + getTable().getSelectedColumn();

            if (getTable().isSearchEntireTable()) {
                if (goUp) {
                    startIndex--;
                }
                if (goDown) {
                    startIndex++;
                }
            }
            else {
                if (goUp) {
                    startIndex -= getTable().getColumnCount();
                }
                if (goDown) {
                    startIndex += getTable().getColumnCount();
                }
            }

            if (startIndex >= getTable().getRowCount() * getTable().getColumnCount()) {
                startIndex = getTable().getRowCount() * getTable().getColumnCount() - 1;
            }
            if (startIndex < 0) {
                startIndex = 0;
            }
        }

        // find and select the match
        RowColInfo match;
        // The hit replaces the row and column selections with its own row and column, and its cell
        // rectangle, spacing included, is scrolled into view.
        if ((match = (RowColInfo) findMatch(searchString, startIndex, !goUp)) != null) {
            getTable().setRowSelectionInterval(RowColInfo.getRow(match),
                    RowColInfo.getRow(match));
            getTable().setColumnSelectionInterval(RowColInfo.getColumn(match),
                    RowColInfo.getColumn(match));
            getTable().scrollRectToVisible(getTable().getCellRect(RowColInfo.getRow(
                    match),
                    RowColInfo.getColumn(match),
                    true));
        }
    }

    /**
     * Holds the row and column returned by findMatch. It is read through static getters that take
     * the instance.
     */
    static class RowColInfo {
        private int row, column;

        public RowColInfo(int row, int column) {
            this.row = row;
            this.column = column;
        }

        static int getColumn(RowColInfo match) {
            return match.column;
        }

        static int getRow(RowColInfo match) {
            return match.row;
        }
    }
}
