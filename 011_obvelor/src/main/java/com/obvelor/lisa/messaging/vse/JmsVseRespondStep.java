/*
 * JMS respond step for virtual services, registered through @Step. It gives the generic respond
 * step the JMS multi-send operation spec. readPayload rebuilds the message payload to send from a
 * transient VSE response through the payload registry, asking for a Message type.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.jms.JmsMultiSendOperation;
import com.obvelor.lisa.messaging.jms.JmsMultiSendStep;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import javax.jms.Message;

@Step(
        moduleKey = "com.obvelor.lisa.messaging.ModuleMessaging",
        nameKey = "jms.vse.respond.node.name",
        descriptionKey = "gui.help.editor.nodes.jms.vse.respond",
        category = "virtServEnvNodes",
        controller = "com.obvelor.lisa.messaging.vse.JmsVseRespondStepController",
        editor = "com.obvelor.lisa.messaging.vse.JmsVseRespondStepEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg",
        status = TestObjectStatus.ACTIVE)
public class JmsVseRespondStep
        extends
        AbstractVseRespondStep<Message, JmsMultiSendOperation>
{
    public JmsVseRespondStep()
    {
        // The multi-send spec from the JMS multi-send step fixes which operation sends the reply.
        super(JmsMultiSendStep.SPEC_OPERATION_MULTISEND);
    }

    @Override
    protected Payload<? extends Message> readPayload(AssetContext ctx, TransientResponse response)
    {
        // The response itself is passed as the carrier, and Message's class name picks the payload
        // type to read.
        return MessagingVseUtils.getPayload(ctx, response, Message.class.getName());
    }

    @Override
    public String getTypeName() throws Exception
    {
        return ModuleMessaging.resources.get("jms.vse.respond.node.name");
    }
}
