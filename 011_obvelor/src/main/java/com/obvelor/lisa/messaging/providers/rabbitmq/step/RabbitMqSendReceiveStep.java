/*
 * Defines a send/receive test step by handing a fixed SpecOperation to its send/receive base
 * class; the operation names MessageInfo as its type and RabbitMqSendReceiveOperation as the class
 * to run. The @Step annotation links the step to its controller and editor by fully qualified
 * class name, so renaming either class means updating those strings.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.step;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.builder.AbstractSendReceiveStep;
import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.operation.RabbitMqSendReceiveOperation;

/** A test step to do a send/receive */
@Step(moduleKey = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq",
      nameKey = "rabbitmq.sendreceive.node.name",
      descriptionKey = "gui.help.editor.nodes.rabbitmq.sendreceive",
      category = "msgingNodes",
      controller = "com.obvelor.lisa.messaging.providers.rabbitmq.step.RabbitMqSendReceiveStepController",
      editor = "com.obvelor.lisa.messaging.providers.rabbitmq.step.RabbitMqSendReceiveStepEditor",
      iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
      iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg",
      status = TestObjectStatus.EXPERIMENTAL)
public class RabbitMqSendReceiveStep extends AbstractSendReceiveStep<RabbitMqSendReceiveOperation> {

    /**
     * Shared by every step instance; its display name and description are looked up through
     * ModuleRabbitMq.resources during class initialisation.
     */
    public static final SpecOperation<MessageInfo, RabbitMqSendReceiveOperation> SPEC_OPERATION_SENDRECEIVE = new SpecOperation<>(
            "RabbitMqSendReceiveOperation",
            MessageInfo.class.getName(),
            ModuleRabbitMq.resources.get("rabbitmq.operation.sendreceive.name"),
            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.step.RabbitMqSendReceiveStep.str.0"),
            Spec.CATEGORY_BASIC, RabbitMqSendReceiveOperation.class);

    /**
     * Every step is built around the same static operation, so all instances share one operation
     * spec.
     */
    public RabbitMqSendReceiveStep() {
        super(SPEC_OPERATION_SENDRECEIVE);
    }

	@Override
	public String getTypeName() throws Exception {
        // Uses the same resource key as the operation name in SPEC_OPERATION_SENDRECEIVE, so the
        // step type and its operation show one label.
        return ModuleRabbitMq.resources.get("rabbitmq.operation.sendreceive.name");
	}

}
