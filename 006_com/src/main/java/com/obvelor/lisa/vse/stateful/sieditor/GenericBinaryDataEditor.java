package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.vse.Rules;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * <p>A JComponent for editing binary data that might
 * contain multibyte unicode characters.</p>
 */
final class GenericBinaryDataEditor extends JComponent {

    private enum Area { OFFSETS, HEX_DATA, TEXT_DATA }

    private static final Charset DEFAULT_CHARSET = Rules.getSiBinaryEditorCharset();

    // font and colors
    private static final Font FONT = new Font("Monospaced", Font.PLAIN, 12);
    private static final Color NEUTRAL = UIManager.getColor("Panel.background");
    private static final Color DATA_AREA = Color.white;
    private static final Color SHADOW = NEUTRAL.darker();
    private static final Color HIGHLIGHT = NEUTRAL.brighter();

    // keys
    private static final KeyStroke I = KeyStroke.getKeyStroke("typed i");
    private static final KeyStroke D = KeyStroke.getKeyStroke("typed d");
    private static final KeyStroke INSERT = KeyStroke.getKeyStroke("pressed INSERT");
    private static final KeyStroke DELETE = KeyStroke.getKeyStroke("pressed DELETE");
    private static final KeyStroke BACK_SPACE = KeyStroke.getKeyStroke("pressed BACK_SPACE");
    private static final KeyStroke UP = KeyStroke.getKeyStroke("pressed UP");
    private static final KeyStroke DOWN = KeyStroke.getKeyStroke("pressed DOWN");
    private static final KeyStroke PAGE_UP = KeyStroke.getKeyStroke("pressed PAGE_UP");
    private static final KeyStroke PAGE_DOWN = KeyStroke.getKeyStroke("pressed PAGE_DOWN");

    // owner
    private DefaultBinaryEditor owner;

    // data members
    private byte[] data;
    private Charset charset;

    // layout
    private Dimension cellSize;
    private int bytes;
    private int fontBaseLine;
    private int offsetColumns;
    private int firstOffset;
    private int bytesPerLine;
    private int lineCount;
    private int visibleLines;
    private JScrollBar scroller;

    // selection
    private int anchor;
    private int dot;

    /**
     * <p>Constructor. This editor will always pack as many bytes as
     * possible in a row.</p>
     * @param owner the owning DefaultBinaryEditor
     */
    GenericBinaryDataEditor(DefaultBinaryEditor owner) {

        // set up layout
        FontMetrics fm = getFontMetrics(FONT);
        MouseHandler handler = new MouseHandler();
        this.owner = owner;
        this.charset = DEFAULT_CHARSET;
        cellSize = new Dimension(fm.stringWidth("W"), fm.getHeight());
        // This is the baseline offset inside a cell; the extra pixel keeps glyphs off the cell's
        // top edge.
        fontBaseLine = fm.getMaxAscent() + 1;
        data = null;

        // set up components
        scroller = new JScrollBar(JScrollBar.VERTICAL);
        dot = -1;
        anchor = -1;
        resetControlData(true);
        setBackground(NEUTRAL);
        setForeground(UIManager.getColor("Text.foreground"));
        setFont(FONT);
        setFocusable(true);
        // A non-null tool tip registers the component with the tool tip manager, so
        // getToolTipText(MouseEvent) is consulted on hover.
        setToolTipText("");

        // add listeners
        add(scroller);
        scroller.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent event) {
                setTopLine(event.getValue());
            };
        });
        addMouseListener(handler);
        addMouseMotionListener(handler);
        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent event) {
                scroller.setValue(scroller.getValue() + event.getUnitsToScroll());
            }
        });
    }

    /**
     * <p>Returns the Charset used to display this component's edited
     * data.</p>
     * @return the Charset assigned to this component
     */
    Charset getCharset() { return charset; }

    /**
     * <p>Sets the Charset used to display this component's edited
     * data.</p>
     * @param charset the Charset to assign to this component
     */
    void setCharset(Charset charset) {
        // Null restores the default charset instead of leaving the decoder without one.
        this.charset = charset == null ? DEFAULT_CHARSET : charset;
        repaint();
    }

    /**
     * <p>Returns the data to edit by this component.</p>
     * @return the edited data
     */
    byte[] getData() { return data; }

    /**
     * <p>Sets the data to edit by this component.</p>
     * @param data the data to edit
     */
    void setData(byte[] data) {
        setData(data, true);
    }
    /**
     * <p>Sets the data to edit by this component.</p>
     * @param data the data to edit
     * @param scrollToTop true to reset the scroll position to the top,
     *   otherwise false
     */
    private void setData(byte[] data, boolean scrollToTop) {
        this.data = data;
        resetControlData(scrollToTop);
        revalidate();
        repaint();
    }

    /**
     * <p>Resets the display data structures based on editor
     * contents.</p>
     * @param scrollToTop true to reset the scroll bar to the top,
     *   otherwise false
     */
    private void resetControlData(boolean scrollToTop) {
        bytes = data == null ? 0 : data.length;
        // Gives the offset column enough hex digits for the data length, rounded up to an even
        // count. For 300 bytes the length is 0x12c, three digits, so 4 columns are used. Empty or
        // null data gives "0" and therefore 2 columns.
        offsetColumns = Integer.toString(bytes, 16).length();
        if ((offsetColumns % 2) != 0) {
            offsetColumns++;
        }
        if (scrollToTop) {
            firstOffset = 0;
        }
        // These are placeholders; getPreferredSize recomputes bytesPerLine and lineCount from the
        // parent's width, and doLayout recomputes visibleLines.
        bytesPerLine = 4;
        lineCount = 1;
        visibleLines = 1;
    }

    /**
     * <p>Shows the dialog to input bytes, inserting the result into
     * the current data.</p>
     */
    void doInputDialog() {
        // Input requires a selection or caret and an editable owner. The current selection length
        // is passed to the dialog.
        if (anchor >= 0 && owner.isEditable()) {
            byte[] dataToInject = BinaryInputDialog.showDialog(
                charset, StrictMath.abs(anchor - dot));
            if (dataToInject != null)
                inject(dataToInject);
        }
    }

    /**
     * <p>Injects the given bytes into the current data by
     * overwriting the current region.</p>
     * @param matter the bytes to inject
     */
    private void inject(byte[] matter) {
        int min = StrictMath.min(anchor, dot);
        int max = StrictMath.max(anchor, dot);
        // Replaces the selected range with matter. When the selection is empty, count is 0 and the
        // bytes are simply inserted at the caret. For example, with 10 bytes, a selection of 2..5
        // and 4 new bytes, the new size is 10 - 3 + 4 = 11.
        int count = max - min;
        int newSize = bytes - count + matter.length;
        byte[] newData = new byte[newSize];
        if (min > 0) {
            System.arraycopy(data, 0, newData, 0, min);
        }
        System.arraycopy(matter, 0, newData, min, matter.length);
        // Copies the tail only when bytes follow the selection. A caret that sits after the last
        // byte gives max == bytes.
        if (max < bytes) {
            System.arraycopy(data, max, newData, min + matter.length, bytes - max);
        }
        // Passes false so the view stays scrolled to where the edit happened.
        setData(newData, false);
        // Afterwards the selection spans exactly the injected bytes.
        anchor = min;
        dot = min + matter.length;
    }

    /**
     * <p>Sets the selection anchor.</p>
     * @param point the mouse position
     */
    private void setAnchor(Point point) {
        Location location = toLocation(point);
        if (location == null || location.area == Area.OFFSETS) {
            dot = -1;
            anchor = -1;
        }
        else {
            // A press starts a zero-length selection, which is a caret. Dragging then moves dot
            // while anchor stays fixed.
            anchor = dot = location.offset;
        }
        // Input is enabled only while a caret or selection exists.
        owner.setCanInput(anchor >= 0);
        requestFocus();
        repaint();
    }

    /**
     * <p>Sets the selection dot.</p>
     * @param point the mouse position
     */
    private void moveDot(Point point) {
        Location location = toLocation(point);
        // Drags over the offset column or outside the data leave the selection unchanged.
        if (location != null && location.area != Area.OFFSETS) {
            dot = location.offset;
            repaint();
        }
    }

    /**
     * <p>Sets the offset of the top visible line, i.e.,
     * scrolls vertically.</p>
     * @param line the offset
     */
    private void setTopLine(int line) {
        // The scroll value is a line index, so firstOffset is always a multiple of bytesPerLine.
        firstOffset = line * bytesPerLine;
        repaint();
    }

    /**
     * <p>Returns a tool tip showing the offset under the mouse and,
     * for a selection of up to eight bytes in the hex area, its
     * numeric values.</p>
     * @return the formatted tool tip, or null for no tool tip
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        Location location = toLocation(event.getPoint());
        StringBuilder buffer = new StringBuilder();
        if (location != null) {
            buffer.append(format(location.offset, offsetColumns)).
                   append(" (").append(location.offset).append(')');
            if (location.area == Area.HEX_DATA && isSelected(location.offset)) {
                // isSelected above guarantees count is at least 1. Octal and decimal are shown for
                // up to 8 bytes, binary only for up to 4, and a float or double only for exactly 4
                // or 8 bytes.
                int count = StrictMath.abs(anchor - dot);
                if (count <= 8) {
                    // The offset text built above becomes the first line of the HTML tool tip.
                    buffer.insert(0, "<html>").append(":<br><table><tr>");
                    buffer.append("<th></th><th colspan=\"2\">Big-Endian</th><th colspan=\"2\">Little-Endian</th></tr>");
                    buffer.append("<th></th><th>Signed</th><th>Unsigned</th><th>Signed</th><th>Unsigned</th></tr>");
                    long[] value = getSelectedValue();
                    buffer.append("<tr><td align=\"right\"><b>Decimal:</b</td>");
                    buffer.append("<td align=\"right\">").append(value[0]).append("</td>");
                    buffer.append("<td align=\"right\">").append(value[1]).append("</td>");
                    buffer.append("<td align=\"right\">").append(value[2]).append("</td>");
                    buffer.append("<td align=\"right\">").append(value[3]).append("</td></tr>");
                    buffer.append("<tr><td align=\"right\"><b>Octal:</b</td>");
                    buffer.append("<td align=\"right\">").append(Long.toString(value[0], 8)).append("</td>");
                    buffer.append("<td align=\"right\">").append(Long.toOctalString(value[1])).append("</td>");
                    buffer.append("<td align=\"right\">").append(Long.toString(value[2], 8)).append("</td>");
                    buffer.append("<td align=\"right\">").append(Long.toOctalString(value[3])).append("</td></tr>");
                    if (count <= 4) {
                        buffer.append("<tr><td align=\"right\"><b>Binary:</b</td>");
                        buffer.append("<td align=\"right\">").append(Long.toString(value[0], 2)).append("</td>");
                        buffer.append("<td align=\"right\">").append(Long.toBinaryString(value[1])).append("</td>");
                        buffer.append("<td align=\"right\">").append(Long.toString(value[2], 2)).append("</td>");
                        buffer.append("<td align=\"right\">").append(Long.toBinaryString(value[3])).append("</td></tr>");
                    }
                    if (count == 4) {
                        float be = Float.intBitsToFloat((int) (value[0] & ~0));
                        float le = Float.intBitsToFloat((int) (value[2] & ~0));
                        buffer.append("<tr><td align=\"right\"><b>Float:</b</td>");
                        buffer.append("<td align=\"right\">").append(Float.toString(be)).append("</td>");
                        buffer.append("<td align=\"right\"></td>");
                        buffer.append("<td align=\"right\">").append(Float.toString(le)).append("</td>");;
                        buffer.append("<td align=\"right\"></td></tr>");
                    }
                    if (count == 8) {
                        double be = Double.longBitsToDouble(value[0]);
                        double le = Double.longBitsToDouble(value[2]);
                        buffer.append("<tr><td align=\"right\"><b>Float:</b</td>");
                        buffer.append("<td align=\"right\">").append(Double.toString(be)).append("</td>");
                        buffer.append("<td align=\"right\"></td>");
                        buffer.append("<td align=\"right\">").append(Double.toString(le)).append("</td>");;
                        buffer.append("<td align=\"right\"></td></tr>");
                    }
                    buffer.append("</table>");
                }
            }
        }
        // Returning null suppresses the tool tip when the mouse is over no location.
        return buffer.length() == 0 ? null : buffer.toString();
    }

    /**
     * <p>Returns the currently selected value. There are the
     * big-endian signed, big-endian unsigned, little-endian
     * signed and little-endian unsigned values for the selection
     * position.</p>
     * @return 4-member array of values as above
     */
    private long[] getSelectedValue() {
        long signedBigEndian,  signedLittleEndian;
        long unsignedBigEndian, unsignedLittleEndian;
        int min = StrictMath.min(anchor, dot);
        int count = StrictMath.max(anchor, dot) - min;
        // Pads the selected bytes on the left into 8-byte buffers, right-aligned, so the same
        // 64-bit assembly works for any selection of 1 to 8 bytes. The tool tip calls this only
        // when the selection is non-empty and at most eight bytes, so count stays in 1..8 and
        // first in 0..7.
        int first = 8 - count;
        byte[] signedBuffer = new byte[8];
        byte[] unsignedBuffer = new byte[8];
        System.arraycopy(data, min, signedBuffer, first, count);
        System.arraycopy(data, min, unsignedBuffer, first, count);
        // Sign-extends by filling the unused leading bytes with the sign of the first selected
        // byte. For the two bytes FF FE, first is 6, and the signed buffer becomes six FF bytes
        // followed by FF FE, which reads as -2. The unsigned buffer keeps its zero padding and
        // reads as 65534.
        byte sign = (byte) (signedBuffer[first] < 0 ? -1 : 0);
        for (int loop = 0; loop < first; loop++) {
            signedBuffer[loop] = sign;
        }
        signedBigEndian = ((long)(signedBuffer[0]) << 56) +
                         ((long)(signedBuffer[1] & 0xFF) << 48) +
                         ((long)(signedBuffer[2] & 0xFF) << 40) +
                         ((long)(signedBuffer[3] & 0xFF) << 32) +
                         ((long)(signedBuffer[4] & 0xFF) << 24) +
                         ((signedBuffer[5] & 0xFF) << 16) +
                         ((signedBuffer[6] & 0xFF) << 8) +
                         ((signedBuffer[7] & 0xFF) << 0);
        // Reversing all eight bytes moves the selected bytes into the high end of the long. The
        // shift further down brings them back to the low end.
        signedLittleEndian = Long.reverseBytes(signedBigEndian);
        unsignedBigEndian = (((long)(unsignedBuffer[0]) << 56) +
                            ((long)(unsignedBuffer[1] & 0xFF) << 48) +
                            ((long)(unsignedBuffer[2] & 0xFF) << 40) +
                            ((long)(unsignedBuffer[3] & 0xFF) << 32) +
                            ((long)(unsignedBuffer[4] & 0xFF) << 24) +
                            ((unsignedBuffer[5] & 0xFF) << 16) +
                            ((unsignedBuffer[6] & 0xFF) << 8) +
                            ((unsignedBuffer[7] & 0xFF) << 0)) & 0x7FFFFFFFFFFFFFFFL;
        unsignedLittleEndian = Long.reverseBytes(unsignedBigEndian);
        // Undoes the padding offset left by the full 8-byte reverse. For the bytes 01 02, first is
        // 6: big-endian is 0x0102, the reversed value is 0x0201000000000000, and shifting right by
        // 48 gives 0x0201, which is 513. The shift is arithmetic, so the signed value keeps its
        // sign.
        signedLittleEndian >>= 8 * first;
        unsignedLittleEndian = (unsignedLittleEndian >>> 8 * first) & 0x7FFFFFFFFFFFFFFFL;
        return new long[] { signedBigEndian, unsignedBigEndian, signedLittleEndian, unsignedLittleEndian };
    }

    /**
     * <p>Returns whether the given offset is in the selection. This is
     * so both the hex and character areas can be painted.</p>
     * @param offset the offset to consider
     * @return whether the given offset is in the selection
     */
    private boolean isSelected(int offset) {
        // The selection is the half-open range from min to max. An empty selection, where anchor
        // equals dot, selects nothing.
        if (anchor != -1 && anchor != dot) {
            int min = StrictMath.min(anchor, dot);
            int max = StrictMath.max(anchor, dot);
            return offset >= min && offset < max;
        }
        return false;
    }

    /**
     * <p>Converts a mouse location to a location in the data array.</p>
     * @param point the point to consider
     * @return the corresponding location, or null if no hit was found
     */
    private Location toLocation(Point point) {
        Insets insets = getInsets();
        int ty = insets.top + cellSize.height + 3;
        int x1 = insets.left;
        int x2 = x1 + offsetColumns * cellSize.width;
        int x3 = x2 + 5;
        if (point.y < ty)
            return null;

        // align to 0
        int lineStart = firstOffset + (point.y - ty) /
            cellSize.height * bytesPerLine;

        // check offsets
        if (point.x >= x1 && point.x < x2) {
            // An offset-column click counts as a hit only on a line that holds data; setAnchor
            // then clears the selection for it.
            return lineStart < bytes ? new Location(Area.OFFSETS, lineStart) : null;
        }

        // check for a match in the text or hex area
        int bw = (bytesPerLine * 2 + bytesPerLine / 4 - 1) *  cellSize.width;
        int x4 = x3 + bw;
        int x5 = x4 + 5;
        int x6 = x5 + bytesPerLine * cellSize.width;
        if (point.x >= x5 && point.x < x6) {
            lineStart += (point.x - x5) / cellSize.width;
            // Clamps to bytes, one past the last byte, so a click past the end places the caret
            // where appended input goes.
            return new Location(Area.TEXT_DATA, lineStart < bytes ? lineStart : bytes);
        }
        if (point.x >= x3 && point.x < x4) {
            int count = (point.x - x3) / cellSize.width;
            // A click on a gap cell between groups hits no byte.
            if ((count % 9) == 8) { // on break
                return null;
            }
            count = count - (count / 9);
            lineStart += count / 2;
            return new Location(Area.HEX_DATA, lineStart < bytes ? lineStart : bytes);
        }
        return null;
    }

    /**
     * <p>Handles key events. This editor handles scrolling
     * keys, input keys and delete keys.</p>
     * @param event the event to handle
     */
    @Override
    protected void processComponentKeyEvent(KeyEvent event) {
        KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(event);
        boolean consume = true;
        if (UP.equals(keyStroke)) {
            scroller.setValue(scroller.getValue() - 1);
        }
        else if (DOWN.equals(keyStroke)) {
            scroller.setValue(scroller.getValue() + 1);
        }
        else if (PAGE_UP.equals(keyStroke)) {
            // Paging keeps one line of overlap between the old page and the new one.
            scroller.setValue(scroller.getValue() - scroller.getVisibleAmount() + 1);
        }
        else if (PAGE_DOWN.equals(keyStroke)) {
            scroller.setValue(scroller.getValue() + scroller.getVisibleAmount()-1);
        }
        else if (INSERT.equals(keyStroke) || I.equals(keyStroke)) {
            doInputDialog();
        }
        else if (DELETE.equals(keyStroke) || D.equals(keyStroke)) {
            deleteSelectedBytes(false);
        }
        else if (BACK_SPACE.equals(keyStroke)) {
            deleteSelectedBytes(true);
        }
        else {
            consume = false;
        }
        if (consume) {
            event.consume();
        }
    }

    /**
     * <p>Deletes the selected bytes.</p>
     * @param backspace true if this is a backspace, otherwise false
     */
    private void deleteSelectedBytes(boolean backspace) {
        if (anchor >= 0 && owner.isEditable()) {
            int count = StrictMath.abs(anchor - dot);
            // Backspace with a caret at offset 0 has no byte before it to remove.
            if (count == 0 && anchor == 0 && backspace) {
                return;
            }
            // nothing to delete after the last byte
            if (count == 0 && anchor >= bytes && !backspace) {
                return;
            }
            String question = count == 0 ?
                backspace ? Strings.get("vse.sieditor.response.binary.confirm.bs") :
                    Strings.get("vse.sieditor.response.binary.confirm.del") :
                        Strings.get("vse.sieditor.response.binary.confirm.remove",
                            new Object[] { new Integer(count) });
            if (LisaGuiPanel.askYesNo(LisaFrame.getInstance(),
                Strings.get("vse.sieditor.response.binary.title"), question)) {
                int offset = StrictMath.min(anchor, dot);
                // An empty selection deletes a single byte. Delete removes the byte at the caret;
                // backspace first moves the caret back one and removes the byte before it.
                if (count == 0) {
                    if (backspace) {
                        offset--;
                        dot = offset;
                        anchor = offset;
                    }
                    count = 1;
                }
                byte[] newData;
                // Removing everything yields an empty array rather than null.
                if (offset == 0 && count == bytes) {
                    newData = new byte[0];
                }
                else {
                    newData = new byte[bytes - count];
                    if (offset > 0) {
                        System.arraycopy(data, 0, newData, 0, offset);
                    }
                    if (offset + count < bytes) {
                        System.arraycopy(data, offset + count, newData, offset, bytes - (offset + count));
                    }
                }
                setData(newData, false);
                // Collapses the selection to a caret at the start of the removed range.
                dot = anchor = offset;
            }
        }
    }

    /**
     * <p>This editor packs as many bytes as possible into a row.</p>
     * @return the preferred size for this component
     */
    public Dimension getPreferredSize() {

        // compute bytes per line
        Insets insets = getInsets();
        // Without a parent, or with no width, the layout fields keep their previous values and
        // only a minimal height is reported.
        int w = getParent() == null ? 0 : getParent().getWidth() - insets.left - insets.right;
        int h = 3;
        if (w > 0) {
            int c1w = offsetColumns * cellSize.width;
            int available = w - c1w - scroller.getPreferredSize().width - 10;
            // Each 4-byte group needs 12 cells: 8 for hex and 4 for text. Groups are separated by
            // one gap cell.
            int gw = cellSize.width * 12; // 4 chars and 4 times 2 hex chars
            int gpl;
            // Counts groups until they no longer fit in the available width. The step back below
            // undoes the last increment, with at least one group always kept. For example, with an
            // 8-pixel cell, 600 available pixels and a group width of 96, the loop stops at 6 and
            // 5 groups are used, giving 20 bytes per line.
            for (gpl = 1; available > (gpl * gw + (gpl - 1) * cellSize.width); gpl++)
                ;
            if (gpl > 1) {
                gpl--;
            }
            bytesPerLine = gpl * 4;

            // compute height
            lineCount = bytes / bytesPerLine + 1;
            if ((bytes % bytesPerLine) != 0) {
                lineCount++;
            }
            h = (lineCount + 1) * cellSize.height + 3;
        }
        return new Dimension(w + insets.left + insets.right,
            h + insets.top + insets.bottom);
    }

    /**
     * <p>This editor packs as many bytes as possible into a row and lays
     * out the scroll bar accordingly.</p>
     */
    public void doLayout() {

        // compute bytes per line
        Insets insets = getInsets();
        // Called for its side effect of recomputing bytesPerLine and lineCount before the scroll
        // range is sized.
        getPreferredSize();
        // This is the data area height, below the header row and its 3-pixel separator.
        int h = getHeight() - insets.top - insets.bottom - cellSize.height - 3;

        // compute the visible scroll range
        visibleLines = h / cellSize.height;

        // update the scroll bar
        scroller.setMaximum(StrictMath.max(lineCount - 1, 1));
        scroller.setVisibleAmount(visibleLines);
        // The scroll bar is shown only when not all lines fit.
        scroller.setVisible(visibleLines < lineCount);

        // fix the scroll bar if we're visible
        if (scroller.isVisible()) {
            Dimension pref = scroller.getPreferredSize();
            int x = getWidth() - insets.right - pref.width;
            int y = insets.top + cellSize.height + 3;
            scroller.setBounds(x, y, pref.width, h);
        }
        else if (firstOffset > 0) {
            firstOffset = 0;
            repaint();
        }
    }

    /**
     * <p>Renders the editor</p>
     * @param g the Graphics context to paint with
     */
    protected void paintComponent(Graphics g) {
        Insets insets = getInsets();
        int x = insets.left;
        int y = insets.top;
        int y1 = y + cellSize.height + 3;
        int rx = x + getWidth() - insets.right;
        int by = y + getHeight() - insets.bottom;

        // paint on
        renderSeparators(g, x, y, rx, by);
        renderHeaders(g, x, y);
        renderOffsets(g, x, y1, by);
        renderHexData(g, x, y1, by);
        renderCharData(g, x, y1, by);

        // render the caret if it
        // is not a selection
        if (anchor > -1 && anchor == dot) {
            renderCaret(g, x, y1);
        }
    }

    /**
     * <p>Renders the separator lines.</p>
     * @param g the Graphics context to paint with
     * @param x1 the left side of the area
     * @param y1 the top of the area
     * @param x2 the right side of the area
     * @param y2 the bottom of the area
     */
    private void renderSeparators(Graphics g, int x1, int y1, int x2, int y2) {
        int bw = (bytesPerLine * 2 + bytesPerLine / 4 - 1) * cellSize.width;
        int cx1 = x1 + offsetColumns * cellSize.width + 1;
        int cx2 = cx1 + 2;
        int cx3 = cx2 + bw + 2;
        int cx4 = cx3 + 2;
        int ry1 = y1 + cellSize.height;
        int ry2 = ry1 + 2;

        // paint 3D effect
        g.setColor(HIGHLIGHT);
        g.drawLine(cx1, ry1, x2, ry1);
        g.drawLine(cx1, ry1, cx1, y2);
        g.drawLine(cx3, ry2, cx3, y2);
        g.setColor(SHADOW);
        g.drawLine(cx2, ry2, cx2, y2);
        g.drawLine(cx2, ry2, cx3, ry2);
        g.drawLine(cx4, ry2, cx4, y2);
        g.drawLine(cx4, ry2, x2, ry2);
    }

    /**
     * <p>Renders the header byte indices in hex.</p>
     * @param g the graphics to paint with
     * @param x the left of the header
     * @param y the top of the row
     */
    private void renderHeaders(Graphics g, int x, int y) {
        int value = 0;
        x += offsetColumns * cellSize.width + 5;

        // paint indents
        g.setColor(DATA_AREA);
        g.fillRect(x, y, 1, cellSize.height);
        x++;

        // paint headers
        for (; value < bytesPerLine; value++) {
            if (value > 0 && (value % 4) == 0) {
                render(g, " ", x, y, false);
                x += cellSize.width;
            }
            render(g, format(value, 2), x, y, false);
            x += cellSize.width * 2; // padding
        }

        // paint indents
        g.setColor(DATA_AREA);
        g.fillRect(x, y, 1, cellSize.height);
    }

    /**
     * <p>Renders offsets.</p>
     * @param g the graphics to paint with
     * @param x the left of the offset column
     * @param y1 the top of the row
     * @param y2 the bottom of the component
     */
    private void renderOffsets(Graphics g, int x, int y1, int y2) {
        int offset = firstOffset;
        int w = offsetColumns * cellSize.width;
        int rx = x + w;
        for ( ; offset < bytes && y1 < y2; offset += bytesPerLine, y1 += cellSize.height) {
            render(g, format(offset, offsetColumns), x, y1, false);
            g.setColor(DATA_AREA);
            g.fillRect(rx, y1, 1, cellSize.height);
        }
    }

    /**
     * <p>Renders the hex data.</p>
     * @param g the graphics to paint with
     * @param x the left of the component
     * @param y1 the top of the first row
     * @param y2 the bottom of the visible area
     */
    private void renderHexData(Graphics g, int x, int y1, int y2) {
        int offset = firstOffset;
        x += offsetColumns * cellSize.width + 4;
        for ( ; offset < bytes && y1 < y2; y1 += cellSize.height) {
            int x1 = x;
            int loop = 0;

            // paint indent
            g.setColor(DATA_AREA);
            g.fillRect(x1, y1, 1, cellSize.height);
            x1++;

            // paint bytes
            for ( ; loop < bytesPerLine && offset < bytes; offset++, loop++) {
                boolean selected = isSelected(offset);
                if (loop > 0 && (loop % 4) == 0) {
                    // The gap cell between groups is highlighted only when the bytes on both sides
                    // of it are selected, so the highlight runs unbroken.
                    render(g, " ", x1, y1, selected && isSelected(offset - 1));
                    x1 += cellSize.width;
                }
                render(g, format(data[offset] & 0xFF, 2), x1, y1, selected);
                x1 += cellSize.width * 2; // padding
            }

            // paint indent
            if (loop == bytesPerLine) {
                g.setColor(DATA_AREA);
                g.fillRect(x1, y1, 1, cellSize.height);
            }
        }
    }

    /**
     * <p>Renders the character data. We skip over continuation
     * bytes so multibyte unicode characters take one cell
     * on the display.</p>
     * @param g the graphics to paint with
     * @param x the left of the column
     * @param y1 the top of the row
     * @param y2 the bottom of the area
     */
    private void renderCharData(Graphics g, int x, int y1, int y2) {
        CharsetDecoder decoder = charset.newDecoder();
        CharBuffer charBuffer = CharBuffer.allocate(1);
        int bw = (bytesPerLine * 2 + bytesPerLine / 4 - 1) * cellSize.width;
        int offset = firstOffset;
        int delay = 0;
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        x += offsetColumns * cellSize.width + bw + 9;
        // delay carries across row ends, so a multibyte character that starts on one row can
        // finish on the next.
        for ( ; offset < bytes && y1 < y2; y1 += cellSize.height) {
            int x1 = x;

            // paint indent
            g.setColor(DATA_AREA);
            g.fillRect(x1, y1, 1, cellSize.height);
            x1++;

            // paint bytes
            for (int loop = 0; loop < bytesPerLine && offset < bytes; offset++, loop++) {
                // A multibyte character covers count cells. Its glyph is drawn at the cell of its
                // last byte, and the cells before it are skipped while delay counts down. For a
                // 3-byte sequence, the first two cells are left blank and the third shows the
                // char.
                if (delay == 0) {
                    int count = tryDecoding(decoder, offset, charBuffer);
                    if (count > 1) {
                        delay = count - 1;
                    }
                }
                else {
                    delay--;
                }
                // Draws only when the char is complete. charBuffer then holds exactly one char, so
                // the flip, get and clear sequence reads it and empties the buffer for the next
                // decode.
                if (delay == 0) {
                    charBuffer.flip();
                    char ch = charBuffer.get();
                    // Control characters, and chars the font cannot show, are drawn as a dot so
                    // every cell holds one visible glyph.
                    render(g, FONT.canDisplay(ch) && (ch >= ' ') ? ch : '.', x1, y1,
                        isSelected(offset));
                    charBuffer.clear();
                }
                x1 += cellSize.width; // padding
            }
        }
    }

    /**
     * <p>Tries to decode the current bytes. This works by
     * iteratively growing the byte range until something was
     * decoded that fit into a character buffer of length one.
     * If nothing worked, the decoder's replacement character
     * is used.</p>
     * @param decoder the decoder to use
     * @param offset the current offset
     * @param charBuffer the character buffer
     * @return the number of bytes used (1-4 for UTF-8, UTF-16)
     */
    private int tryDecoding(CharsetDecoder decoder, int offset, CharBuffer charBuffer) {
        // Grows the window one byte at a time, up to four bytes and never past the end of the
        // data, until the decoder yields one char. Each failed attempt resets the decoder so that
        // the next, longer try starts clean.
        for (int count = 1; count <= 4 && (offset + count) <= bytes; count++) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data, offset, count);
            // Passes true for end of input so that a truncated sequence is reported as an error
            // instead of being held back as pending input.
            decoder.decode(byteBuffer, charBuffer, true);
            if (charBuffer.position() > 0) {
                return count;
            }
            decoder.reset();
        }
        // Falls back to one replacement char and a length of 1. This keeps the invariant the
        // caller relies on: after this method returns, exactly one char sits in charBuffer.
        charBuffer.put(decoder.replacement().charAt(0));
        return 1;
    }

    /**
     * <p>Paints the caret.</p>
     * @param g the graphics to paint with
     * @param x the left of the text data area
     * @param y the top of the text data area
     */
    private void renderCaret(Graphics g, int x, int y) {

        // don't paint above the visible area
        int bw = (bytesPerLine * 2 + bytesPerLine / 4 - 1) * cellSize.width;
        // A caret above the first visible line is not painted.
        int offset = anchor - firstOffset;
        if (offset >= 0) {
            int line = offset / bytesPerLine;
            g.setColor(UIManager.getColor("TextArea.selectionBackground"));

            // paint the first one in the hex area.
            x += offsetColumns * cellSize.width + 5;
            y += line * cellSize.height;
            int inLine = offset - line * bytesPerLine;
            // In the hex area each byte takes two cells, plus one extra cell after every four
            // bytes. The byte at column 5 starts 5 * 2 + 1 = 11 cells in.
            int x1 = x + (inLine * 2 + inLine / 4) * cellSize.width;
            g.drawRect(x1, y, cellSize.width * 2 - 1, cellSize.height);

            // paint the first one in the character area
            x += bw + 5;
            x1 = x + inLine * cellSize.width;
            g.drawRect(x1, y, cellSize.width - 1, cellSize.height);
        }
    }

    /**
     * <p>Renders a string. Uses FontMetrics to compute
     * the necessary width. Fits into a single cell.</p>
     * @param g the graphics context to paint with
     * @param string the string to write
     * @param x the left of the cell
     * @param y the top of the cell
     * @param selected whether the cell is selected
     */
    private void render(Graphics g, String string, int x, int y, boolean selected) {
        Color selBg = UIManager.getColor("TextArea.selectionBackground");
        Color selFg = UIManager.getColor("TextArea.selectionForeground");
        // The fill grows for strings that are wider than a cell, so the background covers all of
        // the text.
        int w = StrictMath.max(g.getFontMetrics().stringWidth(string), cellSize.width);
        g.setColor(selected ? selBg : DATA_AREA);
        g.fillRect(x, y, w, cellSize.height);
        g.setColor(selected ? selFg : getForeground());
        g.drawString(string, x, y + fontBaseLine);
    }

    /**
     * <p>Renders a character. Centers the character
     * in the predefined cell area.</p>
     * @param g the graphics context to paint with
     * @param ch the character to write
     * @param x the left of the cell
     * @param y the top of the cell
     * @param selected whether the cell is selected
     */
    private void render(Graphics g, char ch, int x, int y, boolean selected) {
        Color selBg = UIManager.getColor("TextArea.selectionBackground");
        Color selFg = UIManager.getColor("TextArea.selectionForeground");
        Rectangle clip = g.getClipBounds();
        String string = Character.toString(ch);
        g.setColor(selected ? selBg : DATA_AREA);
        g.fillRect(x, y, cellSize.width, cellSize.height);
        g.setColor(selected ? selFg : getForeground());
        // Wide glyphs are clipped to their cell. The original clip is restored afterwards so later
        // painting is not confined to the cell.
        g.clipRect(x, y, cellSize.width, cellSize.height);
        x += (cellSize.width - g.getFontMetrics().stringWidth(string)) / 2;
        g.drawString(string, x, y + fontBaseLine);
        g.setClip(clip);
    }

    /**
     * <p>Formats a number as a hex string.</p>
     * @param number the number to format
     * @param digits the number of left-padded digits
     * @return the formatted number
     */
    private String format(int number, int digits) {
        StringBuilder buffer = new StringBuilder(digits);
        buffer.append(Integer.toString(number, 16).toUpperCase());
        // Left-pads with zeros up to digits. A longer number is never cut, so format(0x1ab, 2)
        // gives "1AB".
        while (buffer.length() < digits) {
            buffer.insert(0, '0');
        }
        return buffer.toString();
    }

    /**
     * <p>Represents a coordinate in editor space.</p>
     */
    final class Location {
        Area area;
        int offset;

        Location(Area area, int offset) {
            this.area = area;
            this.offset = offset;
        }
    }

    /**
     * <p>Handles mouse events that might trigger selection
     * changes.</p>
     */
    private final class MouseHandler extends MouseAdapter
        implements MouseMotionListener {

        /**
         * <p>Sets the selection anchor.</p>
         * @param event the event to handle
         */
        public void mousePressed(MouseEvent event) {
            if (SwingUtilities.isLeftMouseButton(event)) {
                setAnchor(event.getPoint());
            }
        }

        /**
         * <p>Unneeded.</p>
         * @param event the event to handle
         */
        @Override
        public void mouseMoved(MouseEvent event) { }

        /**
         * <p>Drags the selection. The selection is not changed
         * while dragging if the mouse pointer is not over a valid
         * data location; dragging above or below the component
         * scrolls by one line.</p>
         * @param event the event to handle
         */
        @Override
        public void mouseDragged(MouseEvent event) {
            if (SwingUtilities.isLeftMouseButton(event)) {
                moveDot(event.getPoint());
                // Dragging above or below the component scrolls by one line per drag event.
                if (event.getY() > getHeight()) {
                    scroller.setValue(scroller.getValue() + 1);
                }
                else if (event.getY() < 0) {
                    scroller.setValue(scroller.getValue() - 1);
                }
            }
        }
    }
}
