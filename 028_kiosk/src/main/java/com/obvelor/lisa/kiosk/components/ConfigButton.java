/*
 * Image button that shows the configuration icon with its tool tip; the icon is loaded once and
 * shared by every instance.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import javax.swing.ImageIcon;

public final class ConfigButton
  extends ImageButton {

    private static final ImageIcon IMAGE= new ImageIcon(PowerButton.class.getResource("/resources/config.png"));


    public ConfigButton() {
        super(IMAGE, GUIStrings.getString("ConfigButton.USER_BUTTON_TOOL_TIP"));
    }
}
