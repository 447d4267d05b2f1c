/*
 * Builds one combined step that sends the single request and receives its reply from a temporary
 * destination, with the step's Reply-To handling turned off. canProcess accepts only temporary
 * replies whose request and response do not use two different session assets. createTestCase adds
 * the step between an optional baseline start and end, and keeps a clone in the pubsub field that
 * createDataSetRow later fills. addRequestNodes builds the same step under the async flag but sets
 * no links and leaves the field as it was.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.jms.JmsOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Request/Reply with a temporary response destination, with the <b>Publisher
 * and Subscriber in the same step</b> and <b>not using differing sessions</b>.
 */
public class JmsBuilderPubSubWithTemp implements MessagingBuilder<Message, Destination> {

    /**
     * Clone set by createTestCase; createDataSetRow writes into it, so createTestCase must run
     * first on the same instance.
     */
    private TestNode pubsub;

    /** {@inheritDoc} */
    public boolean canProcess(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, ParameterList config, ParameterList dataset) {
        // Only exactly one request and one response fit; any other count returns false.
        if (rri.getRequests().size() != 1 || rri.getResponses().size() != 1)
            return false;
        MessagingOperation<?, Destination> request = rri.getRequests().get(0);
        MessagingOperation<?, Destination> response = rri.getResponses().get(0).getResponse();
        // Reverse of the temp test in JmsBuilderPubSub, so a pairing fits at most one of the two
        // builders.
        if (!response.isTemp())
            return false;

        // Request and response must not use differing sessions.
        Asset<? extends Session> requestSession = ((JmsOperation)request).getSessionAsset();
        // Either session being null passes; only two non-null, unequal session assets reject the
        // pairing.
        Asset<? extends Session> responseSession = ((JmsOperation)response).getSessionAsset();
        if (requestSession != null && responseSession != null && !requestSession.equals(responseSession))
            return false;

        return true;
    }

    /** {@inheritDoc} */
    public TestNode createTestCase(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, TestCase tc, ParameterList config, ParameterList dataset) throws LisaException {
        // The baseline start step is made only when a dataset is given and then leads to the
        // combined step.
        TestNode start = null;
        if (dataset != null) {
            start = MessagingModelUtils.createConsolidatedBaselineStartStep(tc);
            tc.addNode(start);
        }
        TestNode pubsub = createRequestNodeCommon(ctx, rri, "Request/Response", config, dataset);
        tc.addNode(pubsub);
        if( start != null )
            start.setElseNode(pubsub.getName()); // only one request
        // The combined step is the last step before end.
        pubsub.setElseNode("end");
        // Keep a copy of the placed node; the dataset rows are written into this copy.
        this.pubsub = MessagingModelUtils.cloneNode(pubsub);
        return pubsub;
    }
    
    /** {@inheritDoc} */
    public boolean createDataSetRow(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, ParameterList config, ParameterList dataset) throws LisaException {
        MessagingOperation<?, Destination> request = rri.getRequests().get(0).toSendOperation();
        MessagingOperation<?, Destination> response = rri.getResponses().get(0).getResponse().toReceiveOperation();
        // Request settings go in before response settings, in the same order used when the step
        // was built.
        request.writeToTestNode(ctx, pubsub, config, dataset);
        response.writeToTestNode(ctx, pubsub, config, dataset);
        return true;
    }

    /** {@inheritDoc} */
    public TestNode addRequestNodes(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, TestCase tc, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        // Unlike createTestCase, the step is built with the async flag on; the finally block
        // clears it even if building throws.
        JmsAssetConstants.setIsAsync(ctx, true);
        TestNode pubsub;
        try {
            pubsub = createRequestNodeCommon(ctx, rri, stepName, config, dataset);
        } finally {
            JmsAssetConstants.clearIsAsync(ctx);
        }
        // The step is added without else links, so the caller must link it.
        tc.addNode(pubsub);
        return pubsub;
    }
    
    /**
     * Creates the step from the send operation, writes request then receive settings into it, and
     * returns it without adding it to the test case.
     */
    private TestNode createRequestNodeCommon(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        MessagingOperation<?, Destination> request = rri.getRequests().get(0).toSendOperation().toSendOperation();
        MessagingOperation<?, Destination> response = rri.getResponses().get(0).getResponse().toReceiveOperation().toReceiveOperation();

        // The cast further down needs this node to be a JMSNode, or it throws ClassCastException.
        TestNode pubsub = request.createTestNode(ctx);
        pubsub.setName(stepName);
        request.writeToTestNode(ctx, pubsub, config, dataset);
        response.writeToTestNode(ctx, pubsub, config, dataset);
        ((JMSNode)pubsub).setReplyToEnabled(false); // Reply-To disabled explicitly
        
        // Callers add the returned step to the test case themselves.
        return pubsub;
    }

    /** {@inheritDoc} */
    public TestNode addResponseNodes(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, TestCase tc, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        // Builds the receiver step from the receive operation under the async flag and adds it
        // under the given name; callers set its else link.
        TestNode con;
        MessagingOperation<?, Destination> response = rri.getResponses().get(0).getResponse().toReceiveOperation();
        JmsAssetConstants.setIsAsync(ctx,true);
        try {
            con = response.createTestNode(ctx);
            con.setName(stepName);
            response.writeToTestNode(ctx,con,config,dataset);
        } finally {
            JmsAssetConstants.clearIsAsync(ctx);
        }
        tc.addNode(con);
        return con;
    }
}
