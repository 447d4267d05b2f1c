/*
 * Builds an HTTP virtual-service recording straight from a WSDL instead of from captured traffic.
 * configure copies the WSDL panel's choices into fields, reduces the endpoint to a path, and calls
 * beginRecordProcess. beginRecordProcess adds one stateless transaction per selected binding
 * operation, each with a sample SOAP request and a 200 sample response. The stored path and port
 * then configure the listen step. initialize and writeSubXML move the same fields to and from XML,
 * with the embedded NxWSStep nested under its own tag.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.lisa.ws.nx.ui.WSDLPanel;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.TypedMessage;
import com.obvelor.util.XMLUtils;
import com.obvelor.xstream.XStream;
import com.obvelor.xstream.converters.reflection.Sun14ReflectionProvider;
import com.obvelor.xstream.io.xml.DomDriver;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.wsdl.BindingOperation;
import javax.wsdl.Port;

import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.ws.commons.schema.XmlSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public final class FromWSDLProtocolHandler extends TransportProtocol {
    private static final Logger log = LoggerFactory.getLogger(FromWSDLProtocolHandler.class);

    private static final String LISTEN_STEP_NAME = ModuleVSE.resources.get("FromWSDLProtocolHandler.Label.Listen");
    private static final String RESPOND_STEP_NAME = ModuleVSE.resources.get("FromWSDLProtocolHandler.Label.Respond");

    @NonNls
    public static final String RESPONSE_CODE_HEADER = "HTTP-Response-Code";
    @NonNls
    public static final String RESPONSE_TEXT_HEADER = "HTTP-Response-Code-Text";
    @NonNls
    public static final String DATE = "Date";


    /**
     * Class names of data protocols that areAcceptable treats as SOAP handlers on the request
     * side.
     */
    private static final List<String> SOAP_DPHS = Arrays.asList("com.obvelor.lisa.vse.stateful.protocol.ws.WSSOAPProtocolHandler",//$NON-NLS-1$
                                                                "com.obvelor.lisa.vse.stateful.protocol.ws.WSSOAPHeaderDataProtocolHandler",//$NON-NLS-1$
                                                                "com.obvelor.lisa.vse.stateful.protocol.ws.WSCORBAProtocolHandler"); //$NON-NLS-1$

    @NonNls
    static final String URI_HEADER = "HTTP-URI";
    @NonNls
    static final String METHOD_HEADER = "HTTP-Method";
    @NonNls
    static final String VERSION_HEADER = "HTTP-Version";
    @NonNls
    static final String URI_ARGUMENT = "URI";

    @NonNls
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    @NonNls
    public static final String SOAP_ACTION = "SOAPAction";
    @NonNls
    public static final String HOST = "Host";
    @NonNls
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";
    /**
     * Think-time spec given to every generated response.
     */
    public static final String THINK_TIME = "0"; //$NON-NLS-1$
    private static final String NXWS_STEP_TAG = "nxwsStep";
    private static final String LISTEN_PORT_TAG = "listenPort";
    private static final String OPERATIONS_TO_MOCK_TAG = "operationsToMock";
    private static final String WSDL_RESULTS_TAG = "wsdlResults";
    private static final String WSDL_URI_TAG = "wsdlUri";
    private static final String SELECTED_PORT_TAG = "selectedPort";
    @NonNls
    private static final String DATAPROTOCOL = "com.obvelor.lisa.vse.stateful.protocol.ws.WSSOAPProtocolHandler";//$NON-NLS-1$
    @NonNls
    public static final String SERVER = "Server";
    @NonNls
    public static final String LISA_VIRTUAL_ENVIRONMENT_SERVER = "LISA/Virtual-Environment-Server";//$NON-NLS-1$
    @NonNls
    public static final String DATE1 = "Date";
    @NonNls
    public static final String HTTP_NOW = "{{=httpNow()}}";
    @NonNls
    public static final String X_POWERED_BY = "X-Powered-By";
    @NonNls
    public static final String LISA_LISA_VERSION_STRING = "LISA/{{=lisaVersionString()}}";
    @NonNls
    public static final String TEXT_HTML = "text/html";

    /**
     * Each entry yields exactly one transaction, in list order. initialize sets this to null when
     * its tag is empty.
     */
    private List<BindingOperation> operationsToMock = new ArrayList<>();
    private WSUtilities.WSDLResults wsdlResults;
    private Port selectedPort;
    private int listenPort;
    /**
     * After configure this is a path starting with "/" (for example "/svc/Calc?wsdl"), and it
     * becomes the listen step's base path.
     */
    private String wsdlUri;
    private DataProtocol dataProtocol;

    /* Instance vars.*/
    private NxWSStep nswsStep;

    public FromWSDLProtocolHandler() {
        super();
        setTreatAllAsStateless(true);
    }

    /**
     * Looks up the SOAP data protocol by class name, creates an instance, registers it, and keeps
     * a reference in dataProtocol.
     */
    public void addDefaultDataProtocol() {
        ProtocolInfo info = ProtocolInfo.getProtocolInfo(DATAPROTOCOL);
        dataProtocol = info.createDataProtocol();
        addDataProtocol(dataProtocol, true);
    }

    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        // Only the configuration phase gets a step. Every other phase returns null, not an empty
        // array.
        return phase == WizardPhase.CONFIGURATION ? new WizardStep[]{new WSDLDefinitionsPanel(wizard, this)} : null;
    }

    /**
     * A null result means acceptance. On the request side at least one proposed protocol must be
     * in SOAP_DPHS, so an empty list gets the warning. The response side is always accepted.
     */
    public TypedMessage areAcceptable(List<ProtocolInfo> proposed, boolean wantRequestSide) {
        if (wantRequestSide) {
            // make sure there is a SOAPProtocolHandler offered
            for (ProtocolInfo pi : proposed) {
                if (SOAP_DPHS.contains(pi.getClassName())) {
                    return null;
                }
            }
            return TypedMessage.warning(ModuleVSE.resources.get("FromWSDLProtocolHandler.Response.Not.SOAP"));
        } else {
            return null;
        }
    }

    /**
     * Clears earlier transactions first, so calling this again regenerates the set instead of
     * appending duplicates.
     */
    protected void beginRecordProcess(com.obvelor.lisa.test.TestExec testExec) throws Exception {
        clearRecordedTransactions();

        /* Without configured WSDL results, load them from the WSDL stored in nswsStep. */
        if (null == wsdlResults) {
            // Without ready WSDL results, the location saved in the step has properties
            // substituted through testExec and is then processed from scratch.
            String wsdl = nswsStep.getWSDL();
            wsdl = testExec.parseInState(wsdl);
            WebServiceNode.setupJustTestExec(testExec);
            wsdlResults = WSUtilities.processExternalWSDL(wsdl, false);
        }

        // Schemas are parsed once and shared by every operation's request and response samples.
        List<XmlSchema> schemaResults = WSDLSchemaUtils.processWsdlSchema(testExec, wsdlResults);
        WSDLSchemaUtils.BuildSampleOptions buildSampleOptions = WSDLSchemaUtils.DEFAULT_OPTIONS;
        // Every request gets this same address as its URI header, whatever the operation.
        String bindingAddr = WSUtilities.getSOAPBindingAddr(selectedPort);
        for (BindingOperation bindingOperation : operationsToMock) {
            Transaction txn = new Transaction();
            // Document style and literal use are derived per operation. With no selected port the
            // style lookup gets a null binding.
            String inMessage = WSDLSchemaUtils.createSampleSoapMessage(wsdlResults, schemaResults, true, bindingOperation, Style.DOCUMENT.getName().equals(WSDLSchemaUtils.getStyle(selectedPort != null ? selectedPort.getBinding() : null, bindingOperation)), Use.LITERAL.getName().equals(WSDLSchemaUtils.getUse(bindingOperation)), WSDLSchemaUtils.getBodyEncodingFromBindingOperation(bindingOperation), WSDLSchemaUtils.getSoapVersion(bindingOperation), buildSampleOptions);
            // Only the request sample goes through a fresh simple TestExec for property
            // substitution; the response sample at 183 is stored as generated.
            inMessage = TestExec.makeSimpleTestExec().parseInState(inMessage);

            Request req = txn.getRequest();
            req.setOperation(bindingOperation.getName());

            req.getMetaData().put(FromWSDLProtocolHandler.METHOD_HEADER, "POST");
            req.getMetaData().put(FromWSDLProtocolHandler.URI_HEADER, bindingAddr);
            req.getMetaData().put(FromWSDLProtocolHandler.VERSION_HEADER, "HTTP/1.1");
            req.getMetaData().put(FromWSDLProtocolHandler.CONTENT_TYPE_HEADER, "text/xml; charset=utf-8");
            // The SOAP action is wrapped in double quotes, so an action of urn:add is stored as
            // "urn:add" including the quotes.
            req.getMetaData().put(FromWSDLProtocolHandler.SOAP_ACTION, "\"" + WSDLSchemaUtils.getSoapActionFromBindingOperation(bindingOperation) + "\"");
            // The length counts UTF-8 bytes, not characters. For example, the body <a>é</a> has 8
            // characters but gives 9, because é takes two bytes.
            req.getMetaData().put(FromWSDLProtocolHandler.CONTENT_LENGTH_HEADER, String.valueOf(inMessage.getBytes(StandardCharsets.UTF_8).length));

            req.setBinary(false);
            req.setBody(inMessage);

            // Same generator with the request flag false, which produces the response sample for
            // the same operation.
            String outMessage = WSDLSchemaUtils.createSampleSoapMessage(wsdlResults, schemaResults, false, bindingOperation, Style.DOCUMENT.getName().equals(WSDLSchemaUtils.getStyle(selectedPort != null ? selectedPort.getBinding() : null, bindingOperation)), Use.LITERAL.getName().equals(WSDLSchemaUtils.getUse(bindingOperation)), WSDLSchemaUtils.getBodyEncodingFromBindingOperation(bindingOperation), WSDLSchemaUtils.getSoapVersion(bindingOperation), buildSampleOptions);

            Response rsp = new Response();
            // Adds status 200 plus the common Server, Date and X-Powered-By headers before the
            // content type.
            setResponseHeaders(rsp, HttpURLConnection.HTTP_OK);
            rsp.getMetaData().put(FromWSDLProtocolHandler.CONTENT_TYPE_HEADER, "text/xml; charset=utf-8");

            rsp.setBinary(false);
            rsp.setBody(outMessage);
            rsp.setThinkTimeSpec(THINK_TIME);
            txn.addResponse(rsp);

            addTransaction(txn);
        }
    }

    /**
     * Saves the panel into a new NxWSStep so the WSDL settings can later be persisted by
     * writeSubXML. It then copies the panel's values and generates transactions at once with a new
     * project TestExec.
     */
    public void configure(WSDLPanel wsdlPanel, int listenPort) throws Exception {
        nswsStep = new NxWSStep();
        wsdlPanel.save(nswsStep);

        this.listenPort = listenPort;
        operationsToMock = wsdlPanel.getOperationsToTest();
        wsdlResults = wsdlPanel.getWsdlResults();
        wsdlUri = wsdlPanel.getWsdlEndpoint();
        selectedPort = wsdlPanel.getSelectedPort();
        // Falls back to the WSDL location itself when the panel has no endpoint.
        if (wsdlUri == null) {
            wsdlUri = wsdlPanel.getWsdl();
        }

        try {
            new URL(wsdlUri);
            wsdlUri = new URL(wsdlUri).getFile();
        } catch (MalformedURLException mue) {
            if (wsdlUri.startsWith("http")) {
                int p = wsdlUri.indexOf(":");
                if (p > 0) {
                    int q = wsdlUri.indexOf('/', p + 3);
                    if (q > p) {
                        p = q;
                    }
                    wsdlUri = wsdlUri.substring(p + 1);
                }
            }
        }
        // Guarantees a leading slash, so svc becomes /svc. A null value is left as it is.
        if (wsdlUri != null && !wsdlUri.startsWith("/")) {
            wsdlUri = "/" + wsdlUri;
        }

        beginRecordProcess(ProjectUtils.createTestExec());
    }

    public List<BindingOperation> getOperationsToTest() {
        return operationsToMock;
    }

    public int getListenPort() {
        return listenPort;
    }

    public NxWSStep getNxWSStep() {
        return nswsStep;
    }

    /**
     * Nothing is left to do at the end, because beginRecordProcess adds every transaction up
     * front.
     */
    protected void endRecordProcess() {
    }

    /**
     * An unmatched conversational request gets a 200 with the standard headers and no body.
     */
    protected Response createUnknownConversationalResponse() {
        Response response = new Response();
        setResponseHeaders(response, HttpURLConnection.HTTP_OK);
        return response;
    }

    private static final String NOT_FOUND_RESPONSE_BODY = ModuleVSE.resources.get("FromWSDLProtocolHandler.Response.404");//$NON-NLS-1$

    /**
     * An unmatched stateless request gets a 404 with an HTML body taken from the resource bundle.
     */
    protected Response createUnknownStatelessResponse() {
        Response response = new Response();
        setResponseHeaders(response, HttpURLConnection.HTTP_NOT_FOUND);
        response.getMetaData().put(CONTENT_TYPE_HEADER, TEXT_HTML);
        response.setBinary(false);
        response.setBody(NOT_FOUND_RESPONSE_BODY);
        return response;
    }

    /**
     * Sets the status through HttpProtocolHandler, then stores the Date and X-Powered-By values as
     * the literal {{=...}} expression strings held in the constants.
     */
    private void setResponseHeaders(Response response, int responseCode) {
        ParameterList metaData = response.getMetaData();
        HttpProtocolHandler.setResponseCode(response, responseCode);
        metaData.put(SERVER, LISA_VIRTUAL_ENVIRONMENT_SERVER);
        metaData.put(DATE1, HTTP_NOW);
        metaData.put(X_POWERED_BY, LISA_LISA_VERSION_STRING);
    }

    private void configureListenStep(TestNode listenStep) {
        HttpListenStep step = (HttpListenStep) listenStep;
        // A null or empty path falls back to "/", so the listener still has a base path.
        String basePath = StrUtil.isEmpty(wsdlUri) ? "/" : wsdlUri;
        step.setBasePath(basePath);
        step.setListenPort(String.valueOf(listenPort));
        step.setBindOnly(false);
        step.setUseSSL(false);
        step.setOnError("abort");
    }

    /**
     * Creates the listen step in the test case under the localized name, then applies the stored
     * path and port.
     */
    public com.obvelor.lisa.test.TestNode createListenStep(com.obvelor.lisa.test.TestCase testCase) {
        TestNode listenStep = RecordingSession.createStep(testCase, LISTEN_STEP_NAME, HttpListenStep.class);
        configureListenStep(listenStep);
        return listenStep;
    }

    /**
     * Creates the respond step, set to abort the test on error and not to run quietly.
     */
    public com.obvelor.lisa.test.TestNode createRespondStep(com.obvelor.lisa.test.TestCase testCase) {
        TestNode respondStep = RecordingSession.createStep(testCase, RESPOND_STEP_NAME, HttpRespondStep.class);
        HttpRespondStep step = (HttpRespondStep) respondStep;
        step.setOnError("abort");
        respondStep.setQuiet(false);
        return respondStep;
    }

    /**
     * Each tag is read on its own. An empty port tag keeps the current port, while empty
     * operations, results or port tags set those fields to null. A failure while deserializing
     * wsdlResults also gives null, so beginRecordProcess later rebuilds them from the step's WSDL.
     * The NxWSStep is always replaced with a new instance and is initialized only when its element
     * exists.
     */
    public void initialize(Element element) {
        super.initialize(element);
        XStream xstream = new XStream(new Sun14ReflectionProvider(), new DomDriver());
        String listenPortString = XMLUtils.findChildGetItsText(element, LISTEN_PORT_TAG);
        String operationsToMockString = XMLUtils.findChildGetItsText(element, OPERATIONS_TO_MOCK_TAG);
        String wsdlResultsString = XMLUtils.findChildGetItsText(element, WSDL_RESULTS_TAG);
        wsdlUri = XMLUtils.findChildGetItsText(element, WSDL_URI_TAG);
        String selectedPortString = XMLUtils.findChildGetItsText(element, SELECTED_PORT_TAG);

        if (!StrUtil.isEmpty(listenPortString)) {
            // Throws NumberFormatException if the stored port is not a number.
            listenPort = Integer.parseInt(listenPortString);
        }
        operationsToMock = StrUtil.isEmpty(operationsToMockString) ? null : (List<BindingOperation>) xstream.fromXML(operationsToMockString);
        try {
            wsdlResults = StrUtil.isEmpty(wsdlResultsString) ? null :
                    (WSUtilities.WSDLResults) xstream.fromXML(wsdlResultsString);
        } catch (Exception e) {
            wsdlResults = null;
        }
        selectedPort = StrUtil.isEmpty(selectedPortString) ? null : (Port) xstream.fromXML(selectedPortString);

        Element stepElement = XMLUtils.findChildElement(element, NXWS_STEP_TAG);
        nswsStep = new NxWSStep();
        if (stepElement != null) {
            try {
                nswsStep.initialize(null, stepElement);
            } catch (com.obvelor.lisa.test.TestDefException e) {
                log.error(e.getMessage(), e);
                // Wraps the definition error in a RuntimeException after logging it, because
                // initialize declares no checked exceptions.
                throw new java.lang.RuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Requires nswsStep to be set by configure or initialize first. No wsdlResults tag is written
     * here, so after a reload that field comes back null and beginRecordProcess reloads it from
     * the WSDL.
     */
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
        XMLUtils.streamOpenTag(out, NXWS_STEP_TAG);
        nswsStep.writeSubXML(out);
        XMLUtils.streamCloseTag(out, NXWS_STEP_TAG);
        XStream xstream = new XStream(new Sun14ReflectionProvider(), new DomDriver());
        XMLUtils.streamTagAndChild(out, LISTEN_PORT_TAG, Integer.toString(listenPort));
        XMLUtils.streamTagAndChild(out, OPERATIONS_TO_MOCK_TAG, xstream.toXML(operationsToMock));
        XMLUtils.streamTagAndChild(out, WSDL_URI_TAG, wsdlUri);
        XMLUtils.streamTagAndChild(out, SELECTED_PORT_TAG, xstream.toXML(selectedPort));
    }
}
