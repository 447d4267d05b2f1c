package com.ca.sv.transbundle.strategy.wsdl;

import com.ca.sv.transbundle.strategy.DefaultTransSourceInfo;
import com.ca.sv.transbundle.strategy.SpecInfo;
import com.ca.sv.transbundle.strategy.SpecProcessor;
import com.ca.sv.transbundle.strategy.SpecStrategyException;
import com.ca.sv.transbundle.strategy.SpecTransContent;
import com.ca.sv.transbundle.strategy.SpecTransContents;
import com.ca.sv.transbundle.strategy.TransSourceInfo;
import com.ca.sv.transbundle.strategy.TransSourceInfoProducer;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.ws.nx.WSDLCache;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.ws.commons.schema.XmlSchema;

public class WsdlSpecProcessor implements SpecProcessor, TransSourceInfoProducer {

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

	//HTTP header on request references the URI
	@NonNls
	final static String URI_HEADER = "HTTP-URI";
	//HTTP header on request references the HTTP Method
	@NonNls
	final static String METHOD_HEADER = "HTTP-Method";
	//HTTP header on request references the HTTP Version
	@NonNls
	final static String VERSION_HEADER = "HTTP-Version";
	//HTTP argument on request references the URI
	@NonNls
	final static String URI_ARGUMENT = "URI";
	//HTTP Content-Type header
	@NonNls
	public final static String CONTENT_TYPE_HEADER = "Content-Type";
	//HTTP Content-Length header
	@NonNls
	public final static String CONTENT_LENGTH_HEADER = "Content-Length";
	//HTTP SOAP-Action header
	@NonNls
	public final static String SOAP_ACTION = "SOAPAction";
	//HTTP response code header
	@NonNls
	public final static String RESPONSE_CODE_HEADER = "HTTP-Response-Code";
	//HTTP response code text header
	@NonNls
	public final static String RESPONSE_TEXT_HEADER = "HTTP-Response-Code-Text";

	private URL url;
	private WSUtilities.WSDLResults wsdlResults;
	private List<XmlSchema> schemaResults;
	private WSDLSchemaUtils.BuildSampleOptions buildSampleOptions;
	private Map<QName, Service> allServices;

	/**
	 * Constructor without a url; it is set later through getInfo
	 */
	public WsdlSpecProcessor() {

	}

	/**
	 * Constructor, initializes the processor from the given url
	 */
	public WsdlSpecProcessor(URL url) {
		// use the URL to get the infos
		initialize(url);
	}
	
	/**
	 * Path to the a file or the directory containing it
	 */
	public URL getSpecReference() {
		return url;
	}
	
	/**
	 * Gathers the information from the spec
	 * 
	 * @param name - Name of the source
	 * @param url - The spec url to process 
	 * @return The WSDL info
	 */
	public TransSourceInfo getInfo(String name, URL url) {
		TransSourceInfo tsInfo;
		try {
			// Has no effect if a URL was already set, so a second call with a different URL keeps
			// the first WSDL.
			initialize(url);
			tsInfo = new WsdlTransSourceInfo(allServices);
		} catch (SpecStrategyException e) {
			tsInfo = new DefaultTransSourceInfo(e.getMessage());
		}
		// Initialization errors do not propagate; they become a DefaultTransSourceInfo carrying
		// the message.
		return tsInfo;
	}

	/**
	 * Creates the request transaction object
	 * 
	 * @param info The SpecInfo to use
	 * @return The request component 
	 */
	public SpecTransContent getRequestContent(SpecInfo info) {
		BindingOperation bindingOperation = ((WsdlSpecInfo) info).getOperation();
		WsdlPort selectedPort = ((WsdlSpecInfo) info).getPort();
		// Requires the info to be a WsdlSpecInfo with a non-null port; otherwise it throws
		// ClassCastException or NullPointerException.
		String bodyString = getSampleRequestMessage(bindingOperation, selectedPort.getPort());
		Map<String, String> metaData = createRequestMetaData(bindingOperation, selectedPort.getPort(), bodyString);

		return new WsdlSpecTransContent(bodyString, metaData);
	}

	/**
	 * Creates the response transaction object
	 * 
	 * @param info The SpecInfo to use
	 * @return The response component 
	 */
	public SpecTransContents getResponseContents(SpecInfo info) {
		BindingOperation bindingOperation = ((WsdlSpecInfo) info).getOperation();
		WsdlPort selectedPort = ((WsdlSpecInfo) info).getPort();
		String bodyString = getSampleResponseMessage(bindingOperation, selectedPort.getPort());
		Map<String, String> metaData = createResponseMetaData(bindingOperation, selectedPort.getPort());

		return new WsdlSpecTransContents(new WsdlSpecTransContent(bodyString, metaData));
	}

	/**
	 * Initializes the processor for the given URL
	 * 
	 * @param url - The resource url
	 */
	private void init(URL url) {
		// The URL is set before parsing, so after a failed parse initialize will not retry.
		this.url = url;

		boolean resetCache = true;
		try {
			String urlStr = this.url.toString();
			// Passing true for resetCache re-fetches the WSDL into the cache instead of reusing an
			// earlier copy.
			wsdlResults = WSUtilities.processExternalWSDL(WSDLCache.cacheWSDL(new TestCaseInfo(), urlStr, resetCache), false);
			schemaResults = WSDLSchemaUtils.processWsdlSchema(ProjectUtils.createTestExec(), wsdlResults);
			buildSampleOptions = WSDLSchemaUtils.DEFAULT_OPTIONS;
			allServices = WSDLSchemaUtils.getAllServices(wsdlResults.getDefinition());
		}
		catch (javax.wsdl.WSDLException e) {
			// Only parser errors are rethrown; other WSDLExceptions are swallowed, leaving the
			// results null so later sample generation fails.
			if (e.getMessage().contains("PARSER_ERROR")) {
				throw new SpecStrategyException("WSDLException: faultCode=PARSER_ERROR: Problem parsing the file test", e);
			}
		} catch (Exception e) {
			throw new SpecStrategyException(e.getMessage(), e);
		}
	}
	
	//TODO use the templates instead of generating the sample message directly
	/**
	 * Generate a sample message for a given binding operation
		 * @return
		 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String getSampleRequestMessage(BindingOperation bindingOperation, Port selectedPort) {
		// Document style is decided from the port's binding when a port is given; otherwise the
		// binding is passed as null.
		String inMessage = WSDLSchemaUtils.createSampleSoapMessage(wsdlResults, schemaResults, true, bindingOperation, Style.DOCUMENT.getName().equals(WSDLSchemaUtils.getStyle(selectedPort != null ? selectedPort.getBinding() : null, bindingOperation)),
				Use.LITERAL.getName().equals(WSDLSchemaUtils.getUse(bindingOperation)),
				WSDLSchemaUtils.getBodyEncodingFromBindingOperation(bindingOperation), WSDLSchemaUtils.getSoapVersion(bindingOperation), buildSampleOptions);
		// Request samples are always run through parseInState; response samples are only in l2w
		// mode.
		inMessage = com.obvelor.lisa.test.TestExec.makeSimpleTestExec().parseInState(inMessage);
		return inMessage;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<String, String> createRequestMetaData(BindingOperation bindingOperation, Port selectedPort, String requestBody) {
		Map<String, String> metaData = new HashMap<String, String>();
		String bindingAddr = WSUtilities.getSOAPBindingAddr(selectedPort);
		metaData.put(URI_HEADER, bindingAddr);
		// put SOAP action - require the quotes
		metaData.put(SOAP_ACTION, "\"" + WSDLSchemaUtils.getSoapActionFromBindingOperation(bindingOperation) + "\"");
		metaData.put(METHOD_HEADER, "POST");
		metaData.put(VERSION_HEADER, "HTTP/1.1");
		metaData.put(CONTENT_TYPE_HEADER, "text/xml; charset=utf-8");
		// The length uses the platform default charset, which may differ from the UTF-8 declared
		// in Content-Type for non-ASCII bodies.
		metaData.put(CONTENT_LENGTH_HEADER, String.valueOf(requestBody.getBytes().length));
		return metaData;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<String, String> createResponseMetaData(BindingOperation bindingOperation, Port selectedPort) {
		Map<String, String> metaData = new HashMap<String, String>();
		String bindingAddr = WSUtilities.getSOAPBindingAddr(selectedPort);
		metaData.put(URI_HEADER, bindingAddr);
		metaData.put(CONTENT_TYPE_HEADER, "text/xml; charset=utf-8");
		metaData.put(SERVER, LISA_VIRTUAL_ENVIRONMENT_SERVER);
		// Date and X-Powered-By hold template expressions that are evaluated later, not literal
		// values.
		metaData.put(DATE1, HTTP_NOW);
		metaData.put(X_POWERED_BY, LISA_LISA_VERSION_STRING);
		// Responses are always generated as successful 200 replies.
		metaData.put(RESPONSE_CODE_HEADER, "200");
		metaData.put(RESPONSE_TEXT_HEADER, com.obvelor.lisa.test.CommTrans.getResponseText(200));
		return metaData;
	}

	private String getSampleResponseMessage(BindingOperation bindingOperation, Port selectedPort) {
		String outMessage = WSDLSchemaUtils.createSampleSoapMessage(wsdlResults, schemaResults, false, bindingOperation, Style.DOCUMENT.getName().equals(WSDLSchemaUtils.getStyle(selectedPort != null ? selectedPort.getBinding() : null, bindingOperation)),
				Use.LITERAL.getName().equals(WSDLSchemaUtils.getUse(bindingOperation)),
				WSDLSchemaUtils.getBodyEncodingFromBindingOperation(bindingOperation), WSDLSchemaUtils.getSoapVersion(bindingOperation), buildSampleOptions);

		if (Environment.isL2w()) {
			outMessage = com.obvelor.lisa.test.TestExec.makeSimpleTestExec().parseInState(outMessage);
		}
		return outMessage;
	}
	
	/**
	 * Initializes the processor for the given URL.  
	 * @param url - The resource URL
	 */
	private void initialize(URL url) { 
		// check if values have already been set
		if (this.url == null) {
			if (url != null) {
				init(url);
			} else {
				// A null URL is rejected only while no URL has been set yet.
				throw new SpecStrategyException("URL is null");
			}
		}
	}
}
