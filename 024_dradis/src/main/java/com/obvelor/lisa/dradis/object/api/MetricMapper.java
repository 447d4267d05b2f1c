/*
 * Converts a metric between three shapes: the Metric object, the MetricBean, and a map keyed by
 * the column names that MetricColumns gives, which is the column-to-value form that
 * ObjectAPIImpl's add and update take. The toMap methods build such maps, the fromMap methods read
 * them back into an existing object, and toBean and fromBean copy straight across. Only the time
 * field is converted, and only on the map side, through DbTypeConverter; copies between Metric and
 * MetricBean pass all eight fields unchanged. All methods are static and keep no state.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.MetricBean;
import com.obvelor.lisa.dradis.client.MetricColumns;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.object.Metric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MetricMapper {

    /**
     * Builds a fresh map with an entry for each of the eight metric columns, including entries
     * whose value is null, so an insert built from it names every column.
     */
    public static Map<String,Object> toMap(Metric metric) {
         Map<String,Object>  map = new HashMap<String,Object>();

        map.put(MetricColumns.METRIC_UUID.getDatabaseName(), metric.getMetricUuid());
        map.put(MetricColumns.REGISTRY_UUID.getDatabaseName(), metric.getRegistryUuid());
        map.put(MetricColumns.LAB_UUID.getDatabaseName(), metric.getLabUuid());
        map.put(MetricColumns.COMPONENT_UUID.getDatabaseName(), metric.getComponentUuid());
        map.put(MetricColumns.METRIC_CLASS.getDatabaseName(), metric.getMetricClass());
        // The time goes into the map in database timestamp form, not as the object's own value;
        // fromMap reverses this with fromDatabaseTimestamp.
        map.put(MetricColumns.METRIC_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(metric.getMetricTime()));
        map.put(MetricColumns.METRIC_VALUE.getDatabaseName(), metric.getMetricValue());
        map.put(MetricColumns.METRIC_TYPE.getDatabaseName(),metric.getMetricType());
        return map;
    }

    /**
     * Same eight keys and the same timestamp conversion as the Metric overload above; the two must
     * be kept in step when a column is added.
     */
    public static Map<String,Object> toMap(MetricBean metric) {
        Map<String,Object>  map = new HashMap<String,Object>();

        map.put(MetricColumns.METRIC_UUID.getDatabaseName(), metric.getMetricUuid());
        map.put(MetricColumns.REGISTRY_UUID.getDatabaseName(), metric.getRegistryUuid());
        map.put(MetricColumns.LAB_UUID.getDatabaseName(), metric.getLabUuid());
        map.put(MetricColumns.COMPONENT_UUID.getDatabaseName(), metric.getComponentUuid());
        map.put(MetricColumns.METRIC_CLASS.getDatabaseName(), metric.getMetricClass());
        map.put(MetricColumns.METRIC_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(metric.getMetricTime()));
        map.put(MetricColumns.METRIC_VALUE.getDatabaseName(), metric.getMetricValue());
        map.put(MetricColumns.METRIC_TYPE.getDatabaseName(),metric.getMetricType());
        return map;
    }
    /**
     * Copies every bean field into the given Metric and overwrites it even when the bean value is
     * null, unlike fromMap, which skips nulls.
     */
    public static void fromBean(MetricBean bean, Metric metric) {
    	metric.setMetricUuid(bean.getMetricUuid());
    	metric.setRegistryUuid(bean.getRegistryUuid());
    	metric.setLabUuid(bean.getLabUuid());
    	metric.setComponentUuid(bean.getComponentUuid());
    	metric.setMetricClass(bean.getMetricClass());
    	metric.setMetricTime(bean.getMetricTime());
    	metric.setMetricValue(bean.getMetricValue());
    	metric.setMetricType(bean.getMetricType());       	
    }
    
    
    /**
     * Creates a new bean; the two-argument form below does the same copy into a bean the caller
     * supplies.
     */
    public static MetricBean toBean(Metric metric) {
        MetricBean bean = new MetricBean();
       
        bean.setMetricUuid(metric.getMetricUuid());
        bean.setRegistryUuid(metric.getRegistryUuid());
        bean.setLabUuid(metric.getLabUuid());
        bean.setComponentUuid(metric.getComponentUuid());
        bean.setMetricClass(metric.getMetricClass());
        bean.setMetricTime(metric.getMetricTime());
        bean.setMetricValue(metric.getMetricValue());
        bean.setMetricType(metric.getMetricType());
        
        return bean;
    }
    /**
     * Fills the given bean in place and returns it, so a subclass bean such as MetricBeanEx can be
     * filled by the same code.
     */
    public static MetricBean toBean(MetricBean bean, Metric metric) {
        bean.setMetricUuid(metric.getMetricUuid());
        bean.setRegistryUuid(metric.getRegistryUuid());
        bean.setLabUuid(metric.getLabUuid());
        bean.setComponentUuid(metric.getComponentUuid());
        bean.setMetricClass(metric.getMetricClass());
        bean.setMetricTime(metric.getMetricTime());
        bean.setMetricValue(metric.getMetricValue());
        bean.setMetricType(metric.getMetricType());
         
        return bean;
    }

    /**
     * Updates only the fields whose column names appear in the map; keys that match no metric
     * column are ignored, and fields absent from the map keep their current values.
     */
    public static void fromMap(Map<String,Object> map, Metric metric) {

        Iterator<String> i = map.keySet().iterator();

        while (i.hasNext()) {
            String key = i.next();
            // A null value is skipped rather than written, so a null in the map never clears a
            // field.
            if (map.get(key) == null) continue;
            Object value = map.get(key);

            // Each key sets a different field, so the map's iteration order does not change the
            // result.
            if (key.equals(MetricColumns.METRIC_UUID.getDatabaseName())) {
                metric.setMetricUuid(value.toString());
            } else if (key.equals(MetricColumns.REGISTRY_UUID.getDatabaseName())) {
                metric.setRegistryUuid(value.toString());
            } else if (key.equals(MetricColumns.LAB_UUID.getDatabaseName())) {
                metric.setLabUuid(value.toString());
            } else if (key.equals(MetricColumns.COMPONENT_UUID.getDatabaseName())) {
                metric.setComponentUuid(value.toString());
            } else if (key.equals(MetricColumns.METRIC_CLASS.getDatabaseName())) {
            	metric.setMetricClass(value.toString());
            } else if (key.equals(MetricColumns.METRIC_TIME.getDatabaseName())) {
                metric.setMetricTime(DbTypeConverter.fromDatabaseTimestamp(value));
            } else if (key.equals(MetricColumns.METRIC_VALUE.getDatabaseName())) {
            	// Non-time values are turned into text with toString, so a METRIC_VALUE entry
            	// holding the Integer 42 sets the value to "42".
            	metric.setMetricValue(value.toString());
            } else if (key.equals(MetricColumns.METRIC_TYPE.getDatabaseName())) {
            	metric.setMetricType(value.toString());
            }
        }
    }

    /**
     * Same key matching, null skipping and conversions as the Metric overload above, applied to a
     * MetricBean.
     */
    public static void fromMap(Map<String,Object> map, MetricBean metric) {

        Iterator<String> i = map.keySet().iterator();

        while (i.hasNext()) {
            String key = i.next();
            if (map.get(key) == null) continue;
            Object value = map.get(key);

            if (key.equals(MetricColumns.METRIC_UUID.getDatabaseName())) {
                metric.setMetricUuid(value.toString());
            } else if (key.equals(MetricColumns.REGISTRY_UUID.getDatabaseName())) {
                metric.setRegistryUuid(value.toString());
            } else if (key.equals(MetricColumns.LAB_UUID.getDatabaseName())) {
                metric.setLabUuid(value.toString());
            } else if (key.equals(MetricColumns.COMPONENT_UUID.getDatabaseName())) {
                metric.setComponentUuid(value.toString());
            } else if (key.equals(MetricColumns.METRIC_CLASS.getDatabaseName())) {
            	metric.setMetricClass(value.toString());
            } else if (key.equals(MetricColumns.METRIC_TIME.getDatabaseName())) {
                metric.setMetricTime(DbTypeConverter.fromDatabaseTimestamp(value));
            } else if (key.equals(MetricColumns.METRIC_VALUE.getDatabaseName())) {
            	metric.setMetricValue(value.toString());
            } else if (key.equals(MetricColumns.METRIC_TYPE.getDatabaseName())) {
            	metric.setMetricType(value.toString());
            }
        }
    }
}
