/*
 * Editor for multi-send operations on IBM MQ messages; both constructors pass straight to the
 * generic multi-send editor, the second forwarding which request and response panels to show.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.messaging.builder.AbstractMultiSendStepEditor;

public class IbmMqMultiSendStepEditor extends AbstractMultiSendStepEditor<IbmMqMultiSendOperation> {
   public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqMultiSendStepEditor";

   public IbmMqMultiSendStepEditor() {
      super();
   }

   public IbmMqMultiSendStepEditor(boolean showRequestPanels, boolean showResponsePanel) {
      super(showRequestPanels, showResponsePanel);
   }
}
