package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import javax.swing.ImageIcon;

/**
 * Specialized icon to show the back office UI.
 */
public final class BackOfficeButton extends ImageButton {
    
    /**
     * The absolute path is resolved from the classpath root through PowerButton's class loader.
     */
    private static final ImageIcon IMAGE = new ImageIcon (PowerButton.class.getResource ("/resources/backoffice.png"));

    /**
     * The sole constructor.
     */
    public BackOfficeButton () {
        super (IMAGE, GUIStrings.getString ("BackOfficeButton.USER_BUTTON_TOOL_TIP"));
    }

}
