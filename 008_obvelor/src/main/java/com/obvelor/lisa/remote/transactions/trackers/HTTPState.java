package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP exchange of a servlet call: request line, request headers and parameters, and the
 * response status and headers. Its text form is the frame's state; as the root frame's
 * accumulator it commits the response status line and headers.
 */
public class HTTPState extends AbstractAccumulator {
    private static final long serialVersionUID = 1L;

    private final transient HttpServletRequest m_request;
    private final String m_method;
    private final String m_uri;
    private final String m_url;
    private final Map<String, String> m_requestHeaders = new LinkedHashMap<String, String>();
    private final Map<String, Object> m_parameters = new LinkedHashMap<String, Object>();
    private final Map<String, String> m_responseHeaders = new LinkedHashMap<String, String>();
    private int m_status = 200;
    private long m_commitDelay;

    public HTTPState(TransactionFrame frame, HttpServletRequest request, HttpServletResponse response) {
        m_request = request;
        m_method = request.getMethod();
        String qs = request.getQueryString();
        m_uri = request.getRequestURI() + (qs != null ? "?" + qs : "");
        StringBuffer url = request.getRequestURL();
        m_url = (url != null ? url.toString() : request.getRequestURI()) + (qs != null ? "?" + qs : "");
        Enumeration names = request.getHeaderNames();
        while (names != null && names.hasMoreElements()) {
            String name = String.valueOf(names.nextElement());
            m_requestHeaders.put(name, request.getHeader(name));
        }
    }

    /** Copies the request parameters, each as its array of values. */
    public void transferParameters() {
        if (m_request == null) return;
        Enumeration names = m_request.getParameterNames();
        while (names != null && names.hasMoreElements()) {
            String name = String.valueOf(names.nextElement());
            m_parameters.put(name, m_request.getParameterValues(name));
        }
    }

    public String getMethod() {
        return m_method;
    }

    public String getUri() {
        return m_uri;
    }

    public String getUrl() {
        return m_url;
    }

    public Map getParameters() {
        return m_parameters;
    }

    public Map getResponseHeaders() {
        return m_responseHeaders;
    }

    public void setStatus(int status) {
        m_status = status;
    }

    public void setStatus(Integer status) {
        if (status != null) m_status = status.intValue();
    }

    /** Milliseconds the response waits before it counts as committed. */
    public void setCommitDelay(long delay) {
        m_commitDelay = delay;
    }

    public long getCommitDelay() {
        return m_commitDelay;
    }

    private static void appendHeaders(StringBuilder sb, Map<String, String> headers) {
        for (Iterator<Map.Entry<String, String>> i = headers.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> e = i.next();
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
    }

    /** Status line and response headers. */
    public String commit() {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(m_status).append("\r\n");
        appendHeaders(sb, m_responseHeaders);
        return sb.toString();
    }

    /** Request line and request headers. */
    public String toString() {
        StringBuilder sb = new StringBuilder().append(m_method).append(' ').append(m_uri).append(" HTTP/1.1\r\n");
        appendHeaders(sb, m_requestHeaders);
        return sb.toString();
    }
}
