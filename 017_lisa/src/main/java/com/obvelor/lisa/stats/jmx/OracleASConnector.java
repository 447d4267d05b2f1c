/*
 * Opens a remote JMX connection over RMI, with the protocol provider taken from the package that
 * holds ClientProvider. getDefaultProps declares six string settings with their defaults: host,
 * port, user, password, MBean server path and provider packages. delegatedConnect reads those
 * settings back through getProps by their tag constants, builds the service URL and the
 * environment table, connects, and hands the connector to getMBeanServerConnection. The tag
 * constants are the only link between the two methods, so both methods must use the same tag for a
 * setting.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.Hashtable;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import oracle.oc4j.admin.jmx.remote.rmi.ClientProvider;

public class OracleASConnector extends JMXAccess
{
    private final static String PROVIDER_TAG  = "provider";
    private final static String PROVIDER_NAME = ModuleJMX.resources.get("stats.jmx.provider");
    private final static String PROVIDER_DEFAULT = "oracle.oc4j.admin.jmx.remote";
    
    private final static String HOST_TAG = "host";
    private final static String HOST_NAME = ModuleJMX.resources.get("stats.jmx.server.jmx.url");
    private final static String HOST_DEFAULT = "localhost";

    private final static String PORT_TAG = "port";
    private final static String PORT_NAME = ModuleJMX.resources.get("stats.jmx.server.jmx.port");
    private final static String PORT_DEFAULT = "12401";

    private final static String MBEANSERVER_TAG = "jndi";
    private final static String MBEANSERVER_NAME = ModuleJMX.resources.get("stats.jmx.admin.object.name");
    /**
     * Empty by default, so the URL ends right after the port; a non-empty value is appended
     * verbatim and needs its own leading slash.
     */
    private final static String MBEANSERVER_DEFAULT = "";

    private final static String USER_TAG = "user";
    private final static String USER_NAME = ModuleJMX.resources.get("stats.jmx.user.name");

    private final static String PWD_TAG = "pwd";
    private final static String PWD_NAME = ModuleJMX.resources.get("stats.jmx.password.name");


    public OracleASConnector()
    {
        super();
    }
    
    public String getTypeName()
    {
        return ModuleJMX.resources.get("stats.jmx.OracleASConnector.type.name");
    }

    protected ParameterList getDefaultProps()
    {
        ParameterList pl = new ParameterList();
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
        // Integer.valueOf throws NumberFormatException when the port text is not a decimal
        // integer, so a bad setting fails the connect before any network work.
        Integer portInteger = Integer.valueOf(pl.getParameterValue(PORT_TAG));
        int port = portInteger.intValue();
        String hostname = pl.getParameterValue(HOST_TAG);
        String mserver = pl.getParameterValue(MBEANSERVER_TAG);

        String url = "service:jmx:rmi://" + hostname + ":" + port + mserver;
        
        JMXServiceURL serviceURL = new JMXServiceURL(url);
        
        Hashtable h = new Hashtable();
        String user = pl.getParameterValue(USER_TAG);
        String pwd = pl.getParameterValue(PWD_TAG);

        // Credentials are sent only when a user name is given; the password goes in twice, as JNDI
        // security properties and in a nested table under the login and password keys, and is not
        // checked for emptiness.
        if (!StrUtil.isEmpty(user))
        {
            h.put("java.naming.security.principal", user);
            h.put("java.naming.security.credentials", pwd);
            
            Hashtable credentials = new Hashtable();
            credentials.put("login",    user);
            credentials.put("password", pwd);
            
            h.put("jmx.remote.credentials", credentials);
        }
        
        // JMXConnectorFactory looks for a <package>.rmi.ClientProvider class in the listed
        // packages through this class loader, so it must be a loader that can see ClientProvider.
        h.put("jmx.remote.protocol.provider.class.loader", ClientProvider.class.getClassLoader());
        h.put("jmx.remote.protocol.provider.pkgs", pl.getParameterValue(PROVIDER_TAG));
        JMXConnector connector = JMXConnectorFactory.connect(serviceURL, h);
        return getMBeanServerConnection(connector);
    }
}
