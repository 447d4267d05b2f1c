package com.obvelor.lisa.utils.db;

import javax.sql.DataSource;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.eclipse.persistence.sessions.JNDIConnector;
import org.eclipse.persistence.sessions.Session;

/**
 * Makes a persistence session take its connections from a pooled data source of
 * {@link ConnectionPoolManager}: the reporting one, unless a subclass names another.
 */
public class LisaSessionCustomizer implements SessionCustomizer {

	public void customize(Session session) throws Exception {
		DatabaseLogin login = (DatabaseLogin) session.getDatasourceLogin();
		login.setConnector(new JNDIConnector(getDataSource()));
		login.setUsesExternalConnectionPooling(true);
	}

	protected DataSource getDataSource() {
		return ConnectionPoolManager.getInstance().getReportingDataSource();
	}
}
