/*
 * Shows counts per entity as a three-level tree: a hidden root, one node per entity, and under
 * each entity one node per statistic name. createStatsModel builds that node structure from a map,
 * and updateStatisticsTree installs it, expands every row and restores the selection by label
 * text. The renderer is its own leaf icon, drawing each statistic's count in parentheses,
 * right-aligned to the widest count among its siblings.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.Entity;

import java.awt.FontMetrics;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree showing per-entity statistics with their counts.
 */
public final class StatisticsTree extends JTree {
	
	/**
	 * C'tor.
	 *
	 */
	public StatisticsTree() {
		super(new Node(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.StatisticsTree.str.0")));
		
		setRootVisible(false);
		setCellRenderer(new Renderer());
	}
	
	void clear() {
		// Swaps in a fresh model with a placeholder root; because the root is hidden, the tree
		// shows nothing.
		setModel(new DefaultTreeModel(new Node(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.StatisticsTree.str.0"))));
	}

	void updateStatisticsTree(Node root) {
		TreePath path = getSelectionPath();
		// The selection is remembered only by its label text, since the nodes are replaced with
		// the new model.
		java.lang.String selectNode = path == null ? null: path.getLastPathComponent().toString();
		
		setModel(new DefaultTreeModel(root));
		
		// getRowCount grows as rows expand, so the loop also reaches and expands nodes that were
		// just revealed.
		for (int loop=0; loop<getRowCount(); loop++)
			expandRow(loop);

		if (selectNode != null) {
			// Depth-first enumeration visits children before parents, so when several nodes share
			// the label, the first visited in that order is selected.
			Enumeration iter = root.depthFirstEnumeration();
			Node node;
			while (iter.hasMoreElements()) {
				node = (Node) iter.nextElement();
				if (selectNode.equals(node.toString())) {
					setSelectionPath(new TreePath(node.getPath()));
					break;
				}
			}
		}
		
		revalidate();
	}

	/**
	 * Entity nodes follow the map's key order and statistic nodes follow each inner map's entry
	 * order.
	 */
	static Node createStatsModel(Map<Entity, Map<java.lang.String, java.lang.Integer>> map) {
		Node node, root = new Node("<root>");
		for (Entity entity : map.keySet()) {
			node = new Node(entity);
			Map<java.lang.String, java.lang.Integer> stats = map.get(entity);
			for (Map.Entry<java.lang.String, java.lang.Integer> entry : stats.entrySet())
				node.add(new Node(entry.getKey(), entry.getValue()));
			root.add(node);
		}
		return root;
	}

	//
	// INNER CLASSES
	//
	
	static final class Node extends DefaultMutableTreeNode {
		// computational item
		private int count;
		
		// c'tors
		Node(Object userObj) {
			super(userObj);
		}

		Node(java.lang.String userObj, int count) {
			this(userObj);
			this.count = count;
		}
	}
	
	//
	// RENDERER
	//
	
	private static final class Renderer extends DefaultTreeCellRenderer implements Icon {
		// computational items
		private int count;
		private int iconWidth;
		private int iconHeight;
		
		// c'tor
		Renderer() {
			setLeafIcon(this);
		}
		
		public java.awt.Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFoc) {
			Node node = (Node) value;
			// Only level-2 nodes (statistics under an entity) carry counts, so only they update
			// the icon size and count before painting.
			if (node.getLevel() == 2) {
				determineIconSize(tree, node);
				count = node.count;
			}
			return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFoc);
		}
		
		/**
		 * Example: sibling counts 7 and 123 make iconWidth the width of "(123)", so both counts
		 * end at the same x position.
		 */
		private void determineIconSize(JTree tree, Node item) {
			FontMetrics metrics = tree.getFontMetrics(tree.getFont());
			Node root = (Node) item.getParent();
			iconWidth = 0;
			for (int loop=0; loop<root.getChildCount(); loop++) {
				Node node = (Node) root.getChildAt(loop);
				int width = metrics.stringWidth("(" + node.count + ")");
				iconWidth = StrictMath.max(iconWidth, width);
			}
			iconHeight = metrics.getHeight();
		}

		// Icon methods
		public int getIconWidth() {
			return iconWidth;
		}

		public int getIconHeight() {
			return iconHeight;
		}

		public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
			final FontMetrics metrics = c.getFontMetrics(c.getFont());
			// Only the count and the closing parenthesis are right-aligned; the opening
			// parenthesis is drawn on its own at the left edge.
			final java.lang.String text = String.valueOf(count) + ")";
			java.awt.Color oldColor = g.getColor();
			int baseLine = y + metrics.getMaxAscent();
			int textWidth = metrics.stringWidth(text);
			
			// opening parenthesis on the left, count right-aligned within the icon width
			g.setColor(UIManager.getColor("Tree.foreground"));
			g.drawString("(", x, baseLine);
			g.drawString(text, x + iconWidth - textWidth, baseLine);
			g.setColor(oldColor);
		}
	}
}
