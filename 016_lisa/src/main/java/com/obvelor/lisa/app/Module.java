package com.obvelor.lisa.app;

import com.obvelor.lisa.gui.menu.MenuMeta;
import com.obvelor.lisa.gui.menu.action.CommandAction;

import java.io.File;
import java.util.List;

/**
 * This interface defines the API required to implement to create a module
 * that can be used by the LISA Application.
 */
public interface Module {
	/**
	 * Gets the list of menu items that this <code>Module</code> provides.
	 * 
	 * @return A list of the menu items that this <code>Module</code> provides.
	 */
	public List<MenuMeta> getMenuItems();

	/**
	 * Get a list of project tree menu items that this <code>Module</code> provides.
	 * 
	 * @param projectFile The project that is provided to this <code>Module</code>.
	 * @return A list of the menu items that this <code>Module</code> provides.
	 */
	public List<MenuMeta> getProjectTreeMenuItems(File projectFile);

	/**
	 * Get a list of command actions that this <code>Module</code> provides.
	 * 
	 * @return A list of the command actions that this <code>Module</code> provides.
	 */
	public List<CommandAction> getCommandActions();

	/**
	 * The key of this <code>Module</code>. This value must be unique to this module.
	 * 
	 * @return The key that uniquely identifies this <code>Module</code>.
	 */
	public String getKey();
}
