package com.obvelor.lisa.vse.stateful.protocol.http;

import com.ca.sv.protocol.ProtocolInfoProvider;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.SocketOwner;
import com.obvelor.lisa.utils.VSESocketManager;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.http.HTTPTransaction;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStep;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.Base64;
import com.obvelor.util.ByteUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * Sends the incoming request out to a live server and sets its response.
 * Responses whose code matches one of the configured bad response codes are
 * marked as unknown.
 */
@Step(nameKey = "HttpLiveInvocationStep.name", descriptionKey = "HttpLiveInvocationStep.description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = "virtServEnvNodes", controller = "com.obvelor.lisa.vse.stateful.protocol.http.HttpLiveInvocationStepController", editor = "com.obvelor.lisa.vse.stateful.protocol.http.HttpLiveInvocationStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public final class HttpLiveInvocationStep extends BaseLiveInvocationStep
		implements ProtocolInfoProvider<HttpProtocolHandler> {

	@NonNls
	public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

	private static final Logger log = LoggerFactory.getLogger(HttpLiveInvocationStep.class);
	@NonNls
	final static VSESocketManager SOCKET_MANAGER = new VSESocketManager("http.live.invocation");

	private static final String HTTP_CONNECTION_TIMEOUT = "lisa.http.timeout.connection";
	private static final String HTTP_SO_TIMEOUT = "lisa.http.timeout.socket";

	final static String PROXY_PREFIX_PROPERTY = "lisa.vse.http.live.invocation.proxy.prefix";
	final static String TARGET_SERVER_PREF_KEY = "lisa.vse.http.target.server";
	final static String TARGET_PORT_PREF_KEY = "lisa.vse.http.target.port";
	final static String REPLACEMENT_URI_PREF_KEY = "lisa.vse.http.replacement.uri";
	final static String REQUEST_PROLOG_PROPERTY = "lisa.vse.http.live.invocation.request.prolog";

	private static final String TARGET_SERVER_TAG = "targetServer";
	private static final String TARGET_PORT_TAG = "targetPort";
	private static final String REPLACEMENT_URI_TAG = "replacementUri";
	private static final String USE_SSL_TO_SERVER_TAG = "useSSLToServer";
	private static final String BAD_RESPONSE_CODES_TAG = "badResponseCodes";

	@NonNls
	private static final String[] DEFAULT_BAD_RESPONSE_CODES = { "4xx", "5xx" };

	@NonNls
	private static final String HTTP_PREFIX = "http://%s:%d";
	@NonNls
	private static final String HTTPS_PREFIX = "https://%s:%d";

	@NonNls
	String httpCharacterSet = "ASCII";

	@NonNls
	String chunkedTransferEncoding = "Transfer-Encoding: chunked";

	@NonNls
	String contentLength = "Content-Length: %d";

	@NonNls
	private static final String TYPE_NAME = ModuleVSE.resources.get("HttpLiveInvocationStep.Type.Name");

	private String targetServer;
	private String targetPort;
	private String replacementURI;
	private VSESSLContext sslContext = new VSESSLContext();
	private boolean useSSLToServer;
	private String[] badResponseCodes = DEFAULT_BAD_RESPONSE_CODES;
        private boolean hostHeaderPassThrough;

	/** How many times to try calling out to live to get a response */
	private transient int httpMaxTryCount;
        
        /**
         * Transaction IDs whose request carried an Expect 100-Continue header and was
         * sent without a body.  When such a transaction is written again, the entry is
         * removed and the prolog is not sent a second time.
         */
        private Cache<String, String> headerOnly100ContinueTransactions = CacheBuilder.newBuilder()
                                                                                         .expireAfterWrite(1, TimeUnit.MINUTES)
                                                                                         .build();



        
	@Override
	public void initialize(TestCase owner, Element self) {
		super.initialize(owner, self);
		setTargetServer(XMLUtils.findChildGetItsText(self, TARGET_SERVER_TAG));
		setTargetPort(XMLUtils.findChildGetItsText(self, TARGET_PORT_TAG));
		setReplacementURI(XMLUtils.findChildGetItsText(self, REPLACEMENT_URI_TAG));
		setUseSSLToServer(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(self, USE_SSL_TO_SERVER_TAG), false));
                setHostHeaderPassThrough(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(self, "hostHeaderPassThrough"), false));
		sslContext = new VSESSLContext(self);
		sslContext.setUseSSL(useSSLToServer);
		String codes = XMLUtils.findChildGetItsText(self, BAD_RESPONSE_CODES_TAG);
		setBadResponseCodes(StrUtil.isEmpty(codes) ? DEFAULT_BAD_RESPONSE_CODES : StrUtil.makeArrayFromCommas(codes));
	}

	public String getTargetServer() {
		return targetServer;
	}

	public void setTargetServer(String aTargetHost) {
		targetServer = aTargetHost;
	}

	public String getTargetPort() {
		return targetPort;
	}

	public void setTargetPort(String aTargetPort) {
		targetPort = aTargetPort;
	}

	public String getReplacementURI() {
		return replacementURI;
	}

	public void setReplacementURI(String aReplacementURI) {
		replacementURI = StrUtil.isEmpty(aReplacementURI) ? null : aReplacementURI;
	}

	public VSESSLContext getSSLContext() {
		return sslContext;
	}

	public String[] getBadResponseCodes() {
		return badResponseCodes;
	}

	public void setBadResponseCodes(String[] aBadResponseCodes) {
		if (aBadResponseCodes == null) {
			badResponseCodes = DEFAULT_BAD_RESPONSE_CODES;
		} else {
			if (!areValidCodes(aBadResponseCodes)) {
				throw new IllegalArgumentException(ModuleVSE.resources.get("HttpLiveInvocationStep.Bad.Bad.Response.Codes"));
			}
			badResponseCodes = aBadResponseCodes;
		}
	}

        static boolean areValidCodes(String[] arr) {
		for (String csToTest : arr) {
			// Each pattern has exactly three characters, each a digit or an x/X wildcard. Example:
			// "5xx" and "404" pass; "5x", "50" and "5a0" fail.
			if (StrUtil.isEmpty(csToTest) || csToTest.length() != 3) {
				return false;
			}
			// only digits and x/X wildcards
			for (int loop = 0; loop < csToTest.length(); loop++) {
				char c = csToTest.charAt(loop);
				if (!Character.isDigit(c) && c != 'x' && c != 'X') {
					return false;
				}
			}
		}
		return true;
	}
        
        
	public boolean isHostHeaderPassThrough() {
            return hostHeaderPassThrough;
        }
        
	public void setHostHeaderPassThrough(boolean doPthru) {
            hostHeaderPassThrough = doPthru;
        }
        
	public boolean isUseSSLToServer() {
		return useSSLToServer;
	}

	public void setUseSSLToServer(boolean isUseSSL) {
		useSSLToServer = isUseSSL;
		if (sslContext != null) {
			sslContext.setUseSSL(isUseSSL);
		}
	}

	@Override
	public void prepare(TestCase test) throws LisaException {
		// call once / test at runtime, rather than anytime there is a failure
		httpMaxTryCount = Rules.getHttpLiveInvocationMaxTryCount();
		super.prepare(test);
	}

	protected void execute(TestExec te) throws TestRunException {
		String target = te.parseInState(targetServer);
		String newPort = te.parseInState(targetPort);
		String newUri = te.parseInState(replacementURI);

		String proxyUsertxt = te.getEncryptedStateString("lisa.http.webProxy.host.account", "lisa.http.webProxy.host.account.encrypted", "");
		String proxyPasstxt = te.getEncryptedStateString("lisa.http.webProxy.host.credential", "lisa.http.webProxy.host.credential.encrypted", "");

		Owner owner = new Owner(te, target);
		Socket s = null;
		int port = 0;
		// actually call out to the live system
		try {
			// A non-numeric port throws NumberFormatException, and so does a value outside
			// 0..65535; both end up in the catch below and are reported as an invalid port.
			port = Integer.parseInt(newPort);
			if (port < 0 || port > 65535) {
				throw new NumberFormatException(ModuleVSE.resources.get("HttpListenStep.Error.Port.Out.of.Range"));
			}
			HTTPTransaction tran = (HTTPTransaction) te.getStateObject("lisa.vse.http.current.transaction");

			// see if we can grab a socket that might already be open
			// add the port if it isn't the default HTTP port so that
			// ports remain segregated
			String finalTarget = target;
			// The pool key carries the port unless it is the scheme default (80 plain, 443 SSL),
			// so "host" and "host:8080" never share a cached socket. Example: target "svc", port
			// 8443 with SSL gives "svc:8443"; port 443 with SSL gives "svc".
			if (!((port == 80 && !isUseSSLToServer()) || port == 443 && isUseSSLToServer())) {
				finalTarget += ":" + port;
			}

			// verify the request
			if (tran == null) {
				throw new IllegalStateException(ModuleVSE.resources.get("HttpLiveInvocationStep.Error.No.HTTP.Transaction"));
			}

			// if we did not get a pre-existing socket then go ahead and make
			// a new one
			s = SOCKET_MANAGER.getSocket(owner, te, finalTarget);
			// Only a freshly opened socket clears the SSL context first; a socket handed back by
			// the manager keeps the session it already had.
			if (s == null) { // didn't get a cached one
				sslContext.clearSSLContext(te);
				s = SOCKET_MANAGER.openSocket(owner, te, target, port, sslContext);
			}

			Response resp = null;
			// try writing over the socket (sometimes we will get a pre-cached
			// socket that is dead).
			for (int attempts = 0; attempts < httpMaxTryCount && resp == null; attempts++) {
				if (log.isDebugEnabled()) {
					log.debug("Writing request, attempt {} of {}", attempts + 1, httpMaxTryCount);
				}
				boolean writtenOK = writeRequest(te, s, tran, finalTarget, newUri, proxyUsertxt, proxyPasstxt);

				// if the socket turned out to be dead (like from a
				// connectionReset error), close it down and
				// reopen at the socket level.
				if (!writtenOK) {
					SOCKET_MANAGER.cleanup(owner, te, s);
					s = SOCKET_MANAGER.openSocket(owner, te, target, port, sslContext);
					writtenOK = writeRequest(te, s, tran, finalTarget, newUri, proxyUsertxt, proxyPasstxt);
					if (!writtenOK) {
						throw new RuntimeException(ModuleVSE.resources.get("HttpLiveInvocationStep.Error.Double.Connect.Reset"));
					}
				}
				resp = readResponse(te, tran, s, finalTarget);
			}

			if (resp == null) {
				throw new IllegalStateException(ModuleVSE.resources.get("HttpLiveInvocationStep.Error.No.Response.From.Live.System"));
			}

			// this conditionally sets it to be an "unknown"
			setResponse(te, finalize(resp));
		} catch (Throwable t) {
			log.error(t.getMessage() != null ? t.getMessage() : t.toString(), t);
			String err;
			if (t instanceof ConnectException) {
				// The port is still 0 here when parsing failed, but that case is caught by the
				// NumberFormatException branch, so a connect error always shows the parsed port.
				String targetDesc = target + ":" + port;
				err = ModuleVSE.resources.get("HttpLiveInvocationStep.Error.Unable.To.Connect", targetDesc);
			} else if (t instanceof NumberFormatException) {
				err = ModuleVSE.resources.get("HttpLiveInvocationStep.Error.Invalid.Port", newPort);
			} else {
				err = t.toString();
			}
			// something went wrong, cleanup the socket
			SOCKET_MANAGER.cleanup(owner, te, s);
			raiseNodeFailedEvent(te, getOnError(), getName(), err, t);
		}
	}

	private void handleConnectMessage(Socket aSocket, String aTargetHost, int aTargetPort, String proxyUserName, String proxyPassword)
			throws IOException {
		OutputStream out = aSocket.getOutputStream();
		AtomicBoolean endWasUnexpected = new AtomicBoolean(false);
		out.write(buildConnectMessage(aTargetHost, aTargetPort, proxyUserName, proxyPassword));
		out.flush();
		// The last argument makes the reader treat the proxy's first bytes as the whole reply, so
		// the call never waits for a body that a CONNECT reply does not carry.
		Response resp = readResponseFromSocket(aSocket, null, endWasUnexpected, true);
		if (resp == null) {
			throw new IOException(ModuleVSE.resources.get("HttpLiveInvocationStep.Error.No.Connect.Response"));
		} else {
			// ensure the response code is valid
			String responseCode = resp.getMetaData().get("HTTP-Response-Code");
			String respCodeText = resp.getMetaData().get("HTTP-Response-Code-Text");
			// Only a three character code starting with "2" counts as a successful tunnel; a
			// missing code or any other code fails, and the proxy's body text, if any, is added to
			// the message.
			if (StrUtil.isEmpty(responseCode) || responseCode.length() != 3 || !responseCode.startsWith("2")) {
				String errorMsg = ModuleVSE.resources.get("HttpLiveInvocationStep.Error.Connect.Request.Failed", responseCode,
						respCodeText);
				String respBody = resp.getBodyAsString();
				if (!StrUtil.isEmpty(respBody)) {
					errorMsg += ModuleVSE.resources.get("HttpLiveInvocationStep.Message.Response.Body", respBody);
				}
				throw new IOException(errorMsg);
			} else {
				// A 2xx reply is still rejected if the proxy closed the stream, since the tunnel
				// cannot then carry the SSL handshake.
				if (endWasUnexpected.get()) {
					throw new IOException(ModuleVSE.resources.get("HttpLiveInvocationStep.Error.Proxy.Closed"));
				}
			}
		}
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "VA_FORMAT_STRING_USES_NEWLINE", justification = "HTTP requires CRLF explicitly")
	private byte[] buildConnectMessage(String aTargetHost, int aTargetPort, String proxyUserName, String proxyPassword) {
		try {
			String request = String.format("CONNECT %s:%d HTTP/1.1\r\n" + "User-agent: LISA VSE/2.0\r\n" + "\r\n", aTargetHost,
					aTargetPort);
			if (!StringUtils.isEmpty(proxyUserName)) {
				String pw = String.format("%s:%s", proxyUserName, proxyPassword);
				// With credentials the header goes between the request line and the User-agent
				// line. Base64 of "user:pw" is taken from the platform default charset bytes.
				request = String.format("CONNECT %s:%d HTTP/1.1\r\n" + "Proxy-Authorization:Basic %s", aTargetHost, aTargetPort,
						Base64.encodeBytes(pw.getBytes()) + "\r\n" + "User-agent: LISA VSE/2.0\r\n" + "\r\n");
			}
			if (log.isDebugEnabled()) {
				log.debug("Sending proxy connect message: \n" + maskProxyAuthorization(request));
			}
			return request.getBytes(httpCharacterSet);
		} catch (Throwable ex) {
			log.error("Error converting text to ASCII.", ex);
		}
		// An encoding failure is logged and yields an empty array, so nothing but the flush
		// reaches the proxy.
		return new byte[0];
	}

	/** Hides proxy credentials in text that goes to the log. */
	private static String maskProxyAuthorization(String text) {
		// Matching ignores case and allows any spacing after the colon, so both
		// "Proxy-Authorization:Basic x" and "proxy-authorization: basic x" are masked to "****".
		return text.replaceAll("(?i)(Proxy-Authorization:\\s*Basic\\s+)\\S+", "$1****");
	}

	private boolean writeRequest(TestExec te, Socket s, HTTPTransaction tran, String finalTarget, String newUri, String proxyUserName,
			String proxyPassword) throws IOException {

		String newHeader = tran.getRequestHeaderBlock();
		String origHeader = newHeader;
		log.debug("Original request prolog: {}", newHeader);
		// The state first holds the unmodified prolog and is only overwritten below when a rewrite
		// actually changed it.
		te.setStateValue(REQUEST_PROLOG_PROPERTY, newHeader);
		byte[] origBody = tran.getRawRequest();
		int bodyOffset = tran.getRawRequestContentStart();
		int bodyLen = 0;
		if (origBody != null) {
			// The body length is the raw request minus its header part. Example: a raw request of
			// 300 bytes with content starting at 120 gives bodyLen 180.
			bodyLen = origBody.length - bodyOffset;
		}
		newHeader = substituteEndpointInHostHeader(newHeader, finalTarget);

		// hack in a new resource name -- this is ok because the URI doesn't
		// include the hostname
		newHeader = substituteUriInHeader(newUri, newHeader);
		// replace the chunked encoding header - since we are sending the entire
		// message
		// we don't know for sure that the length header is there.
		newHeader = replaceChunkedHeaderWithContentLength(newHeader, bodyLen);

		// all the url header rewriting -- when using a web proxy, HTTP does
		// rewriting to have a 'proxy prefix' when doing web proxying between
		// HTTP systems
		String proxyPrefix = te.getStateString(PROXY_PREFIX_PROPERTY, null);
		// The proxy rewrite runs after the host and URI rewrites, so the prefix goes in front of
		// the replacement URI.
		newHeader = updatePrologForProxy(proxyPrefix, newHeader, proxyUserName, proxyPassword);
		if (!origHeader.equals(newHeader)) {
			log.debug("Modified request prolog: {}", maskProxyAuthorization(newHeader));
			te.setStateValue(REQUEST_PROLOG_PROPERTY, newHeader);
		}

		OutputStream out = s.getOutputStream();
		StringBuilder wireEventBuffer = null;
		if (Environment.isL2w()) {
			wireEventBuffer = new StringBuilder();
		}

		try {
			if (log.isDebugEnabled()) {
				log.debug("Sending {} byte request to {}", newHeader.length() + bodyLen, s);
			}

                        // This check is a loose substring test on the whole lower-cased prolog, so
                        // "expect" and "100-continue" may come from different headers.
                        if (newHeader.toLowerCase().contains("expect") && newHeader.toLowerCase().contains("100-continue")) {

                            if (log.isDebugEnabled()) {
                                log.debug("writeRequest: Detected expect 100-continue header");
                            }

                            // the prolog of this transaction was already sent on its own, so only the body follows
                            if (headerOnly100ContinueTransactions.getIfPresent(tran.getTransactionId()) != null) {

                                if (log.isTraceEnabled()) {
                                    log.trace("writeRequest: Removing transaction Id from cache: " + tran.getTransactionId());
                                }

                                headerOnly100ContinueTransactions.invalidate(tran.getTransactionId());

                            } else {

                                // An empty body means the client is still waiting for 100
                                // Continue. Only the prolog is sent, and the transaction id is
                                // remembered for one minute so the follow-up write sends only the
                                // body.
                                if ((origBody == null) || (bodyLen <= 0)) {

                                    if (log.isDebugEnabled()) {
                                        log.debug("writeRequest: Detected expect 100-continue header, Empty body detected, writing prolog.  Enable trace to see the contents of prolog.");
                                    }
                                    
                                    if (log.isTraceEnabled()) {
                                        log.trace("writeRequest, prolog:\n" + ByteUtils.getPrettyPrintBytesToHexString(maskProxyAuthorization(newHeader).getBytes(httpCharacterSet), "cp1252"));
                                    }                                    
                                    
                                    if (wireEventBuffer != null) {
                                        wireEventBuffer.append(newHeader);
                                    }
                                    out.write(newHeader.getBytes(httpCharacterSet));

                                    // remember that only the prolog has been sent for this transaction
                                    if (log.isTraceEnabled()) {
                                        log.trace("writeRequest: Adding transaction Id to cache: " + tran.getTransactionId());
                                    }                                    
                                    headerOnly100ContinueTransactions.put(tran.getTransactionId(), "VOID");

                                } else {
                                    
                                    // When the body is already at hand the Expect header is
                                    // removed, which stops the server from pausing for a 100
                                    // Continue before the body. Only a header written exactly
                                    // "Expect: 100-continue" (any case) right after a CRLF is
                                    // matched.
                                    newHeader = newHeader.replaceFirst("(?i)\r\nExpect: 100-continue", "");
                                    
                                    te.setStateValue(REQUEST_PROLOG_PROPERTY, newHeader);
                                    
                                    
                                
                                    if (log.isDebugEnabled()) {
                                        log.debug("writeRequest: Detected expect 100-continue header, Non-Empty body detected, Removing Expect100-Header, writing prolog.  Enable trace to see the contents of prolog.");
                                    }
                                    
                                    if (log.isTraceEnabled()) {
                                        log.trace("writeRequest, prolog:\n" + ByteUtils.getPrettyPrintBytesToHexString(maskProxyAuthorization(newHeader).getBytes(httpCharacterSet), "cp1252"));
                                    }                                    
                                    
                                    if (wireEventBuffer != null) {
                                        wireEventBuffer.append(newHeader);
                                    }
                                    out.write(newHeader.getBytes(httpCharacterSet));
                                }
                            }
                                
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("writeRequest: Did not detect expect 100-continue header.  Skipping expect 100-continue logic.  Writing prolog like normal.  Enable trace to see the contents of prolog.");
                            }                        

                            if (log.isTraceEnabled()) {
                                log.trace("writeRequest, prolog:\n" + ByteUtils.getPrettyPrintBytesToHexString(maskProxyAuthorization(newHeader).getBytes(httpCharacterSet), "cp1252"));
                            }                                    
                            
                            if (wireEventBuffer != null) {
                                wireEventBuffer.append(newHeader);
                            }
                            out.write(newHeader.getBytes(httpCharacterSet));
                        }
                        
                        
			if (origBody != null && origBody.length > 0) {
                            
                            if (log.isDebugEnabled()) {
                                log.debug("writeRequest: body is not null, writing body - offset="+bodyOffset+"  length="+bodyLen+"  Enable trace to see the contents of the body.");
                            }
                            
                            if (log.isTraceEnabled()) {
                                log.trace("body is not null - about to write:\n" + ByteUtils.getPrettyPrintBytesToHexString(Arrays.copyOfRange(origBody, bodyOffset, bodyOffset+bodyLen), "cp1252"));
                            }
                                
				if (wireEventBuffer != null) {
					// The wire event records the whole raw request text, while the socket gets
					// only the body slice.
					wireEventBuffer.append(tran.getRawRequestAsString());
				}
				out.write(origBody, bodyOffset, bodyLen);
                            
			} else {
                            if (log.isDebugEnabled()) {
                                log.debug("writeRequest: body is null, not writing it");
                            }
                        }

			if (log.isDebugEnabled()) {
				log.debug("Request sent");
			}
		} catch (SocketException se) {
			// catch an exception that indicates the socket is dead.
			// we will handle this by signaling for a new write.
			if (se.getMessage().toLowerCase().contains("reset")) {
				return false;
			}
			if (se.getMessage().toLowerCase().contains("connection closed")) {
				return false;
			}
			if (se.getMessage().toLowerCase().contains("broken pipe")) {
				return false;
			}
			// otherwise the exception is unknown so rethrow it
			throw se;
		} finally {
			if (wireEventBuffer != null) {
				// The "Sending Data" event is raised even when the write failed, with whatever was
				// buffered.
				te.raiseEvent(TestEvent.EVENT_WIRE_SENDING, "Sending Data", wireEventBuffer.toString(), false, false, getName(), getUid());
			}
		}

		// The flush sits outside the try, so a reset during the flush is not turned into a retry.
		out.flush();
		return true;
	}

	private String replaceChunkedHeaderWithContentLength(String newHeader, int bodyLen) {
		newHeader = newHeader.replaceFirst(chunkedTransferEncoding, String.format(contentLength, bodyLen));
		return newHeader;
	}

	public String substituteUriInHeader(String newUri, String newHeader) {
		if (!StrUtil.isEmpty(newUri)) {
			// the URI is second whitespace delimited token in the first line of
			// the request header
			int headerLineEnd = newHeader.indexOf('\r');
			if (headerLineEnd >= 0) {
				int firstSpace = newHeader.indexOf(' ');
				// use lastIndexOf in case the URI is broken up by spaces
				int secondSpace = newHeader.lastIndexOf(' ', headerLineEnd);
				if (firstSpace > 0 && secondSpace > firstSpace) {
					// could be lots of spaces, skip past
					for (; firstSpace < secondSpace && newHeader.charAt(firstSpace) == ' '; firstSpace++)
						;
					for (; secondSpace > firstSpace && newHeader.charAt(secondSpace) == ' '; secondSpace--)
						;
					newHeader = newHeader.substring(0, firstSpace) + newUri + newHeader.substring(secondSpace + 1);
				}
			}
		}
		return newHeader;
	}

	@NonNls
	public String substituteEndpointInHostHeader(String newHeader, String finalTarget) {
                if (isHostHeaderPassThrough()) {
                    return newHeader;
                }
		// swap in our host name
		String lowHeader = newHeader.toLowerCase();
		// The header is only found after a CRLF, so a Host header on the first line is never
		// matched. The offset 7 is the length of "\r\nhost:".
		int hostIdx = lowHeader.indexOf("\r\nhost:");
		if (hostIdx >= 0) {
			hostIdx += 7; // could be lots of spaces, skip past
			for (; hostIdx < lowHeader.length() && lowHeader.charAt(hostIdx) == ' '; hostIdx++)
				;
			// the host value ends at the next line break
			if (hostIdx < lowHeader.length()) {
				int firstCR = lowHeader.indexOf("\r\n", hostIdx);
				if (firstCR >= hostIdx) {
					// Only the value is replaced and the original case of the header name is kept.
					// Example: "Host:  old:80\r\n" with target "svc:8080" becomes "Host:
					// svc:8080\r\n".
					newHeader = newHeader.substring(0, hostIdx) + finalTarget + newHeader.substring(firstCR);
				}
			}
		}
		return newHeader;
	}

	private String updatePrologForProxy(String proxyPrefix, String newHeader, String proxyUserName, String proxyPassword) {
		if (!StrUtil.isEmpty(proxyPrefix)) {
			// swap in the proxy prefix
			int resStart = newHeader.indexOf(' ');
			for (; resStart < newHeader.length() && newHeader.charAt(resStart) == ' '; resStart++)
				;
			if (resStart < newHeader.length() && newHeader.charAt(resStart) == '/') {
				newHeader = newHeader.substring(0, resStart) + proxyPrefix + newHeader.substring(resStart);
			}
		}
		if (!StringUtils.isEmpty(proxyUserName)) {
			String pw = String.format("%s:%s", proxyUserName, proxyPassword);
			// Trimming removes the blank line that ends the header. The Proxy-Authorization line
			// is then added last and the blank line restored after it.
			newHeader = newHeader.trim() + "\r\nProxy-Authorization: Basic " + Base64.encodeBytes(pw.getBytes()) + "\r\n" + "\r\n";
		}
		return newHeader;
	}

	/**
	 * Actually read the response from the live system, this reads all the data
	 * from the socket
	 */
	private Response readResponse(TestExec te, HTTPTransaction tran, Socket s, String finalTarget) throws IOException {
		// shared coordination bits between the handler and the reader
		ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();
		AtomicBoolean endWasUnexpected = new AtomicBoolean(false);
		Response rslt = readResponseFromSocket(s, rawBuffer, endWasUnexpected);
		// a null result means the code up the stack will make a new HTTP
		// call and try again until it runs out of counts
		if (rslt == null) {
			return null;
		}

		if (Environment.isL2w()) {
			String respBody = rslt.getBodyAsString();
			te.raiseEvent(TestEvent.EVENT_WIRE_RECEIVED, "Received Data", respBody, false, false, getName(), getUid());
		}

		// close the socket if the stream ended or the response asks for it,
		// otherwise hand it back to the socket manager for reuse
		if (endWasUnexpected.get() || tran.shouldConnectionClose(rawBuffer.toString())) {
			SOCKET_MANAGER.cleanup(new Owner(te, null), te, s);
		} else {
			// save the socket off, so we can reuse it in another (likely)
			// transaction.
			SOCKET_MANAGER.setSocketInfo(te, s, finalTarget);
		}

		return rslt;

	}

	/**
	 * Read a complete response from the socket.
	 * 
	 * @param sock
	 *            Socket to read from
	 * @param rawBuffer
	 *            Optional buffer to tee all the bytes into, optional. Code
	 *            assumes this is not threadsafe and the caller manages this.
	 * @param endWasUnexpected
	 *            set to true if the end of the stream was reached
	 */
	private Response readResponseFromSocket(Socket sock, OutputStream rawBuffer, AtomicBoolean endWasUnexpected) throws IOException {
		return readResponseFromSocket(sock, rawBuffer, endWasUnexpected, false);
	}

	private Response readResponseFromSocket(Socket sock, OutputStream rawBuffer, AtomicBoolean endWasUnexpected,
			boolean useForConnectMethod) throws IOException {
		InputStream in = sock.getInputStream();
		// The Coordinator flag is true only when SSL to the server is wanted but the context has
		// SSL off.
		Coordinator handler = new Coordinator(!sslContext.isUseSSL() && useSSLToServer);
		byte[] b = new byte[8192];

		endWasUnexpected.set(false);
		while (handler.getCompletedResponse() == null) {
			int len = 0;
			len = in.read(b);
			// A 100 Continue status is returned at once as a complete response. Its bytes are not
			// added to rawBuffer, and endWasUnexpected stays false.
			if (len > -1 && HttpPipe.has100ContinueStatus(b, 0, len)) {

                            if (log.isDebugEnabled()) {
                                log.debug("100 continue detected.  Response byte(s):\n" + ByteUtils.getPrettyPrintBytesToHexString(Arrays.copyOfRange(b, 0, len), "cp1252"));
                            }
                            
                            handler.handleResponseChunk(b, len);
                            handler.completeResponse(null);
                            Response r = handler.getCompletedResponse();
                            log.error("Listener result" + r);
                            return r;
			}

			if (log.isDebugEnabled()) {
				log.debug("Read {} response bytes", len);
			}
                        
			// End of stream completes whatever has been parsed so far, which may still give a null
			// response that the caller then retries.
			if (len < 0) { // unexpected end of stream, must be end of response
				handler.completeResponse(null);
				endWasUnexpected.set(true);
				break;

			} else if (len > 0) {
                            
                            
                            if (log.isDebugEnabled()) {
                                log.debug("readResponseFromSocket:  detected " + len + " byte(s).  Enable trace to see the buffer.");
                            }
                            
                            if (log.isTraceEnabled()) {
                                log.trace("readResponseFromSocket, buffer:\n" + ByteUtils.getPrettyPrintBytesToHexString(Arrays.copyOfRange(b, 0, len), "cp1252"));
                            }
                            
                                
				// write to the tee if requested. this is optional to avoid
				// duplicating the response into memory if we don't need it.
				if (rawBuffer != null) {
					rawBuffer.write(b, 0, len);
				}
				// let the response deal with cleaning the buffer
				handler.handleResponseChunk(b, len);

				// with a CONNECT method the first reply from the proxy is
				// the whole response; the socket must stay open so the
				// connection can continue to the SSL endpoint
				if (useForConnectMethod && handler.getCompletedResponse() == null) {
					log.debug("Treating initial response from the socket as the full response for a CONNECT method request.");
					handler.completeResponse(null);
					break;
				}
			}
		}
		Response rslt = handler.getCompletedResponse();
		if (log.isDebugEnabled()) {
			log.debug("Read result {}", rslt);
		}
		return rslt;
	}

	/**
	 * Create the result response; if its response code matches one of the
	 * codes configured as a failed response, the result is marked as unknown
	 * 
	 * @param resp
	 *            response to finalize
	 * @return finalized response
	 */
	private TransientResponse finalize(Response resp) {
		TransientResponse rslt = resp.createTransientCopy();

		// now make the result non-final if necessary
		String respCode = resp.getMetaData().get("HTTP-Response-Code");
		// Codes that are missing or not three characters long are never marked unknown.
		if (!StrUtil.isEmpty(respCode) && respCode.length() == 3) {
			// see if any have a match
			for (String codeToCompare : badResponseCodes) {
				if (codeMatches(respCode, codeToCompare)) {
					rslt.setUnknown(true);
					break;
				}
			}
		}
		return rslt;
	}

	/**
	 * Compare a 3 char code against a pattern that may use x/X as wildcards
	 */
	private boolean codeMatches(String codeFromLive, String codeToCompare) {
		// both are 3 chars, patterns are validated in setBadResponseCodes()
		for (int loop = 0; loop < codeFromLive.length(); loop++) {
			char cFromLive = codeFromLive.charAt(loop);
			char cToComp = codeToCompare.charAt(loop);
			// if not a match and a wildcard isn't being used, then quit
			if (cToComp != 'x' && cToComp != 'X' && cFromLive != cToComp) {
				return false;
			}
		}
		return true;
	}

	/**
	 * clean up all sockets
	 */
	@Override
	public void destroy(TestExec te) {
		Owner owner = new Owner(te, null);
		SOCKET_MANAGER.cleanup(owner, te);
		super.destroy(te);
	}

	@Override
	public void writeSubXML(PrintWriter out) {
		super.writeSubXML(out);
		XMLUtils.streamTagAndChild(out, TARGET_SERVER_TAG, getTargetServer());
		XMLUtils.streamTagAndChild(out, TARGET_PORT_TAG, getTargetPort());
		XMLUtils.streamTagAndChild(out, REPLACEMENT_URI_TAG, getReplacementURI());
                XMLUtils.streamTagAndChild(out, "hostHeaderPassThrough", String.valueOf(hostHeaderPassThrough));
		XMLUtils.streamTagAndChild(out, USE_SSL_TO_SERVER_TAG, String.valueOf(useSSLToServer));
		sslContext.setUseSSL(useSSLToServer);
		sslContext.writeXML(out);

		// only write this out if it is not the default value
		if (!Arrays.equals(badResponseCodes, DEFAULT_BAD_RESPONSE_CODES)) {
			// The default is left out of the XML; when read back, a missing tag restores
			// {"4xx","5xx"}.
			XMLUtils.streamTagAndChild(out, BAD_RESPONSE_CODES_TAG, StrUtil.makeCommasFromArray(badResponseCodes).replace(",", ", "));
		}
	}

	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public String generateName() {
		String rslt = super.generateName();
		if (getTargetPort() != null) {
			rslt = ModuleVSE.resources.get("HttpLiveInvocationStep.Generated.Name", getTargetPort());
		}
		return rslt;
	}

	@Override
	public Class<HttpProtocolHandler> getProtocolClass() {
		return HttpProtocolHandler.class;
	}

	@Override
	public void configureProtocol(HttpProtocolHandler protocolInfo) {
		protocolInfo.getConfig().setTargetPortUnparsed(getTargetPort());
		protocolInfo.getConfig().setTargetHostUnparsed(getTargetServer());
		protocolInfo.getConfig().setInitiateSSLToServerUnparsed(String.valueOf(getSSLContext().isUseSSL()));
		if (getSSLContext().isUseSSL()) {
			protocolInfo.getConfig().setServerFacingKeyStoreFileUnparsed(getSSLContext().getSSLKeyStoreFile());
			protocolInfo.getConfig().setServerFacingKeyStorePasswordUnparsed(getSSLContext().getSSLKeyStorePW());
		}
	}

	public void configureStepFromProtocol(HttpTransportProtocolConfiguration config) {
		setTargetPort(config.getTargetPortUnparsed());
		setTargetServer(config.getTargetHostUnparsed());
		setUseSSLToServer(Boolean.valueOf(config.getInitiateSSLToServerUnparsed()));
		if (Boolean.valueOf(config.getInitiateSSLToServerUnparsed())) {
			getSSLContext().setSSLKeyStoreFile(config.getServerFacingKeyStoreFileUnparsed());
			getSSLContext().setSSLKeyStorePW(config.getServerFacingKeyStorePasswordUnparsed());
		}
	}

	/**
	 * Can resolve an optional proxy host and port from the state. Also handles
	 * applying any timeout values from the preferences.
	 */
	private final class Owner extends SocketOwner {

		private InetSocketAddress endpoint;

		/**
		 * Look for a proxy on the state
		 */
		Owner(TestExec te, String aTarget) {
			super(HTTP_CONNECTION_TIMEOUT, HTTP_SO_TIMEOUT);
			if (aTarget != null) {
				String proxyHostStateKey = sslContext.isUseSSL() ? "lisa.http.webProxy.ssl.host" : "lisa.http.webProxy.host";
				String proxyPortStateKey = sslContext.isUseSSL() ? "lisa.http.webProxy.ssl.port" : "lisa.http.webProxy.port";
				String ignoreListStateKey = sslContext.isUseSSL() ? "lisa.http.webProxy.ssl.nonProxyHosts"
						: "lisa.http.webProxy.nonProxyHosts";

				// retrieve the host and port
				boolean checkProxy = !CommTrans.isHostInNonProxyList(te, aTarget, te.getStateString(ignoreListStateKey, ""));
				endpoint = null;
				// Building an Owner clears any proxy prefix left in the state by an earlier
				// connection.
				cleanup(te);
				if (checkProxy) {
					String proxyHost = te.getStateString(proxyHostStateKey, "");
					// A proxy is used only when a host is set and the target is not in the
					// non-proxy list. The port defaults to 443 with SSL and 80 without.
					int proxyPort = te.getStateInt(proxyPortStateKey, (sslContext.isUseSSL() ? 443 : 80));
					if (!StrUtil.isEmpty(proxyHost)) {
						endpoint = new InetSocketAddress(proxyHost, proxyPort);
					}
				}
			}
		}

		@Override
		public InetSocketAddress createAddress(TestExec te, String host, int port) {
			return endpoint;
		}

		@Override
		public void connectionEstablished(TestExec te, Socket sock, String host, int port) throws Exception {
			if (endpoint != null) {
				if (!sslContext.isUseSSL()) {
					// add the proxy prefix to the URL in the header
					String proxyString = String.format(sslContext.isUseSSL() ? HTTPS_PREFIX : HTTP_PREFIX, host, port);
					te.setStateObject(PROXY_PREFIX_PROPERTY, proxyString);
				} else {
                            
                                        String proxyUserName = te.getEncryptedStateString("lisa.http.webProxy.host.account", "lisa.http.webProxy.host.account.encrypted", "");
                                        String proxyPassword = te.getEncryptedStateString("lisa.http.webProxy.host.credential", "lisa.http.webProxy.host.credential.encrypted", "");
   
					// the CONNECT message must be written next
					handleConnectMessage(sock, host, port, proxyUserName, proxyPassword);
				}
			}
		}

		@Override
		public void cleanup(TestExec te) {
			// explicitly cleanup the prefix on the state
			te.removeState(PROXY_PREFIX_PROPERTY);
		}

	}

}
