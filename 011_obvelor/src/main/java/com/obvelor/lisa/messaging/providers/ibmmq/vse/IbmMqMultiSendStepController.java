package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendStepController;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

/**
 * Controller for the IBM MQ multi-send step; it creates the step object and supplies the editor
 * name and help text.
 */
public class IbmMqMultiSendStepController extends AbstractMultiSendStepController<IbmMqMultiSendStep> {
   @NonNls
   public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqMultiSendStepController";

   @NonNls
   public static final String NAME = "IbmMqMultiSendStepEditor";

   // Attempts to create the Step interface object
   @Override
   protected IbmMqMultiSendStep createImpl() {
   return new IbmMqMultiSendStep();
   }

   /**
    * Returns NAME, which matches the simple class name of IbmMqMultiSendStepEditor.
    */
   public String getEditorName() {
   return NAME;
   }

   // Returns a human readable String (which will be localized if text
   // provided is present with appropriate keys in language resource files)
   public String getHelpString() {
   return ModuleIbmMq.resources.get("gui.help.editor.nodes.ibmmq.vse.multisend");
   }
   
}
