package com.obvelor.util.cpdlg;

import com.obvelor.util.cpdlg.scan.ClassReference;
import com.obvelor.util.swing.components.FullyShowTree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A panel holding a JTree of the classpath.
 *
 * @see com.obvelor.util.cpdlg.ClasspathDlg
 */
public class ClasspathTree extends JPanel {
	private ClasspathFilter filter;
	private FullyShowTree tr;
	private DefaultMutableTreeNode current;

	/**
	 * the ctor. @see com.obvelor.util.cpdlg.ClasspathFilter @see
	 * com.obvelor.util.cpdlg.PackageBrowser
	 *
	 * @param filter
	 *            - the filter settings used.
	 */
	public ClasspathTree(ClasspathFilter filter) {
		super(new BorderLayout());
		this.filter = filter;
	}

	/**
	 * render the tree.
	 */
	public void render() {
		// A new tree is added on each call; render is meant to be called once per panel, as
		// setup() does by making a new panel each time.
		tr = new FullyShowTree(new DefaultTreeModel(filter.getTreeRoot()));
		tr.setEditable(false);
		tr.putClientProperty("JTree.lineStyle", "Angled");
		tr.addTreeSelectionListener(new TreeSelectionHandler());

		// Only the root is expanded; deeper nodes stay collapsed until the user opens them.
		tr.expandPath(new TreePath(filter.getTreeRoot().getPath()));

		JScrollPane treeView = new JScrollPane(tr);
		treeView.setPreferredSize(new Dimension(450, 400));
		add(treeView, BorderLayout.CENTER);
	}


	/**
	 * select a specific entry by name
	 *
	 * @param entry
	 *            the string name
	 * @return true if set okay.
	 */
	public boolean setCurrentEntry(String entry) {
		if (tr == null) {
			return false;
		}

		DefaultTreeModel model = (DefaultTreeModel) tr.getModel();
		Enumeration enumeration = filter.getTreeRoot().breadthFirstEnumeration();
		while (enumeration.hasMoreElements()) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode) enumeration.nextElement();
			Object user = tn.getUserObject();
			if (!(user instanceof ClassReference)) {
				continue;
			}

			// Matches the qualified name exactly; returns false when not found or before render()
			// has run.
			String s = ((ClassReference) user).getQualifiedName();
			if (entry.equals(s)) {
				TreeNode[] nodes = model.getPathToRoot(tn);
				TreePath path = new TreePath(nodes);
				tr.getSelectionModel().setSelectionPath(path);
				tr.scrollPathToVisible(path);
				return true;
			}
		}
		return false;
	}

	/**
	 * Method to get the tree.
	 * @return the tree
	 */
	public JTree getTree() {
		return tr;
	}

	/**
	 * the class of the currently selected node.
	 *
	 * @return the result, or null if no class is selected
	 */
	public ClassReference getCurrentJavaClass() {
		if (current != null) {
			Object userObject = current.getUserObject();
			if (userObject != null && userObject instanceof ClassReference) {
				return (ClassReference) userObject;
			}
		}
		return null;
	}

	/**
	 * the listener.
	 */
	private class TreeSelectionHandler implements TreeSelectionListener {

		/**
		 * register what is current.
		 *
		 * @param e
		 *            the event
		 */
		public void valueChanged(TreeSelectionEvent e) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) tr.getLastSelectedPathComponent();
			// A cleared selection keeps the previous node as current, so getCurrentJavaClass can
			// still return the last class picked.
			if (node == null) {
				return;
			}
			ClasspathTree.this.current = node;
		}
	}
}
