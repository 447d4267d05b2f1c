/*
 * Turns a captured HTTP frame into a REST test step. setSourceFrame wraps the frame in an
 * HttpRequest. setInputFields stores the request body and calls setInputFields4RestURL, which
 * splits the raw URL into a base, numbered path-segment fields and named query fields. That call
 * sets urlBase and inputURLIndexFieldCount, and assembleURLWithURLInputField reads both later, so
 * setInputFields must run before buildStep. buildStep parameterizes server and port and, when
 * parameterization is enabled and a field holds a {{...}} reference, rebuilds the URL from the
 * input fields. It then sets content, method, headers, assertions and think time before adding the
 * step.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.pathfinder.builders.parameter.ParamElement;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.ws.nx.NxContent;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.rest.RESTNode;
import com.obvelor.lisa.ws.rest.RESTNodeBase;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * <p>Builds LISA REST test steps from a given HTTP frame.  The
 * request and the URL parts extracted from the frame are entered as input fields.
 * This can then be examined and modified before added to the test
 * case.</p> <p>If enabled, the step built will test for the response
 * code in the HTTP frame.</p>
 */

public class StatefulRESTStepBuilder extends AbstractStatefulStepBuilder {
    @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    /**
     * Used only to log the skipped HTML response assertion in buildStep.
     */
    private static Log log = Log.getLogger(StatefulRESTStepBuilder.class.getName());

    /**
     * Array of supported frame categories
     */
    private static final int[] s_categories = new int[]{
            24,
    };

    /**
     * Name of environment parameter for server
     */
    private static final String SERVER_PARAM = "WSSERVER";
    /**
     * Name of environment parameter for port
     */
    private static final String PORT_PARAM = "WSPORT";

    /**
     * HTTP frame representation
     */
    private HttpRequest m_httpRequest;

    /**
     * Base URL of the REST service, up to and including the first path segment.
     */
    private String urlBase;

    /**
     * Number of input index field for URL.
     */
    private int inputURLIndexFieldCount = 0;

    /**
     * @see com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder#setSourceFrame(com.obvelor.lisa.remote.transactions.TransactionFrame)
     */
    @Override
    public void setSourceFrame(TransactionFrame sourceFrame) {
        // The superclass stores the frame first; the HttpRequest wrapper then supplies the URL,
        // body, headers and response for the other methods.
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
        // The request body is stored under the same key that buildStep reads back as requestText.
        fields.put("TransactionFrame.request", m_httpRequest.getRequest());
        setInputFields4RestURL(m_httpRequest.getRawUrl(), fields);
    }

    // parsing URL into entryURL and input field of URL index.
    public void setInputFields4RestURL(String url, Map<String, String> fields) {
        // split off the query string
        int index = url.lastIndexOf("?");
        // Stays empty when the URL has no "?", which skips the query-field loop below.
        String urlKeyValue = "";
        if (index != -1) {
            urlKeyValue = url.substring(index + 1);
            url = url.substring(0, index);
        }

        // rest of the url is of the form scheme://host:port/service/...
        urlBase = url;
        // urlBase defaults to the whole URL and is narrowed only when the URL has a scheme and at
        // least two slashes after the host.
        index = url.lastIndexOf("://");
        if (index != -1) {
            String temp = url.substring(index + 3);

            index = temp.indexOf("/"); // host and service/
            if (index != -1) {
                temp = temp.substring(index + 1);

                index = temp.indexOf("/"); // service and end of the string
                if (index != -1) {
                    temp = temp.substring(index + 1); // path after the first segment
                    urlBase = url.substring(0, url.length() - temp.length());

                    // the first step is a entry URL, no input fields for its path.
                    if (!this.getIsFirstStep()) {
                        // For temp "a/b" this puts URI.0="a" and URI.1="b" and sets the count to
                        // 2. StringTokenizer skips empty segments, so "a//b" also yields two
                        // fields. On the first step the count is not touched.
                        StringTokenizer st = new StringTokenizer(temp, "/");
                        index = 0;
                        while (st.hasMoreElements()) {
                            fields.put("TransactionFrame.URI." + index, (String) st.nextElement());
                            index++;
                        }
                        inputURLIndexFieldCount = index;
                    }
                }
            }
        }

        // get URL search query fields.
        if (!StringUtils.isEmpty(StringUtils.safeString(urlKeyValue))) {
            // For "x=1&y=2" this adds URI.x="1" and URI.y="2". Tokens without "=" are dropped, and
            // a repeated key keeps its last value.
            StringTokenizer st = new StringTokenizer(urlKeyValue, "&");
            index = 0;
            while (st.hasMoreElements()) {
                String token = (String) st.nextElement();
                // The split is at the first "=", so "a=b=c" gives key "a" and value "b=c".
                index = token.indexOf("=");
                if (index != -1) {
                    String key = token.substring(0, index);
                    String value = token.substring(index + 1);
                    fields.put("TransactionFrame.URI." + key, value);
                }
            }
        }
    }

    // whether any input field holds a {{property}} reference.
    public boolean isURLFieldContainParameter() {

        // A value counts only if, once trimmed, it both starts with "{{" and ends with "}}".
        // "{{id}}" matches; "x{{id}}" does not.
        Map<String, String> fields = getStatefulInputFields();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String value = entry.getValue();
            if (value != null && value.trim().startsWith("{{") && value.trim().endsWith("}}")) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the text after the last dot parses as an int, e.g. "TransactionFrame.URI.3". False
     * for "TransactionFrame.URI.page", for keys without a dot, and for empty or null keys.
     */
    public static boolean isIndexInputField(String inputKey) {
        if (StringUtils.isEmpty(StringUtils.safeString(inputKey)))
            return false;

        int index = inputKey.lastIndexOf(".");

        if (index != -1) {
            try {
                Integer.parseInt(inputKey.substring(index + 1));
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        } else
            return false;
    }

    /**
     * Returns the text after the last dot, e.g. "x" for "TransactionFrame.URI.x". Any key
     * containing the request key is returned whole.
     */
    public static String getInputFieldNormalizedkey(String inputKey) {
        if (inputKey.contains("TransactionFrame.request"))
            return inputKey;
        int index = inputKey.lastIndexOf(".");

        if (index != -1)
            return inputKey.substring(index + 1);
        else
            return inputKey;
    }

    /**
     * Returns inputURL unchanged unless some input field is a {{...}} reference. Otherwise it
     * strips the tail after urlBase from inputURL and appends either the raw path (first step) or
     * the path fields joined by "/". It then rebuilds the query from the named fields if the raw
     * URL had one.
     */
    public String assembleURLWithURLInputField(StatefulTestCaseBuilder testBuilder, String inputURL, boolean isFirstStep) {
        if (!isURLFieldContainParameter())
            return inputURL;

        StringBuilder sb = new StringBuilder();

        String rawURL = m_httpRequest.getRawUrl();
        String temp = rawURL.replace(urlBase, "");

        // The remaining prefix of the parameterized URL holds server name and port.
        String parameterizeURLBase = inputURL.replace(temp, "");
        sb.append(parameterizeURLBase);

        Map<String, String> fields = getStatefulInputFields();
        // The first step keeps its recorded path without the query. Later steps rebuild it from
        // URI.0..URI.n-1, so URI.0="{{id}}" and URI.1="b" give "{{id}}/b".
        if (isFirstStep) {
            if (temp.length() > 0) {
                int index = temp.indexOf("?");
                if (index == -1)
                    sb.append(temp);
                else
                    sb.append(temp.substring(0, index));
            }
        } else {
            // Joining with "/" between fields only means a trailing slash in the recorded path is
            // not reproduced.
            for (int index = 0; index < inputURLIndexFieldCount; index++) {
                sb.append(fields.get("TransactionFrame.URI." + index));
                if (index != inputURLIndexFieldCount - 1)
                    sb.append("/");
            }

        }

        // Query fields are rebuilt only when the raw URL had a "?". Their order follows the fields
        // map's iteration, which may differ from the recorded order.
        int index = temp.indexOf("?");
        if (index != -1) {
            sb.append("?");

            for (Map.Entry<String, String> entry : fields.entrySet()) {
                // The request body and the numbered path fields are skipped, so only named query
                // fields become key=value pairs.
                if (entry.getKey().equalsIgnoreCase("TransactionFrame.request") || isIndexInputField(entry.getKey()))
                    continue;

                sb.append(getInputFieldNormalizedkey(entry.getKey()));
                sb.append("=");
                sb.append(entry.getValue());
                sb.append("&");
            }

            // Removes the trailing "&". With no named query fields the URL ends in a bare "?".
            if (sb.toString().endsWith("&"))
                sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Unlike getInputFieldNormalizedkey, this returns null for the exact request key
     * (case-insensitive) and for keys without a dot.
     */
    public static String getNomalizedInputFieldKey(String inputFieldKey) {
        if (inputFieldKey.equalsIgnoreCase("TransactionFrame.request"))
            return null;

        int index = inputFieldKey.lastIndexOf(".");
        if (index != -1)
            return inputFieldKey.substring(index + 1);
        else
            return null;
    }

    /**
     * @see com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder#setOutputFields(java.util.Map)
     */
    @Override
    protected void setOutputFields(Map<String, String> fields) {
        fields.put("TransactionFrame.response", m_httpRequest.getResponse());
    }

    /**
     * @see com.obvelor.lisa.pathfinder.StepBuilder#buildStep(TestCaseBuilder, TransactionFrame, Map)
     */
    @Override
    public void buildStep(StatefulTestCaseBuilder testCaseBuilder, TransactionFrame rootFrame, Map<String, String> fields) {
        // The request body is read from the passed fields map, which holds the request under the
        // key set in setInputFields.
        String requestText = fields.get("TransactionFrame.request");

        RESTNode step = new RESTNode();
        String stepName = testCaseBuilder.addStepName(rootFrame);
        step.setName(stepName);

        // URL
        String parameterizeURL = testCaseBuilder.getConfigBuilder().parameterizeURL(m_httpRequest.getRawUrl(), SERVER_PARAM, PORT_PARAM);

        // The step counts as first when the builder has not yet recorded a REST step; this picks
        // the raw-path branch of the URL assembly.
        if (TestCaseBuilder.isParameterizedEnabled())
            step.setURL(assembleURLWithURLInputField(testCaseBuilder, parameterizeURL, testCaseBuilder.getFirstRestWSStep() == null));
        else
            step.setURL(parameterizeURL);

        // input
        // Binary request content is sent as BASE64.
        if ((rootFrame.getFlags() & 0x80000L) == 0x80000L)
            step.setRequestContent(new NxContent(NxWSStep.AttachmentType.BASE64, requestText, m_httpRequest.getHeader("content-type")));
        else
            step.setRequestContent(new NxContent(NxWSStep.AttachmentType.TEXT, requestText, m_httpRequest.getHeader("content-type")));

        // http method
        step.setHttpMethod(RESTNodeBase.HttpMethod.valueOf(m_httpRequest.getVerb().toUpperCase()));

        // headers
        HttpSupport.addAutorizationToHttpHeader(testCaseBuilder, m_httpRequest);
        // The authorization header is added through the test case builder just before the recorded
        // request headers are copied onto the step.
        HttpSupport.addRequestHeadersToStep(step, m_httpRequest.getHeaders());

        // assertions
        if (getResponseCodeAssertion() > 0)
            HttpSupport.addResponseCodeAssertToStep(step, m_httpRequest.getResponseCode(), getResponseCodeAssertion(), false);

        // Think time is set only when the frame state has a non-empty ThinkTime element.
        String thinkTime = XMLUtils.getSimpleElementText(rootFrame.getState(), "ThinkTime");
        if (thinkTime != null && !StringUtils.isEmpty(thinkTime)) {
            step.setThink(thinkTime);
        }

        // AssertRequest
        ParamElement pElement = StatefulTestCaseBuilder.addParameterRequestAndRequestFilterToParameterStep(rootFrame, testCaseBuilder, step, stepName, requestText);

        // The step is added with the recorded response before any content assertion, because
        // getLastStep below must return this step.
        testCaseBuilder.addStep(step, rootFrame, m_outputFields.get("TransactionFrame.response"));

        if (getResponseContentAssertion() > 0) {
            String responseContentType = m_httpRequest.getHeader("Content-Type", false);
            if (!StringUtils.isEmpty(responseContentType) && responseContentType.toLowerCase().contains("text/html")) {
                // no response content assertion for HTML responses
                log.debug("StatefulRESTStepBuilder.buildStep,  ignore Html Content assertion.");
                return;
            }

            // The parameter element from the request step above is passed with the content
            // assertion.
            testCaseBuilder.getLastStep().addResponseAssertion(24, getResponseContentAssertion(),
                    getResponseCompareMode(), pElement);
        }
    }
}
