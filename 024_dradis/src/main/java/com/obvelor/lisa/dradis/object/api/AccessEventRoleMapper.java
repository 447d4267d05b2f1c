/*
 * Converts access event role records between the AccessEventRole object, the AccessEventRoleBean,
 * and a map keyed by database column names. It covers three fields: the role record's own uuid,
 * its access event uuid and the license role id. It follows the same pattern as the access event
 * log mapper but needs no type conversion, since every field goes into maps unchanged and is read
 * back through toString. The methods are static and keep no state.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AccessEventRoleBean;
import com.obvelor.lisa.dradis.client.AccessEventRoleColumns;
import com.obvelor.lisa.dradis.object.AccessEventRole;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccessEventRoleMapper {
  
  /**
   * Puts all three column keys, null values included; the key names are the same ones fromMap
   * compares against.
   */
  public static Map<String, Object> toMap(AccessEventRole accessEventRole) {
    final Map<String,Object> map = new HashMap<String,Object>();
    
    map.put(AccessEventRoleColumns.ACCESS_EVENT_ROLE_UUID.getDatabaseName(), accessEventRole.getAccessEventRoleUuid());
    map.put(AccessEventRoleColumns.ACCESS_EVENT_UUID.getDatabaseName(), accessEventRole.getAccessEventUuid());
    map.put(AccessEventRoleColumns.LICENSE_ROLE_ID.getDatabaseName(), accessEventRole.getLicenseRoleId());
    return map;
  }

  
  public static Map<String, Object> toMap(AccessEventRoleBean accessEventRole) {
    final Map<String,Object> map = new HashMap<String,Object>();
    
    map.put(AccessEventRoleColumns.ACCESS_EVENT_ROLE_UUID.getDatabaseName(), accessEventRole.getAccessEventRoleUuid());
    map.put(AccessEventRoleColumns.ACCESS_EVENT_UUID.getDatabaseName(), accessEventRole.getAccessEventUuid());
    map.put(AccessEventRoleColumns.LICENSE_ROLE_ID.getDatabaseName(), accessEventRole.getLicenseRoleId());
    return map;
  }
  
  /**
   * Copies all three fields from bean to object, so a null on the bean overwrites the object's
   * value.
   */
  public static void fromBean(AccessEventRoleBean accessEventRoleBean, AccessEventRole accessEventRole) {
    accessEventRole.setAccessEventRoleUuid(accessEventRoleBean.getAccessEventRoleUuid());
    accessEventRole.setAccessEventUuid(accessEventRoleBean.getAccessEventUuid());
    accessEventRole.setLicenseRoleId(accessEventRoleBean.getLicenseRoleId());
  }
  
  public static AccessEventRoleBean toBean(AccessEventRole accessEventRole) {
    final AccessEventRoleBean accessEventRoleBean = new AccessEventRoleBean();
    
    accessEventRoleBean.setAccessEventRoleUuid(accessEventRole.getAccessEventRoleUuid());
    accessEventRoleBean.setAccessEventUuid(accessEventRole.getAccessEventUuid());
    accessEventRoleBean.setLicenseRoleId(accessEventRole.getLicenseRoleId());
    return accessEventRoleBean;
  }
  
  /**
   * Fills the caller's bean in place and returns it, so a subclass instance keeps its type through
   * the call.
   */
  public static AccessEventRoleBean toBean(AccessEventRoleBean accessEventRoleBean, AccessEventRole accessEventRole) {
    accessEventRoleBean.setAccessEventRoleUuid(accessEventRole.getAccessEventRoleUuid());
    accessEventRoleBean.setAccessEventUuid(accessEventRole.getAccessEventUuid());
    accessEventRoleBean.setLicenseRoleId(accessEventRole.getLicenseRoleId());
    return accessEventRoleBean;
  }
  
  /**
   * Compares each key with equals against the three column names. Unmatched keys are ignored and
   * null values skipped, leaving those fields as they were.
   */
  public static void fromMap(Map<String, Object> map, AccessEventRole accessEventRole) {
    for (final Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
      final String columnName = iter.next();

      if (map.get(columnName) == null) {
        continue;
      }

      final Object columnValue = map.get(columnName);

      if (columnName.equals(AccessEventRoleColumns.ACCESS_EVENT_ROLE_UUID.getDatabaseName())) {
        accessEventRole.setAccessEventRoleUuid(columnValue.toString());
      } else if (columnName.equals(AccessEventRoleColumns.ACCESS_EVENT_UUID.getDatabaseName())) {
        accessEventRole.setAccessEventUuid(columnValue.toString());
      } else if (columnName.equals(AccessEventRoleColumns.LICENSE_ROLE_ID.getDatabaseName())) {
        // A numeric role id value, say the Long 7, would be stored as the text 7 through toString.
        accessEventRole.setLicenseRoleId(columnValue.toString());
      }
    }
  }
  
  /**
   * Mirrors the object overload field for field, with the same null skipping and the same
   * exact-match key rule.
   */
  public static void fromMap(Map<String, Object> map, AccessEventRoleBean accessEventRole) {
    for (final Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
      final String columnName = iter.next();

      if (map.get(columnName) == null) {
        continue;
      }

      final Object columnValue = map.get(columnName);

      if (columnName.equals(AccessEventRoleColumns.ACCESS_EVENT_ROLE_UUID.getDatabaseName())) {
        accessEventRole.setAccessEventRoleUuid(columnValue.toString());
      } else if (columnName.equals(AccessEventRoleColumns.ACCESS_EVENT_UUID.getDatabaseName())) {
        accessEventRole.setAccessEventUuid(columnValue.toString());
      } else if (columnName.equals(AccessEventRoleColumns.LICENSE_ROLE_ID.getDatabaseName())) {
        accessEventRole.setLicenseRoleId(columnValue.toString());
      }
    }
  }
}
