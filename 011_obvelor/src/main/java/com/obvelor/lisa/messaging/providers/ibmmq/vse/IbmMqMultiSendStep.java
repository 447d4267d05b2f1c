/*
 * Defines the test step that runs an IbmMqMultiSendOperation. It passes the multi-send operation
 * spec from IbmMqVseRespondStep to the generic multi-send step and takes its display name from the
 * module's resources.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendStep;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

@Step(moduleKey = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq", nameKey = "ibmmq.vse.multisend.node.name", descriptionKey = "gui.help.editor.nodes.ibmmq.vse.multisend", category = "msgingNodes", controller = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqMultiSendStepController", editor = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqMultiSendStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg", status = TestObjectStatus.EXPERIMENTAL)
public class IbmMqMultiSendStep extends AbstractMultiSendStep<IbmMqMultiSendOperation>
{
public IbmMqMultiSendStep()
  {
    // Reuses the respond step's multi-send spec, so both steps describe the operation the same
    // way.
    super(IbmMqVseRespondStep.SPEC_OPERATION_MULTISEND);
  }
  
  public String getTypeName() throws Exception
  {
    // Same resource key as the operation's classI18N, so step and operation display the same name.
    return ModuleIbmMq.resources.get("ibmmq.operation.multisend.name", new String[0]);
  }
}
