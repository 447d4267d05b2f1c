package com.obvelor.lisa.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Put on a {@link LisaGuiPanel} and its components: a click into the panel checks whether its file
 * was changed on disk, so the editor can reload it.
 */
class LisaGuiPanelMouseListener extends MouseAdapter {

	private final LisaGuiPanel panel;

	LisaGuiPanelMouseListener(LisaGuiPanel panel) {
		this.panel = panel;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		panel.detectFileModification();
	}
}
