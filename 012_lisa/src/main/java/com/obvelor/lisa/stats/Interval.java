package com.obvelor.lisa.stats;

import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * One interval of one metric: the summary (count, sum, first, last, min, max) of the samples
 * that MetricData gathered for the metric in one row. The samples themselves are not kept.
 */
public class Interval implements Serializable {

    public static final String INTERVAL_VALUES_TAG = "IntervalValues";

    private String name;
    private int index;
    private boolean numeric = true;
    private int count = 0;
    private double sum = 0.0;
    private double first = 0.0;
    private double last = 0.0;
    private double min = 0.0;
    private double max = 0.0;

    public Interval(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Rebuilds an interval from the element that writeXML wrote.
     */
    public Interval(Element el) {
        name = el.getAttribute("name");
        index = (int) parse(el.getAttribute("index"));
        numeric = !"false".equals(el.getAttribute("numeric"));
        count = (int) parse(el.getAttribute("count"));
        sum = parse(el.getAttribute("sum"));
        first = parse(el.getAttribute("first"));
        last = parse(el.getAttribute("last"));
        min = parse(el.getAttribute("min"));
        max = parse(el.getAttribute("max"));
    }

    private static double parse(String s) {
        if (s == null || s.length() == 0) {
            return 0.0;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public void addSample(double d) {
        if (count == 0) {
            first = d;
            min = d;
            max = d;
        } else {
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        last = d;
        sum += d;
        count++;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isNumeric() {
        return numeric;
    }

    public void setNumeric(boolean numeric) {
        this.numeric = numeric;
    }

    public int getCount() {
        return count;
    }

    public double getSum() {
        return sum;
    }

    /** The mean of the samples, 0.0 when there are none. */
    public double getAvg() {
        return count == 0 ? 0.0 : sum / count;
    }

    public double getFirst() {
        return first;
    }

    public double getLast() {
        return last;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public void writeXML(PrintWriter ps) {
        ps.print("<" + INTERVAL_VALUES_TAG);
        ps.print(" name=\"" + (name == null ? "" : XMLUtils.encodeString(name)) + "\"");
        ps.print(" index=\"" + index + "\"");
        ps.print(" numeric=\"" + numeric + "\"");
        ps.print(" count=\"" + count + "\"");
        ps.print(" sum=\"" + sum + "\"");
        ps.print(" first=\"" + first + "\"");
        ps.print(" last=\"" + last + "\"");
        ps.print(" min=\"" + min + "\"");
        ps.print(" max=\"" + max + "\"");
        ps.println("/>");
    }

    public String toString() {
        return name + "[" + index + "] avg=" + getAvg() + " count=" + count;
    }

    private static final long serialVersionUID = 1L;
}
