/*
 * Draws the rows of a ThinkScaleCompanionEditor.Model as a step graph of think-scale percentage
 * against elapsed time, and lets the user edit that graph with the mouse. Each paint renders the Y
 * axis, the X axis, the grid, the selection band and the transitions, in that order, and rebuilds
 * the hotspots list along the way; each hotspot is a rectangle with a cursor, a tooltip and click
 * or drag behaviour. MouseHandler finds the hotspot under the pointer, keeps the pressed drag
 * target and sends each drag to it. Drags write into the model, whose table events call readjust
 * to rescale and repaint. The pixel fields zeroX, maxX, zeroY and maxThinkScaleY are set only
 * while painting, so the coordinate conversions depend on an earlier paint.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class ThinkScaleGraph
extends ScrollableJPanel
implements TableModelListener {
    private static final Color TRANSITION_COLOR = new Color(0, 0, 128);
    /**
     * Cap 2 and join 0 are BasicStroke.CAP_SQUARE and JOIN_MITER; the dash is 3 px on and 3 px
     * off, and it is used for the grid lines.
     */
    private static final Stroke DASHED = new BasicStroke(1.0f, 2, 0, 10.0f, new float[]{3.0f, 3.0f}, 0.0f);
    private static final Color SELECTION_AREA_COLOR = new Color(255, 250, 190);
    private static final Color SELECTION_LINE_COLOR = SELECTION_AREA_COLOR.darker();
    /**
     * This label is never shown; getPreferredSize uses it to measure text in the reduced font.
     */
    private JLabel sizer;
    /**
     * This is the time value placed at maxX; tsToX divides by it.
     */
    private long duration;
    /**
     * This is the top of the Y axis: at least 500, and raised to the largest think scale in the
     * model.
     */
    private int maxThinkScale;
    /**
     * zeroX, maxX, zeroY and maxThinkScaleY are pixel positions written by renderXAxis and
     * renderYAxis during paint, and read by tsToX, xToTS, thinkScaleToY and yToThinkScale.
     */
    private int zeroX;
    private int maxX;
    private int zeroY;
    private int maxThinkScaleY;
    /**
     * selectedX1 is the pixel x where a background drag started and selectedX2 is its moving end,
     * so X1 may be greater than X2; -1 in both means no selection.
     */
    private int selectedX1;
    private int selectedX2;
    /**
     * This list is cleared and refilled on every paint. findHotSpot takes the first match in
     * insertion order, so the background spot, which is added last, only catches points that no
     * other spot covers.
     */
    private List<HotSpot> hotspots;
    private ThinkScaleCompanionEditor.Model model;

    /**
     * Inclusive range test that accepts the bounds in either order, so isBetween(5, 8, 3) is true.
     * With no selection (-1, -1), any non-negative x fails.
     */
    private static boolean isBetween(int number, int n1, int n2) {
        int min = StrictMath.min(n1, n2);
        int max = StrictMath.max(n1, n2);
        return min <= number && number <= max;
    }

    private static boolean isBetween(long number, long n1, long n2) {
        long min = StrictMath.min(n1, n2);
        long max = StrictMath.max(n1, n2);
        return min <= number && number <= max;
    }

    /**
     * The derived font is three quarters of the label default; for example, 12 pt becomes 9 pt.
     * The empty tooltip text registers the panel with Swing's tooltip manager, so
     * getToolTipText(MouseEvent) is asked on hover. Listening to the model makes every edit
     * rescale and repaint the graph.
     */
    ThinkScaleGraph(ThinkScaleCompanionEditor.Model model) {
        super(null);
        MouseHandler handler = new MouseHandler();
        this.model = model;
        this.sizer = new JLabel();
        this.hotspots = new ArrayList<>();
        this.selectedX2 = -1;
        this.selectedX1 = -1;
        Font font = this.sizer.getFont();
        font = font.deriveFont(font.getSize2D() * 0.75f);
        this.sizer.setFont(font);
        this.setForceWidth(false);
        this.setBackground(Color.white);
        this.setFont(font);
        this.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        this.setToolTipText("");
        model.addTableModelListener(this);
        this.addMouseListener(handler);
        this.addMouseMotionListener(handler);
    }

    String getDuration() {
        return ThinkScaleCompanion.toTSString(this.duration);
    }

    long getDurationNumber() {
        return this.duration;
    }

    void setDuration(String duration) {
        this.duration = ThinkScaleCompanion.fromTSString(duration);
        this.readjust();
    }

    /**
     * The dialog returns null when nothing is chosen; in that case the duration and the graph stay
     * as they are.
     */
    void updateDuration() {
        Long newDuration = ThinkScaleDurationDialog.showDialog(this.duration, this.model);
        if (newDuration != null) {
            this.duration = newDuration;
            this.readjust();
        }
    }

    private void updateControlInfo() {
        this.findHighestThinkScale();
    }

    /**
     * Column -1 of the model yields the whole TransitionPoint row. For example, rows with scales
     * 120 and 650 give 650, while rows that all stay under 500 give 500.
     */
    private void findHighestThinkScale() {
        this.maxThinkScale = 500;
        for (int x = 0; x < this.model.getRowCount(); ++x) {
            TransitionPoint point = (TransitionPoint)this.model.getValueAt(x, -1);
            this.maxThinkScale = StrictMath.max(this.maxThinkScale, point.getThinkScale());
        }
    }

    /**
     * Repaints only when a selection exists; markSelection(-1) puts both ends back to the
     * no-selection value.
     */
    private void clearSelection() {
        if (this.selectedX1 != -1) {
            this.markSelection(-1);
        }
    }

    private void markSelection(int x) {
        this.selectedX2 = x;
        this.selectedX1 = x;
        this.repaint();
    }

    /**
     * Runs on every model change: it rescales the Y range first, so that layout and paint use the
     * new maximum.
     */
    private void readjust() {
        this.updateControlInfo();
        this.revalidate();
        this.repaint();
    }

    @Override
    public void tableChanged(TableModelEvent event) {
        this.readjust();
    }

    /**
     * Returns the first spot in list order that contains the event point, or null if none does.
     */
    private HotSpot findHotSpot(MouseEvent event) {
        for (HotSpot spot : this.hotspots) {
            if (!spot.contains(event)) continue;
            return spot;
        }
        return null;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        HotSpot spot = this.findHotSpot(event);
        // A null result suppresses the tooltip, for example over the axis labels, which have no
        // hotspot.
        return spot == null ? null : spot.getToolTipText();
    }

    /**
     * The width is a fixed 100 px plus insets. The height is four label lines measured with the
     * maximum Y value's text; for example, a 15 px line and 2 px insets give 64.
     */
    @Override
    public Dimension getPreferredSize() {
        this.updateControlInfo();
        this.sizer.setText(Integer.toString(this.maxThinkScale));
        Dimension pref = this.sizer.getPreferredSize();
        Insets insets = this.getInsets();
        int w = insets.left + insets.right + 100;
        int h = pref.height * 4 + insets.top + insets.bottom;
        return new Dimension(w, h);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Insets insets = this.getInsets();
        Graphics2D g2 = (Graphics2D)g;
        int w = this.getWidth() - insets.left - insets.right;
        int h = this.getHeight() - insets.top - insets.bottom;
        Rectangle rect = new Rectangle(insets.left, insets.top, w, h);
        this.hotspots.clear();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setColor(this.getBackground());
        g2.fill(rect);
        List<Integer> yList = this.renderYAxis(g2, rect);
        List<Integer> xList = this.renderXAxis(g2, rect);
        this.renderGraphBackground(g2, rect, xList, yList);
        this.renderTransitions(g2);
        g2.setColor(Color.gray);
        g2.draw(rect);
        this.hotspots.add(new BackgroundHotSpot(rect));
    }

    /**
     * The label column is as wide as the maxThinkScale text, which is the widest Y label. zeroY
     * leaves one text line plus 8 px below the plot for the X labels. Ticks are drawn at 0, at the
     * maximum, and then at the subdivisions.
     */
    private List<Integer> renderYAxis(Graphics2D g2, Rectangle rect) {
        g2.setColor(Color.black);
        String maxText = Integer.toString(this.maxThinkScale);
        ArrayList<Integer> result = new ArrayList<Integer>();
        FontMetrics fm = g2.getFontMetrics();
        int d = fm.getMaxAscent();
        int d2 = d / 2;
        int r1 = rect.x + fm.stringWidth(maxText);
        int r3 = r1 + 6;
        this.zeroY = rect.y + rect.height - fm.getHeight() - 8;
        this.maxThinkScaleY = rect.y + fm.getHeight() - d2;
        g2.drawLine(r3, rect.y, r3, this.zeroY);
        this.renderYTick(g2, r3, 0, this.zeroY, result);
        this.renderYTick(g2, r3, this.maxThinkScale, this.maxThinkScaleY, result);
        this.renderYTicks(g2, r3, 0, this.zeroY, this.maxThinkScale, this.maxThinkScaleY, 0, result);
        // The axis column plus 2 px is removed from the left of rect, so the later steps draw to
        // the right of the axis.
        int w = r3 - rect.x + 2;
        rect.x += w;
        rect.width -= w;
        return result;
    }

    /**
     * Bisects a Y interval while the gap is more than two text lines. depth is raised before the
     * test, so only two levels occur: for 0 to 500, the midpoint 250 is drawn first, then 125 and
     * 375, which makes at most three inner ticks.
     */
    private void renderYTicks(Graphics2D g2, int right, int lo, int loY, int hi, int hiY, int depth, List<Integer> yList) {
        FontMetrics fm = g2.getFontMetrics();
        int delta = loY - hiY;
        ++depth;
        if (delta > fm.getHeight() * 2) {
            int mid = (lo + hi) / 2;
            int midY = (loY + hiY) / 2;
            this.renderYTick(g2, right, mid, midY, yList);
            if (depth < 2) {
                this.renderYTicks(g2, right, lo, loY, mid, midY, depth, yList);
                this.renderYTicks(g2, right, mid, midY, hi, hiY, depth, yList);
            }
        }
    }

    /**
     * The tick runs from 4 px left of the axis to the axis. The label is right-aligned 6 px left
     * of the axis, and half the max ascent centres it vertically on y.
     */
    private void renderYTick(Graphics2D g2, int right, int value, int y, List<Integer> yList) {
        FontMetrics fm = g2.getFontMetrics();
        String text = Integer.toString(value);
        int r1 = right - 6;
        int r2 = r1 + 2;
        int d2 = fm.getMaxAscent() / 2;
        g2.drawLine(r2, y, right, y);
        g2.drawString(text, r1 - fm.stringWidth(text), y + d2 - 1);
        yList.add(y);
    }

    /**
     * maxX is pulled in by half the width of the duration label, so that the centred end label
     * fits. The end tick is drawn as a blue underlined link, which is what registers the
     * DurationHotSpot.
     */
    private List<Integer> renderXAxis(Graphics2D g2, Rectangle rect) {
        g2.setColor(Color.black);
        String maxText = ThinkScaleCompanion.toTSString(this.duration);
        FontMetrics fm = g2.getFontMetrics();
        ArrayList<Integer> result = new ArrayList<Integer>();
        this.zeroX = rect.x;
        this.maxX = rect.x + rect.width - fm.stringWidth(maxText) / 2;
        g2.drawLine(this.zeroX, this.zeroY + 2, this.maxX, this.zeroY + 2);
        this.renderXTick(g2, 0L, this.zeroX, result, false);
        this.renderXTick(g2, this.duration, this.maxX, result, true);
        this.renderXTicks(g2, 0L, this.zeroX, this.duration, this.maxX, this.findXDepth(fm), result);
        // From here on rect is the plot area only, from zeroX to maxX and from the top down to
        // zeroY.
        rect.width = this.maxX - rect.x;
        rect.height = this.zeroY - rect.y;
        return result;
    }

    // Deepest subdivision level whose tick labels still fit between the end labels.
    private int findXDepth(FontMetrics fm) {
        // The room left excludes half of each end label. Each inner tick needs its widest label
        // plus 32 px, and level d has 2^d-1 ticks. For example, with 300 px of room and 40 px
        // labels: level 1 needs 72, level 2 needs 216 and level 3 needs 504, so the result is 2.
        int lh = fm.stringWidth(ThinkScaleCompanion.toTSString(0L)) / 2;
        int hh = fm.stringWidth(ThinkScaleCompanion.toTSString(this.duration)) / 2;
        int room = this.maxX - this.zeroX - lh - hh;
        int depth = 1;
        while (true) {
            List<Long> ticks = this.getPossibleTicks(depth);
            int maxWidth = 0;
            for (Long value : ticks) {
                maxWidth = StrictMath.max(maxWidth, fm.stringWidth(ThinkScaleCompanion.toTSString(value.longValue())));
            }
            if ((maxWidth + 32) * ticks.size() > room) {
                return depth - 1;
            }
            ++depth;
        }
    }

    /**
     * Each pass inserts the midpoint between every adjacent pair, and the end values are dropped
     * at the end. For example, duration 8 at depth 2 goes [0,8] to [0,4,8] to [0,2,4,6,8], and the
     * result is [2,4,6].
     */
    private List<Long> getPossibleTicks(int depth) {
        ArrayList<Long> work = new ArrayList<Long>();
        work.add(new Long(0L));
        work.add(new Long(this.duration));
        for (int loop = 0; loop < depth; ++loop) {
            int inner = work.size() - 2;
            // This walks from the right so inserting at `inner + 1` does not shift the pairs still to
            // be visited.
            while (inner >= 0) {
                long lo = work.get(inner);
                long hi = work.get(inner + 1);
                work.add(inner + 1, new Long((hi + lo) / 2));
                --inner;
            }
        }
        work.remove(work.size() - 1);
        work.remove(0);
        return work;
    }

    /**
     * Draws the midpoint before testing the depth, then recurses into both halves while depth
     * remains, giving the same values as getPossibleTicks by integer halving.
     */
    private void renderXTicks(Graphics2D g2, long lo, int loX, long hi, int hiX, int depth, List<Integer> xList) {
        long mid = (lo + hi) / 2;
        int midX = (loX + hiX) / 2;
        --depth;
        this.renderXTick(g2, mid, midX, xList, false);
        if (depth > 0) {
            this.renderXTicks(g2, lo, loX, mid, midX, depth, xList);
            this.renderXTicks(g2, mid, midX, hi, hiX, depth, xList);
        }
    }

    /**
     * The tick runs from 2 px to 6 px below zeroY, and the label is centred on x beneath it. For a
     * link, the underline sits 2 px under the baseline, the hotspot covers the label, and the
     * colour is reset to black afterwards.
     */
    private void renderXTick(Graphics2D g2, long value, int x, List<Integer> xList, boolean asLink) {
        String text = ThinkScaleCompanion.toTSString(value);
        FontMetrics fm = g2.getFontMetrics();
        int y2 = this.zeroY + 6;
        int bl = y2 + fm.getMaxAscent() + 2;
        int len = fm.stringWidth(text);
        int x2 = x - len / 2;
        g2.drawLine(x, this.zeroY + 2, x, y2);
        g2.setColor(asLink ? Color.blue : Color.black);
        g2.drawString(text, x2, bl);
        if (asLink) {
            g2.drawLine(x2, bl + 2, x2 + len, bl + 2);
            g2.setColor(Color.black);
            this.hotspots.add(new DurationHotSpot(new Rectangle(x2, y2, len, bl - y2)));
        }
        xList.add(x);
    }

    /**
     * With a ranged selection, the band is filled and edged on both sides. A single-point
     * selection draws only the line at selectedX1. The grid is drawn over the band, and the
     * caller's stroke is restored at the end.
     */
    private void renderGraphBackground(Graphics2D g2, Rectangle rect, List<Integer> xList, List<Integer> yList) {
        Stroke hold = g2.getStroke();
        g2.setColor(Color.lightGray);
        g2.fill(rect);
        if (this.selectedX1 >= 0) {
            if (this.selectedX1 != this.selectedX2) {
                int sx = StrictMath.min(this.selectedX1, this.selectedX2);
                int sw = StrictMath.abs(this.selectedX2 - this.selectedX1);
                Rectangle selected = new Rectangle(sx, rect.y, sw, rect.height);
                g2.setColor(SELECTION_AREA_COLOR);
                g2.fill(selected);
                g2.setColor(SELECTION_LINE_COLOR);
                g2.drawLine(this.selectedX2, rect.y, this.selectedX2, rect.y + rect.height);
            } else {
                g2.setColor(SELECTION_LINE_COLOR);
            }
            g2.drawLine(this.selectedX1, rect.y, this.selectedX1, rect.y + rect.height);
        }
        g2.setColor(Color.white);
        g2.setStroke(DASHED);
        for (Integer number : yList) {
            int y = number;
            g2.drawLine(rect.x, y, rect.x + rect.width - 1, y);
        }
        for (Integer number : xList) {
            int x = number;
            g2.drawLine(x, rect.y, x, rect.y + rect.height - 1);
        }
        g2.setStroke(hold);
    }

    /**
     * The line starts at zeroX at level 100. Each row adds its delay to the running offset: a flat
     * segment at the old level runs to the new x, owned by the previous row (-1 for the leading
     * segment), then a riser at that x is owned by this row. Segments or risers of zero length get
     * no line and no hotspot.
     */
    private void renderTransitions(Graphics2D g2) {
        int x1 = this.zeroX;
        int y1 = this.thinkScaleToY(100);
        long offset = 0L;
        g2.setColor(TRANSITION_COLOR);
        for (int loop = 0; loop < this.model.getRowCount(); ++loop) {
            TransitionPoint point = (TransitionPoint)this.model.getValueAt(loop, -1);
            int x2 = this.tsToX(offset += point.getDelay());
            int y2 = this.thinkScaleToY(point.getThinkScale());
            if (x2 > x1) {
                this.addTSHotSpot(loop - 1, x1, x2, y1);
                g2.drawLine(x1, y1, x2, y1);
            }
            if (y2 != y1) {
                this.addDelayHotSpot(loop, x2, y1, y2);
                g2.drawLine(x2, y1, x2, y2);
            }
            x1 = x2;
            y1 = y2;
        }
        // The last level is extended to the end of the axis, and that segment belongs to the last
        // row.
        if (x1 < this.maxX) {
            g2.drawLine(x1, y1, this.maxX, y1);
            this.addTSHotSpot(this.model.getRowCount() - 1, x1, this.maxX, y1);
        }
    }

    /**
     * The hit strip is 5 px tall, centred on y. A segment with no selection, or one lying wholly
     * inside the selection, is simply draggable. Otherwise only the part inside the selection can
     * be dragged, as a BreakingTSHotSpot whose delays give the time from the segment's ends to the
     * selection edges (-1 when that end is inside), and the outside part gets a tooltip only.
     */
    private void addTSHotSpot(int index, int x1, int x2, int y) {
        boolean x1Selected = ThinkScaleGraph.isBetween(x1, this.selectedX1, this.selectedX2);
        boolean x2Selected = ThinkScaleGraph.isBetween(x2, this.selectedX1, this.selectedX2);
        int minS = StrictMath.min(this.selectedX1, this.selectedX2);
        int maxS = StrictMath.max(this.selectedX1, this.selectedX2);
        y -= 2;
        if (this.selectedX1 < 0 || x1Selected && x2Selected) {
            this.hotspots.add(new ThinkScaleHotSpot(new Rectangle(x1, y, x2 - x1, 5), index));
        } else {
            String tip = index < 0 ? "100%" : "" + this.model.getValueAt(index, 2).toString() + "%";
            int left = x1Selected ? x1 : minS;
            int right = x2Selected ? x2 : maxS;
            long delayLeft = x1Selected ? -1 : this.xToTS(minS) - this.xToTS(x1);
            long delayRight = x2Selected ? -1 : this.xToTS(x2) - this.xToTS(maxS);
            // Example: for segment 100..300 and selection 150..250, the breaking spot covers
            // 150..250 with delayLeft = ts(150)-ts(100) and delayRight = ts(300)-ts(250), and no
            // tip spot is added. For segment 100..200, the breaking spot covers 150..200 and a tip
            // covers 100..150.
            if (x1Selected || x2Selected || x1 < minS && x2 > maxS) {
                this.hotspots.add(new BreakingTSHotSpot(new Rectangle(left, y, right - left, 5), index, delayLeft, delayRight));
            }
            if (x1 <= maxS && x2 >= minS) {
                if (x1Selected) {
                    this.hotspots.add(new TipHotSpot(new Rectangle(maxS, y, x2 - maxS, 5), tip));
                } else if (x2Selected) {
                    this.hotspots.add(new TipHotSpot(new Rectangle(x1, y, minS - x1, 5), tip));
                }
            } else {
                this.hotspots.add(new TipHotSpot(new Rectangle(x1, y, x2 - x1, 5), tip));
            }
        }
    }

    /**
     * The strip is 5 px wide and centred on the riser. It is draggable only when there is no
     * selection or the riser lies within it; otherwise it shows only the row's tooltip.
     */
    private void addDelayHotSpot(int index, int x, int y1, int y2) {
        int minY = StrictMath.min(y1, y2);
        int maxY = StrictMath.max(y1, y2);
        Rectangle rect = new Rectangle(x - 2, minY, 5, maxY - minY);
        if (this.selectedX1 < 0 || ThinkScaleGraph.isBetween(x, this.selectedX1, this.selectedX2)) {
            this.hotspots.add(new DelayHotSpot(rect, index));
        } else {
            this.hotspots.add(new TipHotSpot(rect, this.model.getToolTipText(index)));
        }
    }

    /**
     * The multiplication is done in long so that ts*w cannot overflow int. Example: duration 1000,
     * zeroX 50, maxX 450 and ts 250 give 50 + 250*400/1000 = 150.
     */
    private int tsToX(long ts) {
        int w = this.maxX - this.zeroX;
        return this.zeroX + (int)(ts * (long)w / this.duration);
    }

    /**
     * Inverse of tsToX, truncated toward zero. There is no clamping, so x left of zeroX gives a
     * negative time.
     */
    private long xToTS(int x) {
        long w = this.maxX - this.zeroX;
        return (long)(x -= this.zeroX) * this.duration / w;
    }

    /**
     * Screen y grows downward, hence the subtraction. Example: zeroY 100, maxThinkScaleY 20 and
     * max 500 give h 80, and 250 maps to 100-40 = 60.
     */
    private int thinkScaleToY(int thinkScale) {
        int h = this.zeroY - this.maxThinkScaleY;
        return this.zeroY - thinkScale * h / this.maxThinkScale;
    }

    /**
     * Inverse of thinkScaleToY with no clamping: points above the top exceed maxThinkScale, and
     * points below the axis are negative.
     */
    private int yToThinkScale(int y) {
        int h = this.zeroY - this.maxThinkScaleY;
        return (y = this.zeroY - y) * this.maxThinkScale / h;
    }

    /**
     * The rectangle is in panel coordinates. A null cursor makes mouseMoved show the default
     * cursor. Subclasses decide when an event triggers them and what happens.
     */
    private abstract class HotSpot {
        private Rectangle rect;
        private Cursor cursor;
        private String tooltip;

        protected HotSpot(Rectangle rect, Cursor cursor, String tooltip) {
            this.rect = rect;
            this.cursor = cursor;
            this.tooltip = tooltip;
        }

        boolean contains(MouseEvent event) {
            return this.rect.contains(event.getPoint());
        }

        Cursor getCursor() {
            return this.cursor;
        }

        String getToolTipText() {
            return this.tooltip;
        }

        abstract boolean isTrigger(MouseEvent event);

        abstract void fireAction(MouseEvent event);
    }

    /**
     * Shows a tooltip only. It never triggers, so clicking it clears the selection, and it is not
     * a drag spot, so pressing on it starts no drag.
     */
    private final class TipHotSpot
    extends HotSpot {
        TipHotSpot(Rectangle rect, String tooltip) {
            super(rect, null, tooltip);
        }

        @Override
        boolean isTrigger(MouseEvent event) {
            return false;
        }

        @Override
        void fireAction(MouseEvent event) {
        }
    }

    /**
     * Shows the hand cursor and fires only for the left button with exactly the given click count,
     * which defaults to one.
     */
    private abstract class ClickHotSpot
    extends HotSpot {
        private int clickCount;

        protected ClickHotSpot(Rectangle rect, String tooltip) {
            this(rect, tooltip, 1);
        }

        protected ClickHotSpot(Rectangle rect, String tooltip, int clickCount) {
            super(rect, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), tooltip);
            this.clickCount = clickCount;
        }

        @Override
        boolean isTrigger(MouseEvent event) {
            return SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == this.clickCount;
        }
    }

    /**
     * Any left-button press on a drag spot makes it the drag target; the edit happens in doDrag on
     * each motion event, and release does nothing extra.
     */
    private abstract class DragHotSpot
    extends HotSpot {
        protected DragHotSpot(Rectangle rect, Cursor cursor, String tooltip) {
            super(rect, cursor, tooltip);
        }

        @Override
        boolean isTrigger(MouseEvent event) {
            return SwingUtilities.isLeftMouseButton(event);
        }

        abstract void doDrag(MouseEvent event);

        @Override
        void fireAction(MouseEvent event) {
        }
    }

    private final class DurationHotSpot
    extends ClickHotSpot {
        DurationHotSpot(Rectangle rect) {
            // A click on the underlined duration label opens the duration dialog.
            super(rect, ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleCompanionEditor.duration.tt", new String[0]));
        }

        @Override
        void fireAction(MouseEvent event) {
            ThinkScaleGraph.this.updateDuration();
        }
    }

    private class ThinkScaleHotSpot
    extends DragHotSpot {
        protected int index;

        ThinkScaleHotSpot(Rectangle rect, int index) {
            super(rect, Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR), null);
            this.index = index;
        }

        /**
         * Read from the model on each call, so the tip follows the value while it is being
         * dragged; index -1 is the leading segment at level 100.
         */
        @Override
        String getToolTipText() {
            if (this.index < 0) {
                return "100%";
            }
            TransitionPoint point = (TransitionPoint)ThinkScaleGraph.this.model.getValueAt(this.index, -1);
            return "" + Integer.toString(point.getThinkScale()) + "%";
        }

        @Override
        void doDrag(MouseEvent event) {
            // Index -1 sets the model's initial scale; other indexes write column 2 of that row.
            int thinkScale = ThinkScaleGraph.this.yToThinkScale(event.getY());
            if (this.index < 0) {
                ThinkScaleGraph.this.model.setInitialThinkScale(thinkScale);
            } else {
                ThinkScaleGraph.this.model.setValueAt(new Integer(thinkScale), this.index, 2);
            }
        }
    }

    /**
     * The first drag event splits the model at the selection edges, and later events reshape the
     * split-off piece as a plain think-scale drag. This state survives repaints because
     * MouseHandler keeps this instance even after the hotspot list is rebuilt.
     */
    private final class BreakingTSHotSpot
    extends ThinkScaleHotSpot {
        private long delayLeft;
        private long delayRight;
        private boolean broken;

        BreakingTSHotSpot(Rectangle rect, int index, long delayLeft, long delayRight) {
            super(rect, index);
            this.delayLeft = delayLeft;
            this.delayRight = delayRight;
            this.broken = false;
        }

        @Override
        void doDrag(MouseEvent event) {
            if (this.broken) {
                super.doDrag(event);
            } else {
                if (this.delayLeft >= 0) {
                    // After a left split, index is raised before rightSplit and before any later
                    // drag, so both of these use the shifted position.
                    ++this.index;
                    ThinkScaleGraph.this.model.leftSplit(this.index, this.delayLeft, ThinkScaleGraph.this.yToThinkScale(event.getY()));
                    this.broken = true;
                }
                if (this.delayRight >= 0) {
                    ThinkScaleGraph.this.model.rightSplit(this.index + 1, this.delayRight, ThinkScaleGraph.this.yToThinkScale(event.getY()));
                    this.broken = true;
                }
            }
        }
    }

    private final class DelayHotSpot
    extends DragHotSpot {
        private int index;

        DelayHotSpot(Rectangle rect, int index) {
            super(rect, Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR), null);
            this.index = index;
        }

        @Override
        String getToolTipText() {
            return ThinkScaleGraph.this.model.getToolTipText(this.index);
        }

        /**
         * min is the previous row's offset (0 for the first row) and max is the next row's offset
         * (the duration for the last row); a selection narrows this window further. The move is
         * ignored outside the window rather than clamped. Example: min 100, max 400 and pointer
         * 250 give this row a delay of 150 and the next row 150, so the next row's position stays
         * fixed.
         */
        @Override
        void doDrag(MouseEvent event) {
            long min = this.index == 0 ? 0 : ThinkScaleGraph.this.model.getTSOffset(this.index - 1);
            long max = this.index == ThinkScaleGraph.this.model.getRowCount() - 1 ? ThinkScaleGraph.this.duration : ThinkScaleGraph.this.model.getTSOffset(this.index + 1);
            long compMin = min;
            long compMax = max;
            long delay = ThinkScaleGraph.this.xToTS(event.getX());
            if (ThinkScaleGraph.this.selectedX1 >= 0) {
                long minS = ThinkScaleGraph.this.xToTS(StrictMath.min(ThinkScaleGraph.this.selectedX1, ThinkScaleGraph.this.selectedX2));
                long maxS = ThinkScaleGraph.this.xToTS(StrictMath.max(ThinkScaleGraph.this.selectedX1, ThinkScaleGraph.this.selectedX2));
                compMin = StrictMath.max(compMin, minS);
                compMax = StrictMath.min(compMax, maxS);
            }
            if (ThinkScaleGraph.isBetween(delay, compMin, compMax)) {
                ThinkScaleGraph.this.model.setValueAt(ThinkScaleCompanion.toTSString(delay - min), this.index, 1);
                if (this.index < ThinkScaleGraph.this.model.getRowCount() - 1) {
                    ThinkScaleGraph.this.model.setValueAt(ThinkScaleCompanion.toTSString(max - delay), this.index + 1, 1);
                }
            }
        }
    }

    private final class BackgroundHotSpot
    extends DragHotSpot {
        BackgroundHotSpot(Rectangle rect) {
            super(rect, null, null);
        }

        /**
         * The anchor is the raw x of the first drag event. The moving end is clamped to
         * zeroX..maxX.
         */
        @Override
        void doDrag(MouseEvent event) {
            if (ThinkScaleGraph.this.selectedX1 < 0) {
                ThinkScaleGraph.this.selectedX1 = event.getX();
            }
            ThinkScaleGraph.this.selectedX2 = StrictMath.max(ThinkScaleGraph.this.zeroX, event.getX());
            ThinkScaleGraph.this.selectedX2 = StrictMath.min(ThinkScaleGraph.this.selectedX2, ThinkScaleGraph.this.maxX);
            ThinkScaleGraph.this.repaint();
        }
    }

    private final class MouseHandler
    extends MouseAdapter
    implements MouseMotionListener {
        /**
         * Holds the spot captured at press until release, independent of later repaints.
         */
        private DragHotSpot dragging;

        @Override
        public void mouseClicked(MouseEvent event) {
            HotSpot spot = ThinkScaleGraph.this.findHotSpot(event);
            // A background click outside an existing selection counts as no spot, so the selection
            // is cleared. A click on the background inside the selection keeps it, because
            // DragHotSpot's fireAction does nothing.
            if (!(!(spot instanceof BackgroundHotSpot) || ThinkScaleGraph.this.selectedX1 < 0 || ThinkScaleGraph.isBetween(event.getX(), ThinkScaleGraph.this.selectedX1, ThinkScaleGraph.this.selectedX2))) {
                spot = null;
            }
            if (spot != null && spot.isTrigger(event)) {
                spot.fireAction(event);
            } else {
                ThinkScaleGraph.this.clearSelection();
            }
        }

        @Override
        public void mousePressed(MouseEvent event) {
            HotSpot spot = ThinkScaleGraph.this.findHotSpot(event);
            if (spot instanceof DragHotSpot && spot.isTrigger(event)) {
                this.dragging = (DragHotSpot)spot;
            } else {
                this.dragging = null;
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            if (this.dragging != null) {
                this.dragging.fireAction(event);
                // Runs after any drag: a selection narrower than 2 px is dropped, so a tiny
                // background drag leaves no selection.
                if (StrictMath.abs(ThinkScaleGraph.this.selectedX1 - ThinkScaleGraph.this.selectedX2) < 2) {
                    ThinkScaleGraph.this.clearSelection();
                }
                this.dragging = null;
            }
        }

        @Override
        public void mouseMoved(MouseEvent event) {
            HotSpot spot = ThinkScaleGraph.this.findHotSpot(event);
            Cursor cursor = spot == null ? null : spot.getCursor();
            if (cursor == null) {
                cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            }
            // The cursor is set only when it changes, which avoids redundant setCursor calls on
            // every move.
            if (!cursor.equals(event.getComponent().getCursor())) {
                event.getComponent().setCursor(cursor);
            }
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            if (this.dragging != null) {
                this.dragging.doDrag(event);
            }
        }
    }

}
