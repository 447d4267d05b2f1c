package com.obvelor.lisa.remote.client.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose rows are the shown nodes of a tree. The column whose class is the tree column
 * class (<code>TreeTableModel.class</code>) draws the tree, a press on a node's handle there opens
 * or closes it; the other columns show the values of the {@link TreeTableModel}. The value of
 * every cell of a row is what the model gives for the row's node.
 */
public class JTreeTable extends JTable {

    private static final long serialVersionUID = 1L;

    protected TreeTableCellRenderer tree;

    private final Class m_treeColumnClass;

    private TreeTableModelAdapter m_adapter;

    public JTreeTable(TreeTableModel treeTableModel) {
        this(treeTableModel, TreeTableModel.class);
    }

    /**
     * @param treeColumnClass the column class that marks the tree column
     */
    protected JTreeTable(TreeTableModel treeTableModel, Class treeColumnClass) {
        super();
        m_treeColumnClass = treeColumnClass;
        tree = new TreeTableCellRenderer(treeTableModel);
        ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
        tree.setSelectionModel(selectionWrapper);
        setSelectionModel(selectionWrapper.getListSelectionModel());
        setTreeTableModel(treeTableModel);
        setDefaultRenderer(m_treeColumnClass, tree);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        if (tree.getRowHeight() < 1) {
            setRowHeight(18);
        } else {
            super.setRowHeight(tree.getRowHeight());
        }
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                forwardToTree(e);
            }
        });
    }

    /**
     * Shows another model in the tree and the table.
     */
    public void setTreeTableModel(TreeTableModel treeTableModel) {
        if (m_adapter != null) {
            m_adapter.dispose();
        }
        tree.setModel(treeTableModel);
        m_adapter = new TreeTableModelAdapter(treeTableModel, tree);
        super.setModel(m_adapter);
    }

    private boolean isTreeColumn(int column) {
        return column >= 0 && getColumnClass(column) == m_treeColumnClass;
    }

    private void forwardToTree(MouseEvent e) {
        int column = columnAtPoint(e.getPoint());
        int row = rowAtPoint(e.getPoint());
        if (row < 0 || !isTreeColumn(column)) {
            return;
        }
        TreePath path = tree.getPathForRow(row);
        if (path == null || tree.getModel().isLeaf(path.getLastPathComponent())) {
            return;
        }
        Rectangle cell = getCellRect(row, column, true);
        Rectangle bounds = tree.getRowBounds(row);
        // a press left of the node's label is on its handle
        if ((bounds != null && e.getX() - cell.x < bounds.x) || e.getClickCount() == 2) {
            if (tree.isExpanded(path)) {
                tree.collapsePath(path);
            } else {
                tree.expandPath(path);
            }
        }
    }

    /**
     * The tree drawn in the tree column.
     */
    public JTree getTree() {
        return tree;
    }

    /**
     * Sets the renderer of the tree's nodes.
     */
    public void setCellRenderer(TreeCellRenderer renderer) {
        tree.setCellRenderer(renderer);
    }

    /**
     * Sets the renderer of the cells of the other columns of the given class.
     */
    public void setCellRenderer(Class columnClass, TableCellRenderer renderer) {
        setDefaultRenderer(columnClass, renderer);
    }

    /**
     * Sets the renderer of the tree column cell. The tree is first placed on the cell's row, so the
     * renderer may return the tree itself.
     */
    public void setTableCellRenderer(final TableCellRenderer renderer) {
        setDefaultRenderer(m_treeColumnClass, new TableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                tree.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        });
    }

    public void updateUI() {
        super.updateUI();
        if (tree != null) {
            tree.updateUI();
        }
    }

    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        if (tree != null && tree.getRowHeight() != rowHeight) {
            tree.setRowHeight(getRowHeight());
        }
    }

    /**
     * Renderer for the cells beside the tree.
     */
    public static class TreeTableTableCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The tree that draws the tree column: it paints the row of the table cell asked for.
     */
    public class TreeTableCellRenderer extends JTree implements TableCellRenderer {
        private static final long serialVersionUID = 1L;

        private int visibleRow;

        TreeTableCellRenderer(TreeTableModel model) {
            super(model);
            setRootVisible(true);
            setShowsRootHandles(true);
        }

        public void updateUI() {
            super.updateUI();
            if (getCellRenderer() instanceof DefaultTreeCellRenderer) {
                ((DefaultTreeCellRenderer) getCellRenderer()).setBackgroundNonSelectionColor(null);
            }
        }

        public void setRowHeight(int rowHeight) {
            if (rowHeight > 0) {
                super.setRowHeight(rowHeight);
                if (JTreeTable.this.getRowHeight() != rowHeight) {
                    JTreeTable.this.setRowHeight(getRowHeight());
                }
            }
        }

        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        public void paint(Graphics g) {
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            visibleRow = row;
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            if (getCellRenderer() instanceof DefaultTreeCellRenderer) {
                DefaultTreeCellRenderer r = (DefaultTreeCellRenderer) getCellRenderer();
                r.setTextSelectionColor(table.getSelectionForeground());
                r.setBackgroundSelectionColor(table.getSelectionBackground());
                r.setTextNonSelectionColor(table.getForeground());
            }
            return this;
        }
    }

    /**
     * The table model over the shown rows of the tree.
     */
    private static class TreeTableModelAdapter extends AbstractTableModel implements TreeExpansionListener, TreeModelListener {
        private static final long serialVersionUID = 1L;

        private final JTree tree;
        private final TreeTableModel treeTableModel;

        TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree) {
            this.tree = tree;
            this.treeTableModel = treeTableModel;
            tree.addTreeExpansionListener(this);
            treeTableModel.addTreeModelListener(this);
        }

        void dispose() {
            tree.removeTreeExpansionListener(this);
            treeTableModel.removeTreeModelListener(this);
        }

        public void treeExpanded(TreeExpansionEvent event) {
            fireTableDataChanged();
        }

        public void treeCollapsed(TreeExpansionEvent event) {
            fireTableDataChanged();
        }

        public void treeNodesChanged(TreeModelEvent e) {
            delayedFireTableDataChanged();
        }

        public void treeNodesInserted(TreeModelEvent e) {
            delayedFireTableDataChanged();
        }

        public void treeNodesRemoved(TreeModelEvent e) {
            delayedFireTableDataChanged();
        }

        public void treeStructureChanged(TreeModelEvent e) {
            delayedFireTableDataChanged();
        }

        // the tree updates its rows on the same event; the table follows after it
        private void delayedFireTableDataChanged() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fireTableDataChanged();
                }
            });
        }

        public int getColumnCount() {
            return treeTableModel.getColumnCount();
        }

        public String getColumnName(int column) {
            return treeTableModel.getColumnName(column);
        }

        public Class getColumnClass(int column) {
            return treeTableModel.getColumnClass(column);
        }

        public int getRowCount() {
            return tree.getRowCount();
        }

        private Object nodeForRow(int row) {
            TreePath treePath = tree.getPathForRow(row);
            return treePath == null ? null : treePath.getLastPathComponent();
        }

        public Object getValueAt(int row, int column) {
            Object node = nodeForRow(row);
            return node == null ? null : treeTableModel.getValueAt(node, column);
        }

        public boolean isCellEditable(int row, int column) {
            Object node = nodeForRow(row);
            return node != null && treeTableModel.isCellEditable(node, column);
        }

        public void setValueAt(Object value, int row, int column) {
            Object node = nodeForRow(row);
            if (node != null) {
                treeTableModel.setValueAt(value, node, column);
            }
        }
    }

    /**
     * Keeps the selection of the tree and of the table the same.
     */
    private class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel {
        private static final long serialVersionUID = 1L;

        private boolean updatingListSelectionModel;

        ListToTreeSelectionModelWrapper() {
            getListSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateSelectedPathsFromSelectedRows();
                }
            });
        }

        ListSelectionModel getListSelectionModel() {
            return listSelectionModel;
        }

        public void resetRowSelection() {
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    super.resetRowSelection();
                } finally {
                    updatingListSelectionModel = false;
                }
            }
        }

        private void updateSelectedPathsFromSelectedRows() {
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    int min = listSelectionModel.getMinSelectionIndex();
                    int max = listSelectionModel.getMaxSelectionIndex();
                    clearSelection();
                    if (min != -1 && max != -1) {
                        for (int i = min; i <= max; i++) {
                            if (listSelectionModel.isSelectedIndex(i)) {
                                TreePath selPath = tree.getPathForRow(i);
                                if (selPath != null) {
                                    addSelectionPath(selPath);
                                }
                            }
                        }
                    }
                } finally {
                    updatingListSelectionModel = false;
                }
            }
        }
    }
}
