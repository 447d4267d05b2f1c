package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.extensions.WebExtensions;
import com.obvelor.lisa.remote.transactions.trackers.HTTPState;
import com.obvelor.lisa.remote.transactions.trackers.ServletFrame;
import com.obvelor.lisa.remote.transactions.trackers.StreamInInfo;
import com.obvelor.lisa.remote.transactions.trackers.StreamOutInfo;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpSession;
import com.obvelor.lisa.remote.utils.HttpUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ServletUtils;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.util.Stack;

public class ServletInterceptor extends AbstractInterceptor {
  private static final Log s_callLogger;
  private static final String HTTP_SERVLET_RESPONSE = "javax.servlet.http.HttpServletResponse";
  private static final String REQUEST_DISPATCHER = "javax.servlet.RequestDispatcher";
  private static final String SERVICE = "service";
  private static final String JSP_SERVICE = "_jspService";
  private static final String DOGET = "doGet";
  private static final String DOPOST = "doPost";
  private static final String METHOD_ADD_HEADER = "addHeader";
  private static final String METHOD_SET_HEADER = "setHeader";
  private static final String METHOD_SET_STATUS = "setStatus";
  private static final String METHOD_SEND_ERROR = "sendError";
  private static boolean s_enableCapture;
  private static boolean s_captureIntermediateData;
  private static final byte[] HTTP_HEADER;
  private static final ThreadLocal s_servletStack;
  private static final ThreadLocal s_lastServletFrame;
  private static final ThreadLocal s_lastState;
  
  public ServletInterceptor() {
    super();
  }
  
  protected void loadRules() {
    Rules.addIntercept("javax.servlet.http.HttpServlet", "service", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", false);
    Rules.addIntercept("javax.servlet.http.HttpServlet", "doGet", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", false);
    Rules.addIntercept("javax.servlet.http.HttpServlet", "doPost", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", false);
    Rules.addIntercept("javax.faces.webapp.FacesServlet", "service", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", false);
    Rules.addIntercept("javax.servlet.jsp.HttpJspPage", "_jspService", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", false);
    Rules.addIntercept("javax.servlet.http.HttpServletResponse", "sendRedirect", "(Ljava/lang/String;)V", false);
    Rules.addIntercept("javax.servlet.http.HttpServletResponse", "sendError", "(ILjava/lang/String;)V", false);
    Rules.addIntercept("javax.servlet.http.HttpServletResponse", "addHeader", "(Ljava/lang/String;Ljava/lang/String;)V", false);
    Rules.addIntercept("javax.servlet.http.HttpServletResponse", "setHeader", "(Ljava/lang/String;Ljava/lang/String;)V", false);
    Rules.addIntercept("javax.servlet.http.HttpServletResponse", "setStatus", "(I)V", false);
    Rules.addIntercept("javax.servlet.RequestDispatcher", "forward", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", false);
    Rules.addIntercept("javax.servlet.RequestDispatcher", "include", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher", "javax.servlet.http.HttpServletRequest", "getReader", "()Ljava/io/BufferedReader;", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher", "javax.servlet.http.HttpServletRequest", "getInputStream", "()Ljavax/servlet/ServletInputStream;", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher", "javax.servlet.ServletInputStream", "readLine", "([BII)I", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher", "javax.servlet.ServletInputStream", "read", "([BII)I", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher", "javax.servlet.ServletInputStream", "read", "()I", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher", "java.io.BufferedReader", "readLine", "()Ljava/lang/String;", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher", "java.io.BufferedReader", "read", "([CII)I", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher", "java.io.BufferedReader", "read", "()I", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.servlet.http.HttpServletResponse", "getWriter", "()Ljava/io/PrintWriter;", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.servlet.http.HttpServletResponse", "getOutputStream", "()Ljavax/servlet/ServletOutputStream;", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.faces.context.FacesContext", "getResponseStream", "()Ljavax/faces/context/ResponseStream;", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.faces.context.FacesContext", "getResponseWriter", "()Ljavax/faces/context/ResponseWriter;", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.servlet.jsp.JspContext", "getOut", "()Ljavax/servlet/jsp/JspWriter;", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.servlet.jsp.JspContext", "pushBody", "(Ljava/io/Writer;)Ljavax/servlet/jsp/JspWriter;", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.servlet.jsp.JspContext", "popBody", "()Ljavax/servlet/jsp/JspWriter;", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.servlet.jsp.PageContext", "pushBody", "()Ljavax/servlet/jsp/tagext/BodyContent;", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.servlet.ServletOutputStream", "write", "*", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.faces.context.ResponseStream", "write", "*", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "java.io.PrintWriter", "write", "*", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.servlet.jsp.JspWriter", "write", "*", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "javax.faces.context.ResponseWriter", "write", "*", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "weblogic.servlet.jsp.JspWriterImpl", "print", "*", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "weblogic.servlet.jsp.JspWriterImpl", "newLine", "*", false);
    Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher", "weblogic.servlet.jsp.JspWriterImpl", "write", "*", false);
    Rules.addTrack("javax.servlet.Servlet");
    Rules.addTrack("javax.servlet.ServletConfig");
    Rules.addTrack("javax.servlet.ServletContext");
    Rules.addTrack("javax.servlet.http.HttpSession");
  }
  
  public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
    ServletFrame servletFrame;
    // Only a servlet or JSP service call with an HTTP request and response pair drives the
    // per-thread servlet stack; doGet and doPost are left out here, so a dispatch through service
    // counts once.
    if (ServletUtils.isServlet(spec) && ("service".equals(method) || "_jspService".equals(method)) && args.length == 2 && HttpServletRequest.is(args[0]) && HttpServletResponse.is(args[1])) {
      Stack servletStack = (Stack)s_servletStack.get();
      if (servletStack == null) {
        s_servletStack.set(servletStack = new Stack());
      }
      // Entering the outermost servlet on a thread starts a new request, so values left by the
      // previous request on this pooled thread are dropped before the first frame is pushed.
      if (wayIn && servletStack.isEmpty()) {
        s_lastServletFrame.set(null);
        s_lastState.set(null);
        StreamInInfo.clearAllInputs();
        StreamOutInfo.clearAllOutputs();
      }
      if (wayIn) {
        // A nested service call, such as a forward or include, records the enclosing frame as its
        // parent.
        servletFrame = new ServletFrame(servletStack.isEmpty() ? null : (ServletFrame)servletStack.peek(), new HttpServletRequest(args[0]), new HttpServletResponse(args[1]));
        if (s_callLogger.isDevEnabled()) {
          s_callLogger.dev("Pushing " + servletFrame);
        }
        servletStack.push(servletFrame);
      } else if (servletStack.isEmpty()) {
        // An exit after the stack was emptied has no frame of its own left to pop.
        s_lastServletFrame.set(null);
      } else {
        // This assumes every exit matches an earlier entry on the same thread.
        servletFrame = (ServletFrame)servletStack.pop();
        if (s_callLogger.isDevEnabled()) {
          s_callLogger.dev("Popped " + servletFrame);
        }
        HttpServletRequest req = servletFrame.getRequest();
        HttpServletResponse rsp = servletFrame.getResponse();
        // If the popped frame wraps a different request or response than the one exiting, the
        // stack no longer mirrors the call nesting, so it is emptied and the next outermost entry
        // starts clean.
        if (req != null && !req.equals(args[0]) || rsp != null && !rsp.equals(args[1])) {
          Log.getLogger().warn("Servlet stack is getting mixed up: resetting...");
          servletStack.clear();
        }
        // The popped frame is kept so postProcess, which runs after the pop, can still reach it
        // through getCurrentServletFrame(true).
        s_lastServletFrame.set(servletFrame);
      }
    } else if ("javax.servlet.http.HttpServletResponse".equals(spec)) {
      // Header and status calls are recorded only on exit and only into the root frame's
      // HTTPState; returning true for them blocks further handling, while other response methods
      // fall through to false.
      if (!"setStatus".equals(method) && !"sendError".equals(method)) {
        if ("addHeader".equals(method) || "setHeader".equals(method)) {
          if (!wayIn) {
            TransactionFrame root = TransactionDispatcher.getRootFrame();
            if (root != null && root.getTransientState() instanceof HTTPState) {
              HTTPState state = (HTTPState)root.getTransientState();
              // A later header with the same name replaces the earlier value here, for addHeader
              // as well as setHeader; a null value is stored as null.
              state.getResponseHeaders().put(args[0].toString(), args[1] != null ? args[1].toString() : null);
            }
          }
          return true;
        }
      } else {
        if (!wayIn) {
          TransactionFrame root = TransactionDispatcher.getRootFrame();
          if (root != null && root.getTransientState() instanceof HTTPState) {
            HTTPState state = (HTTPState)root.getTransientState();
            // For sendError and setStatus the first argument is the int status code, boxed as an
            // Integer.
            state.setStatus(((Integer)args[0]).intValue());
          }
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Attaches a fresh HTTPState to each service frame; only a root frame also gets it as transient
   * state and as the thread's last state, which finishState later fills in.
   */
  public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
    if (ServletUtils.isServlet(spec) && ("service".equals(method) || "_jspService".equals(method)) && args.length == 2 && HttpServletRequest.is(args[0]) && HttpServletResponse.is(args[1])) {
      // This runs after block has pushed the frame, so the top of the stack is the servlet now
      // being entered.
      ServletFrame servletFrame = getCurrentServletFrame(false);
      if (servletFrame != null) {
        servletFrame.setFrame(frame);
      }
      HttpServletRequest request = new HttpServletRequest(args[0]);
      HttpServletResponse response = new HttpServletResponse(args[1]);
      HTTPState state = new HTTPState(request, response);
      frame.setState(state);
      if (frame.getParent() == null) {
        frame.setTransientState(state);
        s_lastState.set(state);
      }
    }
    return false;
  }
  
  /**
   * Sets the frame category from the intercepted spec and, for service calls, moves captured
   * request and response text into the frame.
   */
  public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
    if ("javax.servlet.RequestDispatcher".equals(spec)) {
      frame.setCategory(20);
    } else if (ServletUtils.isServlet(spec)) {
      frame.setCategory(20);
      boolean isService = "service".equals(method) || "_jspService".equals(method);
      boolean isGetPost = "doGet".equals(method) || "doPost".equals(method);
      if ((isService || isGetPost) && args.length == 2 && HttpServletRequest.is(args[0]) && HttpServletResponse.is(args[1])) {
        HttpServletRequest request = new HttpServletRequest(args[0]);
        HttpServletResponse response = new HttpServletResponse(args[1]);
        // A binary response returns true right away, so no category change, parameter transfer or
        // body capture follows.
        if (ServletUtils.isBinary(response)) {
          return true;
        }
        // Both header spellings are checked, along with a bare "wsdl" query string, to mark SOAP
        // traffic as category 22.
        if (request.getHeader("soapaction") != null || request.getHeader("SOAPAction") != null || "wsdl".equals(request.getQueryString())) {
          frame.setCategory(22);
        }
        if (isService) {
          String ct = ServletUtils.getContentType(response);
          if (frame.getActualClassName() != null) {
            frame.setClassName(frame.getActualClassName());
          }
          HttpSession session = request.getSession(false);
          if (session != null) {
            frame.setSessionId(session.getId());
          }
          // The servlet frame is read from the value block stored on exit, not from the stack,
          // because the frame has already been popped.
          ServletFrame servletFrame = getCurrentServletFrame(true);
          if (servletFrame == null) {
            return false;
          }
          HTTPState state = (HTTPState)frame.getTransientState();
          if (state != null) {
            state.transferParameters();
          }
          if (s_callLogger.isDevEnabled()) {
            s_callLogger.dev("ServletInterceptor.postProcess " + servletFrame);
          }
          // Unless intermediate capture is enabled, only a frame that is a read or write root
          // copies its buffers.
          if (!s_captureIntermediateData && !servletFrame.isWriteRoot() && !servletFrame.isReadRoot()) {
            return false;
          }
          String frameRequest = servletFrame.getRequestBuffer();
          String frameResponse = servletFrame.getResponseBuffer();
          if (servletFrame.isWriteRoot()) {
            // Web extensions run at most once per servlet frame, and only for an HTML response
            // while capture is enabled.
            if (s_enableCapture && !servletFrame.isLisaBoxed() && ServletUtils.isHtmlResponseType(ct, frameResponse)) {
              servletFrame.setLisaBoxed(true);
              WebExtensions.dispatch(frame, request, servletFrame.getReader() != null, response, servletFrame.getWriter() != null);
            }
            // Stream tracking is cleared once the write root is done so that its streams are not
            // tied to a later servlet on this thread.
            StreamInInfo.clearAllInputs();
            StreamOutInfo.clearAllOutputs();
          }
          if (frameRequest.length() > 0) {
            frame.setRequest(frameRequest);
          }
          // A buffer starting with 0x1f does not replace a response the frame already has
          if (frameResponse.length() > 0 && (frame.getResponse() == null || frameResponse.charAt(0) != '\u001f')) {
            frame.setResponse(frameResponse);
          }
        }
      }
    }
    if ("@javax.ws.rs.Path".equals(spec)) {
      frame.setCategory(24);
    }
    if ("com.google.gwt.user.server.rpc.RPC".equals(clazz) && "encodeResponse".equals(method)) {
      // The encoded GWT RPC result becomes the response of the root frame, not of this frame.
      frame.getRoot().setResponse(ret != null ? ret.toString() : null);
      return true;
    }
    return false;
  }
  
  /**
   * Keeps the local flag and the agent property in step so both hold the same setting.
   */
  public static void enableCapture(boolean enable) {
    s_enableCapture = enable;
    Rules.setAgentProperty("ENABLE_CAPTURE", enable);
  }
  
  /**
   * afterCall selects the frame saved on the most recent exit; otherwise the innermost active
   * frame, or null when no servlet is running on this thread.
   */
  public static ServletFrame getCurrentServletFrame(boolean afterCall) {
    if (afterCall) {
      return (ServletFrame)s_lastServletFrame.get();
    }
    Stack servletStack = (Stack)s_servletStack.get();
    if (servletStack != null && !servletStack.isEmpty()) {
      return (ServletFrame)servletStack.peek();
    }
    return null;
  }
  
  /**
   * Resolves an output stream to its servlet frame through its response, and records the stream on
   * that frame; an unknown stream or response gives null.
   */
  public static ServletFrame getStreamFrame(Object output) {
    Object response = StreamOutInfo.getStreamToResponseMap().get(output);
    if (response != null) {
      ServletFrame servletFrame = (ServletFrame)StreamOutInfo.getResponseToFrameMap().get(response);
      if (servletFrame != null) {
        servletFrame.setOut(output);
      }
      return servletFrame;
    }
    return null;
  }
  
  // Fills the last root HTTP state from raw bytes that begin with an HTTP status line
  public static void finishState(byte[] bytes, int offset, int length) {
    // The prefix check and the parsing both use offset and length. The
    // last state is consumed once, and is cleared even when it is null.
    if (StringUtils.startsWith(bytes, offset, length, HTTP_HEADER)) {
      HTTPState state = (HTTPState)s_lastState.get();
      if (state != null) {
        HttpUtils.HttpInfo info = HttpUtils.parseHTTPRequest(null, new String(bytes, offset, length));
        state.setStatus(info.getStatus());
        state.getResponseHeaders().putAll(info.getResponseHeaders());
        // A zero commit delay marks the state as completed by these raw bytes.
        state.setCommitDelay(0L);
      }
      s_lastState.set(null);
    }
  }
  
  static {
    s_callLogger = Log.getLogger(ServletInterceptor.class.getName());
    // Capture is on unless the agent property turns it off; intermediate data capture is off
    // unless enabled.
    s_enableCapture = Rules.getBoolean("ENABLE_CAPTURE", true);
    s_captureIntermediateData = Rules.getBoolean("TRANSACTION_CAPTURE_INTERMEDIATE_DATA", false);
    HTTP_HEADER = "HTTP/1.".getBytes();
    s_servletStack = new ThreadLocal();
    s_lastServletFrame = new ThreadLocal();
    s_lastState = new ThreadLocal();
  }
}
