/*
 * Copies the eight access event log fields between the AccessEventLogEx domain object, the
 * AccessEventLogExBean client bean, and maps keyed by the database column names from
 * AccessEventLogExColumns. toMap builds a new map and converts start and end times with
 * DbTypeConverter.toDatabaseTimestamp. fromMap goes the other way, converting times with
 * fromDatabaseTimestamp and other values with toString. The bean conversions copy field by field.
 * One toBean overload allocates a new bean while the other fills one the caller supplies, which
 * lets bean subclasses be filled too.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AccessEventLogExBean;
import com.obvelor.lisa.dradis.client.AccessEventLogExColumns;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.object.AccessEventLogEx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class  AccessEventLogExMapper {
    public static Map<String, Object> toMap(AccessEventLogEx accessEventLogEx) {
        // All eight column keys are always put, even when a getter returns null, since HashMap
        // accepts null values.
        Map<String, Object> map = new HashMap<String, Object>();

        map.put(AccessEventLogExColumns.ACCESS_EVENT_UUID.getDatabaseName(), accessEventLogEx.getAccessEventUuid());
        map.put(AccessEventLogExColumns.REGISTRY_UUID.getDatabaseName(), accessEventLogEx.getRegistryUuid());
        map.put(AccessEventLogExColumns.COMPONENT_NAME.getDatabaseName(), accessEventLogEx.getComponentName());
        map.put(AccessEventLogExColumns.USER_ID.getDatabaseName(), accessEventLogEx.getUserId());
        map.put(AccessEventLogExColumns.HOST_NAME.getDatabaseName(), accessEventLogEx.getHostName());
        map.put(AccessEventLogExColumns.START_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(accessEventLogEx.getStartTime()));
        map.put(AccessEventLogExColumns.END_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(accessEventLogEx.getEndTime()));
        map.put(AccessEventLogExColumns.LICENSE_ROLE_ID.getDatabaseName(), accessEventLogEx.getLicenseRoleId());
        return map;
    }

    /**
     * Same eight keys and conversions as the overload above, reading from the client bean instead
     * of the domain object.
     */
    public static Map<String, Object> toMap(AccessEventLogExBean accessEventLogEx) {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put(AccessEventLogExColumns.ACCESS_EVENT_UUID.getDatabaseName(), accessEventLogEx.getAccessEventUuid());
        map.put(AccessEventLogExColumns.REGISTRY_UUID.getDatabaseName(), accessEventLogEx.getRegistryUuid());
        map.put(AccessEventLogExColumns.COMPONENT_NAME.getDatabaseName(), accessEventLogEx.getComponentName());
        map.put(AccessEventLogExColumns.USER_ID.getDatabaseName(), accessEventLogEx.getUserId());
        map.put(AccessEventLogExColumns.HOST_NAME.getDatabaseName(), accessEventLogEx.getHostName());
        map.put(AccessEventLogExColumns.START_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(accessEventLogEx.getStartTime()));
        map.put(AccessEventLogExColumns.END_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(accessEventLogEx.getEndTime()));
        map.put(AccessEventLogExColumns.LICENSE_ROLE_ID.getDatabaseName(), accessEventLogEx.getLicenseRoleId());
        return map;
    }

    /**
     * Overwrites all eight fields of the target, copying nulls from the bean as well, unlike
     * fromMap, which leaves a field alone when its map value is null.
     */
    public static void fromBean(AccessEventLogExBean accessEventLogExBean, AccessEventLogEx accessEventLogEx) {
        accessEventLogEx.setAccessEventUuid(accessEventLogExBean.getAccessEventUuid());
        accessEventLogEx.setRegistryUuid(accessEventLogExBean.getRegistryUuid());
        accessEventLogEx.setComponentName(accessEventLogExBean.getComponentName());
        accessEventLogEx.setUserId(accessEventLogExBean.getUserId());
        accessEventLogEx.setHostName(accessEventLogExBean.getHostName());
        accessEventLogEx.setStartTime(accessEventLogExBean.getStartTime());
        accessEventLogEx.setEndTime(accessEventLogExBean.getEndTime());
        accessEventLogEx.setLicenseRoleId(accessEventLogExBean.getLicenseRoleId());
    }

    /**
     * Allocates a new bean; the start and end times are passed on as the getters return them, with
     * no timestamp conversion.
     */
    public static AccessEventLogExBean toBean(AccessEventLogEx accessEventLogEx) {
        AccessEventLogExBean accessEventLogExBean = new AccessEventLogExBean();
        accessEventLogExBean.setAccessEventUuid(accessEventLogEx.getAccessEventUuid());
        accessEventLogExBean.setRegistryUuid(accessEventLogEx.getRegistryUuid());
        accessEventLogExBean.setComponentName(accessEventLogEx.getComponentName());
        accessEventLogExBean.setUserId(accessEventLogEx.getUserId());
        accessEventLogExBean.setHostName(accessEventLogEx.getHostName());
        accessEventLogExBean.setStartTime(accessEventLogEx.getStartTime());
        accessEventLogExBean.setEndTime(accessEventLogEx.getEndTime());
        accessEventLogExBean.setLicenseRoleId(accessEventLogEx.getLicenseRoleId());
        return accessEventLogExBean;
    }

    /**
     * Fills and returns the caller's bean instead of creating one, so a subclass instance such as
     * AccessEventLogExBeanEx receives the base fields; the returned reference is the argument
     * itself.
     */
    public static AccessEventLogExBean toBean(AccessEventLogExBean accessEventLogExBean, AccessEventLogEx accessEventLogEx) {
        accessEventLogExBean.setAccessEventUuid(accessEventLogEx.getAccessEventUuid());
        accessEventLogExBean.setRegistryUuid(accessEventLogEx.getRegistryUuid());
        accessEventLogExBean.setComponentName(accessEventLogEx.getComponentName());
        accessEventLogExBean.setUserId(accessEventLogEx.getUserId());
        accessEventLogExBean.setHostName(accessEventLogEx.getHostName());
        accessEventLogExBean.setStartTime(accessEventLogEx.getStartTime());
        accessEventLogExBean.setEndTime(accessEventLogEx.getEndTime());
        accessEventLogExBean.setLicenseRoleId(accessEventLogEx.getLicenseRoleId());
        return accessEventLogExBean;
    }

    public static void fromMap(Map<String, Object> map, AccessEventLogEx accessEventLogEx) {
        // Walks every key in the map; keys that match no column name, such as a computed count
        // column, fall through all branches and are ignored.
        for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
            String key = i.next();

            // Null values are skipped, so the matching field keeps whatever value it had: a map
            // holding registry value r1 and a null start time sets only the registry uuid and
            // leaves the start time unchanged.
            if (map.get(key) == null) {
                continue;
            }

            Object value = map.get(key);

            // String fields take value.toString(), so a non-string column value such as the number
            // 42 becomes the text 42; only the two time columns go through fromDatabaseTimestamp.
            if (key.equals(AccessEventLogExColumns.ACCESS_EVENT_UUID.getDatabaseName())) {
                accessEventLogEx.setAccessEventUuid(value.toString());
            } else if (key.equals(AccessEventLogExColumns.REGISTRY_UUID.getDatabaseName())) {
                accessEventLogEx.setRegistryUuid(value.toString());
            } else if (key.equals(AccessEventLogExColumns.COMPONENT_NAME.getDatabaseName())) {
                accessEventLogEx.setComponentName(value.toString());
            } else if (key.equals(AccessEventLogExColumns.USER_ID.getDatabaseName())) {
                accessEventLogEx.setUserId(value.toString());
            } else if (key.equals(AccessEventLogExColumns.HOST_NAME.getDatabaseName())) {
                accessEventLogEx.setHostName(value.toString());
            } else if (key.equals(AccessEventLogExColumns.START_TIME.getDatabaseName())) {
                accessEventLogEx.setStartTime(DbTypeConverter.fromDatabaseTimestamp(value));
            } else if (key.equals(AccessEventLogExColumns.END_TIME.getDatabaseName())) {
                accessEventLogEx.setEndTime(DbTypeConverter.fromDatabaseTimestamp(value));
            } else if (key.equals(AccessEventLogExColumns.LICENSE_ROLE_ID.getDatabaseName())) {
                accessEventLogEx.setLicenseRoleId(value.toString());
            }                                    
        }
    }

    /**
     * Same key matching, null skipping and conversions as the domain-object overload above, but
     * writing into the client bean.
     */
    public static void fromMap(Map<String, Object> map, AccessEventLogExBean accessEventLogEx) {
        for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
            String key = i.next();

            // A null value leaves the bean's existing field untouched.
            if (map.get(key) == null) {
                continue;
            }

            Object value = map.get(key);

            if (key.equals(AccessEventLogExColumns.ACCESS_EVENT_UUID.getDatabaseName())) {
                accessEventLogEx.setAccessEventUuid(value.toString());
            } else if (key.equals(AccessEventLogExColumns.REGISTRY_UUID.getDatabaseName())) {
                accessEventLogEx.setRegistryUuid(value.toString());
            } else if (key.equals(AccessEventLogExColumns.COMPONENT_NAME.getDatabaseName())) {
                accessEventLogEx.setComponentName(value.toString());
            } else if (key.equals(AccessEventLogExColumns.USER_ID.getDatabaseName())) {
                accessEventLogEx.setUserId(value.toString());
            } else if (key.equals(AccessEventLogExColumns.HOST_NAME.getDatabaseName())) {
                accessEventLogEx.setHostName(value.toString());
            } else if (key.equals(AccessEventLogExColumns.START_TIME.getDatabaseName())) {
                accessEventLogEx.setStartTime(DbTypeConverter.fromDatabaseTimestamp(value));
            } else if (key.equals(AccessEventLogExColumns.END_TIME.getDatabaseName())) {
                accessEventLogEx.setEndTime(DbTypeConverter.fromDatabaseTimestamp(value));
            } else if (key.equals(AccessEventLogExColumns.LICENSE_ROLE_ID.getDatabaseName())) {
                accessEventLogEx.setLicenseRoleId(value.toString());
            }                                    
        }
    }

}
