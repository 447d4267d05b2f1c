/*
 * Connects to an administration client by loading its classes reflectively, so those classes are
 * not needed at compile time. getDefaultProps declares three string settings with empty defaults:
 * connection URL, user and password. delegatedConnect parses the URL and chooses the connector
 * type from its scheme. It then fills a Properties table whose keys and values are read from
 * public static String fields through getConstant. Finally it creates the client through the
 * static createAdminClient method and wraps it with GenericMBeanServerProxy.buildServerProxy.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.Security;
import java.util.Properties;

import sun.security.provider.Sun;

/** 
 * Websphere specific SOAP connection
 */
public class WebsphereSOAPConnection extends JMXAccess
{
    private final static String URL_TAG = "url";
    private final static String URL_NAME = ModuleJMX.resources.get("stats.jmx.WebsphereSOAPConnection.soap.connect.url");

    private final static String USER_TAG = "user";
    private final static String USER_NAME = ModuleJMX.resources.get("stats.jmx.WebsphereSOAPConnection.user.name");

    private final static String PWD_TAG = "pwd";
    private final static String PWD_NAME = ModuleJMX.resources.get("stats.jmx.password.name");

    public WebsphereSOAPConnection()
    {
        super();
    }

    public String getTypeName()
    {
        return ModuleJMX.resources.get("stats.jmx.WebsphereSOAPConnection.type.name");
    }

    protected ParameterList getDefaultProps()
    {
        ParameterList pl = new ParameterList();
        // The URL has no default, so an unconfigured connect fails in new URL with
        // MalformedURLException.
        pl.addParameter(new Parameter(URL_NAME, URL_TAG, "", String.class));
        pl.addParameter(new Parameter(USER_NAME, USER_TAG, "", String.class));
        pl.addParameter(new Parameter(PWD_NAME, PWD_TAG, "", String.class));
        return pl;
    }

    protected Object delegatedConnect() throws Exception
    {
        String url = getProps().getParameterValue(URL_TAG);
        String username = getProps().getParameterValue(USER_TAG);
        String password = getProps().getParameterValue(PWD_TAG);

        Class adminClientClass = Class.forName("com.ibm.websphere.management.AdminClient", true, getClass().getClassLoader());
        Class adminClientFactoryClass = Class.forName("com.ibm.websphere.management.AdminClientFactory");

        Properties props = new Properties();
        URL serverUrl = new URL(url);
        // Only the scheme http, in any letter case, selects the SOAP connector; any other scheme,
        // https included, selects RMI.
        if (serverUrl.getProtocol().equalsIgnoreCase("http"))
        {
            // These two settings are JVM-wide and stay in effect after this call.
            Security.addProvider(new Sun());
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            props.put(getConstant(adminClientClass,"CONNECTOR_TYPE"), getConstant(adminClientClass,"CONNECTOR_TYPE_SOAP"));
        }
        else
        {
            props.put(getConstant(adminClientClass,"CONNECTOR_TYPE"), getConstant(adminClientClass,"CONNECTOR_TYPE_RMI"));
        }
        // Security is switched on exactly when a user name is given, so a user without a password
        // asks the client to authenticate with no password entry.
        props.setProperty(getConstant(adminClientClass,"CONNECTOR_SECURITY_ENABLED"), String.valueOf(username != null && username.length() > 0));
        props.put(getConstant(adminClientClass,"CONNECTOR_HOST"), serverUrl.getHost());
        props.put(getConstant(adminClientClass,"CONNECTOR_PORT"), String.valueOf(serverUrl.getPort()));
        if (username != null && username.length() > 0)
        {
            props.put(getConstant(adminClientClass,"USERNAME"), username);
        }
        // The password is added independently of the user name, so a password alone is still sent
        // while security stays disabled.
        if (password != null && password.length() > 0)
        {
            props.put(getConstant(adminClientClass,"PASSWORD"), password);
        }

        Method createMethod = adminClientFactoryClass.getMethod("createAdminClient", Properties.class);
        log.debug("We got create method of " + createMethod.toString());
        // A null receiver is passed because createAdminClient is invoked as a static method.
        Object adminClient = createMethod.invoke(null, props);

        Object mbeanServer = GenericMBeanServerProxy.buildServerProxy(adminClient, this.getClassLoader());
        return mbeanServer;
    }
    
    /**
     * Reads a public static field by name; a missing field throws NoSuchFieldException and a
     * non-String value throws ClassCastException.
     */
    private String getConstant(Class clazz, String name) throws Exception
    {
        Field field = clazz.getField(name);
        return (String)field.get(null);
    }
}
