/*
 * Console screen that, on activation, labels the primary account's type on row 3 and fetches that
 * account through GetAccountCall. It writes the balance as currency on row 7, or an error on rows
 * 8 and 9. While the call is pending, waitingOnCall makes Back and Cancel do nothing; either
 * answer clears it.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Account;
import com.obvelor.lisa.kiosk.ws.GetAccountCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * Shows the balance of the primary account; going back leads to the {@link MainScreen}.
 */
final class BalanceScreen extends BaseAccountScreen implements ResultHandler {

    /**
     * Currency format of the default locale, for example "$0.00" under a US locale.
     */
    static final NumberFormat MONEY_FORMATTER = NumberFormat.getCurrencyInstance ();

    /**
     * One line array shared by every instance and filled once in the static block; each index is a
     * console row.
     */
    private static final String[] LINES = createEmptyLines ();

    static {
        LINES[1] = GUIStrings.getString ("BalanceScreen.USER_TITLE_LINE_1");
        LINES[2] = GUIStrings.getString ("BalanceScreen.USER_TITLE_LINE_2");

        LINES[5] = "";
        LINES[6] = "";

        LINES[11] = formatLeftColumn (GUIStrings.getString ("BalanceScreen.USER_BACK"));
        LINES[14] = formatLeftColumn (GUIStrings.getString ("BalanceScreen.USER_CANCEL"));
    }

    protected boolean waitingOnCall;
    
    BalanceScreen (Account primary, Account secondary) {
        super (LINES, primary, secondary);
    }

    protected void activated () {
        atm.getConsole ().setText ("(" + GUIStrings.getString (
            "AccountType.USER_" + primary.getType ().getValue ()) + ")", 3);
        // The flag is set before the call starts, so Back and Cancel are blocked for its whole
        // duration.
        waitingOnCall = true;
        new GetAccountCall (this, primary.getId ()).invoke ();
    }

    void handleLeftButton3 () {
        if (!waitingOnCall) {
            atm.setScreen (new MainScreen (primary, secondary));
        }
    }

    void handleLeftButton4 () {
        if (!waitingOnCall) {
            atm.setScreen (new InitScreen ());
        }
    }

    public void handleResult (Object result) {
        Account account = (Account) result;
        BigDecimal balance = account.getBalance ();
        
        // A missing balance is shown as zero instead of failing the format.
        if (balance == null) {
            balance = new BigDecimal ("0.00");
        }
        
        atm.getConsole ().setText (MONEY_FORMATTER.format (balance), 7);
        waitingOnCall = false;
    }

    public void webServiceCallFailed (String message) {
        atm.getConsole ().setText (GUIStrings.getString ("BalanceScreen.USER_ERROR"), 8);
        atm.getConsole ().setText (GUIStrings.getErrorMessage (message), 9);
        // Clearing the flag after an error lets the user leave the screen even though no balance
        // was shown.
        waitingOnCall = false;
    }

}
