package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.Strings;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.DomainOrder;
import org.jfree.data.general.AbstractSeriesDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Dataset used by the analyzer when displaying charts.
 */
public class ChartDataSource extends AbstractSeriesDataset implements XYDataset, NoScaleDataSet {

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.ChartDataSource");

	/** max how many to show. */
	public static int MAX_VISIBLETICKS = 50;

	private MetricsInfoCache mic = null;
	private List metricsToDisplay = null;
	private int visibleTicks = 0;

	/**
	 * ctor.
	 */
	public ChartDataSource(MetricsInfoCache mic, List metricsToDisplay) throws RemoteException {
		this.mic = mic;
		this.metricsToDisplay = metricsToDisplay;
	}

	/**
	 * refresh. Does nothing for this implementation.
	 *
	 * @see com.obvelor.lisa.stats.NoScaleDataSet#refresh()
	 */
	public void refresh() {
	}

	/**
	 * @see org.jfree.data.xy.XYDataset#getDomainOrder()
	 */
	public DomainOrder getDomainOrder() {
		return null;
	}

	/**
	 * @see org.jfree.data.xy.XYDataset#getItemCount(int)
	 */
	public int getItemCount(int series) {
		try {
			// Caches the interval size as visibleTicks, which getYValue uses to turn an item index
			// into rows from the bottom, so item counts must be read before Y values.
			visibleTicks = mic.getMetricData().getIntervalSize();
			return visibleTicks;
		} catch (Exception ex) {
			// A failed read shows an empty series rather than failing the chart.
			cat.error(Strings.get("stats.chtds.badread"), ex);
			return 0;
		}
	}

	/**
	 * get name of series.
	 *
	 * @see org.jfree.data.general.SeriesDataset#getSeriesKey(int)
	 */
	public Comparable getSeriesKey(int i) {
		return getSeriesName(i);
	}

	/**
	 * "get series count".
	 *
	 * @see org.jfree.data.general.SeriesDataset#getSeriesCount()
	 */
	public int getSeriesCount() {
		return metricsToDisplay.size();
	}

	/**
	 * the series name, which is the metric name plus last scale.
	 */
	public String getSeriesName(int series) {
		try {
			MetricStatusInfo msi = (MetricStatusInfo) metricsToDisplay.get(series);
			// For example a metric named "hits" with last scale 10 shows as "hits(10)".
			return msi.getName() + "(" + msi.getLastCurrentScale() + ")";
		} catch (Exception ex) {
			return Strings.get("stats.chtds.unkownMsg");
		}
	}

	/**
	 * get X value at index.
	 *
	 * @see org.jfree.data.xy.XYDataset#getX(int, int)
	 */
	public Number getX(int series, int item) {
		return new Integer(item);
	}

	/**
	 * @see org.jfree.data.xy.XYDataset#getXValue(int, int)
	 */
	public double getXValue(int series, int item) {
		return (double) item;
	}

	/**
	 * return Y value.
	 *
	 * @see org.jfree.data.xy.XYDataset#getY(int, int)
	 */
	public Number getY(int series, int item) {
		return getYValue(series, item, true);
	}

	/**
	 * Y value as a double, 0 when unavailable.
	 *
	 * @see org.jfree.data.xy.XYDataset#getYValue(int, int)
	 */
	public double getYValue(int seriesIndex, int item) {
		Number n = getYValue(seriesIndex, item, true);
		if (n == null)
			return 0;
		return n.doubleValue();
	}

	/**
	 * Y value, optionally scaled.
	 */
	public Number getYValue(int seriesIndex, int item, boolean scale) {

		MetricData md = mic.getMetricData();

		try {
			MetricStatusInfo msi = (MetricStatusInfo) metricsToDisplay.get(seriesIndex);

			// Item 0 is the oldest visible row; with 50 visible ticks item 50 maps to 0 rows back.
			int rowsBack = visibleTicks - item;

			// The value is read before the collector check, so a metric with no collector still
			// costs one read.
			Object v = md.getValueFromBottom(msi.getMetricHandle(), rowsBack);

			if (msi.getMetricCollector() == null)
				return null;

			int typ = msi.getMetricCollector().getValueType();
			switch (typ) {

			// accumulating value: show the difference to the previous row
			case 1: {
				Object before = md.getValueFromBottom(msi.getMetricHandle(), rowsBack + 1);

				if (before == null)
					return (Number) v;

				// For example a counter at 120 now and 100 one row earlier plots 20.
				double d = ((Number) v).doubleValue() - ((Number) before).doubleValue();

				if (scale)
					return msi.scale(new Double(d), false);
				return new Double(d);
			}
			// Instantaneous value: plotted as read, scaled on request.
			case 2: {
				Number n;
				if (scale)
					n = msi.scale((Number) v, false);
				else
					n = (Number) v;
				return n;
			}
			// Type 0 has nothing to plot and yields no point.
			case 0: {
				return null;
			}
			default: {
				cat.info(Strings.get("stats.chtds.badcollectortype") + " " + typ);
			}

			}
			return null;
		} catch (Exception ex) {
			// Read failures are normal at the edges of the data, so they are logged only at debug
			// level and the point is left out.
			if (cat.isDebugEnabled())
				cat.debug("Exception in getYValue()", ex);
			return null;
		}
	}

}
