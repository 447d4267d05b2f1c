/*
 * Records outgoing HTTP and SOAP client calls from several client libraries on the current
 * TransactionFrame: category, endpoints, operation text and, when payload capture is on, an XML
 * state summary with request and response bodies. loadRules registers the classes and methods to
 * hook. block handles small hooks directly: it injects lisaFrameID and lisaFrameSessionId headers
 * into outgoing requests and stores per-client or per-thread context. preProcess and postProcess
 * fill in the frame before and after the larger calls, reading the context that block stored.
 * Library objects are reached by reflection or through wrapper classes, and most reflective
 * failures are logged as warnings rather than thrown.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.IHotSwapper;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.dispatchers.URLDispatcher;
import com.obvelor.lisa.remote.transactions.trackers.HttpClientAccumulator;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.transactions.wrappers.apache.Header;
import com.obvelor.lisa.remote.transactions.wrappers.apache.HttpConnection;
import com.obvelor.lisa.remote.transactions.wrappers.apache.HttpMethod;
import com.obvelor.lisa.remote.transactions.wrappers.apache.HttpRequest;
import com.obvelor.lisa.remote.transactions.wrappers.apache.HttpResponse;
import com.obvelor.lisa.remote.transactions.wrappers.apache.NameValuePair;
import com.obvelor.lisa.remote.transactions.wrappers.tcp.TCPConnLink;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.UUID;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Declares no instance fields of its own, so the three callbacks share data only through the
 * static fields below.
 */
public class HTTPClientInterceptor extends AbstractInterceptor {
	/**
	 * Apache HttpClient 4 targets: execute is captured in postProcess, and addHeader is the point
	 * where frame headers are injected in block.
	 */
	private static final String HTTP_CLIENTV4			= "org.apache.http.client.HttpClient";
	private static final String HTTP_CLIENTV4_EXECUTE	= "execute";
	
	private static final String HTTP_MESSAGEV4			= "org.apache.http.HttpMessage";
	private static final String HTTP_MESSAGEV4_ADD_HEADER= "addHeader";
	
	/**
	 * Commons HttpClient 3 targets: execute is captured in postProcess, writeRequest takes socket
	 * details in block, and setRequestHeader is a header injection point.
	 */
	private static final String HTTP_CLIENTV3_METHOD	= "org.apache.commons.httpclient.HttpMethod";
	private static final String HTTP_CLIENTV3_EXECUTE	= "execute";
	private static final String HTTP_CLIENTV3_ADD_HEADER= "setRequestHeader";
	private static final String HTTP_CLIENTV3_WRITE_REQUEST= "writeRequest";
		
	/**
	 * SOAP MimeHeaders.addHeader is a third header injection point, handled the same way as the
	 * HttpClient header methods in block.
	 */
	private static final String JAVAX_SOAP_MIME_HEADER	= "javax.xml.soap.MimeHeaders";
	private static final String JAVAX_SOAP_MIME_HEADER_ADD = "addHeader";
	
	/**
	 * Axis, Axis2, the lisa Axis sender and the IBM engine share the name "invoke" for their send
	 * method; Axis2 uses "send".
	 */
	private static final String AXIS_SENDER				= "org.apache.axis.transport.http.HTTPSender";
	private static final String AXIS2_CLIENT				= "org.apache.axis2.description.OutInAxisOperationClient";
	
	private static final String AXIS_LISA_SENDER		= "com.obvelor.lisa.ws.axis.LisaHTTPSender";
	private static final String IBM_WS_ENGINE           = "com.ibm.ws.webservices.engine.WebServicesEngine";
	private static final String IBM_TCP_CONN_LINK       = "com.ibm.ws.tcp.channel.impl.TCPConnLink";
	private static final String AXIS_INVOKE				= "invoke";
	private static final String AXIS2_SEND				= "send";

	/**
	 * Spring branches match on clazz rather than spec, so the exact WebServiceTemplate class must
	 * be the one called.
	 */
	private static final String SPRING_SENDER			= "org.springframework.ws.client.core.WebServiceTemplate";
	private static final String SPRING_MESSAGE_CTX		= "org.springframework.ws.context.MessageContext";
	private static final String SPRING_SENDRECV			= "doSendAndReceive";

    /**
     * CXF targets: the constructor records the client URL, and invoke is captured in postProcess.
     */
    private static final String CXF_CLIENT                = "org.apache.cxf.endpoint.ClientImpl";
    private static final String CXF_INVOKE                = "invoke";

	/**
	 * IBM targets: the TCP link connect fills the per-thread link, and HeaderStorage.setHeader is
	 * another header injection point.
	 */
	private static final String IBM_TCP_CONNECT          = "connect";
    private static final String IBM_HEADER_STORAGE       = "com.ibm.wsspi.genericbnf.HeaderStorage";
	private static final String IBM_SET_HEADER           = "setHeader";    

	private static final Log	s_logger			= Log.getLogger(HTTPClientInterceptor.class.getName());
	/**
	 * Maps each CXF client, as a weak key, to args[1] of its constructor (the URL argument in the
	 * registered descriptor). Weak keys let collected clients drop out. The synchronized wrapper
	 * guards puts from constructors on many threads.
	 */
	private static final Map	s_cfClients			= Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Holds a TCPConnLink wrapper per thread, set when an IBM TCP connect returns. It is read only
	 * by the IBM branch of postProcess, and only when no last-sent socket message is available.
	 * Nothing clears it, so a later call on the same thread may see a link from an earlier
	 * connect.
	 */
	private static final ThreadLocal s_tcpConnLink   = new ThreadLocal();

	/**
	 * Class names of response stream classes whose read methods were already hot-swapped. Set.add
	 * returns false for a name already present, so each class is intercepted once however many
	 * responses use it.
	 */
	private static final Set s_instrumentedStreams = Collections.synchronizedSet(new HashSet());

	/**
	 * Reports this interceptor's feature name, the FEATURE constant.
	 */
	@Override
	public String getFeature() {
		return FEATURE;
	}

	/**
	 * Each rule names the target class and method with a JVM descriptor, or "*" for every
	 * overload. The four-argument form also names URLDispatcher as the dispatcher for the java.net
	 * and sun.net stream hooks.
	 */
	@Override
	protected void loadRules() {
		// http client intercepts
		addIntercept(URLDispatcher.class.getName(), URLConnection.class.getName(), "connect", "()V", false);
		addIntercept(URLDispatcher.class.getName(), URLConnection.class.getName(), "getInputStream", "()Ljava/io/InputStream;", false);
		addIntercept(URLDispatcher.class.getName(), URLConnection.class.getName(), "getOutputStream", "()Ljava/io/OutputStream;", false);

		// getErrorStream is declared on HttpURLConnection rather than URLConnection, so it needs
		// its own rule.
		addIntercept(URLDispatcher.class.getName(), "java.net.HttpURLConnection", "getErrorStream", "()Ljava/io/InputStream;", false);

		// The JDK's internal stream classes are hooked on both single-byte and array read/write
		// overloads, so bytes are seen whichever overload the caller uses.
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.protocol.http.HttpURLConnection$StreamingOutputStream", "write", "(I)V", false);
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.protocol.http.HttpURLConnection$StreamingOutputStream", "write", "([BII)V", false);
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.protocol.http.HttpURLConnection$HttpInputStream", "read", "()I", false);
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.protocol.http.HttpURLConnection$HttpInputStream", "read", "([BII)I", false);
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.protocol.http.HttpURLConnection$ErrorStream", "read", "()I", false);
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.protocol.http.HttpURLConnection$ErrorStream", "read", "([BII)I", false);

		// Chunked transfer streams carry bodies whose length is not known in advance.
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.http.ChunkedOutputStream", "write", "(I)V", false);
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.http.ChunkedOutputStream", "write", "([BII)V", false);
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.http.ChunkedInputStream", "read", "()I", false);
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.http.ChunkedInputStream", "read", "([BII)I", false);

		// PosterOutputStream is hooked on write only, with no read rule.
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.http.PosterOutputStream", "write", "(I)V", false);
		addIntercept(URLDispatcher.class.getName(), "sun.net.www.http.PosterOutputStream", "write", "([BII)V", false);
		
		// apache http client v4
		addIntercept(HTTP_CLIENTV4, HTTP_CLIENTV4_EXECUTE, "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;", false);
		// Both execute overloads are covered, the direct form and the ResponseHandler form, which
		// returns Object instead of HttpResponse.
		addIntercept(HTTP_CLIENTV4, HTTP_CLIENTV4_EXECUTE, "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;", false);
		addIntercept(HTTP_MESSAGEV4, HTTP_MESSAGEV4_ADD_HEADER, "(Ljava/lang/String;Ljava/lang/String;)V", false);
		
		// apache http client v3
		addIntercept(HTTP_CLIENTV3_METHOD, HTTP_CLIENTV3_EXECUTE, "(Lorg/apache/commons/httpclient/HttpState;Lorg/apache/commons/httpclient/HttpConnection;)I", false);
		// writeRequest is hooked in addition to execute so that block can take socket details just
		// after the request bytes are sent.
		addIntercept(HTTP_CLIENTV3_METHOD, HTTP_CLIENTV3_WRITE_REQUEST, "(Lorg/apache/commons/httpclient/HttpState;Lorg/apache/commons/httpclient/HttpConnection;)V", false);
		addIntercept(HTTP_CLIENTV3_METHOD, HTTP_CLIENTV3_ADD_HEADER, "(Ljava/lang/String;Ljava/lang/String;)V", false);
		// The Axis sender, Axis2 client and IBM engine rules are the ones whose invoke/send calls
		// preProcess and postProcess match by spec and method.
		addIntercept(JAVAX_SOAP_MIME_HEADER, JAVAX_SOAP_MIME_HEADER_ADD, "(Ljava/lang/String;Ljava/lang/String;)V", false);
		addIntercept(AXIS_SENDER, AXIS_INVOKE, "(Lorg/apache/axis/MessageContext;)V", false);
		addIntercept(AXIS2_CLIENT, AXIS2_SEND, "(Lorg/apache/axis2/context/MessageContext;)Lorg/apache/axis2/context/MessageContext;", false);

		// our lisa-axis intercept
		addIntercept(AXIS_LISA_SENDER, AXIS_INVOKE, "(Lorg/apache/axis/MessageContext;)V", false);

		//cxf intercepts
		addIntercept(CXF_CLIENT, "<init>", "(Lorg/apache/cxf/Bus;Ljava/net/URL;Ljavax/xml/namespace/QName;Ljavax/xml/namespace/QName;Lorg/apache/cxf/endpoint/EndpointImplFactory;)V", false);
		// Two invoke overloads, with 5 and 4 arguments. postProcess tells them apart by
		// args.length to find the binding, context and exchange.
		addIntercept(CXF_CLIENT, CXF_INVOKE, "(Lorg/apache/cxf/endpoint/ClientCallback;Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)V", false);
		addIntercept(CXF_CLIENT, CXF_INVOKE, "(Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;", false);

		// ibm web services engine and tcp connection link
		addIntercept(IBM_WS_ENGINE, AXIS_INVOKE, "(Lcom/ibm/ws/webservices/engine/MessageContext;)V", false);
		// connect is hooked so that block can capture the TCP link when the call returns.
		addIntercept(IBM_TCP_CONN_LINK, IBM_TCP_CONNECT, "(Ljava/lang/Object;)V", false);
		
		addIntercept(IBM_HEADER_STORAGE, IBM_SET_HEADER, "(Lcom/ibm/wsspi/genericbnf/HeaderKeys;Ljava/lang/String;)V", false);

		// for spring	
		addIntercept(SPRING_SENDER, SPRING_SENDRECV, "*", false);
	}

	/**
	 * Handles hooks that need no frame of their own. It returns true for every spec/method pair it
	 * recognizes and false for any other. Both its entry (wayIn true) and exit (wayIn false) are
	 * seen here, and each branch acts on the side it needs.
	 */
	@Override
	public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if (HTTP_CLIENTV3_METHOD.equals(spec) && HTTP_CLIENTV3_WRITE_REQUEST.equals(method)) {
			// Sets the protocol hint to 20 while writeRequest runs and back to 0 when it returns.
			TransactionDispatcher.setProtocolHint(wayIn ? 20 : 0);
			if (!wayIn) {
				// On exit, the last socket send on this thread is the request just written, so its
				// endpoints are copied to the frame. An empty message leaves the frame untouched.
				SocketMessage msg = SocketMessage.getLastSend();
				if (!msg.isEmpty()) {
					TransactionFrame frame = TransactionDispatcher.getCurrentFrame();
					if (frame != null) {
						if (!frame.isInstrumented())
							frame.setFrameId(msg.sendHash());
						frame.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);
						frame.setLocalIP(msg.getLocalIP());
						frame.setLocalPort(msg.getLocalPort());
						frame.setRemoteIP(msg.getRemoteIP());
						frame.setRemotePort(msg.getRemotePort());
						frame.setOutgoing(true);
					}
				}	
			}
			return true;
		}	
		
		// The three header-adding methods share one branch. The first header a client code path
		// adds becomes the hook that injects the frame headers.
		if        ((HTTP_MESSAGEV4.equals(spec) && HTTP_MESSAGEV4_ADD_HEADER.equals(method)) ||
				   (HTTP_CLIENTV3_METHOD.equals(spec) && HTTP_CLIENTV3_ADD_HEADER.equals(method)) ||
				   (JAVAX_SOAP_MIME_HEADER.equals(spec) && JAVAX_SOAP_MIME_HEADER_ADD.equals(method))) {
			TransactionFrame frame = TransactionDispatcher.getCurrentFrame();
			// Injects only on entry, for a frame not yet instrumented that either has a parent or
			// is not incoming. Incoming root frames are left alone.
			if (wayIn && 
				frame != null && 
				!frame.isInstrumented() && (frame.getParent() != null || !frame.isIncoming())) {
				try {
					String frameId     = UUID.newUUID();
					String sessionId   = frame.getRootSessionId();

					Method addHeader = null;
					try {
						// The header is written through setHeader when the source class has it,
						// otherwise through setRequestHeader. A class with neither throws, which
						// the catch below handles.
						addHeader = src.getClass().getMethod("setHeader", String.class, String.class);
					}
					catch (NoSuchMethodException nsme) {
						addHeader = src.getClass().getMethod("setRequestHeader", String.class, String.class);
					}
					// Marked instrumented before the reflective calls. If those calls re-enter an
					// intercepted header method, the guard above already sees the flag and does
					// not inject again.
					frame.setInstrumented(true);
					
 				    {
						addHeader.invoke(src, "lisaFrameID",        frameId);
						// The session header is sent only when a root session id exists; the frame
						// id header is always sent.
						if (sessionId != null)
							addHeader.invoke(src, "lisaFrameSessionId", sessionId);
					}
					// The frame id is set only after both invocations succeed. If either fails,
					// the catch clears the instrumented flag and the frame keeps its previous id.
					frame.setFrameId(frameId);
				}
				catch (Exception e) {
					// If we fail to set the headers, well then we won't instrument the front end.
					frame.setInstrumented(false);
				}
			}
			
			return true;
		}			
		
		// Same injection as the branch above, for IBM HeaderStorage, which is always written
		// through setHeader(String, String).
		if (IBM_HEADER_STORAGE.equals(spec) && IBM_SET_HEADER.equals(method)) {
			if (wayIn) {
				TransactionFrame frame = TransactionDispatcher.getCurrentFrame();
				if (frame != null && 
					    !frame.isInstrumented() && 
					    (frame.getParent() != null || !frame.isIncoming())) {
					try {     
						String frameId     = UUID.newUUID();
						String sessionId   = frame.getRootSessionId();
						Method setHeader = src.getClass().getMethod("setHeader", String.class, String.class);
						frame.setInstrumented(true);
						setHeader.invoke(src, "lisaFrameID",        frameId);
						if (sessionId != null)
							setHeader.invoke(src, "lisaFrameSessionId", sessionId);

						frame.setFrameId(frameId);
					}
					catch (Exception e) {
						// If we fail to set the headers, well then we won't instrument the front end.
						frame.setInstrumented(false);
					}
				}
			}
			return true;
		}

		// Records the URL passed to the CXF client constructor on entry, so postProcess can report
		// it even when the exchange lacks an endpoint address.
		if (CXF_CLIENT.equals(spec) && "<init>".equals(method)) {
		        if (wayIn) {
			        s_cfClients.put(src, args[1]);
			}
			return true;
		}
		// On exit from an IBM TCP connect, the connected link is remembered for this thread.
		if (IBM_TCP_CONN_LINK.equals(spec) && IBM_TCP_CONNECT.equals(method)) {
			if (!wayIn) {
				s_tcpConnLink.set(new TCPConnLink(src));
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		// Axis-style invoke with a single MessageContext argument. Reflection reaches the message
		// and its MIME headers, and the code gives up (returns false) when either cannot be
		// obtained.
		if ((AXIS_SENDER.equals(spec) || IBM_WS_ENGINE.equals(spec) || AXIS_LISA_SENDER.equals(spec))
				&& AXIS_INVOKE.equals(method) && (args.length == 1)) {
			frame.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
		    frame.setOutgoing(true);
		
			// inject here
			Object msg = null, mimeHeaders = null;
			try {
				Method ctxGetMsg         = args[0].getClass().getMethod("getMessage");
				msg                      = ctxGetMsg.invoke(args[0]);

				Method getMimeHeaders    = msg.getClass().getMethod("getMimeHeaders");
				mimeHeaders              = getMimeHeaders.invoke(msg);
			}
			catch (Exception e) {
				// Reflective failures arrive wrapped in InvocationTargetException, so the
				// underlying exception is unwrapped before logging.
				Throwable t = e;
				if (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException)t).getTargetException();
				}
				s_logger.warn("HTTP PreProcess: " + spec + "." + AXIS_INVOKE + ": " + t);
			}
			if (msg == null || mimeHeaders == null)
			    return false;
			
			// The frame is given its id and marked instrumented before the headers are written. A
			// failure to add them is only logged, so the frame stays instrumented.
			String frameID   = UUID.newUUID();
			String sessionID = frame.getRootSessionId();
			
			frame.setFrameId(frameID);
			frame.setInstrumented(true);

		    try {
				Method addHeader         = mimeHeaders.getClass().getMethod("addHeader", String.class, String.class);
				addHeader.invoke(mimeHeaders, "lisaFrameID", frameID);
			    if (sessionID != null)
			    	addHeader.invoke(mimeHeaders, "lisaFrameSessionId", sessionID);
		    }
		    catch (Exception e) {
				Throwable t = e;
				if (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException)t).getTargetException();
				}
				s_logger.warn("HTTP PreProcess: " + spec + "." + AXIS_INVOKE + ": " + t);
		    }
			
		    // for ibm ws calls, also add it to the request transport properties
		    if (IBM_WS_ENGINE.equals(spec)) {
		       // add the frameid into the property map
		       try {
			       // The IBM engine also receives the ids as a map under its request transport
			       // properties key, holding the frame id and, when present, the root session id.
			       Method setProperty = args[0].getClass().getMethod("setProperty", String.class, Object.class);
			       Map lisaKey = new HashMap();
			       lisaKey.put("lisaFrameID", frameID);
			       if (frame.getRootSessionId() != null)
			    	   lisaKey.put("lisaFrameSessionId", frame.getRootSessionId());
			       setProperty.invoke(args[0], "com.ibm.websphere.webservices.requestTransportProperties", lisaKey);
		       }
	           catch (Exception e) {
					Throwable t = e;
					if (t instanceof InvocationTargetException) {
						t = ((InvocationTargetException)t).getTargetException();
					}
					s_logger.warn("HTTP PreProcess: " + spec + "." + AXIS_INVOKE + ": " + t);
		       }
		    }
		
			// Payloads
			if (capturePayloads()) {
				// The whole request message is serialized through writeTo. If that fails, whatever
				// was written before the failure, possibly nothing, becomes the request text.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					Method writeTo     = msg.getClass().getMethod("writeTo", OutputStream.class);
					writeTo.invoke(msg, baos);
				}
				catch (Exception e) {
					Throwable t = e;
					if (t instanceof InvocationTargetException) {
						t = ((InvocationTargetException)t).getTargetException();
					}
					
					s_logger.warn("HTTP PreProcess: " + spec + "." + AXIS_INVOKE + ": " + t);
				}
				frame.setRequest(baos.toString(StandardCharsets.UTF_8));
			}
		}

		// For Axis2, the endpoint comes from getTo().getAddress(). String.valueOf turns a null
		// address into the text "null", giving an operation such as "POST null".
		if (AXIS2_CLIENT.equals(spec) && AXIS2_SEND.equals(method) && args.length == 1) {
			frame.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
		    frame.setOutgoing(true);
		    
		    Wrapper msgContext = new Wrapper(args[0]);
			StringBuffer state     = new StringBuffer();
		    
		    String uri = null;
		    Object endPoint = msgContext.invoke("getTo");
            uri = String.valueOf(new Wrapper(endPoint).invoke("getAddress"));

		    frame.setOperation("POST" + " " + uri);
		    frame.setDisplay(frame.getOperation());
		    if (capturePayloads()) {
				// fake it til you make it
				Object envelope = msgContext.invoke("getEnvelope");
				String request = (envelope != null) ? envelope.toString() : null;
				frame.setRequest(request);
				// The state XML is fixed except for the URL: method POST, status 200, content type
				// text/xml and empty header lists.
				state.append("<HTTP method='").append("POST").append("'>");
				state.append("<Method>").append("POST").append("</Method>");
				state.append("<Url>").append(StringUtils.toEscapedXMLString(String.valueOf(uri))).append("</Url>");
				state.append("<Status>").append(200).append("</Status>");
				state.append("<ResponseContentType>").append("text/xml").append("</ResponseContentType>");
				state.append("<RequestHeaders>");
				state.append("</RequestHeaders>");
				state.append("<ResponseHeaders>");
				state.append("</ResponseHeaders>");
				state.append("</HTTP>");
				
				frame.setState(state.toString());
				
				// The arguments string gains a "POST <uri> " prefix, applied each time this branch
				// runs with capture on.
				frame.setArgumentsString("POST" + " " + uri + " " + frame.getArgumentsString());
		    }
		    
			
		}


		// Every path through preProcess returns false.
		return false;
	}

	@Override
	public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		// Commons HttpClient 3 execute, after the call returns. The category starts as web HTTP
		// and becomes web-service HTTP if the parent frame is one, or if a soapaction header
		// appears below.
		if (HTTP_CLIENTV3_METHOD.equals(spec) && HTTP_CLIENTV3_EXECUTE.equals(method)) {
			frame.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);
			if (frame.getParent() != null &&
					frame.getParent().getCategory() == TransactionFrame.CATEGORY_WS_HTTP) {
				frame.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
			}
//			 HttpState,HttpConnection
			StringBuffer state     = new StringBuffer();
			HttpMethod method2     = new HttpMethod(src);
			String uri             = method2.getURI().toString();
			// A relative URI is made absolute by prefixing the connection's text. For example
			// "/svc" becomes the connection's toString() followed by "/svc".
			if (uri.startsWith("/")) {
				HttpConnection con = new HttpConnection(args[1]);
				uri = con.toString() + uri;
			}

			// Any method other than POST is labelled GET in the operation text, while the state
			// XML uses the real method name.
			boolean isPost         = method2.isPost();
			frame.setOperation((isPost ? "POST " : "GET ") + uri);
			frame.setDisplay(frame.getOperation());

			if (capturePayloads()) {
				NameValuePair[]        requestHeaders  = method2.getRequestHeaders();
				NameValuePair[]        responseHeaders = method2.getResponseHeaders();

				state.append("<HTTP method='").append(method2.getName()).append("'>");
				state.append("<Method>").append(method2.getName()).append("</Method>");
				state.append("<Url>").append(StringUtils.toEscapedXMLString(uri)).append("</Url>");
				state.append("<Status>").append(method2.getStatusCode()).append("</Status>");
				state.append("<ResponseContentType>").append("text/xml").append("</ResponseContentType>");
				state.append("<RequestHeaders>");
				for (int i = 0; i < requestHeaders.length; i++) {
					state.append("<Header>");
					state.append("<Name>").append(StringUtils.toEscapedXMLString(requestHeaders[i].getName())).append("</Name>");
					state.append("<Value>").append(StringUtils.toEscapedXMLString(requestHeaders[i].getValue())).append("</Value>");
					state.append("</Header>");
				}
				state.append("</RequestHeaders>");
				state.append("<ResponseHeaders>");
				for (int i = 0; i < responseHeaders.length; i++) {
					state.append("<Header>");
					state.append("<Name>").append(StringUtils.toEscapedXMLString(responseHeaders[i].getName())).append("</Name>");
					state.append("<Value>").append(StringUtils.toEscapedXMLString(responseHeaders[i].getValue())).append("</Value>");
					state.append("</Header>");
				}
				state.append("</ResponseHeaders>");
				state.append("</HTTP>");
				
				// Header names are lower-cased before comparison, so SOAPAction in any case marks
				// the frame as web-service HTTP.
				for (int i = 0; i < requestHeaders.length; i++) {
					if (requestHeaders[i].getName().toLowerCase().equals("soapaction")) {
						frame.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
						break;
					}
				}

				frame.setState(state.toString());

				frame.setRequest(method2.getRequestEntityContent());

				// The response body is not read here. Its stream is mapped to an accumulator on
				// the frame so that later reads fill it.
				InputStream is = method2.getResponseBodyAsStream();
				if (is != null) {
					String cname = is.getClass().getName();
					// Stream classes outside java and sun packages are not covered by loadRules.
					// Their read overloads are hot-swapped through URLDispatcher the first time
					// each class name is seen.
					if (!cname.startsWith("java") && !cname.startsWith("sun")) {
						if (s_instrumentedStreams.add(cname)) {
							IHotSwapper hs = Agent.getInstance().getHotSwapper();
							hs.intercept(URLDispatcher.class.getName(), cname, "read", "()I");
							hs.intercept(URLDispatcher.class.getName(), cname, "read", "([BII)I");
						}
					}
					HttpClientAccumulator acc = new HttpClientAccumulator();
					frame.setAccumulator(acc);
					URLDispatcher.mapStream(is, acc);
				}
			}
		}

		// Capture for Apache Client v4
		if (HTTP_CLIENTV4.equals(spec) && HTTP_CLIENTV4_EXECUTE.equals(method)) {
			// Apache HttpClient 4 execute, after the call returns, with the same category
			// promotion as version 3.
			frame.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);
			if (frame.getParent()               != null &&
				frame.getParent().getCategory() == TransactionFrame.CATEGORY_WS_HTTP) {
				frame.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
			}
			
			// Unlike the version 3 writeRequest branch, the endpoints are copied even when the
			// last send is empty. Only the frame id fallback checks for emptiness.
			SocketMessage msg = SocketMessage.getLastSend();			
			frame.setLocalIP(msg.getLocalIP());
			frame.setLocalPort(msg.getLocalPort());
			frame.setRemoteIP(msg.getRemoteIP());
			frame.setRemotePort(msg.getRemotePort());
			frame.setOutgoing(true);
			if (!frame.isInstrumented() && !msg.isEmpty())
                	frame.setFrameId(msg.sendHash());
			
            // args[1] is the HttpRequest in both registered execute overloads, and ret is the
            // response object.
            HttpRequest httpRequest  = new HttpRequest(args[1]);
            HttpResponse httpResponse = new HttpResponse(ret);
			
			frame.setOperation(httpRequest.getMethod() + " " + httpRequest.getURI().toString());
			frame.setDisplay(frame.getOperation());
			

			if (capturePayloads()) {
				StringBuffer state     = new StringBuffer();
				Header[] requestHeaders  = httpRequest.getAllHeaders();
				Header[] responseHeaders = httpResponse.getAllHeaders();

				// This state XML has no Status element, unlike the version 3 branch.
				state.append("<HTTP method='").append(httpRequest.getMethod()).append("'>");
				state.append("<Method>").append(httpRequest.getMethod()).append("</Method>");
				state.append("<Url>").append(StringUtils.toEscapedXMLString(httpRequest.getURI().toString())).append("</Url>");
				state.append("<ResponseContentType>").append("text/xml").append("</ResponseContentType>");
				state.append("<RequestHeaders>");
				for (int i = 0; i < requestHeaders.length; i++) {
					state.append("<Header>");
					state.append("<Name>").append(StringUtils.toEscapedXMLString(requestHeaders[i].getName())).append("</Name>");
					state.append("<Value>").append(StringUtils.toEscapedXMLString(requestHeaders[i].getValue())).append("</Value>");
					state.append("</Header>");
				}
				state.append("</RequestHeaders>");
				state.append("<ResponseHeaders>");
				for (int i = 0; i < responseHeaders.length; i++) {
					state.append("<Header>");
					state.append("<Name>").append(StringUtils.toEscapedXMLString(responseHeaders[i].getName())).append("</Name>");
					state.append("<Value>").append(StringUtils.toEscapedXMLString(responseHeaders[i].getValue())).append("</Value>");
					state.append("</Header>");
				}
				state.append("</ResponseHeaders>");
				state.append("</HTTP>");
				
				for (int i = 0; i < requestHeaders.length; i++) {
					if (requestHeaders[i].getName().toLowerCase().equals("soapaction")) {
						frame.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
						break;
					}
				}
				

				frame.setState(state.toString());
				
				frame.setRequest(httpRequest.getRequestContent());
				
				frame.setResponse(httpResponse.getResponseContent());
			}
			
		}
		
		// Axis-style invoke after the call returns. Endpoints come from the last socket send, or,
		// for the IBM engine only, from the thread's remembered TCP link when no send was
		// recorded.
		if ((AXIS_SENDER.equals(spec) || IBM_WS_ENGINE.equals(spec) || AXIS_LISA_SENDER.equals(spec))
				 && AXIS_INVOKE.equals(method) && (args.length == 1)) {

			SocketMessage msg = SocketMessage.getLastSend();
		    if (!msg.isEmpty()) {
				frame.setLocalIP(msg.getLocalIP());
				frame.setLocalPort(msg.getLocalPort());
				frame.setRemoteIP(msg.getRemoteIP());
				frame.setRemotePort(msg.getRemotePort());
			} else if (IBM_WS_ENGINE.equals(spec)) {
			   // lets see if there is a tcp conn evicted to get some extra data for the user
		       TCPConnLink tcpConnLink = (TCPConnLink)s_tcpConnLink.get();
		       if (tcpConnLink != null) {
	           	   frame.setLocalIP   (tcpConnLink.getLocalAddress());
	           	   frame.setRemoteIP  (tcpConnLink.getRemoteAddress());
			       frame.setLocalPort (tcpConnLink.getLocalPort());
			       frame.setRemotePort(tcpConnLink.getRemotePort());
		       }
		    }
			frame.setOutgoing(true);
		
			Map reqHeaders = new HashMap();
			// Context properties are copied into a map, listed through getAllPropertyNames or, if
			// absent, getPropertyNames. A failure part way keeps the entries already copied.
			try {
				Method ctxGetAllPropertyNames = null;
				try {
					ctxGetAllPropertyNames = args[0].getClass().getMethod("getAllPropertyNames");
				}
				catch (NoSuchMethodException nsme) {
					ctxGetAllPropertyNames = args[0].getClass().getMethod("getPropertyNames");
				}

				Method ctxGetProperty = args[0].getClass().getMethod("getProperty", String.class);
				
				Iterator i               = (Iterator) ctxGetAllPropertyNames.invoke(args[0]);
				while (i.hasNext()) {
					String name = (String)i.next();
					Object value = ctxGetProperty.invoke(args[0], name);
					reqHeaders.put(name, value);
				}
				
			}
			catch (Exception e) {
				Throwable t = e;
				if (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException)t).getTargetException();
				}
				s_logger.warn("HTTP PostProcess: " + spec + "." + AXIS_INVOKE + ": " + t);
			}
		
			// look for control headers
			StringBuffer     state     = new StringBuffer();
			// The URL prefers the JAX-RPC endpoint address property and falls back to
			// "transport.url". If both are missing, the operation reads "POST null".
			String url              = (String)reqHeaders.get("javax.xml.rpc.service.endpoint.address");
			if (url == null)
				url = (String)reqHeaders.get("transport.url");
			
			frame.setOperation("POST" + " " + url);
			frame.setDisplay(frame.getOperation());

			if (capturePayloads()) {
				state.append("<HTTP method='").append("POST").append("'>");
				state.append("<Method>").append("POST").append("</Method>");
				state.append("<Url>").append(StringUtils.toEscapedXMLString(url)).append("</Url>");
				// The status is the "transport.http.statusCode" property appended as is, so a
				// missing value appears as "null".
				state.append("<Status>").append(reqHeaders.get("transport.http.statusCode")).append("</Status>");
				state.append("<ResponseContentType>").append("text/xml").append("</ResponseContentType>");
				state.append("<RequestHeaders>");
					// The request headers listed are fixed values, not read from the message.
					state.append("<Header>");
					state.append("<Name>").append("Accept").append("</Name>");
					state.append("<Value>").append("application/soap+xml, application/dime, multipart/related, text/*").append("</Value>");
					state.append("</Header>");
					state.append("<Header>");
					state.append("<Name>").append("Content-Type").append("</Name>");
					state.append("<Value>").append("text/xml; charset=utf-8").append("</Value>");
					state.append("</Header>");
				state.append("</RequestHeaders>");
				state.append("<ResponseHeaders>");
				state.append("</ResponseHeaders>");
				state.append("</HTTP>");
				
				frame.setState(state.toString());

				// fake it til you make it
				Object rspMsg = null;
				try {
					 Method ctxGetRspMsg      = args[0].getClass().getMethod("getResponseMessage");
					 rspMsg                      = ctxGetRspMsg.invoke(args[0]);
				}
				catch (Exception e) {
					Throwable t = e;
					if (t instanceof InvocationTargetException) {
						t = ((InvocationTargetException)t).getTargetException();
					}
					s_logger.warn("HTTP PostProcess: " + spec + "." + AXIS_INVOKE + ": " + t);
				}
				// A missing response message returns early, after the state is set but before the
				// response and the arguments prefix.
				if (rspMsg == null)
				    return false;
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					Method writeTo     = rspMsg.getClass().getMethod("writeTo", OutputStream.class);							
					writeTo.invoke(rspMsg, baos);
				}
				catch (Exception e) {
					Throwable t = e;
					if (t instanceof InvocationTargetException) {
						t = ((InvocationTargetException)t).getTargetException();
					}
					
					s_logger.warn("HTTP PostProcess: " + spec + "." + AXIS_INVOKE + ": " + t);
				}
				frame.setResponse(baos.toString(StandardCharsets.UTF_8));
				
				frame.setArgumentsString("POST" + " " + url + " " + frame.getArgumentsString());
			}
				
		}
		
		// Axis2 send returns the response context, whose envelope text becomes the response when
		// present.
		if (AXIS2_CLIENT.equals(spec) && AXIS2_SEND.equals(method) && ret != null) {
            if (capturePayloads()) {

    		    Wrapper msgContext = new Wrapper(ret);
    			// fake it til you make it
    			Object envelope = msgContext.invoke("getEnvelope");
    			if (envelope != null) {
    				frame.setResponse(envelope.toString());
    			}
    		
            }
		}
		
		// For Spring, args[1] is expected to expose getUri and args[0] to be a MessageContext.
		// Each is checked before use, and failures are logged.
		if (SPRING_SENDER.equals(clazz) && SPRING_SENDRECV.equals(method) && args.length > 0) {
			frame.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
			if (args[1] != null) {
				try {
					Method getUri = args[1].getClass().getMethod("getUri");
					Object uri = getUri.invoke(args[1]);
					frame.setOperation("POST" + " " + uri);
					frame.setDisplay(frame.getOperation());
					if (capturePayloads()) {
						StringBuffer state     = new StringBuffer();
						state.append("<HTTP method='").append("POST").append("'>");
						state.append("<Method>").append("POST").append("</Method>");
						// The URI is XML-escaped, as in the other branches.
						state.append("<Url>").append(StringUtils.toEscapedXMLString(String.valueOf(uri))).append("</Url>");
						state.append("</HTTP>");

						frame.setState(state.toString());
					}
				} catch (Exception e) {
					Throwable t = e;
					if (t instanceof InvocationTargetException) {
						t = ((InvocationTargetException) t).getTargetException();
					}
					s_logger.warn("HTTP PostProcess: " + SPRING_SENDER + "." + SPRING_SENDRECV + ": " + t);
				}

			}
			// The request and response are serialized separately. A failure in one is logged
			// without stopping the other.
			if (capturePayloads() && args[0] != null && new Wrapper(args[0]).is(SPRING_MESSAGE_CTX)) {
				try {
					Method getRequest = args[0].getClass().getMethod("getRequest");
					Object request = getRequest.invoke(args[0]);
					Method writeTo = request.getClass().getMethod("writeTo", OutputStream.class);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					writeTo.invoke(request, baos);
					frame.setRequest(baos.toString("UTF-8"));
				} catch (Exception e) {
					s_logger.warn("HTTP PostProcess: " + SPRING_SENDER + "." + SPRING_SENDRECV + ": " + e.toString());
				}
				try {
					Method getResponse = args[0].getClass().getMethod("getResponse");
					Object response = getResponse.invoke(args[0]);
					Method writeTo = response.getClass().getMethod("writeTo", OutputStream.class);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					writeTo.invoke(response, baos);
					frame.setResponse(baos.toString("UTF-8"));
				} catch (Exception e) {
					Throwable t = e;
					if (t instanceof InvocationTargetException) {
						t = ((InvocationTargetException) t).getTargetException();
					}
					s_logger.warn("HTTP PostProcess: " + SPRING_SENDER + "." + SPRING_SENDRECV + ": " + t);
				}

			}
		}

        // CXF invoke. The URL comes from the constructor map first, then from the exchange's
        // endpoint address when the exchange is a Map. For example, the 5-argument form reads the
        // exchange from args[4], the 4-argument form from args[3].
        if (CXF_CLIENT.equals(spec) && CXF_INVOKE.equals(method) && args.length > 2) {
            frame.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);
            Object cfUrl = s_cfClients.get(src);
            String url = (cfUrl != null) ? cfUrl.toString() : null;
            if (url == null) {
                Object exchange = null;
                if (args.length == 4)
                    exchange = args[3];
                if (args.length == 5)
                    exchange = args[4];
                if (exchange instanceof Map) {
                    url = (String) ((Map)exchange).get("org.apache.cxf.message.Message.ENDPOINT_ADDRESS");
                }
            }

            frame.setOperation("POST" + " " + url);
            frame.setDisplay(frame.getOperation());
            if (capturePayloads()) {
                StringBuffer state     = new StringBuffer();
                state.append("<HTTP method='").append("POST").append("'>");
                state.append("<Method>").append("POST").append("</Method>");
                state.append("<Url>").append(StringUtils.toEscapedXMLString(String.valueOf(url))).append("</Url>");
                // Argument positions shift by one between the overloads. The 4-argument form has
                // the binding at 0, the context at 2 and the exchange at 3; the 5-argument form
                // has them at 1, 3 and 4.
                if (args.length == 4) {
                    state.append("<Binding>").append(args[0]).append("</Binding>");
                    state.append("<Context>").append(serialize(args[2])).append("</Context>");
                    state.append("<Exchange>").append(serialize(args[3])).append("</Exchange>");
                }
                if (args.length == 5) {
                    state.append("<Binding>").append(args[1]).append("</Binding>");
                    state.append("<Context>").append(serialize(args[3])).append("</Context>");
                    state.append("<Exchange>").append(serialize(args[4])).append("</Exchange>");
                }
                state.append("</HTTP>");

                frame.setState(state.toString());

                // The request is the serialized parameter array, found at args[1] in the
                // 4-argument form and args[2] in the 5-argument form.
                if (args[1] instanceof Object[])
                    frame.setRequest(serialize(args[1]));
                if (args[2] instanceof Object[])
                    frame.setRequest(serialize(args[2]));

                frame.setResponse(serialize(ret));
            }
        }

		// Every path through postProcess returns false.
		return false;
	}

	/**
	 * Feature name returned by getFeature.
	 */
	public static final String FEATURE = "HTTP Client";
}
