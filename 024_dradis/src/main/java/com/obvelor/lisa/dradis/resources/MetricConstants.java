/*
 * Looks up strings by key in a resource bundle loaded once at class initialization; unknown keys
 * throw MissingResourceException.
 */
package com.obvelor.lisa.dradis.resources;

import java.util.ResourceBundle;

public class MetricConstants {
	private static ResourceBundle rb = ResourceBundle.getBundle("com/obvelor/lisa/dradis/resources/MetricConstants");
	
	public static String getString(String key){
		return rb.getString(key);
	}
}
