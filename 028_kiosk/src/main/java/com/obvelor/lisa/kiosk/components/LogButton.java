package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import javax.swing.ImageIcon;

/**
 * Image button which displays the log image.
 */
public final class LogButton extends ImageButton
	{
	/**
	 * The image to display for the button.
	 */
	private static final ImageIcon IMAGE = new ImageIcon(PowerButton.class.getResource("/resources/log.png"));

	/**
	 * Creates a new <code>LogButton</code> instance.
	 */
	public LogButton()
		{
		super(IMAGE, GUIStrings.getString("LogButton.USER_BUTTON_TOOL_TIP"));
		}
	}
