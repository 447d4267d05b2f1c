/*
 * Extends the publish-only builder for one request and one response that is not marked temporary,
 * read by a separate receive step. The request side and the step chain come from the superclass.
 * addResponseNodes builds the receive step and keeps a clone in sub for createDataSetRow, so the
 * two must run in that order. For binary responses it adds a Base64 encode step that writes to
 * LASTRESPONSE, plus an assertion that compares it with the expected Base64 from the dataset or
 * from a static text step. It returns the last step of that chain, so the superclass links it to
 * "end".
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.CorrelationScheme;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.RequestResponseInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Base64;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

public class IbmMqBuilderPubSeparateSub extends IbmMqBuilderPubOnly {

    /**
     * Clone of the receive step, set in addResponseNodes and written to by createDataSetRow.
     */
    private TestNode sub;

    public boolean canProcess(AssetContext context, RequestResponseInfo<MQMessage, MQQueue> rri, ParameterList config, ParameterList dataset) {
        if ((rri.getRequests().size() == 1) && (rri.getResponses().size() == 1)) {
            MessagingOperation<MQMessage, MQQueue> response = rri.getResponses().get(0).getResponse();
            // Rejects the exchange when its single response is marked temporary.
            return !response.isTemp();
        } else {
            return false;
        }
    }

    public boolean createDataSetRow(AssetContext context, RequestResponseInfo<MQMessage, MQQueue> rri, ParameterList config, ParameterList dataSet) throws LisaException {
        // The superclass fills the request clone first, then the response values go into the sub
        // clone.
        super.createDataSetRow(context, rri, config, dataSet);
        MessagingOperation<MQMessage, MQQueue> response = rri.getResponses().get(0).getResponse().toReceiveOperation();
        response.writeToTestNode(context, sub, config, dataSet);
        return true;
    }

    public TestNode addResponseNodes(AssetContext context, RequestResponseInfo<MQMessage, MQQueue> rri, TestCase testCase, String stepName, ParameterList config, ParameterList dataSet) throws LisaException {
        MessagingOperation<MQMessage, MQQueue> response = rri.getResponses().get(0).getResponse().toReceiveOperation();
        CorrelationScheme correlationScheme = rri.getResponses().get(0).getCorrelationScheme();
        TestNode sub = response.createTestNode(context);
        sub.setName(stepName);
        response.writeToTestNode(context, sub, config, dataSet);
        // The clone is taken right after writing values, before the binary steps and correlation
        // setup change the step.
        this.sub = MessagingModelUtils.cloneNode(sub);

        // a binary response is encoded as Base64 and compared against the expected Base64 payload
        TestNode lastStep = null;
        if (response.getMessagePayload() instanceof byte[]) {
            // Reads the received bytes under the step's name. With stepName "Response" this is
            // "lisa.Response.mq.bytes".
            String bytesProp = "lisa." + sub.getName() + ".mq.bytes";
            String base64Property = ((IbmMqOperation) response).getOperationPrefix(context) + "payload.bytes";
            // The encode step stores the Base64 of the received bytes in LASTRESPONSE, which both
            // assertions below read.
            TestNode b64Step = MessagingModelUtils.createBase64EncodeStep("Response Encode", "Encodes the binary response in Base64", bytesProp, "LASTRESPONSE");

            if (dataSet != null) {
                testCase.addNode(sub);
                testCase.addNode(b64Step);

                // set the else nodes
                sub.setElseNode(b64Step.getName());

                // create a new assert for the received message
                MessagingModelUtils.createPropertiesEqualAssertion(b64Step, "Check Base64 Response", base64Property, "LASTRESPONSE");
            } else {
                // this is a static message, add a static text step
                TestNode textStep = MessagingModelUtils.createParseTextStep("Expected Response", "Contains the base64 representation of the expected binary response payload", Base64.encodeBytes((byte[]) response.getMessagePayload()));

                TestNode logStep = null;
                String displayPayload = ((IbmMqOperation) response).getDisplayPayload();
                if (!StrUtil.isEmpty(displayPayload)) {
                    logStep = MessagingModelUtils.createLogStep("Expected Response Text", "This contains the text portions of the expected binary response, for information purposes only", "The text portions of the expected binary response:\n\n" + displayPayload);
                }

                testCase.addNode(sub);
                testCase.addNode(textStep);
                if (logStep != null) testCase.addNode(logStep);
                testCase.addNode(b64Step);

                // set the else nodes
                sub.setElseNode(textStep.getName());
                if (logStep != null) {
                    textStep.setElseNode(logStep.getName());
                    logStep.setElseNode(b64Step.getName());
                } else {
                    textStep.setElseNode(b64Step.getName());
                }

                // create a new assert for the received message
                MessagingModelUtils.createPropertiesEqualAssertion(b64Step, "Check Base64 Response", "lisa." + textStep.getName() + ".rsp", "LASTRESPONSE");
            }

            lastStep = b64Step;
        } else {
            lastStep = sub;
            // A text payload needs no extra steps, so the receive step is also the last step.
            testCase.addNode(sub);
        }

        // let the correlation scheme set up the response step
        if ((correlationScheme != null) && (correlationScheme.getClientSideBuilder() != null)) {
            // The correlation scheme always works on the receive step, even when the chain ends at
            // the encode step.
            correlationScheme.getClientSideBuilder().setupResponseStep(sub, testCase);
        }

        // The superclass sets this step's else node to "end". In the binary case that is the
        // encode step, while the receive step already points onward.
        return lastStep;
    }
}
