/*
 * Captures incoming HTTP requests for transaction tracing on three kinds of server entry point:
 * servlet service calls, handlers of the JDK com.sun.net.httpserver package, and WebSphere's
 * WebApp. block runs on the way in and out of a call. It skips common static-resource extensions,
 * and for servlet service calls it carries the last received socket message across entry and exit
 * in a thread-local, publishing its hash and addresses to TransactionDispatcher. preProcess fills
 * a frame from socket data and from the lisaFrameID/lisaFrameRoot headers that link it to a
 * caller's frame, and for WebSphere it also stores an XML summary of the request. postProcess does
 * the same for Sun handlers, also recording the response status and headers.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.utils.ServletUtils;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.sun.net.httpserver.HttpExchange;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Intercepts incoming HTTP requests on servlets, the Sun HTTP server and WebSphere.
 */
public class HTTPServerInterceptor extends AbstractInterceptor {
  private static final String SERVICE = "service";
  private static final String SUN_HANDLER = "com.sun.net.httpserver.HttpHandler";
  private static final String SUN_HANDLE = "handle";
  private static final String WAS_HANDLER = "com.ibm.ws.webcontainer.webapp.WebApp";
  private static final String WAS_HANDLE = "handleRequest";

  /**
   * Lower-case extensions, dot included, that block skips; the URI suffix is lower-cased before
   * lookup, so ".PNG" matches too.
   */
  private static final List s_ignored = Arrays.asList(new String[]{".gif", ".jpg", ".jpeg", ".png", ".ico", ".css", ".js"});

  /**
   * Per-thread socket message saved when a servlet service call starts, so the exit pass of block
   * can publish its hash again; it is written only when no frame is current on entry, and the
   * stored value may be null.
   */
  private static final ThreadLocal s_lastServiceConnection = new ThreadLocal();

  /**
   * Registers four intercept points: HttpServlet.service, HttpHandler.handle, and WebApp's
   * sendError and handleRequest, each with its exact JVM descriptor so only that overload matches.
   */
  protected void loadRules() {
    Rules.addIntercept("javax.servlet.http.HttpServlet", SERVICE,
                       "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", false);
    Rules.addIntercept(SUN_HANDLER, SUN_HANDLE, "(Lcom/sun/net/httpserver/HttpExchange;)V", false);
    Rules.addIntercept(WAS_HANDLER, "sendError",
                       "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;Lcom/ibm/websphere/servlet/error/ServletErrorReport;)V",
                       false);
    Rules.addIntercept(WAS_HANDLER, WAS_HANDLE,
        "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", false);
  }

  public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature,
                       Object[] args, Object ret)
  {
    // Applies to servlets called with two arguments, or to WebSphere handleRequest, and only when
    // the first argument wraps an HTTP servlet request.
    if(((ServletUtils.isServlet(spec) && args.length == 2 && HttpServletRequest.is(args[0])) ||
        (WAS_HANDLER.equals(clazz) && WAS_HANDLE.equals(method) && args.length > 0 && HttpServletRequest.is(args[0])))) {
      String uri = new HttpServletRequest(args[0]).getRequestURI();
      if(uri != null) {
        // The extension is taken from the last dot anywhere in the URI, so "/img/Logo.PNG" yields
        // ".png" and returns true, while "/v1.2/items" yields ".2/items" and is not skipped; a URI
        // with no dot is never skipped.
        int extIdx = uri.lastIndexOf('.');
        if(extIdx != -1 && s_ignored.contains(uri.substring(extIdx).toLowerCase()))
          return true;
      }
    }

    // From here on only servlet service calls are handled, on both the entry pass (wayIn true) and
    // the exit pass.
    if(ServletUtils.isServlet(spec) && SERVICE.equals(method) && args.length > 0 && HttpServletRequest.is(args[0])) {
      HttpServletRequest request = new HttpServletRequest(args[0]);

      if(wayIn) {
        TransactionFrame frame = TransactionDispatcher.getCurrentFrame();
        // Only a call with no frame yet on this thread takes socket data, so nested service calls
        // do not overwrite what the outer call saved.
        if(frame == null) {
          SocketMessage msg = SocketMessage.getLastRecv();
          s_lastServiceConnection.set(msg);

          // An empty or absent message leaves the dispatcher's remote id and addresses untouched.
          if(msg != null && !msg.isEmpty()) {
            TransactionDispatcher.setRemoteId(msg.receiveHash());
            TransactionDispatcher.setLocalAddress(msg.getTarget());
            TransactionDispatcher.setRemoteAddress(msg.getSource());
          }
        }
      }

      if(!wayIn) {
        // The exit pass reuses the message saved on entry rather than asking SocketMessage again,
        // so the remote id matches the request that started the call.
        SocketMessage msg = (SocketMessage) s_lastServiceConnection.get();
        if(msg != null && !msg.isEmpty())
          TransactionDispatcher.setRemoteId(msg.receiveHash());
        // readBody by reading the input stream
        if(request.getContentLength() > 0)
          request.getParameterNames();
      }
    }
    // Requests that are not static resources are not blocked; every remaining path returns false.
    return false;
  }

  public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature,
                            Object[] args, Object ret)
  {
    if(ServletUtils.isServlet(spec) && SERVICE.equals(method) && args.length > 0 && HttpServletRequest.is(args[0])) {
      // Socket endpoints are copied only for a root frame; the message's remote side becomes the
      // frame's local side and the reverse, and the frame is marked incoming.
      if(frame.getParent() == null) {
        SocketMessage msg = SocketMessage.getLastRecv();
        if(!msg.isEmpty()) {
          frame.setLocalIP(msg.getRemoteIP());
          frame.setLocalPort(msg.getRemotePort());
          frame.setRemoteIP(msg.getLocalIP());
          frame.setRemotePort(msg.getLocalPort());
          frame.setIncoming(true);
        }
      }

      HttpServletRequest request = new HttpServletRequest(args[0]);
      String parentId = request.getHeader("lisaFrameID");
      String rootKey = request.getHeader("lisaFrameRoot");
      // A lisaFrameID header links this frame to the caller's frame only when it has no local
      // parent; lisaFrameRoot equal to "true" marks a global root, and the frame counts as
      // incoming only when lisaFrameRoot is absent.
      if(parentId != null && frame.getParent() == null) {
        frame.setParentId(parentId);
        frame.setInstrumented(true);
        frame.setGlobalRoot(Boolean.toString(true).equals(request.getHeader("lisaFrameRoot")));
        frame.setIncoming(rootKey == null);
      }
    }

    // WebSphere handleRequest is always marked as an incoming web HTTP call, whatever the socket
    // data holds.
    if(WAS_HANDLER.equals(clazz) && WAS_HANDLE.equals(method) && HttpServletRequest.is(args[0])) {
      frame.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);
      HttpServletRequest request = new HttpServletRequest(args[0]);

      SocketMessage smsg = SocketMessage.getLastRecv();
      if(!smsg.isEmpty()) {
        frame.setRemoteAddress(smsg.getSource());
        frame.setLocalAddress(smsg.getTarget());
      }
      frame.setIncoming(true);

      String parentId = request.getHeader("lisaFrameID");
      // The parent comes from the lisaFrameID header first; otherwise the received socket
      // message's hash is used, if the message is not empty.
      if(parentId != null && frame.getParent() == null) {
        frame.setParentId(parentId);
        frame.setInstrumented(true);
        frame.setGlobalRoot(Boolean.toString(true).equals(request.getHeader("lisaFrameRoot")));
      }
      else if(!smsg.isEmpty())
        frame.setParentId(smsg.receiveHash());

      StringBuffer state = new StringBuffer();
      state.append("<HTTP method='").append(request.getMethod()).append("'>");
      state.append("<Method>").append(request.getMethod()).append("</Method>");
      String url = (request.getRequestURL() != null ? request.getRequestURL().toString() : request.getRequestURI());
      url += (request.getQueryString() != null ? "?" + request.getQueryString() : "");
      state.append("<Url>").append(StringUtils.toEscapedXMLString(url)).append("</Url>");
      state.append("<RequestHeaders>");
      // Each name is resolved with getHeader, which gives one value per name even when a header is
      // repeated.
      for (Enumeration e = request.getHeaderNames(); e.hasMoreElements(); ) {
        String headerName  = (String) e.nextElement();
        String headerValue = request.getHeader(headerName);
        state.append("<Header>");
        state.append("<Name>").append(StringUtils.toEscapedXMLString(headerName)).append("</Name>");
        state.append("<Value>").append(StringUtils.toEscapedXMLString(headerValue)).append("</Value>");
        state.append("</Header>");
      }
      state.append("</RequestHeaders>");
      state.append("</HTTP>");
      frame.setState(state.toString());
    }

    return false;
  }

  public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature,
                             Object[] args, Object ret)
  {
    // Matches on spec, the handler interface, so any HttpHandler implementation is covered; the
    // exchange must be the only argument.
    if(SUN_HANDLER.equals(spec) && SUN_HANDLE.equals(method) && args.length == 1 && args[0] instanceof HttpExchange) {
      frame.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);
      HttpExchange exchange = (HttpExchange) args[0];

      List parentIds = exchange.getRequestHeaders().get("lisaFrameID");
      // Only the first lisaFrameID value is used, and only for a frame without a local parent; a
      // global root needs the first lisaFrameRoot value to be "true".
      if(parentIds != null && parentIds.size() > 0 && frame.getParent() == null) {
        frame.setParentId((String) parentIds.get(0));
        frame.setInstrumented(true);
        List rootKeys = exchange.getRequestHeaders().get("lisaFrameRoot");
        frame.setGlobalRoot(rootKeys != null && rootKeys.size() > 0 && Boolean.toString(true).equals(rootKeys.get(0)));
      }
      // Addresses come from the exchange itself rather than from socket tracking, with each IP
      // passed through SocketUtils.normalizeIP.
      frame.setLocalIP(SocketUtils.normalizeIP(exchange.getLocalAddress().getAddress()));
      frame.setLocalPort(exchange.getLocalAddress().getPort());
      frame.setRemoteIP(SocketUtils.normalizeIP(exchange.getRemoteAddress().getAddress()));
      frame.setRemotePort(exchange.getRemoteAddress().getPort());
      frame.setIncoming(true);

      StringBuffer state = new StringBuffer();
      state.append("<HTTP method='").append(exchange.getRequestMethod()).append("'>");
      state.append("<Method>").append(exchange.getRequestMethod()).append("</Method>");
      state.append("<Url>").append(StringUtils.toEscapedXMLString(exchange.getRequestURI().toString())).append("</Url>");
      // The response code is read here, so the state includes the status set by the handler.
      state.append("<Status>").append(exchange.getResponseCode()).append("</Status>");
      state.append("<RequestHeaders>");
      for (Iterator i = exchange.getRequestHeaders().entrySet().iterator(); i.hasNext(); ) {
        Map.Entry e = (Map.Entry) i.next();
        String headerName  = (String) e.getKey();
        // Multi-valued headers are joined with commas, so values ["gzip", "br"] become "gzip,br".
        String headerValue = StringUtils.concat(((List) e.getValue()).toArray(), ",");
        state.append("<Header>");
        state.append("<Name>").append(StringUtils.toEscapedXMLString(headerName)).append("</Name>");
        state.append("<Value>").append(StringUtils.toEscapedXMLString(headerValue)).append("</Value>");
        state.append("</Header>");
      }
      state.append("</RequestHeaders>");
      state.append("<ResponseHeaders>");
      for (Iterator i = exchange.getResponseHeaders().entrySet().iterator(); i.hasNext(); ) {
        Map.Entry e = (Map.Entry) i.next();
        String headerName  = (String) e.getKey();
        String headerValue = StringUtils.concat(((List) e.getValue()).toArray(), ",");
        state.append("<Header>");
        state.append("<Name>").append(StringUtils.toEscapedXMLString(headerName)).append("</Name>");
        state.append("<Value>").append(StringUtils.toEscapedXMLString(headerValue)).append("</Value>");
        state.append("</Header>");
      }
      state.append("</ResponseHeaders>");
      state.append("</HTTP>");
      frame.setState(state.toString());
    }

    return false;
  }
}
