/*
 * Runs one REST step as an HTTP exchange over the test's CommTrans transport, and records the
 * outcome as test state and events. RESTNodeBase.execute calls doWebTrans with the prepared URL
 * and body. doWebTrans loads the cookies saved in test state into the transport, sends the request
 * with the configured HTTP method, and collects the response text along with dumps of the request
 * and the response. It then stores request and response wrappers under hidden state keys, raises
 * message and request events, and writes the transport's cookies back to state for later steps.
 * destroy releases the transport when one exists.
 */
package com.obvelor.lisa.ws.rest;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.CommTransStats;
import com.obvelor.lisa.http.LisaBasicCookieStore;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.w3c.dom.Element;

/**
 * Registers the step's name, description, module, categories, controller, editor and icons through
 * resource keys rather than literal text.
 */
@Step(
        nameKey = "com.obvelor.lisa.ws.rest.RESTNode.name",
        descriptionKey = "com.obvelor.lisa.ws.rest.RESTNode.description",
        moduleKey = "com.obvelor.lisa.ws.ModuleWS",
        category = {
                "webMethods",
                "webNodes"
        },
        controller = "com.obvelor.lisa.ws.rest.RESTNodeController",
        editor = "com.obvelor.lisa.ws.rest.RESTNodeEditor",
        iconSmall = "com.obvelor.lisa.ws.ModuleWS#autogen.ws.rest.RESTNodeController.str.6",
        iconLarge = "com.obvelor.lisa.ws.ModuleWS#autogen.ws.rest.RESTNodeController.str.7"
)
public class RESTNode extends RESTNodeBase {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor Corp.  All rights reserved";
    protected static Log cat = LogFactory.getLog(RESTNode.class);
    @NonNls
    private static final String HTTP_COOKIE = "LISA_COOKIE_";
    @NonNls
    private static final String HTTP_PATH_SEPARATOR = "/";

    // Version that the constructor gives to every new node.
    public static final int DEFAULT_VERSION = 3;

    public RESTNode() {
        version = DEFAULT_VERSION;
    }

    public String getTypeName() {
        return "REST";
    }

    public void initialize(TestCase test, Element node) throws TestDefException {
        super.initialize(test, node);
    }

    // Passes false to getCommTrans and destroys the transport only when a non-null one comes back;
    // a null result is ignored.
    public void destroy(TestExec ts) {
        CommTrans c = CommTrans.getCommTrans(ts, false);
        if (c != null)
            c.destroy();
    }

    // Cookie handling brackets the exchange. Restore runs before the send, so the transport holds
    // cookies from earlier steps. Save runs last, so cookies from this response, and the removal
    // of expired ones, reach test state.
    public String doWebTrans(TestExec ts, URL url, byte[] postArgs, String contentType) throws Exception {
        CommTrans c = CommTrans.getCommTrans(ts);
        restoreCookies(ts, c);
        // getResult fills four buffers, each 1024 bytes to start: request headers, request body,
        // the full request and the response dump. The L2w branch reads only the first two.
        ByteArrayOutputStream reqHeaders = new ByteArrayOutputStream(1024);
        ByteArrayOutputStream reqBody = new ByteArrayOutputStream(1024);
        ByteArrayOutputStream req = new ByteArrayOutputStream(1024);
        ByteArrayOutputStream resp = new ByteArrayOutputStream(1024);
        doSend(c, url, postArgs, contentType);
        // getResult must follow doSend, because the buffers are filled from the exchange that has
        // just run. page is the response text returned to execute.
        String page = c.getResult(reqHeaders, reqBody, req, resp);
        // When transport statistics are on, CommTransStats raises the performance events and
        // execute skips its own timing and bandwidth events.
        if (CommTrans.DO_CT_STATS) {
            CommTransStats cts = c.getStats();
            cts.raisePerfStatEvent(ts, quiet);
            cts.raiseOtherEvents(ts, name, quiet);
        }
        // In an L2w environment, the request body and headers are also kept as a wrapper under a
        // hidden state key.
        if (Environment.isL2w()) {
            HtmlResponseWrapper htmlRequestWrapper = new HtmlResponseWrapper();
            htmlRequestWrapper.setBody(reqBody.toString());
            htmlRequestWrapper.setHeaders(reqHeaders.toString());
            ts.setStateValue("lisa.hidden.last.html.request", htmlRequestWrapper);
        }
        HtmlResponseWrapper htmlResponseWrapper = new HtmlResponseWrapper();
        htmlResponseWrapper.setFullResponse(page);
        // Response headers are the status line, then the line.separator property (a newline if
        // unset), then the response dump.
        htmlResponseWrapper.setHeaders(c.getResponseStatusLine() + System.getProperty("line.separator", "\n") + resp.toString());
        ts.setStateValue("lisa.hidden.last.html.response", htmlResponseWrapper);
        ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, resp.toString(), false);
        // The full request text is built and raised only when the filter check lets this event
        // type through.
        if (!TestEvent.isEventFiltered(ts, 26)) {
            String reqs = req.toString();
            ts.raiseEvent(TestEvent.EVENT_REQUEST, name, reqs, false);
        }
        // Summary message: the localized requested-URL label, the URL's external form, a newline,
        // the localized response label, a newline and the response dump.
        StringBuilder sb = new StringBuilder(1024);
        sb.append(ModuleLegacy.resources.get("test.urltwi.requestedurl", new String[0]))
                .append(url.toExternalForm())
                .append("\n")
                .append(ModuleLegacy.resources.get("test.urltwi.response", new String[0]))
                .append("\n")
                .append(resp.toString());
        ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, url.toString(), false);
        ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, sb.toString(), false);
        saveCookies(ts, c);
        return page;
    }

    private int i = 0;

    // Every branch replaces a null body with an empty array and sends the node's header fields, so
    // GET and HEAD receive the body argument in the same way as POST.
    private void doSend(CommTrans commTrans, URL url, byte[] postArgs, String contentType) throws IOException {
        HttpMethod httpMethod = getHttpMethod();
        switch (httpMethod) {
            case GET:
                commTrans.sendGET(url, postArgs != null ? postArgs : new byte[0], contentType, getHeaderFields());
                break;
            case POST:
                commTrans.sendPOST(url, postArgs != null ? postArgs : new byte[0], contentType, getHeaderFields());
                break;
            case PUT:
                commTrans.sendPUT(url, postArgs != null ? postArgs : new byte[0], contentType, getHeaderFields());
                break;
            case DELETE:
                commTrans.sendDELETE(url, postArgs != null ? postArgs : new byte[0], contentType, getHeaderFields());
                break;
            case HEAD:
                commTrans.sendHEAD(url, postArgs != null ? postArgs : new byte[0], contentType, getHeaderFields());
                break;
            case PATCH:
                commTrans.sendPATCH(url, postArgs != null ? postArgs : new byte[0], contentType, getHeaderFields());
                break;
            case OPTIONS:
                commTrans.sendOPTIONS(url, postArgs != null ? postArgs : new byte[0], contentType, getHeaderFields());
                break;
            // All seven HttpMethod values have cases, so this branch runs only for a value outside
            // them. It fails with a localized message that names the method.
            default:
                throw new RuntimeException(ModuleWS.resources.get("autogen.ws.rest.RESTNode.str.2", new Object[]{httpMethod}));
        }
    }

    // Builds a cookie's state key from the prefix, the domain, the path, a slash when the path has
    // no trailing one, and the name. Domain example.com, path /api and name sid give
    // LISA_COOKIE_example.com/api/sid, and path / gives LISA_COOKIE_example.com/sid. Cookies with
    // the same domain, path and name share one key, so a later cookie overwrites an earlier one.
    private String getHttpCookieKey(Cookie cookie) {
        StringBuilder name = new StringBuilder();
        name.append(HTTP_COOKIE).append(cookie.getDomain()).append(cookie.getPath());

        //make sure the path ends with '/'
        if (!cookie.getPath().endsWith(HTTP_PATH_SEPARATOR)) {
            name.append(HTTP_PATH_SEPARATOR);
        }
        name.append(cookie.getName());

        return name.toString();
    }

    private void saveCookies(TestExec ts, CommTrans c) {
        CookieStore cs = c.getHTTPClientCookies();
        // Expired cookies are dropped from state only when the store is a LisaBasicCookieStore;
        // other stores skip the removal.
        if (cs instanceof LisaBasicCookieStore) {
            LisaBasicCookieStore lcs = (LisaBasicCookieStore) cs;
            for (Cookie expired : lcs.getExpiredCookies()) {
                ts.removeState(getHttpCookieKey(expired));
            }

            //reset the cookie store set
            lcs.resetExpiredCookies();
        }

        // Every cookie still in the store is written to state, overwriting any entry with the same
        // key.
        List<Cookie> cl = cs.getCookies();
        for (Cookie httpCookie : cl) {
            ts.setStateValue(getHttpCookieKey(httpCookie), httpCookie);
        }
    }

    // Returns at once if either argument is null. Otherwise it builds a fresh store from the
    // cookie values in test state and hands that store to the transport through resetCookies.
    private void restoreCookies(TestExec ts, CommTrans c) {
        if ((ts == null) || (c == null)) {
            return;
        }
        LisaBasicCookieStore cs = new LisaBasicCookieStore();
        Collection cl = ts.getStateHTTPCookies().values();
        for (Object maybeCookie : cl) {
            // State values that are not Cookie objects, null included, are logged as warnings and
            // left out of the store.
            if (maybeCookie instanceof Cookie) {
                cs.addCookie((Cookie) maybeCookie);
            } else {
                cat.warn("Unable to restore cookie, value=" + (maybeCookie != null ? maybeCookie.toString() : "null"));
            }
        }
        c.resetCookies(cs);
    }
}
