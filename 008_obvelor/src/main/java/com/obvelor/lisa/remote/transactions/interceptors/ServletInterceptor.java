/*
 * Turns servlet, JSP, Faces and request-dispatcher calls, response status and header calls, and
 * servlet stream reads and writes into HTTP transaction frames. block() keeps a per-thread stack
 * of ServletFrame wrappers: it pushes one when a service method is entered and pops it on exit,
 * keeping the popped one as the thread's last frame. It also copies status codes and headers set
 * on a response into the root HTTPState. preProcess names the transaction frame, attaches an
 * HTTPState and links it to the ServletFrame on top of the stack, which block must already have
 * pushed. postProcess reads the frame that block recorded on exit and fills in payloads, content
 * type, username tag and page title.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.transactions.ITransactionTraversal;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.extensions.WebExtensions;
import com.obvelor.lisa.remote.transactions.trackers.HTTPState;
import com.obvelor.lisa.remote.transactions.trackers.ServletFrame;
import com.obvelor.lisa.remote.transactions.trackers.StreamInInfo;
import com.obvelor.lisa.remote.transactions.trackers.StreamOutInfo;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.Filter;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServlet;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpSession;
import com.obvelor.lisa.remote.utils.HttpUtils;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ServletUtils;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * This interceptor deals with all types of java servlet related invocations.
 */
public class ServletInterceptor extends AbstractInterceptor {
    public static final String copyrightNotice = "Copyright 2012-2013 Example Software Corp.  All rights reserved";
	private static final Log s_callLogger = Log.getLogger(ServletInterceptor.class.getName());

	/**
	 * Spec names compared against the intercepted spec in block and preProcess.
	 */
	private static final String HTTP_SERVLET_RESPONSE = "javax.servlet.http.HttpServletResponse";
	private static final String REQUEST_DISPATCHER = "javax.servlet.RequestDispatcher";

	private static final String SERVICE = "service";
	private static final String JSP_SERVICE = "_jspService";
	private static final String DOGET = "doGet";
	private static final String DOPOST = "doPost";
	private static final String DOPUT = "doPut";
	private static final String DOHEAD = "doHead";
	private static final String DODELETE = "doDelete";
	private static final String DOFILTER = "doFilter";
	private static final String METHOD_ADD_HEADER = "addHeader";
	private static final String METHOD_SET_HEADER = "setHeader";
	private static final String METHOD_GET_HEADER_AS_STRING = "getHeaderAsString";
	private static final String METHOD_SET_STATUS = "setStatus";
	private static final String METHOD_SEND_ERROR = "sendError";

	/**
	 * finishState compares the start of each written byte region against this prefix.
	 */
	private static final byte HTTP_HEADER[] = "HTTP/1.".getBytes(); // matches both HTTP/1.0 and HTTP/1.1

	/**
	 * Per-thread Stack of ServletFrame, one entry per nested service or _jspService call still
	 * running on the thread; block creates it the first time the thread needs it.
	 */
	private static final ThreadLocal s_servletStack = new ThreadLocal();
	/**
	 * ServletFrame popped by the latest service exit on this thread; getCurrentServletFrame(true)
	 * returns it, and it is reset when a new outermost call begins.
	 */
	private static final ThreadLocal s_lastServletFrame = new ThreadLocal();
	/**
	 * Root HTTPState waiting for a raw HTTP status line; finishState applies one such line and
	 * then clears it.
	 */
	private static final ThreadLocal s_lastState = new ThreadLocal();
	/**
	 * HTTPState of the thread's root frame, so nested servlet frames can point at it; cleared when
	 * the root frame's post-processing runs.
	 */
	private static final ThreadLocal s_rootState = new ThreadLocal();
	/**
	 * Maps a raw response object, as registered in preProcess, to its ServletFrame, so later
	 * setStatus, sendError, addHeader and setHeader calls on that response know where to record;
	 * the synchronized wrapper serializes each single map call.
	 */
	private static final Map s_responseToServletFrame = Collections.synchronizedMap(new IdentityWeakReferenceMap());

    @Override
    public String getFeature() { return "HTTP Server"; }
    
	/**
	 * Registers the intercepts and the tracked servlet classes.
	 */
	@Override
    protected void loadRules() {
		// SERVLET METHODS
		addIntercept("javax.servlet.http.HttpServlet", SERVICE, "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", false);

		addIntercept("javax.servlet.http.HttpServlet", DOGET, "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", false);
		addIntercept("javax.servlet.http.HttpServlet", DOPOST, "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", false);

		// Faces and JSP entry points; for JSP pages block and preProcess match the _jspService
		// name.
		addIntercept("javax.faces.webapp.FacesServlet", SERVICE, "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", false);
		addIntercept("javax.servlet.jsp.HttpJspPage", JSP_SERVICE, "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", false);

		addIntercept(HTTP_SERVLET_RESPONSE, "sendRedirect", "(Ljava/lang/String;)V", false);
		addIntercept(HTTP_SERVLET_RESPONSE, METHOD_SEND_ERROR, "(ILjava/lang/String;)V", false);
		addIntercept(HTTP_SERVLET_RESPONSE, METHOD_ADD_HEADER, "(Ljava/lang/String;Ljava/lang/String;)V", false);
		addIntercept(HTTP_SERVLET_RESPONSE, METHOD_SET_HEADER, "(Ljava/lang/String;Ljava/lang/String;)V", false);
		addIntercept(HTTP_SERVLET_RESPONSE, METHOD_SET_STATUS, "(I)V", false);

		// preProcess labels these calls' operations FORWARD or INCLUDE, and wasForwarded searches
		// for the FORWARD prefix.
		addIntercept(REQUEST_DISPATCHER, "forward", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", false);
		addIntercept(REQUEST_DISPATCHER, "include", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", false);

		// INPUT STREAMS
		final String STREAM_IN_DISPATCHER = "com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher";
		// Request-body access, from the getters through each read variant, is registered under the
		// stream-in dispatcher class instead of the default.
		addIntercept(STREAM_IN_DISPATCHER, "javax.servlet.http.HttpServletRequest", "getReader", "()Ljava/io/BufferedReader;", false);
		addIntercept(STREAM_IN_DISPATCHER, "javax.servlet.http.HttpServletRequest", "getInputStream", "()Ljavax/servlet/ServletInputStream;", false);

		addIntercept(STREAM_IN_DISPATCHER, "javax.servlet.ServletInputStream", "readLine", "([BII)I", false);
		addIntercept(STREAM_IN_DISPATCHER, "javax.servlet.ServletInputStream", "read", "([BII)I", false);
		addIntercept(STREAM_IN_DISPATCHER, "javax.servlet.ServletInputStream", "read", "()I", false);

		addIntercept(STREAM_IN_DISPATCHER, "java.io.BufferedReader", "readLine", "()Ljava/lang/String;", false);
		addIntercept(STREAM_IN_DISPATCHER, "java.io.BufferedReader", "read", "([CII)I", false);
		addIntercept(STREAM_IN_DISPATCHER, "java.io.BufferedReader", "read", "()I", false);

		// OUTPUT STREAMS
		final String STREAM_OUT_DISPATCHER = "com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher";

		// Response-body access is registered under the stream-out dispatcher: the writer and
		// stream getters, the Faces and JSP output getters, body push and pop, and the write calls
		// further down.
		addIntercept(STREAM_OUT_DISPATCHER, HTTP_SERVLET_RESPONSE, "getWriter", "()Ljava/io/PrintWriter;", false);
		addIntercept(STREAM_OUT_DISPATCHER, HTTP_SERVLET_RESPONSE, "getOutputStream", "()Ljavax/servlet/ServletOutputStream;", false);
		addIntercept(STREAM_OUT_DISPATCHER, "javax.faces.context.FacesContext", "getResponseStream", "()Ljavax/faces/context/ResponseStream;", false);
		addIntercept(STREAM_OUT_DISPATCHER, "javax.faces.context.FacesContext", "getResponseWriter", "()Ljavax/faces/context/ResponseWriter;", false);
		addIntercept(STREAM_OUT_DISPATCHER, "javax.servlet.jsp.JspContext", "getOut", "()Ljavax/servlet/jsp/JspWriter;", false);
		addIntercept(STREAM_OUT_DISPATCHER, "javax.servlet.jsp.JspContext", "pushBody", "(Ljava/io/Writer;)Ljavax/servlet/jsp/JspWriter;", false);
		addIntercept(STREAM_OUT_DISPATCHER, "javax.servlet.jsp.JspContext", "popBody", "()Ljavax/servlet/jsp/JspWriter;", false);
		addIntercept(STREAM_OUT_DISPATCHER, "javax.servlet.jsp.PageContext", "pushBody", "()Ljavax/servlet/jsp/tagext/BodyContent;", false);

		addIntercept(STREAM_OUT_DISPATCHER, "javax.servlet.ServletOutputStream", "write", "*", false);
		addIntercept(STREAM_OUT_DISPATCHER, "javax.faces.context.ResponseStream", "write", "*", false);

		addIntercept(STREAM_OUT_DISPATCHER, "java.io.PrintWriter", "write", "*", false);
		addIntercept(STREAM_OUT_DISPATCHER, "javax.servlet.jsp.JspWriter", "write", "*", false);
		addIntercept(STREAM_OUT_DISPATCHER, "javax.faces.context.ResponseWriter", "write", "*", false);

		// WeblogicJSP
		addIntercept(STREAM_OUT_DISPATCHER, "weblogic.servlet.jsp.JspWriterImpl", "print", "*", false);
		addIntercept(STREAM_OUT_DISPATCHER, "weblogic.servlet.jsp.JspWriterImpl", "newLine", "*", false);
		addIntercept(STREAM_OUT_DISPATCHER, "weblogic.servlet.jsp.JspWriterImpl", "write", "*", false);

		// add instrumentation to track some specific servlet objects
		Rules.addTrack("javax.servlet.Servlet");
		Rules.addTrack("javax.servlet.ServletConfig");
		Rules.addTrack("javax.servlet.ServletContext");
		Rules.addTrack("javax.servlet.http.HttpSession");
	}

	/**
	 * Runs on both entry and exit of every intercepted call. It returns true only for setStatus,
	 * sendError, addHeader and setHeader on HttpServletResponse, in both directions, and false for
	 * everything else, including the service calls whose stack it maintains.
	 */
	@Override
    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object args[], Object ret) {
		// IN: src=servlet,method=service args={httpservletrequest, httpservletresponse}
		// OUT: src=servlet,method=service args={httpservletrequest, httpservletresponse}
		boolean isContainerMethod = false;

		// Only two-argument service or _jspService calls on a servlet whose arguments are a
		// request and a response touch the stack; doGet and doPost never push.
		if (ServletUtils.isServlet(spec) && (SERVICE.equals(method) || JSP_SERVICE.equals(method)) && args.length == 2 && HttpServletRequest.is(args[0]) && HttpServletResponse.is(args[1])) {
			Stack servletStack = (Stack) s_servletStack.get();
			if (servletStack == null)
				s_servletStack.set(servletStack = new Stack());

			// Entering with an empty stack marks the outermost servlet call on this thread, so the
			// previous request's last frame, pending state and stream buffers are dropped before
			// anything is pushed.
			if (wayIn && servletStack.isEmpty()) {
				s_lastServletFrame.set(null);
				s_lastState.set(null);

				StreamInInfo.clearAllInputs();
				StreamOutInfo.clearAllOutputs();
			}

			if (wayIn) {
				// A nested call, such as a JSP reached from a servlet, gets the enclosing
				// ServletFrame as its parent; the outermost call gets null.
				ServletFrame servletFrame = new ServletFrame(servletStack.isEmpty() ? null : (ServletFrame) servletStack.peek(), new HttpServletRequest(args[0]), new HttpServletResponse(args[1]));

				if (s_callLogger.isDevEnabled())
					s_callLogger.dev("Pushing " + servletFrame);

				servletStack.push(servletFrame);
			} else if (servletStack.isEmpty()) {
				// An exit after the stack was emptied has no frame of its own left to pop.
				s_lastServletFrame.set(null);
			} else {
				// Exit assumes a matching push on entry.
				ServletFrame servletFrame = (ServletFrame) servletStack.pop();

				if (s_callLogger.isDevEnabled())
					s_callLogger.dev("Popped " + servletFrame);

				HttpServletRequest req = servletFrame.getRequest();
				HttpServletResponse rsp = servletFrame.getResponse();
				// The popped frame should hold the same request and response as the exit
				// arguments, compared with equals. A mismatch means entries and exits are out of
				// step, so the whole stack is discarded, but the popped frame is still recorded as
				// the last one.
				if ((req != null && !req.equals(args[0])) || (rsp != null && !rsp.equals(args[1]))) {
					Log.getLogger().warn("Servlet stack is getting mixed up: resetting...");
					servletStack.clear();
				}

				s_lastServletFrame.set(servletFrame);
			}

            // is the request tagged as a baseline?
            final HttpServletRequest request = new HttpServletRequest(args[0]);
            final String baseline = request.getHeader("lisaFrameBaseline");
            if (baseline != null) {
                final TransactionFrame frame = TransactionDispatcher.getRootFrame();
                if (frame != null)
                    frame.set("lisaFrameBaseline", Boolean.TRUE);
            }
		} else if (HTTP_SERVLET_RESPONSE.equals(spec)) {
			if (METHOD_SET_STATUS.equals(method) || METHOD_SEND_ERROR.equals(method)) {
				isContainerMethod = true;

				// Status is recorded only after the call returns, and only when preProcess has
				// registered a ServletFrame for this response object. Both signatures start with
				// an int, so args[0] arrives as an Integer.
				if (!wayIn) {
					ServletFrame servletFrame = (ServletFrame) s_responseToServletFrame.get(src);
					if (servletFrame != null) {
						HTTPState rootHTTPState = servletFrame.getRootHTTPState();
						if (rootHTTPState != null)
							rootHTTPState.setStatus(((Integer) args[0]).intValue());
					}
				}
			} else if (METHOD_ADD_HEADER.equals(method) || METHOD_SET_HEADER.equals(method)) {
				isContainerMethod = true;

				if (!wayIn) // record headers only once the call has completed
				{
					ServletFrame servletFrame = (ServletFrame) s_responseToServletFrame.get(src);
					if (servletFrame != null) {
						HTTPState rootHTTPState = servletFrame.getRootHTTPState();
						// Both addHeader and setHeader use put, so a later value under the same
						// key replaces an earlier one; a null value is stored as null.
						if (rootHTTPState != null)
							rootHTTPState.getResponseHeaders().put(args[0].toString(), args[1] != null ? args[1].toString() : null);
					}
				}
			}
		}

		return isContainerMethod;
	}

	/**
	 * Runs two independent checks and returns false in every path. The first names the frame for
	 * dispatcher, filter and HttpServlet sources. The second attaches an HTTPState for servlet and
	 * filter entry calls.
	 */
	@Override
    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object args[], Object ret) {
		if (REQUEST_DISPATCHER.equals(spec) || Filter.is(src) || HttpServlet.is(src))
		{
            frame.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);

			// The operation uses the URI and the display uses the full URL. For a POST to
			// /app/login with query a=1, the operation is "POST /app/login?a=1"; if the
			// intercepted method is forward, it is "FORWARD /app/login?a=1".
			if (args.length > 0 && HttpServletRequest.is(args[0])) {
				HttpServletRequest request = new HttpServletRequest(args[0]);
				String httpMethod = request.getMethod();
				if (method.equals("forward"))
					httpMethod = "FORWARD";
				if (method.equals("include"))
					httpMethod = "INCLUDE";

				frame.setOperation(httpMethod + " " + request.getRequestURI() + (request.getQueryString() != null ? "?" + request.getQueryString() : ""));
				frame.setDisplay(httpMethod + " " + request.getRequestURL() + (request.getQueryString() != null ? "?" + request.getQueryString() : ""));
			}
		}

		if (ServletUtils.isServlet(spec) || Filter.is(src)) {
			frame.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);

			// doFilter is accepted here, and so are three arguments (request, response, chain),
			// unlike the exact two that block requires.
			if ((SERVICE.equals(method) || JSP_SERVICE.equals(method) || DOFILTER.equals(method)) && args.length >= 2 && HttpServletRequest.is(args[0]) && HttpServletResponse.is(args[1])) {
				// Peeks the stack that block pushed on entry. Filters never push, so a filter
				// frame links to whatever servlet frame is on top, or to none.
				ServletFrame servletFrame = getCurrentServletFrame(false);

				if (servletFrame != null)
					servletFrame.setFrame(frame); // relate the frame to the servlet wrapper

				HttpServletRequest request = new HttpServletRequest(args[0]);
				HttpServletResponse response = new HttpServletResponse(args[1]);
				HTTPState state = new HTTPState(frame, request, response);
				frame.setState(state);

				// Only a root frame's HTTPState becomes the accumulator and the pending state for
				// finishState; nested frames point their ServletFrame at the root's state instead.
				if (frame.getParent() == null) // root
				{
					frame.setAccumulator(state);

					s_lastState.set(state);
					s_rootState.set(state);

					if (servletFrame != null)
						servletFrame.setRootHTTPState(state);
				} else {
					if (servletFrame != null)
						servletFrame.setRootHTTPState((HTTPState) s_rootState.get());
				}

				// This registration is what lets block attribute later status and header calls on
				// this response object.
				if (servletFrame != null)
					s_responseToServletFrame.put(args[1], servletFrame);

				if (frame.getSessionId() == null) {
					try {
						// Passing false follows the servlet convention of not creating a session,
						// so a request without one leaves the session id null.
						HttpSession session = request.getSession(false);
						if (session != null)
							frame.setSessionId(session.getId());
					} catch (Exception e) {
					} // a failing session lookup is ignored
				}
			}
		}

		return false;
	}

	/**
	 * A non-null result from the servlet step is returned as is; null lets the JAX-RS and GWT
	 * checks below run.
	 */
	@Override
    public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object args[], Object ret) {
		if (ServletUtils.isServlet(spec))
		{
			Boolean result = postProcessServlet(frame, src, spec, clazz, method, signature, args, ret);
			if (result != null)
				return result.booleanValue();
		}

		// Re-tag JAX-RS resources and their web ancestors
		if ("@javax.ws.rs.Path".equals(spec)) {
			frame.setCategory(TransactionFrame.CATEGORY_REST_HTTP);
			TransactionFrame ancestor = frame.getParent();
			// The walk stops at the first ancestor outside the web category. With root WEB, then
			// servlet WEB, then resource, both ancestors become REST; a non-web frame between them
			// shields everything above it.
			while (ancestor != null && ancestor.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP) {
				ancestor.setCategory(TransactionFrame.CATEGORY_REST_HTTP);
				ancestor = ancestor.getParent();
			}
		}

		// GWT
		if ("com.google.gwt.user.server.rpc.RPC".equals(clazz) && "encodeResponse".equals(method)) {
			if (capturePayloads())
				frame.getRoot().setResponse(ret != null ? ret.toString() : null);

			return true;
		}

		return false;
	}

	/**
	 * Acts only on two-argument service, _jspService, doGet or doPost calls with request and
	 * response; otherwise it returns null. The ServletFrame it passes on is the one block recorded
	 * on exit, not the stack top.
	 */
	private Boolean postProcessServlet(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object args[], Object ret) {
		// is the servlet method we are interested in?
		boolean isService = SERVICE.equals(method) || JSP_SERVICE.equals(method);
		boolean isGetPost = DOGET.equals(method) || DOPOST.equals(method);

		if (!(isService || isGetPost) || args.length != 2 || !HttpServletRequest.is(args[0]) || !HttpServletResponse.is(args[1]))
			return null; // NO - not relevant

		boolean isFutureResponseServlet = false;

		ServletFrame servletFrame = getCurrentServletFrame(true);
		return postProcessServletInternal(frame, src, spec, clazz, method, signature, args, ret, servletFrame, isFutureResponseServlet, isService, isGetPost);
	}

	private Boolean postProcessServletInternal(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object args[], Object ret, ServletFrame servletFrame, boolean isFutureResponseServlet, boolean isService, boolean isGetPost) {
		// Finishing the root frame ends the request, so nested frames of the next request cannot
		// pick up this root state.
		if (frame.getParent() == null)
			s_rootState.set(null);

		// A WS or REST category set earlier, for example by the JAX-RS retagging of an inner
		// frame, is kept.
		if (frame.getCategory() != TransactionFrame.CATEGORY_WS_HTTP && frame.getCategory() != TransactionFrame.CATEGORY_REST_HTTP)
			frame.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);

		HttpServletRequest request = new HttpServletRequest(args[0]);
		HttpServletResponse response = new HttpServletResponse(args[1]);

		// Binary bodies only mark the frame truncated and send a notice; processing continues.
		if (ServletUtils.isBinary(request) || ServletUtils.isBinary(response)) {
			frame.setTruncated(true);
			s_callLogger.debug("Discarding " + frame + " binary payloads (content-types: " + ServletUtils.getContentType(request) + ", " + ServletUtils.getContentType(response) + ")");
			JMSAgentClient.sendNotification(new Notification(4, "Discarding binary payloads (content-types: " + ServletUtils.getContentType(request) + ", " + ServletUtils.getContentType(response) + ")", frame.toString()));
		}

		// detect SOAP requests by their headers or a WSDL query
		if (request.getHeader("soapaction") != null || request.getHeader("SOAPAction") != null || request.getHeader("Soapction") != null || "wsdl".equals(request.getQueryString()))
			frame.setCategory(TransactionFrame.CATEGORY_WS_HTTP);

		// doGet and doPost stop after the steps above and return null; only service and
		// _jspService go further.
		if (isService) {
			String ct = ServletUtils.getContentType(response);

			if (frame.getActualClassName() != null)
				frame.setClassName(frame.getActualClassName());

			if (frame.getSessionId() == null) {
				HttpSession session = request.getSession(false);
				if (session != null)
					frame.setSessionId(session.getId());
			}

			// Without a frame recorded by block, only the class name and session id are filled in.
			if (servletFrame == null) {
				return Boolean.FALSE;
			}

			// preProcess sets the accumulator only on root frames, so nested frames take the else
			// branch and read the request directly.
			HTTPState state = (HTTPState) frame.getAccumulator();

			if (state != null) {
				state.transferParameters();

				// If neither header spelling was recorded, the type is derived from the response.
				// For "text/html" with encoding UTF-8 this gives "text/html; UTF-8";
				// "text/html;charset=ISO-8859-1" already contains ';' and is used unchanged.
				if (!state.getResponseHeaders().containsKey("content-type") && !state.getResponseHeaders().containsKey("Content-Type")) {
					String ce = response.getCharacterEncoding();
					state.getResponseHeaders().put("Content-Type", ct.indexOf(";") == -1 && ce != null ? ct + "; " + ce : ct);
				}
				// Parameter names are compared lower-cased. A "user" or "username" entry with a
				// String[] value tags its first element; if both are present, the one iterated
				// later wins.
				for (Iterator i = state.getParameters().entrySet().iterator(); i.hasNext(); ) {
					Map.Entry e = (Map.Entry) i.next();
					String key = ((String) e.getKey()).toLowerCase();
					if ((key.equals("user") || key.equals("username")) && (e.getValue() instanceof String[]))
						frame.setTag("username", ((String[]) e.getValue())[0]);
				}

				frame.setOperation(state.getMethod() + " " + state.getUri());
				// A display set earlier, for instance by preProcess, is kept.
				if (frame.getDisplay() == null)
					frame.setDisplay(state.getMethod() + " " + state.getUrl());
			} else {
				frame.setOperation(request.getMethod() + " " + request.getRequestURI() + (request.getQueryString() != null ? "?" + request.getQueryString() : ""));
				if (frame.getDisplay() == null)
					frame.setDisplay(request.getMethod() + " " + request.getRequestURL() + (request.getQueryString() != null ? "?" + request.getQueryString() : ""));
			}

            if (s_callLogger.isDevEnabled())
                s_callLogger.dev("ServletInterceptor.postProcess " + servletFrame);

		    // Forwarded requests try the preview here, even when this frame is not the write root;
		    // the isLisaBoxed check in addLisaBox prevents a second capture.
		    if (wasForwarded(frame))
                addLisaBox(frame, servletFrame, request, response, ct);

			// Unless intermediate capture is on, only a frame that is the read or write root of
			// its streams goes on to record payloads.
			if (!Rules.transaction_capture_intermediate_data.get() && !servletFrame.isWriteRoot() && !servletFrame.isReadRoot()) {
				return Boolean.FALSE;
			}

			// localize the buffers; we don't want them changing mid-stream
			String frameRequest = servletFrame.getRequestBuffer();
			String frameResponse = servletFrame.getResponseBuffer();

			// if the servlet took over the response, then add the Lisa box and clear the buffers
			if (servletFrame.isWriteRoot()) {
				addLisaBox(frame, servletFrame, request, response, ct);

				StreamInInfo.clearAllInputs();
				StreamOutInfo.clearAllOutputs();
			}

			// capture the streamed data
			if (frameRequest.length() > 0 && capturePayloads())
				frame.setRequest(frameRequest);

			// A response already on the frame is kept when the new buffer's first char code is 31;
			// otherwise the buffer replaces it and may extend the root's title.
			if (frameResponse.length() > 0 && capturePayloads() && (frame.getResponse() == null || frameResponse.charAt(0) != 31)) {
				frame.setResponse(frameResponse);
				updateTitle(frame, ct, frameResponse);
			}
		}
		// null, rather than FALSE, lets postProcess go on to its JAX-RS and GWT checks.
		return null;
	}
	
	   private void updateTitle(TransactionFrame frame, String ct, String frameResponse) {
	        if (frame.getRoot().getCategory() == TransactionFrame.CATEGORY_WEB_HTTP && ServletUtils.isHtmlResponseType(ct, frameResponse)) {
	            final String title = HttpUtils.parseTitle(frameResponse);
	            if (title != null) {
	                final TransactionFrame root = frame.getRoot();
	                root.setDisplay(root.getDisplay() + " {" + title + "}");
	                
	                if (capturePayloads())
	                    root.setArgumentsString(root.getArgumentsString() + " { title=" + title + " }");
	            }
	        }
	   }

	   /**
	    * Dispatches a page preview once per ServletFrame. It requires capture to be enabled, no
	    * baseline mark on this frame, an HTML response type, a closed HTML document and no
	    * LISA_KNOCKOUT marker. The frame is marked boxed before dispatch, and the flags tell
	    * WebExtensions whether a reader or writer was ever obtained.
	    */
	   private void addLisaBox(TransactionFrame frame, ServletFrame servletFrame, HttpServletRequest request, HttpServletResponse response, String ct) {
	        // see if we can capture a page preview
	        String frameResponse = servletFrame.getResponseBuffer();
       
	        if (Rules.enable_capture.get() && frame.get("lisaFrameBaseline") != Boolean.TRUE) {
	            if (servletFrame.isLisaBoxed())
	                return;
	           
	            if (!ServletUtils.isHtmlResponseType(ct, frameResponse) || frameResponse.contains("LISA_KNOCKOUT") || !ServletUtils.isHtmlClosed(frameResponse))
	        		return;
	        	    
	            servletFrame.setLisaBoxed(true);
	            WebExtensions.dispatch(frame, request, servletFrame.getReader() != null, response, servletFrame.getWriter() != null);
		        return;
	        } 	        
	    }

	    /**
	     * Sets the global rule that addLisaBox checks first.
	     */
	    public static void enableCapture(boolean enableCapture) {
		Rules.enable_capture.set(enableCapture);
	}

	/**
	 * With afterCall the frame popped by the latest service exit is returned; otherwise the
	 * current stack top, or null when no servlet call is active on this thread.
	 */
	public static ServletFrame getCurrentServletFrame(boolean afterCall) {
		if (afterCall)
			return (ServletFrame) s_lastServletFrame.get();

		Stack servletStack = (Stack) s_servletStack.get();
		if (servletStack != null && !servletStack.isEmpty())
			return (ServletFrame) servletStack.peek();

		return null;
	}

	public static ServletFrame getStreamFrame(Object output) // finds the servlet frame of the response owning the given output
	{
		// Two lookups: output to response, then response to ServletFrame. When the output is
		// unknown the result is null; when only the response is known, the result is null and
		// nothing is recorded.
		Object response = StreamOutInfo.getStreamToResponseMap().get(output);
		if (response != null) {
			ServletFrame servletFrame = (ServletFrame) StreamOutInfo.getResponseToFrameMap().get(response);
			if (servletFrame != null)
				servletFrame.setOut(output); // relate the out to the frame

			return servletFrame;
		}

		return null;
	}

	/**
	 * Acts only when the written region starts with "HTTP/1.", as in "HTTP/1.1 200 OK". The
	 * pending root state takes the parsed status and headers with a zero commit delay. The pending
	 * state is cleared after any match, so only the first status line per request is applied.
	 */
	public static void finishState(byte bytes[], int offset, int length) {
		// HTTP HEADER?
		if (StringUtils.startsWith(bytes, offset, length, HTTP_HEADER)) {
			HTTPState state = (HTTPState) s_lastState.get();

			if (state != null) {
				// Parses from offset for length, the same region the prefix check above looks at.
				HttpUtils.HttpInfo info = HttpUtils.parseHTTPRequest(null, new String(bytes, offset, length));
				state.setStatus(info.getStatus());
				state.getResponseHeaders().putAll(info.getResponseHeaders());
				state.setCommitDelay(0L);
			}

			s_lastState.set(null);
		}
	}
	
	/**
	 * True when selectUp finds a frame whose operation starts with FORWARD, the label preProcess
	 * gives RequestDispatcher.forward calls.
	 */
	public static boolean wasForwarded(TransactionFrame frame) {
	    return frame.selectUp(new ITransactionTraversal() {
            public boolean traverse(TransactionFrame f) {
                return f.getOperation() != null && f.getOperation().startsWith("FORWARD");
            }           
        }) != null;	    
	}
} // end class ServletInterceptor
