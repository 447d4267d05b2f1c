/*
 * Lets the VSE data source act as a connection pool source by wrapping each connection it opens in
 * a VSEPooledConnection.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * And implementation of {@link ConnectionPoolDataSource}.
 */
public class VSEConnectionPoolDataSource extends VSEDataSource implements ConnectionPoolDataSource {
	
	
	/**
	 * See {@link ConnectionPoolDataSource#getPooledConnection()}
	 */
	@Override
	public PooledConnection getPooledConnection() throws SQLException {
		// Wraps whatever the inherited no-argument getConnection() returns.
		return new VSEPooledConnection(getConnection());
	}
	
	
	/**
	 * See {@link ConnectionPoolDataSource#getPooledConnection(String, String)}
	 */
	@Override
	public PooledConnection getPooledConnection(String uid, String password) throws SQLException {
		// Passes the caller's user id and password on to the inherited getConnection(String,
		// String) before wrapping.
		return new VSEPooledConnection(getConnection(uid, password));
	}
	
}
