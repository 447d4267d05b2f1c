package com.ca.l2w;

import com.ca.sv.bundle.BundleRequest;
import com.ca.sv.bundle.BundleResponse;
import com.google.common.base.Preconditions;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.util.StrUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.ParseException;
import org.apache.http.RequestLine;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for Bundle Editor manipulations.
 */
public final class BundleUtils {
    
    private static final Logger log = LoggerFactory.getLogger(BundleUtils.class);

    /**
     * Order matters: CRLF is tried first so that a message using "\r\n" is not split at a bare
     * "\n\n" further on.
     */
    private static final String[] HEADER_AND_CONTENT_SEPARATORS = {"\r\n\r\n", "\n\n"};

    private static final String HOST_PLACEHOLDER = "{hostname}";
    private static final String PORT_PLACEHOLDER = "{port}";

    private BundleUtils() { }

    /**
     * Returns a map of headers found within the specified String. If no headers are present, or the string is {@code null},
     * an empty Map is returned.
     * <p>This method does not separate the headers from the content; as such passing in the full text of an HTTP message
     * (headers and content) or just the request line/response status line and headers is allowed.</p>
     * <p>Header fields are not validated for syntax, only splitting lines and separating {@code field-name} and
     * {@code field-value} on the first colon found on a line.</p>
     *
     * @param httpMessage The text for an HTTP message, ideally containing request/response status line and headers.
     * @return A non-{@code null} Map containing the header fields parsed into {@code key} (the header field name) and
     *         {@code value} for values of the respective header fields.
     */
    public static Map<String, String> getHeadersOnly(String httpMessage) {
        List<String> requestLineAndHeaders = getRequestLineAndHeaders(httpMessage);
        if (requestLineAndHeaders.isEmpty()) {
            return Collections.emptyMap();
        }

        // Extract headers into a Map
        Map<String,String> headersAsMap = new HashMap<>();
        for (String line : requestLineAndHeaders) {
            // Only lines shaped like "name: value" are taken as header fields, which skips the request/response
            // status line.
            if (line.matches("\\S+:.+")) {
                // The limit of 2 splits only on the first colon, so "Host: example:8080" keeps
                // "example:8080" as the value.
                String[] headerKvp = line.split(":", 2);
                headersAsMap.put(headerKvp[0].trim(), headerKvp[1].trim());
            }
        }

        return headersAsMap;
    }

    /**
     * Returns a string consisting of the headers of the specified HTTP message, without the start line.
     *
     * @param httpMessage HTTP message to get headers only from. If no headers are present, or {@code httpMessage} is
     *                    {@code null}, an empty String is returned.
     * @return A non-{@code null} String containing the headers extracted from {@code httpMessage}.
     */
    public static String getHeadersOnlyAsString(String httpMessage) {
        return getHeadersOnlyAsString(getHeadersOnly(httpMessage));
    }

    /**
     * Gets an HTTP header-only block from a Map of headers.
     *
     * @param headers Map of headers to retrieve as a header-only String.
     * @return A non-{@code null} String containing the headers from {@code headers}.
     */
    private static String getHeadersOnlyAsString(Map<String, String> headers) {
        String headerContent = "";

        // Just dump the headers into block-ish lines
        if (headers != null && !headers.isEmpty()) {
            // HashMap gives no order, so the header lines come out in an arbitrary order, not the
            // input order.
            headerContent = headers.entrySet().stream()
                                  .map(entry -> String.format("%s: %s", entry.getKey(), entry.getValue()))
                                  .collect(Collectors.joining("\n"));
        }

        return StringUtils.trim(headerContent);
    }

    public static List<String> getRequestLineAndHeaders(BundleRequest request) throws UnsupportedEncodingException {
        return getRequestLineAndHeaders(convertRequestToHttpRequestResponse(request));
    }

    public static List<String> getRequestLineAndHeaders(HttpRequestResponse reqWrapper) {
        return getRequestLineAndHeaders(reqWrapper.getHeaders());
    }

    /**
     * The list is mutable only when request is non-null; the null case returns an immutable empty
     * list, on which add or set would throw.
     */
    public static List<String> getRequestLineAndHeaders(String request) {
        List<String> headers = Collections.emptyList();
        if(request != null) {
            // \R matches any line break, including "\r\n" as a single break, so CRLF input gives
            // no empty lines between headers.
            headers = new ArrayList<String>(Arrays.asList(request.split("\\R")));
        }

        return headers;
    }

    /**
     * Converts a BundleRequest object to an HttpRequestResponse object
     * @param request
     * @return HttpRequestResponse object representing the specified BundleRequest
     * @throws UnsupportedEncodingException if the BundleRequest object cannot be converted to an
     * HttpRequestResponse due to content encoding problems
     */
    public static HttpRequestResponse convertRequestToHttpRequestResponse(BundleRequest request) throws UnsupportedEncodingException {
        return convertHttpPayloadToHttpRequestResponse(request.getBody(), request.getCharset());
    }

    /**
     * Converts an HTTP response line and headers, and content as a HttpRequestResponse object
     * @param response HTTP response to convert
     * @return HttpRequestResponse representing HTTP headers and request/response body
     */
    public static HttpRequestResponse convertResponseToHttpRequestResponse(BundleResponse response) throws UnsupportedEncodingException {
        return convertHttpPayloadToHttpRequestResponse(response.getBody(), response.getCharset());
    }

    /**
     * Extracts the HTTP message headers and request/response body into a HttpRequestResponse
     * object
     * @param rawRequestOrResponse
     * @return HttpRequestResponse object representing the headers and content
     * @throws UnsupportedEncodingException if the passed in string is unable to be encoded
     */
    public static HttpRequestResponse convertHttpPayloadToHttpRequestResponse(String rawRequestOrResponse) throws UnsupportedEncodingException {
        // Encoding and decoding both use the platform default charset, so the text round-trips
        // unchanged.
        return convertHttpPayloadToHttpRequestResponse(rawRequestOrResponse.getBytes(), Charset.defaultCharset().displayName());
    }

    /**
     * Extracts the HTTP message headers and request/response body into a HttpRequestResponse
     * object
     * @param rawRequestOrResponse
     * @return HttpRequestResponse object representing the headers and content
     * @throws UnsupportedEncodingException if the passed in bytes cannot be converted to a string using the
     * specified character encoding
     */
    private static HttpRequestResponse convertHttpPayloadToHttpRequestResponse(byte[] rawRequestOrResponse, String charset) throws UnsupportedEncodingException {
        try {
            final String responseAsStr = new String(rawRequestOrResponse, charset);
            final HtmlResponseWrapper wrapper = new HtmlResponseWrapper();
            final String[] headersAndContent = extractHeadersAndContent(responseAsStr);

            wrapper.setHeaders(headersAndContent[0]);
            wrapper.setBody(headersAndContent[1]);

            return wrapper;
        } catch (UnsupportedEncodingException e) {
            log.error("Unable to encode a string from byte array for the request/response", e);
            throw e;
        }
    }

    /**
     * Extracts the HTTP headers and request/response body from an HTTP request or response.
     * @param fullPayload Headers and content, i.e. "everything else", of an HTTP request or response
     * @return A size 2 String array containing the HTTP headers and request/response body.
     *         If no headers exist, the headers value is an empty string, likewise for the content.
     */
    private static String[] extractHeadersAndContent(String fullPayload) {
        // With no separator found, the whole payload is kept as the body and the headers stay "".
        String[] headersAndContent = new String[] {"", ""};
        if (fullPayload == null || fullPayload.isEmpty()) {
            return headersAndContent;
        } else {
            headersAndContent[1] = fullPayload;
        }

        // Split HTTP headers and content
        for (String separator : BundleUtils.HEADER_AND_CONTENT_SEPARATORS) {
            if (fullPayload.contains(separator)) {
                // Split on the first separator only, so blank lines inside the body are kept.
                headersAndContent = fullPayload.split(separator, 2);
                break;
            }
        }

        return headersAndContent;
    }

    /**
     * Clones the passed in HTTP request/response String and replaces all of the HTTP header fields
     * in rawRequestOrResponse with the new values in headers.
     *
     * @param rawRequestOrResponse HTTP request/response containing headers.
     * @param headers Map of HTTP header keys and values to be set and replace header fields in rawRequestOrResponse.
     * @return An updated clone of rawRequestOrResponse or an empty Optional object if parameters are {@code null}
     *         or empty.
     */
    public static Optional<HttpRequestResponse> updateHeaders(String rawRequestOrResponse, Map<String, String> headers) {
        if (StrUtil.isEmpty(rawRequestOrResponse) || headers == null || headers.isEmpty()) {
            return Optional.empty();
        }

        HttpRequestResponse rawWrapper = null;
        try {
            rawWrapper = convertHttpPayloadToHttpRequestResponse(rawRequestOrResponse);

            // Extract the request line and append the new headers
            String requestLine = getFirstLine(rawWrapper);

            // Start the building of the updated headers string by putting any existing headers from the template into a Map
            // We update each header value in the Map produced by getHeadersOnly() with whatever value is in
            // the headers param passed in.
            Map<String,String> headersMap = BundleUtils.getHeadersOnly(rawWrapper.getHeaders());

            // Update the map of headers with whatever values are passed in via the headers Map
            headersMap.putAll(headers);

            // Flatten the Map into the headers block to feed into the HttpRequestResponse.setHeaders() method
            String justHeaders = BundleUtils.getHeadersOnlyAsString(headersMap);

            // If the original had no first line, String.join writes the literal "null" as the
            // first line.
            String requestLineAndHeaders = String.join("\n", requestLine, justHeaders);
            rawWrapper.setHeaders(requestLineAndHeaders);
        } catch (UnsupportedEncodingException e) {
            log.error("Unable to parse raw HTTP request/response", e);
        }
        // Empty only if decoding failed; otherwise the wrapper holds the merged headers, where
        // values from headers override existing ones with the same name.
        return Optional.ofNullable(rawWrapper);
    }

    /**
     * Returns the first line of a request or response wrapper object
     *
     * @param reqRspWrapper
     * @return String containing the first line of the request or response, or null if the object is empty
     */
    public static String getFirstLine(HttpRequestResponse reqRspWrapper) {
        List<String> split = getRequestLineAndHeaders(reqRspWrapper.getHeaders());
        String firstLine = null;

        if (!split.isEmpty()) {
            firstLine = split.get(0);
        }

        return firstLine;
    }

    /**
     * Gets the request line from the specified text of HTTP headers from a request.
     * <p><strong>Note:</strong> This method is intended to be used to determine the type of message being manipulated
     * and should _not_ be taken as a full extraction of the request line from a request string. Furthermore, this
     * only supports HTTP/1.x messages. If this method fails to determine that httpRequestWithoutContent actually is a
     * request, or you're not sure httpRequestWithoutContent contains a request, then use the more general
     * {@link BundleUtils#getFirstLine(HttpRequestResponse)} method.</p>
     *
     * @param httpRequestWithoutContent HTTP headers of a request. Any headers not at the top as the first lines of this
     *                                  String will not be found.
     * @return The request line if a line exists in {@code httpRequestWithoutContent} and is in a format commonly used
     *         by HTTP/1.0+ specifications, otherwise the empty String, i.e. "".
     */
    public static String getRequestLine(String httpRequestWithoutContent) {
        String requestLine = "";

        List<String> headersAndRequestLines = getRequestLineAndHeaders(StringUtils.trim(httpRequestWithoutContent));
        if (!headersAndRequestLines.isEmpty()) {
            String firstLine = headersAndRequestLines.get(0);

            // Ensure the HTTP method is the first thing at the beginning of the request line
            for (HTTPClientUtils.Method method : HTTPClientUtils.Method.values()) {
                // Matching includes the trailing space, so a method name must be a whole word,
                // e.g. "GETX /" is rejected.
                if (firstLine.toUpperCase().startsWith(method.name() + " ")) {
                    requestLine = firstLine;
                    break;
                }
            }
        }

        return requestLine;
    }

    /**
     * Gets the response status line from the specified text of HTTP headers from a response.
     * <p><strong>Note:</strong> This method is intended to be used to determine the type of message being manipulated
     * and should _not_ be taken as a full extraction of the response status line from the response string. This
     * currently ONLY supports HTTP/1.x messages. If this method fails to determine the message is actually a response,
     * or you're not sure the input text contains a response, use the more general
     * {@link BundleUtils#getFirstLine(HttpRequestResponse)} method.</p>
     *
     * @param httpResponseWithoutContent HTTP headers of a response. Any headers not at the top as the first lines of this
     *                                  String will not be found.
     * @return The response status line if a line exists in {@code httpResponseWithoutContent} and starts with
     *         "HTTP/", otherwise the empty String, i.e. "".
     */
    public static String getResponseStatusLine(String httpResponseWithoutContent) {
        String statusLine = "";

        List<String> headersAndResponseStatusLines = getRequestLineAndHeaders(StringUtils.trim(httpResponseWithoutContent));
        if (!headersAndResponseStatusLines.isEmpty()) {
            String firstLine = headersAndResponseStatusLines.get(0);

            // Ensure the HTTP version is the first thing at the beginning of the status line
            if (firstLine.toUpperCase().startsWith("HTTP/")) {
                statusLine = firstLine;
            }
        }

        return statusLine;
    }

    /**
     * Returns the HTTP request line as METHOD and normalized relative operation (i.e. without any hostname or port)
     * @param rawRequest
     * @return String containing the HTTP METHOD and the raw path of the request URI joined by a single space, e.g.
     * GET /myService or POST /my/complex/path
     */
    public static String getOperationFromRequest(String rawRequest) {
        String[] headersAndContent = extractHeadersAndContent(rawRequest);
        List<String> headersAndRequestLine = getRequestLineAndHeaders(headersAndContent[0]);
        String operation = "";

        if (!headersAndRequestLine.isEmpty()) {
            String firstLine = headersAndRequestLine.get(0);
            if (firstLine != null && !firstLine.trim().isEmpty()) {
                // Use an HTTP parser to extract the method and URI from the request line, then keep only the
                // path of the URI
                CharArrayBuffer contentCharArray = new CharArrayBuffer(firstLine.length());
                contentCharArray.append(firstLine);

                try {
                    // The parser needs the line in a CharArrayBuffer with a cursor spanning the
                    // whole line; a malformed line leaves operation as "".
                    RequestLine requestLine = new BasicLineParser().parseRequestLine(contentCharArray, new ParserCursor(0, firstLine.length()));
                    operation = String.format("%s %s", requestLine.getMethod(), getRelativePathFromEndpoint(requestLine.getUri()));
                } catch (ParseException e) {
                    log.error("Error while parsing method and normalized operation from an HTTP request line", e);
                }
            }
        }

        return operation;
    }

    public static String getUriFromRequestLine(String requestLine) {
        String uri = "";

        if (requestLine != null) {

            CharArrayBuffer contentCharArray = new CharArrayBuffer(requestLine.length());
            contentCharArray.append(requestLine);
            try {
                RequestLine requestLineObj = new BasicLineParser().parseRequestLine(contentCharArray, new ParserCursor(0, requestLine.length()));
                uri = requestLineObj.getUri();
            } catch (ParseException e) {
                log.error("Error while parsing request line", e);
            }
        }
        return uri;
    }

    /**
     * Gets the "raw" path from a specified URI.
     *
     * @param endpoint Text form of an HTTP URI.
     * @return The raw path from the URI, {@code endpoint} itself if it cannot be parsed, or {@code null} if endpoint
     *         is {@code null}.
     */
    public static String getRelativePathFromEndpoint(String endpoint) {
        if (endpoint == null) {
            return null;
        }

        try {
            URI parsedEndpoint = new URI(endpoint);
            // For an opaque URI such as "mailto:x" this returns null, not endpoint.
            return parsedEndpoint.getRawPath();

        } catch (URISyntaxException e) {
            log.warn(String.format("Unable to parse endpoint '%s'", endpoint), e);
        }

        return endpoint;
    }

    /**
     * Transforms a URI with potentially a hostname and port preceding an URI containing an HTTP path pattern into an
     * equivalent URI with only a leading slash (path), optional query string, and optional fragment identifier.
     * @param endpoint URI to make relative.
     * @return Relative URI from a non-relative URI, or "/" if it cannot be determined.
     */
    public static String makeEndpointRelative(String endpoint) {
        String relativeEndpoint = "/";
        if (endpoint != null) {
            try {
                URI parsedEndpoint = new URI(endpoint);
                String path = parsedEndpoint.getRawPath() == null ? "/" : parsedEndpoint.getRawPath();
                String query = parsedEndpoint.getRawQuery() == null ? "" : "?" + parsedEndpoint.getRawQuery();
                String fragment = parsedEndpoint.getRawFragment() == null ? "" : "#" + parsedEndpoint.getRawFragment();

                relativeEndpoint = String.join("", path, query, fragment);
                if (relativeEndpoint.isEmpty()) {
                    relativeEndpoint = "/";
                }
            } catch (URISyntaxException e) {
                log.warn(String.format("Unable to make endpoint '%s' relative - defaulting to '%s'", endpoint, relativeEndpoint));
            }
        }
        return relativeEndpoint;
    }

    /**
     * Constructs an HTTP request line by ensuring only the relative part of the endpoint is included, and
     * appending ' HTTP/1.1' to the end of the request line.
     *
     * @param method Method/verb of the HTTP request (GET/POST/etc.)
     * @param endpoint Endpoint to process, possibly containing a hostname and port.
     * @return Well-formed HTTP request line with just the relative endpoint, and ' HTTP/1.1' appended to the end of the request line.
     * @see BundleUtils#makeEndpointRelative(String)
     */
    public static String buildRequestLine(String method, String endpoint) {
        // Both arguments must be non-null; trim is called on them before any check.
        return String.format("%s %s HTTP/1.1", method.trim(), BundleUtils.makeEndpointRelative(endpoint.trim()));
    }

    /**
     * Creates a fully qualified endpoint from a bundle request, which includes looking for a "Host" header to
     * determine the hostname/port of the endpoint to perform requests against.
     *
     * If no host header is present, the hostname and port will be represented by the placeholders {hostname} and {port}
     * respectively.
     *
     * @param request Request to build an endpoint from.
     * @return Fully qualified endpoint based on input.
     */
    public static String buildFullyQualifiedEndpoint(BundleRequest request) {
        Preconditions.checkNotNull(request, "Can't build a fully qualified endpoint from a non-existent bundle request!");
        String scheme = "http";

        String host = HOST_PLACEHOLDER;
        String port = PORT_PLACEHOLDER;
        String relativeUri = "/";

        try {
            List<String> requestLineAndHeaders = getRequestLineAndHeaders(request);
            final int hostHeaderIndex = findHostHeaderIndex(requestLineAndHeaders);

            if (hostHeaderIndex > -1) {
                String hostHeader = requestLineAndHeaders.get(hostHeaderIndex);
                // Everything after the first colon of the header line is the host part; a second
                // split then separates an optional port, e.g. "Host: h:8443" gives host "h", port
                // "8443".
                String hostAndPortStr = hostHeader.substring(hostHeader.indexOf(":")+1).trim();
                String[] hostAndPort = hostAndPortStr.trim().split(":", 2);

                host = hostAndPort[0];
                if (hostAndPort.length > 1) {
                    port = hostAndPort[1];
                } else {
                    port = ""; // no port
                }
            }

            // Assumes at least one line; a null body splits to an empty list and get(0) throws
            // IndexOutOfBoundsException.
            String requestLine = requestLineAndHeaders.get(0);
            if (requestLine != null && !requestLine.trim().isEmpty()) {
                relativeUri = makeEndpointRelative(getUriFromRequestLine(requestLine));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Problem getting headers for a request - no host header information could be parsed", e);
        }

        // Only the exact port 443 switches to https; a Host header without a port stays http.
        if (port.equals("443")) {
            scheme = "https";
        }

        StringBuilder fqEndpoint = new StringBuilder();
        fqEndpoint.append(scheme);
        fqEndpoint.append("://");
        fqEndpoint.append(host);

        if (!port.isEmpty()) {
            fqEndpoint.append(":").append(port);
        }

        if (!relativeUri.startsWith("/")) {
            fqEndpoint.append("/");
        }

        fqEndpoint.append(relativeUri);

        return fqEndpoint.toString();
    }

    /**
     * Locates the index of the Host header in a list of HTTP headers or -1 if no host header is found.
     * @param headers Non-{@code null} List of HTTP headers.
     * @return Index of the Host header in headers or -1 if no Host header is found.
     */
    public static int findHostHeaderIndex(List<String> headers) {
        Preconditions.checkNotNull(headers, "List of HTTP headers can not be null.");

        for (int i = 0; i < headers.size(); ++i) {
            String header = headers.get(i);
            // Case-insensitive, but a space before the colon ("Host :") is not matched. The first
            // match wins.
            if (header.toUpperCase().startsWith("HOST:")) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Gets a Map containing a mapping between the Host header and the host and port of endpointText.
     *
     * @param endpointText Text representation of an endpoint to get host and port information from.
     * @return One element Map containing the key "Host" and the value of the host, or host and port
     *         separated by a colon, parsed from the passed in endpoint; an empty Map if no host could be parsed.
     */
    public static Map<String, String> buildHostHeaderMap(String endpointText) {
        Map<String, String> hostHeaderMap = Collections.emptyMap();

        try {
            // A string that does not parse or has no host gives an immutable empty map, so callers
            // must not add to it.
            URI endpointUri = new URI(endpointText);

            if (endpointUri.getHost() != null) {
                StringBuilder hostHeader = new StringBuilder(endpointUri.getHost());

                // getPort() is -1 when the URI has no explicit port, so only a given port is
                // appended.
                if (endpointUri.getPort() > -1) {
                    hostHeader.append(":").append(endpointUri.getPort());
                }

                hostHeaderMap = new HashMap<>(1);
                hostHeaderMap.put("Host", hostHeader.toString());
            }
        } catch (URISyntaxException e) {
            log.warn(String.format("Unable to parse the specified endpoint '%s' when constructing the Host header for an HTTP request", endpointText));
        }

        return hostHeaderMap;
    }

    /**
     * Updates the Host header in the specified request wrapper to match endpointText.
     *
     * @param reqWrapper Request wrapper to update the Host header of.
     * @param endpointText Endpoint to parse and use host and port information to compose a Host header value for reqWrapper.
     */
    public static void updateRequestHostHeader(HttpRequestResponse reqWrapper, String endpointText) {
        if (reqWrapper == null || endpointText == null) {
            return;
        }

        try {
            URI endpointUri = new URI(endpointText);
            // An endpoint that has no host, such as a relative path, leaves the headers as they are.
            if (endpointUri.getHost() == null) {
                return;
            }
            StringBuilder hostHeader = new StringBuilder("Host: ").append(endpointUri.getHost());

            if (endpointUri.getPort() > -1) {
                hostHeader.append(":").append(endpointUri.getPort());
            }

            List<String> headers = getRequestLineAndHeaders(reqWrapper);
            final int hostHeaderIndex = findHostHeaderIndex(headers);

            if (hostHeaderIndex > -1) {
                headers.set(hostHeaderIndex, hostHeader.toString());
            } else {
                // The list comes from a split of a non-null header string here, so it is mutable
                // and add is allowed.
                headers.add(hostHeader.toString());
            }

            StringBuilder updatedHeaders = new StringBuilder();
            for (String header : headers) {
                // Lines are rejoined with "\n" only, whatever line breaks the input used.
                updatedHeaders.append(header).append("\n");
            }

            reqWrapper.setHeaders(updatedHeaders.toString());
        } catch (URISyntaxException e) {
            log.error(String.format("Unable to parse the specified endpoint '%s'", endpointText), e);
        }
    }
}
