/*
 * Turns each row map given to receive into an AccessEventLog, filling either the one object given
 * at construction or a new object per row handed to an AccessEventLogObjectReceiver.
 */
package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.db.QueryReceiver;

import java.util.Map;

class AccessEventLogReceiver implements QueryReceiver {
  private AccessEventLog accessEventLog;
  private AccessEventLogObjectReceiver receiver;
  
  /**
   * Receiver for populating AccessEventLog
   */
  public AccessEventLogReceiver(AccessEventLog accessEventLog) {
    this.accessEventLog = accessEventLog;
    this.receiver = null;
  }
  
  /**
   * Receiver for processing AccessEventLog List
   */
  public AccessEventLogReceiver(AccessEventLogObjectReceiver receiver) {
    this.accessEventLog = null;
    this.receiver = receiver;
  }
  
  @Override
  public boolean receive(Map<String, Object> row) {
    // Null receiver means single-object mode: the row is copied into the target and false is
    // returned; otherwise the object receiver's answer is passed back.
    if(receiver == null) {
      accessEventLog.fromMap(row);
      return false;
    }
    else {
      AccessEventLog accessEventLog = fromMap(row);
      return receiver.receive(accessEventLog);
    }
  }
  
  private AccessEventLog fromMap(Map<String, Object> map) {
    AccessEventLog accessEventLog = new AccessEventLog();
    accessEventLog.fromMap(map);
    return accessEventLog;
  }
}
