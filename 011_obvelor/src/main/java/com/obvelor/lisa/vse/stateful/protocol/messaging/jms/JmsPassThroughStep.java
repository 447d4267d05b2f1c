package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingPassThroughStep;

/**
 * A test step which sends a incoming request to the specified JMS destination and wait for the response, then play the response back to the caller. This class is the only class that is JMS specific in VSE
 * passthrough step, the rest of functionality of passing the requests to backend servers and get responses back are handled in {@link com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingPassThroughStep}.
 */
public class JmsPassThroughStep extends MessagingPassThroughStep<GeneralJndiJmsStep, JmsDestinationProperties> {
    private static final String TYPE_NAME = Strings.get("vse.jms.passthrough.node.name");

    @Override
    protected GeneralJndiJmsStep createPublishStep(TestExec ts, JmsDestinationProperties dpRequest, Object message) throws TestDefException {
        GeneralJndiJmsStep pubStep = new GeneralJndiJmsStep();
        dpRequest.writeToNode(pubStep);
        pubStep.setPublishEnabled(true);
        pubStep.setMsgType(JMSNode.MESSAGE_TYPE_MESSAGE);
        // FIXME not ideal here, but it works..
        // We use this process because we don't know how the message will
        // be named in TestStep's property.
        // NOTE: this cannot be displayed in the TestStep's GUI. For
        // us, that's ok, but maybe is worth renaming to LISA_...?
        String _msgStateKey = "VSE_PASSTHROUGH_STATE_KEY";
        // The message is passed through test state: the step is given the key name, and the object
        // is stored under that key.
        pubStep.setMessage(_msgStateKey);
        // Every call writes the same key, so each new message replaces the one before it in this
        // TestExec.
        ts.setStateObject(_msgStateKey, message);
        return pubStep;
    }

    @Override
    protected GeneralJndiJmsStep createSubscribeStep(TestExec ts, JmsDestinationProperties dpResponse, Object Message) {
        GeneralJndiJmsStep subStep = new GeneralJndiJmsStep();
        // No message type or body is set here; only the destination settings from dpResponse are
        // applied.
        subStep.setSubscribeEnabled(true);
        dpResponse.writeToNode(subStep);
        return subStep;
    }

    @Override
    protected JmsDestinationProperties readDestination(TestExec ts, String suffix) {
        JmsDestinationProperties dpResponse = new JmsDestinationProperties();
        dpResponse.readFromTestExec(ts, suffix);
        return dpResponse;
    }

    @Override
    protected Response buildResponse(Object message, JmsDestinationProperties dpResponse) {
        return JmsProtocolHandler.buildResponse(dpResponse, message);
    }

    @Override
    protected Object buildRequestMessage(JmsDestinationProperties dpRequest, Request request) throws LisaException {
        // Every call throws UnsupportedOperationException, so requests cannot be built from a
        // Request through this step.
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public String getTypeName() throws Exception {
        return JmsPassThroughStep.TYPE_NAME;
    }
}
