package com.obvelor.lisa.jms.testapp;

import java.awt.Dimension;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Shared settings of the JMS test applications.
 */
public class Utils {

	public static final Dimension DEFAULT_SIZE = new Dimension(400, 300);

	/**
	 * A JNDI context on the naming server at host:port; the context factory comes from the
	 * system properties or jndi.properties.
	 */
	public static InitialContext createInitialContext(String hostname, int port) throws NamingException {
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.PROVIDER_URL, hostname + ":" + port);
		String factory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
		if (factory != null) {
			env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
		}
		return new InitialContext(env);
	}
}
