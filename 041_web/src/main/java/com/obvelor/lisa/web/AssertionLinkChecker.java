/*
 * Assertion that checks the links referenced by the last HTTP response. It parses the response
 * into a DOM, collects href or src values from the chosen tags, resolves each against the page URL
 * and requests it with HEAD, then with GET if needed. The requests go through a temporary executor
 * and connection that copy the test's HTTP state. Each bad link raises an error event, and any bad
 * link makes evaluate return true and send the test to the configured next step. Options choose
 * which tags count, whether query-string links and other hosts are checked, and a regex for URLs
 * to skip.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.URLTransBase;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import com.obvelor.lisa.test.TestEvent;

/**
 * Assertion tester for checking that links aren't broken.
 * <p>
 * Notes:
 * <ul>
 * <li>Only examines A, LINK, IMG and SCRIPT tags.
 * </ul>
 */
@Assertion(nameKey = "com.obvelor.lisa.web.AssertionLinkChecker.name", descriptionKey = "com.obvelor.lisa.web.AssertionLinkChecker.description", moduleKey = "com.obvelor.lisa.web.ModuleHTTPWeb", category = "html", controller = "com.obvelor.lisa.editor.DefaultAssertController", editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class AssertionLinkChecker extends com.obvelor.lisa.test.Assertion {
	private static Logger log = LoggerFactory.getLogger(AssertionLinkChecker.class);

	// items on check list
	private static final String DESC_LOCALONLY = ModuleLegacy.resources.get("web.linkchk.localdesc", new String[0]);
	@NonNls
	private static final String LOCAL_ONLY = "local";
	private static final String DESC_QUERYSTRINGS = ModuleLegacy.resources.get("web.linkchk.queries", new String[0]);
	@NonNls
	private static final String QUERYSTRINGS = "queries";
	private static final String DESC_ANCHORS = ModuleLegacy.resources.get("web.linkchk.anchors", new String[0]);
	@NonNls
	private static final String ANCHORS = "anchors";
	private static final String DESC_IMGS = ModuleLegacy.resources.get("web.linkchk.imgs", new String[0]);
	@NonNls
	private static final String IMGS = "imgs";
	private static final String DESC_ASSETS = ModuleLegacy.resources.get("web.linkchk.assets", new String[0]);
	@NonNls
	private static final String ASSETS = "assets";
	private static final String DESC_THEN = ModuleLegacy.resources.get("web.linkchk.thendesc", new String[0]);
	@NonNls
	private static final String THEN = "then";
	private static final String DESC_REGEX = ModuleLegacy.resources.get("web.linkchk.regexdesc", new String[0]);
	@NonNls
	private static final String REGEX = "regex";

	// vars
	private boolean local;
	/**
	 * When false, links containing '?' are recorded but never requested; local, when true, limits
	 * requests to the page's own host.
	 */
	private boolean queries;
	/**
	 * A, IMG, and LINK/SCRIPT tags are each checked by default.
	 */
	private boolean anchors = true;
	private boolean imgs = true;
	private boolean assets = true;
	/**
	 * Links whose resolved URL matches this regex are logged and not requested; an empty value
	 * exempts nothing.
	 */
	private String regex;

	/**
	 * New instances assert true and use 'abort' as the step to jump to when a link fails.
	 */
	public AssertionLinkChecker() {
		super.setAssertTrue(true);
		super.setThen("abort");
	}

	public String getTypeName() {
		return ModuleLegacy.resources.get("web.linkchk.typeNameMsg", new String[0]);
	}

	/**
	 * Built fresh on each call from the current field values; the five flags are typed Boolean and
	 * the regex String.
	 */
	public ParameterList getCustomParameters() {
		ParameterList p = new ParameterList();
		p.addParameter(new Parameter(DESC_LOCALONLY, LOCAL_ONLY, String.valueOf(local), Boolean.class));
		p.addParameter(new Parameter(DESC_QUERYSTRINGS, QUERYSTRINGS, String.valueOf(queries), Boolean.class));
		p.addParameter(new Parameter(DESC_ANCHORS, ANCHORS, String.valueOf(anchors), Boolean.class));
		p.addParameter(new Parameter(DESC_IMGS, IMGS, String.valueOf(imgs), Boolean.class));
		p.addParameter(new Parameter(DESC_ASSETS, ASSETS, String.valueOf(assets), Boolean.class));
		p.addParameter(new Parameter(DESC_REGEX, REGEX, regex, String.class));
		return p;
	}

	public void initialize(Element e) throws TestDefException {
		// The second argument is the fallback used when the option is absent: false for local and
		// queries, and the current value for anchors.
		local = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(e, LOCAL_ONLY), false);
		queries = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(e, QUERYSTRINGS), false);
		anchors = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(e, ANCHORS), anchors);
		imgs = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(e, IMGS), anchors);
		assets = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(e, ASSETS), anchors);
		regex = StrUtil.safeString(XMLUtils.getAttributeOrChildText(e, REGEX));
	}

	public boolean evaluate(TestExec ts, Object result) {
		TestNode n = ts.getCurrentNode();
		// Only URL-based nodes are checked; any other node returns false without reading the
		// response.
		if (n != null && n instanceof URLTransBase) {
			URL base = CommTrans.getCommTrans(ts).getThisURL();
			// hit records whether any link failed and is the return value on the normal path.
			boolean hit = false;
			List<String> allUrls = new ArrayList<String>();

			try {
				Document doc = ts.getLastResponseAsDocument();
				List getThese = getReferencedURLs(doc, imgs, anchors, assets);

				// Link requests use a separate executor and connection seeded with the test's HTTP
				// state, so the test's own connection does not make them.
				TestExec tempts = TestExec.makeSimpleTestExec();
				CommTrans ct = new CommTrans(tempts);
				try {
				ct.cloneHTTPStateFrom(CommTrans.getCommTrans(ts));
				log.debug("Fetching headers for referenced links totalling {}", Integer.valueOf(getThese.size()));
				for (Iterator i = getThese.iterator(); i.hasNext();) {
					String url = (String) i.next();
					// With queries off, a link such as 'list?page=2' is never resolved and goes
					// into allUrls exactly as written.
					if (queries || (url.indexOf('?') == -1)) {
						LisaURL getme = new LisaURL(base);
						getme.applyPartOrWholeURL(url);
						URL headThis = getme.toURL(null);
						allUrls.add(headThis.toString());

						if ((headThis.equals(base) == false) && (local == false || headThis.getHost().equals(base.getHost()))) {
							boolean isMatch = false;
							if (regex.length() > 0) {
								isMatch = CheckResultRegEx.regEx(ts, regex, headThis.toString());
							}
							if (isMatch) {
								ts.raiseEvent(TestEvent.EVENT_LOGMSG, n.getName(), ModuleHTTPWeb.resources.get("autogen.web.AssertionLinkChecker.str.7", new Object[] { getme }));
							} else {
								boolean ok;
								try {
									ok = isLinkRunning(ct, headThis, ct.getMoreHeaderFields());
								} catch (Exception e) { // in the case of some
														// awful exception,
														// consider it "bad"
									log.debug("Could not fetch URL {}", headThis, e);
									ok = false;
								}
								if (!ok) {
									hit = true;
									// The reported code is the connection's latest one, which is
									// the GET's code when HEAD did not succeed.
									String msg = ModuleLegacy.resources.get("web.linkchk.failed", new String[] { getme.toString(), ct.getResponseCode() });
									ts.raiseEvent(TestEvent.EVENT_ERROR, n.getName(), msg);
								} else {
									ts.raiseEvent(TestEvent.EVENT_LOGMSG, n.getName(), ModuleHTTPWeb.resources.get("autogen.web.AssertionLinkChecker.str.8", new Object[] { headThis }));
								}
							}
						}
					} else {
						allUrls.add(url);
					}
				}
				} finally {
					// Closed on every path, so the temporary exchange never stays open.
					ct.close();
				}
				// A failure does not stop the loop; every remaining link is still checked and the
				// next node is set once, at the end.
				if (hit) {
					ts.setNextNode(getThen());
				}
			} catch (MalformedURLException e) {
				TestNode.raiseNodeFailedEvent(ts, getThen(), n.getName(), LisaException.exceptionToString(ModuleLegacy
						.resources.get("web.linkchk.error", new String[0]), n.getName(), e.getMessage(), e), null);
				// Malformed URLs and run failures raise a failed-node event that names the same
				// then step, and they also make the assertion return true.
				return true;
			} catch (TestRunException e) {
				TestNode.raiseNodeFailedEvent(ts, getThen(), n.getName(), LisaException.exceptionToString(ModuleLegacy
						.resources.get("web.linkchk.error", new String[0]), n.getName(), e.getMessage(), e), null);
				return true;
			} finally {
				// Runs on every exit, including the early returns, so the detail lists every URL
				// handled up to that point, whether resolved or raw.
				setValueDetail(String.valueOf(allUrls), ModuleLegacy.resources.get("web.linkchk.expectedValue", new String[0]));
			}
			return hit;
		}
		log.debug("Ignore non-HTTP request");
		return false;
	}

	/**
	 * Fetches the given url, first with a HEAD and then, if that fails, with a
	 * GET.
	 * 
	 * @param ct
	 * @param url
	 * @param parameters
	 *            Not used.
	 * @return true if and only if the url gives a good or redirect response,
	 *         false otherwise.
	 * @throws Exception
	 */
	private boolean isLinkRunning(CommTrans ct, URL url, ParameterList parameters) throws Exception {
		// try HEAD first in case this is a large download
		ct.sendHEAD(url, ct.getMoreHeaderFields());
		// Both a good status and a redirect status count as a working link.
		ct.getResult();
		if (ct.isGoodResponse() || ct.isRedirectResponse()) {
			return true;
		}

		// failed using a HEAD, try just GETting the results
		ct.sendGET(url, ct.getMoreHeaderFields());
		// Reached for any HEAD status that is neither good nor a redirect, such as a server that
		// rejects HEAD.
		ct.getResult();
		if (ct.isGoodResponse() || ct.isRedirectResponse()) {
			return true;
		}

		return false;
	}

	private static List getReferencedURLs(Document doc, boolean includeImgs, boolean anchors, boolean assets) {
		List getThese = new LinkedList();
		NodeList nl = doc.getElementsByTagName("*"); // "*" should grab every
														// node
		for (int i = 0; i < nl.getLength(); i++) {
			Element t = (Element) nl.item(i);
			String url;
			String tag = StrUtil.safeString(t.getTagName());

			// IMG counts only when includeImgs is on; LINK and SCRIPT share the assets flag.
			if (tag.equalsIgnoreCase("a") && anchors)
				url = t.getAttribute("href");
			else if (tag.equalsIgnoreCase("img") && includeImgs)
				url = t.getAttribute("src");
			else if (tag.equalsIgnoreCase("link") && assets)
				url = t.getAttribute("href");
			else if (tag.equalsIgnoreCase("script") && assets)
				url = t.getAttribute("src");
			else
				continue; // wasn't a recognized tag

			// Empty values and fragment-only links such as '#top' are skipped.
			if (StrUtil.isEmpty(url) || url.startsWith("#")) {
				continue;
			}

			// skip urls with a scheme other than http(s)
			if (url.indexOf(":") > -1 && !url.startsWith("http")) {
				log.debug("We don't think this is a valid link check url: {}", url);
				continue;
			}
			// strip anchors
			if (url.indexOf("#") > -1)
				url = url.substring(0, url.indexOf("#"));

			// Fragments are already stripped at this point, so 'p.html#a' and 'p.html#b' collapse
			// into one 'p.html'; the list keeps the order in which URLs first appear in the
			// document.
			if (!getThese.contains(url))
				getThese.add(url);
		}
		return getThese;
	}

	public boolean supportsDesignTimeExecution() {
		return false;
	}

	public boolean supportsDynamicResponseToFilter() {
		return false;
	}

	public boolean isScopeGlobal() {
		return true;
	}
}
