package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.IAgentInfo;

import javax.swing.JButton;

/**
 * This is the console interface used by all plugin console extensions.
 * 
 */
public interface IConsole {

	/**
	 * Gets the button that shows the plugin's window in the console
	 * 
	 * @return the button
	 */
	public JButton getButton();

	/**
	 * Clears the contents of the plugin
	 */
	public void clear();

	/**
	 * Updates the plugin for given agent
	 * 
	 * @param agent
	 */
	public void update(IAgentInfo agent);
}
