/*
 * Holds the shared configuration and run logic of a REST step and leaves the actual exchange to
 * subclasses through doWebTrans. initialize reads the URL, request content, headers, HTTP method,
 * error action and URL-encoding flag from the step's XML, and writeSubXML writes the same tags
 * back. execute expands test properties in the URL and its path and query parameters through
 * makeReadyURL and processParams, and builds the body from the request content. It then calls
 * doWebTrans and records the response, timing and bandwidth as state and events. Any failure
 * during a run becomes a node-failed event governed by the onError setting.
 */
package com.obvelor.lisa.ws.rest;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.ws.nx.NxContent;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.YouRL;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.activation.DataHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.obvelor.lisa.test.TestEvent;

public abstract class RESTNodeBase extends TestNode {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor Corp.  All rights reserved";
    public static final String URL_TAG_NAME = "url";
    private static final String PARAMETER_URL_TAG_NAME = "parameterUrl";
    public static final String REQUEST_CONTENT_TAG_NAME = "content";
    public static final String REQUEST_CONTENT_TYPE_TAG_NAME = "content-type";
    public static final String REQUEST_CONTENT_DATA_TYPE_TAG_NAME = "data-type";
    public static final String HEADERFIELD_TAG_NAME = "header";
    public static final String HEADERFIELD_NAME_NAME = "field";
    public static final String HEADERFIELD_VALUE_NAME = "value";
    public static final String HTTP_METHOD_TAG = "httpMethod";
    public static final String ENCODE_TEST_PROPERTIES_IN_URL_TAG = "encode-test-props-in-url";
    @NonNls
    public static final String ON_ERROR_PARAM = "onError";

    /**
     * Stays null until initialize or setURL assigns it; while it is null, execute raises a
     * definition error and returns.
     */
    private String baseURL;
    private NxContent requestContent = new NxContent();
    private ParameterList headerFields = new ParameterList();
    private HttpMethod httpMethod = HttpMethod.GET;
    /**
     * Error action passed to raiseNodeFailedEvent when a run throws. initialize replaces this
     * default with the text of the onError tag.
     */
    private String onError = "abort";
    /**
     * True for a node built in code, but initialize sets it to false when the XML has no such tag.
     */
    private boolean encodeTestPropertiesInURL = true;

    public String getURL() {
        return StrUtil.safeString(baseURL);
    }

    public void setURL(String url) {
        this.baseURL = url;
    }

    public NxContent getRequestContent() {
        return requestContent;
    }

    public void setRequestContent(NxContent requestContent) {
        this.requestContent = requestContent;
    }

    public ParameterList getHeaderFields() {
        return headerFields;
    }

    public void setHeaderFields(ParameterList headerFields) {
        this.headerFields = headerFields;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public boolean isEncodeTestPropertiesInURL() {
        return encodeTestPropertiesInURL;
    }

    public void setEncodeTestPorpertiesInURL(boolean encodeTestPropertiesInURL) {
        this.encodeTestPropertiesInURL = encodeTestPropertiesInURL;
    }

    public void initialize(TestCase test, Element node) throws TestDefException {
        try {
            // A url element with a host child is read as a structured URL through YouRL; otherwise
            // the element's text is the URL. When there is no url element, baseURL keeps its
            // current value, so a new node without one fails the check below.
            Element urlElement = XMLUtils.findChildElement(node, URL_TAG_NAME);
            if (urlElement != null) {
                if (XMLUtils.findChildElement(urlElement, "host") != null) {
                    baseURL = YouRL.initialize(urlElement).toString();
                } else {
                    baseURL = XMLUtils.findChildGetItsText(node, URL_TAG_NAME);
                }
            }
            if (baseURL == null) {
                throw new TestDefException(name, ModuleLegacy.resources.get("test.rest.url.required", new String[0]), null);
            }

            NxContent content = new NxContent();
            content.setData(XMLUtils.findChildGetItsText(node, REQUEST_CONTENT_TAG_NAME));
            content.setContentType(XMLUtils.findChildGetItsText(node, REQUEST_CONTENT_TYPE_TAG_NAME));
            // The data type defaults to TEXT. An unknown name makes valueOf throw, and the general
            // catch below turns that into a build error.
            content.setType(NxWSStep.AttachmentType.valueOf(XMLUtils.findChildGetItsText(node, REQUEST_CONTENT_DATA_TYPE_TAG_NAME, NxWSStep.AttachmentType.TEXT.name())));
            setRequestContent(content);

            // getElementsByTagName matches header elements at any depth under the node, not only
            // direct children. The loop ends when item returns null past the last match.
            NodeList nl = node.getElementsByTagName(HEADERFIELD_TAG_NAME);
            int i = 0;
            for (; ; ) {
                Node n = nl.item(i);
                if (n == null)
                    break;
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) n;

                    // DOM getAttribute returns an empty string for a missing attribute, so a
                    // header without a field name fails the definition and a missing value becomes
                    // empty. Headers are appended to the existing list, and a repeated field name
                    // is kept each time.
                    String field = e.getAttribute(HEADERFIELD_NAME_NAME);
                    String value = e.getAttribute(HEADERFIELD_VALUE_NAME);
                    if (value == null)
                        value = "";
                    if ((field == null) || (field.length() == 0)) {
                        throw new TestDefException(name, ModuleLegacy.resources.get("test.urltb.fieldhasnoname", new String[0]), null);
                    }
                    headerFields.addParameter(new Parameter(field, value));
                }
                i++;
            }

            // Matching is exact and case-sensitive: GET parses, but get or an unknown name logs a
            // warning and falls back to GET, and a missing tag also gives GET.
            String httpMethodText = XMLUtils.findChildGetItsText(node, HTTP_METHOD_TAG);
            if (httpMethodText != null) {
                try {
                    httpMethod = HttpMethod.valueOf(httpMethodText);
                } catch (IllegalArgumentException e) {
                    cat.warn("Couldn't parse HTTP method.", e);
                    httpMethod = HttpMethod.GET;
                }
            } else {
                httpMethod = HttpMethod.GET;
            }

            // parseBoolean returns true only for the text true in any letter case; any other text,
            // or a missing tag, gives false.
            encodeTestPropertiesInURL = Boolean.parseBoolean(XMLUtils.findChildGetItsText(node, ENCODE_TEST_PROPERTIES_IN_URL_TAG, "false"));

            onError = XMLUtils.findChildGetItsText(node, ON_ERROR_PARAM);
        } catch (TestDefException def) {
            throw def;
        } catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.urltb.badbuild", new String[0]), ex);
        }
    }

    /**
     * Performs the exchange for the prepared URL. postArgs is null when there is no request
     * content, and a null return makes execute raise a no-response error.
     */
    public abstract String doWebTrans(TestExec ts, URL url, byte[] postArgs, String contentType) throws Exception;

    public void execute(TestExec ts) throws TestRunException {
        byte[] actualPostArgs = null;
        if (baseURL == null) {
            ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, name, ModuleLegacy.resources.get("test.urltb.nourl", new String[0]));
            return;
        }
        try {
            BiFunction<String, String, String> transformer = null;
            // With the flag on, each test property value substituted into the URL goes through
            // encodeDecodeString mode 1, the mode processParams uses to re-encode. The key is
            // ignored.
            if (isEncodeTestPropertiesInURL()) {
                transformer = (key, value) -> com.obvelor.util.HtmlUtils.encodeDecodeString(value, 1);
            }
            String actualURL = makeReadyURL(ts, this.baseURL, transformer);
            // The body is generated only when the content data is non-empty; otherwise
            // actualPostArgs stays null.
            if (!StrUtil.isEmpty(requestContent.getData())) {
                actualPostArgs = genActualPost(ts);
            }
            URL url = new URL(actualURL);
            long s = System.currentTimeMillis();
            // The content type may contain test properties, so it is expanded against state before
            // the call.
            String res = doWebTrans(ts, url, actualPostArgs, ts.parseInState(requestContent.getContentType()));
            if (res == null) {
                ts.raiseEvent(TestEvent.EVENT_ERROR, name, ModuleLegacy.resources.get("test.urltb.nores", new String[0]));
                return;
            }
            // Timing and bandwidth are raised here only when transport statistics are off.
            // Bandwidth is URL characters plus body bytes plus response characters: a 40-character
            // URL, a 100-byte body and a 500-character response give 640.
            if (!CommTrans.DO_CT_STATS) {
                long exec = System.currentTimeMillis() - s;
                ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);
                ts.raiseEvent(TestEvent.EVENT_BANDWIDTH, name, String.valueOf(actualURL.length() + (actualPostArgs == null ? 0 : actualPostArgs.length) + res.length()), false, quiet);
            }
            ts.setLastResponse(res);
            ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, res, false);
        } catch (Throwable ex) {
            String exmsg = LisaException.exceptionToString("HTTP", name, ex.toString(), ex);
            ts.setLastResponse(exmsg);
            raiseNodeFailedEvent(ts, getOnError(), getName(), ex.toString(), ex, true);
        }
    }

    public static String makeReadyURL(TestExec testExec, String urls) throws Exception {
        return makeReadyURL(testExec, urls, null);
    }

    /**
     * First expands state in the raw URL, applying the optional transformer to substituted values,
     * then parses it and processes the path and query parameters. The
     * lisa.urltrans.encode.queryparams property, true when unset, decides re-encoding for both
     * lists and whether the processed query parameters are applied back; path parameters are
     * always applied. A final parseInState expands any properties that remain in the rebuilt URL.
     */
    public static String makeReadyURL(TestExec testExec, String urls, BiFunction<String, String, String> transformer) throws Exception {
        try {
            String base = testExec.parseInState(urls, transformer);
            LisaURL lurl = new LisaURL(base, false);
            ParameterList pl = lurl.getPathParameterList();
            processParams(testExec, pl, StrUtil.safeBooleanValue(System.getProperty("lisa.urltrans.encode.queryparams"), true));
            lurl.applyPathParameterList(pl);
            pl = lurl.getQueryParameterList();
            processParams(testExec, pl, StrUtil.safeBooleanValue(System.getProperty("lisa.urltrans.encode.queryparams"), true));
            if (StrUtil.safeBooleanValue(System.getProperty("lisa.urltrans.encode.queryparams"), true)) {
                lurl.applyQueryParameterList(pl);
            }
            String rurl = lurl.toString();
            rurl = testExec.parseInState(rurl);
            return rurl;
        } catch (Exception e) {
            cat.error(ModuleLegacy.resources.get("test.urltb.genactokprob", new String[0]), e);
            throw e;
        }
    }

    /**
     * Serializes the request content's DataHandler into a byte array; failures are logged and
     * rethrown.
     */
    private byte[] genActualPost(TestExec testExec) throws Throwable {
        try {
            DataHandler dataHandler = requestContent.getDataHandler(testExec);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            dataHandler.writeTo(out);

            return out.toByteArray();
        } catch (Throwable tw) {
            cat.error(ModuleLegacy.resources.get("test.urltb.genactokprob", new String[0]), tw);
            throw tw;
        }
    }

    /**
     * Expands test properties in the keys and values of a parameter list in place; a null or empty
     * list is left as it is.
     */
    private static void processParams(TestExec ts, ParameterList pl, boolean reEncode) {
        if (pl == null)
            return;
        if (pl.size() > 0) {
            // Parameter types are saved by key before the list may be rebuilt from text, and
            // restored by key afterwards.
            Map<String, Object> types = new HashMap<>();
            Enumeration enumeration = pl.terms();
            while (enumeration.hasMoreElements()) {
                Parameter p = (Parameter) enumeration.nextElement();
                Object t = p.getType();
                if (t != null) {
                    types.put(p.getKey(), t);
                }
            }
            // When duplicate merging is on, the list is round-tripped through text. It is written
            // with the {{|}} delimiter, expanded in state and parsed back, then written again and
            // re-parsed with merging switched off.
            if (pl.getMergeDupesDelimiter() != null) {
                pl.setMergeDupesDelimiter("{{|}}");
                String temp = pl.toEncodedArgumentString();
                temp = ts.parseInState(temp);
                pl.clear();
                pl.addParameters(temp);
                temp = pl.toEncodedArgumentString();
                pl.clear();
                pl.setMergeDupesDelimiter(null);
                pl.addParameters(temp);
            }
            enumeration = pl.terms();
            while (enumeration.hasMoreElements()) {
                Parameter p = (Parameter) enumeration.nextElement();
                String key = p.getKey();
                // With reEncode, each key is decoded with mode 0, expanded, then encoded with mode
                // 1; without it, the key is only expanded.
                if (reEncode) {
                    String dkey = com.obvelor.util.HtmlUtils.encodeDecodeString(key, 0);
                    dkey = ts.parseInState(dkey);
                    dkey = com.obvelor.util.HtmlUtils.encodeDecodeString(dkey, 1);
                    p.setKey(dkey);
                } else {
                    String dkey = ts.parseInState(key);
                    p.setKey(dkey);
                }
                // The type lookup uses the key from before expansion, the same key under which the
                // types map was filled.
                if (types.containsKey(key)) {
                    p.setType(types.get(key));
                }
                // A single parameter keeps its value untouched; only its key is processed.
                if (p.isSingle()) {
                    continue;
                }
                // Values are decoded with the file.encoding charset (UTF-8 if unset) and expanded.
                // They are re-encoded with the same charset only when reEncode is set.
                String value = com.obvelor.util.HtmlUtils.encodeDecodeString(p.getValue(), 0, System.getProperty("file.encoding", "UTF-8"));
                value = ts.parseInState(value);
                if (reEncode) {
                    value = com.obvelor.util.HtmlUtils.encodeDecodeString(value, 1, System.getProperty("file.encoding", "UTF-8"));
                }
                p.setValue(value);
            }
        }
    }

    /**
     * Returns REST -- followed by the URL text.
     */
    public String toString() {
        return "REST -- " + getURL() + "";
    }

    /**
     * The methods handled by RESTNode.doSend; initialize matches them by exact name.
     */
    public static enum HttpMethod {
        GET,
        POST,
        DELETE,
        PUT,
        HEAD,
        PATCH,
        OPTIONS
    }

    public void writeSubXML(PrintWriter pw) {
        writeSubXML(pw, getURL(), getRequestContent(), getHeaderFields(), getHttpMethod().name(), getOnError(), isEncodeTestPropertiesInURL());
    }

    /**
     * Writes the tags that initialize reads: url, content, content-type, data-type, the header
     * elements, httpMethod, onError and the encoding flag. The URL goes out as the single string
     * held, which initialize reads back through its plain-text branch when no host child is
     * present.
     */
    public static void writeSubXML(PrintWriter ps, String baseUrl, NxContent requestContent, ParameterList headers, String method, String onError, boolean encodeTestPropertiesInURL) {
        XMLUtils.streamTagAndChild(ps, URL_TAG_NAME, baseUrl);
        XMLUtils.streamTagAndChild(ps, REQUEST_CONTENT_TAG_NAME, requestContent.getData());
        XMLUtils.streamTagAndChild(ps, REQUEST_CONTENT_TYPE_TAG_NAME, requestContent.getContentType());
        XMLUtils.streamTagAndChild(ps, REQUEST_CONTENT_DATA_TYPE_TAG_NAME, requestContent.getType().name());
        sendHeaders(ps, headers);
        XMLUtils.streamTagAndChild(ps, HTTP_METHOD_TAG, method);
        XMLUtils.streamTagAndChild(ps, ON_ERROR_PARAM, onError);
        XMLUtils.streamTagAndChild(ps, ENCODE_TEST_PROPERTIES_IN_URL_TAG, String.valueOf(encodeTestPropertiesInURL));
    }

    /**
     * Each header becomes one line such as <header field="Accept" value="text/xml" />, indented by
     * six spaces. The key and value pass through XMLUtils.encodeString before being placed in the
     * attributes.
     */
    private static void sendHeaders(PrintWriter ps, ParameterList headers) {
        Enumeration e = headers.terms();
        while (e.hasMoreElements()) {
            Parameter p = (Parameter) e.nextElement();
            ps.print("      <");
            ps.print(HEADERFIELD_TAG_NAME);
            ps.print(" ");
            ps.print(HEADERFIELD_NAME_NAME);
            ps.print("=\"");
            ps.print(XMLUtils.encodeString(p.getKey()));
            ps.print("\" ");
            ps.print(HEADERFIELD_VALUE_NAME);
            ps.print("=\"");
            ps.print(XMLUtils.encodeString(p.getValue()));
            ps.println("\" />");
        }
    }
}
