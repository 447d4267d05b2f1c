package com.obvelor.lisa.esb.webmethods.idata;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;
import com.garvarix.asc.treetable.DefaultTreeTableModel;
import com.wm.data.IData;

import java.awt.Component;

import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  keeps all data in the idata pipeline
 */
public class IDataTreeTableModel extends DefaultTreeTableModel
{
    /**
     * for logging
     */
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.esb.webmethods.idata.IDataTableModel");

    /**
     * row position for key name
     */
    public static final int KEY_COL = 0;

    /**
     * row position for value
     */
    public static final int VALUE_COL = 1;

    /**
     * header title
     */
    static String[] COL_NAMES =
    {
        ModuleESB.resources.get(
            "autogen.esb.webmethods.broker.BrokerEventTableModel.str.1"),
        ModuleESB.resources.get(
            "autogen.esb.webmethods.broker.BrokerEventTableModel.str.2")
    };

    /**
     * The name of the top node for the IData
     */
    @NonNls public static final String TOP = "top";

    /**
     * a hook back to vies
     */
	private Component owner;

	/**
	 * are we editable ?
	 */
	private boolean editable = true;

	/**
	 * the data
	 */
    private IData pipeline;


    /**
     * cosntructor
	 *
     * @param _pipeline the data
     * @throws Exception when we cannot construct
     */
    public IDataTreeTableModel(IData _pipeline)
        throws Exception
    {
        // The tree is built before pipeline is set, because super must be called first; a null
        // pipeline gives a tree with just the top node.
        super(IDataUtils.IData2Tree(TOP, _pipeline));

        pipeline = _pipeline;
    }

    /**
     * mutator
     *
     * @param _pipeline
     */
    public void setIDataObject(IData _pipeline)
    {
        pipeline = _pipeline;
        // force union of nodes
        root = IDataUtils.IData2Tree(TOP, _pipeline);
        // Listeners are told the whole structure changed, so the view drops its expansion state;
        // call expandAll again to reopen the tree.
        nodeStructureChanged(root);
    }

    /**
     * accessor
     *
     * @return IData instance
     */
    public IData getIDataObject()
    {
        return pipeline;
    }

	/**
	 * sets the editable bool
	 *
	 * @param _editable
	 */
	public void setEditable(boolean _editable) {
	   editable = _editable;
	}

	/**
	 * returns if editable is possible
	 *
	 * @return boolean editable value
	 */
    public boolean getEditable() {
	   return editable;
	}

	/**
	 * manually refreshes the tree
	 *
	 */
	public void refresh() {
		if (root == null) {
            return;
        }
		nodeStructureChanged(root);
	}

	/**
	 * refreshes the tree down starting from node
	 *
	 */
	public void refresh(TreeNode node) {
		if (node == null) {
            return;
        }
		// Only this node's subtree is reported as changed, so siblings and ancestors keep their
		// expansion state.
		nodeStructureChanged(node);
	}

	/**
	 * @see TableModel
	 */
	public int getColumnCount() {
	   return COL_NAMES.length;
	}

	/**
	 * @see TableModel
	 */
    @Override
	public boolean isCellEditable(Object o, int col)
    {
		// The editable flag overrides everything: when it is false, no cell can be edited in any
		// column.
		if (!editable)
		{
			return false;
		}
		switch(col)
		{
			case KEY_COL: return true;
			case VALUE_COL: return true;

		}
		// Only the key and value columns can be edited, and only while editable is set; any other
		// index is read-only.
		return false;
    }

	/**
	 * @see TableModel
	 */
	public String getColumnName(int col)
    {
        // col must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
        return COL_NAMES[col];
    }
}
