/*
 * Measures test events of one event id whose short description matches a regular expression. It
 * either counts them or averages a number parsed from each event's long description.
 * setCoordinator registers the collector as a listener for that id, testEvent adds to the totals
 * under the object lock, and fetchMetricValue reports a sample, clearing the totals in averaging
 * mode. One combination, event id 15 with an empty or "*" expression, never registers; it reads
 * the node execution count from the coordinator's StatKeeper instead. The id, expression and
 * counter flag round-trip through XML via subWriteXML and initializeCollector.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.TestEventMetric;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartColor;
import org.w3c.dom.Element;

/**
 * Generic class for gathering TestEvent-based numbers.
 */
public class TestEventCollector 
    extends MetricCollector
    implements Serializable, TestEventListener, LocaleAwareMetricCollector {

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.TestEventCollector"); //$NON-NLS-1$

    /**
     * Number of decimal places kept when the gauge average is divided, rounded half up.
     */
    private static final int SCALE_DIGITS = 3;

    private static final String EVENT_TAG = "eventid"; //$NON-NLS-1$
    private static final String KEYEXPRESSION_TAG = "keyexpr"; //$NON-NLS-1$
    private static final String COUNTER_TAG = "counter"; //$NON-NLS-1$

    /**
     * Root-locale help text and short name, each followed by a space. Together with
     * LONG_DESC_POSTFIX it frames the root help string of a wildcard collector, which
     * convertMetricHelpString recognizes.
     */
    public static final String LONG_DESC_PREFIX = 
        ModuleLegacy.resources.get(Locale.ROOT, "stats.tec.help") + " " + ModuleLegacy.resources.get(Locale.ROOT, "stats.tec.shortname") + " ";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    
    public static final String LONG_DESC_POSTFIX = "/*";  //$NON-NLS-1$

    /**
     * True once this instance is registered as a listener, so repeated setCoordinator calls do not
     * register it twice. afterDeserialization and stopCollecting clear it.
     */
    private boolean init = false;
    
    private int eventID;
    private String expression;
    /**
     * True when the expression is empty or "*": every event with the id then counts, with no regex
     * test.
     */
    private boolean allin;
    /**
     * True counts matching events; false averages the numeric value each one carries.
     */
    private boolean counter;
        
    // number of matching events
    AtomicInteger count = new AtomicInteger();

    // running sum of the values of matching events (gauge mode)
    private transient volatile double sofar = 0;

	private static final long serialVersionUID = 4566455829745218069L;

	@NonNls public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved"; //$NON-NLS-1$
	
    public TestEventCollector() {
        // needed for XML
    }

    public TestEventCollector(int eventID, String expression, boolean counter) {
        init(eventID, expression, counter);       
    }


    public void initializeCollector(Element e) throws TestDefException {
        // 0 and true are passed as the fallbacks for the event id and the counter flag.
        int evid = TestExec.convertStateInt(XMLUtils.findChildGetItsText(e, EVENT_TAG), 0);
        String expression = XMLUtils.findChildGetItsText(e, KEYEXPRESSION_TAG);
        boolean counter = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, COUNTER_TAG),true);

        init(evid, expression, counter);
    }

    public void setCoordinator(Coordinator c) {
        // The superclass always receives the coordinator first, even when registration is skipped,
        // so fetchMetricValue can still reach it.
        super.setCoordinator(c);

        if (init) {
            return;
        }
        
        // This combination is never registered as a listener; fetchMetricValue reads TestRunInfo's
        // node execution count instead.
        if (isGenericStepStartedMetric()) {
            if (cat.isDebugEnabled()) {
                cat.debug("collector is for generic StepStarted (" + this + ") which is expensive, we will get it from the TRI instead"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return;
        }

        try {

            // The filter restricts delivery to the single configured event id.
            int[] f = TestEvent.makeFilterGetOnly(new int[]{eventID});
            
            c.addTestEventListener(this, f);

            init = true;
        }
        catch (Throwable tw) {
            cat.error("Could not attach to the test to collect events.  They will not be collected: " + tw.getMessage(), tw); //$NON-NLS-1$
        }
    }


    private boolean isGenericStepStartedMetric() {
        return eventID == 15 && (StrUtil.isEmpty(expression) || "*".equals(expression)); //$NON-NLS-1$
    }


    private void init(int eventID, String expression, boolean counter) {
        this.eventID = eventID;
        this.expression = expression;

        // Empty and "*" are both stored as "*", so getShortName, the XML and
        // convertMetricHelpString all see the same wildcard form.
        if (StrUtil.isEmpty(expression) || expression.equals("*")) { //$NON-NLS-1$
            this.expression = "*"; // standardize //$NON-NLS-1$
            allin = true;
        }
        else {
            allin = false;
        }
        this.counter = counter;

        // Value type 1 is used for counters and 2 for averages; the fetch returns a Long or a
        // BigDecimal to match.
        if (counter) {
            setValueType(1);
        }
        else {
            setValueType(2);
        }
    }

    protected boolean subInitializeCollector() {
        return true;
    }

    /**
     * Checks the id again even though the listener filter already restricts it, then applies the
     * regex unless allin is set. It is synchronized with fetchMetricValue, so a reset cannot
     * interleave with an add.
     */
    public synchronized void testEvent(TestEvent e) {
        if (e.getEventId() != eventID) {
            return;
        }
        if (!allin && !doKeysHit(e)) {
            return;
        }
        count.incrementAndGet();
        if (!counter) {
            // In gauge mode, a long description of "2.5" adds 2.5 to sofar. Missing or non-numeric
            // text adds 0 but is still counted, which pulls the average down.
            double d = parseForNumber(e.getLongDesc());
            sofar += d;
        }
    }


    private boolean doKeysHit(TestEvent e) {
        // The regex is matched against the event's short description.
        return CheckResultRegEx.regEx(null, expression, e.getShortDesc());
    }


    private double parseForNumber(Serializable obj) {

        if (obj == null) {
            return 0;
        }

        // A Number is used directly; any other object goes through toString and
        // Double.parseDouble.
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        else {
            try {
                double d = Double.parseDouble(obj.toString());
                return d;
            }
            catch (Exception ex) {
                if (cat.isDebugEnabled()) {
                    cat.debug("Got non-number for gauge-type metric collector: " + eventID + " expression " + expression);  //$NON-NLS-1$//$NON-NLS-2$
                }
                return 0;
            }
        }
    }

    public void afterDeserialization(Coordinator c) {
        // init is a serialized field and may arrive as true, so it is cleared to make
        // setCoordinator register this instance with the given coordinator again. sofar is
        // transient and restarts at 0, while count keeps its value.
        init = false;
        setCoordinator(c);
    }


    public String getShortNameForView() {
        return getShortName(Locale.getDefault());
    }

    public String getShortName() {
        return getShortName(Locale.ROOT);
    }

    public String getShortName(Locale locale) {
        String s = ModuleLegacy.resources.get(locale, "stats.tec.shortname") + " " + TestEvent.getNameFromID(locale, eventID) + "/" + expression;  //$NON-NLS-1$//$NON-NLS-2$
        return s;
    }

    public Color getPreferredColor() {
        Color pref = super.getPreferredColor();
        if (pref != null) {
            return pref;
        }
        // Fixed colours for a few event ids, used when no colour is set on the superclass; any
        // other id gives null.
        switch (eventID) {

        case 13:
        case 50:
            return ChartColor.DARK_RED;

        case 12:
            return Color.black;

        case 15:
            return Color.blue;

        case 41:
            return Color.yellow;

        case 20:
            return Color.red;

        }
        return null;
    }

    public String getMetricHelpStringForView() {
        return getMetricHelpString(Locale.getDefault());
    }

    public String getMetricHelpString() {
        return getMetricHelpString(Locale.ROOT);
    }

    public String getMetricHelpString(Locale locale) {
        String s = ModuleLegacy.resources.get(locale, "stats.tec.help") + " " + getShortName(locale); //$NON-NLS-1$ //$NON-NLS-2$
        return s;
    }

    /**
     * Converts a metric help string in the root Locale to the given Locale.
     * @param engMetric String matching LONG_DESC_PREFIX, from the root Locale.
     * @param locale    Locale for the converted String.
     * @return Localized metric for the given metric, or the given metric if it does not match.
     */
    public static String convertMetricHelpString(String engMetric, Locale locale) {
        if (engMetric.startsWith(LONG_DESC_PREFIX) && engMetric.endsWith(LONG_DESC_POSTFIX)) {
            String shortEngMetric = engMetric.substring(LONG_DESC_PREFIX.length(), engMetric.length()-LONG_DESC_POSTFIX.length());
            I18nString shortI18nMetric = TestEvent.EventNameOf(shortEngMetric);
            return ModuleLegacy.resources.get(locale, "stats.tec.help") + " " + ModuleLegacy.resources.get(locale, "stats.tec.shortname") + " " + shortI18nMetric.getLangString(locale) + LONG_DESC_POSTFIX;  //$NON-NLS-1$//$NON-NLS-2$
        }
        else {
            return engMetric;
        }
    }

    public boolean defaultOnGraph() {
        return true;

    }

    public boolean defaultOnSummary() {
        return true;
    }

    protected synchronized Object fetchMetricValue() {
        // The count comes from TestRunInfo rather than from this listener. A missing coordinator,
        // StatKeeper or TestRunInfo, or a RemoteException, yields zero.
        if (isGenericStepStartedMetric()) {
            if (cat.isDebugEnabled()) {
                cat.debug("TE Collector is for generic StepStarted (" + this + ") so we will get it from the TRI"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            Coordinator c = getCoordinator();
            if (c == null) {
                return new Long(0);
            }
            try {
                StatKeeper sk = c.getStats();
                if (sk == null) {
                    return new Long(0);
                }
                TestRunInfo testRunInfo = sk.getTestRunInfo();
                if (testRunInfo == null) {
                    return new Integer(0);
                }
                return new Long(testRunInfo.getNodeExecs());
            }
            catch (RemoteException e) {
                return new Long(0);
            }
        }

        // Counter mode reports the running total and never resets it, so the value grows over the
        // whole run.
        if (counter) {
            return new Long(count.get());
        }
        else {
            // If no matching events arrived since the last fetch, the result is 0 instead of a
            // division by zero.
            if (count.get() == 0) {
                return new Long(0);
            }
            BigDecimal sofard = new BigDecimal(sofar);
            BigDecimal countd = new BigDecimal((double) count.get());
            // For example, values 2, 3 and 5 give sofar 10 and count 3, so 10/3 rounds to 3.333.
            // Both totals are then cleared, so the next fetch averages only newer events.
            BigDecimal d = sofard.divide(countd, SCALE_DIGITS, BigDecimal.ROUND_HALF_UP);
            sofar = 0;
            count.set(0);
            return d;
        }
    }

    protected void stopCollecting() {
        try {
            // Removes the listener and clears init so that a later setCoordinator registers again.
            // Any exception is ignored, including the one raised when there is no coordinator.
            getCoordinator().removeTestEventListener(this);
            init = false;
        }
        catch (Exception e) {
            // ignore
        }
    }

    public String toString() {
        return getMetricHelpString();
    }

    public void subWriteXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, EVENT_TAG, String.valueOf(eventID));
        // Writes the standardized expression, so a wildcard is stored as "*".
        XMLUtils.streamTagAndChild(ps, KEYEXPRESSION_TAG, expression);
        XMLUtils.streamTagAndChild(ps, COUNTER_TAG, String.valueOf(counter));
    }

    public Metric createReportMetric(int sampleRate, int intervalSize) {
        // The report metric receives the same id, expression and counter mode as this collector.
        return new TestEventMetric(this, sampleRate, intervalSize, eventID, expression, counter);
    }

}
