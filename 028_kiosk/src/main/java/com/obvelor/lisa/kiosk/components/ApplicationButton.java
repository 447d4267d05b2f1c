/*
 * Image button whose icon is loaded once from the class path resource app.png and shared by every
 * instance, with a tooltip taken from the localized strings.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import javax.swing.ImageIcon;

/**
 * Specialized icon to show an application.
 */
public final class ApplicationButton extends ImageButton {
    
    private static final ImageIcon IMAGE = new ImageIcon (PowerButton.class.getResource ("/resources/app.png"));

    /**
     * The sole constructor.
     */
    public ApplicationButton () {
        super (IMAGE, GUIStrings.getString ("ApplicationButton.USER_BUTTON_TOOL_TIP"));
    }

}
