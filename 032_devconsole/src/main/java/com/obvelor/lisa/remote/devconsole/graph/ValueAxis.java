package com.obvelor.lisa.remote.devconsole.graph;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.text.NumberFormat;

import javax.swing.JComponent;

final class ValueAxis extends JComponent {
    private static final NumberFormat FORMAT = NumberFormat.getInstance();
    private DataModel model;
    private int divisions;

    ValueAxis(DataModel model, int divisions) {
        this.model = model;
        this.divisions = divisions;

        setFont(RollingTimeGraph.FONT);
        setOpaque(false);
    }

    /** @return Enough extra space to make sure that half the height of the first number, and half the last, can fit into this space. */
    int getExtraSpace() {
        FontMetrics fm = getFontMetrics(getFont());
        // Half a line height, because each label is vertically centred on its tick and can stick
        // out above the top or below the bottom.
        return fm.getHeight() / 2;
    }

    @Override
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        String min = FORMAT.format(model.getMinValue());
        String max = FORMAT.format(model.getMaxRoundedUp());
        int w = Math.max(fm.stringWidth(min), fm.stringWidth(max)) + 2+2;  // 2 pixel spaces on both the left and the right
        // One text line per division, so that every tick can take a label without overlapping.
        int h = fm.getHeight() * divisions;
        return new Dimension(w, h);
    }

    /** @return The Y-coordinate for the given value of this axis. */
    int toY(long value, long roundedMax) {
        int height = getHeight();
        // A zero maximum would divide by zero, so every value is then drawn at the bottom.
        return roundedMax == 0
            ? height
            : height - (int) ((value * height) / roundedMax);
    }

    /** @return Y-coordinates of all visible tick marks, sorted from top to bottom */
    int[] getTickLocations() {
        // Ticks start at y=0 and are spaced height/divisions apart, so no tick is placed at the
        // bottom edge.
        int[] result = new int[divisions];

        int height = getHeight();
        int space = height / divisions;
        int y = 0;
        int remainder = height - (space * divisions);
        for (int loop = 0; loop < result.length; loop++) {
            result[loop] = y;
            y += space;
        }
        if (remainder > 0) {
            int index = divisions-2;
            // Leftover pixels are spread one per tick, working upwards from the tick at
            // divisions-2. If divisions is 1, the index is -1 and nothing is adjusted.
            while ((index >= 0) && (remainder > 0)) {
                result[index]++;
                index--;
                remainder--;
            }
        }
        return result;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        FontMetrics fm = g2.getFontMetrics();
        int[] ticks = getTickLocations();
        int x2 = getWidth()-1;
        int x1 = x2-2;
        // Half the ascent is used as the baseline offset so that the text is roughly vertically
        // centred on the tick line.
        int bl = fm.getMaxAscent() / 2;
        long value = model.getMaxRoundedUp();

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getForeground());
        for (int y : ticks)
            g2.drawLine(x1, y, x2, y);

        if (value > 0) {
            //
            //  Label the top tick and the half tick only when there is a positive maximum
            //
            Shape clip = g2.getClip();
            String text = FORMAT.format(value);
            x1 -= 2;
            // The clip is lifted so that the top label can extend above the component; the
            // original clip is restored afterwards.
            g2.setClip(null);
            g2.drawString(text, x1-fm.stringWidth(text), bl);
            text = FORMAT.format(value/2);
            // The half-value label is placed at mid-height, which sits on a tick only when the
            // height is evenly divided by the tick spacing.
            g2.drawString(text, x1-fm.stringWidth(text), (getHeight()/2)+bl);
            g2.setClip(clip);
        }
    }

}
