package com.obvelor.lisa.remote.transactions;

import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.utils.LongMap;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static statistical aggregation of like transaction frames sharing category, class, method and operation.
 * Collects count, timing and cpu statistics with distribution buckets per template.
 */
public class TransactionFrameTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int BUCKET_COUNT = 100;

    private static final Map s_templates;

    // aggregated template set
    static {
        // Synchronized because templates are registered from result-set passes and merged from the
        // broker.
        s_templates = Collections.synchronizedMap(new HashMap());
    }

    // total number of frames counted
    private static long s_total;
    /**
     * Incremented once per completed second pass.
     */
    private static long s_version;

    private int    m_category;
    private String m_className;
    private String m_method;
    private String m_operation;

    private long m_count;

    private long      m_timeTotal   = 0;
    private long      m_timeMin     = Long.MAX_VALUE;
    private long      m_timeAvg     = 0;
    private long      m_timeMax     = 0;
    /**
     * Holds the sum of squared deviations, not the deviation itself; getTimeStdDev divides by the
     * count and takes the square root.
     */
    private long      m_timeStdDev  = 0; // total stddev^2
    private final LongMap m_timeBuckets;

    private long      m_cpuTotal   = 0;
    private long      m_cpuAvg     = 0;
    private long      m_cpuMin     = Long.MAX_VALUE;
    private long      m_cpuMax     = 0;
    private long      m_cpuStdDev  = 0; // total stddev^2
    private final LongMap m_cpuBuckets;

    public static Map getTemplates() {
        return s_templates;
    }

    /** Fetch templates from the broker when not running in the broker process */
    public static void fetchTemplates()
    throws JMSInvocationException {
        if (!JMSConnectionConstants.isBrokerProcess()) {
            final JMSMethodInvocation jmi = new JMSMethodInvocation("return TransactionFrameTemplate.getTemplates();");
            final Map templates = (Map) JMSConsoleClient.invoke(jmi);
            // Broker templates are merged over the local ones; equal keys are replaced by the
            // broker's instance.
            s_templates.putAll(templates);
        }
    }

    /** Compute the first pass parts which include minimum and maximum durations */
    public static long computeFirstPass(ResultSet rs) throws SQLException {
        // Outside the broker both passes return 0 and leave all statistics unchanged.
        if (!JMSConnectionConstants.isBrokerProcess())
            return 0;

        // iterate over resultant set
        while (rs.next()) {
            // Every row builds a frame so get can compute the key from category, class, method and
            // operation.
            final TransactionFrame frame = new TransactionFrame(true);
            frame.setClassName (rs.getString("CLASSNAME"));
            frame.setMethod    (rs.getString("METHOD"));
            frame.setClientSource  (rs.getString("SOURCE"));
            frame.setArguments (rs.getString("ARGS") != null ? rs.getString("ARGS").split(", ") : null);
            frame.setClockDuration(rs.getLong("CLOCK_DURATION"));
            frame.setCpuDuration  (rs.getLong("CPU_DURATION"));
            frame.setCategory     (rs.getInt("CATEGORY"));

            // aggregate time and cpu maximum ends
            final TransactionFrameTemplate t = get(frame);
            t.m_timeMax    = Math.max(t.m_timeMax, frame.getClockDuration());
            t.m_timeMin    = Math.min(t.m_timeMin, frame.getClockDuration());
            t.m_cpuMax    = Math.max(t.m_cpuMax, frame.getCpuDuration());
            t.m_cpuMin    = Math.min(t.m_cpuMin, frame.getCpuDuration());
            // aggregate total for averaging later
            t.m_timeTotal += frame.getClockDuration();
            t.m_cpuTotal += frame.getCpuDuration();
            t.m_count++;
            s_total++;
        }

        // s_total is never reset here, so repeated first passes keep accumulating totals and
        // counts.
        return s_total; // return as total count
    }

    /** Compute the second pass part which include average and standard deviation on distribution statistic */
    public static long computeSecondPass(ResultSet rs) throws SQLException {
        if (!JMSConnectionConstants.isBrokerProcess())
            return 0;

        // iterate over resultant set
        while (rs.next()) {
            final TransactionFrame frame = new TransactionFrame(true);
            frame.setClassName (rs.getString("CLASSNAME"));
            frame.setMethod    (rs.getString("METHOD"));
            frame.setClientSource  (rs.getString("SOURCE"));
            frame.setArguments (rs.getString("ARGS") != null ? rs.getString("ARGS").split(", ") : null);
            frame.setClockDuration(rs.getLong("CLOCK_DURATION"));
            frame.setCpuDuration  (rs.getLong("CPU_DURATION"));
            frame.setCategory     (rs.getInt("CATEGORY"));

            final TransactionFrameTemplate t = get(frame);

            // Buckets depend on the final maximum, so the first pass must finish over the same
            // rows beforehand. Example: 50 of a 200 maximum gives 100*50/200-1 = 24; the maximum
            // itself lands in 99, and 0 is held at bucket 0. A zero maximum yields NaN, cast to bucket 0.
            final int timeBucket = bucketIndex(frame.getClockDuration(), t.m_timeMax);
            t.m_timeBuckets.count(new Integer(timeBucket));
            final int cpuBucket = bucketIndex(frame.getCpuDuration(), t.m_cpuMax);
            t.m_cpuBuckets.count(new Integer(cpuBucket));

            // The average is recomputed on every row with integer division; it only changes if
            // totals change, so it equals the first-pass mean truncated.
            t.m_timeAvg = t.m_timeTotal / t.m_count;
            t.m_cpuAvg = t.m_cpuTotal / t.m_count;
            // accumulate squared deviations: (xi - xavg)^2
            t.m_timeStdDev += (frame.getClockDuration() - t.m_timeAvg) * (frame.getClockDuration() - t.m_timeAvg);
            t.m_cpuStdDev += (frame.getCpuDuration() - t.m_cpuAvg) * (frame.getCpuDuration() - t.m_cpuAvg);
        }

        s_version++;

        return s_total;
    }

    /** Get or register the template shared by statistically similar frames */
    public static TransactionFrameTemplate get(TransactionFrame frame) {
        // The key is also the stored value, so the first frame seen becomes the template instance
        // shared by later equal frames.
        final TransactionFrameTemplate key = new TransactionFrameTemplate(frame.getCategory(), frame.getClassName(), frame.getMethod(), frame.getOperation());
        TransactionFrameTemplate template = (TransactionFrameTemplate) s_templates.get(key);
        // The check and the put are two steps on the synchronized map, so concurrent callers can
        // both insert and the later put wins.
        if (template == null)
            s_templates.put(template = key, key);

        return template;
    }

    /** Get bucket index for UI rendering: percentage of the template maximum, minus one */
    public static int getClockBucketIndex(TransactionFrame frame) {
        // Same formula as the second pass: a value equal to the template maximum maps to bucket
        // 99.
        return bucketIndex(frame.getClockDuration(), frame.getTemplate().getTimeMax());
    }

    /** Get bucket index for UI rendering: percentage of the template maximum, minus one */
    public static int getCpuBucketIndex(TransactionFrame frame) {
        return bucketIndex(frame.getCpuDuration(), frame.getTemplate().getCpuMax());
    }

    /** Percentage of the maximum, minus one, held at bucket 0 */
    private static int bucketIndex(long duration, long max) {
        return Math.max(0, (int) (100.0 * duration / max - 1.0));
    }

    public TransactionFrameTemplate(int category, String className, String method, String operation) {
        m_timeBuckets = new LongMap();
        m_cpuBuckets = new LongMap();

        // must be immutable to access static template cache effectively
        m_category   = category;
        // Null parts become "" so equals and hashCode never dereference null.
        m_className  = className != null ? className : "";
        m_method     = method    != null ? method    : "";
        m_operation  = operation != null ? operation : "";
    }

    public int getCategory() {
        return m_category;
    }

    public String getClassName() {
        return m_className;
    }

    public String getMethod() {
        return m_method;
    }

    public String getOperation() {
        return m_operation;
    }

    public long getCount() {
        return m_count;
    }

    public long getTimeMin() {
        return m_timeMin;
    }

    public long getTimeAvg() {
        return m_timeAvg;
    }

    public long getTimeMax() {
        return m_timeMax;
    }

    public long getTimeStdDev() {
        // A zero count gives 0/0 = NaN, which the cast turns into 0.
        return (long) Math.sqrt((1.0 * m_timeStdDev) / m_count);
    }

    public LongMap getTimeBuckets() {
        return m_timeBuckets;
    }

    public long getCpuMin() {
        return m_cpuMin;
    }

    public long getCpuAvg() {
        return m_cpuAvg;
    }

    public long getCpuMax() {
        return m_cpuMax;
    }

    public long getCpuStdDev() {
        return (long) Math.sqrt((1.0 * m_cpuStdDev) / m_count);
    }

    public LongMap getCpuBuckets() {
        return m_cpuBuckets;
    }

    public boolean equals(Object o) {
        if (o instanceof TransactionFrameTemplate) {
            final TransactionFrameTemplate t = (TransactionFrameTemplate) o;
            return m_category == t.m_category && m_className.equals(t.m_className) && m_method.equals(t.m_method) && m_operation.equals(t.m_operation);
        }

        return false;
    }

    public int hashCode() {
        return m_category + 29 * (m_className.hashCode() + 29 * (m_method.hashCode() + 29 * m_operation.hashCode()));
    }

    public String toString() {
        // Shows the operation when present, otherwise class.method, followed by the count in
        // braces.
        return "[" + m_category + "] " + (m_operation.length() > 0 ? m_operation : m_className + "." + m_method) + " {" + m_count + "}";
    }

    /** Get templates sorted by category, class and method, then operation */
    public static Map getSortedTemplates() {
        // The comparator treats templates as equal only when category, class.method and operation
        // all match, consistent with equals.
        final TreeMap tm = new TreeMap(new Comparator() {
            public int compare(Object o1, Object o2) {
                final TransactionFrameTemplate t1 = (TransactionFrameTemplate) o1;
                final TransactionFrameTemplate t2 = (TransactionFrameTemplate) o2;
                if (t1.getCategory() != t2.getCategory())
                    return t1.getCategory() - t2.getCategory();

                final int cm = (t1.getClassName() + "." + t1.getMethod()).compareTo(t2.getClassName() + "." + t2.getMethod());
                return cm == 0 ? t1.getOperation().compareTo(t2.getOperation()) : cm;
            }
        });

        // Returns a sorted copy; later template registrations do not appear in it.
        tm.putAll(s_templates);
        return tm;
    }
}
