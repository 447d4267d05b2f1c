/*
 * Turns a recorded HTTP transaction frame into a test step: a REST step, a SOAP web-service step
 * or a plain web HTTP step, chosen from the frame's category. Each builder wraps the frame in an
 * HttpRequest, takes the step name from TransactionFrameSupport and builds the URL from builder
 * configuration properties. It then copies filtered request headers onto the step and adds a
 * response-code assertion and a response assertion through the builder. REST and web-service steps
 * also get the session's custom headers merged in ahead of the recorded ones. The remaining
 * helpers classify frames and requests and put a session authorization header on a request.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.PathfinderUtils;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.HttpUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.test.AssertPropsEqual;
import com.obvelor.lisa.test.CheckResultHTTPResponseCode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.URLTrans;
import com.obvelor.lisa.ws.nx.NxContent;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.rest.RESTNode;
import com.obvelor.lisa.ws.rest.RESTNodeBase;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static helpers; the private constructor at the end keeps it from being instantiated.
 */
public final class HttpSupport {
  
	@NonNls public static final String copyrightNotice =
    "Copyright 2013 Example Corp.  All rights reserved";

	private static Log log = Log.getLogger(HttpSupport.class.getName());

	/**
	 * Most names are lowercase because addRequestHeadersToStep lowercases each key before
	 * switching on them; Authorization is used only for map lookups in
	 * addAutorizationToHttpHeader.
	 */
	private static final String HEADER_CONTENT_LENGTH = "content-length";
  private static final String HEADER_SOAP_ACTION = "soapaction";
  private static final String HEADER_TRANSFER_ENCODING = "transfer-encoding";
  private static final String HEADER_LISA_FRAME_ID = "lisaframeid";
	public static final String HEADER_CONTENT_TYPE = "content-type";
	private static final String HEADER_CONTENT_AUTHORIZATION = "Authorization";
	private static final String HEADER_CONTENT_IF_NONE_MATCH = "if-none-match";
	private static final String HEADER_CONTENT_IF_MODIFIED_SINCE = "if-modified-since";


  static boolean isRelevant(TransactionFrame frame) {
    HttpRequest stepData = new HttpRequest(frame, true);
    String url = stepData.getRawUrl();
    return ((url == null) || !url.endsWith("?wsdl"));
  }

  /**
   * Categories are tried in a fixed order: REST first, then the web-service check, then web HTTP
   * or HTTPS; any other category yields null and nothing is added to the test case.
   */
  static TestNode createSteps(AbstractBaselineBuilder builder, TestCase testCase, TransactionFrame frame, boolean consolidated, int maxWSAttachmentNumber) throws TestDefException {

    TestNode step = null;
    if (frame.getCategory() == TransactionFrame.CATEGORY_REST_HTTP) {
      step = createRESTStep(builder, frame, consolidated);
    } else if (isWebServiceType(frame)) {
      step = createWSStep(builder, frame, consolidated, maxWSAttachmentNumber);
    } else if ((frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP) ||
        (frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTPS)) {
      step = createHTTPStep(builder, frame, consolidated);
    }

    if (step != null) {
			log.debug("HttpSupport::createSteps, adding node " + step.getName() + " to the testCase");
      testCase.addNode(step);
    }

    return step;
  }
  
  public static RESTNode createRESTStep(AbstractBaselineBuilder builder, TransactionFrame frame,
          boolean consolidated) {

    HttpRequest request = new HttpRequest(frame, consolidated);

    RESTNode step = new RESTNode();
    step.setName(TransactionFrameSupport.getStepName(frame));
    // isWebServiceType decides whether the host and port come from the WSSERVER/WSPORT or the
    // SERVER/PORT configuration properties.
    step.setURL(getURL(builder, request, isWebServiceType(frame)));
    
    //are we NXRest
    if ((frame.getFlags() & 0x80000L) == 0x80000L) {
    	step.setRequestContent(new NxContent(NxWSStep.AttachmentType.BASE64, request.getRequest(), request.getHeader(HEADER_CONTENT_TYPE)));
    } else {
    	step.setRequestContent(new NxContent(NxWSStep.AttachmentType.TEXT, request.getRequest(), request.getHeader(HEADER_CONTENT_TYPE)));
    }
  
    // The verb is upper-cased before valueOf, so a recorded "get" maps to the GET constant; a verb
    // with no matching constant makes valueOf throw.
    step.setHttpMethod(RESTNodeBase.HttpMethod.valueOf(request.getVerb().toUpperCase()));
    Map<String, String> headers = mergeRequestHeaders(builder, request);
    addRequestHeadersToStep(step, headers);
    
    // Every caller passes 1 as the assertion type, so the assertion keeps the "fail" outcome set
    // in its constructor.
    addResponseCodeAssertToStep(step, request.getResponseCode(), 1, consolidated);
    builder.addResponseAssertion(step, request.getRealResponse(), request.getResponse(), consolidated);
    
    return step;
  }

  static String getURL(AbstractBaselineBuilder builder, HttpRequest request, boolean isWS) {
    String serverProperty = isWS ? "WSSERVER" : "SERVER";
    String portProperty = isWS ? "WSPORT" : "PORT";
    return request.getUrl(builder.configuration, serverProperty, portProperty);
  }

  /**
   * The LinkedHashMap keeps insertion order, so the step lists all accepted session headers first
   * and then the recorded ones in their original order.
   */
  private static Map<String, String> mergeRequestHeaders(AbstractBaselineBuilder builder, HttpRequest request) {
	  BaselineBuildSession session = (BaselineBuildSession) builder.session;
	  Map<String, String> sessionHeaders = session.getCustomHeaders();
	  Map<String, String> requestHeaders = request.getHeaders();
	  // Holds lowercased names only, so "X-Token" from the session and "x-token" from the
	  // recording count as one header and only the session entry is kept.
	  Set<String> headerNames = new HashSet<String>();
	  Map<String, String> headers = new LinkedHashMap<String, String>();
	  // Session headers go in first, so on a name clash (ignoring case) the session value wins
	  // over the recorded one.
	  for (Map.Entry<String, String> entry : sessionHeaders.entrySet()) {
		  if (headerNames.add(entry.getKey().toLowerCase())) {
			  headers.put(entry.getKey(), entry.getValue());
		  }
	  }
	  for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
		  // A request header is added only when no header with the same name, ignoring case, came
		  // from the session.
		  if (headerNames.add(entry.getKey().toLowerCase())) {
			  headers.put(entry.getKey(), entry.getValue());
		  }
	  }
	  return headers;
  }

	/**
	 * In consolidated mode the recorded code is ignored and the step's runtime property
	 * "lisa.<step name>.http.responseCode" is compared with the "response_code" property instead.
	 */
	public static void addResponseCodeAssertToStep(TestNode step, String responseCode, int responseCodeAssertionType, boolean consolidated) {
		if(consolidated){
			AssertPropsEqual propsEqualAssert = new AssertPropsEqual();
			propsEqualAssert.setAssertTrue(false);
			propsEqualAssert.setThen("fail");
			propsEqualAssert.setName(ModulePathfinder.resources.get("pathfinder.server.console.assert.response.code.equals"));
			propsEqualAssert.setFirstProperty("lisa."+ step.getName() + ".http.responseCode"); 
			propsEqualAssert.setSecondProperty("response_code");
			step.getAssertions().add(propsEqualAssert);
		}else{
		// With no recorded code, nothing is added; type 2 sets the outcome to "continue", type 3
		// to "continue (quiet)", and any other type keeps "fail".
		if (!StrUtil.isEmpty(responseCode)) {
		CheckResultHTTPResponseCode httpAssert = new CheckResultHTTPResponseCode(responseCode, "fail");

		httpAssert.setAssertTrue(false);
		httpAssert.setName(ModulePathfinder.resources.get("pathfinder.server.console.assert.response.code.equals"));
		
		if (responseCodeAssertionType == 2) {
			httpAssert.setThen("continue");
		} else if (responseCodeAssertionType == 3) {
			httpAssert.setThen("continue (quiet)");
		}
		
		step.getAssertions().add(httpAssert);
	}
	}
	}

  /**
   * Unlike the REST and web-service builders, only the recorded headers are used here; session
   * custom headers are not merged in.
   */
  private static URLTrans createHTTPStep(AbstractBaselineBuilder builder, TransactionFrame frame,
      boolean consolidated) {
    HttpRequest request = new HttpRequest(frame, consolidated);

    URLTrans httpStep = new URLTrans();
    httpStep.setName(TransactionFrameSupport.getStepName(frame));
    httpStep.setURL(getURL(builder, request, isWebServiceType(frame)));
    String verb = StringUtils.safeString(request.getVerb()).toLowerCase();
    if ("post".equals(verb)) {
      // The trimmed POST body is handed to ParameterList to be split into individual post
      // arguments.
      String req = request.getRequest().trim();
      ParameterList postArgs = new ParameterList(req, true);
      httpStep.setPostArgs(postArgs);
    }
    // The content type is read from the frame's argument of that name rather than from the request
    // headers.
    String argValue = frame.getArgumentValue(HEADER_CONTENT_TYPE);
    if(!StringUtils.isEmpty(argValue)){
    	httpStep.setFullPostContentType(argValue);
    }

    addRequestHeadersToStep(httpStep, request.getHeaders());
    // An empty list is set so the step starts with no persistent header fields.
    httpStep.setPersistentHeaderFields(new ParameterList());
    addResponseCodeAssertToStep(httpStep, request.getResponseCode(), 1, consolidated);
    builder.addResponseAssertionForWebHTTP(httpStep, request.getRealResponse(), request.getResponse(), consolidated);
    return httpStep;
  }

  private static NxWSStep createWSStep(AbstractBaselineBuilder builder,TransactionFrame frame,
                          boolean consolidated, int maxWSAttachmentNumber) {
	  boolean bWSConsolidatedWithAttachment = false;
	  if(consolidated && maxWSAttachmentNumber > 0){
		  bWSConsolidatedWithAttachment = true;
	  }
	  
      HttpRequest soapRequest = new HttpRequest(frame, consolidated);
      
      NxWSStep step = new NxWSStep();
      step.setName(TransactionFrameSupport.getStepName(frame));
      step.setEndpoint(getURL(builder, soapRequest, isWebServiceType(frame)));
      step.setSoapActionURI(soapRequest.getSoapAction());
      
      // The expanded form carries the recorded attachment IDs, content types and contents, while
      // the consolidated form only receives the largest attachment count.
      if(!consolidated){
    	  step.setWSExpandedBaselineRequest(soapRequest.getRequest(), soapRequest.getAttachmentID(), soapRequest.getAttachmentContentType(), soapRequest.getAttachmentContent());
      }else{
    	  step.setWSConsolidatedBaselineRequest(soapRequest.getRequest(), maxWSAttachmentNumber);
      }
      
      // Attachment presence drives both the attachment type and the flag passed to the header
      // copy; for this step type content-type and soapaction are dropped regardless, because it is
      // an NxWSStep.
      boolean haveAttachements = (soapRequest.getAttachmentID() != null && soapRequest.getAttachmentID().size() > 0);
      if(haveAttachements) step.getAttachments().setType(soapRequest.getAttachmentsType());
      step.getTransportInfo().setSoapVersion(soapRequest.getSoapVersion());
      addRequestHeadersToStep(step, mergeRequestHeaders(builder, soapRequest), haveAttachements);
      addResponseCodeAssertToStep(step, soapRequest.getResponseCode(), 1, consolidated);

      // compare only the SOAP envelopes of the responses
        String comparisonText = HttpUtils.getSoapEnvelope(soapRequest.getResponse());
        String realResponse = HttpUtils.getSoapEnvelope(soapRequest.getRealResponse());

        builder.addResponseAssertion(step, realResponse, comparisonText, consolidated);

      return step;
  }

	/**
	 * The key is lowercased for matching against the constants, but the header is stored with its
	 * original name and value.
	 */
	public static void addRequestHeadersToStep(TestNode testNode, Map<String, String> headers, boolean bWSConsolidatedWithAttachment) {
		ParameterList parameters = new ParameterList();
		
		for (Map.Entry<String, String> header : headers.entrySet()) {
			String key = header.getKey().toLowerCase();
			String value = header.getValue();

			// skip headers recorded with a null value
			if (value.equalsIgnoreCase("[null]")) continue;
			
			// Inside this switch, continue skips the header for the whole loop, while break falls
			// through to adding it.
			switch (key.toLowerCase()) {
				case HEADER_CONTENT_TYPE: //we'll add it in as needed for WS elsewhere
				{
					// For example a REST step with "Content-Type: application/json" keeps the
					// header, but an NxWSStep or an empty value drops it.
					if (bWSConsolidatedWithAttachment || StrUtil.isEmpty(header.getValue()) || testNode instanceof NxWSStep){
						continue;
					}
					break;
				}
                case HEADER_SOAP_ACTION: //we'll add it in as needed for WS
                {
                	if (StrUtil.isEmpty(header.getValue()) || testNode instanceof NxWSStep){
						continue;
					}
                	break;
                }
                // These headers are always dropped for every step type.
                case HEADER_CONTENT_LENGTH:
                case HEADER_CONTENT_IF_NONE_MATCH:
                case HEADER_CONTENT_IF_MODIFIED_SINCE:
                case HEADER_TRANSFER_ENCODING:
                case HEADER_LISA_FRAME_ID:
                	continue; //do not add
			}
			parameters.addParameter(new Parameter(header.getKey(), header.getValue()));
		}
		
		// A web-service step appends to its existing header list, while REST and URL steps have
		// their header fields replaced; any other node type gets no headers.
		if(testNode instanceof NxWSStep) {
			((NxWSStep) testNode).getHeaderInfo().getHeaders().addAll(parameters);
		} else if(testNode instanceof RESTNode) {
			((RESTNode) testNode).setHeaderFields(parameters);
		} else if(testNode instanceof URLTrans) {
			((URLTrans) testNode).setHeaderFields(parameters);
		}
	}

	/**
	 * Works on the request's header map in place, so it must run before that map is copied onto a
	 * step.
	 */
	public static void addAutorizationToHttpHeader(StatefulTestCaseBuilder testCaseBuilder, HttpRequest httpRequest) {
		String httpAutorizationEnc = StringUtils.safeString(testCaseBuilder.getHttpAuthorizationEnc());
		if(StringUtils.isEmpty(StringUtils.safeString(httpAutorizationEnc))) return;
		
		// If there is no HTML state, and we have a session autorization string passed in, then create a clean session header entry.
		if (testCaseBuilder.getStepState().size() > 0) return;
		
		// If there is a request header defaned for autorization, then replace this entry with the custom defined one in the session.
		// Note that request header entries can have different capitalization. 
		if(httpRequest.getHeaders().containsKey(HEADER_CONTENT_AUTHORIZATION)) {
			httpRequest.getHeaders().remove(HEADER_CONTENT_AUTHORIZATION);
		} else if(httpRequest.getHeaders().containsKey(HEADER_CONTENT_AUTHORIZATION.toLowerCase())){
			httpRequest.getHeaders().remove(HEADER_CONTENT_AUTHORIZATION.toLowerCase());
		} 
		httpRequest.getHeaders().put(HEADER_CONTENT_AUTHORIZATION, httpAutorizationEnc);
	}
	
	public static void addRequestHeadersToStep(TestNode testNode, Map<String, String> headers) {
		addRequestHeadersToStep(testNode, headers, false);
	}

  // utils

  static boolean isWebServiceType(TransactionFrame frame) {
    return isWebServiceType(frame.getCategory());
  }

  /**
   * The category is first generalized, so sub-categories that generalize to 22 are treated as
   * web-service frames too.
   */
  static boolean isWebServiceType(int category) {
    // reduce to the general category before comparing
    category = TransactionFrameUtils.generalizeCategory(category);
    return (category == 22);
  }
  
  static boolean isRestTypeWithJSONBody(HttpRequest request, String response) {
	  
	  Map<String, String> reqHeaders = request.getHeaders();
	  
	  boolean bJSON = false;
	  // Content-type is checked before accept, each in two spellings, with a case-insensitive
	  // substring test; for example "application/json; charset=utf-8" matches.
	  if(reqHeaders.containsKey("Content-Type") && reqHeaders.get("Content-Type").toUpperCase().contains("JSON")){
		  bJSON = true;
	  } else if(reqHeaders.containsKey("content-type") && reqHeaders.get("content-type").toUpperCase().contains("JSON")){
		  bJSON = true;
	  } else if(reqHeaders.containsKey("accept") && reqHeaders.get("accept").toUpperCase().contains("JSON")){
		  bJSON = true;
	  } else if(reqHeaders.containsKey("Accept") && reqHeaders.get("Accept").toUpperCase().contains("JSON")){
		  bJSON = true;
	  } else if (PathfinderUtils.looksLikeJSON(response)){
		  bJSON = true;
	  }
	  
	  return bJSON;
  }

  private HttpSupport() { }
}
