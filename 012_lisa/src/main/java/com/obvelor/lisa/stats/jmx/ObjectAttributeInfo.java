package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.test.LisaException;

import java.io.Serializable;

/**
 * One attribute of an MBean as listed by JMXAccess.getObjectAttributeInfoList: object name,
 * attribute name (for a composite value "attribute:key"), type, description, and the value type
 * (MetricCollector.VALUE_*) a collector made from it will use.
 */
public class ObjectAttributeInfo implements Serializable {

    private String objName;
    private String attribName;
    private String attribType;
    private String attribDesc;
    private Object value;
    private int valueType;

    /**
     * @param value a value already known for the attribute, or null to read it from the
     *        connection each time
     */
    public ObjectAttributeInfo(String objName, String attribName, String attribType, String attribDesc, Object value) {
        this.objName = objName;
        this.attribName = attribName;
        this.attribType = attribType;
        this.attribDesc = attribDesc;
        this.value = value;
        this.valueType = defaultValueType(attribType);
    }

    /** Strings and booleans are collected as strings, everything else as a gauge. */
    private static int defaultValueType(String type) {
        if (type == null) {
            return MetricCollector.VALUE_GAUGE;
        }
        if (type.equals(String.class.getName()) || type.equals("boolean") || type.equals(Boolean.class.getName())) {
            return MetricCollector.VALUE_STRING;
        }
        return MetricCollector.VALUE_GAUGE;
    }

    public String getObjName() {
        return objName;
    }

    public String getAttribName() {
        return attribName;
    }

    public String getAttribType() {
        return attribType;
    }

    public String getAttribDesc() {
        return attribDesc;
    }

    /** The given value, else the current value read through jmx. */
    public Object getValue(JMXConnection jmx) throws LisaException {
        if (value != null) {
            return value;
        }
        return jmx.getAttribValue(objName, attribName);
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public String toString() {
        return objName + " " + attribName;
    }

    private static final long serialVersionUID = 1L;
}
