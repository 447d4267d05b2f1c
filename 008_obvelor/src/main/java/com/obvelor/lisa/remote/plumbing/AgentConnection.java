package com.obvelor.lisa.remote.plumbing;

import java.io.Serializable;

/**
 * A socket connection seen by an agent: source and target address, the agents at both ends
 * (0 when not an agent) and the protocol hint of the interceptor that saw it.
 */
public class AgentConnection implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String m_sourceIP;
    private final int m_sourcePort;
    private final String m_targetIP;
    private final int m_targetPort;
    private final long m_sourceAgentID;
    private final long m_targetAgentID;
    private final int m_hint;
    private transient long m_lastSeen = System.currentTimeMillis();

    /**
     * @param source "ip:port" of the connecting side
     * @param target "ip:port" of the accepting side
     */
    public AgentConnection(String source, String target, long sourceAgentID, long targetAgentID, int hint) {
        m_sourceIP = host(source);
        m_sourcePort = port(source);
        m_targetIP = host(target);
        m_targetPort = port(target);
        m_sourceAgentID = sourceAgentID;
        m_targetAgentID = targetAgentID;
        m_hint = hint;
    }

    static String host(String address) {
        int i = address == null ? -1 : address.lastIndexOf(':');
        return i < 0 ? address : address.substring(0, i);
    }

    static int port(String address) {
        int i = address == null ? -1 : address.lastIndexOf(':');
        if (i < 0) {
            return 0;
        }
        try {
            return Integer.parseInt(address.substring(i + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getSourceIP() {
        return m_sourceIP;
    }

    public int getSourcePort() {
        return m_sourcePort;
    }

    public String getTargetIP() {
        return m_targetIP;
    }

    public int getTargetPort() {
        return m_targetPort;
    }

    public String getSourceAddress() {
        return m_sourceIP + ":" + m_sourcePort;
    }

    public String getTargetAddress() {
        return m_targetIP + ":" + m_targetPort;
    }

    public long getSourceAgentID() {
        return m_sourceAgentID;
    }

    public long getTargetAgentID() {
        return m_targetAgentID;
    }

    public int getHint() {
        return m_hint;
    }

    long getLastSeen() {
        return m_lastSeen;
    }

    void touch() {
        m_lastSeen = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return getSourceAddress() + " (" + m_sourceAgentID + ") -> " + getTargetAddress() + " (" + m_targetAgentID + ")";
    }
}
