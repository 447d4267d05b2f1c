/*
 * Connects to a JMX agent through an RMI connector whose stub is looked up in an RMI registry,
 * building the URL from two ports on one host. getDefaultProps declares seven string settings with
 * defaults, keyed by the tag constants. delegatedConnect reads those settings through getProps,
 * formats the service URL, adds credentials when a user is set, and passes the opened connector to
 * getMBeanServerConnection.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.Hashtable;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class TomcatConnection extends JMXAccess
{
    private final static String PROTO_TAG = "proto";
    private final static String PROTO_NAME = ModuleJMX.resources.get("stats.jmx.jmxprotocol.name");
    private final static String PROTO_DEFAULT = "rmi";

    private final static String HOST_TAG  = "host";
    private final static String HOST_NAME = ModuleJMX.resources.get("stats.jmx.host.name");
    private final static String HOST_DEFAULT = "localhost";

    private final static String PORT_TAG  = "port";
    private final static String PORT_NAME = ModuleJMX.resources.get("stats.jmx.port.name");
    private final static String PORT_DEFAULT = "9080";

    private final static String JMX_PORT_TAG  = "jmxport";
    private final static String JMX_PORT_NAME = ModuleJMX.resources.get("stats.jmx.jmxport.name");
    private final static String JMX_PORT_DEFAULT = "9004";

    private final static String MBEANSERVER_TAG = "jmxstring";
    private final static String MBEANSERVER_NAME = ModuleJMX.resources.get("stats.jmx.jmxstring.name");
    /**
     * Appended directly after the registry port, so any replacement value must start with a slash.
     */
    private final static String MBEANSERVER_DEFAULT = "/jmxrmi";

    private final static String USER_TAG = "user";
    private final static String USER_NAME = ModuleJMX.resources.get("stats.jmx.user.name");

    private final static String PWD_TAG = "pwd";
    private final static String PWD_NAME = ModuleJMX.resources.get("stats.jmx.password.name");

    private static final String JMX_PREFIX = "service:jmx:";
    //jmx prefix

    public String getTypeName()
    {
        // The display name is read from ModuleJMX.resources under a key specific to this class.
        return ModuleJMX.resources.get("stats.jmx.TomcatConnection.type.name");
    }

    protected ParameterList getDefaultProps()
    {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(PROTO_NAME, PROTO_TAG, PROTO_DEFAULT, String.class));
        pl.addParameter(new Parameter(HOST_NAME, HOST_TAG, HOST_DEFAULT, String.class));
        pl.addParameter(new Parameter(PORT_NAME, PORT_TAG, PORT_DEFAULT, String.class));
        pl.addParameter(new Parameter(USER_NAME, USER_TAG, "", String.class));
        pl.addParameter(new Parameter(PWD_NAME, PWD_TAG, "", String.class));
        pl.addParameter(new Parameter(JMX_PORT_NAME, JMX_PORT_TAG, JMX_PORT_DEFAULT, String.class));
        pl.addParameter(new Parameter(MBEANSERVER_NAME, MBEANSERVER_TAG, MBEANSERVER_DEFAULT, String.class));
        return pl;
    }

    protected Object delegatedConnect() throws Exception
    {
        ParameterList pl = getProps();
        String protocol = pl.getParameterValue(PROTO_TAG);
        // Both ports go through Integer.valueOf, so either one holding non-numeric text throws
        // NumberFormatException before the URL is built.
        Integer portInteger = Integer.valueOf(pl.getParameterValue(PORT_TAG));
        int port = portInteger.intValue();
        Integer jmxPortInteger = Integer.valueOf(pl.getParameterValue(JMX_PORT_TAG));
        int jmxport= jmxPortInteger.intValue();
        String hostname = pl.getParameterValue(HOST_TAG);
        String mserver = pl.getParameterValue(MBEANSERVER_TAG);

        StringBuffer jmxURL = new StringBuffer(JMX_PREFIX).append(protocol).append("://")
            .append(hostname).append(":").append(port).append("/jndi/rmi://")
            .append(hostname).append(":").append(jmxport).append(mserver);

        JMXServiceURL serviceURL = new JMXServiceURL(jmxURL.toString());
        Hashtable<String, String[]> h = new Hashtable<String, String[]>();
        String user = pl.getParameterValue(USER_TAG);
        String pwd = pl.getParameterValue(PWD_TAG);
        // An empty user sends no credentials at all; otherwise they go as a two-element array,
        // user first and password second, the form the standard JMX password authenticator
        // expects.
        if (!StrUtil.isEmpty(user))
            h.put("jmx.remote.credentials", new String[] {user, pwd });
        JMXConnector connector = JMXConnectorFactory.connect(serviceURL, h);
        return getMBeanServerConnection(connector);
    }
}
