/*
 * Stand-in for net.sourceforge.chart2d.MultiColorsProperties (the Chart2D charting library, not served by any registry).
 * The colours given to the data sets, in order.
 */
package net.sourceforge.chart2d;

import java.awt.Color;

public class MultiColorsProperties {
    Color[] colors = { new Color(0x3366CC), new Color(0xDC3912), new Color(0xFF9900), new Color(0x109618),
            new Color(0x990099), new Color(0x0099C6) };

    public MultiColorsProperties() {
    }

    Color color(int set) {
        return colors[set % colors.length];
    }
}
