package com.obvelor.lisa.stats;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.TestEventMetric;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartColor;
import org.w3c.dom.Element;

/**
 * Collect TestEvents from normal collection mechanisms in a Test.
 */
public class TestEventCollector extends MetricCollector implements Serializable, TestEventListener {

    /** Log cat logger for this class */
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.TestEventCollector");
    
    private static final int SCALE_DIGITS = 3; // keep it simple
    private static final String EVENT_TAG = "eventid", KEYEXPRESSION_TAG = "keyexpr", COUNTER_TAG = "counter"; // for XML read
    
    // state 
    private boolean init = false;
    private int eventID;
    private String expression;
    private boolean allin;
    private boolean counter;

    // running total
    private transient int count = 0;
    private transient double sofar = 0.0;

    private static final long serialVersionUID = 4566455829745218069L;
    
    public TestEventCollector() {
        // only being used to restore via xml
    }
    
    /**
     * Collect events of eventID, qualified by expression, matched against the
     * event's ShortDesc-field. If the expression is null, empty or * then its
     * all-in. If counter is set the number of matching events is reported,
     * otherwise the average of the numbers found in the events' LongDesc.
     * 
     * @param eventID
     *            by its custom, stable number. key into TestEvent.
     * @param expression
     *            check event short desc
     * @param counter
     *            true for a plain counter, false for an average
     * @see TestEvent#getNameFromID(int)
     * @see TestEvent#getShortDesc()
     */
    public TestEventCollector(int eventID, String expression, boolean counter) {
        init(eventID, expression, counter);
    }

    /*
     * @see
     * com.obvelor.lisa.stats.MetricCollector#initializeCollector(org.w3c.dom.Element
     * )
     */
    
    public void initializeCollector(Element e) throws TestDefException {
        // read our type specific elements
        int evid = TestExec.convertStateInt(XMLUtils.findChildGetItsText(e, EVENT_TAG), 0);
        String expression = XMLUtils.findChildGetItsText(e, KEYEXPRESSION_TAG);
        // A missing counter element defaults to a counter, and a missing event id defaults to 0.
        boolean counter = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, COUNTER_TAG), true);
        this.init(evid, expression, counter); // ok, now we are ready
    }

    /*
     * @see com.obvelor.lisa.stats.MetricCollector#setCoordinator(com.obvelor.lisa.coordinator.Coordinator)
     */
    
    public void setCoordinator(Coordinator c) {
        super.setCoordinator(c);
        
        // init all listeners for this collector
        if (init) return;
        
        // 15 is StepStarted
        if (eventID == 15) {
            cat.debug("collector is for StepStarted which is expensive, we will get it from the TRI instead");
            return;
        }
        
        try {
            int[] f = TestEvent.makeFilterGetOnly(new int[] { eventID });
            c.addTestEventListener(this, f);
            // Set only after the listener is attached, so a failed attach leaves init false and a
            // later setCoordinator call retries it.
            init = true;
        } catch (Throwable tw) {
            cat.error("Could not attach to the test to collect events.  They will not be collected: " + tw.getMessage(), tw);
        }
    }
    
    /** method to actually perform init so XML init can happen later */
    private void init(int eventID, String expression, boolean counter) {
        this.eventID = eventID;
        this.expression = expression;
        // Empty, null and "*" all normalize to "*" so the short name and written XML show a single
        // all-in form.
        if (StrUtil.isEmpty(this.expression) || expression.equals("*")) {
            this.expression = "*";
            allin = true;
        } else {
            allin = false;
        }
        this.counter = counter;
        // The value type follows the counter flag: 1 for counters, 2 for averages.
        setValueType(counter ? 1 : 2);
    }
    
    /*
     * @see
     * com.obvelor.lisa.stats.MetricCollector#subInitializeCollector()
     */
    
    protected boolean subInitializeCollector() {
        return true;
    }

    /* @see TestEventListener#testEvent(TestEvent)  */
    public synchronized void testEvent(TestEvent e) {
        // Listeners are registered with a filter on this eventID, so this check guards against
        // other events arriving anyway.
        if (e.getEventId() != eventID) return;

        // Only events that reached this point count toward the total; an expression of "*" (or one
        // left null or empty) skips the regex test entirely.
        if (!allin && !doKeysHit(e)) return; // don't count it

        // always increment total count
        count++;
        
        if (!counter) {
            // add the number found in the long description to the running total
            double d = parseForNumber(e.getLongDesc()); 
            // Unparseable or null long descriptions add 0.0 but still bump count, so they pull the
            // average down rather than being ignored.
            sofar += d;
        }
    }

    /* check if the expression matches this event's short description */
    private boolean doKeysHit(TestEvent e) {
        return CheckResultRegEx.regEx(null, expression, e.getShortDesc());
    }

    /**
     * does a best attempt effort to parse number from arbitrary object
     * representation. if fails then return 0.0.
     * 
     */
    private double parseForNumber(Serializable object) {
        if (object == null) return 0.0;
        if (object instanceof Number) return ((Number) object).doubleValue();

        // parse from string representation
        try {
            double d = Double.parseDouble(object.toString());
            return d;
        } catch (Exception ex) {
            cat.debug("Got non-number for gauge-type metric collector: " + eventID + " expression "
                    + expression);
        }
        return 0.0;
    }

    
    public void afterDeserialization(Coordinator c) {
        // count and sofar are transient, so a restored collector starts its totals from zero and
        // has to re-attach its listener.
        init = false;
        setCoordinator(c); // will bind correctly to listeners
    }

    
    public String getShortName() {
        String s = Strings.get("stats.tec.shortname") + " " + TestEvent.getNameFromID(eventID) + "/" + expression;
        return s;
    }

    public Color getPreferredColor() {
        Color pref = super.getPreferredColor();
        if (pref != null) return pref;
        
        switch (eventID) {
        case 12:
            return Color.black;
        case 13:
        case 50:
            return ChartColor.DARK_RED;
        case 15:                                // step started
            return Color.blue;
        case 20:
            return Color.red;
        case 41:
            return Color.yellow;
        }
        return null; // default, etc
    }

    
    public String getMetricHelpString() {
        String s = Strings.get("stats.tec.help") + " " + getShortName();
        return s;
    }

    
    public boolean defaultOnGraph() {
        return true;
    }

    
    public boolean defaultOnSummary() {
        return true; // we should summarize these as well
    }
    
    /*
     * @see com.obvelor.lisa.stats.MetricCollector#fetchMetricValue()
     */
    
    protected synchronized Object fetchMetricValue() {
        // handle special case for StepStarted (15) from TRI
        if (eventID == 15) {
            cat.debug("TE Collector is for StepStarted so we will get it from the TRI");
            Coordinator c = getCoordinator();
            if (c == null) return new Integer(0);
            try {
                StatKeeper sk = c.getStats();
                if (sk == null) return new Integer(0);
                TestRunInfo testRunInfo = sk.getTestRunInfo();
                if (testRunInfo == null) return new Integer(0);
                // StepStarted has no listener attached, so its count is taken from the run info's
                // node execution total instead.
                return new Integer(testRunInfo.getNodeExecs());
            } catch (RemoteException e) {
                // eat and return the default
                return new Integer(0);
            }
        }
        
        // handle normal cases
        if (counter) return new Integer(count);
        
        if (count == 0) return new Integer(0);
        BigDecimal sofard = new BigDecimal(sofar);
        BigDecimal countd = new BigDecimal((double) count);
        // Rounded to three decimals, half up: a running total of 10.0 over 3 events gives 3.333.
        // The count is never zero here, so the divide cannot fail.
        BigDecimal d = sofard.divide(countd, SCALE_DIGITS, BigDecimal.ROUND_HALF_UP); // won't throw exception
        // Gauges report a per-interval average, so both totals are cleared after each fetch;
        // counters keep accumulating because the early return skips this reset.
        sofar = 0.0;
        count = 0; // reset
        return d;
    }

    /**
     * Stop collecting
     */
    protected void stopCollecting() {
        // The coordinator may be null or gone when this runs, so any failure is ignored.
        try { getCoordinator().removeTestEventListener(this); } catch (Exception ex) { /* ignored */ }
    }

    /* @see java.lang.Object#toString() */
    
    public String toString() {
        return getMetricHelpString();
    }
    
    /* @see com.obvelor.lisa.stats.MetricCollector#subWriteXML(java.io.PrintWriter) */
    
    public void subWriteXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, EVENT_TAG, String.valueOf(eventID));
        XMLUtils.streamTagAndChild(ps, KEYEXPRESSION_TAG, expression);
        XMLUtils.streamTagAndChild(ps, COUNTER_TAG, String.valueOf(counter));
    }
    
    
    public Metric createReportMetric(int sampleRate, int intervalSize) {
        return new TestEventMetric(this, sampleRate, intervalSize, eventID, expression, counter);
    }
}
