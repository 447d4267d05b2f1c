package com.obvelor.lisa.stats;

/**
 * A chart data set of metrics that can also give its values unscaled (the charts plot scaled
 * values, the tool tips show the real ones).
 */
public interface NoScaleDataSet {

    void refresh();

    /** The y value of an item, scaled when scale is true; null when there is none. */
    Number getYValue(int series, int item, boolean scale);
}
