/*
 * Fills the test state for a virtual JMS response. After JmsProtocolHandler.fillState4Response
 * runs, it clears the response object and hidden message and correlation ID entries left by an
 * earlier response, then stores a callback built from the response metadata. Next it copies an ID
 * from state into a hidden JMS property, chosen by the tracking mode of the request destination
 * properties. Any exception is logged and not rethrown, so the response proceeds with whatever
 * state was already set.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSERespWorflowControlFilter;
import com.obvelor.util.ParameterList;

@Filter(nameKey = "autogen.vse.stateful.protocol.messaging.MessagingVSERespWorflowControlFilter.str.0", descriptionKey = "autogen.vse.stateful.protocol.messaging.MessagingVSERespWorflowControlFilter.str.0", moduleKey = "com.obvelor.lisa.esb.ModuleESB", category = {
		}, controller = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilterController", editor = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSERespWorkflowControlFilterEditor")
public class JmsVSERespWorkflowControlFilter extends MessagingVSERespWorflowControlFilter {

	@Override
	protected void populateStateProperties4Response(TestExec ts, TransientResponse trafficResponse) {
		
		try {
			JmsProtocolHandler.fillState4Response(ts, trafficResponse);
			
			// remove any old message we put up
			ts.removeState("lisa.vse.msg.resp.message.object");
			ts.removeState(JMSNode.HIDDEN_JMS_MESSAGE_ID_PROP_KEY);
			ts.removeState(JMSNode.HIDDEN_JMS_CORRELATION_ID_PROP_KEY);
			ParameterList pl = trafficResponse.getMetaData();
			
			ts.setStateObject("lisa.vse.msg.resp.message.object", new JmsMessageProperties.MakeVseJmsMessageCallBack(pl, trafficResponse));
			JmsDestinationProperties destProps = JmsBuildVSERequestFilter.getRequestDestinationProps(ts);
			if (destProps != null) {	
				// MESSAGE_ID copies the request's message ID and CORRELATION_ID its correlation
				// ID, while MESSAGE_TO_CORRELATION_ID puts the request's message ID into the
				// correlation ID. Otherwise the session key goes into the correlation ID, or into
				// the message ID, with correlation winning when both flags are set.
				switch (destProps.getTransactionTracking()) {
					case MESSAGE_ID:
						ts.setStateObject(JMSNode.HIDDEN_JMS_MESSAGE_ID_PROP_KEY, ts.getStateObject("lisa.vse.messageid"));
						break;
					case CORRELATION_ID:
						ts.setStateObject(JMSNode.HIDDEN_JMS_CORRELATION_ID_PROP_KEY, ts.getStateObject("lisa.vse.correlationid"));
						break;
					case MESSAGE_TO_CORRELATION_ID:
						ts.setStateObject(JMSNode.HIDDEN_JMS_CORRELATION_ID_PROP_KEY, ts.getStateObject("lisa.vse.messageid"));
						break;
					default:
						if (destProps.isUseCorrelationID4SessionTracking()) {
							ts.setStateObject(JMSNode.HIDDEN_JMS_CORRELATION_ID_PROP_KEY, ts.getStateObject("lisa.vse.session.key"));
						} else {
							if (destProps.isUseMessageID4SessionTracking()) {
								ts.setStateObject(JMSNode.HIDDEN_JMS_MESSAGE_ID_PROP_KEY, ts.getStateObject("lisa.vse.session.key"));
							}
						}
						break;
				}
			}
				
			
		} catch (Exception ex) {
			log.error("Failed to populate an Jms message: " + ex.getMessage(), ex);
		}
	}

}
