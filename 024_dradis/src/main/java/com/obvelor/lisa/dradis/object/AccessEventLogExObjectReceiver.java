package com.obvelor.lisa.dradis.object;

/**
 * Callback that receives one fully built AccessEventLogEx for each row.
 */
public interface AccessEventLogExObjectReceiver {
  /**
   * Object receiver for receiving object
   */
  public boolean receive(AccessEventLogEx accessEventLogEx);
}
