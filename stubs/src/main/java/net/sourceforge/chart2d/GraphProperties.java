/*
 * Stand-in for net.sourceforge.chart2d.GraphProperties (the Chart2D charting library, not served by any registry).
 * How the data sets are drawn: bars and/or lines, filled or not, line thickness, transparency.
 */
package net.sourceforge.chart2d;

import java.awt.AlphaComposite;

public class GraphProperties {
    public static final AlphaComposite ALPHA_COMPOSITE_NONE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);
    public static final AlphaComposite ALPHA_COMPOSITE_MILD = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .9f);
    public static final AlphaComposite ALPHA_COMPOSITE_MEDIUM = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .75f);

    boolean barsExistence = true;
    boolean linesExistence;
    boolean linesFillInterior;
    int linesThickness = 2;
    boolean allowComponentAlignment;
    AlphaComposite componentsAlphaComposite = ALPHA_COMPOSITE_NONE;

    public GraphProperties() {
    }

    public void setGraphBarsExistence(boolean exists) {
        this.barsExistence = exists;
    }

    public void setGraphLinesExistence(boolean exists) {
        this.linesExistence = exists;
    }

    public void setGraphLinesFillInterior(boolean fill) {
        this.linesFillInterior = fill;
    }

    public void setGraphLinesThicknessModel(int thickness) {
        this.linesThickness = thickness;
    }

    /** Whether the sets' points may be aligned on the category centres (always so in this stand-in). */
    public void setGraphAllowComponentAlignment(boolean allow) {
        this.allowComponentAlignment = allow;
    }

    public void setGraphComponentsAlphaComposite(AlphaComposite composite) {
        this.componentsAlphaComposite = composite;
    }
}
