/*
 * Turns recorded HTTP and web-service transaction frames into a virtual service image.
 * createRecordingSession runs first: it picks or builds an HTTP recording session, keeps its
 * protocol handler in the handler field, derives a base path shared by every frame URI in the
 * session, and sets how unknown requests are answered. toTransaction then uses that handler for
 * each frame. It relies on populateWebStuff to read the method, headers, parameters and status
 * from the frame's XML state, then fills in bodies, content type, think time and an optional
 * conversation key. isRelevant filters out frames whose HTTP status is not three characters long.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.http.HttpResponseUtils;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.json.JSONDataProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.ws.WSSOAPProtocolHandler;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HttpVSAssetBuilder extends AbstractVSAssetBuilder {
    /**
     * Set by createRecordingSession and read by toTransaction, so toTransaction must not run
     * before a session has been created.
     */
    private HttpProtocolHandler handler;
    static final String urlSeparator = "/";

    public HttpVSAssetBuilder() {
        super(true, true, true);
    }

    /**
     * Accepts a frame only if the parent check passes and the status string is exactly three
     * characters, such as "200"; any other length, for example an empty status, is rejected.
     */
    protected boolean isRelevant(TransactionFrame tf) {
        if (super.isRelevant(tf)) {
            String httpStatus = TransactionFrameUtils.getHttpStatus(tf);

            if (httpStatus.length() == 3) {
                return true;
            }
        }

        return false;
    }

    protected RecordingSession createRecordingSession(TransactionFrame root) throws LisaException {
        // A root that is neither web nor web service yields no session; callers get null.
        if (!TransactionFrameUtils.isWebOrWebService(root)) {
            return null;
        }

        HttpRequest trf = new HttpRequest(root);
        RecordingSession retval = null;

        // When stored VRS content is present and non-empty, the session is built from it and the
        // handler is taken from that session's transport protocol instead of being configured
        // here.
        if (session instanceof VSAssetBuildSession && !StringUtils.isEmpty(((VSAssetBuildSession) session).getVrsFileContent())) {
            retval = super.createRecordingSession(((VSAssetBuildSession) session).getVrsFileContent());

            handler = (HttpProtocolHandler) retval.getTransportProtocol();
            handler.setTreatAllAsStateless(retval.getTransportProtocol().isTreatAllAsStateless());
        } else {
            DataProtocol dp = null;
            String response = root.getResponse();

            // Web-service frames get the SOAP data protocol and REST frames with a JSON body get
            // the JSON one; anything else leaves dp null, so no data protocol is attached.
            if (HttpSupport.isWebServiceType(root)) {
                dp = new WSSOAPProtocolHandler();
            } else if (HttpSupport.isRestTypeWithJSONBody(trf, response)) {
                dp = new JSONDataProtocolHandler();
            }

            boolean ssl = trf.isSSL();

            // The request's port is passed both as the listen port and as the target port,
            // together with the root's local IP and the SSL flag.
            retval = HttpProtocolHandler.createOfflineSession(session.getName(), trf.getPort(), root.getLocalIP(), trf.getPort(), true, ssl, dp);
            handler = (HttpProtocolHandler) retval.getTransportProtocol();

            if (session instanceof VSAssetBuildSession) {
                handler.setTreatAllAsStateless(((VSAssetBuildSession) session).isStateless());
            }

            retval.setTestExec(ProjectUtils.createTestExec());
        }

        // Starting from the root URI, the base path is narrowed to the longest segment prefix it
        // shares with each frame URI, skipping frames without a URI. If a comparison yields an
        // empty result or throws, the root URI is used unchanged and the scan stops; a failure
        // while walking the frames has the same fallback.
        String basePath = trf.getUri();
        try {
            List<TransactionFrame> frames = session.getFrames();
            for (TransactionFrame tFrame : frames) {
                HttpRequest frameRequest = new HttpRequest(tFrame);
                String uri = frameRequest.getUri();

                if (uri == null) continue;

                try {
                    basePath = getCommonUrl(basePath, uri);
                } catch (Exception e) {
                    basePath = "";
                }

                if (basePath.isEmpty()) {
                    basePath = trf.getUri();
                    break;
                }
            }
        }
        catch (Exception e) {
            basePath = trf.getUri();
        }

        handler.getConfig().setBasePathUnparsed(basePath);
        ServiceImage si = retval.getServiceImage();
        // Requires session to be a VSAssetBuildSession at this point, since the cast here is
        // unconditional.
        VSAssetBuildSession vse = (VSAssetBuildSession) session;
        String action = vse.getUnknownRequestAction();

        // Both unknown-request responses come from the handler, and the action only replaces their
        // bodies. "no_match" and "no_hijack" are compared ignoring case; any other action leaves
        // the handler's bodies as they are.
        si.setUnknownConversationalRequestResponse(handler.getUnknownConversationalResponse());
        si.setUnknownStatelessRequestResponse(handler.getUnknownStatelessResponse());

        if ("no_match".equalsIgnoreCase(action)) {
            si.getUnknownConversationalRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_MATCH;");
            si.getUnknownStatelessRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_MATCH;");
        } else if ("no_hijack".equalsIgnoreCase(action)) {
            si.getUnknownConversationalRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_HIJACK;");
            si.getUnknownStatelessRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_HIJACK;");
        }

        return retval;
    }

    /**
     * Compares two paths segment by segment. When both start with "/", "/a/b/c" and "/a/b/d" split
     * into ["", "a", "b", "c"] and ["", "a", "b", "d"]. The leading empty segments match but add
     * nothing, "a" and "b" build "/a/b", and the mismatch at "c" stops the loop. With no shared
     * segment the result is "/". If either path lacks the leading slash, identical strings come
     * back unchanged and anything else gives "", which the caller treats as no common base.
     */
    private String getCommonUrl(String baseUrl, String url) {
        if (baseUrl.startsWith(urlSeparator) && url.startsWith(urlSeparator)) {
            String[] baseUrls = baseUrl.split("\\" + urlSeparator);
            String[] urlParts = url.split("\\" + urlSeparator);
            String returnValue = "";
            int i = 0; // to start comparing
            while (i != urlParts.length && i != baseUrls.length && baseUrls[i].equals(urlParts[i])) {

                if (!urlParts[i].isEmpty()) {
                    returnValue += urlSeparator;
                    returnValue += urlParts[i];
                }
                i++;
            }
            if (returnValue.isEmpty()) {
                return urlSeparator;
            }
            return returnValue;
        } else if (baseUrl.equals(url)) {
            return baseUrl;
        }

        return "";
    }

    /**
     * Builds one transaction from a frame using the handler set by createRecordingSession. Returns
     * null when no operation name could be derived, which happens when populateWebStuff could not
     * read the state.
     */
    protected Transaction toTransaction(TransactionFrame tf) {
        Transaction retval = new Transaction();
        Request req = retval.getRequest();
        Response resp = handler.getUnknownConversationalResponse();
        String defaultContentType = "text/html";
        // The clock duration is divided by 1,000,000 to give the think time, so 250,000,000
        // becomes "250".
        long clockDelta = tf.getClockDuration() / 1000000L;
        int httpStatus = populateWebStuff(tf, req, resp);

        HttpRequest trf = new HttpRequest(tf);
        String fullContentTypeInfo = trf.getHeader("content-type", true);
        // Element 1 of the parsed request content-type header serves as the charset for the
        // request body, with UTF-8 passed as the default.
        String[] reqPieces = HttpResponseUtils.parseOutContentTypeAndCharset(fullContentTypeInfo, "UTF-8");

        req.setBody(trf.getRequest(), reqPieces[1]);
        // If the response metadata has no Content-Type, web-service frames fall back to text/xml
        // and all others to text/html.
        if (HttpSupport.isWebServiceType(tf)) {
            defaultContentType = "text/xml";
        }

        // if a web element isn't in the string buffer, we'll get back an empty
        // string, resulting in a zero length operation name
        if (StrUtil.isEmpty(req.getOperation())) {
            return null;
        }

        fullContentTypeInfo = trf.getHeader("content-type", false);
        String[] respCTPieces = HttpResponseUtils.parseOutContentTypeAndCharset(fullContentTypeInfo, "UTF-8");
        HttpProtocolHandler.setResponseCode(resp, httpStatus);
        HttpProtocolHandler.setResponseContentType(resp, getHttpContentType(resp.getMetaData(), defaultContentType));
        resp.setBody(tf.getResponse(), respCTPieces[1]);
        resp.setThinkTimeSpec(Long.toString(clockDelta));
        retval.addResponse(resp);

        String conversationToken = tf.getRootSessionId();
        boolean bStateless = true;

        // Sessions that are not a VSAssetBuildSession count as stateless. The root session id is
        // stored as the conversation key only when the session is stateful and the id is not null.
        if (session instanceof VSAssetBuildSession) {
            bStateless = ((VSAssetBuildSession) session).isStateless();
        }

        if (conversationToken != null && !bStateless) retval.getRequest().getMetaData().put("lisa.vse.session.key", conversationToken);

        return retval;
    }

    /**
     * Parses the frame's state as an XML document and copies its data into the request and
     * response. Returns the Status element as an integer, or 200 when it is missing or cannot be
     * converted. If parsing fails partway, everything set before the failure stays, and the status
     * parsed so far is returned.
     */
    private static int populateWebStuff(TransactionFrame tf, Request req, Response resp) {
        int returnVal = 200;
        boolean syntheticService = false;
        try {
            Document doc = XMLUtils.openXMLDocFromStrBuffer(tf.getState(), false);
            Element httpRoot = doc.getDocumentElement();
            Element reqHdrElement = XMLUtils.findChildElement(httpRoot, "RequestHeaders");
            Element reqParmsElement = XMLUtils.findChildElement(httpRoot, "RequestParameters");
            Element respHdrElement = XMLUtils.findChildElement(httpRoot, "ResponseHeaders");
            List<Element> reqHeaders = reqHdrElement == null ? null : XMLUtils.getChildNodeList(reqHdrElement, "Header");
            List<Element> reqParms = reqParmsElement == null ? null : XMLUtils.getChildNodeList(reqParmsElement, "Parameter");
            List<Element> respHeaders = respHdrElement == null ? null : XMLUtils.getChildNodeList(respHdrElement, "Header");
            String method = httpRoot.getAttribute("method");
            String statusStr = StrUtil.safeString(XMLUtils.findChildGetItsText(httpRoot, "Status"));
            String url = StrUtil.safeString(XMLUtils.findChildGetItsText(httpRoot, "Url"));

            // A missing method attribute defaults to GET.
            if (StrUtil.isEmpty(method)) method = "GET";

            returnVal = StrUtil.safeIntValue(statusStr, returnVal);
            String webElementName = TransactionFrameUtils.getName(tf);
            String syn = ".synthetic";

            // A name such as "Orders.synthetic" becomes "Orders" and marks the frame as synthetic,
            // which gives the operation "GET Orders".
            if (webElementName.endsWith(syn)) {
                webElementName = webElementName.substring(0, webElementName.length() - syn.length());
                syntheticService = true;
            }

            req.setOperation(method + " " + webElementName);

            if (reqHeaders != null) {
                // Request headers already in the metadata before this loop are kept as they are.
                // New keys are checked against this snapshot, not the live list, and chunked
                // Transfer-Encoding is never copied.
                ParameterList existingReqHeaders = (ParameterList) req.getMetaData().clone();

                // collect any request headers the request might have set
                for (Element hdrElem : reqHeaders) {
                    String key = XMLUtils.findChildGetItsText(hdrElem, "Name");
                    String value = XMLUtils.findChildGetItsText(hdrElem, "Value");

                    if (!existingReqHeaders.containsKey(key) && propagateHeader(key, value)) {
                        req.getMetaData().put(key, value);
                    }
                }
            }

            if (reqParms != null) {
                for (Element parmElem : reqParms) {
                    String key = XMLUtils.findChildGetItsText(parmElem, "Key");
                    String value = XMLUtils.findChildGetItsText(parmElem, "Value");

                    req.getArguments().put(key, value);
                }
            }

            // Applies only to a synthetic service whose URL ends with the element name plus
            // "?wsdl", compared ignoring case, e.g. ".../Orders?WSDL" for "Orders"; a wsdl
            // argument is added only if none is present.
            if (url.trim().toLowerCase().endsWith((webElementName + "?wsdl").toLowerCase()) && syntheticService && !req.getArguments().containsKey("wsdl")) {
                // ensure that WSDLs are returned properly.
                req.getArguments().put("wsdl", "wsdl");
            }

            if (respHeaders != null) {
                ParameterList existingRespHeaders = (ParameterList) resp.getMetaData().clone();

                // collect any response headers the request might have set
                for (Element hdrElem : respHeaders) {
                    String key = XMLUtils.findChildGetItsText(hdrElem, "Name");
                    String value = XMLUtils.findChildGetItsText(hdrElem, "Value");

                    // Transfer-Encoding response headers are dropped whatever their value.
                    if (key.equalsIgnoreCase("Transfer-Encoding")) {
                        continue;
                    }

                    // A gzip Content-Encoding sets WasGzip to "true" only once. The header itself
                    // is still copied below if it was not already present.
                    if ("Content-Encoding".equalsIgnoreCase(key) && !StrUtil.isEmpty(value) && value.equalsIgnoreCase("gzip") && StrUtil.isEmpty(resp.getMetaData().get("WasGzip"))) {
                        resp.getMetaData().put("WasGzip", "true");
                    }

                    if (!existingRespHeaders.containsKey(key) && propagateHeader(key, value)) {
                        resp.getMetaData().put(key, value);
                    }
                }
            }
        }
        catch (Throwable t) {
            // unreadable state keeps the defaults
        }

        return returnVal;
    }

    private static boolean propagateHeader(String key, String value) {
        // Only the pair Transfer-Encoding: chunked, compared ignoring case, is withheld; every
        // other header passes.
        if ("Transfer-Encoding".equalsIgnoreCase(key) && "chunked".equalsIgnoreCase(value)) return false;

        return true;
    }

    /**
     * Returns the first Content-Type entry with a non-empty value, matching the key ignoring case,
     * or defValue if there is none.
     */
    private static String getHttpContentType(ParameterList headers, String defValue) {
        for (Parameter param : headers) {
            if ("Content-Type".equalsIgnoreCase(param.getKey()) && !StrUtil.isEmpty(param.getValue())) {
                return param.getValue();
            }
        }

        return defValue;
    }
}
