package com.obvelor.lisa.esb.msg;

import java.io.Serializable;

/**
 * One field of a mapped message: its name, its type name (String, Byte, Bytes, Object, Boolean,
 * Integer, Double, Float, Long, Short, Date) and its value text, which may hold properties.
 */
public class MappedMessageField implements Serializable {

    private String name;
    private String type;
    private String value;

    public MappedMessageField(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {
        return name + "(" + type + ")=" + value;
    }
}
