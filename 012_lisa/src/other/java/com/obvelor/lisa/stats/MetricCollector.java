/*
 * Base class for metric collectors. It holds the display and persistence settings (scale
 * multiplier, value type, preferred color, alert email, number formatter) and fixes how values are
 * fetched, initialized and written. initialize() runs the subclass's subInitializeCollector on its
 * own thread and waits up to a configurable timeout; initialized stays null until that thread or
 * the timeout settles it. initialize(Element) reads scale, type and color from XML, then calls the
 * subclass's initializeCollector and reads the alert. writeXML writes the same settings under the
 * same tags, followed by the subclass XML and the alert. getCurrentValue wraps the subclass fetch
 * so that any Throwable becomes a logged null.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.perfmgr.AlertEmail;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class MetricCollector  implements Serializable {
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricCollector");
    
    /**
     * Both initialize(Element) and writeXML use these tag names, so settings written out can be
     * read back.
     */
    public final static String SCALE_TAG = "scale";
    public final static String VALUETYPE_TAG = "valueType";
    public final static String PREF_COLOR_TAG = "color";    
    
    /**
     * A scale of 0.0 means auto; any other value is a multiplier.
     */
    public final static double AUTO_SCALE = 0.0;
    public final static String AUTO_SCALE_STRING = "Auto";
    
    /**
     * setScale(String) turns "Auto" into 0.0 and parses every other entry as a decimal number.
     */
    public final static String[] SCALES_STRINGS = {
            ".000001", ".00001", ".0001", ".001", 
            ".01", ".1", "Auto", "1", "10", "100", "1000", "10000", "100000"
    	};

    /**
     * These codes are positions in VALUETYPE_STRINGS, which is why convertValueType returns a loop
     * index.
     */
    public final static int VALUE_STRING = 0;
    public final static int VALUE_COUNTER = 1;
    public final static int VALUE_GAUGE = 2;

    public final static String[] VALUETYPE_STRINGS = {
        "String", "Counter", "Gauge"
    };

    private int valueType;  
    /**
     * Transient, so the coordinator is not serialized and is null after deserialization until
     * setCoordinator is called.
     */
    transient private Coordinator c;
    private AlertEmail alert = null;
    private double scale = AUTO_SCALE;  // 0 for auto
    private Color prefColor = null;
    private NumberFormat preferredFormatter;
    

    private static final long serialVersionUID = -2478896909002036794L;

    /**
     * Three states: null while initialization is unfinished, then true or false. Volatile because
     * the init thread writes it and the calling thread reads it.
     */
    private volatile Boolean initialized = null;
    
    public boolean isInitialized()
    {
    	return initialized;
    }    
    public final void initialize()
    {
    	// The wait comes from the property lisa.metric.initialization.timeout, falling back to
    	// 90*1000 = 90000 ms.
    	final long    TIMEOUT = StrUtil.safeLongValue(Environment.getProperty("lisa.metric.initialization.timeout"), 90*1000);

    	MetricInitThread initThread = new MetricInitThread();
    
    	initThread.start();
    
    	try
    	{
    		// Returns when the thread finishes or the timeout elapses; an interrupt of the caller
    		// is ignored and falls through to the check.
    		initThread.join(TIMEOUT);
    	}
    	catch (InterruptedException ignore)
    	{
    	}
    	// If the thread has not set initialized yet, this marks it false and interrupts the
    	// thread.
    	initThread.checkIfTimedOut();
    	if (initThread.isTimedOut())
    	{
    		log.error("Timeout occurred while initializing metric collector (waited " + TIMEOUT + "ms). Set lisa.metric.initialization.timeout to override timeout length.");
    	}
    }

    /**
     * Default: no extra setup, and initialization succeeds.
     */
    protected boolean subInitializeCollector()
    {
    	return true;
    }
    
    
    public MetricCollector() {
        // New collectors are gauges until a subclass or the XML says otherwise.
        valueType = VALUE_GAUGE;      
    }

    public void setCoordinator(Coordinator c) {
        this.c = c;
    }

    public Coordinator getCoordinator() {
        return c;
    }

    public AlertEmail getAlertEmail() {
        return alert;
    }

    public void setAlertEmail(AlertEmail ae) {
        alert = ae;
    }
    
    /**
     * 
     * @return scale which is a multiplier. Use AUTO_SCALE to get autoscale
     */
    public double getScale() {
        return scale;
    }
    
    /**
     * Shows up to seven fraction digits with grouping and no forced leading zero; for example,
     * 0.001 becomes ".001" and 1234.5 becomes "1,234.5", matching the forms in SCALES_STRINGS.
     */
    private static NumberFormat nf = new DecimalFormat("#,###.#######");
    
    /**
     * @return Returns a string that will be shown to the user
     */
    public String getTableVisibleScale(){
        // An exact comparison with 0.0.
        if (scale == AUTO_SCALE){
            return AUTO_SCALE_STRING;
        }
        return nf.format(scale);
    }
    
    /**
     * Set the next scale, given a string that's the visible scale
     * @param scaleString New scale 
     */
    public void setScale(String scaleString){
        if (AUTO_SCALE_STRING.equals(scaleString)){
            setScale(AUTO_SCALE);
        } else {
            // Anything other than "Auto" goes through Double.parseDouble, so a non-numeric string
            // throws NumberFormatException.
            setScale(Double.parseDouble(scaleString));
        }
    }
    
    /**
     * Bypasses the Auto,.0001, .01, 1, .001 stuff
     */
    public void setScale(double scale) {
        // Takes any value, including 0.0, which means auto.
        this.scale = scale;
    }

    public Object getCurrentValue() {
        Object o = null;
        // Catches Throwable, including Errors, so a failing collector reports null instead of
        // propagating.
        try {
            o = fetchMetricValue();
        } catch (Throwable tw) {
            cat.error(Strings.get("stats.metriccoll.excoll"), tw);
        }

        return o;
    }

    public boolean isValueString() {
        return valueType == VALUE_STRING;
    }

    /**
     * Counters and gauges, meaning every type other than string, count as numbers.
     */
    public boolean isValueNumber() {
            return !isValueString();
    }

    public int getValueType() {
        return valueType;
    }
    
    public void close() {
        stopCollecting();
    }

    /**
     * Default value on whether a metric shows up on the graph.
     */
    public boolean defaultOnGraph(){
        // String metrics stay off the graph by default.
        return isValueNumber();
    }
    
    /**
     * Default value on whether a metric shows up on the Summary Graph.
     */
    public boolean defaultOnSummary(){
        return isValueNumber();
    }
    
    /**
     * Get metric preferred color.
     */
    public Color getPreferredColor(){
        return prefColor;
    }
    
    /**
     * Set metric preferred color.
     */
    public void setPreferredColor(Color color){
        prefColor = color;
    }
    
    public abstract String getShortName();
      
    /**
     * This is used to give some sort of help when editing the metric. If the
     * metric needs to bring up another gui (a popup window) then this should
     * tell the user to double click the row to fill that field in.
     */
    public abstract String getMetricHelpString();

    protected abstract Object fetchMetricValue();
        
    public void setValueType(int valueType) {
        this.valueType = valueType;
    }
    
    /**
     * For example, "Counter" gives 1, and an unknown name such as "Rate" gives VALUE_GAUGE (2)
     * with an info log. A null argument throws NullPointerException from equals.
     */
    public static int convertValueType(String valueType){
        for (int i = 0; i < VALUETYPE_STRINGS.length; i++) {            
            if (valueType.equals(VALUETYPE_STRINGS[i]))
                return i;
        }
        //If no value type was matched then we return 'Gauge'.
        cat.info("Invalid value type sent: " + valueType);
        return VALUE_GAUGE;
    }

    /**
     * Used to end the collection of metric values. This is meant to release any
     * resources that will no longer be used.
     */
    protected abstract void stopCollecting();
    
    /**
     * Reads the metric settings from XML.
     */
    public void initialize(Element e) throws TestDefException {    	
    	String sv;
    	
    	// A missing or unparsable scale leaves the current scale unchanged, which is auto (0.0)
    	// for a new collector.
    	try {
    		sv = XMLUtils.findChildGetItsText(e, SCALE_TAG);
    		if (sv == null) {
    			cat.debug("No scale provided, default is 1");
    		} else {
    			scale = Double.parseDouble(sv);    			
    		}    		
    	} catch (Exception ex){    		
    		cat.debug("Bad scale provided, default is 1");
    	}
    	
    	
    	// The type is read as an integer code, so "2" means gauge; a type name such as "Gauge"
    	// fails to parse and leaves the current type.
    	try {
    		sv = XMLUtils.findChildGetItsText(e, VALUETYPE_TAG);
    		if (sv == null) {
    			cat.debug("No type provided");
    		} else {
    			valueType = Integer.parseInt(sv);    			
    		}    		
    	} catch (Exception ex){    		
    		cat.debug("Bad scale provided, default is 1");
    	}

    	
    	// Color.decode accepts forms such as "#ff0000"; a malformed value throws
    	// NumberFormatException, which this method does not catch.
    	String pref = XMLUtils.findChildGetItsText(e, PREF_COLOR_TAG);
    	if (pref != null){
    	    prefColor = java.awt.Color.decode(pref);
    	}

        // The subclass reads its own settings first, and then the alert is read under the
        // collector's short name.
        initializeCollector(e);
        alert = AlertEmail.readAlert(getShortName(), e);
    }

    public abstract void initializeCollector(Element e)
            throws TestDefException;

    public final void writeXML(PrintWriter ps) {
        
    	// Auto scale is written as "0.0", which Double.parseDouble reads back as AUTO_SCALE.
    	XMLUtils.streamTagAndChild(ps, SCALE_TAG, String.valueOf(scale));
    	XMLUtils.streamTagAndChild(ps, VALUETYPE_TAG, String.valueOf(valueType));
    	    	
    	
    	Color pref = getPreferredColor();
    	// Only a color that has been set is written. ORing in 0x1000000 before substring(1) keeps
    	// the leading zeros: blue 0x0000FF becomes "10000ff" and then "0000ff".
    	if (pref != null){
            // Six-digit hex form, e.g. #ff0000
            String sv = "#" + (Integer.toHexString(
                    (pref.getRGB() & 0xFFFFFF) 
                    | 0x1000000).substring(1));	    
    		
    	    XMLUtils.streamTagAndChild(ps, PREF_COLOR_TAG, sv);
    	}
    	
        // Same order as initialize(Element) reads: the base settings, then the subclass's
        // settings, then the alert.
        subWriteXML(ps);
        if (alert != null)
            alert.writeXML(ps);
    }

    public abstract void subWriteXML(PrintWriter ps);

    public abstract Metric createReportMetric(int sampleRate, int intervalSize);

    public NumberFormat getPreferredFormatter() {
        return preferredFormatter;
    }

    public void setPreferredFormatter(NumberFormat preferredFormatter) {
        this.preferredFormatter = preferredFormatter;
    }

    // -- Support class for initialization of metrics
    private class MetricInitThread extends Thread
    {
    	/**
    	 * Set by checkIfTimedOut on the calling thread and read by run on the init thread, hence
    	 * volatile.
    	 */
    	private volatile boolean timedOut = false;
    	
    	public MetricInitThread()
    	{
    		// Names the thread using the subclass's help string, which is therefore called during
    		// construction.
    		super("Metric Collection Sub-Initialize:" + getMetricHelpString());
    	}
    	
    	public boolean isTimedOut()
    	{
    		return timedOut;
    	}    
    	
    	public void checkIfTimedOut()
    	{
    		// Still null after the join means subInitializeCollector has not returned yet.
    		timedOut = initialized == null;
    		if (timedOut)
    		{
    			initialized = false;
    			// The interrupt ends a sleep or wait in progress, as in
    			// MetricCollectorTestInitTimeout.
    			interrupt();
    		}
    	}
    	
    	@Override
		public void run()
    	{
    		try
    		{
    			// Any Exception marks the collector as uninitialized and is logged with the help
    			// string.
    			initialized = subInitializeCollector();
    		}
    		catch (Exception e)
    		{
    			initialized = false;
    			log.error("Unable to initialize metric collector: " + getMetricHelpString(), e);
    		}
    		
    		// A late result arriving after the timeout is overwritten with false, so a timed-out
    		// collector stays uninitialized.
    		if (isTimedOut())
    		{
    			initialized = false;
    		}
    	}
    }    
    /**
     * A second logger under the same category as cat, used by initialize() and the init thread.
     */
    private final static Log log = LogFactory.getLog("com.obvelor.lisa.stats.MetricCollector");
    
}
