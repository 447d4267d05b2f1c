package com.obvelor.util.swing;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Binds actions to a component: each action gets a key stroke (while the component has the
 * focus) and, optionally, an entry in the component's popup menu.
 */
public class ActionManager {

	private static final String KEY_PREFIX = "ActionManager.";

	private final JComponent target;
	private final boolean withPopup;
	private final List<Object> popupEntries = new ArrayList<Object>();
	private final List<Object> boundKeys = new ArrayList<Object>();
	private final MouseListener mouse;
	private Point lastMousePoint = new Point(-1, -1);

	/**
	 * @param target the component the actions work on
	 * @param withPopup show the registered actions in a popup menu on the component
	 */
	public ActionManager(JComponent target, boolean withPopup) {
		this.target = target;
		this.withPopup = withPopup;
		this.mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				lastMousePoint = e.getPoint();
				if (e.isPopupTrigger())
					doPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				lastMousePoint = e.getPoint();
				if (e.isPopupTrigger())
					doPopup(e);
			}
		};
		target.addMouseListener(mouse);
	}

	/** Bind an action to a key stroke and show it in the popup menu. */
	public void registerAction(Action action, KeyStroke key) {
		registerAction(true, action, key);
	}

	/**
	 * Bind an action to a key stroke (may be null).
	 * @param inPopup also show it in the popup menu
	 */
	public void registerAction(boolean inPopup, Action action, KeyStroke key) {
		if (key != null) {
			Object name = KEY_PREFIX + System.identityHashCode(action) + "." + key;
			target.getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
			target.getActionMap().put(name, action);
			boundKeys.add(key);
			boundKeys.add(name);
			if (action.getValue(Action.ACCELERATOR_KEY) == null)
				action.putValue(Action.ACCELERATOR_KEY, key);
		}
		if (inPopup && !popupEntries.contains(action))
			popupEntries.add(action);
	}

	/**
	 * As above, with the action put at the given place of the popup menu.
	 */
	public void registerAction(boolean inPopup, int index, Action action, KeyStroke key) {
		registerAction(false, action, key);
		if (inPopup && !popupEntries.contains(action))
			popupEntries.add(Math.min(Math.max(index, 0), popupEntries.size()), action);
	}

	/** Add a separator to the popup menu. */
	public void addPopupSeparator() {
		popupEntries.add(null);
	}

	/** Where the mouse was last pressed or released on the component. */
	public Point getLastMousePoint() {
		return lastMousePoint;
	}

	/** Show the popup menu of the registered actions (override to show none). */
	public void doPopup(MouseEvent e) {
		if (!withPopup || popupEntries.isEmpty())
			return;
		JPopupMenu menu = new JPopupMenu();
		for (Object o : popupEntries) {
			if (o == null)
				menu.addSeparator();
			else
				menu.add((Action)o);
		}
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/** Remove the key bindings, popup entries and mouse listener of this manager. */
	public void unregisterAll() {
		InputMap im = target.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap amap = target.getActionMap();
		for (int i = 0; i + 1 < boundKeys.size(); i += 2) {
			im.remove((KeyStroke)boundKeys.get(i));
			amap.remove(boundKeys.get(i + 1));
		}
		boundKeys.clear();
		popupEntries.clear();
		target.removeMouseListener(mouse);
	}

	/**
	 * Remove every key binding of a component and of its children (to let a panel being thrown
	 * away be collected).
	 */
	public static void unregisterAll(Component c) {
		if (c instanceof JComponent) {
			JComponent jc = (JComponent)c;
			jc.getInputMap(JComponent.WHEN_FOCUSED).clear();
			jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).clear();
			jc.getActionMap().clear();
			jc.setComponentPopupMenu(null);
			for (Component child : jc.getComponents())
				unregisterAll(child);
		}
	}

	/** Remove all entries of a menu, releasing their actions. */
	public static void clearMenu(JMenu menu) {
		if (menu == null)
			return;
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i) != null)
				menu.getItem(i).setAction(null);
		}
		menu.removeAll();
	}
}
