/*
 * Stand-in for net.sourceforge.chart2d.LegendProperties (the Chart2D charting library, not served by any registry).
 * The legend texts, one per data set.
 */
package net.sourceforge.chart2d;

public class LegendProperties {
    String[] labelsTexts = new String[0];

    public LegendProperties() {
    }

    public void setLegendLabelsTexts(String[] texts) {
        this.labelsTexts = texts == null ? new String[0] : texts.clone();
    }
}
