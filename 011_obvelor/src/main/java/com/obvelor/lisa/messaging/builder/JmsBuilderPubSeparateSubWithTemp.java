/*
 * Builds the test steps for one JMS request whose single reply arrives on a temporary destination,
 * as three linked steps: a subscriber, a publisher and a consumer. The subscriber is created from
 * the request operation but filled with the receive settings while the context's async flag is on,
 * so it is set up before anything is published. createTestCase chains start, subscriber,
 * publisher, consumer and end through else links, then keeps clones of the three steps in fields.
 * createDataSetRow writes into those clones, so it needs createTestCase to have run first on the
 * same instance.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * Request/Reply with the <b>Reply-To using a temp destination</b>, with the
 * subscription executed first, and the <b>Publisher and Subscriber in separate steps</b>.
 */
public class JmsBuilderPubSeparateSubWithTemp implements MessagingBuilder<Message, Destination> {

    /**
     * Shared between the node-building methods and createDataSetRow; after createTestCase they
     * hold clones, not the nodes added to the test case.
     */
    private TestNode sub, pub, con;

    /** {@inheritDoc} */
    public boolean canProcess(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, ParameterList config, ParameterList dataset) {
        // Only an exchange of exactly one request and one response fits; two responses, for
        // example, return false.
        if (rri.getRequests().size() != 1 || rri.getResponses().size() != 1)
            return false;
        MessagingOperation<?, Destination> response = rri.getResponses().get(0).getResponse();
        // A reply on a non-temporary destination is left to other builders.
        if (!response.isTemp())
            return false;
        return true;
    }

    /** {@inheritDoc} */
    public TestNode createTestCase(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, TestCase tc, ParameterList config, ParameterList dataset) throws LisaException {
        // The baseline start step is added only when a dataset is given, and it then leads to the
        // subscriber.
        TestNode start = null;
        if (dataset != null) {
            start = MessagingModelUtils.createConsolidatedBaselineStartStep(tc);
            tc.addNode(start);
        }
        // Besides returning the publisher, this call stores the new subscriber in the sub field,
        // which the next line reads.
        pub = addRequestNodesCommon(ctx, rri, tc, config, dataset);
        if( start != null )
            start.setElseNode(sub.getName());   // only one request
        con = addResponseNodes(ctx, rri, tc, "Response", config, dataset);
        // With a dataset the flow becomes start, Request-Subscribe, Request-Publish, Response,
        // end.
        pub.setElseNode(con.getName());         // only one response
        con.setElseNode("end");
        // Keep copies of the placed nodes; the dataset rows are written into these copies.
        sub = MessagingModelUtils.cloneNode(sub);
        pub = MessagingModelUtils.cloneNode(pub);
        con = MessagingModelUtils.cloneNode(con);
        // The consumer is returned as the last node of the group.
        return con;
    }
    
    /** {@inheritDoc} */
    public boolean createDataSetRow(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, ParameterList config, ParameterList dataset) throws LisaException {
        MessagingOperation<?, Destination> request = rri.getRequests().get(0).toSendOperation();
        MessagingOperation<?, Destination> response = rri.getResponses().get(0).getResponse().toReceiveOperation();
        // The receive settings go to the subscriber and consumer only while the async flag is on;
        // the finally block clears it even when a write throws, so the publisher write below never
        // sees it.
        JmsAssetConstants.setIsAsync(ctx,true);
        try {
            response.writeToTestNode(ctx, sub, config, dataset);
        } finally {
            JmsAssetConstants.clearIsAsync(ctx);
        }
        // The request settings are written without the async flag, matching how the publisher was
        // built.
        request.writeToTestNode(ctx, pub, config, dataset);
        JmsAssetConstants.setIsAsync(ctx,true);
        try {
            response.writeToTestNode(ctx, con, config, dataset);
        } finally {
            JmsAssetConstants.clearIsAsync(ctx);
        }
        return true;
    }

    /** {@inheritDoc} */
    public TestNode addRequestNodes(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, TestCase tc, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        // Note that we always return the last node in the group
        // No-op carries the step name and leads to the subscriber step
        TestNode no = MessagingModelUtils.createNoopStep(stepName,
            "The Request must be split into two steps, an asynchronous receiver and a publisher.");
        // The no-op carries the caller's step name, so a jump to that name enters the group before
        // the subscriber.
        tc.addNode(no);
        TestNode tn = addRequestNodesCommon(ctx, rri, tc, config, dataset);
        // sub was just assigned by addRequestNodesCommon.
        no.setElseNode(sub.getName());
        return tn;
    }
    
    /**
     * Builds and adds the subscriber, then the publisher, links subscriber to publisher and
     * returns the publisher; the local pub hides the field, so only callers decide whether to
     * store it.
     */
    private TestNode addRequestNodesCommon(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, TestCase tc, ParameterList config, ParameterList dataset) throws LisaException {
        MessagingOperation<?, Destination> request = rri.getRequests().get(0).toSendOperation();
        MessagingOperation<?, Destination> response = rri.getResponses().get(0).getResponse().toReceiveOperation();
        JmsAssetConstants.setIsAsync(ctx,true);
        try {
            sub = request.createTestNode(ctx);
            sub.setName("Request-Subscribe");
            response.writeToTestNode(ctx,sub,config,dataset);
        } finally {
            JmsAssetConstants.clearIsAsync(ctx);
        }
        // The subscriber is added ahead of the publisher so the subscription exists before the
        // request is sent.
        tc.addNode(sub);
        TestNode pub = request.createTestNode(ctx);
        pub.setName("Request-Publish");
        request.writeToTestNode(ctx,pub,config,dataset);
        tc.addNode(pub);
        sub.setElseNode(pub.getName());
        return pub;
    }

    /** {@inheritDoc} */
    public TestNode addResponseNodes(AssetContext ctx, RequestResponseInfo<Message, Destination> rri, TestCase tc, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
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
