package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.TreeUtils;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.ClassNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.lang.reflect.Modifier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * View used to display class information such as class/interface hierarchy and implementations.
 */
public class ClassInfoView extends JPanel {

	private static final Icon CLASS_ICON = AgentConsole.getIcon("class.png");
	private static final Icon IFC_ICON = AgentConsole.getIcon("interface.png");
	private static final Icon ABSTRACT_CLASS_ICON = AgentConsole.getIcon("abstractClass.png");

	/**
	 * Reference to parent console instance.
	 */
	private AgentConsole m_mainConsole;
	/**
	 * Shared agent client instance.
	 */
	private AgentClient m_client = AgentClient.getInstance();
	/**
	 * Reference to the information about the current agent.
	 */
	private IAgentInfo m_info;

	/**
	 * Contains and visualizes all superclass or all implemented interface nodes.
	 */
	private JTree m_ifcTree = new JTree();
	
	/**
	 * Contains and visualizes all subclass or all implementing interface nodes.
	 */
	private JTree m_implTree = new JTree();

	/**
	 * Main constructor.
	 * 
	 * @param mainConsole A reference to the main console instance.
	 * @param info the assigned agent info.
	 */
	public ClassInfoView(AgentConsole mainConsole, IAgentInfo info) {
		m_mainConsole = mainConsole;
		m_info = info;

		m_ifcTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		m_ifcTree.setRootVisible(true);
		m_ifcTree.setShowsRootHandles(true);
		m_ifcTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_ifcTree.setCellRenderer(new ClassTreeCellRenderer());
		
		m_implTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		m_implTree.setRootVisible(true);
		m_implTree.setShowsRootHandles(true);
		m_implTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_implTree.setCellRenderer(new ClassTreeCellRenderer());
		
		JScrollPane ifcPane = new JScrollPane(m_ifcTree);
		JScrollPane implPane = new JScrollPane(m_implTree);
		
		ifcPane.setBackground(Color.WHITE);
		implPane.setBackground(Color.WHITE);
		
		ifcPane.getViewport().setBackground(Color.WHITE);
		implPane.getViewport().setBackground(Color.WHITE);
		
		ifcPane.setBorder(BorderFactory.createTitledBorder("Super classes / Implemented interfaces"));
		implPane.setBorder(BorderFactory.createTitledBorder("Sub classes / Implementing classes"));
		
		setLayout(new GridLayout(1, 2));
		
		setBackground(Color.WHITE);
		add(ifcPane);
		add(implPane);
	}

	/**
	 * After a tree is selected by the user, this method will return the user object of the selection.
	 * @return the ClassNode instance of the last selected class tree node. Null otherwise.
	 */
	public ClassNode getLastSelectedClassNode() {
		// The interface tree takes priority: if both trees have a selection, the implementation
		// tree's selection is ignored.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_ifcTree.getLastSelectedPathComponent();
		if (node == null) {
			node = (DefaultMutableTreeNode) m_implTree.getLastSelectedPathComponent();
		}
		if (node == null) {
			return null;
		}
		
		Object o = node.getUserObject();
		// Nodes whose user object is not a ClassNode, such as the empty default root, yield null.
		if (o instanceof ClassNode) {
			return (ClassNode) o;
		}
		return null;
	}

	/**
	 * Adds a selection listener to the class hierarchy trees.
	 * @param listener the listener to add.
	 */
	public void addTreeSelectionListener(TreeSelectionListener listener) {
		// The same listener is registered on both trees, so it must check which tree fired the
		// event when that matters.
		m_ifcTree.addTreeSelectionListener(listener);
		m_implTree.addTreeSelectionListener(listener);
	}

	/**
	 * Reloads both trees with the remote hierarchy of the given class and shows the view.
	 * @param className the remote class name.
	 */
	public void reload(String className) {
		DefaultTreeModel model1 = (DefaultTreeModel) m_ifcTree.getModel();
		DefaultTreeModel model2 = (DefaultTreeModel) m_implTree.getModel();
		// Placeholder pair used when the remote call fails, so the two setRoot calls below still
		// get a node for each tree instead of failing on a null array.
		ClassNode[] hNode = {new ClassNode(), new ClassNode()};
		try {
			// Index 0 holds the super classes and implemented interfaces, index 1 the sub classes
			// and implementing classes; the result must have at least two entries.
			hNode = m_client.getDiscoveryClient().getClassHierarchy(m_info, className);
		} catch (JMSInvocationException e1) {
			m_mainConsole.onConsoleException(e1);
		}

		model1.setRoot(TreeUtils.classToNode(hNode[0]));
		model2.setRoot(TreeUtils.classToNode(hNode[1]));

		// The view is hidden by clear() and shown again only after both trees are repopulated.
		setVisible(true);
	}

	/**
	 * Clears the trees.
	 */
	public void clear() {
		DefaultTreeModel model1 = (DefaultTreeModel) m_ifcTree.getModel();
		DefaultTreeModel model2 = (DefaultTreeModel) m_implTree.getModel();
		
		// A null root leaves the tree empty; reload() sets a new root before the view is shown
		// again.
		model1.setRoot(null);
		model2.setRoot(null);
		
		setVisible(false);
	}
	
	/**
	 * The tree cell renderer is responsible of displaying all class nodes using specialized class icons.
	 * Renders also leaf and non-leaf nodes.
	 */
	private class ClassTreeCellRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// The superclass call sets the default text and icons first; the calls below override
			// them only for ClassNode cells.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object o = node.getUserObject();
			if (o instanceof ClassNode) {
				ClassNode cn = (ClassNode) o;
				setBackground(Color.WHITE);
				setForeground(sel ? Color.WHITE : Color.BLUE);
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				// The interface test comes first because an interface's modifiers also carry the
				// abstract flag, so reversing the order would show interfaces with the abstract
				// class icon.
				setIcon(Modifier.isInterface(cn.getModifiers()) ? IFC_ICON : 
					Modifier.isAbstract(cn.getModifiers()) ? ABSTRACT_CLASS_ICON : CLASS_ICON);
			}
			else {
				// Non-class leaves, such as the empty default root, are drawn with no icon;
				// non-class branch nodes keep the default folder icon.
				if (leaf) {
					setIcon(null);
				}
			}
			return this;
		}
	}
}
