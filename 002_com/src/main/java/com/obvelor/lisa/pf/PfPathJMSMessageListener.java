package com.obvelor.lisa.pf;

import com.ca.ad.common.solr.LisaEmbeddedSolrServer;
import com.obvelor.activemq.ActiveMQConnectionFactory;
import com.obvelor.jms.Connection;
import com.obvelor.jms.JMSException;
import com.obvelor.jms.Message;
import com.obvelor.jms.MessageListener;
import com.obvelor.jms.Session;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the path index of the embedded Solr server up to date: each transaction the broker
 * completes (topic lisa.tx.full) runs a delta import. Index maintenance holds the lock while it
 * works, so no import runs meanwhile.
 */
public final class PfPathJMSMessageListener implements MessageListener {

    private static final Log log = LogFactory.getLog(PfPathJMSMessageListener.class);

    private static final ReentrantLock s_lock = new ReentrantLock();

    private static Connection s_connection;

    public static void Lock() {
        s_lock.lock();
    }

    public static void Unlock() {
        s_lock.unlock();
    }

    /** Listens to the completed transactions of the broker at the URL. */
    public static synchronized void initialize(String brokerUrl) {
        if (s_connection != null) {
            return;
        }
        try {
            ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(brokerUrl);
            cf.setTrustAllPackages(true);
            s_connection = cf.createConnection();
            Session session = s_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createConsumer(session.createTopic("lisa.tx.full")).setMessageListener(new PfPathJMSMessageListener());
            s_connection.start();
        } catch (JMSException e) {
            log.error("Could not listen to the transactions of " + brokerUrl, e);
            if (s_connection != null) {
                try {
                    s_connection.close();
                } catch (JMSException closeError) {
                    log.warn("Could not close the connection to " + brokerUrl, closeError);
                }
                s_connection = null;
            }
        }
    }

    /** Imports the transactions of the database into the index: all of them, or those not yet indexed. */
    public static void InitialImport(boolean full) {
        Lock();
        try {
            if (full) {
                LisaEmbeddedSolrServer.getInstanceSolrServerPath().runFullIndex();
            } else {
                LisaEmbeddedSolrServer.getInstanceSolrServerPath().runDeltaIndex();
            }
        } finally {
            Unlock();
        }
    }

    public void onMessage(Message message) {
        InitialImport(false);
    }
}
