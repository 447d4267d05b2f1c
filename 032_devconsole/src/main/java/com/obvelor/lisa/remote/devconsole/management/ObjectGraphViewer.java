/*
 * Shows a remote object and its members as a Swing tree that loads one level at a time. Each node
 * whose stub is not a leaf gets an empty placeholder child. When such a node is about to expand,
 * the listener builds a member path from the stub names on the way down from the root and asks the
 * debugging client for that level's members. It then swaps the placeholder for one node per
 * member. Double-clicking a stub node opens a details dialog with its value, and the nested
 * renderer draws name, type and value with an icon for the stub's kind.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.DebuggingClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.DetailsDialog;
import com.obvelor.lisa.remote.devconsole.ui.TreeUtils;
import com.obvelor.lisa.remote.plumbing.JMSDisposedException;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSStub;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ObjectGraphViewer extends JPanel {
	private JTree m_outputTree = new JTree();

	public ObjectGraphViewer() {
		this.setLayout(new BorderLayout());
		// Toggling needs four clicks so that a double-click is left to the mouse listener, which
		// opens the details dialog instead of expanding or collapsing the node.
		this.m_outputTree.setToggleClickCount(4);
		this.m_outputTree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(final TreeExpansionEvent event) throws ExpandVetoException {
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
				// Only nodes still holding the empty placeholder child need their members loaded
				if (node.getChildCount() == 0 || ((DefaultMutableTreeNode) node.getChildAt(0)).getUserObject() != null) {
					return;
				}
				final DefaultTreeModel model = (DefaultTreeModel) ObjectGraphViewer.this.m_outputTree
						.getModel();
				final StringBuilder path = new StringBuilder();
				JMSStub rootStub = null;
				// Names are joined from the root down, with no dot before names starting with "["
				// or "this". For example "this", "map", "[0]" gives "this.map[0]", and a root
				// named "obj" with child "field" gives ".obj.field".
				for (final TreeNode n : model.getPathToRoot(node)) {
					final JMSStub stub = (JMSStub) ((DefaultMutableTreeNode) n).getUserObject();
					if (stub != null) {
						path.append(stub.getName().startsWith("[") || stub.getName().startsWith("this") ? "" : ".")
								.append(stub.getName());
						// Only the first stub found on the path, the topmost one, becomes
						// rootStub; the hidden root in list mode holds no stub and is skipped.
						if (rootStub != null) {
							continue;
						}
						rootStub = stub;
					}
				}
				// The placeholder is removed before the rootStub check, so a path holding no stub
				// leaves the node with no children.
				node.removeAllChildren();
				if (rootStub == null) {
					return;
				}
				try {
					final DebuggingClient dc = AgentClient.getInstance().getDebuggingClient();
					// The member lookup is keyed by the topmost stub plus the full path string, so
					// members of a nested node are still resolved from that top object.
					final List<JMSStub> members = dc.getMemberVariables(rootStub.getInfo(), rootStub, path.toString());
					for (final JMSStub m : members) {
						final DefaultMutableTreeNode mc = new DefaultMutableTreeNode(m);
						node.add(mc);
						if (!m.isLeaf()) {
							// Non-leaf members get their own placeholder so they can be expanded
							// and loaded the same way later.
							mc.add(new DefaultMutableTreeNode());
						}
						final TreeNode[] nodes = model.getPathToRoot(mc);
						TreeUtils.expandNode(ObjectGraphViewer.this.m_outputTree, new TreePath(nodes), false);
					}
				} catch (JMSInvocationException e) {
					// A cause whose message begins with the disposed-exception class name is shown
					// inline as a plain text child, which the renderer draws without a stub icon;
					// other failures go to the console's exception handler.
					if (e.getCause().getMessage().startsWith(JMSDisposedException.class.getName())) {
						node.add(new DefaultMutableTreeNode(e.getCause().getMessage()));
					} else {
						AgentConsole.getInstance().onConsoleException(e);
					}
				}
				// Children were changed directly on the node, not through the model, so the model
				// must be told the subtree changed before the tree shows it.
				model.reload(node);
			}

			public void treeWillCollapse(final TreeExpansionEvent event) throws ExpandVetoException {
			}
		});
		this.m_outputTree.addMouseListener(new MouseAdapter() {
			public void mousePressed(final MouseEvent e) {
				final int selRow = ObjectGraphViewer.this.m_outputTree.getRowForLocation(e.getX(), e.getY());
				final TreePath selPath = ObjectGraphViewer.this.m_outputTree.getPathForLocation(e.getX(), e.getY());
				// The click must land on a row and be exactly a double-click.
				if (selRow == -1 || selPath == null || e.getClickCount() != 2) {
					return;
				}
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) selPath.getLastPathComponent();
				// Placeholders hold null and the disposed-message nodes hold a String, so neither
				// can open a dialog.
				if (!(node.getUserObject() instanceof JMSStub)) {
					return;
				}
				final JMSStub stub = (JMSStub) node.getUserObject();
				final DetailsDialog dd = new DetailsDialog(stub.getValue());
				dd.setVisible(true);
			}
		});
		this.m_outputTree.setCellRenderer(new ScriptTreeCellRenderer());
		final JScrollPane outputTreeSp = new JScrollPane(this.m_outputTree);
		outputTreeSp.setBorder(null);
		this.add(outputTreeSp, "Center");
	}

	public void clear() {
		// A model with a null root empties the tree, and it stays a DefaultTreeModel so both
		// reload methods can still cast it.
		this.m_outputTree.setModel(new DefaultTreeModel(null));
	}

	public void reload(final JMSStub ret) {
		// With a single result the stub itself is the visible root, so the renderer gives it the
		// root icon because it has no parent.
		this.m_outputTree.setRootVisible(true);
		this.m_outputTree.setShowsRootHandles(true);
		final DefaultTreeModel model = (DefaultTreeModel) this.m_outputTree.getModel();
		final DefaultMutableTreeNode root = new DefaultMutableTreeNode(ret);
		if (!ret.isLeaf()) {
			root.add(new DefaultMutableTreeNode());
		}
		model.setRoot(root);
		TreeUtils.expandNode(this.m_outputTree, new TreePath(root), false);
	}

	public void reload(final List<JMSStub> rets) {
		// Several results hang under a hidden root that holds no stub. The top-level stubs have a
		// parent, so they get kind icons, not the root icon, and path building starts at them.
		this.m_outputTree.setRootVisible(false);
		this.m_outputTree.setShowsRootHandles(false);
		final DefaultTreeModel model = (DefaultTreeModel) this.m_outputTree.getModel();
		final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (final JMSStub ret : rets) {
			final DefaultMutableTreeNode child = new DefaultMutableTreeNode(ret);
			root.add(child);
			if (!ret.isLeaf()) {
				child.add(new DefaultMutableTreeNode());
			}
		}
		model.setRoot(root);
	}

	/**
	 * One panel is reused for every cell, so each call sets the labels again and nothing from the
	 * previously drawn row carries over.
	 */
	private static class ScriptTreeCellRenderer extends JPanel implements TreeCellRenderer {
		private static final Icon NO_ICON;
		private static final Icon THIS_ICON;
		private static final Icon STATIC_ICON;
		private static final Icon ARRAY_ICON;
		private static final Icon PRIMITIVE_ICON;
		private static final Icon VALUE_ICON;
		private JLabel m_name;
		private JLabel m_type;
		private JLabel m_val;

		public ScriptTreeCellRenderer() {
			this.m_name = new JLabel();
			this.m_type = new JLabel();
			this.m_val = new JLabel();
			this.setOpaque(false);
			this.m_name.setOpaque(false);
			this.m_type.setOpaque(false);
			this.m_val.setOpaque(false);
			this.m_type.setForeground(Color.LIGHT_GRAY);
			this.add(this.m_name);
			this.add(this.m_type);
			this.add(this.m_val);
		}

		public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel,
				final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
			this.m_name.setForeground(sel ? Color.white : Color.black);
			this.m_val.setForeground(sel ? Color.white : Color.black);
			if (value instanceof DefaultMutableTreeNode) {
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				final Object uo = node.getUserObject();
				if (uo instanceof JMSStub) {
					final JMSStub stub = (JMSStub) uo;
					this.m_name.setText(stub.getName());
					this.m_type.setText("{" + stub.getType() + "}");
					this.m_val.setText(stub.getValue());
					// The checks run in order: the parentless root first, then primitive, array
					// and static, so a static array gets the array icon.
					if (node.getParent() == null) {
						this.m_name.setIcon(ScriptTreeCellRenderer.THIS_ICON);
					} else if (stub.isPrimitive()) {
						this.m_name.setIcon(ScriptTreeCellRenderer.PRIMITIVE_ICON);
					} else if (stub.isArray()) {
						this.m_name.setIcon(ScriptTreeCellRenderer.ARRAY_ICON);
					} else if (stub.isStatic()) {
						this.m_name.setIcon(ScriptTreeCellRenderer.STATIC_ICON);
					} else {
						this.m_name.setIcon(ScriptTreeCellRenderer.VALUE_ICON);
					}
				} else {
					this.m_name.setText(String.valueOf(value));
					this.m_name.setIcon(ScriptTreeCellRenderer.NO_ICON);
					this.m_type.setText(null);
					this.m_type.setIcon(ScriptTreeCellRenderer.NO_ICON);
					this.m_val.setText(null);
					this.m_val.setIcon(ScriptTreeCellRenderer.NO_ICON);
				}
			}
			return this;
		}

		static {
			// Icons are looked up once, when the renderer class is first initialised.
			NO_ICON = AgentConsole.getIcon("noicon.png");
			THIS_ICON = AgentConsole.getIcon("ok.png");
			STATIC_ICON = AgentConsole.getIcon("static.png");
			ARRAY_ICON = AgentConsole.getIcon("db_array.png");
			PRIMITIVE_ICON = AgentConsole.getIcon("db_array.png");
			VALUE_ICON = AgentConsole.getIcon("value.png");
		}
	}
}
