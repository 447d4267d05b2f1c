// Stand-in for the TIBCO Enterprise Message Service client (tibjms), which no package registry serves: only the members the code calls.
package com.tibco.tibjms;

import java.util.Map;

public class TibjmsQueueConnectionFactory extends TibjmsConnectionFactoryBase {

    public TibjmsQueueConnectionFactory(String url, String clientID) {
        super(url, clientID, null);
    }

    public TibjmsQueueConnectionFactory(String url, String clientID, Map<?, ?> properties) {
        super(url, clientID, properties);
    }
}
