package com.obvelor.lisa.report.model;

import com.obvelor.lisa.stats.MetricCollector;

import org.apache.log4j.Logger;

/**
 * A Windows perfmon metric of a Report: machine, category, instance and counter.
 */
public class PerfmonMetric extends Metric {

    private static final Logger LOG = Logger.getLogger(PerfmonMetric.class.getName());

    private static final String MACHINE_COL = "machine";
    private static final String CATEGORY_COL = "category";
    private static final String INSTANCE_COL = "instance";
    private static final String COUNTER_COL = "counter";

    private String machineName;
    private String category;
    private String instanceName;
    private String counterName;

    public PerfmonMetric() {
        super();
    }

    public PerfmonMetric(MetricCollector mc, int sampleRate, int intervalRate, String machineName, String category, String instanceName, String counterName) {
        super(mc, sampleRate, intervalRate);
        setMachineName(machineName);
        setCategory(category);
        setInstanceName(instanceName);
        setCounterName(counterName);
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = enforceColumnLength(LOG, PerfmonMetric.class, MACHINE_COL, machineName);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = enforceColumnLength(LOG, PerfmonMetric.class, CATEGORY_COL, category);
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = enforceColumnLength(LOG, PerfmonMetric.class, INSTANCE_COL, instanceName);
    }

    public String getCounterName() {
        return counterName;
    }

    public void setCounterName(String counterName) {
        this.counterName = enforceColumnLength(LOG, PerfmonMetric.class, COUNTER_COL, counterName);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PerfmonMetric that = (PerfmonMetric) o;

        if (machineName != null ? !machineName.equals(that.machineName) : that.machineName != null) return false;
        if (category != null ? !category.equals(that.category) : that.category != null) return false;
        if (instanceName != null ? !instanceName.equals(that.instanceName) : that.instanceName != null) return false;
        if (counterName != null ? !counterName.equals(that.counterName) : that.counterName != null) return false;
        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + (machineName != null ? machineName.hashCode() : 0);
        result = 29 * result + (category != null ? category.hashCode() : 0);
        result = 29 * result + (instanceName != null ? instanceName.hashCode() : 0);
        result = 29 * result + (counterName != null ? counterName.hashCode() : 0);
        return result;
    }
}
