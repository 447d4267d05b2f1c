/*
 * Runs after a listen step and turns the received MQ or JMS message into a VSE Request. It finds
 * the MQDestinationProperties that an earlier filter stored in state under a key built from the
 * last response subscriber step, copies this filter's tracking settings onto them, and passes them
 * to MQVSEUtils.buildRequest. It then branches on the message kind: IBM MQ messages are read
 * through their public fields, JMS messages through JmsMessageProperties, and in both cases
 * reply-to and id values are written to test state. Each such state key is removed before it is
 * set, so a value from an earlier message does not linger when the new message lacks it. Any
 * exception is wrapped in TestRunException.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.mq.MQUtilities;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilter;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RequestWrapper;
import com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsMessageProperties;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * Builds a VSE request from a received MQ or JMS message and stores the reply-to
 * destination and message/correlation ids in state.
 */
@Filter(
        nameKey = "com.obvelor.lisa.vse.stateful.protocol.messaging.mq.MQBuildVSERequestFilter.name",
        descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.messaging.mq.MQBuildVSERequestFilter.description",
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        category = "esb",
        controller = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilterController",
        editor = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilterEditor"
)
public class MQBuildVSERequestFilter extends MessagingBuildVSERequestFilter {

    /**
     * Set only on the MQ path and only when a reply-to queue name is present.
     */
    public static final String VSE_REPLYTO_QUEUE_MANAGER_SKEY = "lisa.vse.replyto.queuemanager";

    public String getTypeName() {
        return ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQBuildVSERequestFilter.str.0");
    }

    /**
     * Every normal return is false; during shutdown it returns early without building or storing a
     * request.
     */
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        try {
            Object m = getValueToFilter(ts);
            MQDestinationProperties destProps = getRequestDestinationProps(ts);

            // If destProps is null while the test is not stopping, the next line throws and the
            // catch converts that into a TestRunException.
            if (isTestShutdownInProgress(ts, destProps)) {
                return false; //when lisa is stopping it will result in a null destProps
            }

            // These settings go onto the shared properties object before buildRequest receives it.
            destProps.setUseCorrelationID4SessionTracking(isTrackByCorrelationId());
            destProps.setUseMessageID4SessionTracking(isTrackByMessageId());
            destProps.setTransactionTracking(getTransactionTracking());
            Request r = new Request();

            MQVSEUtils.buildRequest(destProps, m, r);

            // The MQ check comes before the JMS check, and MQ values are read straight from the
            // MQMessage fields.
            if (MQUtilities.isMQMessage(m)) {
                MQUtilities.extractMQSTRPayLoad(ts, m);
                //replyto
                ts.removeState("lisa.vse.replyto.destination");
                // Both reply keys are cleared first, so a message without a reply-to queue leaves
                // neither key set.
                ts.removeState(VSE_REPLYTO_QUEUE_MANAGER_SKEY);
                //set a destination in state
                String replyto = ((MQMessage) m).replyToQueueName;

                if (replyto != null) {
                    ts.setStateObject("lisa.vse.replyto.destination", replyto);
                    //we need to also set the queue manager name
                    String replytoQM = ((MQMessage) m).replyToQueueManagerName;

                    if (replytoQM != null) {
                        // The queue manager name is stored only when a reply-to queue name was
                        // also found.
                        ts.setStateObject(VSE_REPLYTO_QUEUE_MANAGER_SKEY, replytoQM);
                    }
                }
                //needed for the Transactional tracking
                if (destProps.getTransactionTracking() != DestinationProperties.TransactionTracking.SEQUENTIAL) {
                    // Ids are refreshed only when tracking is not SEQUENTIAL; under SEQUENTIAL any
                    // earlier id values stay in state untouched. On this path the ids are byte
                    // arrays, while the JMS path stores Strings.
                    ts.removeState("lisa.vse.messageid");
                    ts.removeState("lisa.vse.correlationid");
                    //set
                    byte[] messageId = ((MQMessage) m).messageId;

                    if (messageId != null) {
                        ts.setStateObject("lisa.vse.messageid", messageId);
                    }

                    byte[] correlationid = ((MQMessage) m).correlationId;

                    if (correlationid != null) {
                        ts.setStateObject("lisa.vse.correlationid", correlationid);
                    }
                }
            } else if (m instanceof Message) {
                // When getInstance returns null, the body is not filled and no reply or id state
                // changes, but the request is still stored below.
                @SuppressWarnings("unchecked") JmsMessageProperties mp = JmsMessageProperties.getInstance((Message) m);

                if (mp != null) {
                    // Copies the JMS message body into the request through the wrapper.
                    mp.getBody(new RequestWrapper(r));
                    //replyto
                    ts.removeState("lisa.vse.replyto.destination");
                    //set a destination in state
                    Destination replyto = ((Message) m).getJMSReplyTo();

                    if (replyto != null) {
                        // On the JMS path the reply-to is stored as a Destination object rather
                        // than a queue name String, and VSE_REPLYTO_QUEUE_MANAGER_SKEY is neither
                        // removed nor set.
                        ts.setStateObject("lisa.vse.replyto.destination", replyto);
                    }
                    //needed for the Transactional tracking
                    if (destProps.getTransactionTracking() != DestinationProperties.TransactionTracking.SEQUENTIAL) {
                        ts.removeState("lisa.vse.messageid");
                        ts.removeState("lisa.vse.correlationid");
                        //set
                        String messageId = ((Message) m).getJMSMessageID();

                        if (messageId != null) {
                            ts.setStateObject("lisa.vse.messageid", messageId);
                        }
                        String correlationid = ((Message) m).getJMSCorrelationID();

                        if (correlationid != null) {
                            ts.setStateObject("lisa.vse.correlationid", correlationid);
                        }
                    }
                }
            } else {
                // Unknown or null messages are only logged; the request built by buildRequest is
                // still stored.
                log.error("Unknown message type: " + ((m == null) ? "null" : m.getClass()));
            }

            // Runs on both the MQ and JMS paths and after the error log, so the state always ends
            // up with a request when no exception occurs.
            setRequest(ts, r);

            return false;
        }//endtry
        catch (Exception ex) {
            // The localized message includes the text of the original exception, which is also
            // kept as the cause.
            throw new TestRunException(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQBuildVSERequestFilter.str.1", ex.getMessage()), ex);
        }
    }

    /**
     * Whether the test is stopping and no request destination properties are available.
     *
     * @param ts        current {@link TestExec}
     * @param destProps {@link DestinationProperties}
     * @return true = test shutdown in progress
     */
    private boolean isTestShutdownInProgress(TestExec ts, MQDestinationProperties destProps) {
        // Both conditions are required; a missing destProps while the test is still running is not
        // treated as shutdown.
        return ts.isStopSoon() && (destProps == null);
    }

    /**
     * Gets the request dest props stored in state for the last response subscriber step.
     *
     * @param ts the ts
     * @return the request dest props, or null if missing
     */
    protected static MQDestinationProperties getRequestDestinationProps(TestExec ts) {
        // The step name is read from state and cast to String, then turned into the session key
        // under which the filler filter stored the properties.
        String destObjectSesskey = MQVSEUtilityRequestDestFillerFilter.getRequestDestObjectSessKey((String) ts.getStateObject("lisa.hidden.last.response.subscriberStep"));
        MQDestinationProperties mqdp = (MQDestinationProperties) ts.getStateValue(destObjectSesskey);

        if (mqdp == null) {
            // A missing object is only logged at debug level; the caller must cope with the null
            // that is returned.
            log.debug("The Request destination object is missing.  Make sure the MQVSEUtilityRequestDestFillerFilter is still on the listen step. It should produce a property key with object value: " + destObjectSesskey);
        }

        return mqdp;
    }

}
