package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;

import java.sql.DriverManager;
import java.sql.SQLException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import oracle.AQ.AQAgent;
import oracle.AQ.AQDriverManager;
import oracle.AQ.AQException;
import oracle.AQ.AQMessage;
import oracle.AQ.AQMessageProperty;
import oracle.AQ.AQObjectPayload;
import oracle.AQ.AQQueue;
import oracle.AQ.AQQueueTable;
import oracle.AQ.AQSession;
import oracle.jms.AQjmsFactory;
import oracle.jms.AQjmsSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains utilities for working with Oracle AQ and Oracle JMS.
 */
public class OracleUtilities {


    /**
     * Shared by all static helpers; the class name is given as a string.
     */
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.esb.oracle.OracleUtilities");

    /**
     * This method checks to see if the Oracle JNDI context factory class is
     * available.
     * @return true if available
     */
    public static boolean verifyClassesAvailable() {
        try {
            // Uses the environment class loader, so jars added at runtime count as available.
            Class.forName("com.evermind.server.rmi.RMIInitialContextFactory", true, Environment.getClassLoader());
            return true;
        } catch (Exception e) {
            // Any load failure reads as unavailable instead of propagating.
            return false;
        }
    }

    /**
     * This method verifies that the Oracle AQ JMS API is available
     */
    public static boolean verifyAqJmsClassesAvailable() {
        try {
            Class.forName("oracle.jms.AQjmsFactory", true, Environment.getClassLoader());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This method verifies that the Oracle AQ Driver API is available along
     * with a core AQ support class for DB interaction
     */
    public static boolean verifyAqClassesAvailable() {
        try {
            Class.forName("oracle.AQ.AQOracleDriver", true, Environment.getClassLoader());
            // Both classes must load; a failure on either returns false.
            Class.forName("oracle.jpub.Main", true, Environment.getClassLoader());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This creates a connection for AQ messages sent over JMS.
     */
    public static Connection createAqJmsConnection(String url, String driver, String username, String password) throws JMSException, ClassNotFoundException {
        // Loading the driver class first makes a missing driver fail with ClassNotFoundException
        // before any connection is tried.
        Environment.getClassLoader().loadClass(driver);
        // Properties are passed as null, so only the URL sets up the factory.
        ConnectionFactory factory = AQjmsFactory.getConnectionFactory(url, null);
        return factory.createConnection(username, password);
    }

    /**
     * This method creates and returns a queue object that refers to the
     * specified queue name in the specified schema.
     */
    public static Queue getQueue(Session session, String queueSchema, String queueName) throws JMSException {
        // Schema-qualified lookup exists only on AQjmsSession, so other sessions are refused with
        // their class named.
        if (!(session instanceof AQjmsSession)) {
            throw new IllegalArgumentException(ModuleESB.resources.get("autogen.esb.oracle.OracleUtilities.str.3", new Object[]{AQjmsSession.class,session.getClass()}));
        }
        return ((AQjmsSession)session).getQueue(queueSchema, queueName);
    }

    /**
     * This method creates and returns a topic object that refers to the
     * specified topic name in the specified schema.
     */
    public static Topic getTopic(Session session, String topicSchema, String topicName) throws JMSException {
        if (!(session instanceof AQjmsSession)) {
            throw new IllegalArgumentException(ModuleESB.resources.get("autogen.esb.oracle.OracleUtilities.str.3", new Object[]{AQjmsSession.class,session.getClass()}));
        }
        return ((AQjmsSession)session).getTopic(topicSchema, topicName);
    }

    /**
     * Creates and returns a database JDBC connection based on the given
     * arguments
     */
    public static java.sql.Connection createJdbcConnection(String url,
                                                           String driver,
                                                           String username,
                                                           String password) throws SQLException, ClassNotFoundException {
        // The driver is registered through the environment loader so DriverManager can find it.
        Class.forName(driver, true, Environment.getClassLoader());
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        // The context loader is swapped for the call and put back in finally, even when
        // getConnection throws.
        Thread.currentThread().setContextClassLoader(Environment.getClassLoader());
        try {
            return DriverManager.getConnection(url, username, password);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    /**
     * Creates and returns a session object using the given JDBC Connection
     * object.
     */
    public static AQSession createAqSession(java.sql.Connection connection)
            throws AQException, ClassNotFoundException {

        String driver = "oracle.AQ.AQOracleDriver";
        // The AQ driver must be loaded before AQDriverManager can create a session.
        Class.forName(driver, true, Environment.getClassLoader());
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(Environment.getClassLoader());
        try {
            return AQDriverManager.createAQSession(connection);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    /**
     * This method returns the payload type of a queue, read from its queue table
     */
    public static String getAqQueueType(AQSession session, String schema, String queueName) throws AQException {
        AQQueue queue = session.getQueue(schema, queueName);
        String queueTableName = queue.getQueueTableName();

        // The payload type is a property of the queue table, so the table named by the queue is
        // read.
        AQQueueTable queueTable = session.getQueueTable(schema, queueTableName);
        return queueTable.getProperty().getPayloadType();
    }

    /**
     * This method returns whether or not a given object is 
     * an AQMessage or not
     */
    public static boolean isAqMessage(Object message) {
        try {
            // Catching Throwable lets a missing AQ class count as not an AQ message.
            return message instanceof AQMessage;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * This method returns the AQ-specific message payload from a message
     */
    public static Object extractPayload(TestExec ts, Object message) throws Exception {
        // Callers must pass an AQMessage carrying an object payload, or this throws.
        AQMessage aqMessage = (AQMessage)message;
        AQObjectPayload payload = aqMessage.getObjectPayload();
        return payload.getPayloadData();
    }

    /**
     * Sets the message properties and some other envelope properties into
     * the test execution state.
     */
    public static void setMsgProperties2TestExec(String prefix, TestExec ts, Object message) throws Exception {
        AQMessage aqMessage = (AQMessage)message;
        // A null prefix makes keys start with a dot, as in ".message.id".
        if (prefix == null) prefix = "";
        byte[] messageId = aqMessage.getMessageId();
        // Raw bytes are stored even when null; the string form is set only for a non-null id.
        ts.setStateValue(prefix+".message.id.bytes", messageId);
        if (messageId != null) {
            ts.setStateValue(prefix+".message.id", byteArrayToString(messageId));
        }
        AQMessageProperty messageProperty = aqMessage.getMessageProperty();
        // Without a message property, none of the original id, correlation, timestamp or sender
        // keys are set.
        if (messageProperty != null) {
            byte[] omid = messageProperty.getOrigMessageId();
            ts.setStateValue(prefix+".orig.message.id.bytes", omid);
            if (omid != null) {
                ts.setStateValue(prefix+".orig.message.id", byteArrayToString(omid));
            }
            ts.setStateValue(prefix+".correlation.id", messageProperty.getCorrelation());
            ts.setStateValue(prefix+".timestamp", messageProperty.getEnqueueTime());
            AQAgent aqAgent = messageProperty.getSender();
            if (aqAgent != null) {
                ts.setStateValue(prefix+".sender.name", aqAgent.getName());
            }
        }
    }

    private static String byteArrayToString(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i=0; i<bytes.length; i++) {
            chars[i] = (char)bytes[i];
        }
        return new String(chars);
    }
}
