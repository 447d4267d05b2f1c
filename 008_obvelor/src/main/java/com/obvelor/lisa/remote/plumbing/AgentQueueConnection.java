package com.obvelor.lisa.remote.plumbing;

import java.io.Serializable;

/**
 * A message queue an agent uses: the queue and queue manager, how to reach it (host, port,
 * channel, credentials, exits) and whether it looks like a request (1) or reply (2) queue.
 */
public class AgentQueueConnection implements Serializable {
    private static final long serialVersionUID = 1L;

    private long m_guid;
    private String m_queueName;
    private String m_queueManagerName;
    private String m_overrideQueueManagerName;
    private int m_options;
    private String m_brokerAddress;
    private String m_host;
    private int m_port;
    private String m_channel;
    private String m_username;
    private String m_password;
    private int m_guessedTypeForQueue;

    public AgentQueueConnection() {
    }

    public AgentQueueConnection(long guid, String queueName, String queueManagerName) {
        m_guid = guid;
        m_queueName = queueName;
        m_queueManagerName = queueManagerName;
    }

    /** A copy of another queue connection. */
    public AgentQueueConnection(AgentQueueConnection other) {
        m_guid = other.m_guid;
        m_queueName = other.m_queueName;
        m_queueManagerName = other.m_queueManagerName;
        m_overrideQueueManagerName = other.m_overrideQueueManagerName;
        m_options = other.m_options;
        m_brokerAddress = other.m_brokerAddress;
        m_host = other.m_host;
        m_port = other.m_port;
        m_channel = other.m_channel;
        m_username = other.m_username;
        m_password = other.m_password;
        m_guessedTypeForQueue = other.m_guessedTypeForQueue;
    }

    /** Guid of the agent using the queue. */
    public long getGuid() {
        return m_guid;
    }

    /** "queueManager/queue" (the overriding queue manager name when set). */
    public String getName() {
        String qm = m_overrideQueueManagerName != null ? m_overrideQueueManagerName : m_queueManagerName;
        return (qm == null ? "" : qm) + "/" + m_queueName;
    }

    public String getQueueName() {
        return m_queueName;
    }

    public void setQueueName(String queueName) {
        m_queueName = queueName;
    }

    public String getQueueManagerName() {
        return m_queueManagerName;
    }

    public void setQueueManagerName(String queueManagerName) {
        m_queueManagerName = queueManagerName;
    }

    public String getOverrideQueueManagerName() {
        return m_overrideQueueManagerName;
    }

    public void setOverrideQueueManagerName(String name) {
        m_overrideQueueManagerName = name;
    }

    public int getOptions() {
        return m_options;
    }

    public void setOptions(int options) {
        m_options = options;
    }

    public String getBrokerAddress() {
        return m_brokerAddress;
    }

    public void setBrokerAddress(String brokerAddress) {
        m_brokerAddress = brokerAddress;
    }

    public String getHost() {
        return m_host;
    }

    public void setHost(String host) {
        m_host = host;
    }

    public int getPort() {
        return m_port;
    }

    public void setPort(int port) {
        m_port = port;
    }

    public String getChannel() {
        return m_channel;
    }

    public void setChannel(String channel) {
        m_channel = channel;
    }

    public String getUsername() {
        return m_username;
    }

    public void setUsername(String username) {
        m_username = username;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    /** 1 when the queue looks like a request queue, 2 a reply queue, 0 unknown. */
    public int getGuessedTypeForQueue() {
        return m_guessedTypeForQueue;
    }

    public void setGuessedTypeForQueue(int type) {
        m_guessedTypeForQueue = type;
    }

    @Override
    public String toString() {
        return getName() + " (" + m_guid + ")";
    }
}
