/*
 * Correlates a JMS request with its reply by giving both the same JMSCorrelationID. One shared
 * instance offers a comparison used on recorded traffic, a runtime used by both client and service
 * sides, a client-side builder and a service-side builder. The client builder adds a UNIQUE_ID
 * dataset to the test case, puts {{UNIQUE_ID}} into the request's JMSCorrelationID property and a
 * matching selector on the reply step, so each run's reply is picked by the value sent. At runtime
 * the runtime generates a GUID, stores it on the request and filters the receiver by it. Its
 * client builder allows request and reply in one step.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.asset.JmsConsumerAsset;
import com.obvelor.lisa.messaging.jms.JmsOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.GUID;
import com.obvelor.util.ParameterList;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Correlation Scheme that uses JMS Correlation IDs. The request is given the correlation-id {{UNIQUE_ID}},
 * and the response is selected by the same correlation id.
 * </p>
 */
public class JmsCorrelationIdScheme implements CorrelationScheme {

    /**
     * Used only to log, at debug level, a failure to read correlation IDs in isUsed.
     */
    private static Log logger = LogFactory.getLog(JmsCorrelationIdScheme.class);

    /**
     * The class keeps no per-instance state, so this one instance is shared by all callers.
     */
    private static final JmsCorrelationIdScheme instance = new JmsCorrelationIdScheme();

    public static JmsCorrelationIdScheme getInstance() {
        return instance;
    }

    public String getName() {
        return "Correlation ID";
    }

    public String getDescription() {
        return "Request and Reponse have the same Correlation ID";
    }

    /** {@inheritDoc} */
    public boolean isUsed(Object request, Object response) {
        // Two checks depending on the request's type; any other request type yields false.
        if( request instanceof Message ) {
            try {
                String reqId = ((Message)request).getJMSCorrelationID();
                String resId = ((Message)response).getJMSCorrelationID();
                // A request with no correlation ID never matches, even if the response's ID is
                // also null; for example "abc" and "abc" give true, null and null give false.
                return reqId != null && reqId.equals(resId);
            } catch (JMSException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting JMS message Ids: " + e.getMessage(), e);
                }
                return false;
            }
        } else if( request instanceof JmsOperation ) {
            Object reqId = ((JmsOperation)request).getMessageHeaders().get(JmsAssetConstants.JMS_CORRELATION_ID);
            Object resId = response instanceof JmsOperation
                    ? ((JmsOperation)response).getMessageHeaders().get(JmsAssetConstants.JMS_CORRELATION_ID) : null;
            return reqId != null && reqId.equals(resId);
        } else {
            return false;
        }
    }

    public ClientSideRuntime getClientSideRuntime() {
        return runtime;
    }

    public ClientSideBuilder getClientSideBuilder() {
        return clientSideBuilder;
    }

    public ServiceSideRuntime getServiceSideRuntime() {
        return runtime;
    }

    public ServiceSideBuilder getServiceSideBuilder() {
        return serviceSideBuilder;
    }

    /**
     * One runtime serves both the client-side and the service-side interface, since both only read
     * and write the same JMSCorrelationID.
     */
    private static final Runtime runtime = new Runtime();
    private static class Runtime implements ClientSideRuntime, ServiceSideRuntime {

        public String generateClientRequestCorrelationString(TestExec execItem) throws LisaException {
            // A new GUID for each request, so concurrent runs select only their own replies.
            return GUID.newGUID();
        }

        public void setClientRequestCorrelationString(Object requestMessage, TestExec testExec, String requestCorrelationString) throws LisaException {
            setCorrelationData(requestMessage, testExec, requestCorrelationString);
        }

        /**
         * isPublished is not used; the ID is read back from the message the same way either way.
         */
        public String getClientRequestCorrelationString(Object requestMessage, TestExec testExec, boolean isPublished) throws LisaException {
            return getCorrelationData(requestMessage);
        }

        public String getClientResponseCorrelationString(Object receivedMessage, TestExec testExec) throws LisaException {
            return getCorrelationData(receivedMessage);
        }

        public String getServiceRequestCorrelationString(Object requestMessage, TestExec testExec) throws LisaException {
            return getCorrelationData(requestMessage);
        }

        public void setServiceResponseCorrelationData(Object responseMessage, String responseCorrelationString, TestExec testExec) throws LisaException {
            setCorrelationData(responseMessage, testExec, responseCorrelationString);
        }

        private void setCorrelationData(Object objMessage, TestExec testExec, String correlationData) throws LisaException {
            Message message = MessagingModelUtils.ensureInstance(objMessage, Message.class);
            try {
                // Properties in the value are resolved against the test state before it is set, so
                // a value such as {{UNIQUE_ID}} becomes the run's actual ID; null is passed
                // through and clears the ID.
                message.setJMSCorrelationID(correlationData==null? null : testExec.parseInState(correlationData));
            } catch (JMSException e) {
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsCorrelationIdScheme.Runtime.str.0", new String[]{e.getMessage()}), e);
            }
        }

        /**
         * JMSException from the read is wrapped in a LisaException with a localized message.
         */
        private String getCorrelationData(Object objMessage) throws LisaException {
            Message message = MessagingModelUtils.ensureInstance(objMessage, Message.class);
            try {
                return message.getJMSCorrelationID();
            } catch (JMSException e) {
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsCorrelationIdScheme.Runtime.str.1", new String[]{e.getMessage()}), e);
            }
        }

        /**
         * Points a consumer at the reply for this request by setting a selector on the correlation
         * ID; any other receiver asset type is rejected with a LisaException.
         */
        @NonNls
        public boolean setupClientResponseReceiver(Asset<?> receiverAsset, TestExec testExec, String requestCorrelationString) throws LisaException {
            if( receiverAsset instanceof JmsConsumerAsset ) {
                ((JmsConsumerAsset)receiverAsset).setSelectorString("JMSCorrelationID = '"+requestCorrelationString+"'");
                return true;
            } else {
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsCorrelationIdScheme.Runtime.str.2", new Object[]{receiverAsset.getClass()}), null);
            }
        }

    }

    /**
     * Returning false from requiresSeparateRequestResponseSteps lets JmsBuilderPubSub build
     * request and reply as one step.
     */
    private static final ClientSideBuilder clientSideBuilder = new ClientSideBuilder() {
        public boolean requiresSeparateRequestResponseSteps() {
            return false;
        }

        public boolean supportsNode(TestNode request, TestNode response) {
            return (request instanceof JMSNode) && (response instanceof JMSNode);
        }

        public TestNode setupRequestStep(TestNode pub, TestCase tc) throws LisaException {
            JMSNode jmsNode = MessagingModelUtils.ensureInstance(pub, JMSNode.class);
            // The dataset supplies a fresh UNIQUE_ID value for the test, which both the header
            // below and the reply selector refer to.
            MessagingModelUtils.createUniqueKeyDataSet(tc, pub, "UNIQUE_ID");
            ParameterList props = jmsNode.getCustomProps();
            if (props == null)
                props = JMSEngine.buildDefaultMessageProperties();
            // A step with no custom properties starts from the default JMS message properties so
            // that the other defaults are kept.
            props.setParameterValue("JMSCorrelationID", "{{UNIQUE_ID}}");
            jmsNode.setCustomProps(props);
            return pub;
        }

        public TestNode setupResponseStep(TestNode sub, TestCase tc) throws LisaException {
            JMSNode jmsNode = MessagingModelUtils.ensureInstance(sub, JMSNode.class);
            // Uses the same placeholder as the request header, so after substitution the reply
            // step only accepts messages carrying the ID that was just sent.
            jmsNode.setSelectorQuery("JMSCorrelationID = '{{UNIQUE_ID}}'");
            return sub;
        }

    };

    private static final ServiceSideBuilder serviceSideBuilder = new ServiceSideBuilder() {
        public TestNode setupServiceRequestSubscriberStep(TestNode sub, TestCase tc) throws LisaException {
            return null;
        }

        public TestNode setupServiceRequestConsumerStep(TestNode con, TestCase tc) throws LisaException {
            return null;
        }

        public TestNode setupServiceResponseStep(TestNode pub, TestCase tc) throws LisaException {
            return null;
        }

    };

}
