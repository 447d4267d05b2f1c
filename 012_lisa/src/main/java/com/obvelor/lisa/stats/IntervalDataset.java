/*
 * Adapts MetricData to JFreeChart's XYDataset. Each entry of metricsToDisplay is one series, and
 * each interval is one item. X is the interval index, and Y is derived from that interval
 * according to the metric collector's value type. Every series reports the same item count,
 * md.getIntervalCount(). Failed lookups and string metrics give null from the three-argument
 * getYValue, which the two-argument version turns into 0.0.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.Strings;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.DomainOrder;
import org.jfree.data.general.AbstractSeriesDataset;
import org.jfree.data.xy.XYDataset;

/**
 * For the Jfreechart api: XYSeries are like separate
 * lines on a graph.
 * Here a series is one of the metrics and its items are the intervals.
 *
 */
public class IntervalDataset extends AbstractSeriesDataset implements
        XYDataset, NoScaleDataSet {
    private static Log cat = LogFactory
            .getLog("com.obvelor.lisa.stats.IntervalDataset");
    /**
     * Supplies intervals by metric handle and interval index.
     */
    private MetricData md;
    /**
     * Stores the caller's list object itself, so the series count follows later changes to that
     * list.
     */
    private List metricsToDisplay = null;

    public IntervalDataset(MetricData md, List metricsToDisplay) {
        this.md = md;
        this.metricsToDisplay = metricsToDisplay;
    }

    /**
     * Only logs; values are read from md on every call, so there is nothing to reload.
     */
    public void refresh() {
        cat.debug("Got refresh()");
    }

    public DomainOrder getDomainOrder() {
        // X values are the item indices 0, 1, 2 and so on, so the domain is ascending.
        return DomainOrder.ASCENDING;
    }

    public int getItemCount(int series) {
        return md.getIntervalCount();
    }

    public Comparable getSeriesKey(int i) {
        return getSeriesName(i);
    }

    public int getSeriesCount() {
        int count = metricsToDisplay.size();
        return count;
    }

    // Metric name followed by its last interval scale
    public String getSeriesName(int series) {
        MetricStatusInfo msi = getMSI(series);
        // For example, a metric named CPU whose last interval scale is 10 gives the series name
        // "CPU(10)".
        return msi.getName() + "(" + msi.getLastIntervalScale() + ")";
    }

    // X is usually Interval #
    public Number getX(int series, int item) {
        // Boxes the same index that getXValue returns.
        return new Integer((int) (getXValue(series, item)));
    }

    public double getXValue(int series, int item) {
        return item;
    }

    // Y is usually the specific metric
    public Number getY(int series, int item) {
        // The object form of Y is always null; numeric Y values come only from getYValue.
        return null;
    }

    public double getYValue(int series, int item) {
        // Uses the scaled value and maps null to 0.0, so missing data plots as zero.
        Number n = getYValue(series, item, true);
        if (n == null)
            return 0.0;
        return n.doubleValue();
    }

    public Number getYValue(int series, int item, boolean scale) {
        MetricStatusInfo msi = getMSI(series);
        Interval in = getInterval(series, item);
        if (in == null) {
            return null;
        }

        // A metric without a collector has no value type and yields null.
        if (msi.getMetricCollector() != null) {
            int typ = msi.getMetricCollector().getValueType();
            switch (typ) {
            case MetricCollector.VALUE_STRING:
                return null; // don't show strings
            case MetricCollector.VALUE_COUNTER:
                // A counter shows its change across the interval; for example, first 100 and last
                // 130 gives 30.
                double c = in.getLast() - in.getFirst();
                if (scale)
                    return msi.autoScale(c, true);
                return new Double(c);
            case MetricCollector.VALUE_GAUGE:
                // A gauge shows the interval's average.
                double v = in.getAvg();
                if (scale)
                    return msi.autoScale(v, true);
                return new Double(v);
            default:
                // An unknown type is logged at info level and gives null.
                cat.info(Strings.get("stats.intvlds.unknown") + " " + typ);
                return null;
            }
        }

        return null;
    }

    private MetricStatusInfo getMSI(int series) {
        // An out-of-range index or any other failure gives null instead of throwing; getInterval
        // logs that case.
        try {
            MetricStatusInfo msi = (MetricStatusInfo) metricsToDisplay
                    .get(series);
            return msi;
        } catch (Exception ex) {
            return null;
        }
    }

    private Interval getInterval(int series, int item) {
        try {
            MetricStatusInfo msi = getMSI(series);
            if (msi == null) {
                cat.error("Asked for a series we don't have:"+series);
                return null;
            }
            
            // The interval is looked up by the metric's handle and the item index.
            Interval in = md.getInterval(msi.getMetricHandle(), item);
            if (in == null){
                cat.error("Asked for an Interval we don't have: " + item);
            }
            return in;
        } catch (Exception ex) {
            // Exceptions are logged and become null, which getYValue passes on.
            cat.error(Strings.get("stats.intvlds.ex"), ex);
            return null;
        }
    }

}
