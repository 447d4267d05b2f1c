/*
 * JMS live-invocation (passthrough) step for virtual services, registered through @Step. It gives
 * the generic live-invocation step the JMS passthrough operation spec. readPayload rebuilds the
 * outgoing message payload from a VSE request by asking the payload registry for a Message-typed
 * payload.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.jms.JmsPassthroughOperation;
import com.obvelor.lisa.messaging.jms.JmsPassthroughStep;
import com.obvelor.lisa.vse.stateful.model.Request;

import javax.jms.Message;

@Step(
        moduleKey = "com.obvelor.lisa.messaging.ModuleMessaging",
        nameKey = "jms.vse.passthrough.node.name",
        descriptionKey = "gui.help.editor.nodes.jms.vse.passthrough",
        category = "virtServEnvNodes",
        controller = "com.obvelor.lisa.messaging.vse.JmsVseLiveInvocationStepController",
        editor = "com.obvelor.lisa.messaging.vse.JmsVseLiveInvocationStepEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg",
        status = TestObjectStatus.ACTIVE)
public class
        JmsVseLiveInvocationStep
        extends
        AbstractVseLiveInvocationStep<Message, JmsPassthroughOperation>
{
    public JmsVseLiveInvocationStep()
    {
        // The passthrough spec from the JMS passthrough step fixes the operation this step runs.
        super(JmsPassthroughStep.SPEC_OPERATION_PASSTHROUGH);
    }

    @Override
    protected Payload<? extends Message> readPayload(AssetContext ctx, Request request)
    {
        // Passing Message's class name asks MessagingVseUtils.getPayload for a JMS message payload
        // read from the request carrier.
        return MessagingVseUtils.getPayload(ctx, request, Message.class.getName());
    }

    @Override
    public String getTypeName() throws Exception
    {
        return ModuleMessaging.resources.get("jms.vse.passthrough.node.name");
    }
}
