package com.obvelor.lisa.mobile.config.ui;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

/**
 * Owner of the setting.
 */
public interface ISettingOwner {

	/**
	 * @return the list of settings
	 */
	List<Setting<?>> getSettings();
	
	/**
	 * @return the default properties
	 */
	Properties getDefaultProperties();
	
	/**
	 * Called when a new value for a setting is changed.
	 * 
	 * @param onSetting the updated setting 
	 * @param e the event
	 */
	void actionPerformed(Setting<?> onSetting, ActionEvent e);
}
