package com.obvelor.lisa.report.model;

import com.obvelor.lisa.stats.Interval;

import java.math.BigDecimal;

/**
 * One interval of a Metric as kept in a Report: the summary values of a stats Interval.
 */
public class MetricInterval extends AbstractModelObject {

    private Integer id;
    private Integer ordinal;
    private Integer count;
    private BigDecimal avg;
    private BigDecimal sum;
    private BigDecimal first;
    private BigDecimal last;
    private BigDecimal min;
    private BigDecimal max;
    private Metric metric;

    public MetricInterval() {
        super();
    }

    public MetricInterval(Interval in) {
        super();
        ordinal = new Integer(in.getIndex());
        count = new Integer(in.getCount());
        avg = DBUtil.makeBigDecimal(in.getAvg());
        sum = DBUtil.makeBigDecimal(in.getSum());
        first = DBUtil.makeBigDecimal(in.getFirst());
        last = DBUtil.makeBigDecimal(in.getLast());
        min = DBUtil.makeBigDecimal(in.getMin());
        max = DBUtil.makeBigDecimal(in.getMax());
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public BigDecimal getAvg() {
        return avg;
    }

    public void setAvg(BigDecimal avg) {
        this.avg = DBUtil.enforceBounds(avg);
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = DBUtil.enforceBounds(sum);
    }

    public BigDecimal getFirst() {
        return first;
    }

    public void setFirst(BigDecimal first) {
        this.first = DBUtil.enforceBounds(first);
    }

    public BigDecimal getLast() {
        return last;
    }

    public void setLast(BigDecimal last) {
        this.last = DBUtil.enforceBounds(last);
    }

    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = DBUtil.enforceBounds(min);
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = DBUtil.enforceBounds(max);
    }

    public Metric getMetric() {
        return metric;
    }

    public void setMetric(Metric metric) {
        this.metric = metric;
    }
}
