package com.obvelor.lisa.ws;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * Step that reads a WSDL (with its imports) from its URL; its response is the text of the WSDL,
 * so assertions can check it, e.g. that it has not changed.
 */
@Step(nameKey = "com.obvelor.lisa.ws.WSDLNode.name", moduleKey = ModuleWS.KEY,
        descriptionKey = "com.obvelor.lisa.ws.WSDLNode.description", category = {"webNodes"},
        controller = "com.obvelor.lisa.ws.WSDLNodeController", editor = "com.obvelor.lisa.ws.WSDLNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.wsNode",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.wsNode.lg")
public class WSDLNode extends TestNode {

    private static final Log log = LogFactory.getLog(WSDLNode.class);

    @NonNls
    public static final String TAG_WSDL_URL = "wsdl";
    @NonNls
    public static final String TAG_ON_ERROR = "onError";

    private String wsdlURL = "";
    private String onError = "abort";

    public String getTypeName() {
        return ModuleWS.resources.get("com.obvelor.lisa.ws.WSDLNode.name");
    }

    public String getWsdlURL() {
        return wsdlURL;
    }

    public void setWsdlURL(String wsdlURL) {
        this.wsdlURL = wsdlURL;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public void initialize(TestCase test, Element node) throws TestDefException {
        setWsdlURL(XMLUtils.findChildGetItsText(node, TAG_WSDL_URL, ""));
        String err = XMLUtils.findChildGetItsText(node, TAG_ON_ERROR, "");
        if (!StrUtil.isEmpty(err)) {
            setOnError(err);
        }
    }

    public void writeSubXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, TAG_WSDL_URL, getWsdlURL());
        XMLUtils.streamTagAndChild(pw, TAG_ON_ERROR, getOnError());
    }

    protected void execute(TestExec ts) throws TestRunException {
        String url = ts.parseInState(wsdlURL);
        ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, getName(), url);
        try {
            Results results = getWSDLResults(ts, wsdlURL);
            ts.setLastResponse(results.getWsdlContent());
        } catch (Exception e) {
            log.warn("Unable to read the WSDL " + url, e);
            ts.setLastResponse(null);
            raiseNodeFailedEvent(ts, getOnError(), getName(), e.toString(), e);
        }
    }

    public void fillAllPropertiesReferenced(Collection l) {
        PropertyUserUtils.fillGettersFromString(l, wsdlURL);
    }

    /**
     * Reads the WSDL at the URL, with its state references parsed in, fetching through the test.
     *
     * @throws TestRunException if the document read is no WSDL
     */
    public static Results getWSDLResults(TestExec ts, String wsdlURL) throws IOException, TestRunException, WSDLException {
        TestExec old = WebServiceNode.getTestExec0();
        WebServiceNode.setupJustTestExec(ts);
        try {
            WSUtilities.WSDLResults results = WSUtilities.processExternalWSDL(ts.parseInState(wsdlURL), false);
            if (results == null || results.getDefinition() == null) {
                throw new TestRunException("No WSDL definition at " + wsdlURL, null);
            }
            String content = results.getWsdlContents() != null ? results.getWsdlContents().getAsString() : null;
            return new Results(content, results.getDefinition());
        } finally {
            WebServiceNode.setupJustTestExec(old);
        }
    }

    /**
     * The text and the definition of a WSDL read by the step.
     */
    public static class Results {

        private final String wsdlContent;
        private final Definition definitions;

        public Results(String wsdlContent, Definition definitions) {
            this.wsdlContent = wsdlContent;
            this.definitions = definitions;
        }

        public String getWsdlContent() {
            return wsdlContent;
        }

        public Definition getDefinitions() {
            return definitions;
        }

        public String toString() {
            return wsdlContent;
        }
    }
}
