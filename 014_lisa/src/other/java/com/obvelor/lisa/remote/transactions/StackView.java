/*
 * Holds a captured stack: an exception object, a class, a method, a line and a further class name,
 * plus an ordered list of StackFrameView frames. addFrame appends the frames one at a time,
 * building each from raw VM-format data. XML conversion both ways goes through
 * StackFrameViewMarshaller, and fromXML fills this instance and returns it for chaining.
 */
package com.obvelor.lisa.remote.transactions;

import com.obvelor.lisa.remote.transactions.serializers.StackFrameViewMarshaller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StackView implements Serializable {
	private Object m_exception;
	private String m_clazz;
	private String m_method;
	private int m_line;
	private String m_tclazz;
	
	/**
	 * Frames stay in the order addFrame was called, and getFrames returns this live list rather
	 * than a copy.
	 */
	private List m_frames = new ArrayList();
	
	public StackView() {
	}
	
    public Object getException() {
		return m_exception;
	}
    
	public void setException(Object exception) {
		m_exception = exception;
	}

	public String getClazz() {
		return m_clazz;
	}

	public void setClazz(String clazz) {
		m_clazz = clazz;
	}

	public String getMethod() {
		return m_method;
	}

	public void setMethod(String method) {
		m_method = method;
	}

	/**
	 * Reads m_line; the accessor pair is named Location even though the field is a line number.
	 */
	public int getLocation() {
		return m_line;
	}

	public void setLocation(int line) {
		m_line = line;
	}

	public String getTclazz() {
		return m_tclazz;
	}

	public void setTclazz(String tclazz) {
		m_tclazz = tclazz;
	}

	public void addFrame(String clazz, String method, String signature, Object[] vars, int lineNo) {
        m_frames.add(new StackFrameView(clazz, method, signature, vars, lineNo));
	}

    public List getFrames() {
        return m_frames;
    }

    public String toXML() {
        StringBuffer sb = new StringBuffer();
        StackFrameViewMarshaller.toXML(sb, this);
        return sb.toString();
    }
    
    public StackView fromXML(String xml) {
        StackFrameViewMarshaller.fromXML(xml, this);
        return this;
    }
}
