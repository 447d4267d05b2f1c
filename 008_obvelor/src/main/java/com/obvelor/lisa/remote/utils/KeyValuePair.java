/*
 * Mutable, serializable holder of one key and one value, both of any type and possibly null.
 */
package com.obvelor.lisa.remote.utils;

import java.io.Serializable;

public class KeyValuePair implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object m_key;
    private Object m_value;
    
    public KeyValuePair(Object key, Object value) {
        m_key = key;
        m_value = value;
    }
    
    public Object getKey() {
        return m_key;
    }
    
    public void setKey(Object key) {
        m_key = key;
    }
    
    public Object getValue() {
        return m_value;
    }

    public void setValue(Object value) {
        m_value = value;
    }
    
    /**
     * Renders as key, arrow, value, so key "a" and value 1 give "a -> 1".
     */
    public String toString() {
        return m_key + " -> " + m_value;
    }
}
