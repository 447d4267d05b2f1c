package com.obvelor.lisa.utils.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A data source handed out by {@link ConnectionPoolManager}: it passes every call on to the pooled
 * data source it wraps.
 */
public class LisaWrappedDataSource implements DataSource {

	private final DataSource ds;

	public LisaWrappedDataSource(DataSource ds) {
		this.ds = ds;
	}

	public Connection getConnection() throws SQLException {
		return ds.getConnection();
	}

	public Connection getConnection(String username, String password) throws SQLException {
		return ds.getConnection(username, password);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return ds.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		ds.setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		ds.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException {
		return ds.getLoginTimeout();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return ds.getParentLogger();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(this) ? iface.cast(this) : ds.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || ds.isWrapperFor(iface);
	}

	public String toString() {
		return "LisaWrappedDataSource[" + ds + "]";
	}
}
