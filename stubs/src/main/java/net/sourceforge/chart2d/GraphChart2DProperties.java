/*
 * Stand-in for net.sourceforge.chart2d.GraphChart2DProperties (the Chart2D charting library, not served by any registry).
 * The labels spread along the category (x) axis and where their ticks sit.
 */
package net.sourceforge.chart2d;

public class GraphChart2DProperties {
    /** Ticks between the labels' categories (0) or centred on them (1). */
    public static final int LABELS_AXIS_TICKS_ALIGNMENT_BETWEEN = 0;
    public static final int LABELS_AXIS_TICKS_ALIGNMENT_CENTERED = 1;

    String[] labelsAxisLabelsTexts = new String[0];
    int labelsAxisTicksAlignment = LABELS_AXIS_TICKS_ALIGNMENT_CENTERED;

    public GraphChart2DProperties() {
    }

    public void setLabelsAxisLabelsTexts(String[] texts) {
        this.labelsAxisLabelsTexts = texts == null ? new String[0] : texts.clone();
    }

    public void setLabelsAxisTicksAlignment(int alignment) {
        this.labelsAxisTicksAlignment = alignment;
    }
}
