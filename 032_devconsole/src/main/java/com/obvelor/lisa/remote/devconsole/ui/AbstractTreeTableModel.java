package com.obvelor.lisa.remote.devconsole.ui;

/**
 * Base of the console's tree table models; the tree column is the one of class
 * <code>TreeTableModel.class</code> of this package.
 */
public abstract class AbstractTreeTableModel extends com.obvelor.lisa.remote.client.swing.AbstractTreeTableModel implements TreeTableModel {

    public AbstractTreeTableModel(Object root) {
        super(root);
    }
}
