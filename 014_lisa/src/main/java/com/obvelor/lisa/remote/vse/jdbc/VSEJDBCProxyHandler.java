package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.lisa.remote.vse.VSEProxyHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VSEJDBCProxyHandler extends VSEProxyHandler {

	/**
	 * Transient fields are left out when the handler is serialized.
	 */
	private transient String m_url;

	private transient Properties m_properties;

	private transient Map m_parameters;

	public VSEJDBCProxyHandler(String name, Object obj) {
		super(name, obj);
	}

	public VSEJDBCProxyHandler(String name, Object obj, VSEProxyHandler jdbcProxy) {
		super(name, obj);
		if (jdbcProxy instanceof VSEJDBCProxyHandler) {
			VSEJDBCProxyHandler jdbcHandler = (VSEJDBCProxyHandler) jdbcProxy;
			// The connection state is shared by reference, not copied.
			m_url = jdbcHandler.m_url;
			m_properties = jdbcHandler.m_properties;
			m_parameters = jdbcHandler.m_parameters;
		}
	}

	
    /**
     * @return Returns the url of the JDBC connection.
     */
    public String getUrl() {
        return m_url;
    }
    
    /**
     * @return The properties of the JDBC connection.
     */
    public Properties getProperties() {
        return m_properties;
    }
    
    /**
	 * @param url
	 *            The url of the JDBC connection.
	 */
	public void setUrl(String url) {
		m_url = url;
	}

	/**
	 * @param properties
	 *            The properties of the url connection.
	 */
	public void setProperties(Properties properties) {
		m_properties = properties;
	}

	/**
	 * @return The statement parameters collected so far, created on first use.
	 */
	public Map getParameters() {
		// Created lazily, so a handler with no setters returns an empty map instead of null.
		if (m_parameters == null) {
			m_parameters = new HashMap();
		}

		return m_parameters;
	}
	
	/**
	 * Generates a protocol-specific object.
	 * 
	 * @param method
	 *            The method.
	 * @param args
	 *            Arguments.
	 * @param type
	 *            The return type.
	 * 
	 * @return An object or null if the object should come from the wrapped
	 *         object.
	 */
	protected Object protocolObject(Method method, Object[] args, Class type) {
		if (method.getName().startsWith("execute")) {
			VSEJDBCResultSet ret = new VSEJDBCResultSet();
			VSEJDBCResultSetHandler jdbcHandler = new VSEJDBCResultSetHandler(ret);
			jdbcHandler.setUrl(m_url);
			jdbcHandler.setProperties(m_properties);
			// The raw field is passed, so it is null if no parameter was ever set.
			jdbcHandler.setParameters(m_parameters);
			return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, jdbcHandler);
		}
		// Parameters are collected here as well as in the manager's onHijack.
		if (method.getName().startsWith("set") && method.getParameterTypes().length == 2) {
			getParameters().put(args[0], args[1]);
		}
		return null;
	}
}
