/*
 * Editor-side controller for the listen step: createImpl builds a fresh step, and the editor name
 * and help text come from a constant and the module resources.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.messaging.vse.AbstractVseListenStepController;

public class IbmMqVseListenStepController extends AbstractVseListenStepController<IbmMqVseListenStep> {
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseListenStepController";
  @NonNls
  public static final String NAME = "IbmMqVseListenStepEditor";

  protected IbmMqVseListenStep createImpl() {
    return new IbmMqVseListenStep();
  }

  public String getEditorName() {
    return "IbmMqVseListenStepEditor";
  }

  public String getHelpString() {
    return ModuleIbmMq.resources.get("gui.help.editor.nodes.ibmmq.vse.listen");
  }
}
