/*
 * A gauge collector whose subInitializeCollector returns false. MetricCollector then records a
 * failed initialization without any exception or timeout. Fetching yields null, and no extra XML
 * is read or written.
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

public class MetricCollectorTestInitFailure extends MetricCollector implements Serializable {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.stats.MetricCollectorTest");
    
    

    public MetricCollectorTestInitFailure() {
        setValueType(VALUE_GAUGE);
        setPreferredColor(new Color(200, 150, 150));
    }
    
    protected boolean subInitializeCollector()
    {
    	// The plain-failure case: the init thread stores false directly and logs nothing.
    	return false;
    }

    public void initializeCollector(Element e) throws TestDefException {
          
    }


    public String getShortName() {
        return "Test of the Metric Collector System - Init Failure";
    }

    public String getMetricHelpString(){
        return "This is to be used for testing purposes only:Test Only - Init Failure";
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
