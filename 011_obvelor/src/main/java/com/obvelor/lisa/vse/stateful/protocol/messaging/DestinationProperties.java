package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.JMSNode;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * One messaging destination as configured for a virtual service, with its connection details,
 * tracking mode and received-message count, serializable and persisted as XML.
 */
public interface DestinationProperties extends Serializable {

    /**
     * How requests are matched to responses; toString returns the localized label, while name() is
     * the value stored in parameters and XML.
     */
    enum TransactionTracking {
        SEQUENTIAL(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.DestinationProperties.TransactionTracking.str.0")),
        CORRELATION_ID(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.DestinationProperties.TransactionTracking.str.1")),
        MESSAGE_TO_CORRELATION_ID(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.DestinationProperties.TransactionTracking.str.2")),
        MESSAGE_ID(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.DestinationProperties.TransactionTracking.str.3"));
        private final String name;
        TransactionTracking(String name) {
            this.name = name;
        }
        @Override
        public String toString() {
            return name;
        }
    }

    String getDestination();

    void setDestination(String destination);

    String getConnectionDescription();

    boolean isRequestDestination();

    void setRequestDestination(boolean requestDestination);

    /**
     * A value of -1 is displayed with special text by the feedback renderer.
     */
    int getReceivedMessageCount();

    void setReceivedMessageCount(int receivedMessageCount);

    String getDestinationType();

    JMSNode.DestinationType getDestinationTypeEnum();

    void setDestinationType(String destinationType);

    void setDestinationTypeEnum(JMSNode.DestinationType destinationType);

    boolean isError();

    String getErrorMessage();

    void setErrorMessage(String errorMessage);

    void increaseMessageCount();

    // for reply to for request
    public DestinationProperties getProxyDestination();

    public void setProxyDestination(DestinationProperties proxyDestination);

    // set destination specific user & password
    public String getUser();

    void setUser(String user);

    public String getPassword();

    void setPassword(String password);

    boolean isUseCorrelationID4SessionTracking();

    void setUseCorrelationID4SessionTracking(boolean useCorrelationID4SessionTracking);

    boolean isUseMessageID4SessionTracking();

    void setUseMessageID4SessionTracking(boolean useMessageID4SessionTracking);

    TransactionTracking getTransactionTracking();

    void setTransactionTracking(TransactionTracking transactionTracking);

    boolean isTemp();

    void setTemp(boolean temp);

    /**
     * @param dp destination to compare with
     * @return true, if passing in destination on same connection (doesn't have to be a temp queue)
     */
    boolean isSameServer(DestinationProperties dp);

    /**
     * @param obj object to compare with
     * @return true, if the passed in object has the same destination type
     */
    boolean isSameDestinationType(Object obj);

    /**
     * write xml.
     *
     * @param printWriter xml sink
     */
    void writeXML(PrintWriter printWriter);

    /**
     * read in xml.
     *
     * @param sub xml to read
     */
    void initialize(org.w3c.dom.Element sub);
}
