/*
 * Samples one figure from the coordinator's TestRunInfo: instance count, average, maximum, minimum
 * or last time, or a steps or cycles rate, chosen by an int index from 0 to 7. That index picks
 * the label in allTypes, the help text in builtInMetrics, the default colour, the boxed type of
 * the value and the value written to and read back from XML. Labels and help exist in a
 * root-locale form for storage and a default-locale form for display. convertMetricHelpString maps
 * stored root help text into another locale. After stopCollecting clears the coordinator, every
 * fetch returns null.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.TriMetric;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class TRIMetricCollector extends MetricCollector implements Serializable, LocaleAwareMetricCollector {
    /**
     * Pattern used by the rate metrics' formatter. The lisa.stats.decimalFormat system property
     * can override it. The default groups thousands and keeps up to three fraction digits, so
     * 12345.6789 shows as 12,345.679.
     */
    public static final String DECIMAL_FORMAT_STRING = StrUtil.safeString(System.getProperty("lisa.stats.decimalFormat", "###,###.###")); //$NON-NLS-1$ //$NON-NLS-2$

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.TRIMetricCollector"); //$NON-NLS-1$

	@NonNls public static final String copyrightNotice = "Copyright 2013 Sample Vendor. All rights reserved"; //$NON-NLS-1$

    /**
     * Display labels indexed by the metric constants below. Their order must stay in step with
     * those constants and with builtInMetrics.
     */
    public static final I18nString[] allTypes = { 
        new I18nString(ModuleLegacy.resources, "stats.trimc.instances"),  //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.avg"),  //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.max"), //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.min"), //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.last"),  //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.stepsPerSecond"), //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.cyclesPerSecond"), //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.stepsLastSecond") //$NON-NLS-1$
    };

    public static final int INSTANCES = 0;
    public static final int AVGTIME = 1;
    public static final int MAXTIME = 2;
    public static final int MINTIME = 3;
    public static final int LASTTIME = 4;
    public static final int STEPS_PER_SECOND = 5;
    public static final int CYCLES_PER_SECOND = 6;
    public static final int STEPS_LAST_SECOND = 7;

    /**
     * These bounds are used only by getMetricHelpString, to check that metric can index
     * builtInMetrics.
     */
    private int MIN_METRIC_INDEX = INSTANCES;
    private int MAX_METRIC_INDEX = STEPS_LAST_SECOND;

	@NonNls public static final String METRIC_ATTR = "metric"; //$NON-NLS-1$

    /**
     * Help texts that run parallel to allTypes and are indexed by metric.
     */
    public static final I18nString[] builtInMetrics = {
        new I18nString(ModuleLegacy.resources, "stats.trimc.instanceshelp"), //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.avghelp"), //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.maxhelp"), //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.minhelp"), //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.lasthelp"), //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.stepsPerSecond.help"), //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.cyclesPerSecond.help"), //$NON-NLS-1$
        new I18nString(ModuleLegacy.resources, "stats.trimc.stepsLastSecond.help") //$NON-NLS-1$
    };

    /**
     * Index from 0 to 7 into allTypes and builtInMetrics; it is also the value serialized under
     * the metric element.
     */
    int metric;

    /**
     * Root-locale help prefix plus a space. It is the same start that
     * getMetricHelpString(Locale.ROOT) produces, so stored help strings can be recognized.
     */
    public static final String LONG_DESC_PREFIX = ModuleLegacy.resources.get(Locale.ROOT, "stats.trimc.help") + " "; //$NON-NLS-1$ //$NON-NLS-2$

    public TRIMetricCollector() {
        // needed for XML
    }

    public TRIMetricCollector(int metric) {
        init(metric);
    }

    /**
     * The three rate metrics get a DecimalFormat because their values are doubles. Every metric
     * gets value type 2.
     */
    private void init(int metric) {
        this.metric = metric;

        if (metric == STEPS_PER_SECOND || metric == CYCLES_PER_SECOND || metric == STEPS_LAST_SECOND) {
            DecimalFormat df = new DecimalFormat(DECIMAL_FORMAT_STRING);
            setPreferredFormatter(df);
        }

        setValueType(2);
    }

    protected boolean subInitializeCollector() {
        return true;
    }

    public void initializeCollector(Element e) throws TestDefException {

        // Reads the metric element text written by subWriteXML, with 0 passed as the fallback. The
        // state is rebuilt through init, so the formatter is set just as the int constructor would
        // set it.
        init(TestExec.convertStateInt(XMLUtils.findChildGetItsText(e, METRIC_ATTR), 0));
    }

    public String getShortNameForView() {
        return getShortName(Locale.getDefault());
    }

    public String getShortName() {
        return getShortName(Locale.ROOT);
    }

    /**
     * Indexes allTypes directly, so metric is expected to lie in 0..7; getMetricHelpString, by
     * contrast, checks the range.
     */
    public String getShortName(Locale locale) {
        String s = ModuleLegacy.resources.get(locale, "stats.trimc.lisa") + " " + allTypes[metric].getLangString(locale); //$NON-NLS-1$ //$NON-NLS-2$
        return s;
    }

    private static final Color STEP_LAST_SEC_COLOR = new Color(0, 255, 0);
    private static final Color STEP_PER_SEC_COLOR = new Color(0, 166, 175);
    private static final Color CYCLES_PER_SEC_COLOR = new Color(175, 144, 4);
    private static final Color AVGTIME_COLOR = new Color(175, 0, 166);

    public Color getPreferredColor() {
        // A colour set on the superclass wins. Only when none is set does the metric choose, and
        // MAXTIME and MINTIME have no default, so they return null.
        Color pref = super.getPreferredColor();
        if (pref != null) {
            return pref;
        }

        switch (metric) {
        case INSTANCES:
            pref = Color.magenta;
            break;
        case LASTTIME:
            pref = Color.green;
            break;

        case STEPS_LAST_SECOND:
            pref = STEP_LAST_SEC_COLOR;
            break;

        case STEPS_PER_SECOND:
            pref = STEP_PER_SEC_COLOR;
            break;

        case CYCLES_PER_SECOND:
            pref = CYCLES_PER_SEC_COLOR;
            break;

        case AVGTIME:
            pref = AVGTIME_COLOR;
            break;

        default:
            pref = null;
            break;
        }
        return pref;
    }

    public String getMetricHelpStringForView() {
        return getMetricHelpString(Locale.getDefault());
    }

    public String getMetricHelpString() {
        return getMetricHelpString(Locale.ROOT);
    }

    /**
     * An out-of-range index gets the not-available text and a debug log instead of an array
     * lookup. For example, metric 9 yields the help prefix followed by that text.
     */
    public String getMetricHelpString(Locale locale) {
        String s = ModuleLegacy.resources.get(locale, "stats.trimc.help") + " "; //$NON-NLS-1$ //$NON-NLS-2$
        if (MIN_METRIC_INDEX <= metric && metric <= MAX_METRIC_INDEX) {
            s = s + builtInMetrics[metric].getLangString(locale);
        }
        else {
            s = s + ModuleLegacy.resources.get(locale, "stats.trimc.na"); //$NON-NLS-1$

            if (cat.isDebugEnabled()) {
                cat.debug("Unknown metric: " + metric + " so have to ignore."); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return s;
    }

    /**
     * Converts a metric help string in the root Locale to the given Locale.
     * @param engMetric String matching LONG_DESC_PREFIX, from the root Locale.
     * @param locale Locale for the converted String.
     * @return Localized metric for the given metric, or the given metric if it does not match.
     */
    public static String convertMetricHelpString(String engMetric, Locale locale) {
        // Text that does not start with the root prefix, such as help text from another collector
        // type, is returned unchanged.
        if (!engMetric.startsWith(LONG_DESC_PREFIX)) {
            return engMetric;
        }
        String shortEngMetric = engMetric.substring(LONG_DESC_PREFIX.length());
        // Only the part after the prefix is compared with each built-in help entry. The first
        // match is rebuilt from the locale's prefix and that entry's text in the locale.
        for (I18nString metric : builtInMetrics) {
            if (metric.matches(shortEngMetric)) {
                return ModuleLegacy.resources.get(locale, "stats.trimc.help") + " " + metric.getLangString(locale); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        // We didn't match the short name, this is fine.
        return engMetric;
    }

    public boolean defaultOnGraph() {
        return true;
    }

    public boolean defaultOnSummary() {
        // Only last time and instance count appear on the summary by default, while every metric
        // appears on the graph.
        if (metric == LASTTIME || metric == INSTANCES) {
            return true;
        }
        else {
            return false;
        }
    }

    protected Object fetchMetricValue() {
        Object o = null;
        // Without a coordinator, either before setup or after stopCollecting, there is nothing to
        // read, so the result is null.
        if (getCoordinator() == null) {
            return null;
        }
        try {
            TestRunInfo tri = getCoordinator().getTestStats();
            if (tri == null) {
                // haven't started yet
                return null;
            }
            // Count and time metrics are boxed as Long and rate metrics as Double, which matches
            // the formatter chosen in init.
            switch (metric) {
            case INSTANCES:
                o = new Long(tri.getInstances());
                break;
            case AVGTIME:
                o = new Long(tri.getAvgTime());
                break;
            case MAXTIME:
                o = new Long(tri.getMaxTime());
                break;
            case MINTIME:
                o = new Long(tri.getMinTime());
                break;
            case LASTTIME:
                o = new Long(tri.getLastTime());
                break;
            case STEPS_PER_SECOND:
                o = new Double(tri.getStepsPerSecond());
                break;
            case CYCLES_PER_SECOND:
            	o=new Double(tri.getCyclesPerSecond());
            	break;
            case STEPS_LAST_SECOND:
                o = new Double(tri.getStepsLastSecond());
                break;
            default:
                if (cat.isDebugEnabled()) {
                    cat.debug("Unknown metric: " + metric + " so have to ignore."); //$NON-NLS-1$ //$NON-NLS-2$
                }
                o = null;
                break;
            }
            return o;
        }
        catch (Exception ex) {
            cat.info(ModuleLegacy.resources.get("stats.trimc.exget"), ex); //$NON-NLS-1$
            return null;
        }
    }

    protected void stopCollecting() {
        setCoordinator(null);
    }

    public String toString() {
        return getMetricHelpString();
    }

    public Metric createReportMetric(int sampleRate, int intervalSize) {
        return new TriMetric(this, sampleRate, intervalSize, metric);
    }


    public void subWriteXML(PrintWriter ps) {
        // Writes only the metric index, which initializeCollector reads back from the same
        // element.
        XMLUtils.streamTagAndChild(ps, METRIC_ATTR, String.valueOf(metric));
    }

	private static final long serialVersionUID = 4717434356993594600L;
}
