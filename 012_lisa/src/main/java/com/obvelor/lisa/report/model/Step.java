/*
 * Keeps the per-step statistics of a report: execution-time totals, count, minimum, maximum,
 * average and standard deviation, plus total bandwidth and an ordinal. The figures arrive either
 * in bulk from a Sample through setSampleExecTimes and setSampleBandwidth or one by one through
 * boxed setters that turn null into zero. Numbers are kept as primitives and boxed anew on every
 * read, so getters never return null. The report field is the back-reference that Report's addStep
 * and removeStep maintain, and the name is the key that Report's step map uses.
 */
package com.obvelor.lisa.report.model;

import com.obvelor.lisa.report.ext.Sample;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class Step extends AbstractModelObject {

    private static final Logger LOG = Logger.getLogger(Step.class.getName());

    private static final String NAME_NAME = "name";
    private static final String TYPE_NAME_NAME = "typeName";
    private static final String TYPE_NAME = "type";
    private static final String RESULT_NAME = "result";

    private Integer id;

    private String name;

    private String typeName;

    private String type;

    private String result;

    /**
     * Primitive counters start at 0, and every boxed setter maps null back to 0, so no step
     * carries an unknown value.
     */
    private long totalExecTime = 0;

    private long totalExecCount = 0;

    private long totalBandwidth = 0;

    private long minExecTime = 0;

    private long maxExecTime = 0;

    /**
     * Both decimal statistics start from the same "0.0" value that the setters use in place of
     * null.
     */
    private BigDecimal avgExecTime = DBUtil.makeBigDecimal("0.0");

    private BigDecimal stdDevExecTime = DBUtil.makeBigDecimal("0.0");

    private long ordinal;

    /**
     * Set and cleared by Report when this step is added or removed; it takes no part in equals or
     * hashCode.
     */
    private Report report;

    public Step() {
        super();
    }

    /**
     * Copies sum, size, min and max directly and passes the average and standard deviation through
     * DBUtil.enforceBounds. s must be non-null, since its getters are called unconditionally. The
     * call does not touch totalBandwidth, which setSampleBandwidth fills from a separate sample.
     */
    public void setSampleExecTimes(Sample s) {
        totalExecTime = s.getSum();
        totalExecCount = s.getSize();
        minExecTime = s.getMin();
        maxExecTime = s.getMax();
        avgExecTime = DBUtil.enforceBounds(s.getAverage());
        stdDevExecTime = DBUtil.enforceBounds(s.getStdDev());
    }

    /**
     * Only the sum of the bandwidth sample is kept; its count and extremes are dropped.
     */
    public void setSampleBandwidth(Sample s) {
        totalBandwidth = s.getSum();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = enforceColumnLength(LOG, Step.class, NAME_NAME, name);
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = enforceColumnLength(LOG, Step.class, TYPE_NAME_NAME, typeName);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = enforceColumnLength(LOG, Step.class, TYPE_NAME, type);
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = enforceColumnLength(LOG, Step.class, RESULT_NAME, result);
    }

    /**
     * Boxes the primitive on each call, so callers get a fresh non-null Long and a stored 0 is
     * returned rather than null.
     */
    public Long getTotalBandwidth() {
        return new Long(totalBandwidth);
    }

    public void setTotalBandwidth(Long totalBandwidth) {
        this.totalBandwidth = (totalBandwidth == null ? 0 : totalBandwidth.longValue());
    }

    public Long getTotalExecTime() {
        return new Long(totalExecTime);
    }

    public void setTotalExecTime(Long totalExecTime) {
        this.totalExecTime = (totalExecTime == null ? 0 : totalExecTime.longValue());
    }

    public Long getTotalExecCount() {
        return new Long(totalExecCount);
    }

    public void setTotalExecCount(Long totalExecCount) {
        this.totalExecCount = (totalExecCount == null ? 0 : totalExecCount.longValue());
    }

    public Long getMinExecTime() {
        return new Long(minExecTime);
    }

    public void setMinExecTime(Long minExecTime) {
        this.minExecTime = (minExecTime == null ? 0 : minExecTime.longValue());
    }

    public Long getMaxExecTime() {
        return new Long(maxExecTime);
    }

    public void setMaxExecTime(Long maxExecTime) {
        this.maxExecTime = (maxExecTime == null ? 0 : maxExecTime.longValue());
    }

    public BigDecimal getAvgExecTime() {
        return avgExecTime;
    }

    /**
     * A null average is stored as the default zero; any other value goes through the same
     * enforceBounds step that setSampleExecTimes uses.
     */
    public void setAvgExecTime(BigDecimal avgExecTime) {
        this.avgExecTime = (avgExecTime == null ? DBUtil.makeBigDecimal("0.0") : DBUtil.enforceBounds(avgExecTime));
    }

    public BigDecimal getStdDevExecTime() {
        return stdDevExecTime;
    }

    public void setStdDevExecTime(BigDecimal stdDevExecTime) {
        this.stdDevExecTime = (stdDevExecTime == null ? DBUtil.makeBigDecimal("0.0") : DBUtil
                .enforceBounds(stdDevExecTime));
    }

    public Long getOrdinal() {
        return new Long(ordinal);
    }

    /**
     * Passing a literal null selects this boxed overload, because null cannot convert to long, and
     * stores 0; a primitive argument selects the overload below.
     */
    public void setOrdinal(Long ordinal) {
        this.ordinal = (ordinal == null ? 0 : ordinal.longValue());
    }

    public void setOrdinal(long ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Compares every value field except id and report. BigDecimal.equals is scale-sensitive, so
     * averages of 1.0 and 1.00 make two steps unequal. Because getters box primitives, the numeric
     * null branches compare boxed values by equals.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final Step step = (Step) o;

        if (getAvgExecTime() != null ? !getAvgExecTime().equals(step.getAvgExecTime()) : step.getAvgExecTime() != null)
            return false;
        if (getMaxExecTime() != null ? !getMaxExecTime().equals(step.getMaxExecTime()) : step.getMaxExecTime() != null)
            return false;
        if (getMinExecTime() != null ? !getMinExecTime().equals(step.getMinExecTime()) : step.getMinExecTime() != null)
            return false;
        if (getOrdinal() != null ? !getOrdinal().equals(step.getOrdinal()) : step.getOrdinal() != null)
            return false;
        if (getStdDevExecTime() != null ? !getStdDevExecTime().equals(step.getStdDevExecTime())
                : step.getStdDevExecTime() != null)
            return false;
        if (getTotalBandwidth() != null ? !getTotalBandwidth().equals(step.getTotalBandwidth()) : step
                .getTotalBandwidth() != null)
            return false;
        if (getTotalExecCount() != null ? !getTotalExecCount().equals(step.getTotalExecCount()) : step
                .getTotalExecCount() != null)
            return false;
        if (getTotalExecTime() != null ? !getTotalExecTime().equals(step.getTotalExecTime()) : step.getTotalExecTime() != null)
            return false;
        if (getName() != null ? !getName().equals(step.getName()) : step.getName() != null)
            return false;
        if (getResult() != null ? !getResult().equals(step.getResult()) : step.getResult() != null)
            return false;
        if (getType() != null ? !getType().equals(step.getType()) : step.getType() != null)
            return false;
        if (getTypeName() != null ? !getTypeName().equals(step.getTypeName()) : step.getTypeName() != null)
            return false;

        return true;
    }

    /**
     * Mixes the same twelve fields that equals compares; these fields change through setters, so a
     * step's hash code changes too when its statistics are updated.
     */
    public int hashCode() {
        int result;
        result = (getName() != null ? getName().hashCode() : 0);
        result = 29 * result + (getTypeName() != null ? getTypeName().hashCode() : 0);
        result = 29 * result + (getType() != null ? getType().hashCode() : 0);
        result = 29 * result + (getResult() != null ? getResult().hashCode() : 0);
        result = 29 * result + (getTotalExecTime() != null ? getTotalExecTime().hashCode() : 0);
        result = 29 * result + (getTotalExecCount() != null ? getTotalExecCount().hashCode() : 0);
        result = 29 * result + (getTotalBandwidth() != null ? getTotalBandwidth().hashCode() : 0);
        result = 29 * result + (getMinExecTime() != null ? getMinExecTime().hashCode() : 0);
        result = 29 * result + (getMaxExecTime() != null ? getMaxExecTime().hashCode() : 0);
        result = 29 * result + (getAvgExecTime() != null ? getAvgExecTime().hashCode() : 0);
        result = 29 * result + (getStdDevExecTime() != null ? getStdDevExecTime().hashCode() : 0);
        result = 29 * result + (getOrdinal() != null ? getOrdinal().hashCode() : 0);
        return result;
    }

    /**
     * Doubles each single quote, as SQL string literals require, e.g. "it's" becomes "it''s";
     * stepName must be non-null or the replace call throws NullPointerException.
     */
    public static String getFormattedStepName(String stepName) {
        String step = stepName.replace("'", "''");
        return step;
    }
}
