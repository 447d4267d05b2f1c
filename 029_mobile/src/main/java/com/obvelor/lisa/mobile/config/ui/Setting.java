/*
 * Base for one editable property bound to an owner. Construction appends the setting to the
 * owner's list and records its position, widget action events go to the owner together with the
 * setting, and setProperties copies the current value into a Properties object under the setting's
 * key.
 */
package com.obvelor.lisa.mobile.config.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

public abstract class Setting<T> implements ActionListener {

	private final ISettingOwner owner;
	private final int index;
	private final String propertyKey;
	private boolean initialized = false;

	/**
	 * The index is read before the add, so an owner's first setting gets 0 and its second gets 1.
	 */
	protected Setting(ISettingOwner owner, String propertyKey) {

		this.owner = owner;
		this.index = owner.getSettings().size();
		this.owner.getSettings().add(this);
		this.propertyKey = propertyKey;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public int getIndex() {
		return index;
	}

	public void load() {
		// empty
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.owner.actionPerformed(this, e);
	}

	public final boolean isInitialized() {
		return initialized;
	}

	protected void initialize() {
		this.initialized = true;
	}

	public void setProperties(Properties props) {

		// When getValue returns null the key is left out of props instead of being cleared; a
		// char[] result is stored as its characters.
		T value = getValue();
		if (value != null) {
			props.put(getPropertyKey(), value instanceof char[] ? new String((char[]) value) : value.toString());
		}
	}

	public abstract void setValue(String value);

	public abstract T valueFor(String value);

	public abstract T getValue();
}
