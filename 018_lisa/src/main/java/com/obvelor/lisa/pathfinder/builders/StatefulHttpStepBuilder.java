package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.test.URLTrans;
import com.obvelor.util.ParameterList;

import java.util.Map;

/**
 * <p>Builds LISA
 * URLTrans test steps from a given HTTP frame.  The request extracted
 * from the frame is entered as an input field. This can then
 * be examined and modified before added to the test case.</p> <p>If
 * enabled, the step built will test for the response code in the
 * HTTP frame.</p>
 */
public class StatefulHttpStepBuilder extends AbstractStatefulStepBuilder {
    @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    /** Array of supported frame categories */
    private static final int[] s_categories = new int[] {
            20,
            21};

    /** Name of environment parameter for server */
    private static final String SERVER_PARAM = "SERVER";
    /** Name of environment parameter for port */
    private static final String PORT_PARAM = "PORT";

    /** HTTP frame representation */
    private HttpRequest m_httpRequest;

    /**
     * @see com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder#setSourceFrame(TransactionFrame)
     */
    @Override
    public void setSourceFrame(TransactionFrame sourceFrame) {
        super.setSourceFrame(sourceFrame);
        m_httpRequest = new HttpRequest(sourceFrame);
    }

    /**
     * @see com.obvelor.lisa.pathfinder.StepBuilder#getSupportedCategories()
     */
    @Override
    public int[] getSupportedCategories() {
        return s_categories;
    }

    /**
     * @see AbstractStatefulStepBuilder#setInputFields(java.util.Map)
     */
    @Override
    protected void setInputFields(Map<String, String> fields) {
        fields.put("TransactionFrame.request", m_httpRequest.getRequest());
    }

    /**
     * @see com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder#setOutputFields(java.util.Map)
     */
    @Override
    protected void setOutputFields(Map<String, String> fields) {
        fields.put("TransactionFrame.response", m_httpRequest.getResponse());
    }

    /**
     * @see com.obvelor.lisa.pathfinder.StepBuilder#buildStep(TestCaseBuilder,
     *      TransactionFrame, Map)
     */
    @Override
    public void buildStep(StatefulTestCaseBuilder testCaseBuilder, TransactionFrame rootFrame, Map<String, String> fields) {
        // Without a raw URL no step is added at all, and the call returns without an error.
        if (m_httpRequest.getRawUrl() == null)
            return;

        URLTrans httpStep = new URLTrans();
        // The step URL comes from the root frame state, not from m_httpRequest, so the two frames
        // may differ.
        String url = XMLUtils.getSimpleElementText(rootFrame.getState(), "Url");
        httpStep.setName(testCaseBuilder.addStepName(rootFrame));

        httpStep.setURL(testCaseBuilder.getConfigBuilder().parameterizeURL(url, SERVER_PARAM, PORT_PARAM));

        // This takes no step argument; it must run before the headers are copied so any
        // authorization header it adds is included.
        HttpSupport.addAutorizationToHttpHeader(testCaseBuilder, m_httpRequest);
        
        HttpSupport.addRequestHeadersToStep(httpStep, m_httpRequest.getHeaders());

        // no persistent header fields
        httpStep.setPersistentHeaderFields(new ParameterList());

        // check if the command is post
        if ("post".equals(StringUtils.safeString(m_httpRequest.getVerb()).toLowerCase())) {
            // The request body is read from the editable fields, not from the frame, so user
            // changes reach the step.
            String req = fields.get("TransactionFrame.request");

            // Trim surrounding whitespace and line breaks from the request
            if (!StringUtils.isEmpty(req))
                req = req.trim();

            // req may still be null or empty here when the field is absent.
            httpStep.setPostArgs(new ParameterList(req, false));
        }

        String argValue = rootFrame.getArgumentValue("content-type");
        if (!StringUtils.isEmpty(argValue))
            httpStep.setFullPostContentType(argValue);

        // Assertions
        if (getResponseCodeAssertion() > 0)
            HttpSupport.addResponseCodeAssertToStep(httpStep, m_httpRequest.getResponseCode(), getResponseCodeAssertion(), false);

        // SSL support
        String sslInfo = XMLUtils.getSimpleElementText(rootFrame.getState(), "sslInfo");
        // The null check comes first because isEmpty is not relied on to handle null.
        if (sslInfo != null && !StringUtils.isEmpty(sslInfo)) {
            String keystorePath = XMLUtils.getSimpleElementText(sslInfo, "ssl-keystore-file");
            String keystorePassword = XMLUtils.getSimpleElementText(sslInfo, "ssl-keystore-password");
            String keyPassword = XMLUtils.getSimpleElementText(sslInfo, "ssl-key-password");
            String alias = XMLUtils.getSimpleElementText(sslInfo, "ssl-alias");
            
            // Both passwords are stored under _enc keys, but SSLInfo refers to the names without
            // the suffix.
            testCaseBuilder.addConfigProperty("ssl-keystore-file", keystorePath);
            testCaseBuilder.addConfigProperty("ssl-keystore-password_enc", keystorePassword);
            testCaseBuilder.addConfigProperty("ssl-alias", alias);
            testCaseBuilder.addConfigProperty("ssl-key-password_enc", keyPassword);
            
            SSLInfo sslConfInfo = new SSLInfo(
                    "{{ssl-keystore-file}}",
                    "{{ssl-keystore-password}}", 
                    "{{ssl-key-password}}",
                    "{{ssl-alias}}");
            
            httpStep.setSslInfo(sslConfInfo);
        }

        String thinkTime = XMLUtils.getSimpleElementText(rootFrame.getState(), "ThinkTime");
        if (thinkTime != null && !StringUtils.isEmpty(thinkTime)) {
            httpStep.setThink(thinkTime);
        }

        // addStep must come before getLastStep, or the assertion would attach to the previous
        // step.
        testCaseBuilder.addStep(httpStep, rootFrame, m_outputFields.get("TransactionFrame.response"));
        if (getResponseContentAssertion() > 0)
            testCaseBuilder.getLastStep().addResponseAssertion(20, getResponseContentAssertion(), getResponseCompareMode(), 
                    null);
    }
}
