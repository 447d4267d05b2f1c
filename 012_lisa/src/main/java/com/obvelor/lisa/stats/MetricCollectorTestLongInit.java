package com.obvelor.lisa.stats;

import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.MetricTest;
import com.obvelor.lisa.test.TestDefException;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/*
* A test implementation of the MetricCollector class, to ensure that
* thread handling occurs correctly.
*/
public class MetricCollectorTestLongInit extends MetricCollector implements Serializable
{
	/**
	 * The logger uses the MetricCollectorTest category name, so this class's messages appear under
	 * that collector's category.
	 */
	private static final Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricCollectorTest");

	/**
	* Basic constructor.
	*/
	public MetricCollectorTestLongInit()
	{
		super();
		// Value type and preferred color are set at construction, so they hold before any
		// collection starts.
		setValueType(2);
		setPreferredColor(new Color(200, 0, 0));
	}

	// leaving this to simulate a class that needs to do
	// long init
	protected boolean subInitializeCollector()
	{
		// Blocks the calling thread for 30 seconds (30000 ms) to imitate a slow setup. Sleep is
		// static, so this always sleeps the current thread. An interrupt is swallowed and the
		// method still returns true, so an interrupted init counts as a success.
		try { Thread.currentThread().sleep(30000); }
		catch (InterruptedException e) {}
		return true;
	}

	/*
	* Initializes the collector.
	*
	* @param config The collector's configuration data.
	* @exception TestDefException Thrown on initialization errors.
	*
	*/
	public void initializeCollector(Element config)  throws TestDefException
	{
		// No-op.
	}

	/*
	* Returns the statistical name.
	*
	* @return The statistical name.
	*
	*/
	public String getShortName()
	{
		return "Test of the Metric Collector System - Long Init";
	}

	/*
	* Returns the help for the metric.
	*
	* @return help for the metric.
	*
	*/
	public String getMetricHelpString()
	{
		return "This is to be used for testing purposes only:Test Only - Long Init";
	}

	/**
	 * Static counter, shared by every instance, so several of these collectors draw from one
	 * increasing sequence.
	 */
	static long l = 0;
	Object lock = new Object();
	/*
	* Collect and return the current value of the metric. This will be
	* called repetitively and the result is sent to the Coordinator for
	* recording. The implementation should ensure returned value synchronization
	* is maintained, but it doesn't matter what thread calls the method
	* (in case you wanted to kick this off in it own timer thread and cache
	* the results). The returned value should be a basic Java type
	* (Number, Boolean, String) or immutable type (Color, Font).
	*
	* If the returned object is a Number, the returned Double is collected
	* and graphed. If the returned object is a String, it is collected
	* and displayed in a summary panel. If the returned object is a Boolean,
	* a Number based on the boolean is collected and graphed. If the
	* returned object is a Color, it is displayed in the background color
	* of a summary panel. If the returned object is a Font, it is displayed
	* in the font of a summary panel. Using other objects will result in
	* unpredictable results.
	*
	* @return The current value.
	*/
	protected Object fetchMetricValue()
	{
		// Post-increment returns the old value: the first call yields 0, the next 1, and so on.
		return Long.valueOf(l++);
	}

	/*
	* Stops collection. Release any credentials. This is called a single
	* time at the end of the test.
	*/
	protected void stopCollecting()
	{
		// Drops the coordinator reference. The controller sets it again through addCollector if
		// the collector is reused.
		setCoordinator(null);
	}

	
	/*
	* Returns a string representation, used as the graph description and in
	* the reports.

	* @return String representation.
	*
	*/
	public String toString()
	{
		// The help string doubles as the graph description.
		return getMetricHelpString();
	}

	/**
	* This will create a ReportMetric object out of the defined collector.
	* This is used to pass the metric definition to the report generator
	* for generation of the report.
	*
	* @param sampleRate The sample rate in the run that the metric was collected.
	* @param intervalSize The interval size in the run that the metric was
	* collected.
	* @return The corresponding ReportMetric object.
	*/
	public Metric createReportMetric(int sampleRate, int intervalSize)
	{
		// Both arguments are ignored; the same empty test metric is always returned.
		return new MetricTest();
	}

	/*
	* Saves its configuration data to an XML stream. This test collector
	* writes nothing.
	*
	* @param ps The writer to append to.
	*
	*/
	public void subWriteXML(PrintWriter ps)
	{
	}
}
