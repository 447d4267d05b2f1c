/*
 * Converts access event log records between three shapes: the AccessEventLog object, the
 * AccessEventLogBean, and a map keyed by database column names. The toMap overloads build the map
 * from either source. The fromMap overloads fill either target from a row map. fromBean and toBean
 * copy the seven fields between object and bean. Start and end times pass through DbTypeConverter
 * on the way into and out of the map, while every other field goes into the map unchanged and is
 * read back through toString; the methods keep no state, so they can be called in any order.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AccessEventLogBean;
import com.obvelor.lisa.dradis.client.AccessEventLogColumns;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.object.AccessEventLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccessEventLogMapper {
  
  /**
   * Builds a new map holding all seven columns, null values included, since HashMap accepts them.
   * The keys come from getDatabaseName, so they match the names fromMap compares against.
   */
  public static Map<String, Object> toMap(AccessEventLog accessEventLog) {
    final Map<String,Object> map = new HashMap<String,Object>();
    
    map.put(AccessEventLogColumns.ACCESS_EVENT_UUID.getDatabaseName(), accessEventLog.getAccessEventUuid());
    map.put(AccessEventLogColumns.REGISTRY_UUID.getDatabaseName(), accessEventLog.getRegistryUuid());
    map.put(AccessEventLogColumns.COMPONENT_UUID.getDatabaseName(), accessEventLog.getComponentUuid());
    map.put(AccessEventLogColumns.USER_ID.getDatabaseName(), accessEventLog.getUserId());
    map.put(AccessEventLogColumns.HOST_NAME.getDatabaseName(), accessEventLog.getHostName());
    // Only the two times are converted; the other five values go into the map as they are.
    map.put(AccessEventLogColumns.START_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(accessEventLog.getStartTime()));
    map.put(AccessEventLogColumns.END_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(accessEventLog.getEndTime()));
    return map;
  }

  
  /**
   * Uses the same layout as the object overload, so a map built from a bean carries the same keys
   * as one built from an object.
   */
  public static Map<String, Object> toMap(AccessEventLogBean accessEventLog) {
    final Map<String,Object> map = new HashMap<String,Object>();
    
    map.put(AccessEventLogColumns.ACCESS_EVENT_UUID.getDatabaseName(), accessEventLog.getAccessEventUuid());
    map.put(AccessEventLogColumns.REGISTRY_UUID.getDatabaseName(), accessEventLog.getRegistryUuid());
    map.put(AccessEventLogColumns.COMPONENT_UUID.getDatabaseName(), accessEventLog.getComponentUuid());
    map.put(AccessEventLogColumns.USER_ID.getDatabaseName(), accessEventLog.getUserId());
    map.put(AccessEventLogColumns.HOST_NAME.getDatabaseName(), accessEventLog.getHostName());
    map.put(AccessEventLogColumns.START_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(accessEventLog.getStartTime()));
    map.put(AccessEventLogColumns.END_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(accessEventLog.getEndTime()));
    return map;
  }
  
  /**
   * Copies every field from bean to object, nulls included, so a null on the bean clears the
   * object's value. fromMap, by contrast, leaves a field untouched when its entry is null.
   */
  public static void fromBean(AccessEventLogBean accessEventLogBean, AccessEventLog accessEventLog) {
    accessEventLog.setAccessEventUuid(accessEventLogBean.getAccessEventUuid());
    accessEventLog.setRegistryUuid(accessEventLogBean.getRegistryUuid());
    accessEventLog.setComponentUuid(accessEventLogBean.getComponentUuid());
    accessEventLog.setUserId(accessEventLogBean.getUserId());
    accessEventLog.setHostName(accessEventLogBean.getHostName());
    accessEventLog.setStartTime(accessEventLogBean.getStartTime());
    accessEventLog.setEndTime(accessEventLogBean.getEndTime());
  }
  
  public static AccessEventLogBean toBean(AccessEventLog accessEventLog) {
    final AccessEventLogBean accessEventLogBean = new AccessEventLogBean();
    
    accessEventLogBean.setAccessEventUuid(accessEventLog.getAccessEventUuid());
    accessEventLogBean.setRegistryUuid(accessEventLog.getRegistryUuid());
    accessEventLogBean.setComponentUuid(accessEventLog.getComponentUuid());
    accessEventLogBean.setUserId(accessEventLog.getUserId());
    accessEventLogBean.setHostName(accessEventLog.getHostName());
    accessEventLogBean.setStartTime(accessEventLog.getStartTime());
    accessEventLogBean.setEndTime(accessEventLog.getEndTime());
    return accessEventLogBean;
  }
  
  /**
   * Overwrites all seven fields of the given bean and returns that same bean. This lets a caller
   * pass in a subclass instance and keep its type, as toBeanEx does.
   */
  public static AccessEventLogBean toBean(AccessEventLogBean accessEventLogBean, AccessEventLog accessEventLog) {
    accessEventLogBean.setAccessEventUuid(accessEventLog.getAccessEventUuid());
    accessEventLogBean.setRegistryUuid(accessEventLog.getRegistryUuid());
    accessEventLogBean.setComponentUuid(accessEventLog.getComponentUuid());
    accessEventLogBean.setUserId(accessEventLog.getUserId());
    accessEventLogBean.setHostName(accessEventLog.getHostName());
    accessEventLogBean.setStartTime(accessEventLog.getStartTime());
    accessEventLogBean.setEndTime(accessEventLog.getEndTime());
    return accessEventLogBean;
  }
  
  /**
   * Walks every key in the row map and sets the matching field. Keys that match no column are
   * ignored, and the match is an exact, case-sensitive equals against getDatabaseName.
   */
  public static void fromMap(Map<String, Object> map, AccessEventLog accessEventLog) {
    for (final Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
      final String columnName = iter.next();

      // A null value is skipped, so the field keeps whatever it held before; an empty map
      // therefore changes nothing.
      if (map.get(columnName) == null) {
        continue;
      }

      final Object columnValue = map.get(columnName);

      if (columnName.equals(AccessEventLogColumns.ACCESS_EVENT_UUID.getDatabaseName())) {
        // Values are read through toString, so a non-string column value such as the Integer 42
        // would be stored as the text 42.
        accessEventLog.setAccessEventUuid(columnValue.toString());
      } else if (columnName.equals(AccessEventLogColumns.REGISTRY_UUID.getDatabaseName())) {
        accessEventLog.setRegistryUuid(columnValue.toString());
      } else if (columnName.equals(AccessEventLogColumns.COMPONENT_UUID.getDatabaseName())) {
        accessEventLog.setComponentUuid(columnValue.toString());
      } else if (columnName.equals(AccessEventLogColumns.USER_ID.getDatabaseName())) {
        accessEventLog.setUserId(columnValue.toString());
      } else if (columnName.equals(AccessEventLogColumns.HOST_NAME.getDatabaseName())) {
        accessEventLog.setHostName(columnValue.toString());
      } else if (columnName.equals(AccessEventLogColumns.START_TIME.getDatabaseName())) {
        // Time columns are handed to DbTypeConverter as the raw object rather than through
        // toString.
        accessEventLog.setStartTime(DbTypeConverter.fromDatabaseTimestamp(columnValue));
      } else if (columnName.equals(AccessEventLogColumns.END_TIME.getDatabaseName())) {
        accessEventLog.setEndTime(DbTypeConverter.fromDatabaseTimestamp(columnValue));
      }
    }
  }
  
  /**
   * Follows the same rules as the object overload: null entries are skipped, unknown keys ignored,
   * and times converted through DbTypeConverter.
   */
  public static void fromMap(Map<String, Object> map, AccessEventLogBean accessEventLog) {
    for (final Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
      final String columnName = iter.next();

      if (map.get(columnName) == null) {
        continue;
      }

      final Object columnValue = map.get(columnName);

      if (columnName.equals(AccessEventLogColumns.ACCESS_EVENT_UUID.getDatabaseName())) {
        accessEventLog.setAccessEventUuid(columnValue.toString());
      } else if (columnName.equals(AccessEventLogColumns.REGISTRY_UUID.getDatabaseName())) {
        accessEventLog.setRegistryUuid(columnValue.toString());
      } else if (columnName.equals(AccessEventLogColumns.COMPONENT_UUID.getDatabaseName())) {
        accessEventLog.setComponentUuid(columnValue.toString());
      } else if (columnName.equals(AccessEventLogColumns.USER_ID.getDatabaseName())) {
        accessEventLog.setUserId(columnValue.toString());
      } else if (columnName.equals(AccessEventLogColumns.HOST_NAME.getDatabaseName())) {
        accessEventLog.setHostName(columnValue.toString());
      } else if (columnName.equals(AccessEventLogColumns.START_TIME.getDatabaseName())) {
        accessEventLog.setStartTime(DbTypeConverter.fromDatabaseTimestamp(columnValue));
      } else if (columnName.equals(AccessEventLogColumns.END_TIME.getDatabaseName())) {
        accessEventLog.setEndTime(DbTypeConverter.fromDatabaseTimestamp(columnValue));
      }
    }
  }
}
