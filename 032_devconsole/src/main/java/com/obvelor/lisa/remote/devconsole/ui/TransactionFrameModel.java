/*
 * Adapts a tree of transaction frames to the tree-table interface: structure comes from each
 * frame's children list, and every column hands back the frame itself so renderers choose what to
 * show. The fire methods turn frame insertions and removals into tree-model events whose paths are
 * built by getPath.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.ArrayList;
import java.util.List;

public class TransactionFrameModel extends AbstractTreeTableModel {
    private static final String[] s_columnNames = new String[] {"", "Component", "Timing" };

    private static final Class[] s_columnTypes = {String.class, TreeTableModel.class,String.class };

    public TransactionFrameModel(TransactionFrame root) {
        super(root);
    }

    public void setRoot(TransactionFrame f) {
        this.root = f;
        // A structure-changed event with a placeholder path tells listeners to reload everything
        // from the new root.
        fireTreeStructureChanged(this, new Object[] { "" }, new int[] {}, new Object[] {});
    }

    public void fireTreeNodesInserted(TransactionFrame parent, TransactionFrame child) {
        // The index is looked up in the parent's children, so the child must already be added when
        // this is called.
        int indicies[] = new int[] { parent.getChildren().indexOf(child) };
        Object children[] = new Object[] { child };
        super.fireTreeNodesInserted(this, getPath(parent), indicies, children);
    }

    /**
     * The caller supplies the index, since after removal the child can no longer be found in the
     * list.
     */
    public void fireTreeNodesRemoved(TransactionFrame parent, TransactionFrame child, int index) {
        int indicies[] = new int[] { index };
        Object children[] = new Object[] { child };
        super.fireTreeNodesRemoved(this, getPath(parent), indicies, children);
    }

    /**
     * Walks parent links upward, inserting each ancestor at the front, then puts the model root
     * first.
     */
    public Object[] getPath(TransactionFrame endNode) {
        List<TransactionFrame> nodes = new ArrayList<TransactionFrame>();
        for (TransactionFrame c = endNode; c != null; c = c.getParent())
            nodes.add(0, c);
        nodes.add(0, (TransactionFrame) root);
        return nodes.toArray();
    }

    public int getChildCount(Object node) {
        TransactionFrame f = (TransactionFrame) node;
        return f.getChildren().size();
    }

    public Object getChild(Object node, int i) {
        TransactionFrame f = (TransactionFrame) node;
        return f.getChild(i);
    }

    public int getColumnCount() {
        return s_columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return s_columnNames[column];
    }

    public Class getColumnClass(int column) {
        return s_columnTypes[column];
    }

    public boolean isLeaf(Object o) {
        TransactionFrame f = (TransactionFrame) o;
        return !f.hasChildren();
    }

    public Object getValueAt(Object o, int column) {
        TransactionFrame f = (TransactionFrame) o;
        // Frames with agent guid 0 yield null for every column; any other frame is returned whole.
        boolean bad = f.getAgentGuid() == 0;
        if (bad)
            return null;
        return f;
    }
}
