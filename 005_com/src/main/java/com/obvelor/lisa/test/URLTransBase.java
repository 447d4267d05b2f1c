package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.YouRL;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

/**
 * Shared HTTP/HTML request step logic: reads and writes the step XML, builds the URL and the
 * post body from test state, and reports the result; subclasses do the HTTP exchange.
 */
public abstract class URLTransBase extends TestNode {
	@NonNls
	public static final String URL_TAG_NAME = "url";
	@NonNls
	public static final String POSTARGS_TAG_NAME = "PostArgs";
	@NonNls
	public static final String CONTENT_TYPE_TAG_NAME = "content-type";
	@NonNls
	public static final String HEADERFIELD_TAG_NAME = "header";
	@NonNls
	public static final String PERSISTENT_HEADERFIELD_TAG_NAME = "persistentHeader";
	@NonNls
	public static final String HEADERFIELD_NAME_NAME = "field";
	@NonNls
	public static final String HEADERFIELD_VALUE_NAME = "value";
	@NonNls
	public static final String ON_ERROR_PARAM = "onError";
	@NonNls
	public static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

	private String baseURL;
	private ParameterList postArgs;
	private String fullPostContentType;
	private ParameterList headerFields = new ParameterList(true);
	private ParameterList persistentHeaderFields;
	private SSLInfo sslInfo;
	private String onError = "abort";

	public String getURL() {
		return StrUtil.safeString(baseURL);
	}

	public void setURL(String url) {
		baseURL = url;
	}

	public ParameterList getPostArgs() {
		return postArgs;
	}

	public void setPostArgs(ParameterList postArgs) {
		this.postArgs = postArgs;
	}

	public String getFullPostContentType() {
		return fullPostContentType;
	}

	public void setFullPostContentType(String contentType) {
		fullPostContentType = contentType;
	}

	public ParameterList getHeaderFields() {
		return headerFields;
	}

	public void setHeaderFields(ParameterList headerFields) {
		this.headerFields = headerFields;
	}

	/**
	 * Headers sent with this step and with every later HTTP step of the same execution; null
	 * keeps those set by an earlier step, an empty list clears them.
	 */
	public ParameterList getPersistentHeaderFields() {
		return persistentHeaderFields;
	}

	public void setPersistentHeaderFields(ParameterList headers) {
		persistentHeaderFields = headers;
	}

	public SSLInfo getSslInfo() {
		return sslInfo;
	}

	public void setSslInfo(SSLInfo sslInfo) {
		this.sslInfo = sslInfo;
	}

	public String getOnError() {
		return onError;
	}

	public void setOnError(String onError) {
		this.onError = onError;
	}

	public void initialize(TestCase test, Element node) throws TestDefException {
		try {
			Element urlElement = XMLUtils.findChildElement(node, URL_TAG_NAME);
			if (urlElement != null) {
				if (XMLUtils.findChildElement(urlElement, "host") != null)
					baseURL = YouRL.initialize(urlElement).toString();
				else
					baseURL = XMLUtils.findChildGetItsText(node, URL_TAG_NAME);
			}
			if (baseURL == null)
				throw new TestDefException(name, ModuleLegacy.resources.get("test.urltb.nourl", new String[0]), null);
			String post = XMLUtils.findChildGetItsText(node, POSTARGS_TAG_NAME);
			postArgs = post == null ? null : new ParameterList(post, true);
			fullPostContentType = XMLUtils.findChildGetItsText(node, CONTENT_TYPE_TAG_NAME);
			readHeaders(node, HEADERFIELD_TAG_NAME, headerFields);
			if (XMLUtils.findChildElement(node, PERSISTENT_HEADERFIELD_TAG_NAME) != null) {
				persistentHeaderFields = new ParameterList(true);
				readHeaders(node, PERSISTENT_HEADERFIELD_TAG_NAME, persistentHeaderFields);
			}
			if (XMLUtils.findChildElement(node, SSLInfo.TAG_KEYSTORE_FILE) != null)
				sslInfo = new SSLInfo(node);
			onError = XMLUtils.findChildGetItsText(node, ON_ERROR_PARAM, onError);
		} catch (TestDefException def) {
			throw def;
		} catch (Exception ex) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.urltb.badbuild", new String[0]), ex);
		}
	}

	private void readHeaders(Element node, String tag, ParameterList into) throws TestDefException {
		for (Element e : XMLUtils.findChildElements(node, tag)) {
			String field = e.getAttribute(HEADERFIELD_NAME_NAME);
			if (StrUtil.isEmpty(field))
				throw new TestDefException(name, ModuleLegacy.resources.get("test.urltb.fieldhasnoname", new String[0]), null);
			into.addParameter(new Parameter(field, StrUtil.safeString(e.getAttribute(HEADERFIELD_VALUE_NAME))));
		}
	}

	/**
	 * Does the exchange and returns the response page.
	 */
	public abstract String doWebTrans(TestExec ts, URL url, byte[] postArgs, String contentType) throws Exception;

	/**
	 * Failures are stored as the last response and reported through the onError setting.
	 */
	public void execute(TestExec ts) throws TestRunException {
		if (baseURL == null) {
			ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, name, ModuleLegacy.resources.get("test.urltb.nourl", new String[0]));
			return;
		}
		try {
			String actualURL = ts.parseInState(baseURL);
			byte[] body = null;
			String contentType = null;
			if (postArgs != null) {
				String post = ts.parseInState(postArgs.toEncodedArgumentString());
				body = post.getBytes(StandardCharsets.UTF_8);
				contentType = StrUtil.isEmpty(fullPostContentType) ? FORM_CONTENT_TYPE : ts.parseInState(fullPostContentType);
			}
			long s = System.currentTimeMillis();
			String res = doWebTrans(ts, new URL(actualURL), body, contentType);
			if (res == null) {
				ts.raiseEvent(TestEvent.EVENT_ERROR, name, ModuleLegacy.resources.get("test.urltb.nores", new String[0]));
				return;
			}
			if (!CommTrans.DO_CT_STATS) {
				ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(System.currentTimeMillis() - s), false, quiet);
				ts.raiseEvent(TestEvent.EVENT_BANDWIDTH, name, String.valueOf(actualURL.length() + (body == null ? 0 : body.length) + res.length()), false, quiet);
			}
			ts.setLastResponse(res);
			ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, res, false);
		} catch (Throwable ex) {
			ts.setLastResponse(LisaException.exceptionToString("HTTP", name, ex.toString(), ex));
			raiseNodeFailedEvent(ts, onError, getName(), ex.toString(), ex, true);
		}
	}

	/**
	 * @return a copy of the header fields with test state filled in (null for null)
	 */
	protected static ParameterList parseInState(TestExec ts, ParameterList from) {
		if (from == null)
			return null;
		ParameterList to = new ParameterList(true);
		for (Parameter p : from)
			to.addParameter(new Parameter(ts.parseInState(p.getKey()), ts.parseInState(p.getValue())));
		return to;
	}

	public void writeSubXML(PrintWriter pw) {
		XMLUtils.streamTagAndChild(pw, URL_TAG_NAME, getURL());
		if (postArgs != null)
			XMLUtils.streamTagAndChild(pw, POSTARGS_TAG_NAME, postArgs.toEncodedArgumentString());
		if (fullPostContentType != null)
			XMLUtils.streamTagAndChild(pw, CONTENT_TYPE_TAG_NAME, fullPostContentType);
		writeHeaders(pw, HEADERFIELD_TAG_NAME, headerFields);
		writeHeaders(pw, PERSISTENT_HEADERFIELD_TAG_NAME, persistentHeaderFields);
		if (sslInfo != null)
			sslInfo.writeXML(pw);
		XMLUtils.streamTagAndChild(pw, ON_ERROR_PARAM, onError);
	}

	private static void writeHeaders(PrintWriter ps, String tag, ParameterList headers) {
		if (headers == null)
			return;
		for (Parameter p : headers) {
			ps.print("      <" + tag + " " + HEADERFIELD_NAME_NAME + "=\"" + XMLUtils.encodeString(p.getKey()) + "\" ");
			ps.println(HEADERFIELD_VALUE_NAME + "=\"" + XMLUtils.encodeString(p.getValue()) + "\" />");
		}
	}

	public String toString() {
		return "HTTP -- " + getURL();
	}
}
