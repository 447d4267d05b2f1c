package com.obvelor.lisa.dradis.object;

/**
 * Callback that receives one fully built AccessEventLog for each row.
 */
public interface AccessEventLogObjectReceiver {
  /**
   * Object receiver for receiving object
   */
  public boolean receive(AccessEventLog accessEventLog);
}
