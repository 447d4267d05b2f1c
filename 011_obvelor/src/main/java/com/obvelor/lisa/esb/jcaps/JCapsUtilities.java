package com.obvelor.lisa.esb.jcaps;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.ParameterList;
import com.stc.jms.client.STCQueueConnectionFactory;
import com.stc.jms.client.STCTopicConnectionFactory;

import javax.jms.QueueConnection;
import javax.jms.TopicConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper methods for JCaps JMS connections.
 * 
 */
public class JCapsUtilities {
	/**
	 * The logger name differs in case from the class name, so logging settings must use this exact
	 * spelling.
	 */
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.esb.jcaps.JCAPSUtilities");

	/**
	 * Returns a queue connection.
	 * 
	 * @param host
	 *            the JMS host setting.
	 * @param port
	 *            the JMS port setting.
	 * @return the QueueConnection.
	 */
	public static QueueConnection getQueueConnection(String host, String port, ParameterList props) throws Exception {

		// The guard avoids building the log strings when debug is off.
		if (log.isDebugEnabled()) {
			log.debug("JCaps-JMS Connection");
			log.debug("JCaps-JMS host: " + host);
			log.debug("JCaps-JMS port: " + port);
		}

		// Integer.parseInt throws NumberFormatException for a null, empty or non-numeric port, and
		// the caller gets it as the declared Exception. props is not used.
		STCQueueConnectionFactory qconn = new STCQueueConnectionFactory(host, Integer.parseInt(port));
		return qconn.createQueueConnection();
	}

	/**
	 * Returns a topic connection.
	 * 
	 * @param host
	 *            the JMS host setting.
	 * @param port
	 *            the JMS port setting.
	 * @return the TopicConnection.
	 */
	public static TopicConnection getTopicConnection(String host, String port, ParameterList props) throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("JCaps-JMS Connection");
			log.debug("JCaps-JMS host: " + host);
			log.debug("JCaps-JMS port: " + port);
		}
		// Same port parsing as the queue case; a bad port fails before any connection is tried.
		STCTopicConnectionFactory tconn = new STCTopicConnectionFactory(host, Integer.parseInt(port));
		return tconn.createTopicConnection();
	}

	/**
	 * Verifies that the JCaps classes required for the plugin to function are available.
	 * 
	 * @return true if the classes are available, false if not.
	 */
	public static boolean verifyClassesAvailable() {
		// This will check the JCaps InitialContextFactory class.
		try {
			// The class is loaded through the LISA class loader, since the JCaps jars may only be
			// visible there and not to this class's own loader.
			ClassLoader lisaClassLoader = Environment.getClassLoader();
			// Passing true also runs the class's static initializer, so a class that is present
			// but fails to initialize is not caught here, because Class.forName reports that as an
			// Error, not an Exception.
			Class.forName("com.stc.jms.jndispi.InitialContextFactory", true, lisaClassLoader);
		} catch (Exception e) {
			// Any failure, such as ClassNotFoundException, counts as the classes being
			// unavailable.
			return false;
		}
		return true;
	}
}
