/*
 * Keeps a tree row readable when its bounds are cut off at the left or right of the visible area,
 * by laying borderless windows over the screen just past the viewport edge. Mouse motion passes
 * each hovered path to showOrHideWindows, which finds the clipped parts, builds one
 * ExtensionWindow per part through buildWindow and shows them with showWindows. Each window paints
 * the tree's own cell renderer for the stored path, shifted so its slice lines up with the row.
 * lastNode and lastPath remember the hovered row, so repeated motion over it only repaints. Key
 * presses, pointer exits and moving, hiding or removing the tree dispose both windows through
 * hideToolTip.
 */
package com.obvelor.util.swing.components;

import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FullyShowTree extends ITKOTree {
  /**
   * Window for the part right of the viewport, built with top false and shown when needsTrailing
   * is set.
   */
  private ExtensionWindow leadingWindow;

  /**
   * Window for the part left of the viewport: buildWindow stores top-true windows here, and
   * showWindows shows it when neesdLeading is set.
   */
  private ExtensionWindow trailingWindow;

  /**
   * Node last evaluated under the pointer; an unforced hover on the same node while windows exist
   * only repaints instead of rebuilding.
   */
  private Object lastNode;

  /**
   * Path of lastNode, which the selection listener checks so it can rebuild the windows when that
   * row becomes selected.
   */
  private TreePath lastPath;

  /**
   * Set when the hovered row runs past the right edge; windowsExist pairs it with leadingWindow.
   */
  private boolean needsTrailing;

  /**
   * Set when the hovered row starts left of the visible area; paired with trailingWindow.
   */
  private boolean neesdLeading;

  private final Runnable repaintRunnable;

  /**
   * Extra pixel column on the outer side of the right window, for its right border line.
   */
  private static final int BIGGER_LEADING = 1;

  /**
   * Extra pixel column for the left window's left border; buildWindow also moves that window one
   * pixel left so the row still starts where it did.
   */
  private static final int BIGGER_TRAILING = 1;

  /**
   * One pixel row above and, with TALLER_BOTTOM, one below for the top and bottom border lines;
   * buildWindow moves each window up by one to match.
   */
  private static final int TALLER_TOP = 1;

  private static final int TALLER_BOTTOM = 1;

  public FullyShowTree() {
    this(getDefaultTreeModel());
  }

  public FullyShowTree(TreeModel model) {
    super(model);
    repaintRunnable = new Runnable() {
      @Override
      public void run() {
        repaintWindows();
      }
    };

    // The windows sit at fixed screen positions, so they are dropped whenever the tree moves.
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentMoved(ComponentEvent e1) {
        hideToolTip();
      }
    });
    // A press or release can change the selection of the hovered row, so the windows are redrawn
    // to match.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e1) {
        forceRepaint(e1);
      }

      @Override
      public void mouseReleased(MouseEvent e1) {
        forceRepaint(e1);
      }

      @Override
      public void mouseExited(MouseEvent e1) {
        hideToolTip();
      }
    });
    // Each pointer move checks the row under the pointer again; off any row the path is null and
    // the windows are hidden.
    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e1) {
        final TreePath p = getPathForLocation(e1.getX(), e1.getY());
        showOrHideWindows(p);
      }
    });
    addKeyListener(new KeyListener() {
      @Override
      public void keyTyped(KeyEvent e1) {
        hideToolTip();
      }

      @Override
      public void keyPressed(KeyEvent e1) {
        hideToolTip();
      }

      @Override
      public void keyReleased(KeyEvent e1) {
      }
    });
    // When the hovered row becomes selected, the windows are rebuilt with force so they show the
    // selected look; nothing happens if no windows exist.
    this.addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(TreeSelectionEvent e1) {
        if (windowsExist()) {
          if ((lastNode != null) && isPathSelected(lastPath)) {
            showOrHideWindows(lastPath, true);
          }
        }
      }
    });
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentHidden(ComponentEvent e1) {
        hideToolTip();
      }
    });
    // Removing the tree or one of its ancestors hides the windows; adding or moving an ancestor is
    // ignored.
    addAncestorListener(new AncestorListener() {
      @Override
      public void ancestorAdded(AncestorEvent event) {
      }

      @Override
      public void ancestorRemoved(AncestorEvent event) {
        hideToolTip();
      }

      @Override
      public void ancestorMoved(AncestorEvent event) {
      }
    });
  }

  private void showOrHideWindows(TreePath p) {
    showOrHideWindows(p, false);
  }

  /**
   * With force false, hovering the same node again while windows exist only repaints them, and
   * only if the tree has focus or the path is selected. Otherwise the windows are rebuilt for the
   * new row, or hidden when p is null or the row is fully visible.
   */
  private void showOrHideWindows(TreePath p, boolean force) {
    if (p != null) {

      final Object thisNode = p.getLastPathComponent();

      if (thisNode == null) {
        hideToolTip();
        lastNode = null;
        lastPath = null;
      }

      if (!force && (thisNode == lastNode) && windowsExist()) {
        if (hasFocus() || isPathSelected(p)) {
          repaintWindows();
        }
        return;
      }

      final Rectangle thisBounds = getPathBounds(p);
      final Rectangle fullVisible = getVisibleRect();
      // stretch the visible area vertically so only horizontal clipping is detected
      fullVisible.y -= 50;
      fullVisible.height += 100;

      final Component c = getCellRenderer().getTreeCellRendererComponent(this, thisNode, isPathSelected(p),
          isExpanded(p), getModel().isLeaf(thisNode), getRowForPath(p), hasFocus());
      // Parts of the row bounds that fall outside the stretched visible rect; empty when the row
      // lies wholly inside it. Example: visible x from 100 to 250 and a row at x 70 with width 200
      // give a left part at x 70 width 30 and a right part at x 250 width 20.
      final Rectangle[] partly = SwingUtilities.computeDifference(thisBounds, fullVisible);

      if (partly.length > 0) {
        neesdLeading = false;
        needsTrailing = false;
        // Two parts mean the row sticks out on both sides. A part whose x is left of the visible x
        // is the leading one.
        if (partly.length == 2) {
          for (Rectangle window : partly) {
            if (window.x < fullVisible.x) {
              neesdLeading = true;
              buildWindow(window, c, thisBounds, p, true);
            } else {
              needsTrailing = true;
              buildWindow(window, c, thisBounds, p, false);
            }
          }
        } else {
          final Rectangle window = partly[0];
          if (window.x < fullVisible.x) {
            neesdLeading = true;
            buildWindow(window, c, thisBounds, p, true);
          } else {
            needsTrailing = true;
            buildWindow(window, c, thisBounds, p, false);
          }
        }
        // buildWindow leaves a slot null when the tree has neither a Frame nor a Dialog ancestor,
        // so a set flag alone does not mean anything can be shown.
        if (windowsExist()) {
          lastNode = thisNode;
          lastPath = p;
          showWindows(neesdLeading, needsTrailing);
        } else {
          hideToolTip();
        }
      } else {
        hideToolTip();
      }

      lastNode = thisNode;
      lastPath = p;
    } else {
      hideToolTip();
    }
  }

  /**
   * Redraws the windows when a press or release lands on the node they show and the tree is
   * focused or the path is selected. The second repaint goes through invokeLater, so it runs after
   * the events already queued. A press or release off any row hides the windows.
   */
  private void forceRepaint(MouseEvent e) {
    final TreePath p = getPathForLocation(e.getX(), e.getY());
    if (p != null) {
      final Object thisNode = p.getLastPathComponent();

      if (thisNode == null) {
        hideToolTip();
        lastNode = null;
        lastPath = p;
      }

      if ((thisNode == lastNode) && windowsExist()) {
        if (hasFocus() || isPathSelected(p)) {
          repaintWindows();
          SwingUtilities.invokeLater(repaintRunnable);
        }
      }
    } else {
      hideToolTip();
    }
  }

  /**
   * top true means the left part, kept in trailingWindow with a left border; false means the right
   * part, kept in leadingWindow with a right border. With a Dialog or Frame ancestor, any previous
   * window in the slot is disposed and replaced; otherwise the slot keeps its previous window.
   */
  private void buildWindow(Rectangle rectangle, Component c, Rectangle thisBounds, TreePath p, boolean top) {
    ExtensionWindow window;
    if (top) {
      window = trailingWindow;
    } else {
      window = leadingWindow;
    }

    final Point pos = (Point) rectangle.getLocation().clone();
    // The window is top-level, so the part's tree coordinates are turned into screen coordinates.
    SwingUtilities.convertPointToScreen(pos, this);

    final Window wn = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
    if (wn instanceof Dialog) {
      Dialog d = (Dialog) wn;
      if (window != null) {
        window.dispose();
      }
      window = new ExtensionWindow(d, top);
    } else if (wn instanceof Frame) {
      Frame f = (Frame) wn;
      if (window != null) {
        window.dispose();
      }
      window = new ExtensionWindow(f, top);
    }
    if (window != null) {
      window.setPath(p);
      int w = 0;
      // Example: a left part at x 69 width 30 height 18 gives a window at x 68, width 31 and
      // height 20, one pixel higher, which leaves room for its borders.
      if (top) {
        w = BIGGER_TRAILING;
        pos.x -= w;
      } else {
        w = BIGGER_LEADING;
      }
      pos.y--;
      window.setSize(rectangle.width + w, rectangle.height + TALLER_TOP + TALLER_BOTTOM);
      window.setLocation(pos);
      // Moving the pointer over a window, or out of it, hides both windows.
      window.addMouseMotionListener(new MouseMotionAdapter() {
        @Override
        public void mouseDragged(MouseEvent e2) {
          hideToolTip();
        }

        @Override
        public void mouseMoved(MouseEvent e2) {
          hideToolTip();
        }
      });
      window.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseExited(MouseEvent e1) {
          hideToolTip();
        }
      });
    }
    if (top) {
      trailingWindow = window;
    } else {
      leadingWindow = window;
    }
  }

  /**
   * Shows leadingWindow when needsTrailingWindow is true and trailingWindow when needsLeading is
   * true, and hides each otherwise. Null windows are skipped.
   */
  private void showWindows(boolean needsLeading, boolean needsTrailingWindow) {
    if (needsTrailingWindow && (leadingWindow != null)) {
      needsTrailing = needsTrailingWindow;
      leadingWindow.invalidate();
      leadingWindow.repaint();
      leadingWindow.getContentPane().repaint();
      leadingWindow.show();
    } else if ((!needsTrailingWindow) && (leadingWindow != null)) {
      leadingWindow.hide();
    }
    if (needsLeading && (trailingWindow != null)) {
      neesdLeading = needsLeading;
      trailingWindow.invalidate();
      trailingWindow.getContentPane().repaint();
      trailingWindow.repaint();
      trailingWindow.show();
    } else if ((!needsLeading) && (trailingWindow != null)) {
      trailingWindow.hide();
    }
  }

  /**
   * Invalidates and repaints both windows and their content panes, so paint fetches the renderer
   * again for the row's current state.
   */
  private void repaintWindows() {
    if (leadingWindow != null) {
      leadingWindow.invalidate();
      leadingWindow.getContentPane().invalidate();
      leadingWindow.repaint();
      leadingWindow.getContentPane().repaint();
    }

    if (trailingWindow != null) {
      trailingWindow.invalidate();
      trailingWindow.getContentPane().invalidate();
      trailingWindow.repaint();
      trailingWindow.getContentPane().repaint();
    }
  }

  /**
   * True only when a flag is set and its paired window exists. After hideToolTip both windows are
   * null, so this is false whatever the flags hold.
   */
  private boolean windowsExist() {
    return ((needsTrailing && (leadingWindow != null)) || (neesdLeading && (trailingWindow != null)));
  }

  private void hideToolTip() {
    if (leadingWindow != null) {
      leadingWindow.hide();
      leadingWindow.dispose();
      leadingWindow = null;
    }
    if (trailingWindow != null) {
      trailingWindow.hide();
      trailingWindow.dispose();
      trailingWindow = null;
    }
  }

  /**
   * Borderless window showing one clipped part of a row through the tree's cell renderer, with a
   * gray border on every side except the one facing the tree.
   */
  private class ExtensionWindow extends JWindow {
    private TreePath path;

    private CellRendererPane cellRendererPane;

    private boolean leading;

    public ExtensionWindow(Frame owner, boolean leading) {
      super(owner);
      init(leading);
    }

    public ExtensionWindow(Dialog owner, boolean leading) {
      super(owner);
      init(leading);
    }

    private void init(boolean leading) {
      this.leading = leading;
      setBackground(new Color(0.0F, 0.0F, 0.0F, 0.0F));
      // Neither the window nor its frame state can take focus, so showing it leaves keyboard focus
      // with the tree.
      setFocusable(false);
      setFocusableWindowState(false);
      getRootPane().putClientProperty("Window.shadow", Boolean.TRUE);
      ((JComponent) getContentPane()).setDoubleBuffered(true);
      getContentPane().setLayout(new BorderLayout());
      cellRendererPane = new CellRendererPane();
      getContentPane().add(cellRendererPane, BorderLayout.CENTER);
    }

    @Override
    public void show() {
      // Adding the pane to the tree moves it there, because AWT removes a component from its old
      // container on add. hide and dispose take it out of the tree again.
      FullyShowTree.this.add(cellRendererPane);
      super.show();
    }

    @Override
    public void hide() {
      super.hide();
      FullyShowTree.this.remove(cellRendererPane);
    }

    @Override
    public void dispose() {
      super.dispose();
      FullyShowTree.this.remove(cellRendererPane);
    }

    /**
     * Must be set before the window is painted, because paint reads the node, selection, expansion
     * and row from this path.
     */
    public void setPath(TreePath p) {
      this.path = p;
    }

    /**
     * Fills the inside with the tree background, draws the top, bottom and outer-side borders in
     * gray, then paints the renderer one pixel below the top border with the height left between
     * the borders.
     */
    @Override
    public void paint(Graphics g) {
      final TreeCellRenderer crenderer = getCellRenderer();
      final Component c = crenderer.getTreeCellRendererComponent(FullyShowTree.this, path.getLastPathComponent(),
          isPathSelected(path), isExpanded(path), getModel().isLeaf(path.getLastPathComponent()),
          getRowForPath(path), hasFocus());
      final Dimension size = c.getPreferredSize();
      final Color col = g.getColor();
      g.setColor(FullyShowTree.this.getBackground());
      if (leading) {
        g.fillRect(1, 1, getWidth() - 1, getHeight() - 1 - 1);
      } else {
        g.fillRect(0, 1, getWidth() - 1, getHeight() - 1 - 1);
      }
      g.setColor(col);

      g.setColor(Color.GRAY);
      g.drawLine(0, 0, getWidth() - 1, 0);
      if (!leading) {
        g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1);
      } else {
        g.drawLine(0, 0, 0, getHeight() - 1);
      }
      g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
      g.setColor(col);

      // A left window draws the renderer from x 1, so it starts where the row does. A right window
      // shifts it left so its end meets the right border. Example: a window at x 250 with width 21
      // and a preferred width of 200 gives dx -180, which puts the renderer at x 70, the row's own
      // start.
      final int dx = leading ? 1 : getWidth() - 1 - size.width;
      final int dy = 1;
      g.translate(dx, dy);
      cellRendererPane.paintComponent(g, c, this, 0, 0, size.width, getHeight() - 1 - 1, false);
      g.translate(-dx, -dy);
    }
  }
}
