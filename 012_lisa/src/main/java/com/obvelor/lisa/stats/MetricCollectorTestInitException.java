/*
 * A gauge collector whose subInitializeCollector always throws, to drive the exception path of
 * MetricCollector.initialize. Everything else is inert: fetchMetricValue returns null, and no
 * extra XML is read or written.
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

public class MetricCollectorTestInitException extends MetricCollector implements Serializable {
    /**
     * Logs under the same category name as MetricCollectorTest.
     */
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.stats.MetricCollectorTest");
    
    

    public MetricCollectorTestInitException() {
        setValueType(VALUE_GAUGE);
        setPreferredColor(new Color(200, 50, 50));
    }
    
    protected boolean subInitializeCollector()
    {
    	// The init thread in MetricCollector catches this exception, sets initialized to false and
    	// logs it, so initialize itself does not throw.
    	throw new RuntimeException("This is designed to test when an exception occurs when " +
    			"initializing a metric collector");
    }

    public void initializeCollector(Element e) throws TestDefException {
          
    }


    public String getShortName() {
        return "Test of the Metric Collector System - Init Exception";
    }

    public String getMetricHelpString(){
        return "This is to be used for testing purposes only:Test Only - Init Exception";
    }
    static long l = 0L;
    Object lock = new Object();

    protected Object fetchMetricValue() {
    	// Every fetch yields null.
    	return null;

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
