package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.history.CommTransStats;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP conversation of one execution: it sends requests, keeps the cookies between them and
 * holds the last response. Each execution has one, kept in its state (see
 * {@link #getCommTrans(TestExec)}).
 */
public class CommTrans {

	private static final Log cat = LogFactory.getLog(CommTrans.class);

	/** whether HTTP performance statistics are gathered */
	public static final boolean DO_CT_STATS = StrUtil.safeBooleanValue(System.getProperty("lisa.commtrans.ctstats"), true);

	@NonNls
	static final String STATE_KEY = "lisa.hidden.commtrans";

	/** method numbers as kept in {@link CommTransStats} */
	public static final int GET = 0, POST = 1, HEAD = 2, PUT = 3, DELETE = 4, PATCH = 5, OPTIONS = 6;

	private final TestExec ts;
	private BasicCookieStore cookies = new BasicCookieStore();
	private ParameterList moreHeaderFields = new ParameterList();
	private boolean discardResponse;

	private URL thisURL;
	private URL lastURL;
	private int method = GET;
	private byte[] requestBody;
	private ParameterList requestHeaders = new ParameterList();
	private String requestLine;

	private int responseCode = -1;
	private String responseStatusLine;
	private ParameterList responseHeaders = new ParameterList();
	private byte[] lastRawPage;
	private String responseContentType;
	private String responseCharset;
	private long timeTook;
	private CommTransStats stats;

	public CommTrans(TestExec ts) {
		this.ts = ts;
	}

	// ------------------------------------------------------------------ per execution

	/**
	 * @return the conversation of the execution, made when it has none yet
	 */
	public static CommTrans getCommTrans(TestExec ts) {
		return getCommTrans(ts, true);
	}

	/**
	 * @param create whether to make one when the execution has none
	 * @return the conversation of the execution, or null
	 */
	public static synchronized CommTrans getCommTrans(TestExec ts, boolean create) {
		if (ts == null)
			return null;
		Object o = ts.getStateObject(STATE_KEY);
		if (o instanceof CommTrans)
			return (CommTrans) o;
		if (!create)
			return null;
		CommTrans ct = new CommTrans(ts);
		ts.setStateValue(STATE_KEY, ct, false);
		return ct;
	}

	/**
	 * @return the headers of the last response of the execution's conversation (empty if none)
	 */
	public static ParameterList getResponseHeaders(TestExec ts) {
		CommTrans ct = getCommTrans(ts, false);
		return ct == null ? new ParameterList() : ct.getResponseHeaderList();
	}

	// ------------------------------------------------------------------ settings

	public ParameterList getMoreHeaderFields() {
		return moreHeaderFields;
	}

	public void setMoreHeaderFields(ParameterList headers) {
		moreHeaderFields = headers == null ? new ParameterList() : headers;
	}

	public void setDiscardResponse(boolean discard) {
		discardResponse = discard;
	}

	public CookieStore getHTTPClientCookies() {
		return cookies;
	}

	/**
	 * Replaces the cookies with those of the store given.
	 */
	public void resetCookies(CookieStore store) {
		BasicCookieStore n = new BasicCookieStore();
		if (store != null)
			for (Cookie c : store.getCookies())
				n.addCookie(c);
		cookies = n;
	}

	/**
	 * Takes over the cookies and the extra headers of another conversation.
	 */
	public void cloneHTTPStateFrom(CommTrans other) {
		if (other == null)
			return;
		resetCookies(other.cookies);
		moreHeaderFields = new ParameterList();
		for (Parameter p : other.moreHeaderFields)
			moreHeaderFields.addParameter(new Parameter(p.getKey(), p.getValue()));
	}

	// ------------------------------------------------------------------ sending

	public void sendGET(URL url) throws IOException {
		send(GET, url, null, null, null);
	}

	public void sendGET(String url) throws IOException {
		sendGET(new URL(url));
	}

	public void sendGET(URL url, ParameterList headers) throws IOException {
		send(GET, url, null, null, headers);
	}

	public void sendGET(URL url, byte[] body, String contentType, ParameterList headers) throws IOException {
		send(GET, url, body, contentType, headers);
	}

	public void sendHEAD(URL url, ParameterList headers) throws IOException {
		send(HEAD, url, null, null, headers);
	}

	public void sendHEAD(URL url, byte[] body, String contentType, ParameterList headers) throws IOException {
		send(HEAD, url, body, contentType, headers);
	}

	public void sendPOST(URL url, byte[] body, String contentType, ParameterList headers) throws IOException {
		send(POST, url, body, contentType, headers);
	}

	public void sendPUT(URL url, byte[] body, String contentType, ParameterList headers) throws IOException {
		send(PUT, url, body, contentType, headers);
	}

	public void sendDELETE(URL url, byte[] body, String contentType, ParameterList headers) throws IOException {
		send(DELETE, url, body, contentType, headers);
	}

	public void sendPATCH(URL url, byte[] body, String contentType, ParameterList headers) throws IOException {
		send(PATCH, url, body, contentType, headers);
	}

	public void sendOPTIONS(URL url, byte[] body, String contentType, ParameterList headers) throws IOException {
		send(OPTIONS, url, body, contentType, headers);
	}

	private static HttpRequestBase makeRequest(int m, java.net.URI uri) {
		switch (m) {
		case POST:
			return new HttpPost(uri);
		case HEAD:
			return new HttpHead(uri);
		case PUT:
			return new HttpPut(uri);
		case DELETE:
			return new HttpDelete(uri);
		case PATCH:
			return new HttpPatch(uri);
		case OPTIONS:
			return new HttpOptions(uri);
		default:
			return new HttpGet(uri);
		}
	}

	private static String methodName(int m) {
		switch (m) {
		case POST:
			return "POST";
		case HEAD:
			return "HEAD";
		case PUT:
			return "PUT";
		case DELETE:
			return "DELETE";
		case PATCH:
			return "PATCH";
		case OPTIONS:
			return "OPTIONS";
		default:
			return "GET";
		}
	}

	/**
	 * Sends the request and reads the whole response.
	 */
	protected synchronized void send(int m, URL url, byte[] body, String contentType, ParameterList headers)
			throws IOException {
		method = m;
		thisURL = url;
		requestBody = body;
		requestHeaders = new ParameterList(true);
		for (Parameter p : moreHeaderFields)
			requestHeaders.addParameter(new Parameter(p.getKey(), p.getValue()));
		if (headers != null && headers != moreHeaderFields)
			for (Parameter p : headers)
				requestHeaders.addParameter(new Parameter(p.getKey(), p.getValue()));

		HttpRequestBase req;
		try {
			req = makeRequest(m, url.toURI());
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
		for (Parameter p : requestHeaders)
			req.addHeader(p.getKey(), p.getValue());
		if (body != null && body.length > 0 && req instanceof HttpEntityEnclosingRequestBase) {
			ByteArrayEntity entity = StrUtil.isEmpty(contentType) ? new ByteArrayEntity(body)
					: new ByteArrayEntity(body, ContentType.parse(contentType));
			((HttpEntityEnclosingRequestBase) req).setEntity(entity);
		}
		req.setConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD)
				.setRedirectsEnabled(ts == null || ts.getStateBoolean("lisa.http.followRedirects", true)).build());
		requestLine = methodName(m) + " " + url.toExternalForm() + " HTTP/1.1";

		responseCode = -1;
		responseStatusLine = null;
		responseHeaders = new ParameterList(true);
		lastRawPage = null;
		responseContentType = null;
		responseCharset = null;

		long start = System.currentTimeMillis();
		CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookies).useSystemProperties().build();
		try {
			CloseableHttpResponse rsp = client.execute(req);
			try {
				responseCode = rsp.getStatusLine().getStatusCode();
				responseStatusLine = rsp.getStatusLine().toString();
				for (Header h : rsp.getAllHeaders())
					responseHeaders.addParameter(new Parameter(h.getName(), h.getValue()));
				HttpEntity entity = rsp.getEntity();
				if (entity != null) {
					ContentType ct = ContentType.get(entity);
					if (ct != null) {
						responseContentType = ct.toString();
						responseCharset = ct.getCharset() == null ? null : ct.getCharset().name();
					}
					if (discardResponse)
						EntityUtils.consume(entity);
					else
						lastRawPage = EntityUtils.toByteArray(entity);
				}
			} finally {
				rsp.close();
			}
		} finally {
			timeTook = System.currentTimeMillis() - start;
			client.close();
			lastURL = url;
		}
		if (ts != null && ts.getCurrentNodeName() != null)
			ts.setStateValue("lisa." + ts.getCurrentNodeName() + ".http.responseCode", Integer.valueOf(responseCode));
		if (DO_CT_STATS) {
			stats = new CommTransStats();
			stats.setHost(url.getHost());
			stats.setPort(url.getPort() < 1 ? url.getDefaultPort() : url.getPort());
			stats.setFile(url.getFile());
			stats.setMethod(m);
			stats.setResultCode(responseCode);
			stats.setTotalTime(timeTook);
			stats.setBytesSent(body == null ? 0 : body.length);
			stats.setBytesReceived(lastRawPage == null ? 0 : lastRawPage.length);
			if (ts != null)
				stats.setTestRunId(ts.getStagingUniqueId());
		}
		if (cat.isDebugEnabled())
			cat.debug(requestLine + " -> " + responseStatusLine + " in " + timeTook + "ms");
	}

	// ------------------------------------------------------------------ the response

	/**
	 * @return the body of the last response as text
	 */
	public String getResult() {
		return getLastPage();
	}

	/**
	 * @param req receives the request as sent
	 * @param resp receives the status line and the headers of the response
	 * @return the body of the last response as text
	 */
	public String getResult(OutputStream req, OutputStream resp) throws IOException {
		writeRequest(req, true, true);
		writeResponseHead(resp);
		return getLastPage();
	}

	/**
	 * @param reqHeaders receives the request headers
	 * @param reqBody receives the request body
	 * @param req receives the whole request
	 * @param resp receives the status line and the headers of the response
	 * @return the body of the last response as text
	 */
	public String getResult(OutputStream reqHeaders, OutputStream reqBody, OutputStream req, OutputStream resp)
			throws IOException {
		writeRequest(reqHeaders, true, false);
		if (reqBody != null && requestBody != null)
			reqBody.write(requestBody);
		return getResult(req, resp);
	}

	private void writeRequest(OutputStream out, boolean head, boolean body) throws IOException {
		if (out == null)
			return;
		StringBuilder sb = new StringBuilder();
		if (head) {
			sb.append(StrUtil.safeString(requestLine)).append("\r\n");
			for (Parameter p : requestHeaders)
				sb.append(p.getKey()).append(": ").append(p.getValue()).append("\r\n");
			sb.append("\r\n");
		}
		out.write(sb.toString().getBytes("UTF-8"));
		if (body && requestBody != null)
			out.write(requestBody);
	}

	private void writeResponseHead(OutputStream out) throws IOException {
		if (out == null)
			return;
		StringBuilder sb = new StringBuilder();
		for (Parameter p : responseHeaders)
			sb.append(p.getKey()).append(": ").append(p.getValue()).append("\r\n");
		out.write(sb.toString().getBytes("UTF-8"));
	}

	public byte[] getLastRawPage() {
		return lastRawPage;
	}

	public String getLastPage() {
		if (lastRawPage == null)
			return null;
		try {
			return new String(lastRawPage, responseCharset == null ? "UTF-8" : responseCharset);
		} catch (UnsupportedEncodingException e) {
			return new String(lastRawPage, Charset.forName("UTF-8"));
		}
	}

	public URL getThisURL() {
		return thisURL;
	}

	public URL getLastURL() {
		return lastURL;
	}

	public int getResponseCodeInt() {
		return responseCode;
	}

	public String getResponseCode() {
		return String.valueOf(responseCode);
	}

	public String getResponseStatusLine() {
		return responseStatusLine;
	}

	public String getResponseContentType() {
		return responseContentType;
	}

	public ParameterList getResponseHeaderList() {
		return responseHeaders;
	}

	public long getTimeTook() {
		return timeTook;
	}

	public CommTransStats getStats() {
		return stats;
	}

	public boolean isGoodResponse() {
		return responseCode >= 200 && responseCode < 300;
	}

	public boolean isRedirectResponse() {
		return responseCode >= 300 && responseCode < 400;
	}

	/**
	 * Forgets the last request and response (the cookies stay).
	 */
	public synchronized void close() {
		thisURL = null;
		requestBody = null;
		lastRawPage = null;
	}

	/**
	 * Ends the conversation: forgets the last request, the response and the cookies, and detaches
	 * it from its execution.
	 */
	public synchronized void destroy() {
		close();
		cookies.clear();
		if (ts != null && ts.getStateObject(STATE_KEY) == this)
			ts.removeState(STATE_KEY);
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Reads a line ended by LF or CRLF (without the line end).
	 *
	 * @return the line, or null at the end of the stream
	 */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		boolean any = false;
		while ((c = in.read()) != -1) {
			any = true;
			if (c == '\n')
				break;
			b.write(c);
		}
		if (!any)
			return null;
		String s = b.toString("ISO-8859-1");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	public static String readLine(Reader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		boolean any = false;
		while ((c = in.read()) != -1) {
			any = true;
			if (c == '\n')
				break;
			sb.append((char) c);
		}
		if (!any)
			return null;
		int n = sb.length();
		if (n > 0 && sb.charAt(n - 1) == '\r')
			sb.setLength(n - 1);
		return sb.toString();
	}

	private static final Map<Integer, String> RESPONSE_TEXTS = new HashMap<Integer, String>();
	static {
		String[] t = { "100", "Continue", "101", "Switching Protocols", "200", "OK", "201", "Created", "202",
				"Accepted", "203", "Non-Authoritative Information", "204", "No Content", "205", "Reset Content", "206",
				"Partial Content", "300", "Multiple Choices", "301", "Moved Permanently", "302", "Found", "303",
				"See Other", "304", "Not Modified", "305", "Use Proxy", "307", "Temporary Redirect", "308",
				"Permanent Redirect", "400", "Bad Request", "401", "Unauthorized", "402", "Payment Required", "403",
				"Forbidden", "404", "Not Found", "405", "Method Not Allowed", "406", "Not Acceptable", "407",
				"Proxy Authentication Required", "408", "Request Timeout", "409", "Conflict", "410", "Gone", "411",
				"Length Required", "412", "Precondition Failed", "413", "Request Entity Too Large", "414",
				"Request-URI Too Long", "415", "Unsupported Media Type", "416", "Requested Range Not Satisfiable",
				"417", "Expectation Failed", "500", "Internal Server Error", "501", "Not Implemented", "502",
				"Bad Gateway", "503", "Service Unavailable", "504", "Gateway Timeout", "505",
				"HTTP Version Not Supported" };
		for (int i = 0; i < t.length; i += 2)
			RESPONSE_TEXTS.put(Integer.valueOf(t[i]), t[i + 1]);
	}

	/**
	 * @return the standard reason phrase of an HTTP status code, or "" if unknown
	 */
	public static String getResponseText(int code) {
		String s = RESPONSE_TEXTS.get(Integer.valueOf(code));
		return s == null ? "" : s;
	}

	/**
	 * Decodes a header "Authorization: Basic base64(user:password)".
	 *
	 * @return "user:password"
	 */
	public static String parseBasicAuthHeader(String headerName, String headerValue) throws IOException {
		String v = StrUtil.safeString(headerValue).trim();
		if (v.regionMatches(true, 0, headerName + ":", 0, headerName.length() + 1))
			v = v.substring(headerName.length() + 1).trim();
		if (!v.regionMatches(true, 0, "Basic ", 0, 6))
			throw new IOException("Not a basic authorization header: " + headerName);
		return new String(Base64.getDecoder().decode(v.substring(6).trim()), "UTF-8");
	}

	/**
	 * @param nonProxyHosts hosts separated by '|' or ',', each may start or end with '*'
	 * @return true if the host must be reached without a proxy
	 */
	public static boolean isHostInNonProxyList(TestExec ts, String host, String nonProxyHosts) {
		if (StrUtil.isEmpty(host) || StrUtil.isEmpty(nonProxyHosts))
			return false;
		String list = ts == null ? nonProxyHosts : ts.parseInState(nonProxyHosts);
		for (String p : list.split("[|,]")) {
			p = p.trim().toLowerCase();
			if (p.length() == 0)
				continue;
			String h = host.toLowerCase();
			if (p.startsWith("*") ? h.endsWith(p.substring(1)) : p.endsWith("*") ? h.startsWith(p.substring(0, p.length() - 1)) : h.equals(p))
				return true;
		}
		return false;
	}

	public static byte[] fetchAURLAsBytes(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				b.write(buf, 0, n);
			return b.toByteArray();
		} finally {
			in.close();
		}
	}

	public static byte[] fetchAURLAsBytes(String url) throws IOException {
		return fetchAURLAsBytes(new URL(url));
	}

	public static String fetchAURLAsString(URL url, String charset) throws IOException {
		return new String(fetchAURLAsBytes(url), StrUtil.isEmpty(charset) ? "UTF-8" : charset);
	}

	public static String fetchAURLAsString(URL url, Charset charset) throws IOException {
		return new String(fetchAURLAsBytes(url), charset == null ? Charset.forName("UTF-8") : charset);
	}

	public static String fetchAURLAsString(String url, String charset) throws IOException {
		return fetchAURLAsString(new URL(url), charset);
	}
}
