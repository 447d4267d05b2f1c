/*
 * Carries one periodic metric sample from the virtual service engine as a plain serializable bean.
 * It holds two names, a timestamp, a period length, a metric name, and a minimum, current and
 * maximum value. Every field is a nullable boxed value, set independently through its setter.
 * equals and hashCode cover all eight fields in the same order, null-safely. toString delegates
 * its wording to the module's resource bundle.
 */
package com.obvelor.lisa.vse.metrics;

import com.obvelor.lisa.vse.ModuleVSE;

import java.io.Serializable;

/***
 * Data transfer object for periodic metrics that are recorded by our virtual service engine
 * 
 */
public class PeriodicMetricDTO implements Serializable {
    
    /**
     * Fixed version id, so the serialization runtime does not derive one from the class shape; it
     * must change if the serialized form stops being compatible.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * All fields start null and no setter validates its argument; in particular nothing keeps
     * metricMinValue <= metricValue <= metricMaxValue.
     */
    private String vseName;
    private String vsName;
    private Long timestamp;
    private Long periodLength;
    private String metricName;
    private Long metricMinValue;
    private Long metricValue;
    private Long metricMaxValue;
    
    
    public String getVseName() {
        return this.vseName;
    }
    public void setVseName(String vseName) {
        this.vseName = vseName;
    }
    public String getVsName() {
        return this.vsName;
    }
    public void setVsName(String vsName) {
        this.vsName = vsName;
    }
    public Long getTimestamp() {
        return this.timestamp;
    }
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
    public Long getPeriodLength() {
        return this.periodLength;
    }
    public void setPeriodLength(Long periodLength) {
        this.periodLength = periodLength;
    }
    public String getMetricName() {
        return this.metricName;
    }
    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }
    public Long getMetricMinValue() {
        return this.metricMinValue;
    }
    public void setMetricMinValue(Long metricMinValue) {
        this.metricMinValue = metricMinValue;
    }
    public Long getMetricValue() {
        return this.metricValue;
    }
    public void setMetricValue(Long metricValue) {
        this.metricValue = metricValue;
    }
    public Long getMetricMaxValue() {
        return this.metricMaxValue;
    }
    public void setMetricMaxValue(Long metricMaxValue) {
        this.metricMaxValue = metricMaxValue;
    }
    
    /**
     * Folds each field into a 31-based running hash, with null contributing 0, and lets int
     * overflow wrap. With all eight fields null, the result is 31^8 wrapped to int, which is
     * -1807454463. It uses exactly the fields equals compares, so equal objects always hash alike.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((metricMaxValue == null) ? 0 : metricMaxValue.hashCode());
        result = prime * result + ((metricMinValue == null) ? 0 : metricMinValue.hashCode());
        result = prime * result + ((metricName == null) ? 0 : metricName.hashCode());
        result = prime * result + ((metricValue == null) ? 0 : metricValue.hashCode());
        result = prime * result + ((periodLength == null) ? 0 : periodLength.hashCode());
        result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
        result = prime * result + ((vsName == null) ? 0 : vsName.hashCode());
        result = prime * result + ((vseName == null) ? 0 : vseName.hashCode());
        return result;
    }
    /**
     * Fields are compared in the same order hashCode folds them, and the first mismatch returns
     * false; a null field matches only another null.
     */
    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // PeriodicMetricDTO, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PeriodicMetricDTO other = (PeriodicMetricDTO) obj;
        if (metricMaxValue == null) {
            if (other.metricMaxValue != null) {
                return false;
            }
        } else if (!metricMaxValue.equals(other.metricMaxValue)) {
            return false;
        }
        if (metricMinValue == null) {
            if (other.metricMinValue != null) {
                return false;
            }
        } else if (!metricMinValue.equals(other.metricMinValue)) {
            return false;
        }
        if (metricName == null) {
            if (other.metricName != null) {
                return false;
            }
        } else if (!metricName.equals(other.metricName)) {
            return false;
        }
        if (metricValue == null) {
            if (other.metricValue != null) {
                return false;
            }
        } else if (!metricValue.equals(other.metricValue)) {
            return false;
        }
        if (periodLength == null) {
            if (other.periodLength != null) {
                return false;
            }
        } else if (!periodLength.equals(other.periodLength)) {
            return false;
        }
        if (timestamp == null) {
            if (other.timestamp != null) {
                return false;
            }
        } else if (!timestamp.equals(other.timestamp)) {
            return false;
        }
        if (vsName == null) {
            if (other.vsName != null) {
                return false;
            }
        } else if (!vsName.equals(other.vsName)) {
            return false;
        }
        if (vseName == null) {
            if (other.vseName != null) {
                return false;
            }
        } else if (!vseName.equals(other.vseName)) {
            return false;
        }
        return true;
    }
    
    /**
     * The resource entry for this key receives the eight fields in declaration order as format
     * arguments, so adding a field means updating both this call and that resource text.
     */
    @Override public String toString() {
        return ModuleVSE.resources.get("autogen.vse.metrics.PeriodicMetricDTO.str.0", this.vseName, this.vsName, this.timestamp, this.periodLength,
                this.metricName, this.metricMinValue, this.metricValue, this.metricMaxValue);
    }
}
