/*
 * Turns a recorded exchange with exactly one request and no response into a test case with a
 * single publish step. canProcess selects that shape. createTestCase builds the step through
 * addRequestNodes, links it between an optional start step and "end", and keeps a clone of it.
 * createDataSetRow later writes each row's request into that clone, so it needs createTestCase to
 * have run first on the same builder.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.NoTransNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * A simple {@link MessagingBuilder} that handles one request and no response (i.e. pub only).
 *
 */
public class JmsBuilderPubOnly implements MessagingBuilder<Message, Destination> {

    /**
     * Clone of the publish step made by createTestCase; createDataSetRow writes into it.
     */
    private TestNode pub;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canProcess(AssetContext context, RequestResponseInfo<Message, Destination> rri, ParameterList config, ParameterList dataset) {
        // Accepts only one request with an empty response list; for example, one request with one
        // response is rejected.
        return rri.getRequests().size() == 1 && rri.getResponses().isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TestNode createTestCase(AssetContext context, RequestResponseInfo<Message, Destination> rri, TestCase testCase, ParameterList config, ParameterList dataset) throws LisaException {
        // A start step exists only when a data set is given; it is added before the request so it
        // comes first in the test case.
        TestNode start = null;
        if (dataset != null) {
            start = MessagingModelUtils.createConsolidatedBaselineStartStep(testCase);
            testCase.addNode(start);
        }
        // The local pub shadows the field; this is the node actually placed in the test case.
        TestNode pub = addRequestNodes(context, rri, testCase, "Request", config, dataset);

        if (start != null) {
            start.setElseNode(pub.getName());
        }

        // With no response to wait for, the publish step leads straight to "end".
        pub.setElseNode("end");

        // The stored copy is a clone, so rows written later change the clone and not the step
        // already in the test case.
        this.pub = MessagingModelUtils.cloneNode(pub);
        return pub;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean createDataSetRow(AssetContext context, RequestResponseInfo<Message, Destination> rri, ParameterList config, ParameterList dataset) throws LisaException {
        // Only the first request is used; canProcess guarantees there is exactly one.
        MessagingOperation<Message, Destination> request = rri.getRequests().get(0).toSendOperation();

        request.writeToTestNode(context, pub, config, dataset);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TestNode addRequestNodes(AssetContext context, RequestResponseInfo<Message, Destination> rri, TestCase testCase, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        MessagingOperation<Message, Destination> request = rri.getRequests().get(0).toSendOperation();

        TestNode pub = request.createTestNode(context);
        
        // A null step from createTestNode stops the build with a LisaException.
        if (pub == null) {
        	throw new LisaException(ModuleESB.resources.get("autogen.jms.builder.JmsBuilderPubOnly.str.0"), null);
        }
        
        pub.setName(stepName);
        request.writeToTestNode(context, pub, config, dataset);

        testCase.addNode(pub);
        return pub;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TestNode addResponseNodes(AssetContext context, RequestResponseInfo<Message, Destination> rri, TestCase testCase, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        // Ignores the request/response info and adds a NoTransNode under the given step name.
        TestNode sub = new NoTransNode();
        sub.setName(stepName);
        testCase.addNode(sub);

        return sub;
    }

}
