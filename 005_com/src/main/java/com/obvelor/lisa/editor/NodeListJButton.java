/*
 * A flat button whose content area and border stay unpainted, with one listener receiving both its
 * mouse and focus events.
 */
package com.obvelor.lisa.editor;

import com.obvelor.util.swing.ButtonMFListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;

class NodeListJButton extends JButton {
	public NodeListJButton(ButtonMFListener l) {
		setBorder(BorderFactory.createEtchedBorder());
		setBorderPainted(false);
		addMouseListener(l);
		addFocusListener(l);
		setOpaque(false);
		setContentAreaFilled(false);
	}
}
