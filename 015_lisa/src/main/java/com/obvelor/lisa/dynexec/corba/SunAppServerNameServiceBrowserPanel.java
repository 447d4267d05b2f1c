/*
 * Shows the bindings of a CORBA name service as a Swing tree and reports the full path of the
 * selected entry. On refresh the given URI is turned into a corbaloc address, CorbaOrbWrapper
 * parses the service into a list of entries, and that list is walked recursively into tree nodes
 * under a fresh root. The new model then replaces the old one and every row is expanded. Lookup
 * failures are only logged at debug level and leave the tree showing its root alone.
 */
package com.obvelor.lisa.dynexec.corba;

import com.obvelor.lisa.ejb.NameServiceBrowserPanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SunAppServerNameServiceBrowserPanel extends NameServiceBrowserPanel {
    private static final Log log = LogFactory.getLog(SunAppServerNameServiceBrowserPanel.class);
    
    private JTree tree;
    
    public SunAppServerNameServiceBrowserPanel() {
        init();
    }

    @Override
    public java.awt.Component getListComponent() {
        return this.tree;
    }

    @Override
    public boolean setSelectedName(String fullName) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
        DefaultMutableTreeNode node = findNodeForFullName(root, fullName);
        // No matching node leaves the current selection untouched and reports false; sync is only
        // reached after a selection was made.
        if (node == null) {
            return false;
        }
        tree.setSelectionPath(new TreePath(node.getPath()));
        sync();
        return true;
    }

    /**
     * @see com.obvelor.lisa.ejb.NameServiceBrowserPanel#refresh(Context, String)
     */
    @Override
    public void refresh(Context ctx, String uri) throws NamingException {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(getRootTreeName(ctx));
        // This list is empty whenever building the address or parsing the name service throws.
        List contextList = buildInitialContextList(ctx, uri);
        iterateContextList(root, contextList);
        TreeModel model = new DefaultTreeModel(root);
        tree.setModel(model);
        expandAll(tree);
    }

    /**
     * @see com.obvelor.lisa.ejb.NameServiceBrowserPanel#getSelectedName()
     */
    @Override
    public String getSelectedName() {
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath != null) {
            Object lastPathComponent = selectionPath.getLastPathComponent();
            if (lastPathComponent instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)lastPathComponent;
                // Only nodes carrying an NSBinding give a name, so the root node, or any node
                // holding another kind of object, yields null.
                if (node.getUserObject() instanceof NSBinding) {
                    NSBinding binding = (NSBinding)node.getUserObject();
                    return binding.getFullName();
                }
            }
        }
        return null;
    }
    
    private void init() {
        this.tree = buildTree();
        JScrollPane scroll = new JScrollPane(this.tree);
        scroll.setPreferredSize(new Dimension(250, 300));
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
    }
    
    private JTree buildTree() {
        JTree tree = new ITKOTree();
        commonTreeInit(tree);
        return tree;
    }
    
    /**
     * Expanding a row adds its children as new rows, so the loop rereads getRowCount on each pass
     * and so opens nested levels too.
     */
    private static void expandAll(JTree tree) {
        int row = 0;
        while (row < tree.getRowCount()) {
            tree.expandRow(row++);
        }
    }

    private List buildInitialContextList(Context ctx, String uri) throws NamingException {
        List all = new ArrayList();
        try {
            String cloc = buildCorbaLocURI(uri);
            List contextList = CorbaOrbWrapper.getInstance().parseNS(cloc);
            all.addAll(contextList);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Got an exception buiding JNDI bound objects -- this could be common", e);
            }
        }
        return all;
    }
    
    private void iterateContextList(DefaultMutableTreeNode parent, List contextList) {
        for (int i = 0; i < contextList.size(); i++) {
            Object o = contextList.get(i);
            String fname = makeFullName(parent) + "/" + o.toString();
            // An entry whose full path already exists anywhere under the root reuses that node
            // rather than being added twice; its children are still walked beneath the reused
            // node.
            DefaultMutableTreeNode newChild = findNodeForFullName((DefaultMutableTreeNode)parent.getRoot(), fname);
            if (newChild == null) {
                newChild = new DefaultMutableTreeNode(o);
                parent.add(newChild);
            }
            if (o instanceof NSContext) {
                NSContext context = (NSContext)o;
                iterateContextList(newChild, context.getChildren());
            }
        }
    }
    
    private String buildCorbaLocURI(String uri) {
        String out = "corbaloc:iiop:";
        if (StrUtil.isEmpty(uri)) {
            return uri;
        } else {
            int cutoff = uri.indexOf("://");
            if (cutoff > 0) {
                out += uri.substring(cutoff + 3);
                return out;
            }
        }
        return out + uri;
    }

}
