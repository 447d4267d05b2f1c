package com.obvelor.lisa.vse.stateful.graph;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.sieditor.TransactionTreeNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.DropShadow;
import com.obvelor.util.swing.NodeTheme;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Renders a node in the graph.  It doesn't assign a color to a {@link TransactionTreeNode}, but simply renders it
 * using the style and theme attributes that the node itself specifies (see {@link Theme}).  The dimensions are
 * assigned with {@link #setExtents} which computes a bounds given node style and text metrics.
 */
public final class NodeRenderer {
  private static final Font PLAIN_FONT = UIManager.getFont("TextField.font");
  private static final Font  BOLD_FONT    = PLAIN_FONT.deriveFont(Font.BOLD);
  private static final int    DOT_SIZE    = 5;
  /**
   * An 8-point outline of a 5x5 square with its corners clipped off, used as a small rounded dot.
   */
  private static final Polygon SQUARE    = new Polygon(new int[] { 0, 1, DOT_SIZE - 1, DOT_SIZE, DOT_SIZE, DOT_SIZE - 1, 1, 0 }, new int[] { 1, 0, 0, 1, DOT_SIZE - 1, DOT_SIZE, DOT_SIZE, DOT_SIZE - 1 }, 8);
  @NonNls
  private static final JLabel JLABEL      = new JLabel("W");
  /**
   * LINE_HEIGHT is the label's preferred height for a single line.
   */
  static final int LINE_HEIGHT = JLABEL.getPreferredSize().height;
  private static final int    MINIMUM_WIDTH = 21;
  
  private static int getPixelWidth(Font f, String s) {
    JLABEL.setFont(f);
    JLABEL.setText(s);
    return JLABEL.getPreferredSize().width;
  }
  private static final int SPACE_WIDTH = getPixelWidth(PLAIN_FONT, " ");

  /**
   * Given a {@link TransactionTreeNode}, calculate a dimension, and set that rectangle in the bounds of
   * the node. 
   * @param node the node to set the extents of -- that is, the width and height
   */
  public static void setExtents(TransactionTreeNode node) {
    Rectangle   extents = node.getBounds();
    NodeStyle   style   = node.getStyle();
    int         maxTextWidth, maxArgWidth = 0, numArgLines = 0, numUnderlineDots = 0, numSpecificsDots = 0;
    
    maxTextWidth = getPixelWidth(BOLD_FONT, node.getOperation());

    switch (style) {
      case CONDENSED: {
        numArgLines = 0; // doesn't display args
        // Reserves room for one row of dots: 5px for the dot plus 2px of spacing.
        numUnderlineDots = DOT_SIZE + 2; // has a row of dots like: [1,2,3,...]
        break;
      }
      case COMPACT: {
        // In COMPACT style all arguments share one line, or no line if there are no arguments.
        numArgLines = node.getTransaction().getRequest().getArguments().size() > 0 ? 1 : 0; // only one line thanks
        maxArgWidth = getPixelWidth(PLAIN_FONT, node.formatArguments(false)); // arg count and comma-separated
        break;
      }
      case FULL_SIZE: {
        int maxArgKeyWidth = 0, maxArgValueWidth = 0;

        numArgLines = node.getTransaction().getRequest().getArguments().size();

        for (Parameter entry : node.getTransaction().getRequest().getArguments()) {
          maxArgKeyWidth   = StrictMath.max(maxArgKeyWidth, getPixelWidth(PLAIN_FONT, entry.getKey()));
          maxArgValueWidth = StrictMath.max(maxArgValueWidth, getPixelWidth(PLAIN_FONT, entry.getValue()));
        }
        // In FULL_SIZE style the widest key and the widest value are measured separately. They can
        // come from different arguments, which matches the two-column rendering.
        maxArgWidth = maxArgKeyWidth + SPACE_WIDTH + maxArgValueWidth;
        break;
      }
    }

    // calculate the bounds of the node
    int extentWidth = StrictMath.max(StrictMath.max(maxTextWidth, maxArgWidth), MINIMUM_WIDTH);
    // Every style except FULL_SIZE is capped at 8 line heights wide. Longer text is clipped by the
    // label when painted.
    if (node.getStyle() != NodeStyle.FULL_SIZE)
      extentWidth = StrictMath.min(extentWidth, LINE_HEIGHT * 8);
    if (node.getSpecificsCount() > 0)
      numSpecificsDots = DOT_SIZE + 2;

    // Adds 3px of padding on each side, matching the r.x + 3 and width - 6 used when painting.
    extents.width     = extentWidth + 6;

    /*      |....|
     *
     *      Title     <- from this line:
     * -----------                        ~
     *      Arg1      <- to this line    --+--- LINE_HEIGHT is
     *      . . .                           ~    left over
     * -----------                          ~
     */
     
    extents.height    = (LINE_HEIGHT + 2) +
                        (numArgLines * LINE_HEIGHT) +
                        numUnderlineDots +
                        numSpecificsDots +
                        3;
  }
  /**
   * Given a {@link TransactionTreeNode}, create a rectangle which is the area of dirty region which must
   * be updated when the graph is refreshed.  This is the bounds of the node padded on the sides, on top and
   * at the bottom to cover the drop shadow of the node.
   * @param node the node representing the origin and bounds of the node
   * @return the rectangle which bounds any rendering by this renderer of the node
   */
  public static Rectangle getDirtyRegion(TransactionTreeNode node) {
    Rectangle dirtyRect = new Rectangle(node.getBounds());
    // The region is widened by the drop shadow's side width plus 1 on each side, and lowered by
    // its bottom height, so repaints erase the whole shadow.
    dirtyRect.x -= DropShadow.getSideWidth() + 1;
    dirtyRect.y--;
    dirtyRect.width += (DropShadow.getSideWidth() + 1)  * 2;
    dirtyRect.height += DropShadow.getBottomHeight() + 2;
    return dirtyRect;
  }
  public static void renderNode(Graphics2D g, TransactionTreeNode node, boolean dragging) {
    Rectangle  r      = node.getBounds();
    NodeTheme  theme  = Theme.getTheme(node, dragging);
    int        specs  = node.getSpecificsCount();
    // Specifics dots sit 2px above the bottom padding. This matches the numSpecificsDots room
    // reserved in setExtents.
    int        bottom = (r.y + r.height - (DOT_SIZE)) - 2;

    DropShadow.render(g, r);
    renderBackground(g, r, theme);
    renderOperation(g, r, theme, node.getOperation());
    if (node.getTransaction().getRequest().getArguments().size() > 0)
      renderArguments(g, r, theme, node);
    if (specs > 0)
      renderDots(g, r, theme, specs, bottom, false);
  }

  private static void renderBackground(Graphics2D g, Rectangle r, NodeTheme theme) {
    BufferedImage titleImage  = theme.getTitleImage(LINE_HEIGHT + 2);
    RoundRectangle2D border;
    Stroke          savedStroke;
    int line1Bottom = r.y + LINE_HEIGHT + 2;

    // draw the fill first
    border      = new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, 5, 5);
    savedStroke = g.getStroke();
    g.setColor(theme.getBackground());
    g.fill(border);

    if (titleImage != null) {
      Shape clip  = g.getClip();
      // The title image is clipped to the rounded border so its corners stay inside the node.
      g.clip(border);
      g.drawImage(titleImage, r.x, r.y + 1, r.width, LINE_HEIGHT + 2, null);
      g.setClip(clip);
    }

    g.setColor(theme.getBorder());
    g.setStroke(theme.getStroke());
    g.draw(border);

    // draw the line underneath the title
    g.drawLine(r.x, line1Bottom, r.x + r.width, line1Bottom);

    // The stroke is restored because the caller's Graphics is shared with other painting.
    g.setStroke(savedStroke);
  }
  private static void renderOperation(Graphics2D g, Rectangle r, NodeTheme theme, String op) {
    int dx = r.x + 3, dy = r.y;

    g.translate(dx, dy);
    JLABEL.setFont(BOLD_FONT);
    JLABEL.setForeground(theme.getForeground());
    JLABEL.setText(op);
    JLABEL.setSize(r.width - 6, LINE_HEIGHT);
    JLABEL.paint(g);
    g.translate(-dx, -dy);
  }
  private static void renderArguments(Graphics2D g, Rectangle r, NodeTheme theme, TransactionTreeNode node) {
    // Arguments start just below the title separator line.
    int y = r.y + LINE_HEIGHT + 3;

    JLABEL.setFont(PLAIN_FONT);
    JLABEL.setForeground(theme.getForeground());
    switch (node.getStyle()) {
      case CONDENSED: {
        renderDots(g, r, theme, node.getTransaction().getRequest().getArguments().size(), y + 2, true);
        break;
      }
      case COMPACT: {
        renderCompactArgs(g, r, node, y);
        break;
      }
      case FULL_SIZE: {
        renderFullSizeArgs(g, r, node.getTransaction().getRequest().getArguments(), y);
        break;
      }
    }
  }
  private static void renderCompactArgs(Graphics2D g, Rectangle r, TransactionTreeNode node, int y) {
    int dx = r.x + 3;

    g.translate(dx, y);
    JLABEL.setText(node.formatArguments(false));
    JLABEL.setSize(r.width - 6, LINE_HEIGHT);
    JLABEL.paint(g);
    g.translate(-dx, -y);
  }
  private static void renderFullSizeArgs(Graphics2D g, Rectangle r, ParameterList args, int y) {
    int leftX = r.x + 3, leftColumnWidth = 0;

    for (String key : args.getKeyArray())
      leftColumnWidth = StrictMath.max(leftColumnWidth, getPixelWidth(PLAIN_FONT, key));
    // The value column gets whatever width the widest key and the 3px paddings leave over.
    int rightColumnWidth = r.width - leftColumnWidth - SPACE_WIDTH - 6;
    int rightX = leftX + leftColumnWidth + SPACE_WIDTH;

    for (Parameter entry : args) {
      g.translate(leftX, y);
      JLABEL.setText(entry.getKey());
      JLABEL.setSize(leftColumnWidth, LINE_HEIGHT);
      // Keys are right-aligned against the value column. Alignment is reset to LEFT for values,
      // and the label keeps that setting afterwards.
      JLABEL.setHorizontalAlignment(SwingConstants.RIGHT);
      JLABEL.paint(g);
      g.translate(-leftX, -y);

      g.translate(rightX, y);
      JLABEL.setText(entry.getValue());
      JLABEL.setSize(rightColumnWidth, LINE_HEIGHT);
      JLABEL.setHorizontalAlignment(SwingConstants.LEFT);
      JLABEL.paint(g);
      g.translate(-rightX, -y);

      y += LINE_HEIGHT;
    }
  }
  private static void renderDots(Graphics2D g, Rectangle r, NodeTheme theme, int numDots, int y, boolean filledDots) {
    int dx = r.x + 3;
    int totalWidth = dx + r.width - 6;

    g.setColor(theme.getForeground());
    g.setFont(PLAIN_FONT);

    // if the total number of dots won't fit in the space for the node,
    // reduce the space alotted for the node to leave room for "..."
    // on the right side
    if (dx + (numDots * DOT_SIZE) + ((numDots - 1) * 2) > totalWidth) {
      totalWidth -= g.getFontMetrics().stringWidth("...");
      g.drawString("...", totalWidth + 2, y + DOT_SIZE);
    }

    // paint dots until the total distance is exceeded
    for (int i = 0; i < numDots && dx + (DOT_SIZE) <= totalWidth; i++, dx += DOT_SIZE + 2) {
      if (filledDots) {
        g.setColor(theme.getForeground());
        g.fillOval(dx, y, DOT_SIZE, DOT_SIZE);
        g.setColor(theme.getBackground());
        g.fillOval(dx + 1, y + 1, DOT_SIZE - 2, DOT_SIZE - 2);
      } else {
        // The shared SQUARE polygon is moved and then moved back, so it always ends at the origin.
        SQUARE.translate(dx, y);
        g.fill(SQUARE);
        SQUARE.translate(-dx, -y);
      }
    }
  }
}
