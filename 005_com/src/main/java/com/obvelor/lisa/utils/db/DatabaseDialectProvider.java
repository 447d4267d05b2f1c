package com.obvelor.lisa.utils.db;

import java.util.Locale;

/**
 * The EclipseLink database platform (the value of "eclipselink.target-database") of each
 * database the program uses, derived from the JDBC URL of its connection pool.
 */
public class DatabaseDialectProvider {
	private static final String PKG = "org.eclipse.persistence.platform.database.";

	/** JDBC URL sub-protocol -> EclipseLink platform class, first match wins */
	private static final String[][] PLATFORMS = {
		{ "jdbc:derby:", "DerbyPlatform" },
		{ "jdbc:mysql:", "MySQLPlatform" },
		{ "jdbc:mariadb:", "MySQLPlatform" },
		{ "jdbc:oracle:", "Oracle11Platform" },
		{ "jdbc:sqlserver:", "SQLServerPlatform" },
		{ "jdbc:jtds:sqlserver:", "SQLServerPlatform" },
		{ "jdbc:db2:", "DB2Platform" },
		{ "jdbc:postgresql:", "PostgreSQLPlatform" },
		{ "jdbc:h2:", "H2Platform" },
		{ "jdbc:hsqldb:", "HSQLPlatform" },
	};

	private DatabaseDialectProvider() {
	}

	/**
	 * @return the platform class name for the JDBC URL; the generic database platform when the
	 *         URL is missing or of a database not listed
	 */
	public static String getEclipselinkPlatform(String jdbcUrl) {
		if (jdbcUrl != null) {
			String u = jdbcUrl.trim().toLowerCase(Locale.ROOT);
			for (String[] p : PLATFORMS) {
				if (u.startsWith(p[0]))
					return PKG + p[1];
			}
		}
		return PKG + "DatabasePlatform";
	}

	public static String getReportingEclipselinkPlatform() {
		return getEclipselinkPlatform(ConnectionPoolManager.getInstance().getReportingUrl());
	}

	public static String getVseEclipselinkPlatform() {
		return getEclipselinkPlatform(ConnectionPoolManager.getInstance().getVseUrl());
	}

	public static String getDradisCacheEclipselinkPlatform() {
		return getEclipselinkPlatform(ConnectionPoolManager.getInstance().getDradisCacheUrl());
	}

	public static String getAclEclipselinkPlatform() {
		return getEclipselinkPlatform(ConnectionPoolManager.getInstance().getAclUrl());
	}
}
