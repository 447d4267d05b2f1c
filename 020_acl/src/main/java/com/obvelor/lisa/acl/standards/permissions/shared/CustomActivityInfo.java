package com.obvelor.lisa.acl.standards.permissions.shared;

import java.io.Serializable;

/** A container class use to store data about custom activities. */
public class CustomActivityInfo implements Serializable {
	
	/** Serial version UID. */
	private static final long serialVersionUID= 1L;
	
	/** The value to store. */
	private String value;
	
	/** The description of the activity. */
	private String description;
	
	/** A flag indicating whether or not the current value is a password. */
	private boolean isPassword;
	
	/** Constructor that sets the default values. */
	public CustomActivityInfo() {
		this(null);
	}

	/**
	 * @param value the data value
	 */
	public CustomActivityInfo(String value) {
		// This delegates as (null, value), so the single argument lands in the value field
		// and the description field stays null.
		this(null, value);
	}
	
	/**
	 * @param description the description
	 * @param value the data value
	 */
	public CustomActivityInfo(String description, String value) {
		this.value = value;
		this.description = description;
	}
	
	/**
	 * @param description the description
	 * @param value the data value
	 * @param isPassword a flag indicating whether or not the current entry is a password
	 */
	public CustomActivityInfo(String description, String value, boolean isPassword) {
		this.value = value;
		this.description = description;
		// This goes through the setter so the password flag is stored the same way as a later call
		// to setIsPassword.
		setIsPassword(isPassword);
	}
	
	/**
	 * @return data value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value set data value
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param isPassword true or false if current data value is a password
	 */
	public void setIsPassword(boolean isPassword) {
		this.isPassword = isPassword;
	}

	/**
	 * @return the isPassword
	 */
	public boolean isPassword() {
		return isPassword;
	}
}
