package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data gathered for one WebSphere Process Server activity (process, activity, ...) while it
 * runs on a thread: metadata, engine messages, inputs and outputs. Activities nest per thread;
 * when one ends its data goes into its frame: metadata and messages as state, inputs as request,
 * outputs as response.
 */
public class WebspherePSActivityInfo {

    private final String m_type;
    private final WebspherePSActivityInfo m_threadParent;
    private final TransactionFrame m_frame;
    private final Map m_metadata = new LinkedHashMap();
    private final Map m_inputs = new LinkedHashMap();
    private final Map m_outputs = new LinkedHashMap();
    private final List m_inputMessages = new ArrayList();
    private final List m_outputMessages = new ArrayList();

    public WebspherePSActivityInfo(String type, WebspherePSActivityInfo threadParent, TransactionFrame frame) {
        m_type = type;
        m_threadParent = threadParent;
        m_frame = frame;
    }

    public String getType() {
        return m_type;
    }

    public WebspherePSActivityInfo getThreadParent() {
        return m_threadParent;
    }

    public TransactionFrame getFrame() {
        return m_frame;
    }

    public Map getMetadata() {
        return m_metadata;
    }

    public Map getInputs() {
        return m_inputs;
    }

    public Map getOutputs() {
        return m_outputs;
    }

    /** keeps the values read from an engine message, as input or output of the activity */
    public void addMessageMap(Object message, LinkedHashMap map, boolean input) {
        Map m = new LinkedHashMap();
        m.put("Class", message.getClass().getName());
        m.putAll(map);
        (input ? m_inputMessages : m_outputMessages).add(m);
    }

    public void writeToFrame(TransactionFrame frame) {
        StringBuffer state = new StringBuffer("<WPS type=\"").append(StringUtils.toEscapedXMLString(m_type)).append("\">");
        appendMap(state, "Metadata", m_metadata);
        appendMessages(state, "InputMessages", m_inputMessages);
        appendMessages(state, "OutputMessages", m_outputMessages);
        frame.setState(state.append("</WPS>").toString());
        if (!m_inputs.isEmpty()) frame.setRequest(toXML("Inputs", m_inputs));
        if (!m_outputs.isEmpty()) frame.setResponse(toXML("Outputs", m_outputs));
    }

    private static String toXML(String tag, Map map) {
        StringBuffer sb = new StringBuffer();
        appendMap(sb, tag, map);
        return sb.toString();
    }

    private static void appendMessages(StringBuffer sb, String tag, List messages) {
        if (messages.isEmpty()) return;
        sb.append('<').append(tag).append('>');
        for (Iterator i = messages.iterator(); i.hasNext();) appendMap(sb, "Message", (Map) i.next());
        sb.append("</").append(tag).append('>');
    }

    private static void appendMap(StringBuffer sb, String tag, Map map) {
        sb.append('<').append(tag).append('>');
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map) {
                appendMap(sb, key, (Map) e.getValue());
            } else {
                sb.append('<').append(key).append('>').append(StringUtils.toEscapedXMLString(String.valueOf(e.getValue()))).append("</").append(key).append('>');
            }
        }
        sb.append("</").append(tag).append('>');
    }
}
