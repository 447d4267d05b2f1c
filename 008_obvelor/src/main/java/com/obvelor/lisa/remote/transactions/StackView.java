/*
 * Gathers a captured stack: the exception object, the location's class, method and line, the
 * StackFrameView frames in the order addFrame appends them, other threads' info, and the agent id.
 * Conversion to and from XML is delegated to StackFrameViewMarshaller, and toString returns the
 * XML form.
 */
package com.obvelor.lisa.remote.transactions;

import com.obvelor.lisa.remote.transactions.serializers.StackFrameViewMarshaller;
import com.obvelor.lisa.remote.utils.ThreadInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StackView implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private Object m_exception;
    private String m_clazz;
    private String m_method;
    private int m_line;
    private String m_file;
    private String m_tclazz;
    private List m_frames = new ArrayList();
    /**
     * Starts as an empty array, so getThreads returns no threads rather than null unless
     * setThreads is given null.
     */
    private ThreadInfo[] m_threads = new ThreadInfo[0];
    private long m_agentGuid;

    public StackView() {
    }

    /** The agent the stack was taken in. */
    public long getAgentGuid() {
        return m_agentGuid;
    }

    public void setAgentGuid(long agentGuid) {
        m_agentGuid = agentGuid;
    }

    public Object getException() {
        return m_exception;
    }

    public void setException(Object exception) {
        this.m_exception = exception;
    }

    public String getClazz() {
        return m_clazz;
    }

    public void setClazz(String clazz) {
        this.m_clazz = clazz;
    }

    public String getMethod() {
        return m_method;
    }

    public void setMethod(String method) {
        this.m_method = method;
    }

    public int getLocation() {
        return m_line;
    }

    public void setLocation(int line) {
        this.m_line = line;
    }

    public String getTclazz() {
        return m_tclazz;
    }

    public void setTclazz(String tclazz) {
        this.m_tclazz = tclazz;
    }

    /**
     * Passes a null file, which makes the frame's getFullFileName derive the file name from its
     * class.
     */
    public void addFrame(String clazz, String method, String signature, Object[] vars, int lineNo) {
        addFrame(clazz, method, signature, vars, lineNo, null);
    }

    public void addFrame(String clazz, String method, String signature, Object[] vars, int lineNo, String file) {
        StackFrameView sfv = new StackFrameView(clazz, method, signature, vars, lineNo);
        sfv.setFile(file);
        m_frames.add(sfv);
    }

    public List getFrames() {
        return m_frames;
    }

    /**
     * Depth is simply the number of frames added so far.
     */
    public int getDepth() {
        return m_frames.size();
    }

    /**
     * Information on alternative threads participating in the exception
     * @return array of ThreadInfo
     */
    public ThreadInfo[] getThreads() {
        return m_threads;
    }

    public void setThreads(ThreadInfo[] infos) {
        m_threads = infos;
    }

    public String toXML() {
        StringBuffer sb = new StringBuffer();
        StackFrameViewMarshaller.toXML(sb, this);
        return sb.toString();
    }

    /**
     * Fills this instance rather than creating a new one and returns it so the call can be
     * chained.
     */
    public StackView fromXML(String xml) {
        StackFrameViewMarshaller.fromXML(xml, this);
        return this;
    }

    /**
     * Runs a full XML marshalling on each call, so it costs as much as toXML.
     */
    public String toString() {
        return toXML();
    }

}
