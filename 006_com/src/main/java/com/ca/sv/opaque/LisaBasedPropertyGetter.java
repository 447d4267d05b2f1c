/*
 * Answers each property lookup by passing the name straight to Environment.getProperty.
 */
package com.ca.sv.opaque;

import com.obvelor.lisa.test.Environment;

class LisaBasedPropertyGetter implements PropertyGetter {
	@Override
	public String getProperty(String propertyName)
	{
		return Environment.getProperty(propertyName);
	}
}
