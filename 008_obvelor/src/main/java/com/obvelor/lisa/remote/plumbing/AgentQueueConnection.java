package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.transactions.wrappers.mq.MQMessage;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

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
    private String m_transport;
    private int m_ccsid;
    private String m_sendExit;
    private String m_receiveExit;
    private String m_securityExit;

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
        m_transport = other.m_transport;
        m_ccsid = other.m_ccsid;
        m_sendExit = other.m_sendExit;
        m_receiveExit = other.m_receiveExit;
        m_securityExit = other.m_securityExit;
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

    public String getTransport() {
        return m_transport;
    }

    public void setTransport(String transport) {
        m_transport = transport;
    }

    public int getCcsid() {
        return m_ccsid;
    }

    public void setCcsid(int ccsid) {
        m_ccsid = ccsid;
    }

    public String getSendExit() {
        return m_sendExit;
    }

    public void setSendExit(String sendExit) {
        m_sendExit = sendExit;
    }

    public String getReceiveExit() {
        return m_receiveExit;
    }

    public void setReceiveExit(String receiveExit) {
        m_receiveExit = receiveExit;
    }

    public String getSecurityExit() {
        return m_securityExit;
    }

    public void setSecurityExit(String securityExit) {
        m_securityExit = securityExit;
    }

    /** 1 when the queue looks like a request queue, 2 a reply queue, 0 unknown. */
    public int getGuessedTypeForQueue() {
        return m_guessedTypeForQueue;
    }

    public void setGuessedTypeForQueue(int type) {
        m_guessedTypeForQueue = type;
    }

    /**
     * @param mqmsg a message seen on this queue
     * @return true if it is a request: by the guessed type of the queue, else unless its MQMD type is
     *         a reply (2)
     */
    public boolean isRequest(MQMessage mqmsg) {
        if (m_guessedTypeForQueue == 1) return true;
        if (m_guessedTypeForQueue == 2) return false;
        return mqmsg.messageType != 2;
    }

    /**
     * @return the connection as a QueueConnection element
     */
    public String toXML() {
        StringBuffer sb = new StringBuffer("<QueueConnection>");
        sb.append("<AgentId>").append(m_guid).append("</AgentId>");
        sb.append("<Queue>").append(xml(m_queueName)).append("</Queue>");
        sb.append("<QueueManager>").append(xml(m_queueManagerName)).append("</QueueManager>");
        sb.append("<OverrideQueueManager>").append(xml(m_overrideQueueManagerName)).append("</OverrideQueueManager>");
        sb.append("<Host>").append(xml(m_host)).append("</Host>");
        sb.append("<Port>").append(m_port).append("</Port>");
        sb.append("<Options>").append(m_options).append("</Options>");
        sb.append("<Channel>").append(xml(m_channel)).append("</Channel>");
        sb.append("<Username>").append(xml(m_username)).append("</Username>");
        sb.append("<Password>").append(xml(m_password)).append("</Password>");
        return sb.append("</QueueConnection>").toString();
    }

    /**
     * Reads the values of a QueueConnection element (see toXML); missing children leave values as they are.
     */
    public void fromXml(Element element) {
        m_guid = Long.parseLong(XMLUtils.findChildGetItsText(element, "AgentId", String.valueOf(m_guid)).trim());
        m_queueName = XMLUtils.findChildGetItsText(element, "Queue", m_queueName);
        m_queueManagerName = XMLUtils.findChildGetItsText(element, "QueueManager", m_queueManagerName);
        String override = XMLUtils.findChildGetItsText(element, "OverrideQueueManager", m_overrideQueueManagerName);
        m_overrideQueueManagerName = override == null || override.length() == 0 ? null : override;
        m_host = XMLUtils.findChildGetItsText(element, "Host", m_host);
        m_port = Integer.parseInt(XMLUtils.findChildGetItsText(element, "Port", String.valueOf(m_port)).trim());
        m_options = Integer.parseInt(XMLUtils.findChildGetItsText(element, "Options", String.valueOf(m_options)).trim());
        m_channel = XMLUtils.findChildGetItsText(element, "Channel", m_channel);
        m_username = XMLUtils.findChildGetItsText(element, "Username", m_username);
        m_password = XMLUtils.findChildGetItsText(element, "Password", m_password);
    }

    private static String xml(String s) {
        return s == null ? "" : StringUtils.toEscapedXMLString(s);
    }

    @Override
    public String toString() {
        return getName() + " (" + m_guid + ")";
    }
}
