package com.obvelor.lisa.remote.plumbing;

import java.io.Serializable;

/**
 * A notification an agent or the broker publishes on <code>lisa.notification</code>: a type
 * (2 warning, 3 error, 4 information, 5 output, 20 and 25 configuration changes, ...), the
 * sending agent (guid and process id), the time, a short and a long text and an optional payload.
 */
public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    private int m_type;
    private long m_source;
    private long m_pid;
    private long m_time = System.currentTimeMillis();
    private String m_short;
    private String m_long;
    private Serializable m_payload;
    private long m_requestor;
    private long m_requestorPid;

    public Notification() {
    }

    public Notification(int type) {
        m_type = type;
    }

    public Notification(int type, String shortText) {
        this(type);
        m_short = shortText;
    }

    public Notification(int type, String shortText, String longText) {
        this(type, shortText);
        m_long = longText;
    }

    public int getType() {
        return m_type;
    }

    public void setType(int type) {
        m_type = type;
    }

    /** Guid of the agent that sent the notification. */
    public long getSource() {
        return m_source;
    }

    public void setSource(long source) {
        m_source = source;
    }

    public long getPid() {
        return m_pid;
    }

    public void setPid(long pid) {
        m_pid = pid;
    }

    public long getTime() {
        return m_time;
    }

    public void setTime(long time) {
        m_time = time;
    }

    public String getShort() {
        return m_short;
    }

    public void setShort(String s) {
        m_short = s;
    }

    public String getLong() {
        return m_long;
    }

    public void setLong(String s) {
        m_long = s;
    }

    public Serializable getPayload() {
        return m_payload;
    }

    public void setPayload(Serializable payload) {
        m_payload = payload;
    }

    /** Guid of the process whose request caused the notification. */
    public long getRequestor() {
        return m_requestor;
    }

    public void setRequestor(long requestor) {
        m_requestor = requestor;
    }

    public long getRequestorPid() {
        return m_requestorPid;
    }

    public void setRequestorPid(long requestorPid) {
        m_requestorPid = requestorPid;
    }

    /** Settings of the agent changed (20: weights, 25: other settings). */
    public boolean isConfigurationChange() {
        return m_type == 20 || m_type == 25;
    }

    /** An extension of the agent was loaded, reloaded or removed. */
    public boolean isExtensionChange() {
        return m_short != null && m_short.indexOf(" extension ") >= 0;
    }

    @Override
    public String toString() {
        return "[" + m_type + "] " + m_source + "(" + m_pid + ") " + m_short + (m_long != null ? " - " + m_long : "");
    }
}
