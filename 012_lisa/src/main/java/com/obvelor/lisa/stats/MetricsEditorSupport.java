/*
 * Loads metric integrators by class name, exposes their type names and instances, and handles the
 * Metrics XML block of a test definition. The first call to getIntegratorNames or
 * getIntegratorList runs init, which fills the two static fields that both getters and addMetric
 * then share. writeXML and loadMetrics are a matched pair: writeXML stores each collector's
 * runtime class name in a type attribute, and loadMetrics instantiates that class and hands it its
 * element. A failed integrator load is logged and skipped, while a failed collector creation
 * aborts loading with a TestDefException.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper to editors so they can instantiate Metrics Collectors without
 * hardcoding the class names all over the place
 */
public class MetricsEditorSupport {

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricsEditorSupport");

    /**
     * Element names shared by writeXML and loadMetrics; renaming one stops previously written
     * definitions from loading.
     */
    public static final String METRIC_PARENT_TAG = "Metrics";
    public static final String METRIC_TAG = "Metric";
    public static final String SAMPLE_RATE_TAG = "SampleRate";
    public static final String INTERVAL_RATE_TAG = "IntervalRate";

    /**
     * Comma-separated class names, split by StrUtil.makeArrayFromCommas in init when external
     * metrics are not allowed.
     */
    private static final String INTERNAL_PARAMS = "com.obvelor.lisa.stats.TRIIntegration,com.obvelor.lisa.stats.TestEventIntegration";

    /**
     * Parallel to _metricIntegrators: the type names of the integrators that loaded, in key
     * order. Both stay null until init runs.
     */
    private static String[] _names;
    /**
     * Keyed by each instance's getTypeName. ConcurrentHashMap rejects null keys, so a null type
     * name throws inside init's try and that integrator is logged and skipped. A duplicate type
     * name replaces the earlier map entry, but _names lists it twice.
     */
    private static Map<String, MetricIntegration> _metricIntegrators;

    // lazily loads the integrators on first use

    private static void init() {
        String metricList;
        // The feature check decides whether the class list comes from the aggregated extension
        // lists or from the two built-in integrators only.
        if (FeatureMatrix.canExternalMetrics()) {
            metricList = Intersections.getAggregateListOfClasses("metrics", "stats.metrics.types");
        } else {
            // built-in integrators only
            metricList = INTERNAL_PARAMS;
        }
        String[] keys = StrUtil.makeArrayFromCommas(metricList);
        _metricIntegrators = new ConcurrentHashMap<String, MetricIntegration>(keys.length);
        List<String> names = new ArrayList<String>(keys.length);
        for (int i = 0; i < keys.length; i++) {
            try {
                String className = keys[i];
                // Each class is loaded through the Environment class loader and needs a public
                // no-argument constructor for newInstance. A failure at any step is logged by the
                // catch below, and the loop goes on with the next key.
                Class<?> integrator = Environment.getClassLoader().loadClass(className);
                MetricIntegration mi = (MetricIntegration) integrator.newInstance();
                String name = mi.getTypeName();
                _metricIntegrators.put(name, mi);
                names.add(name);
            } catch (Exception ex) {
                cat.error(Strings.get("stats.medsup.ex"), ex);
            }
        }
        // _names is assigned only after the loop, so getIntegratorNames keeps calling init until a
        // run reaches this point.
        _names = names.toArray(new String[names.size()]);
    }

    public static String[] getIntegratorNames() {
        if (_names == null) {
            init();
        }
        return _names;
    }

    public static Map<String, MetricIntegration> getIntegratorList() {
        if (_metricIntegrators == null) {
            init();
        }
        return _metricIntegrators;
    }

    /**
     * Concatenates every integrator's default metrics in map iteration order, skipping null or
     * empty lists; the result is a new list the caller may change.
     */
    public static List<? extends Object> getAllDefaultMetrics() {
        List<TestEventCollector> l = new ArrayList<TestEventCollector>();
        Map metricIntegrators = getIntegratorList();
        for (Object o : metricIntegrators.keySet()) {
            MetricIntegration mi = (MetricIntegration) metricIntegrators.get(o);
            List<TestEventCollector> mid = mi.getDefaultMetrics();
            if (mid != null && mid.size() > 0) {
                l.addAll(mid);
            }
        }
        return l;
    }

    public static MetricCollector[] addMetric(Component c) {

        String[] metricTypes = getIntegratorNames();
        // The choices are the loaded type names. A cancelled dialog returns null, which the check
        // below turns into a null result.
        String s = (String) JOptionPane.showInputDialog(c, // parent
                Strings.get("stats.medsup.selectmet"), // text
                Strings.get("stats.medsup.title"), // title
                JOptionPane.QUESTION_MESSAGE, null, // icon
                metricTypes, // choices
                ""); // default

        if (s == null || s.length() == 0) {
            return null;
        }

        try {
            Map mis = getIntegratorList();
            // Looked up by the chosen type name; a name with no integrator gives null, and the
            // resulting exception is logged and null returned.
            MetricIntegration mi = (MetricIntegration) mis.get(s);
            // addNewCollectors may show its own UI on c. A chosen name with no integrator, or any
            // exception from creation, is logged and leads to the null at the end.
            MetricCollector[] mc = mi.addNewCollectors(c);
            return mc;
        } catch (Exception ex) {
            cat.error(Strings.get("stats.medsup.badadd"), ex);
        }
        return null;
    }

    /**
     * Load the metric logic nodes into the runinfo
     */
    public static void loadMetrics(Element docElement, RunInfo ri) throws TestDefException {
        // The empty list goes onto the RunInfo before the Metrics element is looked up, so a
        // definition without one still leaves an empty, non-null metrics list.
        List<MetricCollector> l = new ArrayList<MetricCollector>();
        ri.setMetrics(l);
        Element metNode = XMLUtils.findChildElement(docElement, METRIC_PARENT_TAG);
        if (metNode == null) {
            return;
        }

        // 10 is passed to TestExec.convertStateInt as the fallback for the sample rate text, and
        // likewise for the interval rate below.
        ri.setSampleRate(TestExec.convertStateInt(
                XMLUtils.findChildGetItsText(metNode, SAMPLE_RATE_TAG),
                10));

        ri.setIntervalRate(TestExec.convertStateInt(
                XMLUtils.findChildGetItsText(metNode, INTERVAL_RATE_TAG),
                10));

        // ok, each Metric tag should be full and ready for metFactory
        NodeList nl = metNode.getElementsByTagName(METRIC_TAG);
        // The loop ends when item returns null past the list's end. getElementsByTagName matches
        // Metric elements at any depth under Metrics, not only direct children.
        for (int i = 0; ; i++) {
            Node n = nl.item(i);
            if (n == null)
                { break; }
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                // A TestDefException from metFactory ends loading, leaving the collectors added so
                // far in the list already set on the RunInfo.
                MetricCollector col = metFactory(e);
                if (col != null) {
                    l.add(col);
                }
            }
        }
    }

    /**
     * Metric factory
     */
    private static MetricCollector metFactory(Element node) throws TestDefException {
        try {
            // The type attribute holds a fully qualified class name, as writeXML emits it.
            String type = node.getAttribute("type");
            if (type == null) {
                return null;
            }
            Class<?> metricClass = Environment.getClassLoader().loadClass(type);
            MetricCollector nd = (MetricCollector) metricClass.newInstance();
            // The collector reads its own settings from the Metric element, which holds whatever
            // its writeXML produced.
            nd.initialize(node);
            return nd;
        } catch (TestDefException e) {
            // TestDefException is rethrown unchanged so initialize's own message survives; any
            // other failure is wrapped with a localized prefix.
            throw e;
        } catch (Exception ex) {
            throw new TestDefException(Strings.get("stats.medsup.badcreate") + " ", ex);
        }
    }

    /**
     * Write out the XML to the stream
     */
    public static void writeXML(PrintWriter ps,
                                List metrics,
                                int sampleRate,
                                int intervalRate) {
        // Each entry of metrics is cast to MetricCollector, so a list holding anything else throws
        // ClassCastException partway through the output.
        XMLUtils.streamOpenTag(ps, METRIC_PARENT_TAG, "");
        XMLUtils.streamTagAndChild(ps, SAMPLE_RATE_TAG, String.valueOf(sampleRate));
        XMLUtils.streamTagAndChild(ps, INTERVAL_RATE_TAG, String.valueOf(intervalRate));

        for (Object metric : metrics) {
            MetricCollector mc = (MetricCollector) metric;
            // Using the runtime class name lets metFactory load the same class back; the name must
            // stay loadable through Environment's class loader.
            XMLUtils.streamOpenTag(ps, METRIC_TAG, "type=\"" + mc.getClass().getName() + "\"");
            mc.writeXML(ps);
            XMLUtils.streamCloseTag(ps, METRIC_TAG);
        }
        XMLUtils.streamCloseTag(ps, METRIC_PARENT_TAG);
    }

}
