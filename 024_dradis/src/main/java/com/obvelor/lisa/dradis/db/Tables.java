/*
 * Holds database table names as static strings, so SQL built elsewhere refers to each table
 * through one constant.
 */
package com.obvelor.lisa.dradis.db;

public class Tables {
  public static String COMPONENT = "component";
  public static String METRIC = "metric";
  public static String EVENT_LOG = "event_log";
  public static String ACCESS_EVENT_LOG = "access_event_log";
  public static String ACCESS_EVENT_ROLE = "access_event_role";

  public static String COMPONENT_ATTRIBUTE = "comp_attr";
}
