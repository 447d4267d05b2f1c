/*
 * Internal frame that shows the tracked instances of the selected agent and the object graph of
 * one chosen instance. update fetches a ClassNode tree from the discovery client, and objectToNode
 * turns it recursively into Swing tree nodes. Selecting a leaf asks for the object graph of that
 * leaf's parent path with the leaf's modifiers, shows it in the graph tree and puts its value in
 * the stack trace pane. clear empties both trees and the pane. The button returned by getButton
 * reopens the frame after it is hidden.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.DiscoveryClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.ClassNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * 
 * 
 * UI for tracked classes
 */

public class InstanceConsole extends JInternalFrame implements IConsole {

	/**
	 * Shared icons; the modifier icons are chosen by FieldTreeCellRenderer.
	 */
	private static final Icon INSTANCE_ICON = AgentConsole.getIcon("instance.png");

	private static final Icon SMALL_INSTANCE_ICON = AgentConsole.getIcon("green.png");

	private static final Icon PUBLIC_ICON = AgentConsole.getIcon("public.png");

	private static final Icon PROTECTED_ICON = AgentConsole.getIcon("protected.png");

	private static final Icon PRIVATE_ICON = AgentConsole.getIcon("private.png");

	private AgentConsole m_mainConsole;

	private AgentClient m_client;

	private DiscoveryClient m_dclient;

	private JButton m_viewInstances = new JButton("Instances");

	private JTree m_instancesTree = new JTree(new DefaultMutableTreeNode());

	private JTree m_graphTree = new JTree(new DefaultMutableTreeNode());

	private JTextPane m_stackPane = new JTextPane();

	/**
	 * Creates the UI with a tree of tracked instances for the selected agent
	 * 
	 * @param mainConsole
	 * @param dimension
	 * @param location
	 */
	public InstanceConsole(AgentConsole mainConsole, Dimension dimension, Point location) {
		// Resizable, closable and maximizable, but not iconifiable.
		super("Instances", true, true, true, false);
		m_mainConsole = mainConsole;
		m_client = AgentClient.getInstance();
		m_dclient = m_client.getDiscoveryClient();
		// The frame is hidden on close, not disposed, so the Instances button can show it again.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setup(dimension, location);
	}

	private void setup(Dimension dimension, Point location) {
		m_viewInstances.setToolTipText("Show instances Window");
		m_viewInstances.setIcon(INSTANCE_ICON);
		m_viewInstances.setVerticalTextPosition(SwingConstants.BOTTOM);
		m_viewInstances.setHorizontalTextPosition(SwingConstants.CENTER);
		m_viewInstances.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					setVisible(true);
					toFront();
					// Selection may be vetoed; the frame is still visible and in front.
					setSelected(true);
				} catch (PropertyVetoException e1) {
					// selection vetoed, ignore
				}
			}
		});

		// graph tree
		m_graphTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		// The root ClassNode is hidden, so its children appear as top-level rows.
		m_graphTree.setRootVisible(false);
		m_graphTree.setShowsRootHandles(true);
		m_graphTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_graphTree.setCellRenderer(new FieldTreeCellRenderer());

		// instances tree
		m_instancesTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		m_instancesTree.setRootVisible(false);
		m_instancesTree.setShowsRootHandles(true);
		m_instancesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_instancesTree.setCellRenderer(new ObjectTreeCellRenderer());
		m_instancesTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_instancesTree.getLastSelectedPathComponent();
				// Only leaves start a graph request; selecting an inner node changes nothing.
				if (node != null && node.isLeaf()) {
					Object userObject = node.getUserObject();
					if (userObject instanceof ClassNode) {
						ClassNode classNode = (ClassNode) node.getUserObject();
						// The parent's full path is sent as the class, together with the leaf's
						// modifiers, to identify the instance.
						String clazz = classNode.getParent().getFullPath();
						ClassNode graph = null;
						try {
							graph = m_dclient.getObjectGraph(m_mainConsole.getSelectedAgent(), clazz, classNode
									.getModifiers());
						} catch (JMSInvocationException e1) {
							e1.printStackTrace();
							// On failure the graph tree and stack pane are emptied, so details of
							// an earlier selection are not left on screen.
							DefaultTreeModel failedModel = (DefaultTreeModel) m_graphTree.getModel();
							((DefaultMutableTreeNode) failedModel.getRoot()).removeAllChildren();
							failedModel.reload();
							m_stackPane.setText(null);
							return;
						}

						DefaultTreeModel model = (DefaultTreeModel) m_graphTree.getModel();
						DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
						root.removeAllChildren();
						// The old root is emptied and then replaced by a node tree built from the
						// fetched graph.
						model.setRoot(objectToNode(graph));
						model.reload();

						// The graph root's value fills the allocation stack trace pane.
						m_stackPane.setText(graph.getValue());
					}
				}
			}
		});

		// panels
		JScrollPane instancesPane = new JScrollPane(m_instancesTree);

		JScrollPane stackPane = new JScrollPane(m_stackPane);
		stackPane.setBackground(Color.WHITE);
		stackPane.setBorder(BorderFactory.createTitledBorder("Allocation Stack Trace"));

		JScrollPane objectPane = new JScrollPane(m_graphTree);

		JSplitPane detailsPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, stackPane, objectPane);
		// Pixel positions: 100 for the stack pane height, 300 below for the instances tree width.
		detailsPanel.setDividerLocation(100);

		// main split
		JSplitPane instanceSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, instancesPane, detailsPanel);
		instanceSplitter.setDividerLocation(300);

		// menu
		JMenuBar instancesMenuBar = new JMenuBar();
		JMenu instanceMenu = new JMenu("Instance");
		JMenuItem refreshMenu = new JMenuItem("Refresh");
		refreshMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Refresh does nothing without a selected agent, so it never clears the tree.
				if (m_mainConsole.getSelectedAgent() != null) {
					update(m_mainConsole.getSelectedAgent());
				}
			}
		});
		instanceMenu.add(refreshMenu);
		instancesMenuBar.add(instanceMenu);
		setJMenuBar(instancesMenuBar);

		setContentPane(instanceSplitter);
		setFrameIcon(INSTANCE_ICON);
		setSize(dimension);
		setVisible(true);
		setLocation(location);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.remote.client.dev.IConsole#getButton()
	 */
	public JButton getButton() {
		return m_viewInstances;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.remote.client.dev.IConsole#clear()
	 */
	public void clear() {
		// Each model root is kept and only its children are removed; reload then repaints the
		// empty trees.
		DefaultTreeModel model = (DefaultTreeModel) m_instancesTree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		root.removeAllChildren();
		model.reload();

		m_stackPane.setText(null);

		DefaultTreeModel model2 = (DefaultTreeModel) m_graphTree.getModel();
		DefaultMutableTreeNode root2 = (DefaultMutableTreeNode) model2.getRoot();
		root2.removeAllChildren();
		model2.reload();
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.remote.client.dev.IConsole#update(com.obvelor.lisa.remote.IAgentInfo)
	 */
	public void update(IAgentInfo selectedAgent) {
		DefaultTreeModel model = (DefaultTreeModel) m_instancesTree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		// Children are removed before the fetch, so a null agent, a failed call or a null result
		// leaves an empty tree after reload.
		root.removeAllChildren();
		if (selectedAgent != null) {
			ClassNode rootNode = null;
			try {
				rootNode = m_dclient.getTrackedObjects(selectedAgent);
			} catch (JMSInvocationException e) {
				e.printStackTrace();
			}
			if (rootNode != null) {
				model.setRoot(objectToNode(rootNode));
			}
		}

		model.reload();
	}

	/**
	 * 
	 * converts a class node tree to tree
	 * 
	 * @param classNode
	 * @return
	 */
	private DefaultMutableTreeNode objectToNode(ClassNode classNode) {
		// Recursion depth equals the depth of the ClassNode tree, and children are added in the
		// iteration order of getChildren().
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(classNode, true);
		Set children = classNode.getChildren();
		for (Iterator i = children.iterator(); i.hasNext();) {
			ClassNode childClassNode = (ClassNode) i.next();
			DefaultMutableTreeNode childNode = objectToNode(childClassNode);
			node.add(childNode);
		}
		return node;
	}

	/**
	 * Class tree renderer
	 */
	private class ObjectTreeCellRenderer extends DefaultTreeCellRenderer {

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object classNode = node.getUserObject();
			// Only ClassNode leaves get the green icon; other rows keep the default renderer icon.
			if (leaf && classNode instanceof ClassNode) {
				setIcon(SMALL_INSTANCE_ICON);
			}
			return this;
		}

	}

	/**
	 * Field tree renderer
	 */
	private class FieldTreeCellRenderer extends DefaultTreeCellRenderer {

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object classNode = node.getUserObject();
			if (classNode instanceof ClassNode) {
				ClassNode cn = (ClassNode) classNode;
				// Leaves show "name: value" and inner nodes show "name: type".
				if (leaf) {
					setText(cn.getName() + ": " + cn.getValue());
					if (Modifier.isPublic(cn.getModifiers())) {
						setIcon(PUBLIC_ICON);
					} else if (Modifier.isPrivate(cn.getModifiers())) {
						setIcon(PRIVATE_ICON);
					} else if (Modifier.isProtected(cn.getModifiers())) {
						setIcon(PROTECTED_ICON);
					} 
					else {
						setIcon(PROTECTED_ICON);
					}
				} else {
					setText(cn.getName() + ": " + cn.getType());
				}

			}
			return this;
		}
	}
}
