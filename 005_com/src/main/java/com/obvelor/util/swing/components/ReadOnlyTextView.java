package com.obvelor.util.swing.components;

import com.obvelor.util.swing.SwingMisc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A lightweight alternative to the JTextArea class that draws its text
 * in a monospaced font and supports selection via both the mouse and
 * the keyboard:
 * <ol>
 * <li> Mouse handling with the left button:
 *  <ul>
 *  <li> Pressing and dragging selects text
 *  <li> A click-count of one clears the selection
 *  <li> A click-count of two selects a word
 *  <li> A click-count of three selects an entire line
 *  </ul>
 * <li> A pop-up menu is shown on a right click.
 *  <ul>
 *  <li> The copy menu item copies the current selection
 *  <li> The paste menu item pastes data replacing the selection
 *       (only while the view is editable)
 *  </ul>
 * <li> Keyboard handling with the control or meta key held down
 *  <ul>
 *  <li> <b>A</b> selects all text
 *  <li> <b>C</b> copies the current selection
 *  <li> <b>V</b> pastes data
 *  </ul>
 * </ol>
 */
public class ReadOnlyTextView
  extends JComponent
  implements Scrollable, ActionListener
{
  /**
   * Every character is assumed to take one cell of the same width, so the view depends on this
   * font being monospaced; style 0 is plain.
   */
  private static final Font      FONT     = new Font("Monospaced", Font.PLAIN, 12);
  /**
   * A one-pixel rectangle at the origin, used to scroll the view back to its top-left corner.
   */
  private static final Rectangle TOP_LEFT = new Rectangle(0, 0, 1, 1);

  private String text;
  private boolean editable;
  private JMenuItem copyItem;
  private JMenuItem pasteItem;
  private JPopupMenu popup;
  /**
   * Start offset of each line in the text, in line order; its size always equals lineCount after
   * determineCounts runs.
   */
  private LinkedList<Integer> offsets;
  private Dimension cellSize;
  private int lineCount;
  private int maxLineLength;
  /**
   * Selection end fixed at press time; -1 means there is no selection, and dot is then -1 too.
   */
  private int anchor;
  /**
   * Moving end of the selection; the selected range is [min(anchor, dot), max(anchor, dot)), so
   * either order is valid.
   */
  private int dot;

  public ReadOnlyTextView() {
    setFont(FONT);
    setForeground(UIManager.getColor("TextArea.foreground"));
    setBackground(UIManager.getColor("TextArea.background"));
    setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    setFocusable(true);

    FontMetrics fm = getFontMetrics(FONT);
    MouseHandler handler = new MouseHandler();

    editable = true;                            // Start out editable by default
    offsets  = new LinkedList<Integer>();
    // Cell width is taken from "W" and cell height from the font's line height; all layout and hit
    // testing divide pixels by these.
    cellSize = new Dimension(fm.stringWidth("W"), fm.getHeight());
    copyItem = new JMenuItem("Copy");
    pasteItem = new JMenuItem("Paste");
    popup = new JPopupMenu();

    popup.add(copyItem);
    popup.add(pasteItem);
    popup.pack();
    // Runs after offsets and cellSize exist, because setText counts lines and revalidates using
    // them.
    setText(null);

    addMouseListener(handler);
    addMouseMotionListener(handler);

    copyItem.addActionListener(this);
    pasteItem.addActionListener(this);
  }

  public boolean isEditable() {
    return editable;
  }

  public void setEditable(final boolean state) {
    editable = state;
    revalidate();
    repaint();
  }

  public String getText() {
    return text;
  }

  public void setText(final String text) {
    this.text = (text == null) ? "" : text;
    // The selection is cleared because old offsets may lie past the end of the new text.
    dot = -1;
    anchor = -1;
    determineCounts();
    revalidate();
    repaint();
    // New text always starts scrolled to the top-left corner.
    scrollRectToVisible(TOP_LEFT);
  }

  // Compute the number of lines and the largest number of columns
  // by scanning the text. This information is most relevant for
  // computing the preferred size of the view.
  private void determineCounts() {
    // Empty text yields zero lines, no offsets and a zero preferred size. For example,
    // "ab\r\ncd\n" gives offsets 0 and 4, lineCount 2 and maxLineLength 2; a trailing line end
    // adds no empty last line.
    lineCount     = 0;
    maxLineLength = 0;
    offsets.clear();
    if (text != null) {
      int start,end;
      for (start = 0; start < text.length(); start = skipLE(end)) {
        end = findLE(start);
        offsets.add(start);
        lineCount += 1;
        maxLineLength = StrictMath.max(maxLineLength, end - start);
      }
    }
  }

  // Find the first line-end character at or after the argument offset.
  private int findLE(final int strt)
  {
    int end;

    for (end = strt; end < text.length(); ++end) {
      final char ch = text.charAt(end);
      if ((ch == '\r') || (ch == '\n')) break;
    }
    return end;
  }

  // Skip line-end characters, allowing for multi-characters, like
  // \r\n.  This allows a line to find the start of the next line.
  private int skipLE(int off)
  {
    // Consumes at most one "\r" and then at most one "\n", so "\r\n", "\r" or "\n" each count as
    // one line end, while "\n\r" counts as two and leaves an empty line between them.
    if (off < text.length())
      if (text.charAt(off) == '\r')
        off = off + 1;
    if (off < text.length())
      if (text.charAt(off) == '\n')
        off = off + 1;
    return off;
  }

  //------------------------------------------------------------------------
  // Popup menu
  //

  // Handle the popup menu's selection

  public void actionPerformed(final ActionEvent event)
  {
    Object source = event.getSource();

    if (source == copyItem) {
      copyToClipboard();
    } else if (source == pasteItem) {
      pasteFromClipboard();
    }
  }

  void showPopupMenu(final Point point)
  {
    boolean enablePaste = false;

    try {
      Clipboard clipboard = getToolkit().getSystemClipboard();
      Transferable content = clipboard.getContents(null);

      if(content != null) {
        enablePaste = content.isDataFlavorSupported(DataFlavor.stringFlavor);
      }
    } catch (Throwable thr) {
    }

    // Copy is enabled only while a selection exists.
    copyItem.setEnabled(anchor >= 0);
    // A clipboard that cannot be read leaves paste disabled, because the catch above keeps
    // enablePaste false.
    pasteItem.setEnabled(enablePaste && editable);
    popup.show(this, point.x, point.y);
  }

  //------------------------------------------------------------------------
  // Mouse handling for selection
  //

  void clearSelection() {
    if (anchor >= 0) {
      dot    = -1;
      anchor = -1;
      requestFocus();
      repaint();
    }
  }

  void startSelection(final int offset) {
    dot    = offset;
    anchor = offset;
    requestFocus();
    repaint();
  }

  void moveSelection(final int offset)
  {
    dot    = offset;
    requestFocus();
    repaint();
  }

  // Set the selection to the whitespace/word at the argument offset.
  void selectWordAt(final int offset)
  {
    // An offset at the end of the text selects the last word
    final int pos = StrictMath.min(offset, text.length() - 1);
    // The selection covers the run of characters that match pos in being whitespace or not. The
    // text is non-empty here, since toOffset returns -1 for empty text.
    boolean wantWS = Character.isWhitespace(text.charAt(pos));

    anchor = pos;
    while (anchor >= 0 && Character.isWhitespace(text.charAt(anchor)) == wantWS)
      --anchor;
    // The backward scan stops one character before the run, or at -1, so adding one lands on the
    // run's first character.
    anchor += 1;
    dot = pos + 1;
    while (dot < text.length() && Character.isWhitespace(text.charAt(dot)) == wantWS)
      dot += 1;
    requestFocus();
    repaint();
  }

  // Set the selection to the line containing the argument offset.
  void selectLineAt(final int offset)
  {
    // Scan back from the character before the offset, so an offset at
    // the line end still belongs to its line
    anchor = offset - 1;
    while (anchor >= 0 && "\r\n".indexOf(text.charAt(anchor)) < 0)
      --anchor;
    anchor += 1;
    // The line end is included, so the selection reaches the start of the next line.
    dot = skipLE(findLE(offset));
    requestFocus();
    repaint();
  }

  // Translate from pixel coordinates to text offset.
  int toOffset(final Point point)
  {
    final Insets insets = this.getInsets();
    // Integer division maps a pixel to its cell. For example, with a cell width of 7 and a left
    // inset of 2, x = 32 gives column 4.
    int col  = (point.x - insets.left) / cellSize.width;
    int line = (point.y - insets.top ) / cellSize.height;
    // Points below the last line or above the first are clamped to those lines, so dragging
    // outside the view still tracks a position.
    if (line >= lineCount) line = lineCount - 1;
    if (line < 0) line = 0;
    if (col  < 0) col  = 0;

    // Only empty text reaches this, since lineCount is then 0; callers treat -1 as "no position".
    if (line >= offsets.size()) return -1;
    int start = offsets.get(line);
    int end   = findLE(start);

    // A column past the line's end maps to the line end, not into the next line.
    return StrictMath.min(start + col, end);
  }

  //------------------------------------------------------------------------
  // Scrolling methods
  //

  // Compute a preferred viewport size using this low tech algorithm:
  //   min(60 * cellsize.width, preferred.width)
  //   min(12 * cellsize.height, preferred.height)
  public Dimension getPreferredScrollableViewportSize()
  {
    // The preferred size is cloned so that capping its width and height does not alter the
    // returned object.
    final Dimension pref = (Dimension)getPreferredSize().clone();
    final int prefWidth  = 60 * cellSize.width;
    final int prefHeight = 12 * cellSize.height;

    if (pref.width  > prefWidth)  pref.width  = prefWidth;
    if (pref.height > prefHeight) pref.height = prefHeight;
    return pref;
  }

  // Compute the block scrolling amount as the visible size less one
  // cell height vertically or one letter-W width horizontally
  public int getScrollableBlockIncrement(final Rectangle visibleRect,
                                         final int       orientation,
                                         final int       direction)
  {
    // One cell less than the visible extent, so a row or column stays visible across a block
    // scroll.
    return (orientation == SwingConstants.VERTICAL) ?
      visibleRect.height - cellSize.height:
      visibleRect.width  - cellSize.width;
  }

  // Track the viewport height only while the content is shorter than it
  public boolean getScrollableTracksViewportHeight()
  {
    // Stretching to the viewport while the content is smaller lets clicks below the last line
    // still reach this component; a parent is required.
    return getPreferredSize().height < getParent().getHeight();
  }

  // Track the viewport width only while the content is narrower than it
  public boolean getScrollableTracksViewportWidth()
  {
    return getPreferredSize().width < getParent().getWidth();
  }

  // Compute the unit scrolling amount by using the cell size as the
  // vertical increment or the letter-W width as the horizontal increment
  public int getScrollableUnitIncrement(final Rectangle visibleRect,
                                        final int       orientation,
                                        final int       direction)
  {
    return (orientation == SwingConstants.VERTICAL) ?
      cellSize.height: cellSize.width;
  }

  //------------------------------------------------------------------------
  // Non-mouse GUI methods
  //

  /** Key handling for select-all, copy and paste with the control or
   *  meta key held down.
   */
  protected void processComponentKeyEvent(final KeyEvent event)
  {
    if (event.getID() == KeyEvent.KEY_PRESSED) {
      if (event.isControlDown() || event.isMetaDown()) {
        switch (event.getKeyCode()) {
          case KeyEvent.VK_A:
            if (text != null) {
              anchor = 0;
              dot = text.length();
              repaint();
              event.consume();
            }
            break;
          case KeyEvent.VK_C:
            copyToClipboard();
            event.consume();
            break;
          case KeyEvent.VK_V:
            pasteFromClipboard();
            event.consume();
            break;
          default:
            break;
        }
      }
    }
  }

  private void copyToClipboard() {
    // With no selection there is nothing to copy, and no clipboard call is made.
    final int selStart = (anchor < 0) ? -1: StrictMath.min(anchor, dot);
    final int selEnd   = (anchor < 0) ? -1: StrictMath.max(anchor, dot);

    if (selStart >= 0) {
      // The busy state is cleared after the try block, so clipboard errors, which are swallowed,
      // still reset it.
      SwingMisc.setBusy(this, true);
      try {
        Clipboard clipboard = getToolkit().getSystemClipboard();
        StringSelection contents = new StringSelection(text.substring(selStart, selEnd));

        clipboard.setContents(contents, null);
      } catch (Throwable thr) {
      }
      SwingMisc.setBusy(this, false);
    }
  }

  private void pasteFromClipboard() {
    // Ignored while not editable, whether it comes from the key binding or the menu.
    if (!editable) return;

    int selStart = (anchor < 0) ? -1: StrictMath.min(anchor, dot);
    int selEnd   = (anchor < 0) ? -1: StrictMath.max(anchor, dot);
    String newText = null;

    SwingMisc.setBusy(this, true);
    try {
      Clipboard clipboard = getToolkit().getSystemClipboard();
      Transferable contents = clipboard.getContents(null);

      if (contents != null) {
        if (contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          final String data = (String)
            contents.getTransferData(DataFlavor.stringFlavor);
          newText = data;
        }
      }
      // With no selection, the clipboard text replaces the whole text; without clipboard text the
      // text stays as it is.
      if (selStart < 0) {
        // setText clears the selection and scrolls to the top after every paste.
        if (newText != null) setText(newText);
      } else {
        setText(text.substring(0, selStart) + (newText == null ? "" : newText) + text.substring(selEnd));
      }
    } catch (Throwable thr) {
    }
    SwingMisc.setBusy(this, false);
  }

  //------------------------------------------------------------------------
  // Painting methods
  //

  // The preferred size is derived from the contents: the number of
  // lines and the length of the longest line
  public Dimension getPreferredSize()
  {
    final Insets insets = getInsets();
    final int    w = maxLineLength * cellSize.width;
    final int    h = lineCount     * cellSize.height;
    return new Dimension(w + insets.left + insets.right,
      h + insets.top + insets.bottom);
  }

  /** Overridden to paint the text view.
   */
  protected void paintComponent(final Graphics g)
  {
    if (text != null) {
      final Color          selBg = UIManager.getColor("TextArea.selectionBackground");
      final Color          selFg = UIManager.getColor("TextArea.selectionForeground");
      final Rectangle      rect  = getVisibleRect();
      final Insets         insets = getInsets();
      final int            ascent = getFontMetrics(FONT).getMaxAscent();
      // Only visible lines and columns are drawn: col and line are the first visible cell, and
      // cols adds one so a partly visible column is included.
      final int            col    = (rect.x - insets.left) / cellSize.width;
      final int            cols   = (rect.width / cellSize.width) + 1;
      final int            line   = (rect.y - insets.top) / cellSize.height;
      // offsets.get(line) needs line to be within the line count; this holds while the visible
      // rectangle lies inside the preferred size.
      int start = (offsets.size() == 0) ? 0: offsets.get(line);
      final int x = insets.left;
      final int xc = (col * cellSize.width) + x;
      final int y = line * cellSize.height + insets.top;
      final int by = rect.y + rect.height;
      final int selStart = (anchor < 0) ? -1: StrictMath.min(anchor, dot);
      final int selEnd   = (anchor < 0) ? -1: StrictMath.max(anchor, dot);

      g.setColor(getForeground());
      for (int yy = y; start < text.length() && yy < by;
        yy += cellSize.height) {
        // Compute where the line ends and where the paintable data starts
        final int end   = findLE(start);
        final int sc    = start + col;
        // The drawn slice stops at the line end or at the last visible column, whichever comes
        // first.
        final int ec    = StrictMath.min(end, sc + cols);
        int ss = -1;
        int se = -1;

        if (rangesOverlap(start, end, selStart, selEnd)) {
          // The selection is clipped to this line's text span.
          ss = (selStart < start) ? start: selStart;
          se = (selEnd   > end  ) ? end  : selEnd;
        }

        // Draw selection first because it should be under the text
        if (ss < se) {
          int rx = x + ((ss - start) * cellSize.width);
          // When the selection continues past this line end, the highlight reaches the right inset
          // so the line break reads as selected.
          int w  = (selEnd > end) ?
            getWidth() - insets.right - rx:
            (se - ss) * cellSize.width;
          g.setColor(selBg);
          g.fillRect(rx, yy, w, cellSize.height);
          g.setColor(getForeground());
        }

        // Now, draw the data
        if (sc < ec)
          g.drawString(text.substring(sc, ec), xc, yy + ascent);

        // If necessary, draw the actual selection text
        if (ss < se && rangesOverlap(ss, se, sc, ec)) {
          if (ss < sc) ss = sc;
          if (se > ec) se = ec;
          final int rx = x + ((ss - start) * cellSize.width);

          g.setColor(selFg);
          g.drawString(text.substring(ss, se), rx, yy + ascent);
          g.setColor(getForeground());
        }

        // Advances past this line's terminator to the next line's start, matching the scan in
        // determineCounts.
        start = skipLE(end);
      }
    }
  }

  private boolean rangesOverlap(final int s1, final int e1,
                                final int s2, final int e2)
  {
    // Half-open ranges: ranges that only touch, such as [0,3) and [3,5), do not overlap.
    return (e1 > s2) && (s1 < e2);
  }

  //------------------------------------------------------------------------
  // Mouse handling
  //
  private final class MouseHandler
    extends MouseAdapter
    implements MouseMotionListener
  {
    public void mouseClicked(final MouseEvent event)
    {
      if (SwingUtilities.isLeftMouseButton(event)) {
        int offset = 0;

        switch (event.getClickCount()) {
          // Click counts follow the press, so the selection started by mousePressed is cleared on
          // a single click.
          case 1: clearSelection(); break;
          case 2:
            offset = toOffset(event.getPoint());
            if (offset >= 0) selectWordAt(offset);
            break;
          case 3:
            offset = toOffset(event.getPoint());
            if (offset >= 0) selectLineAt(offset);
            break;
          default:
            break;
        }
      } else if (SwingUtilities.isRightMouseButton(event)) {
        if (event.getClickCount() == 1) showPopupMenu(event.getPoint());
      }
    }

    public void mousePressed (final MouseEvent event)
    {
      if (SwingUtilities.isLeftMouseButton(event)) {
        final int offset = toOffset(event.getPoint());
        if (offset >= 0) startSelection(offset);
      }
    }

    public void mouseMoved   (final MouseEvent event)
    {
    }

    public void mouseDragged(final MouseEvent event)
    {
      if (SwingUtilities.isLeftMouseButton(event)) {
        int offset = toOffset(event.getPoint());
        if (offset >= 0) moveSelection(offset);
        // Scroll so that the drag point stays visible.
        Rectangle rect = new Rectangle(event.getX(), event.getY(), 1, 1);
        scrollRectToVisible(rect);
      }
    }
  }
}
