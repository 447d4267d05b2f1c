package com.obvelor.lisa.jms.sonic;

import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.jms.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities to assist in using the Sonic API.
 */
public class SonicUtilities 
{
	protected static Log log = LogFactory.getLog(SonicUtilities.class.getName());
	
	/**
	 * Get a javax.jms.Connection to the Sonic host.
	 * This uses the Sonic Progress client libraries using reflection so unnecessary dependencies are not needed
	 * to compile this support. 
	 * 
	 * @param host - Host name of Sonic MQ messaging console.
	 * @param port - Port of Sonic host.
	 * @param user - user name to authenticate connection to the host, or empty for no authentication
	 * @param password - password for user name
	 * @return - a connection object
	 * @throws Exception
	 */
	public static Connection getConnection(String host, int port, String user, String password) throws Exception 
	{
		if( log.isDebugEnabled())
		{
			log.debug("SONIC-JMS Connection");
			log.debug("SONIC-JMS host: " + host);
			log.debug("SONIC-JMS port: " + port);
			log.debug("SONIC-JMS user: " + user);
			// Logs only whether a password is set, never its value.
			log.debug("SONIC-JMS password: " + (password == null ? null : "********"));
		}
		
		if(host == null) throw new IllegalArgumentException("No host name was provided...");
		
		// Broker URL is "host:port", for example "mqhost:2506".
		String broker = host+":";
		
		//-- Fall back to the default broker port
		if(port<1) port=JMSNode.DEF_SONIC_PORT;
		broker = broker+port;

		Connection con = null;

        // Loaded by name through the environment class loader, so the Sonic client jar is needed
        // only at run time.
        Class factory = Class.forName("progress.message.jclient.ConnectionFactory", true, Environment.getClassLoader());
    
        Constructor constructor = factory.getConstructor( new Class[]{ String.class } );
        Object connectionFactory = constructor.newInstance( new Object[]{broker} );
		// An empty or null user selects the no-argument createConnection, so no credentials are
		// sent.
		if(StrUtil.isEmpty(user))
		{
			Method method = factory.getMethod("createConnection", (Class[])null);
			con = (Connection) method.invoke(connectionFactory, (Object[])null);
		}
		else
		{
	        Class[] args = { String.class, String.class };
	        Method method = factory.getMethod("createConnection", args);
			con = (Connection) method.invoke(connectionFactory, user, password);
		}

		return con;
    }

	/**
	 * Determine if the Sonic classes are available in the classpath to use this engine.
	 * Other APIs implementing the JMS spec can be loaded dynamically to avoid a needless dependency on their libs. 
	 * @return - true if available
	 */
	public static boolean verifyClassesAvailable()
	{
		try
		{
	        // Passing true initializes the class, so a jar present on the classpath but unable to
	        // load also reports false.
	        Class.forName("progress.message.jclient.ConnectionFactory", true, Environment.getClassLoader());
			return true;
		}
		catch (Exception | LinkageError e)
		{
			return false;
		}
	}
}
