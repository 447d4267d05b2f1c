/*
 * Shows the bindings of a JNDI context as an expanded Swing tree in a scroll pane and converts
 * between tree selections and slash-separated names. refresh lists the context recursively into
 * new nodes, swaps them in as the tree's model and expands every row. getSelectedName rebuilds a
 * name from the selected leaf's path without the root label. setSelectedName looks a name up under
 * the current root and selects that node.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JNDINameServiceBrowserPanel extends NameServiceBrowserPanel {
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.ejb.JNDINameServiceBrowserPanel");

    private JTree tree;

    /**
     * Creates a new instance of JNDINameServiceBrowserPanel
     */
    public JNDINameServiceBrowserPanel() {
        init();
    }

    public Component getListComponent() {
        return tree;
    }

    public void refresh(Context ctx, String uri) throws NamingException {
        // The whole node tree is built before the model is set, so the tree shows the new listing
        // in one step.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(getRootTreeName(ctx));
        iterateContext(ctx, root, "");
        TreeModel model = new DefaultTreeModel(root);
        tree.setModel(model);
        expandAll(tree);
    }

    public boolean setSelectedName(String fullName) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        DefaultMutableTreeNode node = findNodeForFullName(root, fullName);
        if (node == null)
            return false;
        // The selection path runs from the root to the found node.
        tree.setSelectionPath(new javax.swing.tree.TreePath(node.getPath()));
        sync();
        return true;
    }

    public String getSelectedName() {
        javax.swing.tree.TreePath sp = tree.getSelectionPath();
        if (sp != null) {
            Object lpc = sp.getLastPathComponent();
            if (lpc instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) lpc;
                // Only nodes without children yield a name, and this includes contexts that listed
                // no bindings; selecting any other node returns null.
                if (node.getChildCount() == 0) {
                    // it was a leaf
                    Object[] path = sp.getPath();
                    if (path.length <= 1)
                        return null;
                    // Example: a path root > "ejb" > "Foo" yields "ejb/Foo", because index 0 is
                    // the root and is left out.
                    StringBuilder name = new StringBuilder(path[1].toString());
                    for (int i = 2; i < path.length; i++) {
                        name.append("/").append(path[i].toString());
                    }
                    return name.toString();
                }
            }
        }
        return null;
    }

    private void init() {
        tree = buildTree();
        JScrollPane scroll = new JScrollPane(tree);
        scroll.setPreferredSize(new Dimension(250, 300));
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
    }

    private JTree buildTree() {
        JTree t = new ITKOTree();
        commonTreeInit(t);
        return t;
    }

    private static void expandAll(JTree e) {
        int row = 0;
        // getRowCount is re-read on each pass because expanding a row adds its children as rows,
        // so nested rows further down are expanded too.
        while (row < e.getRowCount()) {
            e.expandRow(row++);
        }
    }

    private void iterateContext(Context ctx, DefaultMutableTreeNode parent, String context) throws NamingException {
        String factory = null;
        boolean flat = false;
        try {
            // If the environment cannot be read, factory stays null and the listing recurses as
            // usual.
            factory = (String) ctx.getEnvironment().get(Context.INITIAL_CONTEXT_FACTORY);
        } catch (Exception e) {
        }
        // For factories whose name contains this substring, only the top-level names are listed,
        // with no recursion.
        if ((factory != null) && (factory.indexOf("fiorano.") > -1))
            flat = true;

        NamingEnumeration enumeration = ctx.list(context);
        while (enumeration.hasMore()) {
            try {
                NameClassPair b = (NameClassPair) enumeration.next();
                String name = b.getName();
                DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(name);
                parent.add(newChild);

                String sep;
                // At the top level context is empty, so names start without a slash: "ejb", then
                // "ejb/Foo".
                if (context.length() == 0)
                    sep = "";
                else
                    sep = "/";
                String fullName = context + sep + name;

                // The child is already added, so an entry that is not a context stays as a leaf
                // when listing it throws NotContextException. Any other failure is logged at debug
                // level, and listing moves on to the next entry.
                if (!flat)
                    iterateContext(ctx, newChild, fullName);
            } catch (NotContextException ignore) {
            } catch (Throwable e) {
                if (log.isDebugEnabled())
                    log.debug("Got an exception buiding JNDI bound objects -- usually ok...", e);
            }
        }
    }
}
