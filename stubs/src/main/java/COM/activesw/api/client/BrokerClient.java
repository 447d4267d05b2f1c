// Stand-in for the webMethods Broker Java client (COM.activesw.api.client), which no package registry serves: only the members the code calls.
package COM.activesw.api.client;

/** No Broker can be reached through this stand-in: connecting always fails. */
public class BrokerClient {

    private final String host;
    private final String brokerName;

    public BrokerClient(String host, String brokerName, String clientId, String clientGroup, String appName, BrokerConnectionDescriptor desc) throws BrokerException {
        this.host = host;
        this.brokerName = brokerName;
        throw new BrokerException("Cannot connect to Broker " + brokerName + " at " + host + ": the webMethods Broker client library is not present");
    }

    public static void dispatch(int msecs) throws BrokerException {
        throw new BrokerException("No Broker client is connected");
    }

    public String getBrokerHost() throws BrokerException {
        return host;
    }

    public int getBrokerPort() throws BrokerException {
        return 0;
    }

    public String getBrokerName() throws BrokerException {
        return brokerName;
    }

    public void publish(BrokerEvent event) throws BrokerException {
        throw new BrokerException("Not connected");
    }

    public void deliver(String clientId, BrokerEvent event) throws BrokerException {
        throw new BrokerException("Not connected");
    }

    public boolean doesSubscriptionExist(String eventTypeName, String filter) throws BrokerException {
        return false;
    }

    public void newSubscription(String eventTypeName, String filter) throws BrokerException {
        throw new BrokerException("Not connected");
    }

    public void cancelSubscription(String eventTypeName, String filter) throws BrokerException {
    }

    public void registerCallback(BrokerCallback callback, Object clientData) throws BrokerException {
    }

    public void cancelCallbacks() throws BrokerException {
    }

    public BrokerEvent getEvent(int msecs) throws BrokerException {
        throw new BrokerException("Not connected");
    }

    public void destroy() throws BrokerException {
    }
}
