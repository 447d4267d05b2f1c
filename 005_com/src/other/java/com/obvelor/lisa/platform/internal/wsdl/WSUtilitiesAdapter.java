/*
 * Implements the web-service utility adapter by handing each request to LISA's own classes: Axis
 * writer and WS-Security config factories, XML and WSDL helpers, HTTP fetches and posts through
 * CommTrans, and test events. Many methods first look up a TestExec, either the one WebServiceNode
 * or SAMLNode exposes or the one bound to the calling thread. Apart from sendPost, they skip their
 * work when there is none and return false or null. The three formatter methods cache into a map
 * owned by the caller, so each pattern is built once and reused after that.
 */
package com.obvelor.lisa.platform.internal.wsdl;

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

public class WSUtilitiesAdapter implements IWSUtilitiesAdapter
{
	public Generator createJavaUndefinedTypeWriter(Emitter emitter, TypeEntry type)
	{
		return new JavaUndefinedTypeWriter(emitter, type);
	}

	public WSSConfig createWSSConfigOverride()
	{
		return new WSSConfigOverride();
	}

	/**
	 * Returns false without sending any request when no TestExec is reachable. Otherwise the
	 * answer is CommTrans's judgment of the response to a GET of the location.
	 */
	public boolean fileExists(URL location)
		throws Exception
	{
		boolean result = false;
		TestExec ts = WebServiceNode.getTestExec0();
		if (ts != null)
		{
			CommTrans ct = CommTrans.getCommTrans(ts);
			ct.sendGET(location);
			result = ct.isGoodResponse();
		}
		return result;
	}

	/**
	 * Returns null when no TestExec is reachable. Otherwise it issues a GET and returns the raw
	 * bytes that CommTrans kept from that response.
	 */
	public byte[] getLastRawPage(URL url)
		throws IOException
	{
		byte[] result = null;
		TestExec ts = WebServiceNode.getTestExec0();
		if (ts != null)
		{
			CommTrans ct = CommTrans.getCommTrans(ts);
			ct.sendGET(url);
			result = ct.getLastRawPage();
		}

		return result;
	}

	public String getProperty(String name, String defaultValue)
	{
		return Environment.lisaProps.getProperty(name, defaultValue);
	}

	/**
	 * The value and context parameters are not read; only the thread's TestExec and the map drive
	 * the result. The pattern comes from the state key lisa.ws.ser.dateTimeFormat, or
	 * defaultFormat if that key is unset. A new formatter gets the zone named by
	 * lisa.ws.ser.dateTimeFormat.timeZone, which defaults to GMT. The map is keyed by pattern
	 * alone, so a later zone setting has no effect on a pattern that is already cached. Returns
	 * null when the thread has no TestExec.
	 */
	public SimpleDateFormat getCalendarValueAsString(Object value, SerializationContext context, String defaultFormat, Map<String, SimpleDateFormat> formats)
	{
		SimpleDateFormat zulu = null;
		// Create a time formatter, GMT unless configured otherwise
		TestExec ts = TestExecHelper.getCurrentThreadContextTestExec(true);
		if (ts != null)
		{
			String timeFormat = ts.getStateString("lisa.ws.ser.dateTimeFormat", defaultFormat);
			if (!formats.containsKey(timeFormat))
			{
				zulu = new SimpleDateFormat(timeFormat);
				String tz = ts.getStateString("lisa.ws.ser.dateTimeFormat.timeZone", "GMT");
				zulu.setTimeZone(TimeZone.getTimeZone(tz));
				formats.put(timeFormat, zulu);
			} else
				zulu = formats.get(timeFormat);
		}

		return zulu;
	}

	/**
	 * Uses the same caching as the calendar variant, keyed by the lisa.ws.ser.dateFormat pattern.
	 * No time zone is set here, so a new formatter uses the JVM default zone.
	 */
	public SimpleDateFormat getDateValueAsString(Object value, SerializationContext context, String defaultFormat, Map<String, SimpleDateFormat> formats)
	{
		SimpleDateFormat zulu = null;
		TestExec ts = TestExecHelper.getCurrentThreadContextTestExec(true);
		if (ts != null)
		{
			String timeFormat = ts.getStateString("lisa.ws.ser.dateFormat", defaultFormat);
			if (!formats.containsKey(timeFormat))
			{
				zulu = new SimpleDateFormat(timeFormat);
				formats.put(timeFormat, zulu);
			} else
				zulu = formats.get(timeFormat);
		}

		return zulu;
	}

	/**
	 * The time-of-day counterpart reads lisa.ws.ser.timeFormat and its timeZone key, defaults the
	 * zone to GMT, and uses the same pattern-only cache.
	 */
	public SimpleDateFormat getTimeValueAsString(Object value, SerializationContext context, String defaultFormat, Map<String, SimpleDateFormat> formats)
	{
		SimpleDateFormat zulu = null;
		TestExec ts = TestExecHelper.getCurrentThreadContextTestExec(true);
		if (ts != null)
		{
			String timeFormat = ts.getStateString("lisa.ws.ser.timeFormat", defaultFormat);
			if (!formats.containsKey(timeFormat))
			{
				zulu = new SimpleDateFormat(timeFormat);
				String tz = ts.getStateString("lisa.ws.ser.timeFormat.timeZone", "GMT");
				zulu.setTimeZone(TimeZone.getTimeZone(tz));
				formats.put(timeFormat, zulu);
			} else
				zulu = formats.get(timeFormat);
		}

		return zulu;
	}

	public Document openXMLDocFromStrBuffer(String content, String uri)
		throws IOException, SAXException
	{
		return XMLUtils.openXMLDocFromStrBuffer(content, uri);
	}

	public Document openXMLDocFromStrBuffer(String content, boolean value)
		throws IOException, SAXException
	{
		return XMLUtils.openXMLDocFromStrBuffer(content, value);
	}

	public WSDLResultsBase processExternalWSDL(String wsdlURL, boolean cache)
		throws IOException, WSDLException
	{
		return WSUtilities.processExternalWSDL(wsdlURL, cache);
	}

	public WSDLResultsBase processExternalWSDL(String wsdlURL, Document document, boolean cache)
		throws IOException, WSDLException
	{
		return WSUtilities.processExternalWSDL(wsdlURL, document, cache);
	}

	/**
	 * Nothing is raised when there is no TestExec or it has no current node. The value is sent as
	 * text, along with the node's quiet flag. The next three methods differ from this one only in
	 * the event id they pass.
	 */
	public void raiseBandwithEvent(long value)
	{
		TestExec ts = WebServiceNode.getTestExec0();
		if (ts != null && ts.getCurrentNode() != null)
			ts.raiseEvent(19, ts.getCurrentNodeName(), String.valueOf(value), false, ts.getCurrentNode().isQuiet());
	}

	public void raiseExecTimeEvent(long value)
	{
		TestExec ts = WebServiceNode.getTestExec0();
		if (ts != null && ts.getCurrentNode() != null)
			ts.raiseEvent(18, ts.getCurrentNodeName(), String.valueOf(value), false, ts.getCurrentNode().isQuiet());
	}

	public void raiseRequestBandwithEvent(long value)
	{
		TestExec ts = WebServiceNode.getTestExec0();
		if (ts != null && ts.getCurrentNode() != null)
			ts.raiseEvent(38, ts.getCurrentNodeName(), String.valueOf(value), false, ts.getCurrentNode().isQuiet());
		
	}

	public void raiseResponseBandwithEvent(long value)
	{
		TestExec ts = WebServiceNode.getTestExec0();
		if (ts != null && ts.getCurrentNode() != null)
			ts.raiseEvent(39, ts.getCurrentNodeName(), String.valueOf(value), false, ts.getCurrentNode().isQuiet());
	}

	/**
	 * A TestRunException becomes an IOException that carries the cause's message, or the
	 * exception's own message when there is no cause. The original exception is not attached, so
	 * callers do not get its stack trace.
	 */
	public String readURLContents(String uri)
		throws IOException
	{
		String result = null;
		try
		{
			result = AxisWSClientGenerator.readURLComtents(uri);
		} catch (TestRunException e)
		{
			Throwable t = e.getCause();
			throw new IOException(t != null ? t.getMessage() : e.getMessage());
		}

		return result;
	}

	/**
	 * Expands state references in the endpoint with parseInState, then posts the canonicalized
	 * envelope with a SOAPAction header. The response body is read through getResult into the
	 * returned SAMLResult. The content type is read from CommTrans after close. The two byte
	 * streams handed to getResult are local and are discarded.
	 */
	public SAMLResult sendPost(String endpoint, Element envelope, Logger log)
		throws Exception
	{
		SAMLResult result = new SAMLResult();
		TestExec ts = SAMLNode.getTestExec0();
		CommTrans commTrans = CommTrans.getCommTrans(ts);
		ParameterList headers = new ParameterList(false);
		headers.put("SOAPAction", "http://www.oasis-open.org/committees/security");
		if (log.isDebugEnabled())
			log.debug("Connecting to " + endpoint);
		if (log.isDebugEnabled())
			log.debug("Canonicalizing SOAP envelope-wrapped request and sending it to " + endpoint);
		Canonicalizer c = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		commTrans.sendPOST(new URL(ts.parseInState(endpoint)), c.canonicalizeSubtree(envelope), "text/xml; charset=UTF-8", headers);
		ByteArrayOutputStream req = new ByteArrayOutputStream(1024);
		ByteArrayOutputStream resp = new ByteArrayOutputStream(1024);
		String res = commTrans.getResult(req, resp);
		result.setResponse(res);
		commTrans.close();
		if (log.isDebugEnabled())
			log.debug("Starting to process response from " + endpoint);
		String content_type = commTrans.getResponseContentType();
		result.setResponseContentType(content_type);
		return result;
	}

	public InputStream streamURL(String location)
		throws IOException
	{
		return WSUtilities.streamURL(location);
	}

	/**
	 * Returns true only when WebServiceNode exposes a TestExec. This predicts whether fileExists,
	 * getLastRawPage and the event methods will act.
	 */
	public boolean isTestExecAvailable()
	{
		return WebServiceNode.getTestExec0() != null;
	}
}
