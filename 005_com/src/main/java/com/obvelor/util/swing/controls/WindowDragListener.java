package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Lets the user move an undecorated window by dragging one of its components.
 */
public class WindowDragListener extends MouseAdapter {

	private Point pressedOnScreen;
	private Point windowAtPress;

	/** Drag the window holding a component by that component. */
	public static void setupDrag(Component c) {
		WindowDragListener l = new WindowDragListener();
		c.addMouseListener(l);
		c.addMouseMotionListener(l);
	}

	/**
	 * Drag a window by its content.
	 * @param w the window
	 * @param includeChildren also by every component inside (else only by the content pane)
	 */
	public static void setupDrag(Window w, boolean includeChildren) {
		Container content = w instanceof RootPaneContainer ? ((RootPaneContainer)w).getContentPane() : w;
		setupDrag(content);
		if (includeChildren)
			addToChildren(content);
	}

	/** Drag a window by its content, and give it a thin line border. */
	public static void setupDragAndLook(Window w, boolean includeChildren) {
		setupDrag(w, includeChildren);
		if (w instanceof JDialog || w instanceof JFrame || w instanceof JWindow) {
			javax.swing.JRootPane rp = ((RootPaneContainer)w).getRootPane();
			java.awt.Color c = UIManager.getColor("controlShadow");
			rp.setBorder(BorderFactory.createLineBorder(c == null ? java.awt.Color.GRAY : c));
		}
	}

	/** Drag a window by any of its components, and give it a thin line border. */
	public static void setupDragAndLook(Window w) {
		setupDragAndLook(w, true);
	}

	private static void addToChildren(Container c) {
		for (Component child : c.getComponents()) {
			setupDrag(child);
			if (child instanceof Container)
				addToChildren((Container)child);
		}
	}

	public void mousePressed(MouseEvent e) {
		Window w = SwingUtilities.getWindowAncestor(e.getComponent());
		if (w == null && e.getComponent() instanceof Window)
			w = (Window)e.getComponent();
		if (w == null)
			return;
		pressedOnScreen = e.getLocationOnScreen();
		windowAtPress = w.getLocation();
	}

	public void mouseDragged(MouseEvent e) {
		if (pressedOnScreen == null)
			return;
		Window w = SwingUtilities.getWindowAncestor(e.getComponent());
		if (w == null && e.getComponent() instanceof Window)
			w = (Window)e.getComponent();
		if (w == null)
			return;
		Point now = e.getLocationOnScreen();
		w.setLocation(windowAtPress.x + now.x - pressedOnScreen.x, windowAtPress.y + now.y - pressedOnScreen.y);
	}

	public void mouseReleased(MouseEvent e) {
		pressedOnScreen = null;
	}
}
