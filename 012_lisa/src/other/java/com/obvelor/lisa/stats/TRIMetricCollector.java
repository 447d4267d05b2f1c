/*
 * Reads one of six test-run figures from the coordinator's TestRunInfo, chosen by an index that
 * matches both allTypes and the constants 0 to 5. The index is set by the int constructor, or read
 * from the "metric" child element by initializeCollector, and subWriteXML writes it back. The same
 * index also selects the color, the help text, whether the metric is on the summary by default,
 * and the value passed to TriMetric for reports.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.TriMetric;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Collects test run statistics (instances, step times and steps per second)
 * from the coordinator.
 */
public class TRIMetricCollector extends MetricCollector  implements Serializable  {

	public static final String STEPS_PER_SECOND_TAG = Strings.get("stats.trimc.stepsPerSecond");

	/**
	 * The system property lisa.stats.decimalFormat overrides the pattern. It is read once, when
	 * the class loads.
	 */
	public static final String DECIMAL_FORMAT_STRING = StrUtil.safeString(System.getProperty("lisa.stats.decimalFormat", "###,###.###"));

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.TRIMetricCollector");
	
	public static final String METRIC_ATTR = "metric";
	
	/**
	 * Label order must follow the constants below, because getShortName and the dialog in
	 * TRIIntegration both treat a label's position as the metric index.
	 */
	public static final String allTypes[] = new String[]{
			Strings.get("stats.trimc.instances"),
			Strings.get("stats.trimc.avg"),
			Strings.get("stats.trimc.max"),
			Strings.get("stats.trimc.min"),
			Strings.get("stats.trimc.last"),
			STEPS_PER_SECOND_TAG,
	};
	public static final int INSTANCES = 0;
	public static final int AVGTIME = 1;
	public static final int MAXTIME = 2;
	public static final int MINTIME = 3;
	public static final int LASTTIME = 4;
	public static final int STEPS_PER_SECOND = 5;
	
	/**
	 * Defaults to 0 (INSTANCES) until init runs.
	 */
	int metric;
	
	private static final long serialVersionUID = 4717434356993594600L;
	
	/**
	 * Skips init, so no value type or formatter is set until initializeCollector runs.
	 */
	public TRIMetricCollector() {
	}
	public TRIMetricCollector(int metric) {
		init( metric );
	}
	
	/**
	 * Every metric gets value type 2; only steps per second also gets a DecimalFormat built from
	 * DECIMAL_FORMAT_STRING.
	 */
	private void init(int metric) {
		this.metric = metric;
		if (metric == STEPS_PER_SECOND) {
			DecimalFormat df = new DecimalFormat(DECIMAL_FORMAT_STRING);
			setPreferredFormatter(df);
		}
		setValueType( 2 );
	}
	protected boolean subInitializeCollector() {
		return true;
	}
	
	public void initializeCollector( Element e )  throws TestDefException {
		// The text that subWriteXML wrote, for example "5", becomes the metric index here, with 0
		// passed as the second argument.
		init( TestExec.convertStateInt( XMLUtils.findChildGetItsText(e,METRIC_ATTR), 0 ) );
	}
	
	private static Color blueyGreen = null;
	private static final Color AVGTIME_COLOR = new Color(175,0,166);
	
	/**
	 * A metric outside 0 to 5 makes the allTypes lookup throw ArrayIndexOutOfBoundsException.
	 */
	public String getShortName() {
		String s =  Strings.get("stats.trimc.lisa") +" "+ allTypes[this.metric];
		return s;
	}
	/**
	 * A color set on the superclass takes precedence. MAXTIME and MINTIME return null, so
	 * buildChart leaves their series to the drawing supplier.
	 */
	public Color getPreferredColor() {
		Color pref = super.getPreferredColor(); if ( pref != null ) return pref;
		switch ( metric ) {
			case INSTANCES : return Color.magenta;
			case AVGTIME :   return AVGTIME_COLOR;
			case LASTTIME :  return Color.green;
			// Created on first use and kept in the static field for every later call.
			case STEPS_PER_SECOND :  if ( blueyGreen == null ) blueyGreen = new Color(0,166,175);
									 return blueyGreen;
			default : return null;
		}
	}
	public String getMetricHelpString() {
		String s = Strings.get("stats.trimc.help") + " ";
		switch ( metric ) {
			case INSTANCES : s += Strings.get("stats.trimc.instanceshelp"); break;
			case AVGTIME :   s += Strings.get("stats.trimc.avghelp"); break;
			case MAXTIME :   s += Strings.get("stats.trimc.maxhelp"); break;
			case MINTIME :   s += Strings.get("stats.trimc.minhelp"); break;
			case LASTTIME :  s += Strings.get("stats.trimc.lasthelp"); break;
			case STEPS_PER_SECOND :  s += Strings.get("stats.trimc.stepsPerSecond.help"); break;
			default :        s += Strings.get("stats.trimc.na");
					         cat.debug("Unknown metric: "+metric+" so have to ignore.");
		}
		return s;
	}
	public boolean defaultOnGraph() {
		return true;
	}
	public boolean defaultOnSummary() {
		// Only last time and instances appear on the summary by default.
		if ( (metric==LASTTIME) || (metric==INSTANCES) ) return true;
		return false;
	}
	/**
	 * Returns an Integer for the count and time metrics and a Double for steps per second. It
	 * returns null when there is no coordinator, no stats, an unknown metric, or an exception,
	 * which is logged at info level.
	 */
	protected Object fetchMetricValue()  {
		Object o = null;
		if ( this.getCoordinator() == null ) return null;
		try {
			TestRunInfo tri = this.getCoordinator().getTestStats();
			if ( tri == null ) return null;
			switch ( metric ) {
				case INSTANCES : o = new Integer( tri.getInstances() ); break;
				case AVGTIME :   o = new Integer( tri.getAvgTime() ); break;
				case LASTTIME :  o = new Integer( tri.getLastTime() ); break;
				case MAXTIME :   o = new Integer( tri.getMaxTime() ); break;
				case MINTIME :   o = new Integer( tri.getMinTime() ); break;
				case STEPS_PER_SECOND : o = new Double(tri.getStepsPerSecond()); break;
				default :
					cat.debug("Unknown metric: "+metric+" so have to ignore.");
					o = null;
			}
			return o;
		} catch ( Exception ex ) {
			cat.info(Strings.get("stats.trimc.exget"),ex);
		} 
		return null;
	}
	/**
	 * Clears the coordinator, so every later fetchMetricValue returns null.
	 */
	protected void stopCollecting() {
		this.setCoordinator(null);
	}
	public String toString() {
		return getMetricHelpString();
	}
    public Metric createReportMetric(int sampleRate, int intervalSize) {
        return new TriMetric( this, sampleRate, intervalSize, metric);
    }
    /**
     * Writes the index as a decimal string under the "metric" tag, which initializeCollector reads
     * back.
     */
    public void subWriteXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild( ps, METRIC_ATTR, String.valueOf( metric ));
    }

}
