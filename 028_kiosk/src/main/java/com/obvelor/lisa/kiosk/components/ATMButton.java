/*
 * Image button showing the atm.png icon with a localized tooltip, loaded once into a shared static
 * icon.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import javax.swing.ImageIcon;

public final class ATMButton extends ImageButton
{
	private static final ImageIcon IMAGE = new ImageIcon(PowerButton.class.getResource("/resources/atm.png"));
	
	public ATMButton()
	{
		super(IMAGE, GUIStrings.getString("ATMButton.USER_BUTTON_TOOL_TIP"));
	}
}
