package com.obvelor.lisa.mobile.utils.model;

/**
 * Represents a single device.
 */
public interface Device extends Element {
	/**
	 * Returns the device name
	 *
	 * @return The device name
	 */
	String getName();
	
	/**
	 * Returns the device UUID.
	 *
	 * @return The device UUID
	 */
	String getUuid();
	
	/**
	 * Returns the device software version.
	 *
	 * @return The device software version.
	 */
	String getVersion();
	
	/**
	 * Returns the external form of this device
	 *
	 * @return The device external form.
	 */
	String toExternalForm();
}
