package com.obvelor.lisa.app;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.menu.MenuMeta;
import com.obvelor.lisa.gui.menu.action.CommandAction;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base module that keeps its menu items, project tree items and command actions in plain lists, in
 * registration order, with no duplicate checks.
 */
public abstract class AbstractModule implements Module {
	private String bundle;
	private String key;
	private List<MenuMeta> menuMetas = new ArrayList<>();
	private List<MenuMeta> ptMenuMetas = new ArrayList<>();
	private List<CommandAction> commandActions = new ArrayList<>();

	/**
	 * Creates a new instance of <code>Module</code>.
	 * @param key The key of this module. This value must be unique to this module.
	 * @param bundle The name of the ResourceBundle description this module utilizes for its resources.
	 */
	protected AbstractModule(String key, String bundle) {
		this.key = key;
		this.bundle = bundle;
	}

	@Override
	public List<MenuMeta> getProjectTreeMenuItems(File projectFile) {
		// Dynamic items are appended to a copy of the stored list on every call.
		List<MenuMeta> items = new ArrayList<>(ptMenuMetas);
		items.addAll(getDynamicPTMenuItems(projectFile));
		// Returns a new list; callers that modify it do not change this module's registrations.
		return items;
	}

	/**
	 * Get a list of dynamic menu items that apply to the tree selection.
	 * This implementation provides an empty list of project tree menu items.
	 *
	 * @param projectFile The project associated with this menu.
	 * @return A list of the dynamic project tree menu items that this <code>Module</code> provides.
	 */
	public List<MenuMeta> getDynamicPTMenuItems(File projectFile) {
		// Default contributes nothing; subclasses override to add items that depend on the project
		// file.
		return Collections.emptyList();
	}

	@Override
	public List<MenuMeta> getMenuItems() {
		// Returns the live list, so items registered later show up in it.
		return this.menuMetas;
	}

	/**
	 * Register a new menu item with the application.
	 *
	 * @param menuMeta The menu item to be registered.
	 */
	public void registerMenuItem(MenuMeta menuMeta) {
		this.menuMetas.add(menuMeta);
	}

	/**
	 * Required if module is loaded at run time and is unloaded prior
	 * to application shutdown, this method is used to unregister menu items
	 * that may currently be in the application.
	 * @param menuMeta The {@link MenuMeta} data to be unregistered.
	 */
	public void unregisterMenuItem(MenuMeta menuMeta) {
		this.menuMetas.remove(menuMeta);
	}

	/**
	 * Register a new Project Tree menu item with the application.
	 *
	 * @param ptMenuMeta The menu item to be registered.
	 */
	public void registerStaticPTMenuItem(MenuMeta ptMenuMeta) {
		this.ptMenuMetas.add(ptMenuMeta);
	}

	/**
	 * Required if module is loaded at run time and is unloaded prior
	 * to application shutdown, this method is used to unregister menu items
	 * that may currently be in the application.
	 * @param ptMenuMeta The {@link MenuMeta} data to be unregistered.
	 */
	public void unregisterStaticPTMenuItem(MenuMeta ptMenuMeta) {
		this.ptMenuMetas.remove(ptMenuMeta);
	}

	@Override
	public List<CommandAction> getCommandActions() {
		return this.commandActions;
	}

	/**
	 * Register a new command action with the application.
	 *
	 * @param command The string identifier for the command.
	 * @param actionListener The <code>ActionListener</code> to be called when the command is performed.
	 */
	public void registerCommandAction(String command, ActionListener actionListener) {
		this.commandActions.add(new CommandAction(command, actionListener));
	}

	/**
	 * Required if module is loaded at run time and is unloaded prior
	 * to application shutdown, this method is used to unregister command actions
	 * that may currently be in the application.
	 * @param command The string identifier for the command.
	 * @param actionListener The <code>ActionListener</code> to be called when the command is performed.
	 */
	public void unregisterCommandAction(String command, ActionListener actionListener) {
		Iterator<CommandAction> it = commandActions.iterator();
		while (it.hasNext()) {
			CommandAction ca = it.next();
			// Removes every action whose command and listener both match, not just the first; a
			// null stored command or listener throws here.
			if (ca.getCommand().equals(command) && ca.getActionListener().equals(actionListener))
				it.remove();
		}
	}

	@Override
	public String getKey() {
		return key;
	}

    @Override
	@NonNls
	public String toString() {
		// Class name plus key, for debugging output only.
		return getClass().toString() + " [" + getKey() + "]";  // NLS-OK
	}
}
