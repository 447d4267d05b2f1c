/*
 * Editor-side controller for the passthrough step: createImpl builds a fresh step, and the editor
 * name and help text come from a constant and the module resources.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.messaging.vse.AbstractVseLiveInvocationStepController;

public class IbmMqVseLiveInvocationStepController extends AbstractVseLiveInvocationStepController<IbmMqPassthroughOperation, IbmMqVseLiveInvocationStep> {
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseLiveInvocationStepController";
  @NonNls
  public static final String NAME = "IbmMqVseLiveInvocationStepEditor";

  protected IbmMqVseLiveInvocationStep createImpl() {
    return new IbmMqVseLiveInvocationStep();
  }

  public String getEditorName() {
    return "IbmMqVseLiveInvocationStepEditor";
  }

  public String getHelpString() {
    return ModuleIbmMq.resources.get("gui.help.editor.nodes.ibmmq.vse.passthrough");
  }
}
