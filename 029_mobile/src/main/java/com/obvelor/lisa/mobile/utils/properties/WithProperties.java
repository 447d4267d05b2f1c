package com.obvelor.lisa.mobile.utils.properties;

/**
 * This interface defines methods for setting or retrieving properties. A property is simply a key-value pair. The values can be of any type
 * though it is recommended to stick to simple types and use {@link #getPropertyAsBoolean(String)} or {@link #getPropertyAsString(String)} when
 * the type needs to be enforced.
 */
public interface WithProperties {

	/**
	 * Returns the value of the property key-ed by <code>key</code>.
	 */
	public abstract Object getProperty(String key);

	/**
	 * Returns the value of the property key-ed by <code>key</code> and, in case it doesn't exist, the provided default value.
	 */
	public abstract Object getProperty(String key, Object defaultValue);

	/**
	 * Returns the value of the property key-ed by <code>key</code> as a boolean.
	 */
	public abstract boolean getPropertyAsBoolean(String key);

	/**
	 * Returns the value of the property key-ed by <code>key</code> as a boolean, or <code>defaultValue</code> if it doesn't exist.
	 */
	public abstract boolean getPropertyAsBoolean(String key, boolean defaultValue);

	/**
	 * Returns the value of the property key-ed by <code>key</code> as a string.
	 */
	public abstract String getPropertyAsString(String key);

	/**
	 * Returns the value of the property key-ed by <code>key</code> as a string, or <code>defaultValue</code> if it doesn't exist.
	 */
	public abstract String getPropertyAsString(String key, String defaultValue);

	/**
	 * Sets the value of the property key-ed by <code>key</code>.
	 */
	public abstract void setProperty(String key, Object value);

}
