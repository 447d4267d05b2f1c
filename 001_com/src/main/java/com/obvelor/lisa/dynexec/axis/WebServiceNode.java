/*
 * Runs a SOAP web service call as a test step, using a client jar generated from a WSDL.
 * initialize reads the step's settings from its XML element. prepare makes sure the client jar
 * exists and still matches the WSDL, regenerating it when the WSDL, its imports, the jar metadata
 * or the version stamp differ. execute rebuilds the call object, sends it and writes request,
 * response, headers, cookies and optional WS-I results into the test state. Two static
 * ThreadLocals hold the current TestExec and a CallPreparedCallback, so static hooks that receive
 * only an Axis Call can reach the running step; prepare and execute bind them first and clear them
 * in finally.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.InvocationEx;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.history.CommTransStats;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.http.SslCertInfo;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.perfmgr.ReportKey;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.uddi.BindingTemplate;
import com.obvelor.lisa.uddi.FindQualifier;
import com.obvelor.lisa.uddi.UDDIInquisitor;
import com.obvelor.lisa.uddi.ui.UDDIBrowser;
import com.obvelor.lisa.uddi.ui.UDDIBrowserDialog;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.axis.ObjectDeserializerFactory;
import com.obvelor.lisa.ws.axis.ObjectSerializerFactory;
import com.obvelor.lisa.ws.wsi.WSIValidator;
import com.obvelor.lisa.xml.AssertXMLDiff;
import com.obvelor.lisaint.FilterLisaInt;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.cpdlg.scan.ScanUtils;
import com.obvelor.util.swing.InputDialog;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.holders.BooleanHolder;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Handler;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.SerializerFactory;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.ws.security.saml.OpenSAMLUtil;
import org.custommonkey.xmlunit.DetailedDiff;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.DifferenceListener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import com.obvelor.lisa.test.TestEvent;

/**
 * This is to support the execution of WebServices using Axis
 */
@Step(
	nameKey = "com.obvelor.lisa.dynexec.axis.WebServiceNode.name",
	descriptionKey = "com.obvelor.lisa.dynexec.axis.WebServiceNode.description",
	moduleKey = "com.obvelor.lisa.ws.ModuleWS",
	category = { "JCAPS", "Oracle", "Sonic", "TIBCO", "bea", "webMethods", "webNodes" },
	controller = "com.obvelor.lisa.dynexec.axis.WebServiceNodeController",
	editor = "com.obvelor.lisa.dynexec.axis.WebServiceNodeEditor",
	iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.wsNode",
	iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.wsNode.lg",
	status = TestObjectStatus.ARCHIVED
)
public class WebServiceNode extends TestNode implements CallPreparedCallback,
	StepWithErrorHandler {
	// Child element tag names that initialize reads from the step's XML element; the ones passed
	// to mustHaveGetter, plus the object stream element, are required.
	@NonNls
	public static final String TARGET_CLASSNAME = "className";
	@NonNls
	public static final String TARGET_OBJSSTREAM = "objStream";
	@NonNls
	public static final String ONEXCEPTION_NODE = "onExNode";
	@NonNls
	public static final String WSDL_URL = "WSDL";
	@NonNls
	public static final String PKG_NAME = "Package";
	@NonNls
	public static final String CLIENTJAR_NAME = "ClientJar";
	@NonNls
	public static final String WS_ACCESS_POINT = "SOAPBindAddr";
	// State key under which setupBindAddress stores the resolved access point, wrapped as a
	// DynObject of type URL.
	public static final String WS_ACCESS_POINT_LISA_PROP = "itkolisa.WebServiceNode.hiddenBindAddrKey";

	@NonNls
	public static final String NAMESPACES = "wsNameSpaceMapping";
	@NonNls
	public static final String USE_DEFAULT_NAMESPACE = "useDefaultNamespace";
	@NonNls
	public static final String FORCE_NO_WRAP = "forceNoWrap";
	public static final String TAG_UDDI_LOOKUP = "uddi-lookup";

	// Suffix added to the jar base name to form a class-path resource whose presence marks the jar
	// as current; for 'Orders.jar' prepare looks for 'Orders-tcversion-5' and asks for
	// regeneration when it is missing.
	@NonNls
	public static final String TCVERSION = "-tcversion-5";
	// Must equal the jar-testcase-version property in the jar's metadata file, otherwise
	// loadAndCheckJarProperties asks for the jar to be regenerated; a missing property also counts
	// as a mismatch.
	@NonNls
	public static final String WS_NODE_VERSION = "2d";

	// Step settings filled by initialize. clientJar must contain a dot, because several methods
	// cut it at the first '.' to get the base name used for metadata and WSDL resources.
	private String wsdl = null, pkgName = null, clientJar = null, bindAddr = null;
	private ParameterList namespaces = null;
	// Both flags are passed on to client jar generation. When its tag is absent, initialize makes
	// useDefaultNamespace false if a namespace mapping element exists.
	private boolean useDefaultNamespace = true;
	private boolean forceNoWrap = true;
	public static final boolean DEFAULT_FORCE_NOWRAP_VALUE = true;

	// Configurators that add request and response handlers and do post-call work, always used in
	// the order wsglobal, wsa, gh, cHTTPH, wss4j, wsint. wsint starts as null and is rebuilt from
	// the filters on every finalCallProcessing.
	private WSGlobalInfo wsglobal = new WSGlobalInfo();
	private WSS4JInfo wss4j = new WSS4JInfo();
	private WSAddressing wsa = new WSAddressing();
	private CustomHTTPHeaderInfo cHTTPH = new CustomHTTPHeaderInfo();
	private WSIntegration wsint;
	private GenericHeader gh = new GenericHeader();

	private String className;
	// targetObjXML holds the unparsed object element from initialize. baseDynObject is filled from
	// it on the first getObjectStream and cached after that.
	private DynObject baseDynObject;
	private Element targetObjXML = null;
	// Name of the step to continue with on failure; initialize requires it and execute passes it
	// to raiseNodeFailedEvent.
	private String onError;

	// UDDI selection read in initialize. It is passed to jar generation and, when the lookup flag
	// is set, used by execute to find the access point at run time.
	private UDDIBrowser.UDDIResult uddiResult;
	private boolean performUDDIAccessPointLookup = false;

	// Binds the TestExec and callback to the calling thread so the static hooks can reach them;
	// passing two nulls clears the binding, as prepare and execute do in finally.
	public static void setupCallCallback(CallPreparedCallback callback,
		TestExec ts) {
		tlTS.set(ts);
		tlCallback.set(callback);
	}

	// Returns null, after a debug log, when no TestExec is bound to this thread.
	public static TestExec getTestExecFromThread() {
		return getTestExec0();
	}

	// Binds only the TestExec. The hooks that need a callback still return early until
	// setupCallCallback supplies one.
	public static void setupJustTestExec(TestExec ts) {
		tlTS.set(ts);
	}

	// Static hook that receives only the Call. It finds the step bound to this thread and runs its
	// finalCallProcessing. Without a binding it logs and returns, and the call gets no handlers
	// and no type-mapping changes.
	public static void notifyCallPrepared(Call call) throws AxisFault {
		TestExec ts = (TestExec) tlTS.get();
		CallPreparedCallback cb = (CallPreparedCallback) tlCallback.get();
		if (ts == null || cb == null) {
			cat.debug("Thread context not configured for WS callback"); // internal error
			return; // graceful
		}
		// The callback passes itself as cb so finalCallProcessing0 and the configurators can read
		// its jar name and settings.
		cb.finalCallProcessing(ts, call, cb);
	}

	// Matches notifyCallPrepared but runs the bound callback's postCallProcessing, and quietly
	// does nothing when the thread is not bound.
	public static void notifyCallInvoked(Call call) throws AxisFault {
		TestExec ts = (TestExec) tlTS.get();
		CallPreparedCallback cb = (CallPreparedCallback) tlCallback.get();
		if (ts == null || cb == null) {
			cat.debug("Thread context not configured for WS callback"); // internal error
			return; // graceful
		}
		cb.postCallProcessing(ts, call);
	}

	// wsint is rebuilt from the node and test filters before every call so the current integration
	// filter is used. The same instance is then used again by postCallProcessing for this call.
	@Override
	public void finalCallProcessing(TestExec ts, Call call,
		CallPreparedCallback cb) throws AxisFault {
		this.wsint = this.createWSIntegrationFromFilters();
		finalCallProcessing0(ts, call, new AxisCallHandlerConfigurator[] {
			this.wsglobal, this.wsa, this.gh, this.cHTTPH, this.wss4j, this.wsint }, cb);
	}

	// Sets up a Call before it is invoked. It records the operation and service names in the state
	// and replaces the call's SOAPService with one whose request and response chains hold the
	// handlers from each non-null configurator, in array order. It then registers the earlier type
	// mappings again and turns on session keeping.
	public static void finalCallProcessing0(TestExec ts, Call call,
		AxisCallHandlerConfigurator[] configurators, CallPreparedCallback cb)
		throws AxisFault {

		call.getMessageContext().getTypeMappingRegistry();
		TypeMapping mapping = call.getTypeMapping();
		// Takes a snapshot of every registered class, with its QName and its serializer and
		// deserializer factories, in matching array positions. reregisterTypeMappings registers
		// them again after the SOAPService has been replaced below.
		Class[] classes = mapping.getAllClasses();
		QName[] qnames = new QName[classes.length];
		SerializerFactory[] sfs = new SerializerFactory[classes.length];
		DeserializerFactory[] dfs = new DeserializerFactory[classes.length];
		for (int i = 0; i < classes.length; i++) {
			Class aClass = classes[i];
			qnames[i] = mapping.getTypeQName(aClass);
			sfs[i] = (SerializerFactory) mapping.getSerializer(aClass, qnames[i]);
			dfs[i] = (DeserializerFactory) mapping.getDeserializer(aClass, qnames[i]);
		}

		ts.setStateValue("lisa.ws.current.operation.name", call.getOperation()
			.getName());

		String clientJar = cb.getJarName();

		// strip the extension from the jar file
		String justJarFileName = clientJar
			.substring(0, clientJar.indexOf("."));

		ts.setStateValue("lisa.ws.current.service.name", justJarFileName);

		// ch gathers request handlers and chResponse gathers response handlers. The SOAPService
		// takes them as its request and response chains, with a null pivot handler between them.
		ClientHandler ch = new ClientHandler();
		ClientHandler chResponse = new ClientHandler();
		SOAPService soapService = new SOAPService(ch, null, chResponse);
		call.setSOAPService(soapService);
		// Style and use are copied from the call's operation so the new service handles messages
		// the same way the call expects.
		soapService.setStyle(call.getOperationStyle());
		soapService.setUse(call.getOperationUse());

		// Handlers are added in configurator order, so a configurator earlier in the array puts
		// its handlers earlier in each chain. Null configurators, such as wsint when there is no
		// integration filter, are skipped, and a null handler array adds nothing.
		for (int i = 0; i < configurators.length; i++) {
			AxisCallHandlerConfigurator configurator = configurators[i];
			if (configurator != null) {
				Handler[] handlers = configurator.processHandlerConfig(ts, call, cb);
				if (handlers != null) {
					for (int j = 0; j < handlers.length; j++) {
						ch.addHandler(handlers[j]);
					}
				}

				Handler[] handlers2 = configurator.processHandlerConfigResponse(ts,
					call);
				if (handlers2 != null) {
					for (int j = 0; j < handlers2.length; j++) {
						chResponse.addHandler(handlers2[j]);
					}
				}

			}
		}

		// Each chain is initialized once, after all configurators have added their handlers.
		ch.init();
		chResponse.init();

		reregisterTypeMappings(call, classes, qnames, sfs, dfs);

		// Keeps the session, such as cookies, across invocations made with this Call.
		call.setMaintainSession(true);

		call.setProperty("lisa.ws.call.invoke", true);
	}

	/**
	 * Registers the captured serializer and deserializer factories on the call
	 * again, and maps xsd:anyType to the object (de)serializers.
	 */
	private static void reregisterTypeMappings(Call call, Class[] classes,
		QName[] qnames, SerializerFactory[] sfs, DeserializerFactory[] dfs) {
		for (int i = 0; i < classes.length; i++) {
			Class aClass = classes[i];
			QName qName = qnames[i];
			SerializerFactory sf = sfs[i];
			DeserializerFactory df = dfs[i];
			// A class whose serializer and deserializer factories are both null is not registered
			// again.
			if (sf != null || df != null) {
				call.registerTypeMapping(aClass, qName, sf, df, false);
			}
		}
		// Registered after the loop, so this is the last mapping set for Object and xsd:anyType,
		// whatever the snapshot held.
		call.registerTypeMapping(Object.class, Constants.XSD_ANYTYPE,
			ObjectSerializerFactory.class, ObjectDeserializerFactory.class);
	}

	// Uses the wsint built by the latest finalCallProcessing, so post-processing sees the same
	// integration configurator that added the handlers.
	@Override
	public void postCallProcessing(TestExec ts, Call call) throws AxisFault {
		postCallProcessing0(ts, call, new AxisCallHandlerConfigurator[] {
			this.wsglobal, this.wsa, this.gh, this.cHTTPH, this.wss4j, this.wsint });
	}

	// Lets every non-null configurator, in array order, act on the finished call; a null entry is
	// skipped.
	public static void postCallProcessing0(TestExec ts, Call call,
		AxisCallHandlerConfigurator[] configurators) throws AxisFault {

		for (int i = 0; i < configurators.length; i++) {
			AxisCallHandlerConfigurator configurator = configurators[i];
			if (configurator != null) {
				configurator.postProcessHandlerConfig(ts, call);
			}
		}

	}

	// Accessors

	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	// Parses targetObjXML on the first call and caches the result. A value set through
	// setObjectStream is returned ahead of the XML. Returns null when there is neither a cached
	// object nor object XML.
	public DynObject getObjectStream() throws DynExecEx {
		if (this.baseDynObject != null) {
			return this.baseDynObject;
		}

		if (targetObjXML != null) {
			// need to read the base dyn object
			baseDynObject = DynObject.readDynObject(targetObjXML);
		}

		return this.baseDynObject;
	}

	public void setObjectStream(DynObject dynObj) {
		this.baseDynObject = dynObj;
	}

	// attach error node so we know how to proceed
	public String getOnError() {
		return this.onError;
	}

	public void setOnError(String node) {
		this.onError = node;
	}

	public ParameterList getNamespaces() {
		return this.namespaces;
	}

	public void setNamespaces(ParameterList namespaces) {
		this.namespaces = namespaces;
	}

	public boolean isUseDefaultNamespace() {
		return this.useDefaultNamespace;
	}

	public void setUseDefaultNamespace(boolean useDefaultNamespace) {
		this.useDefaultNamespace = useDefaultNamespace;
	}

	public boolean isForceNoWrap() {
		return this.forceNoWrap;
	}

	public void setForceNoWrap(boolean forceNoWrap) {
		this.forceNoWrap = forceNoWrap;
	}

	// Runs before execution. It decides whether the client jar must be regenerated (WSDL or import
	// differences, a metadata mismatch, or a missing version stamp), makes sure the jar and target
	// class are present, and corrects class names in the stored object XML. In GUI mode it may
	// also extend the WSDL URL from the jar metadata. It calls OpenSAMLUtil.genID when any
	// WS-Security item is a SAML1 token or verifier. In GUI mode, I/O failures open a prompt for a
	// new WSDL and prepare runs again.
	@Override
	public void prepare(TestCase test) throws LisaException {
		boolean jarNeedDeletion = false;

		// The binding lasts for this prepare and is cleared in finally; a retry through the
		// recursive call binds and clears it again inside the outer call.
		WebServiceNode.setupCallCallback(this, new TestExec(test, "prepare",
			null, 0, 0));
		try {
			// check for older version of client jar file
			// this sets the jarNeedDeletion flag variable when appropriate.

			if (test.isNeedsVersionUpdate()) {
				if (cat.isDebugEnabled())
					cat.debug("Test case version wants us to regen. Will now check for correct jar version.");
			}
			// Base name before the first dot, e.g. 'Orders.jar' gives 'Orders'. It keys both the
			// WSDL-difference check and the version stamp lookup.
			String jarFile = clientJar.substring(0, clientJar.indexOf("."));
			// check the WSDL

			jarNeedDeletion = WebServiceNode.diffWSDLCheck(test, clientJar, this
				.getWsdl(), jarFile, jarNeedDeletion, this.getName());

			// Even when the WSDL matches, a jar without the version stamp resource is treated as
			// stale and regenerated.
			if (!jarNeedDeletion) {

				// If not already marked for deletion, let's detect if the jar was
				// generated from a previous version and will delete it if that is
				// the case so it can be regenerated from the latest WSDL

				if (!isVerStampThere(clientJar.substring(0, clientJar.indexOf("."))
					+ WebServiceNode.TCVERSION)) {

					if (cat.isDebugEnabled())
						cat.debug(ModuleLegacy.resources
							.get("axis.wsnode.regenjar"));

					jarNeedDeletion = true;
				}
			}

			// this will throw an error if anything goes wrong. otherwise we can
			// proceed. if already there, does nothing.
			makeSureJarIsHere(this, wsdl, pkgName, className, clientJar, test
				.getLaunchState(), namespaces, useDefaultNamespace, forceNoWrap,
				uddiResult, jarNeedDeletion);

			// Runs after the jar is in place because it checks the class loader for the class
			// names in the stored object XML.
			axis1_3Hack();

			// restore the query tail recorded in the jar metadata onto the WSDL URL
			if (LicenseHelper.isGUI()) {
				String partialWSDL = wsdl;

				// Only the text after the last '}}' is compared, so 'ab}}/svc?wsdl' is matched on
				// '/svc?wsdl'. Text of three characters or fewer skips the migration.
				int lastBrace = wsdl.lastIndexOf("}}");
				if (lastBrace > -1)
					partialWSDL = wsdl.substring(lastBrace + 2);

				if (partialWSDL.length() > 3) {
					Properties p = new Properties();
					String justJarName = clientJar.substring(0, clientJar
						.indexOf("."));
					try {
						// read the wsdl name from the jar. if they don't match
						// then
						// replace ours.
						InputStream resourceAsStream = WSUtilities
							.loadResourceFromJarAsStream(justJarName
							+ ".properties");
						if (resourceAsStream == null) {
							cat
								.error("Unable to load metadata properties file for jar/zip named "
								+ justJarName);
						}

						try {
							p.load(resourceAsStream);
						} finally {
							if (resourceAsStream != null) {
								resourceAsStream.close();
							}
						}

						String jarWsdlURL = p.getProperty("wsdl-url");

						// The tail is added only when the jar's URL contains the partial WSDL
						// followed by '&' but does not end with it. For example, partial
						// '/svc?wsdl' and jar URL 'x/svc?wsdl&v=2' give tail '&v=2', which is
						// appended to wsdl.
						if (!jarWsdlURL.endsWith(partialWSDL)
							&& jarWsdlURL.indexOf("" + partialWSDL + "&") > -1) {
							// we must migrate
							String tail = jarWsdlURL.substring(jarWsdlURL
								.indexOf("" + partialWSDL + "&")
								+ partialWSDL.length());
							if (cat.isDebugEnabled()) {
								cat.debug("Migrating WSDL URL for step '" + this.getName()
									+ "' from " + wsdl + " to " + wsdl + tail);
							}
							wsdl += tail;
						}
					} catch (IOException ioe) {
						cat
							.error("Unable to load metadata properties file for jar/zip named "
							+ justJarName, ioe);
					}
				}
			}

			boolean hasSAML = false;
			WSS4JInfo.SecurityHeader[] headers = wss4j.getHeaders();
			// The labelled break stops the scan at the first SAML1 token or verifier in any
			// header.
			outer: for (WSS4JInfo.SecurityHeader header : headers) {
				WSS4JInfo.SecurityHeaderItem[] headerItems = header.getItems();
				for (WSS4JInfo.SecurityHeaderItem headerItem : headerItems) {
					if (headerItem instanceof WSS4JInfo.SAML1AssertionToken
						|| headerItem instanceof WSS4JInfo.SAML1AssertionVerifier) {
						hasSAML = true;
						break outer;
					}
				}
			}

			// genID runs once per prepare, and only when SAML items are configured; the value it
			// returns is not used.
			if (hasSAML)
				OpenSAMLUtil.genID();

		} catch (LisaException lex) {
			throw lex;
		} catch (Exception ex) {
			// In GUI mode, I/O errors and errors whose message starts with a given resource text
			// open a prompt, prefilled with the current WSDL run through parseInState with the
			// launch state. Other errors, non-GUI runs and a cancelled prompt all throw
			// TestRunException.
			if (LicenseHelper.isGUI()
				&& (ex instanceof FileNotFoundException
					|| ex instanceof IOException || (ex != null
						&& ex.getMessage() != null && ex.getMessage().startsWith(
						ModuleWS.resources
							.get("autogen.dynexec.axis.WebServiceNode.str.16"))))) {
				String newWSDL = InputDialog
					.showInputDialog(LisaFrame.getMe(),
						ModuleWS.resources
							.get("autogen.dynexec.axis.WebServiceNode.str.17"),
						ModuleWS.resources
							.get("autogen.dynexec.axis.WebServiceNode.str.18"),
						0, new WSDLInputComponent(
							TestExec.parseInState(wsdl, test.getLaunchState())));

				// An entered value replaces wsdl and prepare runs again, so each new failure
				// prompts again until the jar is built or the user cancels.
				if (newWSDL != null) {
					this.wsdl = newWSDL;

					// try again!
					prepare(test);
					return;
				} else {
					throw new TestRunException(this.getName(),
						ModuleLegacy.resources
							.get("axis.wsnode.badbuildwsjar")
							+ " " + ex.getMessage(), ex);
				}
			} else {
				throw new TestRunException(this.getName(),
					ModuleLegacy.resources.get("axis.wsnode.badbuildwsjar")
						+ " " + ex.getMessage(), ex);
			}
		} finally {
			WebServiceNode.setupCallCallback(null, null);
		}
	}

	// Panel used in the retry prompt. It holds the WSDL location in a prefill combo with two
	// actions, one that browses the file system and one that picks from a UDDI browser; getInput
	// returns the combo's current text.
	public static class WSDLInputComponent extends JPanel implements
		InputDialog.InputComponent {
		/**
		 * Combo backed by the user preferences object and offering
		 * TwoStepWebService1.PRE_DEF_WSDLS as predefined entries.
		 */
		private PrefillCombo wsdlTF = new PrefillCombo("wsdl.url.key", null,
			TwoStepWebService1.PRE_DEF_WSDLS, LisaPrefs.getLisaPrefsObj(), true,
			null);

		public static final String WS_URL_KEY = "ws.url.key";
		/**
		 * Created the first time the UDDI action is used and then kept, so later searches reuse
		 * the same dialog object.
		 */
		private UDDIBrowserDialog uddiBrowser;

		public WSDLInputComponent(String loc) {
			super(new GridBagLayout());

			ComboUtils.setupCombo(this.wsdlTF.getCombo(), 700);
			wsdlTF.setText(loc);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			add(wsdlTF.getComponent(), gbc);

			// add buttons
			wsdlTF
				.addAction(
					ModuleWS.resources
						.get("autogen.dynexec.axis.TwoStepWebService1.str.15"),
					ModuleLegacy.resources.getIcon("icon.browse"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							String url = LisaBrowseForStreamButton
								.browseFilesystem(
									true,
									ModuleWS.resources
										.get("autogen.dynexec.axis.TwoStepWebService1.str.16"),
									null, new SimpleFileFilter(new String[] {
										"xml", "wsdl", "xsd", "zip" },
										ModuleWS.resources
											.get("autogen.dynexec.axis.TwoStepWebService1.str.21")),
									WSDLInputComponent.this, null, true);
							// A cancelled or empty selection leaves the current text unchanged.
							if (url != null && url.length() > 0) {
								WSDLInputComponent.this.wsdlTF.setText(url);
							}
						}
					});

			wsdlTF
				.addAction(
					ModuleWS.resources
						.get("autogen.dynexec.axis.TwoStepWebService1.str.22"),
					ModuleLegacy.resources.getIcon("icon.magnifier"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
								// The dialog is created lazily for the combo's component. A null
								// result, meaning nothing was chosen, keeps the current text.
								if (uddiBrowser == null) {
									uddiBrowser = UDDIBrowserDialog.createDialog(wsdlTF
									.getComponent(), UDDIBrowser.Type.WSDL);
								}
								UDDIBrowser.UDDIResult result = uddiBrowser.getResult();

								if (result != null) {
									WSDLInputComponent.this.wsdlTF.setText(result.getWsdlURL());
								}
						}
					});
		}

		@Override
		public String getInput() {
			return wsdlTF.getText();
		}

		@Override
		public JComponent getComponent() {
			return this;
		}
	}

	// checks whether the wsdl & client jar are consistent
	public static boolean diffWSDLCheck(TestCase test, String clientJar,
		String wsdlURL, String jarFile, boolean jarNeedsDeletion, String name)
		throws SAXException, IOException, ParserConfigurationException,
		WSDLException, TestRunException {

		// Delegates with forceCheck set to false, so a jar this test case has already checked is
		// skipped.
		return WebServiceNode.diffWSDLCheck(test, clientJar, wsdlURL, jarFile,
			jarNeedsDeletion, name, false);
	}

	// Decides whether the client jar is stale. It loads the live WSDL, compares it with the copy
	// stored in the jar, checks the jar's metadata properties, then walks every import and include
	// and compares each with its jar copy. Each later step runs only while no earlier one has
	// asked for deletion. If the live WSDL can't be loaded, the incoming flag is returned
	// unchanged. In every checked case the jar is registered with the test case, so later calls
	// skip it unless forceCheck is set.
	public static boolean diffWSDLCheck(TestCase test, String clientJar,
		String wsdlURL, String jarFile, boolean jarNeedsDeletion, String name,
		boolean forceCheck) throws SAXException, IOException,
		ParserConfigurationException, WSDLException, TestRunException {

		if (forceCheck || !test.hasClientJarBeenCheckedForWSDLDiffs(jarFile)) {
			cat.debug("WSDL Check : performing check  for " + jarFile + " ...");
			long startTime = System.currentTimeMillis();

			// first, obtain the wsdl url
			String currentWSDLUrl = TestExec.parseInState(wsdlURL, test
				.getLaunchState());

			// then, obtain the "current" value
			String currentWSDLContents = null;
			WSUtilities.WSDLResults results = null;
			try {
				// A failure to load is only logged and leads to the branch for a missing live
				// WSDL.
				results = WSUtilities.processExternalWSDL(currentWSDLUrl, false);
				if (results != null) {
					currentWSDLContents = results.getWsdlContents().getAsString();
				}
			} catch (Exception e1) {
				cat.debug("Unable to load WSDL contents to run comparison for wsdl url "
					+ wsdlURL, e1);
			}

			if (currentWSDLContents == null || currentWSDLContents.length() <= 0) {
				cat
					.debug("WSDL Check : Live WSDL not found, unable to compare WSDLs");

			} else {
				// next, obtain the "jar" value
				String wsdlContentFromJar = getWSDLFromJar(jarFile);

				if (wsdlContentFromJar != null) {
					// compare here
					jarNeedsDeletion = compareWSDLsContent(wsdlContentFromJar,
						currentWSDLContents, clientJar, name, jarNeedsDeletion);

					cat.debug("WSDL Check : post wsdl "
						+ (System.currentTimeMillis() - startTime) + " ms");

					// now check the include/import parts
					Properties p = new Properties();
					jarNeedsDeletion = loadAndCheckJarProperties(jarNeedsDeletion,
						clientJar, jarFile, p);

					cat.debug("WSDL Check : post props "
						+ (System.currentTimeMillis() - startTime) + " ms");

					jarNeedsDeletion = compareWSDLsImports(results, p, name,
						jarFile, jarNeedsDeletion);

					cat.debug("WSDL Check : post imports "
						+ (System.currentTimeMillis() - startTime) + " ms");
				} else {
					cat
						.debug("WSDL Check : WSDLs not found in jar file (or jar files doesn't exist), should remove jar file so it'll be rebuilt");
					jarNeedsDeletion = true;
				}
			}

			cat
				.debug("WSDL Check : "
					+ (jarNeedsDeletion
						? ModuleWS.resources
							.get("autogen.dynexec.axis.WebServiceNode.str.19") : ModuleWS.resources
						.get("autogen.dynexec.axis.WebServiceNode.str.20"))
					+ " took " + (System.currentTimeMillis() - startTime)
					+ " ms");
			// don't compare the wsdl again
			test.registerClientJarAsCheckedForWSDLDiffs(jarFile);
		} else {
			cat.debug("WSDL Check : skipping check for " + jarFile);
		}

		return jarNeedsDeletion;
	}

	// Runs the XML comparison only when deletion is not already requested, and sets the flag when
	// the stored and live WSDL differ outside the ignored paths.
	private static boolean compareWSDLsContent(String wsdlContentFromJar,
		String currentWSDLContents, String clientJar, String name,
		boolean jarNeedsDeletion) throws SAXException, IOException,
		ParserConfigurationException {

		if (!jarNeedsDeletion) {
			long startTime = System.currentTimeMillis();
			if (isWsdlDiff(wsdlContentFromJar, currentWSDLContents, name)) {
				cat
					.debug("WSDL Check : WSDLs are different, should remove jar file so it'll be rebuilt");
				jarNeedsDeletion = true;
			} else {
				cat.debug("WSDL Check : WSDLs are similar, leaving jar in place");
			}
			cat.debug("WSDL Check : XML Diff took "
				+ (System.currentTimeMillis() - startTime) + " ms");
		}
		return jarNeedsDeletion;
	}

	// Identical strings count as no difference without parsing. Otherwise the documents are
	// compared with wsdlDiffListener, which ignores endpoint address locations and documentation
	// text, and the result is true when they are not similar. On a difference, both documents and
	// the diff are logged at debug level.
	private static boolean isWsdlDiff(String wsdlContentFromJar,
		String currentWSDLContents, String name) throws SAXException,
		IOException, ParserConfigurationException {
		boolean results = false;
		if (!StrUtil.safeEquals(wsdlContentFromJar, currentWSDLContents)) {
			DetailedDiff diff = AssertXMLDiff.compareXML(wsdlContentFromJar,
				currentWSDLContents, true, null, false);
			diff.overrideDifferenceListener(WebServiceNode.wsdlDiffListener);
			results = !AssertXMLDiff.evaluateResults(
				AssertXMLDiff.AssertType.Similar, diff, null, name, null, false);

			if (results) {
				// Errors while building the debug output are caught, so logging never changes the
				// result.
				try {
					if (cat.isDebugEnabled()) {
						cat.debug("WSDL Check : differences: ");
						cat.debug(AssertXMLDiff.buildNiceStringFromDiff(diff, null,
							false));
						cat.debug("WSDL Check : Jar Contents:");
						cat.debug(wsdlContentFromJar);
						cat.debug("WSDL Check : File Contents:");
						cat.debug(currentWSDLContents);

						if (diff instanceof AssertXMLDiff.LisaDetailedDiff) {
							AssertXMLDiff.LisaDetailedDiff lDiff = (AssertXMLDiff.LisaDetailedDiff) diff;
							cat.debug("WSDL Check : Control Document:");
							cat.debug(XMLUtils.toXML(lDiff.getControl()
								.getDocumentElement()));
							cat.debug("WSDL Check : Test Document:");
							cat.debug(XMLUtils.toXML(lDiff.getTest()
								.getDocumentElement()));
						}
					}
				} catch (Exception e) {
					cat.debug("Unable to print debug info", e);
				}
			}

		}
		return results;
	}

	// Starts an empty map of visited locations and returns true as soon as any import or include
	// is missing from the jar or differs from its jar copy; otherwise it returns the incoming
	// flag.
	private static boolean compareWSDLsImports(
		WSUtilities.WSDLResults currentWSDLResults, Properties p, String name,
		String justJarName, boolean jarNeedsDeletion) throws SAXException,
		IOException, ParserConfigurationException, WSDLException,
		TestRunException {

		if (!jarNeedsDeletion) {
			// imports/includes check here

			Map checkedLocations = new HashMap();
			if (WebServiceNode.processDefinitions(currentWSDLResults.getDefinition(),
				justJarName, checkedLocations, p, name, currentWSDLResults
					.getLocator())) {
				return true;
			}
		}
		return jarNeedsDeletion;
	}

	// Walks one WSDL definition: first its wsdl:import entries, then the schemas in its types
	// section, both resolved against the definition's base URI. It works recursively with
	// processImports, processSchema and processIncludes, and a true from any of them ends the
	// whole walk.
	private static boolean processDefinitions(Definition def,
		String justJarName, Map checkedLocations, Properties p, String name,
		WSDLLocator locator) throws IOException, TestRunException,
		ParserConfigurationException, SAXException {
		// next, handle the "import" wsdl's and "include" wsdl's if has
		Map importsMap = def.getImports();
		Collection imports = null;
		if (importsMap != null) {
			imports = importsMap.values();
		}
		if (processImports(imports, def.getDocumentBaseURI(), justJarName,
			checkedLocations, p, name, locator)) {
			return true;
		}

		Types types = def.getTypes();
		List extensibilityElements = null;
		if (types != null) {
			extensibilityElements = types.getExtensibilityElements();
		}
		if (processExtensibilityElements(extensibilityElements, def
			.getDocumentBaseURI(), justJarName, checkedLocations, p, name, locator)) {
			return true;
		}

		return false;
	}

	// Each element under types is treated as a Schema; the first schema with a missing or changed
	// import or include ends the loop with true.
	private static boolean processExtensibilityElements(
		List extensibilityElements, String docBaseUri, String justJarName,
		Map checkedLocations, Properties p, String name, WSDLLocator locator)
		throws IOException, TestRunException, ParserConfigurationException,
		SAXException {
		if (extensibilityElements != null) {
			for (int j = 0; j < extensibilityElements.size(); j++) {
				Schema schema = (Schema) extensibilityElements.get(j);

				if (processSchema(schema, docBaseUri, justJarName,
					checkedLocations, p, name, locator)) {
					return true;
				}
			}
		}
		return false;

	}

	// Checks a schema's imports and then its includes, using docBaseUri as the base for their
	// relative locations.
	private static boolean processSchema(Schema schema, String docBaseUri,
		String justJarName, Map checkedLocations, Properties p, String name,
		WSDLLocator locator) throws IOException, TestRunException,
		ParserConfigurationException, SAXException {
		// recurse into imports
		if (processImports(schema.getImports().values(), docBaseUri, justJarName,
			checkedLocations, p, name, locator)) {
			return true;
		}
		// recurse into includes.
		if (processIncludes(schema.getIncludes(), docBaseUri, justJarName,
			checkedLocations, p, name, locator)) {
			return true;
		}
		return false;
	}

	// For each include that has a location, the document is compared with its jar copy. If the
	// location was not visited before in this walk, the walk recurses into the included schema,
	// using the resolved URL as the new base so nested relative locations resolve from that
	// document.
	private static boolean processIncludes(List includes, String contextURI,
		String justJarName, Map checkedLocations, Properties p, String name,
		WSDLLocator locator) throws IOException, TestRunException,
		ParserConfigurationException, SAXException {

		if (includes != null) {
			for (int i = 0; i < includes.size(); i++) {
				SchemaReference include = (SchemaReference) includes.get(i);
				String locationURI = include.getSchemaLocationURI();

				if (locationURI != null) {
					URL importURL = AxisWSClientGenerator.getImportURL(locationURI,
						contextURI);
					// processDcoument sets this to true for a location already visited, which
					// stops the recursion there and so breaks cycles between schemas that include
					// each other.
					BooleanHolder alreadyChecked = new BooleanHolder(false);
					if (processDcoument(alreadyChecked, locationURI, contextURI,
						justJarName, checkedLocations, p, name, locator)) {
						return true;
					}
					// only recurse if this document wasn't checked before
					if (!alreadyChecked.value) {
						// recurse into the schema included
						if (processSchema(include.getReferencedSchema(), importURL
							.toString(), justJarName, checkedLocations, p, name,
							locator)) {
							return true;
						}
					}
				}
			}
		}

		return false;

	}

	// Imports arrive as a collection of lists, one per namespace. WSDL Import entries recurse into
	// their definitions and SchemaImport entries into their schemas, each only when not visited
	// before; entries of other types and entries without a location are skipped.
	private static boolean processImports(Collection imports,
		String contextURI, String justJarName, Map checkedLocations,
		Properties p, String name, WSDLLocator locator) throws IOException,
		TestRunException, ParserConfigurationException, SAXException {

		if (imports != null) {
			Iterator iterator = imports.iterator();
			while (iterator.hasNext()) {
				// get the list
				List importGroup = (List) iterator.next();
				for (int i = 0; i < importGroup.size(); i++) {
					Object o = importGroup.get(i);
					if (o instanceof Import) {
						// just assume WSDL import
						Import anImport = (Import) o;
						String locationURI = anImport.getLocationURI();
						if (locationURI != null) {
							// check the file
							BooleanHolder alreadyChecked = new BooleanHolder(false);
							if (processDcoument(alreadyChecked, locationURI,
								contextURI, justJarName, checkedLocations, p, name,
								locator)) {
								return true;
							}

							if (!alreadyChecked.value) {
								// only do this if we haven't loaded this document
								// previously
								// recurse into the definition
								if (processDefinitions(anImport.getDefinition(),
									justJarName, checkedLocations, p, name, locator)) {
									return true;
								}
							}
						}
					} else if (o instanceof SchemaImport) {
						SchemaImport schemaImport = (SchemaImport) o;
						String locationURI = schemaImport.getSchemaLocationURI();
						if (locationURI != null) {
							// check the file
							BooleanHolder alreadyChecked = new BooleanHolder(false);
							if (processDcoument(alreadyChecked, locationURI,
								contextURI, justJarName, checkedLocations, p, name,
								locator)) {
								return true;
							}
							if (!alreadyChecked.value) {
								// only do this if we haven't loaded this document
								// previously
								URL importURL = AxisWSClientGenerator.getImportURL(
									locationURI, contextURI);
								// recurse into the schema included
								if (processSchema(schemaImport.getReferencedSchema(),
									importURL.toString(), justJarName,
									checkedLocations, p, name, locator)) {
									return true;
								}
							}
						}
					}
				}
			}
		}

		return false;

	}

	// Opens the referenced document through the WSDL locator when one is given, otherwise by
	// resolving the location against contextURI. A location already in checkedLocations only sets
	// alreadyChecked. Otherwise the location is recorded and its jar file name is looked up in the
	// metadata properties. The method returns true when the jar copy is missing or differs, and
	// false when they are similar or the live content can't be read. The stream is closed in
	// finally when it was opened.
	private static boolean processDcoument(BooleanHolder alreadyChecked,
		String locationURI, String contextURI, String justJarName,
		Map checkedLocations, Properties p, String name, WSDLLocator locator)
		throws IOException, TestRunException, ParserConfigurationException,
		SAXException {
		alreadyChecked.value = false; // by default, not checked.
		InputStream is = null;
		// Progress lines with the location and the resolved URL go to standard output as well as
		// the log.
		System.out.println(ModuleWS.resources.get(
			"autogen.dynexec.axis.WebServiceNode.str.21", locationURI));
		try {
			String importURL;
			if (locator != null) {
				is = locator.getImportInputSource(contextURI, locationURI)
					.getByteStream();
				importURL = locator.getLatestImportURI();
			} else {
				importURL = AxisWSClientGenerator.getImportURL(locationURI,
					contextURI).toString();
				is = WSDLBundleUtils.getContentStream(importURL.toString());
			}
			System.out.println(ModuleWS.resources.get(
				"autogen.dynexec.axis.WebServiceNode.str.22", importURL));
			// don't check these files in the jar as it causes duplicates

			if (checkedLocations.containsKey(locationURI)) {
				cat
					.debug("WSDL Check : The same locationURI was previous processed. This might be a problem if the same URI maps to two different real files.");
				alreadyChecked.value = true;
			} else {
				// The lookup tries the URL-encoded key first and then the raw one; for
				// 'types/a.xsd' it tries 'types%2Fa.xsd' and then 'types/a.xsd'.
				String filename = p.getProperty(URLEncoder.encode(locationURI,
					"UTF-8"));
				if (filename == null || filename.length() == 0) {
					filename = p.getProperty(locationURI);
				}
				// The location is recorded before the comparison, so a cycle that leads back to
				// this document is caught.
				checkedLocations.put(locationURI, filename);
				String importFileContents = WSUtilities.getWSDLContents(is)
					.getAsString();
				if (importFileContents != null) {
					{
						String importFromJarFileContents = WSUtilities
							.loadResourceFromJar(filename);

						if (importFromJarFileContents == null) {
							cat
								.debug("WSDL Check : Import/Include not found in jar file (or jar files doesn't exist), should remove jar file so it'll be rebuilt. missing file '"
									+ importURL.toString()
									+ "' using jar file '"
									+ filename + "'");
							return true;
						} else {
							long startTime = System.currentTimeMillis();
							if (isWsdlDiff(importFromJarFileContents,
								importFileContents, name)) {
								cat
									.debug("WSDL Check : Imports are different, should remove jar file so it'll be rebuilt for file "
										+ importURL.toString());
								return true;
							} else {
								cat
									.debug("WSDL Check : Imports are similar, leaving jar in place for file "
										+ importURL.toString());
							}
							cat.debug("WSDL Check : XML Diff (import) took "
								+ (System.currentTimeMillis() - startTime) + " ms");
						}
					}
				} else {
					cat
						.debug("WSDL Check : Live import/include not found, unable to compare "
							+ importURL.toString());
				}

			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
				cat.debug("WSDL Check : Unable to close wsdl input stream", ioe);
			}
		}

		return false;
	}

	// Loads the jar's metadata properties into p and asks for regeneration when the file is
	// missing or unreadable, has no wsdl-url, or has a jar-testcase-version other than
	// WS_NODE_VERSION. It is skipped when deletion is already requested, which leaves p empty; the
	// import check that reads p is then skipped as well.
	private static boolean loadAndCheckJarProperties(boolean jarNeedsDeletion,
		String clientJar, String jarFile, Properties p) {
		if (!jarNeedsDeletion) {
			try {

				InputStream resourceAsStream = WSUtilities
					.loadResourceFromJarAsStream(""
						+ jarFile + ".properties");
				if (resourceAsStream != null) {
					try {
						p.load(resourceAsStream);
					} finally {
						try {
							resourceAsStream.close();
						} catch (IOException ioe) {
							cat.debug("WSDL Check : Unable to close client jar properties stream", ioe);
						}
					}
					String jarTestCaseVersion = p
						.getProperty("jar-testcase-version");
					cat.debug("WSDL Check : jar-testcase-version=" + jarTestCaseVersion);
					String jarWsdlURL = p.getProperty("wsdl-url");
					if (jarWsdlURL == null) {
						cat
							.debug("WSDL Check : Unable to load client jar properties, removing jar so it can be rebuilt");
						jarNeedsDeletion = true;
					} else {
						cat.debug("WSDL Check : wsdl-url=" + jarWsdlURL);
						if (!WebServiceNode.WS_NODE_VERSION
							.equals(jarTestCaseVersion)) {
							cat.debug("WSDL Check : jar-testcase-version="
								+ jarTestCaseVersion + " but expected "
								+ WebServiceNode.WS_NODE_VERSION + " - removing jar");
							jarNeedsDeletion = true;
						}
					}
				} else {
					cat
						.debug("WSDL Check : Unable to load client jar properties, removing jar so it can be rebuilt");
					jarNeedsDeletion = true;
				}
			} catch (Exception ex) {
				cat
					.debug(
						"WSDL Check : Unable to load client jar properties, removing jar so it can be rebuilt",
						ex);
				jarNeedsDeletion = true;
			}
		}
		return jarNeedsDeletion;
	}

	// Returns an empty Properties object when the resource can't be found or read; the failure is
	// only logged.
	public static Properties loadPropertiesFromJar(String jarFile) {
		Properties p = new Properties();
		loadPropertiesFromJar(jarFile, p);
		return p;
	}

	private static void loadPropertiesFromJar(String jarFile, Properties p) {
		try {
			URL resource = Environment.getClassLoader().getResource(
				"" + jarFile + ".properties");
			// Caching is turned off on the connection so the read is not served from a cached
			// connection to the jar.
			URLConnection urlConnection = resource.openConnection();
			urlConnection.setUseCaches(false);
			InputStream resourceAsStream = urlConnection.getInputStream();
			if (resourceAsStream != null) {
				try {
					p.load(resourceAsStream);
				} finally {
					resourceAsStream.close();
				}
			}
		} catch (Exception ex) {
			cat.debug("Unable to load client jar properties for jar " + jarFile, ex);
		}
	}

	// Finds the jar's hot-deploy location and, when the file exists, passes its deletion to
	// Environment.resetClassLoader as a Runnable. A failed delete only logs warnings; an empty
	// location or a missing file does nothing.
	public static void deleteClientJar(String clientJar) {
		final String loc = ScanUtils.qualifyToHotDeploy(clientJar);
		if (!StrUtil.isEmpty(loc)) {
			final File jar = new File(loc);
			if (jar.exists()) {
				Environment.resetClassLoader(new Runnable() {
					@Override
					public void run() {
						if (!jar.delete()) {
							cat.warn(ModuleLegacy.resources
								.get("axis.wsnode.windeletejar.1"));
							cat.warn(ModuleLegacy.resources
								.get("axis.wsnode.windeletejar.2", loc));
						} else {
							cat.info("Removed " + loc);
						}
					} // run
				});
			} // if exists
		} // if
	}

	// Runs one invocation. It clones the cached call object, may replace the access point through
	// UDDI, publishes the bind address, binds this step to the thread, then reconstitutes and
	// sends the call. It records request, response, cookies, headers and HTTP status in the state
	// and runs WS-I checks when enabled. An invocation exception or a failed WS-I report fails the
	// step; thrown errors become failure events and the last response. The thread binding is
	// cleared in finally.
	@Override
	public void execute(TestExec ts) throws TestRunException {
		try {
			ts.raiseEvent(TestEvent.EVENT_NODEMSG, name,
				getClassName());

			// first, reconstitute the class!
			DynObject wsObject = getObjectStream();

			// The run works on the object returned by DynObject.clone rather than on baseDynObject
			// itself; the cast expects a ComplexObj.
			ComplexObj execThis = (ComplexObj) wsObject.clone();

			String currentBindAddr = getBindAddr();

			// optionally resolve the access point from UDDI
			if (this.isPerformUDDIAccessPointLookup()) {
				if (uddiResult != null) {
					UDDIBrowser.UDDISelection uddiSelection = uddiResult.getUddiSelection();
					if (uddiSelection != null) {
						String inquiryURL = uddiSelection.getInquiryURL();
						String bindingTemplateKey = uddiSelection.getBindingTemplateKey();
						if (inquiryURL != null && inquiryURL.length() > 0) {
							try {
								UDDIInquisitor uddiInquisitor = UDDIInquisitor
									.getInstance();
								BindingTemplate result = uddiInquisitor
									.findBindingTemplateByKey(
										inquiryURL,
										bindingTemplateKey,
										2, new FindQualifier[0]);
								if (result != null
									&& result.getAccessPoint() != null) {
									currentBindAddr = result.getAccessPoint()
										.getValue();
									ts
										.raiseEvent(
											TestEvent.EVENT_LOGMSG,
											name,
											ModuleWS.resources
												.get(
													"autogen.dynexec.axis.WebServiceNode.str.23",
													currentBindAddr), false);
								} else {
									raiseNodeFailedEvent(
										ts,
										this.getOnError(),
										name,
										ModuleWS.resources
											.get("autogen.dynexec.axis.WebServiceNode.str.24",
												inquiryURL, bindingTemplateKey), null);
								}
							} catch (Exception e1) {
								raiseNodeFailedEvent(ts, this.getOnError(), name,
									ModuleWS.resources.get(
										"autogen.dynexec.axis.WebServiceNode.str.24",
										inquiryURL, bindingTemplateKey), e1);
							}
						}
					}
				}
			}

			// Resolves and publishes the address before the object is reconstituted and the call
			// is made.
			setupBindAddress(ts, currentBindAddr, getName());

			// route the Axis prepare/invoke notifications of this thread to this step
			WebServiceNode.setupCallCallback(this, ts);

			execThis.reconstitute(ts);

			boolean wsiPassed = true;
			String reportFile = "";

			// Actually execute now

			CallWrapper call = WSUtilities.getLastCall(execThis, wsglobal
				.isDontSend(), ts);
			if (call == null || call.wasCallNull()) {
				ts.raiseEvent(TestEvent.EVENT_NODEMSG, name,
					ModuleLegacy.resources.get("axis.wsnode.badreadxml"));
				InvocationEx ex = execThis.findInvocationEx();
				if (ex != null) {
					ts.setLastResponse(ex);
				} else {
					ts.setLastResponse(null);
				}
			} else {
				// Events follow the exchange: request headers and body, then response headers and
				// body; the formatted response also becomes the last response.
				ts.raiseEvent(TestEvent.EVENT_CALL, name, call
					.getRequestHttpHeaders(), false);
				ts.raiseEvent(TestEvent.EVENT_REQUEST, name, call
					.getSoapRequestFormated(), false);

				ts.raiseEvent(TestEvent.EVENT_CALLRESULT, name, call
					.getResponseHttpHeaders(), false);
				ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, call
					.getSoapResponseFormated(), false);
				ts.setLastResponse(call.getSoapResponseFormated());

				// Transport statistics are raised only when collection is enabled globally and
				// this call captured them.
				if (CommTrans.DO_CT_STATS && call.getCTStats() != null) {
					CommTransStats cts = call.getCTStats();
					cts.raisePerfStatEvent(ts, quiet);
					cts.raiseOtherEvents(ts, name, quiet);
				}

				// Keys are built from the step name; a step named 'GetQuote' gets
				// 'lisa.GetQuote.request.rsp', 'lisa.GetQuote.cookies.rsp' and
				// 'lisa.GetQuote.cookies2.rsp'.
				ts.setStateValue("lisa." + this.getName() + ".request.rsp", call
					.getSoapRequestFormated(), false);
				ts.setStateValue("lisa." + this.getName() + ".cookies.rsp",
					parseMap2ParameterList(call.getCookies()), false);
				ts.setStateValue("lisa." + this.getName() + ".cookies2.rsp",
					parseMap2ParameterList(call.getCookies2()), false);
				ts.setStateValue("lisa.lastDynObj", execThis, false);
				// get the ResponseCode and URL into the state as well
				setLisaPropertyForHttpResponseCode(ts, call, this.getName());
				setLisaPropertyForHttpHeaders(ts, call, this.getName());

				// WS-I Checks
				if (this.wsglobal.isCheckWSDL() || this.wsglobal.isCheckMesage()) {
					String serviceURL = ts.parseInState(currentBindAddr);
					String logStr = null;

					if (this.wsglobal.isCheckMesage()) {
						{
							logStr = WSIValidator.createXMLLog(serviceURL,
								call.getRequestHttpHeaders(), call
									.getSoapRequestFormated(), call
									.getResponseHttpHeaders(), call
									.getSoapResponseFormated());
						}
					}
					ComplexObj portObjectFromFullObj = WSUtilities
						.getPortObjectFromFullObj(execThis, ts);
					Object value = portObjectFromFullObj.getValue();
					if (value instanceof Stub) {
						Stub stub = (Stub) value;
						QName serviceName = stub._getService().getServiceName();
						String portName = stub.getPortName().getLocalPart();
						try {
							String wsdl = null;
							if (this.wsglobal.isCheckWSDL()) {
								wsdl = ts.parseInState(this.getWsdl());
							}

							WSIValidator.WSIResults report = WSIValidator
								.analyzeWSDL(ts, this.wsglobal.getWsiType().name(),
									wsdl, portName, serviceName, logStr);
							ts.setStateValue("lisa."
								+ ts.getCurrentNode().getName() + ".wsiassert.rsp",
								report.getString(), false);
							String html = WSIValidator.processReport(report);
							// The report file is named from the test case and step, and the HTML
							// report is written there after the result event.
							reportFile = generateReportFilename(ts.getTestCase()
								.getName(), this.getName());
							wsiPassed = report.isPassed();
							ts
								.raiseEvent(
									TestEvent.EVENT_CALLRESULT,
									name,
									ModuleWS.resources
										.get(
											"autogen.dynexec.axis.WebServiceNode.str.27",
											report.isPassed()
												? ModuleWS.resources
													.get("autogen.dynexec.axis.WebServiceNode.str.25")
												: ModuleWS.resources
													.get("autogen.dynexec.axis.WebServiceNode.str.26"),
											reportFile), false);
							// save the report file
							StreamHelp.writeFileOfString(reportFile, html, "UTF-8");
						} catch (Exception e) {
							cat.error("Unable to generate WS-I Validation report: "
								+ e.getMessage(), e);
							ts
								.raiseEvent(
									TestEvent.EVENT_TESTRUNERROR,
									name,
									ModuleWS.resources
										.get(
											"autogen.dynexec.axis.WebServiceNode.str.28",
											e), false);
						}
					}
				}
			}

			// end check WS-I
			// fail the step if the invocation raised an exception or WS-I failed
			InvocationEx iex = execThis.findInvocationEx();

			// An invocation exception takes precedence. A WS-I failure goes to the WS-I fail node
			// set in wsglobal rather than to onError.
			if (iex != null) {
				raiseNodeFailedEvent(ts, this.getOnError(), iex.getMessage(), iex
					.toString(), iex.getCaught());
			} else if (!wsiPassed) {
				raiseNodeFailedEvent(ts, this.wsglobal.getOnWSIFailNode(),
					ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNode.str.29"),
					ModuleWS.resources.get(
						"autogen.dynexec.axis.WebServiceNode.str.30", reportFile), null);
			}
		} catch (DynExecEx ex) {
			// When the cause is a NoSuchMethodException, an extra resource hint is appended to the
			// message.
			String message = ex.getMessage();
			if (ex.getCaught() instanceof NoSuchMethodException) {
				message += ModuleWS.resources
					.get("autogen.dynexec.axis.WebServiceNode.str.31");
			}
			raiseNodeFailedEvent(ts, this.getOnError(), this.name, ModuleLegacy.resources
				.get("axis.wsnode.exception")
				+ " " + getClassName() + " " + ModuleLegacy.resources.get("axis.wsnode.exof")
				+ " " + message, ex);
			ts.setLastResponse(ex);
		} catch (Throwable ex) {
			raiseNodeFailedEvent(ts, this.getOnError(), ex.getMessage(), ex.toString(),
				ex);
			ts.setLastResponse(ex);
		} finally {
			WebServiceNode.setupCallCallback(null, null);
		}
	}

	// Example: test 'a/b' and step 'c', on a platform whose separator is '/', give the report
	// directory followed by 'a_b-c-wsireport.html'.
	public static String generateReportFilename(String testCaseName,
		String nodeName) {
		return "" + ReportKey.getReportDir()
			+ deSeparatify(testCaseName) + "-" + deSeparatify(nodeName)
			+ "-wsireport.html";
	}

	// Only the platform separator is replaced; where the separator is '\', a '/' in the name is
	// kept.
	public static String deSeparatify(String name) {
		return name.replace(File.separatorChar, '_');
	}

	/**
	 * Converts the entries of the map into a ParameterList, turning the values
	 * into strings.
	 */
	public static ParameterList parseMap2ParameterList(Map responseHeaderMap) {
		ParameterList pl = new ParameterList();
		if (responseHeaderMap != null) {
			Set entrySet = responseHeaderMap.entrySet();
			for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Keys are cast to String and values go through StrUtil.safeString. A null map
				// gives an empty list, and entries follow the map's iteration order.
				String name = (String) entry.getKey();
				String value = StrUtil.safeString(entry.getValue());
				pl.addParameter(new Parameter(name, value));
			}
		}

		return pl;
	}

	// Runs the address through parseInState, builds a URL with WSUtilities.makeURL, stores it in
	// the state and raises a target event. Any error while building the URL becomes a
	// TestRunException that names the step.
	public static URL setupBindAddress(TestExec ts, String bindAddr,
		String nodeName) throws TestRunException {
		String useAddr = ts.parseInState(bindAddr);
		cat.debug("Going to try: " + useAddr);
		// now see if it worked/urled
		if (useAddr.equals(bindAddr) && useAddr.indexOf("{{") > -1) {
			// doesn't like state apparently.
			boolean stateExists = TestExec.hasState(bindAddr);

			System.out.println(ModuleWS.resources.get(
				"autogen.dynexec.axis.WebServiceNode.str.33", stateExists));

			useAddr = ts.parseInState(bindAddr);
		}

		try {

			URL url = WSUtilities.makeURL(ts, useAddr);

			// publish the resolved bind address
			ts.setStateValue(WebServiceNode.WS_ACCESS_POINT_LISA_PROP, DynObject
				.makeDynObjectFrom(URL.class, url));
			ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, nodeName, url
				.toString());
			return url;
		} catch (Exception ex) {
			throw new TestRunException(nodeName, ModuleLegacy.resources
				.get("axis.wsnode.nobuildurl"), ex);
		}
	}

	@Override
	public String toString() {
		// Resource text followed by the bind address, or by another resource text when the address
		// is empty.
		StringBuffer sb = new StringBuffer(128);
		sb.append(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNode.str.34"));
		sb.append(StrUtil.isEmpty(bindAddr) ? ModuleWS.resources
			.get("autogen.dynexec.axis.WebServiceNode.str.35") : bindAddr);
		return sb.toString();
	}

	@Override
	public String getTypeName() {
		return ModuleLegacy.resources.get("axis.wsnode.typeNameMsg");
	}

	public String getWsdl() {
		return wsdl;
	}

	public void setWsdl(String wsdl) {
		this.wsdl = wsdl;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getClientJar() {
		return clientJar;
	}

	public void setClientJar(String clientJar) {
		this.clientJar = clientJar;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getBindAddr() {
		return bindAddr;
	}

	public void setBindAddr(String bindAddr) {
		this.bindAddr = bindAddr;
	}

	public WSGlobalInfo getWsglobal() {
		return wsglobal;
	}

	public WSS4JInfo getWss4j() {
		return wss4j;
	}

	public WSAddressing getWSAddressing() {
		return wsa;
	}

	public WSIntegration getWSInt() {
		return wsint;
	}

	public GenericHeader getGenericHeader() {
		return gh;
	}

	public CustomHTTPHeaderInfo getCustomHTTPHeaders() {
		return this.cHTTPH;
	}

	public void setWsglobal(WSGlobalInfo wsglobal) {
		this.wsglobal = wsglobal;
	}

	public void setWss4j(WSS4JInfo wss4j) {
		this.wss4j = wss4j;
	}

	public void setWsa(WSAddressing wsa) {
		this.wsa = wsa;
	}

	public void setcHTTPH(CustomHTTPHeaderInfo cHTTPH) {
		this.cHTTPH = cHTTPH;
	}

	public void setGenericHeaders(GenericHeader gh) {
		this.gh = gh;
	}

	public void setCustomHTTPHeaders(CustomHTTPHeaderInfo _cHTTPH) {
		this.cHTTPH = _cHTTPH;
	}

	public UDDIBrowser.UDDIResult getUddiResult() {
		return uddiResult;
	}

	public void setUddiResult(UDDIBrowser.UDDIResult uddiResult) {
		this.uddiResult = uddiResult;
	}

	public boolean isPerformUDDIAccessPointLookup() {
		return performUDDIAccessPointLookup;
	}

	public void setPerformUDDIAccessPointLookup(boolean performUDDIAccessPointLookup) {
		this.performUDDIAccessPointLookup = performUDDIAccessPointLookup;
	}

	// Reads the step from its XML element. WSDL, class name, package, client jar, on-error node
	// and the object stream element are required, and a missing one throws TestDefException naming
	// the tag. Any other error is wrapped in TestDefException. The configurator objects and the
	// UDDI result are rebuilt from the same element, replacing whatever the step held before.
	@Override
	public void initialize(TestCase test, Element node) throws TestDefException {
		try {
			String wsdlURL = mustHaveGetter(node, WSDL_URL);

			String className = mustHaveGetter(node, TARGET_CLASSNAME);
			String pkgName = mustHaveGetter(node, PKG_NAME);
			String clientJar = mustHaveGetter(node, CLIENTJAR_NAME);

			// The bind address is optional and is null when its tag is absent.
			setBindAddr(XMLUtils.findChildGetItsText(node, WS_ACCESS_POINT));

			setClassName(className);

			Element el = XMLUtils.findChildElement(node, TARGET_OBJSSTREAM);
			if (el == null) {
				throw new TestDefException(this.name, ModuleLegacy.resources
					.get("axis.wsnode.musthave")
					+ " " + TARGET_OBJSSTREAM, null);
			}
			// the object stream is parsed lazily in getObjectStream()
			targetObjXML = XMLUtils.findChildElement(el, DynObject.DYNOBJECT_TAG);
			setOnError(mustHaveGetter(node, ONEXCEPTION_NODE));
			setWsdl(wsdlURL);
			setPkgName(pkgName);
			setClientJar(clientJar);

			Element e = XMLUtils.findChildElement(node, WebServiceNode.NAMESPACES);
			if (e != null) {
				namespaces = new ParameterList(e);
			} else {
				namespaces = null;
			}
			useDefaultNamespace = StrUtil.safeBooleanValue(XMLUtils
				.findChildGetItsText(node, WebServiceNode.USE_DEFAULT_NAMESPACE),
				this.useDefaultNamespace && namespaces == null);
			forceNoWrap = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(
				node, WebServiceNode.FORCE_NO_WRAP), this.forceNoWrap);

			wsglobal = new WSGlobalInfo(node);
			wss4j = new WSS4JInfo(node);
			wsa = new WSAddressing(node);
			cHTTPH = new CustomHTTPHeaderInfo(node);
			gh = new GenericHeader(node);

			// The UDDI lookup flag keeps its current value when its tag is absent or empty.
			performUDDIAccessPointLookup = StrUtil.safeBooleanValue(XMLUtils
				.findChildGetItsText(node, WebServiceNode.TAG_UDDI_LOOKUP),
				performUDDIAccessPointLookup);
			uddiResult = new UDDIBrowser.UDDIResult(node);

		} catch (TestDefException ted) {
			throw ted;
		} catch (Exception ex) {
			throw new TestDefException(ModuleLegacy.resources
				.get("axis.wsnode.badconfirmbuild")
				+ " " + ex.getMessage(), ex);
		}
	}

	// Variant that takes the filters from a TestNodeInfo and its test case info instead of from
	// this running node.
	public WSIntegration createWSIntegrationFromFilters(TestNodeInfo testNodeInfo) {
		return WebServiceNode.createWSIntegrationFromFilters(testNodeInfo
			.getFilters(), testNodeInfo.getTestCaseInfo().getFilters(),
			this.useFilters);
	}

	// Variant used during a call, with this node's filters and its test's filters.
	protected WSIntegration createWSIntegrationFromFilters() {
		return WebServiceNode.createWSIntegrationFromFilters(this.getFilters(),
			this.test.getFilters(), this.useFilters);
	}

	// Returns an integration configurator for the first integration filter found. It searches the
	// node filters first and then, only when canUseFilters is true, the test filters. A
	// FilterController of that type is turned into a filter by writing its XML and initializing a
	// new filter from it; if that fails, the error is logged and the search goes on. Returns null
	// when nothing matches. Both lists must be non-null.
	public static WSIntegration createWSIntegrationFromFilters(
		List nodeFilters, List testFilters, boolean canUseFilters) {
		List filters = null;
		FilterLisaInt intFilter = null;
		filters = nodeFilters;
		for (int i = 0; i < filters.size(); i++) {
			Object filter = filters.get(i);
			if (filter instanceof FilterLisaInt) {
				return new WSIntegration((FilterLisaInt) filter);
			} else if (filter instanceof FilterController) {
				if (FilterLisaInt.class.getName().equals(
					((FilterController) filter).getType())) {

					try {
						FilterController controller = (FilterController) filter;
						StringWriter stringWriter = new StringWriter();
						controller.writeXML(new PrintWriter(stringWriter));
						Document doc = XMLUtils.openXMLDoc(
							new ByteArrayInputStream(stringWriter.getBuffer()
								.toString().getBytes()), false);
						FilterLisaInt newFilter = new FilterLisaInt();
						newFilter.initialize(doc.getDocumentElement());
						return new WSIntegration(newFilter);
					} catch (IOException e) {
						cat
							.error(
								"Unable to dynamically create Integration Filter",
								e);
					} catch (SAXException e) {
						cat
							.error(
								"Unable to dynamically create Integration Filter",
								e);
					} catch (TestDefException e) {
						cat
							.error(
								"Unable to dynamically create Integration Filter",
								e);
					}
				}
			}
		}

		filters = testFilters;
		if (canUseFilters) {
			for (int i = 0; i < filters.size(); i++) {
				Object filter = filters.get(i);
				if (filter instanceof FilterLisaInt) {
					return new WSIntegration((FilterLisaInt) filter);
				} else if (filter instanceof FilterController) {
					if (FilterLisaInt.class.getName().equals(
						((FilterController) filter).getType())) {

						try {
							FilterController controller = (FilterController) filter;
							StringWriter stringWriter = new StringWriter();
							controller.writeXML(new PrintWriter(stringWriter));
							Document doc = XMLUtils.openXMLDoc(
								new ByteArrayInputStream(stringWriter.getBuffer()
									.toString().getBytes()), false);
							FilterLisaInt newFilter = new FilterLisaInt();
							newFilter.initialize(doc.getDocumentElement());
							return new WSIntegration(newFilter);
						} catch (IOException e) {
							cat.error(
								"Unable to dynamically create Integration Filter", e);
						} catch (SAXException e) {
							cat.error(
								"Unable to dynamically create Integration Filter", e);
						} catch (TestDefException e) {
							cat.error(
								"Unable to dynamically create Integration Filter", e);
						}
					}
				}
			}
		}

		return null;
	}

	// intended to make sure the jar file is generated on demand.
	// if not, it builds it automatically (using our axis wrapper)
	// if it can't access the wsdl or build the jar, it
	// will throw an exception so that the build will stop immediately.
	// if successful, still have a chance of failing, but only at runtime
	// (when the jar executes).
	static void makeSureJarIsHere(WebServiceNode node, String wsdlURL,
		String pkgName, String className, String jarName, // input
		Map state, // input
		ParameterList namespaces, boolean useDefaultNamespace,
		boolean forceNoWrap, UDDIBrowser.UDDIResult uddiResult
		) throws Exception {
		// Delegates with jarNeedsDeletion set to false, so generation can only happen when the
		// target class can't be loaded.
		WebServiceNode.makeSureJarIsHere(node, wsdlURL, pkgName, className, jarName,
			state, namespaces, useDefaultNamespace, forceNoWrap, uddiResult, false);
	}

	// Regenerates the client jar when deletion is requested or the target class can't be loaded. A
	// hot-deploy jar whose class is missing is left alone with a warning, unless namespace
	// migration is needed, in which case it is regenerated. Migration fills the namespace map from
	// the WSDL before generation, and the map used is written back to the node.
	static void makeSureJarIsHere(WebServiceNode node, String wsdlURL,
		String pkgName, String className, String jarName, // input
		Map state, // input
		ParameterList namespaces, boolean useDefaultNamespace,
		boolean forceNoWrap, UDDIBrowser.UDDIResult uddiResult,
		boolean jarNeedsDeletion) throws Exception {
		boolean classNotFound = false;
		if (!WebServiceNode.isClassThere(className)) {
			cat.info("Unable to find class: " + className);
			cat.info(ModuleLegacy.resources
				.get("axis.wsnode.nofindclientjar"));
			classNotFound = true;
		}

		if (jarNeedsDeletion || classNotFound) {
			// check for the namespace upgrade
			// if no namespace and className starts with package name in wsdl
			// we need to redo client jar for migration
			// note: the above may not be the best way to check for a migration,
			// but
			// it is relying on the 3.6 and earlier generation of clients

			boolean needsMigration = false;
			// Migration is needed when default namespaces are used without a mapping and the class
			// name is not the package plus the simple name. For example, package 'a.b' with class
			// 'x.y.Svc' expects 'a.b.Svc' and so migrates.
			if (useDefaultNamespace && (namespaces == null || namespaces.size() == 0)) {
				// more checks for namespaces for migrating from old versions
				if (!className.equals(pkgName
					+ "."
					+ className.substring(className.lastIndexOf(".") + 1))) {
					needsMigration = true;
				}
			}

			// if jar is in "hot deploy" we can't migrate anyway, so just spit a
			// warning
			if (!jarNeedsDeletion
				&& ScanUtils.isInHotDeploy(jarName)) {
				if (!needsMigration) {
					cat.warn(ModuleLegacy.resources
						.get("axis.wsnode.wspkgjarprob1")
						+ " "
						+ jarName
						+ " "
						+ ModuleLegacy.resources
							.get("axis.wsnode.wspkgjarprob2"), null);
					return;
				} else {
					// clear this out. This will let it auto-migrate
					jarNeedsDeletion = true;
				}
			}

			// drop cached WSDL data before regenerating
			if (jarNeedsDeletion) {
				WSUtilities.clearBuffers(TestExec.parseInState(wsdlURL, state));
			}

			if (needsMigration) {
				cat.info("Performing test case migration from 3.6 to 3.6a");
				WebServiceNode
					.setupJustTestExec(TestExec.makeSimpleTestExec());
				if (namespaces == null) {
					namespaces = new ParameterList();
				}
				// fake up the service name for the wsdl
				String name = jarName.substring(0, jarName.indexOf("."));
				WSUtilities.WSDLResults results = WSUtilities.processWSDL(TestExec
					.parseInState(wsdlURL, state), name, true);

				if (results != null) {
					WSClientGenUtil.prepopulateNSMap(results.getDefinition(),
						namespaces, name, "com.obvelor.lisa.wsgen.");
				}
			}

			AxisWSClientGenerator.generateWebServiceClientDeployAndCleanup(TestExec
				.parseInState(wsdlURL, state), pkgName, jarName, namespaces,
				useDefaultNamespace, forceNoWrap, uddiResult);
			if (node != null) {
				node.setNamespaces(namespaces); // needed for node migration
			}
		}
	}

	// Loads and initializes the class with the environment class loader; any exception or
	// LinkageError counts as not present.
	private static boolean isClassThere(String className) {
		Class clazz = null;
		try {
			clazz = Class.forName(className, true, Environment.getClassLoader());
			return clazz != null;
		} catch (Exception ex) {
			return false;
		} catch (LinkageError le) {
			return false;
		}
	}

	// True when the environment class loader finds a resource with exactly this name.
	private static boolean isVerStampThere(String verFile) {
		URL verResource = null;
		try {
			verResource = Environment.getClassLoader().getResource(verFile);
			return verResource != null;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Reads the WSDL stored in the client jar, or returns null if it can't be
	 * loaded.
	 */
	private static String getWSDLFromJar(String jarFile) {
		WSUtilities.StreamContent contents = null;

		// The resource name is the base name plus '.wsdl', e.g. 'Orders.wsdl'.
		InputStream wsdlStream = WSUtilities.loadResourceFromJarAsStream(""
			+ jarFile + ".wsdl");
		try {
			contents = WSUtilities.getWSDLContents(wsdlStream);
		} catch (Exception e) {
			cat
				.debug("Unable to load wsdl contents from jar (jar may not exist) : "
					+ jarFile, e);
		} finally {
			try {
				if (wsdlStream != null) {
					wsdlStream.close();
				}
			} catch (IOException e) {
				cat.debug("Unable to close wsdl stream for jar file: " + jarFile, e);
			}
		}
		return contents != null ? contents.getAsString() : null;
	}

	// Scans the direct children of the stored object XML for element text that starts with the
	// package name. When that class can't be loaded, it tries a second name, 'XStub' becoming
	// 'X_BindingStub' and any other 'X' becoming 'X_PortType', and rewrites the element text if
	// the second name loads. The edits matter only while getObjectStream has not yet cached the
	// parsed object. Returns at once when there is no object XML.
	private void axis1_3Hack() {
		if (this.targetObjXML == null) {
			return;
		}

		List list = XMLUtils.getChildNodeList(targetObjXML, false);
		for (int i = 0; i < list.size(); i++) {
			if (((Node) list.get(i)).getNodeType() == Node.ELEMENT_NODE) {
				String textContent = XMLUtils.getChildText((Element) list.get(i));
				if (textContent != null && textContent.startsWith(pkgName)) {
					String className = textContent.trim();
					boolean found = false;
					if (!WebServiceNode.isClassThere(className)) {
						cat.warn("The class " + textContent
							+ " is not present in classpath ");
						if (className.endsWith("Stub")) {
							found = unmangle((Node) list.get(i), ""
								+ className.substring(0, className.lastIndexOf("Stub"))
								+ "_BindingStub");
						} else {
							found = unmangle((Node) list.get(i), "" + className
								+ "_PortType");
						}
						if (!found) {
							cat.warn("The class " + className
								+ " is not present in classpath ");
						}
					}
				}
			}
		}
	}

	// The element text is rewritten only when the candidate class loads.
	private boolean unmangle(Node node, String className) {
		if (WebServiceNode.isClassThere(className)) {
			XMLUtils.setChildText((Element) node, className);
			cat.warn("Class " + className + " present in classpath ");
			return true;
		} else {
			return false;
		}
	}

	// Empty text counts the same as a missing tag and throws TestDefException naming the tag.
	private String mustHaveGetter(Element node, String childTag)
		throws TestDefException {
		String value = XMLUtils.findChildGetItsText(node, childTag);
		if (null == value || value.length() == 0) {
			throw new TestDefException(this.name, ModuleLegacy.resources
				.get("axis.wsnode.musthavetag")
				+ " " + childTag, null);
		}
		return value;
	}

	// Needs only the TestExec binding, so setupJustTestExec is enough for it, unlike the hooks
	// that also need a callback.
	public static TestExec getTestExec0() {
		TestExec ts = (TestExec) tlTS.get();
		if (ts == null) {
			cat.debug("Thread context not configured for SSL Info callback"); // internal error
			return null; // graceful
		} else {
			return ts;
		}
	}

	// Builds SSL settings for the step bound to this thread. The step's certificate info is cloned
	// and evaluated, then the keystore path, passwords and alias are each run through
	// parseInState. Returns null when the thread is not bound.
	public static SSLInfo getSSLInfo0() {
		TestExec ts = (TestExec) tlTS.get();
		CallPreparedCallback cb = (CallPreparedCallback) tlCallback.get();
		if (ts == null || cb == null) {
			cat.debug("Thread context not configured for WS callback"); // internal error
			return null; // graceful
		} else {
			SslCertInfo clone = cb.getSSLInfo().cloneAndEvaluate(ts);
			SSLInfo info2 = new SSLInfo(ts.parseInState(clone.getKeystorePath()), ts
				.parseInState(clone.getKeystorePassword()), ts.parseInState(clone
				.getKeyPassword()), ts.parseInState(clone.getAlias()));

			return info2;
		}
	}

	// Returns false when the thread is not bound; otherwise returns the bound callback's
	// WS-Security setting.
	public static boolean isWsiBSPCompliant0() {
		TestExec ts = (TestExec) tlTS.get();
		CallPreparedCallback cb = (CallPreparedCallback) tlCallback.get();
		if (ts == null || cb == null) {
			cat.debug("Thread context not configured for WS callback"); // internal error
			return false; // graceful
		} else {
			return cb.isWsiBSPCompliant();
		}
	}

	// callback implementation

	@Override
	public SSLInfo getSSLInfo() {
		return wsglobal.getSSLInfo();
	}

	@Override
	public boolean isWsiBSPCompliant() {
		return wss4j.isWsiBSPCompliant();
	}

	@Override
	public String getJarName() {
		// finalCallProcessing0 uses this name to derive the service name stored in the state.
		return getClientJar();
	}

	// Bindings for each thread, read by the static hooks. Every thread has its own pair, so steps
	// running on different threads do not see each other.
	private static ThreadLocal tlTS = new ThreadLocal();
	private static ThreadLocal tlCallback = new ThreadLocal();

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone gets its own baseDynObject from DynObject.clone; when none is cached yet, it
		// is parsed from the XML on demand.
		WebServiceNode clone = (WebServiceNode) super.clone();
		if (baseDynObject != null) {
			clone.baseDynObject = (DynObject) baseDynObject.clone();
		}
		return clone;
	}

	public static void setLisaPropertyForHttpResponseCode(TestExec ts,
		CallWrapper call, String stepName) {
		// Stores the status code as an Integer and the request URL, under keys built from the step
		// name.
		ts.setStateValue("lisa." + stepName + ".http.responseCode", Integer
			.valueOf(call.getResposeCode()));
		ts.setStateValue("lisa." + stepName + ".http.requestURL", call.getURL());
	}

	/**
	 * Stores the response HTTP headers of the call as a ParameterList in the
	 * state.
	 * 
	 * @param ts
	 * @param call
	 * @param stepName
	 */
	public static void setLisaPropertyForHttpHeaders(TestExec ts, CallWrapper call,
		String stepName) {
		ParameterList value = parseMap2ParameterList(call.getResponseHeadersMap());

		// The same header list is stored under two keys, one set with the extra false argument and
		// one without it.
		ts.setStateValue("lisa." + stepName + ".httpheaders.rsp", value, false);
		ts.setStateValue("lisa." + stepName + ".http.headers", value);
	}

	// Patterns matched against XMLUnit XPath locations, with any namespace prefix. The first
	// matches an address element's location attribute under service and port, e.g.
	// '/wsdl:definitions[1]/wsdl:service[1]/wsdl:port[1]/soap:address[1]/@location'. The second
	// matches documentation text under any annotation.
	@NonNls
	private static final Pattern PATTERN_NODES_SIMILAR_1;
	@NonNls
	private static final Pattern PATTERN_NODES_SIMILAR_2;
	static {
		PATTERN_NODES_SIMILAR_1 = Pattern.compile("/(.*:)?definitions\\[.*\\]/" + // definitions
			// node
			"(.*:)?service\\[.*\\]/" + // service node
			"(.*:)?port\\[.*\\]/" + // port node
			"(.*:)?address\\[.*\\]/" + // address node
			"@location"); // address node

		PATTERN_NODES_SIMILAR_2 = Pattern.compile(".*/(.*:)?annotation\\[.*\\]/" + // annotation
			// node
			"(.*:)?documentation\\[.*\\]/" + // documentation node
			"text\\(\\).*"); // text node
	}

	static {
		// install the LISA secure socket factory unless one is already configured
		String axisSecSocket = System.getProperty("axis.socketSecureFactory");
		// A different value that is already set is left in place and only logged as a warning.
		if (axisSecSocket == null) {
			System.setProperty("axis.socketSecureFactory", "com.obvelor.lisa.ws.net.LisaSecureSocketFactory");
		} else if (!"com.obvelor.lisa.ws.net.LisaSecureSocketFactory".equals(axisSecSocket)) {
			cat.warn("The axis socketSecureFactory is already set to: " + axisSecSocket);
		}
	}

	// A difference counts as similar when both sides have the same XPath and it matches either
	// pattern, so a changed endpoint address or documentation text does not force regeneration;
	// every other difference counts.
	private static DifferenceListener wsdlDiffListener = new DifferenceListener() {
		@Override
		public int differenceFound(Difference difference) {

			String controlXPath = difference.getControlNodeDetail()
				.getXpathLocation();
			String testXPath = difference.getTestNodeDetail().getXpathLocation();

			if (controlXPath.equals(testXPath)
				&& WebServiceNode.PATTERN_NODES_SIMILAR_1.matcher(controlXPath)
					.matches()) {
				return DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_SIMILAR;
			} else if (controlXPath.equals(testXPath)
				&& WebServiceNode.PATTERN_NODES_SIMILAR_2.matcher(controlXPath)
					.matches()) {
				return DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_SIMILAR;
			}
			return DifferenceListener.RETURN_ACCEPT_DIFFERENCE;
		}

		// Skipped comparisons are ignored.
		@Override
		public void skippedComparison(Node node, Node node1) {
		}
	};
}
