package com.obvelor.lisa.vse.jdbc.driver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class encapsulates configuration properties. They are read from the lisajdbcsim.properties
 * resource on your classpath; system properties (e.g. set via "-D" on the command line) are
 * loaded afterwards and override them.
 * <br><br>
 * <code><pre>
 * Port number "2999" (port)
 * Highest allowed port number: the port number (port.max)
 * Log level "WARN" (log.level)
 * Log target "stderr" (log.target)
 * Hijack DriverManager "false" (hijack.drivermanager)
 * Require real DB and not sim? "false" (sim.require.remote)
 * </pre></code>
 */
public class Rules {
	private static final String LISA_JDBC_SIM_REQUIRE_REMOTE = "lisa.jdbc.sim.require.remote";
	private static final String LISA_JDBC_HIJACK_DRIVERMANAGER = "lisa.jdbc.hijack.drivermanager";
	private static final String LISA_JDBC_SIM_PORT = "lisa.jdbc.sim.port";
	private static final String LISA_JDBC_SIM_PORT_MAX = "lisa.jdbc.sim.port.max";

	// name of file to load as properties
	private static final String PROPERTIES_FILE_NAME = "lisajdbcsim.properties";
	
	private static final String DEFAULT_LOG_LEVEL = "WARN";
	private static final String DEFAULT_LOG_TARGET = "stderr";
	// the default simulator port
	private static final int DEFAULT_JDBC_SIM_PORT = 2999;

	private static Properties props = new Properties();
	
	static {
		// Order matters: system properties are loaded second so they override values from the
		// file.
		loadProperties(PROPERTIES_FILE_NAME);
		loadSystemProperties();
	}
	
	/**
	 * Loads specified property file.
	 * @param propFileName name of a resource on your classpath
	 */
	public static void loadProperties(String propFileName) {
		// A missing resource is not an error, and only the defaults and system properties apply.
		InputStream is = Rules.class.getClassLoader().getResourceAsStream(propFileName);
		if (is == null)
			return;
		System.err.println("lisajdbcsim: reading properties from " + propFileName);
		try {
			props.load(is);
		} catch (IOException e) {
			System.err.println("lisajdbcsim: Could not read " + propFileName + ": " + e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
	
	/**
	 * load system properties: basically from <code>System.getProperties()</code>
	 */
	private static void loadSystemProperties() {
		// This copies a snapshot. System properties changed after class initialization are not
		// seen, and a later loadProperties call can override them.
		props.putAll(System.getProperties());
	}

	public static String getLogLevel(String name) {
		// For example, the name "x" reads the key "x.log.level".
		String propName = "" + name + ".log.level";
		String val = props.getProperty(propName);
		return StrUtil.safeString(val, DEFAULT_LOG_LEVEL);
	}
	
	public static String getLogTarget(String name) {
		String propName = "" + name + ".log.target";
		String val = props.getProperty(propName);
		return StrUtil.safeString(val, DEFAULT_LOG_TARGET);
	}

	public static int getPort() {
		String val = props.getProperty(LISA_JDBC_SIM_PORT);
		return StrUtil.safeIntValue(val, DEFAULT_JDBC_SIM_PORT);
	}
	
	public static int getPortMax() {
		String val = props.getProperty(LISA_JDBC_SIM_PORT_MAX);
		// Without an explicit maximum, the range collapses to the single configured port.
		return StrUtil.safeIntValue(val, getPort());
	}

	public static boolean hijackDriverManager() {
		String val = props.getProperty(LISA_JDBC_HIJACK_DRIVERMANAGER);
		return StrUtil.safeBooleanValue(val, false);
	}
	
	public static boolean requireRemote() {
		String val = props.getProperty(LISA_JDBC_SIM_REQUIRE_REMOTE);
		return StrUtil.safeBooleanValue(val, false);
	}
}
