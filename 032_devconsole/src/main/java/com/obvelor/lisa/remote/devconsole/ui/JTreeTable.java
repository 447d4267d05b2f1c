package com.obvelor.lisa.remote.devconsole.ui;

/**
 * The console's tree table; its models are {@link AbstractTreeTableModel}s.
 */
public class JTreeTable extends com.obvelor.lisa.remote.client.swing.JTreeTable {

    private static final long serialVersionUID = 1L;

    public JTreeTable(TreeTableModel treeTableModel) {
        super((com.obvelor.lisa.remote.client.swing.TreeTableModel) treeTableModel, TreeTableModel.class);
    }
}
