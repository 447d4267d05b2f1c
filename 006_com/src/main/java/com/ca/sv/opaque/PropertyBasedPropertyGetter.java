package com.ca.sv.opaque;

import java.util.Properties;

/**
 * Reads parameters from a java.util.Properties object (including its defaults).
 */
class PropertyBasedPropertyGetter implements PropertyGetter {
	private final Properties props;

	PropertyBasedPropertyGetter(Properties props) {
		this.props = props;
	}

	@Override
	public String getProperty(String propertyName)
	{
		return props == null ? null : props.getProperty(propertyName);
	}
}
