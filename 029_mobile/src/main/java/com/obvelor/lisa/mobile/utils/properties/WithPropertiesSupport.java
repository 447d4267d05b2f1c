package com.obvelor.lisa.mobile.utils.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link WithProperties} that keeps its properties in a map. Boolean and string views convert
 * the stored value: a Boolean is taken as is, anything else through its string form.
 */
public class WithPropertiesSupport implements WithProperties {

	private final Map<String, Object> properties = new HashMap<String, Object>();

	@Override
	public synchronized Object getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public synchronized Object getProperty(String key, Object defaultValue) {
		return properties.containsKey(key) ? properties.get(key) : defaultValue;
	}

	@Override
	public boolean getPropertyAsBoolean(String key) {
		return getPropertyAsBoolean(key, false);
	}

	@Override
	public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
		Object value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return Boolean.parseBoolean(value.toString().trim());
	}

	@Override
	public String getPropertyAsString(String key) {
		return getPropertyAsString(key, null);
	}

	@Override
	public String getPropertyAsString(String key, String defaultValue) {
		Object value = getProperty(key);
		return value == null ? defaultValue : value.toString();
	}

	@Override
	public synchronized void setProperty(String key, Object value) {
		properties.put(key, value);
	}
}
