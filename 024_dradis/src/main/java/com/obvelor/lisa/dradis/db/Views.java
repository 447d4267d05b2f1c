/*
 * Holds a database view name as a static string for SQL.
 */
package com.obvelor.lisa.dradis.db;

public class Views {
  public static String ACCESS_EVENT_LOG_EX = "access_event_log_ex";
  
}
