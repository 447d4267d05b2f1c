/*
 * Builds a test case from a recorded exchange that has exactly one request and no responses.
 * createTestCase adds an optional consolidated start step when a dataset is given, then the
 * request steps, then a placeholder response step. It chains them through else nodes toward "end".
 * addRequestNodes keeps a clone of the send step in pub, and createDataSetRow later writes dataset
 * values into that clone, so it must run after createTestCase. A binary request payload is sent
 * through Base64 steps. With a dataset, a decode step reads Base64 from a property. Without one, a
 * static text step, an optional log step and a decode step come before the send.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.CorrelationScheme;
import com.obvelor.lisa.messaging.builder.MessagingBuilder;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.RequestResponseInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.NoTransNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Base64;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

public class IbmMqBuilderPubOnly implements MessagingBuilder<MQMessage, MQQueue> {

    /**
     * Clone of the send step made by the latest addRequestNodes call. It is null until then.
     */
    protected TestNode pub;

    public boolean canProcess(AssetContext context, RequestResponseInfo<MQMessage, MQQueue> rri, ParameterList config, ParameterList dataset) {
        // Accepts only exactly one request with an empty response list.
        return (rri.getRequests().size() == 1) && rri.getResponses().isEmpty();
    }

    public TestNode createTestCase(AssetContext context, RequestResponseInfo<MQMessage, MQQueue> rri, TestCase testCase, ParameterList config, ParameterList dataset) throws LisaException {
        TestNode start = null;

        // add uber start step
        if (dataset != null) {
            start = MessagingModelUtils.createConsolidatedBaselineStartStep(testCase);
            testCase.addNode(start);
        }

        // In every branch of addRequestNodes, the first request step carries the name "Request".
        // It is the send step for text payloads, the decode step for binary payloads with a
        // dataset, and the text step for static binary payloads. The start step's else node
        // therefore reaches it.
        TestNode pub = addRequestNodes(context, rri, testCase, IbmMqModelUtils.STEP_NAME_REQUEST, config, dataset);
        TestNode sub = addResponseNodes(context, rri, testCase, IbmMqModelUtils.STEP_NAME_RESPONSE, config, dataset);

        if (start != null) {
            start.setElseNode(IbmMqModelUtils.STEP_NAME_REQUEST);
        }

        // The send step continues to the "Response" step, and that step goes to "end". Subclasses
        // may return a later step, which is then the one linked to "end".
        pub.setElseNode(IbmMqModelUtils.STEP_NAME_RESPONSE);
        sub.setElseNode("end");
        return sub;
    }

    public boolean createDataSetRow(AssetContext context, RequestResponseInfo<MQMessage, MQQueue> rri, ParameterList config, ParameterList dataSet) throws LisaException {
        // Only the first request is used. Its values go into the stored clone rather than the step
        // in the test case, and the method always reports success.
        MessagingOperation<MQMessage, MQQueue> request = (MessagingOperation) rri.getRequests().get(0).toSendOperation();
        request.writeToTestNode(context, this.pub, config, dataSet);
        return true;
    }

    public TestNode addRequestNodes(AssetContext context, RequestResponseInfo<MQMessage, MQQueue> rri, TestCase testCase, String stepName, ParameterList config, ParameterList dataSet) throws LisaException {
        MessagingOperation<MQMessage, MQQueue> request = (MessagingOperation) rri.getRequests().get(0).toSendOperation();
        // Uses the first response's correlation scheme when a response exists, otherwise the
        // sequential scheme. For this builder the response list is always empty.
        CorrelationScheme correlationScheme = (rri.getResponses().size() > 0) ? rri.getResponses().get(0).getCorrelationScheme() : MessagingModelUtils.SEQUENTIAL;

        // create the send step
        TestNode pub = request.createTestNode(context);
        request.writeToTestNode(context, pub, config, dataSet);
        pub.setName(stepName);

        // a binary payload is carried as Base64 and decoded into bytes before sending
        if (request.getMessagePayload() instanceof byte[]) {
            pub.setName("Request Send");
            // The prefixed "payload.bytes" property holds the Base64 text, and the prefixed
            // "payload" property receives the decoded bytes that the send step uses.
            String base64Property = ((IbmMqOperation) request).getOperationPrefix(context) + "payload.bytes";
            String bytesProperty = ((IbmMqOperation) request).getOperationPrefix(context) + "payload";

            if (dataSet != null) {
                // The decode step takes the plain step name, so the chain entry point named
                // "Request" is this step. The send step was renamed "Request Send" just above.
                TestNode b64Step = MessagingModelUtils.createBase64DecodeStep(stepName, "Decodes the Base64 request into bytes", base64Property, bytesProperty);

                // Nodes are added in execution order, decode before send.
                testCase.addNode(b64Step);
                testCase.addNode(pub);

                // set the else nodes
                b64Step.setElseNode(pub.getName());
            } else {
                // this is a static message, add a static text step
                TestNode textStep = MessagingModelUtils.createParseTextStep("Request", "Contains the base64 representation of the binary request payload", Base64.encodeBytes((byte[]) request.getMessagePayload()));

                TestNode logStep = null;
                String displayPayload = ((IbmMqOperation) request).getDisplayPayload();
                if (!StrUtil.isEmpty(displayPayload)) {
                    logStep = MessagingModelUtils.createLogStep("Request Text", "This contains the text portions of the binary request, for information purposes only", "The text portions of the binary request:\n\n" + displayPayload);

                }

                // Decodes the text step's response property, so the bytes come from the static
                // Base64 text rather than from the dataset.
                TestNode b64Step = MessagingModelUtils.createBase64DecodeStep("Request Decode", "Decodes the Base64 request into bytes", "lisa." + textStep.getName() + ".rsp", bytesProperty);

                testCase.addNode(textStep);
                if (logStep != null) testCase.addNode(logStep);

                testCase.addNode(b64Step);
                testCase.addNode(pub);

                // set the else nodes
                if (logStep != null) {
                    // With readable text, the chain is text, then log, then decode, then send.
                    // Without it, the log step is skipped.
                    textStep.setElseNode(logStep.getName());
                    logStep.setElseNode(b64Step.getName());
                } else {
                    textStep.setElseNode(b64Step.getName());
                }

                b64Step.setElseNode(pub.getName());
            }
        } else {
            testCase.addNode(pub);
        }

        // let the correlation scheme set up the request step
        if ((correlationScheme != null) && (correlationScheme.getClientSideBuilder() != null)) {
            // The correlation scheme may adjust the send step and the test case, for example to
            // add correlation data.
            correlationScheme.getClientSideBuilder().setupRequestStep(pub, testCase);
        }

        // The clone is taken after correlation setup, so the stored copy includes the scheme's
        // changes.
        this.pub = MessagingModelUtils.cloneNode(pub);
        return pub;
    }

    public TestNode addResponseNodes(AssetContext context, RequestResponseInfo<MQMessage, MQQueue> rri, TestCase testCase, String stepName, ParameterList config, ParameterList dataset) throws LisaException {
        // create the no-trans
        TestNode sub = new NoTransNode();
        sub.setName(stepName);
        testCase.addNode(sub);
        return sub;
    }
}
