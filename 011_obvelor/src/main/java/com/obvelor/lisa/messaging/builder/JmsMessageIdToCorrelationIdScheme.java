/*
 * Implements a correlation scheme in which the reply's JMS correlation ID carries the request's
 * JMS message ID. One shared instance hands out four field-less strategy objects. The client-side
 * runtime reads the published request's message ID and turns it into a selector on the reply
 * consumer. The client-side builder prepares JMS publish and subscribe test nodes, the
 * service-side runtime copies an incoming message ID into the outgoing correlation ID, and the
 * service-side builder returns null for every step. isUsed recognises the scheme from an observed
 * pair, given either as raw JMS messages or as JmsOperation header maps.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.asset.JmsConsumerAsset;
import com.obvelor.lisa.messaging.asset.payload.JmsMessagePayload;
import com.obvelor.lisa.messaging.jms.JmsOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmsMessageIdToCorrelationIdScheme implements CorrelationScheme {
    private static Log logger = LogFactory.getLog(JmsMessageIdToCorrelationIdScheme.class);
    /**
     * Eagerly created singleton; the getters below always return the same static strategy objects,
     * so callers share them.
     */
    private static final JmsMessageIdToCorrelationIdScheme instance = new JmsMessageIdToCorrelationIdScheme();

    public static JmsMessageIdToCorrelationIdScheme getInstance() {
        return instance;
    }


    public String getName() {
        return "Message ID to Correlation ID";
    }


    public String getDescription() {
        return "The Message ID of the request is copied to the Correlation ID of the response";
    }


    /**
     * Matches only when the request's message ID is non-null and equal to the response's
     * correlation ID, e.g. "ID:7" and "ID:7" gives true, while a null request ID gives false even
     * if both are null.
     */
    public boolean isUsed(Object request, Object response) {
        if (request instanceof Message) {
            try {
                String reqId = ((Message) request).getJMSMessageID();
                // Reads the correlation ID from the response, as the JmsOperation branch does;
                // a non-Message response throws ClassCastException, which the JMSException
                // catch does not handle.
                String resId = ((Message) response).getJMSCorrelationID();
                return reqId != null && reqId.equals(resId);
            } catch (JMSException e) {
                // A JMS read failure is logged only at debug level and is reported as "scheme not
                // used" rather than thrown.
                if (logger.isDebugEnabled())
                    logger.debug("Error getting JMS message Ids: " + e.getMessage(), e);
                return false;
            }
        } else if (request instanceof JmsOperation && ((JmsOperation) request).getMessage() instanceof JmsMessagePayload) {
            // The message ID comes from the request operation and the correlation ID from the
            // response operation; a response that is not a JmsOperation never matches.
            Object reqId = ((JmsOperation) request).getMessageHeaders().get(JmsAssetConstants.JMS_MESSAGE_ID);
            Object resId = response instanceof JmsOperation
                ? ((JmsOperation) response).getMessageHeaders().get(JmsAssetConstants.JMS_CORRELATION_ID) : null;
            return reqId != null && reqId.equals(resId);
        }
        // Any other request type, including a JmsOperation whose message is not a
        // JmsMessagePayload, never matches.
        return false;
    }


    public CorrelationScheme.ClientSideRuntime getClientSideRuntime() {
        return clientSideRuntime;
    }


    public CorrelationScheme.ClientSideBuilder getClientSideBuilder() {
        return clientSideBuilder;
    }


    public CorrelationScheme.ServiceSideRuntime getServiceSideRuntime() {
        return serviceSideRuntime;
    }


    public CorrelationScheme.ServiceSideBuilder getServiceSideBuilder() {
        return serviceSideBuilder;
    }


    private static final CorrelationScheme.ClientSideRuntime clientSideRuntime =
        new CorrelationScheme.ClientSideRuntime() {
        // Nothing is generated up front, because the correlation value is the message ID that JMS
        // assigns on send; see getClientRequestCorrelationString.
        public String generateClientRequestCorrelationString(TestExec testExec) throws LisaException {
            return null;
        }

        public void setClientRequestCorrelationString(Object requestMessage, TestExec testExec,
                                                      String requestCorrelationString) throws LisaException {
            // The client may not write its own correlation string into the request, since this
            // scheme derives it from the message ID.
            throw new LisaException(ModuleMessaging.resources.get(
                "autogen.messaging.builder.JmsMessageIdToCorrelationIdScheme.str.0", new String[0]), null);
        }

        public String getClientRequestCorrelationString(Object requestMessage, TestExec testExec,
                                                        boolean isPublished) throws LisaException {
            Message message = MessagingModelUtils.ensureInstance(requestMessage, Message.class);
            // An unpublished request has no JMS-assigned message ID yet, so null is returned until
            // isPublished is true.
            if (!isPublished) {
                return null;
            }
            try {
                return message.getJMSMessageID();
            } catch (JMSException e) {
                throw new LisaException(ModuleMessaging.resources.get(
                    "autogen.messaging.builder.JmsMessageIdToCorrelationIdScheme.str.1",
                    new String[] { e.getMessage() }), e);
            }
        }

        @NonNls
        public boolean setupClientResponseReceiver(Asset<?> receiverAsset, TestExec testExec,
                                                   String requestCorrelationString) throws LisaException {
            // The correlation string is the request's message ID itself, e.g.
            // "JMSCorrelationID = 'abc'" matches only replies whose correlation ID is abc.
            if (receiverAsset instanceof JmsConsumerAsset) {
                ((JmsConsumerAsset) receiverAsset).setSelectorString("JMSCorrelationID = '" + requestCorrelationString
                    + "'");
            } else {
                // Only JmsConsumerAsset receivers can take the selector; any other asset type
                // fails with its class named in the message.
                throw new LisaException(
                    ModuleMessaging.resources.get("autogen.messaging.builder.JmsCorrelationIdScheme.Runtime.str.2",
                                                  new Object[] { receiverAsset.getClass() }), null);
            }
            return true;
        }

        public String getClientResponseCorrelationString(Object responseMessage, TestExec testExec)
            throws LisaException {
            // Under this scheme a reply's correlation ID should equal the request's message ID
            // returned by getClientRequestCorrelationString.
            Message message = MessagingModelUtils.ensureInstance(responseMessage, Message.class);
            try {
                return message.getJMSCorrelationID();
            } catch (JMSException e) {
                throw new LisaException(
                    ModuleMessaging.resources.get("autogen.messaging.builder.JmsCorrelationIdScheme.Runtime.str.1",
                                                  new String[] { e.getMessage() }), e);
            }
        }
    };

    private static final CorrelationScheme.ClientSideBuilder clientSideBuilder = new CorrelationScheme.ClientSideBuilder() {

        // True because the reply is read by its own subscribing node, separate from the publishing
        // node.
        public boolean requiresSeparateRequestResponseSteps() {
            return true;
        }

        public boolean supportsNode(TestNode request, TestNode response) {
            return (request instanceof JMSNode) && (response instanceof JMSNode);
        }

        @NonNls
        public TestNode setupRequestStep(TestNode pub, TestCase testCase) throws LisaException {

            if (!(pub instanceof JMSNode)) {
                throw new LisaException(ModuleMessaging.resources.get(
                    "autogen.messaging.builder.JmsMessageIdToCorrelationIdScheme.str.2",
                    new Object[] { pub == null ? "null" : pub.getClass() }), null);
            }

            // For a node named "Order" this gives "lisa.hidden.jms.Order.pubmessage"; the
            // "publish" name passed with it matches the prefix of the {{publish.id}} placeholder
            // that setupResponseStep puts into the response selector.
            @NonNls
            String extractionFilterName = "lisa.hidden.jms." + pub.getName() + ".pubmessage";
            MessagingModelUtils.createMessagePropertyExtractionFilter(pub, extractionFilterName, "publish");

            return pub;
        }

        @NonNls
        public TestNode setupResponseStep(TestNode sub, TestCase testCase) throws LisaException {
            // Same type guard as setupRequestStep, reusing its message and naming the class or
            // "null".
            if (!(sub instanceof JMSNode)) {
                throw new LisaException(ModuleMessaging.resources.get(
                    "autogen.messaging.builder.JmsMessageIdToCorrelationIdScheme.str.2",
                    new Object[] { sub == null ? "null" : sub.getClass() }), null);
            }

            ((JMSNode) sub).setSelectorQuery("JMSCorrelationID = '{{publish.id}}'");
            // The node keeps the selector with its {{publish.id}} placeholder unresolved; only
            // replies whose correlation ID equals the published message ID are selected.
            return sub;
        }
    };

    private static final CorrelationScheme.ServiceSideRuntime serviceSideRuntime =
        new CorrelationScheme.ServiceSideRuntime() {
        public String getServiceRequestCorrelationString(Object requestMessage, TestExec testExec)
            throws LisaException {
            // On the service side the incoming request's message ID becomes the correlation string
            // that setServiceResponseCorrelationData later writes back.
            Message message = MessagingModelUtils.ensureInstance(requestMessage, Message.class);
            try {
                return message.getJMSMessageID();
            } catch (JMSException e) {
                throw new LisaException(ModuleMessaging.resources.get(
                    "autogen.messaging.builder.JmsMessageIdToCorrelationIdScheme.str.1",
                    new String[] { e.getMessage() }), e);
            }
        }

        public void setServiceResponseCorrelationData(Object responseMessage, String requestCorrelationString,
                                                      TestExec testExec) throws LisaException {
            Message message = MessagingModelUtils.ensureInstance(responseMessage, Message.class);
            try {
                // A null correlation string sets a null correlation ID; any other value passes
                // through testExec.parseInState before being set.
                message.setJMSCorrelationID(requestCorrelationString == null ? null : testExec
                    .parseInState(requestCorrelationString));
            } catch (JMSException e) {
                throw new LisaException(
                    ModuleMessaging.resources.get("autogen.messaging.builder.JmsCorrelationIdScheme.Runtime.str.0",
                                                  new String[] { e.getMessage() }), e);
            }
        }
    };

    /**
     * Every service-side setup step returns null for this scheme.
     */
    private static final CorrelationScheme.ServiceSideBuilder serviceSideBuilder = new CorrelationScheme.ServiceSideBuilder() {

        public TestNode setupServiceRequestSubscriberStep(TestNode sub, TestCase testCase) throws LisaException {
            return null;
        }

        public TestNode setupServiceRequestConsumerStep(TestNode con, TestCase testCase) throws LisaException {
            return null;
        }

        public TestNode setupServiceResponseStep(TestNode pub, TestCase testCase) throws LisaException {
            return null;
        }

    };

}
