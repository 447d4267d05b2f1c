/*
 * Gives buttons a rollover border: entering an enabled button paints its border, and leaving it
 * with the mouse or losing focus clears both border and opacity, then repaints the parent. Sources
 * that are not AbstractButtons are ignored, and clicks, presses and focus gains do nothing.
 */
package com.obvelor.lisa.remote.client.ui;

import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;

public class ButtonMFListener implements MouseListener, FocusListener {

	public void focusGained(FocusEvent fe) {}
	
	public void focusLost(FocusEvent fe) {
		hideBorder(fe.getSource());
	}

	private static void hideBorder(Object o) {
		if (o instanceof AbstractButton) {
			AbstractButton ab = (AbstractButton) o;
			ab.setBorderPainted(false);
			ab.setOpaque(false);
			// A button may have lost its parent by the time focus or the mouse leaves it, so the
			// repaint is guarded.
			Container container = ab.getParent();
			if (container != null) {
				container.repaint();
			}
		}
	}

	public void mouseClicked(MouseEvent me) {}

	public void mouseEntered(MouseEvent me) {
		Object o = me.getSource();
		if (o instanceof AbstractButton) {
			AbstractButton ab = (AbstractButton) o;
			// Disabled buttons get no hover border.
			if (ab.isEnabled()) {
				ab.setBorderPainted(true);
			}
		}
	}

	public void mouseExited(MouseEvent me) {
		hideBorder(me.getSource());
	}

	public void mousePressed(MouseEvent me) {}

	public void mouseReleased(MouseEvent me) {}

}
