package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse;

/**
 * One servlet, filter or JSP call on the servlet stack of a thread: its request and response,
 * the stream or reader it read the request from, the stream or writer it wrote the response to,
 * and its transaction frame. The enclosing call (forward, include, filter chain) is its parent.
 */
public class ServletFrame {
    private final ServletFrame m_parent;
    private final HttpServletRequest m_request;
    private final HttpServletResponse m_response;
    private TransactionFrame m_frame;
    private HTTPState m_rootHTTPState;
    private Object m_in;
    private Object m_out;
    private boolean m_lisaBoxed;

    public ServletFrame(ServletFrame parent, HttpServletRequest request, HttpServletResponse response) {
        m_parent = parent;
        m_request = request;
        m_response = response;
    }

    public HttpServletRequest getRequest() {
        return m_request;
    }

    public HttpServletResponse getResponse() {
        return m_response;
    }

    /** The request of the outermost servlet call. */
    public HttpServletRequest getSuperRequest() {
        return m_parent != null ? m_parent.getSuperRequest() : m_request;
    }

    /** The response of the outermost servlet call. */
    public HttpServletResponse getSuperResponse() {
        return m_parent != null ? m_parent.getSuperResponse() : m_response;
    }

    public TransactionFrame getFrame() {
        return m_frame;
    }

    public void setFrame(TransactionFrame frame) {
        m_frame = frame;
    }

    public HTTPState getRootHTTPState() {
        return m_rootHTTPState;
    }

    public void setRootHTTPState(HTTPState state) {
        m_rootHTTPState = state;
    }

    /** The stream or reader the request was read from. */
    public Object getReader() {
        return m_in;
    }

    public void setIn(Object in) {
        m_in = in;
    }

    /** The stream or writer the response was written to. */
    public Object getWriter() {
        return m_out;
    }

    public void setOut(Object out) {
        m_out = out;
    }

    /** True when this call read the request and no enclosing call did. */
    public boolean isReadRoot() {
        return m_in != null && (m_parent == null || !m_parent.anyRead());
    }

    private boolean anyRead() {
        return m_in != null || (m_parent != null && m_parent.anyRead());
    }

    /** True when this call wrote the response and no enclosing call did. */
    public boolean isWriteRoot() {
        return m_out != null && (m_parent == null || !m_parent.anyWritten());
    }

    private boolean anyWritten() {
        return m_out != null || (m_parent != null && m_parent.anyWritten());
    }

    /** The request text read so far, or "". */
    public String getRequestBuffer() {
        StreamInInfo info = m_in != null ? StreamInInfo.getInput(m_in) : null;
        return info != null ? info.toString() : "";
    }

    /** The response text written so far, or "". */
    public String getResponseBuffer() {
        StreamOutInfo info = m_out != null ? StreamOutInfo.getOutput(m_out) : null;
        return info != null ? info.toString() : "";
    }

    public boolean isLisaBoxed() {
        return m_lisaBoxed;
    }

    public void setLisaBoxed(boolean lisaBoxed) {
        m_lisaBoxed = lisaBoxed;
    }

    public String toString() {
        return "ServletFrame[" + (m_request != null ? m_request.getRequestURI() : null) + "]";
    }
}
