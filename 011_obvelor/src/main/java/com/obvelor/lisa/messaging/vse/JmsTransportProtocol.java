/*
 * JMS flavour of the messaging transport protocol: it tells the generic protocol which recorder,
 * step and wizard-text objects to use for JMS. The constructor hands over a recorder-selection
 * spec that accepts only javax.jms.Message. The factory methods return the JMS import and proxy
 * recorders plus the listen, respond and live-invocation steps. rrPairResponseToPayload turns a
 * recorded response into a JMS message payload, choosing bytes or text by whether the response is
 * binary.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.payload.AbstractJmsMessagePayload;
import com.obvelor.lisa.messaging.jms.JmsMultiReceiveOperation;
import com.obvelor.lisa.messaging.jms.JmsMultiSendOperation;
import com.obvelor.lisa.messaging.jms.JmsPassthroughOperation;
import com.obvelor.lisa.messaging.jms.JmsReceiveOperation;
import com.obvelor.lisa.messaging.jms.JmsSendOperation;
import com.obvelor.lisa.messaging.vse.recorder.ImportMessagingRecorder;
import com.obvelor.lisa.messaging.vse.recorder.JmsImportMessagingRecorder;
import com.obvelor.lisa.messaging.vse.recorder.JmsProxyMessagingRecorder;
import com.obvelor.lisa.messaging.vse.recorder.MessagingRecorder;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.Response;

import java.util.Collections;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.TextMessage;

public class JmsTransportProtocol
        extends
        AbstractMessagingTransportProtocol<Message, Destination, JmsSendOperation, JmsReceiveOperation, JmsMultiSendOperation, JmsMultiReceiveOperation, JmsPassthroughOperation>
{
    /**
     * Recorder choice offered in the wizard, keyed "Recorder" and limited to the Message class
     * name. The double cast through Class<?> is what lets the raw MessagingRecorder class stand in
     * for its fully parameterised type.
     */
    private static final SpecOperation<Message, MessagingRecorder<Message, Destination, JmsSendOperation, JmsReceiveOperation, JmsMultiSendOperation, JmsMultiReceiveOperation>> SPEC_RECORDER =
            new SpecOperation<Message, MessagingRecorder<Message, Destination, JmsSendOperation, JmsReceiveOperation, JmsMultiSendOperation, JmsMultiReceiveOperation>>(
                    "Recorder", Collections.singleton(Message.class.getName()), "Recorder", "Selects the type of recorder", Spec.CATEGORY_BASIC,
                    (Class<MessagingRecorder<Message, Destination, JmsSendOperation, JmsReceiveOperation, JmsMultiSendOperation, JmsMultiReceiveOperation>>) (Class<?>) MessagingRecorder.class);

    static
    {
        // Run once at class load, so every instance shares a spec that is enabled and demands a
        // value.
        SPEC_RECORDER.setDisabled(false);
        SPEC_RECORDER.setRequiresValue(true);
    }

    public JmsTransportProtocol()
    {
        super(SPEC_RECORDER);
    }

    @Override
    protected String getWizardPanelTitle()
    {
        return ModuleMessaging.resources.get("messaging.vse.recorder.Wizard.Jms.title");
    }

    @Override
    protected String getWizardPanelDescription()
    {
        return ModuleMessaging.resources.get("messaging.vse.recorder.Wizard.PageDescription.str.0");
    }

    @Override
    protected ImportMessagingRecorder<Message, Destination, JmsSendOperation, JmsReceiveOperation, JmsMultiSendOperation, JmsMultiReceiveOperation> createImportMessagingRecorder()
    {
        return new JmsImportMessagingRecorder();
    }

    @Override
    protected MessagingRecorder<Message, Destination, JmsSendOperation, JmsReceiveOperation, JmsMultiSendOperation, JmsMultiReceiveOperation> createProxyMessagingRecorder()
    {
        return new JmsProxyMessagingRecorder();
    }

    @Override
    protected AbstractVseListenStep<JmsMultiReceiveOperation> createListenStep()
    {
        return new JmsVseListenStep();
    }

    @Override
    protected AbstractVseRespondStep<Message, JmsMultiSendOperation> createRespondStep()
    {
        return new JmsVseRespondStep();
    }

    @Override
    protected AbstractVseLiveInvocationStep<Message, JmsPassthroughOperation> createPassthroughStep()
    {
        return new JmsVseLiveInvocationStep();
    }

    @Override
    protected Payload<?> rrPairResponseToPayload(AssetContext ctx, Response response) throws LisaException
    {
        Payload<?> binding;
        // A binary response becomes a BytesMessage payload, any other a TextMessage payload,
        // looked up in the context's payload registry by class name.
        if (response.isBinary())
        {
            binding = ctx.getPayloadClassRegistry().createPayload(ctx, BytesMessage.class.getName());
        }
        else
        {
            binding = ctx.getPayloadClassRegistry().createPayload(ctx, TextMessage.class.getName());
        }
        // The headers and body are filled in only for payloads of the JMS message kind. Any other
        // payload the registry returns is passed back as created, without the response body.
        if (binding instanceof AbstractJmsMessagePayload)
        {
            AbstractJmsMessagePayload<?> jmsbinding = (AbstractJmsMessagePayload<?>) binding;
            // Defaults go in before the body is set.
            jmsbinding.getHeaders().setDefaults(ctx);
            if (response.isBinary())
            {
                // Example: a binary response creates a BytesMessage payload and receives
                // getBodyAsByteArray. A text response creates a TextMessage payload and receives
                // getBodyAsString.
                jmsbinding.setInnerPayload(ctx, response.getBodyAsByteArray());
            }
            else
            {
                jmsbinding.setInnerPayload(ctx, response.getBodyAsString());
            }
        }
        return binding;
    }
}
