package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.lisa.vse.wadl.helper.WadlBody;
import com.obvelor.lisa.vse.wadl.helper.WadlEndpoint;
import com.obvelor.lisa.vse.wadl.helper.WadlHelper;
import com.obvelor.lisa.vse.wadl.helper.WadlMethod;
import com.obvelor.lisa.vse.wadl.helper.WadlParam;
import com.obvelor.lisa.vse.wadl.helper.WadlRequest;
import com.obvelor.lisa.vse.wadl.helper.WadlResponse;
import com.obvelor.lisa.vse.wadl.helper.WadlTransaction;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.TypedMessage;
import com.obvelor.util.XMLUtils;
import com.obvelor.xstream.XStream;
import com.obvelor.xstream.converters.reflection.Sun14ReflectionProvider;
import com.obvelor.xstream.io.xml.DomDriver;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Used to start the auto mocking.
 */
public final class FromWADLProtocolHandler extends TransportProtocol
{
	@NonNls public static final String CONTENT_TYPE_HEADER = "Content-Type";
	@NonNls public static final String CONTENT_LENGTH_HEADER = "Content-Length";
	@NonNls public static final String THINK_TIME = "0";
	@NonNls public static final String SERVER = "Server";
	@NonNls public static final String LISA_VIRTUAL_ENVIRONMENT_SERVER = "LISA/Virtual-Environment-Server";
	@NonNls public static final String DATE1 = "Date";
	@NonNls public static final String HTTP_NOW = "{{=httpNow()}}";
	@NonNls public static final String X_POWERED_BY = "X-Powered-By";
	@NonNls public static final String LISA_LISA_VERSION_STRING = "LISA/{{=lisaVersionString()}}";
	@NonNls public static final String TEXT_HTML = "text/html";
	@NonNls static final String	METHOD_HEADER	= "HTTP-Method";
	@NonNls	static final String	VERSION_HEADER	= "HTTP-Version";

	private static final Logger log = LoggerFactory.getLogger(FromWADLProtocolHandler.class);

	/**
	 * Listen step name
	 */
	private static final String	LISTEN_STEP_NAME	= ModuleVSE.resources.get("FromWSDLProtocolHandler.Label.Listen");

	/**
	 * Respond step name
	 */
	private static final String	RESPOND_STEP_NAME	= ModuleVSE.resources.get("FromWSDLProtocolHandler.Label.Respond");

	/**
	 * Auto mocking can support only REST data protocol.
	 */
	private static final List<String> REST_DPHS = Arrays.asList(RestDataProtocol.class.getName());

	@NonNls
	private static final String DATAPROTOCOL = RestDataProtocol.class.getName();

	/**
	 * Listen port xml tag.
	 */
	private static final String LISTEN_PORT_TAG = "listenPort";

	/**
	 * Methods to mock xml tag.
	 */
	private static final String METHODS_TO_MOCK_TAG = "methodsToMock";

	/**
	 * Wadl URI xml tag.
	 */
	private static final String WADL_URI_TAG = "wadlUri";

	/**
	 * selected endpoint xml tag.
	 */
	private static final String SELECTED_ENDPOINT_TAG = "selectedEndpoint";

	/**
	 * Default response for unexpected request
	 */
	private static final String	NOT_FOUND_RESPONSE_BODY	= ModuleVSE.resources.get("FromWSDLProtocolHandler.Response.404");

	/** Methods to test. */
	private List<WadlMethod> methodsToMock = new ArrayList<WadlMethod>();

	/**
	 * Instance of the selected endpoint
	 */
	private WadlEndpoint wadlEndpoint;

	/**
	 * Select wadl & delegate all the parsing to the WadlHelper.
	 */
	private WadlHelper wadlHelper;

	/**
	 * Wadl URL
	 */
	private String wadlUri;

	/** Listen port. */
	private int listenPort;

	/**
	 * the data protocol object, we only set the REST data protocol here.
	 */
	private DataProtocol dataProtocol;

	/**
	 * Constructor.
	 */
	public FromWADLProtocolHandler() {
		setTreatAllAsStateless(true); // mark all as stateless
	}

	/**
	 * Constructor
	 *
	 * @param DoAddDefaultDataProtocol
	 */
	public FromWADLProtocolHandler(boolean DoAddDefaultDataProtocol) {
		setTreatAllAsStateless(true); // mark all as stateless
		if (DoAddDefaultDataProtocol) {
			addDefaultDataProtocol();
		}
	}

	/**
	 * Skip rule editing by default
	 *
	 * @param dph
	 */
	public void skipRuleEdit(DataProtocol dph) {
		if ((dph != null) && (dph instanceof RestDataProtocol)) {
			// we skip the rule editing during create mock service from wadl
			((RestDataProtocol) dph).setEnableRuleEdit(false);
		}
	}

	/**
	 * Add the default data protocol.
	 */
	public void addDefaultDataProtocol() {
		// check if it's already exist
		List<DataProtocol> protocols = getDataProtocols(true);
		for (DataProtocol dph : protocols) {
			if (dph instanceof RestDataProtocol) {
				dataProtocol = (RestDataProtocol) dph;
				skipRuleEdit(dataProtocol);
			}
		}
		// if not, create it
		if (dataProtocol == null) {
			ProtocolInfo info = ProtocolInfo.getProtocolInfo(DATAPROTOCOL);
			dataProtocol = info.createDataProtocol();
			addDataProtocol(dataProtocol, true);
			skipRuleEdit(dataProtocol);
		}
	}

	/**
	 * Get 'wset' steps.
	 *
	 * @param wizard  The recording wizard
	 * @param phase   The current phase
	 * @return        Null if the phase is not CONFIGURATION
	 */
	@Override
	public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
		return phase == WizardPhase.CONFIGURATION ? new WizardStep[]{ new WADLDefinitionsPanel(wizard, this) } : null;
	}

	/**
	 * Called to see if one or a list of ProtocolInfo objects are acceptable to the handler.
	 * <p/>
	 * If they are not, a TypedMessage is returned with a descriptive error.
	 *
	 * @param proposed The proposed protocol list
	 * @param wantRequestSide Is it request side
	 * @return Returns <code>TypedMessage</code>
	 */
	@Override
	public TypedMessage areAcceptable(List<ProtocolInfo> proposed, boolean wantRequestSide) {
		// we don't support any other protocol
		if (wantRequestSide) {
			// we have only one (REST)
			for (ProtocolInfo info : proposed) {
				if (REST_DPHS.contains(info.getClassName())) {
					return null;
				}
			}
			return TypedMessage.warning(ModuleVSE.resources.get("FromWADLProtocolHandler.Response.Not.REST"));
		}
		return null;
	}

	/**
	 * Set the VSI notes from the wadl docs.
	 *
	 * @param notes
	 */
	private void setVsiNotes(String notes) {
		if ((notes != null) && !notes.isEmpty()) {
//			add into vsi
			ServiceImage image = null;
			RecordingSession sess = getRecordingSession();
			if (sess != null) {
				image = sess.getServiceImage();
				if (image != null) {
					image.setNotes(notes);
				}
			}
		}
	}

	/**
	 * custom recording process
	 *
	 * @param testExec
	 * @throws Exception
	 */
	@Override
	protected void beginRecordProcess(TestExec testExec) throws Exception {
//		nothing to record without an endpoint and selected methods
		if ((getWadlHelper() == null) || (getWadlEndpoint() == null) || (getWadlEndpoint().getName() == null) || (getMethodsToTest() == null) || (getMethodsToTest().size() == 0)) {
			log.error("WADL Endpoint is not specified or no methods have been selected");
			return;
		}
		clearRecordedTransactions();

		// add rules for this recording
		RestDataProtocolConfiguration config = (RestDataProtocolConfiguration) dataProtocol.getConfig();
//		set VSI notes as wadl docs
		setVsiNotes(wadlEndpoint.getDocs());
//		add the rule
		int maxOptQueryParams = Rules.getMaxOptQueryParams();
		for (WadlMethod method : getMethodsToTest()) {
			// don't add with slash
			config.getRestAnalyser().addRule(getOperationNameFromMethod(method, false));
			// create transactions
			for (WadlTransaction wtransact : wadlHelper.getTransactions(method, maxOptQueryParams)) {
				Request req = makeRequestFromWadlRequest(method, wtransact);
				Response rsp = makeResponseFromWadlResponse(wtransact);
				addTransaction(Transaction.promote(req, rsp));
			}
		}
		log.info("Number of Transactions created: " + getLineJudge().getTransactionCount());
	}

	/**
	 * Convert an item of WadlTransaction to the LISA request object
	 *
	 * @param method
	 * @param wtransact
	 * @return Request
	 */
	private Request makeRequestFromWadlRequest(WadlMethod method, WadlTransaction wtransact) {
		WadlRequest wreq = wtransact.getRequest();
		Request req = new Request();
		// add the back slash
		req.setOperation(getOperationNameFromMethod(method, true));
		List<WadlParam> templateParams = wtransact.getRequestTemplateParams();
		if (!templateParams.isEmpty()) {
			// set params
			req.getArguments().addAll(getParametersWadlParameters(wtransact.getRequestTemplateParams()));
		}
		// signal HTTP method
		req.getMetaData().put(
				METHOD_HEADER,
				method.getVerb());
		// signal HTTP version
		req.getMetaData().put(VERSION_HEADER, "HTTP/1.1"); //$NON-NLS-1$
		List<WadlParam> queryParams = wtransact.getRequestQueryParams();
		if (!queryParams.isEmpty()) {
			// set params
			req.getArguments().addAll(getParametersWadlParameters(queryParams));
		}
		List<WadlParam> reqHeaderParams = wtransact.getRequestHeaderParams();
		if (!reqHeaderParams.isEmpty()) {
			// set headers
			req.getMetaData().addAll(getParametersWadlParameters(reqHeaderParams));
		}
		WadlBody wreqbody = wreq.getBody();
		if (wreqbody != null) {
			// set the content type if there is body
			if (wreqbody.getMediaType() != null) {
				req.getMetaData().put(
						CONTENT_TYPE_HEADER,
						wreqbody.getMediaType());
			}
			String reqBodyContent = wadlHelper.getBodyContent(wreqbody);
			if ((reqBodyContent != null) && !reqBodyContent.isEmpty()) {
				req.setBody(reqBodyContent);
				req.getMetaData().put(
						CONTENT_LENGTH_HEADER,
						String.valueOf(reqBodyContent.getBytes().length));
			}
		}
		req.setBinary(false);
		return req;
	}

	/**
	 * Making a response from the given wadltransaction.
	 *
	 * @param wtransact
	 * @return Response
	 */
	private Response makeResponseFromWadlResponse(WadlTransaction wtransact) {
		Response rsp = new Response();
		WadlResponse wrsp = wtransact.getResponse();
		List<WadlParam> rspHeaderParams = wtransact.getResponseHeaderParams();
		if (!rspHeaderParams.isEmpty()) {
			// set headers
			rsp.getMetaData().addAll(getParametersWadlParameters(rspHeaderParams));
		}
		rsp.setBinary(false);
		setResponseHeaders(rsp, wrsp.getStatus());

		WadlBody wrspbody = wrsp.getBody();
		if (wrspbody != null) {
			// set the content type if there is body
			if (wrspbody.getMediaType() != null) {
				rsp.getMetaData().put(
						CONTENT_TYPE_HEADER,
						wrspbody.getMediaType());
			}
			String rspBodyContent = wadlHelper.getBodyContent(wrspbody);
			if ((rspBodyContent != null) && !rspBodyContent.isEmpty()) {
				rsp.setBody(rspBodyContent);
				rsp.getMetaData().put(
						CONTENT_LENGTH_HEADER,
						String.valueOf(rspBodyContent.getBytes().length));
			}
		}
		rsp.setThinkTimeSpec(THINK_TIME);
		return rsp;
	}

	/**
	 * Return all the parameters as name/value pairs.
	 *
	 * @param wadlParams
	 * @return ParameterList of the parameters, empty if none
	 */
	private ParameterList getParametersWadlParameters(List<WadlParam> wadlParams) {
		if ((wadlParams == null) || wadlParams.isEmpty()) {
			return new ParameterList();
		}
		ParameterList result = new ParameterList();
		for (WadlParam wadlParam : wadlParams) {
			String parameterName = wadlParam.getName();
			String parameterValue = wadlParam.getValue();
			result.put(
					parameterName,
					parameterValue);
		}
		return result;
	}

	/**
	 * Cleanup after recording. We don't add any thing here.
	 */
	@Override
	protected void endRecordProcess() {
		return;
	}

	/**
	 * Create any custom functional response for conversational processes. It will send 200 for
	 * every not found request for conversation rule
	 *
	 * @return Returns <code>Response</code> instance
	 */
	@Override
	protected Response createUnknownConversationalResponse() {
		Response response = new Response();
		setResponseHeaders(response, 200);
		return response;
	}

	/**
	 * Create any custom functional response for non-conversational processes. It will send 404 for
	 * every not found request for stateless rule
	 *
	 * @return Returns <code>Response</code> instance
	 */
	@Override
	protected Response createUnknownStatelessResponse() {
		Response response = new Response();
		setResponseHeaders(
				response,
				404);
		response.getMetaData().put(
				CONTENT_TYPE_HEADER,
				TEXT_HTML);
		response.setBinary(false);
		response.setBody(
				NOT_FOUND_RESPONSE_BODY);
		return response;
	}

	/**
	 * @param testCase
	 *            Creates and configures the listen step. Note we have a fixed property for the
	 *            listen step
	 */
	@Override
	public TestNode createListenStep(TestCase testCase) {
		TestNode listenStep = RecordingSession.createStep(testCase, LISTEN_STEP_NAME,
				HttpListenStep.class);
		configureListenStep(listenStep);
		return listenStep;
	}

	/**
	 * Configure the listen step
	 *
	 * @param listenStep
	 */
	private void configureListenStep(TestNode listenStep) {
		HttpListenStep step = (HttpListenStep) listenStep;
		step.setBasePath("/"); //$NON-NLS-1$
		step.setListenPort(String.valueOf(listenPort));
		step.setBindOnly(false);
		step.setUseSSL(false);
		step.setOnError("abort"); //$NON-NLS-1$
	}

	/**
	 * @param testCase
	 *            Create and configure the respond step
	 */
	@Override
	public TestNode createRespondStep(TestCase testCase) {
		TestNode respondStep = RecordingSession.createStep(testCase, RESPOND_STEP_NAME,
				HttpRespondStep.class);
		HttpRespondStep step = (HttpRespondStep) respondStep;
		step.setOnError("abort"); //$NON-NLS-1$
		respondStep.setQuiet(false);
		return respondStep;
	}

	/**
	 * Set the response headers for standard REST service invocation
	 *
	 * @param response
	 * @param responseCode
	 */
	private void setResponseHeaders(Response response, int responseCode) {
		ParameterList metaData = response.getMetaData();
		HttpProtocolHandler.setResponseCode(response, responseCode);
		metaData.put(SERVER, LISA_VIRTUAL_ENVIRONMENT_SERVER);
		metaData.put(DATE1, HTTP_NOW);
		metaData.put(X_POWERED_BY, LISA_LISA_VERSION_STRING);
	}

	/**
	 * Configure this using the WadlPanel object. Wadl information is expected. Optional for
	 * listenport
	 *
	 * @param wadlPanel
	 * @param listenport
	 */
	public void configure(WADLPanel wadlPanel, int listenport) throws Exception {
		if (listenport > 0) {
			this.listenPort = listenport;
		}
		if (wadlPanel != null) {
			this.methodsToMock = wadlPanel.getMethodsToTest();
			this.wadlHelper = wadlPanel.getWadlHelper();
			this.wadlEndpoint = wadlPanel.getSelectedEndpoint();
			this.wadlUri = wadlPanel.getWadlUrl();
			beginRecordProcess(ProjectUtils.createTestExec());
		} else {
			this.wadlHelper = null;
			this.methodsToMock = null;
			this.wadlEndpoint = null;
			this.wadlUri = null;
		}
	}

	/**
	 * Return the wadl url
	 *
	 * @return
	 */
	public String getWadlUrl() {
		return wadlUri;
	}

	/**
	 * Get methods to test
	 *
	 * @return
	 */
	public List<WadlMethod> getMethodsToTest() {
		return methodsToMock;
	}

	/**
	 * Return the listen port.
	 *
	 * @return port
	 */
	public int getListenPort() {
		return listenPort;
	}

	/**
	 * Get end point
	 *
	 * @return
	 */
	public WadlEndpoint getWadlEndpoint() {
		return wadlEndpoint;
	}

	/**
	 * Get wadl helper
	 *
	 * @return
	 */
	public WadlHelper getWadlHelper() {
		return wadlHelper;
	}

	/**
	 * Get the data protocol
	 *
	 * @return
	 */
	public DataProtocol getDataProtocol() {
		return dataProtocol;
	}

	/**
	 * Initializes this object from a given XML element.
	 *
	 * @param element
	 *            The XML element
	 */
	/**
	 * @see com.obvelor.xstream.XStream#toXML
	 * @see com.obvelor.xstream.XStream#fromXML
	 */
	@Override
	public void initialize(Element element) {
		super.initialize(element);
		XStream xstream = new XStream(new Sun14ReflectionProvider(),
				new DomDriver());
		// deserialize general information.
		String listenPortString = XMLUtils.findChildGetItsText(element, LISTEN_PORT_TAG);
		if (!StrUtil.isEmpty(listenPortString)) {
			this.listenPort = Integer.parseInt(listenPortString);
		}
		this.wadlUri = XMLUtils.findChildGetItsText(element, WADL_URI_TAG);
		String selectedEndpointString = XMLUtils.findChildGetItsText(element,
				SELECTED_ENDPOINT_TAG);
		// have to deserialize the methods to test
		String methodsToMockString = XMLUtils.findChildGetItsText(element,
				METHODS_TO_MOCK_TAG);
		List<String> allSelectedMethodString = null;
		try {
			allSelectedMethodString = (StrUtil.isEmpty(methodsToMockString)) ? null
					: (List<String>) xstream.fromXML(methodsToMockString);
		} catch (Exception e) {
			allSelectedMethodString = null;
		}
		this.wadlHelper = null;
		this.wadlEndpoint = null;
		this.methodsToMock = null;
		if (parseWADL(wadlUri) && (wadlHelper != null)) {
			// now we have the instance of wadl
			if (selectedEndpointString != null) {
				for (WadlEndpoint endpoint : wadlHelper.getEndpoints()) {
					if (selectedEndpointString.equals(endpoint.getName())) {
						this.wadlEndpoint = endpoint;
						break;
					}
				}
				if (wadlEndpoint == null) {
					log.error("Unable to load Wadl Endpoint from the wadl: "
							+ wadlUri);
				}
			} else {
				log.error("Unable to load selectedEndpointString from the VRS file");
			}
			// if still a valid element, we continue
			if ((wadlEndpoint != null) && (allSelectedMethodString != null)) {
				List<WadlMethod> allWadlmethods = wadlHelper
						.getMethods(wadlEndpoint);
				for (String operation : allSelectedMethodString) {
					WadlMethod method = convert2Method(allWadlmethods, operation);
					if (method != null) {
						if (methodsToMock == null) {
							methodsToMock = new ArrayList<WadlMethod>();
						}
						methodsToMock.add(method);
					}
				}
				if ((methodsToMock == null) || methodsToMock.isEmpty()) {
					log.error("Unable to construct methodsToMock from the wadl and VRS file");
				}
			} else {
				log.error("Unable to load the allSelectedMethodString from the wadl and VRS file");
			}
		} else { // we have error here
			log.error("Unable to parse Wadl: " + wadlUri);
		}
//		add default dataprotocol importantly
		addDefaultDataProtocol();
	}

	/**
	 * Writes out this object as XML to a given output stream.
	 */
	/**
	 * @see com.obvelor.xstream.XStream#toXML
	 * @see com.obvelor.xstream.XStream#fromXML
	 */
	@Override
	public void writeSubXML(PrintWriter out) {
		super.writeSubXML(out);
		XMLUtils.streamTagAndChild(out, LISTEN_PORT_TAG,
				Integer.toString(this.getListenPort()));
		XStream xstream = new XStream(new Sun14ReflectionProvider(),
				new DomDriver());
		XMLUtils.streamTagAndChild(out, WADL_URI_TAG, this.getWadlUrl());
		if (this.getWadlEndpoint() != null) {
			XMLUtils.streamTagAndChild(out, SELECTED_ENDPOINT_TAG, this
					.getWadlEndpoint().getName());
		}
		// methods to mock need to covert to operation and serialize them all
		if (this.getMethodsToTest() != null) {
			XMLUtils.streamTagAndChild(out, METHODS_TO_MOCK_TAG, xstream
					.toXML(convert2OperationNames(this.getMethodsToTest())));
		}
	}

	// -------------------------------- helper -----------------------------------------------//
	public boolean parseWADL(String fullWadlUrl) {
		if (fullWadlUrl != null) {
			fullWadlUrl = fullWadlUrl.trim();
			if (StrUtil.isEmpty(fullWadlUrl)) {
				log.error("Failed to parse since it is an empty wadl");
				return false;
			}
			wadlHelper = new WadlHelper();
			WadlHelper.WADL_Status rc = WadlHelper.WADL_Status.OPEN_FAIL;
			rc = wadlHelper.parse(fullWadlUrl);
			if (rc != WadlHelper.WADL_Status.SUCCESS) {
				log.error(getParseError(rc) + " " + wadlHelper.getLastError());
				return false;
			} else {
				log.info("Successfully parsed wadl" + fullWadlUrl);
			}
		} else {
			log.error("wadl url is not specified, unable to parse");
			return false;
		}
		return true;
	}

	/**
	 * Convert the list of WadlMethod to a corresponding list of Operationnames, without
	 * appendBackSlash
	 *
	 * @param methodsToTest
	 * @return
	 */
	public List<String> convert2OperationNames(List<WadlMethod> methodsToTest) {
		List<String> methodOperationNames = new ArrayList<String>();
		for (WadlMethod method : methodsToTest) {
			methodOperationNames.add(getOperationNameFromMethod(method, false));
		}
		return methodOperationNames;
	}

	/**
	 * Convert an operation name to a WadlMethod of a list of methods
	 *
	 * @param wadlmethods
	 * @param operationName
	 * @return WadlMethod
	 */
	public WadlMethod convert2Method(List<WadlMethod> wadlmethods, String operationName) {
		for (WadlMethod method : wadlmethods) {
			if (operationName.equals(getOperationNameFromMethod(method, false))) {
				return method;
			}
		}
		log.error("Unable to find the method instance for operation: "
				+ operationName);
		return null;
	}

	/**
	 * Get operation.
	 *
	 * @param method
	 * @return op
	 */
	public static String getOperationNameFromMethod(WadlMethod method,
	        boolean appendBackSlash) {
		String op = method.getVerb() + " " + method.getURI();
		if (appendBackSlash && !op.endsWith("/")) {
			op = op + "/";
		}
		return op;
	}

	/**
	 * Extract the parse error
	 * 
	 * @param rc
	 * @return Error string
	 */
	public static String getParseError(WadlHelper.WADL_Status rc) {
		if (rc == WadlHelper.WADL_Status.OPEN_FAIL) {
			return ModuleWS.resources
					.get("autogen.vse.stateful.protocol.http.WADLPanel.err.1");
		} else if (rc == WadlHelper.WADL_Status.XML_PARSE_FAIL) {
			return ModuleWS.resources
					.get("autogen.vse.stateful.protocol.http.WADLPanel.err.2");
		} else if (rc == WadlHelper.WADL_Status.WADL_PARSE_FAIL) {
			return ModuleWS.resources
					.get("autogen.vse.stateful.protocol.http.WADLPanel.err.3");
		}
		return "";
	}
}
