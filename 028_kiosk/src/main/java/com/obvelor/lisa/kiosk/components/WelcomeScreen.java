/*
 * The idle screen: it places title text on fixed rows and, when shown, makes the card control
 * visible while hiding password and amount entry.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

final class WelcomeScreen extends Screen {
    /**
     * Filled in at class load at fixed row indices; the other rows keep whatever createEmptyLines
     * puts there.
     */
    private static final String[] LINES = createEmptyLines();
    
    static {
        LINES[3] = GUIStrings.getString("WelcomeScreen.USER_TITLE_LINE_1");
        LINES[4] = GUIStrings.getString("WelcomeScreen.USER_TITLE_LINE_2");
        LINES[7] = "";
        LINES[10] = GUIStrings.getString("WelcomeScreen.USER_TITLE_LINE_3");
        LINES[11] = GUIStrings.getString("WelcomeScreen.USER_TITLE_LINE_4");
    }
    
    WelcomeScreen() {
        super(LINES);
    }
    
    protected void activated() {
        atm.setCardVisible(true);
        atm.setPasswordFieldVisible(false);
        atm.setAmountFieldVisible(false);
    }
}
