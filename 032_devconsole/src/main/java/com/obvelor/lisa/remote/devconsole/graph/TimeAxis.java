package com.obvelor.lisa.remote.devconsole.graph;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

final class TimeAxis extends JComponent {
    /**
     * The pattern uses a 12-hour clock with no AM/PM marker, so labels are the same for morning
     * and afternoon.
     */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm:ss");
    private static final String SIZE_REFERENCE;
    static {
        Calendar work = Calendar.getInstance();
        work.set(Calendar.HOUR_OF_DAY, 12);
        work.set(Calendar.MINUTE, 0);
        work.set(Calendar.SECOND, 0);
        work.set(Calendar.MILLISECOND, 0);
        // Noon gives a two-digit hour, "12:00:00", which is the widest label this format can
        // produce and so serves as the reference width for sizing.
        SIZE_REFERENCE = TIME_FORMAT.format(work.getTime());
    }
    private int seconds;
    private Calendar now;

    TimeAxis(int seconds) {
        this.seconds = seconds;

        setFont(RollingTimeGraph.FONT);
        setOpaque(false);
        mark();
    }

    /** Resets the reference time used by all calculations involving relative time */
    void mark() {
        // Both the tick positions and the tick labels count back from this instant, so they stay
        // aligned only until the next call.
        now = Calendar.getInstance();
    }

    int getSeconds() {
        return seconds;
    }

    /** @return Enough extra space to make sure that half the width of the first time (and half the last), can be displayed. */
    int getExtraSpace() {
        FontMetrics fm = getFontMetrics(getFont());
        // Half the widest label, because each label is centred on its tick and can overhang the
        // axis end by that much.
        return fm.stringWidth(SIZE_REFERENCE) / 2;
    }

    @Override
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int w = Math.max(fm.stringWidth(SIZE_REFERENCE) * 4, seconds * 3);  // 4x normal label in width, 3 pixels per second
        int h = fm.getHeight() + 4;  // 2 pixel space above and below
        return new Dimension(w, h);
    }

    /** @return The X-coordinate for the given value of this axis. */
    int toX(int value) {
        int width = getWidth();
        // Integer division drops the remainder, so the leftover pixels stay unused at the left
        // edge. With a width of 250 and 60 seconds, this gives 4 pixels per second and 10 unused
        // pixels. A width smaller than seconds gives 0, so every value maps to the right edge.
        int pixelsPerSecond = width / seconds;
        // Time runs right to left: value 0 (now) is at the right edge and larger values move left.
        return width - (pixelsPerSecond * value);
    }

    /** @return X-coordinates of all visible tick marks, sorted from left to right */
    int[] getTickLocations() {
        List<Integer> ticks = new ArrayList<Integer>();

        int width = getWidth();
        int pixelsPerSecond = width / seconds;
        int s = now.get(Calendar.SECOND);
        // This reduces the offset to the time since the most recent :00 or :30 mark. For example,
        // 47 seconds becomes 17, and 30 stays 30. Only a value of exactly 0 places the first tick
        // on the right edge.
        if (s > 30) s -= 30;
        final int delta = pixelsPerSecond * 30;
        // If pixelsPerSecond is 0 then delta is 0 and this loop would never end, so no ticks are
        // returned when the width is less than seconds.
        if (delta == 0) return new int[0];
        for (int x = width - s * pixelsPerSecond; x >= 0; x -= delta)
            ticks.add(x);
        // Ticks are gathered from right to left and reversed here to give the left-to-right order.
        Collections.reverse(ticks);
        int[] result = new int[ticks.size()];
        for (int loop = 0; loop < result.length; loop++)
            result[loop] = ticks.get(loop);
        return result;
    }

    /**
     * This must use the same 30-second offset as getTickLocations, so that label i belongs to tick
     * i.
     */
    private String[] getTickLabels(int count) {
        List<String> ticks = new ArrayList<String>(count);
        Calendar work = (Calendar) now.clone();
        int delta = now.get(Calendar.SECOND);
        if (delta > 30) delta -= 30;
        work.add(Calendar.SECOND, -delta);
        while (ticks.size() < count) {
            ticks.add(TIME_FORMAT.format(work.getTime()));
            work.add(Calendar.SECOND, -30);
        }
        Collections.reverse(ticks);
        return ticks.toArray(new String[ticks.size()]);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        int[] ticks = getTickLocations();
        String[] labels = getTickLabels(ticks.length);
        FontMetrics fm = g2.getFontMetrics();

        Shape clip = g2.getClip();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getForeground());
        // The clip is lifted so that labels centred on the first and last ticks can paint past the
        // component bounds. The original clip is restored after drawing.
        g2.setClip(null);
        for (int loop = 0; loop < ticks.length; loop++) {
            int x = ticks[loop];
            String label = labels[loop];
            int tx = x - fm.stringWidth(label) / 2;
            int ty = fm.getMaxAscent() + 2;
            g2.drawLine(x, 0, x, 2);
            g2.drawString(label, tx, ty);
        }
        g2.setClip(clip);
    }

}
