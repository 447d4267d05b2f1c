/*
 * Reuses the inherited record-type panel unchanged, adding only a constructor that accepts a
 * JmsProtocolHandler.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RecordTypePanel;

public class JmsRecordTypePanel extends RecordTypePanel
{

  public JmsRecordTypePanel(WizardPanel wizard, JmsProtocolHandler protocolHandler)
  {
    // Both arguments go unchanged to the parent, which supplies all behaviour.
    super(wizard, protocolHandler);
  }

}
