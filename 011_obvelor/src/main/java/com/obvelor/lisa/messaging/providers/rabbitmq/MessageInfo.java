/*
 * Holds one RabbitMQ delivery (envelope, properties and body) and derives queue descriptions from
 * it. getQueue builds a QueueInfo from the envelope's exchange and routing key, and
 * getReplyToQueue builds one from the reply-to property; each result is cached in a field after
 * its first build. Equality and hashing cover the envelope, the properties and the body contents,
 * but not the cached queues.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import java.util.Arrays;

/**
 * stores info and payload about a Rabbitmq message
 */
public class MessageInfo {
    private Envelope     envelope;
    private AMQP.BasicProperties props;
    private byte[]            body;
    /**
     * Cache for getQueue; it is filled on first use and not cleared by the setters.
     */
    private QueueInfo    destination;
    /**
     * Cache for getReplyToQueue, filled only when a reply-to value exists.
     */
    private QueueInfo    replyTodestination;

    public MessageInfo() {
    }

    public MessageInfo(Envelope envelope, AMQP.BasicProperties props, byte[] body) {
        this.envelope = envelope;
        this.props = props;
        this.body = body;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public void setEnvelope(Envelope envelope ) {
        this.envelope = envelope;
    }

    public AMQP.BasicProperties getProps() {
        return props;
    }

    public void setProps(AMQP.BasicProperties props  ) {
        this.props = props;
    }

    public byte[] getBody() {
        return this.body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Returns null when no properties are set.
     */
    public String getMessageId() {
        return props == null ? null : props.getMessageId();
    }

    /**
     * Returns null if nothing is cached and there is no envelope. Otherwise, for example, exchange
     * "x" with routing key "k" gives QueueInfo(null, ExchangeInfo("x"), "k").
     */
    public QueueInfo getQueue() {
        QueueInfo destination = this.destination;
        if (null == destination && null != this.envelope) {
            destination = new QueueInfo(null, new ExchangeInfo(envelope.getExchange()), this.envelope.getRoutingKey());
            this.destination = destination;
        }
        return destination;
    }

    /**
     * Reply-to "r" gives QueueInfo("r", null, "r"). When there is no reply-to, null is returned
     * and nothing is cached, so later calls look again.
     */
    public QueueInfo getReplyToQueue() {
        QueueInfo replyTodestination = this.replyTodestination;
        if (null == replyTodestination) {
            String replyTo = getReplyToKey();
            if (null != replyTo) {
                replyTodestination = new QueueInfo(replyTo, null,replyTo);
                this.replyTodestination = replyTodestination;
            }
        }
        return replyTodestination;
    }

    public String getReplyToKey() {
        return props == null ? null : props.getReplyTo() ;
    }

    @Override
    public String toString() { // NO_UCD
        StringBuilder buffer = new StringBuilder();

        buffer.append("Message");

        String messageId = getMessageId();
        if (messageId != null) {
            buffer.append(" ").append(messageId);
        }

        // getQueue fills the destination field, so the field used on the next line refers to the
        // same object as qi.
        QueueInfo qi = getQueue();
        if (qi != null) {
            buffer.append(", to ").append(destination.toString());
        }

        // For example, id "m1" with a 5-byte body renders as "Message m1, to <queue>, 5 bytes".
        if (body != null) {
            buffer.append(", ").append(body.length).append(" bytes");
        }

        return buffer.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageInfo that = (MessageInfo) o;

        // Arrays.equals compares the body bytes by content, not by array identity.
        if (!Arrays.equals(body, that.body)) return false;
        if (envelope != null ? !envelope.equals(that.envelope) : that.envelope != null) return false;
        if (props != null ? !props.equals(that.props) : that.props != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination of the same three fields that equals uses, with 0 for
        // each null.
        int result = envelope != null ? envelope.hashCode() : 0;
        result = 31 * result + (props != null ? props.hashCode() : 0);
        result = 31 * result + (body != null ? Arrays.hashCode(body) : 0);
        return result;
    }
}
