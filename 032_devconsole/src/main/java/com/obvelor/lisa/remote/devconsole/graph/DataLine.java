/*
 * Keeps a bounded history of samples for one plotted series, newest first, together with its color
 * and optional legend text; DataModel creates one per series, and Graph reads them to draw.
 */
package com.obvelor.lisa.remote.devconsole.graph;

import java.awt.Color;
import java.util.LinkedList;

final public class DataLine extends LinkedList<Long> {

    /**
     * Only four colors exist, so a line index must be 0 to 3; the last three have alpha 128, and
     * Graph fills areas with these colors.
     */
    public static final Color[] COLORS = { new Color(114, 192, 226, 255), new Color(64, 226, 162, 128),
                                          new Color(32, 138, 100, 128),
                                          new Color(32, 61, 128, 128),

    };

    private Color color;
    private int points;
    private String legendText;

    DataLine(int index, int dataCount) {
        color = COLORS[index];
        points = dataCount;
        legendText = null;
    }

    Color getColor() {
        return color;
    }

    String getLegendText() {
        return legendText;
    }

    void setLegendText(String legendText) {
        this.legendText = legendText;
    }

    /**
     * Overloads the inherited add(Long) for primitive longs: the newest sample goes to the front,
     * and the oldest samples are dropped past the cap, so with a cap of 60 the 61st sample removes
     * the first one added.
     */
    void add(long point) {
        addFirst(point);
        while (size() > points) {
            removeLast();
        }
    }

    /**
     * Starts from 0, so the result is never above 0; samples 5 and 3 give 0.
     */
    long getMinValue() {
        long min = 0;
        for (long value : this) {
            min = Math.min(value, min);
        }
        return min;
    }

    /**
     * Starts from 0, so an empty line, or one with only negative samples, gives 0.
     */
    long getMaxValue() {
        long max = 0;
        for (long value : this) {
            max = Math.max(value, max);
        }
        return max;
    }

}
