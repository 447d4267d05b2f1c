package com.obvelor.lisa.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Shows a popup menu over a component on the platform's popup gesture.
 */
class SMPopUpTrigger extends MouseAdapter {

	private final JComponent component;
	private final JPopupMenu popup;

	SMPopUpTrigger(JComponent component, JPopupMenu popup) {
		this.component = component;
		this.popup = popup;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		maybeShow(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		maybeShow(e);
	}

	private void maybeShow(MouseEvent e) {
		if (e.isPopupTrigger()) {
			popup.show(component, e.getX(), e.getY());
		}
	}
}
