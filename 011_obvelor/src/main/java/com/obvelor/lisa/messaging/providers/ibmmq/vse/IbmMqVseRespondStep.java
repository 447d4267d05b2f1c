/*
 * Defines the IBM MQ respond step, binding the generic respond step to a multi-send operation over
 * MQMessage. The spec operation is created once and passed to the superclass at construction.
 * readPayload turns a transient response into an MQMessage payload through the shared messaging
 * helper. The controller and editor are linked by class-name strings in @Step.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.messaging.vse.AbstractVseRespondStep;
import com.obvelor.lisa.messaging.vse.MessagingVseUtils;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

@Step(
  moduleKey = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq",
  nameKey = "ibmmq.vse.respond.node.name",
  descriptionKey = "gui.help.editor.nodes.ibmmq.vse.respond",
  category = "virtServEnvNodes",
  controller = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseRespondStepController",
  editor = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseRespondStepEditor",
  iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
  iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg",
  status = TestObjectStatus.ACTIVE
)
public class IbmMqVseRespondStep extends AbstractVseRespondStep<MQMessage, IbmMqMultiSendOperation> {
  /**
   * Its name and description are read from the module resources once, at class load.
   */
  public static final SpecOperation<MQMessage, IbmMqMultiSendOperation> SPEC_OPERATION_MULTISEND = new SpecOperation<>("IbmMqMultiSendOperation", "com.ibm.mq.MQMessage", ModuleIbmMq.resources.get("ibmmq.operation.multisend.name"), ModuleIbmMq.resources.get("ibmmq.operation.multisend.desc"), Spec.CATEGORY_BASIC, IbmMqMultiSendOperation.class);

  public IbmMqVseRespondStep() {
    super(SPEC_OPERATION_MULTISEND);
  }

  /**
   * Reads the response's payload under the MQMessage class name, which matches the type string
   * given to SPEC_OPERATION_MULTISEND.
   */
  protected Payload<? extends MQMessage> readPayload(AssetContext ac, TransientResponse response) {
    return MessagingVseUtils.getPayload(ac, response, "com.ibm.mq.MQMessage");
  }

  public String getTypeName() throws Exception {
    return ModuleIbmMq.resources.get("ibmmq.vse.respond.node.name");
  }
}
