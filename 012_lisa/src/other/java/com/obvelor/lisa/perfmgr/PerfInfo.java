package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.NumberFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Keeps Performance statistics about something
 */
public class PerfInfo implements Serializable {
	private static Log LOG = LogFactory.getLog(PerfInfo.class.getName());
	
	/**
	 * Default minimum value for a node
	 */
	public static long DEFAULT_MIN_VAL = Long.MAX_VALUE;
	/**
	 * Default maximum value for a node
	 */
	public static long DEFAULT_MAX_VAL = Long.MIN_VALUE;
	private static final long serialVersionUID = -7633041038927860242L;
    String key;
    int count;
    long total;
    /**
     * Sentinel start values so the first sample always replaces them; getMinTime and getMaxTime
     * map them back to 0 for a node that never ran.
     */
    long min = DEFAULT_MIN_VAL;
    long max = DEFAULT_MAX_VAL;
    long first = 0;
    long last = 0;
    /**
     * Running sum of squared deviations from the mean (Welford); the variance is S divided by
     * count or count-1, and this raw sum is what goes out under the variance tag.
     */
    private double S = 0.;
    private double mean = 0.;
    String type;
    long ordinal = 0;
    
    /**
     * Shared by every instance and used only in toString; NumberFormat is not thread-safe, so
     * toString holds its lock while formatting.
     */
    private static NumberFormat 
    	nf = NumberFormat.getNumberInstance();
    
    static {
        nf.setMinimumFractionDigits(2);
    }

    //XML Shared tags
    /**
     * Xml tag for performance.
     */
    public static final String NODEPERF_TAG = "PerfInfo";
    /**
     * Xml tag for name
     */
    public static final String NAME_TAG = "name";
    /**
     * Xml tag for count
     */
    public static final String COUNT_TAG = "count";
    /**
     * Xml tag for total
     */
    public static final String TOTAL_TAG = "total";
    /**
     * Xml tag for avg
     */
    public static final String AVG_TAG = "avg";
    /**
     * Xml tag for min
     */
    public static final String MIN_TAG = "min";
    /**
     * Xml tag for max
     */
    public static final String MAX_TAG = "max";
    /**
     * Xml tag for first
     */
    public static final String FIRST_TAG = "first";
    /**
     * Xml tag for last
     */
    public static final String LAST_TAG = "last";
    /**
     * Xml tag for variance
     */
    public static final String VARIANCE_TAG = "variance";
    /**
     * Xml tag for type
     */
    public static final String TYPE_TAG = "type";
    /**
     * Xml tag for ordinal
     */
    public static final String ORDINAL_TAG = "ordinal";

    //Predefined PerfInfo types
    /**
     * Constant for Test Type
     */
    public static final String TYPE_TEST = "test";
    /**
     * Constant for Node Type
     */
    public static final String TYPE_NODE = "node";
    /**
     * Constant for Suite Type
     */
    public static final String TYPE_SUITE = "suite";

    /**
     * Return a header for text output.
     * @return string containing format header.
     */
    public static String getHeader() {
        return Strings.get("perfmgr.perfinfo.headerMsg");
    }

    /**
     * create a perfinfo. Always of type NODE.
     *
     */
    public PerfInfo() {
        type = TYPE_NODE;
    }

    /**
     * Create a perfinfo from type
     *
     * @param type the type to use.
     */
    public PerfInfo(String type) {
        this.type = type;
    }

    /**
     * Given An xml element, parse its stats into a perf info.
     *
     * @param eventEl the element.
     */
    public PerfInfo(Element eventEl) {
        key = XMLUtils.findChildGetItsText(eventEl, NAME_TAG);
        // A missing count tag defaults to 1, not 0, so a parsed element counts as one sample and
        // getVariance still returns 0 for it.
        count = (int)parseLong(eventEl, COUNT_TAG, 1);
        total = parseLong(eventEl, TOTAL_TAG, 0);
        // Missing min and max default to 0 rather than the sentinels, so a later mergeIn takes 0
        // as a real bound.
        min = parseLong(eventEl, MIN_TAG, 0);
        max = parseLong(eventEl, MAX_TAG, 0);
        mean = parseDouble(eventEl, AVG_TAG, 0.0);
        first = parseLong(eventEl, FIRST_TAG, 0);
        last = parseLong(eventEl, LAST_TAG, 0);
        // The variance tag holds the raw S, not S divided by the count, matching what
        // writeXMLElements writes.
        S = parseDouble(eventEl, VARIANCE_TAG, 0.0);
        // type may be null here if the element has no type tag, and endTest would then throw on
        // type.equals.
        type = XMLUtils.findChildGetItsText(eventEl, TYPE_TAG);
        ordinal = parseLong(eventEl, ORDINAL_TAG, 0);
    }

    /**
     * Create a copy of this perf info.
     *
     * @return a copy of this perf info.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="IS", justification="FindBugs gets confused by this method")
    public synchronized Object clone() {
        PerfInfo rval = new PerfInfo(type);
        // Already holding this monitor from the synchronized method, so the inner block only
        // re-enters the same lock.
        synchronized(this) {
            rval.key = key;
            rval.count = count;
            rval.total = total;
            rval.min = min;
            rval.max = max;
            rval.first = first;
            rval.last = last;
            rval.S = S;
            rval.mean = mean;
            rval.ordinal = ordinal;
        }
        return rval;
    }

    /**
     * Merge the values in that perf info into this one.
     *
     * @param that the info to merge.
     */
    public void mergeIn(PerfInfo that) {
        // Not synchronized, and that is not locked, so a concurrent sample on either object can
        // interleave with this update.
        count += that.count;
        total += that.total;
        min = Math.min(min, that.min);
        max = Math.max(max, that.max);
        // first is 0 on an unsampled instance, so an unsampled side's first is ignored and the
        // other's first value is taken.
        first = count == that.count ? that.first : that.count == 0 ? first : Math.min(first, that.first);
        last = Math.max(last, that.last);
        // Adds the other S plus the cross term for the gap between the two means, weighted by
        // both counts, so the result matches a single series over all samples.
        S += that.S + (count == 0 ? 0.0 : (that.mean - mean) * (that.mean - mean) * (count - that.count) * that.count / count);
        // The first nonzero ordinal wins, and a merge never overwrites one already set.
        ordinal = ordinal == 0 ? that.ordinal : ordinal;
        // Recomputed from the totals instead of combined by weight; for example, total 30 over
        // count 3 gives 10.0. A count of 0 on both sides yields NaN.
        mean = 1.0 * total * 1.0 / (count * 1.0);
    }

    /**
     * Write this perf info out as an xml node.
     *
     * @param ps the output stream
     */
    public void writeXML(PrintWriter ps) {
        XMLUtils.streamOpenTag(ps, NODEPERF_TAG);
        writeXMLElements(ps);
        XMLUtils.streamCloseTag(ps, NODEPERF_TAG);
    }

    /**
     * Any parse failure, including overflow, falls back to the default and is logged only at debug
     * level, so bad values pass silently.
     */
    private long parseLong(Element e, String tag, long defaultValue) {
        String s = XMLUtils.findChildGetItsText(e, tag);
        if (s == null) {
            return defaultValue;
        } else {
        	long result = 0;
            try {
                result = Long.parseLong(s);
            } catch (Throwable nfe) {
            	LOG.debug(
            			"Error parsing long from tag: " + 
            			tag + " with value: " + s + 
            			" -- Using default value: " + defaultValue);
            	result = defaultValue;
            }
            return result;
        }
    }
    
    private double parseDouble(Element e, String tag, double defaultValue) {
        String s = XMLUtils.findChildGetItsText(e, tag);
        if (s == null) {
            return defaultValue;
        } else {
        	double result = 0;
            try {
            	result = Double.parseDouble(s);
            } catch (Throwable nfe) {
            	LOG.debug(
            			"Error parsing double from tag: " + 
            			tag + " with value: " + s + 
            			" -- Using default value: " + defaultValue);
            	result = defaultValue;
            }
            return result;
        }
    }

    /**
     * Write the elements of this out. This method is here so that subclasses
     * can add to the performance elements. It should always be called,
     * and no null checking needs to be done. It is simply called by the XML
     * write method of the PerfInfo object.
     *
     * @param ps the output stream
     */
    protected void writeXMLElements(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, NAME_TAG, key);
        XMLUtils.streamTagAndChild(ps, COUNT_TAG, String.valueOf(count));
        XMLUtils.streamTagAndChild(ps, TOTAL_TAG, String.valueOf(total));
        XMLUtils.streamTagAndChild(ps, MIN_TAG, String.valueOf(min));
        XMLUtils.streamTagAndChild(ps, MAX_TAG, String.valueOf(max));
        XMLUtils.streamTagAndChild(ps, AVG_TAG, String.valueOf(mean));
        XMLUtils.streamTagAndChild(ps, FIRST_TAG, String.valueOf(first));
        XMLUtils.streamTagAndChild(ps, LAST_TAG, String.valueOf(last));
        XMLUtils.streamTagAndChild(ps, VARIANCE_TAG, String.valueOf(S));
        XMLUtils.streamTagAndChild(ps, TYPE_TAG, type);
        XMLUtils.streamTagAndChild(ps, ORDINAL_TAG, String.valueOf(ordinal));
    }

    /**
     * @return Returns the key. key.
     */
    public String getName() {
        return key;
    }

    /**
     * @return Returns the count. count.
     */
    public int getCount() {
        return count;
    }

    /**
     * @return Returns the totalTime. total time.
     */
    public long getTotal() {
        return total;
    }

    /**
     * Calculated average for all the samples.
     *
     * @return the average.
     */
    public double getAverage() {
        return mean;
    }

    /**
     * @return Returns the ordinal.
     */
    public long getOrdinal() {
        return ordinal;
    }

    /**
     * @param ordinal The ordinal to set.
     */
    public void setOrdinal(long ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Fetch the KPI type, for example, is this a test node or a suite node.
     *
     * @return the type. use the PerfInfo constants.
     */
    public String getType() {
        return type;
    }

    /**
     * Fetch the min time for the node.
     *
     * @return the minimium, or 0 if we never ran.
     */
    public long getMinTime() {
        if (min == Long.MAX_VALUE) {
            return 0;
        } else {
            return min;
        }
    }

    /**
     * Fetch the max time for the node.
     *
     * @return the maximium, or 0 if we never ran.
     */
    public long getMaxTime() {
        if (max == Long.MIN_VALUE) {
            return 0;
        } else {
            return max;
        }
    }

    /**
     * @param key The key to set.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @param count The count to set.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * @param totalTime The total time to set.
     */
    public void setTotalTime(long totalTime) {
        this.total = totalTime;
    }

    /**
     * @param minTime The min to set.
     */
    public void setMinTime(long minTime) {
        this.min = minTime;
    }

    /**
     * @param maxTime The max to set.
     */
    public void setMaxTime(long maxTime) {
        this.max = maxTime;
    }

    /**
     * @param type The type to set.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Get the sample variance.
     *
     * @return the sample variance
     */
    public double getVariance() {
        return getVariance(false);
    }

    /**
     * Get the variance.
     *
     * @param isPopulation if true, the divisor is count not count-1
     * @return the variance.
     */
    public double getVariance(boolean isPopulation) {
        // With 0 or 1 samples there is no spread; this also keeps the sample divisor count-1 from
        // being 0.
        if (count <= 1) {
            return (0.0);
        }
        int size = isPopulation ? count : count - 1;
        return (S / size);
    }

    /**
     * Get the sample standard deviation
     *
     * @return the sample dev.
     */
    public double getStdDev() {
        // The same guard as getStdDev(boolean), checked before delegating to it.
        if (count == 0 || S == 0.0) {
            return (0.0);
        }
        return getStdDev(false);
    }

    /**
     * Get the standard dev.
     *
     * @param isPopulation if true, the divisor is count not count-1
     * @return the standard dev.
     */
    public double getStdDev(boolean isPopulation) {
        if (count == 0 || S == 0.0) {
            return (0.0);
        }
        return Math.sqrt(getVariance(isPopulation));
    }

    /**
     * Add a new sample
     *
     * @param t time
     */
    public synchronized void sample(long t) {
        // Only the first sample sets first; last always holds the latest one.
        if (count == 0) {
            first = t;
        }
        last = t;
        count++;
        if (t < min) {
            min = t;
        }
        if (t > max) {
            max = t;
        }

        total += t;

        // Welford update: delta uses the old mean and (t - mean) the new one. For samples 2 then
        // 4: mean goes 2 then 3, and S goes 0 then 2*1 = 2.
        double delta = t - mean;
        mean += delta / count;
        S += delta * (t - mean);
    }

    /**
     * End the timer for the test.
     *
     * @param ts the time.
     */
    public void endTest(long ts) {
        if (type.equals(TYPE_TEST) && count == 0) {
            count = 1;
            // For a test with no samples, total holds the start timestamp, so this turns it into
            // the elapsed time ts - start and records it as one sample.
            total = ts - total;
            min = max = total;
            mean = total;
        }
    }

    /**
     * wrtie this out as a string
     *
     * @return the string.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(Strings.get("perfmgr.perfinfo.cellstart"));
        sb.append(key);
        sb.append(Strings.get("perfmgr.perfinfo.cellendstart"));
        sb.append(count);
        sb.append(Strings.get("perfmgr.perfinfo.cellendstart"));
        double d = getAverage();
        synchronized (PerfInfo.nf) {
            sb.append(PerfInfo.nf.format(d));
        }
        sb.append(Strings.get("perfmgr.perfinfo.cellend"));
        return sb.toString();
    }
}
