/*
 * Connects the multi-receive step to the editor UI: it makes new step instances, names the editor
 * and supplies help text from the module's resources.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveStepController;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

public class IbmMqMultiReceiveStepController extends AbstractMultiReceiveStepController<IbmMqMultiReceiveStep>
{
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqMultiReceiveStepController";
  /**
   * Equal to the value getEditorName returns.
   */
  @NonNls
  public static final String NAME = "IbmMqMultiReceiveStepEditor";
  
  protected IbmMqMultiReceiveStep createImpl()
  {
    // Each call returns a new, default-configured step.
    return new IbmMqMultiReceiveStep();
  }
  
  public String getEditorName()
  {
    return "IbmMqMultiReceiveStepEditor";
  }
  
  public String getHelpString()
  {
    // Same key the step annotation uses for its description.
    return ModuleIbmMq.resources.get("gui.help.editor.nodes.ibmmq.vse.multireceive", new String[0]);
  }
}
