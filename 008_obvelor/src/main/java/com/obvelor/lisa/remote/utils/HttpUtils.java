package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class HttpUtils {
	
	private static final String CRLF = "\r\n";
	
	public static final String URL = "URL";
	public static final String METHOD = "METHOD";

	/**
	 * Parses the raw HTTP Request/Response texts.
	 * 
	 * @param request The raw HTTP Request.
	 * @param response The raw HTTP Response.
	 * @return The HttpInfo.
	 */
	public static HttpInfo parseHTTPRequest(String request, String response) {
		// Fields that fail to parse stay unset; each message is parsed independently, so a bad
		// request does not stop response parsing.
		HttpInfo info = new HttpInfo();

		if (request != null) {
			try {

			// Separate the headers from the body.
			int bodyIndex = request.indexOf(CRLF + CRLF) + CRLF.length();
			String header = request.substring(0, bodyIndex);
			String body = request.substring(bodyIndex + CRLF.length());
				
			boolean isChunked = false;
			
			// Loop through the lines in the header
			String[] lines = header.split(CRLF);
			if (lines.length > 0) {
				
				// Parse out the Method and URL
				String[] infos = lines[0].split("\\s+");
				if (infos.length > 0) {
					info.setMethod(infos[0]);
				}
				if (infos.length > 1) {
					info.setUrl(infos[1]);
				}
			}
			
			// Get the header fields and values
			for (int i = 1; i < lines.length; i++) {
				// Splits at the first colon only, so values containing colons (such as
				// "host:8080") remain whole. Header names are matched case-sensitively.
				String[] keyVal = lines[i].split(":\\s?", 2);
				if (keyVal.length == 2) {
					info.getRequestHeaders().put(keyVal[0], keyVal[1]);
					if ("Transfer-Encoding".equals(keyVal[0]) && "chunked".equals(keyVal[1])) {
						isChunked = true;
					}
				}
			}
			
			// Look for the host field and create a URL
			String host = (String) info.getRequestHeaders().get("Host");
			if (host != null) {
				// A ":443" port in the host selects https; the host is prefixed to
				// the request-line URL, which is assumed to be a path.
				String prefix = host.trim().endsWith(":443")? "https://" : "http://"; 
				info.setUrl(prefix + host + info.getUrl());
			}

			// Get the body. Handle if this is chunked
			if (isChunked) {
				
				int pos = 0;
				
				// Each chunk is "hex-size CRLF data CRLF"; a zero-size last chunk appends nothing,
				// and trailing text without CRLF ends the loop. E.g. "5\r\nhello\r\n0\r\n\r\n"
				// yields "hello".
				while (pos < body.length()) {
					
					// Get the ChunkSize, hex, find next carriage return.
					int chunkEndIdx = body.indexOf(CRLF, pos);
					if (chunkEndIdx == -1) {
						break;
					}
					String szChunkSize = body.substring(pos, chunkEndIdx).trim();
					// Chunk extensions after ';' are not stripped, so they make parseInt throw and
					// the rest of the body is dropped.
					int chunkSize = Integer.parseInt(szChunkSize, 16);
					
					// Get the chunk text
					info.addToRequestBody(
							body.substring(chunkEndIdx + CRLF.length(), chunkEndIdx + CRLF.length() + chunkSize));
					
					// Prepare for the next one.
					pos = chunkEndIdx + CRLF.length() + chunkSize + CRLF.length();
				}
				
			} else {
				info.addToRequestBody(body);
			}
			
			} catch (Exception e) {
				Log.getLogger().error("Unable to parse HTTP request", e);
			}
		}
		
		if (response != null) {
			try {

			// Separate the headers from the body.
			int bodyIndex = response.indexOf(CRLF + CRLF) + CRLF.length();
			String header = response.substring(0, bodyIndex);
			String body = response.substring(bodyIndex + CRLF.length());
				
			boolean isChunked = false;
			
			// Loop through the lines in the header
			String[] lines = header.split(CRLF);
			if (lines.length > 0) {
				
				// Parse out the status code
				String[] infos = lines[0].split("\\s+");
				if (infos.length > 1) {
					// The status is the second token of the status line, e.g. "HTTP/1.1 200 OK"
					// gives 200; a non-numeric token throws and leaves the response unparsed.
					info.setStatus(Integer.valueOf(infos[1]));
				}
			}
			
			// Get the header fields and values
			for (int i = 1; i < lines.length; i++) {
				String[] keyVal = lines[i].split(":\\s?", 2);
				if (keyVal.length == 2) {
					info.getResponseHeaders().put(keyVal[0], keyVal[1]);
					if ("Transfer-Encoding".equals(keyVal[0]) && "chunked".equals(keyVal[1])) {
						isChunked = true;
					}
				}
			}

			// Get the body. Handle if this is chunked
			if (isChunked) {
				
				int pos = 0;
				
				while (pos < body.length()) {
					
					// Get the ChunkSize, hex, find next carriage return.
					int chunkEndIdx = body.indexOf(CRLF, pos);
					if (chunkEndIdx == -1) {
						break;
					}
					String szChunkSize = body.substring(pos, chunkEndIdx).trim();
					int chunkSize = Integer.parseInt(szChunkSize, 16);
					
					// Get the chunk text
					int chunkStart = chunkEndIdx + CRLF.length();
					int chunkEnd = chunkEndIdx + CRLF.length() + chunkSize;
					// Unlike the request path, a truncated final chunk is clamped to the text
					// available instead of throwing.
					String chunk = body.substring(chunkStart, chunkEnd < body.length() ? chunkEnd : body.length());
					info.addToResponseBody(chunk);
					
					// Prepare for the next one.
					pos = chunkEndIdx + CRLF.length() + chunkSize + CRLF.length();
				}
				
			} else {
				info.addToResponseBody(body);
			}
			
			} catch (Exception e) {
				Log.getLogger().error("Unable to parse HTTP response", e);
			}
		}
		return info;
	}

	public static class HttpInfo {

		private String m_method;
		private String m_url;
		private Integer m_status;
		private Map m_requestHeaders = new HashMap();
		private Map m_responseHeaders = new HashMap();
		private StringBuffer m_requestBody = new StringBuffer();
		private StringBuffer m_responseBody = new StringBuffer();

		public HttpInfo() {

		}

		public String getMethod() {
			return m_method;
		}

		public void setMethod(String method) {
			m_method = method;
		}

		public String getUrl() {
			return m_url;
		}

		public void setUrl(String url) {
			m_url = url;
		}

		public Integer getStatus() {
			return m_status;
		}

		public void setStatus(Integer status) {
			m_status = status;
		}

		public Map getRequestHeaders() {
			return m_requestHeaders;
		}

		public void setRequestHeaders(Map requestHeaders) {
			m_requestHeaders = requestHeaders;
		}

		public Map getResponseHeaders() {
			return m_responseHeaders;
		}

		public void setResponseHeaders(Map responseHeaders) {
			m_responseHeaders = responseHeaders;
		}

		public String getRequestBody() {
			return m_requestBody.toString();
		}

		public void addToRequestBody(String chunk) {
			m_requestBody.append(chunk);
		}

		public String getResponseBody() {
			return m_responseBody.toString();
		}

		public void addToResponseBody(String chunk) {
			m_responseBody.append(chunk);
		}

	}
	
	/**
	 * Extract the URI from a transaction frame. Do best effort.
	 *
	 * @param frame The TransactionFrame to parse.
	 * @return The URL for the frame.
	 */
	public static String extractURIFromHTTP(
	final TransactionFrame frame) {
		
		// Start with the state.
		final String state = frame.getState();
		
		// Returned unchanged when nothing can be extracted; all exceptions are swallowed.
		String uri = "Unknown URL";
		try {

			// Prefer the state document when it is present
			if (!StringUtils.isEmpty(state)) {
				
				// Parse as XML and get the value for the Url tag
				final Document document = XMLUtils.openXMLDocFromStrBuffer(state);
				final Element element = document.getDocumentElement();
				uri = XMLUtils.findChildGetItsText(element, "Url", uri);
				
			} else {
				
				// Otherwise fall back to the arguments
				
				if (!StringUtils.isEmpty(frame.getArgumentsString())) {
					
					final String[] args = frame.getArguments();
					
					// A single argument is taken as the URL
					if (args.length == 1) {
						uri = args[0];
					}
					// A GET request line in the first argument carries
					// the URL after the method
					if (args.length >= 2 && args[0].startsWith("GET")) {
						
						final String[] split = args[0].split("\\s");
						if (split.length >= 2) {
							uri = split[1];
						}
					}
				}
			}
			
			// Remove the protocol and domain name. Find the "://"...
			int index = uri.indexOf("://");
			if (index >= 0) {

				// ...Then find the next slash. This should signal the start of the URI
				index = uri.indexOf("/", index + 3);
				if (index >= 0) {
					uri = uri.substring(index);
				}
			}
			
			// Check for a query string and remove it, or else cut at the
			// first space
			index = uri.indexOf("?");
			if (index == -1) {
				index = uri.indexOf(" ");
			}
			if (index >= 0) {
				uri = uri.substring(0, index);
			}
			
		} catch (Exception e) {
			// Do Nothing
		}
		
		return uri;
	}

	private static final Pattern SOAP_ENVELOPE = Pattern.compile("<(([\\w.-]+:)?)Envelope[\\s>/].*</\\1Envelope\\s*>", Pattern.DOTALL);

	/**
	 * The SOAP envelope element of an HTTP body (without headers or attachment parts around it);
	 * the text itself when it holds none.
	 */
	public static String getSoapEnvelope(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = SOAP_ENVELOPE.matcher(text);
		return m.find() ? m.group() : text;
	}

	/**
	 * Extract the URL from a HTTP transaction frame if possible, do our best then
	 * return.
	 * 
	 * @param frame The TransactionFrame.
	 * @return The URL, or "Unknown URL" if we couldn't get the URL.
	 */
	public static String extractURLFromHTTPArgs(TransactionFrame frame) {
		String url = "Unknown URL";
		try {
			if (!StringUtils.isEmpty(frame.getArgumentsString())) {
				String[] args = frame.getArguments();
				if (args.length > 0) {
					url = args[0];
					
					// If this contains spaces (i.e. GET http://..."), then parse them out
					if (url.contains(" ")) {
						String[] split = url.split("\\s");
						if (split.length >= 2) {
							url = split[1];
						}
					}
				}
			}
		} catch (Exception e) {
			// Do nothing.
		}		
		
		return url;
	}

	private static final String TITLE_START_TAG = "<title>";
	private static final int TITLE_START_TAG_LENGTH = TITLE_START_TAG.length();
	private static final String TITLE_END_TAG = "</title>";
	
	/**
	 * Parses the title out of HTML source.
	 * 
	 * @param html The HTML document.
	 * @return The title.
	 */
	public static String parseTitle(String html) {
		
		// If there's no html, just return null.
		if (html == null) {
			return null;
		}
		
		// We'll search and parse case insensitive.
		String htmlLowerCase = html.toLowerCase();
		
		// Only the start of the document is searched for the title
		int length = htmlLowerCase.length();
		// Only the first 1024 characters are searched, so a title starting later is not found.
		int max = Math.min(length, 1024);
		htmlLowerCase = htmlLowerCase.substring(0, max);
		
		int idx1 = htmlLowerCase.indexOf(TITLE_START_TAG);
		// The lowercased copy keeps the original's offsets for these tags, so its indexes are
		// applied to the original text to preserve the title's case.
		int idx2 = htmlLowerCase.indexOf(TITLE_END_TAG, idx1);
		if (idx1 != -1 && idx2 != -1) {
			return html.substring(idx1 + TITLE_START_TAG_LENGTH, idx2);
		}
		
		return null;
	}
	

	/**
	 * Parses the request headers from an HTTP state buffer.
	 * 
	 * @param state The TransactionState.
	 * @return A map containing the headers.
	 */
	public static Map parseRequestHeaders(final String state) {

		final Map headers = new HashMap();
		
		try {
			XMLReader xr = XMLReaderFactory.createXMLReader();
			try {
				// External entities are disabled where the parser allows, so parsing the state
				// never fetches outside resources.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Parser does not support these features.
			}
			StateHandler handler = new StateHandler(headers);
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
			xr.parse(new InputSource(new StringReader(state)));
		} catch (Exception e) {
			// Do nothing.
		}
		
		// Headers read before a parse error are kept; a null or malformed state gives an empty or
		// partial map.
		return headers;
	}
	
	/**
	 * The StateHandler is used during SAX parsing to extract our
	 * header fields from the XML document.
	 */
	static class StateHandler extends DefaultHandler {
		
		private Map m_headers;
		private boolean m_inRequest;
		private StringBuffer m_currentName;
		private StringBuffer m_currentValue;
		private String m_lastName;
		
		public StateHandler(final Map headers) {
			m_headers = headers;
		}
		
		public void startElement(String uri, String name, 
		                         String qName, Attributes atts) {
			if ("RequestHeaders".equals(name)) {
				m_inRequest = true;
			}
			if (m_inRequest) {
				if ("Name".equals(name)) {
					m_currentName = new StringBuffer();
				}
				if ("Value".equals(name)) {
					m_currentValue = new StringBuffer();
				}
			}
		}
		
		public void endElement(String uri, String name, String qName) {
			if ("RequestHeaders".equals(name)) {
				m_inRequest = false;
			}
			if (m_inRequest) {
				if ("Name".equals(name)) {
					m_lastName = m_currentName.toString();
					m_currentName = null;
				}
				if ("Value".equals(name)) {
					m_headers.put(m_lastName, m_currentValue.toString());
					m_currentValue = null;
				}
			}
		}
		
		/**
		 * Text may arrive in several calls, so it is appended until the element ends.
		 */
		public void characters(char[] ch, int start, int length) {
			if (m_currentName != null) {
				m_currentName.append(new String(ch, start, length));
			}
			if (m_currentValue != null) {
				m_currentValue.append(new String(ch, start, length));
			}			
		}
	}
	
}
