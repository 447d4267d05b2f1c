/*
 * A ScrollableBar that clears all its child components before each look-and-feel update and
 * repaints afterward.
 */
package com.obvelor.lisa.gui;

import com.languageExplorer.widgets.ScrollableBar;

import java.awt.Component;

class MyScrollableBar extends ScrollableBar {
	private static final long serialVersionUID = 1L;

	public MyScrollableBar(Component comp, int orientation) {
		super(comp, orientation);
	}
	
	public MyScrollableBar(Component comp) {
		super(comp);
	}

	public void updateUI() {
		// Children are removed first, so the superclass update starts from an empty bar.
		removeAll();
		super.updateUI();
		repaint();
	}
}
