package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.report.model.JMXMetric;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This is a collector that pulls a MBean attribute as its data point value.
 */
public class StatsJMXCollector extends MetricCollector implements Serializable {
    // Log category
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.TestEventCollector");

    // Names of the tags in the XML file.
    private static final String OBJNAME_TAG = "object";
    private static final String ATTRIB_TAG = "attrib";

    // The name of the MBean object for which to fetch an attribute at run time.
    private String objName;
    // The name of the attribute to fetch at run time.
    private String attribName;
    // The type of JMX connector.
    private String type;

    // Collector properties.
    private ParameterList props;

    // A copy of our own initializing XML element.
    private Element e;


    // JMX handle - kept across invocations.
    private transient JMXConnection jmx;

    private static final long serialVersionUID = 422072973031757256L;


    // -- core methods ---------------------------------------------------------------------------

    /**
     * Construct an empty instance of this metric collector.
     */
    public StatsJMXCollector() {
    }

    /**
     * Construct a new instance of this metric collector.  Used by the UI.
     *
     * @param jmx        connection to the JMX server.
     * @param objName    name of the MBean object on the JMX server.
     * @param attribName name of the attribute within that object on the JMX server.
     */
    public StatsJMXCollector(JMXConnection jmx, String objName, String attribName) {
        // Save out the params that we'll write out to XML later.
        this.type = jmx.getClassName();
        this.props = jmx.getProps();
        this.objName = objName;
        this.attribName = attribName;
    }

    /**
     * Set the controlling Coordinator object.
     *
     * @param c
     */
    public void setCoordinator(Coordinator c) {
        super.setCoordinator(c);
    }

    /**
     * Shown to clients as the metric's label, e.g. "JMX:  java.lang:type=Memory.HeapMemoryUsage";
     * it is also the start of the help string and of toString().
     */
    public String getShortName() {
        // return the name that the Clients note as to which metric did the work
        String s = "JMX:  " + objName + "." + attribName;
        return s;
    }

    /**
     * Help text is the short name plus the connection properties, or "n/a" when no properties were
     * given.
     */
    public String getMetricHelpString() {
        // return a few words of help text so that Clients can tell what metric did what.
        StringBuffer msg = new StringBuffer(101);
        msg.append(getShortName());
        msg.append(" params( ");
        if (props != null)
            msg.append(props.toArgumentString());
        else
            msg.append("n/a");
        msg.append(")");
        return msg.toString();
    }


    /**
     * A one time initialization.
     */
    protected boolean subInitializeCollector() {
        // The context class loader is saved so that any change made while the JMX connector is
        // created does not leak to this thread afterwards.
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try {
            // Connect to the JMX server.
            if (e != null) {
                jmx = JMXFactory.factory(e);
            } else {
                jmx = JMXFactory.factory(type, props);
            }
            return true;
        } catch (Exception ex) {
            cat.info("Exception connecting to JMX Agent: " + ex.getMessage(), ex);
            return false;
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    /**
     * Fetch the next value by querying the MBean object's desired attribute.
     */
    protected Object fetchMetricValue() {
        // read the attribute
        try {
            Object o = jmx.getAttribValue(objName, attribName);
            // Look for numeric strings and treat them as numbers.
            // Makes for some possible charts from textual attribs.
            o = detectNumericString(o);
            if (o instanceof Number)
                setValueType(2);
            else
                setValueType(0);
            return o;
        } catch (Exception ex) {
            cat.info("Exception getting attribute: " + ex.getMessage(), ex);
            return null;
        }
    }


    /**
     * Notified to shutdown.
     */
    protected void stopCollecting() {
    }

    public String toString() {
        return this.getMetricHelpString();
    }


    // -- methods related to XML persistence -----------------------------------------------------

    /**
     * Each re-configuration may create new metric objects and persist them.  Each of these objects get a reference
     * to its original XML so that the instance can configure itself as needed.  The instance should throw an error
     * if it finds a problem.
     */
    public void initializeCollector(Element e) throws TestDefException {
        try {
            // Save a reference to the original XML.
            this.e = e;
            objName = TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(e, OBJNAME_TAG));
            attribName = TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(e, ATTRIB_TAG));
        } catch (Throwable tw) {
            throw new TestDefException(JMXFactory.explainException(tw), tw);
        }
    }

    public Metric createReportMetric(int sampleRate, int intervalSize) {
        // Return a metric that will be used by reporting tool to process values we inject.
        return new JMXMetric(this, sampleRate, intervalSize, objName, attribName);
    }

    /**
     * The connection writes its own settings first, but only if it has been opened. The object and
     * attribute tags are always written.
     */
    public void subWriteXML(PrintWriter ps) {
        // Each type of metric is expected to converted to its own type of XML here.
        if (jmx != null)
            jmx.writeXML(ps);
        XMLUtils.streamTagAndChild(ps, OBJNAME_TAG, objName);
        XMLUtils.streamTagAndChild(ps, ATTRIB_TAG, attribName);
    }

    /**
     * Converts a String into a Long or Double only if the whole string matches a strict pattern.
     * Anything else, including non-String input, is returned unchanged. Examples: "-12" becomes a
     * Long of -12, "3.5E-2" becomes a Double of 0.035, and "1E5", ".5", "5." and "1,000" stay
     * strings.
     */
    public static Object detectNumericString(Object o) {
        if (o instanceof String) {
            String s = (String) o;
            boolean isNumber = true;
            boolean isDecimal = false;
            boolean isNegative = false;
            boolean isScientific = false;
            char c;
            int i = 0;
            int j = s.length();
            while (isNumber && i < j) {
                c = s.charAt(i);
                // A minus sign is allowed only at index 0, or directly after an 'E' that has
                // already been accepted, as in "2.0E-3".
                if (c == '-') {
                    if (i == 0)
                        isNegative = true;
                    else if (!isScientific || s.charAt(i - 1) != 'E')
                        isNumber = false;
                } else if (c == '.') {
                    // A decimal point needs at least one digit before it (after any sign) and one
                    // after it, and it may appear only once.
                    if (isDecimal || ((i <= (isNegative ? 1 : 0)) || i >= j - 1))
                        isNumber = false;
                    else
                        isDecimal = true;
                } else if (c == 'E') {
                    // An exponent is accepted only after a decimal point, only once, and never as
                    // the last character. So "1E5" is rejected, while "1.0E5" is accepted.
                    if (!isDecimal || isScientific || i >= j - 1)
                        isNumber = false;
                    else
                        isScientific = true;
                } else if (!Character.isDigit(c)) {
                    isNumber = false;
                }
                i++;
            }
            // Strings that pass the scan can still fail to parse, for example "", "-" or a value
            // that overflows long. The exception is swallowed and the original string is returned.
            if (isNumber) {
                try {
                    if (isDecimal) {
                        double d = Double.parseDouble(s);
                        // An infinite or NaN result, such as from "1.0E999", leaves the value as a
                        // string.
                        if (!Double.isInfinite(d) && !Double.isNaN(d)) {
                            o = new Double(d);
                        }
                    } else {
                        o = new Long(Long.parseLong(s));
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        return o;
    }

}
