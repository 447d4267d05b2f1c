package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.WSAttachmentInfo;
import com.obvelor.lisa.remote.utils.HttpUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.rest.RESTUtils;
import com.obvelor.util.HttpHelpers;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Wraps and extracts all desired information from a captured LISA HTTP request
 * ...all without special knowledge of the request's structure.  Gracefully
 * downgrades in the presence of null or missing information.
 *
 */
public final class HttpRequest {

	private String verb, uri;
	private String url;
	private int port;
	private Map<String, String> headers, respHeaders;
	private String request, responseCode, contentType, outBoundHostIp, soapAction;
	private String soapVersion;
	private String response;
	private boolean usingProps;
	private int categoryType;

	private List<String> attachmentContentTypes;
	private List<String> attachmentIDs;
	private List<String> attachmentContents;
	private String attachmentsType;
	

	public HttpRequest(TransactionFrame transactionFrame) {
		this(transactionFrame, false);
	}

	public HttpRequest(TransactionFrame trfr, boolean pusingProps) {
		this(trfr.getState(), trfr.getRequest(), trfr.getResponse(), trfr.getResult(), trfr.isOutgoing() ? trfr.getLocalIP() : trfr.getRemoteIP(), pusingProps, trfr.getCategory(), trfr.getFlags());
	}
	
	public HttpRequest(String state, String request, String response, String result, String out_ip, boolean pusingprops, int category) {
		this(state, request, response, result, out_ip, pusingprops, category, 0);
	}
	
	/**
	 * Imports & parses the HTTP request/response traffic
	 * 
	 * @param state
	 *            raw XML containing HTTP header details
	 * @param request
	 *            raw request string
	 * @param response
	 *            raw response string
	 * @param result
	 *            "HTTP/1.1 200 OK" and such
	 * @param out_ip
	 *            captured IP address
	 * @param pusingprops
	 *            whether or not property tokens should be used for sensitive
	 *            items
	 * @param category
	 *            transaction category
	 * @param flags
	 *            transaction flags
	 */
	public HttpRequest(String state, String request, String response, String result, String out_ip, boolean pusingprops, int category, long flags) {
		// Both header maps are created before anything else so that getHeader never sees a null
		// map, even when the state XML is missing or fails to parse.
		headers = new LinkedHashMap<String, String>();
		respHeaders = new LinkedHashMap<String, String>();
		try {
			// 0x80000 marks a request that carries attachments
			if (null != request && !request.contains("------=_Part") && !request.contains(":Security>")
					&& ((flags & 0x80000L) != 0x80000L)) {
				request = HttpHelpers.decodeString(request);
			}
		} catch (Exception e) {
			Log.getLogger().error("Decode Request String get Error, reason: " + e.getMessage() + ". request String: " + request + ".");
		}
		// This parse runs before usingProps and the other fields are assigned. It may set
		// this.request itself, and the assignment on the next lines replaces it with the returned
		// body.
		String xmlBodyRequest = this.parseBaseLineWSRequest(request,category, flags);
		usingProps = pusingprops;
		// A null request becomes "" here, so later code such as split in toList does not need a
		// null check on this field.
		this.request = request == null ? "" : xmlBodyRequest;
		this.response = response == null ? "" : response;
		outBoundHostIp = out_ip;
		categoryType = category;
		// parseHTTPInfo may set responseCode from the Status element. The fallback below only runs
		// when that left it null or empty.
		parseHTTPInfo(state);
		// the status header may be missing, i.e. there's no response from the ws server, so use the result string
		if ((responseCode == null || responseCode.length() == 0) && result != null && result.startsWith("HTTP")) {
			// For example, "HTTP/1.1 200 OK" splits into three parts, and part 1, "200", becomes
			// the response code.
			String[] arry = result.split(" ");
			if (arry != null && arry.length > 1) {
				this.responseCode = arry[1];
			}
		}
	}

	/*
	 * Extracts the SOAP body and the attachment details from a request that
	 * carries serialized attachment information
	 */
	String parseBaseLineWSRequest(String request, int categoryTpye, long flags){
		//only deal with ws request & response
		if (categoryTpye != 22 && categoryTpye != 23)
			return request;
		// Reached only for category 22 or 23. Any other category gets the request back unchanged.
		if (request == null)
			return request;
		// we just deal with the attachment, not change other things.
		if((flags & 0x80000L) != 0x80000L){
			return request;
		}
		// With the attachment flag set, the request is treated as serialized attachment XML, not
		// raw HTTP. The SOAP body and the attachment lists are read from it.
		WSAttachmentInfo info = new WSAttachmentInfo();

		info.fromXML(request);
		// The ID list is appended to, not replaced, while the content-type and content lists are
		// overwritten with whatever the info object returns.
		if (attachmentIDs == null){
			attachmentIDs = new ArrayList<String>() ;
		}
		attachmentContentTypes = info.getAttachmentContentType();
	
		for(int i = 0; i < info.getAttachmentID().size(); i++){
			attachmentIDs.add(StringUtils.toUnescapedXMLString((String) info.getAttachmentID().get(i)));
		}

		attachmentContents = info.getAttachmentContent();
		attachmentsType = info.getAttachmentsType();
		this.request = StringUtils.toUnescapedXMLString(info.getSoapBody());
		return this.request;
	}
	
	/**
	 * Splits a raw MIME multipart request on its boundary token. It keeps the SOAP envelope as the
	 * request and collects each part's content type, ID and body into the attachment lists,
	 * appending to any lists that already exist.
	 */
	String parseBaseLineWSRequest_2(String request, int categoryTpye){
		//only deal with ws request & response
		if (categoryTpye != 22 && categoryTpye != 23)
			return request;
		
		if (request == null)
			return request;
		
		// we just deal with the attachment, not change other things.
		if(!request.contains("------=_Part")){
			return request;
		}
		//parse request firstly
		//------=_Part_1_1241902462.1451667350345
		String requestID = ""; 
		// The boundary is the first whitespace-delimited word containing "------=_Part", leading
		// dashes included. Every part search below looks for that exact token.
		Scanner scaner = new Scanner(request);
		while(scaner.hasNext()) {   
			String word = scaner.next();
			if(word.contains("------=_Part")){
				requestID = word;
				break;
			}
		}
		String soapBody = "";
		int soapStartIndex = request.indexOf("<?xml");
		int soapEndIndex  = request.indexOf("</soapenv:Envelope>");
		// The body runs from "<?xml" through the closing "</soapenv:Envelope>". If either marker
		// is missing, the request is returned unchanged and no attachments are recorded.
		if( soapStartIndex != -1 && soapEndIndex != -1){
			soapBody = request.substring(soapStartIndex, soapEndIndex + "</soapenv:Envelope>".length()).trim();
		} else{
			return request;
		}
		String temp = request.substring(soapEndIndex + "</soapenv:Envelope>".length());
		int StartIndex = temp.indexOf(requestID);
		if( StartIndex != -1){
			temp = temp.substring(StartIndex + requestID.length());
		} else{
			return request;
		}
		
		// Each pass cuts temp at the next boundary, parses the part in front of it, then moves on
		// to the text after that boundary. The loop ends when no boundary is left.
		while(temp.indexOf(requestID) != -1){ 
			int EndIndex = temp.indexOf(requestID);
			String nextSubString = temp.substring(EndIndex + requestID.length());
			temp = temp.substring(0, EndIndex);
			scaner = new Scanner(temp);
			String attachmentContentType = "";
			String attachmentID = "";
			String attachmentContent = "";
			while(scaner.hasNext()) {   
				String word = scaner.next();
				if(word.contains("Content-Type:") && scaner.hasNext() ){
					attachmentContentType = scaner.next();
				} else if (word.contains("Content-Id:") && scaner.hasNext()){
	
					attachmentID = scaner.next().trim();
				} 
				// stop scanning once both values are known
				else if (!attachmentContentType.isEmpty() && !attachmentID.isEmpty()){
					break;
				}
			}
			
			// A part with neither a content type nor an ID, such as the gap before the first
			// boundary, is skipped.
			if (attachmentContentType.isEmpty() && attachmentID.isEmpty() ){
				temp = nextSubString;
				continue; // avoid the blank line. 
			}
			// The part body is taken as everything after the first occurrence of the ID text, up
			// to the boundary.
			int contentStartIndex = temp.indexOf(attachmentID);
			if( contentStartIndex == -1 ) {
				temp = nextSubString;
				continue;
			}
			attachmentContent = temp.substring(contentStartIndex + attachmentID.length(), EndIndex).trim();
			if (attachmentContentTypes == null) {
				attachmentContentTypes = new ArrayList<String>() ;
			} 
			if (attachmentIDs == null) {
				attachmentIDs = new ArrayList<String>() ;
			}
			if (attachmentContents == null) {
				attachmentContents = new ArrayList<String>() ;
			}
			attachmentContentTypes.add(attachmentContentType);
			attachmentIDs.add(attachmentID);
			attachmentContents.add(attachmentContent);
			temp = nextSubString; 
		} 
		
		// CR, tab and LF characters are removed from the whole envelope, including any inside text
		// values.
		soapBody = soapBody.replaceAll("\r", "");
		soapBody = soapBody.replaceAll("\t", "");
		soapBody = soapBody.replaceAll("\n", "");
		
		this.request = soapBody;
		return this.request;
	}
	/**
	 * Any parse failure is swallowed, so fields set before the failure keep their values and the
	 * rest stay at their defaults. The URL-based steps run only after the headers have been read.
	 */
	private void parseHTTPInfo(String rawXML) {

		if (rawXML == null || rawXML.equals(""))
			return;//nothing to do

		try {

			// parse the HTTP Header for useful information
			Document doc = XMLUtils.openXMLDocFromStrBuffer(rawXML, false);
			Element root = doc.getDocumentElement();

			// pull out the HTTP verb (post/get etc.)
			verb = StrUtil.safeString(XMLUtils.findChildGetItsText(root, "Method"));

			// pull out the url for the request
			url = StrUtil.safeString(XMLUtils.findChildGetItsText(root, "Url"));

			// pull out the HTTP status code from the response
			responseCode = StrUtil.safeString(XMLUtils.findChildGetItsText(root, "Status"));

			// pull out the response content type
			contentType = StrUtil.safeString(XMLUtils.findChildGetItsText(root, "ResponseContentType"));

			// Query parameters are rebuilt from RequestParameters only when the captured URL has
			// none. Keys and values are encoded, for example "a=1&b=2" after the trailing "&" is
			// trimmed.
			RESTUtils.URLParts parts = RESTUtils.parseURL(url);
			if (parts.getParameters() == null || parts.getParameters().isEmpty()) {
				// try to grab the parameters from the HTTP header
				List<Element> params = XMLUtils.getChildNodeList(root, "RequestParameters");
				if (params != null && params.size() > 0) {
					Element pnode = params.get(0);
					params = XMLUtils.getChildNodeList(pnode, "Parameter");
					if (params != null && params.size() > 0) {
						// reconstruct the original URL's get parameters
						url += "?";
						for (Element e : params) {
							List<Element> keys = XMLUtils.getChildNodeList(e, "Key");
							List<Element> values = XMLUtils.getChildNodeList(e, "Value");
							// A Parameter element contributes nothing unless it has as many Key
							// elements as Value elements.
							if (keys != null && values != null && keys.size() == values.size()) {
								for (int i = 0; i < keys.size(); i++) {
									String sKey = XMLUtils.getChildText(keys.get(i));
									sKey = HttpHelpers.encodeString(sKey);
									String sValue = XMLUtils.getChildText(values.get(i));
									sValue = HttpHelpers.encodeString(sValue);
									url += sKey + "=" + sValue + "&";
								}
							}
						}
					}

					// This also removes a lone "?" left when no pair was added.
					if (url.endsWith("&"))
						url = url.substring(0, url.length() - 1);
				}
			}

			// pull out the request headers
			parseHeaders(root, "RequestHeaders");

			// pull out the response headers
			parseHeaders(root, "ResponseHeaders");

			// attempt to snag the port # and raw uri
			parsePortAndUriFromUrl();

			// attempt to extract the SOAP action value
			parseSoapAction();

			// attempt to determine if we're dealing with SOAP 1.1 or 1.2
			parseSoapVersion();

			// make sure the URL is absolute
			parseUrl();

		} catch (Throwable t) {}

	}

	/**
	 * Places the collection of headers from the HTTP request/response into the
	 * referenced map
	 * 
	 * @param root
	 *            XML document root containing HTTP header information
	 * @param key
	 *            RequestHeaders or ResponseHeaders
	 */
	private void parseHeaders(Element root, String key) {

		// Header names are kept as captured. When a name repeats, the later value replaces the
		// earlier one in the map.
		Element headers = XMLUtils.findChildElement(root, key);

		if (headers != null) {

			// step through each header in the list
			for (Element el : XMLUtils.getChildNodeList(headers, "Header")) {
				String name = StrUtil.safeString(XMLUtils.findChildGetItsText(el, "Name"));
				String value = StrUtil.safeString(XMLUtils.findChildGetItsText(el, "Value"));
				if (key.equalsIgnoreCase("RequestHeaders")) {
					this.headers.put(name, value);
				} else {
					this.respHeaders.put(name, value);
				}
			}
		}

	}

	/**
	 * Attempts to tease apart the port # from a full URL like
	 * "http://testhost:9080/jaxws/docs?myVar1=1&myVar2=2" which means port
	 * 9080, and takes the URL's path as the uri
	 */
	private void parsePortAndUriFromUrl() {
		if (StrUtil.isEmpty(url)) {
			return;
		}

		LisaURL lisaurl = new LisaURL(url);

		// without an explicit port, use the scheme's default
		if (lisaurl.getPort() != null) {
			this.port = Integer.valueOf(lisaurl.getPort());
		} else {
			this.port = url.regionMatches(true, 0, "https://", 0, 8) ? 443 : 80;
		}

		this.uri = lisaurl.getPath();

	}

	/**
	 * Attempts to find the correct value for the SOAP action, if one exists
	 */
	private void parseSoapAction() {

		// use the soapaction from the header (if present)
		soapAction = getHeader("soapaction");

		// be sure to remove any enclosing quotes...
		if (!StrUtil.isEmpty(soapAction) && soapAction.startsWith("\"") && soapAction.endsWith("\""))
			soapAction = soapAction.substring(1, soapAction.length() - 1);

	}

	/**
	 * Simple check for SOAP 1.1 or 1.2 scheme.... can't tell from verb so look
	 * for respective namespace
	 */
	private void parseSoapVersion() {

		// assume SOAP 1.1
		soapVersion = "1.1";

		// See if the 1.2 envelope is in use by parsing the XML and looking 
		// for the namespace.  
		if (!StrUtil.isEmpty(request) && request.startsWith("<")) {
			try {

				Document doc = XMLUtils.openXMLDocFromStrBuffer(request, false);
				Element soap = doc.getDocumentElement();
				String ns = soap.getNamespaceURI();
				if (ns != null && ns.equals("http://www.w3.org/2003/05/soap-envelope"))
					soapVersion = "1.2";
			} catch (Throwable t) {}
		}

	}

	/**
	 * Captured urls will come in as just the domain-trailing URI, we'd like the
	 * full version with scheme & server
	 */
	private void parseUrl() {

		// This is reached only after parsing succeeded, so url is non-null here through
		// safeString. If no host can be found from the header or the IP, url stays relative.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {

			// determine the hostname
			String host = getHeader("host");
			if (StrUtil.isEmpty(host)) {
				host = TransactionFrameUtils.resolveHostName(outBoundHostIp);
			}

			// reconstruct the complete URL
			String startUrl = "http://";
			// Categories 21 and 23 get the https scheme, and every other category gets http.
			if (categoryType == 21 || categoryType == 23) {
				startUrl = "https://";
			}

			if (!StrUtil.isEmpty(host)) {
				url = startUrl + host + url;
			}
		}

	}

	/**
	 * @return HTTP verb, eg: "POST"
	 */
	public String getVerb() {
		return verb;
	}

	/**
	 * @return request URI, eg: "MethodInfo.jsp"
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @return map of HTTP request headers
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * @return map of HTTP response headers
	 */
	public Map<String, String> getRespHeaders() {
		return respHeaders;
	}

	/**
	 * @param key
	 *            header name
	 * @return value of the requested header
	 */
	public String getHeader(String key) {
		return getHeader(key, true);
	}

	/**
	 * @param key
	 *            header name
	 * @param isRequest
	 *            request or response headers
	 * @return value of the requested header
	 */
	public String getHeader(String key, boolean isRequest) {

		if (key == null)
			return null;

		// Header names are matched after trimming and ignoring case. The first match in capture
		// order wins.
		key = key.trim();
		if (isRequest) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(key)) {
					return entry.getValue();
				}
			}
		} else {
			for (Map.Entry<String, String> entry : respHeaders.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(key)) {
					return entry.getValue();
				}
			}
		}
		return null;

	}

	/**
	 * @return raw request
	 */
	public String getRequest() {
		// if we're using properties, look to see if this is a non-XML post
		// if so, then try to pull out any form-data
		if (usingProps && "post".equalsIgnoreCase(getVerb()) && "application/x-www-form-urlencoded".equalsIgnoreCase(getHeader("content-type"))) {
			StringBuilder requestBody = new StringBuilder();
			// Form posts are tokenized by pair count, which is the number of '&' plus 1. For
			// example, "a=1&b=2" gives
			// "{{post_key_1}}={{post_value_1}}&{{post_key_2}}={{post_value_2}}".
			int formPairCount = StringUtils.countOccurrences(StringUtils.safeString(request), '&') + 1;
			for (int kvi = 1; kvi <= formPairCount; kvi++) {
				if (kvi > 1) {
					requestBody.append("&");
				}
				requestBody.append("{{post_key_").append(kvi).append("}}").append("=").append("{{post_value_").append(kvi).append("}}");
			}
			return requestBody.toString();
		}
		
		return usingProps ? "{{request_body}}" : request;
	}

	/**
	 * @return raw response code, eg: "200"
	 */
	public String getResponseCode() {
		return usingProps ? "{{response_code}}" : responseCode;
	}

	/**
	 * @return raw content type, eg: "text/html"
	 */
	public String getContentType() {
		return usingProps ? "{{content_type}}" : contentType;
	}

	public int getPort() {
		return port;
	}

	/**
	 * @param config
	 *            {@link Configuration}
	 * @param serverProperty
	 *            property to use for the server
	 * @param portProperty
	 *            property to use for the port
	 * @return the destination URL/WSDL with property substitution
	 */
	public String getUrl(Configuration config, String serverProperty, String portProperty) {

		if (usingProps) {
			return "{{url}}";
		} else if (config == null) {
			return "";
		}
		// The edit session is closed when the try block ends, including when toUrlWithProperties
		// throws.
		try (ConfigEditSession sess = new ConfigEditSession(config)) {
			return sess.toUrlWithProperties(url, serverProperty, portProperty);
		}
	}

	/**
	 * @return the raw destination URL/WSDL
	 */
	public String getRawUrl() {
		return url;
	}

	/**
	 * @return SOAP action
	 */
	public String getSoapAction() {
		return soapAction;
	}

	/**
	 * @return SOAP version, 1.1 or 1.2
	 */
	public String getSoapVersion() {
		return soapVersion;
	}

	/**
	 * @return "{{expected_result}}" when using properties, otherwise LISA's
	 *         captured response.
	 */
	public String getResponse() {
		return usingProps ? "{{expected_result}}" : response;
	}

	/**
	 * 
	 * @return real response
	 */
	public String getRealResponse() {
		return response;
	}

	/**
	 * 
	 * @return SSL or NOT
	 */
	public boolean isSSL() {
		return StringUtils.safeString(url).startsWith("https://");
	}

	List<String> getAttachmentContentType() {
		return attachmentContentTypes;
	}

	String getAttachmentContentType(int i) {
		// When usingProps is false, this needs the list to exist and i to be within its size.
		return usingProps ? "{{attachment_content_type_" + i + "}}" : attachmentContentTypes.get(i);
	}

	public List<String> getAttachmentID() {
		return attachmentIDs;
	}

	String getAttachmentID(int i) {
		return usingProps ? "{{attachment_id_" + i + "}}" : attachmentIDs.get(i);
	}

	String getAttachmentContent(int i) {
		return usingProps ? "{{attachment_content_" + i + "}}" : attachmentContents.get(i);
	}

	List<String> getAttachmentContent() {
		return attachmentContents;
	}

	/**
	 * Any value other than DIME, MTOM or XOP maps to MIME. attachmentsType must be non-null here.
	 */
	NxWSStep.AttachmentsType getAttachmentsType() {
		NxWSStep.AttachmentsType nxWSAttachmentType = NxWSStep.AttachmentsType.MIME;
        if ( attachmentsType.equalsIgnoreCase( "DIME" ) ) {
            nxWSAttachmentType = NxWSStep.AttachmentsType.DIME;
        } else if ( attachmentsType.equalsIgnoreCase( "MTOM" ) ) {
            nxWSAttachmentType = NxWSStep.AttachmentsType.MTOM;
        } else if ( attachmentsType.equalsIgnoreCase( "XOP" ) ) {
            nxWSAttachmentType = NxWSStep.AttachmentsType.XOP;
        }
    	return nxWSAttachmentType;		
    }
	
	/**
	 * @return a list of basic sequence properties
	 */
	public List<String> toList(int maxWSAttachmentNumber) {

		List<String> list = new ArrayList<String>();
		list.add(getSoapAction());
		list.add(getContentType());
		list.add(getRequest());
		String response = getResponse();
		if (maxWSAttachmentNumber > 0) {
			// When attachment slots are requested, only the SOAP envelope of the response is kept.
			response = HttpUtils.getSoapEnvelope(response);
		}
		list.add(response);
		list.add(getResponseCode());
		int attachmentSize = getAttachmentID() == null ? 0 : getAttachmentID().size();
		for (int index = 0; index < maxWSAttachmentNumber; index++) {
			boolean revertUseProps = false;
			// usingProps is switched off so that the indexed getters return captured values rather
			// than tokens. It is restored at the end of each slot.
			if (usingProps) {
				// temporary set to false, getAttachment* will be change by index
				revertUseProps = true;
				usingProps = false;
			}
			// Slots beyond the captured attachments are padded with empty strings, and the type
			// entry is always "TEXT", so every slot adds exactly four entries.
			list.add(index < attachmentSize ? getAttachmentID(index) : "");
			list.add(index < attachmentSize ? getAttachmentContentType(index) : "");
			list.add("TEXT");
			list.add(index < attachmentSize ? getAttachmentContent(index) : "");
			if (revertUseProps) {
				usingProps = true;
			}
		}
		// add the post request parameters as key/value pairs
		if ("post".equalsIgnoreCase(getVerb()) && "application/x-www-form-urlencoded".equalsIgnoreCase(getHeader("content-type"))) {
			String[] rqkvs = request.split("&");
			for (String rqkv : rqkvs) {
				String[] kva = rqkv.trim().split("=");
				// Pieces without "=" are dropped. For "a=b=c", only "a" and "b" are kept.
				if (kva.length >= 2) {
					list.add(kva[0].trim());
					list.add(kva[1].trim());
				}
			}
		}
		return list;
	}

}
