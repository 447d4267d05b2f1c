/*
 * Builds an image button with the refresh icon and a localized tool tip. The path is absolute, so
 * loading it through PowerButton.class finds the same file.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import javax.swing.ImageIcon;

/**
 * A button showing the refresh image.
 */
public final class RefreshButton extends ImageButton {
	private static final ImageIcon IMAGE;

	static {
		IMAGE = new ImageIcon(PowerButton.class.getResource("/resources/refresh.png"));
	}

	public RefreshButton() {
		super(IMAGE, GUIStrings.getString("RefreshButton.USER_TOOL_TIP"));
	}
}
