/*
 * Runs one SOAP web-service call as a test step through Apache Axis, with its settings loaded from
 * and saved to the step's XML. initialize reads the simple fields and the helper objects from
 * child elements, and writeSubXML writes them back under the same tags. execute delegates to
 * executeCall, which does the following in order: resolves the endpoint (optionally through a UDDI
 * lookup), builds an Axis Call on a Service cached in the test state, adds attachments, builds
 * request and response handler chains from the configurator helpers, invokes the call and wraps
 * the result in a CallWrapper. It then publishes the request, response, cookies and attachments as
 * events and state values, and optionally runs WS-I validation and a SOAP Fault check that raise
 * node-failed events. The nested types model attachment groups, single attachments, their data
 * sources and the outcome of the fault check.
 */
package com.obvelor.lisa.ws.nx;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.AxisCallHandlerConfigurator;
import com.obvelor.lisa.dynexec.axis.CallPreparedCallback;
import com.obvelor.lisa.dynexec.axis.CallWrapper;
import com.obvelor.lisa.dynexec.axis.ClientHandler;
import com.obvelor.lisa.dynexec.axis.CustomHTTPHeaderInfo;
import com.obvelor.lisa.dynexec.axis.WSAddressing;
import com.obvelor.lisa.dynexec.axis.WSIntegration;
import com.obvelor.lisa.dynexec.axis.WSS4JInfo;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.history.CommTransStats;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.uddi.BindingTemplate;
import com.obvelor.lisa.uddi.FindQualifier;
import com.obvelor.lisa.uddi.UDDIInquisitor;
import com.obvelor.lisa.uddi.ui.UDDIBrowser;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.wsi.WSIValidator;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.TypeSafeEnum;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.activation.DataSource;
import javax.activation.URLDataSource;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.Message;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.utils.Messages;
import org.apache.axis.utils.SessionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.saml.OpenSAMLUtil;
import org.apache.ws.security.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.wsi.WSIException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import com.obvelor.lisa.test.TestEvent;

/**
 * Step metadata registers the class with its editor and controller. As a TestNode it receives
 * prepare, execute and destroy calls from the test run. As a PropertyUser it reports which state
 * properties its strings refer to.
 */
@Step(nameKey = "com.obvelor.lisa.ws.nx.NxWSStep.name",
        descriptionKey = "com.obvelor.lisa.ws.nx.NxWSStep.description",
        moduleKey = "com.obvelor.lisa.ws.ModuleWS",
        category = { "JCAPS", "Oracle", "Sonic", "TIBCO", "bea", "webMethods", "webNodes" },
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.nxws",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.nxws.lg",
        controller = "com.obvelor.lisa.ws.nx.NxWSStepController",
        editor = "com.obvelor.lisa.ws.nx.ui.NxWSStepEditor")
@SuppressWarnings("deprecation")
public class NxWSStep extends TestNode implements PropertyUser, StepWithErrorHandler {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

    // Shared by all instances; debug output is guarded where string building would be costly.
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.nx.NxWSStep");

	// Base text for generateName and generateNameV1; operation names are appended to it after a
	// space.
	public static final String DEFAULT_STEP_NAME = ModuleWS.resources.get(
			"autogen.ws.nx.NxWSStep.str.0",  //$NON-NLS-1$
			new String[0]);
	
	// Used only when WS-I WSDL checking is on; it is expanded through parseInState at that point.
	private String wsdl;
	// Raw endpoint template. executeCall expands it, and a successful UDDI lookup can replace the
	// expanded value for that call only.
	private String endpoint;
	// Namespace of both the operation QName given to Axis and the service QName passed to the WS-I
	// validator.
	private String targetNamespace;
	private String service;
	private String port;
	private String operation;
	// The default holds only until initialize, which replaces it with the onError element's text,
	// or an empty string when that element is absent.
	private String onError = "abort";
	// Passed to Call.setMaintainSession on every call. clearSession travels separately as the call
	// property lisa.ws.clearSession.
	private boolean maintainSession = true;
	private boolean clearSession = false;

	// Expanded through parseInState before being set as the call's SOAPAction.
	private String soapActionURI = "";
	// Applied to the Call before handlers are built, and finalCallProcessing0 then copies the
	// call's style and use onto the SOAPService.
	private Style style = Style.DOCUMENT;
	private Use use = Use.LITERAL;
	private String encoding = "";

	// SOAP request template; property references are expanded just before sending, and the MTOM
	// processing in NxAttachments.send may rewrite it.
	private String request;
	
	// The helpers start non-null so that writeSubXML, clone and executeCall work on a step that
	// was never initialized from XML; initialize replaces each one.
	private SSLInfo sslInfo = new SSLInfo();
	private WSIInfo wsiInfo = new WSIInfo();
	private TransportInfo transportInfo = new TransportInfo();

	// The UDDI lookup in executeCall only runs when this flag is true and uddiResults carries a
	// selection.
	private boolean uddiActive = false;
	private UDDIBrowser.UDDIResult uddiResults = new UDDIBrowser.UDDIResult();
	
	// Scanned by hasSAML and passed to executeCall as the WS-Security configuration for the
	// default call path.
	private WSS4JInfo securityInfo = new WSS4JInfo();
	
	private WSAddressing addressingInfo = new WSAddressing();
	
	private CustomHTTPHeaderInfo headerInfo = new CustomHTTPHeaderInfo();
	
	// Sent by NxAttachments.send, which can also turn parts of the request into MTOM attachments.
	private NxAttachments attachments = new NxAttachments();
	
	// filters for WS2
	private WSIntegration integrationFromFilters;
	
	// tags for xml
	private static final String TAG_WSDL = "wsdl"; //$NON-NLS-1$
	// Child element names for the simple fields; initialize and writeSubXML must use the same
	// names or saved steps will not load back.
	private static final String TAG_ENDPOINT = "endpoint"; //$NON-NLS-1$
	private static final String TAG_SERVICE = "service"; //$NON-NLS-1$
	private static final String TAG_OPERATION = "operation"; //$NON-NLS-1$
	private static final String TAG_ON_ERROR = "onError"; //$NON-NLS-1$
	private static final String TAG_MAINTAIN_SESSION = "maintainSession"; //$NON-NLS-1$
	private static final String TAG_CLEAR_SESSION = "clearSession"; //$NON-NLS-1$
	private static final String TAG_UDDI_ACTIVE = "uddiActive"; //$NON-NLS-1$
	private static final String TAG_REQUEST = "request"; //$NON-NLS-1$
	private static final String TAG_TARGET_NAMESPACE = "targetNamespace"; //$NON-NLS-1$
	private static final String TAG_PORT = "port"; //$NON-NLS-1$
	private static final String TAG_STYLE = "style"; //$NON-NLS-1$
	private static final String TAG_USE = "use"; //$NON-NLS-1$
	private static final String TAG_SOAP_ACTION = "soapAction"; //$NON-NLS-1$

	// not saved to xml
	private CallWrapper call;
	@Deprecated
    private final List<Integer> serviceKeys = new ArrayList<Integer>();
	
	// When set, finalCallProcessing reads filters from it instead of from this node and its test;
	// it is not serialized.
	private transient TestNodeInfo testNodeInfo;
	
	// the following is for recording SOAP Fault Results
	private static final FaultResults NO_FAULT = new FaultResults();
	
	// Fallback short and long text for a detected fault that carries no code or reason.
	// containsSoapFault also uses it to know whether a Reason text is the first one it has seen.
	private static final String SOAP_FAULT_DETECTED = ModuleWS.resources.get(
			"autogen.ws.nx.NxWSStep.str.1",  //$NON-NLS-1$
			new String[0]);
	
	// This key will refer to an instance of the axis Service object.
	@NonNls
    private static final String AXIS_SERVICE_KEY = "lisa.hidden.axisService"; //$NON-NLS-1$
	
	
	// The following is used to cache service object during execution
	private static ThreadLocal<Service> threadLocalServiceRef = new ThreadLocal<Service>() {
		 // Lazily gives each thread its own Service the first time that thread asks.
		 // getAxisService then stores that instance in the test state.
		 protected synchronized Service initialValue() {
	         return new Service();
	     }
	 };
	
	/**
	 * This method is used to initialize the object
	 * @param test	the test case this object belongs to
	 * @param node	the xml element to initialize from
	 * @throws TestDefException
	 */
	public void initialize(TestCase test, Element node) throws TestDefException {

		// Each simple field takes the text of its child element, or the given fallback when the
		// element is missing; for example, a missing endpoint element yields an empty endpoint.
		setWSDL(XMLUtils.findChildGetItsText(node, TAG_WSDL, "")); //$NON-NLS-1$
		setEndpoint(XMLUtils.findChildGetItsText(node, TAG_ENDPOINT, "")); //$NON-NLS-1$
		setTargetNamespace(XMLUtils.findChildGetItsText(node, TAG_TARGET_NAMESPACE, "")); //$NON-NLS-1$
		setService(XMLUtils.findChildGetItsText(node, TAG_SERVICE, "")); //$NON-NLS-1$
		setPort(XMLUtils.findChildGetItsText(node, TAG_PORT, "")); //$NON-NLS-1$
		setOperation(XMLUtils.findChildGetItsText(node, TAG_OPERATION, "")); //$NON-NLS-1$
		setOnError(XMLUtils.findChildGetItsText(node, TAG_ON_ERROR, "")); //$NON-NLS-1$
		// parseBoolean returns true only for the text true, ignoring case, so any other stored
		// text turns session maintenance off.
		setMaintainSession(Boolean.parseBoolean(XMLUtils.findChildGetItsText(node, TAG_MAINTAIN_SESSION, "true"))); //$NON-NLS-1$
		setClearSession(Boolean.parseBoolean(XMLUtils.findChildGetItsText(node, TAG_CLEAR_SESSION, "false"))); //$NON-NLS-1$

		// A request without a request element starts as an XML comment, which still parses when
		// MTOM processing reads the request.
		setRequest(XMLUtils.findChildGetItsText(node, TAG_REQUEST, "<!-- SOAP Request Goes Here -->")); //$NON-NLS-1$

		// The stored names come from Style.getName and Use.getName in writeSubXML, so getStyle and
		// getUse map them back to the same constants.
		setStyle(Style.getStyle(XMLUtils.findChildGetItsText(node, TAG_STYLE, Style.DOCUMENT.getName())));
		setUse(Use.getUse(XMLUtils.findChildGetItsText(node, TAG_USE, Use.LITERAL.getName())));
		
		setSoapActionURI(XMLUtils.findChildGetItsText(node, TAG_SOAP_ACTION, "")); //$NON-NLS-1$
		
		// Each helper parses its own child elements from the same step element and replaces the
		// default instance created at field declaration.
		sslInfo = new SSLInfo(node);
		wsiInfo = new WSIInfo(node);
		transportInfo = new TransportInfo(node);

		// Unlike the other booleans this one goes through safeBooleanValue, with false as the
		// fallback.
		setUDDIActive(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, TAG_UDDI_ACTIVE), false));
		uddiResults = new UDDIBrowser.UDDIResult(node);
		
		securityInfo = new WSS4JInfo(node);
		
		addressingInfo = new WSAddressing(node);
		
		headerInfo = new CustomHTTPHeaderInfo(node);
		
		// Reads both the attachments element and the mtom-paths element from the step element.
		attachments = new NxAttachments(node);
	}

	/**
	 * This method is used to write out the xml that represents itself
	 * @param pw  the writer to write out on
	 */
	public void writeSubXML(PrintWriter pw) {

		// The write order mirrors initialize, although initialize looks up elements by name and
		// does not rely on their order.
		XMLUtils.streamTagAndChild(pw, TAG_WSDL, getWSDL());
		XMLUtils.streamTagAndChild(pw, TAG_ENDPOINT, getEndpoint());
		XMLUtils.streamTagAndChild(pw, TAG_TARGET_NAMESPACE, getTargetNamespace());
		XMLUtils.streamTagAndChild(pw, TAG_SERVICE, getService());
		XMLUtils.streamTagAndChild(pw, TAG_PORT, getPort());
		XMLUtils.streamTagAndChild(pw, TAG_OPERATION, getOperation());
		XMLUtils.streamTagAndChild(pw, TAG_ON_ERROR, getOnError());
		XMLUtils.streamTagAndChild(pw, TAG_MAINTAIN_SESSION, Boolean.toString(isMaintainSession()));
		XMLUtils.streamTagAndChild(pw, TAG_CLEAR_SESSION, Boolean.toString(isClearSession()));
		// Only the request is written with the extra true argument of streamTagAndChild.
		XMLUtils.streamTagAndChild(pw, TAG_REQUEST, getRequest(), true);
		XMLUtils.streamTagAndChild(pw, TAG_STYLE, getStyle().getName());
		XMLUtils.streamTagAndChild(pw, TAG_USE, getUse().getName());
		XMLUtils.streamTagAndChild(pw, TAG_SOAP_ACTION, getSoapActionURI());
		
		// Helpers write their own elements, which their element constructors in initialize read
		// back.
		sslInfo.writeXML(pw);
		wsiInfo.writeXML(pw);
		transportInfo.writeXML(pw);
		
		XMLUtils.streamTagAndChild(pw, TAG_UDDI_ACTIVE, Boolean.toString(isUDDIActive()));
		uddiResults.writeXML(pw);
		
		securityInfo.writeXML(pw);
		
		addressingInfo.writeXML(pw);
		
		headerInfo.writeXML(pw);

		attachments.writeXML(pw);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields by reference. The mutable helpers are cloned one by one below
		// so that editing the copy leaves the original step untouched.
		NxWSStep n = (NxWSStep) super.clone();
		
		n.sslInfo = (SSLInfo) sslInfo.clone();
		n.wsiInfo = (WSIInfo) wsiInfo.clone();
		n.transportInfo = (TransportInfo) transportInfo.clone();
		n.uddiResults = (UDDIBrowser.UDDIResult) uddiResults.clone();
		n.securityInfo = (WSS4JInfo) securityInfo.clone();
		n.addressingInfo = (WSAddressing) addressingInfo.clone();
		n.headerInfo = (CustomHTTPHeaderInfo) headerInfo.clone();
		// integrationFromFilters stays null until finalCallProcessing builds it, so a step that
		// never ran has nothing to copy.
		if (integrationFromFilters != null) {
			n.integrationFromFilters = (WSIntegration) integrationFromFilters.clone();
		}
		n.attachments = (NxAttachments) attachments.clone();
		
		// The copy does not inherit the CallWrapper of this step's last run.
		n.call = null;
		
		return n;
	}
	
	@Override
	public void prepare(TestCase test) throws LisaException {
		// Base preparation runs first; the SAML ID is then generated once per prepare when any
		// configured header carries a SAML 1 assertion token or verifier.
		super.prepare(test);
	
		// pregenerate the SAML ID when SAML tokens or verifiers are configured
		if (hasSAML()) {
			OpenSAMLUtil.genID();
		}
	}
	
	// Walks every header's items and reports whether a SAML1AssertionToken or
	// SAML1AssertionVerifier is present. An empty header array yields false.
	private boolean hasSAML() {
		boolean hasSAML = false;
		WSS4JInfo.SecurityHeader[] headers = securityInfo.getHeaders();
		for (int i = 0 ; i < headers.length ; i++) {
			WSS4JInfo.SecurityHeaderItem[] headerItems = headers[i].getItems();
			for (int j = 0 ; j < headerItems.length ; j++) {
				if (headerItems[j] instanceof WSS4JInfo.SAML1AssertionToken || headerItems[j] instanceof WSS4JInfo.SAML1AssertionVerifier) {
					hasSAML = true;
					break;
				}
			}
		}
		return hasSAML;
	}
	
	// The call goes through the step's own name, endpoint, request and security settings, with
	// setProps true so that events and state values are published.
	public void execute(TestExec ts) throws TestRunException {
		CallWrapper call = null;
		try {
			call = executeCall(ts, getName(), getEndpoint(), getRequest(), getSecurityInfo(), true);
		} finally {
			// Because of the finally block, a runtime exception from executeCall leaves this.call
			// null instead of the previous run's wrapper.
			this.call = call;
		}
	}
		
	// Shared call path; the name labels events, and setProps false suppresses state values, events
	// and, for Remote or URL errors, the failure report. It returns the CallWrapper, which holds
	// the fault when invoke fails, or null when the call could not be built.
	public CallWrapper executeCall(TestExec ts, String name, String endpoint, String request, WSS4JInfo wssInfo, boolean setProps ) {
		CallWrapper call = null;
		// Property references in the endpoint are expanded first, so a UDDI result below overrides
		// the expanded value and not the template.
		String execEndpoint = ts.parseInState(endpoint);
		if (isUDDIActive() && (uddiResults != null)) {
			UDDIBrowser.UDDISelection uddiSelection = uddiResults.getUddiSelection();
			if (uddiSelection != null) {
				String inquiryURL = ts.parseInState(uddiSelection.getInquiryURL());
				String bindingTemplateKey = ts.parseInState(uddiSelection.getBindingTemplateKey());
				// An empty or missing inquiry URL skips the lookup and keeps the configured
				// endpoint.
				if ((inquiryURL != null) && (inquiryURL.length() > 0)) {
					try {
						BindingTemplate result = UDDIInquisitor.getInstance().findBindingTemplateByKey(
								inquiryURL, bindingTemplateKey, 2, new FindQualifier[0]); 
						// Only a template with an access point changes execEndpoint. Otherwise the
						// failure is reported, and the configured endpoint stays in execEndpoint.
						if (result != null && result.getAccessPoint() != null) {
							// use the access point as the endpoint
							execEndpoint = result.getAccessPoint().getValue(); 
							
							ts.raiseEvent(TestEvent.EVENT_LOGMSG, name, ModuleWS.resources.get(
									"autogen.dynexec.axis.WebServiceNode.str.23",  //$NON-NLS-1$
									new String[] { execEndpoint }), false);
						} else {
							raiseNodeFailedEvent(ts, getOnError(), name, 
									ModuleWS.resources.get(
											"autogen.dynexec.axis.WebServiceNode.str.24",  //$NON-NLS-1$
											new String[] { inquiryURL, bindingTemplateKey }), null);
						}
					} catch (Exception e) {
						raiseNodeFailedEvent(ts, getOnError(), name, 
								ModuleWS.resources.get(
										"autogen.dynexec.axis.WebServiceNode.str.24",  //$NON-NLS-1$
										new String[] { inquiryURL, bindingTemplateKey }), e);
					}
				}
			}
		}

		try {
			// construct nx axis call object
			Call axisCall = new Call(getAxisService(ts));

			// In don't-send mode an empty endpoint is replaced by a fixed literal, because new URL
			// on an empty string throws MalformedURLException.
			if (transportInfo.isDontSend() && StrUtil.isEmpty(execEndpoint)) {
                execEndpoint = "http://donotsend/";
            }
			// A malformed endpoint throws here and lands in the MalformedURLException handler at
			// the end, so no call is sent and null is returned.
			URL url = new URL(execEndpoint);
			axisCall.setTargetEndpointAddress(url);
			axisCall.setOperationStyle(style);
			axisCall.setOperationUse(use);
			
			axisCall.setSOAPActionURI(ts.parseInState(soapActionURI));
			// The operation name is set only when one is configured; its QName pairs it with the
			// target namespace.
			if (!StrUtil.isEmpty(getOperation())) {
				axisCall.setOperationName(new QName(getTargetNamespace(), getOperation()));
				axisCall.getOperation().setName(getOperation());
			}
			
			// Axis is told to return the raw SOAPMessage rather than map the response to a Java
			// type.
			axisCall.getOperation().setReturnClass(SOAPMessage.class);
			
			String requestMessage = ts.parseInState(request);
			
			if (attachments != null) {
				// send may return a different request when MTOM processing moves element content
				// into attachments.
				requestMessage = attachments.send(ts, axisCall, requestMessage);
			}

			// build Call Configurator Callback
			ConfiguredCallback preparedCallback = new ConfiguredCallback(ts, wssInfo);

			// add logic to apply this callback
			WebServiceNode.setupCallCallback(preparedCallback, ts);
			// The handler chains must be built after style and use are set above, because
			// finalCallProcessing0 copies them from the call onto the SOAPService.
			finalCallProcessing(ts, axisCall, preparedCallback, wssInfo);

			axisCall.setMaintainSession(maintainSession);
			axisCall.setProperty("lisa.ws.clearSession", clearSession); //$NON-NLS-1$
			// Passed as a call property so that handlers can see whether this call publishes
			// events.
			axisCall.setProperty("lisa.ws.raiseEvents", setProps); //$NON-NLS-1$
			// For example, an operation template that expands to GetQuote sets
			// lisa.ws.current.operation.name to GetQuote; empty expansions leave the previous
			// values in place.
			if (setProps) {
				String op = ts.parseInState(getOperation());
				if (!StrUtil.isEmpty(op)) {
                    ts.setStateValue("lisa.ws.current.operation.name", op); //$NON-NLS-1$
                }
				String ser = ts.parseInState(getService());
				if (!StrUtil.isEmpty(ser)) {
                    ts.setStateValue("lisa.ws.current.service.name", ser); //$NON-NLS-1$
                }
				ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, execEndpoint);
			}
			
			
			// The inner try turns any non-Axis exception into an AxisFault. The outer catch then
			// builds a CallWrapper that carries the fault, so a failed invoke still produces a
			// non-null call.
			try {
				try {
					axisCall.setRequestMessage(new Message(requestMessage));
					axisCall.invoke();
				} catch (Exception exp) {
					if (exp instanceof AxisFault) {
						throw (AxisFault) exp;
					}
					NxWSStep.log.debug(Messages.getMessage("toAxisFault00"), exp); //$NON-NLS-1$
					throw new AxisFault(Messages.getMessage("errorInvoking00", "\n" + exp)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Wrapping happens only after a successful invoke; the wrapper reads the request
				// and response from the Axis call.
				call = new CallWrapper(axisCall, transportInfo.isDontSend(), ts);
			} catch (AxisFault axisFault) {
				log.error("Unable to invoke request: " + axisFault.getMessage(), axisFault);
				call = new CallWrapper(axisCall, transportInfo.isDontSend(), ts, axisFault);
			} finally {
				// Statistics are raised only when communication statistics are enabled and this
				// call publishes events. They come from a CommTransStats object left in the
				// message context under lisa.ws.ctStats.
				if (CommTrans.DO_CT_STATS && setProps) {
					Object o = axisCall.getMessageContext().getProperty("lisa.ws.ctStats"); //$NON-NLS-1$
					if ((o != null) && (o instanceof CommTransStats)) {
						// update statistics
						CommTransStats cts = (CommTransStats) o;
						cts.raisePerfStatEvent(ts, quiet);
						cts.raiseOtherEvents(ts, name, quiet);
					}
				}
				if (Environment.isL2w() && (!transportInfo.isDontSend())) {
					// call can still be null here if building the wrapper threw, so empty headers
					// are used in that case.
					String requestHttpHeaders = (call == null) ? "" : call.getRequestHttpHeaders(); //$NON-NLS-1$
					ts.raiseEvent(TestEvent.EVENT_WIRE_SENDING, "Sent Data", requestHttpHeaders + "\r\n" + requestMessage, false, false, getName(), getUid());  //$NON-NLS-1$
				}
			}
			// Post-processing runs on the configurators after both successful and faulted invokes.
			postCallProcessing(ts, axisCall, wssInfo);

			
			// Stays true unless WS-I validation runs and reports a failure, so steps without WS-I
			// checks never raise the WS-I failure below.
			boolean wsiPassed = true;
			String reportFile = "";
			// Response handling runs only for a wrapper whose call was not reported null;
			// otherwise the else branch reports an unreadable response.
			if ((call != null) && !call.wasCallNull()) {
				if (Environment.isL2w()) {
					String responseHttpHeaders = call.getResponseHttpHeaders();
					String responseFormatter = call.getSoapResponseFormated();
					ts.raiseEvent(TestEvent.EVENT_WIRE_RECEIVED, "Received Data", responseHttpHeaders + "\r\n" + responseFormatter, false, false, getName(), getUid());  //$NON-NLS-1$
				}
				// State keys embed the step name; for a step named Login the formatted request
				// goes to lisa.Login.request.rsp and cookies to lisa.Login.cookies.rsp.
				if (setProps) {
					ts.raiseEvent(TestEvent.EVENT_CALL, name, call.getRequestHttpHeaders(), false);
					ts.raiseEvent(TestEvent.EVENT_REQUEST, name, call.getSoapRequestFormated(), false);
					ts.raiseEvent(TestEvent.EVENT_CALLRESULT, name, call.getResponseHttpHeaders(), false);
					ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, call.getSoapResponseFormated(), false);
	
					ts.setLastResponse(call.getSoapResponseFormated());
	
					ts.setStateValue("lisa." + getName() + ".request.rsp", call.getSoapRequestFormated(), false); //$NON-NLS-1$ //$NON-NLS-2$
					ts.setStateValue("lisa." + getName() + ".cookies.rsp", WebServiceNode.parseMap2ParameterList(call.getCookies()), false); //$NON-NLS-1$ //$NON-NLS-2$
					ts.setStateValue("lisa." + getName() + ".cookies2.rsp", WebServiceNode.parseMap2ParameterList(call.getCookies2()), false); //$NON-NLS-1$ //$NON-NLS-2$
	
					WebServiceNode.setLisaPropertyForHttpResponseCode(ts, call, getName());
					
					WebServiceNode.setLisaPropertyForHttpHeaders(ts, call, getName());
					
					// process response attachments if any
					processResponseAttachments(ts, call);
				}

				// now check wsi
				if (wsiInfo.isCheckWSDL() || wsiInfo.isCheckMessage()) {
					// get url
					String serviceURL = ts.parseInState(execEndpoint);
					
					// get log
					String logString = null;
					// The message log is built only for message checking; if building it fails, an
					// error event is raised and the validation below runs with a null log.
					if (wsiInfo.isCheckMessage()) {
						try {
							logString = WSIValidator.createXMLLog(serviceURL, 
									call.getRequestHttpHeaders(), call.getSoapRequestFormated(),
									call.getResponseHttpHeaders(), call.getSoapResponseFormated());
						} catch (WSIException e) {
							ts.raiseEvent(TestEvent.EVENT_TESTRUNERROR, name, ModuleWS.resources.get(
								"autogen.dynexec.axis.WebServiceNode.str.28",  //$NON-NLS-1$
								new Object[]{e}), false);
						} catch (IOException e) {
							ts.raiseEvent(TestEvent.EVENT_TESTRUNERROR, name, ModuleWS.resources.get(
								"autogen.dynexec.axis.WebServiceNode.str.28",  //$NON-NLS-1$
								new Object[]{e}), false);
						}
					}
					
					// get service info
					QName serviceName = new QName(getTargetNamespace(), getService());
					// The port and service QName let the validator pick the WSDL port that this
					// call targeted.
					String portName = getPort();
					
	
					// now we can generate the report
					try {
						// The WSDL is passed only when WSDL checking is on; message-only checks
						// get null here.
						String wsdl = null;
						if (wsiInfo.isCheckWSDL()) {
                            wsdl = ts.parseInState(getWSDL()); // can only process if there is a wsdl
                        }
						WSIValidator.WSIResults report = WSIValidator.analyzeWSDL(ts, wsiInfo.getWsiType().name(), wsdl, portName, serviceName, logString);
						// and save the report in dump location
						wsiInfo.setReport(report);
						
						// The raw report text is stored as lisa.<step>.wsiassert.rsp for later
						// assertions.
						ts.setStateValue("lisa." + getName() + ".wsiassert.rsp", report.getString(), false);
						
						String html = WSIValidator.processReport(report);
	
						wsiInfo.setHtmlResults(html);
						// A null test case name only produces a debug message; the report file
						// name is still generated from it.
						if (ts.getTestCase().getName() == null) {
                            log.debug("test case name is null");
                        }
						reportFile = WebServiceNode.generateReportFilename(ts.getTestCase().getName(), getName());
						wsiInfo.setHtmlFile(reportFile);
						
						// The outcome is stored in wsiPassed here, but its failure event is raised
						// only after the SOAP Fault check further down.
						wsiPassed = report.isPassed();
	
						// report the WS-I result and the report file
						ts.raiseEvent(TestEvent.EVENT_CALLRESULT, name, ModuleWS.resources.get(
								"autogen.dynexec.axis.WebServiceNode.str.27",  //$NON-NLS-1$
								new String[] {
										report.isPassed() ? ModuleWS.resources.get(
												"autogen.dynexec.axis.WebServiceNode.str.25", new String[0]) : ModuleWS.resources.get( //$NON-NLS-1$
														"autogen.dynexec.axis.WebServiceNode.str.26", new String[0]), reportFile //$NON-NLS-1$
								}), false);
						
						// The HTML report is written after the result event has announced its file
						// name.
						StreamHelp.writeFileOfString(reportFile, html, "UTF-8");
					} catch (Exception e) {
						log.error("Unable to generate WS-I Validation report: " + e.getMessage(), e);
						ts.raiseEvent(TestEvent.EVENT_TESTRUNERROR, name, ModuleWS.resources.get(
								"autogen.dynexec.axis.WebServiceNode.str.28",  //$NON-NLS-1$
								new Object[]{e}), false);
					}
				}
				
				// With fault-as-error on, an Axis fault recorded in the wrapper takes precedence.
				// Otherwise the response text is parsed for a SOAP 1.1 or 1.2 Fault element.
				if (getTransportInfo().isTreatSoapFaultAsError()) {
					if (call.getTheFault() != null) {
						raiseNodeFailedEvent(ts, getOnError(), call.getTheFault().getMessage(), call.getTheFault().dumpToString(), call.getTheFault());
					} else {
						try {
							// Parse failures are only logged as warnings, so an unparseable
							// response does not fail the step through this check.
							FaultResults containsFaultResults = containsSoapFault(call);
							if (containsFaultResults.isFailed()) {
								raiseNodeFailedEvent(ts, getOnError(), containsFaultResults.getShortMessage(), containsFaultResults.getLongMessage(), null);
							}
						} catch (IOException e) {
							log.warn("Unable to parse SOAP response to check for Soap Fault",e);
						} catch (SAXException e) {
							log.warn("Unable to parse SOAP response to check for Soap Fault",e);
						}
					}
				}
				
			} else {
				// Reached when the wrapper is null or reports a null call. The message is raised
				// as an event and, when publishing, also stored as the last response.
				ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, ModuleLegacy.resources.get("axis.wsnode.badreadxml", new String[0])); //$NON-NLS-1$
				if (setProps) {
                    ts.setLastResponse(new Exception(ModuleLegacy.resources.get("axis.wsnode.badreadxml", new String[0]))); //$NON-NLS-1$
                }
			}
			// A WS-I failure goes to the node configured in wsiInfo instead of onError, and it
			// runs after the fault check above.
			if ( ! wsiPassed) {
				raiseNodeFailedEvent(ts, wsiInfo.getOnWSIFailNode(), ModuleWS.resources.get(
						"autogen.ws.nx.NxWSStep.str.4",  //$NON-NLS-1$
						new String[0]),
						ModuleWS.resources.get(
								"autogen.dynexec.axis.WebServiceNode.str.30",  //$NON-NLS-1$
								new String[]{reportFile}), null);
			}
		} catch (RemoteException ex) {
			// AxisFault extends RemoteException, so faults thrown while configuring handlers,
			// post-processing or reading response attachments land here. With setProps false they
			// are printed and otherwise dropped.
			ex.printStackTrace();
			if (setProps) {
				raiseNodeFailedEvent(ts, getOnError(), ex.getMessage(), ex.toString(), ex);
				ts.setLastResponse(ex);
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			if (setProps) {
				raiseNodeFailedEvent(ts, getOnError(), ex.getMessage(), ex.toString(), ex);
				ts.setLastResponse(ex);
			}
		}
		// Null when the endpoint URL was malformed or an error was thrown before the wrapper
		// existed.
		return call;
	}

    // Callback handed to WebServiceNode.setupCallCallback and to each configurator. Its own final
    // and post processing do nothing because the step runs those phases itself, so it only
    // supplies WS-I compliance, a jar name and SSL settings.
    private class ConfiguredCallback implements CallPreparedCallback {

        private TestExec testExec;

        private WSS4JInfo wssInfo;

        private SSLInfo sslInfo;

        ConfiguredCallback(TestExec testExec, WSS4JInfo wssInfo) {
            this.testExec = testExec;
            this.wssInfo = wssInfo;

            // The SSL settings are expanded against the test state at construction, so each call
            // sees the property values current at that moment.
            sslInfo = new SSLInfo(testExec.parseInState(NxWSStep.this.sslInfo.getKeystorePath()), testExec.parseInState(NxWSStep.this.sslInfo.getKeystorePassword()), testExec.parseInState(NxWSStep.this.sslInfo.getKeyPassword()), testExec.parseInState(NxWSStep.this.sslInfo.getAlias()));
        }

        @Override
        public void finalCallProcessing(TestExec ts, Call call, CallPreparedCallback cb) throws AxisFault {
            log.debug("finalCallProcessing");
            // handlers are configured by the step itself
        }

        @Override
        public void postCallProcessing(TestExec ts, Call call) throws AxisFault {
            log.debug("postCallProcessing");
            // post processing is done by the step itself
        }

        @Override
        public boolean isWsiBSPCompliant() {
            return wssInfo.isWsiBSPCompliant();
        }

        @Override
        public String getJarName() {
            // Derived from the service name; a service named Orders gives Orders.foo.
            return "" + NxWSStep.this.getService() +".foo";
        }

        @Override
        public SSLInfo getSSLInfo() {
            return sslInfo;
        }
    }

	// ============================================================================
	// Property User
	// ============================================================================
	public String getTypeName() throws Exception {
		// Display name of the step type, read from the module's resources.
		return ModuleLegacy.resources.get("ws.nx.step.typeName", new String[0]); //$NON-NLS-1$
	}

	// Adds each property key referenced in the string fields to c, then asks each non-null helper
	// to add its own keys.
	@SuppressWarnings({ "unchecked", "rawtypes" })
    public void fillAllPropertiesReferenced(Collection c) {
		TestExec.getKeysFromString(c, wsdl);
		TestExec.getKeysFromString(c, endpoint);
		TestExec.getKeysFromString(c, service);
		TestExec.getKeysFromString(c, operation);
		TestExec.getKeysFromString(c, operation);
		TestExec.getKeysFromString(c, onError);
		
		if (sslInfo != null) {
			sslInfo.fillAllPropertiesReferenced(c);
		}
		if (wsiInfo != null) {
			wsiInfo.fillAllPropertiesReferenced(c);
		}
		if (transportInfo != null) {
			transportInfo.fillAllPropertiesReferenced(c);
		}
		if (uddiResults != null) {
			uddiResults.fillAllPropertiesReferenced(c);
		}
		if (securityInfo != null) {
			securityInfo.fillAllPropertiesReferenced(c);
		}
		if (addressingInfo != null) {
			addressingInfo.fillAllPropertiesReferenced(c);
		}
		if (headerInfo != null) {
			headerInfo.fillAllPropertiesReferenced(c);
		}
	}

    @Override
    public void fillAllPropertiesSet(Collection l) {
		// this step sets no properties
	}

	// ============================================================================
	// GETTERS / SETTERS
	// ============================================================================

	public String getOnError() {
		return onError;
	}

	public void setOnError(String onError) {
		this.onError = onError;
	}

	public boolean isMaintainSession() {
		return maintainSession;
	}

	public void setMaintainSession(boolean maintainSession) {
		this.maintainSession = maintainSession;
	}
	
	public boolean isClearSession() {
		return clearSession;
	}

	public void setClearSession(boolean clearSession) {
		this.clearSession = clearSession;
	}

	public String getSoapActionURI() {
		return soapActionURI;
	}

	public void setSoapActionURI(String soapActionURI) {
		this.soapActionURI = soapActionURI;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public Use getUse() {
		return use;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public void setUse(Use use) {
		this.use = use;
	}

	// A null argument is replaced by an empty result so that writeSubXML, clone and executeCall
	// can use the field without null checks.
	public void setUDDIResults(UDDIBrowser.UDDIResult uddiResults) {
		if (uddiResults == null) {
            this.uddiResults = new UDDIBrowser.UDDIResult();
        } else {
            this.uddiResults = uddiResults;
        }
	}

	public UDDIBrowser.UDDIResult getUDDIResults() {
		return uddiResults;
	}

	public void setUDDIActive(boolean UDDIActive) {
		uddiActive = UDDIActive;
	}
	
	public boolean isUDDIActive() {
		return uddiActive;
	}
	
	public String getWSDL() {
		return wsdl;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public String getService() {
		return service;
	}

	public String getPort() {
		return port;
	}

	public String getOperation() {
		return operation;
	}
	
	public void setWSDL(String wsdl) {
		this.wsdl = wsdl;
	}
	
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
	
	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}
	
	public void setService(String service) {
		this.service = service;
	}
	
	public void setPort(String port) {
		this.port = port;
	}
	
	public void setOperation(String operation) {
		this.operation = operation;
	}

	public SSLInfo getSSLInfo() {
		return sslInfo;
	}

	public void setSSLInfo(SSLInfo sslInfo) {
		this.sslInfo = sslInfo;
	}
	
	
	public WSIInfo getWSIInfo() {
		return wsiInfo;
	}

	public TransportInfo getTransportInfo() {
		return transportInfo;
	}
	
	public WSS4JInfo getSecurityInfo() {
		return securityInfo;
	}

	public WSAddressing getAddressingInfo() {
		return addressingInfo;
	}
	
	public CustomHTTPHeaderInfo getHeaderInfo() {
		return headerInfo;
	}

	public String getRequest() {
		return request;
	}
	
	public void setRequest(String request) {
		this.request = request;
	}

	// Appends one BASE64 attachment per ID without clearing existing ones. The three lists are
	// read at the same index, so the content-type and content lists must be at least as long as
	// the ID list. A null ID list adds nothing.
	public void setWSExpandedBaselineRequest(String request, List<String> attachmentIDs, List<String> attachmentContentTypes, List<String> attachmentContents) {
		
		int index = 0;
		for (; index < (attachmentIDs != null ? attachmentIDs.size() : 0) ; index++) {
			NxWSStep.NxAttachment attachment = new NxWSStep.NxAttachment();
			attachment.setContentType(attachmentContentTypes.get(index));
			attachment.setContentId(attachmentIDs.get(index));
			attachment.setData(attachmentContents.get(index));
			attachment.setType(AttachmentType.BASE64);
			this.attachments.attachments.add(attachment);
		}
		
		this.request = request;
	}
	
	/**
	 * Sets the request and adds placeholder attachments for the Web Service Baseline Node.
	 * 
	 * @param request
	 * @param maxWSAttachmentNumber
	 */
	public void setWSConsolidatedBaselineRequest(String request, int maxWSAttachmentNumber) {
		// Adds maxWSAttachmentNumber placeholder attachments numbered from 1. For 2 it adds
		// contents {{attachment_content_1}} and {{attachment_content_2}} with matching id and type
		// placeholders; zero or a negative count adds none.
		int index = 1;
		for (; index <= maxWSAttachmentNumber ; index++) {
			NxWSStep.NxAttachment attachment = new NxWSStep.NxAttachment();
			attachment.setContentType("{{attachment_content_type_" + index + "}}");
			attachment.setContentId("{{attachment_id_" + index + "}}");
			attachment.setData("{{attachment_content_" + index + "}}");
			attachment.setType(AttachmentType.BASE64);
			this.attachments.attachments.add(attachment);
		}
		
		this.request = request;
	}

	// The wrapper stored by the last execute, or null before any run and after a run that threw.
	public CallWrapper getCall() {
		return call;
	}

	public void setTestNodeInfo(TestNodeInfo testNodeInfo) {
		this.testNodeInfo = testNodeInfo;
	}

	public NxAttachments getAttachments() {
		return attachments;
	}
	
	// Attachment encapsulation choices. toString gives the localized display text, while name() is
	// what NxAttachments saves and valueOf reads back, so display text can change without breaking
	// saved steps.
	public enum AttachmentsType {
		MIME {
			public String toString() {
				return MIME_DISPLAY;
			}
		},
		DIME {
			public String toString() {
				return DIME_DISPLAY;
			}
		},
		XOP { // This is a precursor to MTOM
			public String toString() {
				return XOP_DISPLAY;
			}
		},
		MTOM { // This is the final form that is more precise
			public String toString() {
				return MTOM_DISPLAY;
			}
		},
		/**
		 * NxAttachments.send sets the MTOM encapsulation property for this type even when there
		 * are no attachments.
		 */
		MTOM_FORCED { // MTOM but force it in the request without having any attachment
			public String toString() {
				return MTOM_FORCED_DISPLAY;
			}
		}
	}

	// Read by the enum constants' toString at call time, so declaring them after the enum does not
	// matter.
	private static final String MTOM_FORCED_DISPLAY = ModuleWS.resources.get(
			"autogen.ws.nx.ui.NxAttachmentsEditor.str.22",  //$NON-NLS-1$
			new String[0]);
	
	private static final String MTOM_DISPLAY = ModuleWS.resources.get(
			"autogen.ws.nx.NxWSStep.AttachmentsType.str.4",  //$NON-NLS-1$
			new String[0]);
	
	private static final String XOP_DISPLAY = ModuleWS.resources.get(
			"autogen.ws.nx.NxWSStep.AttachmentsType.str.3",  //$NON-NLS-1$
			new String[0]);
	
	private static final String DIME_DISPLAY = ModuleWS.resources.get(
			"autogen.ws.nx.NxWSStep.AttachmentsType.str.2",  //$NON-NLS-1$
			new String[0]);
	
	private static final String MIME_DISPLAY = ModuleWS.resources.get(
			"autogen.ws.nx.NxWSStep.AttachmentsType.str.1",  //$NON-NLS-1$
			new String[0]);
	
	/**
	 * A class the contains the info for a group of attachments
	 */
	public static class NxAttachments implements Cloneable {
		/**
		 * MIME is also the type used when an attachments element has no attachment-type child.
		 */
		private AttachmentsType type = AttachmentsType.MIME;
		private List<NxAttachment> attachments = new ArrayList<NxWSStep.NxAttachment>();

		// xml tag names
		private static final String TAG_ATTACHMENTS = "attachments";
		/**
		 * Element names for the attachments and mtom-paths sections; the attachment element name
		 * is spelled out in the constructor and in NxAttachment.
		 */
		private static final String TAG_ATTACHMENT_TYPE = "attachment-type";
		private static final String TAG_MTOM_PATHS = "mtom-paths";
		private static final String TAG_PATH = "path";
		private static final String TAG_QNAME = "qname";
		private static final String TAG_NS = "ns";
		private static final String TAG_LOCAL = "local";
		
		/**
		 * Each entry is an element path tried from the request's root element downward. For
		 * example, the path [Body, upload, data] matches data children of upload children of Body
		 * children of the root.
		 */
		private List<QName[]> mtomPaths = new ArrayList<QName[]>();

		public NxAttachments() {
			// do nothing
		}

		/**
		 * Each section is optional, and a missing one keeps its defaults. An attachment-type text
		 * that names no constant makes AttachmentsType.valueOf throw IllegalArgumentException.
		 */
		public NxAttachments(Element parent) {
			Element node = XMLUtils.findChildElement(parent, TAG_ATTACHMENTS);
			if (node != null) {
				setType(AttachmentsType.valueOf(XMLUtils.findChildGetItsText(node, TAG_ATTACHMENT_TYPE, AttachmentsType.MIME.name())));
				
				Element[] atts = XMLUtils.findChildElements(node, "attachment");
				for (int i = 0; i < atts.length; i++) {
					attachments.add(new NxAttachment(atts[i]));
				}
			}
			
			node = XMLUtils.findChildElement(parent, TAG_MTOM_PATHS);
			if (node != null) {
				Element[] paths = XMLUtils.findChildElements(node, TAG_PATH);
				for (int i = 0; i < paths.length; i++) {
					List<QName> qNameList = new ArrayList<QName>();
					Element[] qNames = XMLUtils.findChildElements(paths[i], TAG_QNAME);
					for (int j = 0; j < qNames.length; j++) {
						// A missing ns or local attribute reads as an empty string, following DOM
						// getAttribute.
						qNameList.add(new QName(qNames[j].getAttribute(TAG_NS), qNames[j].getAttribute(TAG_LOCAL)));
					}
					mtomPaths.add(qNameList.toArray(new QName[0]));
				}
			}
		}

		/**
		 * Both sections are always written, even when empty, and namespace and local names are
		 * XML-encoded inside the attributes.
		 */
		public void writeXML(PrintWriter pw) {
			XMLUtils.streamOpenTag(pw, TAG_ATTACHMENTS);
			XMLUtils.streamTagAndChild(pw, TAG_ATTACHMENT_TYPE, type.name());
			
			for (NxAttachment attachment : attachments) {
				attachment.writeXML(pw);
			}

			XMLUtils.streamCloseTag(pw, TAG_ATTACHMENTS);
			
			XMLUtils.streamOpenTag(pw, TAG_MTOM_PATHS);
			for (QName[] mtomPath : mtomPaths) {
				XMLUtils.streamOpenTag(pw, TAG_PATH);
				for (QName qName : mtomPath) {
					XMLUtils.streamOpenTag(pw, TAG_QNAME, TAG_NS + "=\"" + XMLUtils.encodeString(qName.getNamespaceURI()) +
							"\" " + TAG_LOCAL + "=\"" + XMLUtils.encodeString(qName.getLocalPart()) + "\"");
					XMLUtils.streamCloseTag(pw, TAG_QNAME);
				}
				XMLUtils.streamCloseTag(pw, TAG_PATH);
			}
			XMLUtils.streamCloseTag(pw, TAG_MTOM_PATHS);
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			// Only the attachment list is rebuilt with cloned entries below.
			NxAttachments o = (NxAttachments) super.clone();
			
			o.attachments = new ArrayList<NxAttachment>();
			for (NxAttachment attachment : attachments) {
				o.attachments.add((NxAttachment) attachment.clone());
			}
			
			return o;
		}

		public AttachmentsType getType() {
			return type;
		}

		public void setType(AttachmentsType type) {
			this.type = type;
		}

		/**
		 * Returns a new array, so changing the array does not change the group.
		 */
		public NxAttachment[] getAttachmentsArray() {
			return attachments.toArray(new NxAttachment[0]);
		}

		public void setAttachmentsArray(NxAttachment[] attachments) {
			// Copies into a fresh ArrayList because Arrays.asList returns a fixed-size list, and
			// later code adds to this list.
			this.attachments = new ArrayList<NxAttachment>(Arrays.asList(attachments));
		}

		public List<QName[]> getMtomPaths() {
			return mtomPaths;
		}

		
		public void setMtomPaths(List<QName[]> mtomPaths) {
			this.mtomPaths = mtomPaths;
		}

		
		/**
		 * This method sends Attachments for The WS-Node.
		 * 
		 * 
		 * @param ts
		 * @param axisCall
		 * @param requestMessage
		 * @return the unmodified original request message unless MTOM is used
		 */
		public String send(TestExec ts, Call axisCall, String requestMessage) {
			// Decides the Axis encapsulation format from the type. With no attachments and a type
			// other than MTOM or MTOM_FORCED, it clears the format and returns the request
			// unchanged.
			if (getType() == AttachmentsType.MTOM_FORCED) {
				// This convinces axis to produce MTOM SOAP only and ignore the possible presence of attachments.
				// This is used in very special cases only.
				axisCall.setProperty("attachment_encapsulation_format", "axis.attachment.style.mtom");
			} else if (attachments.size() == 0 && getType() != AttachmentsType.MTOM) {
				axisCall.removeProperty("attachment_encapsulation_format");
				return requestMessage;
			}

			// do this 1st we'll override mtom if needed
			if (getType() == AttachmentsType.DIME) {
				axisCall.setProperty("attachment_encapsulation_format", "axis.attachment.style.dime");
			}
			if (getType() == AttachmentsType.MIME) {
				axisCall.setProperty("attachment_encapsulation_format", "axis.attachment.style.mime");
			}
			// XOP is sent the same way as MTOM
			if (getType() == AttachmentsType.XOP) {
				axisCall.setProperty("attachment_encapsulation_format", "axis.attachment.style.mtom");
			}

			// Working copy, so attachments generated from MTOM paths are sent with this call only
			// and never saved into the step.
			List<NxWSStep.NxAttachment> allAttachments = new ArrayList<NxWSStep.NxAttachment>(attachments);
			if ((getType() == AttachmentsType.MTOM) || (getType() == AttachmentsType.MTOM_FORCED)) { // MTOM needs to be processed
				try {
					// If parsing fails, the error is logged and the configured attachments are
					// still sent below with the unmodified request.
					Document document = XMLUtils.newXMLDocument(new InputSource(new StringReader(requestMessage)));
	
					Element root = document.getDocumentElement();
					
					for (QName[] path : mtomPaths) {
						processMTOMPath(allAttachments, document, root, path, 0);
					}
					
					// The count includes configured and generated attachments. With none under
					// plain MTOM the format is cleared and the request returned unchanged, while
					// MTOM_FORCED keeps going.
					if (allAttachments.size() > 0) {
						if (getType() == AttachmentsType.MTOM) {
							axisCall.setProperty("attachment_encapsulation_format", "axis.attachment.style.mtom");
						}
				        // The rewritten document, now holding xop:Include elements, replaces the
				        // request text.
				        requestMessage = XMLUtils.toXML(document.getDocumentElement(), false);
					} else if (getType() != AttachmentsType.MTOM_FORCED) {
						axisCall.removeProperty("attachment_encapsulation_format");
						return requestMessage;
					}
				} catch (SAXException e) {
					log.error("Unable to parse XML Request Message for MTOM processing", e);
				} catch (IOException e) {
					log.error("Unable to parse XML Request Message for MTOM processing", e);
				}
			}
			
			for (NxWSStep.NxAttachment attachment : allAttachments) {
				try {
					// An attachment is skipped only when its expanded content ID, content type and
					// data are all empty; any single non-empty value makes it a part.
					if (!(StrUtil.isEmpty(ts.parseInState(attachment.getContentId())) &&
							StrUtil.isEmpty(ts.parseInState(attachment.getContentType())) &&
							StrUtil.isEmpty(ts.parseInState(attachment.getData())))) {
						AttachmentPart ap = new AttachmentPart(attachment.getDataHandler(ts));
						ap.setContentId(ts.parseInState(attachment.getContentId()));
	
						axisCall.addAttachmentPart(ap);
					}
				} catch (MalformedURLException e) {
					log.error("Unable to process Attachment Part", e);
				} catch (TestRunException e) {
					log.error("Unable to process Attachment Part", e);
				}
			}
			
			return requestMessage;
		}
		
		/**
		 * Depth-first walk in which i indexes the path segment matched at this level. Every
		 * matching child recurses, so [a, b] on a root with two a children, each holding one b,
		 * converts both b elements.
		 */
		private void processMTOMPath(List<NxAttachment> allAttachments,
				Document document, Element current, QName[] path, int i) {
			// We're done, there's nothing to find
			if (i >= path.length) {
				return;
			}
				
			Element[] nodes = XMLUtils.findChildElements(current, path[i].getNamespaceURI(), path[i].getLocalPart());
			
			// Lets iterate over all possible matches
			for (Element node : nodes) {
				// Get the next level
				if ((i + 1) < path.length) {
					processMTOMPath(allAttachments, document, node, path, i + 1);
				} else { // Process the element
					// See if we already have an <xop:Include/> in the last element
					Element[] includes = XMLUtils.findChildElements(node, "http://www.w3.org/2004/08/xop/include", "Include");
					
					// An element that already holds an Include is left as is, so processing the
					// same document twice does not add a second attachment.
					if (includes.length == 0) {
						// convert to a base64 and remove text from node 
						String base64 = getBase64TextAndClear(node);
						// The content ID joins the element's local name and a fresh session ID,
						// for example data=<id>, so each converted element gets a distinct cid.
						String cid = node.getLocalName() + "=" + SessionUtils.generateSessionId();
						
						// Append the new Include element.
						Element include = document.createElementNS("http://www.w3.org/2004/08/xop/include", "xop:Include");
		                WSSecurityUtil.setNamespace(include, "http://www.w3.org/2004/08/xop/include", "xop");
		                include.setAttribute("href", "cid:" + cid + "");
		                node.appendChild(include);

		                // Add the attachment.
		                NxWSStep.NxAttachment attachment = new NxWSStep.NxAttachment();
						attachment.setContentId(cid);
						attachment.setContentType("application/octet-stream");
						attachment.setData(base64);
						attachment.setType(AttachmentType.BASE64);
						allAttachments.add(attachment);
					}
				}
			}

		}
		
	}
	
	// Concatenates the element's direct text and CDATA children in order and empties each one,
	// leaving child elements untouched. For children "QUJD" and CDATA "REVG" it returns QUJDREVG;
	// a null element returns null.
	private static String getBase64TextAndClear(Element parent) {
		if (parent == null) {
            return null;
        }

		StringBuilder text = new StringBuilder();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE) {
				Text t = (Text)n;
				text.append(t.getData());
				t.setData(""); //$NON-NLS-1$
			} else if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
				Text t = (Text)n;
				text.append(t.getData());
				t.setData(""); //$NON-NLS-1$
			}
		}
		return text.toString();
	}
	
	// Type-safe enum of attachment data kinds, each with localized display text and the value
	// stored in XML; TYPES lists all ten in a fixed order.
	public static class AttachmentType extends TypeSafeEnum {
		public static AttachmentType XML = new AttachmentType(ModuleWS.resources.get(
				"autogen.ws.nx.NxWSStep.AttachmentType.str.10",  //$NON-NLS-1$
				new String[0]),
				"XML");
		public static AttachmentType TEXT = new AttachmentType(ModuleWS.resources.get(
				"autogen.dynexec.axis.WSS4JInfo.PasswordTypes.str.0",  //$NON-NLS-1$
				new String[0]),
				"text");
		public static AttachmentType BASE64 = new AttachmentType(ModuleWS.resources.get(
				"autogen.ws.nx.NxWSStep.AttachmentType.str.6",  //$NON-NLS-1$
				new String[0]),
				"base64binary");
		public static AttachmentType HEX = new AttachmentType(ModuleWS.resources.get(
				"autogen.ws.nx.NxWSStep.AttachmentType.str.8",  //$NON-NLS-1$
				new String[0]),
				"hexbinary");
		public static AttachmentType URL_XML = new AttachmentType(ModuleWS.resources.get(
				"autogen.ws.nx.NxWSStep.AttachmentType.str.2",  //$NON-NLS-1$
				new String[0]),
				"url-xml");
		public static AttachmentType URL_TEXT = new AttachmentType(ModuleWS.resources.get(
				"autogen.ws.nx.NxWSStep.AttachmentType.str.0",  //$NON-NLS-1$
				new String[0]),
				"url-text");
		public static AttachmentType URL_BIN = new AttachmentType(ModuleWS.resources.get(
				"autogen.ws.nx.NxWSStep.AttachmentType.str.4",  //$NON-NLS-1$
				new String[0]),
				"url-bin");

		public static AttachmentType PROP = new AttachmentType(ModuleWS.resources.get(
				"autogen.ws.nx.ui.NxAttachmentsEditor.PropertyAttachmentEditor.str.0",  //$NON-NLS-1$
				new String[0]),
				"property");
		public static AttachmentType PROPURL = new AttachmentType(ModuleWS.resources.get(
				"autogen.ws.nx.NxWSStep.AttachmentType.str.12",  //$NON-NLS-1$
				new String[0]),
				"property-url");
		
		public static AttachmentType JSON = new AttachmentType(ModuleWS.resources.get(
				"autogen.ws.nx.NxWSStep.AttachmentType.str.14",  //$NON-NLS-1$
				new String[0]),
				"JSON");

		/**
		 * Every constant declared above appears in this array.
		 */
		public static AttachmentType[] TYPES = { XML, JSON, TEXT, BASE64, HEX, URL_XML, URL_TEXT, URL_BIN, PROP, PROPURL };

		// make sure other classes that extend this one match this name for resolve() purposes!
		private AttachmentType(String display, @NonNls String value) {
			super(display, value);
		}

		/**
		 * Resolves a stored value to its constant and returns null instead of throwing when the
		 * value matches none.
		 */
		public static AttachmentType valueOf(@NonNls String value) {
			try {
				return (AttachmentType) resolve(AttachmentType.class, value);
			} catch (InvalidObjectException e) {
				return null;
			}
		}
	}
	
	// In-memory data source. Text is converted with String.getBytes, so the platform default
	// charset applies, and null text reads as an empty stream.
	public static class TextDataSource implements DataSource {
		private String contentType;
		private final String name;
		private byte[] data;
		private ByteArrayOutputStream os;

		public TextDataSource(String name, String data, String contentType) {
			this.name = name;
			this.contentType = contentType;
			this.data = data == null ? null : data.getBytes();
			this.os = new ByteArrayOutputStream();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			// Bytes written through getOutputStream replace the original data the next time a
			// stream is requested.
			if (os.size() != 0) {
				data = os.toByteArray();
			}
			return new ByteArrayInputStream(data != null ? data : new byte[0]);
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			if (os.size() != 0) {
				data = os.toByteArray();
			}
			return os;
		}

		@Override
		public String getContentType() {
			return contentType;
		}

		@Override
		public String getName() {
			return name;
		}
		
	}
	
	// URL-backed data source whose explicit, non-empty content type takes precedence over the one
	// the URL connection reports.
	public static class LisaURLDataSource extends URLDataSource {
		private String contentType;

		public LisaURLDataSource(String url, String contentType) throws MalformedURLException {
			super(new URL(url));
			this.contentType = contentType;
		}
		
		@Override
		public String getContentType() {
			if (contentType != null && contentType.length() != 0) {
                return contentType;
            }
			return super.getContentType();
		}
	}
	
	/**
	 * A class that handles attachment data to be included in the xml
	 */
	public static class NxAttachment extends NxContent implements Cloneable {
		/**
		 * The content ID becomes the MIME Content-Id of the part that send creates.
		 */
		private String contentId;
		private static final String TAG_ATTACHMENT = "attachment";
		private static final String TAG_TYPE = "type";
		private static final String TAG_DATA = "data";
		private static final String TAG_CONTENT_TYPE = "contentType";
		private static final String TAG_CONTENT_ID = "cid";

		// constructors
		public NxAttachment() {
			super();
		}

		public NxAttachment(Element parent) {
			super();
			// A missing type element falls back to TEXT, and an unknown stored value resolves to a
			// null type.
			setType(AttachmentType.valueOf(XMLUtils.findChildGetItsText(parent, TAG_TYPE, AttachmentType.TEXT.name())));
			setData(XMLUtils.findChildGetItsText(parent, TAG_DATA, ""));
			setContentType(XMLUtils.findChildGetItsText(parent, TAG_CONTENT_TYPE, ""));
			setContentId(XMLUtils.findChildGetItsText(parent, TAG_CONTENT_ID, ""));
		}

		public String getContentId() {
			return contentId;
		}

		public void setContentId(String contentId) {
			this.contentId = contentId;
		}

		// clone
		public Object clone() throws CloneNotSupportedException {
			// Content ID and the inherited fields are copied by the shallow Object clone.
			return super.clone();
		}

		// xml save
		public void writeXML(PrintWriter pw) {
			// Writes one attachment element whose children match the names the element constructor
			// reads.
			XMLUtils.streamOpenTag(pw, TAG_ATTACHMENT);
			XMLUtils.streamTagAndChild(pw, TAG_TYPE, type.name());
			XMLUtils.streamTagAndChild(pw, TAG_DATA, data);
			XMLUtils.streamTagAndChild(pw, TAG_CONTENT_TYPE, contentType);
			XMLUtils.streamTagAndChild(pw, TAG_CONTENT_ID, contentId);
			XMLUtils.streamCloseTag(pw, TAG_ATTACHMENT);
		}
	}

	// -----------------------------------------------------------------------------
	// ---- misc inner classes or shortcuts 
	// -----------------------------------------------------------------------------
	private static class FaultResults {
		/**
		 * Result of the fault check. The public constructor gives a non-failed result and is used
		 * only for the shared NO_FAULT instance.
		 */
		boolean failed = false;
		String shortMessage;
		String longMessage;

		public FaultResults() {
			super();
		}

		/**
		 * Any instance built with messages counts as a failure.
		 */
		private FaultResults(String shortMessage, String longMessage) {
			super();
			this.failed = true;
			this.shortMessage = shortMessage;
			this.longMessage = longMessage;
		}

		public boolean isFailed() {
			return failed;
		}

		public String getShortMessage() {
			return shortMessage;
		}

		public String getLongMessage() {
			return longMessage;
		}
		
	}
	
	// Cheap substring test first, so responses without the text Fault skip DOM parsing. Only a
	// Fault that is a direct child of the envelope's first Body, in the envelope's own SOAP 1.1 or
	// 1.2 namespace, counts; any other root yields NO_FAULT.
	private FaultResults containsSoapFault(CallWrapper call) throws IOException, SAXException {
		long start = System.currentTimeMillis();
		try {
			// create an XML document
			String xml = call.getSoapResponseFormated();
			
			if (xml == null || xml.indexOf("Fault") == -1) {
				return NO_FAULT;
			}
			
			Document document = XMLUtils.openXMLDocFromStrBuffer(xml, false);

			// traverse the DOM
			Element envelope = document.getDocumentElement();
			NodeList children = envelope.getChildNodes();
			if ("http://www.w3.org/2003/05/soap-envelope".equals(envelope.getNamespaceURI()) && "Envelope".equals(envelope.getLocalName())) { // This is SOAP 1.2
				for(int i = 0 ; i < children.getLength() ; i++) {
					Node body = children.item(i);
					if ("http://www.w3.org/2003/05/soap-envelope".equals(body.getNamespaceURI()) && "Body".equals(body.getLocalName())) {
						// find the fault, if there is one
						NodeList bodyChildren = body.getChildNodes();
						for(int j = 0 ; j < bodyChildren.getLength() ; j++) {
							Node maybeFault = bodyChildren.item(j);
							if ("http://www.w3.org/2003/05/soap-envelope".equals(maybeFault.getNamespaceURI()) && "Fault".equals(maybeFault.getLocalName())) {
								// now get the details
								String shortMessage = SOAP_FAULT_DETECTED;
								String longMessage = SOAP_FAULT_DETECTED;
								NodeList faultChildren = maybeFault.getChildNodes();
								for(int k = 0 ; k < faultChildren.getLength() ; k++) {
									Node child = faultChildren.item(k);
									// In SOAP 1.2 the short message is the text of Code/Value, so
									// a code value of env:Sender gives env:Sender; the namespace
									// of these children is not checked.
									if ("Code".equals(child.getLocalName())) {
										// get the Value node and pull its text
										NodeList codeChildren = child.getChildNodes();
										for(int l = 0 ; l < codeChildren.getLength() ; l++) {
											Node codeChild = codeChildren.item(l);
											if ("Value".equals(codeChild.getLocalName())) {
												shortMessage = codeChild.getTextContent();
											}
										}
									} else if ("Reason".equals(child.getLocalName())) {
										// get the Text nodes and get their text
										NodeList codeChildren = child.getChildNodes();
										for(int l = 0 ; l < codeChildren.getLength() ; l++) {
											Node codeChild = codeChildren.item(l);
											// Reason children count only when their local name
											// equals the string stored under that resource key.
											// The first match replaces the fallback, and each
											// further one is appended after a newline.
											if (ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.PasswordTypes.str.0", //$NON-NLS-1$
													new String[0]).equals(codeChild.getLocalName())) {
												if (SOAP_FAULT_DETECTED.equals(longMessage)) {
                                                    longMessage = codeChild.getTextContent();
                                                } else {
                                                    longMessage += "\n" + codeChild.getTextContent() + "";
                                                }
											}
										}
									}
								}
								return new FaultResults(shortMessage, longMessage);
							}
						}
						// body must be last, so break
						break;
					}
				}
			} else if ("http://schemas.xmlsoap.org/soap/envelope/".equals(envelope.getNamespaceURI()) && "Envelope".equals(envelope.getLocalName())) { // This is SOAP 1.1
				for(int i = 0 ; i < children.getLength() ; i++) {
					Node body = children.item(i);
					if ("http://schemas.xmlsoap.org/soap/envelope/".equals(body.getNamespaceURI()) && "Body".equals(body.getLocalName())) {
						// find the fault, if there is one
						NodeList bodyChildren = body.getChildNodes();
						for(int j = 0 ; j < bodyChildren.getLength() ; j++) {
							Node maybeFault = bodyChildren.item(j);
							if ("http://schemas.xmlsoap.org/soap/envelope/".equals(maybeFault.getNamespaceURI()) && "Fault".equals(maybeFault.getLocalName())) {
								// now get the details
								String shortMessage = SOAP_FAULT_DETECTED;
								String longMessage = SOAP_FAULT_DETECTED;
								NodeList faultChildren = maybeFault.getChildNodes();
								for(int k = 0 ; k < faultChildren.getLength() ; k++) {
									Node child = faultChildren.item(k);
									// In SOAP 1.1 faultcode becomes the short message and
									// faultstring the long one; for faultcode soap:Server and
									// faultstring Timeout the result is soap:Server and Timeout.
									if ("faultcode".equals(child.getLocalName())) {
										shortMessage = child.getTextContent();
									} else if ("faultstring".equals(child.getLocalName())) {
										longMessage = child.getTextContent();
									}
								}
								return new FaultResults(shortMessage, longMessage);
							}
						}
						// body must be last, so break
						break;
					}
				}
			}

			return NO_FAULT;

		} finally {
			if (log.isDebugEnabled()) { // skip the string concatenation when debug is off
				log.debug("Testing for SOAP Fault took " + (System.currentTimeMillis() - start) + " ms");
			}
		}
	}

	// get and preprocess response attachments for later use
	private void processResponseAttachments(TestExec ts, CallWrapper call) throws AxisFault {
		// Each response attachment is stored twice, by content ID and by position. For a step
		// named Get whose first attachment has cid a1, the value goes to
		// lisa.Get.rsp.attachment.a1 and lisa.Get.rsp.attachment.0.
		List<CallWrapper.AttachmentData> list = call.getAttachmentResponses();
		int i = 0;
		for (CallWrapper.AttachmentData attachmentData : list) {
			ts.setStateValue("lisa."+getName()+".rsp.attachment."+attachmentData.getCid(), attachmentData.getValue());
			ts.setStateValue("lisa."+getName()+".rsp.attachment.contenttype."+attachmentData.getCid(), attachmentData.getContentType());
			
			ts.setStateValue("lisa."+getName()+".rsp.attachment."+i, attachmentData.getValue());
			ts.setStateValue("lisa."+getName()+".rsp.attachment.contenttype."+i, attachmentData.getContentType());
			ts.setStateValue("lisa."+getName()+".rsp.attachment.contentid."+i, attachmentData.getCid());
			
			i++;
		}
	}

	// ============================================================================
	// Axis call handler configuration
	// ============================================================================
    private void finalCallProcessing(TestExec ts, Call call, CallPreparedCallback cb, WSS4JInfo securityInfo)
            throws AxisFault {
		// Filters come from testNodeInfo when set, otherwise from this node and its test. With
		// neither present, integrationFromFilters keeps whatever an earlier call built.
		if (testNodeInfo != null) {
			integrationFromFilters = WebServiceNode.createWSIntegrationFromFilters(testNodeInfo.getFilters(), testNodeInfo.getTestCaseInfo().getFilters(), useFilters);
		} else if (test != null) {
			integrationFromFilters = WebServiceNode.createWSIntegrationFromFilters(getFilters(), test.getFilters(), useFilters);
		}
			
		// dynamic headers are only added when the 'lisa.dynamic.http.headers' state object is present
		CustomHTTPHeaderInfo dyn = headerInfo;
		// Dynamic headers are added to a clone, so they apply to this call only and never pile up
		// in the saved headerInfo.
		if (ts.getStateObject("lisa.dynamic.http.headers") != null) {
			try {
				dyn = (CustomHTTPHeaderInfo) headerInfo.clone();
				dyn.addDynamicHeaders(ts);
			} catch (CloneNotSupportedException e) {
				log.error("Can't clone a cloneable?? should not happen",e);
			}
		}
		
		// The array order sets the order in which each configurator's handlers join the chains; a
		// null integration is skipped.
		finalCallProcessing0(ts, call, cb,
				new AxisCallHandlerConfigurator[] {
						transportInfo,
						addressingInfo,
						dyn,
						securityInfo, integrationFromFilters
				});
	}

    // Builds separate request and response handler chains on a new SOAPService attached to the
    // call. Handlers are added in configurator order and null configurators or handler arrays are
    // skipped. Both chains are initialized only after all handlers are in.
    public static void finalCallProcessing0(TestExec ts, Call call, CallPreparedCallback cb, AxisCallHandlerConfigurator[] configurators) throws AxisFault {
		ClientHandler ch = new ClientHandler();
        ClientHandler chResponse = new ClientHandler();

        SOAPService soapService = new SOAPService(ch, null, chResponse);

		// apply the call's style and use to the service
		call.setSOAPService(soapService);
		soapService.setStyle(call.getOperationStyle());
		soapService.setUse(call.getOperationUse());
		
		for (int i = 0 ; i < configurators.length ; i++) {
		    AxisCallHandlerConfigurator configurator = configurators[i];
		    if (configurator != null) {
                Handler[] handlers = configurator.processHandlerConfig(ts, call, cb);
                if (handlers != null) {
                    for (int j = 0 ; j < handlers.length ; j++) {
                        ch.addHandler(handlers[j]);
                    }
                }
                Handler[] responseHandlers = configurator.processHandlerConfigResponse(ts, call);
                if (responseHandlers != null) {
                    for (int j = 0 ; j < responseHandlers.length ; j++) {
                        chResponse.addHandler(responseHandlers[j]);
                    }
                }
        	}
		}
		
		ch.init();
		chResponse.init();

        // Set last, after both chains are initialized.
        call.setProperty("lisa.ws.call.invoke", true);
	}
	
	private void postCallProcessing(TestExec ts, Call call, WSS4JInfo securityInfo) throws AxisFault {
		// Post-processing walks the configurators in the same order as the handler setup, so each
		// one sees the call after invoke.
		postCallProcessing0(ts, call,
				new AxisCallHandlerConfigurator[] {
						transportInfo,
						addressingInfo,
						headerInfo,
						securityInfo, integrationFromFilters
				});
	}
	
	// Lets each non-null configurator inspect or clean up after the call, in array order.
	public static void postCallProcessing0(TestExec ts, Call call, AxisCallHandlerConfigurator[] configurators) throws AxisFault {
        for (int i = 0 ; i < configurators.length ; i++) {
		    AxisCallHandlerConfigurator configurator = configurators[i];
		    if (configurator != null) {
		        configurator.postProcessHandlerConfig(ts, call);
			}
		}
	}
	// ============================================================================
	// support for axis service pattern
	// ============================================================================
	@Override
	public void destroy(TestExec ts) {
		super.destroy(ts);
		// Removing the state entry makes the next run's getAxisService fetch the thread's Service
		// again and store it anew.
		ts.removeState(AXIS_SERVICE_KEY);
	}
	
	/**
	 * This method accesses axis service from the state of the running test
	 * @param ts
	 * @return the service stored in the test state, or the thread-local one
	 */
	private Service getAxisService(TestExec ts) {
		// store service as state on test exec 
		// to have it destroyed on test exec destroy
		Service axisService = (Service) ts.getStateObject(AXIS_SERVICE_KEY);
		// The first call in a test run stores the current thread's Service in the state, so later
		// calls in the run reuse it through the state.
		if (axisService == null) {
			// store the state
			axisService = threadLocalServiceRef.get();
			ts.setStateObject(AXIS_SERVICE_KEY, axisService);
		}
		return axisService;
	}

	// Appends the configured operation, or else the operation name WSUtilities finds in the
	// request. With operation GetQuote the result is the default name, a space and GetQuote; with
	// neither, only the default name.
	public String generateName() {
		StringBuilder buf = new StringBuilder(DEFAULT_STEP_NAME);
		if (!StringUtils.isEmpty(getOperation())) {
			buf.append(" ").append(getOperation());
		} else {
			String request1 = getRequest();
			if (!StrUtil.isEmpty(request1)) {
				String operationName = WSUtilities.findOperationName(request1);
				if (!StringUtils.isEmpty(operationName)) {
					buf.append(" ").append(operationName);
				}
			}
		}
		return buf.toString();
	}

	@Override
	public boolean isGeneratedName(String name) {
		// Also treats the operation-only form as generated, so a name built while the operation
		// field was empty but the request named an operation is still recognised once the field is
		// filled in.
		return super.isGeneratedName(name) || generateNameV1().equals(name);
	}

	// name format that only uses the operation
	private String generateNameV1() {
		StringBuilder buf = new StringBuilder(DEFAULT_STEP_NAME);
		if (!StringUtils.isEmpty(getOperation())) {
			buf.append(" ").append(getOperation());
		}
		return buf.toString();
	}
	
}
