/*
 * Adapts the generic messaging pass-through to IBM MQ by supplying IBMMQStep instances for
 * publishing and subscribing, fresh MQDestinationProperties for destinations, and responses built
 * by MQVSEUtils from a received message. Publishing passes data through the TestExec state: the
 * outgoing message object is stored under a fixed key, and the publish step's message is set to
 * that same key string.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingPassThroughStep;

public class MQPassThroughStep extends MessagingPassThroughStep<IBMMQStep, MQDestinationProperties> {	

	/**
	 * Read once from the resource strings when the class loads, so every instance reports the same
	 * name.
	 */
	private static final String TYPE_NAME = Strings.get("vse.mq.passthrough.node.name");

	@Override
	protected IBMMQStep createPublishStep(TestExec ts, MQDestinationProperties dpRequest, Object message) throws TestDefException
	{
		IBMMQStep pubStep = new IBMMQStep();
		pubStep.setPublishEnabled(true);
		pubStep.setMsgType(JMSNode.MESSAGE_TYPE_MESSAGE);
		pubStep.setMessage("VSE_PASSTHROUGH_STATE_KEY");
		// The key must match the string given to setMessage above, since that string is the only
		// link between the step and the stored object.
		ts.setStateObject("VSE_PASSTHROUGH_STATE_KEY",message);
		return pubStep;
	}
	
	@Override
	protected IBMMQStep createSubscribeStep(TestExec ts,MQDestinationProperties dpResponse, Object Message)
	{
		IBMMQStep subStep = new IBMMQStep();
		// Only subscribing is enabled; the destination and message arguments are not used.
		subStep.setSubscribeEnabled(true);
		return subStep;
	}

	@Override
	protected MQDestinationProperties readDestination(TestExec ts, String suffix)
	{
		// Each call yields a new default instance, whatever suffix or test state is passed in.
		MQDestinationProperties dpResponse = new MQDestinationProperties();
		return dpResponse; 
	}
	
	@Override
	protected Response buildResponse(Object message, MQDestinationProperties dpResponse)
	{
		// The argument order is swapped here, with the destination first and the message second.
		return MQVSEUtils.buildResponse(dpResponse, message);
	}

	@Override
	protected Object buildRequestMessage(MQDestinationProperties dpRequest, Request request)
			throws LisaException
	{
		return null;
	}

	public String getTypeName() throws Exception
	{
		return TYPE_NAME;
	}
}
