/*
 * Prepares test state for sending a virtual-service MQ response. After the shared MQ response
 * state is filled, it clears the stale message object and hidden ID entries. It then stores a
 * callback that builds the outgoing message when invoked, along with the ID value the reply should
 * carry. The response metadata's "dest.connectionMode" picks the path: MQ JMS mode uses the JMS
 * callback and JMS hidden keys, and any other mode uses the native MQ callback and MQ hidden keys.
 * Which ID is copied depends on the transaction tracking of the request destination, read from
 * state through MQBuildVSERequestFilter.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.mq.MakeMqMessageCallBack;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSERespWorflowControlFilter;
import com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsMessageProperties;
import com.obvelor.util.ParameterList;

/**
 * MQ response workflow control filter
 * 
 */
@Filter(nameKey = "autogen.vse.stateful.protocol.messaging.MessagingVSERespWorflowControlFilter.str.0", descriptionKey = "autogen.vse.stateful.protocol.messaging.MessagingVSERespWorflowControlFilter.str.0", moduleKey = "com.obvelor.lisa.esb.ModuleESB", category = {}, controller = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSERespWorkflowControlFilterController", editor = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSERespWorkflowControlFilterEditor")
public class MQVSERespWorkflowControlFilter extends MessagingVSERespWorflowControlFilter {
    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC", justification = "Exceptions can be thrown in the try{} block, not sure what Findbugs' problem is.")
    @Override
    protected void populateStateProperties4Response(TestExec ts, TransientResponse trafficResponse) {
        // Any exception is logged and swallowed, so the step goes on with whatever state had been
        // written before the failure.
        try {
            MQProtocolHandler.fillState4Response(ts, trafficResponse);

            // The previous response's message object is removed before either branch stores a new
            // one, so a reply never reuses an earlier factory.
            ts.removeState("lisa.vse.msg.resp.message.object");

            ParameterList pl = trafficResponse.getMetaData();
            String mode = pl.getParameterValue("dest.connectionMode");
            // When destProps is null, the callback is still stored, but no hidden ID key is set,
            // so the keys removed below stay absent.
            final MQDestinationProperties destProps = MQBuildVSERequestFilter.getRequestDestinationProps(ts);
            if (!mode.equals(JMSNode.MQ_JMS_MODE)) {
                // Clearing both byte keys first means only the tracking case chosen below decides
                // which ID the reply carries; otherwise an ID from an earlier exchange could stay
                // in state.
                ts.removeState(JMSNode.HIDDEN_MQ_MESSAGE_ID_BYTES_PROP_KEY);
                ts.removeState(JMSNode.HIDDEN_MQ_CORRELATION_ID_BYTE_PROP_KEY);

                // The message is built lazily at send time. The anonymous class captures
                // trafficResponse and destProps and rereads the metadata when makeMessage is
                // called.
                ts.setStateObject("lisa.vse.msg.resp.message.object", new MakeMqMessageCallBack() {
                    @Override
                    public MQMessage makeMessage(TestExec ts) throws Exception {
                        return (MQMessage) MQVSEUtils.createMQMessageForResponse(ts, trafficResponse, trafficResponse.getMetaData(), destProps);
                    }
                });

                if (destProps != null) {
                    // Under MESSAGE_TO_CORRELATION_ID, the request's message ID is copied into the
                    // reply's correlation ID. Under the default case, session tracking applies,
                    // and the correlation ID wins when both session flags are set.
                    switch (destProps.getTransactionTracking()) {
                    case MESSAGE_ID:
                        ts.setStateObject(JMSNode.HIDDEN_MQ_MESSAGE_ID_BYTES_PROP_KEY, ts.getStateObject("lisa.vse.messageid"));
                        break;
                    case CORRELATION_ID:
                        ts.setStateObject(JMSNode.HIDDEN_MQ_CORRELATION_ID_BYTE_PROP_KEY, ts.getStateObject("lisa.vse.correlationid"));
                        break;
                    case MESSAGE_TO_CORRELATION_ID:
                        ts.setStateObject(JMSNode.HIDDEN_MQ_CORRELATION_ID_BYTE_PROP_KEY, ts.getStateObject("lisa.vse.messageid"));
                        break;
                    default:
                        if (destProps.isUseCorrelationID4SessionTracking()) {
                            ts.setStateObject(JMSNode.HIDDEN_MQ_CORRELATION_ID_PROP_KEY, ts.getStateObject("lisa.vse.session.key"));
                        } else if (destProps.isUseMessageID4SessionTracking()) {
                            ts.setStateObject(JMSNode.HIDDEN_MQ_MESSAGE_ID_PROP_KEY, ts.getStateObject("lisa.vse.session.key"));
                        }
                    }
                }

            } else {
                // The JMS-mode path mirrors the native one, using the JMS hidden keys and a
                // callback built from the metadata list pl.
                ts.removeState(JMSNode.HIDDEN_JMS_MESSAGE_ID_PROP_KEY);
                ts.removeState(JMSNode.HIDDEN_JMS_CORRELATION_ID_PROP_KEY);
                ts.setStateObject("lisa.vse.msg.resp.message.object", new JmsMessageProperties.MakeVseJmsMessageCallBack(pl, trafficResponse));

                if (destProps != null) {
                    switch(destProps.getTransactionTracking()) {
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
                        // In the default case, the session key goes into the JMS correlation ID in
                        // preference to the message ID.
                        if (destProps.isUseCorrelationID4SessionTracking()) {
                            ts.setStateObject(JMSNode.HIDDEN_JMS_CORRELATION_ID_PROP_KEY, ts.getStateObject("lisa.vse.session.key"));
                        } else if (destProps.isUseMessageID4SessionTracking()) {
                            ts.setStateObject(JMSNode.HIDDEN_JMS_MESSAGE_ID_PROP_KEY, ts.getStateObject("lisa.vse.session.key"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to populate an MQ message: ", e);
        }
    }
}
