/*
 * Keeps the parts of a REST test node's URL (protocol, user, password, host, port, path, query and
 * path parameters, request body) and converts between them and the single URL string stored on the
 * node. getURLTransParams builds one instance per node by parsing the "REST_NODE.URL" attribute
 * and caches it under a transient attribute. save and resynchNode write the rebuilt string back to
 * the node. The static helpers do two further jobs: they turn a recorded parameter value into a
 * property reference, and they search a node's response (HTML elements, then the Location header,
 * then the content) for where that value came from, adding filters that capture it into a named
 * property.
 */
package com.obvelor.lisa.ws.rest;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.CookieManager;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.web.editor.DynamicWebParser;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxContent;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.StringReader;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holder for URL parts
 */
public class RESTURLParams implements CloneImplemented {
    @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.URLTransParams");

    private String proto = "";
    private String host = "";
    private String port = "";
    private String user = "";
    private String pass = "";
    private String file = "";
    /**
     * This list stays the same instance for the object's life: setURLParams and parse clear and
     * refill it rather than replacing it, so a list obtained from getURLParams sees later changes.
     */
    private ParameterList urlParams = new ParameterList("", "{{|}}");
    private NxContent requestContent = new NxContent();
	/**
	 * Null means the URL has no path parameters; setPathParams creates the list on first non-null
	 * input, using ";" as its separator.
	 */
	private ParameterList pathParams;
    /**
     * Holds the whole URL text as last parsed or saved; save sets it to empty when the rebuilt URL
     * is empty.
     */
    private String oneString = "";

    public static final String singleValueString =
        ModuleLegacy.resources.get("editor.nodemgrtbl.null", new String[0]);

    /**
     * The parts are parsed once and cached on the node as a transient attribute, so later calls
     * return the same object until something replaces that attribute.
     */
    public static RESTURLParams getURLTransParams(TestNodeInfo n) {
        RESTURLParams urlt = (RESTURLParams)n.getAttribute("REST_NODE._PARTS");
        if (urlt == null) {
            urlt = new RESTURLParams(n);
            n.putTransientAttribute("REST_NODE._PARTS", urlt);
        }
        return urlt;
    }

    /**
     * parse catches every exception itself, so a malformed or missing URL attribute still yields
     * an object, with empty parameter lists and empty request content.
     */
    private RESTURLParams(TestNodeInfo n) {
		this.parse(n);
    }

    /**
     * Re-reads all parts from the node's stored attributes, discarding any changes not yet written
     * back with save.
     */
    public void refresh(TestNodeInfo ni) {
    	parse(ni);
    }

    public String getOneString() {
        return this.oneString;
    }

    public void setOneString(String one) {
        this.oneString = StrUtil.safeString(one);
    }

    /**
     * super.clone copies fields shallowly; both parameter lists are cloned so that editing the
     * copy's lists leaves this object's lists alone, while requestContent stays shared between the
     * two.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        RESTURLParams utp = (RESTURLParams)super.clone();
        utp.urlParams = (ParameterList)this.urlParams.clone();
        utp.pathParams = this.pathParams != null ? (ParameterList)this.pathParams.clone() : null;
        return utp;
    }

    public String getProto() {
        return this.proto;
    }

    public void setProto(String protocol) {
        this.proto = protocol;
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String s) {
        this.user = s;
    }

    public String getPassword() {
        return this.pass;
    }

    public void setPassword(String s) {
        this.pass = s;
    }

    public void setPassword(char[] s) {
        this.pass = new String(s);
    }

    /**
     * Builds the user-info part of the URL. For example, user "bob" with pass "pw" gives "bob:pw",
     * "bob" with "" gives "bob", and "" with "pw" gives ":pw". Both fields must be non-null here,
     * because length() is called on each.
     */
    public String getUserPassword() {
        if ((this.user.length() > 0) && (this.pass.length() > 0)) {
            return this.user + ":" + this.pass;
        }
        if (this.user.length() > 0) {
            return this.user;
        }
        if (this.pass.length() > 0) {
            return ":" + this.pass;
        }
        return "";
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String _host) {
        this.host = _host;
    }

    public String getPort() {
        return this.port;
    }

    public void setPort(String _port) {
        this.port = _port;
    }

    public String getPath() {
        return this.file;
    }

    /**
     * The new path is passed through a LisaURL built from the current parts, so the stored path is
     * whatever LisaURL reports after parsing. The path parameters are replaced by the ones LisaURL
     * split out of it, or become null if it returns none.
     */
    public void setPath(String path) {
        LisaURL url = this.toLisaURL();
        url.setPath(path);
        this.file = url.getPath();
        this.setPathParams(url.getPathParameterList());
    }

	/**
	 * A null list clears the path parameters to null. Otherwise the existing list is reused, being
	 * emptied and refilled so that holders of the old reference stay in step; it is only created
	 * when none exists yet.
	 */
	private void setPathParams(ParameterList pl) {
		if (pl == null) {
			this.pathParams = null;
		} else {
			if (this.pathParams != null) {
				this.pathParams.clear();
			} else {
				this.pathParams = new ParameterList("", null, ";");
			}
			this.pathParams.addAll(pl);
		}
	}

	public ParameterList getURLParams() {
        return this.urlParams;
    }

    public void setURLParams(ParameterList newParams) {
        this.urlParams.clear();
        this.urlParams.addAll(newParams);
    }

    public NxContent getRequestContent() {
        return this.requestContent;
    }

    public void setRequestContent(NxContent requestContent) {
        this.requestContent = requestContent;
    }

    public ParameterList getPathParams() {
		return pathParams;
	}

	/**
	 * The object's parts are written to the node first. The resulting string is then parsed back
	 * into the fields, so they hold LisaURL's form of the URL. An empty URL only resets oneString.
	 * A URL made of one "{{...}}" property takes the host-only path. Any other URL is split into
	 * all its parts.
	 */
	public void save(TestNodeInfo n) {
        String urls = this.toURLString();
        n.putAttribute("REST_NODE.URL", urls);
        n.putAttribute("REST_NODE.REQUEST_CONTENT", getRequestContent());
        if (urls.equals("")) {
            this.setOneString(StrUtil.safeString(urls));
        }
        else if (!this.isSingleProperty(urls)) {
        	LisaURL url = new LisaURL(urls);
            this.fromLisaURL(url);
        } else {
            LisaURL url = new LisaURL(urls);
            this.setOnlyHost(url);
       }
    }

    private boolean isSingleProperty(String url) {
        return ((url != null) && url.startsWith("{{")) && url.endsWith("}}") &&
               (url.indexOf("{{", 2) == -1);
    }

    /**
     * The other fields are cleared before setPath runs, because setPath builds its LisaURL from
     * the current fields. Only the host and query parameters LisaURL parsed from the property
     * string are kept.
     */
    private void setOnlyHost(LisaURL url) {
        this.setProto("");
        this.setHost(StrUtil.safeString(url.getHost()));
        this.setUser("");
        this.setPassword("");
        this.setPort("");
        this.setPath("");
        this.setOneString(StrUtil.safeString(url.toString()));
        this.setURLParams(url.getQueryParameterList());
    }

    public String toURLString() {
        LisaURL url = this.toLisaURL();
        return url.toString();
    }

    /**
     * The query and path parameter lists are applied after construction, so they take the place of
     * any query or path parameters carried in the stored path string.
     */
    private LisaURL toLisaURL() {
        LisaURL url = new LisaURL(this.proto, this.getUserPassword(), this.host, this.port, this.file, null, null);
        url.applyQueryParameterList(this.urlParams);
        url.applyPathParameterList(this.pathParams);
        return url;
    }

    /**
     * Protocol, host, user, password and port are set before the path. This order matters because
     * setPath rebuilds a LisaURL from whatever fields are already set.
     */
    private void fromLisaURL(LisaURL url) {
        if (url.toString() != null) {
            this.setProto(StrUtil.safeString(url.getProtocol()));
            this.setHost(StrUtil.safeString(url.getHost()));
            this.setUser(StrUtil.safeString(url.getUser()));
            this.setPassword(StrUtil.safeString(url.getPassword()));
            this.setPort(StrUtil.safeString(url.getPort()));
            this.setPath(StrUtil.safeString(url.getPath()));
            this.setURLParams(url.getQueryParameterList());
            this.setOneString(StrUtil.safeString(url.toString()));
        }
    }

    /**
     * fromLisaURL already fills the query parameters, but they are then cleared and refilled from
     * the raw query string. The path parameters are also set straight from the parsed URL. If
     * anything throws, the parameter lists and request content are reset, while scalar fields keep
     * whatever values were set before the failure.
     */
    private void parse(TestNodeInfo n) {
        try {
            LisaURL url = new LisaURL((String)n.getAttribute("REST_NODE.URL"));
            if (cat.isDebugEnabled()) {
                cat.debug( "Processing " + url.toString() );
            }
            fromLisaURL(url);
            this.setPathParams(url.getPathParameterList());
            this.urlParams.clear();
            this.urlParams.addParameters(url.getQuery());
            if (cat.isDebugEnabled()) {
                cat.debug("URL Query is " + this.urlParams.toString());
            }
            this.requestContent = (NxContent) n.getAttribute("REST_NODE.REQUEST_CONTENT");
        } catch (Exception ex) {
            this.urlParams.clear();
            this.requestContent = new NxContent();
			this.setPathParams(null);
            String msg = ModuleLegacy.resources.get("editor.urltransparams.badparse", new String[0]);
            cat.error(msg, ex);
        }
    }

    /**
     * Only a content type beginning with "application/x-www-form-urlencoded" counts, so a type
     * such as "text/plain" returns false.
     */
    public static boolean shouldWeEncodeDecodePostParameter(Parameter p) {
        String ct = StrUtil.safeString(getContentType(p));
        return ct.startsWith("application/x-www-form-urlencoded");
    }

    /**
     * Wider than shouldWeEncodeDecodePostParameter: plain-text bodies are editable as well as
     * form-encoded ones.
     */
    public static boolean canWeEditPostParameter(Parameter p) {
        String ct = StrUtil.safeString(getContentType(p));
        return (ct.startsWith("application/x-www-form-urlencoded") || ct.startsWith("text/plain"));
    }


    /**
     * The parameter's type is expected to be a ParameterList of attributes. Null is returned when
     * there is no such list or it has no "content-type" entry.
     */
    private static String getContentType(Parameter p) {
        ParameterList attribs = ((ParameterList) p.getType());
        if (attribs == null) {
            return null;
        }
        Parameter ct = attribs.getParameter("content-type");
        if (ct == null) {
            return null;
        }
        return ct.getValue();
    }

    /**
     * The key is wrapped as a property reference, so key "TOKEN" becomes "{{TOKEN}}". Both the
     * query list and the path list are searched, and a match in either one is swapped. The node is
     * only rewritten when at least one swap happened.
     */
    public static boolean swapAllParamValuesForThisKey(TestNodeInfo ni, Parameter p, String newValueKey) {
        newValueKey = "{{" + newValueKey + "}}";
        RESTURLParams utp = getURLTransParams(ni);
        boolean u = doswap(utp.getURLParams(), p, newValueKey);
        boolean f = doswap(utp.getPathParams(), p, newValueKey);
        if (f) {
        	// rebuild the path from its part before ';' plus the swapped path parameters
        	String path = utp.getPath();
        	// Keeps everything up to and including the first ';' and drops the old path
        	// parameters. If the path has no ';', the whole path is kept and a ';' is appended
        	// before the parameter argument string.
        	path = path.indexOf(';') >= 0 ? path.substring(0,path.indexOf(';') + 1) : path + ";";
        	ParameterList ppl = utp.getPathParams();
			if (ppl != null) {
        		path += ppl.toArgumentString();
        	}
        	// setPath reparses the rebuilt path, so pathParams is rebuilt from the new text rather
        	// than kept as the list edited above.
        	utp.setPath(path);
        }
        if (u || f) {
            resynchNode(ni, utp);
            return true;
        }
        return false;
    }

    /**
     * This writes the parts object back with putAttribute, not the transient put used in
     * getURLTransParams.
     */
    private static void resynchNode(TestNodeInfo ni, RESTURLParams utp) {
        String nurl = utp.toURLString();
        ni.putAttribute("REST_NODE.URL", nurl);
        ni.putAttribute("REST_NODE.REQUEST_CONTENT", utp.getRequestContent());
        ni.putAttribute("REST_NODE._PARTS", utp);
    }

    /**
     * Only the parameter fetched by the matched parameter's key gets the new value. A null list,
     * such as a URL without path parameters, counts as no match.
     */
    private static boolean doswap(ParameterList pl, Parameter p, String newValueKey) {
		if (pl == null) {
			return false;
		}
        if (pl.hasMatchingParameter(p)) {
            Parameter found = pl.getParameter(p.getKey());
            found.setValue(newValueKey);
            return true;
        }
        return false;
    }

    /**
     * The property name joins the parameter key, the node name and a resource suffix, with every
     * space made an underscore. For example, key "sid" on node "Get Login" begins "sidGet_Login".
     * The sources are tried in a fixed order: elements in document order, then Location headers,
     * then the content parser. The first source that produces a filter wins. Null is returned when
     * the node has no result, nothing matches, or an exception occurs.
     */
    public static String parseForParameter(TestNodeInfo ni, Parameter p) {
        if (ni.getRet() == null) {
            return null;
        }
        String resp = ni.getRet().toString();
        try {
            String newValueKey = p.getKey() + ni.getName() +
                                 ModuleLegacy.resources.get("editor.urltransparams.keysuffix", new String[0]);
            newValueKey = newValueKey.replace(' ', '_');


            Document doc = ni.getHTMLDOMOnResult();

            // "*" returns every element in document order, so the first matching element in the
            // page decides which filter is made.
            NodeList nl = doc.getElementsByTagName("*");
            for (int i = 0; i < nl.getLength(); i++) {
                Element tag = (Element) nl.item(i);
                if (tag.getTagName().equalsIgnoreCase("a")) {
                    if (processURLAttribute(ni, p, tag, "href", doc, newValueKey)) {
                        return newValueKey;
                    }
                    // Anchors, frames and inputs skip the meta check, because handleMetaRefreshTag
                    // would reject them anyway.
                    continue;
                } else if (tag.getTagName().equalsIgnoreCase("frame")) {
                    if (processURLAttribute(ni, p, tag, "src", doc, newValueKey)) {
                        return newValueKey;
                    }
                    continue;
                } else if (tag.getTagName().equalsIgnoreCase("input")) {
                    if (processINPUT(ni, p, tag, doc, newValueKey)) {
                        return newValueKey;
                    }
                    continue;
                } else if (handleMetaRefreshTag(ni, p, tag, doc, newValueKey)) {
                    return newValueKey;
                }
            }
            // The response text is read as a raw HTTP message: the status line is dropped, then
            // header lines are read up to the first blank line.
            StringReader reader = new StringReader(resp);

            CommTrans.readLine(reader); // eat status line
            while (true) {
                String line = CommTrans.readLine(reader);

                if ((line == null) || (line.length() == 0)) {
                    break; // end of headers
                }

                String[] nv = CookieManager.parseHeaderLine(line);
                // parseHeaderLine returns the header name at index 0 and its value at index 1; the
                // name is compared case-insensitively.
                if (nv[0].equalsIgnoreCase("Location")) {
                    if (processLocation(ni, p, nv[1], newValueKey)) {
                        return newValueKey;
                    }
                }
            }
            if (DynamicWebParser.performContentParse(ni, p, resp, newValueKey)) {
                return newValueKey;
            }
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("editor.urltransparams.badpraseresponse", new String[0]) +
                      " " + ex.getMessage(), ex);
        }
        return null;
    }

    private static boolean handleMetaRefreshTag(TestNodeInfo ni, Parameter p, Element tag, Document parser, String newValueKey) {
        if (!tag.getTagName().equalsIgnoreCase("meta")) {
            return false;
        }
        String ref = tag.getAttribute("http-equiv");
        if (!StrUtil.isEmpty(ref) && ref.equalsIgnoreCase("refresh")) {
            String v = tag.getAttribute("content"); // should look like 10;URL=xxx
            if (!StrUtil.isEmpty(v) && v.contains(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLBinaryAttachmentEditor.str.3", new String[0]))) {
                v = v.substring(v.indexOf("URL=") + "URL=".length());
                StringTokenizer st = new StringTokenizer(v, " ;", false);
                String surl = st.nextToken();
                LisaURL url = new LisaURL(surl, true);

                // Query parameters are checked first; path parameters are only searched when no
                // query parameter matches.
                Parameter found = url.getQueryParameterList().getMatchingParameter(p);
				if (found == null) {
					found = url.getPathParameterList().getMatchingParameter(p);
				}
                if (found == null) {
                    cat.debug("We didn't find the right param " + p + " on meta/refresh= " + surl);
                    return false;
                }

                // The filter reads the tag's content attribute at run time and is given p's key
                // and value, along with newValueKey as the property to fill.
                FilterController f = FilterController.generateFilterGetAttributeAndParse(newValueKey, parser, tag,
                    "content", true, p.getKey(), p.getValue());
                f.setEditorTarget(ni.getTestCaseInfo(), ni);
                ni.filters.add(f);
                if (cat.isDebugEnabled()) {
                    cat.debug("Generated META/refresh filter for " + p);
                }
                // An open test case editor is refreshed so the newly added filter shows up in its
                // model view.
                if (TestCaseEditor.getShowingInstance() != null) {
                    TestCaseEditor.getShowingInstance().getModelEditor().refresh();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Succeeds when either the query or path parameters of the Location URL match p. Two filters
     * are chained: the first stores the whole Location header in newValueKey plus "_WHOLE" (for
     * example "sidX_WHOLE"), and the second parses p's key out of that property into newValueKey.
     * They are added in that order because the second reads what the first stores.
     */
    private static boolean processLocation(TestNodeInfo ni, Parameter p, String locationValue, String newValueKey) {
        locationValue = HtmlUtils.encodeDecodeString(
            locationValue, 0);
        LisaURL url = new LisaURL(locationValue, true);
        if (!url.getQueryParameterList().hasMatchingParameter(p) && !url.getPathParameterList().hasMatchingParameter(p)) {
            return false;
        }
        FilterController fi1 =
            FilterController.generateHTTPHeaderFilter("Location", "" + newValueKey + "_WHOLE");
        FilterController fi2 =
            FilterController.generateFilterParseProp("" + newValueKey + "_WHOLE", true, p.getKey(), newValueKey);
        fi1.setEditorTarget(ni.getTestCaseInfo(), ni);
        fi2.setEditorTarget(ni.getTestCaseInfo(), ni);
        ni.filters.add(fi1);
        ni.filters.add(fi2);
        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
        return true;

    }

    /**
     * Matches a hidden input whose name equals p's key and whose value equals p's value, all
     * compared without regard to case. The filter then reads the same attribute that supplied the
     * value into newValueKey.
     */
    private static boolean processINPUT(TestNodeInfo ni, Parameter p, Element tag, Document doc, String newValueKey) {

        String name = tag.getAttribute("name");
        String typ = tag.getAttribute(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.Model.str.0", new String[0]));
        String val = tag.getAttribute(ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.Model.str.1", new String[0]));

        if (!StrUtil.isEmpty(name) && name.equalsIgnoreCase(p.getKey())
            && !StrUtil.isEmpty(typ) && typ.equalsIgnoreCase("hidden")
            && !StrUtil.isEmpty(val) && val.equalsIgnoreCase(p.getValue())) {
            FilterController f1 = FilterController.generateFilterGetAttribute(newValueKey, doc,
                tag, ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.Model.str.1", new String[0]));
            f1.setEditorTarget(ni.getTestCaseInfo(), ni);
            ni.filters.add(f1);
            if (TestCaseEditor.getShowingInstance() != null) {
                TestCaseEditor.getShowingInstance().getModelEditor().refresh();
            }
            return true;
        }
        return false;

    }

    /**
     * Shared by anchor (href) and frame (src) elements. The attribute's URL is parsed, and a
     * filter is added only when p matches one of its query or path parameters.
     */
    private static boolean processURLAttribute(TestNodeInfo ni, Parameter p, Element tag,
            String attribute, Document parser, String newValueKey) {
        String surl = tag.getAttribute(attribute);
        if (surl == null) {
            cat.debug("Weird, " + tag.getTagName() + " tag didn't have an " + attribute);
            return false;
        }
        LisaURL url = new LisaURL(surl, true);

        Parameter found = url.getQueryParameterList().getMatchingParameter(p);
		if (found == null) {
			found = url.getPathParameterList().getMatchingParameter(p);
		}
        if (found == null) {
            cat.debug("We didn't find the right param " + p + " on " + attribute + "=" + surl);
            return false;
        }

        FilterController f = FilterController.generateFilterGetAttributeAndParse(newValueKey, parser, tag,
            attribute, true, p.getKey(), p.getValue());
        f.setEditorTarget(ni.getTestCaseInfo(), ni);
        ni.filters.add(f);
        if (cat.isDebugEnabled()) {
            cat.debug("Generated " + attribute + "(href/frame) filters for " + p);
        }
        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
        return true;
    }

}
