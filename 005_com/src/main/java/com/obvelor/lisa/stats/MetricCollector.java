package com.obvelor.lisa.stats;

import static com.obvelor.lisa.core.ModuleLegacy.resources;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.perfmgr.AlertEmail;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 *  Base class for collectors of performance metrics.
 */
@SuppressWarnings("serial")
public abstract class MetricCollector implements Serializable {

    private transient static Log cat = LogFactory.getLog(MetricCollector.class.getName());



    public static final String SCALE_TAG = "scale";
    public static final String VALUETYPE_TAG = "valueType";
    public static final String PREF_COLOR_TAG = "color";

    private int valueType=VALUE_GAUGE;
    
    private transient Coordinator c;
    // only contact for alarms
    private AlertEmail alert = null;
 
    public static final double AUTO_SCALE = 0;
    public static final String AUTO_SCALE_STRING = resources.get("autogen.stats.MetricCollector.str.0");

    public static final String[] SCALES_STRINGS = {
        resources.get("autogen.stats.MetricCollector.str.1"),
        resources.get("autogen.stats.MetricCollector.str.2"),
        resources.get("autogen.stats.MetricCollector.str.3"),
        resources.get("autogen.stats.MetricCollector.str.4"),
        resources.get("autogen.stats.MetricCollector.str.5"),
        resources.get("autogen.stats.MetricCollector.str.6"),
        AUTO_SCALE_STRING,
        resources.get("autogen.stats.MetricCollector.str.10"),
        resources.get("autogen.stats.MetricCollector.str.11"),
        resources.get("autogen.stats.MetricCollector.str.12"),
        resources.get("autogen.stats.MetricCollector.str.13"),
        resources.get("autogen.stats.MetricCollector.str.14"),
        resources.get("autogen.stats.MetricCollector.str.15"),
    };

    private double scale=AUTO_SCALE;

   
    private Color prefColor=null;

    public static final int VALUE_STRING=0;
    public static final int VALUE_COUNTER=1;
    public static final int VALUE_GAUGE=2;
    
	public static final String[] VALUETYPE_STRINGS={
			resources.get("autogen.stats.MetricCollector.str.7"),
			resources.get("autogen.stats.wperfmon.CounterInfoTM.str.2"),
			resources.get("autogen.stats.MetricCollector.str.8")};
	
    private NumberFormat preferredFormatter;
    
	private static final long serialVersionUID = -2478896909002036794L;

	/**
	 * Three states: null means not yet finished, TRUE succeeded, FALSE failed or timed out. The
	 * init thread writes it and the caller reads it, so it is volatile.
	 */
	private volatile Boolean initialized = null;

	/**
	 * Returns true if the metric has been initialized. Returns false if the
	 * initialization was tried but failed, or has not yet been attempted.
	 * 
	 * @return whether the metric has been initialized
	 */
	public boolean isInitialized() {
		return Boolean.TRUE.equals(initialized);
	}
	
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.stats.MetricCollector");

	/**
	 * This will initialize the metric's collector using a worker thread so that
	 * a potentially blocking metric initialization procedure can be called with 
	 * asynchronous timeout awareness.
	 */
	public final void initialize() {
		// Runs subInitializeCollector on its own thread so a blocking init cannot hang the caller
		// past the timeout.
		MetricInitThread initThread = new MetricInitThread();
		long millis = getMetricInitializationTimeout();
		initThread.start();
		try {
			// A zero timeout makes join wait with no limit. An interrupt only cuts the wait short;
			// the timeout check below still runs.
			initThread.join(millis);
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
		// Must come after join: a still-null status is taken as a timeout, and the worker is
		// interrupted and told to record failure.
		initThread.checkIfTimedOut();
		if (initThread.isTimedOut()) {
			log.error("Timeout occurred while initializing metric collector (waited " + millis + 
					"ms). Set lisa.metric.initialization.timeout to override timeout length.");
		}
	}

	protected long getMetricInitializationTimeout() {
		// Reads the timeout in milliseconds from the property, defaulting to 90 * 1000 = 90000 ms
		// (90 s) when it is unset or unparsable.
		return StrUtil.safeLongValue(Environment.getProperty("lisa.metric.initialization.timeout"), 90 * 1000);
	}

	/**
	 * This method should be implemented by all subclasses to do their actual
	 * initialization work. This will be called by the thread that invokes the
	 * initialize() method. The contract of the MetricCollector is that this
	 * method should return true if the collector is initialized correctly. Any such
	 * initialization errors should be logged however the need for any kind of
	 * Exception handling is up to the subclass. If an Exception is not handled the
	 * MetricCollector will catch it in the initialization thread and will save the
	 * result as false.
	 * 
	 * @return Whether or not the collector was correctly initialized
	 */
	protected boolean subInitializeCollector() {
		// sub classes override this
		return true;
	}
	
    public void setCoordinator(Coordinator cc)
    {
       c=cc;
    }

    public Coordinator getCoordinator()
    {
       return c;

    }
    
    public AlertEmail getAlertEmail() {
        return alert;
    }

    public void setAlertEmail(AlertEmail ae) {
        alert = ae;
    }
    
    public double getScale()
    {
       return scale;
    }

    private static NumberFormat nf = new DecimalFormat(resources.get("autogen.stats.MetricCollector.str.9"), new DecimalFormatSymbols(Locale.ROOT));
    public String getTableVisibleScale()
    {
       // A scale of 0 (AUTO_SCALE) is shown as the localized auto text, not as a number.
       if (scale==AUTO_SCALE)
	  return AUTO_SCALE_STRING;
       return nf.format(scale);
    }

    public void setScale(String s)
    {
       // Matches the localized auto text first; any other text must parse as a double, or
       // NumberFormatException is thrown.
       if(AUTO_SCALE_STRING.equals(s))
	  setScale(AUTO_SCALE);
       else
	  setScale(Double.parseDouble(s));
       
    }

    public void setScale(double s)
    { 
       scale = s;
       
    }

    // returns null if fetching the value fails
    public Object getCurrentValue()
    {
        Object o = null;
        
        try {
            o = fetchMetricValue();
        }
        catch (Throwable tw) {
            cat.error(resources.get("stats.metriccoll.excoll"),tw);
        }
        
        return o;
    }
    
    /**
     * this may give a new value but in the case of strings, it may be 
     * null
     */
    protected abstract Object fetchMetricValue(); 

    public boolean isValueString()
    {
    	return valueType==VALUE_STRING;
    }

    public boolean isValueNumber()
    {
    	return !isValueString();
    }
    
    public int getValueType()
    {
    	return valueType;
    }

    public void setValueType(int i)
    {
       	valueType=i;
    }

    /**
     * Returns the index in VALUETYPE_STRINGS, which lines up with VALUE_STRING=0, VALUE_COUNTER=1,
     * VALUE_GAUGE=2; unknown text falls back to VALUE_GAUGE. A null s throws.
     */
    public static int convertValueType(String s)
    {
    	int ret=0;
		for (ret=0; ret < VALUETYPE_STRINGS.length;ret++) {
			if (s.equals(VALUETYPE_STRINGS[ret]))
				return ret;
		}
		cat.info("Invalid value type sent: " + s);
		return VALUE_GAUGE;    	
    }
    
    public void close() {
        if(cat.isDebugEnabled())cat.debug("Closing metric collector" + this);
        stopCollecting();        
    }

    protected abstract void stopCollecting();

    public boolean defaultOnGraph()
    {
    	return isValueNumber();
    }

    public boolean defaultOnSummary()
    {
    	return isValueNumber();
    }

    public Color getPreferredColor()
    {
    	return prefColor;
    }
    
    public void setPreferredColor(Color c)
    {
       prefColor=c;
    }

    public abstract String getShortName();

    public abstract String getMetricHelpString();

    /**
     * A missing or bad scale or value type keeps the current field value. Color and collector
     * setup are not guarded, so their failures propagate.
     */
    public void initialize(Element el) throws TestDefException {
	try
	{
	    String sv = XMLUtils.findChildGetItsText(el,SCALE_TAG);
	    if (sv==null)
		cat.debug("No scale provided, default is 1");
	    else
		scale = Double.parseDouble(sv);
	}            
	catch (Exception e) {
	    cat.debug("Bad scale provided, default is 1");
	}
	try
	{
		String sv = XMLUtils.findChildGetItsText(el,VALUETYPE_TAG);
		if (sv==null)
			cat.debug("No type provided");
		else
			valueType = Integer.parseInt(sv);
	}
	catch (Exception e) {
		cat.debug("Bad scale provided, default is 1");
	}
	
		String pref = XMLUtils.findChildGetItsText(el,PREF_COLOR_TAG);
		if (pref!=null)
		   prefColor=Color.decode(pref);
		initializeCollector(el);
		// The alert is read last, after initializeCollector, so the collector's name is already
		// available to it.
		String metricName = this instanceof LocaleAwareMetricCollector ? ((LocaleAwareMetricCollector) this).getShortNameForView() : getShortName();
		alert = AlertEmail.readAlert(metricName, el);
    }

    @Override
    public String toString()
    {
        // Calls fetchMetricValue directly, so toString can throw or do collection work.
        return "MetricCollector [valueType=" + valueType +
               getShortName() + " value " + fetchMetricValue() +
               "]";
    }

    public abstract void initializeCollector(Element el) throws TestDefException;
    
    /**
     * Writes scale and value type as raw numbers, the form initialize(Element) parses back.
     */
    public final void writeXML(PrintWriter ps)
    {
       XMLUtils.streamTagAndChild(ps,SCALE_TAG,String.valueOf(scale));
       XMLUtils.streamTagAndChild(ps,VALUETYPE_TAG,String.valueOf(valueType));
       
       Color c = getPreferredColor();
       if (c!=null) {
	  // OR with 0x1000000 forces seven hex digits, and dropping the first keeps six with zero
	  // padding, e.g. RGB 0x00ff00 gives "#00ff00".
	  XMLUtils.streamTagAndChild(ps,PREF_COLOR_TAG,"#"+Integer.toHexString(0x1000000 | (c.getRGB() & 0xffffff)).substring(1));
       }

       subWriteXML(ps);
       if (alert != null) alert.writeXML(ps);
    }

    public abstract void subWriteXML(PrintWriter ps);

    /**
	 * Returns a Metric for report purposes
	 * 
	 * @param low
	 *            the low end of the range of interest
	 * 
	 * @param high
	 *            the high end of the range of interest
	 */
	public abstract Metric createReportMetric(int low, int high);

    public NumberFormat getPreferredFormatter() {
        return preferredFormatter;
    }

    public void setPreferredFormatter(NumberFormat format) {
        preferredFormatter = format;
    }

    /**
	 * This is an inner thread class whose intended use is to initialize the
	 * MetricCollector. In the event that the thread is timed out, the
	 * initialization timeout property name will be included in the log file
	 * which will help someone adjust it for their environment. 
	 */
	private class MetricInitThread extends Thread {
		
		private volatile boolean timedOut = false;

		public MetricInitThread() {
			super(resources.get("autogen.stats.MetricCollector.MetricInitThread.str.0", getMetricHelpString()));
		}
		
		public boolean isTimedOut() {
			return timedOut;
		}
		
		/**
		 * This method will be called by the thread that called initialize(). It
		 * allows to check how the initialize() invocation ended and handle the
		 * case that a timeout occurred. Here a timeout is indicated by the initialized
		 * field still being null; this field will be false or a valid status after this 
		 * thread terminates.
		 */
		public void checkIfTimedOut() {
			// Must run only after join returns. Setting timedOut here lets run() overwrite a late
			// result with false.
			timedOut = (initialized == null); 
			if (timedOut) {
				interrupt();
			}
		}
		
		public void run() {
			try {
				// Any Exception from the subclass counts as failure.
				initialized = subInitializeCollector();
			} catch (Exception e) {
				initialized = false;
				log.error("Unable to initialize metric collector: " + 
						  getMetricHelpString(), e);
			}
			// If the caller already gave up, a late success is recorded as failure, so a timed-out
			// collector never reports initialized.
			if (isTimedOut()) {
				initialized = false;
			}
		}
		
	}

}
