/*
 * Reads a line-based text capture of HTTP traffic and turns each request with its response into a
 * PFTransaction added to the inherited transaction list. convert() runs a state machine over
 * ParseState: a request line, then header lines up to a blank line, then body lines until a line
 * starting with an HTTP/1.x status, then response headers up to a blank line, then body lines
 * until a line that again looks like a request line. The handler methods share instance fields
 * that hold the transaction, request metadata, attribute list, body buffer and response being
 * built. Each new request line, and the end of input, stores the pending transaction through
 * addTransaction.
 */
package com.obvelor.lisa.pathfinder.adapter;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convert PathFinder HTTP data into VSE interaction model
 */
public class HTTPPFDataConverter extends AbstractPFDataConverter
{
	@NonNls
    private static final String HTTP_METHOD = "HTTP-Method";
    @NonNls
    private static final String HTTP_URI = "HTTP-URI";
    @NonNls
    private static final String HTTP_VERSION = "HTTP-Version";
    @NonNls
    private static final String SOAP_ACTION = "SOAPAction";
    @NonNls
    private static final String CONTENT_TYPE = "Content-Type";
    @NonNls
    private static final String HTTP_RESPONSE_CODE = "HTTP-Response-Code"; //$NON-NLS-1$
    @NonNls
    private static final String HEADER_REQUEST_TIME = "Request-Time"; //$NON-NLS-1$
    @NonNls
    private static final String HEADER_RESPONSE_TIME = "Response-Time"; //$NON-NLS-1$
    @NonNls
    private static final String HEADER_CPU_TIME = "Cpu-Time"; //$NON-NLS-1$
	@NonNls
    private static final String VSE_CLIENT_ID = "lisa.vse.request.client.id";
    @NonNls
    private static final String HTTP_AGENT_LIGHT = "Agent-Light";
    
    private static final Log log = LogFactory.getLog(HTTPPFDataConverter.class);
    
    /**
     * Each value records the kind of line handled last; convert uses it to pick the handler for
     * the next line.
     */
    enum ParseState {
    	BOF,
    	REQUEST_METHOD,
    	REQUEST_HEADER,
    	REQUEST_HEADER_END,
    	REQUEST_BODY,
    	RESPONSE_STATUS,
    	RESPONSE_HEADER,
    	RESPONSE_HEADER_END,
    	RESPONSE_BODY,
    	EOF
    }
    
    private static final String HTTP_VERSION_DEFAULT = "HTTP/1.1";
    
    /**
     * A line counts as a request line only when its first token exactly matches one of these
     * upper-case names and its second token starts with "/". The same test marks the start of the
     * next transaction in convert.
     */
    private static final String [] m_httpMethods = {
		"GET", "PUT", "POST", "DELETE", "OPTIONS", "HEAD", "TRACE", "CONNECT"
	};
    
	/**
	 * Convert PathFinder HTTP data 
	 * into VSE interaction model
	 * constructor.
	 * 
	 * @param inputStream the InputStreamReader to the source of the data to be 
	 * converted into VSE interaction model
	 * @param dataType type of source data
	 */
	public HTTPPFDataConverter(InputStreamReader inputStream,
			String dataType)
	{
		super(inputStream, dataType);
		// The match ignores case, so "HTTPS" also selects HTTPS. Any other value is treated as
		// plain HTTP, which sets the scheme, the default port (443 or 80) and isUseSSL. dataType
		// must not be null.
		m_isHttps = dataType.equalsIgnoreCase("https");
		m_bufferedReader = new BufferedReader(inputStream);
		m_lineNumber= 0;
		m_pfTransaction = null;
		m_attributeList = null;
		m_requestMetadata = null;
		m_body = null;
		m_completeUrl = null;
		m_modelData = null;
	}

	/**
	 * convert to VSE interaction model, turn the lines into: 
	 * <ul>
	 * 	<li>requests
	 * 	<li>responses
	 * </ul>
	 * @return always 0
	 * @throws ParseException when data fails to conform 
	 * to the format
	 */
	@Override
	public int convert() throws ParseException
	{
		ParseState lastState = ParseState.BOF;
		while(true)
		{
			String data = null;
			String trimedLine = null;
			try
			{
				data = m_bufferedReader.readLine();
				if (data== null)
				{
					break;
				}
				m_lineNumber ++;
				trimedLine = data.trim();
			}
			catch (IOException e)
			{
				// There is no character position for a read failure, so the offset is 0.
				throw new ParseException(e.toString(), 0);
			}
			switch(lastState)
			{
			// The first line, even a blank one, must be a request line, or handleRequestMethod
			// throws.
			case BOF:
				handleRequestMethod(trimedLine);
				lastState = ParseState.REQUEST_METHOD;
				break;
			case REQUEST_METHOD:
			case REQUEST_HEADER:
				// The test uses the trimmed line, so a line holding only spaces also ends the
				// headers.
				if (trimedLine.isEmpty())
				{
					handleRequestHeaderEnd();
					lastState = ParseState.REQUEST_HEADER_END;
				}
				else
				{
					handleRequestHeader(trimedLine);
					lastState = ParseState.REQUEST_HEADER;
				}
				break;
			case REQUEST_HEADER_END:
			case REQUEST_BODY:
				// Only these two versions followed by a space begin a response. Any other line,
				// blank ones included, is appended to the request body untrimmed.
				if (trimedLine.startsWith("HTTP/1.1 ") || trimedLine.startsWith("HTTP/1.0 "))
				{
					handleResponseStatus(trimedLine);
					lastState = ParseState.RESPONSE_STATUS;
				}
				else
				{
					handleRequestBody(data);
					lastState = ParseState.REQUEST_BODY;
				}
				break;
			case RESPONSE_STATUS:
			case RESPONSE_HEADER:
				if (trimedLine.isEmpty())
				{
					handleResponseHeaderEnd();
					lastState = ParseState.RESPONSE_HEADER_END;
				}
				else
				{
					handleResponseHeader(trimedLine);
					lastState = ParseState.RESPONSE_HEADER;
				}
				break;
			case RESPONSE_HEADER_END:
			case RESPONSE_BODY:
				// For "GET /a?x=1 HTTP/1.1" the tokens are GET, "/a?x=1" and the version, so a new
				// transaction begins. A body line such as "POST data" stays in the body because
				// "data" does not start with "/".
				String [] tokens = trimedLine.split(" ");
				if (tokens.length >= 2 &&
						Arrays.asList(m_httpMethods).contains(tokens[0]) && 
							tokens[1].startsWith("/"))
				{
					handleRequestMethod(trimedLine);
					lastState = ParseState.REQUEST_METHOD;
				}
				else
				{
					handleResponseBody(data);
					lastState = ParseState.RESPONSE_BODY;
				}
				break;
			default:
				log.error("Invalid state: " + lastState.toString());
				throw new ParseException("unrecognized data entry", m_lineNumber);
			}
		}
		// Stores the last transaction. For empty input m_pfTransaction is still null, so nothing
		// is added. The result is 0 whatever the count.
		addTransaction();
		return 0;
	}

	private void handleRequestMethod(String data) throws ParseException
	{
		// The split is on single spaces, so "GET  /a" yields an empty second token that fails the
		// "/" test.
		String tokens[] = data.split(" ");
		if (tokens.length < 2 ||
				!Arrays.asList(m_httpMethods).contains(tokens[0]) || 
					!tokens[1].startsWith("/"))
		{
			throw new ParseException(ModulePathfinder.resources.get("pathfinder.adapter.http.request.invalid", new String [0]), 
					m_lineNumber);
		}
		
		// store the pending transaction
		addTransaction();
	
		// ready for building next
		m_pfTransaction= new PFTransaction();
		m_pfTransaction.m_Request= new Request();
		m_pfTransaction.m_Request.setOperation(tokens[0]);
		// Starts empty and is replaced by the Host header value if one appears.
		m_pfTransaction.setSource("");
	
		m_attributeList = new ParameterList();
		
		m_requestMetadata = new ParameterList();
		
		// Each transaction gets new model data. The default port set here is overridden by the
		// port from the Host header.
		m_modelData = new LinkedHashMap<String, Object>();
		m_modelData.put("isUseSSL", m_isHttps);
		m_modelData.put("getListenPort", m_isHttps ? 443 : 80);

		m_completeUrl = new StringBuilder();
		if (m_isHttps)
		{
			m_completeUrl.append("https://");
		}
		else
		{
			m_completeUrl.append("http://");
		}

		m_url = tokens[1]; 
		String uri = m_url;
		// Because the target starts with "/", a '?' can never be at offset 0, so any query string
		// is processed here.
		int paramOffset = tokens[1].indexOf('?');
		if (paramOffset > 0)
		{
			// process parameters
			ParameterList paramList = new ParameterList();
			String paramStr = tokens[1].substring(paramOffset+1);
			String [] params = paramStr.split("&");
			for (String s: params)
			{
				String key = null;
				String value = null;
				Parameter parm = null;
				// Items without "=" are skipped: "a=1&flag&b=" gives a=1 and b with an empty
				// value.
				int equalOffset = s.indexOf('=');
				if (equalOffset != -1)
				{
					key = s.substring(0, equalOffset);
					value = s.substring(equalOffset+1);
					if (value == null)
					{
						parm = new Parameter(key);
					}
					else
					{
						parm = new Parameter(key, value);
					}
					paramList.addParameter(parm);
				}
			}
			// for a GET with parameters, strip them from the URI
			if (paramList.size() > 0)
			{
				// Only GET drops the query from HTTP-URI, but arguments are set for every method
				// whenever a '?' is present.
				if (tokens[0].equalsIgnoreCase("GET"))
				{
					uri = tokens[1].substring(0, paramOffset);
				}
			}
			m_pfTransaction.m_Request.setArguments(paramList);
		}
	
		// Resetting this means a Response-Time header without a Request-Time in the same
		// transaction produces no think time.
		m_requestTime = 0;
	
		this.addRequestMetadata(HTTP_METHOD, tokens[0]);
		// replaced by the complete URL once the Host header is seen
		this.addRequestMetadata(HTTP_URI, uri);

		this.addRequestMetadata(HTTP_AGENT_LIGHT, "true");
		
		// When the third token is missing, HTTP/1.1 is used.
		if (tokens.length > 2)
		{
			this.addRequestMetadata(HTTP_VERSION, tokens[2]);
		}
		else
		{
			this.addRequestMetadata(HTTP_VERSION, HTTP_VERSION_DEFAULT);
		}
	}

	private void handleRequestHeader(String data) throws ParseException
	{
		// The split is at the first colon, so "Host: h:8080" gives key "Host" and value "h:8080".
		// The key is not trimmed, so "Host :" would not match "Host".
		int colonIndex = data.indexOf(':');
		if (colonIndex == -1)
		{
			throw new ParseException(ModulePathfinder.resources.get("pathfinder.adapter.http.request.invalid.header", new String [0]), 
					m_lineNumber);
		}
		String key = data.substring(0, colonIndex);
		String value = data.substring(colonIndex+1).trim();
		
		Parameter parm = new Parameter(key, value);
		m_attributeList.addParameter(parm);
		addRequestMetadata(key, value);
		
		if (key.equalsIgnoreCase(CONTENT_TYPE))
		{
			// For "application/soap+xml; charset=utf-8; action=urn:x" this records SOAPAction
			// "urn:x". Parameters are read only when the media type comes first and at least one
			// parameter follows.
			String [] tokens = value.split("\\s*;\\s*");
			if (tokens.length > 1)
			{
				if (tokens[0].equalsIgnoreCase("application/soap+xml"))
				{
					for (String s: tokens)
					{
						if (s.startsWith("action="))
						{
							addRequestMetadata(SOAP_ACTION, s.substring("action=".length()));
						}
					}
				}
			}
		}
		else if (key.equalsIgnoreCase(HEADER_REQUEST_TIME))
		{
			// remember the request time
			m_requestTime = Long.parseLong(value);
		}
		
		// Every header value is checked, not only Content-Type, so the last header carrying a
		// charset decides.
		String charSet = getCharSet(value);
		if (charSet != null)
		{
			m_pfTransaction.m_Request.setCharset(charSet);
		}

		// extract the source into client IP:port
		if (key.equalsIgnoreCase("Host"))
		{
			m_pfTransaction.setSource(value);
			
			StringBuilder clientId = new StringBuilder(value);
			int port = 0;
			// For "h:8080" the port is 8080 and the client id is unchanged. For "h" over HTTP the
			// client id becomes "h:80" and the port 80. Non-numeric text after the colon throws
			// NumberFormatException.
			int index = value.lastIndexOf(':');
			// assign port
			if (index == -1)
			{
				if (m_isHttps)
				{
					// add port 443 for HTTPS
					clientId.append(":443");
					port = 443;
				}
				else
				{
					// add port 80 for HTTP
					clientId.append(":80");
					port = 80;
				}
			}
			else
			{
				port = Integer.parseInt(value.substring(index+1));
			}
			this.addRequestMetadata(VSE_CLIENT_ID, clientId.toString());
			
			// set the port for the data model
			m_modelData.put("getListenPort", port);
			
			// complete URL assembly of the properly formated
			// host
			m_completeUrl.append(value).append(m_url); 
		
			// set the HTTP URI to the complete URL
			this.modifyRequestMetadata(HTTP_URI, m_completeUrl.toString());
		}
	}
	
	private void handleRequestHeaderEnd()
	{
		// Hands the lists and model data to the transaction and opens the body buffer that
		// handleRequestBody and handleResponseStatus rely on.
		m_pfTransaction.m_Request.setAttributes(m_attributeList);
		m_pfTransaction.m_Request.setMetaData(m_requestMetadata);
		m_pfTransaction.setModelData(m_modelData);
		m_body = new StringBuilder();
	}
	
	private void handleRequestBody(String data)
	{
		// A newline goes only between lines: "a" then "b" gives "a\nb". A first empty line adds
		// nothing.
		if (m_body.length() > 0)
		{
			m_body.append('\n');
		}
		m_body.append(data);
	}

	private void handleResponseStatus(String data) throws ParseException
	{
		if (m_body.length() > 0)
		{
			m_pfTransaction.m_Request.setBody(m_body.toString());
		}
		else
		{
			m_pfTransaction.m_Request.setBody(m_completeUrl.length() < 10 ? 
					m_url : m_completeUrl.toString());
		}
		m_pfTransaction.m_Request.setBinary(false);
		
		m_response = new Response();
		m_response.setBinary(false);
		// The status line is the body until handleResponseBody replaces it.
		m_response.setBody(data);
		
		// The request's list has already been handed over, so a new one collects the response
		// metadata.
		m_attributeList = new ParameterList();
		
		String tokens[] = data.split(" ");
		if (tokens.length < 2)
		{
			throw new ParseException(ModulePathfinder.resources.get("pathfinder.adapter.http.response.invalid.status", new String [0]), 
					m_lineNumber);
		}
		// For "HTTP/1.1 200 OK" the code recorded is "200".
		Parameter parm = new Parameter(HTTP_RESPONSE_CODE, tokens[1]);
		m_attributeList.addParameter(parm);
	}
	
	private void handleResponseHeader(String data) throws ParseException
	{
		int colonIndex = data.indexOf(':');
		if (colonIndex == -1)
		{
			throw new ParseException(ModulePathfinder.resources.get("pathfinder.adapter.http.response.invalid.header", new String [0]), 
					m_lineNumber);
		}
		String key = data.substring(0, colonIndex);
		String value = data.substring(colonIndex+1).trim();
		
		Parameter parm = new Parameter(key, value);
		m_attributeList.addParameter(parm);
		
		// calculate the think time
		if (m_requestTime > 0 && key.equalsIgnoreCase(HEADER_RESPONSE_TIME))
		{
			long responseTime = Long.parseLong(value);
			if (responseTime >= m_requestTime)
			{
				m_response.setThinkTimeSpec(
						new Long(responseTime-m_requestTime).toString());
			}
			else
			{
				log.warn("HTTP transaction response time is earlier than the request time: " 
						+ data);
			}
		}
		else if (key.equalsIgnoreCase(HEADER_CPU_TIME))
		{
			// Cpu-Time is stored as the transaction's time delta. Like the time headers, a
			// non-numeric value throws NumberFormatException rather than ParseException.
			long cpuTime = Long.parseLong(value);
			m_pfTransaction.setTimeDelta(cpuTime);
		}
		
		String charSet = getCharSet(value);
		if (charSet != null)
		{
			m_response.setCharset(charSet);
		}
	}
	
	private void handleResponseHeaderEnd()
	{
		m_response.setMetaData(m_attributeList);
		m_body = new StringBuilder();
	}
	
	private void handleResponseBody(String data)
	{
		if (m_body.length() > 0)
		{
			m_body.append('\n');
		}
		m_body.append(data);
		// The response body is updated after every line, so it always holds all the text read so
		// far.
		m_response.setBody(m_body.toString());
	}

	private String getCharSet(String data)
	{
		// The match is case-sensitive. "text/html; charset=UTF-8; x=y" yields "UTF-8", and null is
		// returned when "charset=" is absent.
		int offset = data.indexOf("charset=");
		if (offset != -1)
		{
			String charSet = data.substring(offset+"charset=".length());
			int semicolonOffset = charSet.indexOf(';');
			if (semicolonOffset == -1)
			{
				return charSet;
			}
			else
			{
				return charSet.substring(0, semicolonOffset);
			}
		}
		return null;
	}
	
	private void addTransaction()
	{
		// m_pfTransaction is null until the first request line has been handled.
		if (m_pfTransaction != null)
		{
			// A request with no parsed response line is still stored, with null responses.
			// m_response is reset after each store, so a later request without a response does not
			// pick up the previous response.
			if (m_response != null)
			{
				List<Response> respList = new ArrayList<Response>();
				respList.add(m_response);
				// The single response is wrapped in a one-element list and converted to
				// TransientResponse.
				List<TransientResponse> tRespList = TransientResponse.
						convert(respList);
				m_pfTransaction.setResponses(tRespList);
			}
			
			m_transactionList.add(m_pfTransaction);
			m_response = null;
		}
	}
	
	private void addRequestMetadata(String key, String value)
	{
		Parameter param = new Parameter(key, value);
		m_requestMetadata.addParameter(param);
	}
	
	private void modifyRequestMetadata(String key, String value)
	{
		// Replaces the value of an existing entry, used for HTTP-URI once the complete URL is
		// known.
		m_requestMetadata.setParameterValue(key, value);
	}
	
	// protocol https?
	private boolean m_isHttps;

	// buffered reader for the file
	private BufferedReader m_bufferedReader;
	
	// line number for error reporting
	private int m_lineNumber;
	
	// transaction being built
	private PFTransaction m_pfTransaction;
	
	// temp attribute list 
	private ParameterList m_attributeList;
	
	// request metadata
	private ParameterList m_requestMetadata;
	
	// body 
	private StringBuilder m_body;

	// complete URL
	private StringBuilder m_completeUrl;
	
	/**
	 * The raw request target from the request line, query included. It is used to build the
	 * complete URL and as the fallback request body.
	 */
	private String m_url; 
	
	// response
	private Response m_response;
	
	// model data
	private Map<String, Object> m_modelData;
	
	// request time
	private long m_requestTime;
}
