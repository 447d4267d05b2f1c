package com.obvelor.lisa.vse.http;

import com.google.common.primitives.Floats;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.HttpResponseUtils;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.util.DateUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * A wrapper for a generic transaction exchanged on an HTTP port.
 */
public final class HTTPTransaction {

    //~ Static Fields/Initializers /////////////////////////////////////////

    @NonNls
    public static final String SERVER_HEADER = "Server";
    @NonNls
    public static final String DATE_HEADER = "Date";
    @NonNls
    public static final String CONNECTION_HEADER = "Connection";
    @NonNls
    public static final String PROXY_CONNECTION_HEADER = "Proxy-Connection";
    @NonNls
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    @NonNls
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";
    @NonNls
    public static final String POWERED_BY_HEADER = "X-Powered-By";
    @NonNls
    public static final String KEEP_ALIVE_HEADER = "Keep-Alive";
    @NonNls
    public static final String HTTP_1_0 = "1.0";
    @NonNls
    private static final String CRLF = "\r\n";
    static final String HEADER_END_MARKER = CRLF+CRLF;
    private static final byte[] EMPTY_CONTENT = new byte[0];
    @NonNls
    public static final String[] HTTP_REQUEST_METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "CONNECT", "PATCH"};
    @NonNls
    public static final String CONNECT_HTTP_METHOD = "CONNECT";
    private static final List<String> HTTP_REQUEST_METHOD_LIST = Arrays.asList(HTTP_REQUEST_METHODS);
    /**
     * Negative sentinels for chunkSize; real chunk sizes parsed from the request are zero or more.
     */
    private static final int NEED_CHUNK_SIZE = -1;
    private static final int HANDLE_CHUNKED_FOOTERS = -2;
    private static final int INITIAL_CONTENT_CAPACITY = 8192;
    private static final String VERSION_STRING = Environment.getVersionString();
    public static final String LISA_VIRTUAL_ENVIRONMENT_SERVER = "DevTest/Virtual-Environment-Server";

    //~ Instance Fields ////////////////////////////////////////////////////

    private Transaction transaction;
    private String requestHeaderBlock;
    private String method;
    private String uri;
    private String version;
    private ParameterList requestHeaders;
    private transient Parameter lastRequestHeader;
    private transient ByteArrayOutputStream rawRequest;
    private transient ByteArrayOutputStream chunkedContent;
    private transient int chunkSize;
    private byte[] requestContent;
    private byte[] rawRequestContent;
    private int rawRequestContentStart;
    private transient int rcPos;
    private transient int requestContentLength;
    private String responseHeader;
    private ParameterList responseHeaders;
    private byte[] responseContent;


    //~ Constructors ///////////////////////////////////////////////////////

    public static HTTPTransaction createHTTPTransaction(Transaction transaction, String line) {
        int p = line.indexOf(' ');
        // When there is a single space, p equals q, which the check below treats as a line without
        // a version.
        int q = (p < 0 ? -1 : line.lastIndexOf(' '));
        if (p < 0 || q<0) {
            // doesn't appear to be valid
            return null;
        }
        if (p == q) {
            // case where there's no version, e.g., for CONNECT transactions
            q = line.length();
        }
        String method = line.substring(0, p);
        String uri = line.substring(p+1, q);
        // Example: "CONNECT host:443" gives method CONNECT, uri "host:443" and version "HTTP/1.0".
        String version = (q == line.length() ? "HTTP/"+HTTP_1_0 : line.substring(q+1));
            // if no version was given, we assume HTTP/1.0
            // e.g. with CONNECT transaction
        HTTPTransaction result=null;
        version = getValidVersion(version);
        // Returns null for unknown methods or a malformed version; callers must handle a null
        // result.
        if (HTTP_REQUEST_METHOD_LIST.contains(method) && version != null ) {
            result = new HTTPTransaction(transaction, line, method, uri, version);
        }
        return result;
    }

    private static String getValidVersion(String httpVersionString) {
        if (httpVersionString == null) {
            return null;
        }
        int p = httpVersionString.indexOf('/');
        // p > 0 requires a non-empty prefix before the slash, and that prefix must be exactly
        // "HTTP".
        if (p > 0 ) {
            if (!httpVersionString.substring(0, p).equals("HTTP")) {
                return null;
            }
            httpVersionString = httpVersionString.substring(p+1);
            // at this point we expect, e.g. 1.1, 1.0, 1.2... so use a Float to validate
            Float test = Floats.tryParse(httpVersionString);
            if (test != null) {
                return httpVersionString;
            }
        }
        return null;
    }

    /**
     * Creates a new <code>HTTPTransaction</code> with the specified method,
     * uri, and version.
     *
     * @param method a <code>String</code> value
     * @param uri an <code>String</code> value
     * @param version an <code>String</code> value
     */
    private HTTPTransaction(Transaction transaction, String line, String method, String uri, String version) {
        this.transaction = transaction;
        // The block starts with the command line, which getRequestCommandLine later cuts back out
        // at the first CRLF.
        requestHeaderBlock = line + CRLF;
        this.method = method;
        this.uri = uri;
        this.version = version;
        requestHeaders = new ParameterList(true);
        rawRequest = new ByteArrayOutputStream();
    }

    //~ Methods ////////////////////////////////////////////////////////////

    private void appendToRawRequest(String text) {
        if (text != null && text.length() > 0) {
            // Uses the platform default charset, which the charset used for the body does not have
            // to match.
            byte[] bytes = text.getBytes();
            rawRequest.write(bytes, 0, bytes.length);
        }
    }

    /**
     * Provides the command line for this transaction; e.g., <code>GET /foo.html HTTP/1.0</code>.
     *
     * @return a <code>String</code> value
     */
    public String getRequestCommandLine() {
        return requestHeaderBlock.substring(0, requestHeaderBlock.indexOf(CRLF));
    }

    /**
     * Provides the method for this transaction, e.g., GET, POST
     *
     * @return a <code>String</code> value
     */
    public String getRequestMethod() {
        return method;
    }

    /**
     * Provides the URI or path for this transaction.
     *
     * @return an <code>String</code> value
     */
    public String getRequestedURI() {
        return uri;
    }

    /**
     * Allows this transaction to be reassigned to a different host; e.g.
     * to http://foo for a transaction specifying /bar.html will create
     *
     * <pre>
     * GET http://foo/bar.html HTTP/1.0
     * </pre>
     *
     * @param toPrepend a <code>String</code> value
     */
    public void prependToRequestedURI(String toPrepend) {
        uri = ((toPrepend != null ? toPrepend : "") + uri);
    }

    /**
     * Gets the HTTP version used in this transaction
     *
     * @return a <code>String</code> value
     */
    public String getHTTPVersion() {
        return version;
    }


    /**
     * Add a request header for this transaction
     *
     * @param line the text of a header
     * @return true when the headers are complete; there are no more headers
     * to be read
     * @see Transaction#readLine(ByteBuffer)
     */
    boolean addRequestHeader(String line) {
        requestHeaderBlock += line + CRLF;

        if (line.length() > 0) {

            // A header line that starts with whitespace continues the previous header. A
            // continuation before any header is read as a header of its own.
            if (lastRequestHeader != null && ((line.charAt(0) == ' ') || (line.charAt(0) == '\t'))) {
                // The continuation keeps its leading whitespace and is appended directly to the
                // stored value.
                line = lastRequestHeader.getValue() + line;
                lastRequestHeader.setValue(line);
                return false;
            }

            int p = line.indexOf(':');
            String name = (p < 0 ? line : line.substring(0, p).trim());
            String value = (p < 0 ? null : line.substring(p + 1).trim());
            lastRequestHeader = new Parameter(name, value);
            requestHeaders.addParameter(lastRequestHeader);
        } else {
            String specifiedContentLength = getRequestHeader(CONTENT_LENGTH_HEADER);
            String specifiedEncoding = getRequestHeader("Transfer-Encoding");
            if ("chunked".equalsIgnoreCase(specifiedEncoding)) {
                chunkedContent = new ByteArrayOutputStream();
                chunkSize = NEED_CHUNK_SIZE;
            }
            if (specifiedContentLength != null) {
                int length = 0;
                try {
                    // A Content-Length that is not a number counts as zero, meaning no body.
                    length = Integer.parseInt(specifiedContentLength);
                } catch (NumberFormatException ignore) {
                }
                if (length > 0) {
                    requestContentLength = length;
                    // The buffer starts at most 8192 bytes and grows on demand. Example: a length
                    // of 100000 starts at 8192.
                    requestContent = new byte[StrictMath.min(length, INITIAL_CONTENT_CAPACITY)];
                    rcPos = 0;
                }
            }

            appendToRawRequest(requestHeaderBlock);
            // Marks the offset where the body begins inside the raw bytes; setPayload relies on
            // this offset.
            rawRequestContentStart = rawRequest.size();

            if (!needsRequestContent()) {
                // No body is expected, so the raw request is final already and the stream is
                // released.
                rawRequestContent = rawRequest.toByteArray();
                rawRequest = null;
            }
        }
        return line.length() == 0;
    }

    /**
     * Provides the headers for this transaction
     *
     * @return the headers for this transaction
     */
    public ParameterList getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Provides the value for the specified header from this transaction
     *
     * @param header the name of the header in question
     * @return the value of the header in this transaction
     */
    public String getRequestHeader(String header) {
        return requestHeaders.get(header);
    }

    /**
     * Provides the header block for this transaction
     *
     * @return the header block for this transaction
     */
    public String getRequestHeaderBlock() {
        return requestHeaderBlock;
    }

    /**
     * Indicates whether this transaction needs additional data
     * to be provided from a <code>SocketChannel</code>. Such
     * additional data is typically read by the caller into a
     * <code>ByteBuffer</code>, which is returned to this transaction
     * using {@link #addRequestContent}.
     *
     * @return true if more data is needed
     */
    boolean needsRequestContent() {
        // A chunked body keeps this true until the footers finish, because chunkedContent is
        // cleared only then.
        return requestContent != null && rcPos < requestContentLength || chunkedContent != null;
    }

    /**
     * Adds additional data to this transaction.
     *
     * @param source a <code>ByteBuffer</code> containing the request
     * body, or a portion thereof
     * @return true when all the request body has been read; i.e. the
     * transaction is complete
     * @see #needsRequestContent
     */
    boolean addRequestContent(ByteBuffer source) {
        if (chunkedContent == null) {
            int dPos;
            int copyCount;
            // Only the bytes still missing are taken, even if the buffer holds more.
            copyCount = StrictMath.min(requestContentLength - rcPos, source.remaining());
            ensureRequestContentCapacity(rcPos + copyCount);
            dPos = rcPos;
            source.get(requestContent, dPos, copyCount);
            rawRequest.write(requestContent, rcPos, copyCount);
            rcPos += copyCount;
            if (rcPos >= requestContentLength) {
                rawRequestContent = rawRequest.toByteArray();
                rawRequest = null;
            }
            boolean requestContentComplete = (rcPos >= requestContentLength);
            // Bytes past the declared length are consumed and thrown away, so they never become
            // part of a next request.
            if (source.remaining() > 0 && requestContentComplete) {
                // discard any bytes beyond the declared content length
                source.get(new byte[source.remaining()]);
            }
            return requestContentComplete;
        }

        // Each call handles one step: a size line, footer lines, or chunk data. The caller keeps
        // calling until this returns true.
        if (chunkSize == NEED_CHUNK_SIZE) {
            handleGettingChunkSize(source);
        } else if (chunkSize == HANDLE_CHUNKED_FOOTERS) {
            return handleChunkedFooters(source);
        } else {
            // Chunk data goes into both the decoded body and the raw copy. Chunk size lines are
            // not copied into the raw copy.
            while (source.hasRemaining() && chunkSize > 0) {
                byte b = source.get();
                chunkedContent.write(b);
                rawRequest.write(b);
                chunkSize--;
            }
            if (chunkSize == 0) {
                // After the data, the next line read is the CRLF closing the chunk. Its empty trim
                // is skipped, and the line after it holds the next size.
                chunkSize = NEED_CHUNK_SIZE;
            }
        }
        return false;
    }

    private void ensureRequestContentCapacity(int needed) {
        if (needed > requestContent.length) {
            // Growth at least doubles but never goes past the declared length. Example: 8192 bytes
            // with 9000 needed and 20000 declared grows to 16384.
            long grown = StrictMath.max((long) needed, 2L * requestContent.length);
            requestContent = Arrays.copyOf(requestContent, (int) StrictMath.min(grown, (long) requestContentLength));
        }
    }

    private void handleGettingChunkSize(ByteBuffer source) {
        String line = transaction.readLine(source);
        if (line != null && line.trim().length() > 0) {
            int p = line.indexOf(';');
            // Hex size with any ";extension" removed. Text that is not hex throws
            // NumberFormatException to the caller.
            chunkSize = Integer.parseInt((p < 0 ? line : line.substring(0, p)).trim(), 16);
            if (chunkSize == 0) {
                // A zero size marks the last chunk; the footers follow.
                chunkSize = HANDLE_CHUNKED_FOOTERS;
            }
        }
    }

    private boolean handleChunkedFooters(ByteBuffer source) {
        String line  = transaction.readLine(source);
        if (line != null) {
            appendToRawRequest(line);
            appendToRawRequest(CRLF);
            if (line.trim().length() == 0) {
                // empty line signals last CRLF of set of footers
                try {
                    chunkedContent.close();
                } catch (IOException ignore) {
                }
                // The decoded chunk data becomes the body, so getRequestContent never holds chunk
                // framing.
                requestContent = chunkedContent.toByteArray();
                chunkedContent = null;
                rawRequestContent = rawRequest.toByteArray();
                rawRequest = null;
                return true;
            } else {
                int p = line.indexOf(':');
                String name = (p < 0 ? line : line.substring(0, p).trim());
                String value = (p < 0 ? null : line.substring(p + 1).trim());
                // Footer fields are merged into the request headers.
                requestHeaders.put(name, value);
            }
        }
        return false;
    }

    /**
     * Provides the request body of this transaction as a <code>byte</code>
     * array.
     *
     * @return the request body of this transaction, or null if there is
     * none.
     */
    public byte[] getRequestContent() {
        return requestContent;
    }

    /**
     * Provides the request body of this transaction as an <code>String</code>.
     *
     * @return the request body of this transaction, or an empty string if there is
     * none.
     */
    public String getRequestContentAsString() {
        String[] cth = HttpResponseUtils.parseOutContentTypeAndCharset(requestHeaders.get(CONTENT_TYPE_HEADER));
        String charset;
        if (cth != null && cth.length == 2) {
            charset = cth[1];
        } else {
            charset = Rules.getDefaultCharset().name();
        }
        try {
            return requestContent == null ? "" : new String(requestContent, charset);
        } catch (UnsupportedEncodingException uee) {
            // Still reached with null content if the charset lookup fails before the null check;
            // same pattern as in getRawRequestAsString.
            return new String(requestContent);
        }
    }

    /**
     * Provides the full content of this request as a <code>byte</code>
     * array, including the initial request headers, the header terminator,
     * and the request content.
     *
     * @return the full content of this request
     */
    public byte[] getRawRequest() {
        return rawRequestContent;
    }

    public int getRawRequestContentStart() {
        return rawRequestContentStart;
    }

    /**
     * Provides the full content of this request as a <code>String</code>,
     * including the initial request headers, the header terminator,
     * and the request content.
     *
     * @return the full content of this request
     */
    public String getRawRequestAsString() {
        String[] cth = HttpResponseUtils.parseOutContentTypeAndCharset(requestHeaders.get(CONTENT_TYPE_HEADER));
        String charset;
        if (cth != null && cth.length == 2) {
            charset = cth[1];
        } else {
            charset = Rules.getDefaultCharset().name();
        }
        try {
            return new String(rawRequestContent, charset);
        } catch (UnsupportedEncodingException uee) {
            return new String(rawRequestContent);
        }
    }


    /**
     * This sets the request content. The new content and the old rawRequestContent will be merged. The 'Content-Length'
     * header is updated to the new payload length. The payload is encoded with the charset of the 'Content-Type'
     * header, or the default charset if none is given.
     *
     * @param newPayload the payload to set.
     */
    public void setPayload(String newPayload) {
        if (newPayload == null || newPayload.length() == 0) {
            return;
        }

        // The newPayload here is a plain string so if it contains the part of the request header/blanklines
        // then that will need to be removed.
        int blanklineIdx = newPayload.indexOf(CRLF + CRLF);
        if (blanklineIdx > -1) {
            // Keeps only the text after the first blank line, trimmed, so headers pasted into the
            // payload are dropped.
            newPayload = newPayload.substring(blanklineIdx).trim();
        }

        // Convert the payload to bytes using the charset the content type header is set to.
        String[] cth = HttpResponseUtils.parseOutContentTypeAndCharset(requestHeaders.get(CONTENT_TYPE_HEADER));
        byte[] newPayloadBytes = null;
        String charset;
        if (cth != null && cth.length == 2) {
            charset = cth[1];
        } else {
            charset = Rules.getDefaultCharset().name();
        }
        try {
            newPayloadBytes = newPayload.getBytes(charset);
            requestContent = newPayload.getBytes(charset);
        } catch (UnsupportedEncodingException uee) {
            newPayloadBytes = newPayload.getBytes();
            requestContent = newPayload.getBytes();
        }

        // The raw request is rebuilt from the original header bytes, up to rawRequestContentStart,
        // followed by the new body. The raw headers keep the old Content-Length.
        byte[] newArray = new byte[rawRequestContentStart + newPayloadBytes.length];
        System.arraycopy(rawRequestContent, 0, newArray, 0, rawRequestContentStart); // Copy the existing request headers and trailing blankline
        System.arraycopy(newPayloadBytes, 0, newArray, rawRequestContentStart, newPayloadBytes.length); // Append the new payload content
        rawRequestContent = new byte[newArray.length];
        System.arraycopy(newArray, 0, rawRequestContent, 0, newArray.length);

        // Update the Content-Length so that the servlet container can still parse the request.
        Parameter specifiedContentLengthParam = requestHeaders.getParameter(CONTENT_LENGTH_HEADER);
        if (specifiedContentLengthParam == null) {
            return;
        }
        String oldLength = specifiedContentLengthParam.getValue();
        specifiedContentLengthParam.setValue(Integer.toString(newPayloadBytes.length));

        // Do a backflip to also update the requestHeaderBlock
        String oldText = "Content-Length: " + oldLength;
        String newText = "Content-Length: " + newPayloadBytes.length;
        requestHeaderBlock = requestHeaderBlock.replace(oldText, newText);
    }

    @Deprecated
    public void setResponseCode(String code, String message) {
        setResponseCode(code, message, null);
    }

    /**
     * Set the response status code, message and optional HTTP version for the transaction. If <code>message</code> is null,
     * an attempt to derive the correct status text is made.If <code>version</code> is null
     * the version associated with this transaction is used.
     *
     * @param code the integer status code of the response
     * @param message the text message to send along with the response, if null
     * @param version the HTTP version
     */
    public void setResponseCode(String code, String message, String version) {
        if (message == null) {
            try {
                // A code that is not numeric, or a lookup failure, just leaves the message empty.
                int statusCode = Integer.parseInt(code);
                message = CommTrans.getResponseText(statusCode);
            } catch (Throwable ignore) {
            }
        }
        if (message == null) {
            message = "";
        }
        // The version here has the "HTTP/" prefix, as on the request line. Example: "HTTP/1.1"
        // gives "1.1", while a bare "1.1" is rejected and the request version is used.
        version = getValidVersion(version);
        if (version == null) {
            // assume the request version is OK
            version = this.version;
        }
        // trim removes the trailing space when the message is empty.
        responseHeader = ("HTTP/" + version + " " + code + " " + message).trim();
        initializeResponseHeadersList();
    }

    private void initializeResponseHeadersList() {
        if (responseHeaders == null) {
            responseHeaders = new ParameterList(true);
        }
    }

    public void ensureBasicHeadersExist() {
        initializeResponseHeadersList();
        // An existing Server header with an empty value means "send none", so it is removed
        // instead of filled in.
        if (!responseHeaders.containsKey(SERVER_HEADER)) {
            responseHeaders.put(SERVER_HEADER, LISA_VIRTUAL_ENVIRONMENT_SERVER);
        } else if (StrUtil.isEmpty(responseHeaders.get(SERVER_HEADER))) {
            responseHeaders.removeParameter(SERVER_HEADER);
        }
        if (!responseHeaders.containsKey(DATE_HEADER)) {
            responseHeaders.put(DATE_HEADER, DateUtils.rfc1123());
        }
        if (!responseHeaders.containsKey(POWERED_BY_HEADER)) {
            responseHeaders.put(POWERED_BY_HEADER, "DevTest/" + VERSION_STRING + "; Example Corp.");
        } else if (StrUtil.isEmpty(responseHeaders.get(POWERED_BY_HEADER))) {
            responseHeaders.removeParameter(POWERED_BY_HEADER);
        }
    }

    /**
     * Provides a response header for this transaction by name
     *
     * @param header the name of the header in question
     * @return a response header by name, or null if not found
     */
    public String getResponseHeader(String header) {
        return responseHeaders.get(header);
    }

    /**
     * Add a response header for this transaction. If the header already
     * exists, another value for the header will be created.
     *
     * @param name a <code>String</code> value
     * @param value a <code>String</code> value
     * @see #setResponseHeader
     */
    public void addResponseHeader(String name, String value) {
        if (value != null) {
            initializeResponseHeadersList();
            responseHeaders.put(name, value);
        }
    }

    /**
     * Set a response header for this transaction. If the header already
     * exists, it will be replaced.  if value is null the header
     * will be removed.
     *
     * @param name a <code>String</code> value
     * @param value a <code>String</code> value
     */
    public void setResponseHeader(String name, String value) {
        initializeResponseHeadersList();
        if (value == null) {
            responseHeaders.removeParameter(name);
        } else {
            responseHeaders.setParameterValue(name, value);
        }
    }


    /**
     * Sets the response content. The <code>Content-Type</code> response
     * header is set from the specified mime type, and a
     * <code>Content-Length</code>response header is computed from
     * the content. Uses the charset specified by the content type. If the charset isn't specified, then the
     * default charset is used.
     *
     * @param mimeType the mime type of the content
     * @param content the response content
     */
    public void setResponseContent(String mimeType, String content) {
        String[] contentTypeInfo = HttpResponseUtils.parseOutContentTypeAndCharset(mimeType);
        String charset;
        if (contentTypeInfo != null && contentTypeInfo.length == 2) {
            charset = contentTypeInfo[1];
        } else {
            charset = Rules.getDefaultCharset().name();
        }
        try {
            setResponseContent(mimeType, content == null ? null : content.getBytes(charset));
        } catch (UnsupportedEncodingException uee) {
            setResponseContent(mimeType, content == null ? null : content.getBytes());
        }
    }

    /**
     * Sets the response content. The <code>Content-Type</code> response
     * header is set from the specified mime type, and a
     * <code>Content-Length</code>response header is computed from
     * the content.
     *
     * @param mimeType the mime type of the content
     * @param content the response content
     */
    public void setResponseContent(String mimeType, byte[] content) {
        initializeResponseHeadersList();
        if (content == null) {
            content = EMPTY_CONTENT;
        }
        // A null mimeType removes Content-Type, because setResponseHeader treats null as remove.
        setResponseHeader(CONTENT_TYPE_HEADER, mimeType);
        setResponseHeader(CONTENT_LENGTH_HEADER, String.valueOf(content.length));
        responseContent = content;
    }

    /**
     * Flushes the response out to the producer
     */
    public void send() {
        if (responseHeader == null) {
            throw new IllegalStateException(ModuleVSE.resources.get(
                "autogen.vse.http.HTTPTransaction.str.23"));
        }

        byte[] response = getHeaderBytes();
        // An empty body sends only the header bytes.
        if (responseContent != null && responseContent.length > 0) {
            byte[] work = new byte[response.length + responseContent.length];
            System.arraycopy(response, 0, work, 0, response.length);
            System.arraycopy(responseContent, 0, work, response.length,
                    responseContent.length);
            response = work;
        }

        transaction.setResponse(response);
    }

    public byte[] getHeaderBytes() {
        StringBuilder buffer = new StringBuilder();

        buffer.append(responseHeader).append(CRLF);

        // Assumes a response code was set first, because responseHeaders is created there or by
        // the header setters.
        for (Parameter parameter : responseHeaders) {
            buffer.append(parameter.getKey()).append(": ")
                    .append(parameter.getValue()).append(CRLF);
        }

        // Header bytes use the platform default charset.
        return buffer.append(CRLF).toString().getBytes();
    }

    /**
     * This method determines whether or not a connection should
     * be closed following the execution of this transaction.
     * Version 1.0 will be true unless the request asks for keep-alive;
     * other versions will be true when the request or response
     * Connection header has a close-type command. If no response headers
     * have been set, the response Connection header is read from rawResponse.
     *
     * @param rawResponse the raw response returned as a String
     * @return a <code>boolean</code> value
     * @see #CONNECTION_HEADER
     * @see #PROXY_CONNECTION_HEADER
     */
    public boolean shouldConnectionClose(String rawResponse) {
        // HTTP/1.0 closes by default unless the request asks for keep-alive. Other versions stay
        // open unless either side says close.
        boolean result = HTTP_1_0.equals(version);
        if (result) {
            if (getRequestHeader(KEEP_ALIVE_HEADER) != null ||
                    KEEP_ALIVE_HEADER.equalsIgnoreCase(getRequestHeader(CONNECTION_HEADER)) ||
                    KEEP_ALIVE_HEADER.equalsIgnoreCase(getRequestHeader(PROXY_CONNECTION_HEADER))) {
                result = false;
            }
        } else {
            String responseConnectionHeaderValue = null;
            if(responseHeaders == null) {
                // we still don't have any response headers, so can't
                // use getResponseHeader(CONNECTION_HEADER);
                // grab the response header value and compare to close
                // by scanning rawResponse
                int p = rawResponse.indexOf(HEADER_END_MARKER); // \r\n\r\n = end of header block
                if(p >= 0) {
                    // Only the header block is searched, so the body can't supply a false
                    // Connection header. The kept CRLF ends the last header line.
                    rawResponse = rawResponse.substring(0, p + CRLF.length());
                    // The match is case-sensitive and needs a preceding CRLF, so a Connection
                    // header on the status line's next line is found but "connection:" is not.
                    p = rawResponse.indexOf(CRLF + CONNECTION_HEADER + ":");
                    if(p >= 0) {
                        p = rawResponse.indexOf(':', p) + 1;
                        int q = rawResponse.indexOf(CRLF, p);
                        responseConnectionHeaderValue = rawResponse.substring(p, q).trim();
                    }
                }
            } else {
                responseConnectionHeaderValue = getResponseHeader(CONNECTION_HEADER);
            }
            if (containsClose(getRequestHeader(CONNECTION_HEADER)) ||
                    containsClose(responseConnectionHeaderValue)) {
                result = true;
            }
        }

        return result;
    }

    private boolean containsClose(String text) {
        // A substring test, so any value containing "close" in any case counts.
        return (text == null ? false : (text.toLowerCase().indexOf("close") >= 0));
    }

    public String getTransactionId() {
        return transaction.getTransactionId();
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder(getClass().getName());
        buffer.append("[method=").append(method).append(ModuleVSE.resources
                .get("autogen.vse.http.HTTPTransaction.str.26")).append(uri).append(ModuleVSE.resources
                .get("autogen.vse.http.HTTPTransaction.str.27")).append(version).append(ModuleVSE.resources
                .get("autogen.vse.http.HTTPTransaction.str.28")).append(requestHeaders).append(ModuleVSE.resources
                .get("autogen.vse.http.HTTPTransaction.str.29")).append(getRequestContentAsString()).append("]");
        return buffer.toString();
    }

}
