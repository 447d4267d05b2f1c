// Stand-in for the webMethods Broker Java client (COM.activesw.api.client), which no package registry serves: only the members the code calls.
package COM.activesw.api.client;

public class BrokerException extends Exception {

    public BrokerException(String message) {
        super(message);
    }
}
