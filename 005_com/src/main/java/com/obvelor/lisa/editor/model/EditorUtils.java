package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Menus that add elements (data sets, filters, ...) of the types a type map lists, and the
 * controllers made when one is chosen.
 */
public final class EditorUtils {

	private static final String CREATE_CMD = "create:";

	private EditorUtils() {
	}

	/**
	 * @return whether the action command is one of a menu item of {@link #createAddMenus}
	 */
	public static boolean isCreateControllerCmd(String command) {
		return command != null && command.startsWith(CREATE_CMD);
	}

	/**
	 * A menu for each group of the type map, an item for each type; choosing one sends the
	 * listener a create command.
	 *
	 * @param typeMap the types, by group
	 * @param listener told of the choice
	 * @param toolTip the tool tip of the items, null for the explanation of each type
	 */
	public static List<JMenu> createAddMenus(Map<String, List<FullTypeExplain>> typeMap, ActionListener listener, String toolTip) {
		List<JMenu> menus = new ArrayList<JMenu>();
		for (Map.Entry<String, List<FullTypeExplain>> e : typeMap.entrySet()) {
			if (e.getValue() == null || e.getValue().isEmpty())
				continue;
			JMenu menu = new JMenu(ModuleLegacy.resources.get("editor.addmenu." + e.getKey()));
			for (FullTypeExplain fte : e.getValue()) {
				JMenuItem item = new JMenuItem(fte.getName());
				item.setToolTipText(toolTip != null ? toolTip : fte.getExplain());
				item.setActionCommand(CREATE_CMD + fte.getType());
				item.addActionListener(listener);
				menu.add(item);
			}
			menus.add(menu);
		}
		return menus;
	}

	/**
	 * @param kind the kind of element, as the intersections name it ("datasets", ...)
	 * @param typeMap the types offered
	 * @param command the create command chosen
	 * @return a controller for the type chosen, bound to the test case and step; null when the
	 *         type map does not offer it or it has no controller
	 */
	public static Controller createController(String kind, Map<String, List<FullTypeExplain>> typeMap, String command,
			TestCaseInfo tci, TestNodeInfo node) {
		if (!isCreateControllerCmd(command))
			return null;
		String type = command.substring(CREATE_CMD.length());
		if (!offers(typeMap, type))
			return null;
		Controller c = new Intersections(kind).makeControllerForTcClass(type);
		if (c != null) {
			c.setType(type);
			c.setEditorTarget(tci, node);
		}
		return c;
	}

	private static boolean offers(Map<String, List<FullTypeExplain>> typeMap, String type) {
		for (List<FullTypeExplain> l : typeMap.values()) {
			if (l == null)
				continue;
			for (FullTypeExplain fte : l) {
				if (type.equals(fte.getType()))
					return true;
			}
		}
		return false;
	}
}
