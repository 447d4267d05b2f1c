/*
 * Defines the IBM MQ passthrough step, binding the generic live-invocation step to a passthrough
 * operation over MQMessage. The constructor passes the static spec operation to the superclass.
 * readPayload pulls the MQMessage payload for an incoming request through the shared messaging
 * helper. The @Step annotation links the controller and editor by class-name string.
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
import com.obvelor.lisa.messaging.vse.AbstractVseLiveInvocationStep;
import com.obvelor.lisa.messaging.vse.MessagingVseUtils;
import com.obvelor.lisa.vse.stateful.model.Request;

@Step(
  moduleKey = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq",
  nameKey = "ibmmq.vse.passthrough.node.name",
  descriptionKey = "gui.help.editor.nodes.ibmmq.vse.passthrough",
  category = "virtServEnvNodes",
  controller = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseLiveInvocationStepController",
  editor = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseLiveInvocationStepEditor",
  iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
  iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg",
  status = TestObjectStatus.ACTIVE
)
public class IbmMqVseLiveInvocationStep extends AbstractVseLiveInvocationStep<MQMessage, IbmMqPassthroughOperation> {
  /**
   * Its name is read from the module resources once, at class load, but its description is a fixed
   * English literal, unlike the other spec operations in this package.
   */
  public static final SpecOperation<MQMessage, IbmMqPassthroughOperation> SPEC_OPERATION_PASSTHROUGH = new SpecOperation<>("IbmMqPassthroughOperation", "com.ibm.mq.MQMessage", ModuleIbmMq.resources.get("ibmmq.operation.passthrough.name"), "Operation for sending the request to the live service, receiving one or more responses, and forwarding those responses back to the original client", Spec.CATEGORY_BASIC, IbmMqPassthroughOperation.class);

  public IbmMqVseLiveInvocationStep() {
    super(SPEC_OPERATION_PASSTHROUGH);
  }

  /**
   * Asks the helper for the request's payload under the MQMessage class name, the same type string
   * that the spec operation declares.
   */
  protected Payload<? extends MQMessage> readPayload(AssetContext ac, Request request) {
    return MessagingVseUtils.getPayload(ac, request, "com.ibm.mq.MQMessage");
  }

  public String getTypeName() throws Exception {
    return ModuleIbmMq.resources.get("ibmmq.vse.passthrough.node.name");
  }
}
