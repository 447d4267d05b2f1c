package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.UUID;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * <p>
 * WMInterceptor.java<br>
 * Description: Interceptor for webMethods
 */
public class WMInterceptor extends AbstractInterceptor
{

	// ****** Intercepted methods ******
	// com.wm.app.b2b.server.ServiceManager.invoke
	// com.wm.app.b2b.server.HTTPInvokeHandler._process
	// com.wm.app.b2b.server.HTTPHandler.process
	// com.wm.net.HttpContext.post
	// com.wm.net.HttpInputStream.read
	// com.wm.net.HttpOutputStream.write
	// com.wm.app.b2b.server.HTTPResponse.<init> - save the mapping between the output stream and the HTTPResponse

	/**
	 * WM Service Manager class name
	 */
	private static final String WM_SERVICE_MANAGER = "com.wm.app.b2b.server.ServiceManager";

	/**
	 * IData interface class name
	 */
	private static final String WM_IDATA = "com.wm.data.IData";

	/**
	 * IDataUtil class name
	 */
	private static final String WM_IDATA_UTIL = "com.wm.data.IDataUtil";

	/**
	 * IDataCursor class name
	 */
	private static final String WM_IDATA_CURSOR = "com.wm.data.IDataCursor";

	/**
	 * IDataXMLCoder class name
	 */
	private static final String WM_IDATA_XML_CODER = "com.wm.util.coder.IDataXMLCoder";

	/**
	 * Method to invoke WM server services
	 */
	private static final String WM_INVOKE = "invoke";

	/**
	 * Method for encoding to XML
	 */
	private static final String WM_ENCODE = "encode";

	/**
	 * Method for getting the cursor from a data packet
	 */
	private static final String WM_GET_CURSOR = "getCursor";

	/**
	 * "get" method
	 */
	private static final String WM_GET = "get";

	/**
	 * "remove" method
	 */
	private static final String WM_REMOVE = "remove";

	/**
	 * HTTP context class
	 */
	private static final String WM_HTTP_CONTEXT = "com.wm.net.HttpContext";

	/**
	 * "post" method for HTTP context
	 */
	private static final String WM_HTTP_POST = "post";

	/**
	 * HttpInputStream class name
	 */
	private static final String WM_HTTP_INPUT_STREAM = "com.wm.net.HttpInputStream";

	/**
	 * Read method for HTTP stream
	 */
	private static final String WM_HTTP_STREAM_READ = "read";

	/**
	 * HttpOutputStream class name
	 */
	private static final String WM_HTTP_OUTPUT_STREAM = "com.wm.net.HttpOutputStream";

	/**
	 * Write method for HTTP stream
	 */
	private static final String WM_HTTP_STREAM_WRITE = "write";

	/**
	 * WM's ProtocolState class name
	 */
	private static final String WM_PROTOCOL_STATE = "com.wm.app.b2b.server.ProtocolState";

	/**
	 * ProtocolState method
	 */
	private static final String WM_PROTOCOL_STATE_GET_REQ_HDR = "getReqHdr";

	/**
	 * ProtocolState method
	 */
	private static final String WM_PROTOCOL_STATE_GET_PROTOCOL = "getProtocol";

	/**
	 * ProtocolState method
	 */
	private static final String WM_PROTOCOL_STATE_GET_HOST = "getHostAddr";

	/**
	 * ProtocolState method
	 */
	private static final String WM_PROTOCOL_STATE_GET_PORT = "getPort";

	/**
	 * ProtocolState method
	 */
	private static final String WM_PROTOCOL_STATE_GET_PATH = "getRequestUrl";

	/**
	 * ProtocolState method
	 */
	private static final String WM_PROTOCOL_STATE_GET_QUERY = "getHttpRequestUrlQuery";

	/**
	 * ProtocolState method
	 */
	private static final String WM_PROTOCOL_STATE_GET_REQUEST = "getRequest";

	/**
	 * ProtocolState method
	 */
	private static final String WM_PROTOCOL_STATE_GET_RESPONSE = "getResponse";

	/**
	 * HttpHeader class name
	 */
	private static final String WM_HTTP_HEADER = "com.wm.net.HttpHeader";

	/**
	 * HttpHeader method
	 */
	private static final String WM_HTTP_HEADER_GET_REQUEST_TYPE = "getRequestType";

	/**
	 * HttpHeader field
	 */
	private static final String WM_HTTP_HEADER_REQUEST_TYPE_STR = "reqStrType";

	/**
	 * HttpHeader method
	 */
	private static final String WM_HTTP_HEADER_GET_NUM_FIELDS = "getNumFields";

	/**
	 * HttpHeader method
	 */
	private static final String WM_HTTP_HEADER_GET_FIELD_NAME = "getFieldName";

	/**
	 * HttpHeader method
	 */
	private static final String WM_HTTP_HEADER_GET_FIELD_VALUE = "getFieldValue";

	/**
	 * HTTPRequest class name
	 */
	private static final String WM_HTTP_REQUEST = "com.wm.app.b2b.server.HTTPRequest";

	/**
	 * Get the input stream from an HTTP request or response
	 */
	private static final String WM_HTTP_REQUEST_GET_INPUT_STREAM = "getInputStream";

	/**
	 * IData interface
	 */
	private static Class s_iData;

	/**
	 * IDataCursor class
	 */
	private static Class s_iDataCursor;

	/**
	 * IDataUtil class
	 */
	private static Class s_iDataUtil;

	/**
	 * IDataXMLCoder class
	 */
	private static Class s_iDataXMLCoder;

	/**
	 * Encode method on IDataXMLCoder of an IData object
	 */
	private static Method s_encode;

	/**
	 * getCursor method on IData
	 */
	private static Method s_getCursor;

	/**
	 * get method on IDataUtil
	 */
	private static Method s_get;

	/**
	 * remove method on IDataUtil
	 */
	private static Method s_remove;

	/**
	 * ProtocolState class
	 */
	private static Class c_ProtocolState;

	/**
	 * ProtocolState getReqHdr method
	 */
	private static Method m_getReqHdr;

	/**
	 * ProtocolState getProtocol method
	 */
	private static Method m_getProtocol;

	/**
	 * ProtocolState getHostAddr method
	 */
	private static Method m_getHostAddr;

	/**
	 * ProtocolState getPort method
	 */
	private static Method m_getPort;

	/**
	 * ProtocolState getRequestUrl method
	 */
	private static Method m_getRequestUrl;

	/**
	 * ProtocolState getHttpRequestUrlQuery method
	 */
	private static Method m_getHttpRequestUrlQuery;

	/**
	 * ProtocolState getRequest method
	 */
	private static Method m_getRequest;

	/**
	 * ProtocolState getResponse method
	 */
	private static Method m_getResponse;

	/**
	 * HttpHeader class
	 */
	private static Class c_HttpHeader;

	/**
	 * HttpHeader getRequestType method
	 */
	private static Method m_getRequestType;

	/**
	 * HttpHeader reqStrType field
	 */
	private static Field f_reqStrType;

	/**
	 * HttpHeader getNumFields method
	 */
	private static Method m_getNumFields;

	/**
	 * HttpHeader getFieldName method
	 */
	private static Method m_getFieldName;

	/**
	 * HttpHeader getFieldValue method
	 */
	private static Method m_getFieldValue;

	/**
	 * HTTPRequest class
	 */
	private static Class c_HttpRequest;

	/**
	 * HTTPRequest getInputStream method
	 */
	private static Method m_getInputStream;

	/**
	 * Response stream map for getting parent frame.
	 */
	private static final Map s_responseInputstreamMap = Collections.synchronizedMap(new WeakHashMap());

	/**
	 * Request stream map for getting parent frame.
	 */
	private static final Map s_requestInputstreamMap = Collections.synchronizedMap(new WeakHashMap());

	/**
	 * Response stream map for getting parent frame
	 */
	private static final Map s_responseOutputstreamMap = Collections.synchronizedMap(new WeakHashMap());

	/**
	 * HTTPResponse to output stream mapping.
	 */
	private static final Map s_httpResponseToOutputStream = Collections.synchronizedMap(new WeakHashMap());

	/**
	 * Response class name
	 */
	private static final String WM_HTTP_RESPONSE = "com.wm.app.b2b.server.HTTPResponse";

	/**
	 * Handler class name to intercept
	 */
	private static final String WM_HTTP_HANDLER = "com.wm.app.b2b.server.HTTPHandler";

	/**
	 * Load the required intercept rules
	 */
	@Override
	protected void loadRules()
	{
		Rules.addIntercept("com.wm.app.b2b.server.HTTPInvokeHandler", "_process",
		    "(Lcom/wm/app/b2b/server/ProtocolState;Lcom/wm/app/b2b/server/ContentHandler;Lcom/wm/lang/ns/NSName;)Z",
		    false);
		Rules.addIntercept("com.wm.app.b2b.server.ServiceManager", "invoke",
		    "(Lcom/wm/app/b2b/server/BaseService;Lcom/wm/data/IData;Z)Lcom/wm/data/IData;", false);

		Rules.addIntercept(WM_HTTP_HANDLER, "process", "(Lcom/wm/app/b2b/server/ProtocolState;)Z", false);
		Rules.addIntercept(WM_HTTP_CONTEXT, WM_HTTP_POST,
		    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/io/InputStream;", false);
		Rules.addIntercept(WM_HTTP_CONTEXT, WM_HTTP_POST,
		    "(Ljava/lang/String;[BLjava/lang/String;)Ljava/io/InputStream;", false);
		Rules.addIntercept(WM_HTTP_INPUT_STREAM, WM_HTTP_STREAM_READ, "()I", false);
		Rules.addIntercept(WM_HTTP_INPUT_STREAM, WM_HTTP_STREAM_READ, "([BII)I", false);
		Rules.addIntercept(WM_HTTP_OUTPUT_STREAM, WM_HTTP_STREAM_WRITE, "*", false);
		Rules.addIntercept(WM_HTTP_RESPONSE, "<init>", "(Lcom/wm/net/HttpOutputStream;)V", false);
		Rules.addIntercept(WM_HTTP_RESPONSE, "<init>", "(Ljava/io/OutputStream;)V", false);

	}

	/**
	 * Execute the interception before the target code is run.
	 *
	 * @param frame
	 *            Transaction being processed
	 * @param src
	 *            Object instance being intercepted
	 * @param spec
	 *            class name declared in instrumentation
	 * @param clazz
	 *            Runtime class name of the object being intercepted
	 * @param method
	 *            Method being intercepted
	 * @param signature
	 *            Signature of the method being intercepted
	 * @param args
	 *            Arguments passed to the method being intercepted
	 * @param ret
	 *            Return value from the target method.
	 *
	 * @see AbstractInterceptor#preProcess(TransactionFrame, java.lang.Object,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 *      java.lang.Object[], java.lang.Object)
	 *
	 * @return boolean indicating if further intercepting should be aborted.
	 */
	@Override
	public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method,
	    String signature, Object args[], Object ret)
	{
		// Service invocations are handled here and return early, so the HTTP handler branch below
		// never runs for them.
		if (WM_SERVICE_MANAGER.equals(clazz) && WM_INVOKE.equals(method))
		{
			// This is the entry point for internal services
			// We are interested in seeing the data packet
			try
			{
				// Nothing is done when the webMethods classes cannot be resolved; args[1] is the
				// IData pipeline passed to invoke.
				if (initWM())
				{
					if (args[1] != null)
					{
						// Look for the root frame
						TransactionFrame root = TransactionDispatcher.getRootFrame();

						// if parent frame id exists, then this is an instrumented call
						// need to get global root state, RemoteIP, and clear out the frame id from the Data packet
						if (root != null && !root.isInstrumented())
						{
							// The lisaFrame keys are removed from the pipeline after reading so
							// the service never sees them in its input.
							Object iDataCursor = s_getCursor.invoke(args[1]);

							String parentId = (String)s_get.invoke(null, new Object[]
							{iDataCursor, "lisaFrameID"});
							if (parentId != null)
							{
								s_remove.invoke(null, new Object[]
								{iDataCursor, "lisaFrameID"});
							}

							// Check if incoming is from a global root
							Boolean isRoot = (Boolean)s_get.invoke(null, new Object[]
							{iDataCursor, "lisaFrameRoot"});

							// If this is flagged as root, let it take care of this, but reset so it isn't output
							if (isRoot != null)
							{
								s_remove.invoke(null, new Object[]
								{iDataCursor, "lisaFrameRoot"});
							}

							// get the remote IP address
							String remoteIP = (String)s_get.invoke(null, new Object[]
							{iDataCursor, "lisaFrameRemoteIP"});

							// remove the field to prevent problems here
							if (remoteIP != null)
							{
								s_remove.invoke(null, new Object[]
								{iDataCursor, "lisaFrameRemoteIP"});
							}

							root.setLocalIP(new AgentInfo2().getIp());
							root.setRemoteIP(remoteIP);
							// A missing root flag counts as false.
							root.setGlobalRoot(isRoot != null ? isRoot.booleanValue() : false);
							// If a frame id is sent, then it is instrumented
							root.setInstrumented(parentId != null);
							root.setAsynchronous(true);
							root.setIncoming(true);
							// With no incoming frame id a new UUID starts the transaction; the
							// transaction id always equals the parent id here.
							root.setParentId(parentId == null ? UUID.newUUID() : parentId);
							root.setTransactionId(root.getParentId());
							root.pushTransactionId();
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.getLogger().error("Unable to look for frame id", e);

			}
			// Because we override this frame (unless it was instrumented), do not process subclass interceptors
			frame.setCategory(TransactionFrame.CATEGORY_WM);
			// The service name and encoded pipeline are recorded only when capture is on and the
			// pipeline is present.
			if ((TransactionDispatcher.isCaptureRequestResponse()) && (initWM()) && (args[1] != null))
			{
				frame.setState("<Service>" + StringUtils.toEscapedXMLString(String.valueOf(args[0])) + "</Service>");

				// if opt to capture request/response
				if (TransactionDispatcher.isCaptureRequestResponse()) frame.setRequest(encode(args[1]));
			}
			return false;
		}
		else if (WM_HTTP_HANDLER.equals(spec) && "process".equals(method))
		{
			if (initWM() && args.length > 0 && args[0] != null
			    && c_ProtocolState.isAssignableFrom(args[0].getClass()))
			{
				// The last received socket message is attached only when the path is not ignored.
				if (setupHttpRequestHandling(frame, args[0])) frame.setSocketMsg(SocketMessage.getLastRecv());
			}
		}

		return false;
	}

	/**
	 * Execute the interception after the target code is run.
	 *
	 * @param frame
	 *            Transaction being processed
	 * @param src
	 *            Object instance being intercepted
	 * @param spec
	 *            class name declared in instrumentation
	 * @param clazz
	 *            Runtime class name of the object being intercepted
	 * @param method
	 *            Method being intercepted
	 * @param signature
	 *            Signature of the method being intercepted
	 * @param args
	 *            Arguments passed to the method being intercepted
	 * @param ret
	 *            Return value from the target method.
	 *
	 * @see AbstractInterceptor#postProcess(TransactionFrame, java.lang.Object,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 *      java.lang.Object[], java.lang.Object)
	 *
	 * @return boolean indicating if further intercepting should be aborted.
	 */
	@Override
	public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method,
	    String signature, Object args[], Object ret)
	{
		// This runs after post returns, so ret is the response stream that is registered below.
		if (WM_HTTP_CONTEXT.equals(clazz) && WM_HTTP_POST.equals(method))
		{
			// this should contain the url and the data passed
			String url = (String)args[0];
			// A byte-array post argument is decoded with the platform default charset, so
			// non-ASCII request bodies may differ from the bytes actually sent.
			String request = (args[1] instanceof String) ? (String)args[1] : new String((byte[])args[1]);

			// Response probably is not telling us where to go next
			frame.setState("<HTTP method='POST'><Method>POST</Method><Url>" + StringUtils.toEscapedXMLString(url)
			    + "</Url><Status>200</Status></HTTP>");
			if (TransactionDispatcher.isCaptureRequestResponse()) frame.setRequest(request);
			// The frame id is taken from the last socket send on this thread, which must be the
			// post just made; any send between the call and this point would link the wrong
			// message.
			frame.setFrameId(SocketMessage.getLastSend().sendHash());
			// Slot 0 collects request text and slot 1 response text; the read and write branches
			// below index into this array and depend on that order.
			frame.setTransientState(new Object[]
			{new StringBuffer(), new StringBuffer()});

			// Determine category from content
			setHttpCategory(frame);

			// Save reference to this stream to find parent
			s_responseInputstreamMap.put(ret, frame);
		}

		if (WM_HTTP_INPUT_STREAM.equals(spec) && WM_HTTP_STREAM_READ.equals(method))
		{
			boolean isResponse;
			// The response map is checked first, so a stream registered in both maps is always
			// treated as a response.
			TransactionFrame httpFrame = (TransactionFrame)s_responseInputstreamMap.get(src);
			if (httpFrame != null)
			{
				isResponse = true;
			}
			else
			{
				httpFrame = (TransactionFrame)s_requestInputstreamMap.get(src);
				isResponse = false;
			}
			if (httpFrame != null)
			{
				int read = ((Integer)ret).intValue();
				// A value of -1 means end of stream and adds nothing; zero bytes read still
				// appends for the single-byte form.
				if (read > -1)
				{
					StringBuffer prev = (StringBuffer)((Object[])httpFrame.getTransientState())[isResponse ? 1
					    : 0];
					// For read() the returned int itself is the byte value, so it is appended as a
					// character.
					String chunk = (args.length == 3) ? "" : String.valueOf((char)read);
					// The three-argument form is read(byte[], int, int); only the first read bytes
					// after the offset hold new data, e.g. offset 10 and read 5 take bytes 10 to
					// 14.
					if (args.length == 3)
					{
						if (read > 0)
						{
							byte[] data = ((byte[])args[0]);
							int offset = ((Integer)args[1]).intValue();
							chunk = new String(data, offset, read);
						}
					}
					prev.append(chunk);

                    // set the request or response
                    if (TransactionDispatcher.isCaptureRequestResponse())
                    {
                        // The whole buffered text is copied into the frame after every chunk, so
                        // the captured request or response grows with each read.
                        if (isResponse)
                            httpFrame.setResponse(prev.toString());
                        else
                            httpFrame.setRequest(prev.toString());
                    }
				}
			}
			// Returning true stops further interceptors from handling stream reads.
			return true;
		}

		if (WM_HTTP_OUTPUT_STREAM.equals(spec) && WM_HTTP_STREAM_WRITE.equals(method))
		{
			TransactionFrame httpFrame = (TransactionFrame)s_responseOutputstreamMap.get(src);
			// Only streams mapped by setupHttpRequestHandling are captured; writes on other output
			// streams are ignored.
			if (httpFrame != null && TransactionDispatcher.isCaptureRequestResponse())
			{
				StringBuffer prev = (StringBuffer)((Object[])httpFrame.getTransientState())[1];
				if (args[0] instanceof Integer)
				{
					// write(int) appends a single char from the low value, which matches the byte
					// only for values below 128.
					prev.append((char)((Integer)args[0]).intValue());
				}
				else
				{
					byte[] bytes = ((byte[])args[0]);
					if (args.length == 3)
					{
						// Arguments one and two are offset and length, e.g. offset 4 and length 6
						// take bytes 4 to 9.
						prev.append(new String(bytes, ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue()));
					}
					else
					{
						prev.append(new String(bytes));
					}
				}

				httpFrame.setResponse(prev.toString());
			}
			return true;
		}

		if (WM_SERVICE_MANAGER.equals(clazz) && WM_INVOKE.equals(method))
		{
			frame.setCategory(TransactionFrame.CATEGORY_WM);

			// Only outgoing calls without a propagated frame id get an id from the last socket
			// send; instrumented calls keep the id they received.
			if (frame.isOutgoing() && !frame.isInstrumented())
			{
				frame.setFrameId(SocketMessage.getLastSend().sendHash());
			}

			if ((TransactionDispatcher.isCaptureRequestResponse()) && (initWM()) && (ret != null))
			{
				frame.setResponse(encode(ret));
			}

			// Because we override this frame (unless it was instrumented), do not process subclass interceptors
			return false;
		}
		else if (WM_HTTP_RESPONSE.equals(spec) && "<init>".equals(method))
		{
			// Only the one-argument constructors are intercepted, so the stream is the sole
			// argument; this mapping lets setupHttpRequestHandling find the output stream from the
			// HTTPResponse.
			if (args.length == 1) s_httpResponseToOutputStream.put(src, args[0]);
			return true;
		}
		else if (WM_HTTP_HANDLER.equals(spec) && "process".equals(method))
		{
			if (initWM() && args.length > 0 && args[0] != null
			    && c_ProtocolState.isAssignableFrom(args[0].getClass()))
			{
				// Ignored paths such as images or scripts return without setting addresses or
				// parent id.
				if (!getHttpData(frame, args[0])) return false;
				SocketMessage msg = frame.getSocketMsg();

				// Only do this if this is the top frame.
				if (frame.getParent() == null && msg != null)
				{
					// The socket message was recorded from the receiving side, so its local and
					// remote ends are swapped to describe this server as local.
					frame.setLocalIP(msg.getRemoteIP());
					frame.setLocalPort(msg.getRemotePort());
					frame.setRemoteIP(msg.getLocalIP());
					frame.setRemotePort(msg.getLocalPort());

					frame.setIncoming(true);
					if (!frame.isInstrumented())
					{
						// Without a frame id from the caller, the receive hash links this frame to
						// the matching send on the other side.
						frame.setParentId(msg.receiveHash());
					}
				}
			}
		}

		return false;
	}

	/**
	 * Read HTTP data from protocol state.
	 *
	 * @param frame
	 *            TransactionFrame being procesed
	 * @param protocolState
	 *            ProtocolState instance
	 *
	 * @return should processing continue.
	 */
	private static boolean getHttpData(TransactionFrame frame, Object protocolState)
	{
		StringBuffer state = new StringBuffer();
		try
		{
			String requestPath = (String)m_getRequestUrl.invoke(protocolState);

			// A null path throws from shouldIgnore and so is not handled inside this method's
			// catch for that call site.
			if (shouldIgnore(requestPath)) return false;

			// headers
			Object reqh = m_getReqHdr.invoke(protocolState);
			int httpMethodType = ((Integer)m_getRequestType.invoke(reqh)).intValue();
			// The request type from the header is used as an index into the reqStrType array to
			// get the method name.
			String httpMethod = ((String[])f_reqStrType.get(reqh))[httpMethodType]; // "GET"

			String requestProtocol = (String)m_getProtocol.invoke(protocolState);

			String requestHost = (String)m_getHostAddr.invoke(protocolState); // "127.0.0.1"
			int requestPort = ((Integer)m_getPort.invoke(protocolState)).intValue(); // 5566

			String requestQuery = (String)m_getHttpRequestUrlQuery.invoke(protocolState);

			String requestUrlFull = requestProtocol + "://" + requestHost
			    + ((requestPort != 80) ? ":" + Integer.toString(requestPort) : "") + requestPath
			    + (requestQuery == null ? "" : requestQuery);
			state.append("<HTTP method='").append(httpMethod).append("'>");
			state.append("<Method>").append(httpMethod).append("</Method>");
			state.append("<Url>").append(StringUtils.toEscapedXMLString(requestUrlFull)).append("</Url>");
			state.append("<RequestHeaders>");

			int num = ((Integer)m_getNumFields.invoke(reqh)).intValue();

			for (int i = 0; i < num; i++)
			{
				String headerName = (String)m_getFieldName.invoke(reqh, new Object[]
				{new Integer(i)});
				String headerValue = (String)m_getFieldValue.invoke(reqh, new Object[]
				{new Integer(i)});

				state.append("<Header>");
				state.append("<Name>").append(StringUtils.toEscapedXMLString(headerName)).append("</Name>");
				state.append("<Value>").append(StringUtils.toEscapedXMLString(headerValue)).append("</Value>");
				state.append("</Header>");
			}

			state.append("</RequestHeaders>");
			state.append("</HTTP>");
		}
		catch (Exception e)
		{
			// This will cause a NPE if the object is not valid, so report the error
			Log.getLogger().error("Error constructing HTTP state: " + e.getMessage());
		}
		// On an exception the partial state built so far is still stored, and true is still
		// returned.
		frame.setState(state.toString());

		// Determine category from content
		setHttpCategory(frame);

		return true;
	}

	/**
	 * Setup HTTP request and response processing.
	 *
	 * @param frame
	 *            TransactionFrame being procesed
	 * @param protocolState
	 *            ProtocolState instance
	 *
	 * @return should processing continue.
	 */
	private static boolean setupHttpRequestHandling(TransactionFrame frame, Object protocolState)
	{
		try
		{
			String requestPath = (String)m_getRequestUrl.invoke(protocolState);

			if (shouldIgnore(requestPath)) return false;

			// for now, use the input stream and track it when available
			Object request = m_getRequest.invoke(protocolState);
			// The input stream is fetched only when a request is present.
			if (request != null)
			{
				Object requestInputStream = m_getInputStream.invoke(request);
				// Registering the input stream lets read calls in postProcess append request text
				// to this frame.
				s_requestInputstreamMap.put(requestInputStream, frame);
			}

			// Get response output streams and map them
			Object response = m_getResponse.invoke(protocolState);
			// The output stream is found only if the HTTPResponse constructor was intercepted
			// earlier for this response.
			Object responseOutputStream = s_httpResponseToOutputStream.get(response);
			if (responseOutputStream != null)
			{
				s_responseOutputstreamMap.put(responseOutputStream, frame);
			}

            // The transient buffers are replaced after the stream maps are filled; reads before
            // this point would find a frame without them.
            frame.setTransientState(new Object[]
            {new StringBuffer(), new StringBuffer()});
        }
		catch (Exception e)
		{
            // This will cause a NPE if the object is not valid, so report the error
            Log.getLogger().error("Error recording HTTP streams: " + e.getMessage());
        }

        // Returns true even after an exception, so only ignored paths stop socket message capture.
        return true;
    }
	/**
	 * Should url be ignored.
	 *
	 * @param requestPath
	 *            Url to interrogate
	 *
	 * @return boolean value
	 */
	private static boolean shouldIgnore(String requestPath)
	{
		// Matching is on the path's suffix and is case-sensitive, so ".GIF" is not ignored.
		if(requestPath.endsWith(".gif")) return true;
		if(requestPath.endsWith(".jpg")) return true;
		if(requestPath.endsWith(".jpeg")) return true;
		if(requestPath.endsWith(".png")) return true;
		if(requestPath.endsWith(".ico")) return true;
		if(requestPath.endsWith(".css")) return true;
		if(requestPath.endsWith(".js")) return true;
		if(requestPath.endsWith(".txt")) return true;
		if(requestPath.endsWith(".dsp")) return true;
		return false;
	}

	/**
	 * Set HTTP transaction category
	 *
	 * @param frame
	 *            TransactionFrame
	 */
	private static void setHttpCategory(TransactionFrame frame)
	{
		// Determine category from content
		String request = frame.getRequest();
		if (request != null)
		{
			String lowercase = request.toLowerCase();
			// A request that starts with an XML declaration or a SOAP element is categorized as
			// 22; anything else, including no captured request, is 20.
			if (lowercase.startsWith("<?xml") || lowercase.startsWith("<soap"))
			{
				frame.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
				return;
			}
		}

		// Default case, assume this is just a normal HTTP call
		frame.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);
	}

	/**
	 * Initialize the required classes and methods for interception.
	 *
	 * @return boolean value indicating if found.
	 */
	private static synchronized boolean initWM()
	{
		// Get class classes
		if (s_iDataUtil == null)
		{
			s_iDataUtil = Agent.getInstance().findClass(WM_IDATA_UTIL);
			if (s_iDataUtil == null)
			{
				Log.getLogger().warn("Cannot find " + WM_IDATA_UTIL);
				return false;
			}
		}

		if (s_iDataCursor == null)
		{
			s_iDataCursor = Agent.getInstance().findClass(WM_IDATA_CURSOR);
			if (s_iDataCursor == null)
			{
				Log.getLogger().warn("Cannot find " + WM_IDATA_CURSOR);
				return false;
			}
		}

		if (s_iDataXMLCoder == null)
		{
			s_iDataXMLCoder = Agent.getInstance().findClass(WM_IDATA_XML_CODER);
			if (s_iDataXMLCoder == null)
			{
				Log.getLogger().warn("Cannot find " + WM_IDATA_XML_CODER);
				return false;
			}
		}

		if (s_iData == null)
		{
			s_iData = Agent.getInstance().findClass(WM_IDATA);
			if (s_iData == null)
			{
				Log.getLogger().warn("Cannot find " + WM_IDATA);
				return false;
			}
		}

		if (c_ProtocolState == null)
		{
			c_ProtocolState = Agent.getInstance().findClass(WM_PROTOCOL_STATE);
			if (c_ProtocolState == null)
			{
				Log.getLogger().warn("Cannot find " + WM_PROTOCOL_STATE);
				return false;
			}
		}

		if (c_HttpHeader == null)
		{
			c_HttpHeader = Agent.getInstance().findClass(WM_HTTP_HEADER);
			if (c_HttpHeader == null)
			{
				Log.getLogger().warn("Cannot find " + WM_HTTP_HEADER);
				return false;
			}
		}

		if (c_HttpRequest == null)
		{
			c_HttpRequest = Agent.getInstance().findClass(WM_HTTP_REQUEST);
			if (c_HttpRequest == null)
			{
				Log.getLogger().warn("Cannot find " + WM_HTTP_REQUEST);
				return false;
			}
		}

		// Get methods
		if (s_encode == null)
		{
			try
			{
				s_encode = s_iDataXMLCoder.getMethod(WM_ENCODE, new Class[]
				{OutputStream.class, s_iData});
			}
			catch (NoSuchMethodException e)
			{
				Log.getLogger().warn("Cannot find " + WM_ENCODE);
				return false;
			}
		}

		if (s_getCursor == null)
		{
			try
			{
				s_getCursor = s_iData.getMethod(WM_GET_CURSOR, new Class[0]);
			}
			catch (NoSuchMethodException e)
			{
				Log.getLogger().warn("Cannot find " + WM_GET_CURSOR);
				return false;
			}
		}

		if (s_get == null)
		{
			try
			{
				s_get = s_iDataUtil.getMethod(WM_GET, new Class[]
				{s_iDataCursor, String.class});
			}
			catch (NoSuchMethodException e)
			{
				Log.getLogger().warn("Cannot find " + WM_GET);
				return false;
			}
		}

		if (s_remove == null)
		{
			try
			{
				s_remove = s_iDataUtil.getMethod(WM_REMOVE, new Class[]
				{s_iDataCursor, String.class});
			}
			catch (NoSuchMethodException e)
			{
				Log.getLogger().warn("Cannot find " + WM_REMOVE);
				return false;
			}
		}

		// ProtcolState methods
		try
		{
			// These lookups are outside null checks and run on every call, unlike the cached ones
			// above.
			m_getReqHdr = c_ProtocolState.getMethod(WM_PROTOCOL_STATE_GET_REQ_HDR, new Class[0]);
			m_getProtocol = c_ProtocolState.getMethod(WM_PROTOCOL_STATE_GET_PROTOCOL, new Class[0]);
			m_getHostAddr = c_ProtocolState.getMethod(WM_PROTOCOL_STATE_GET_HOST, new Class[0]);
			m_getPort = c_ProtocolState.getMethod(WM_PROTOCOL_STATE_GET_PORT, new Class[0]);
			m_getRequestUrl = c_ProtocolState.getMethod(WM_PROTOCOL_STATE_GET_PATH, new Class[0]);
			m_getHttpRequestUrlQuery = c_ProtocolState.getMethod(WM_PROTOCOL_STATE_GET_QUERY, new Class[0]);
			m_getRequest = c_ProtocolState.getMethod(WM_PROTOCOL_STATE_GET_REQUEST, new Class[0]);
			m_getResponse = c_ProtocolState.getMethod(WM_PROTOCOL_STATE_GET_RESPONSE, new Class[0]);

			// HttpHeader methods
			m_getRequestType = c_HttpHeader.getMethod(WM_HTTP_HEADER_GET_REQUEST_TYPE, new Class[0]);
			m_getNumFields = c_HttpHeader.getMethod(WM_HTTP_HEADER_GET_NUM_FIELDS, new Class[0]);
			m_getFieldName = c_HttpHeader.getMethod(WM_HTTP_HEADER_GET_FIELD_NAME, new Class[]
			{Integer.TYPE});
			m_getFieldValue = c_HttpHeader.getMethod(WM_HTTP_HEADER_GET_FIELD_VALUE, new Class[]
			{Integer.TYPE});

			// HTTPRequest methods
			m_getInputStream = c_HttpRequest.getMethod(WM_HTTP_REQUEST_GET_INPUT_STREAM, new Class[0]);
		}
		catch (NoSuchMethodException e)
		{
			Log.getLogger().warn("Cannot find method: " + e.getMessage());
			return false;
		}

		// HttpHeader fields
		try
		{
			f_reqStrType = c_HttpHeader.getField(WM_HTTP_HEADER_REQUEST_TYPE_STR);
		}
		catch (NoSuchFieldException e)
		{
			Log.getLogger().warn("Cannot find field: " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Encode the object using IData.
	 *
	 * @param iData
	 *            Instance of IData
	 *
	 * @return XML string
	 */
	private static String encode(Object iData)
	{
		// The coder writes into this buffer; on failure whatever was written so far, possibly
		// empty, is returned.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(63);
		try
		{
			// A new coder instance is created for every encode call.
			s_encode.invoke(s_iDataXMLCoder.newInstance(), new Object[]
			{baos, iData});
		}
		catch (Exception e)
		{
			Log.getLogger().warn("Serializing IData: " + e.getMessage());
		}
		return baos.toString();
	}
}
