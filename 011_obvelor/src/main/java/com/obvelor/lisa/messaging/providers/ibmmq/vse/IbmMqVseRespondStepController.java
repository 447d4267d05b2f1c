/*
 * Controller for the respond step: createImpl builds a fresh step, and the editor name and help
 * text come from a constant string and the module resources.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.messaging.vse.AbstractVseRespondStepController;

public class IbmMqVseRespondStepController extends AbstractVseRespondStepController<IbmMqVseRespondStep> {
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseRespondStepController";
  @NonNls
  public static final String NAME = "IbmMqVseRespondStepController";

  protected IbmMqVseRespondStep createImpl() {
    return new IbmMqVseRespondStep();
  }

  public String getEditorName() {
    return "IbmMqVseRespondStepController";
  }

  public String getHelpString() {
    return ModuleIbmMq.resources.get("gui.help.editor.nodes.ibmmq.vse.respond");
  }
}
