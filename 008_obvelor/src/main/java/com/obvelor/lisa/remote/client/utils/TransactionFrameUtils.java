package com.obvelor.lisa.remote.client.utils;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers over captured transaction frames: their children, their category reduced to its
 * general kind (HTTPS as HTTP, RMI over HTTP or SSL as RMI), and the HTTP facts of web frames
 * (method, path, status) read from the frame's arguments ("GET /path HTTP/1.1") and HTTP state
 * (<code>&lt;HTTP&gt;&lt;Method&gt;..&lt;Url&gt;..&lt;Status&gt;..</code>).
 */
public final class TransactionFrameUtils {

    private static final Pattern STATE_METHOD = Pattern.compile("<Method>([^<]*)</Method>");
    private static final Pattern STATE_URL = Pattern.compile("<Url>([^<]*)</Url>");
    private static final Pattern STATE_STATUS = Pattern.compile("<Status>([^<]*)</Status>");
    private static final Pattern STATE_USER = Pattern.compile("<User>([^<]*)</User>");

    private TransactionFrameUtils() {
    }

    /** The frame's own list of children (changes to it change the frame). */
    @SuppressWarnings("unchecked")
    public static List<TransactionFrame> getChildren(TransactionFrame frame) {
        return frame.getChildren();
    }

    /** The general kind of a category: 21 as 20, 23 as 22, 31 and 32 as 30; others unchanged. */
    public static int generalizeCategory(int category) {
        switch (category) {
        case TransactionFrame.CATEGORY_WEB_HTTPS:
            return TransactionFrame.CATEGORY_WEB_HTTP;
        case TransactionFrame.CATEGORY_WS_HTTPS:
            return TransactionFrame.CATEGORY_WS_HTTP;
        case TransactionFrame.CATEGORY_RMI_HTTP:
        case TransactionFrame.CATEGORY_RMI_SSL:
            return TransactionFrame.CATEGORY_RMI;
        default:
            return category;
        }
    }

    public static int getGeneralizedCategory(TransactionFrame frame) {
        return generalizeCategory(frame.getCategory());
    }

    /** Web page or web service (HTTP or HTTPS). */
    public static boolean isWebOrWebService(TransactionFrame frame) {
        int c = getGeneralizedCategory(frame);
        return c == TransactionFrame.CATEGORY_WEB_HTTP || c == TransactionFrame.CATEGORY_WS_HTTP;
    }

    /** Web page (HTTP or HTTPS) or REST call. */
    public static boolean isWebOrREST(TransactionFrame frame) {
        int c = getGeneralizedCategory(frame);
        return c == TransactionFrame.CATEGORY_WEB_HTTP || c == TransactionFrame.CATEGORY_REST_HTTP;
    }

    private static boolean isHttp(TransactionFrame frame) {
        int c = getGeneralizedCategory(frame);
        return c == TransactionFrame.CATEGORY_WEB_HTTP || c == TransactionFrame.CATEGORY_WS_HTTP || c == TransactionFrame.CATEGORY_REST_HTTP;
    }

    /** First group of the first match of the pattern in the text, or null. */
    public static MatchResult toMatchResult(Pattern pattern, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = pattern.matcher(text);
        return m.find() ? m.toMatchResult() : null;
    }

    private static String fromState(TransactionFrame frame, Pattern p) {
        MatchResult mr = toMatchResult(p, frame.getState());
        return mr == null ? null : mr.group(1).trim();
    }

    private static String[] argumentWords(TransactionFrame frame) {
        String args = frame.getArgumentsString();
        return args == null ? new String[0] : args.trim().split("\\s+");
    }

    /** HTTP method of a web frame ("GET", "POST", ...), "" for other frames. */
    public static String getHttpMethod(TransactionFrame frame) {
        if (!isHttp(frame)) {
            return "";
        }
        String m = fromState(frame, STATE_METHOD);
        if (m != null && m.length() > 0) {
            return m;
        }
        String[] words = argumentWords(frame);
        return words.length > 0 ? words[0] : "";
    }

    /** HTTP status code of a web frame ("200", ...), "" when none was recorded. */
    public static String getHttpStatus(TransactionFrame frame) {
        String s = fromState(frame, STATE_STATUS);
        return s == null ? "" : s;
    }

    /**
     * The path a web frame was called with (no scheme, host or query); for other frames the
     * class and method name.
     */
    public static String getPath(TransactionFrame frame) {
        if (!isHttp(frame)) {
            return frame.getClassName() + "." + frame.getMethod();
        }
        String url = fromState(frame, STATE_URL);
        if (url == null) {
            String[] words = argumentWords(frame);
            url = words.length > 1 ? words[1] : "";
        }
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int slash = url.indexOf('/', scheme + 3);
            url = slash < 0 ? "/" : url.substring(slash);
        }
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    /** Name of the frame: the path of web frames, class and method of the others. */
    public static String getName(TransactionFrame frame) {
        return getPath(frame);
    }

    /** The HTTP state of the frame followed by its request, led by the URL it was called with. */
    public static String getStateAndRequest(TransactionFrame frame) {
        StringBuilder sb = new StringBuilder();
        String url = fromState(frame, STATE_URL);
        if (url != null) {
            sb.append(url).append(' ');
        }
        if (frame.getState() != null) {
            sb.append(frame.getState()).append(' ');
        }
        if (frame.getRequest() != null) {
            sb.append(frame.getRequest());
        }
        return sb.toString();
    }

    /** Url and user of the connection a JDBC frame's state records; null when it records none. */
    public static ConnectionInfo getConnectionInfo(TransactionFrame frame) {
        String url = fromState(frame, STATE_URL);
        if (url == null) {
            return null;
        }
        ConnectionInfo ci = new ConnectionInfo(null, url, null);
        ci.setUsername(fromState(frame, STATE_USER));
        return ci;
    }

    /** Number of JDBC frames (category 50) below the frame. */
    public static int getJDBCSQLCount(TransactionFrame frame) {
        int n = 0;
        for (TransactionFrame child : getChildren(frame)) {
            if (child.getCategory() == TransactionFrame.CATEGORY_JDBC) {
                n++;
            }
            n += getJDBCSQLCount(child);
        }
        return n;
    }

    /** Host name of the address, or the address itself when it does not resolve. */
    public static String resolveHostName(String address) {
        try {
            return InetAddress.getByName(address).getHostName();
        } catch (Exception e) {
            return address;
        }
    }

    /** A Java identifier made from the frame's simple class name. */
    public static String makeJavaName(TransactionFrame frame) {
        String cls = frame.getClassName() == null ? "" : frame.getClassName();
        int dot = cls.lastIndexOf('.');
        String simple = dot < 0 ? cls : cls.substring(dot + 1);
        StringBuilder sb = new StringBuilder();
        for (char c : simple.toCharArray()) {
            sb.append(sb.length() == 0 ? (Character.isJavaIdentifierStart(c) ? c : '_') : (Character.isJavaIdentifierPart(c) ? c : '_'));
        }
        return sb.length() == 0 ? "_" : sb.toString();
    }
}
