/*
 * Defines the test step that runs an IbmMqMultiReceiveOperation. It passes the listen-operation
 * spec from IbmMqVseListenStep to the generic multi-receive step and takes its display name from
 * the module's resources.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveStep;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

/**
 * Links the step to its controller and editor by class name and marks it as experimental.
 */
@Step(moduleKey = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq", nameKey = "ibmmq.vse.multireceive.node.name", descriptionKey = "gui.help.editor.nodes.ibmmq.vse.multireceive", category = "msgingNodes", controller = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqMultiReceiveStepController", editor = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqMultiReceiveStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg", status = TestObjectStatus.EXPERIMENTAL)
public class IbmMqMultiReceiveStep extends AbstractMultiReceiveStep<IbmMqMultiReceiveOperation>
{
	public IbmMqMultiReceiveStep()
  {
    // Reuses the listen step's operation spec, so both steps configure their operation the same
    // way.
    super(IbmMqVseListenStep.SPEC_OPERATION_LISTEN);
  }
  
  public String getTypeName() throws Exception
  {
    // Same resource key as the operation's classI18N, so step and operation display the same name.
    return ModuleIbmMq.resources.get("ibmmq.operation.multireceive.name", new String[0]);
  }
}
