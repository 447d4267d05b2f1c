/*
 * Holds the live display state of one metric: whether it is collected, charted and shown in the
 * summary, its latest value, and per-thread interrupt flags and collection start times. Scaling
 * maps raw values into the 0.1..99.9 band. It multiplies by either the MetricCollector's fixed
 * scale or a power of ten worked out from the MetricData's interval ranges, and it caches that
 * factor separately for the all-time and recent views. Every accessor locks the instance, so
 * collector threads and the UI can share one object, and the copy constructor takes its snapshot
 * under that same lock.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.perfmgr.AlertEmail;
import com.obvelor.util.NumberUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The Status information that is used to show a metric status. Associates the metric 
 * collector to the running thread and data collected so far to the tests.
 */
public class MetricStatusInfo implements Serializable
{
    public static final int GRAPH_RANGE_FROM = 0;
    public static final int GRAPH_RANGE_TO = 100;

    private static final int SCALE_BOTTOM = 1;
    private static final int SCALE_TOP = 100;

    /**
     * Scaled values are clamped to these two bounds, 1 * 0.1 = 0.1 and 100 - 0.1 = 99.9, so a
     * plotted point stays just inside the 0..100 graph range even for zero, negative or huge
     * inputs.
     */
    private static final double SCALED_MIN = (double) SCALE_BOTTOM * 0.1;
    private static final double SCALED_MAX = (double) SCALE_TOP - 0.1;

    private MetricCollector mc;
    private Object metricHandle;
    private MetricData md;
    private String name;

    private boolean collecting = false;
    private boolean graphing = false;
    private boolean inSummary = false;

    /**
     * Starts as Integer 0 so that toString and the value column have a value before the first
     * sample arrives.
     */
    private Object lastValue = new Integer(0);
    /**
     * -1 records that no all-time scale has been cached yet; after each all-time calculation it
     * holds the MetricData interval count that the cached scale was computed at.
     */
    private int numIntervals = -1;
    
    /**
     * The newest recent-range scale and the one before it; the table model detects that a graph
     * needs redrawing when these two differ. Zero means not yet computed.
     */
    private double lastCurrentScale = 0.0;
    private double lastlastCurrentScale = 0.0;
    
    private double lastIntervalScale = 0.0;
    // you should not save a mcc thread ...
    private transient Thread runningThread = null;
    private static final long serialVersionUID = 6189704356424795040L;
    /**
     * Keyed by Thread.getId(), so entries for several threads can coexist; a thread without an
     * entry counts as not interrupted and as having a start time of 0.
     */
    private Map<Long, Boolean> interrupted = new HashMap<Long, Boolean>();
    private Map<Long, Long> lastCollectTime = new HashMap<Long, Long>();

    public MetricStatusInfo(MetricCollector mc, Object metricHandle, MetricData md)
    {
        // The collector must be non-null, because its value type and short name are read here.
        // Numeric collectors start charted and in the summary; others start as collecting only.
        this.mc = mc;
        this.metricHandle = metricHandle;
        this.md = md;
        collecting = true;
        if(mc.isValueNumber())
        {
	    	// put columns and graphs
	    	inSummary = true;
	    	graphing = true;
        }
        else
        {
	    	// put columns
	    	inSummary = false;
	    	graphing = false;
        }
        setName(mc.getShortName());
    }

    public MetricStatusInfo(MetricStatusInfo m)
    {
    	// Locks the source so every field comes from one moment. The MetricData is copied through
    	// its own copy constructor and the two maps get fresh HashMaps, while the collector,
    	// handle and running thread are shared with the source.
    	synchronized(m){
            this.collecting = m.collecting;
            this.graphing = m.graphing;
            this.inSummary = m.inSummary;
            this.lastCurrentScale = m.lastCurrentScale;
            this.lastIntervalScale = m.lastIntervalScale;
            this.lastValue = m.lastValue;
            this.md = new MetricData(m.md);
            this.mc = m.mc;
            this.metricHandle = m.metricHandle;
            this.name = m.name;
            this.numIntervals = m.numIntervals;
            this.runningThread = m.runningThread;
            this.mc = m.getMetricCollector();
            this.interrupted.putAll(m.interrupted);
            this.lastCollectTime.putAll(m.lastCollectTime);
    	}
    }

    public synchronized void setName(String name){
    	this.name = name;
    }

    public synchronized String getName(){
    	return name;
    }
    
    public synchronized boolean shouldChart(){
    	return isCollecting() && isGraphing();
    }
    
    public synchronized boolean isCollecting(){
    	return collecting;
    }
    /**
     * Keeps the rule that graphing or being in the summary implies collecting: switching
     * collection off clears both, while switching it on leaves them as they were.
     */
    public synchronized void setCollecting(boolean collecting){
    	this.collecting = collecting;
    	if(!collecting){
	    	setGraphing(false);
	    	setInSummary(false);
    	}
    }
    public synchronized boolean isGraphing(){
    	return graphing;
    }
    public synchronized void setGraphing(boolean graphing){
    	this.graphing = graphing;
    	if(graphing){
    		// If a thing is graphing then it's also collecting
    		collecting = true;
    	}
    }
    public synchronized boolean isInSummary(){
    	return inSummary;
    }
    public synchronized void setInSummary(boolean inSummary){
    	this.inSummary = inSummary;
    	if(inSummary){
    		// If a thing is in a summary then it's also collecting
    		collecting = true;
    	}
    }
    public synchronized Object getLastValue(){
    	return lastValue;
    }
    /**
     * Any object is stored, but only a Number is passed to the collector's AlertEmail, and only
     * when the collector returns one; the alert check runs while this object is locked.
     */
    public synchronized void setLastValue(Object v){
    	lastValue = v;
    	if(!(v instanceof Number)){
    		// can't check for alerting
    		return;
    	}
    	double c = NumberUtils.toDouble(v);
	    AlertEmail ae = mc.getAlertEmail();
	    if (ae != null)
	    {
	        ae.alertCheck(mc, c);
	    }
    }
    public synchronized MetricCollector getMetricCollector(){
    	return mc;
    }
    public synchronized Object getMetricHandle(){
    	return metricHandle;
    }
    public synchronized Thread getRunningThread(){
    	return runningThread;
    }

    /**
     * Clears the new thread's interrupt flag first, so it does not start out reading as
     * interrupted; null just drops the reference. The field is transient, so a deserialized copy
     * has no thread.
     */
    public synchronized void setRunningThread(Thread t){
    	if(t != null){
    		setInterrupted(t, false);
    	}
    	runningThread = t;
    }

    public synchronized void setLastCollectionTime(Thread t, long lcs){
    	if(t != null){
    		this.lastCollectTime.put(t.getId(), lcs);
    	}
    }

    public synchronized void clearLastCollectStart(Thread t){    	
    	if(t != null){
    		this.lastCollectTime.remove(t.getId());
    	}
    }

    /**
     * Returns 0 for a null thread or for one with no recorded start; values are stored by
     * setLastCollectionTime and removed by clearLastCollectStart.
     */
    public synchronized long getLastCollectStart(Thread runningThread){
    	if(runningThread != null && lastCollectTime.containsKey(runningThread.getId())){
    		return lastCollectTime.get(runningThread.getId());
    	}
    	return 0;
    }
    

	public synchronized Number scale(Number number, boolean intervals)
	{
	    if (number == null)
	    {
	        return null;
	    }
	    return scale(number.doubleValue(), intervals);
	}

	/**
	 * Uses the collector's fixed scale, or an auto scale when that scale is 0.0, then clamps the
	 * product. For 2500 with a fixed scale of 0.01 the result is 25; with scale 1 it is clamped to
	 * 99.9, and 0 or any negative number becomes 0.1.
	 */
	public synchronized Number scale(double number, boolean intervals)
	{
	    double sc = mc.getScale();
        if (sc == 0.0)
        {
            sc = calcAutoScale(intervals, new Double(number));
        }
        double d = number * sc;
        if (d < SCALED_MIN)
        {
            d = SCALED_MIN;
        }
        if (d > SCALED_MAX)
        {
            d = SCALED_MAX;
        }
		return new Double(d);
	}

	public synchronized Number autoScale(Number number, boolean intervals)
	{
	    if (number == null)
	    {
	        return null;
	    }
	    return autoScale(number.doubleValue(), intervals);
	}

	public synchronized Number autoScale(double number, boolean intervals)
	{
	    // Like scale, but it always ignores the collector's fixed scale.
	    double d = ((number * calcAutoScale(intervals, new Double(number))));
	    if (d < SCALED_MIN)
	    {
	        d = SCALED_MIN;
	    }
	    if (d > SCALED_MAX)
	    {
	        d = SCALED_MAX;
	    }
	    return new Double(d);
	}

	
	/**
	 * Picks a power of ten that brings the basis value into 1..100. The basis is the sample while
	 * MetricData has no intervals; otherwise it is the upper bound of the all-time range
	 * (intervals true) or the recent range (false). Value type 1 uses the counter range methods
	 * and any other type uses the gauge ones. All-time results stay cached until the interval
	 * count changes, while each recent result pushes the previous current scale into
	 * lastlastCurrentScale.
	 */
	public synchronized double calcAutoScale(boolean intervals, Double sample)
	{
	    // reuse the cached interval scale while the interval count is unchanged
	    int intCount = md.getIntervalCount();
	    if ((numIntervals == intCount) && intervals && lastIntervalScale != 0.0)
	    {
	        return lastIntervalScale;
	    }

	    // With no intervals and no sample there is nothing to measure, so 1.0 is returned and
	    // neither cache is touched; this is why the two getters below fall back to 1.0 early on.
	    if ((intCount == 0) && sample == null)
	    {
	        return 1.0;
	    }

	    double calcOn = 0.0;
	    if (intCount == 0)
	    {
	        calcOn = sample.doubleValue();
	    }
	    else
	    {
	        // Stays {0, 0} when there is no collector, which yields a scale of 1.
	        double range[] = { 0, 0 };
	        if (mc != null)
	        {
	            if (intervals) // all time
	            {
	                if (mc.getValueType() == 1)
	                {
	                    range = md.getValueRangeCounter(metricHandle);
	                }
	                else
	                {
	                    range = md.getValueRangeGuage(metricHandle);
	                }
	            }
	            else
	            {
	                if (mc.getValueType() == 1)
	                {
	                    range = md.getValueRangeCounterRecent(metricHandle);
	                }
	                else
	                {
	                    range = md.getValueRangeGuageRecent(metricHandle);
	                }
	            }
	        }
	        calcOn = range[1];
	    }

	    //scale 1 .. 100
	    //look at value
	    double scale = 1;
	    // Example: a basis of 2500 steps the scale through 1, 0.1 and 0.01, stopping because 2500
	    // * 0.01 = 25. A basis of 0.05 steps through 10 and 100, where 0.05 * 100 = 5. A basis
	    // from 1 to 100, zero or a negative number keeps scale 1.
	    if (calcOn > 100)
	    {
	        while ((calcOn * scale) > 100.0)
	        {
	            scale /= 10.0;
	        }
	    }
	    else
	    {
	        if (calcOn < 1.0 && calcOn > 0)
	        {
	            while ((calcOn * scale) < 1.0)
	            {
	                scale *= 10.0;
	            }
	        }
	    }

	    // put the last calculated scale in our place
	    if (intervals)
	    {
	        numIntervals = md.getIntervalCount();
	        lastIntervalScale = scale;
	    }
	    else
	    {
	        lastlastCurrentScale = lastCurrentScale;
	        lastCurrentScale = scale;
	    }
	    return scale;
	}

	public synchronized double getLastLastCurrentScale()
	{
	    return lastlastCurrentScale;
	}

	public synchronized void resetLastLastCurrentScale()
	{
	    // Marks the current scale as seen, so a later comparison with getLastCurrentScale differs
	    // only after the current scale changes again.
	    lastlastCurrentScale = lastCurrentScale;
	}

	public synchronized void clearCurrentScale()
	{
	    // Zero forces the next getLastCurrentScale call to recompute or reread the scale.
	    lastCurrentScale = 0.0;
	}
	
	public synchronized double getLastCurrentScale()
	{
	    // Fills the current scale lazily: by an auto calculation on the recent range when the
	    // collector's scale is 0.0, otherwise from that fixed scale. It returns 1.0 when nothing
	    // could be set, for example before any interval exists.
	    if (lastCurrentScale == 0.0 && mc != null)
	    {
	        if (mc.getScale() == 0.0)
	        {
	            // auto ... this sets our last scale ...
	            calcAutoScale(false, null);
	        }
	        else
	        {
	            // this pulls our user set scale
	            lastCurrentScale = mc.getScale();
	        }
	    }
	    if (lastCurrentScale == 0.0)
	    {
	        return 1.0;
	    }
	    return lastCurrentScale;
	}

	public synchronized double getLastIntervalScale()
	{
	    // Same lazy pattern for the all-time scale, which calcAutoScale(true, null) caches
	    // together with the interval count.
	    if (lastIntervalScale == 0.0)
	    {
	        calcAutoScale(true, null);
	    }
	    if (lastIntervalScale == 0.0)
	    {
	        return 1.0;
	    }
	    return lastIntervalScale;
	}




    public synchronized String toString()
    {
	StringBuffer sb = new StringBuffer();
	sb.append("MSI for ");
	if (mc == null) {
	    sb.append("unknown MC");
	} else {
	    sb.append(mc.getShortName());
	}
	sb.append("  last value is ");
	sb.append(lastValue.toString());
	return sb.toString();
    }

    public synchronized boolean equals(Object o)
    {
        // Two entries are equal when their collectors report equal help strings, and a null
        // collector on either side gives false. hashCode uses the same string, so equal entries
        // hash alike.
        if (!(o instanceof MetricStatusInfo))
        {
            return false;
        }
        MetricStatusInfo msi = (MetricStatusInfo) o;
        // compare strings
        try
        {
            return msi.getMetricCollector().getMetricHelpString().equals(mc.getMetricHelpString());
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public synchronized int hashCode()
    {
        String help = mc != null ? mc.getMetricHelpString() : null;
        return help != null ? help.hashCode() : 0;
    }

	/**
	 * These methods are synchronized, like the rest of the class. Flags are kept per thread
	 * id.
	 */
	public synchronized void setInterrupted(Thread runningThread,boolean b) {
		if(runningThread != null){
			interrupted.put(runningThread.getId(), b);
		}
	}

	public synchronized void clearInterrupted(Thread runningThread){
		if(runningThread != null){
			interrupted.remove(runningThread.getId());
		}
	}
	
	public synchronized boolean isInterrupted(Thread t) {
		// False for a null thread, for a thread with no entry, and for a stored false.
		return t != null && (interrupted.containsKey(t.getId()) && interrupted.get(t.getId()));
	}

}
