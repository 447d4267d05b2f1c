/*
 * Builds an HTTP request line and maps operation strings to HTTP verbs. getRequestLine takes the
 * protocol version from the Apache HttpClient request, or from its
 * CoreProtocolPNames.PROTOCOL_VERSION parameter when the request has none. It hands that version
 * to generateRequestLine, which joins method, target, query and version into one CRLF-terminated
 * line. The Method enum pairs each verb with an abbreviation and a look-and-feel color, and trimOp
 * and getMethodFromOperation recognise a verb by its constant name followed by a space.
 */
package com.ca.l2w;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.Color;

import org.apache.http.ProtocolVersion;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class HTTPClientUtils {

    @NonNls
    public static final String NEWLINE = "\n";
    @NonNls
    public static final String CRLF = "\r\n";
    @NonNls
    public static final String SPACE = " ";
    @NonNls
    private static final String COLON = ":";
    @NonNls
    private static final String QMARK = "?";
    @NonNls
    private static final String FORWARD_SLASH = "/";
    @NonNls
    private static final String PROTO_DELIM = "://";





    public static String getRequestLine(HttpRequestBase request) {
        ProtocolVersion httpVersion = request.getProtocolVersion();

        // fall back to the version set in the request parameters
        if (httpVersion == null) {
            HttpParams params = request.getParams();
            Object value = params.getParameter(CoreProtocolPNames.PROTOCOL_VERSION);

            if(value!=null) {
                httpVersion = (ProtocolVersion) value;
            }
        }
        String s = generateRequestLine(request, httpVersion);
        return s;
    }

    private static String generateRequestLine(HttpRequestBase request, ProtocolVersion version) {
        StringBuilder buf = new StringBuilder();
        buf.append(request.getMethod());
        buf.append(SPACE);

        // no host on opaque uri's
        boolean vtvMode = request.getURI().getHost() != null;
        if (vtvMode) {
            String protocol = request.getURI().getScheme();
            String host = request.getURI().getHost();
            int port = request.getURI().getPort();
            // With a host but no scheme, neither is written, yet the path below still gets its
            // leading slash.
            if (protocol != null) {
                buf.append(protocol);
                buf.append(PROTO_DELIM);
                buf.append(host);
                // java.net.URI reports -1 when no port was given, so the port is then left out.
                if (port != -1) {
                    buf.append(COLON);
                    buf.append(port);
                }
            }
        }

        String requestPath = request.getURI().getPath();
        if (requestPath == null) {
            buf.append(FORWARD_SLASH);
        } else {
            // when a host is present the path must also start with '/'
            if (vtvMode && !(requestPath.startsWith(FORWARD_SLASH))) {
                buf.append(FORWARD_SLASH);
            }
            buf.append(requestPath);
        }

        String query = request.getURI().getQuery();
        if (query != null) {
            // A '?' is added only when the query text does not already start with one.
            if (query.indexOf(QMARK) != 0) {
                buf.append(QMARK);
            }
            buf.append(query);
        }

        buf.append(SPACE);
        buf.append(version.toString());
        buf.append(CRLF);
        return buf.toString();
    }
    /**
     * Returns the separator style found in value, doubled unless value already ends with it:
     * "a\nb" gives two LFs and "a\n" gives one LF. Text containing CRLF, or with no line break at
     * all (empty included), gets CRLF by the same rule.
     */
    public static String determineNewlineFormat(String value) {
        if (!value.contains(CRLF) && value.contains(NEWLINE))
            return value.endsWith(NEWLINE) ? NEWLINE : NEWLINE + NEWLINE;

        return value.endsWith(CRLF) ? CRLF : CRLF + CRLF;
    }

    /**
     * Matches by constant name in declaration order: "POST /orders" gives "/orders", but "DEL /x"
     * comes back unchanged because abbreviations are not checked.
     */
    public static String trimOp(String op) {
        if (op != null) {
            for (Method m : Method.values()) {
                if (op.startsWith(m.name() + " ")) { // 'PUT ', 'POST '. On and so forth.
                    return op.substring((m.name() + " ").length());
                }
            }
        }

        return op;
    }

    /**
     * Uses the same prefix match as trimOp and returns null for null input or when no verb name
     * plus a space starts it.
     */
    public static Method getMethodFromOperation(String operation) {
        if (operation != null) {
            for (Method m : Method.values()) {
                if (operation.startsWith(m.name() + " ")) {
                    return m;
                }
            }
        }

        return null;
    }

    /**
     * Enum.valueOf is exact and case-sensitive, so "get" or the abbreviation "DEL" throws
     * IllegalArgumentException rather than returning null.
     */
    public static Method getMethodFromName(String name) {
        if (name != null) {
            return Method.valueOf(name);
        }

        return null;
    }

    /**
     * Colors are looked up once, when the enum class is initialised; HEAD reuses the GET color
     * key.
     */
    public static enum Method {
        GET("GET", LAFUtil.getColor("HTTP_VERB_GET")),
        POST("POST", LAFUtil.getColor("HTTP_VERB_POST")),
        PUT("PUT", LAFUtil.getColor("HTTP_VERB_PUT")),
        DELETE("DEL", LAFUtil.getColor("HTTP_VERB_DEL")),
        HEAD("HEAD", LAFUtil.getColor("HTTP_VERB_GET")),
        OPTIONS("OPT", LAFUtil.getColor("HTTP_VERB_OPT")),
        TRACE("TRACE", LAFUtil.getColor("HTTP_VERB_TRACE")),
        CONNECT("CONN", LAFUtil.getColor("HTTP_VERB_CONN")),
        PATCH("PATCH", LAFUtil.getColor("HTTP_VERB_PATCH")),
        SOAP("SOAP", LAFUtil.getColor("HTTP_VERB_SOAP"));

        private final String abreviation;
        private final Color color;

        Method(String abreviation, Color color) {
            this.abreviation = abreviation;
            this.color = color;
        }

        public String getAbreviation() {
            return abreviation;
        }

        public Color getColor() {
            return color;
        }
    }
}
