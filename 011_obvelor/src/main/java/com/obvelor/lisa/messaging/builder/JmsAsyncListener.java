package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.messaging.async.AbstractAsyncMessageSource;
import com.obvelor.lisa.messaging.async.AsyncMessage;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link AsyncMessageSource} that receives JMS messages via a {@link MessageListener}.
 *
 */
public class JmsAsyncListener extends AbstractAsyncMessageSource<Message, Destination> implements MessageListener {

    /** Type. */
    public static final String TYPE = "com.obvelor.lisa.messaging.builder.JmsAsyncListener";

    private static final Log logger = LogFactory.getLog(JmsAsyncListener.class);

    private final String operationName;
    private final MessageConsumer consumer;
    private final Session session;
    private final boolean clientAcknowledge;
    private final boolean requiresCommit;

    /**
     * Public constructor.
     *
     * @param opName      operation name
     * @param consumer    message consumer
     * @param session     the session being listened on
     * @param clientAckValue whether to acknowledge messages after each one is handled
     * @param requiresCommitValue whether {@link Session#commit} needs to be called after handling a message
     */
    public JmsAsyncListener(String opName, MessageConsumer consumer, Session session, boolean clientAckValue, boolean requiresCommitValue) {
        this.operationName = opName;
        this.consumer = consumer;
        this.session = session;
        this.clientAcknowledge = clientAckValue;
        this.requiresCommit = requiresCommitValue;
    }

    /**
     * Access the MessageConsumer backing the listener.
     *
     * @return the consumer
     */
    public MessageConsumer getConsumer() {
        return consumer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessage(Message message) {
        // Each message is wrapped with the operation name so receivers can tell which operation it
        // belongs to.
        AsyncMessage<Message, Destination> asyncMessage = new AsyncMessage<Message, Destination>(operationName, message);
        // The trace line reads the message ID, which can throw; the guard avoids that call and the
        // string building when tracing is off.
        if (logger.isTraceEnabled()) {
            try {
                logger.trace("Received async JMS message " + message.getClass() + ", ID: " + message.getJMSMessageID() + "\n" + asyncMessage.toTraceString());
            } catch (JMSException ignore) { }
        }
        // A false return means no receiver took the message; throwing keeps the acknowledge and
        // commit below from running, so the provider may redeliver it.
        if (!notifyReceivers(asyncMessage)) {
            throw new RuntimeException("Message listener was closed");
        }
        // Acknowledge only after receivers were notified, so a message is never confirmed before
        // it has been handed on.
        if (clientAcknowledge) {
            try {
                message.acknowledge();
            } catch (JMSException ex) {
                // Acknowledge and commit failures are only logged, so onMessage does not throw
                // after the message was handed on.
                logger.warn("Error acknowledging message: " + ex.getMessage(), ex);
            }
        }
        // The session is null when the consumer has no session asset, so commit is skipped then
        // even if requiresCommit is set.
        if (requiresCommit && session != null) {
            try {
                session.commit();
            } catch (JMSException ex) {
                logger.warn("Error committing transacted session: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * String representation of this object.
     *
     * @return the name of the operation
     */
    @Override
    public String toString() {
        return "AsyncMessageSource:" + operationName;
    }
}
