package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.GetTokenCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;

/**
 * State where the authorization is processed.  The password as
 * entered by the kiosk user is used to fetch a user token; on
 * success the account screen is shown.
 */
final class AuthScreen extends Screen implements ResultHandler {

    /**
     * One array shared by all instances and filled once in the static block; indices are console
     * line numbers.
     */
    private static final String[] LINES = createEmptyLines ();

    /**
     * False while the token call is pending, so OK and Cancel are ignored until a result or
     * failure arrives.
     */
    private boolean canClickButtons;
    
    static {
        LINES[4] = GUIStrings.getString ("AuthScreen.USER_TITLE_LINE_1");

        LINES[8] = "";
        LINES[9] = "";
        
        // OK on line 11 pairs with right button 3, and Cancel on line 14 with right button 4.
        LINES[11] = formatRightColumn (GUIStrings.getString ("AuthScreen.USER_OK"));
        LINES[14] = formatRightColumn (GUIStrings.getString ("AuthScreen.USER_CANCEL"));
    }

    AuthScreen () {
        super (LINES);
    }

    protected void activated () {
        // hide the card and show the password entry field
        
        atm.setCardVisible (false);
        atm.setPasswordFieldVisible (true);
        canClickButtons = true;
    }

    void handleRightButton3 () {
        if (!canClickButtons) {
            return;
        }
        String pwd = atm.getPassword ();

        // Lines 9 and 10 hold status messages; they are cleared first so an earlier error does not
        // linger.
        atm.getConsole ().setText (null, 9);
        atm.getConsole ().setText (null, 10);

        if (pwd == null) {
            atm.getConsole ().setText (GUIStrings.getString ("AuthScreen.USER_MISSING_PASSWORD"), 9);
        } else {
            atm.getConsole ().setText (GUIStrings.getString ("AuthScreen.USER_PROCESSING_PASSWORD"), 9);
            canClickButtons = false;
            new GetTokenCall (this, atm.getUser ().getLogin (), pwd, true).invoke ();
        }
    }

    void handleRightButton4 () {
        if (canClickButtons) {
            atm.setPasswordFieldVisible (false);
            atm.setScreen (new InitScreen ());
        }
    }

    public void handleResult (Object result) {
        if (result == null) {
            // this is the protocol way of saying that the password was wrong
            webServiceCallFailed (GUIStrings.getString ("AuthScreen.ERROR_PASSWORD_EXCEPTION"));
        } else {
            atm.setPasswordFieldVisible (false);
            atm.setScreen (new AccountScreen ());
        }
    }

    public void webServiceCallFailed (String message) {
        String line9 = null;
        String line10 = null;

        // Only an exact match shows the invalid-password text; other failures show a generic line
        // plus the raw message on line 10.
        if (GUIStrings.getString ("AuthScreen.ERROR_PASSWORD_EXCEPTION").equals (message)) {
            line9 = GUIStrings.getString ("AuthScreen.USER_INVALID_PASSWORD");
        } else {
            line9 = GUIStrings.getString ("AuthScreen.USER_COMMUNICATION_ERROR");
            line10 = message;
        }
        
        atm.getConsole ().setText (line9, 9);
        atm.getConsole ().setText (line10, 10);

        canClickButtons = true;
    }

}
