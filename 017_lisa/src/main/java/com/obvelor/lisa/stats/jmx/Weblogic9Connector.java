/*
 * Connects to a JMX server through a connector URL built from protocol, host, port and path, with
 * the protocol provider looked up in a configurable package list. getDefaultProps declares seven
 * string settings keyed by the tag constants. delegatedConnect reads those settings through
 * getProps, builds the URL and environment, opens the connector and turns it into a connection
 * with getMBeanServerConnection. The last opened connector is kept in a field, so the next
 * delegatedConnect closes it before opening another.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.Hashtable;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class Weblogic9Connector extends JMXAccess
{
    private final static String PROTO_TAG = "proto";
    private final static String PROTO_NAME = ModuleJMX.resources.get("stats.jmx.jmxprotocol.name");
    private final static String PROTO_DEFAULT = "t3";
    
    private final static String PROVIDER_TAG  = "provider";
    private final static String PROVIDER_NAME = ModuleJMX.resources.get("stats.jmx.provider");
    private final static String PROVIDER_DEFAULT = "weblogic.management.remote";

    private final static String HOST_TAG = "host";
    private final static String HOST_NAME = ModuleJMX.resources.get("stats.jmx.server.jmx.url");
    private final static String HOST_DEFAULT = "localhost";

    private final static String PORT_TAG = "port";
    private final static String PORT_NAME = ModuleJMX.resources.get("stats.jmx.server.jmx.port");
    private final static String PORT_DEFAULT = "7001";

    private final static String MBEANSERVER_TAG = "jndi";
    private final static String MBEANSERVER_NAME = ModuleJMX.resources.get("stats.jmx.admin.object.name");
    private final static String MBEANSERVER_DEFAULT = "/jndi/weblogic.management.mbeanservers.domainruntime";

    private final static String USER_TAG = "user";
    private final static String USER_NAME = ModuleJMX.resources.get("stats.jmx.user.name");

    private final static String PWD_TAG = "pwd";
    private final static String PWD_NAME = ModuleJMX.resources.get("stats.jmx.password.name");

    /**
     * Holds the connector behind the connection last returned; it is null before the first
     * successful connect and right after the old connector is closed.
     */
    private JMXConnector connector;


    public Weblogic9Connector()
    {
        super();
    }
    
    public String getTypeName()
    {
        return ModuleJMX.resources.get("stats.jmx.Weblogic9Connector.type.name");
    }

    protected ParameterList getDefaultProps()
    {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(PROTO_NAME, PROTO_TAG, PROTO_DEFAULT, String.class));
        pl.addParameter(new Parameter(HOST_NAME, HOST_TAG, HOST_DEFAULT, String.class));
        pl.addParameter(new Parameter(PORT_NAME, PORT_TAG, PORT_DEFAULT, String.class));
        pl.addParameter(new Parameter(USER_NAME, USER_TAG, "", String.class));
        pl.addParameter(new Parameter(PWD_NAME, PWD_TAG, "", String.class));
        pl.addParameter(new Parameter(MBEANSERVER_NAME, MBEANSERVER_TAG, MBEANSERVER_DEFAULT, String.class));
        pl.addParameter(new Parameter(PROVIDER_NAME, PROVIDER_TAG, PROVIDER_DEFAULT, String.class));
        return pl;
    }

    protected Object delegatedConnect() throws Exception
    {
        ParameterList pl = getProps();
        String protocol = pl.getParameterValue(PROTO_TAG);
        Integer portInteger = Integer.valueOf(pl.getParameterValue(PORT_TAG));
        int port = portInteger.intValue();
        String hostname = pl.getParameterValue(HOST_TAG);
        String mserver = pl.getParameterValue(MBEANSERVER_TAG);
        
        JMXServiceURL serviceURL = new JMXServiceURL(protocol, hostname, port, mserver);
        
        Hashtable h = new Hashtable();
        String user = pl.getParameterValue(USER_TAG);
        String pwd = pl.getParameterValue(PWD_TAG);
        // Without a user name no security properties are set, so a password given on its own is
        // never sent.
        if (!StrUtil.isEmpty(user))
        {
            h.put("java.naming.security.principal", user);
            h.put("java.naming.security.credentials", pwd);
        }

        // For protocol t3 the factory searches these packages for a class named
        // <package>.t3.ClientProvider. No provider class loader is given here, so that class must
        // be loadable by the thread's context class loader.
        h.put("jmx.remote.protocol.provider.pkgs", pl.getParameterValue(PROVIDER_TAG));
        // The old connector is closed and the field cleared before connecting, so a failed connect
        // leaves the field null rather than pointing at a closed connector.
        if (connector != null)
        {
            closeQuietly(connector);
            connector = null;
        }
        JMXConnector opened = JMXConnectorFactory.connect(serviceURL, h);
        Object connection = getMBeanServerConnection(opened);
        // The field is set only after getMBeanServerConnection returns, so it never holds a
        // connector whose connection could not be obtained.
        connector = opened;
        return connection;
    }
    
}
