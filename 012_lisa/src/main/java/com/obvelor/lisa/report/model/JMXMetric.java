package com.obvelor.lisa.report.model;

import com.obvelor.lisa.stats.MetricCollector;

import org.apache.log4j.Logger;

/**
 * A JMX metric of a Report: the MBean object name and attribute.
 */
public class JMXMetric extends Metric {

    private static final Logger LOG = Logger.getLogger(JMXMetric.class.getName());

    private static final String OBJ_NAME_COL = "obj_name";
    private static final String ATTR_COL = "attr";

    private String objectName;
    private String attribute;

    public JMXMetric() {
        super();
    }

    public JMXMetric(MetricCollector mc, int sampleRate, int intervalRate, String objectName, String attribute) {
        super(mc, sampleRate, intervalRate);
        setObjectName(objectName);
        setAttribute(attribute);
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = enforceColumnLength(LOG, JMXMetric.class, OBJ_NAME_COL, objectName);
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = enforceColumnLength(LOG, JMXMetric.class, ATTR_COL, attribute);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        JMXMetric that = (JMXMetric) o;

        if (objectName != null ? !objectName.equals(that.objectName) : that.objectName != null) return false;
        if (attribute != null ? !attribute.equals(that.attribute) : that.attribute != null) return false;
        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + (objectName != null ? objectName.hashCode() : 0);
        result = 29 * result + (attribute != null ? attribute.hashCode() : 0);
        return result;
    }
}
