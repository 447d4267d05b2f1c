package com.obvelor.lisa.dradis.db;

import java.util.Map;

/**
 * Row callback used by DbUtility.select.
 */
public interface QueryReceiver {

  /**
   * called with each row Map of column name to column Object
   */
  public boolean receive (Map<String,Object> row);
}
