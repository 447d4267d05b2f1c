/*
 * Password-field setting whose value is the field's characters; it listens to its own field, so
 * Enter is reported to the owner.
 */
package com.obvelor.lisa.mobile.config.ui;

import javax.swing.JPasswordField;

public class SecureSetting extends Setting<char[]>  {

	private JPasswordField passwordField = new JPasswordField();

	public SecureSetting(ISettingOwner owner, String propertyKey) {

		super(owner, propertyKey);
		passwordField.addActionListener(this);
	}

	public JPasswordField getPasswordField() {
		return passwordField;
	}

	@Override
	public char[] getValue() {
		return passwordField.getPassword();
	}

	@Override
	public void setValue(String value) {
		passwordField.setText(value);
	}

	/**
	 * Converts text into the same char[] form that getValue returns.
	 */
	@Override
	public char[] valueFor(String value) {
		return value.toCharArray();
	}

}
