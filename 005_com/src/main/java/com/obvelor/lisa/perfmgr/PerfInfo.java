/*
 * Accumulates timing samples for one named element: count, total, min, max, first and last value,
 * plus a running mean and sum of squared deviations kept with Welford's method. It reads and
 * writes these as a PerfInfo XML element. sample() feeds single values, mergeIn() folds in another
 * accumulator, and endTest() turns an unsampled test's stored start time into one elapsed sample.
 * Every method that reads or changes the fields locks the instance. mergeIn clones its argument
 * before locking this, so the two locks are never held together.
 */
package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.NumberFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class PerfInfo implements Serializable {
	  private static Logger LOG = LoggerFactory.getLogger(PerfInfo.class.getName());
  /**
   * Sentinels: min starts at the largest long and max at the smallest, so the first sample
   * replaces both; getMinTime and getMaxTime report untouched sentinels as 0.
   */
  public static long DEFAULT_MIN_VAL	= Long.MAX_VALUE;
  public static long DEFAULT_MAX_VAL	= Long.MIN_VALUE;
  private static final long serialVersionUID = -7633041038927860242L;
  
  public static String getHeader() {
    return ModuleLegacy.resources.get("perfmgr.perfinfo.headerMsg", new String[0]);
  }
  
  String key;
  int count;
  long total;
  long min 		= DEFAULT_MIN_VAL;
  long max 		= DEFAULT_MAX_VAL;
  long first 		= 0L;
  long last 		= 0L;
  /**
   * Sum of squared deviations from the running mean; the variance getters divide it by count or
   * count - 1, and this raw sum is what the variance tag carries.
   */
  private double S 		= 0.0D;
  /**
   * Running mean, updated incrementally by sample and recomputed as total / count by mergeIn.
   */
  private double mean 	= 0.0D;
  String type;
  long ordinal = 0L;
  
  
  private static NumberFormat nf;
  static { nf = NumberFormat.getNumberInstance();
    // Averages show at least two decimals, so 3 formats as 3.00, with separators from the default
    // locale.
    nf.setMinimumFractionDigits(2);
  }
  
  public static final String NODEPERF_TAG = "PerfInfo";
  public static final String NAME_TAG = "name";
  public static final String COUNT_TAG = "count";
  public static final String TOTAL_TAG = "total";
  public static final String AVG_TAG = "avg";
  public static final String MIN_TAG = "min";
  public static final String MAX_TAG = "max";
  public static final String FIRST_TAG = "first";
  public static final String LAST_TAG = "last";
  public static final String VARIANCE_TAG = "variance";
  public static final String TYPE_TAG = "type";
  public static final String ORDINAL_TAG = "ordinal";
  
  @NonNls
  public static final String TYPE_TEST = "test";
  @NonNls
  public static final String TYPE_NODE = "node";
  @NonNls
  public static final String TYPE_SUITE = "suite";
  
  
  public PerfInfo() {
    type = TYPE_NODE;
  }
  
  public PerfInfo(String type) { this.type = type; }
  
  public PerfInfo(Element eventEl) {
    key = XMLUtils.findChildGetItsText(eventEl, NAME_TAG);
    // An absent or unparsable count means one sample; a parsed value is narrowed to int by the
    // cast.
    count = ((int)parseLong(eventEl, COUNT_TAG, 1L));
    total = parseLong(eventEl, TOTAL_TAG, 0L);
    // Absent min and max read as 0 here, not as the sentinels the other constructors start with.
    min = parseLong(eventEl, MIN_TAG, 0L);
    max = parseLong(eventEl, MAX_TAG, 0L);
    mean = parseDouble(eventEl, AVG_TAG, 0.0D);
    first = parseLong(eventEl, FIRST_TAG, 0L);
    last = parseLong(eventEl, LAST_TAG, 0L);
    S = parseDouble(eventEl, VARIANCE_TAG, 0.0D);
    type = XMLUtils.findChildGetItsText(eventEl, TYPE_TAG);
    ordinal = parseLong(eventEl, ORDINAL_TAG, 0L);
  }
  
  @Override
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "FindBugs gets confused by this method")
  public synchronized Object clone()
  {
    // The copy keeps the type and receives every other field while this instance is locked, so no
    // half-updated state is copied.
    PerfInfo perfInfo = new PerfInfo(type);
    
    synchronized (this) {
      perfInfo.key = key;
      perfInfo.count = count;
      perfInfo.total = total;
      perfInfo.min = min;
      perfInfo.max = max;
      perfInfo.first = first;
      perfInfo.last = last;
      perfInfo.S = S;
      perfInfo.mean = mean;
      perfInfo.ordinal = ordinal;
    }
    
    return perfInfo;
  }
  
  /**
   * Combines another accumulator into this one. The argument is copied under its own lock first,
   * and only then is the lock on this taken.
   */
  public void mergeIn(PerfInfo perfInfo) {
    PerfInfo other = (PerfInfo) perfInfo.clone();
    synchronized (this) {
      int oldCount = count;
      count += other.count;
      total += other.total;
      min = Math.min(min, other.min);
      max = Math.max(max, other.max);
      // first comes from whichever side has samples; when both do, the smaller value is kept.
      first = (oldCount == 0 ? other.first : (other.count == 0 ? first : Math.min(first, other.first)));
      // last takes the larger of the two values, whichever side it came from.
      last = Math.max(last, other.last);
      // The between-means term makes the merged spread match a single pass over both sets.
      double delta = other.mean - mean;
      S += other.S;
      // Skipped when either side is empty, which also avoids dividing by a zero count. Example:
      // {2,4} (mean 3, S 2) merged with {6} (mean 6, S 0) gives delta 3 and S = 2 + 0 + 9*2*1/3 =
      // 8, the spread of {2,4,6} around 4.
      if (oldCount > 0 && other.count > 0) S += delta * delta * oldCount * other.count / count;
      // This side's ordinal is kept unless it is 0, in which case the other's is taken.
      ordinal = (ordinal == 0L ? other.ordinal : ordinal);
      // Mean is recomputed from total and count; with no samples at all it is 0.
      mean = (count == 0 ? 0.0D : total * 1.0D / (count * 1.0D));
    }
  }
  
  
  public synchronized void writeXML(PrintWriter ps) {
    XMLUtils.streamOpenTag(ps, NODEPERF_TAG);
    writeXMLElements(ps);
    XMLUtils.streamCloseTag(ps, NODEPERF_TAG);
  }
  
  private long parseLong(Element e, String tag, long defaultValue)
  {
    String s = XMLUtils.findChildGetItsText(e, tag);
    // A missing tag returns the default silently; only a present but unparsable value is logged.
    if (s == null)
      return defaultValue;
    long result;
    try {
      result = Long.parseLong(s);
    } catch (Throwable nfe) {
    	LOG.debug("(parseLong) Error parsing long value of tag: {} with value: {} -- Using default value: {}", tag, s, defaultValue);
      result = defaultValue;
    }
    
    return result;
  }
  
  private double parseDouble(Element e, String tag, double defaultValue) {
    String s = XMLUtils.findChildGetItsText(e, tag);
    if (s == null)
      return defaultValue;
    double result;
    try {
      result = Double.parseDouble(s);
    } catch (Throwable nfe) {
    	LOG.debug("(parseDouble) Error parsing double value of tag: {} with value: {} -- Using default value: {}", tag, s, defaultValue);
      result = defaultValue;
    }
    
    return result;
  }
  
  /**
   * Writes one child per field, using the same tags the Element constructor reads, with mean under
   * avg and S under variance.
   */
  protected synchronized void writeXMLElements(PrintWriter ps) {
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
  
  public synchronized String getName()
  {
    return key;
  }
  

  public synchronized int getCount() { return count; }
  
  public synchronized long getTotal() {
    return total;
  }
  
  public synchronized double getAverage() {
    return mean;
  }
  
  public synchronized long getOrdinal()
  {
    return ordinal;
  }
  
  public synchronized void setOrdinal(long t) {
    ordinal = t;
  }
  
  public synchronized String getType() {
    return type;
  }
  
  public synchronized long getMinTime() {
    // The Long.MAX_VALUE sentinel means nothing was sampled, so 0 is reported instead.
    if (min == Long.MAX_VALUE) return 0L;
    return min;
  }
  
  public synchronized long getMaxTime() {
    if (max == Long.MIN_VALUE) return 0L;
    return max;
  }
  
  public synchronized void setKey(String s) {
    key = s;
  }
  
  public synchronized void setCount(int i) {
    count = i;
  }
  
  public synchronized void setTotalTime(long t) {
    total = t;
  }
  
  public synchronized void setMinTime(long t) {
    min = t;
  }
  
  public synchronized void setMaxTime(long t) {
    max = t;
  }
  
  public synchronized void setType(String s) {
    type = s;
  }
  
  public synchronized double getVariance() {
    return getVariance(false);
  }
  
  public synchronized double getVariance(boolean isPopulation) {
    // Fewer than two samples give 0. Otherwise S is divided by count (population) or count - 1
    // (sample); samples 2 and 4 give S = 2, so population 1 and sample 2.
    if (count <= 1) return 0.0D;
    int size = isPopulation ? count : count - 1;
    return S / size;
  }
  
  public synchronized double getStdDev() {
    if ((count == 0) || (S == 0.0D)) return 0.0D;
    return getStdDev(false);
  }
  
  public synchronized double getStdDev(boolean isPopulation) {
    // A zero count or zero spread returns 0 before any square root is taken.
    if ((count == 0) || (S == 0.0D)) return 0.0D;
    return Math.sqrt(getVariance(isPopulation));
  }
  
  /**
   * Welford update: delta uses the old mean, the second factor the new one. For 2 then 4: after 2,
   * mean 2 and S 0; after 4, delta 2, mean 3, and S += 2 * 1 = 2.
   */
  public synchronized void sample(long t)
  {
    if (count == 0) first = t;
    last = t;
    count += 1;
    if (t < min) min = t;
    if (t > max) max = t;
    total += t;
    double delta = t - mean;
    mean += delta / count;
    S += delta * (t - mean);
  }
  
  /**
   * For a test that was never sampled, total is assumed to hold the start time. The elapsed time
   * ts - total becomes the single sample, and min, max, total and the mean are all set to it.
   */
  public synchronized void endTest(long ts) {
    // Only a test with no samples changes; other types and already-sampled tests keep their
    // values. type must be non-null, since equals is called on it.
    if ((type.equals(TYPE_TEST)) && (count == 0)) {
      count = 1;
      total = (ts - total);
      min = (max = total);
      mean = total;
    }
  }
  

  @Override
  public synchronized String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Key, count and average are each wrapped in cell markup from the resource bundle.
    sb.append(ModuleLegacy.resources.get("perfmgr.perfinfo.cellstart", new String[0])).append(key);
    sb.append(ModuleLegacy.resources.get("perfmgr.perfinfo.cellendstart", new String[0])).append(count);
    sb.append(ModuleLegacy.resources.get("perfmgr.perfinfo.cellendstart", new String[0]));
    double d = getAverage();
    try {
    	String formatted;
    	// NumberFormat is not thread-safe and nf is shared by all instances, so formatting locks
    	// it.
    	synchronized (nf) { formatted = nf.format(d); }
    	sb.append(formatted).append(ModuleLegacy.resources.get("perfmgr.perfinfo.cellend", new String[0]));    	
    } catch (NullPointerException npe) {
      LOG.warn("A NullPointerException occurred when we attempted to format this number: " + d);
      sb.append(d).append(ModuleLegacy.resources.get("perfmgr.perfinfo.cellend", new String[0]));
    }

    return sb.toString();
  }
}
