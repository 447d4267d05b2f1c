/*
 * Samples one Windows Perfmon counter, described by a CounterInfo that is either built from XML or
 * passed in. Initialization creates a single WPerfmon engine shared by all collectors in the JVM.
 * It then opens a network connection to the target machine's IPC$ share with the counter's
 * credentials and asks the engine to validate the counter. Each fetch opens the same kind of
 * connection, reads the counter value and closes the connection again. The counter details also
 * supply the short name, the help text, the saved XML and the report metric.
 */
package com.obvelor.lisa.stats.wperfmon;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.PerfmonMetric;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.win32.wperfmon.CounterInfo;
import com.obvelor.util.win32.wperfmon.WNetworkConnection;
import com.obvelor.util.win32.wperfmon.WPerfmon;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Collects metrics from Windows Perfmon
 */
public class PerfmonCollector extends MetricCollector implements Serializable {
	private static Log cat = LogFactory.getLog("com.obvelor.util.wperfmon.lisa.PerfmonCollector");
	
	private CounterInfo ci;

	/**
	 * Guards the shared engine. The nested synchronized blocks in subInitializeCollector take this
	 * same lock again, which Java allows because monitors are reentrant.
	 */
	private static final Object lock = new Object();
	static private transient WPerfmon perfMonEngine;
	
	static private WPerfmon getPerfMonEngine() {
		synchronized(lock) {
			return perfMonEngine;
		}
	}
	
	static private void setPerfMonEngine(WPerfmon perfMonEngine) {
		synchronized(lock) {
			PerfmonCollector.perfMonEngine = perfMonEngine;
		}
	}
	
	private static final long serialVersionUID = 3493064324806407038L;

	public PerfmonCollector() {
	}
	
	public PerfmonCollector(CounterInfo ci) {
		this.ci = ci;
	}

	public void setCoordinator(Coordinator c) {
		super.setCoordinator(c);
	}
	
	public String getShortName() {
		String s = ci.getShortName();
		return s;
	}
	public String getMetricHelpString() {
		String s = ci.getLongName();
		return s;
	}

	protected boolean subInitializeCollector() {
		
		// first create the perfmon engine
		try {
			synchronized(lock) {
				if (getPerfMonEngine() == null) {
					// The check and the creation happen under one lock, so concurrent collectors
					// create at most one engine.
					setPerfMonEngine(new WPerfmon());
				}
			}
		} catch(Exception ex) {
			cat.info("Error connecting to Perfmon Engine: " + ex.getMessage() + "  This problem is most likely due to an incomplete setup of the LISA windows perfmon metrics collector.  You must have version 1.1 of the .net framework installed and you need to run the wperfmon-install.bat file located in the LISA_HOME directory.  If you are trying to collect metrics from another machine on the network, then you must have an id/password on the target machine that matches the id/password you are logged on with on the current machine.", ex);
			// Leaving the engine null lets a later collector try to create it again.
			setPerfMonEngine(null);
			
			return false;
		}
		
		WNetworkConnection wn = new WNetworkConnection();
		// For a machine named host1 the share path is \\host1\IPC$.
		wn.Connect(ci.getUserName(),ci.getPassword(),ci.getDomain(),"\\\\" + ci.getMachineName() + "\\IPC$");
		try {
			return getPerfMonEngine().validateCounter(ci.getPerformanceCategory(), ci.getInstanceName(), ci.getCounterName(), ci.getMachineName());
		} catch (Exception ex) {
			cat.info("Error validating perfmon counter: " + ex.getMessage(), ex);
			return false;
		} finally {
			wn.Disconnect();
		}
		
	}	
	
	protected Object fetchMetricValue() {
		WNetworkConnection wn = new WNetworkConnection();
		wn.Connect(ci.getUserName(),ci.getPassword(),ci.getDomain(),"\\\\" + ci.getMachineName() + "\\IPC$");
		try {
			// The value is boxed as a Double. On any failure the connection is closed and null is
			// returned.
			double v = getPerfMonEngine().getCounter(ci.getPerformanceCategory(), ci.getInstanceName(), ci.getCounterName(), ci.getMachineName());
			wn.Disconnect();
			return new Double(v);
		} catch(Exception ex) {
			wn.Disconnect();
			cat.info("Exception getting attribute: " + ex.getMessage(), ex);
			return null;
		}
	}
	
	protected void stopCollecting() {
	}
	
	public String toString() {
		return getMetricHelpString();
	}

	/**
	 * Replaces any CounterInfo given earlier. ci must be set this way or through the constructor
	 * before the name, XML or initialization methods are used, since they read it without a null
	 * check.
	 */
	public void initializeCollector(Element e) throws TestDefException {
		this.ci = new CounterInfo(e);
	}

	public void subWriteXML(PrintWriter ps) {
		ci.writeXML(ps);
	}

	public Metric createReportMetric(int sampleRate, int intervalSize) {
		return new PerfmonMetric(this, sampleRate, intervalSize, ci.getMachineName(), ci.getPerformanceCategory(), ci.getInstanceName(), ci.getCounterName());
	}
}
