package com.garvarix.asc.treetable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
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
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * A table whose rows are the shown nodes of a tree: the column of class
 * <code>TreeTableModel.class</code> draws the tree (a click there opens and closes a node), the
 * other columns show the node's values from the {@link TreeTableModel}. The tree's model is the
 * tree table model itself.
 */
public class JTreeTable
    extends JTable
{
    private static final long serialVersionUID = 1L;

    private final TreeTableCellRenderer tree;
    private boolean wideSelectionBackground = false;

    public JTreeTable(TreeTableModel treeTableModel)
    {
        super();
        tree = new TreeTableCellRenderer(treeTableModel);
        super.setModel(new TreeTableModelAdapter(treeTableModel, tree));

        // one selection for the tree and the table
        ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
        tree.setSelectionModel(selectionWrapper);
        setSelectionModel(selectionWrapper.getListSelectionModel());

        setDefaultRenderer(TreeTableModel.class, tree);
        setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(new JTextField()));
        setShowGrid(false);
        setIntercellSpacing(new java.awt.Dimension(0, 0));
        if (tree.getRowHeight() < 1)
        {
            setRowHeight(18);
        }
        else
        {
            super.setRowHeight(tree.getRowHeight());
        }

        // a press in the tree column opens or closes the node under it
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                forwardToTree(e);
            }
        });
    }

    private void forwardToTree(MouseEvent e)
    {
        int column = columnAtPoint(e.getPoint());
        int row = rowAtPoint(e.getPoint());
        if (column < 0 || row < 0 || getColumnClass(column) != TreeTableModel.class)
        {
            return;
        }
        Rectangle cell = getCellRect(row, column, true);
        int x = e.getX() - cell.x;
        TreePath path = tree.getPathForRow(row);
        if (path == null)
        {
            return;
        }
        Rectangle bounds = tree.getRowBounds(row);
        // a press left of the node's label is on its expand handle
        if (bounds != null && x < bounds.x && !tree.getModel().isLeaf(path.getLastPathComponent()))
        {
            if (tree.isExpanded(path))
            {
                tree.collapsePath(path);
            }
            else
            {
                tree.expandPath(path);
            }
        }
        else if (e.getClickCount() == 2 && !isCellEditable(row, column) && !tree.getModel().isLeaf(path.getLastPathComponent()))
        {
            if (tree.isExpanded(path))
            {
                tree.collapsePath(path);
            }
            else
            {
                tree.expandPath(path);
            }
        }
    }

    /** the tree drawn in the tree column */
    public JTree getTree()
    {
        return tree;
    }

    /**
     * Whether a selected row is marked over the whole tree cell (not only behind the node's label).
     */
    public void setWideSelectionBackground(boolean wide)
    {
        this.wideSelectionBackground = wide;
        repaint();
    }

    public void updateUI()
    {
        super.updateUI();
        if (tree != null)
        {
            tree.updateUI();
        }
    }

    public void setRowHeight(int rowHeight)
    {
        super.setRowHeight(rowHeight);
        if (tree != null && tree.getRowHeight() != rowHeight)
        {
            tree.setRowHeight(getRowHeight());
        }
    }

    /** the tree column never shows the table's editing focus around the whole tree */
    public int getEditingRow()
    {
        return (editingColumn >= 0 && getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
    }

    /**
     * The JTree that draws the tree column: it paints the row of the table cell asked for.
     */
    public class TreeTableCellRenderer
        extends JTree
        implements TableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private int visibleRow;
        private boolean rowSelected;
        private Color selectedBackground;

        TreeTableCellRenderer(TreeTableModel model)
        {
            super(model);
            setRootVisible(true);
            setShowsRootHandles(true);
        }

        public void updateUI()
        {
            super.updateUI();
            if (getCellRenderer() instanceof DefaultTreeCellRenderer)
            {
                DefaultTreeCellRenderer r = (DefaultTreeCellRenderer) getCellRenderer();
                r.setBackgroundNonSelectionColor(null);
            }
        }

        public void setRowHeight(int rowHeight)
        {
            if (rowHeight > 0)
            {
                super.setRowHeight(rowHeight);
                if (JTreeTable.this.getRowHeight() != rowHeight)
                {
                    JTreeTable.this.setRowHeight(getRowHeight());
                }
            }
        }

        public void setBounds(int x, int y, int w, int h)
        {
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        public void paint(Graphics g)
        {
            if (rowSelected && wideSelectionBackground && selectedBackground != null)
            {
                g.setColor(selectedBackground);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            visibleRow = row;
            rowSelected = isSelected;
            selectedBackground = table.getSelectionBackground();
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            if (getCellRenderer() instanceof DefaultTreeCellRenderer)
            {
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
    private static class TreeTableModelAdapter
        extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        private final JTree tree;
        private final TreeTableModel treeTableModel;

        TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree)
        {
            this.tree = tree;
            this.treeTableModel = treeTableModel;

            tree.addTreeExpansionListener(new TreeExpansionListener()
            {
                public void treeExpanded(TreeExpansionEvent event)
                {
                    fireTableDataChanged();
                }

                public void treeCollapsed(TreeExpansionEvent event)
                {
                    fireTableDataChanged();
                }
            });
            treeTableModel.addTreeModelListener(new TreeModelListener()
            {
                public void treeNodesChanged(TreeModelEvent e)
                {
                    delayedFireTableDataChanged();
                }

                public void treeNodesInserted(TreeModelEvent e)
                {
                    delayedFireTableDataChanged();
                }

                public void treeNodesRemoved(TreeModelEvent e)
                {
                    delayedFireTableDataChanged();
                }

                public void treeStructureChanged(TreeModelEvent e)
                {
                    delayedFireTableDataChanged();
                }
            });
        }

        // the tree updates its rows on the same event; the table follows after it
        private void delayedFireTableDataChanged()
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    fireTableDataChanged();
                }
            });
        }

        public int getColumnCount()
        {
            return treeTableModel.getColumnCount();
        }

        public String getColumnName(int column)
        {
            return treeTableModel.getColumnName(column);
        }

        public Class<?> getColumnClass(int column)
        {
            return treeTableModel.getColumnClass(column);
        }

        public int getRowCount()
        {
            return tree.getRowCount();
        }

        private Object nodeForRow(int row)
        {
            TreePath treePath = tree.getPathForRow(row);
            return treePath == null ? null : treePath.getLastPathComponent();
        }

        public Object getValueAt(int row, int column)
        {
            Object node = nodeForRow(row);
            return node == null ? null : treeTableModel.getValueAt(node, column);
        }

        public boolean isCellEditable(int row, int column)
        {
            Object node = nodeForRow(row);
            return node != null && treeTableModel.isCellEditable(node, column);
        }

        public void setValueAt(Object value, int row, int column)
        {
            Object node = nodeForRow(row);
            if (node != null)
            {
                treeTableModel.setValueAt(value, node, column);
            }
        }
    }

    /**
     * Keeps the selection of the tree and of the table the same.
     */
    private class ListToTreeSelectionModelWrapper
        extends DefaultTreeSelectionModel
    {
        private static final long serialVersionUID = 1L;

        private boolean updatingListSelectionModel;

        ListToTreeSelectionModelWrapper()
        {
            getListSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    updateSelectedPathsFromSelectedRows();
                }
            });
        }

        ListSelectionModel getListSelectionModel()
        {
            return listSelectionModel;
        }

        public void resetRowSelection()
        {
            if (!updatingListSelectionModel)
            {
                updatingListSelectionModel = true;
                try
                {
                    super.resetRowSelection();
                }
                finally
                {
                    updatingListSelectionModel = false;
                }
            }
        }

        private void updateSelectedPathsFromSelectedRows()
        {
            if (!updatingListSelectionModel)
            {
                updatingListSelectionModel = true;
                try
                {
                    int min = listSelectionModel.getMinSelectionIndex();
                    int max = listSelectionModel.getMaxSelectionIndex();
                    clearSelection();
                    if (min != -1 && max != -1)
                    {
                        for (int i = min; i <= max; i++)
                        {
                            if (listSelectionModel.isSelectedIndex(i))
                            {
                                TreePath selPath = tree.getPathForRow(i);
                                if (selPath != null)
                                {
                                    addSelectionPath(selPath);
                                }
                            }
                        }
                    }
                }
                finally
                {
                    updatingListSelectionModel = false;
                }
            }
        }
    }
}
