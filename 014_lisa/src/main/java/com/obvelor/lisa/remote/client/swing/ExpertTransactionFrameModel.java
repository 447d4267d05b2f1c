/*
 * Shows a TransactionFrame tree with six columns: method, time, clock, CPU, agent and thread. It
 * reads the tree directly from each frame's child list, so child counts, child lookup and leaf
 * tests always agree. setRoot swaps in a new frame and fires a structure-change event so attached
 * views rebuild. Cell values are not computed in this class.
 */
package com.obvelor.lisa.remote.client.swing;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Model for an expanded transaction tree that contains all possible data
 * 
 *
 */

public class ExpertTransactionFrameModel extends TransactionFrameModel {

    private static final String[] s_expertColumnNames = { "Method", "Time",
            "Clock", "CPU", "Agent", "Thread" };

    /**
     * The first column's type is TreeTableModel.class, which tree-table views of this kind use to
     * mark the column that draws the tree. The other five columns are plain strings.
     */
    private static final Class[] s_expertColumnTypes = { TreeTableModel.class,
            String.class, String.class, String.class, String.class, String.class };

    private static final DateFormat s_df = new SimpleDateFormat(
            "dd-MMM-yyyy HH:mm:ss SSS");

    public ExpertTransactionFrameModel(TransactionFrame frame) {
        super(frame);
    }

    /**
     * Sets the new root element and notifies the model
     * 
     * @param frame
     */
    public void setRoot(TransactionFrame frame) {
        // The root is replaced before the event fires, so listeners that re-read the model see the
        // new frame. The event path is a single placeholder "" with empty index and child arrays.
        root = frame;
        fireTreeStructureChanged(this, new Object[] { "" }, new int[] {},
                new Object[] {});
    }

    /**
     * {@inheritDoc}
     */
    public int getChildCount(Object node) {
        TransactionFrame frame = (TransactionFrame) node;
        return frame.getChildren().size();
    }

    /**
     * {@inheritDoc}
     */
    public Object getChild(Object node, int i) {
        TransactionFrame frame = (TransactionFrame) node;
        // Uses a positional get on the child list, so an index outside 0..size-1 fails in the list
        // rather than returning null.
        return frame.getChildren().get(i);
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return s_expertColumnNames.length;
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int column) {
        return s_expertColumnNames[column];
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    public Class getColumnClass(int column) {
        return s_expertColumnTypes[column];
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLeaf(Object node) {
        TransactionFrame frame = (TransactionFrame) node;
        // Matches getChildCount, since a frame counts as a leaf exactly when it has zero children.
        return frame.getChildren().size() == 0;
    }

}
