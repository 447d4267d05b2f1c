// Stand-in for the webMethods Broker Java client (COM.activesw.api.client), which no package registry serves: only the members the code calls.
package COM.activesw.api.client;

public class BrokerAdminClient extends BrokerClient {

    public BrokerAdminClient(String host, String brokerName, String clientId, String clientGroup, String appName, BrokerConnectionDescriptor desc) throws BrokerException {
        super(host, brokerName, clientId, clientGroup, appName, desc);
    }

    public BrokerTypeDef[] getCanPublishTypeDefs() throws BrokerException {
        return new BrokerTypeDef[0];
    }

    public BrokerTypeDef[] getCanSubscribeTypeDefs() throws BrokerException {
        return new BrokerTypeDef[0];
    }

    public BrokerAdminTypeDef getEventTypeDef(String typeName) throws BrokerException {
        throw new BrokerException("No type " + typeName);
    }
}
