/*
 * A gauge metric collector for tests. Its fetchMetricValue returns a counter shared by all
 * instances that rises by one per call, and it parks some calls on a per-instance lock.
 * Initialization always reports success, nothing is read from or written to XML beyond the base
 * settings, and stopping drops the coordinator.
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

public class MetricCollectorTest extends MetricCollector implements Serializable {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.stats.MetricCollectorTest");
    
    

    public MetricCollectorTest() {
        setValueType(VALUE_GAUGE);
        setPreferredColor(Color.red);
    }
    
    protected boolean subInitializeCollector()
    {
    	return true;
    }

    public void initializeCollector(Element e) throws TestDefException {
          
    }


    public String getShortName() {
        return "Test of the Metric Collector System";
    }

    public String getMetricHelpString(){
        return "This is to be used for testing purposes only:Test Only";
    }
    /**
     * Static, so the sequence is shared across every instance of this class.
     */
    static long l = 0L;
    /**
     * A per-instance monitor that the selected calls wait on.
     */
    Object lock = new Object();

    // Every fifth call blocks on the lock; every tenth then returns null.
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "Wa", justification = "Used for testing")
    protected Object fetchMetricValue() {
        // Post-increment, so each call sees the value from before its own increment. Tracing from
        // 0: calls with 0, 10 and 20 wait and then return null, calls with 5 and 15 wait and then
        // return their value, and a call with 3 returns 3 at once.
        long v = l++;

        if (v % 5 == 0) {
            synchronized (lock) {
                if (v % 10 == 0) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        log.error("Waited because l = " + v, e);
                    }
                    // Returns null once the wait ends, whether it ended normally or by
                    // interruption.
                    log.error("returing null");
                    return null;
                }

                if (v % 5 == 0) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        log.error("Waited because l = " + v, e);
                    }
                }
            }
        }
        // The long is autoboxed to a Long.
        return v;
    }

    protected void stopCollecting() {
        setCoordinator(null);
    }

    public String toString(){
        return getMetricHelpString();
    }
    /**
     * Always a MetricTest, whatever the sample rate and interval size.
     */
    public Metric createReportMetric(int sampleRate, int intervalSize){
        return new MetricTest();
    }
    
    public void subWriteXML(PrintWriter ps) {

    }

}
