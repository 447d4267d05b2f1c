/*
 * Holds raw samples for a set of metrics in parallel columns, one column per metric handle, and
 * folds the oldest samples into rows of per-metric Interval summaries once enough build up.
 * Callers register a metric with addMetric and feed it through addValue, which triggers
 * processIntervals as needed; finishDataCollection then drains whatever is left into final
 * intervals. The raw columns, the interval rows and the row counter maxSize are state shared by
 * all methods and guarded by the object's own monitor in most of them. Results can be written as
 * raw rows or as intervals, in XML or CSV, and an Intervals XML element can be read back through
 * the Element constructor.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.report.model.MetricInterval;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This is the data structure where raw sample data for metrics is
 * stored as they are collected before being converted into intervals.
 * The sampling interval defaults to the <b>stats.metrics.defInterval</b> property.
 */
public class MetricData implements Serializable {

    private static Log cat = LogFactory.getLog(MetricData.class.getName());

    /**
     * Initial capacity given to each new metric's column.
     */
    private static final int INIT_ROWS = 1024;

    /* separator character for exporting data in CSV */
    public static final String separator = Environment.lisaProps.getProperty("stats.csv.separator", ",");

    /* data is stored as "pages", where each "metric" gets a column */
    private List table; // for recent values
    /**
     * Entry i is the name of the metric whose raw column is table entry i and whose Interval sits
     * at index i of every interval row that has it.
     */
    private List intervalNames; // always in sync with table
    /**
     * Each entry is one row holding one Interval per metric that existed when the row was built,
     * so older rows can be shorter than the current metric count.
     */
    private List intervals; // list of lists of intervals
    /**
     * Number of raw samples folded into each Interval, read from stats.metrics.defInterval through
     * TestExec.convertStateInt with 10 passed as the default.
     */
    private int intervalSize = TestExec.convertStateInt(Environment.lisaProps.getProperty("stats.metrics.defInterval"), 10);
    /**
     * Number of raw rows currently held; addValue raises it when a metric opens a new row, and
     * processIntervals lowers it by the largest chunk it removes.
     */
    private int maxSize;
    /**
     * Set by finishDataCollection once the last intervals are built.
     */
    private boolean isCollectionComplete = false;

    public static final String INTERVALS_TAG = "Intervals";
    public static final String ANINTERVAL_TAG = "Interval";
    public static final String INTERVALSCOUNT_TAG = "intervals";
    public static final String INTERVALSMETRICS_TAG = "metrics";
    public static final String AMETRIC_TAG = "Metric";
    public static final String INTERVAL_TYPE = "ValueType";

    private static final long serialVersionUID = -4822031940874617692L;

    // -- for XML saving
    public static final String METRICS_TAG = "Metrics";
    private static final String RUN_TAG = "runName";
    private static final String ROWS_TAG = "rows";
    private static final String COLS_TAG = "cols";
    private static final String COLUMN_TAG = "Column";
    private static final String ROW_TAG = "Row";
    private static final String CELL_TAG = "Cell";

    /**
     * Recreate a <code>MetricData</code> from a saved XML representation
     */
    public MetricData(Element parentEl) {
        // The Metric children give the names in handle order, and each Interval child gives one
        // row of intervals.
        Element mdEl = XMLUtils.findChildElement(parentEl, INTERVALS_TAG);
        List allMetrics = XMLUtils.getChildNodeList(mdEl, AMETRIC_TAG);
        table = new ArrayList(allMetrics.size());
        intervalNames = new ArrayList(allMetrics.size());
        Iterator i = allMetrics.iterator();
        int z = 0;
        while (i.hasNext()) {
            Element metEl = (Element) i.next();
            table.add(new Integer(z));
            intervalNames.add(XMLUtils.getChildText(metEl));
            z++;
        }
        // Only intervals are rebuilt; maxSize keeps its default of 0, so the raw exports report no
        // rows for a restored instance.
        intervals = new ArrayList();
        List allInts = XMLUtils.getChildNodeList(mdEl, ANINTERVAL_TAG);
        i = allInts.iterator();
        while (i.hasNext()) {
            Element itEl = (Element) i.next();
            List tIntVals = new ArrayList(allMetrics.size());
            // Each IntervalValues child becomes one Interval, kept in document order within its
            // row.
            List intVals = XMLUtils.getChildNodeList(itEl, "IntervalValues");
            Iterator invValsIt = intVals.iterator();
            while (invValsIt.hasNext()) {
                Element ivEl = (Element) invValsIt.next();
                Interval iv = new Interval(ivEl);
                tIntVals.add(iv);
            }
            intervals.add(tIntVals);
        }
    }

    public MetricData() {
        // A fresh instance has no metrics, rows or intervals; intervalSize keeps the configured
        // default.
        table = new ArrayList(8);
        intervals = new ArrayList(8);
        intervalNames = new ArrayList(8);
        maxSize = 0;
    }

    /**
     * Creates a Shallow copy of the given metric data
     */
    public MetricData(MetricData md) {
        // Locks the source so every field comes from one consistent state; the lists are new, but
        // their elements, including the column lists and interval rows, are the same objects the
        // source holds.
        synchronized (md) {
            intervalNames = new ArrayList(md.intervalNames.size());
            intervalNames.addAll(md.intervalNames);
            intervals = new ArrayList(md.intervals.size());
            intervals.addAll(md.intervals);
            intervalSize = md.intervalSize;
            isCollectionComplete = md.isCollectionComplete;
            table = new ArrayList(md.table.size());
            table.addAll(md.table);
            maxSize = md.maxSize;
        }
    }

    public synchronized void finishDataCollection() {
        // The forced pass builds intervals even when no more than twice intervalSize rows remain,
        // and repeats until maxSize is no longer positive; e.g. intervalSize 10 with 15 rows left
        // gives one row from 10 samples and one from 5.
        processIntervals(true);
        isCollectionComplete = true;
    }

    public synchronized boolean isCollectionComplete() {
        return isCollectionComplete;
    }

    public synchronized void setIntervalSize(int intervalSize) {
        this.intervalSize = intervalSize;
        // The new size applies to later intervals; this pass builds one at once only if some
        // column already holds more than twice the new size.
        processIntervals(false);
    }

    public synchronized int getIntervalSize() {
        return intervalSize;
    }

    public List getIntervalList() {
        // Hands back the internal list of rows itself, not a copy.
        return intervals;
    }

    public List getIntervalNameList() {
        return intervalNames;
    }

    /* true once more than two intervals' worth of samples are held */
    private static boolean isTimeToProcessIntervals(int csize, int intervalSize) {
        // E.g. with intervalSize 10 this becomes true at 21 samples.
        return (csize > intervalSize * 2);
    }

    /* Process intervals or not, return true if we did, or false if we didn't */
    private synchronized boolean processIntervals(boolean forceFinal) {
        // When not forced, any single column holding more than twice intervalSize samples is
        // enough to run a pass.
        if (!forceFinal) { // if not forcing it - check against all columns
            boolean needsProcessing = false;
            for (int i = 0; i < table.size(); i++) {
                List col = (List) table.get(i);
                if (isTimeToProcessIntervals(col.size(), intervalSize)) {
                    needsProcessing = true;
                }
            }
            if (!needsProcessing) {
                if (cat.isDebugEnabled()) {
                    cat.debug("Asked to processIntervals(), but we aren't ready.");
                }
                return false;
            }
        }
        List row = new ArrayList();
        Interval in = null;
        int maxIntervalSize = 0;
        // The new row's position in intervals becomes the index of every Interval built for it.
        int rowIndex = intervals.size();
        for (int i = 0; i < table.size(); i++) {
            List column = (List) table.get(i);
            // Takes the oldest intervalSize samples, or all of them if fewer remain; clearing this
            // sublist view then removes exactly those samples from the column, so the interval has
            // to be built before the clear.
            List intList = column.subList(0, Math.min(intervalSize, column.size()));
            maxIntervalSize = Math.max(maxIntervalSize, intList.size());
            in = createInterval((String) intervalNames.get(i), intList, rowIndex);
            row.add(in);
            intList.clear();
        }
        intervals.add(row);
        // The count drops by the largest chunk taken; e.g. 21 rows with intervalSize 10 leave 11.
        maxSize -= maxIntervalSize;
        // A forced pass keeps going until no rows remain; an unforced one repeats only while more
        // than four times intervalSize rows are still held, e.g. above 40 for a size of 10.
        if (forceFinal && maxSize > 0) {
            if (cat.isDebugEnabled()) {
                cat.debug("forcing a recursive processIntervals()");
            }
            processIntervals(true);
        } else if (isTimeToProcessIntervals(maxSize, intervalSize * 2)) {
            if (cat.isDebugEnabled()) {
                cat.debug("Need a recursive call processIntervals()");
            }
            processIntervals(false);
        }
        return true;
    }

    private synchronized Interval createInterval(String name, List values, int index) {
        Interval in = new Interval(name, index);
        // An empty chunk yields an Interval carrying only its name and index.
        if (values == null || values.size() == 0) {
            cat.debug("We got a createInterval() on an empty list...");
            return in;
        }
        // The first sample decides the type: if it is not a Number the interval is marked
        // non-numeric and gets no samples; otherwise every sample is added, with any later
        // non-Number counted as 0.0.
        Object check = values.get(0);
        if (!(check instanceof Number)) {
            in.setNumeric(false);
        } else {
            in.setNumeric(true);
            for (int i = 0; i < values.size(); i++) {
                in.addSample(getObjectToDouble(values.get(i)));
            }
        }
        return in;
    }

    private double getObjectToDouble(Object o) {
        // Non-numeric values map to 0.0 so the range methods and interval building can treat every
        // column as doubles.
        if (!(o instanceof Number)) {
            return 0.0;
        }
        Number n = (Number) o;
        return n.doubleValue();
    }

    /**
     * Get the count of intervals currently in this metric,
     * this method is synchronized with finishDataCollection()
     * and setIntervalSize() (and processIntervals() for that matter),
     * 
     * @see #finishDataCollection
     * @see #setIntervalSize
     * @return count of intervals available
     */
    public synchronized int getIntervalCount() {
        return intervals == null ? 0 : intervals.size();
    }

    /**
     * Safely get an interval for this row (cannot be given out of sequence)
     * and column number (metric handle)
     */
    public synchronized Interval getInterval(Object metric, int row) {
        // Rows not built yet yield null rather than an exception.
        if (row >= intervals.size()) {
            cat.debug("getSampleRate() asked for row we don't yet have");
            return null;
        }
        List rowList = (List) intervals.get(row);
        int colIndex = ((Integer) metric).intValue();
        // A metric added after this row was built has no entry in it, which also yields null.
        if (rowList.size() <= colIndex) {
            return null;
        }
        Interval in = (Interval) rowList.get(colIndex);
        return in;
    }

    // use Interval values to get min/max over total run
    public double[] getValueRangeGuage(Object metric) {
        // Starting from the infinities means a metric with no intervals gets back min positive
        // infinity and max negative infinity.
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        Interval in;
        for (int row = 0; row < intervals.size(); row++) {
            List rowList = (List) intervals.get(row);
            int colIndex = ((Integer) metric).intValue();
            // Rows are scanned oldest first, skipping any row built before this metric was added.
            if (rowList.size() <= colIndex) {
                continue;
            }
            in = (Interval) rowList.get(colIndex);
            // The range is over interval averages, e.g. intervals averaging 4, 9 and 6 give {4,
            // 9}.
            max = Math.max(max, in.getAvg());
            min = Math.min(min, in.getAvg());
        }
        return (new double[] { min, max });
    }

    // run on recent max number of samples from this metric
    public synchronized double[] getValueRangeGuageRecent(Object metric) {
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        double d;
        // Scans the raw samples still held in the column rather than the intervals; non-numeric
        // values count as 0.0, and an empty column returns the same infinite pair.
        List values = getColumn(metric);
        for (int row = 0; row < values.size(); row++) {
            d = getObjectToDouble(values.get(row));
            max = Math.max(max, d);
            min = Math.min(min, d);
        }
        return (new double[] { min, max });
    }

    // run on total metric values to get counter increment min/max
    public double[] getValueRangeCounter(Object metric) {
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        Interval in;
        double d;
        for (int row = 0; row < intervals.size(); row++) {
            List rowList = (List) intervals.get(row);
            int colIndex = ((Integer) metric).intValue();
            if (rowList.size() <= colIndex) {
                continue;
            }
            in = (Interval) rowList.get(colIndex);
            // Each interval's increment is its last sample minus its first, e.g. first 100 and
            // last 130 give 30; min and max are taken over these increments.
            d = in.getLast() - in.getFirst();
            max = Math.max(max, d);
            min = Math.min(min, d);
        }
        return (new double[] { min, max });
    }

    // run on recent max number of samples to get counter increment min/max
    public synchronized double[] getValueRangeCounterRecent(Object metric) {
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        double last;
        double curr;
        double d;
        List values = getColumn(metric);
        // Starts at 1 so each sample is compared with the one before it; e.g. samples 5, 8, 7 give
        // increments 3 and -1, so {-1, 3}, while fewer than two samples leave the infinite pair.
        for (int row = 1; row < values.size(); row++) {
            curr = getObjectToDouble(values.get(row));
            last = getObjectToDouble(values.get(row - 1));
            d = curr - last;
            max = Math.max(max, d);
            min = Math.min(min, d);
        }
        return (new double[] { min, max });
    }

    /**
     * a metric "handle" identifies a column; it is the column's index
     */
    public synchronized List getMetricHandleList() {
        // Handles are the Integer indexes 0 to n-1, the same values addMetric returned for each
        // metric.
        ArrayList list = new ArrayList(table.size());
        for (int i = 0; i < table.size(); i++) {
            list.add(new Integer(i));
        }
        return list;
    }

    public synchronized Object addMetric(String uniqName) {
        Object metric = new Integer(table.size());
        // A new column starts empty even when other columns already hold rows; its first addValue
        // then fills it up to maxSize.
        table.add(new ArrayList(INIT_ROWS));
        intervalNames.add(uniqName);
        return metric;
    }

    public synchronized void addValue(Object metric, Object value) {
        List column = getColumn(metric);
        // A column level with maxSize opens a new row and raises maxSize; a column that is behind
        // is padded with this value up to maxSize without a new row, e.g. maxSize 5 with 3 held
        // adds two copies.
        if (column.size() == maxSize) {
            column.add(value);
            maxSize++;
        } else {
            // fill in skipped values
            for (int i = column.size(); i < maxSize; i++) {
                column.add(value);
            }
        }
        // Once more than twice intervalSize rows are held, the oldest intervalSize are folded into
        // an interval row.
        if (isTimeToProcessIntervals(maxSize, intervalSize)) {
            processIntervals(false);
        }
    }

    public synchronized Object getCurrentValue(Object metric) {
        List column = getColumn(metric);
        // Null when no samples are held for this metric.
        if (column.size() == 0) {
            return null;
        }
        return column.get(column.size() - 1);
    }

    public synchronized Object getValueFromBottom(Object metric, int rowsBack) {
        List column = getColumn(metric);
        // rowsBack counts back from the row count, so 1 means the newest row; e.g. maxSize 12 and
        // rowsBack 1 give index 11.
        int index = maxSize - rowsBack;
        if (column.size() == 0 || index < 0) {
            return null;
        }
        // A column shorter than the requested index returns its newest value instead.
        if (index >= column.size()) {
            return column.get(column.size() - 1);
        }
        return column.get(index);
    }

    /**
     * Number of rows currently held; not synchronized.
     */
    public int size() {
        return maxSize;
    }

    // pad with 0's at start if needed, the list is filled newest value first
    public synchronized void fillListWithValues(List list, Object metric, int rows) {
        int startingOffset;
        int endingOffset;
        List column = getColumn(metric);
        // The caller's list is cleared and refilled with exactly rows entries for any positive
        // rows, newest first.
        list.clear();
        if (maxSize > rows) {
            startingOffset = maxSize - 1;
            endingOffset = maxSize - rows;
        } else {
            // With fewer rows held than requested, the walk starts above the data so the leading
            // slots are zeros; e.g. maxSize 3 and rows 5 give 0, 0, then rows 2, 1 and 0.
            startingOffset = rows - 1;
            endingOffset = 0;
        }
        for (int i = startingOffset; i >= endingOffset; i--) {
            // An index at or past maxSize is padded with 0 here.
            if (i >= maxSize || column.size() == 0) {
                list.add(new Integer(0));
            } else if (i >= column.size()) {
                list.add(column.get(column.size() - 1));
            } else {
                list.add(column.get(i));
            }
        }
    }

    private List getColumn(Object metric) {
        // The handle has to be an Integer index of an existing column; anything else fails on the
        // cast or the lookup.
        int c = ((Integer) metric).intValue();
        List column = (List) table.get(c);
        return column;
    }

    private Object getValueAt(int row, int col) {
        // Serves the raw exports: a missing cell reads as Integer 0, and rows past a short
        // column's end repeat its last value.
        List column = (List) table.get(col);
        if (row > maxSize || column.size() == 0) {
            return new Integer(0);
        }
        if (row >= column.size()) {
            return column.get(column.size() - 1);
        }
        return column.get(row);
    }

    public synchronized void saveMetrics(boolean asXML, PrintWriter ps, List msiList, String runName) {
        // Writes the raw rows still held; the CSV form has no place for runName.
        if (asXML) {
            writeCurrentMetricsAsXML(ps, msiList, runName);
        } else {
            writeCurrentMetricsAsCSV(ps, msiList);
        }
    }

    public synchronized void saveIntervals(boolean asXML, PrintWriter ps, List msiList, String runName) {
        // Writes the built intervals; the XML form gets an XML declaration first.
        if (asXML) {
            writeIntervalsAsXML(ps, true, msiList, runName);
        } else {
            writeIntervalsAsCSV(ps, msiList, runName);
        }
    }

    /**
     * Writes the metrics column names and values to file
     */
    private synchronized void writeCurrentMetricsAsXML(PrintWriter ps, List msiList, String runName) {
        XMLUtils.streamXMLHeader(ps);
        // add run name attribute
        ps.print("<" + METRICS_TAG + " " + RUN_TAG + "=\"" + XMLUtils.encodeString(runName) + "\" " + ROWS_TAG + "=\"");
        ps.print(maxSize);
        ps.print("\" " + COLS_TAG + "=\"");
        ps.print(msiList.size());
        ps.println("\">");
        Iterator i = msiList.iterator();
        while (i.hasNext()) {
            MetricStatusInfo msi = (MetricStatusInfo) i.next();
            XMLUtils.streamTagAndChild(ps, COLUMN_TAG, msi.getName());
        }
        Object cell;
        // Only rows still held are written, so samples already folded into intervals don't appear.
        for (int row = 0; row < maxSize; row++) {
            XMLUtils.streamOpenTag(ps, ROW_TAG);
            // Cells are taken by position in msiList rather than by each entry's metric handle, so
            // msiList must be in handle order for headers and cells to line up.
            for (int col = 0; col < msiList.size(); col++) {
                cell = getValueAt(row, col);
                if (cell == null) {
                    cell = "";
                }
                XMLUtils.streamTagAndChild(ps, CELL_TAG, cell.toString());
            }
            XMLUtils.streamCloseTag(ps, ROW_TAG);
        }
        XMLUtils.streamCloseTag(ps, METRICS_TAG);
        ps.flush();
    }

    public synchronized void writeXML(PrintWriter ps, List msiList, String runName) {
        // Writes only the Intervals element with no XML declaration; the Element constructor reads
        // this element back as a child of the element it is given.
        writeIntervalsAsXML(ps, false, msiList, runName);
    }

    /**
     * Writes the metric names and their intervals to file
     */
    public synchronized void writeIntervalsAsXML(PrintWriter ps, boolean writeHeader, List msiList, String runName) {
        if (writeHeader) {
            XMLUtils.streamXMLHeader(ps);
        }
        // add run name attribute
        String encodedRunName = runName == null ? runName : XMLUtils.encodeString(runName);
        ps.print("<" + INTERVALS_TAG + " " + RUN_TAG + "=\"" + encodedRunName + "\" " + INTERVALSCOUNT_TAG + "=\"");
        ps.print(getIntervalCount());
        ps.print("\" " + INTERVALSMETRICS_TAG + "=\"");
        ps.print(msiList.size());
        ps.println("\">");
        Iterator i = msiList.iterator();
        while (i.hasNext()) {
            MetricStatusInfo msi = (MetricStatusInfo) i.next();
            XMLUtils.streamTagAndChild(ps, AMETRIC_TAG, msi.getName());
        }
        for (int row = 0; row < getIntervalCount(); row++) {
            XMLUtils.streamOpenTag(ps, ANINTERVAL_TAG);
            Interval in;
            Iterator i1 = msiList.iterator();
            while (i1.hasNext()) {
                MetricStatusInfo msi = (MetricStatusInfo) i1.next();
                in = getInterval(msi.getMetricHandle(), row);
                if (in == null) {
                    if (cat.isDebugEnabled()) {
                        cat.debug("null Interval: " + msi.getName() + " for row: " + row);
                    }
                    continue;
                }
                int valuetype = msi.getMetricCollector().getValueType();
                ps.println("<" + INTERVAL_TYPE + ">" + valuetype + "</" + INTERVAL_TYPE + ">");
                in.writeXML(ps);
            }
            XMLUtils.streamCloseTag(ps, ANINTERVAL_TAG);
        }
        XMLUtils.streamCloseTag(ps, INTERVALS_TAG);
        ps.flush();
    }

    public synchronized List getReportMetricIntervals(Object metricHandle) {
        List list = new ArrayList();
        MetricInterval min;
        Interval in;
        // One MetricInterval per built row that has this metric, with its ordinal set to the row
        // index, so a metric added late starts at an ordinal above 0.
        for (int row = 0; row < getIntervalCount(); row++) {
            in = getInterval(metricHandle, row);
            if (in != null) {
                min = new MetricInterval(in);
                min.setOrdinal(new Integer(row));
                list.add(min);
            }
        }
        return list;
    }

    private synchronized void writeCurrentMetricsAsCSV(PrintWriter ps, List msiList) {
        // The flag puts the separator only between fields, never before the first.
        boolean first = true;
        Iterator i = msiList.iterator();
        while (i.hasNext()) {
            if (!first) {
                ps.print(separator);
            }
            MetricStatusInfo msi = (MetricStatusInfo) i.next();
            ps.print(StreamHelp.getEscapedToken(msi.getName(), null));
            first = false;
        }
        ps.println();
        for (int row = 0; row < maxSize; row++) {
            first = true;
            // As in the XML export, the column comes from the position in msiList, not from its
            // metric handle.
            for (int col = 0; col < msiList.size(); col++) {
                if (!first) {
                    ps.print(separator);
                }
                ps.print(StreamHelp.getEscapedToken(getValueAt(row, col).toString(), null));
                first = false;
            }
            ps.println();
        }
        ps.flush();
    }

    public synchronized void writeIntervalsAsCSV(PrintWriter ps, List msiList, String runName) {
        Interval in;
        // One header line, then one line per interval row and metric, rows in order and metrics in
        // msiList order.
        ps.print("interval" + separator + "name" + separator + "avg" + separator + "count");
        ps.print(separator + "first" + separator + "last" + separator + "min" + separator + "max");
        ps.println(separator + "sum");
        for (int row = 0; row < getIntervalCount(); row++) {
            Iterator i = msiList.iterator();
            while (i.hasNext()) {
                MetricStatusInfo msi = (MetricStatusInfo) i.next();
                in = getInterval(msi.getMetricHandle(), row);
                // A metric absent from this row produces no line.
                if (in == null) {
                    if (cat.isDebugEnabled()) {
                        cat.debug("null Interval: " + msi.getName() + " for row: " + row);
                    }
                    continue;
                }
                ps.print(row);
                ps.print(separator);
                ps.print(StreamHelp.getEscapedToken(msi.getName(), null));
                ps.print(separator);
                ps.print(in.getAvg());
                ps.print(separator);
                ps.print(in.getCount());
                ps.print(separator);
                ps.print(in.getFirst());
                ps.print(separator);
                ps.print(in.getLast());
                ps.print(separator);
                ps.print(in.getMin());
                ps.print(separator);
                ps.print(in.getMax());
                ps.print(separator);
                ps.println(in.getSum());
            }
        }
        ps.flush();
    }
}
