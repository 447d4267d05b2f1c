/*
 * Traces outgoing HTTP and SOAP client calls by hooking URLConnection, Apache HttpClient 3 and 4,
 * SOAP MimeHeaders, the Axis and IBM web service senders, CXF ClientImpl, IBM TCPConnLink and
 * Spring WebServiceTemplate. block handles the hooks that only tag or route a call. It adds a
 * generated lisaFrameID header to outgoing requests and copies local and remote addresses from the
 * thread's last socket send into the current TransactionFrame. preProcess tags Axis and IBM
 * requests and captures their body, and postProcess fills in the category, route, an XML state
 * summary, the request and the response. Two static stores link calls: CXF client URLs recorded at
 * construction are read at invoke, and the TCPConnLink stored after an IBM connect is read later
 * on the same thread when no socket send is available.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;
import com.obvelor.lisa.remote.transactions.wrappers.tcp.TCPConnLink;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.UUID;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * HTTP client interceptor, mostly for SOAP stuff.
 * 
 */
public class HTTPClientInterceptor extends AbstractInterceptor {
	/**
	 * Names compared against the method and spec arguments of the callbacks; several share a
	 * value, such as connect, invoke and addHeader, so the spec or instanceof check in each branch
	 * is what tells them apart.
	 */
	private static final String HTTP_CONNECT = "connect";
	private static final String HTTP_GET_INPUT_STREAM = "getInputStream";
	private static final String HTTP_GET_OUTPUT_STREAM = "getOutputStream";
	private static final String HTTP_CLIENTV4 = "org.apache.http.client.HttpClient";
	private static final String HTTP_CLIENTV4_EXECUTE = "execute";
	private static final String HTTP_MESSAGEV4 = "org.apache.http.HttpMessage";
	private static final String HTTP_MESSAGEV4_ADD_HEADER = "addHeader";
	private static final String HTTP_CLIENTV3_METHOD = "org.apache.commons.httpclient.HttpMethod";
	private static final String HTTP_CLIENTV3_ADD_HEADER = "setRequestHeader";
	private static final String HTTP_CLIENTV3_WRITE_REQUEST = "writeRequest";
	private static final String JAVAX_SOAP_MIME_HEADER = "javax.xml.soap.MimeHeaders";
	private static final String JAVAX_SOAP_MIME_HEADER_ADD = "addHeader";
	private static final String AXIS_SENDER = "org.apache.axis.transport.http.HTTPSender";
	private static final String AXIS_LISA_SENDER = "com.obvelor.lisa.ws.axis.LisaHTTPSender";
	private static final String IBM_WS_ENGINE = "com.ibm.ws.webservices.engine.WebServicesEngine";
	private static final String IBM_TCP_CONN_LINK = "com.ibm.ws.tcp.channel.impl.TCPConnLink";
	private static final String AXIS_INVOKE = "invoke";
	private static final String SPRING_SENDER = "org.springframework.ws.client.core.WebServiceTemplate";
	private static final String SPRING_MESSAGE_CTX = "org.springframework.ws.context.MessageContext";
	private static final String SPRING_SENDRECV = "doSendAndReceive";
	private static final String CXF_CLIENT = "org.apache.cxf.endpoint.ClientImpl";
	private static final String CXF_INVOKE = "invoke";
	private static final String IBM_TCP_CONNECT = "connect";
	/**
	 * Maps each intercepted CXF ClientImpl to the URL string passed to its constructor, or null;
	 * weak keys let an entry go with its client, and the synchronized wrapper lets the
	 * constructing and invoking threads share it.
	 */
	private static final Map<Object, String> s_cfClients = Collections.synchronizedMap(new WeakHashMap<Object, String>());
	/**
	 * Holds the wrapper of the last TCPConnLink connected on this thread; it is set when the
	 * connect hook fires with wayIn false and read by postProcess for the IBM engine, so both
	 * calls must run on the same thread for the route to be found.
	 */
	private static final ThreadLocal<TCPConnLink> s_tcpConnLink = new ThreadLocal<TCPConnLink>();

	/**
	 * @see com.obvelor.lisa.remote.transactions.Interceptor#loadRules()
	 */
	protected void loadRules() {
		// Each rule names a class, a method and its JVM descriptor; these three URLConnection
		// rules feed the instanceof branch of block.
		Rules.addIntercept("java.net.URLConnection", HTTP_CONNECT, "()V",
				false);
		Rules.addIntercept("java.net.URLConnection", HTTP_GET_INPUT_STREAM,
				"()Ljava/io/InputStream;", false);
		Rules.addIntercept("java.net.URLConnection", HTTP_GET_OUTPUT_STREAM,
				"()Ljava/io/OutputStream;", false);
		Rules
				.addIntercept(
						HTTP_CLIENTV4,
						HTTP_CLIENTV4_EXECUTE,
						"(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;",
						false);
		Rules
				.addIntercept(
						HTTP_CLIENTV4,
						HTTP_CLIENTV4_EXECUTE,
						"(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;",
						false);
		Rules.addIntercept(HTTP_MESSAGEV4, HTTP_MESSAGEV4_ADD_HEADER,
				"(Ljava/lang/String;Ljava/lang/String;)V", false);
		Rules.addIntercept(HTTP_CLIENTV3_METHOD, "execute",
				"(Lorg/apache/commons/httpclient/HttpState;Lorg/apache/commons/httpclient/HttpConnection;)I", false);
		Rules.addIntercept(HTTP_CLIENTV3_METHOD, HTTP_CLIENTV3_WRITE_REQUEST,
				"(Lorg/apache/commons/httpclient/HttpState;Lorg/apache/commons/httpclient/HttpConnection;)V", false);
		Rules.addIntercept(HTTP_CLIENTV3_METHOD, HTTP_CLIENTV3_ADD_HEADER,
				"(Ljava/lang/String;Ljava/lang/String;)V", false);
		Rules.addIntercept(JAVAX_SOAP_MIME_HEADER,
				JAVAX_SOAP_MIME_HEADER_ADD,
				"(Ljava/lang/String;Ljava/lang/String;)V", false);
		Rules.addIntercept(AXIS_SENDER, AXIS_INVOKE,
				"(Lorg/apache/axis/MessageContext;)V", false);
		Rules.addIntercept(AXIS_LISA_SENDER, AXIS_INVOKE,
				"(Lorg/apache/axis/MessageContext;)V", false);
		// The constructor rule lets block record the client's URL before any invoke on that
		// client.
		Rules.addIntercept(CXF_CLIENT, "<init>",
				"(Lorg/apache/cxf/Bus;Ljava/net/URL;Ljavax/xml/namespace/QName;Ljavax/xml/namespace/QName;Lorg/apache/cxf/endpoint/EndpointImplFactory;)V", false);
		Rules.addIntercept(CXF_CLIENT, CXF_INVOKE,
				"(Lorg/apache/cxf/endpoint/ClientCallback;Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)V",
				false);
		Rules
				.addIntercept(
						CXF_CLIENT,
						CXF_INVOKE,
						"(Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;",
						false);
		Rules.addIntercept(IBM_WS_ENGINE, AXIS_INVOKE,
				"(Lcom/ibm/ws/webservices/engine/MessageContext;)V", false);
		// Feeds s_tcpConnLink so that an IBM engine call can fall back to this connection's
		// addresses.
		Rules.addIntercept(IBM_TCP_CONN_LINK, IBM_TCP_CONNECT,
				"(Ljava/lang/Object;)V", false);
		// postProcess matches this rule by clazz rather than spec.
		Rules.addIntercept(SPRING_SENDER, SPRING_SENDRECV, "*", false);
	}

	/**
	 * @see com.obvelor.lisa.remote.transactions.Interceptor#block(boolean,
	 *      java.lang.Object, java.lang.String, java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.Object[],
	 *      java.lang.Object)
	 */
	public boolean block(boolean wayIn, Object src, String spec, String clazz,
			String method, String signature, Object[] args, Object ret) {
		// Every URLConnection is handled here and returns true, but only an HttpURLConnection gets
		// frame work; the protocol hint is set to 20 when wayIn is true and reset to 0 otherwise.
		if (src instanceof URLConnection) {
			TransactionDispatcher.setProtocolHint(wayIn ? 20 : 0);

			if (src instanceof HttpURLConnection) {
				if ((HTTP_GET_INPUT_STREAM.equals(method) || HTTP_GET_OUTPUT_STREAM
						.equals(method)) || HTTP_CONNECT.equals(method)) {
					TransactionFrame frame = TransactionDispatcher
							.getCurrentFrame();
					if (wayIn) {
						// Only the first matching call on an untagged frame adds the header; once
						// the frame is instrumented, later connect or stream calls on it skip
						// this.
						if (frame != null && !frame.isInstrumented()) {
							HttpURLConnection con = (HttpURLConnection) src;
							// The URLConnection request-property methods throw
							// IllegalStateException once the connection is open; the catch then
							// leaves the frame untagged, because setFrameId and setInstrumented
							// come after them.
							try {
								String frameId = con.getRequestProperty("lisaFrameID");
								// An ID already present on the request is kept as the header, and
								// the frame takes that same ID.
								if (frameId == null) {
									frameId = UUID.newUUID();
									con.addRequestProperty(
											"lisaFrameID", frameId);
								}
								frame.setFrameId(frameId);
								frame.setInstrumented(true);
							} catch (Exception ignored) {
							}
						}
					} else {
						// sending: use the sockets TCP hook to determine the
						// route
						if (frame != null) {
							// The route is whatever socket send this thread made last, so it is
							// read on the pass with wayIn false, after the data has gone out.
							SocketMessage msg = SocketMessage
									.getLastSend();
							frame.setLocalIP(msg.getLocalIP());
							frame.setLocalPort(msg.getLocalPort());
							frame.setRemoteIP(msg.getRemoteIP());
							frame.setRemotePort(msg.getRemotePort());
							frame.setOutgoing(true);

							// make frame have unique ID based on message
							if (!frame.isInstrumented() && !msg.isEmpty()) {
								// A header-tagged frame keeps its UUID; otherwise the ID comes
								// from sendHash of the sent data, and an empty message leaves the
								// ID unchanged.
								frame.setFrameId(msg.sendHash());
							}
						}
					}
				}
			}

			return true;
		} else if (HTTP_CLIENTV3_METHOD.equals(spec) && "writeRequest".equals(method)) {
			// Matched by spec and method name, so it covers the v3 writeRequest rule; only the
			// pass with wayIn false does frame work.
			TransactionDispatcher.setProtocolHint(wayIn ? 20 : 0);

			// sending: use the sockets TCP hook to determine the route
			if (!wayIn) {
				SocketMessage msg = SocketMessage.getLastSend();
				// An empty last send leaves the frame untouched, route and category included;
				// unlike the URLConnection branch, the category is forced to 20 here.
				if (!msg.isEmpty()) {
					TransactionFrame frame = TransactionDispatcher
					.getCurrentFrame();
					if (frame != null) {
						if (!frame.isInstrumented()) {
							frame.setFrameId(msg.sendHash());
						}
						frame.setCategory(20);
						frame.setLocalIP(msg.getLocalIP());
						frame.setLocalPort(msg.getLocalPort());
						frame.setRemoteIP(msg.getRemoteIP());
						frame.setRemotePort(msg.getRemotePort());
						frame.setOutgoing(true);
					}
				}
			}
			return true;
		} else if (HTTP_MESSAGEV4.equals(spec) && HTTP_MESSAGEV4_ADD_HEADER.equals(method)
				|| HTTP_CLIENTV3_METHOD.equals(spec) && HTTP_CLIENTV3_ADD_HEADER.equals(method)
				|| JAVAX_SOAP_MIME_HEADER.equals(spec) && JAVAX_SOAP_MIME_HEADER_ADD.equals(method)) {
			// Fires when application code adds a header to an HttpClient 4 message, an HttpClient
			// 3 method or SOAP MimeHeaders, and piggybacks a lisaFrameID header on the same
			// object.
			TransactionFrame frame = TransactionDispatcher.getCurrentFrame();
			// only tag the request if the frame has a parent or is not a
			// server entry point frame
			if (wayIn
					&& frame != null && !frame.isInstrumented()
					&& (frame.getParent() != null || !frame.isIncoming())) {
				try {
					String frameId = UUID.newUUID();
					Method addHeader = null;
					try {
						// setHeader(String, String) is tried first; the fallback looks up
						// setRequestHeader, and if that is missing too, the outer catch resets the
						// frame.
						addHeader = src.getClass().getMethod("setHeader",
							new Class[] { String.class, String.class });
					} catch (NoSuchMethodException nsme) {
						// probably org.apache.commons.httpclient.HttpMethod
						addHeader = src.getClass().getMethod(HTTP_CLIENTV3_ADD_HEADER,
							new Class[] { String.class, String.class });
					}
					// Marked before the reflective call so that, if that call is itself an
					// intercepted setRequestHeader, the re-entrant block sees an instrumented
					// frame and does not tag again.
					frame.setInstrumented(true);

					addHeader.invoke(src, new Object[] {
							"lisaFrameID", frameId });
					// The frame ID is set only after the header write succeeds, so the frame and
					// the header carry the same UUID.
					frame.setFrameId(frameId);
				} catch (Exception ignored) {
					// Clearing the flag lets a later header call on this frame retry the tagging.
					frame.setInstrumented(false);
				}
			}
			return true;
		} else if( CXF_CLIENT.equals( spec ) && "<init>".equals( method ) ) {
			if( wayIn ) {
				// args[1] is the java.net.URL from the constructor descriptor; null is stored when
				// it is absent, and postProcess then falls back to the exchange.
				s_cfClients.put( src, args[1] != null ? args[1].toString() : null );
			}
			return true;
		} else if ( IBM_TCP_CONN_LINK.equals( spec ) && IBM_TCP_CONNECT.equals( method ) ) {
			if( !wayIn ) {
				// Stored only when wayIn is false; a later connect on the same thread replaces it.
				s_tcpConnLink.set( new TCPConnLink( src ) );
			}
			return true;
		}

		return false;
	}

	/**
	 * @see com.obvelor.lisa.remote.transactions.Interceptor#preProcess(com.obvelor.lisa.remote.transactions.TransactionFrame,
	 *      java.lang.Object, java.lang.String, java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.Object[],
	 *      java.lang.Object)
	 */
	public boolean preProcess(TransactionFrame frame, Object src, String spec,
			String clazz, String method, String signature, Object[] args,
			Object ret) {
		// Axis / IBM web service request
		if ((AXIS_SENDER.equals(spec) || AXIS_LISA_SENDER.equals(spec) || IBM_WS_ENGINE.equals(spec)) && AXIS_INVOKE.equals(method) && args.length == 1) {
			// Matches invoke(MessageContext) on the two Axis senders and the IBM engine;
			// postProcess copies this category 22 onto HttpClient 4 frames whose parent has it.
			frame.setCategory(22);
			frame.setOutgoing(true);
			Object msg = null;
			Object mimeHeaders = null;
			try {
				// The message and its MimeHeaders are reached by reflection, args[0].getMessage()
				// then getMimeHeaders(); a failure is logged and leaves one of them null.
				Method ctxGetMsg = args[0].getClass().getMethod(
						"getMessage", null);
				msg = ctxGetMsg.invoke(args[0], null);
				Method getMimeHeaders = msg.getClass().getMethod(
						"getMimeHeaders", null);
				mimeHeaders = getMimeHeaders.invoke(msg, null);
			} catch (Exception ex) {
				Log.getLogger().warn(
						"HTTP PreProcess: " + spec + "." + method + (": "
								+ ex.toString()));
			}
			// Without both objects the frame gets no ID and stays uninstrumented, although its
			// category and outgoing flag remain set.
			if (msg == null || mimeHeaders == null)
				return false;

			// give the frame an ID and pass it on as a header
			String frameId = UUID.newUUID();
			// The ID and the instrumented flag are set before the header is added, so a failing
			// addHeader still leaves the frame tagged, just without the header on the request.
			frame.setFrameId(frameId);
			frame.setInstrumented(true);

			try {
				Method addHeader = mimeHeaders.getClass().getMethod(
						"addHeader",
						new Class[] { String.class, String.class });
				addHeader.invoke(mimeHeaders, new Object[] {
						"lisaFrameID", frameId });
			} catch (Exception ex) {
				Log.getLogger().warn(
						"HTTP PreProcess: " + spec + "." + method + (": "
								+ ex.toString()));
			}
			if( IBM_WS_ENGINE.equals( spec ) ) {
				// also pass the frame ID as a request transport property
				try {
					Method setProperty = args[0].getClass().getMethod( "setProperty",
							new Class[] { String.class, Object.class } );
	
					// The raw map holds one entry, lisaFrameID mapped to the same UUID, and is set
					// under the WebSphere request transport properties key.
					Map lisaKey = new HashMap();
					lisaKey.put( "lisaFrameID", frameId );
	
					setProperty.invoke( args[0],
							new Object[] {
									"com.ibm.websphere.webservices.requestTransportProperties",
									lisaKey } );
				} catch( Exception ex ) {
					Log.getLogger().warn("HTTP PreProcess: " + spec + "." + method + (": " + ex.toString()));
				}
			}

			// writeTo serializes the whole message into the buffer; if it throws, the request is
			// whatever bytes were written before the failure, possibly none.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				Method writeTo = msg.getClass().getMethod("writeTo",
						new Class[] { OutputStream.class });
				writeTo.invoke(msg, new Object[] { baos });
			} catch (Exception ex) {
				Log.getLogger().warn(
						"HTTP PreProcess: " + spec + "." + method + (": "
								+ ex.toString()));
			}

			// Decoded as UTF-8, like the Spring branch.
			frame.setRequest(baos.toString(StandardCharsets.UTF_8));
		}
		// preProcess returns false on every path, including after a request has been captured.
		return false;
	}

	/**
	 * @see com.obvelor.lisa.remote.transactions.Interceptor#postProcess(com.obvelor.lisa.remote.transactions.TransactionFrame,
	 *      java.lang.Object, java.lang.String, java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.Object[],
	 *      java.lang.Object)
	 */
	public boolean postProcess(TransactionFrame frame, Object src, String spec,
			String clazz, String method, String signature, Object[] args,
			Object ret) {
		// find the local and remote port of the 'last' socket message (should
		// still be on this thread)
		if (HTTP_CLIENTV4.equals(spec) && HTTP_CLIENTV4_EXECUTE.equals(method)) {
			// Example: an HttpClient 4 execute inside an Axis invoke frame has a parent of
			// category 22, so it ends as 22; with no parent, or a parent of any other category, it
			// stays 20.
			frame.setCategory(20);
			if (frame.getParent() != null
					&& frame.getParent().getCategory() == 22)
				frame.setCategory(22);
			// Unlike the Axis branch, the route is copied even when the last send is empty; only
			// the frame ID waits for a non-empty message.
			SocketMessage msg = SocketMessage.getLastSend();
			frame.setLocalIP(msg.getLocalIP());
			frame.setLocalPort(msg.getLocalPort());
			frame.setRemoteIP(msg.getRemoteIP());
			frame.setRemotePort(msg.getRemotePort());
			frame.setOutgoing(true);

			// make frame have unique ID based on message
			if (!frame.isInstrumented() && !msg.isEmpty()) {
				frame.setFrameId(msg.sendHash());
			}
		}

		// Axis / IBM web service response
		if ((AXIS_SENDER.equals(spec) || AXIS_LISA_SENDER.equals(spec) || IBM_WS_ENGINE.equals(spec)) && AXIS_INVOKE.equals(method) && args.length == 1) {
			// The socket route wins. Only when no send was seen and the spec is the IBM engine
			// does the thread's TCPConnLink supply the addresses; for the Axis senders the route
			// is then left as it was.
			SocketMessage smsg = SocketMessage.getLastSend();
			if( !smsg.isEmpty() ) {
				frame.setLocalIP(smsg.getLocalIP());
				frame.setLocalPort(smsg.getLocalPort());
				frame.setRemoteIP(smsg.getRemoteIP());
				frame.setRemotePort(smsg.getRemotePort());
			} else if( IBM_WS_ENGINE.equals( spec ) ) {
				TCPConnLink tcpConnLink = ( TCPConnLink) s_tcpConnLink.get();
				if( tcpConnLink != null ) {
					frame.setLocalIP( tcpConnLink.getLocalAddress() );
					frame.setRemoteIP( tcpConnLink.getRemoteAddress() );
					frame.setLocalPort( tcpConnLink.getLocalPort() );
					frame.setRemotePort( tcpConnLink.getRemotePort() );
				}
			}
			frame.setOutgoing(true);
			// The state is a small XML document with a fixed POST, status 200 and text/xml, e.g.
			// <HTTP
			// method='POST'><Method>POST</Method><Status>200</Status><ResponseContentType>text/xml</ResponseContentType><WSDLHeaders>...</WSDLHeaders><Url>...</Url></HTTP>.
			StringBuffer state = new StringBuffer();
			String method2 = "POST";
			String url = "";
			state.append("<HTTP method='").append(method2).append("'>");
			state.append("<Method>").append(method2).append("</Method>");
			state.append("<Status>").append(
					HttpURLConnection.HTTP_OK).append("</Status>");
			state.append("<ResponseContentType>").append("text/xml").append(
					"</ResponseContentType>");
			state.append("<WSDLHeaders>");
			try {
				Method ctxGetAllPropertyNames = null;
				// Axis contexts expose getAllPropertyNames; the fallback covers a context that
				// only has getPropertyNames.
				try {
					ctxGetAllPropertyNames = args[0].getClass()
							.getMethod("getAllPropertyNames", null);
				} catch(NoSuchMethodException nsme) {
					// probably com.ibm.ws.webservices.engine.MessageContext
					ctxGetAllPropertyNames = args[0].getClass()
							.getMethod("getPropertyNames", null);
				}
				Method ctxGetProperty = args[0].getClass().getMethod(
						"getProperty", new Class[] { String.class });
				Iterator i = (Iterator) ctxGetAllPropertyNames.invoke(
						args[0], null);
				// Every property becomes an escaped Header entry, and a null value is written as
				// an empty Value; if both URL keys are present, the one iterated last sets url.
				while (i.hasNext()) {
					String name = (String) i.next();
					Object value = ctxGetProperty.invoke(args[0],
							new Object[] { name });
					if (("transport.url".equals(name) || "javax.xml.rpc.service.endpoint.address"
							.equals(name))
							&& value != null) {
						url = value.toString();
					}
					state.append("<Header>");
					state.append("<Name>").append(
							StringUtils.toEscapedXMLString(name)).append(
							"</Name>");
					state.append("<Value>").append(
							StringUtils
							.toEscapedXMLString(value != null ? value
									.toString() : "")).append(
									"</Value>");
					state.append("</Header>");
				}
			} catch (Exception ex) {
				// If iteration fails partway, the headers already appended stay, and the closing
				// tags below still complete the summary.
				Log.getLogger().warn(
						"HTTP PostProcess: " + spec + "." + method + (": "
								+ ex.toString()));
			}
			state.append("</WSDLHeaders>");
			state.append("<Url>").append(StringUtils.toEscapedXMLString(url))
					.append("</Url>");
			state.append("</HTTP>");

			// The state is stored before the response lookup, so it is kept even when no response
			// message is found.
			frame.setState(state.toString());
			Object msg = null;
			try {
				Method ctxGetRspMsg = args[0].getClass().getMethod(
						"getResponseMessage", null);
				msg = ctxGetRspMsg.invoke(args[0], null);
			} catch (Exception ex) {
				Log.getLogger().warn(
						"HTTP PostProcess: " + spec + "." + method + (": "
								+ ex.toString()));
			}
			// A missing response message returns without setting a response.
			if (msg == null)
				return false;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				Method writeTo = msg.getClass().getMethod("writeTo",
						new Class[] { OutputStream.class });
				writeTo.invoke(msg, new Object[] { baos });
			} catch (Exception ex) {
				Log.getLogger().warn(
						"HTTP PostProcess: " + spec + "." + method + (": "
								+ ex.toString()));
			}
			// A failing writeTo leaves a partial or empty response rather than none.
			frame.setResponse(baos.toString(StandardCharsets.UTF_8));
		}
		
		// Spring *WS*
		if (SPRING_SENDER.equals(clazz) && SPRING_SENDRECV.equals(method)
				&& args.length > 0) {
			// Matched by clazz, not spec; category 80 is set even if the reflection below fails.
			frame.setCategory(80);
			if (args[1] != null) {
				try {
					// The second argument's getUri() gives the URL; String.valueOf turns a null
					// URI into the text null, and this state holds only Method and Url.
					Method getUri = args[1].getClass().getMethod("getUri",
							(Class[]) null);
					Object uri = getUri.invoke(args[1], (Object[]) null);
					StringBuffer state = new StringBuffer();
					String method2 = "POST";

					state.append("<HTTP method='").append(method2).append("'>");
					state.append("<Method>").append(method2).append("</Method>");
					state.append("<Url>").append(StringUtils.toEscapedXMLString(String.valueOf(uri))).append("</Url>");

					state.append("</HTTP>");

					frame.setState(state.toString());
				} catch (Exception ex) {
					Log.getLogger().warn(
							"HTTP PostProcess: " + clazz + "." + method
							+ (": " + ex.toString()));
				}
			}
			// The context is read only when its runtime class name equals the Spring
			// MessageContext name exactly; request and response each have their own try, so a
			// failure reading one does not skip the other.
			if (args[0] != null && SPRING_MESSAGE_CTX.equals(args[0].getClass().getName())) {
				//request
				try {
					Method getRequest = args[0].getClass().getMethod("getRequest", (Class[]) null);
					Object request = getRequest.invoke(args[0], (Object[]) null);

					// get soap body to save as request
					Method writeTo = request.getClass().getMethod("writeTo", new Class[] { OutputStream.class });
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					writeTo.invoke(request, new Object[] { baos });
					frame.setRequest(baos.toString("UTF-8"));
				} catch (Exception ex) {
					Log.getLogger().warn(
							"HTTP PostProcess: " + clazz + "." + method
							+ (": " + ex.toString()));
				}

				//response
				try {
					Method getResponse = args[0].getClass().getMethod("getResponse", (Class[]) null);
					Object response = getResponse.invoke(args[0], (Object[]) null);

					// get soap body to save as response
					Method writeTo = response.getClass().getMethod("writeTo", new Class[] { OutputStream.class });
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					writeTo.invoke(response, new Object[] { baos });
					frame.setResponse(baos.toString("UTF-8"));
				} catch (Exception ex) {
					Log.getLogger().warn("HTTP PostProcess: " + clazz + "." + method + (": " + ex.toString()));
				}
			}
		}
		// Covers both CXF invoke overloads: four arguments (operation, parameters, context,
		// exchange), and five with a leading callback.
		if( CXF_CLIENT.equals( spec ) && CXF_INVOKE.equals( method ) && args.length > 2 ) {
			frame.setCategory( 20 );

			String method2 = "POST";
			// The URL that block recorded at construction is preferred; a missing or null entry
			// falls back to the exchange.
			String url = ( String) s_cfClients.get( src );
			if( url == null ) {
				// no URL recorded at construction: use the exchange's
				// endpoint address
				Object exchange = null;
				if( args.length == 4 ) {
					exchange = args[3];
				}
				if( args.length == 5 ) {
					exchange = args[4];
				}
				// The exchange is read as a Map under the CXF endpoint address key; if it is not a
				// Map or has no such entry, url stays null and the Url element holds the text
				// null.
				if( exchange instanceof Map ) {
					url = ( String) ( ( Map) exchange ).get( "org.apache.cxf.message.Message.ENDPOINT_ADDRESS" );
				}
			}

			StringBuffer state = new StringBuffer();
			state.append( "<HTTP method='" ).append( method2 ).append( "'>" );
			state.append( "<Method>" ).append( method2 ).append( "</Method>" );
			state.append( "<Url>" ).append( StringUtils.toEscapedXMLString( String.valueOf( url ) ) ).append( "</Url>" );
			// Indices shift by one between the overloads: with four arguments the binding, context
			// and exchange are args[0], args[2] and args[3]; with five they are args[1], args[3]
			// and args[4].
			if( args.length == 4 ) {
				state.append( "<Binding>" ).append( args[0] ).append( "</Binding>" );
				state.append( "<Context>" ).append( serialize( args[2] ) ).append( "</Context>" );
				state.append( "<Exchange>" ).append( serialize( args[3] ) ).append( "</Exchange>" );
			}
			if( args.length == 5 ) {
				state.append( "<Binding>" ).append( args[1] ).append( "</Binding>" );
				state.append( "<Context>" ).append( serialize( args[3] ) ).append( "</Context>" );
				state.append( "<Exchange>" ).append( serialize( args[4] ) ).append( "</Exchange>" );
			}
			state.append( "</HTTP>" );

			frame.setState( state.toString() );

			// Only one of these checks matches per overload. With four arguments args[1] is the
			// parameter array and args[2] is the context map. With five, args[1] is the operation
			// info and args[2] is the parameter array.
			if( args[1] instanceof Object[] ) {
				frame.setRequest( serialize( args[1] ) );
			}
			
			if( args[2] instanceof Object[] ) {
				frame.setRequest( serialize( args[2] ) );
			}
			
			frame.setResponse( serialize( ret ) );
		}

		// postProcess, like preProcess, returns false on every path.
		return false;
	}
}
