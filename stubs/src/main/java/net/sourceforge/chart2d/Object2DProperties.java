/*
 * Stand-in for net.sourceforge.chart2d.Object2DProperties (the Chart2D charting library, not served by any registry).
 * Title and border of a chart.
 */
package net.sourceforge.chart2d;

public class Object2DProperties {
    String titleText;
    int borderThickness = 1;

    public Object2DProperties() {
    }

    public void setObjectTitleText(String text) {
        this.titleText = text;
    }

    public void setObjectBorderThicknessModel(int thickness) {
        this.borderThickness = thickness;
    }
}
