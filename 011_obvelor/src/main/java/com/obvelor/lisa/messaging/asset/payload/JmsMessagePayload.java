package com.obvelor.lisa.messaging.asset.payload;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Adds JMS specific settings to the MessagePayload such as JMS headers, JMS properties
 *
 * @see MessagePayload
 */
public  interface JmsMessagePayload<M extends Message>
    extends MessagePayload<M, Destination>
{
    /**
     * {@inheritDoc}
     */
    public Payload<?> getInnerPayload();

    /**
     * Return a map holding the additional headers that can be used for advanced JMS.
     * <p/>
     * <b>Note:</b> The standard headers of the {@link Message} interface have their own accessors on this interface:
     * <ul>
     * <li>{@link Message#getJMSCorrelationID()}</li>
     * <li>{@link Message#getJMSDeliveryMode()}</li>
     * <li>{@link Message#getJMSExpiration()}</li>
     * <li>{@link Message#getJMSPriority()}</li>
     * <li>{@link Message#getJMSRedelivered()}</li>
     * <li>{@link Message#getJMSTimestamp()}</li>
     * <li>{@link Message#getJMSType()}</li>
     * <li>{@link Message#getJMSMessageID()}</li>
     * </ul>
     */
    public SpecPayloadMap getHeaders();

    /**
     * Return a map holding the JMS application-set properties of the message.
     * <p/>
     * JMS properties can be {@link Boolean}, {@link Byte}, {@link Short}, {@link Integer}, {@link Long}, {@link Float}, {@link Double}, or {@link String}.
     */
    public SpecPayloadMap getProperties();

    /**
     * {@inheritDoc}
     */
    public Asset<? extends Destination> getReplyToAsset();

    /**
     * {@inheritDoc}
     */
    public Asset<? extends Destination> getDestinationAsset();

    /**
     * Sets the asset of the destination the message is sent to
     */
    public void setDestinationAsset(Asset<? extends Destination> destinationAsset);

    /**
     * Gets the asset used to create the JMS message
     */
    public Asset<? extends Session> getSessionAsset();

    /**
     * Sets the asset used to create the JMS message
     */
    public void setSessionAsset(Asset<? extends Session> sessionAsset);

    /**
     * Allow the message payload to return it's own message type that is a member of the javax.jms.Message family.
     * <p/>
     * For example, a payload that return {@link javax.jms.TextMessage} return "javax.jms.TextMessage".
     */
    public String getCanonicalMessageType();

    // Header getter/setters: see javax.jms.Message

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#getJMSCorrelationID()
     */
    public String getJmsCorrelationId();

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#setJMSCorrelationID(String)
     */
    public void setJmsCorrelationId(String jmsCorrelationId);

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#getJMSMessageID()
     */
    public String getJmsMessageId();

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#setJMSMessageID(String)
     */
    public void setJmsMessageId(String jmsMessageId);

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#getJMSType()
     */
    public String getJmsType();

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#setJMSType(String)
     */
    public void setJmsType(String jmsType);

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#getJMSDeliveryMode()
     */
    public Integer getJmsDeliveryMode();

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#setJMSDeliveryMode(int)
     */
    public void setJmsDeliveryMode(Integer mode);

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#getJMSExpiration()
     */
    public Long getJmsExpiration();

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#setJMSExpiration(long)
     */
    public void setJmsExpiration(Long value);

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#getJMSPriority()
     */
    public Integer getJmsPriority();

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#setJMSPriority(int)
     */
    public void setJmsPriority(Integer priority);

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#getJMSRedelivered()
     */
    public Boolean getJmsRedelivered();

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#setJMSRedelivered(boolean)
     */
    public void setJmsRedelivered(Boolean value);

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#getJMSTimestamp()
     */
    public Long getJmsTimestamp();

    /**
     * HEADER FIELD
     *
     * @see javax.jms.Message#setJMSTimestamp(long)
     */
    public void setJmsTimestamp(Long value);
}
