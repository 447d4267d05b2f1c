/*
 * Renders a TreeModel of TransactionTreeNode as boxes joined by elbow connectors with arrowheads,
 * with optional highlight fills and thick paths painted underneath, and keeps a single selection
 * changed by arrow keys or a left click. Node bounds live in model space; component coordinates
 * are model coordinates times scale plus the insets, and toModelSpace, getDirtyRegion and
 * getViewRectInModelSpace convert between the two. The graph extent is cached in graphBounds,
 * cleared by invalidate and rebuilt in validate or getPreferredSize. Each paint rebuilds
 * visibleNodes, which hit testing for clicks and tooltips then reads.
 */
package com.obvelor.lisa.vse.stateful.graph;

import com.obvelor.lisa.vse.stateful.sieditor.TransactionTreeNode;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This is the actual graph object that paints all of the graph.
 * It is kind of like a JTree.
 */
public final class Graph extends ScrollableJPanel implements TreeModelListener {
	/**
	 * Set only while highlights are drawn, so highlighted connector lines come out as 5-pixel
	 * bands behind the normal thin connectors.
	 */
	private static final Stroke WIDE_STROKE = new BasicStroke(5);
	
	/**
	 * Arrowhead outline with its tip at (0,0) and a notched base 8 wide and 6 above the tip;
	 * renderNode translates it so the tip touches the child's top edge.
	 */
	private static final int[] ArrowXs = { 0, 4, 0, -4 };
	private static final int[] ArrowYs = { 0, -6, -5, -6 };

	private TreeModel treeModel;
	private DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
	
	/**
	 * Multiplier from model to component coordinates; every conversion in this class applies it
	 * after or before the insets offset.
	 */
	private double scale = 1;

	/**
	 * Union extent of all node bounds, shifted so x and y are 0; null means stale and forces a
	 * rebuild before use.
	 */
	private Rectangle graphBounds;

	/**
	 * Nodes drawn during the last paint, in pre-order; getNodeUnder searches only these, so a node
	 * outside the viewed area cannot be hit.
	 */
	private LinkedList<TransactionTreeNode> visibleNodes = new LinkedList<TransactionTreeNode>();

	/**
	 * When null, paintComponent skips the highlight pass entirely.
	 */
	private HighlightModel highlights = null;

	/**
	 * Creates a graph from the given model.
	 */
	public Graph(TreeModel model) {
		
		super(null);
		
		// Single selection is what lets getSelectedNode read one selection path as the whole
		// selection.
		selectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		
		setForceWidth(false);
		// Field initializers already created selectionModel, so the clearSelection inside setModel
		// finds nothing selected and returns quietly.
		setModel(model);
	
		setForeground(UIManager.getColor("Tree.foreground"));
		setBackground(UIManager.getColor("Tree.background"));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// A non-null tooltip text registers the component with Swing's tooltip manager, which then
		// asks getToolTipText(MouseEvent) for per-node text.
		setToolTipText("");
		
		// These bindings go in the focused-component input map, so arrows work only after the
		// graph has focus, which mouseClicked requests.
		getInputMap().put(KeyStroke.getKeyStroke("pressed UP"), "moveToParent");
		getInputMap().put(KeyStroke.getKeyStroke("pressed DOWN"), "moveToChild");
		getInputMap().put(KeyStroke.getKeyStroke("pressed LEFT"), "moveToOlder");
		getInputMap().put(KeyStroke.getKeyStroke("pressed RIGHT"), "moveToYounger");
		
		getActionMap().put("moveToParent", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				moveToParent();
			}
		});
		getActionMap().put("moveToChild", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				moveToChild();
			}
		});
		getActionMap().put("moveToOlder", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				moveToOlder();
			}
		});
		getActionMap().put("moveToYounger", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				moveToYounger();
			}
		});
		
		// The handler registers itself as a mouse listener in its constructor, so no reference
		// needs to be kept here.
		new MouseHandler(this);
	}
	
	/**
	 * Changes the model on the fly, after this is constructed.  The model
	 * must be a model that returns {@link TransactionTreeNode}s.  If the
	 * model is null, then the tree will be treated as if it has no nodes.
	 */
	public void setModel(TreeModel model) {
		// Cleared before the swap so a node from the old model is never left selected; selection
		// listeners see the change.
		clearSelection();
		
		// Detaching first stops the old model's events from triggering relayouts of the new one.
		if (treeModel != null) treeModel.removeTreeModelListener(this);
		
		treeModel = model;

		if (treeModel != null) treeModel.addTreeModelListener(this);		

		revalidate();
		repaint();
		centerRootNode();
	}

	/**
	 * Gets the current scale this graph is being rendered with.  {@code 1.0}
	 * is full size.
	 */
	public double getScale() { return scale; }
	
	/**
	 * Sets the current scale to render the graph.  {@code 1.0} is full size.
	 */
	public void setScale(double scale) {
		// Preferred size is graphBounds times scale, so revalidate is needed for scroll extents to
		// follow the new scale.
		this.scale = scale;
		revalidate();
		repaint();
	}

	/**
	 * Gets the highlight model used for drawing highlighted paths.
	 */
	public HighlightModel getHighlightModel() { return highlights; }
	
	/**
	 * Sets the highlight model used for drawing highlighted paths.
	 */
	public void setHighlightModel(HighlightModel model) {
		// No repaint here; a changed highlight model shows on the next paint.
		highlights = model;
	}

	/**
	 * Gets the currently selected node.
	 */
	public TransactionTreeNode getSelectedNode() {
		TreePath path = selectionModel == null ? null : selectionModel.getSelectionPath();
		return path == null ? null : (TransactionTreeNode)path.getLastPathComponent();
	}
	
	/**
	 * Sets the selected node.  {@code null} will deselect all nodes.
	 */
	public void setSelectedNode(TransactionTreeNode node) {
		TransactionTreeNode selected = getSelectedNode();
		
		if (node != null) {
			// Reselecting the current node returns early: no selection event, repaint or scroll.
			if (node.equals(selected)) return;
			
			selectionModel.setSelectionPath(node.getTreePath());
			// Repainting the old node's region removes its selected look.
			if (selected != null) repaint(getDirtyRegion(selected));
			
			Rectangle rect = getDirtyRegion(node);
			repaint(rect);
			// The dirty region is already in component coordinates, so it can be scrolled to
			// directly.
			scrollRectToVisible(rect);
		} else if (selected != null) {
			selectionModel.clearSelection();
			repaint(getDirtyRegion(selected));
		}
	}

	/**
	 * Clears the selection.
	 */
	public void clearSelection() { setSelectedNode(null); }
	
	private void moveToParent() {
		TransactionTreeNode node = getSelectedNode();
		
		if (node != null && node.getParent() != null) {
			setSelectedNode((TransactionTreeNode) node.getParent());
		}
	}

	/**
	 * Always moves to the first child.
	 */
	private void moveToChild() {
		TransactionTreeNode node = getSelectedNode();
		
		if (node != null && node.getChildCount() > 0) {
			setSelectedNode((TransactionTreeNode) node.getChildAt(0));
		}
	}
	
	/**
	 * Older means the previous sibling; at index 0, or on the root, nothing happens.
	 */
	private void moveToOlder() {
		TransactionTreeNode node = getSelectedNode();
		
		if (node != null && node.getParent() != null) {
			TransactionTreeNode parent = (TransactionTreeNode)node.getParent();
			int index = parent.getIndex(node);
			
			if (index > 0) {
				setSelectedNode((TransactionTreeNode) parent
						.getChildAt(index - 1));
			}
		}
	}
	
	private void moveToYounger() {
		TransactionTreeNode node = getSelectedNode();
		
		if (node != null && node.getParent() != null) {
			TransactionTreeNode parent = (TransactionTreeNode)node.getParent();
			int index = parent.getIndex(node);
			
			// At the last sibling there is no younger one, so the selection stays.
			if (index < parent.getChildCount() - 1) {
				setSelectedNode((TransactionTreeNode) parent
						.getChildAt(index + 1));
			}
		}
	}

	/**
	 * Lays out the graph again via {@link ModelBuilder#layoutGraph(TransactionTreeNode)}
	 * and repaints it.
	 */
	public void layoutNodes() {
		// With a null model or root only revalidate and repaint run.
		TransactionTreeNode root = treeModel == null ? null : (TransactionTreeNode)treeModel.getRoot();
		if (root != null) ModelBuilder.layoutGraph(root);
		
		revalidate();
		repaint();
	}

    /**
     * TreeModelListener interface method.
     */
	public void treeNodesChanged(TreeModelEvent event) {
		// Changes, inserts and removals all relayout the whole tree from the root; a structure
		// change only revalidates and recenters.
		layoutNodes();
	}

    /**
     * TreeModelListener interface method.
     */
	public void treeNodesInserted(TreeModelEvent event) {
		layoutNodes();
	}

    /**
     * TreeModelListener interface method.
     */
	public void treeNodesRemoved(TreeModelEvent event) {
		layoutNodes();
	}

    /**
     * TreeModelListener interface method.
     */
	public void treeStructureChanged(TreeModelEvent event) {
		revalidate();
		repaint();
		centerRootNode();
	}

	private void centerRootNode() {
		if (treeModel != null && treeModel.getRoot() != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The task reposts itself each event cycle until validate or getPreferredSize
					// has filled graphBounds.
					if (graphBounds == null) {
						
						// Bounds not calculated yet, try again later
						SwingUtilities.invokeLater(this);
						
					} else if (graphBounds != null) {
						
						Rectangle visible = getViewRectInModelSpace();
						// When the whole graph already fits in view, no scrolling happens.
						if (!visible.contains(graphBounds)) {
							Rectangle bounds = new Rectangle(((TransactionTreeNode) treeModel
									.getRoot()).getBounds());
							// Widens the root's box to the view width, centered on the root: root
							// x=400, width 100, view width 600 gives x=150, width 600, so the
							// root's center 450 sits mid-view.
							bounds.x -= (visible.width - bounds.width) / 2;
							bounds.width = visible.width;
							Insets insets = getInsets();
							// The model-space rectangle is scaled and offset by insets into
							// component coordinates for scrolling.
							scrollRectToVisible(new Rectangle((int) (bounds.x * scale) + insets.left,
									(int) (bounds.y * scale) + insets.top,
									(int) (bounds.width * scale), (int) (bounds.height * scale)));
						}
					}
				}
			});
		}
	}

	/**
	 * Adds a tree selection listener to be notified of changes to the selected
	 * node.
	 */
	public void addTreeSelectionListener(TreeSelectionListener listener) {
		selectionModel.addTreeSelectionListener(listener);
	}

	/**
	 * Removes a tree selection listener from this graph.
	 */
	public void removeTreeSelectionListener(TreeSelectionListener listener) {
		selectionModel.removeTreeSelectionListener(listener);
	}
	
	private void calculateGraphBounds() {
		Insets insets = getInsets();
		TransactionTreeNode node = treeModel == null ? null : (TransactionTreeNode)treeModel.getRoot();
		graphBounds = new Rectangle();
		// The union starts at the point (insets.left, insets.top), then the final translate keeps
		// only width and height: insets 10 and nodes spanning x 50..300 give width 290.
		graphBounds.translate(insets.left, insets.top);

		if (node != null) accumulate(node);
		graphBounds.translate(-graphBounds.x, -graphBounds.y);
	}

	/**
	 * Walks every node recursively, visible or not.
	 */
	private void accumulate(TransactionTreeNode node) {
		graphBounds.add(node.getBounds());
		for (int loop = 0; loop < node.getChildCount(); loop++) {
			accumulate((TransactionTreeNode) node.getChildAt(loop));
		}
	}

	/**
	 * Gets the node that is visible under the specified coordinates.
	 */
	public TransactionTreeNode getNodeUnder(Point point) {
		// Converts the caller's Point in place, so it ends in model space.
		toModelSpace(point);
		for (TransactionTreeNode node : visibleNodes) {
			// Pre-order means a parent is tested before its children and the first containing box
			// wins.
			if (node.getBounds().contains(point)) return node;
		}
		
		return null;
	}

	/**
	 * Handles a left click at the specified location.
	 */
	void handleLeftClick(Point point) {
		setSelectedNode(getNodeUnder(point));
	}

	private Rectangle getDirtyRegion(TransactionTreeNode node) {
		Insets insets = getInsets();
		Rectangle rect = NodeRenderer.getDirtyRegion(node);
		
		// Compound assignment truncates back to int: x=100 at scale 0.5 with left inset 10 yields
		// 60.
		if (scale != 1) {
			rect.x *= scale;
			rect.y *= scale;
			rect.width *= scale;
			rect.height *= scale;
		}
		
		rect.x += insets.left;
		rect.y += insets.top;
		
		return rect;
	}
	
	void toModelSpace(Point point) {
		Insets insets = getInsets();
		point.x -= insets.left;
		point.y -= insets.top;
		
		// Inverse of getDirtyRegion: x=70, left inset 10, scale 0.5 gives (70-10)/0.5 = 120,
		// truncated to int.
		if (scale != 1) {
			point.x /= scale;
			point.y /= scale;
		}
	}
	
	/**
	 * See super.
	 */
	public String getToolTipText(MouseEvent event) {
		TransactionTreeNode node = getNodeUnder(event.getPoint());
		// Returning null shows no tooltip over empty space.
		return node == null ? null : node.getDisplayText();
	}

	/**
	 * See super.
	 */
	public void invalidate() {
		// Nulling marks the cached extent stale for the next validate or getPreferredSize.
		graphBounds = null;
		super.invalidate();
	}

	/**
	 * See super.
	 */
	public void validate() {
		// Bounds are rebuilt before super.validate so the layout sees the current extent.
		calculateGraphBounds();
		super.validate();
	}
	
	/**
	 * See super.
	 */
	public Dimension getPreferredSize() {
		if (graphBounds == null) calculateGraphBounds();

		Insets insets = getInsets();
		
		// Example: a 300x200 graph at scale 0.5 with 10-pixel insets gives a preferred size of
		// 170x120.
		int gw = (int)(graphBounds.width * scale);
		int gh = (int)(graphBounds.height * scale);
		
		int width = insets.left + gw + insets.right;
		int height = insets.top + gh + insets.bottom;
		return new Dimension(width, height);
	}

    /**
     * See super.
     */
	protected void paintComponent(Graphics g) {
		TransactionTreeNode node = treeModel == null ? null
				: (TransactionTreeNode)treeModel.getRoot();
		Insets insets = getInsets();
		// Rebuilt by renderNode below, so hit testing always reflects the latest paint.
		visibleNodes.clear();
		
		// Erase
		g.setColor(getBackground());
		// Erased before the translate so the inset border area is cleared too.
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// Insets are applied before scaling, so they stay unscaled, matching toModelSpace.
		g.translate(insets.left, insets.top);
		
		if (node != null) {
			Graphics2D g2 = (Graphics2D) g;
			TransactionTreeNode selected = getSelectedNode();
			Rectangle visible = getViewRectInModelSpace();
			g2.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(
					RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			
			// From here on all drawing uses model coordinates.
			g2.scale(scale, scale);
			
			// Highlights are drawn first so nodes and connectors paint over them; the stroke and
			// paint are restored afterwards.
			if (highlights != null && highlights.highlightsExist()) {
				Paint paint = g2.getPaint();
				Stroke stroke = g2.getStroke();
				
				g2.setStroke(WIDE_STROKE);
				renderHighlights(g2, node, visible);
				g2.setStroke(stroke);
				g2.setPaint(paint);
			}
			
			renderNode(g2, node, selected, visible);
		}
	}
	
	private void renderHighlights(Graphics2D g2, TransactionTreeNode node,
			Rectangle visible) {
		
		int count = node.getChildCount();
		
		if (visible.intersects(NodeRenderer.getDirtyRegion(node))) {
			Paint paint = highlights.getHighlightPaint(node);
			if (paint != null) {
				Rectangle rect = new Rectangle(node.getBounds());
				// The highlight box extends 8 beyond the node on each side and is nudged 2 down.
				rect.grow(8, 8);
				rect.translate(0, 2);
				g2.setPaint(paint);
				g2.fillRoundRect(rect.x, rect.y, rect.width, rect.height, 5, 5);
			}
		}
		
		if (count > 0) {
			int x1 = node.getBounds().x + node.getBounds().width / 2;
			// Highlight connectors start 11 below the parent and end 7 above the child, reaching
			// past the normal connector's ends; they are not culled by the view.
			int y1 = node.getBounds().y + node.getBounds().height + 11;
			
			for (int loop = 0; loop < node.getChildCount(); loop++) {
				TransactionTreeNode child = (TransactionTreeNode)node.getChildAt(loop);
				Paint paint = highlights.getHighlightPaint(node, child);
				renderHighlights(g2, child, visible);
				
				if (paint != null) {
					int x2 = child.getBounds().x + child.getBounds().width / 2;
					int y3 = child.getBounds().y - 7;
					int y2 = (y3 + y1) / 2 - 2;
					
					g2.setPaint(paint);
					g2.drawLine(x1, y1, x1, y2);
					g2.drawLine(x1, y2, x2, y2);
					g2.drawLine(x2, y2, x2, y3);
				}
			}
		}
	}

	/**
	 * Draws in pre-order and, for each child, draws the child's subtree before the parent-to-child
	 * connector. Example: parent x=100 w=60 bottom 20 and child x=40 w=60 top 60 give a line from
	 * (130,21) down to y=40, across to x=70, down to (70,59), with the arrow tip at (70,59).
	 */
	private void renderNode(Graphics2D g2, TransactionTreeNode node,
			TransactionTreeNode selected, Rectangle visible) {
		int count = node.getChildCount();
		
		if (visible.intersects(NodeRenderer.getDirtyRegion(node))) {
			// The selected look depends on reference identity with the selected node.
			NodeRenderer.renderNode(g2, node, node == selected);
			visibleNodes.add(node);
		}
		
		if (count > 0) {
			int x1 = node.getBounds().x + node.getBounds().width / 2;
			int y1 = node.getBounds().y + node.getBounds().height + 1;
			
			for (int loop = 0; loop < node.getChildCount(); loop++) {
				TransactionTreeNode child = (TransactionTreeNode)node.getChildAt(loop);
				int x2 = child.getBounds().x + child.getBounds().width / 2;
				int y3 = child.getBounds().y - 1;
				int y2 = (y3 + y1) / 2;
				
				Polygon arrow = new Polygon(ArrowXs, ArrowYs,
						ArrowXs.length);
				renderNode(g2, child, selected, visible);
				
				arrow.translate(x2, y3);
				// Color is set again each iteration because the child's rendering has just run on
				// the same Graphics.
				g2.setColor(getForeground());
				g2.drawLine(x1, y1, x1, y2);
				g2.drawLine(x1, y2, x2, y2);
				g2.drawLine(x2, y2, x2, y3);
				g2.fill(arrow);
			}
		}
	}
	
	private Rectangle getViewRectInModelSpace() {
		Insets insets = getInsets();
		// Outside a JViewport the whole component counts as visible.
		Rectangle visible = new Rectangle(getParent() instanceof JViewport ? ((JViewport) getParent())
				.getViewRect()
				: new Rectangle(getSize()));
		
		visible.translate(-insets.left, -insets.top);
		
		if (scale != 1) {
			// Example: view rect (110,10,600,400) with 10-pixel insets at scale 2 becomes
			// (50,0,300,200) in model space.
			visible.x /= scale;
			visible.y /= scale;
			visible.width /= scale;
			visible.height /= scale;
		}
		
		return visible;
	}

	private static final class MouseHandler extends MouseAdapter {
		private Graph graph;
		
		MouseHandler(Graph graph) {
			this.graph = graph;
			graph.addMouseListener(this);
		}

        /**
         *  Mouse adapter interface method.
         */
		public void mouseClicked(MouseEvent event) {
			// Focus is requested on any click so the arrow-key bindings start working.
			graph.requestFocusInWindow();
			if (SwingUtilities.isLeftMouseButton(event)
					&& event.getClickCount() == 1) {
				// A single left click on empty space selects nothing, which clears the selection.
				graph.handleLeftClick(event.getPoint());
			}
		}
		
	}
}
