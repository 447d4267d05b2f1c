/*
 * Shows the bindings of a JNDI naming context as a Swing tree and maps a selected leaf back to a
 * slash-joined name. The constructor builds the tree once, and the other methods rely on it.
 * refresh walks the bindings depth-first through recursiveListIIOP, installs a fresh tree model
 * and expands every row. getSelectedName and setSelectedName convert between tree paths and names,
 * leaving out the root node.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebsphereNameServiceBrowserPanel extends NameServiceBrowserPanel {

  private static final Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.corba.WebsphereNameServiceBrowserPanel");
  private JTree tree;

  /**
   * Creates a new instance of WebsphereNameServiceBrowserPanel
   */
  public WebsphereNameServiceBrowserPanel() {
    init();
  }

  @Override
  public Component getListComponent() {
    return tree;
  }

  @Override
  public boolean setSelectedName(String fullName) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
    DefaultMutableTreeNode node = findNodeForFullName(root, fullName);
    // When no node matches, the selection is left unchanged and false is returned.
    if (node == null) return false;
    tree.setSelectionPath(new TreePath(node.getPath()));
    sync();
    return true;
  }

  @Override
  public void refresh(Context ctx, String uri) throws NamingException {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(getRootTreeName(ctx));
    // Keyed by getNameInNamespace, so a context reachable under several bindings is listed only
    // once, which also stops cycles.
    Map visited = new HashMap();
    recursiveListIIOP(ctx, root, visited, "");
    
    TreeModel model = new DefaultTreeModel(root);
    tree.setModel(model);
    // Expansion must follow setModel, because rows exist only for the installed model.
    expandAll(tree);
  }

  @Override
  public String getSelectedName() {
    // this will return null unless its a terminiating node...
    TreePath sp = tree.getSelectionPath();
    if (sp == null) return null;
    Object lpc = sp.getLastPathComponent();
    
    if (lpc instanceof DefaultMutableTreeNode) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) lpc;
      // Only leaf nodes yield a name; a node with children gives null.
      if (node.getChildCount() != 0) return null;
      Object[] path = sp.getPath();
      // the root alone has no name below it
      if (path.length < 2) return null;
      
      // path[0] is the root and is skipped, so the path root, cell, server1 gives "cell/server1".
      StringBuilder name = new StringBuilder(path[1].toString());
      for (int i=2;i<path.length;i++)
        name.append("/").append(path[i].toString());
      
      return name.toString();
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
    JTree tree = new ITKOTree();
    commonTreeInit(tree);
    return tree;
  }

  private static void expandAll(JTree tree) {
    // getRowCount is read again on each pass and grows as rows open, so rows revealed by an
    // expansion are expanded too.
    for (int row = 0; row < tree.getRowCount(); ) tree.expandRow(row++);
  }

  private static void recursiveListIIOP(Context ctx, DefaultMutableTreeNode parent, Map visitedContexts, String contextString) throws NamingException {
    NamingEnumeration enumeration = ctx.listBindings(contextString);
    String fullName = null;
    while (enumeration.hasMore()) {
      try {

        Binding b = (Binding) enumeration.next();

        if (b == null) continue;

        String name = b.getName();
        // With contextString "" and name "ejb", fullName is "ejb". Recursion always passes "", so
        // here fullName is only the binding's own name.
        String sep = (contextString.length() == 0) ? "" : "/";
        fullName = contextString + sep + name;

        DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(name);
        parent.add(newChild);

        if (b.getObject() instanceof Context) {
          Context c = (Context) b.getObject();
          String nin = c.getNameInNamespace();
          if (visitedContexts.get(nin) == null) {
            visitedContexts.put(nin, c);
            // c is already the child context, so listing it with "" enumerates its own bindings.
            recursiveListIIOP(c, newChild, visitedContexts, "");
          } else {
            // log this dupe...
            log.debug("Skipping context " + fullName + " as a dupe");
          }
        }
      } catch (Throwable t) {
        // A failure on a single binding is logged and skipped, and the loop moves on to the
        // remaining bindings.
        if (log.isDebugEnabled()) {
          log.debug("Got an exception buiding JNDI bound objects.  Most likely this is simply an object we could not cast generically...", t);
        }
      }
    }
  }
}
