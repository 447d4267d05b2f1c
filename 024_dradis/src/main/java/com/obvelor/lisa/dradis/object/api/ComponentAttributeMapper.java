/*
 * Copies the five component attribute fields (component UUID, attribute key, string value, start
 * time and end time) between ComponentAttribute, ComponentAttributeBean and maps keyed by database
 * column name. The toMap overloads convert times with DbTypeConverter.toDatabaseTimestamp, and the
 * fromMap overloads reverse that with fromDatabaseTimestamp, so a map built here can be read back
 * into either type. Conversions between bean and entity copy every field directly, nulls included,
 * while the map readers skip null values.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComponentAttributeBean;
import com.obvelor.lisa.dradis.client.ComponentAttributeColumns;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.object.ComponentAttribute;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ComponentAttributeMapper {

    /**
     * Puts all five column keys, even when a field is null, so every key is present in the result.
     */
    static public Map<String, Object> toMap(ComponentAttribute componentAttribute) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(ComponentAttributeColumns.COMPONENT_UUID.getDatabaseName(), componentAttribute.getComponentUuid());
        map.put(ComponentAttributeColumns.ATTRIBUTE_KEY.getDatabaseName(), componentAttribute.getAttributeKey());
        map.put(ComponentAttributeColumns.STRING_VALUE.getDatabaseName(), componentAttribute.getStringValue());
        map.put(ComponentAttributeColumns.START_TIME.getDatabaseName(),
            DbTypeConverter.toDatabaseTimestamp(componentAttribute.getStartTime()));
        map.put(ComponentAttributeColumns.END_TIME.getDatabaseName(),
            DbTypeConverter.toDatabaseTimestamp(componentAttribute.getEndTime()));
        return map;
    }

    /**
     * Uses the same layout as the ComponentAttribute overload but reads from a bean.
     */
    static public Map<String, Object> toMap(ComponentAttributeBean componentAttribute) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(ComponentAttributeColumns.COMPONENT_UUID.getDatabaseName(), componentAttribute.getComponentUuid());
        map.put(ComponentAttributeColumns.ATTRIBUTE_KEY.getDatabaseName(), componentAttribute.getAttributeKey());
        map.put(ComponentAttributeColumns.STRING_VALUE.getDatabaseName(), componentAttribute.getStringValue());
        map.put(ComponentAttributeColumns.START_TIME.getDatabaseName(),
            DbTypeConverter.toDatabaseTimestamp(componentAttribute.getStartTime()));
        map.put(ComponentAttributeColumns.END_TIME.getDatabaseName(),
            DbTypeConverter.toDatabaseTimestamp(componentAttribute.getEndTime()));
        return map;
    }

    /**
     * Overwrites all five fields of the target, so a null in the bean clears the matching field.
     */
    static public void fromBean(ComponentAttributeBean componentAttributeBean, ComponentAttribute componentAttribute) {
        componentAttribute.setComponentUuid(componentAttributeBean.getComponentUuid());
        componentAttribute.setAttributeKey(componentAttributeBean.getAttributeKey());
        componentAttribute.setStringValue(componentAttributeBean.getStringValue());
        componentAttribute.setStartTime(componentAttributeBean.getStartTime());
        componentAttribute.setEndTime(componentAttributeBean.getEndTime());
    }

    /**
     * Builds a new bean and leaves the entity unchanged.
     */
    static public ComponentAttributeBean toBean(ComponentAttribute componentAttribute) {
        ComponentAttributeBean componentAttributeBean = new ComponentAttributeBean();
        componentAttributeBean.setComponentUuid(componentAttribute.getComponentUuid());
        componentAttributeBean.setAttributeKey(componentAttribute.getAttributeKey());
        componentAttributeBean.setStringValue(componentAttribute.getStringValue());
        componentAttributeBean.setStartTime(componentAttribute.getStartTime());
        componentAttributeBean.setEndTime(componentAttribute.getEndTime());
        return componentAttributeBean;
    }

    /**
     * Fills the caller's bean in place and returns that same instance, so one bean can be reused.
     */
    static public ComponentAttributeBean toBean(ComponentAttributeBean componentAttributeBean, ComponentAttribute componentAttribute) {
        componentAttributeBean.setComponentUuid(componentAttribute.getComponentUuid());
        componentAttributeBean.setAttributeKey(componentAttribute.getAttributeKey());
        componentAttributeBean.setStringValue(componentAttribute.getStringValue());
        componentAttributeBean.setStartTime(componentAttribute.getStartTime());
        componentAttributeBean.setEndTime(componentAttribute.getEndTime());
        return componentAttributeBean;
    }

    /**
     * Reads only the five known column names and ignores any other key; matching uses
     * String.equals, so a key in different letter case is not recognized.
     */
    static public void fromMap(Map<String, Object> map, ComponentAttribute componentAttribute) {
        for (Iterator<String> i = map.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            // A null column value leaves the current field as it was instead of clearing it,
            // unlike fromBean.
            if (map.get(key) == null) {
                continue;
            }
            Object value = map.get(key);
            // Each matched branch ends with continue, so the remaining key checks are skipped for
            // that entry.
            if (key.equals(ComponentAttributeColumns.COMPONENT_UUID.getDatabaseName())) {
                // Values are converted with toString, so a non-string column value such as a
                // number is stored as its text form.
                componentAttribute.setComponentUuid(value.toString());
                continue;
            }
            if (key.equals(ComponentAttributeColumns.ATTRIBUTE_KEY.getDatabaseName())) {
                componentAttribute.setAttributeKey(value.toString());
                continue;
            }
            if (key.equals(ComponentAttributeColumns.STRING_VALUE.getDatabaseName())) {
                componentAttribute.setStringValue(value.toString());
                continue;
            }
            if (key.equals(ComponentAttributeColumns.START_TIME.getDatabaseName())) {
                // Timestamps go through fromDatabaseTimestamp, the reverse of the conversion that
                // toMap applies.
                componentAttribute.setStartTime(DbTypeConverter.fromDatabaseTimestamp(value));
                continue;
            }
            if (key.equals(ComponentAttributeColumns.END_TIME.getDatabaseName())) {
                componentAttribute.setEndTime(DbTypeConverter.fromDatabaseTimestamp(value));
            }
        }

    }

    
    /**
     * Follows the same rules as the entity overload: null values are skipped, unknown keys are
     * ignored and times are converted back with fromDatabaseTimestamp.
     */
    static public void fromMap(Map<String, Object> map, ComponentAttributeBean componentAttribute) {
        for (Iterator<String> i = map.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            if (map.get(key) == null) {
                continue;
            }
            Object value = map.get(key);
            if (key.equals(ComponentAttributeColumns.COMPONENT_UUID.getDatabaseName())) {
                componentAttribute.setComponentUuid(value.toString());
                continue;
            }
            if (key.equals(ComponentAttributeColumns.ATTRIBUTE_KEY.getDatabaseName())) {
                componentAttribute.setAttributeKey(value.toString());
                continue;
            }
            if (key.equals(ComponentAttributeColumns.STRING_VALUE.getDatabaseName())) {
                componentAttribute.setStringValue(value.toString());
                continue;
            }
            if (key.equals(ComponentAttributeColumns.START_TIME.getDatabaseName())) {
                componentAttribute.setStartTime(DbTypeConverter.fromDatabaseTimestamp(value));
                continue;
            }
            if (key.equals(ComponentAttributeColumns.END_TIME.getDatabaseName())) {
                componentAttribute.setEndTime(DbTypeConverter.fromDatabaseTimestamp(value));
            }
        }

    }

}
