/*
 * Shows a database's schemas and tables as a tree and loads each table's columns only when that
 * table is first expanded. Loading the tables asks the broker, or the agent over the stored
 * connection, for a table list. The rows are grouped into one node per schema, and each table gets
 * an empty placeholder child so it can be expanded. A will-expand listener spots that placeholder,
 * fetches the columns for that schema and table, and replaces the placeholder with one node per
 * column. The renderer picks each node's icon from its depth and whether it is a leaf.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class SchemaView extends JPanel {
    
    private static final Icon SCHEMA_ICON = AgentConsole.getIcon("dataSchema.png");
    private static final Icon TABLE_ICON = AgentConsole.getIcon("table.png");
    private static final Icon COLUMN_ICON = AgentConsole.getIcon("dataColumn.png");
    
    private AgentClient m_client;
    private IAgentInfo m_info;
    private ConnectionInfo m_ci;
    private JTree m_schemaTree;
    
    public SchemaView(SQLConsole sqlConsole, final IAgentInfo info, final ConnectionInfo ci) {
        
        super();
        
        m_client = AgentClient.getInstance();
        
        m_info = info;
        m_ci = ci;
        
        m_schemaTree = new JTree();
        m_schemaTree.setCellRenderer(new SchemaTreeCellRenderer());
        
        m_schemaTree.addTreeWillExpandListener(new TreeWillExpandListener() {

            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
                
                // only a table node still holding its empty placeholder child needs loading
                if (node.isRoot() || node.getChildCount() == 0 || ((DefaultMutableTreeNode) node.getChildAt(0)).getUserObject() != null)
                    return;
                
                // Removes the placeholder before the fetch. Both exit paths below call
                // model.reload on the node so the tree picks up its new children.
                node.removeAllChildren();
                DefaultTreeModel model = (DefaultTreeModel) m_schemaTree.getModel();
                
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
                String table = (String) node.getUserObject();
                String schema = (String) parent.getUserObject();
                
                try {
                    
                    DataSet columns = null;
                    
                    // Uses the same routing as the table list: the broker when there is no info or
                    // the info is a broker, and the agent only when a connection exists. Otherwise
                    // columns stays null and the table ends up with no children, so the check
                    // above skips it on every later expand.
                    if (m_info == null || m_info.isBroker()) columns = m_client.getSqlClient().getSQLColumns(schema, table);
                    else if (m_info.isAgent()) {
                        if (m_ci != null) columns = m_client.getSqlClient().getSQLColumns(info, ci, schema, table);
                    }
                    
                    if (columns != null) {
                        for (Object rowArray : columns.getRows()) {
                            Object[] row = (Object[]) rowArray;
                            // Column name comes from index 3 and type from index 5 of each row.
                            // For example, a row holding "ID" and "INTEGER" there becomes the node
                            // "ID (INTEGER)".
                            String column = (String) row[3];
                            String type = (String) row[5];
                            node.add(new DefaultMutableTreeNode(column + " (" + type + ")"));
                        }
                    }
                
                } catch (JMSInvocationException e) {
                    AgentConsole.getInstance().onConsoleException(e);
                    node.add(new DefaultMutableTreeNode());
                    model.reload(node);
                    throw new ExpandVetoException(event);
                }
                
                // Rebuilt with the loaded columns; a failed call restores the placeholder and
                // vetoes the expand, so a later expand retries.
                model.reload(node);
            }

            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {}
            
        });
        
        reloadTables();
        
        JScrollPane treePane = new JScrollPane(m_schemaTree);
        treePane.setBorder(null);
        treePane.getViewport().setBackground(Color.white);
        
        setMinimumSize(new Dimension(0, 0));
        setBorder(null);
        setLayout(new BorderLayout());
        setBackground(Color.white);
        add(sqlConsole.getToolbar(), BorderLayout.NORTH);
        add(treePane, BorderLayout.CENTER);
    }
    
    public void reloadTables() {
        // Takes the first registered will-expand listener, expected to be the column loader added
        // in the constructor. It is detached while the model is replaced and the schemas are
        // expanded, and the finally block reattaches it even if loading throws.
        TreeWillExpandListener l = m_schemaTree.getTreeWillExpandListeners()[0];
        m_schemaTree.removeTreeWillExpandListener(l);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        m_schemaTree.setShowsRootHandles(false);
        m_schemaTree.setModel(new DefaultTreeModel(root));
        try {
            loadTables(root);
        } finally {
            m_schemaTree.addTreeWillExpandListener(l);
        }
    }
    
    private void loadTables(DefaultMutableTreeNode root) {
        DataSet tables = null;
        
        try {
            if (m_info == null || m_info.isBroker()) {
                tables = m_client.getSqlClient().getSQLTables();
            } else if (m_info.isAgent()) {
                if (m_ci != null) tables = m_client.getSqlClient().getSQLTables(m_info, m_ci);
            }
        } catch (JMSInvocationException e) {
            AgentConsole.getInstance().onConsoleException(e);
            return;
        }
        
        if (tables == null) return;
        
        Map<String, DefaultMutableTreeNode> schemas = new HashMap<String, DefaultMutableTreeNode>();
        
        for (Object rowArray : tables.getRows()) {
            Object[] row = (Object[]) rowArray;
            
            // Schema comes from index 1 and table from index 2 of each row.
            String schema = (String) row[1];
            String table = (String) row[2];
            
            // Rows of one schema share a node whatever their order. Schema nodes appear in order
            // of first occurrence, and tables keep row order.
            DefaultMutableTreeNode schemaNode = schemas.get(schema);
            if (schemaNode == null) {
                schemas.put(schema, schemaNode = new DefaultMutableTreeNode(schema));
                root.add(schemaNode);
            }
            
            DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(table);
            schemaNode.add(tableNode);
            // empty placeholder, replaced by the columns on first expand
            tableNode.add(new DefaultMutableTreeNode());
        }
        
        // Opens every schema so its tables show at once. The tables stay collapsed, so no columns
        // are fetched here.
        for (int i = 0; i < root.getChildCount(); i++)
            m_schemaTree.expandPath(new TreePath(new Object[] { root, root.getChildAt(i) }));
        
    }
    
    private class SchemaTreeCellRenderer extends DefaultTreeCellRenderer {

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
            
            // The root has no parent and gets no icon, and children of the root are schemas. Below
            // that, leaves get the column icon, and all other nodes get the table icon, whether
            // they hold a placeholder or loaded columns.
            if (parent == null) setIcon(null);
            else if (parent.isRoot()) setIcon(SCHEMA_ICON);
            else if (node.isLeaf()) setIcon(COLUMN_ICON);
            else setIcon(TABLE_ICON);
            
            return this;
        }

    }
    
}
