/*
 * Draws a translucent image of a TransactionTreeNode under the mouse while it is dragged inside a
 * Graph or JTree, and reports a drop through DropTarget. startDrag renders the image, installs
 * this component as the root pane's glass pane and listens for mouse events on the source
 * component. Each mouseDragged moves the image, finds the node under the mouse, selects it if it
 * is a legal target, and repaints the union of the old and new image areas. mouseReleased restores
 * the original glass pane, tests once more, calls dropTransactionNode when a target exists, and
 * clears the drag state.
 */
package com.obvelor.lisa.vse.stateful.graph;

import com.obvelor.lisa.vse.stateful.sieditor.TransactionTreeNode;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * A class that represents the glass pane while a {@link com.obvelor.lisa.vse.stateful.sieditor.TransactionTreeNode} is being dragged.
 */
public final class TransactionNodeDragPane extends JComponent implements MouseListener, MouseMotionListener {
  private static final Color TRANSLUCENT      = new Color(0, 0, 0, 128);
  private final static Stroke WIDE_STROKE     = new BasicStroke(3);
  private DropTarget     dropTarget;
  private JComponent     component;
  private Component      originalGlassPane;
  private boolean        originalGlassPaneVisibility;
  private TransactionTreeNode node, dropNode;
  /**
   * anchor is the grab point relative to the image's top-left corner, mouse is in this pane's
   * coordinates, and componentMouse is in the source component's coordinates.
   */
  private Point          anchor, componentMouse, mouse;
  private Image          image;
  /**
   * Last area painted and the area about to be painted; their union is repainted so the old image
   * is erased.
   */
  private Rectangle      aboutToRenderRect, lastRenderedRect;

  public TransactionNodeDragPane(DropTarget dropTarget) {
    this.dropTarget = dropTarget;
  }

  /**
   * The anchor is copied because the image builders rewrite it into image-relative coordinates. If
   * comp is neither a Graph nor a JTree, no image is built and no drag starts.
   */
  public void startDrag(Component comp, TransactionTreeNode node, Point anchor) {
    component = (JComponent)comp;
    originalGlassPane = component.getRootPane().getGlassPane();
    originalGlassPaneVisibility = originalGlassPane.isVisible();

    this.node = node;
    this.anchor = new Point(anchor);
    dropNode = null;

    // create the image to drag
    if (comp instanceof Graph)
      buildImageFromGraph();
    else if (comp instanceof JTree)
      buildImageFromTree();

    if (image != null) {
      comp.addMouseListener(this);
      comp.addMouseMotionListener(this);

      component.getRootPane().setGlassPane(this);
      setVisible(false);
      // The mouse point is set while the pane is hidden, so that paint already has mouse and the
      // dirty area when the pane becomes visible.
      setMousePoint(anchor);
      setVisible(true);
    }
  }
  /**
   * The image is sized to the node's dirty region so the drop shadow is included. The node is
   * rendered translated so its bounds fall at the same offset inside the image, and boundary is
   * the node's rounded outline in image coordinates.
   */
  private void buildImageFromGraph() {
    Rectangle dirtyRect = NodeRenderer.getDirtyRegion(node),
              bounds    = node.getBounds();

    Shape boundary = new RoundRectangle2D.Double(bounds.x - dirtyRect.x, bounds.y - dirtyRect.y, bounds.width, bounds.height, 5, 5);

    image = new BufferedImage(dirtyRect.width, dirtyRect.height, BufferedImage.TYPE_INT_ARGB);

    // anchor is in component space; convert it to model space, then make it relative to the image
    ((Graph)component).toModelSpace(anchor);
    anchor.x -= dirtyRect.x;
    anchor.y -= dirtyRect.y;

    Graphics2D g = getImageGraphics();
    g.translate(-dirtyRect.x, -dirtyRect.y);
    NodeRenderer.renderNode(g, node, false);
    g.translate(dirtyRect.x, dirtyRect.y);
    finalizeDragImage(g, boundary);
  }
  private void buildImageFromTree() {
    JTree tree = (JTree)component;
    // The row is looked up before anchor is rewritten. The image has a 2-pixel margin, so anchor
    // (50, 30) over a row at (20, 16) becomes (32, 16).
    int row = tree.getRowForLocation(anchor.x, anchor.y);
    Component renderer =
          tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, node.isLeaf(), row, false);

    Dimension size = renderer.getPreferredSize();
    Rectangle bounds = tree.getRowBounds(row);
    size.width += 4;
    size.height += 4;

    image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
    anchor.x -= bounds.x - 2;
    anchor.y -= bounds.y - 2;

    Graphics2D g = getImageGraphics();

    g.setColor(component.getBackground());
    g.fillRect(0, 0, size.width, size.height);
    g.setColor(renderer.getForeground());
    g.drawRect(0, 0, size.width - 1, size.height - 1);
    g.setFont(component.getFont());
    g.drawString(node.toString(), 2, g.getFontMetrics().getMaxAscent() + 2);
    finalizeDragImage(g, new Rectangle(0, 0, size.width, size.height));
  }
  private Graphics2D getImageGraphics() {
    Graphics2D g = (Graphics2D)image.getGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    return g;
  }
  private void finalizeDragImage(Graphics2D g, Shape boundary) {
    // With DstAtop, pixels inside boundary keep their colour at about half alpha, while
    // transparent pixels inside it become translucent black. Pixels outside boundary become fully
    // transparent, which clips off the drop shadow or margin.
    g.setComposite(AlphaComposite.DstAtop);
    g.setColor(TRANSLUCENT);
    g.fill(boundary);
    g.dispose();
  }

  //======================================================================
  // JComponent implementation
  //======================================================================
  public void paint(Graphics g) {
    // component is non-null only between startDrag and mouseReleased, so the pane paints nothing
    // at other times.
    if (component != null) {
      Graphics2D g2 = (Graphics2D)g;
      int x, y;

      x = mouse.x - anchor.x;
      y = mouse.y - anchor.y;

      lastRenderedRect = calculateDirtyRegion();
      g2.drawImage(image, x, y, null);

      // With no legal drop target, an 18-pixel red circle with a slash is drawn centred on the
      // mouse. calculateDirtyRegion covers this same square.
      if (dropNode == null) {
        x = mouse.x - 9;
        y = mouse.y - 9;
        g2.setColor(Color.red.darker());
        g2.setStroke(WIDE_STROKE);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawOval(x, y, 18, 18);
        g2.drawLine(x + 3, y + 16, x + 16, y + 3);
      }
    }
  }

  //======================================================================
  // MouseListener implementation
  //======================================================================
  public void mousePressed(MouseEvent e)  { }
  /**
   * The final drag test runs at the release point, so the node under the mouse there decides
   * whether dropTransactionNode is called. Nulling component afterwards turns paint into a no-op.
   */
  public void mouseReleased(MouseEvent e) {
    component.removeMouseListener(this);
    component.removeMouseMotionListener(this);

    component.getRootPane().getGlassPane().setVisible(originalGlassPaneVisibility);
    component.getRootPane().setGlassPane(originalGlassPane);

    doDragTest();
    if (dropNode != null) {
      dropTarget.dropTransactionNode(node, dropNode);
    }
    dropNode = null;
    component = null;
    anchor = null;
    mouse = null;
    image = null;
  }
  public void mouseClicked(MouseEvent e)  { }
  public void mouseEntered(MouseEvent e)  { }
  public void mouseExited(MouseEvent e)   { }

  //======================================================================
  // MouseMotionListener implementation
  //======================================================================
  public void mouseMoved(MouseEvent e)    { }
  /**
   * Called only during a drag.  The top left corner of the image is to keep the
   * original point clicked on the image consistent with the mouse as it is
   * dragged.
   */
  public void mouseDragged(MouseEvent e) {
    // Order matters: setMousePoint computes the new area, and doDragTest updates dropNode before
    // the repaint. lastRenderedRect is null until the first paint.
    setMousePoint(e.getPoint());
    doDragTest();
    if (lastRenderedRect != null)
      repaint(lastRenderedRect.union(aboutToRenderRect));
  }
  private void setMousePoint(Point pt) {
    componentMouse = pt;
    mouse = SwingUtilities.convertPoint(component, pt, this);
    if (image != null)
      aboutToRenderRect = calculateDirtyRegion();
  }
  /**
   * Covers the image at its drawn position plus the no-drop mark, grown by 2 pixels on each side
   * for the 3-pixel stroke.
   */
  private Rectangle calculateDirtyRegion() {
    Rectangle rect, notRect;

    rect  = new Rectangle(mouse.x - anchor.x, mouse.y - anchor.y, image.getWidth(null), image.getHeight(null));
    notRect = new Rectangle(mouse.x - 9, mouse.y - 9, 18, 18);
    rect  = rect.union(notRect);
    rect.grow(2, 2);

    return rect;
  }
  private void doDragTest() {
    TransactionTreeNode under = null;
    if (component instanceof Graph)
      under = ((Graph)component).getNodeUnder(componentMouse);
    else if (component instanceof JTree) {
      TreePath path = ((JTree)component).getPathForLocation(componentMouse.x, componentMouse.y);
      under = (path == null) ? null : (TransactionTreeNode)path.getLastPathComponent();
    }

    dropNode = null;
    // A target is rejected when pathContainsNode(node) is true for it, or when it is already the
    // dragged node's parent.
    if (under != null && !under.pathContainsNode(node) && !under.equals(node.getParent()))
      dropNode = under;

    // The target, or nothing, becomes the source component's selection, which highlights it for
    // the user.
    if (component instanceof Graph) {
      ((Graph)component).setSelectedNode(dropNode);
    } else if (component instanceof JTree) {
      if (dropNode == null) {
        ((JTree)component).clearSelection();
      } else {
        ((JTree)component).setSelectionPath(dropNode.getTreePath());
      }
    }
  }

  /**
   * Called only from mouseReleased, and only with a non-null newParent that passed the drag test.
   */
  public static interface DropTarget {
    void dropTransactionNode(TransactionTreeNode node, TransactionTreeNode newParent);
  }
}
