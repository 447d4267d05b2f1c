/*
 * A gauge collector whose subInitializeCollector sleeps for 120000 ms, which is longer than
 * MetricCollector.initialize's default wait of 90000 ms. Under that default, initialize gives up,
 * marks the collector uninitialized and interrupts the sleeping thread. Once running,
 * fetchMetricValue returns a counter shared by all instances.
 */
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

public class MetricCollectorTestInitTimeout extends MetricCollector implements Serializable {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.stats.MetricCollectorTest");
    
    

    public MetricCollectorTestInitTimeout() {
        setValueType(VALUE_GAUGE);
        setPreferredColor(new Color(200, 100, 100));
    }
    
    protected boolean subInitializeCollector()
    {
    	try
    	{
    		// 120000 ms against the 90000 ms default; if lisa.metric.initialization.timeout is set
    		// above 120000, initialization finishes and succeeds.
    		Thread.sleep(120000);
    	}
    	catch (InterruptedException ignored)
    	{
    	}
    
    	// After an interruption this still returns true, but the init thread overwrites that with
    	// false because the timeout flag is already set.
    	return true;
    }

    public void initializeCollector(Element e) throws TestDefException {
          
    }


    public String getShortName() {
        return "Test of the Metric Collector System - Init Timeout";
    }

    public String getMetricHelpString(){
        return "This is to be used for testing purposes only:Test Only - Init Timeout";
    }
    static long l = 0L;
    Object lock = new Object();

    protected Object fetchMetricValue() {
        // Post-increment of a static counter, so successive calls across all instances return 0,
        // 1, 2 and so on.
        return l++;
    }

    protected void stopCollecting() {
        setCoordinator(null);
    }

    public String toString(){
        return getMetricHelpString();
    }
    public Metric createReportMetric(int sampleRate, int intervalSize){
        return new MetricTest();
    }
    
    public void subWriteXML(PrintWriter ps) {

    }

}
