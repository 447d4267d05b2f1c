/*
 * Turns the message a listen step received into a virtual-service Request and publishes the
 * message's reply-to destination, message ID and correlation ID as test state. It fetches the
 * request destination properties stored under a key derived from the last subscriber step's name.
 * It then applies this filter's session and transaction tracking settings to them and hands both
 * to JmsProtocolHandler.buildRequest.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilter;

import javax.jms.Destination;
import javax.jms.Message;

@Filter(nameKey = "com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsBuildVSERequestFilter.name", descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsBuildVSERequestFilter.description", moduleKey = "com.obvelor.lisa.esb.ModuleESB", category = "esb", controller = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilterController", editor = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilterEditor")
public class JmsBuildVSERequestFilter extends MessagingBuildVSERequestFilter {

    public String getTypeName() {
        return ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsBuildVSERequestFilter.str.0");
    }

    public boolean subPostFilter(TestExec ts) throws TestRunException {
        try {
            Object m = getValueToFilter(ts);
            JmsDestinationProperties destProps = getRequestDestinationProps(ts);
            // If no destination properties were stored, destProps is null here; the resulting
            // exception is caught below and rethrown as a TestRunException.
            destProps.setUseCorrelationID4SessionTracking(isTrackByCorrelationId());
            destProps.setUseMessageID4SessionTracking(isTrackByMessageId());
            destProps.setTransactionTracking(getTransactionTracking());
            Request r = new Request();
            JmsProtocolHandler.buildRequest(destProps, m, r);
            setRequest(ts, r);
            // Clearing the three keys first stops values from a previous message from surviving
            // when this message lacks them or is not a JMS Message.
            ts.removeState("lisa.vse.replyto.destination");
            ts.removeState("lisa.vse.messageid");
            ts.removeState("lisa.vse.correlationid");
            // Only JMS Message objects supply these headers; any other filtered value leaves the
            // three keys unset.
            if (m instanceof Message) {
                Destination replyto = ((Message) m).getJMSReplyTo();
                if (replyto != null) {
                    ts.setStateObject("lisa.vse.replyto.destination", replyto);
                }
                String messageId = ((Message) m).getJMSMessageID();
                if (messageId != null) {
                    ts.setStateObject("lisa.vse.messageid", messageId);
                }
                String correlationid = ((Message) m).getJMSCorrelationID();
                if (correlationid != null) {
                    ts.setStateObject("lisa.vse.correlationid", correlationid);
                }
            }
            return false;
        } catch (Exception ex) {
            // Any failure, including one from buildRequest, is wrapped with its message and
            // surfaces as a TestRunException.
            throw new TestRunException(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsBuildVSERequestFilter.str.1",ex.getMessage()), ex);
        }
    }

    protected static JmsDestinationProperties getRequestDestinationProps(TestExec ts) {
        // The session key is derived from the subscriber step name held in state, using the helper
        // that JmsVSEUtilityRequestDestFillerFilter provides.
        String destObjectSesskey = JmsVSEUtilityRequestDestFillerFilter.getRequestDestObjectSessKey((String) ts.getStateObject("lisa.hidden.last.response.subscriberStep"));
        JmsDestinationProperties dp = (JmsDestinationProperties) ts.getStateValue(destObjectSesskey);
        // A missing value is only logged at debug level and null is returned, so callers must cope
        // with null.
        if (dp == null) {
            log.debug("The Request destination object is missing.  Make sure the " + JmsVSEUtilityRequestDestFillerFilter.class.getSimpleName() + " is still on the listen step. It should produce a property key with object value: " + destObjectSesskey);
        }

        return dp;
    }
}
