/*
 * Looks up a setting by property name; OpaqueParams treats a null result as unset.
 */
package com.ca.sv.opaque;

interface PropertyGetter {
	public String getProperty(String propertyName);
}
