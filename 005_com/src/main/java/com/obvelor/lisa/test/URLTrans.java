package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.net.URL;

import org.w3c.dom.Element;

/**
 * The HTTP/HTML request step: a GET, or a POST when it has post arguments, through the
 * execution's {@link CommTrans}, which keeps cookies between the steps.
 */
@Step(nameKey = "com.obvelor.lisa.test.URLTrans.name", descriptionKey = "com.obvelor.lisa.test.URLTrans.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = {
	"webNodes", "webMethods" }, controller = "com.obvelor.lisa.editor.URLTransController", editor = "com.obvelor.lisa.editor.URLTransEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.urltrans", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.urltrans.lg")
public class URLTrans extends URLTransBase {

	public String getTypeName() {
		return "HTTP/HTML";
	}

	public void initialize(TestCase test, Element node) throws TestDefException {
		super.initialize(test, node);
	}

	public void destroy(TestExec ts) {
		CommTrans c = CommTrans.getCommTrans(ts, false);
		if (c != null)
			c.destroy();
	}

	public String doWebTrans(TestExec ts, URL url, byte[] postArgs, String contentType) throws Exception {
		CommTrans c = CommTrans.getCommTrans(ts);
		if (getPersistentHeaderFields() != null)
			c.setMoreHeaderFields(parseInState(ts, getPersistentHeaderFields()));
		if (postArgs == null)
			c.sendGET(url, parseInState(ts, getHeaderFields()));
		else
			c.sendPOST(url, postArgs, contentType, parseInState(ts, getHeaderFields()));
		ByteArrayOutputStream req = new ByteArrayOutputStream(1024);
		ByteArrayOutputStream resp = new ByteArrayOutputStream(1024);
		String page = c.getResult(req, resp);
		if (CommTrans.DO_CT_STATS) {
			c.getStats().raisePerfStatEvent(ts, quiet);
			c.getStats().raiseOtherEvents(ts, name, quiet);
		}
		HtmlResponseWrapper wrapper = new HtmlResponseWrapper();
		wrapper.setFullResponse(page);
		wrapper.setHeaders(c.getResponseStatusLine() + System.getProperty("line.separator", "\n") + resp.toString());
		ts.setStateValue("lisa.hidden.last.html.response", wrapper);
		if (!TestEvent.isEventFiltered(ts, 26))
			ts.raiseEvent(TestEvent.EVENT_REQUEST, name, req.toString(), false);
		ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, url.toString(), false);
		ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, ModuleLegacy.resources.get("test.urltwi.requestedurl", new String[0]) + url.toExternalForm() + "\n"
				+ ModuleLegacy.resources.get("test.urltwi.response", new String[0]) + "\n" + resp.toString(), false);
		return page;
	}
}
