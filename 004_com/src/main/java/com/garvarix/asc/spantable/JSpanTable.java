/*
 * Extends JTable so that rectangular blocks of cells merge into one span, drawn, hit-tested and
 * selected as a single cell. Spans are stored in the DefaultSpanTableModel's cells: createSpan and
 * destroySpan set or clear one shared span info over the block. getCellRect, rowAtPoint and
 * columnAtPoint map any covered cell to the span's anchor or full area. The row and column
 * selection models are both SpanListSelectionModel, and each selection change ends in
 * syncSelection, which grows the selected rectangle through extendToSpans until no span is cut.
 * Renderers can also be chosen by the runtime class of a cell's value, searched up the superclass
 * chain.
 */
package com.garvarix.asc.spantable;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIDefaults;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.TableUI;
import javax.swing.table.TableCellRenderer;

import unnamed.StringLookup;

public class JSpanTable
    extends JTable
{

    /**
     * Validates both indices, changes only the column model, then widens both models over spans;
     * only column listeners fire, since the caller asked only for a column change.
     */
    public void setColumnSelectionInterval(int index0, int index1)
    {
        SpanListSelectionModel rowsSelectionModel = (SpanListSelectionModel)getSelectionModel();
        SpanListSelectionModel columnsSelectionModel = (SpanListSelectionModel)getColumnModel().getSelectionModel();
        columnsSelectionModel.setSelectionInterval(checkColumnIndex(index0), checkColumnIndex(index1));
        syncSelection(rowsSelectionModel, columnsSelectionModel, false, true);
    }

    /**
     * Adds to the column selection, then widens it through syncSelection; only column listeners
     * fire.
     */
    public void addColumnSelectionInterval(int index0, int index1)
    {
        SpanListSelectionModel rowsSelectionModel = (SpanListSelectionModel)getSelectionModel();
        SpanListSelectionModel columnsSelectionModel = (SpanListSelectionModel)getColumnModel().getSelectionModel();
        columnsSelectionModel.addSelectionInterval(checkColumnIndex(index0), checkColumnIndex(index1));
        syncSelection(rowsSelectionModel, columnsSelectionModel, false, true);
    }

    /**
     * A null renderer removes the mapping, so lookup for that class falls back to a superclass
     * entry or to JTable's choice.
     */
    public void setDefaultCellRenderer(Class columnClass, TableCellRenderer renderer)
    {
        if(renderer != null) {
            defaultCellRenderersByCellClass.put(columnClass, renderer);
        } else {
            defaultCellRenderersByCellClass.remove(columnClass);
        }
    }

    /**
     * The casts to SpanListSelectionModel in the selection methods depend on both models installed
     * here. The selection mode is set after they are installed so that it applies to the new
     * models.
     */
    public JSpanTable(DefaultSpanTableModel model)
    {
        super(model);
        setUI(new SpanTableUI());
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setCellSelectionEnabled(true);
        setSelectionModel(new SpanListSelectionModel());
        getColumnModel().setSelectionModel(new SpanListSelectionModel());
        setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    }

    /**
     * Repaints the whole table, not just the changed columns, so span areas crossing those columns
     * are redrawn too.
     */
    public void columnSelectionChanged(ListSelectionEvent e)
    {
        repaint();
    }

    public TableCell getTableCell(int rowIndex, int columnIndex)
    {
        return ((DefaultSpanTableModel)getModel()).getTableCell(rowIndex, columnIndex);
    }

    /**
     * Uses the unmapped super geometry for both row and column, because the overrides would
     * already have moved to an anchor. A point on any cell of a span returns the anchor's column;
     * a point outside the grid returns -1.
     */
    public int columnAtPoint(Point p)
    {
        int originatedColumn = -1;
        int row = super.rowAtPoint(p);
        int column = super.columnAtPoint(p);
        if(row == -1 || column == -1)
            return originatedColumn;
        TableCell tableCell = getTableCell(row, column);
        originatedColumn = !tableCell.isInSpan() ? column : tableCell.getAnchorCell().getColumnIndex();
        return originatedColumn;
    }

    /**
     * Any UI other than SpanTableUI is swapped for a new SpanTableUI, so a look-and-feel change
     * keeps span painting.
     */
    public void setUI(TableUI ui)
    {
        if(ui instanceof SpanTableUI)
            super.setUI(ui);
        else
            super.setUI(new SpanTableUI());
    }

    /**
     * Removes from the column selection, then re-widens over spans; if a span still touches the
     * remaining range, the removed columns may come back.
     */
    public void removeColumnSelectionInterval(int index0, int index1)
    {
        SpanListSelectionModel rowsSelectionModel = (SpanListSelectionModel)getSelectionModel();
        SpanListSelectionModel columnsSelectionModel = (SpanListSelectionModel)getColumnModel().getSelectionModel();
        columnsSelectionModel.removeSelectionInterval(checkColumnIndex(index0), checkColumnIndex(index1));
        syncSelection(rowsSelectionModel, columnsSelectionModel, false, true);
    }

    /**
     * Looks up a renderer by the runtime class of the cell's value before JTable's column-based
     * choice. For example, an Integer value with only Number registered uses the Number renderer;
     * a null value or no match falls through to super.
     */
    public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex)
    {
        TableCellRenderer tableCellRenderer = null;
        TableCell tableCell = getTableCell(rowIndex, columnIndex);
        if(tableCell != null && tableCell.getData() != null)
        {
            tableCellRenderer = getDefaultCellRenderer(tableCell.getData().getClass());
            if(tableCellRenderer != null)
                return tableCellRenderer;
        }
        return super.getCellRenderer(rowIndex, columnIndex);
    }

    /**
     * Returns the index so callers can validate inline while passing it on to the selection model.
     */
    private int checkRowIndex(int rowIndex)
        throws IllegalArgumentException
    {
        if(rowIndex < 0 || rowIndex >= getRowCount())
            throw new IllegalArgumentException(StringLookup.lookup("") + rowIndex + StringLookup.lookup("") + getRowCount());
        else
            return rowIndex;
    }

    private int checkColumnIndex(int columnIndex)
    {
        if(columnIndex < 0 || columnIndex >= getColumnCount())
            throw new IllegalArgumentException(StringLookup.lookup("") + columnIndex + StringLookup.lookup("") + getColumnCount());
        else
            return columnIndex;
    }

    public void valueChanged(ListSelectionEvent e)
    {
        int firstRow = e.getFirstIndex();
        int lastRow = e.getLastIndex();
        if(firstRow == -1 && lastRow == -1)
        {
            repaint();
            return;
        } else
        {
            // For a change over rows 2..5, bounds start at row 2, column 0 and grow by every cell
            // of rows 2 and 5. Rectangle.add keeps the bounding box, so rows 3 and 4 are covered
            // too, and the overridden getCellRect stretches span cells to their whole span. When
            // both indices are -1, the whole table is repainted.
            Rectangle bounds = getCellRect(firstRow, 0, false);
            int columns = getColumnCount();
            int row = firstRow;
            for(int column = 0; column < columns; column++)
                bounds.add(getCellRect(row, column, false));

            row = lastRow;
            for(int column = 0; column < columns; column++)
                bounds.add(getCellRect(row, column, false));

            repaint(bounds.x, bounds.y, bounds.width, bounds.height);
            return;
        }
    }

    /**
     * Refreshes the components of the renderers and editors stored in the class map first, then
     * JTable resets its own UI.
     */
    public void updateUI()
    {
        Enumeration registeredComponents = defaultCellRenderersByCellClass.elements();
        do
        {
            if(!registeredComponents.hasMoreElements())
                break;
            Object component = registeredComponents.nextElement();
            refreshComponentUI(component);
        } while(true);
        super.updateUI();
    }

    /**
     * Every cell is checked before any is changed, so a rejected span leaves the model as it was.
     * A cell may already be in a span only if that whole span lies inside the new block. A new 3x3
     * block at (0,0) may absorb a 2x2 span at (1,1), since 1+2 <= 0+3, but not a 2x2 span at
     * (2,2), since 2+2 > 3.
     */
    public void createSpan(int rowIndex, int columnIndex, int rowSpan, int columnSpan)
    {
        checkSpanBounds(rowIndex, columnIndex, rowSpan, columnSpan);
        DefaultSpanTableModel model = (DefaultSpanTableModel)getModel();
        int row;
        int column;
        for(row = rowIndex; row < rowIndex + rowSpan; row++)
        {
            for(column = columnIndex; column < columnIndex + columnSpan; column++)
            {
                TableCell tableCell = model.getTableCell0(row, column);
                if(tableCell.isInSpan())
                {
                    TableCell anchorCell = tableCell.getAnchorCell();
                    if(anchorCell.getRowIndex() < rowIndex || anchorCell.getColumnIndex() < columnIndex || anchorCell.getRowIndex() + anchorCell.getRowSpan() > rowIndex + rowSpan || anchorCell.getColumnIndex() + anchorCell.getColumnSpan() > columnIndex + columnSpan)
                        throw new IllegalArgumentException(StringLookup.lookup("") + row + StringLookup.lookup("") + column + StringLookup.lookup(""));
                }
            }

        }

        // The anchor creates one span info object, and every cell of the block, the anchor
        // included, gets that same object; this shared object is how the other methods reach the
        // anchor from any covered cell.
        TableCell anchorCell = model.getTableCell0(rowIndex, columnIndex);
        TableCell.SpanInfo spanInfo = anchorCell.createSpan(rowSpan, columnSpan);
        for(row = rowIndex; row < rowIndex + rowSpan; row++)
        {
            for(column = columnIndex; column < columnIndex + columnSpan; column++)
                model.getTableCell0(row, column).setSpanInfo(spanInfo);

        }

        // A whole-table event, so views lay out the merged area again.
        model.fireTableChanged(new TableModelEvent(model));
    }

    /**
     * For a span cell the result is the union of the anchor's rectangle and the bottom-right
     * cell's rectangle. An anchor at (2,3) with rowSpan 2 and columnSpan 3 unites cells (2,3) and
     * (3,5).
     */
    public Rectangle getCellRect(int rowIndex, int columnIndex, boolean includeSpacing)
    {
        TableCell tableCell = getTableCell(rowIndex, columnIndex);
        if(tableCell.isInSpan())
        {
            tableCell = tableCell.getAnchorCell();
            Rectangle cellRectStart = super.getCellRect(tableCell.getRowIndex(), tableCell.getColumnIndex(), includeSpacing);
            Rectangle cellRectEnd = super.getCellRect(tableCell.getRowIndex() + tableCell.getRowSpan() - 1, tableCell.getColumnIndex() + tableCell.getColumnSpan() - 1, includeSpacing);
            return cellRectStart.union(cellRectEnd);
        } else
        {
            return super.getCellRect(rowIndex, columnIndex, includeSpacing);
        }
    }

    /**
     * The cell's selected state is read before either model changes, so toggle adds or removes
     * based on what was clicked. Columns are applied, then rows, then syncSelection widens both to
     * spans and fires both. Autoscroll uses the span-wide rectangle, so the whole merged cell
     * scrolls into view.
     */
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend)
    {
        SpanListSelectionModel rowsSelectionModel = (SpanListSelectionModel)getSelectionModel();
        SpanListSelectionModel columnsSelectionModel = (SpanListSelectionModel)getColumnModel().getSelectionModel();
        boolean selected = isCellSelected(rowIndex, columnIndex);
        applySelection(columnsSelectionModel, columnIndex, toggle, extend, selected);
        applySelection(rowsSelectionModel, rowIndex, toggle, extend, selected);
        syncSelection(rowsSelectionModel, columnsSelectionModel, true, true);
        if(getAutoscrolls())
        {
            Rectangle cellRect = getCellRect(rowIndex, columnIndex, false);
            if(cellRect != null)
                scrollRectToVisible(cellRect);
        }
    }

    /**
     * Walks up getSuperclass until a mapping is found, ending with null after Object, whose
     * superclass is null.
     */
    public TableCellRenderer getDefaultCellRenderer(Class columnClass)
    {
        if(columnClass == null)
            return null;
        Object renderer = defaultCellRenderersByCellClass.get(columnClass);
        if(renderer != null)
            return (TableCellRenderer)renderer;
        else
            return getDefaultCellRenderer(columnClass.getSuperclass());
    }

    /**
     * JTable's constructor calls this, so the map exists during construction. The field has no
     * initializer, since one would run after the super constructor and replace this map.
     */
    protected void initializeLocalVars()
    {
        super.initializeLocalVars();
        defaultCellRenderersByCellClass = new UIDefaults();
    }

    /**
     * Row counterpart of the column setters: validates, changes only the row model, widens over
     * spans and fires only row listeners.
     */
    public void addRowSelectionInterval(int index0, int index1)
    {
        SpanListSelectionModel rowsSelectionModel = (SpanListSelectionModel)getSelectionModel();
        SpanListSelectionModel columnsSelectionModel = (SpanListSelectionModel)getColumnModel().getSelectionModel();
        rowsSelectionModel.addSelectionInterval(checkRowIndex(index0), checkRowIndex(index1));
        syncSelection(rowsSelectionModel, columnsSelectionModel, true, false);
    }

    public void setRowSelectionInterval(int index0, int index1)
    {
        SpanListSelectionModel rowsSelectionModel = (SpanListSelectionModel)getSelectionModel();
        SpanListSelectionModel columnsSelectionModel = (SpanListSelectionModel)getColumnModel().getSelectionModel();
        rowsSelectionModel.setSelectionInterval(checkRowIndex(index0), checkRowIndex(index1));
        syncSelection(rowsSelectionModel, columnsSelectionModel, true, false);
    }

    /**
     * With extend and toggle, the anchor moves; with extend alone, the lead moves; with toggle
     * alone, the single index is added or removed based on the earlier selected flag; with
     * neither, the selection becomes that one index.
     */
    private void applySelection(ListSelectionModel listSelectionModel, int index, boolean toggle, boolean extend, boolean selected)
    {
        if(listSelectionModel instanceof SpanListSelectionModel)
        {
            SpanListSelectionModel selectionModel = (SpanListSelectionModel)listSelectionModel;
            if(extend)
            {
                if(toggle)
                    selectionModel.setAnchorSelectionIndex(index);
                else
                    selectionModel.setLeadSelectionIndex(index);
            } else
            if(toggle)
            {
                if(selected)
                    selectionModel.removeSelectionInterval(index, index);
                else
                    selectionModel.addSelectionInterval(index, index);
            } else
            {
                selectionModel.setSelectionInterval(index, index);
            }
        } else
        if(extend)
        {
            if(toggle)
                listSelectionModel.setAnchorSelectionIndex(index);
            else
                listSelectionModel.setLeadSelectionIndex(index);
        } else
        if(toggle)
        {
            if(selected)
                listSelectionModel.removeSelectionInterval(index, index);
            else
                listSelectionModel.addSelectionInterval(index, index);
        } else
        {
            listSelectionModel.setSelectionInterval(index, index);
        }
    }

    public void removeRowSelectionInterval(int index0, int index1)
    {
        SpanListSelectionModel rowsSelectionModel = (SpanListSelectionModel)getSelectionModel();
        SpanListSelectionModel columnsSelectionModel = (SpanListSelectionModel)getColumnModel().getSelectionModel();
        rowsSelectionModel.removeSelectionInterval(checkRowIndex(index0), checkRowIndex(index1));
        syncSelection(rowsSelectionModel, columnsSelectionModel, true, false);
    }

    /**
     * Checks only that the block ends inside the grid. rowIndex 3 with rowSpan 2 passes on 5 rows,
     * because 3+2 equals the row count.
     */
    private void checkSpanBounds(int rowIndex, int columnIndex, int rowSpan, int columnSpan)
        throws IllegalArgumentException
    {
        if(rowIndex < 0 || rowIndex + rowSpan > getRowCount())
            throw new IllegalArgumentException(StringLookup.lookup("") + rowIndex + StringLookup.lookup("") + rowSpan + StringLookup.lookup("") + getRowCount());
        if(columnIndex < 0 || columnIndex + columnSpan > getColumnCount())
            throw new IllegalArgumentException(StringLookup.lookup("") + columnIndex + StringLookup.lookup("") + columnSpan + StringLookup.lookup("") + getColumnCount());
        else
            return;
    }

    /**
     * A cell outside any span is left alone. The anchor's extent is copied into locals first
     * because the loop clears the anchor's own span info. The loop runs from bottom-right back to
     * the anchor, which is cleared last, and one whole-table event follows.
     */
    public void destroySpan(int rowIndex, int columnIndex)
    {
        TableCell tableCell = getTableCell(rowIndex, columnIndex);
        if(tableCell.isInSpan())
        {
            DefaultSpanTableModel model = (DefaultSpanTableModel)getModel();
            tableCell = tableCell.getAnchorCell();
            int rowSpan = tableCell.getRowSpan();
            int columnSpan = tableCell.getColumnSpan();
            int spanRowIndex = tableCell.getRowIndex();
            int spanColumnIndex = tableCell.getColumnIndex();
            for(int row = (spanRowIndex + rowSpan) - 1; row >= spanRowIndex; row--)
            {
                for(int column = (spanColumnIndex + columnSpan) - 1; column >= spanColumnIndex; column--)
                    model.getTableCell0(row, column).setSpanInfo(null);

            }

            model.fireTableChanged(new TableModelEvent(model));
        }
    }

    /**
     * Same mapping as columnAtPoint, returning the anchor's row.
     */
    public int rowAtPoint(Point p)
    {
        int originatedRow = -1;
        int row = super.rowAtPoint(p);
        int column = super.columnAtPoint(p);
        if(row == -1 || column == -1)
            return originatedRow;
        TableCell tableCell = getTableCell(row, column);
        originatedRow = !tableCell.isInSpan() ? row : tableCell.getAnchorCell().getRowIndex();
        return originatedRow;
    }

    /**
     * Takes either a Component or a DefaultCellEditor, whose editing component is used; null and
     * anything not a JComponent are skipped.
     */
    private void refreshComponentUI(Object object)
    {
        if(object == null)
            return;
        Component component = null;
        if(object instanceof Component)
            component = (Component)object;
        if(object instanceof DefaultCellEditor)
            component = ((DefaultCellEditor)object).getComponent();
        if(component != null && (component instanceof JComponent))
            ((JComponent)component).updateUI();
    }

    // Grows the given bounds until every span they touch is fully covered.
    private ExtendedSelectionInfo extendToSpans(int minRow, int maxRow, int minColumn, int maxColumn)
    {
        ExtendedSelectionInfo selectionInfo = new ExtendedSelectionInfo(minRow, maxRow, minColumn, maxColumn);
        DefaultSpanTableModel model = (DefaultSpanTableModel)getModel();
        // Each covered cell in a span may push a bound out to that span's edge; bounds only grow,
        // never shrink.
        for(int row = minRow; row <= maxRow; row++)
        {
            for(int column = minColumn; column <= maxColumn; column++)
            {
                TableCell tableCell = model.getTableCell0(row, column);
                if(tableCell.isInSpan())
                {
                    TableCell anchorCell = tableCell.getAnchorCell();
                    if(anchorCell.getColumnIndex() < selectionInfo.getMinColumn())
                        selectionInfo.setMinColumn(anchorCell.getColumnIndex());
                    int spanColumnMax = anchorCell.getColumnIndex() + anchorCell.getColumnSpan() - 1;
                    if(spanColumnMax > selectionInfo.getMaxColumn())
                        selectionInfo.setMaxColumn(spanColumnMax);
                    if(anchorCell.getRowIndex() < selectionInfo.getMinRow())
                        selectionInfo.setMinRow(anchorCell.getRowIndex());
                    int spanRowMax = anchorCell.getRowIndex() + anchorCell.getRowSpan() - 1;
                    if(spanRowMax > selectionInfo.getMaxRow())
                        selectionInfo.setMaxRow(spanRowMax);
                }
            }

        }

        // Newly included rows or columns may touch further spans, so the method repeats on the
        // grown block until a pass changes nothing. Selecting cell (2,2) inside a 2x2 span
        // anchored at (1,1) grows to rows 1..2 and columns 1..2; the second pass finds no growth
        // and returns.
        if(selectionInfo.getMinRow() != minRow || selectionInfo.getMaxRow() != maxRow || selectionInfo.getMinColumn() != minColumn || selectionInfo.getMaxColumn() != maxColumn)
            selectionInfo = extendToSpans(selectionInfo.getMinRow(), selectionInfo.getMaxRow(), selectionInfo.getMinColumn(), selectionInfo.getMaxColumn());
        return selectionInfo;
    }

    // Widens both selections to whole spans while keeping the anchor and lead indices.
    private void syncSelection(SpanListSelectionModel rowsSelectionModel, SpanListSelectionModel columnsSelectionModel, boolean rowsFireListeners, boolean columnsFireListeners)
    {
        ExtendedSelectionInfo selectionInfo = extendToSpans(rowsSelectionModel.getMinSelectionIndex(), rowsSelectionModel.getMaxSelectionIndex(), columnsSelectionModel.getMinSelectionIndex(), columnsSelectionModel.getMaxSelectionIndex());
        // Anchor and lead are read before setSelectionInterval and written straight into the
        // fields after it, because the interval calls would otherwise set them to the widened
        // bounds.
        int rowsAnchor = rowsSelectionModel.getAnchorSelectionIndex();
        int rowsLead = rowsSelectionModel.getLeadSelectionIndex();
        int columnsAnchor = columnsSelectionModel.getAnchorSelectionIndex();
        int columnsLead = columnsSelectionModel.getLeadSelectionIndex();
        rowsSelectionModel.setSelectionInterval(selectionInfo.getMinRow(), selectionInfo.getMaxRow());
        columnsSelectionModel.setSelectionInterval(selectionInfo.getMinColumn(), selectionInfo.getMaxColumn());
        rowsSelectionModel.anchorIndex = rowsAnchor;
        rowsSelectionModel.leadIndex = rowsLead;
        columnsSelectionModel.anchorIndex = columnsAnchor;
        columnsSelectionModel.leadIndex = columnsLead;
        // Listeners fire only for the models the caller names, because the fields are written
        // directly and no setter reports the final state.
        if(rowsFireListeners)
            rowsSelectionModel.fireValueChanged();
        if(columnsFireListeners)
            columnsSelectionModel.fireValueChanged();
    }

    protected transient Hashtable defaultCellRenderersByCellClass;

    /**
     * Inclusive row and column bounds, passed from one extendToSpans pass to the next.
     */
    private class ExtendedSelectionInfo
    {

        public void setMaxRow(int maxRow)
        {
            this.maxRow = maxRow;
        }

        public int getMaxRow()
        {
            return maxRow;
        }

        public void setMinColumn(int minColumn)
        {
            this.minColumn = minColumn;
        }

        public ExtendedSelectionInfo(int minRow, int maxRow, int minColumn, int maxColumn)
        {
            this.minRow = -1;
            this.maxRow = -1;
            this.minColumn = -1;
            this.maxColumn = -1;
            this.minRow = minRow;
            this.maxRow = maxRow;
            this.minColumn = minColumn;
            this.maxColumn = maxColumn;
        }

        public int getMinRow()
        {
            return minRow;
        }

        /**
         * Leaves all four bounds at -1.
         */
        public ExtendedSelectionInfo()
        {
            minRow = -1;
            maxRow = -1;
            minColumn = -1;
            maxColumn = -1;
        }

        public int getMinColumn()
        {
            return minColumn;
        }

        public void setMaxColumn(int maxColumn)
        {
            this.maxColumn = maxColumn;
        }

        public String toString()
        {
            return StringLookup.lookup("") + minRow + StringLookup.lookup("") + maxRow + StringLookup.lookup("") + minColumn + StringLookup.lookup("") + maxColumn;
        }

        public void setMinRow(int minRow)
        {
            this.minRow = minRow;
        }

        public int getMaxColumn()
        {
            return maxColumn;
        }

        /**
         * Inclusive indices into the grid.
         */
        int minRow;
        int maxRow;
        int minColumn;
        int maxColumn;

    }

}
