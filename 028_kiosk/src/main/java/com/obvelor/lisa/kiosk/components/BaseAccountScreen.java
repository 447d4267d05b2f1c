/*
 * Screen base that holds the two accounts passed from screen to screen; subclasses read them
 * directly or through the getters.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Account;

/**
 * Holder class for state that requires 2 Accounts.
 */
class BaseAccountScreen extends Screen {

    protected Account primary;
    protected Account secondary;

    protected BaseAccountScreen (String[] lines, Account primary, Account secondary) {
        super (lines);

        this.primary = primary;
        this.secondary = secondary;
    }

    Account getPrimaryAccount () {
        return primary;
    }

    Account getSecondaryAccount () {
        return secondary;
    }

    /**
     * On a TransferScreen the text names the direction from primary to secondary: SAVINGS then
     * CHECKING gives fromSavingsToChecking, and any pair other than the two mixed ones gives the
     * generic phrase. Other screens get the localized name of the primary type. A TransferScreen
     * needs a non-null secondary.
     */
    protected String getDisplayType() {
        String type = primary.getType().getValue();
        String displayType = "";
        if(this instanceof TransferScreen){
        	String secondaryType = secondary.getType().getValue();
        	if(type.equals("CHECKING") && secondaryType.equals("SAVINGS")){
        		displayType = GUIStrings.getString("BaseAccountScreen.fromCheckingToSavings");
        	} else if(type.equals("SAVINGS") && secondaryType.equals("CHECKING")) {
        		displayType = GUIStrings.getString("BaseAccountScreen.fromSavingsToChecking");
        	} else {
        		displayType = GUIStrings.getString("BaseAccountScreen.fromThisAccount");
        	}
        } else {
        	displayType = GUIStrings.getString("AccountType.USER_" + type);
        }
        return displayType;
    }
}
