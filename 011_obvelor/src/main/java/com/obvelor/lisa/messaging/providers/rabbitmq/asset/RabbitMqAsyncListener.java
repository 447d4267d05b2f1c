/*
 * Acts as a RabbitMQ Consumer that turns each delivery into a MessageInfo, wraps it in an
 * AsyncMessage tagged with the operation name, and hands it to the registered receivers through
 * notifyReceivers. When auto-acknowledge is off, a delivery is acknowledged only after the
 * receivers accepted it. Cancel and shutdown callbacks share two synchronized flags: unless
 * setShutdownCleanly was called first, the first of them marks the listener as broken and sends
 * receivers one error message, and later ones stay silent.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.asset;

import com.obvelor.lisa.messaging.async.AbstractAsyncMessageSource;
import com.obvelor.lisa.messaging.async.AsyncMessage;
import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.test.LisaException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RabbitMqAsyncListener extends AbstractAsyncMessageSource<MessageInfo, QueueInfo> implements Consumer {

    private static final Log logger = LogFactory.getLog(RabbitMqAsyncListener.class);

    private final Channel channel;

    private final String operationName;

    private final String queueName;
    private final boolean autoAcknowledge;

    /**
     * Filled by handleConsumeOk when the broker confirms the subscription, or set explicitly
     * through setConsumertag; toString reports it.
     */
    private String consumerTag;
    /**
     * Both flags are only read and written inside synchronized methods, since broker callbacks may
     * run on a different thread from the code that requests shutdown.
     */
    private boolean shutdownCleanly;
    private boolean shutdownUncleanly;

    public RabbitMqAsyncListener(String operationName, Channel channel, String queueName, boolean autoAcknowledge) {
        this.channel = channel;
        this.operationName = operationName;
        this.queueName = queueName;
        this.autoAcknowledge = autoAcknowledge;
    }

    public String getConsumerTag() {
        return consumerTag;
    }

    public void setConsumertag(String consumerTag) {
        this.consumerTag = consumerTag;
    }

    public Channel getChannel() {
        return channel;
    }

    public String getQueueName() {
        return queueName;
    }

    /**
     * Set consumer shutdown as "clean" no matter what.
     */
    public synchronized void setShutdownCleanly() {
        // Meant to be called before an intended cancel or close, so the callbacks that follow see
        // a clean shutdown and send no error.
        shutdownCleanly = true;
    }

    /**
     * Check if this object is shut down (in either a clean or unclean fashion).
     */
    public synchronized boolean isShutdown() {
        return shutdownCleanly || shutdownUncleanly;
    }

    /**
     * Check if shutdown was clean. If the consumer was not marked as cleanly shut down, it is marked as
     * uncleanly shut down.
     *
     * @return boolean <code>false</code> only when an unclean shutdown is first detected
     */
    private synchronized boolean checkShutdownCleanly() {
        // Outcomes: already broken returns true so no second error is sent; neither flag set marks
        // the listener broken and returns false so the caller sends one error; marked clean
        // returns true.
        if (shutdownUncleanly) {
            // once broken, it will signal a broken listener forever.
            return true;
        }
        if (!shutdownCleanly) {
            shutdownUncleanly = true;
            return false;
        }

        return true;
    }

    // implements Consumer

    public void handleDelivery(String consumerTag, Envelope env, AMQP.BasicProperties bp, byte[] body) throws IOException {
        // Builds the message from the envelope, properties and body exactly as received.
        MessageInfo message = new MessageInfo(env, bp, body);

        AsyncMessage<MessageInfo, QueueInfo> asyncMessage = new AsyncMessage<MessageInfo, QueueInfo>(operationName, message);

        if (logger.isTraceEnabled()) {
            logger.trace("Received async RabbitMQ message, ID: " + message.getMessageId() + "\n" + asyncMessage.toTraceString());
        }

        // If no receiver took the message the method throws before acknowledging, so in
        // manual-acknowledge mode the delivery is left unacknowledged.
        if (!notifyReceivers(asyncMessage)) {
            // report the undelivered message to the client
            throw new IOException("MessageInfo listener was closed");
        }

        if (!autoAcknowledge) {
            try {
                // Acknowledges only this delivery tag (multiple is false); a failure is logged and
                // the delivery is still counted as handled.
                channel.basicAck(env.getDeliveryTag(), false);
            } catch (IOException | RuntimeException e) {
                logger.warn("Error acknowledging message: " + e.getMessage(), e);
            }
        }
    }

    public void handleConsumeOk(String consumerTag) {
        this.consumerTag = consumerTag;
    }

    public void handleCancelOk(String consumerTag) {
        // A cancel confirmation reports an error unless the shutdown was marked clean beforehand.
        if (!checkShutdownCleanly()) {
            notifyReceivers(new AsyncMessage<MessageInfo, QueueInfo>(operationName, new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAsyncListener.str.0" ), null)));
        }
    }

    public void handleCancel(String consumerTag) throws IOException {
        // Cancellation initiated by the broker goes through the same one-time check, so it reports
        // at most one error.
        if (!checkShutdownCleanly()) {
            notifyReceivers(new AsyncMessage<MessageInfo, QueueInfo>(operationName, new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAsyncListener.str.1" ), null)));
        }
    }

    public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
        // Channel or connection shutdown uses the same check; if a cancel already marked the
        // listener broken, no further error is sent.
        if (!checkShutdownCleanly()) {
            notifyReceivers(new AsyncMessage<MessageInfo, QueueInfo>(operationName, new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAsyncListener.str.2" ), null)));
        }
    }

    /**
     * Recovery confirmations need no handling here.
     */
    public void handleRecoverOk(String consumerTag) {
        // noop
    }

    public String toString() {
        return "AsyncMessageSource:" + operationName + ", consumer tag: " + consumerTag;
    }
}
