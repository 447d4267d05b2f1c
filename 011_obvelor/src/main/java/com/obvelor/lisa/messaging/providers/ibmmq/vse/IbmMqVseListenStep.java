/*
 * Defines the IBM MQ listen step, binding the generic listen step to a multi-receive operation
 * over MQMessage. The @Step annotation links the step to its controller and editor through fully
 * qualified class-name strings. The constructor hands the static spec operation to the superclass.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.messaging.vse.AbstractVseListenStep;

@Step(
  moduleKey = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq",
  nameKey = "ibmmq.vse.listen.node.name",
  descriptionKey = "gui.help.editor.nodes.ibmmq.vse.listen",
  category = "virtServEnvNodes",
  controller = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseListenStepController",
  editor = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseListenStepEditor",
  iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
  iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg",
  status = TestObjectStatus.ACTIVE
)
public class IbmMqVseListenStep extends AbstractVseListenStep<IbmMqMultiReceiveOperation> {
  /**
   * Built once at class load, when its name and description are read from the module resources.
   * Its payload type string names the same MQMessage class that is given as the first type
   * argument.
   */
  public static final SpecOperation<MQMessage, IbmMqMultiReceiveOperation> SPEC_OPERATION_LISTEN = new SpecOperation<>("IbmMqMultiReceiveOperation", "com.ibm.mq.MQMessage", ModuleIbmMq.resources.get("ibmmq.operation.multireceive.name"), ModuleIbmMq.resources.get("ibmmq.operation.multireceive.desc"), Spec.CATEGORY_BASIC, IbmMqMultiReceiveOperation.class);

  public IbmMqVseListenStep() {
    super(SPEC_OPERATION_LISTEN);
  }

  public String getTypeName() throws Exception {
    return ModuleIbmMq.resources.get("ibmmq.vse.listen.node.name");
  }
}
