/*
 * Turns each row map given to receive into an AccessEventLogEx: it fills one object passed at
 * construction, or builds a new object per row for a caller's AccessEventLogExObjectReceiver.
 */
package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.db.QueryReceiver;

import java.util.Map;

class AccessEventLogExReceiver implements QueryReceiver {
  private AccessEventLogEx accessEventLogEx;
  private AccessEventLogExObjectReceiver receiver;
  
  /**
   * Receiver for populating AccessEventLogEx
   */
  public AccessEventLogExReceiver(AccessEventLogEx accessEventLogEx) {
    this.accessEventLogEx = accessEventLogEx;
    this.receiver = null;
  }
  
  /**
   * Receiver for processing AccessEventLogEx List
   */
  public AccessEventLogExReceiver(AccessEventLogExObjectReceiver receiver) {
    this.accessEventLogEx = null;
    this.receiver = receiver;
  }
  
  @Override
  public boolean receive(Map<String, Object> row) {
    // Null receiver means single-object mode: the row overwrites the target's fields and false is
    // returned; in list mode the object receiver's answer is returned.
    if(receiver == null) {
      accessEventLogEx.fromMap(row);
      return false;
    }
    else {
      AccessEventLogEx accessEventLogEx = fromMap(row);
      return receiver.receive(accessEventLogEx);
    }
  }
  
  private AccessEventLogEx fromMap(Map<String, Object> map) {
    AccessEventLogEx accessEventLogEx = new AccessEventLogEx();
    accessEventLogEx.fromMap(map);
    return accessEventLogEx;
  }
}
