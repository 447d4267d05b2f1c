// Stand-in for the Oracle OC4J JMX client (oc4jclient.jar), which no package registry serves: the
// connector provider of its "rmi" protocol says the client is not present.
package oracle.oc4j.admin.jmx.remote.rmi;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

public class ClientProvider implements JMXConnectorProvider {

    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException {
        throw new IOException("The Oracle OC4J JMX client (oc4jclient.jar) is not present");
    }
}
