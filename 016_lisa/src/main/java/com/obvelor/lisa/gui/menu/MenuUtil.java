package com.obvelor.lisa.gui.menu;

import com.obvelor.lisa.app.Module;
import com.obvelor.lisa.app.ModuleManager;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.menu.action.CommandAction;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Menus contributed by the modules: the menu items each module registers ({@link MenuMeta}, placed
 * by their path such as "File/New" and their position) and the commands they answer
 * ({@link CommandAction}, dispatched by the global command listener); and the "open recent" menus
 * built from a prefill list.
 */
public final class MenuUtil {

	private static final Log log = LogFactory.getLog(MenuUtil.class);

	public static final MenuUtil INSTANCE = new MenuUtil();

	private final ActionListener globalCommandListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if (cmd == null) {
				return;
			}
			for (Module m : ModuleManager.getManager().getModules()) {
				List<CommandAction> actions = m.getCommandActions();
				if (actions == null) {
					continue;
				}
				for (CommandAction ca : actions) {
					if (cmd.equals(ca.getCommand()) && ca.getActionListener() != null) {
						ca.getActionListener().actionPerformed(e);
						return;
					}
				}
			}
			log.warn("No module handles the command " + cmd);
		}
	};

	private MenuUtil() {
	}

	/** Runs the command (the event's action command) of the module that registered it. */
	public ActionListener getGlobalCommandListener() {
		return globalCommandListener;
	}

	/**
	 * Puts the menu items registered by the modules into the menu bar: each into the menu of its
	 * path (menus are found by their MENU_ID client property, else by their text), before or after
	 * the item it is placed relative to, else at its position.
	 */
	public void processMenuMeta(JMenuBar menuBar) {
		for (Module m : ModuleManager.getManager().getModules()) {
			List<MenuMeta> items = m.getMenuItems();
			if (items == null) {
				continue;
			}
			for (MenuMeta mm : items) {
				try {
					place(menuBar, mm);
				} catch (RuntimeException e) {
					log.warn("Menu item " + mm.getId() + " of module " + m.getKey() + " not placed", e);
				}
			}
		}
	}

	private static String idOf(Component c) {
		if (c instanceof JComponent) {
			Object id = ((JComponent) c).getClientProperty(MenuMeta.MENU_ID_PROP);
			if (id != null) {
				return id.toString();
			}
		}
		return c instanceof JMenuItem ? ((JMenuItem) c).getText() : null;
	}

	private static JMenu findMenu(Component[] components, String name) {
		for (Component c : components) {
			if (c instanceof JMenu && name.equals(idOf(c))) {
				return (JMenu) c;
			}
		}
		return null;
	}

	private static int indexOfId(JPopupMenu popup, String id) {
		for (int i = 0; i < popup.getComponentCount(); i++) {
			if (id.equals(idOf(popup.getComponent(i)))) {
				return i;
			}
		}
		return -1;
	}

	private static void place(JMenuBar menuBar, MenuMeta mm) {
		String[] path = mm.getPath() == null ? new String[0] : mm.getPath().split("/");
		if (path.length == 0 || path[0].length() == 0) {
			return;
		}
		JMenu menu = findMenu(menuBar.getComponents(), path[0]);
		for (int i = 1; menu != null && i < path.length; i++) {
			menu = findMenu(menu.getMenuComponents(), path[i]);
		}
		if (menu == null) {
			log.debug("No menu " + mm.getPath() + " for menu item " + mm.getId());
			return;
		}
		JPopupMenu popup = menu.getPopupMenu();
		if (mm.getId() != null && !(mm instanceof SeparatorMenuMeta) && indexOfId(popup, mm.getId()) >= 0) {
			return; // already there
		}
		int index = Math.min(Math.max(0, mm.getPosition()), popup.getComponentCount());
		if (mm.getRelativePositionID() != null) {
			int rel = indexOfId(popup, mm.getRelativePositionID());
			if (rel >= 0) {
				index = mm.getRelativePositionLocation() == MenuMeta.Location.AFTER ? rel + 1 : rel;
			}
		}
		if (mm instanceof SeparatorMenuMeta || mm.getMenuItem() == null) {
			popup.insert(new JPopupMenu.Separator(), index);
			return;
		}
		if (mm.getSepLocation() == MenuMeta.Location.BEFORE) {
			popup.insert(new JPopupMenu.Separator(), index++);
		}
		popup.insert(mm.getMenuItem(), index++);
		if (mm.getSepLocation() == MenuMeta.Location.AFTER) {
			popup.insert(new JPopupMenu.Separator(), index);
		}
	}

	/**
	 * An "open" menu: an item for each kind of place a document is opened from (file, class path,
	 * URL, ...; its action command is the kind) and the recently opened documents of the prefill
	 * list (its text is the document).
	 *
	 * @param recentListener gets the recent document chosen
	 * @param openListener gets the kind of place to open from
	 */
	public static JMenu doPrefillMenu(Icon icon, String title, String prefKey, ActionListener recentListener, ActionListener openListener) {
		return makePrefillMenu(icon, title, prefKey, recentListener, openListener, false);
	}

	/** As {@link #doPrefillMenu(Icon, String, String, ActionListener, ActionListener)}, added to the parent. */
	public static JMenu doPrefillMenu(JMenu parent, Icon icon, String title, String prefKey, ActionListener recentListener, ActionListener openListener) {
		JMenu menu = doPrefillMenu(icon, title, prefKey, recentListener, openListener);
		parent.add(menu);
		return menu;
	}

	/** As {@link #doPrefillMenu(JMenu, Icon, String, String, ActionListener, ActionListener)}, the menu having this MENU_ID. */
	public static JMenu doPrefillMenu(JMenu parent, Icon icon, String title, String prefKey, ActionListener recentListener, ActionListener openListener, String menuId) {
		JMenu menu = doPrefillMenu(parent, icon, title, prefKey, recentListener, openListener);
		menu.putClientProperty(MenuMeta.MENU_ID_PROP, menuId);
		return menu;
	}

	/** The "open project" menu: as the other open menus, the recent entries being projects that still exist. */
	public static JMenu doPrefillMenuForProject(JMenu parent, Icon icon, String title, String prefKey, ActionListener recentListener, ActionListener openListener) {
		JMenu menu = makePrefillMenu(icon, title, prefKey, recentListener, openListener, true);
		parent.add(menu);
		return menu;
	}

	private static JMenu makePrefillMenu(Icon icon, String title, String prefKey, ActionListener recentListener, ActionListener openListener, boolean projectsOnly) {
		JMenu menu = new JMenu(title);
		menu.setIcon(icon);
		if (openListener != null) {
			for (String kind : StreamHelp.TYPE_LIST) {
				JMenuItem mi = new JMenuItem(kind);
				mi.setActionCommand(kind);
				mi.addActionListener(openListener);
				menu.add(mi);
			}
		}
		List<String> recent = PrefillCombo.makePefillList(prefKey, null, null, LisaPrefs.getLisaPrefsObj(), true);
		boolean first = true;
		for (String s : recent) {
			if (projectsOnly && ProjectManager.isAProject(new File(s)) == null) {
				continue;
			}
			if (first && menu.getItemCount() > 0) {
				menu.addSeparator();
			}
			first = false;
			JMenuItem mi = new JMenuItem(s);
			if (recentListener != null) {
				mi.addActionListener(recentListener);
			}
			menu.add(mi);
		}
		return menu;
	}
}
