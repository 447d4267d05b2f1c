/*
 * Turns a Swagger definition into recorded HTTP transactions for a virtual service, without
 * capturing live traffic. A wizard panel has parseSWAGGER build a SwaggerEndpoint and list every
 * operation into allMethods; the user then picks operations and request/response mime types, and
 * configure stores the picks and runs beginRecordProcess, which makes one transaction per chosen
 * response and then stops the recording. The handler also builds the HTTP listen and respond steps
 * and the fallback responses for unmatched requests. It saves its settings as XML child tags in
 * writeSubXML and rebuilds them in initialize by parsing the Swagger again and matching saved
 * operation names against allMethods. Order matters: parseSWAGGER calls clearState, which discards
 * methodsToMock, so the selection must be set after parsing.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.RequestResponseUpdater;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.lisa.vse.swagger.SwaggerEndpoint;
import com.obvelor.lisa.vse.swagger.SwaggerEndpointFactory;
import com.obvelor.lisa.vse.swagger.SwaggerException;
import com.obvelor.lisa.vse.swagger.SwaggerMethod;
import com.obvelor.lisa.vse.swagger.SwaggerMimeType;
import com.obvelor.lisa.vse.swagger.SwaggerRequest;
import com.obvelor.lisa.vse.swagger.SwaggerResponse;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.TypedMessage;
import com.obvelor.util.XMLUtils;
import com.obvelor.xstream.XStream;
import com.obvelor.xstream.converters.reflection.Sun14ReflectionProvider;
import com.obvelor.xstream.io.xml.DomDriver;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public final class FromSwaggerProtocolHandler extends TransportProtocol {
    /**
     * Header names and values that setResponseHeaders puts on fallback responses; the
     * brace-wrapped values are stored as they are and are not evaluated in this class.
     */
    @NonNls
    public static final String SERVER = "Server";
    @NonNls
    public static final String LISA_VIRTUAL_ENVIRONMENT_SERVER = "LISA/Virtual-Environment-Server";
    @NonNls
    public static final String DATE1 = "Date";
    @NonNls
    public static final String HTTP_NOW = "{{=httpNow()}}";
    @NonNls
    public static final String X_POWERED_BY = "X-Powered-By";
    @NonNls
    public static final String LISA_LISA_VERSION_STRING = "LISA/{{=lisaVersionString()}}";
    @NonNls
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    @NonNls
    public static final String TEXT_HTML = "text/html";
    @NonNls
    public static final String VERSION_HEADER = "HTTP-Version";
    @NonNls
    public static final String URI_HEADER = "HTTP-URI";
    @NonNls
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";
    @NonNls
    public static final String METHOD_HEADER = "HTTP-Method";

    private static final Logger log = LoggerFactory.getLogger(FromSwaggerProtocolHandler.class);
    /**
     * Looked up once at class load; the two labels name the steps made by createListenStep and
     * createRespondStep, and the 404 text becomes the body of the stateless fallback response.
     */
    private static final String LISTEN_STEP_NAME = ModuleVSE.resources.get("FromWSDLProtocolHandler.Label.Listen", new String[0]);
    private static final String RESPOND_STEP_NAME = ModuleVSE.resources.get("FromWSDLProtocolHandler.Label.Respond", new String[0]);
    /**
     * Class names that areAcceptable looks for on the request side; the list holds one entry, the
     * REST data protocol.
     */
    private static final List<String> REST_DPHS = Arrays.asList("com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol");
    @NonNls
    private static final String DATAPROTOCOL = "com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol";
    /**
     * Child tag names shared by writeSubXML and initialize; a saved setting is found on reload
     * only if both use the same name.
     */
    private static final String LISTEN_PORT_TAG = "listenPort";
    private static final String METHODS_TO_MOCK_TAG = "methodsToMock";
    private static final String SWAGGER_URI_TAG = "swaggerUri";
    private static final String SELECTED_ENDPOINT_TAG = "selectedEndpoint";
    private static final String SELECTED_REQUEST_MIME_TYPE_TAG = "selectedRequestMimeType";
    private static final String SELECTED_RESPONSE_MIME_TYPE_TAG = "selectedResponseMimeType";
    private static final String NOT_FOUND_RESPONSE_BODY = ModuleVSE.resources.get("FromWSDLProtocolHandler.Response.404", new String[0]);

    /**
     * Null means nothing is selected, and beginRecordProcess then records nothing, the same as for
     * an empty list; allMethods is replaced on every successful parse and emptied by clearState.
     */
    private List<SwaggerMethod> methodsToMock = null;
    private List<SwaggerMethod> allMethods = new ArrayList<SwaggerMethod>();
    /**
     * Set only by a successful parseSWAGGER; swaggerException keeps the failure from the most
     * recent parse and is reset by clearState.
     */
    private SwaggerEndpoint swaggerEndpoint;
    private SwaggerException swaggerException;
    
    private String swaggerUri;
    private int listenPort;
    private DataProtocol dataProtocol;
    /**
     * Compared with == against each request's and response's mime type in beginRecordProcess; null
     * when no choice was made or no tag was saved.
     */
    private SwaggerMimeType selectedRequestMimeType;
    private SwaggerMimeType selectedResponseMimeType;

    public FromSwaggerProtocolHandler() {
        this(false);
    }

    public FromSwaggerProtocolHandler(boolean doAddDefaultDataProtocol) {
        // Both constructors mark the handler to treat all transactions as stateless.
        setTreatAllAsStateless(true);
    }

    public void skipRuleEdit(DataProtocol dph)
    {
    	// Only a RestDataProtocol has rule editing turned off; a null or any other protocol is
    	// left as it is.
    	if(dph != null && dph instanceof RestDataProtocol)
    	{
    		((RestDataProtocol)dph).setEnableRuleEdit(false);
    	}
    }

    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        // Only the configuration phase gets a step, a Swagger definitions panel bound to this
        // handler; every other phase gets null rather than an empty array.
        return (phase == WizardPhase.CONFIGURATION) ? 
                new WizardStep[] { new SwaggerDefinitionsPanel(wizard, this) } : 
                    null;
    }

    public TypedMessage areAcceptable(List<ProtocolInfo> proposed, boolean wantRequestSide) {
        // On the request side the proposal is accepted as soon as any entry names the REST data
        // protocol; for example, [X, RestDataProtocol] returns null, while [X] returns the
        // warning. The response side is never objected to.
        if (wantRequestSide) {
            for(ProtocolInfo info : proposed) {
                if (REST_DPHS.contains(info.getClassName())) {
                    return null;
                }
            }
            return TypedMessage.warning(ModuleVSE.resources.get("FromSWAGGERProtocolHandler.Response.Not.REST", new String[0]));
        }
        return null;
    }

    private void setVsiNotes(String notes) {
        // Null or empty notes are ignored; otherwise the notes are written only when a recording
        // session and its service image both exist.
        if(notes == null || notes.isEmpty()) return;

        ServiceImage image = null;

        RecordingSession sess = getRecordingSession();
        if(sess != null) {
            image = sess.getServiceImage();
            if(image != null) {
                image.setNotes(notes);
            }
        }
    }

    // builds the recorded transactions from the selected swagger methods
    protected void beginRecordProcess(TestExec testExec) throws Exception {
        // check that a swagger endpoint is set and methods to mock have been selected
        if(getSwaggerEndpoint() == null || getMethodsToMock() == null || getMethodsToMock().size() == 0) {
            log.error("SWAGGER Endpoint is not specified or no methods have been selected");
            return;
        }
        
        // clean up any recorded transactions
        clearRecordedTransactions();
        
        // each method may be associated with multiple requests/responses from the swagger
        RequestResponseUpdater updater = new HttpProtocolHandler().adaptTo(RequestResponseUpdater.class);
        
        for (SwaggerMethod method: getMethodsToMock()) 
        {
            SwaggerRequest swaggerRequestToUse = null;
            for(SwaggerRequest swaggerRequest : method.getRequests()) 
            {
                // The first request whose mime type is the same instance as the selection wins;
                // later matches are ignored.
                if(selectedRequestMimeType == swaggerRequest.getMimeType()) 
                {
                    swaggerRequestToUse = swaggerRequest;
                    break;
                }
            }
            // use the first request if none matches the selected mime type
            if(swaggerRequestToUse == null) swaggerRequestToUse = method.getRequests().get(0);
            
            // Every response with the selected mime type is kept, so one method can give several
            // transactions; a method with 200 and 404 responses of that type yields two
            // transactions that share one request body.
            List<SwaggerResponse> swaggerResponsesToUse = new ArrayList<SwaggerResponse>();
            for(SwaggerResponse swaggerResponse : method.getResponses()) 
            {
                 if(selectedResponseMimeType == swaggerResponse.getMimeType()) {
                     swaggerResponsesToUse.add(swaggerResponse);
                 }
            }
            
            // use the first response if none matches the selected mime type
            if(swaggerResponsesToUse.size() == 0 && !method.getResponses().isEmpty()) swaggerResponsesToUse.add(method.getResponses().get(0));
            
            // create the TestExec for parsing the request
            TestExec te = TestExec.makeSimpleTestExec();
            // If a method has no responses at all, the list stays empty and the method adds no
            // transaction.
            for (SwaggerResponse swaggerResponse : swaggerResponsesToUse) 
            {
                // The request payload is resolved through parseInState for each response, while
                // the response payload is stored unresolved.
                String swaggerRequestHttpPayload = te.parseInState(swaggerRequestToUse.getHttpPayload());
                Transaction txn = new Transaction();
                txn.getRequest().setBody(swaggerRequestHttpPayload);
                
                Response txnResponse = new Response();
                txnResponse.setBody(swaggerResponse.getHttpPayload());
                txn.addResponse(txnResponse);
                updater.updateTransactionFromRequestResponsePair(txn);

                addTransaction(txn);
            }
        }
        
        // stop the recording here
        if (this.getRecordingSession().getRecordingController() != null) {
            if(!this.getRecordingSession().getRecordingController().stopControlledRecording()) {
                log.warn("Failed to stop the recording automatically. The framework will have to stop it in its own way.");
            }
        }
    }

    /**
     * Nothing to finish here, since beginRecordProcess builds and adds every transaction itself.
     */
    protected void endRecordProcess() 
    {
        
    }

    /**
     * A 200 with the standard server headers and no body.
     */
    protected Response createUnknownConversationalResponse() 
    {
        Response response = new Response();
        setResponseHeaders(response, HttpURLConnection.HTTP_OK);
        return response;
    }

    /**
     * A 404 with the standard headers, an HTML content type and the resource text as a non-binary
     * body.
     */
    protected Response createUnknownStatelessResponse() 
    {
        Response response = new Response();
        setResponseHeaders(response, HttpURLConnection.HTTP_NOT_FOUND);
        response.getMetaData().put(CONTENT_TYPE_HEADER, TEXT_HTML);
        response.setBinary(false);
        response.setBody(NOT_FOUND_RESPONSE_BODY);
        return response;
    }

    public TestNode createListenStep(TestCase testCase) 
    {
        TestNode listenStep =
            RecordingSession.createStep(testCase, LISTEN_STEP_NAME, HttpListenStep.class);
        configureListenStep(listenStep);
        return listenStep;
    }

    /**
     * The step listens on the root path and on listenPort as text, which is "0" if neither
     * configure nor initialize set a port; it uses plain HTTP and aborts on error.
     */
    private void configureListenStep(TestNode listenStep) {
        HttpListenStep step = (HttpListenStep) listenStep;
        step.setBasePath("/");
        step.setListenPort(String.valueOf(listenPort));
        step.setBindOnly(false);
        step.setUseSSL(false);
        step.setOnError("abort");
    }

    /**
     * The respond step aborts on error and is not quiet; unlike the listen step it needs no port
     * or path.
     */
    public TestNode createRespondStep(TestCase testCase) {
        TestNode respondStep =
            RecordingSession.createStep(testCase, RESPOND_STEP_NAME, HttpRespondStep.class);

        HttpRespondStep step = (HttpRespondStep) respondStep;
        step.setOnError("abort");
        respondStep.setQuiet(false);
        return respondStep;
    }
    
    public void configure(List<SwaggerMethod> methodsToMock, int listenPort) throws Exception 
    {
        // A zero or negative port keeps the previous value; the method list is stored as given,
        // and recording starts at once.
        if(listenPort > 0) this.listenPort = listenPort;
        this.methodsToMock = methodsToMock;
        this.beginRecordProcess(ProjectUtils.createTestExec());
    }

    public String getSwaggerUrl() {
        return swaggerUri;
    }

    public List<SwaggerMethod> getMethodsToMock() {
        return methodsToMock;
    }
    
    public List<SwaggerMethod> getAllMethods() {
        return allMethods;
    }

    public int getListenPort() {
        return listenPort;
    }

    public SwaggerEndpoint getSwaggerEndpoint() {
        return swaggerEndpoint;
    }

    public DataProtocol getDataProtocol() {
        return dataProtocol;
    }

    // called to deserialize protocol from VRS file
    public void initialize(Element element) {
        super.initialize(element);
        
        // Used only to decode the saved list of operation names.
        XStream xstream = new com.obvelor.xstream.XStream(new Sun14ReflectionProvider(), new DomDriver());
        
        String listenPortString = XMLUtils.findChildGetItsText(element, LISTEN_PORT_TAG);
        if (!StrUtil.isEmpty(listenPortString)) {
            // Non-numeric text makes parseInt throw NumberFormatException out of initialize; a
            // missing or empty tag keeps the current port.
            listenPort = Integer.parseInt(listenPortString);
        }

        swaggerUri = XMLUtils.findChildGetItsText(element, SWAGGER_URI_TAG);
        TestExec te = TestExec.makeSimpleTestExec();
        // The resolved URI is used only in log messages; parseSWAGGER resolves the stored URI
        // again itself.
        String resolvedSwaggerUri = te.parseInState(swaggerUri);
                
        String selectedEndpointString = XMLUtils.findChildGetItsText(element, SELECTED_ENDPOINT_TAG);
        
        String requestMimeType = XMLUtils.findChildGetItsText(element, SELECTED_REQUEST_MIME_TYPE_TAG);
        String responseMimeType = XMLUtils.findChildGetItsText(element, SELECTED_RESPONSE_MIME_TYPE_TAG);
        // A missing tag leaves that selection null, which beginRecordProcess matches only against
        // a null mime type.
        this.selectedRequestMimeType = requestMimeType == null ? null : SwaggerMimeType.valueOf(requestMimeType);
        this.selectedResponseMimeType = responseMimeType == null ? null : SwaggerMimeType.valueOf(responseMimeType);
        
        String methodsToMockString = XMLUtils.findChildGetItsText(element, METHODS_TO_MOCK_TAG);
        List<String> allSelectedMethodString = null;
        try {
            // Any failure while decoding is treated like a missing list, so a damaged tag only
            // loses the selection.
            allSelectedMethodString = StrUtil.isEmpty(methodsToMockString)? null : (List<String>)xstream.fromXML(methodsToMockString);

        } catch(Exception e) {
            allSelectedMethodString = null;
        }
        
        // now when everything is set up, parse the swagger and create the swaggerEndpoint
        swaggerEndpoint = null;
        methodsToMock = null; 
        
        if(parseSWAGGER(swaggerUri)) {
            // do a sanity check that the swagger url is parsed to a specific swagger endpoint instance and allSelectedMethodString should be parsed to methods from that endpoint instance
            if(selectedEndpointString != null) {
                if(swaggerEndpoint == null) 
                {
                    log.error("Unable to load Swagger Endpoint from the swagger: " + resolvedSwaggerUri);
                }
            } else {
                log.error("Unable to load selectedEndpointString from the VRS file");
            }

            if(swaggerEndpoint != null && allSelectedMethodString != null) {
                for (String operation: allSelectedMethodString) 
                {
                    // Saved names are matched by display name against the freshly parsed
                    // operations, and unmatched names are dropped. For example, saved ["GET
                    // /pets", "DELETE /x"] with only the first in the Swagger gives a one-entry
                    // methodsToMock.
                    SwaggerMethod method = convert2Method(this.allMethods, operation);
                    if(method != null) {
                        if(methodsToMock == null) methodsToMock = new ArrayList<SwaggerMethod>();
                        methodsToMock.add(method);
                    }
                }
                
                if(methodsToMock == null || methodsToMock.isEmpty()) {
                    log.error("Unable to construct methodsToMock from the swagger and VRS file");
                }
            } else {
                log.error("Unable to load the allSelectedMethodString from the swagger and VRS file");
            }
        } else {
            log.error("Unable to parse Swagger: " + resolvedSwaggerUri);
        }
    }
    
    /**
     * Endpoint, mime types and methods are written only when set, so initialize reads each missing
     * tag back as null.
     */
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
        
        XStream xstream = new com.obvelor.xstream.XStream(new Sun14ReflectionProvider(), new DomDriver());
        
        XMLUtils.streamTagAndChild(out, LISTEN_PORT_TAG, Integer.toString(getListenPort()));
        XMLUtils.streamTagAndChild(out, SWAGGER_URI_TAG, this.getSwaggerUrl());
        if (getSwaggerEndpoint() != null) {
            XMLUtils.streamTagAndChild(out, SELECTED_ENDPOINT_TAG, getSwaggerEndpoint().getDisplayUrl());
        }
        if (this.selectedRequestMimeType != null) {
            XMLUtils.streamTagAndChild(out, SELECTED_REQUEST_MIME_TYPE_TAG, this.selectedRequestMimeType.toString());
        }
        if (this.selectedResponseMimeType != null) {
            XMLUtils.streamTagAndChild(out, SELECTED_RESPONSE_MIME_TYPE_TAG, this.selectedResponseMimeType.toString());
        }
        if (getMethodsToMock() != null) {
            // Methods are saved as a list of display names, the same form initialize decodes and
            // matches with convert2Method.
            XMLUtils.streamTagAndChild(out, METHODS_TO_MOCK_TAG, xstream.toXML(convert2OperationNames(getMethodsToMock())));
        }
    }
    
    public boolean parseSWAGGER(String fullSwaggerUrl) 
    {
        // The unresolved URI is kept so that a saved file keeps any expressions in it; only the
        // local copy is resolved.
        this.swaggerUri = fullSwaggerUrl;
        
        // Clearing first means a failed parse leaves no endpoint, no operations and no selection
        // from an earlier definition.
        clearState();
        
        // pre process the swagger string
        TestExec te = TestExec.makeSimpleTestExec();
        fullSwaggerUrl = te.parseInState(fullSwaggerUrl);
        
        if (fullSwaggerUrl != null) {
            fullSwaggerUrl = fullSwaggerUrl.trim();

            // A URI that is blank after resolving and trimming is rejected before the factory is
            // called.
            if (StrUtil.isEmpty(fullSwaggerUrl)) {
                log.error("Failed to parse since it is an empty swagger");
                return false;
            }
            
            try {
                swaggerEndpoint = (new SwaggerEndpointFactory()).create(fullSwaggerUrl);
            } catch(SwaggerException se) {
                // The failure is kept for getLastSwaggerException, and swaggerEndpoint stays null.
                this.swaggerException = se;
                return false;
            }
            
            log.info("Successfully parsed swagger" +fullSwaggerUrl);
            // allMethods now refers to the endpoint's operation list, which clearState will empty
            // in place on the next parse.
            this.allMethods = this.swaggerEndpoint.getAllOperations();
            return true;
        }
        
        log.error("swagger url is not specified, unable to parse");
        return false;
    }

    /**
     * Selected mime types, the listen port and the stored URI are left as they are.
     */
    public void clearState() 
    {
        swaggerEndpoint = null;
        this.allMethods.clear();
        this.swaggerException = null;
        this.methodsToMock = null;
    }
    
    public SwaggerException getLastSwaggerException() {
        return this.swaggerException;
    }
    
    /**
     * Display names come back in the same order as the methods; a null list throws
     * NullPointerException.
     */
    public List<String> convert2OperationNames(List<SwaggerMethod> methodsToTest) {
        List<String> methodOperationNames = new ArrayList<String>();
        
        for(SwaggerMethod method : methodsToTest ) {
            methodOperationNames.add(method.getDisplayName());
        }
        
        return methodOperationNames;
    }
    
    /**
     * Returns the first method whose display name equals operationName, or null with an error log
     * when none does; a null operationName throws NullPointerException.
     */
    public SwaggerMethod convert2Method(List<SwaggerMethod> swaggermethods, String operationName) {
        
        for(SwaggerMethod method : swaggermethods) {
            if(operationName.equals(method.getDisplayName())) return method;
        }
        
        log.error("Unable to find the method instance for operation: " + operationName );
        return null;
    }

    public Set<SwaggerMimeType> getRequestMimeTypeOptions() 
    {
        // With no parsed endpoint, a new empty set is returned on each call, so callers never get
        // null.
        if(getSwaggerEndpoint() != null) {
            return swaggerEndpoint.getRequestMimeTypes();
        }
        
        return new HashSet<SwaggerMimeType>();
    }
    
    public Set<SwaggerMimeType> getResponseMimeTypeOptions() 
    {
        // Same fallback as the request side: an empty set until a parse succeeds.
        if(getSwaggerEndpoint() != null) {
            return swaggerEndpoint.getResponseMimeTypes();
        }
        
        return new HashSet<SwaggerMimeType>();
    }
    
    public SwaggerMimeType getSelectedRequestMimeType() 
    {
        return this.selectedRequestMimeType;
    }
    
    public void setSelectedRequestMimeType(SwaggerMimeType selectedRequestMimeType) 
    {
        this.selectedRequestMimeType = selectedRequestMimeType;
    }
    
    public SwaggerMimeType getSelectedResponseMimeType() 
    {
        return this.selectedResponseMimeType;
    }
    
    public void setSelectedResponseMimeType(SwaggerMimeType selectedResponseMimeType) 
    {
        this.selectedResponseMimeType = selectedResponseMimeType;

    }
    

    /**
     * The status code is set through HttpProtocolHandler, then the Server, Date and X-Powered-By
     * headers are added to the response's metadata.
     */
    private void setResponseHeaders(Response response, int responseCode) {
        ParameterList metaData = response.getMetaData();
        HttpProtocolHandler.setResponseCode(response, responseCode);
        metaData.put(SERVER, LISA_VIRTUAL_ENVIRONMENT_SERVER);
        metaData.put(DATE1, HTTP_NOW);
        metaData.put(X_POWERED_BY, LISA_LISA_VERSION_STRING);
    }
}
