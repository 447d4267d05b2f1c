/*
 * Turns a recorded HTTP request and its first response into a transaction frame. handleHTTP builds
 * an XML state summary from getHTTPForState and a raw HTTP-style text from getHTTPForArgs, then
 * copies the bodies, listen port and a category into the frame. looksLikeHTTP and looksLikeSOAP
 * classify a request from its metadata and body. getHTTPURI rebuilds the URL, adding GET arguments
 * as a query string, and is used both for the state Url and for the SOAP display name.
 */
package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.util.List;
import java.util.Map;

public final class HTTPVSToPFConverter {

	/**
	 * CRLF separates header lines and the blank line before the body, as in the HTTP wire format.
	 */
	@NonNls
	private static final String LINE_END="\r\n"; //$NON-NLS-1$

	@NonNls
	private static final String HTTP_METHOD="HTTP-Method"; //$NON-NLS-1$
	@NonNls
	private static final String HTTP_URI="HTTP-URI"; //$NON-NLS-1$
	@NonNls
	private static final String HTTP_VERSION="HTTP-Version"; //$NON-NLS-1$
	@NonNls
	private static final String SOAP_ACTION="SOAPAction"; //$NON-NLS-1$
	@NonNls
	private static final String ENVELOPE=":Envelope "; //$NON-NLS-1$
	@NonNls
	private static final String WSDL="?wsdl"; //$NON-NLS-1$

	@NonNls
	private static final String HTTP_RESPONSE_CODE="HTTP-Response-Code"; //$NON-NLS-1$
	@NonNls
	private static final String CONTENT_TYPE="Content-Type"; //$NON-NLS-1$

	@NonNls
    private static final String TAG_DISPLAY_NAME = "UIDisplayName"; //$NON-NLS-1$

	@NonNls
    private static final String GET = "GET"; //$NON-NLS-1$

	/**
	 * Does the request metadata look like it is from HTTP?
	 * 	
	 * @param request the request
	 * @return true if it looks like a HTTP transaction, false otherwise
	 */
	public static boolean looksLikeHTTP(final Request request){
		// True only when all three request-line keys are present; the body and arguments are not
		// consulted.
		final ParameterList meta=request.getMetaData();				
		return meta.containsKey(HTTP_METHOD) && meta.containsKey(HTTP_URI) && meta.containsKey(HTTP_VERSION);
	}

	/**
     * Heuristic function that determines whether the request looks like a SOAP request.
     * 
     * @param request
     *        the request
     * @return true if it deems the request a soap message.
     */
    @NonNls public static boolean looksLikeSOAP(final Request request) {
        final ParameterList meta = request.getMetaData();
        // Any one of three signals is enough: a SOAPAction header, a URI ending in "?wsdl" in any
        // case, or a body containing ":Envelope " with a trailing space, which matches a prefixed
        // element with attributes such as "<soap:Envelope xmlns" but not an unprefixed
        // "<Envelope".
        if (VSToPFConverter.getValue(meta, SOAP_ACTION) != null) {
            return true;
        }
        final String uri = VSToPFConverter.getValue(meta, HTTP_URI);
        if (uri != null && uri.toLowerCase().endsWith(WSDL)) {
            return true;
        }

        final String body = VSToPFConverter.getBody(request);
        if (body != null && body.contains(ENVELOPE)) {
            return true;
        }

        return false;
    }

	public static void handleHTTP(final TransactionFrame tf, final Map<String, Object> properties, final Request request, final List<TransientResponse> rsps)
	{
		// getFirst gives null for an empty list, so both this call and the response body below
		// need at least one response. properties must map "getListenPort" to an Integer and
		// "isUseSSL" to a Boolean, or the casts and unboxing fail.
		String stateText=getHTTPForState(request,getFirst(rsps));
		String argsText=getHTTPForArgs(request);
		final String reqText=request.getBodyAsString();
		final String respText=getFirst(rsps).getBodyAsString();
		final int port=((Integer)properties.get("getListenPort")).intValue();
		final boolean ssl=((Boolean)properties.get("isUseSSL")).booleanValue();

		// 20 for plain and 21 for SSL; a SOAP request replaces this with 22 or 23 further down.
		tf.setCategory(ssl ? 21 : 20);
		tf.setLocalPort(port);
		tf.setArgumentsString(argsText);
		tf.setRequest(reqText);
		tf.setResponse(respText);

		if(looksLikeSOAP(request)){
			// getHTTPForState writes "<Method>" right after the opening HTTP element, so the
			// display name lands between "<HTTP ...>" and "<Method>".
			final int p=stateText.indexOf("<Method>"); //$NON-NLS-1$
			// Without "Agent-Light" metadata, the display name is localized text built from the
			// operation name. Otherwise it is the URI path.
			if(request.getMetaData().get("Agent-Light")==null) { //$NON-NLS-1$
				stateText=stateText.substring(0,p)+"<"+TAG_DISPLAY_NAME+">"+ModulePathfinder.resources.get("pathfinder.from.vs.companion.virtualized", new String[] {request.getOperation()}) + //$NON-NLS-1$ //$NON-NLS-2$
	        		"</"+TAG_DISPLAY_NAME+">"+stateText.substring(p); //$NON-NLS-1$ //$NON-NLS-2$
			}else{
				// display only the path part of the URI, without scheme and host
				String uri=getHTTPURI(request);
				final int idx=uri.indexOf("://",0); //$NON-NLS-1$
				if(idx!=-1){
					final int idx1=uri.indexOf('/',idx+3);
					if(idx1!=-1) uri=uri.substring(idx1);
				}
				stateText=stateText.substring(0,p)+"<"+TAG_DISPLAY_NAME+">"+StringUtils.toEscapedXMLString(uri) + //$NON-NLS-1$ //$NON-NLS-2$
					"</"+TAG_DISPLAY_NAME+">"+stateText.substring(p); //$NON-NLS-1$ //$NON-NLS-2$
			}
			tf.setCategory(ssl ? 23 : 22);
			tf.setMethod(request.getOperation());
		}
		// The state is set last so that any SOAP display name inserted above is included.
		tf.setState(stateText);
	}

	/**
	 * Rebuilds a raw request: the request line from three metadata values, the remaining metadata
	 * as "key: value" lines, a blank line, then the body if any. Nothing is escaped, and a missing
	 * request-line key prints as "null".
	 */
	private static String getHTTPForArgs(final Request request)
	{
		final ParameterList meta=request.getMetaData();
		final StringBuilder req=new StringBuilder();
		final String body=request.getBodyAsString();
		req.append(meta.get(HTTP_METHOD)+' '+meta.get(HTTP_URI)+' '+meta.get(HTTP_VERSION)+LINE_END);
		for(final Parameter p : meta){
			final String key=p.getKey();
			if(!HTTP_METHOD.equals(key) &&
				!HTTP_URI.equals(key) &&
				!HTTP_VERSION.equals(key)){
				req.append(key+": "+p.getValue()+LINE_END); //$NON-NLS-1$
			}
		}
		req.append(LINE_END);
		if(body!=null) req.append(body);
		return req.toString();
	}

	private static String getHTTPForState(final Request request,final TransientResponse res)
	{
		final String para="<RequestParameters>"; //$NON-NLS-1$

		// Method, status, content type and session id are appended unescaped. The URL, header
		// names and values, and argument keys and values are XML-escaped.
		final String reqMet=VSToPFConverter.getValue(request.getMetaData(),HTTP_METHOD);
		final String httpUri=getHTTPURI(request);

		final String respCode=VSToPFConverter.getValue(res.getMetaData(),HTTP_RESPONSE_CODE);
		final String contentType=VSToPFConverter.getValue(res.getMetaData(),CONTENT_TYPE);

		final String sessionKey=VSToPFConverter.getValue(request.getMetaData(),"lisa.vse.session.key"); //$NON-NLS-1$

		final StringBuilder full=new StringBuilder();

		full.append("<HTTP method='"+reqMet+"'>"); //$NON-NLS-1$ //$NON-NLS-2$
		full.append("<Method>"+reqMet+"</Method>"); //$NON-NLS-1$ //$NON-NLS-2$
		full.append("<Url>"+StringUtils.toEscapedXMLString(httpUri)+"</Url>"); //$NON-NLS-1$ //$NON-NLS-2$
		full.append("<Status>"+respCode+"</Status>"); //$NON-NLS-1$ //$NON-NLS-2$
		full.append("<ResponseContentType>"+contentType+"</ResponseContentType>"); //$NON-NLS-1$ //$NON-NLS-2$

		if(sessionKey!=null) full.append("<SessionId>"+sessionKey+"</SessionId>"); //$NON-NLS-1$ //$NON-NLS-2$

		// Request headers come before response headers inside the HTTP element.
		formatHeaders(request,full);
		formatHeaders(res,full);

		full.append(para);

		// Every argument is listed whatever the method. For GET, the same arguments also appear in
		// Url through getHTTPURI.
		for(final Parameter p : request.getArguments()){
			final String name=StringUtils.toEscapedXMLString(p.getKey());
			final String value=StringUtils.toEscapedXMLString(p.getValue());

			full.append("<Parameter>"); //$NON-NLS-1$
			full.append("<Key>"+name+"</Key>"); //$NON-NLS-1$ //$NON-NLS-2$
			full.append("<Value>"+value+"</Value>"); //$NON-NLS-1$ //$NON-NLS-2$
			full.append("</Parameter>"); //$NON-NLS-1$
		}

		full.append("</RequestParameters>"); //$NON-NLS-1$
		full.append("</HTTP>"); //$NON-NLS-1$

		return full.toString();
	}

	@NonNls
	private static void formatHeaders(final BodyCarrier carrier,final StringBuilder full)
	{
		// Any carrier that is not a Request is written as a response.
		final String what=(carrier instanceof Request) ? "Request" : "Response"; //$NON-NLS-1$ //$NON-NLS-2$
		full.append("<"+what+"Headers>"); //$NON-NLS-1$ //$NON-NLS-2$
		for(final Parameter p : carrier.getMetaData()){
			final String key=p.getKey();
			// The request-line keys are skipped only for requests, because Method and Url already
			// carry them.
			if (carrier instanceof Request
					&& (HTTP_METHOD.equals(key) || HTTP_URI.equals(key) || HTTP_VERSION.equals(key))) {
				continue;
			}
			full.append("<Header>"); //$NON-NLS-1$
			full.append("<Name>"+StringUtils.toEscapedXMLString(key)+"</Name>"); //$NON-NLS-1$ //$NON-NLS-2$
			full.append("<Value>"+StringUtils.toEscapedXMLString(p.getValue())+"</Value>"); //$NON-NLS-1$ //$NON-NLS-2$
			full.append("</Header>"); //$NON-NLS-1$
		}
		full.append("</"+what+"Headers>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String getHTTPURI(final Request request)
	{
		final ParameterList args=request.getArguments();
		char which='?';
		final StringBuilder outbuf=new StringBuilder();
		final String opName= request.getMetaData().get(HTTP_METHOD);
		outbuf.append(request.getMetaData().get(HTTP_URI));

		// Example: GET with URI "/calc" and arguments a=1, b=2 gives "/calc?a=1&b=2". Keys and
		// values are not URL-encoded, and any other method returns the URI alone.
		if(GET.equals(opName) && args.size()>0){
			for(final Parameter p : args){
				outbuf.append(which+p.getKey()+'='+p.getValue());
				which='&';
			}
		}

		return outbuf.toString();
	}

	static TransientResponse getFirst(final List<TransientResponse> rsps){
		// Returns null for an empty list, otherwise the first element. Later responses are
		// ignored.
		return rsps.size()==0 || rsps.size()==0 ? null : rsps.get(0);
	}
}
