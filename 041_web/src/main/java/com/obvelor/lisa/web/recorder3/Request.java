/*
 * Records one client HTTP request as it passes through the recording proxy. processChunk takes raw
 * client bytes: it parses the request line and headers, rewrites them into the bytes actually
 * forwarded, and copies body bytes into payloadHolder. The inheader flag switches it from header
 * mode to body mode, and clientRequestType stays -1 until a GET, POST or HEAD line is seen. The
 * body is decoded on demand by getPayload and getPostArgs into a string and a ParameterList,
 * either URL-encoded or multipart, and these caches are cleared whenever more body bytes arrive.
 * toXML writes the request line, the kept headers and the body.
 */
package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.CookieManager;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.util.Base64;
import com.obvelor.util.MultipartMIME;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A class to represent a request
 */

public class Request {

    /**
     * Element and attribute names used only by toXML when serializing this request.
     */
    private static final String REQUEST_TAG = "Request";
    private static final String HEADERLIST_TAG = "HeaderList";
    private static final String ACTION_TAG = "Action";
    private static final String HEADER_TAG = "Header";
    private static final String BODY_TAG = "Body";
    private static final String KEY_ATTR = "key";
    private static final @NonNls String ID_ATTR = "id";
    private static final @NonNls String REQ_TYPE_ATTR = "type";
    private static final @NonNls String URL_ATTR = "url";
    private static final @NonNls String POST_REQUEST_TYPE = "POST";
    private static final @NonNls String GET_REQUEST_TYPE = "GET";
    private static final @NonNls String HEAD_REQUEST_TYPE = "HEAD";
    
    /**
     * Body bytes are copied in blocks of this size, and each block is logged separately.
     */
    private static final int BUFFER_SIZE = 4096;

    private ConnectionDetails cd;
    private String requestLine;
    private String rawRequest;
    /**
     * -1 means no request line has been recognized yet; firstLineParse sets 0 for GET, 1 for POST
     * and 2 for HEAD.
     */
    private int clientRequestType = -1;
    /**
     * Absolute URL built from the connection's endpoint plus the relative URL, also returned by
     * toString; it stays null until the request line is parsed.
     */
    private String saveThisURL = null;
    private String clientRelativeURL = null;
    /**
     * Keys are stored lowercased, so processPayload looks up "content-type" in lowercase.
     */
    private Map<String, String> clientHeaders = new HashMap<String, String>();

    /**
     * Raw body bytes collected so far; payload and postArgs below are caches derived from it and
     * are reset to null every time it grows.
     */
    private ByteArrayOutputStream payloadHolder = new ByteArrayOutputStream();
    private String payload;
    private ParameterList postArgs;

    private String clientRequestTypeString;
    private String forwardToHost;
    private int forwardToPort;
    private transient ProxyLogger logger;
    private boolean enablePathFinder = false;

    private long totalBytes;
    private int blockCount;
    private int chunkCount;
    private byte[] partialBuffer;
    /**
     * True until a blank header line is read, possibly several chunks later.
     */
    private boolean inheader;
    private long startTime;

    /**
     * Substitutes a NullProxyLogger for a null logger so later logging needs no null checks;
     * startTime is later subtracted from the response end time to give a round trip.
     */
    public Request(ConnectionDetails cd, String forwardToHost, int forwardToPort, boolean pathFinderEnabled,
            ProxyLogger proxyLog) {
        this.cd = cd;
        logger = proxyLog;
        this.forwardToHost = forwardToHost;
        this.forwardToPort = forwardToPort;
        inheader = true;

        enablePathFinder = pathFinderEnabled;

        if (logger == null) {
            logger = new NullProxyLogger();
        }
        logger.logMessage(cd.getId(),
                ModuleHTTPWeb.resources.get("autogen.web.recorder3.Request.str.4"), cd);
        startTime = System.currentTimeMillis();
    }

    public int getId() {
        return cd.getId();
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public void increaseChunkCount() {
        chunkCount++;
    }

    /**
     * Does something only while no request line has been recognized; once clientRequestType is
     * set, further calls are ignored.
     */
    public void parseHTTPRequestLine(String line, OutputStream fwd) throws IOException {
        if (clientRequestType == -1) {
            logger.logMessage(cd.getId(), line);
            firstLineParse(line, fwd);
        }
    }

    /**
     * Appends body bytes without producing forwarded output, counting one block per call whatever
     * the size; a null body is ignored. Each copied block clears the decoded caches so the next
     * getPayload reflects the new bytes.
     */
    public void writePayloadHolder(byte[] body) {
        if (body != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(body, 0, body.length);

            int bytesRead = -1;
            blockCount++;
            byte[] readBuffer = new byte[BUFFER_SIZE];
            while ((bytesRead = in.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
                payloadHolder.write(readBuffer, 0, bytesRead);
                totalBytes += bytesRead;

                postArgs = null;
                payload = null;

                logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get(
                        "autogen.web.recorder3.Request.str.29",
                        new Object[] { bytesRead, totalBytes }));
                logger.logMessage(cd.getId(),
                        ModuleHTTPWeb.resources.get("autogen.web.recorder3.Request.str.30"));
                logger.logRewriteBuffer(cd.getId(), readBuffer, 0, bytesRead);
            }
        }
    }

    /**
     * Returns the rewritten bytes to send upstream for this chunk, or null if anything throws. It
     * is synchronized with getPayload and getPostArgs so lazy decoding never sees payloadHolder
     * half written.
     */
    public synchronized byte[] processChunk(byte[] chunk, int size) {
        try {
            chunkCount++;
            ByteArrayInputStream in = new ByteArrayInputStream(chunk, 0, size);
            ByteArrayOutputStream fwd = new ByteArrayOutputStream(size + 128);
            logger.logMessage(cd.getId(),
                    ModuleHTTPWeb.resources.get("autogen.web.recorder3.Request.str.5"));
            logger.logRequestBuffer(cd.getId(), chunk, 0, size);
            boolean attemptNTLM = false;
            if (inheader) {
                if (clientRequestType == -1) {
                    String line = CommTrans.readLine(in);
                    logger.logMessage(cd.getId(), line);
                    // An unrecognized first line writes nothing and leaves clientRequestType at
                    // -1, so the next chunk tries the first-line parse again.
                    if (firstLineParse(line, fwd) == -1) {
                        partialBuffer = chunk;
                    }
                }
                // Each kept header line is written and the loop continues. A blank line ends the
                // header, writes the proxy's own headers and breaks. A null line, meaning the
                // chunk ran out mid-header, breaks with inheader still true so header parsing
                // resumes on the next chunk.
                while (true) {
                    String line = CommTrans.readLine(in);
                    if (line != null && StrUtil.isEmpty(line)) {
                        // end of header
                        inheader = false;
                    } else if (line != null) {
                        String[] nvPair = CookieManager.parseHeaderLine(line);
                        String headerName = StrUtil.trimBoth(StrUtil.safeString(nvPair[0]));
                        String headerValue = StrUtil.trimBoth(StrUtil.safeString(nvPair[1]));
                        if (headerName.equalsIgnoreCase("Accept")) {
                            // The client's Accept value is always replaced by the proxy's
                            // supported token.
                            headerValue = Proxy.supportedAcceptToken;
                        } else if (forwardToHost != null && headerName.equalsIgnoreCase("Host")) {
                            // Host is rewritten to the forward target; for example host "svc" with
                            // port 8080 gives "svc:8080", while port 80 gives just "svc".
                            headerValue = forwardToHost;
                            if (forwardToPort != 80) {
                                headerValue += ":" + forwardToPort;
                            }
                        } else if (headerName.equalsIgnoreCase("Accept-Encoding")
                                || headerName.indexOf("Proxy-Connection") > -1
                                || headerName.equalsIgnoreCase("Connection")
                                || headerName.equalsIgnoreCase("Keep-Alive")
                                || headerName.equalsIgnoreCase("Range") || headerName.equalsIgnoreCase("Cache-Control")
                                || headerName.equalsIgnoreCase("If-Range")
                                || headerName.equalsIgnoreCase("If-Match")
                                || headerName.equalsIgnoreCase("If-None-Match")
                                || headerName.equalsIgnoreCase("If-Modified-Since")
                                || headerName.equalsIgnoreCase("If-Unmodified-Since")) {
                            // These headers are neither stored in clientHeaders nor forwarded;
                            // fixed Accept-Encoding and Cache-Control values plus a Connection or
                            // Keep-Alive line are written in their place. Proxy-Connection is
                            // matched as a case-sensitive substring, the others exactly, ignoring
                            // case.
                            logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get(
                                    "autogen.web.recorder3.Request.str.19", new String[] { headerName }));
                            continue;
                        } else if (headerName.equalsIgnoreCase("Expect")) {
                            // Expect is dropped without being stored or forwarded.
                            logger.logMessage(cd.getId(),
                                    ModuleHTTPWeb.resources.get("autogen.web.recorder3.Request.str.21"));
                            continue;
                        } else {
                            // attemptNTLM is local to this call, so only an NTLM Authorization
                            // header seen in the same chunk as the header end switches the
                            // connection to Keep-Alive.
                            if (headerName.equalsIgnoreCase("Authorization") && headerValue.startsWith("NTLM")) {
                                attemptNTLM = true;
                            }
                        }

                        // A repeated header name overwrites the earlier value in the map, but each
                        // occurrence is still forwarded.
                        clientHeaders.put(headerName.toLowerCase(), headerValue);
                        fwd.write(headerName.getBytes());
                        fwd.write(": ".getBytes());
                        fwd.write(headerValue.getBytes());
                        fwd.write(Proxy.CRLF_bytes);
                        continue;
                    }

                    if (!inheader) {// write out my headers
                        // Forces an unencoded, uncached response, standing in for the dropped
                        // Accept-Encoding and Cache-Control headers.
                        fwd.write("Accept-Encoding: identity".getBytes());
                        fwd.write(Proxy.CRLF_bytes);
                        fwd.write("Cache-Control: no-cache".getBytes());
                        fwd.write(Proxy.CRLF_bytes);
                        if (attemptNTLM) {
                            fwd.write("Keep-Alive: 300".getBytes());
                            fwd.write(Proxy.CRLF_bytes);
                        } else {
                            // force new connection each time
                            fwd.write("Connection: close".getBytes());
                            fwd.write(Proxy.CRLF_bytes);
                        }
                        // With path finding enabled, an extra LISAJPLInfo header with a fixed
                        // value is sent upstream.
                        if (enablePathFinder) {
                            fwd.write("LISAJPLInfo: lisa.lisaint.SessionIdKey=".getBytes());
                            fwd.write(Proxy.CRLF_bytes);
                        }

                        // Empty line ending the forwarded header block, so anything written after
                        // it is body.
                        fwd.write(Proxy.CRLF_bytes);
                    }
                    break;
                }
            }

            // Whatever is left in the chunk after the header, or the whole chunk once headers are
            // done, is both kept in payloadHolder and forwarded unchanged.
            if (!inheader) {
                int bytesRead = -1;
                blockCount++;
                byte[] readBuffer = new byte[BUFFER_SIZE];
                while ((bytesRead = in.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
                    payloadHolder.write(readBuffer, 0, bytesRead);
                    fwd.write(readBuffer, 0, bytesRead);

                    totalBytes += bytesRead;

                    postArgs = null;
                    payload = null;

                    logger.logMessage(cd.getId(), ModuleHTTPWeb.resources.get(
                            "autogen.web.recorder3.Request.str.29",
                            new Object[] { bytesRead, totalBytes }));
                    logger.logMessage(cd.getId(),
                            ModuleHTTPWeb.resources.get("autogen.web.recorder3.Request.str.30"));
                    logger.logRewriteBuffer(cd.getId(), readBuffer, 0, bytesRead);
                }
            }

            // rawRequest accumulates the rewritten forwarded text, not the client's original
            // bytes, decoded with the platform default charset.
            byte[] result = fwd.toByteArray();
            String text = new String(result);
            rawRequest = (rawRequest == null) ? text : rawRequest + text;

            return result;
        } catch (Exception ex) {
            logger.logMessage(cd.getId(),
                    ModuleLegacy.resources.get("editor.httpreq.probreqhandler") + ex.toString(),null, ex);
        }
        return null;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public String getRawRequest() {
        return rawRequest;
    }

    /**
     * Decodes the body lazily; with no body bytes payload stays null and an empty string is
     * returned.
     */
    public synchronized String getPayload() {
        if (payload == null) {
            processPayload();
        }
        return payload == null ? "" : payload;
    }

    /**
     * Returns null when no body has been received, because processPayload then returns before
     * assigning postArgs.
     */
    public synchronized ParameterList getPostArgs() {
        if (payload == null || postArgs == null) {
            processPayload();
        }
        return postArgs;
    }

    /**
     * Uses the stored Content-Type header, or an empty string when it is absent, to choose how
     * createPostArgPL parses the body. It fills both caches in one pass.
     */
    private void processPayload() {
        if (payloadHolder == null || payloadHolder.size() == 0) {
            logger.logMessage(cd.getId(),
                    ModuleHTTPWeb.resources.get("autogen.web.recorder3.Request.str.31"));
            return;
        }
        String ct = StrUtil.safeString(clientHeaders.get("content-type"));
        byte[] buffer = payloadHolder.toByteArray();
        payload = new String(buffer);
        postArgs = createPostArgPL(ct, buffer);
        logger.logPostBuffer(cd.getId(), buffer, 0, buffer.length);
        logger.logMessage(cd.getId(),
                ModuleHTTPWeb.resources.get("autogen.web.recorder3.Request.str.33"), postArgs);
    }

    /**
     * contentType must not be null. A non-multipart body has trailing CR and LF bytes stripped
     * first, so "a=1&b=2\r\n" is parsed as "a=1&b=2".
     */
    public static ParameterList createPostArgPL(String contentType, byte[] postArgsBuffer) {
        ParameterList postArgs = null;
        if (contentType.startsWith("multipart/form-data")) {
            postArgs = processMultiPart(contentType, postArgsBuffer);
        } else {
            int len = postArgsBuffer.length;
            while (len > 0 && (postArgsBuffer[len - 1] == '\r' || postArgsBuffer[len - 1] == '\n')) {
                len--;
            }
            postArgs = new ParameterList(new String(postArgsBuffer, 0, len));
        }
        return postArgs;
    }

    /**
     * Parts are read one after another from the same stream until processNextPart reports no
     * further part. A missing boundary parameter yields an empty boundary.
     */
    private static ParameterList processMultiPart(String contentTypeSpec, byte[] buffer) {
        ByteArrayInputStream reader = new ByteArrayInputStream(buffer);
        ParameterList post = new ParameterList();
        String boundary = parseForBoundary(contentTypeSpec);
        boolean found = false;
        // found starts false, so only the first call gets first=true and scans past the preamble;
        // later calls start right at a part's headers.
        do {
            found = processNextPart(!found, boundary, reader, post);
        } while (found);
        return post;
    }

    private static boolean processNextPart(boolean first, String boundary, ByteArrayInputStream reader,
            ParameterList post) {
        try {
            String line;
            // The delimiter line in the body is the boundary with "--" in front of it.
            boundary = "--" + boundary;

            if (first) {
                do {
                    // Returns false, meaning no parts, if the stream ends before an opening
                    // delimiter line is found.
                    if (reader.available() == 0) {
                        return false;
                    }
                    line = CommTrans.readLine(reader);
                } while (line == null || !line.equals(boundary));
            }

            ParameterList typeAttribs = new ParameterList();

            String key = "";
            String filename = "";
            boolean encoded = false;

            // Reads part headers up to the blank line. Content-Disposition supplies the key and an
            // optional filename attribute, and other headers are kept as attributes. A
            // Content-Type header marks the part as binary, so its content is stored base64 in an
            // attribute and the value becomes the default placeholder.
            do {
                line = StrUtil.safeString(CommTrans.readLine(reader));
                if (StrUtil.isEmpty(line)) {
                    break;
                }
                String[] pair = CookieManager.parseHeaderLine(line);
                if (pair[0].toLowerCase().equalsIgnoreCase("content-disposition")) {
                    key = parseKeyFromCDLine(line);
                    filename = parseFilenameFromCDLine(line);
                    if (filename != null) {
                        typeAttribs.put("lisa:content-disposition[filename]", filename);
                    }
                } else {
                    typeAttribs.put(pair[0], pair[1]);
                }
                if (pair[0].equalsIgnoreCase("Content-Type")) {
                    encoded = true;
                }
            } while (true);

            String value = null;
            if (encoded) {
                typeAttribs.put("lisa:content-disposition[base64]",
                        Base64.encodeBytes(readBinaryValue(reader, boundary), 8));
                value = MultipartMIME.DEFAULT_PARAM_VALUE;
            } else {
                value = readValue(reader, boundary);
            }
            Parameter p = new Parameter(key, value, typeAttribs);
            post.addParameter(p);

            // The reader now sits just after the delimiter. "--" there marks the closing
            // delimiter, anything else, normally CRLF, means another part follows, and end of
            // stream throws, which the catch turns into false.
            int b1 = reader.read();
            int b2 = reader.read();
            if (b1 == -1 && b2 == -1) {
                throw new Exception(ModuleHTTPWeb.resources.get("autogen.web.recorder3.Request.str.38"));
            } else if (b1 == b2 && b1 == '-') {
                return false;
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Collects bytes up to a CR that is followed by LF and the delimiter; that CRLF and the
     * delimiter are consumed but not included in the value.
     */
    private static byte[] readBinaryValue(ByteArrayInputStream reader, String boundary) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        int b;
        while ((b = reader.read()) != -1) {
            if (b == '\r' && atABinaryBoundary(reader, boundary)) {
                break;
            } else {
                value.write(b);
            }
        }
        return value.toByteArray();
    }

    /**
     * Same scan as readBinaryValue, but each byte is cast to a char individually, so multi-byte
     * characters are not decoded.
     */
    private static String readValue(ByteArrayInputStream reader, String boundary) {
        StringBuffer sb = new StringBuffer(256);
        int b;
        while ((b = reader.read()) != -1) {
            if (b == '\r' && atABoundary(reader, boundary)) {
                break;
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /**
     * Peeks boundary length plus one bytes, requiring an LF followed by the delimiter. On a
     * mismatch or a short read it resets, so the peeked bytes are read again as content; on a
     * match they stay consumed.
     */
    private static boolean atABinaryBoundary(ByteArrayInputStream reader, String boundary) {
        reader.mark(boundary.length() + 128);
        byte[] compareTo = new String(boundary).getBytes();
        byte[] buffer = new byte[(boundary.length() + 1)];
        int numBytes = reader.read(buffer, 0, boundary.length() + 1);
        if (numBytes == (boundary.length() + 1) && buffer[0] == '\n') {
            for (int i = 0; i < compareTo.length; i++) {
                if (buffer[i + 1] != compareTo[i]) {
                    reader.reset();
                    return false;
                }
            }
        } else {
            reader.reset();
            return false;
        }
        return true;
    }

    /**
     * Compares LF plus the delimiter byte by byte. End of stream returns -1, which never matches,
     * so the reader is reset and the bytes count as content.
     */
    private static boolean atABoundary(ByteArrayInputStream reader, String boundary) {
        reader.mark(boundary.length() + 128);
        byte[] compareTo = new String("\n" + boundary + "").getBytes();
        for (int i = 0; i < compareTo.length; i++) {
            int b = reader.read();
            if (b != compareTo[i]) {
                reader.reset();
                return false;
            }
        }
        return true;
    }

    private static final @NonNls String FILENAMEEQ = "filename=\"";

    /**
     * For form-data; name="f"; filename="a.txt" this returns a.txt. It returns null when there is
     * no filename=", and the rest of the line when there is no closing quote.
     */
    private static String parseFilenameFromCDLine(String line) {
        int index = line.indexOf(FILENAMEEQ);
        if (index == -1) {
            return null;
        }
        index += FILENAMEEQ.length();
        String filename = line.substring(index);
        int idx = filename.indexOf("\"");
        if (idx > -1) {
            filename = filename.substring(0, idx);
        }
        return filename;
    }

    private static final @NonNls String NAMEEQ = "name=\"";

    /**
     * For form-data; name="f" this returns f; it returns null when no name=" occurs in the line.
     */
    private static String parseKeyFromCDLine(String line) {
        int index = line.indexOf(NAMEEQ);
        if (index == -1) {
            return null;
        }
        index += NAMEEQ.length();
        String key = line.substring(index);
        int idx = key.indexOf("\"");
        if (idx > -1) {
            key = key.substring(0, idx);
        }
        return key;
    }

    private static final @NonNls String BOUNDARY = "boundary=";

    /**
     * For multipart/form-data; boundary=XYZ this returns XYZ. The text after boundary= is cut only
     * at the first space, with no quote removal, and an empty string is returned when there is no
     * boundary.
     */
    public static String parseForBoundary(String contentTypeSpec) {
        int index = contentTypeSpec.indexOf(BOUNDARY);
        if (index == -1) {
            return "";
        }
        index += BOUNDARY.length();
        String bound = contentTypeSpec.substring(index);
        if (bound.indexOf(' ') > -1) {
            bound = bound.substring(0, bound.indexOf(' '));
        }
        return bound;
    }

    /**
     * Null until a GET, POST or HEAD request line has been parsed.
     */
    @Override
    public String toString() {
        return saveThisURL;
    }

    public ConnectionDetails getConnectionDetails() {
        return cd;
    }

    /**
     * For "GET /a?x=1 HTTP/1.0" this records "/a?x=1" and writes "GET /a?x=1 HTTP/1.1" plus CRLF
     * to fwd. Other methods write nothing and return -1.
     */
    private int firstLineParse(String token, OutputStream fwd) throws IOException {
        requestLine = token; // save off the line without modification
        // determine the request type
        if (token.startsWith("GET")) {
            clientRequestType = 0;
            clientRequestTypeString = GET_REQUEST_TYPE;
        } else if (token.startsWith("POST")) {
            clientRequestType = 1;
            clientRequestTypeString = POST_REQUEST_TYPE;
        } else if (token.startsWith("HEAD")) {
            clientRequestType = 2;
            clientRequestTypeString = HEAD_REQUEST_TYPE;
        }

        // clip the request type
        if (clientRequestType != -1) {
            // The line must contain a space after the method and another after the URL; otherwise
            // substring throws.
            token = token.substring(token.indexOf(' '));
            // clip all of the spaces
            while (token.length() > 0 && Character.isSpaceChar(token.charAt(0))) {
                token = token.substring(1);
            }

            // now cut off everything after the next space
            token = token.substring(0, token.indexOf(' '));
            clientRelativeURL = token;
            fwd.write(clientRequestTypeString.getBytes());
            fwd.write(" ".getBytes());
            // The saved URL uses the connection's remote host and port, with https chosen only
            // when the connection is secure.
            String protocol = cd.isSecure() ? "https" : "http";
            LisaURL url = new LisaURL(protocol, cd.getRemoteEndPoint().getHost(), //$NON-NLS-1$
                    String.valueOf(cd.getRemoteEndPoint().getPort()), clientRelativeURL);
            saveThisURL = url.toString();

            fwd.write(clientRelativeURL.getBytes());
            // The forwarded request always claims HTTP/1.1, whatever version the client sent.
            fwd.write(" HTTP/1.1".getBytes());
            fwd.write(Proxy.CRLF_bytes);
        }
        return clientRequestType;
    }

    public int getClientRequestType() {
        return clientRequestType;
    }

    public String getSaveThisURL() {
        return saveThisURL;
    }

    /**
     * Returns the live map with lowercased keys, not a copy.
     */
    public Map<String, String> getClientHeaders() {
        return clientHeaders;
    }

    public long getStartTime() {
        return startTime;
    }

    public void toXML(PrintWriter pw) {
        toXML(pw, true, true);
    }

    /**
     * The Action element holds the request line exactly as received, and header keys appear
     * lowercased in HashMap order. Writing the body calls getPayload, which may decode the body at
     * this point.
     */
    public void toXML(PrintWriter pw, boolean logHeaders, boolean logPayload) {
        Map<String, Object> attrs = new HashMap<String, Object>();
        if (cd != null) {
            attrs.put(ID_ATTR, cd.getId());
        }
        attrs.put(REQ_TYPE_ATTR, getClientRequestType());
        attrs.put(URL_ATTR, getSaveThisURL());

        XMLUtils.streamOpenTag(pw, REQUEST_TAG, attrs);
        pw.println();

        XMLUtils.streamTagAndChild(pw, ACTION_TAG, requestLine);
        if (logHeaders) {
            XMLUtils.streamOpenTag(pw, HEADERLIST_TAG);
            Set<String> keys = clientHeaders.keySet();
            for (String k : keys) {
                Map m = new HashMap();
                m.put(KEY_ATTR, k);
                XMLUtils.streamOpenTag(pw, HEADER_TAG, m);
                pw.print(StrUtil.htmlEncode(clientHeaders.get(k)));
                XMLUtils.streamCloseTag(pw, HEADER_TAG);
            }
            XMLUtils.streamCloseTag(pw, HEADERLIST_TAG);
        }
        if (logPayload) {
            XMLUtils.streamCDATA(pw, BODY_TAG, getPayload());
        }

        XMLUtils.streamCloseTag(pw, REQUEST_TAG);
    }

}
