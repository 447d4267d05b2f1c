/*
 * Implements a test assertion that runs WSIValidator against a WSDL and passes only when the
 * validator's report passes. The WSDL location comes from the current step: a WebServiceNode's
 * WSDL, a WSDLNode's URL, or the step result when it is a string that parses as a URL. initialize
 * reads five string settings from the assertion's XML element into one ParameterList: service
 * name, namespace, port name, report type and auto-select mode. The getters, setters and
 * writeSubXML all use that list. If auto-select is not NONE and the WSDL loads, the chosen port's
 * names replace the configured ones. Each run stores the raw report in test state and writes an
 * HTML report file.
 */
package com.obvelor.lisa.ws.wsi;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.axis.WSGlobalInfo;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.WSDLNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.TypeSafeEnum;
import com.obvelor.util.XMLUtils;

import java.io.InvalidObjectException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Analyses WSDL with WSI
 */
@Assertion(nameKey = "com.obvelor.lisa.ws.wsi.AssertWSDLWSI.name", descriptionKey = "com.obvelor.lisa.ws.wsi.AssertWSDLWSI.description", moduleKey = "com.obvelor.lisa.ws.ModuleWS", category = "other", controller = "com.obvelor.lisa.ws.wsi.AssertWSDLWSIController", editor = "com.obvelor.lisa.ws.wsi.AssertWSDLWSIEditor")
public class AssertWSDLWSI extends CheckResult {
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.ws.wsi.AssertWSDLWSI");

	/**
	 * WS Service name (name of WSDL node)
	 */
	public static final String DESC_WSDL_SERVICE_NAME =
		ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.str.0", new String[] {  });
	public static final String DESC_WSDL_SERVICE_NAMESPACE =
		ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.str.1", new String[] {  });
	public static final String DESC_WSDL_PORT_NAME =
		ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.str.2", new String[] {  });
	public static final String DESC_WSI_REPORT_TYPE =
		ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.str.3", new String[] {  });
	public static final String DESC_WSDL_AUTO_SELECT =
		ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.str.4", new String[] {  });
	/**
	 * These tags serve three roles: child element names read in initialize, element names written
	 * by writeSubXML, and keys for the stored parameters. Renaming one stops saved assertions from
	 * loading that value.
	 */
	public static final String TAG_WSI_REPORT_TYPE = "wsiReportType";
	public static final String TAG_WSDL_SERVICE_NAME = "wsdlServiceName";
	public static final String TAG_WSDL_SERVICE_NAMESPACE = "wsdlServiceNamespace";
	public static final String TAG_WSDL_PORT_NAME = "wsdlPortName";
	public static final String TAG_WSDL_AUTO_SELECT = "wsdlPortAutoSelect";

	/**
	 * WSDL auto-select types
	 */
	public static class AutoSelectType extends TypeSafeEnum {
		/**
		 * NONE keeps the configured service and port, and the other constants choose a port by its
		 * position when the assertion runs.
		 */
		public static AutoSelectType NONE =
			new AutoSelectType(
				ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.AutoSelectType.str.0", new String[] {  }),
				"none");
		public static AutoSelectType FIRST =
			new AutoSelectType(
				ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.AutoSelectType.str.1", new String[] {  }),
				"first");
		public static AutoSelectType LAST =
			new AutoSelectType(
				ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.AutoSelectType.str.3", new String[] {  }),
				"last");
		public static AutoSelectType SECOND =
			new AutoSelectType(
				ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.AutoSelectType.str.5", new String[] {  }),
				"second");
		public static AutoSelectType THIRD =
			new AutoSelectType(
				ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.AutoSelectType.str.7", new String[] {  }),
				"third");
		public static AutoSelectType FOURTH =
			new AutoSelectType(
				ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.AutoSelectType.str.9", new String[] {  }),
				"fourth");
		public static AutoSelectType FIFTH =
			new AutoSelectType(
				ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.AutoSelectType.str.11", new String[] {  }),
				"fifth");

		private AutoSelectType(String display, @NonNls String value) {
			super(display, value);
		}

		/**
		 * Returns null instead of throwing when resolve rejects the value. evaluate treats null
		 * like any non-NONE mode, and because null matches no ordered entry it ends on the last
		 * port visited, the same as LAST.
		 */
		public static AutoSelectType valueOf(@NonNls String value) {
			try {
				return (AutoSelectType) resolve(AutoSelectType.class, value);
			} catch (InvalidObjectException e) {
				return null;
			}
		}
	}

	/**
	 * All the AUTO_SELECT_TYPES
	 */
	public static final AutoSelectType[] AUTO_SELECT_TYPES =
		{
			AutoSelectType.NONE,
			AutoSelectType.FIRST,
			AutoSelectType.LAST,
			AutoSelectType.SECOND,
			AutoSelectType.THIRD,
			AutoSelectType.FOURTH,
			AutoSelectType.FIFTH,
			};

	/**
	 * The ordered list
	 */
	public static final AutoSelectType[] AUTO_SELECT_TYPES_ORDERED =
		{ AutoSelectType.FIRST, AutoSelectType.SECOND, AutoSelectType.THIRD, AutoSelectType.FOURTH, AutoSelectType.FIFTH,
	};

	/**
	 * Holds the five settings keyed by their TAG_ names. Only initialize fills it, so the getters
	 * and setters below rely on initialize having run.
	 */
	private ParameterList parameters = new ParameterList();

	/**
	 * Init
	 */
	public void initialize(Element node) throws TestDefException {
		parameters.addParameter(
			new Parameter(
				DESC_WSDL_SERVICE_NAME,
				TAG_WSDL_SERVICE_NAME,
				StrUtil.safeString(XMLUtils.findChildGetItsText(node, TAG_WSDL_SERVICE_NAME)),
				String.class));
		parameters.addParameter(
			new Parameter(
				DESC_WSDL_SERVICE_NAMESPACE,
				TAG_WSDL_SERVICE_NAMESPACE,
				StrUtil.safeString(XMLUtils.findChildGetItsText(node, TAG_WSDL_SERVICE_NAMESPACE)),
				String.class));
		parameters.addParameter(
			new Parameter(
				DESC_WSDL_PORT_NAME,
				TAG_WSDL_PORT_NAME,
				StrUtil.safeString(XMLUtils.findChildGetItsText(node, TAG_WSDL_PORT_NAME)),
				String.class));
		parameters.addParameter(
			new Parameter(
				DESC_WSI_REPORT_TYPE,
				TAG_WSI_REPORT_TYPE,
				StrUtil.safeString(XMLUtils.findChildGetItsText(node, TAG_WSI_REPORT_TYPE)),
				String.class));
		// This must follow the port-name parameter, because the fallback computed here reads it
		// through getWsdlPortName. A non-empty configured port name gives NONE so that port is
		// used; otherwise the fallback is FIRST.
		parameters.addParameter(
			new Parameter(
				DESC_WSDL_AUTO_SELECT,
				TAG_WSDL_AUTO_SELECT,
				StrUtil.safeString(
					XMLUtils.findChildGetItsText(node, TAG_WSDL_AUTO_SELECT),
					(getWsdlPortName() != null && getWsdlPortName().length() != 0)
						? AutoSelectType.NONE.name()
						: AutoSelectType.FIRST.name()),
				String.class));
	}

	/**
	 * @see com.obvelor.lisa.test.CheckResult#writeSubXML(java.io.PrintWriter)
	 */
	public void writeSubXML(PrintWriter pw) {
		writeSubXML(pw, getCustomParameters());
	}

	/**
	 * writes teh config XML
	 * @param pw the writer
	 * @param pl the params
	 */
	public static void writeSubXML(PrintWriter pw, ParameterList pl) {
		// The auto-select entry gates the whole block, so a list without it writes nothing. When
		// it is present, the other four entries are expected to be present too.
		if (pl.getParameter(TAG_WSDL_AUTO_SELECT) != null) {
			XMLUtils.streamTagAndChild(pw, TAG_WSDL_AUTO_SELECT, pl.getParameter(TAG_WSDL_AUTO_SELECT).getValue());
			XMLUtils.streamTagAndChild(pw, TAG_WSDL_SERVICE_NAME, pl.getParameter(TAG_WSDL_SERVICE_NAME).getValue());
			XMLUtils.streamTagAndChild(
				pw,
				TAG_WSDL_SERVICE_NAMESPACE,
				pl.getParameter(TAG_WSDL_SERVICE_NAMESPACE).getValue());
			XMLUtils.streamTagAndChild(pw, TAG_WSDL_PORT_NAME, pl.getParameter(TAG_WSDL_PORT_NAME).getValue());
			XMLUtils.streamTagAndChild(pw, TAG_WSI_REPORT_TYPE, pl.getParameter(TAG_WSI_REPORT_TYPE).getValue());
		}
	}

	/**
	 * Builds the parameters for the webservicenode assertions
	 * @param servicename the servicename
	 * @param serviceNamespace the namespace
	 * @param portNane teh port name
	 * @param reportType the assertion result type
	 * @return teh parmaeters
	 */
	public static ParameterList getParams(
		String servicename,
		String serviceNamespace,
		String portNane,
		WSGlobalInfo.WSIAssertionResultType reportType) {
		ParameterList parameters = new ParameterList();
		// Auto-select is fixed to NONE so the service, namespace and port passed in are used as
		// given at run time. reportType must be non-null because its name() is what gets stored.
		parameters.addParameter(
			new Parameter(DESC_WSDL_AUTO_SELECT, TAG_WSDL_AUTO_SELECT, AutoSelectType.NONE.name(), String.class));
		parameters.addParameter(new Parameter(DESC_WSDL_SERVICE_NAME, TAG_WSDL_SERVICE_NAME, servicename, String.class));
		parameters.addParameter(
			new Parameter(DESC_WSDL_SERVICE_NAMESPACE, TAG_WSDL_SERVICE_NAMESPACE, serviceNamespace, String.class));
		parameters.addParameter(new Parameter(DESC_WSDL_PORT_NAME, TAG_WSDL_PORT_NAME, portNane, String.class));
		parameters.addParameter(
			new Parameter(DESC_WSI_REPORT_TYPE, TAG_WSI_REPORT_TYPE, reportType.name(), String.class));
		return parameters;
	}

	/**
	 * Gets the name of the controller
	 */
	public String getTypeName() {
		// Returns the controller's localized display title rather than a fixed key.
		return AssertWSDLWSIController.NAME;
	}

	/**
	 * @see com.obvelor.lisa.test.CheckResult#supportsDesignTimeExecution()
	 */
	public boolean supportsDesignTimeExecution() {
		return false;
	}

	/**
	 * @see com.obvelor.lisa.test.CheckResult#supportsDynamicResponseToAssertion()
	 */
	public boolean supportsDynamicResponseToAssertion() {
		return false;
	}

	/**
	 * @see com.obvelor.lisa.test.CheckResult#evaluate(com.obvelor.lisa.test.TestExec, java.lang.Object)
	 */
	protected boolean evaluate(TestExec ts, Object res) {
		// Any Throwable becomes an event and a failed assertion, including one thrown while the
		// String overload writes the report file.
		try {
			TestNode currentNode = ts.getCurrentNode();
			// The node type is checked before the result, so a WebServiceNode or WSDLNode supplies
			// its own WSDL location even when res is also a URL string.
			if (currentNode instanceof WebServiceNode) {
				WebServiceNode webServiceNode = (WebServiceNode) currentNode;
				return evaluate(ts, webServiceNode.getWsdl());
			}
			if (currentNode instanceof WSDLNode) {
				WSDLNode node = (WSDLNode) currentNode;
				return evaluate(ts, node.getWsdlURL());
			}
			if (res instanceof String) {
				String results = (String) res;
				try {
					// The URL object exists only to validate the string: it is discarded and the
					// original string is passed on.
					new URL(results);
				} catch (MalformedURLException e) {
					ts.raiseEvent(
						25,
						getName(),
						ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.str.5", new String[] {  }),
						e);
					return false;
				}
				return evaluate(ts, results);
			}
			// Reached when the step is neither node type and res is not a String, for example when
			// res is null.
			ts.raiseEvent(
				25,
				getName(),
				ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.str.5", new String[] {  }));
			return false;
		} catch (Throwable tw) {
			ts.raiseEvent(
				25,
				getName(),
				ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.str.6", new String[] {  }),
				tw);
			return false;
		}
	}

	/**
	 * The real assertion eval (when given a WSDLURL)
	 * @param ts the TS
	 * @param wsdlURL the url
	 * @return passed
	 * @throws Exception if failed
	 */
	public boolean evaluate(TestExec ts, String wsdlURL) throws Exception {
		WSGlobalInfo.WSIAssertionResultType wsiReportType = this.getWsiReportType();
		String wsdlPortName = this.getWsdlPortName();
		String wsdlServiceNamespace = this.getWsdlServiceNamespace();
		String wsdlServiceName = this.getWsdlServiceName();
		// Each configured value and the location pass through ts.parseInState, and only the
		// returned values are used below.
		String wsdlValue = ts.parseInState(wsdlURL);
		String portNameValue = ts.parseInState(wsdlPortName);
		String serviceNamespaceValue = ts.parseInState(wsdlServiceNamespace);
		String serviceNameValue = ts.parseInState(wsdlServiceName);
		// Starts as the location so the value detail still shows something when the WSDL cannot be
		// loaded. In that case auto-select is skipped and the configured names are used.
		String wsdlContent = wsdlValue;
		AutoSelectType autoSelectPortType = AutoSelectType.valueOf(getWsdlAutoSelectPort());
		WSDLNode.Results results = WSDLNode.getWSDLResults(ts, wsdlValue);
		// this will be null if we couldn't get the wsdl
		if (results != null) {
			wsdlContent = results.getWsdlContent();
			// see if we need to auto-select
			if (autoSelectPortType != AutoSelectType.NONE) {
				Definition definitions = results.getDefinitions();
				Service[] services = (Service[]) definitions.getServices().values().toArray(new Service[0]);
				Service service = null;
				Port port = null;
				boolean foundOne = false;
				// walk all ports in order until the nth one is reached; otherwise the last one stays selected
				int count = 0;
				for (int i = 0; i < services.length; i++) {
					service = services[i];
					Port[] ports = (Port[]) service.getPorts().values().toArray(new Port[0]);
					for (int j = 0; j < ports.length; j++) {
						port = ports[j];
						// AUTO_SELECT_TYPES_ORDERED maps a count to FIRST through FIFTH, and count
						// advances only while it is below the array length of five. Example:
						// service A has two ports, service B has three, and the mode is THIRD. A's
						// ports are tested at counts 0 and 1 (FIRST, SECOND), then B's first port
						// matches at count 2, so B and that port are chosen. LAST and NONE are not
						// in the array.
						if (count < AUTO_SELECT_TYPES_ORDERED.length
							&& autoSelectPortType == AUTO_SELECT_TYPES_ORDERED[count++]) {
							foundOne = true;
							break;
						}
					}
					if (foundOne)
						break;
				}
				// use the selected service and port, if any
				if (service != null && port != null) {
					serviceNameValue = service.getQName().getLocalPart();
					serviceNamespaceValue = service.getQName().getNamespaceURI();
					portNameValue = port.getName();
				}
			}
		}
		setValueDetail(
			wsdlContent,
			ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.str.9", new String[] {  }));
		// The validator receives the parsed location, not the fetched content. It also gets the
		// port name and a QName built from the namespace and service name, all possibly replaced
		// by auto-select.
		WSIValidator.WSIResults report =
			WSIValidator.analyzeWSDL(
				ts,
				wsiReportType.name(),
				wsdlValue,
				portNameValue,
				new QName(serviceNamespaceValue, serviceNameValue),
				null);
		// The raw report text goes into state under lisa.<step name>.<assertion name>.rsp. For
		// step getQuote and assertion wsi1, the key is lisa.getQuote.wsi1.rsp.
		ts.setStateValue("lisa." + ts.getCurrentNode().getName() + "." + getName() + ".rsp", report.getString(), false);
		String html = WSIValidator.processReport(report);
		String reportFile = WebServiceNode.generateReportFilename(ts.getTestCase().getName(), getName());
		// The outcome is recorded before the HTML file is written. A write failure therefore
		// throws after the fail detail or pass event already exists, and through the Object
		// overload it still turns the result into a failure.
		boolean wsiPassed = report.isPassed();
		if (!wsiPassed) {
			setFailDetail(
				new StringBuffer(
					ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSI.str.8", new String[] {  })).append(
					reportFile).toString());
		} else {
			ts.raiseEvent(
				16,
				getName(),
				ModuleWS.resources.get(
					"autogen.dynexec.axis.WebServiceNode.str.27",
					new String[] {
						wsiPassed
							? ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNode.str.25", new String[] {  })
							: ModuleWS.resources.get(
								"autogen.dynexec.axis.WebServiceNode.str.26",
								new String[] {  }),
						reportFile,
						}));
		}
		// now write the chunk of HTML
		StreamHelp.writeFileOfString(reportFile, html, "UTF-8");
		return wsiPassed;
	}

	/**
	 * Gets the list of custom params
	 */
	public ParameterList getCustomParameters() {
		return parameters;
	}

	/**
	 * Gets the result type for the WSI report
	 * @return WSIAssertionResultType
	 */
	public WSGlobalInfo.WSIAssertionResultType getWsiReportType() {
		// Reads back the name stored by setWsiReportType. evaluate calls name() on the result, so
		// the stored text must be one that WSIAssertionResultType.valueOf recognises.
		return WSGlobalInfo.WSIAssertionResultType.valueOf(parameters.getParameter(TAG_WSI_REPORT_TYPE).getValue());
	}

	/**
	 * Sets the result type for the WSI report
	 * @param wsiReportType the new report type
	 */
	public void setWsiReportType(WSGlobalInfo.WSIAssertionResultType wsiReportType) {
		parameters.getParameter(TAG_WSI_REPORT_TYPE).setValue(wsiReportType.name());
	}

	/**
	 * Get the auto select port -- in String format
	 * @return the port
	 */
	public String getWsdlAutoSelectPort() {
		// Returns the raw stored string, which evaluate converts with AutoSelectType.valueOf.
		return parameters.getParameter(TAG_WSDL_AUTO_SELECT).getValue();
	}

	/**
	 * sets the auto select port
	 * @param wsdlServiceName the value
	 */
	public void setWsdlAutoSelectPort(String wsdlServiceName) {
		parameters.getParameter(TAG_WSDL_AUTO_SELECT).setValue(wsdlServiceName);
	}

	/**
	 * Get the WSDL service name
	 * @return the service name
	 */
	public String getWsdlServiceName() {
		return parameters.getParameter(TAG_WSDL_SERVICE_NAME).getValue();
	}

	/**
	 * Sets the WSDL service name
	 * @param wsdlServiceName the service name
	 */
	public void setWsdlServiceName(String wsdlServiceName) {
		parameters.getParameter(TAG_WSDL_SERVICE_NAME).setValue(wsdlServiceName);
	}

	/**
	 * Gets the service namespace
	 * @return the service namespace
	 */
	public String getWsdlServiceNamespace() {
		return parameters.getParameter(TAG_WSDL_SERVICE_NAMESPACE).getValue();
	}

	/**
	 * Set the WSDL service namespace
	 * @param wsdlServiceNamespace the service namespace
	 */
	public void setWsdlServiceNamespace(String wsdlServiceNamespace) {
		parameters.getParameter(TAG_WSDL_SERVICE_NAMESPACE).setValue(wsdlServiceNamespace);
	}

	/**
	 * Gets the WSDL port name
	 * @return the port name
	 */
	public String getWsdlPortName() {
		// initialize also calls this while building the auto-select fallback, so the port-name
		// entry must already be in the list at that point.
		return parameters.getParameter(TAG_WSDL_PORT_NAME).getValue();
	}

	/**
	 * Sets the wsdl port name
	 * @param wsdlPortName the port name
	 */
	public void setWsdlPortName(String wsdlPortName) {
		parameters.getParameter(TAG_WSDL_PORT_NAME).setValue(wsdlPortName);
	}
}
