/*
 * Reads spi.properties from the classpath, taking a comma-separated operations list and then one
 * comma-separated argument list per operation, all under a shared key prefix. Any failure,
 * including a missing key, is only printed.
 */
package com.obvelor.lisa.ext.vse;

import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

	private static final String BASE_PROPERTY_PREFIX = "com.att.myworld.sl.";

	public static void main(String[] args) {
		new VoltageDataProtocol();
		System.out.println();

	}

	protected void processProperties() {
		try {
			Properties props = new Properties();
			try (InputStream in = getClass().getClassLoader().getResourceAsStream(
					"spi.properties")) {
				props.load(in);
			}
			String[] argsArray = null;
			String[] opsArray = props.getProperty(
					BASE_PROPERTY_PREFIX + "operations").split(",");

			for (String operation : opsArray) {
				argsArray = props.getProperty(
						BASE_PROPERTY_PREFIX + operation).split(",");
				System.out.println(argsArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
