/*
 * Answers a pending HTTP request during a virtual-service run. respond takes the current
 * HTTPTransaction from the test state and chooses between a fixed 100 Continue response and the
 * configured response. setupResponseInfoHeaderAndContent then writes the status line
 * (setResponseInfo) and the headers (setResponseHeaders), which also returns the Content-Type and
 * compression choice in a ResponseHeadersResult. It then writes the body, re-encoded to the header
 * charset and optionally gzip- or deflate-compressed. The actual send runs later through a
 * Runnable handed to respondLater, and configureProtocol registers the step's data-protocol
 * filters on an HttpProtocolHandler.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.ca.devtest.util.compression.DeflateUtils;
import com.ca.devtest.util.compression.GzipUtils;
import com.ca.sv.protocol.ProtocolInfoProvider;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.http.HTTPTransaction;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.common.DataProtocolFilter;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.EncodingUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.obvelor.lisa.test.TestEvent;

@Step(nameKey = "HttpRespondStep.Name", descriptionKey = "HttpRespondStep.Description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = "virtServEnvNodes", controller = "com.obvelor.lisa.vse.stateful.protocol.http.HttpRespondStepController", editor = "com.obvelor.lisa.vse.stateful.protocol.http.HttpRespondStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public final class HttpRespondStep extends BaseRespondStep implements ProtocolInfoProvider<HttpProtocolHandler> {

    private static final Logger log = LoggerFactory.getLogger(HttpRespondStep.class);

    /** Config param prop key for getting the list of available responses */
    private static final String RESPONSE_LIST_PREF_KEY = "lisa.vse.http.response.list";

    /** Type name. */
    @NonNls
    private static final String TYPE_NAME = ModuleVSE.resources.get("HttpRespondStep.Type.Name");

    /** Prop key to specify whether or not to allow non-standard response code through {@link HttpRespondStep} */
    protected static final String ALLOW_NON_STANDARD_RESPONSE_CODE_PREF_KEY = "lisa.vse.http.response.allowNonStandardResponseCode";

    /**
     * Used only when the response metadata carries no Content-Type entry, to work out the content
     * type from the response itself.
     */
    private final NullableContentTypeResolver nullableContentTypeResolver = new NullableContentTypeResolver();

    /** Constructor. */
    public HttpRespondStep() {
        super(true);
    }

    /**
     * Returns the response property key.
     */
    protected String getResponsePropertyKey() {
        return RESPONSE_LIST_PREF_KEY;
    }

    /**
     * Responds to the current client request.
     * 
     * @param testExec
     *            the test execution
     * @throws Exception
     *             if an unexpected problem occurs
     */
    protected void respond(TestExec testExec) throws Exception {
        // This is the same state key the controller reports as referenced; without a transaction
        // there is no request to answer, so the step fails at once.
        final HTTPTransaction transaction = (HTTPTransaction) testExec.getStateObject("lisa.vse.http.current.transaction");

        if (null == transaction) {
            throw new RuntimeException(ModuleVSE.resources.get("HttpRespondStep.Error.No.Transaction"));
        }

        TransientResponse response = null;
        // The flag is one-shot: it is removed before the 100 Continue response is built, so the
        // next respond call in the same run takes the normal path; a missing or false value also
        // takes the normal path.
        Boolean expect100ContinueScenario = (Boolean) testExec.getStateValue("expect100ContinueScenario");
        if (null != expect100ContinueScenario && Boolean.TRUE.equals(expect100ContinueScenario)) {
            testExec.removeState("expect100ContinueScenario");
            response = get100ContinueResponse();
        } else {
            response = getResponse(testExec);
        }

        // The trace text is captured here, capped at 256 characters (a 1000-character response
        // keeps its first 256), and copied into a final variable so the anonymous Runnable's
        // toString can use it after this method returns.
        String tempTraceMessage = "";
        if (log.isTraceEnabled()) {
            String responseString = String.valueOf(response);
            tempTraceMessage = responseString.substring(0, Math.min(responseString.length(), 256));
        }

        final String traceMessage = tempTraceMessage;

        // Must run before the wire event and the send, because both read the header bytes and
        // content that this call writes into the transaction.
        setupResponseInfoHeaderAndContent(testExec, transaction, response);

        if (log.isDebugEnabled()) {
            log.debug("outgoing http response: " + Streamer.toXML(response));
        }

        // Raise the sending data event
        if (Environment.isL2w()) {
            // The null-response replacement made inside setupResponseInfoHeaderAndContent only
            // reassigns that method's parameter, so response can still be null here and the body
            // then counts as empty.
            String bodyAsString = "";
            if(response != null) {
                bodyAsString = response.getBodyAsString();
            }

            // The header bytes are turned into text with the platform default charset.
            String sendData = new String(transaction.getHeaderBytes()) + bodyAsString;
            testExec.raiseEvent(TestEvent.EVENT_WIRE_SENDING, "Sending Data", sendData, false, false, this.getName(), this.getUid());
        }

        /* Delayed sending of response */
        respondLater(testExec, response, new Runnable() {

            // Runs only when respondLater decides to send; toString gives the short trace text
            // only while trace logging is on.
            public void run() {
                transaction.send();
            }

            public String toString() {

                if (log.isTraceEnabled()) {
                    return ModuleVSE.resources.get("HttpRespondStep.Message.Delayed.Response", traceMessage);
                } else {
                    return super.toString();
                }
            }
        });
    }

    /**
     * Builds the "100 Continue" response sent when the client expects one before sending its data.
     */
    public TransientResponse get100ContinueResponse() {

        // Only the status code and text are set: no version, headers or body. setResponseHeaders
        // therefore adds nothing beyond what ensureBasicHeadersExist supplies.
        Response expect100continueResponse = new Response();

        Parameter code = new Parameter("HTTP-Response-Code", "100");
        Parameter text = new Parameter("HTTP-Response-Code-Text", "Continue");

        ParameterList meta = new ParameterList();
        meta.addParameter(code);
        meta.addParameter(text);
        expect100continueResponse.setMetaData(meta);

        TransientResponse transResponse = new TransientResponse(expect100continueResponse);

        return transResponse;
    }


    /**
     * Sets the response code, headers and (optionally compressed) body on the transaction.
     */
    void setupResponseInfoHeaderAndContent(TestExec testExec, HTTPTransaction transaction, TransientResponse response) {
        
        // A null response is replaced by a transient copy of the handler's missing-response
        // response; the replacement is local to this method.
        if (response == null) {
            log.warn(ModuleVSE.resources.get("HttpRespondStep.Error.No.Response"));
            response = HttpProtocolHandler.createMissingResponseResponse().createTransientCopy();
        }

        // Order matters: status line first, then headers (which also yield the content type and
        // compression flags), then the content.
        setResponseInfo(testExec, response, transaction);

        ResponseHeadersResult result = setResponseHeaders(testExec, response, transaction);
        boolean wasGzip = result.wasGzip();
        boolean wasDeflate = result.wasDeflate();
        boolean wasDeflateNoWrap = result.wasDeflateNoWrap();

        String contentType = result.getContentType();

        // Without a Content-Type entry the resolver supplies one. Otherwise the charset named in
        // the header is applied to the body, but only when the body does not look binary under
        // that charset.
        if (contentType == null) {
            contentType = nullableContentTypeResolver.resolveNullableContentType(response);
        } else {
            // The charset in the Content-Type header may differ from the response body's charset;
            // for non-binary bodies, re-encode the body using the header charset.
            String headerCharset = HttpProtocolHandler.getCharsetFromHeader(contentType);
            if (!HttpProtocolHandler.looksBinary(response.getBodyAsByteArray(), headerCharset)) {
                setResponseCharsetFromHeaderCharset(testExec, headerCharset, response);
            }
        }

        // No compression flag: binary bodies go out as raw bytes, and text bodies go out as
        // property-resolved strings for the transaction to encode.
        if (!wasGzip && !wasDeflate && !wasDeflateNoWrap) {
            if (response.isBinary()) {
                transaction.setResponseContent(contentType, response.getBodyAsByteArray());
            } else {
                transaction.setResponseContent(contentType, this.resolve(testExec, response.getBodyAsString()));
            }
        } else {
            // Compression path: a text body is property-resolved and then encoded with the
            // response charset, which may just have been switched to the header charset. A null
            // string becomes an empty array, and an unsupported charset falls back to the platform
            // default.
            byte[] bodyToRespondWith = null;
            if (response.isBinary()) {
                bodyToRespondWith = response.getBodyAsByteArray();
            } else {

                String unzippedResponseBodyString = this.resolve(testExec, response.getBodyAsString());

                try {
                    bodyToRespondWith = unzippedResponseBodyString == null ? new byte[0] : unzippedResponseBodyString.getBytes(response.getCharset());
                } catch (UnsupportedEncodingException e) {
                    log.error("A conversion error using the charset : " + response.getCharset() + " occured. Attempting to decode the response body using the default charset.", e);
                    bodyToRespondWith = unzippedResponseBodyString == null ? new byte[0] : unzippedResponseBodyString.getBytes();
                }

                if (log.isDebugEnabled()) {
                    log.debug("Body before zipping: \n" + unzippedResponseBodyString);
                }
            }

            // An empty body is sent uncompressed. At most one flag is set, so gzip is checked
            // first and else means deflate. If compression throws, the uncompressed bytes are kept
            // and sent.
            if (bodyToRespondWith != null && bodyToRespondWith.length > 0) {
                if (wasGzip) {
                    try {
                        bodyToRespondWith = GzipUtils.compress(bodyToRespondWith);
                    } catch (IOException e) {
                        log.warn("Error gzipping the response bytes", e);
                    }
                } else {
                    try {
                        // Unless wasDeflateNoWrap is set, the deflated content is surrounded by the ZLIB info
                        // (window size, adler-32... etc.); otherwise it is sent without it ('nowrap').
                        bodyToRespondWith = DeflateUtils.compress(bodyToRespondWith, !wasDeflateNoWrap);
                    } catch (IOException e) {
                        log.warn(String.format("Error deflating the response bytes | Wrapped with ZLIB info (to match RFC-1950 spec)? %s", !wasDeflateNoWrap), e);
                    }
                }

                if (log.isDebugEnabled()) {
                    // Logs the size after compression; compare it with the "before zipping" log to
                    // check the ratio.
                    log.debug("Body size after " + (wasGzip ? "gzip" : "deflate") + " : " + bodyToRespondWith.length);
                }
            }
            transaction.setResponseContent(contentType, bodyToRespondWith);
        }
    }

    /**
     * Used to update the response default charset to the charset found in headers (if different)
     * 
     * @param testExec
     * @param headerCharset
     * @param response
     */
    public void setResponseCharsetFromHeaderCharset(TestExec testExec, String headerCharset, TransientResponse response) {
        // safeCharsetValue is given null as its fallback, so an unknown header charset leaves the
        // response untouched. A charset that differs only in case, such as "utf-8" against
        // "UTF-8", also changes nothing.
        try {
            Charset verifiedHeaderCharset = EncodingUtils.safeCharsetValue(headerCharset, null);
            if (verifiedHeaderCharset != null && !verifiedHeaderCharset.name().equalsIgnoreCase(response.getCharset())) {
                String origBody = response.getBodyAsString();
                // The body is property-resolved before re-encoding, so the stored bytes already
                // hold the substituted values.
                String parsedOrigBody = testExec.parseInState(origBody);

                // A null or empty resolved body is stored with setBody rather than as bytes; in
                // both branches the response charset is then switched to the header charset.
                if (parsedOrigBody != null && !parsedOrigBody.isEmpty()) {
                    byte[] bodyBytes = parsedOrigBody.getBytes(verifiedHeaderCharset.name());
                    response.setBodyBytes(bodyBytes);
                } else {
                    response.setBody(parsedOrigBody);
                }
                
                response.setCharset(verifiedHeaderCharset.name());
            }
        } catch (UnsupportedEncodingException uee) {
            log.error("Error occurred while setting the response body with new encoding!", uee);
        }
    }

    private void setResponseInfo(TestExec testExec, TransientResponse response, HTTPTransaction transaction) {
        String code = response.getMetaData().get("HTTP-Response-Code");
        String text = response.getMetaData().get("HTTP-Response-Code-Text");
        String version = response.getMetaData().get("HTTP-Version");

        // Any state value whose toString is "true" (in any letter case, per Boolean.valueOf)
        // allows codes outside the standard range; a missing or other value keeps the check.
        Object nonStandardResponseCodePref = testExec.getStateObject(ALLOW_NON_STANDARD_RESPONSE_CODE_PREF_KEY);

        boolean allowNonstandardResponseCode = false;
        if (nonStandardResponseCodePref != null) {
            allowNonstandardResponseCode = Boolean.valueOf(nonStandardResponseCodePref.toString());
        }
        boolean isCodeValid = false;
        // The code is property-resolved before parsing. For example, "404" passes, "600" passes
        // only with the preference on, and "abc" or a missing code throws with that code in the
        // message. With the preference on, any integer, even a negative one, passes.
        if (code != null) {
            code = testExec.parseInState(code);

            try {
                int httpCode = Integer.parseInt(code);
                if (allowNonstandardResponseCode || (httpCode >= 100 && httpCode <= 599)) {
                    isCodeValid = true;
                }
            } catch (NumberFormatException ignore) {

            }
        }

        if (!isCodeValid) {
            throw new RuntimeException(ModuleVSE.resources.get("HttpRespondStep.Error.Bad.Format.Response", code));
        }

        // Validation uses the code after property resolution, which is the same value that is
        // sent.
        transaction.setResponseCode(code, testExec.parseInState(text), testExec.parseInState(version));
    }

    /**
     * Adds the response headers to the transaction.
     *
     * @return the content type and compression flags found in the meta data
     */
    private ResponseHeadersResult setResponseHeaders(TestExec testExec, TransientResponse response, HTTPTransaction transaction) {
        // Works on a quick clone of the metadata so the key and value arrays, paired by index,
        // come from one snapshot.
        ParameterList defensiveCopy = response.getMetaData().cloneQuick();
        String[] names = defensiveCopy.getKeyArray();
        String[] values = defensiveCopy.getValueArray();

        ResponseHeadersResult result = new ResponseHeadersResult();

        for (int loop = 0; loop < names.length; loop++) {
            // The status code, text and version entries are skipped here because setResponseInfo
            // already sent them.
            if (!"HTTP-Response-Code".equalsIgnoreCase(names[loop]) && !"HTTP-Response-Code-Text".equalsIgnoreCase(names[loop]) && !"HTTP-Version".equalsIgnoreCase(names[loop])) {
                // Content-Type is not added as a header here; it is returned and passed to
                // setResponseContent with the body. If it appears more than once, the last value
                // wins.
                if ("Content-Type".equalsIgnoreCase(names[loop])) {
                    result.setContentType(values[loop]);
                } else if ("WasGzip".equalsIgnoreCase(names[loop])) {
                    // The WasGzip value is matched ignoring case: "gzip" or "true" selects gzip,
                    // "deflate" and "deflate-nowrap" select the deflate variants, and anything
                    // else is logged and ignored. If several entries appear, the last recognised
                    // one wins.
                    if ("gzip".equalsIgnoreCase(values[loop]) || "true".equalsIgnoreCase(values[loop])) {
                        result.setWasGzip();
                    } else if ("deflate".equalsIgnoreCase(values[loop])) {
                        result.setWasDeflate();
                    } else if ("deflate-nowrap".equalsIgnoreCase(values[loop])) {
                        result.setWasDeflateNoWrap();
                    } else {
                        if (log.isWarnEnabled()) {
                            log.warn(ModuleVSE.resources.get("HttpRespondStep.Warning.WasGzip.Unknown", values[loop]));
                        }
                    }
                } else {
                    // Header values are property-resolved; header names are added as they stand.
                    transaction.addResponseHeader(names[loop], this.resolve(testExec, values[loop]));
                }
            }
        }

        // Runs after all entries are added, so any basic headers it supplies come after the
        // configured headers.
        transaction.ensureBasicHeadersExist();
        return result;
    }

    private String resolve(TestExec testExec, String text) {
        return testExec.parseInState(text);
    }

    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String generateName() {
        return ModuleVSE.resources.get("HttpRespondStep.Generated.Name");
    }

    @Override
    public Class<HttpProtocolHandler> getProtocolClass() {
        return HttpProtocolHandler.class;
    }

    @Override
    public void configureProtocol(HttpProtocolHandler protocol) {
        // Only DataProtocolFilter filters are registered, in list order, each with its
        // process-requests flag. A ClassNotFoundException is logged and rethrown wrapped, which
        // stops registration of the filters after it.
        List<FilterInterface> filters = getFiltersAsList();
        for (FilterInterface filter : filters) {
            if (filter instanceof DataProtocolFilter) {
                DataProtocolFilter dataProtocolFilter = (DataProtocolFilter) filter;
                try {
                    protocol.addDataProtocol(dataProtocolFilter.getDataProtocolInstance(), dataProtocolFilter.isProcessRequests());
                } catch (ClassNotFoundException e) {
                    log.error("Error creating data protocol ", e);
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Carries the Content-Type found in the metadata and the compression choice; each compression
     * setter clears the other two flags, so at most one flag is true.
     */
    private class ResponseHeadersResult {
        private String contentType = null;
        private boolean wasGzip = false;
        private boolean wasDeflate = false;
        private boolean wasDeflateNoWrap = false;

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public String getContentType() {
            return this.contentType;
        }

        public boolean wasGzip() {
            return this.wasGzip;
        }

        public void setWasGzip() {
            // Set the value of wasGzip to TRUE and turn off the other flags.
            this.wasDeflate = false;
            this.wasDeflateNoWrap = false;
            this.wasGzip = true;
        }

        public boolean wasDeflate() {
            return this.wasDeflate;
        }

        public void setWasDeflate() {
            // Set the value of wasDeflate to TRUE and turn off the other flags.
            this.wasDeflate = true;
            this.wasDeflateNoWrap = false;
            this.wasGzip = false;
        }

        public boolean wasDeflateNoWrap() {
            return this.wasDeflateNoWrap;
        }

        public void setWasDeflateNoWrap() {
            // Set the value of wasDeflateNoWrap to TRUE and turn off the other flags.
            this.wasDeflate = false;
            this.wasDeflateNoWrap = true;
            this.wasGzip = false;
        }

        /**
         * Returns to the initial state: no content type and no compression.
         */
        public void reset() {
            this.contentType = null;
            this.wasGzip = false;
            this.wasDeflate = false;
            this.wasDeflateNoWrap = false;
        }
    }
}
