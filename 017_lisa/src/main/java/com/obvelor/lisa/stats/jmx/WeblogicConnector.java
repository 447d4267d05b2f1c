/*
 * Obtains a management server object by JNDI lookup rather than through a JMX connector URL.
 * getDefaultProps declares five string settings: provider URL, JNDI name, user, password and
 * initial context factory class. delegatedConnect uses them to open an InitialContext, looks up
 * the object under the JNDI name, calls its no-argument getMBeanServer method by reflection and
 * wraps the result with GenericMBeanServerProxy.buildServerProxy. The open context is kept in a
 * field between calls and is closed at the start of the next connect or when the lookup fails.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Weblogic specific connection
 */
public class WeblogicConnector extends JMXAccess
{
    private final static String FACTORY_TAG = "ctxfactory";
    private final static String FACTORY_NAME = ModuleJMX.resources.get("stats.jmx.WeblogicConnector.initial.context.class");
    private final static String FACTORY_DEFAULT = "weblogic.jndi.WLInitialContextFactory";

    private final static String URL_TAG = "url";
    private final static String URL_NAME = ModuleJMX.resources.get("stats.jmx.server.jmx.url");
    private final static String URL_DEFAULT = "t3://localhost:7001";
    
    private final static String JNDI_TAG = "jndi";
    private final static String JNDI_NAME = ModuleJMX.resources.get("stats.jmx.admin.object.name");
    private final static String JNDI_DEFAULT = "weblogic.management.adminhome";
    
    private final static String USER_TAG = "user";
    private final static String USER_NAME = ModuleJMX.resources.get("stats.jmx.user.name");

    private final static String PWD_TAG = "pwd";
    private final static String PWD_NAME = ModuleJMX.resources.get("stats.jmx.password.name");

    public String getTypeName()
    {
        return ModuleJMX.resources.get("stats.jmx.WeblogicConnector.type.name");
    }

    protected ParameterList getDefaultProps()
    {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(URL_NAME, URL_TAG, URL_DEFAULT, String.class));
        pl.addParameter(new Parameter(JNDI_NAME, JNDI_TAG, JNDI_DEFAULT, String.class));
        pl.addParameter(new Parameter(USER_NAME, USER_TAG, "", String.class));
        pl.addParameter(new Parameter(PWD_NAME, PWD_TAG, "", String.class));
        pl.addParameter(new Parameter(FACTORY_NAME, FACTORY_TAG, FACTORY_DEFAULT, String.class));
        return pl;
    }

    private Context ctx;

    protected Object delegatedConnect() throws Exception
    {
        // A reconnect closes the context of the connect before; the open one keeps the login that
        // the calls on the returned server need.
        if (ctx != null)
        {
            closeQuietly(ctx);
            ctx = null;
        }

        // This system property is JVM-wide and is set again on every connect; it selects the 1.0
        // serialized form of the JMX classes for every JMX user in the process.
        System.setProperty("jmx.serial.form", "1.0");
        
        ParameterList pl = getProps();
        Hashtable props = new Hashtable();
        props.put(Context.INITIAL_CONTEXT_FACTORY, pl.getParameterValue(FACTORY_TAG));
        props.put(Context.PROVIDER_URL, pl.getParameterValue(URL_TAG));
        // User and password are passed even when empty, so what an empty login means is left to
        // the factory class named by ctxfactory.
        props.put(Context.SECURITY_PRINCIPAL, pl.getParameterValue(USER_TAG));
        props.put(Context.SECURITY_CREDENTIALS, pl.getParameterValue(PWD_TAG));

        ctx = new InitialContext(props);
        Object mbeanServerObject;
        try
        {
            Object home = ctx.lookup(pl.getParameterValue(JNDI_TAG));

            // getMBeanServer is found by name on the runtime class of the looked-up object, so any
            // object with a public no-argument method of that name is accepted; any other object
            // fails with NoSuchMethodException.
            Class homeClass = home.getClass();
            Method method = homeClass.getMethod("getMBeanServer");
            mbeanServerObject = method.invoke(home);
        }
        catch (Exception e)
        {
            // A failed lookup or call closes the new context and clears the field before
            // rethrowing, so a later connect does not find a stale context.
            closeQuietly(ctx);
            ctx = null;
            throw e;
        }

        // The server object is wrapped using this object's class loader.
        Object mbeanServer = GenericMBeanServerProxy.buildServerProxy(mbeanServerObject, 
                                                                      this.getClassLoader());
        
        return mbeanServer;
    }
}
