package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Destination;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JMSException;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsBytesMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsMapMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsObjectMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsStreamMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsTextMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Message;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.NamedInfo;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * A snapshot of one JMS message as seen by the tracker, with its names, headers and properties,
 * ready to be written out as XML.
 */
public class JMSInfo {
    private String m_transName;

    private String m_className;

    private String m_interfaceName;

    private int m_identityHashCode;

    private String m_payloadClass;

    private int m_payloadIdentityHash;

    private int m_deliveryMode = Message.DEFAULT_DELIVERY_MODE;

    private int m_priority = Message.DEFAULT_PRIORITY;

    private long m_timeToLive = Message.DEFAULT_TIME_TO_LIVE;

    private java.util.Map m_headers = new java.util.HashMap();

    private java.util.Map m_properties = new java.util.HashMap();

    private NamedInfo m_destinationInfo;

    private NamedInfo m_replyToInfo;

    private NamedInfo m_producerInfo;

    private NamedInfo m_consumerInfo;

    public JMSInfo() {
    }

    /**
     * Constructor for the target JMS information for required fields.
     * 
     * @param message
     *            The payload of the target message
     * @param deliveryMode
     *            The delevery mode; may be null.
     * @param priority
     *            The message priority; may be null.
     * @param timeToLive
     *            The messate time to live; may be null.
     * @param producerInfo
     *            The producer information of the originator; may be null.
     * @param consumerInfo
     *            The consumer information of the originator; may be null.
     * @param destinationInfo
     *            The destination of the message; may be null.
     * @param outbound
     *            True if this messages is outbound from the tracked module;
     *            false if it is inbound to the tracked module.
     * @throws JMSException
     */
    public JMSInfo(JmsMessage message,
            Integer deliveryMode,
            Integer priority, Long timeToLive, NamedInfo producerInfo, NamedInfo consumerInfo,
            NamedInfo destinationInfo, boolean outbound) throws JMSException {
        // if target destination information wasn't provided, discover it
        if (destinationInfo == null && message.getJMSDestination() != null
                && message.getJMSDestination().getSource() != null) {
            // check if we have previously discovered destination information
            destinationInfo = JMSDispatcher.getDestinationInfo(message.getJMSDestination().getSource());
            // if we don't have previous information, but we have bean
            // information, use the bean information as the destination
            if ((destinationInfo == null || destinationInfo instanceof UnknownDestinationInfo)
                    && consumerInfo instanceof MessageDrivenBeanInfo) {
                // A message-driven bean consumer takes priority over an unknown or missing cached
                // entry for the destination.
                destinationInfo = ((MessageDrivenBeanInfo) consumerInfo).getDestinationInfo();
            }
            // if we don't have any information, record the destination
            else if (destinationInfo == null && producerInfo == null && consumerInfo == null) {
                destinationInfo = new UnknownDestinationInfo(message.getJMSDestination().getSource());
                JMSDispatcher.setDestinationInfo(message.getJMSDestination().getSource(), destinationInfo);
            }
        }
        m_destinationInfo = destinationInfo;
        // build a name (based on the source and the producer/consumer)
        m_transName = outbound ? "send" : "recv";
        // use the destination information for the transaction name
        if ((destinationInfo != null) && !(destinationInfo instanceof UnknownDestinationInfo)) {
            m_transName += ":" + destinationInfo.getName();
        }
        // otherwise use the producer
        else if (producerInfo != null) {
            m_transName += ":" + producerInfo.getName();
        }
        // then the consumer, and finally the unknown destination
        else if (consumerInfo != null) {
            m_transName += ":" + consumerInfo.getName();
        } else if (destinationInfo != null) {
            m_transName += ":" + destinationInfo.getName();
        }
        // record the source
        m_identityHashCode = System.identityHashCode(message.getSource());
        m_className = message.getSource().getClass().getName();
        // record optional integers if provided
        if (deliveryMode != null) {
            m_deliveryMode = deliveryMode.intValue();
        }
        if (priority != null) {
            m_priority = priority.intValue();
        }
        if (timeToLive != null) {
            m_timeToLive = timeToLive.longValue();
        }
        // what type is this message?
        if (message instanceof JmsTextMessage) {
            m_interfaceName = "javax.jms.TextMessage";
        } else if (message instanceof JmsBytesMessage) {
            m_interfaceName = "javax.jms.BytesMessage";
        } else if (message instanceof JmsObjectMessage) {
            m_interfaceName = "javax.jms.ObjectMessage";
        } else if (message instanceof JmsMapMessage) {
            m_interfaceName = "javax.jms.MapMessage";
        } else if (message instanceof JmsStreamMessage) {
            m_interfaceName = "javax.jms.StreamMessage";
        } else {
            m_interfaceName = "javax.jms.Message";
        }
        // record the payload of an Object Message
        if (message instanceof JmsObjectMessage) {
            Serializable object = null;
            // A failure to read the payload is only logged, and the payload fields stay unset.
            try {
                object = ((JmsObjectMessage) message).getObject();
            } catch (JMSException jmse) {
                Log.getLogger().warn("Unable to get payload from an Object message: " + jmse.getMessage());
            }
            if (object != null) {
                m_payloadClass = object.getClass().getName();
                m_payloadIdentityHash = System.identityHashCode(object);
            }
        }
        // record the header fields
        m_headers.put("JMSCorrelationID", toXmlString(message.getJMSCorrelationID()));
        m_headers.put("JMSDeliveryMode", toXmlString(String.valueOf(message.getJMSDeliveryMode())));
        m_headers.put("JMSExpiration", toXmlString(String.valueOf(message.getJMSExpiration())));
        m_headers.put("JMSMessageID", toXmlString(message.getJMSMessageID()));
        m_headers.put("JMSPriority", toXmlString(String.valueOf(message.getJMSPriority())));
        m_headers.put("JMSRedelivered", toXmlString(String.valueOf(message.getJMSRedelivered())));
        m_headers.put("JMSTimestamp", toXmlString(String.valueOf(message.getJMSTimestamp())));
        m_headers.put("JMSType", toXmlString(message.getJMSType()));
        // do not push through the lisa properties
        for (java.util.Enumeration i = message.getPropertyNames(); i.hasMoreElements();) {
            String name = (String) i.nextElement();
            // Properties whose names start with "lisaFrame" are dropped.
            if (!name.startsWith("lisaFrame")) {
                String value = message.getStringProperty(name);
                m_properties.put(name, value);
            }
        }
        // initialize with the destination information if provided
        m_destinationInfo = destinationInfo;
        // record the replyTo destination
        Destination replyTo = message.getJMSReplyTo();
        if (replyTo != null && replyTo.getSource() != null) {
            // check if we have previously discovered destination information
            NamedInfo replyToInfo = JMSDispatcher.getDestinationInfo(replyTo.getSource());
            // if we don't have any information, record the destination
            if (replyToInfo == null) {
                replyToInfo = new ReplyToDestinationInfo(replyTo.getSource());
                JMSDispatcher.setDestinationInfo(replyTo.getSource(), replyToInfo);
            }
            m_replyToInfo = replyToInfo;
        }
        // record the producer information
        m_producerInfo = producerInfo;
        // record the consumer information
        m_consumerInfo = consumerInfo;
    }

    public String getTransName() {
        return m_transName;
    }

    public String getClassName() {
        return m_className;
    }

    public String getInterfaceName() {
        return m_interfaceName;
    }

    public int getIdentityHashCode() {
        return m_identityHashCode;
    }

    public int getDeliveryMode() {
        return m_deliveryMode;
    }

    public int getPriority() {
        return m_priority;
    }

    public long getTimeToLive() {
        return m_timeToLive;
    }

    public String getPayloadClass() {
        return m_payloadClass;
    }

    public int getPayloadIdentityHash() {
        return m_payloadIdentityHash;
    }

    public java.util.Map getHeaders() {
        return m_headers;
    }

    public java.util.Map getProperties() {
        return m_properties;
    }

    public NamedInfo getDestinationInfo() {
        return m_destinationInfo;
    }

    public NamedInfo getReplyToInfo() {
        return m_replyToInfo;
    }

    public NamedInfo getProducerInfo() {
        return m_producerInfo;
    }

    public NamedInfo getConsumerInfo() {
        return m_consumerInfo;
    }

    public String toXML() {
        StringBuffer state = new StringBuffer();
        // The class name and the interface name are written without escaping.
        state.append("<JmsMessage " + "name=\"").append(StringUtils.toEscapedXMLString(m_transName)).append("\" ")
             .append("identityHashCode=\"").append(m_identityHashCode).append("\" ")
             .append("class=\"").append(m_className).append("\">")
             .append("<DeliveryMode>").append(m_deliveryMode).append("</DeliveryMode>")
             .append("<Priority>").append(m_priority).append("</Priority>")
             .append("<TimeToLive>").append(m_timeToLive).append("</TimeToLive>")
             .append("<MessageClass>").append(m_interfaceName).append("</MessageClass>");
        if (m_payloadClass != null) {
            state.append("<PayloadClass>").append(m_payloadClass).append("</PayloadClass>")
                 .append("<PayloadIdentityHash>").append(m_payloadIdentityHash).append("</PayloadIdentityHash>");
        }
        state.append("<Headers>");
        for (java.util.Iterator i = m_headers.entrySet().iterator(); i.hasNext();) {
            Map.Entry header = (Map.Entry) i.next();
            // Header keys are used as element names, and their values were escaped when they were
            // stored.
            state.append("<").append(header.getKey()).append(">").append(header.getValue()).append("</")
                 .append(header.getKey()).append(">");
        }
        state.append("</Headers>");
        state.append("<Properties>");
        for (java.util.Iterator i = m_properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry prop = (Map.Entry) i.next();
            state.append("<Prop Name=\"").append(toXmlString(prop.getKey())).append("\">")
                 .append(toXmlString(String.valueOf(prop.getValue()))).append("</Prop>");
        }
        state.append("</Properties>");
        if (m_destinationInfo != null) {
            state.append("<Destination>");
            m_destinationInfo.appendXml(state);
            state.append("</Destination>");
        }
        if (m_replyToInfo != null) {
            state.append("<ReplyTo>");
            m_replyToInfo.appendXml(state);
            state.append("</ReplyTo>");
        }
        if (m_producerInfo != null) {
            state.append("<Producer>");
            m_producerInfo.appendXml(state);
            state.append("</Producer>");
        }
        if (m_consumerInfo != null) {
            state.append("<Consumer>");
            m_consumerInfo.appendXml(state);
            state.append("</Consumer>");
        }
        state.append("</JmsMessage>");
        return state.toString();
    }

    /**
     * Returns this object unchanged; no state is read from the XML.
     */
    public JMSInfo fromXML(String xmlStr) {
        // TODO complete this
        return this;
    }

    private static String toXmlString(Object o) {
        return (o == null) ? "" : StringUtils.toEscapedXMLString(o.toString());
    }
}
