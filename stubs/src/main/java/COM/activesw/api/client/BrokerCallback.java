// Stand-in for the webMethods Broker Java client (COM.activesw.api.client), which no package registry serves: only the members the code calls.
package COM.activesw.api.client;

public interface BrokerCallback {

    boolean handleBrokerEvent(BrokerClient client, BrokerEvent event, Object clientData);
}
