/*
 * Adapts a TransactionFrame hierarchy to the three-column tree-table model, using each frame's
 * children list for tree structure. getPath rebuilds a root-first path from parent links, and the
 * fire helpers use it to report single-child inserts and removals. setRoot swaps the whole tree
 * and signals a structure change.
 */
package com.obvelor.lisa.remote.client.swing;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.ArrayList;
import java.util.List;

public class TransactionFrameModel extends AbstractTreeTableModel {

	private static final String [] s_columnNames = new String [] {"", "Component", "Timing"};
	/**
	 * The middle column is typed TreeTableModel, which marks it as the column that draws the tree.
	 */
	private static final Class [] s_columnTypes = new Class [] { String.class, TreeTableModel.class, String.class };
    
	public TransactionFrameModel(TransactionFrame frame) {
		super(frame);
    }

    public void setRoot(TransactionFrame frame) {
        root = frame;
        // The event path is a one-element placeholder rather than the new root.
        fireTreeStructureChanged(this, new Object [] { "" }, new int[0], new Object[0]);
    }
    
    public void fireTreeNodesInserted(TransactionFrame parent, TransactionFrame child) {
    	// indexOf finds the child's position, so the child must already be in the parent's list;
    	// otherwise the index sent is -1.
    	int[] childIndices = {parent.getChildren().indexOf(child)};
    	Object [] children = { child };
    	
    	super.fireTreeNodesInserted(this, getPath(parent), childIndices, children);
    }
    
    public void fireTreeNodesRemoved(TransactionFrame parent, TransactionFrame child, int childIndex) {
    	int[] childIndices = {childIndex};
    	Object [] children = { child };
    	
    	super.fireTreeNodesRemoved(this, getPath(parent), childIndices, children);
    }

    public Object[] getPath(TransactionFrame frame) {
    	List path = new ArrayList();
    	
    	TransactionFrame c = frame;
    	while (c != null) {
        	// Builds the path root-first by prepending each ancestor, then puts root at the front if the chain did not reach it.
        	path.add(0, c);
        	
        	c = c.getParent();
        }
        // The check compares identity. For example, frame C with parent B, where B has no parent
        // and is not the root R, gives the path [R, B, C].
        if (path.isEmpty() || path.get(0) != root) {
            path.add(0, root);
        }

        return path.toArray();
    }
    
    public int getChildCount(Object node) {
    	TransactionFrame frame = (TransactionFrame) node;
    	return frame.getChildren().size();
	}
	
	public Object getChild(Object node, int i) {
		TransactionFrame frame = (TransactionFrame) node;
    	return frame.getChildren().get(i);
	}

	public int getColumnCount() {
		return s_columnNames.length;
	}

	public String getColumnName(int column) {
		return s_columnNames[column];
	}

	public Class getColumnClass(int column) {
		return s_columnTypes[column];
	}

	public boolean isLeaf(Object node) {
		TransactionFrame frame = (TransactionFrame) node;
    	return frame.getChildren().size() == 0;
	}

	public Object getValueAt(Object node, int column) {
		TransactionFrame frame = (TransactionFrame) node;
		// Every column receives the whole frame, leaving formatting to the renderers; frames whose
		// agent GUID is 0 show empty cells.
		if (frame.getAgentGuid() == 0) {
			return null;
		}	else {
			return frame;
		}
	}

}
