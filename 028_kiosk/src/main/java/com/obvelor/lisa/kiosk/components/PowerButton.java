/*
 * Builds an image button with the power icon and a localized tool tip; the static block loads the
 * icon once from the classpath root.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import javax.swing.ImageIcon;

/**
 * A button that allows for power operations.
 */
public final class PowerButton extends ImageButton {
	private static final ImageIcon IMAGE;

	static {
		IMAGE = new ImageIcon(PowerButton.class.getResource("/resources/power_off.png"));
	}

	public PowerButton() {
		super(IMAGE, GUIStrings.getString("PowerButton.USER_TOOL_TIP"));
	}
}
