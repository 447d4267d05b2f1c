/*
 * Hosts an in-process MBean server and publishes it through a JSR160 RMI connector registered
 * under a JNDI name in the local RMI registry, then registers objects into it on request.
 * startMBeanServer must run before bindJMXObject, because binding is skipped whenever the server
 * field is null, which is both the initial state and the state left after a failed start.
 * describeTheProblem turns a throwable into a localized message by picking a resource key from the
 * exception type and appending the exception's own message.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JMXAgent implementation that hosts a local MBean server exposed through a
 * JSR160 JMX/RMI connector server.
 */
public class JMXAgent implements JMXAgentConnection {
	private static Log log = LogFactory
			.getLog("com.obvelor.lisa.coordinator.MBeanSupport");

	public static final String DEFAULT_DOMAIN = "itko";
	private MBeanServer server;
	
	/**
	 * start the JMX server
	 */
	public void startMBeanServer(String serverName) {
		try {
			NamingSupport.makeSureRMINamingIsUp();
			
			server = MBeanServerFactory.createMBeanServer();
			
		    // use a JSR160 JMX/RMI connector server
			log.debug("Creating an RMI connector server");
            // Create an RMI connector server
            int port = NamingSupport.getServerRMIRegistryPort();
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://localhost:"+port+"/jndi/"+serverName);

            Map env = new HashMap();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.rmi.registry.RegistryContextFactory");
            env.put(Context.PROVIDER_URL, "rmi://localhost:"+port);
			
			// The connector wraps the server created above, so remote clients see exactly the
			// MBeans later registered by bindJMXObject.
			JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url, env, server);
			cs.start();
				
			log.debug("JMX/RMI connector server successfully started");
		} catch (Throwable tw) {
			describeTheProblem(tw);
			
			log.error("JMX Support Not Functioning!");
			// Resetting to null marks JMX as unavailable, which makes every later bindJMXObject
			// call return early instead of failing.
			server = null;
		}
	}

	/**
	 * bind to jmx local registry
	 * 
	 * @param domain
	 *            the JMX domain of the object name
	 * @param params
	 *            the key properties, used for instance name
	 * @param obj
	 *            the object to bind
	 */
	public void bindJMXObject(String domain, Hashtable params, Object obj) {
		if(server == null) {
			log.info("Did not bind a JMX object b/c we cannot start the MBean Server");
			return;
		}
		
		try {
			ObjectName name = new ObjectName(domain, params);
			// Removing any bean already under this name lets a rebind replace it rather than fail
			// with InstanceAlreadyExistsException.
			if (server.isRegistered(name))
				server.unregisterMBean(name);
			server.registerMBean(obj, name);
			if(log.isDebugEnabled())
				log.debug("MBean " + name.toString() + " registered.");
		} catch (Throwable tw) {
			// Registration failures are logged and swallowed, so callers never see an exception
			// from binding.
			log.error(describeTheProblem(tw));
		}
	}

	/**
	 * Returns "<resource text for key>: <message><extended>"; the checks below run in order and
	 * the first matching type decides the key.
	 */
	public static String describeTheProblem(Throwable tw) {
		log.debug("describeTheProblem got this", tw);

		String msgkey = "lisa.jmx.unknownerror";
		String extended = "";

		if(tw instanceof InstanceAlreadyExistsException)
			msgkey = "lisa.jmx.beandupe";
		
		else if(tw instanceof MalformedObjectNameException)
			msgkey = "lisa.jmx.badname";
		
		else if(tw instanceof UndeclaredThrowableException) {
			msgkey = "lisa.jmx.undeclared";
			UndeclaredThrowableException ue = (UndeclaredThrowableException) tw;
			Throwable target = ue.getUndeclaredThrowable();
			// The extra text comes from the cause of the wrapped throwable, two levels below the
			// exception passed in.
			if(target != null && target.getCause() != null) {
				extended = extended + " :: " + target.getCause().getMessage();				
			}
		} else if(tw instanceof NotCompliantMBeanException || tw instanceof MBeanRegistrationException) {
			// these keep the generic unknown-error key
		} else if(tw instanceof MalformedURLException) {
			// MalformedURLException is an IOException, so it must be tested before the IOException
			// branch below or it would get the communication key.
			msgkey = "lisa.jmx.badname";
		} else if(tw.getClass().getName().indexOf("javax.naming.") > -1 || tw instanceof IOException) {
			// Matching on the class name catches every javax.naming exception without listing each
			// type.
			msgkey = "lisa.jmx.commex";
		}
		
		String embedded = tw.getMessage();
		// With no message of its own, the cause's message is used on JVMs that support getCause;
		// otherwise the message part is empty.
		if(tw.getMessage() == null) {
			if(Utilities.isJVMVersion14Plus() && tw.getCause() != null)
				embedded = tw.getCause().getMessage();
			else
				embedded = "";
		}		
		
		// For a cause message "refused", extended is " :: refused" and becomes " :: Extended
		// message:  :: refused".
		if(!StrUtil.isEmpty(extended))
			extended = " :: Extended message: " + extended;
		
		return ModuleLegacy.resources.get(msgkey) + ": " + embedded + extended;
	}
   
}
