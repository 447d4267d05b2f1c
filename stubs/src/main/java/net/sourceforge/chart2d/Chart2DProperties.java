/*
 * Stand-in for net.sourceforge.chart2d.Chart2DProperties (the Chart2D charting library, not served by any registry).
 * Chart-wide settings; the project sets none, so the defaults of LBChart2D apply.
 */
package net.sourceforge.chart2d;

public class Chart2DProperties {
    public Chart2DProperties() {
    }
}
