package com.obvelor.lisa.remote.mainframe;

import com.obvelor.jms.BytesMessage;
import com.obvelor.jms.JMSException;
import com.obvelor.jms.Message;
import com.obvelor.jms.MessageConsumer;
import com.obvelor.jms.MessageListener;
import com.obvelor.jms.MessageProducer;
import com.obvelor.jms.Session;
import com.obvelor.jms.TemporaryTopic;
import com.obvelor.jms.TextMessage;
import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.utils.Log;

/**
 * A client's link to the mainframe bridge in the broker: packets go to the topic
 * "lisa.broker.mainframe", each with a new correlation id, and the replies come back on a
 * temporary topic of this client. Deleting that topic tells the bridge the client is gone.
 */
public class MainframeClientMessageHandler {

    private static final Log log = Log.getLogger(MainframeClientMessageHandler.class);

    private static int s_correlationID = 0;

    private final Session session;
    private final MessageProducer producer;
    private final TemporaryTopic replyTopic;
    private final MessageConsumer consumer;

    public MainframeClientMessageHandler(final IMainframeMessageUser caller)
            throws NullCallerException, NullJMSEndpointsException, InvalidJMSConnectionException, JMSException {
        if (caller == null) {
            throw new NullCallerException("No message user");
        }
        if (!JMSConsoleClient.initConnection()) {
            throw new NullJMSEndpointsException("No connection to the broker");
        }
        this.session = JMSConsoleClient.getMainframeSession();
        this.producer = JMSConsoleClient.getMainframeProducer();
        if (this.session == null || this.producer == null) {
            throw new InvalidJMSConnectionException("The mainframe session of the broker connection is missing");
        }
        this.replyTopic = this.session.createTemporaryTopic();
        this.consumer = this.session.createConsumer(this.replyTopic);
        this.consumer.setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                caller.handleMainframeMessage(m);
            }
        });
    }

    private static synchronized int nextCorrelationID() {
        s_correlationID = s_correlationID == Integer.MAX_VALUE ? 1 : s_correlationID + 1;
        return s_correlationID;
    }

    /**
     * @return the correlation id the reply will carry, or -1 when the packet could not be sent
     */
    public synchronized int sendMessage(AbstractMainframePDU pdu) {
        try {
            int correlationID = nextCorrelationID();
            pdu.setCorrelationID(correlationID);
            BytesMessage msg = this.session.createBytesMessage();
            msg.writeBytes(pdu.toByteArray());
            return send(msg, correlationID);
        } catch (JMSException ex) {
            log.error("A JMS exception occurred while sending a message to the mainframe bridge.", ex);
            return -1;
        }
    }

    public synchronized int sendMessage(String text) {
        try {
            TextMessage msg = this.session.createTextMessage(text);
            return send(msg, nextCorrelationID());
        } catch (JMSException ex) {
            log.error("A JMS exception occurred while sending a message to the mainframe bridge.", ex);
            return -1;
        }
    }

    private int send(Message msg, int correlationID) throws JMSException {
        msg.setJMSReplyTo(this.replyTopic);
        msg.setJMSCorrelationID(String.valueOf(correlationID));
        this.producer.send(msg);
        return correlationID;
    }

    public void cleanup() {
        try {
            this.consumer.close();
            this.replyTopic.delete();
        } catch (JMSException ex) {
            log.error("A JMS exception occurred while closing the mainframe message handler.", ex);
        }
    }
}
