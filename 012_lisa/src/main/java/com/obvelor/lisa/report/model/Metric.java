package com.obvelor.lisa.report.model;

import com.obvelor.lisa.stats.MetricCollector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A metric watched during a run, as kept in a Report: its scale, value type, description, the
 * sample rate and interval size it was gathered with, and its intervals (MetricInterval). The
 * subclasses add what names the source of the metric.
 */
public class Metric extends AbstractModelObject {

    private static final Logger LOG = Logger.getLogger(Metric.class.getName());

    private static final String DESCRIPTION_NAME = "description";

    private Integer id;
    private BigDecimal scale;
    private Integer valueType;
    private String description;
    private int sampleRate;
    private int intervalRate;
    private Report report;
    private List intervals = new ArrayList();

    public Metric() {
        super();
    }

    public Metric(BigDecimal scale, Integer valueType, String description, int sampleRate, int intervalRate) {
        super();
        this.scale = DBUtil.enforceBounds(scale);
        this.valueType = valueType;
        setDescription(description);
        this.sampleRate = sampleRate;
        this.intervalRate = intervalRate;
    }

    /**
     * Takes scale, value type and short name from the collector.
     */
    public Metric(MetricCollector mc, int sampleRate, int intervalRate) {
        this(DBUtil.makeBigDecimal(mc.getScale()), new Integer(mc.getValueType()), mc.getShortName(), sampleRate, intervalRate);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public BigDecimal getScale() {
        return scale;
    }

    public void setScale(BigDecimal scale) {
        this.scale = DBUtil.enforceBounds(scale);
    }

    public Integer getValueType() {
        return valueType;
    }

    public void setValueType(Integer valueType) {
        this.valueType = valueType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = enforceColumnLength(LOG, Metric.class, DESCRIPTION_NAME, description);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getIntervalRate() {
        return intervalRate;
    }

    public void setIntervalRate(int intervalRate) {
        this.intervalRate = intervalRate;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public List getIntervals() {
        return intervals;
    }

    public void setIntervals(List intervals) {
        this.intervals = intervals;
    }

    public void addInterval(MetricInterval mi) {
        if (mi != null) {
            mi.setMetric(this);
            intervals.add(mi);
        }
    }

    /**
     * Identity is by description, scale, value type and rates; id, report and intervals are
     * ignored.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Metric that = (Metric) o;

        if (sampleRate != that.sampleRate) return false;
        if (intervalRate != that.intervalRate) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (scale != null ? !scale.equals(that.scale) : that.scale != null) return false;
        if (valueType != null ? !valueType.equals(that.valueType) : that.valueType != null) return false;
        return true;
    }

    public int hashCode() {
        int result = (description != null ? description.hashCode() : 0);
        result = 29 * result + (scale != null ? scale.hashCode() : 0);
        result = 29 * result + (valueType != null ? valueType.hashCode() : 0);
        result = 29 * result + sampleRate;
        result = 29 * result + intervalRate;
        return result;
    }
}
