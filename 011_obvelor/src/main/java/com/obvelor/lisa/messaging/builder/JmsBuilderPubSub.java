/*
 * Builds one combined step that sends the single request and receives its reply from a
 * non-temporary destination in the same step. canProcess rejects temporary replies, correlation
 * schemes whose client-side builder asks for separate steps, and request and response bound to two
 * different session assets. Both createTestCase and addRequestNodes go through
 * addRequestResponseNodes, which adds the step, links it to end and keeps a clone in the pubsub
 * field. createDataSetRow writes the request and response settings into that clone, so one of
 * those builders must run first.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.jms.JmsOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.NoTransNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Request/Response with a non-temporary response destination, with the
 * <b>Publisher and Subscriber in the same step</b> and <b>using the same
 * session</b>.
 */
public class JmsBuilderPubSub extends JmsBuilderPubSeparateSub {

    /**
     * Clone of the combined step, set by addRequestResponseNodes and filled by createDataSetRow.
     */
    private TestNode pubsub;

    /** {@inheritDoc} */
    public boolean canProcess(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, ParameterList config, ParameterList dataset) {
        if (rri.getRequests().size() != 1 || rri.getResponses().size() != 1)
            return false;
        MessagingOperation<?, Destination> request = rri.getRequests().get(0);
        RequestResponseInfo.ResponseInfo<Message, Destination> response = rri.getResponses().get(0);
        if (response.getResponse().isTemp())
            return false;

        // Each link is checked for null before use; a scheme with no client-side builder, or one
        // whose builder returns false here, such as the correlation-ID scheme, passes.
        if (response.getCorrelationScheme() != null &&
            response.getCorrelationScheme().getClientSideBuilder() != null &&
            response.getCorrelationScheme().getClientSideBuilder().requiresSeparateRequestResponseSteps()) {
            return false;
        }

        // Request and response must not use differing sessions.
        Asset<? extends Session> requestSession = ((JmsOperation)request).getSessionAsset();
        Asset<? extends Session> responseSession = ((JmsOperation)response.getResponse()).getSessionAsset();
        if (requestSession != null && responseSession != null && !requestSession.equals(responseSession))
            return false;

        return true;
    }

    /** {@inheritDoc} */
    public TestNode createTestCase(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, TestCase tc, ParameterList config, ParameterList dataset) throws LisaException {
        // The single step is named "Request/Response".
        return addRequestResponseNodes(ctx, rri, tc, "Request/Response", config, dataset);
    }
    
    /** {@inheritDoc} */
    public boolean createDataSetRow(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, ParameterList config, ParameterList dataset) throws LisaException {
        MessagingOperation<?, Destination> request = rri.getRequests().get(0).toSendOperation();
        MessagingOperation<?, Destination> response = rri.getResponses().get(0).getResponse().toReceiveOperation();
        // Request settings are written first, then response settings, into the same cloned step.
        request.writeToTestNode(ctx, pubsub, config, dataset);
        response.writeToTestNode(ctx, pubsub, config, dataset);
        return true;
    }

    private TestNode addRequestResponseNodes(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, TestCase tc, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        MessagingOperation<?, Destination> request = rri.getRequests().get(0).toSendOperation();
        MessagingOperation<?, Destination> response = rri.getResponses().get(0).getResponse().toReceiveOperation();
        CorrelationScheme correlationScheme = rri.getResponses().get(0).getCorrelationScheme();
        TestNode start = null;
        if (dataset != null) {
            start = MessagingModelUtils.createConsolidatedBaselineStartStep(tc);
            tc.addNode(start);
        }
        // The step is created from the request operation; this local hides the field until the
        // clone is stored below.
        TestNode pubsub = request.createTestNode(ctx);
        pubsub.setName(stepName);
        request.toSendOperation().writeToTestNode(ctx, pubsub, config, dataset);
        response.writeToTestNode(ctx, pubsub, config, dataset);
        // The correlation hooks run on the same step for both roles, so a scheme can set a request
        // header and a reply selector on one node.
        if (correlationScheme != null && correlationScheme.getClientSideBuilder() != null) {
            correlationScheme.getClientSideBuilder().setupRequestStep(pubsub, tc);
            correlationScheme.getClientSideBuilder().setupResponseStep(pubsub, tc);
        }
        tc.addNode(pubsub);
        if( start != null )
            start.setElseNode(pubsub.getName());    // only one request
        // The step ends the test case directly, also when reached through addRequestNodes, which
        // likewise adds a start step when a dataset is given.
        pubsub.setElseNode("end");
        // Keep a copy of the placed node; the dataset rows are written into this copy.
        this.pubsub = MessagingModelUtils.cloneNode(pubsub);
        return pubsub;
    }

    /** {@inheritDoc} */
    public TestNode addRequestNodes(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, TestCase tc, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        // Returns the combined request/response node
        return addRequestResponseNodes(ctx, rri, tc, stepName, config, dataset);
    }

    /** {@inheritDoc} */
    public TestNode addResponseNodes(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, TestCase tc, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        // No-op added as the response is handled by the combined request node
        TestNode sub = new NoTransNode();
        sub.setName(stepName);
        tc.addNode(sub);
        return sub;
    }

}
