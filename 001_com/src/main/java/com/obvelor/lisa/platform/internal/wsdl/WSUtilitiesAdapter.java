/*
 * Bridges the WSDL utility interface to the test-execution runtime. Factory methods return Axis
 * and WS-Security helper objects, and simple methods forward to WSUtilities, XMLUtils and
 * AxisWSClientGenerator. The network and event methods work through the TestExec that
 * WebServiceNode hands out. Those methods check it for null and fall back to a neutral result
 * (false, null or no event); sendPost instead takes its TestExec from SAMLNode. The three
 * formatter methods read a pattern from the current thread's TestExec state and cache one
 * SimpleDateFormat per pattern in the caller-supplied map, so repeated calls with one pattern
 * share one formatter.
 */
package com.obvelor.lisa.platform.internal.wsdl;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.axis.AxisWSClientGenerator;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter;
import com.obvelor.lisa.util.wsdl.WSDLResultsBase;
import com.obvelor.lisa.ws.SAMLNode;
import com.obvelor.lisa.ws.axis.JavaUndefinedTypeWriter;
import com.obvelor.lisa.ws.wss.WSSConfigOverride;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import javax.wsdl.WSDLException;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.wsdl.gen.Generator;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.log4j.Logger;
import org.apache.ws.security.WSSConfig;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.obvelor.lisa.test.TestEvent;

/**
 * Implementation of the {@link IWSUtilitiesAdapter} interface.
 * 
 *
 */
public class WSUtilitiesAdapter implements IWSUtilitiesAdapter {

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#createJavaUndefinedTypeWriter(org.apache.axis.wsdl.toJava.Emitter, org.apache.axis.wsdl.symbolTable.TypeEntry)
	 */
	public Generator createJavaUndefinedTypeWriter(Emitter emitter,
			TypeEntry type) {
		// Each call builds a fresh writer from the given emitter and type entry; nothing is cached
		// here.
		return new JavaUndefinedTypeWriter(emitter, type);
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#createWSSConfigOverride()
	 */
	public WSSConfig createWSSConfigOverride() {
		return new WSSConfigOverride();
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#fileExists(java.net.URL)
	 */
	public boolean fileExists(URL location) throws Exception {
		// Stays false when WebServiceNode has no TestExec, so no request is sent and an absent
		// runtime reads as a missing file.
		boolean result = false;
		TestExec ts = WebServiceNode.getTestExec0();
		if (ts != null) {
			CommTrans ct = CommTrans.getCommTrans(ts);
			ct.sendGET(location);
			// Existence is judged only by whether the GET gave a good response; the response body
			// is not examined.
			result = ct.isGoodResponse();			
		}		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#getLastRawPage(java.net.URL)
	 */
	public byte[] getLastRawPage(URL url) throws IOException {
		// Null is returned, with no request made, when no TestExec is available.
		byte[] result = null;
		TestExec ts = WebServiceNode.getTestExec0();
		if (ts!=null) {
			CommTrans ct = CommTrans.getCommTrans(ts);
			ct.sendGET(url);
			// The raw bytes are read from the same CommTrans right after its GET, so they are the
			// response to this url.
			result = ct.getLastRawPage();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#getProperty(java.lang.String, java.lang.String)
	 */
	public String getProperty(String name, String defaultValue) {
		// Looks the name up in the shared lisaProps and gives defaultValue when the name is
		// absent.
		return Environment.lisaProps.getProperty(name, defaultValue);
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#getCalendarValueAsString(java.lang.Object, org.apache.axis.encoding.SerializationContext, java.lang.String, java.util.Map)
	 */
	public SimpleDateFormat getCalendarValueAsString(Object value,
			SerializationContext context, String defaultFormat, Map<String, SimpleDateFormat> formats) {
		SimpleDateFormat zulu;
		// Unlike the network methods, the formatter methods use the TestExec bound to the current
		// thread rather than the one from WebServiceNode; when there is none, defaultFormat and
		// GMT are used.
		TestExec ts = TestExecHelper.getCurrentThreadContextTestExec(LicenseHelper.isGUI());
		String timeFormat = ts != null ? 
				ts.getStateString("lisa.ws.ser.dateTimeFormat", defaultFormat) :
				defaultFormat;
		// The map works as a cache keyed by pattern string: the first call for a pattern builds
		// and stores the formatter, and later calls with that pattern get the same instance back.
		if (!formats.containsKey(timeFormat)) {
			zulu = new SimpleDateFormat(timeFormat);
			// The time zone is read only when the pattern is first cached, so a formatter already
			// in the map keeps the zone it was built with even if the state value changes later.
			String tz = ts != null ?
					ts.getStateString("lisa.ws.ser.dateTimeFormat.timeZone",
							"GMT") :
							"GMT";
			zulu.setTimeZone(TimeZone.getTimeZone(tz));
			formats.put(timeFormat, zulu);
		} else {
			zulu = formats.get(timeFormat);
		}
        
        return zulu;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#getDateValueAsString(java.lang.Object, org.apache.axis.encoding.SerializationContext, java.lang.String, java.util.Map)
	 */
	public SimpleDateFormat getDateValueAsString(Object value,
			SerializationContext context, String defaultFormat, Map<String, SimpleDateFormat> formats) {
		SimpleDateFormat zulu;
		TestExec ts = TestExecHelper.getCurrentThreadContextTestExec(LicenseHelper.isGUI());
		String timeFormat = ts != null ? 
				ts.getStateString("lisa.ws.ser.dateFormat", defaultFormat) :
				defaultFormat;
		if (!formats.containsKey(timeFormat)) {
			zulu = new SimpleDateFormat(timeFormat);
			// No time zone is set here, so date formatters use the JVM default zone, while the
			// dateTime and time formatters default to GMT.
			formats.put(timeFormat, zulu);
        } else {
        	zulu = formats.get(timeFormat);
        }
        return zulu;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#getTimeValueAsString(java.lang.Object, org.apache.axis.encoding.SerializationContext, java.lang.String, java.util.Map)
	 */
	public SimpleDateFormat getTimeValueAsString(Object value,
			SerializationContext context, String defaultFormat, Map<String, SimpleDateFormat> formats) {
		SimpleDateFormat zulu;
		TestExec ts = TestExecHelper.getCurrentThreadContextTestExec(LicenseHelper.isGUI());
		// Same caching scheme as the dateTime formatter, driven by its own pattern key and its own
		// time-zone key.
		String timeFormat = ts != null ? 
				ts.getStateString("lisa.ws.ser.timeFormat", defaultFormat) :
				defaultFormat;
		if (!formats.containsKey(timeFormat)) {
			zulu = new SimpleDateFormat(timeFormat);
			String tz = ts != null ?
					ts.getStateString("lisa.ws.ser.timeFormat.timeZone",
							"GMT") :
							"GMT";
			zulu.setTimeZone(TimeZone.getTimeZone(tz));
			formats.put(timeFormat, zulu);
		} else {
			zulu = formats.get(timeFormat);
		}        
        return zulu;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#openXMLDocFromStrBuffer(java.lang.String, java.lang.String)
	 */
	public Document openXMLDocFromStrBuffer(String content, String uri)
			throws IOException, SAXException {
		return XMLUtils.openXMLDocFromStrBuffer(content, uri);		
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#openXMLDocFromStrBuffer(java.lang.String, boolean)
	 */
	public Document openXMLDocFromStrBuffer(String content, boolean validate)
			throws IOException, SAXException {
		return XMLUtils.openXMLDocFromStrBuffer(content, validate);
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#processExternalWSDL(java.lang.String, boolean)
	 */
	public WSDLResultsBase processExternalWSDL(String wsdlURL, boolean cache)
			throws IOException, WSDLException {
		// Both overloads forward to WSUtilities unchanged, passing the cache flag through as
		// given.
		return WSUtilities.processExternalWSDL(wsdlURL, cache);
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter#processExternalWSDL(java.lang.String, org.w3c.dom.Document, boolean)
	 */
	public WSDLResultsBase processExternalWSDL(String wsdlURL, Document document,
			boolean cache) throws IOException, WSDLException {
		return WSUtilities.processExternalWSDL(wsdlURL, document, cache);
	}

	public void raiseBandwithEvent(long value) {
		TestExec ts = WebServiceNode.getTestExec0();
		// The event is skipped when there is no TestExec or no current node, because both the node
		// name and its quiet flag come from that node.
		if (ts != null && ts.getCurrentNode() != null) { 
			// 19: bandwidth consumption event
			ts.raiseEvent(TestEvent.EVENT_BANDWIDTH, ts
					.getCurrentNodeName(), String.valueOf(value), false, ts
					.getCurrentNode().isQuiet());
		}
	}

	public void raiseExecTimeEvent(long value) {
		TestExec ts = WebServiceNode.getTestExec0(); 
		// Same guard as the bandwidth event: without a current node no execution-time event is
		// raised.
		if (ts != null && ts.getCurrentNode() != null) {
			// 18: execution time event
			ts.raiseEvent(TestEvent.EVENT_EXECTIME, ts.getCurrentNodeName(), String
					.valueOf(value), false, ts.getCurrentNode().isQuiet());
		}
	}

	public void raiseRequestBandwithEvent(long value) {
		TestExec ts = WebServiceNode.getTestExec0();
		// Same guard again; the value is sent as its decimal string form.
		if (ts != null && ts.getCurrentNode() != null) {
			// 38: request bandwidth consumption event
			ts.raiseEvent(TestEvent.EVENT_REQUEST_BANDWIDTH, ts
					.getCurrentNodeName(), String.valueOf(value), false, ts
					.getCurrentNode().isQuiet());
		}
	}
	
	public void raiseResponseBandwithEvent(long value) {
		TestExec ts = WebServiceNode.getTestExec0();
		// Same guard and string conversion as the request bandwidth event.
		if (ts != null && ts.getCurrentNode() != null) {
			// 39: response bandwidth consumption event
			ts.raiseEvent(TestEvent.EVENT_RESPONSE_BANDWIDTH, ts
					.getCurrentNodeName(), String.valueOf(value), false, ts
					.getCurrentNode().isQuiet());
		}
	}

	public String readURLContents(String uri) throws IOException {
		try {
			return AxisWSClientGenerator.readURLComtents(uri);
		} catch (TestRunException e) {
			// A TestRunException is turned into an IOException to fit this method's signature; the
			// message comes from the cause when there is one, otherwise from the exception itself.
			Throwable t = e.getCause();
			throw new IOException((t != null ? t.getMessage() :  e.getMessage()));
		}
	}

	public SAMLResult sendPost(String endpoint, Element envelope, Logger log)
			throws Exception{
		SAMLResult result = new SAMLResult();
		// The TestExec here comes from SAMLNode rather than WebServiceNode; it supplies both the
		// CommTrans and the property expansion of the endpoint.
		TestExec ts = SAMLNode.getTestExec0();
		CommTrans commTrans = CommTrans.getCommTrans(ts);
		ParameterList headers = new ParameterList(false);
		// Every SAML request carries this fixed SOAPAction header value.
		headers.put("SOAPAction", "http://www.oasis-open.org/committees/security");
		
		if (log.isDebugEnabled())
			log.debug("Connecting to " + endpoint);
		
		if (log.isDebugEnabled())
			log.debug("Canonicalizing SOAP envelope-wrapped request and sending it to " + endpoint);
		
		// The envelope subtree is serialized in canonical form by the named algorithm, and those
		// bytes become the POST body.
		Canonicalizer c = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		// The endpoint is expanded through parseInState first, so property references are resolved
		// before the URL is built; an expansion that is not a valid URL throws
		// MalformedURLException.
		commTrans.sendPOST(new URL(ts.parseInState(endpoint)),
				c.canonicalizeSubtree(envelope),
				ModuleCore.resources
						.get(
								"autogen.platform.internal.wsdl.WSUtilitiesAdapter.str.2",
								new String[0]), headers);
		ByteArrayOutputStream req = new ByteArrayOutputStream(1024);
		ByteArrayOutputStream resp = new ByteArrayOutputStream(1024);
		// getResult fills the two buffers and returns the response text, which is stored as the
		// SAMLResult response before the connection is closed.
		String res = commTrans.getResult(req, resp);
		result.setResponse(res);
		commTrans.close();

		if (log.isDebugEnabled())
			log.debug("Starting to process response from " + endpoint);
		
		// The content type is taken after close and stored beside the response text.
		String content_type = commTrans.getResponseContentType();
		result.setResponseContentType(content_type);
		return result;
	}
	
	public InputStream streamURL(String location) throws IOException {
		return WSUtilities.streamURL(location);
	}
	
	
	public boolean isTestExecAvailable() {
		// Reports only on the WebServiceNode TestExec, which is not the one the formatter methods
		// consult.
		return (WebServiceNode.getTestExec0() != null);
	}

}
