package com.obvelor.lisa.ws;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter;
import com.obvelor.lisa.util.wsdl.internal.AxisUtilities;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Step that posts a SOAP-wrapped SAML request to a SAML authority (SAML 1.x SOAP binding) and
 * takes its answer as the response. While it runs, {@link #getTestExec0()} gives the test, so the
 * post goes through the test's HTTP settings.
 */
public class SAMLNode extends TestNode {

    private static final Logger log = Logger.getLogger(SAMLNode.class);

    @NonNls
    public static final String TAG_ENDPOINT = "endpoint";
    @NonNls
    public static final String TAG_REQUEST = "request";
    @NonNls
    public static final String TAG_ON_ERROR = "onError";

    private static final ThreadLocal<TestExec> currentTestExec = new ThreadLocal<TestExec>();

    private String endpoint = "";
    private String request = "";
    private String onError = "abort";

    /**
     * @return the test run by the SAML step on this thread, or null
     */
    public static TestExec getTestExec0() {
        return currentTestExec.get();
    }

    public String getTypeName() {
        return ModuleWS.resources.get("com.obvelor.lisa.ws.SAMLNode.name");
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public void initialize(TestCase test, Element node) throws TestDefException {
        setEndpoint(XMLUtils.findChildGetItsText(node, TAG_ENDPOINT, ""));
        setRequest(XMLUtils.findChildGetItsText(node, TAG_REQUEST, ""));
        String err = XMLUtils.findChildGetItsText(node, TAG_ON_ERROR, "");
        if (!StrUtil.isEmpty(err)) {
            setOnError(err);
        }
    }

    public void writeSubXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, TAG_ENDPOINT, getEndpoint());
        XMLUtils.streamTagAndChild(pw, TAG_REQUEST, getRequest(), true);
        XMLUtils.streamTagAndChild(pw, TAG_ON_ERROR, getOnError());
    }

    protected void execute(TestExec ts) throws TestRunException {
        TestExec old = currentTestExec.get();
        currentTestExec.set(ts);
        try {
            IWSUtilitiesAdapter adapter = AxisUtilities.getUtilitiesAdapter();
            if (adapter == null) {
                throw new TestRunException("No web-service utilities adapter", null);
            }
            Document doc = XMLUtils.openXMLDocFromStrBuffer(ts.parseInState(request), false);
            IWSUtilitiesAdapter.SAMLResult result = adapter.sendPost(endpoint, doc.getDocumentElement(), log);
            ts.setLastResponse(result.getResponse());
        } catch (Exception e) {
            log.warn("SAML request to " + endpoint + " failed", e);
            ts.setLastResponse(null);
            raiseNodeFailedEvent(ts, getOnError(), getName(), e.toString(), e);
        } finally {
            currentTestExec.set(old);
        }
    }

    public void fillAllPropertiesReferenced(Collection l) {
        PropertyUserUtils.fillGettersFromString(l, endpoint);
        PropertyUserUtils.fillGettersFromString(l, request);
    }
}
