/*
 * Builds a two-step test case, publish then receive, for an exchange with one request and one
 * response on a non-temporary destination. canProcess selects that shape. createTestCase chains an
 * optional start step, Request, Response and "end", and keeps clones of both steps.
 * createDataSetRow writes each row's request and response into those clones, so it needs
 * createTestCase to have run first. A correlation scheme taken from the response may adjust both
 * steps through its client-side builder.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * A typical implementation of {@link MessagingBuilder} that handles one request and one response.
 *
 */
public class JmsBuilderPubSeparateSub implements MessagingBuilder<Message, Destination> {

    /**
     * Clones of the request and response steps from createTestCase, written to by
     * createDataSetRow.
     */
    private TestNode pub;
    private TestNode sub;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canProcess(AssetContext context, RequestResponseInfo<Message, Destination> rri, ParameterList config, ParameterList dataset) {
        // Needs exactly one request and one response.
        if (rri.getRequests().size() == 1 && rri.getResponses().size() == 1) {
            MessagingOperation<Message, Destination> response = rri.getResponses().get(0).getResponse();

            // A response marked temporary is rejected here and left to another builder; only a
            // non-temporary response is accepted.
            if (response.isTemp()) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TestNode createTestCase(AssetContext context, RequestResponseInfo<Message, Destination> rri, TestCase testCase, ParameterList config, ParameterList dataset) throws LisaException {
        // The start step is created only with a data set and is added before the other steps.
        TestNode start = null;
        if (dataset != null) {
            start = MessagingModelUtils.createConsolidatedBaselineStartStep(testCase);
            testCase.addNode(start);
        }
        // Request is added before Response, so the test case holds the steps in that order.
        TestNode pub = addRequestNodes(context, rri, testCase, "Request", config, dataset);
        TestNode sub = addResponseNodes(context, rri, testCase, "Response", config, dataset);

        if (start != null) {
            start.setElseNode(pub.getName());
        }

        // Links the chain: start (if any), then Request, then Response, then "end".
        pub.setElseNode(sub.getName());

        sub.setElseNode("end");

        // Clones are stored so later rows are written to copies, not to the steps already in the
        // test case.
        this.pub = MessagingModelUtils.cloneNode(pub);
        this.sub = MessagingModelUtils.cloneNode(sub);
        // Returns the response step, the last step of the chain.
        return sub;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean createDataSetRow(AssetContext context, RequestResponseInfo<Message, Destination> rri, ParameterList config, ParameterList dataset) throws LisaException {
        MessagingOperation<Message, Destination> request = rri.getRequests().get(0).toSendOperation();
        // The response is converted to a receive operation, matching how addResponseNodes builds
        // the step.
        MessagingOperation<Message, Destination> response = rri.getResponses().get(0).getResponse().toReceiveOperation();

        request.writeToTestNode(context, pub, config, dataset);
        response.writeToTestNode(context, sub, config, dataset);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TestNode addRequestNodes(AssetContext context, RequestResponseInfo<Message, Destination> rri, TestCase testCase, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        MessagingOperation<Message, Destination> request = rri.getRequests().get(0).toSendOperation();
        // The correlation scheme comes from the response entry, even though it is applied to the
        // request step here.
        CorrelationScheme correlationScheme = rri.getResponses().get(0).getCorrelationScheme();


        TestNode pub = request.createTestNode(context);
        pub.setName(stepName);
        request.writeToTestNode(context, pub, config, dataset);

        // The scheme may be null or have no client-side builder; then the request step is left as
        // written.
        if (correlationScheme != null && correlationScheme.getClientSideBuilder() != null) {
            correlationScheme.getClientSideBuilder().setupRequestStep(pub, testCase);
        }

        testCase.addNode(pub);
        return pub;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TestNode addResponseNodes(AssetContext context, RequestResponseInfo<Message, Destination> rri, TestCase testCase, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        // Built the same way as the request step, but from the response converted to a receive
        // operation.
        MessagingOperation<Message, Destination> response = rri.getResponses().get(0).getResponse().toReceiveOperation();
        CorrelationScheme correlationScheme = rri.getResponses().get(0).getCorrelationScheme();

        TestNode sub = response.createTestNode(context);
        sub.setName(stepName);
        response.writeToTestNode(context, sub, config, dataset);

        // Lets the same correlation scheme adjust the response step, pairing it with the setup
        // applied to the request step.
        if (correlationScheme != null && correlationScheme.getClientSideBuilder() != null) {
            correlationScheme.getClientSideBuilder().setupResponseStep(sub, testCase);
        }

        testCase.addNode(sub);
        return sub;
    }

}
