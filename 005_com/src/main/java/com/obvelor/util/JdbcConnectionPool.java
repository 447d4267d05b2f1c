/*
 * Hands out JDBC connections from c3p0 pooled data sources, creating one pool per distinct driver
 * class, url, user name and password and caching it in a static map for the life of the class.
 * Pool settings come from environment properties under "lisa.jdbc.pool.", with a 45 second
 * maxIdleTime added when none is configured. getPooledConnection builds a key, finds or creates
 * the pool under a lock, then borrows a connection from it, while createDataSource turns the
 * properties into c3p0 settings.
 */
package com.obvelor.util;

import com.obvelor.lisa.test.Environment;
import com.mchange.v2.c3p0.DataSources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Provides pooled JDBC connections backed by c3p0 data sources, one pool per
 * driver class, url, user name and password.
 * Pool settings are taken from the lisa properties starting with "lisa.jdbc.pool.".
 */
public class JdbcConnectionPool {
	private static final Logger LOGGER = Logger
			.getLogger("com.obvelor.util.JdbcConnectionPool");
	/**
	 * Keyed by the full identifier, so the same url with another password gets its own pool;
	 * access is guarded by synchronizing on this map itself.
	 */
	private static Map<JdbcConnectionPoolIdentifier, DataSource> pools = new HashMap<JdbcConnectionPoolIdentifier, DataSource>();
	private static final Map<String, String> connPoolPropsFromLisaPropsFile = Environment
			.propsStartingWith("lisa.jdbc.pool");

	// Preset a default maxIdleTime of 45 seconds unless one is configured
	static {
		// Runs once at class load, so the default is in place before any pool is created; a
		// configured value is kept as it is.
		if (!connPoolPropsFromLisaPropsFile
				.containsKey("lisa.jdbc.pool.maxIdleTime")) {
			connPoolPropsFromLisaPropsFile.put("lisa.jdbc.pool.maxIdleTime",
					"45");
		}
	}

	private JdbcConnectionPool() {
    }

	/**
	 * Return a connection from a cached c3p0 pooled DataSource.
	 */
	public static Connection getPooledConnection(String driverClass,
			String url, String username, String password) throws SQLException {
		JdbcConnectionPoolIdentifier id = new JdbcConnectionPoolIdentifier(
				driverClass, url, username, password);

		long startTime = System.currentTimeMillis();
		DataSource dataSource;
		// Lookup and creation share one lock so two threads asking for a new key cannot both
		// create a pool; the connection is borrowed after the lock is released so a slow pool does
		// not hold up other callers.
		synchronized (pools) {
			dataSource = pools.get(id);
			if (dataSource == null) {
				try {
					dataSource =
					  createDataSource(id);
				} catch (Exception e) {
					// The identifier's toString hides the password, so this message and the log
					// entry carry no password.
					String msg = "Error creating db connection for " + id;
					LOGGER.error(msg, e);
					throw new SQLException(msg);
				}
				pools.put(id, dataSource);
			}
		}
		Connection connection = dataSource.getConnection();
		long t = System.currentTimeMillis() - startTime;
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Waited " + t + " ms for connection" + connection
					+ " from DataSource: " + dataSource);
		return connection;
	}

	private static DataSource createDataSource(
			JdbcConnectionPoolIdentifier id) throws Exception {

		// Extract the properties from the lisa props file that start with
		// "lisa.jdbc.pool."
		Properties connProps = new Properties();
		for (Map.Entry<String, String> e : connPoolPropsFromLisaPropsFile
				.entrySet()) {
			// Strips the prefix, e.g. "lisa.jdbc.pool.maxIdleTime" becomes "maxIdleTime"; this
			// assumes every key in the map starts with the prefix including its trailing dot.
			String key = e.getKey().substring("lisa.jdbc.pool.".length());
			connProps.put(key, e.getValue());
		}
		// Connection identity must come from the caller's arguments, not from the properties, so
		// these keys are dropped.
		connProps.remove("user");
		connProps.remove("password");
		connProps.remove("url");
		connProps.remove("driverClass");
		DataSource ds_unpooled = DataSources.unpooledDataSource(id.url,
				id.username, id.password);
		// Loads the driver class before the pool is built; an unknown class throws here and
		// getPooledConnection reports it as an SQLException.
		Class.forName(id.driverClass);
		DataSource ds = DataSources.pooledDataSource(ds_unpooled, connProps);
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Created new ComboPooledDataSource " + ds);
		return ds;
	}

	private static class JdbcConnectionPoolIdentifier {
		String driverClass;
		String url;
		String username;
		String password;

		public JdbcConnectionPoolIdentifier(String driverClass, String url,
				String username, String password) {
			super();
			this.driverClass = driverClass;
			this.password = password;
			this.url = url;
			this.username = username;
		}

		@Override
		public String toString() {
			return driverClass + "_" + url + "_" + username + "_"
					+ "<passwdNotShown>";
		}

		@Override
		public int hashCode() {
			// Combines all four fields, a null counting as 0, matching equals so equal identifiers
			// hash alike.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((driverClass == null) ? 0 : driverClass.hashCode());
			result = prime * result
					+ ((password == null) ? 0 : password.hashCode());
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			result = prime * result
					+ ((username == null) ? 0 : username.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			JdbcConnectionPoolIdentifier other = (JdbcConnectionPoolIdentifier) obj;
			// Two null fields count as equal; a null against a non-null value does not.
			if (driverClass == null) {
				if (other.driverClass != null)
					return false;
			} else if (!driverClass.equals(other.driverClass))
				return false;
			if (password == null) {
				if (other.password != null)
					return false;
			} else if (!password.equals(other.password))
				return false;
			if (url == null) {
				if (other.url != null)
					return false;
			} else if (!url.equals(other.url))
				return false;
			if (username == null) {
				if (other.username != null)
					return false;
			} else if (!username.equals(other.username))
				return false;
			return true;
		}

	}
}
