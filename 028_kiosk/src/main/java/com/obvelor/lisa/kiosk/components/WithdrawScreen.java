/*
 * The withdrawal screen. The inherited amount entry passes the chosen amount to amountEntered,
 * which sends a withdraw call against the primary account with a fixed description. The reply
 * replaces this screen with a completion or error screen, and waitingOnCall stays true from the
 * call until either reply arrives.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Account;
import com.obvelor.lisa.kiosk.ws.ResultHandler;
import com.obvelor.lisa.kiosk.ws.WithdrawMoneyCall;

import java.math.BigDecimal;

final class WithdrawScreen extends CustomAmountScreen implements ResultHandler {
    private static final String[] LINES = createEmptyLines();
    
    static {
        addAmountLines(LINES);
        LINES[1] = GUIStrings.getString("WithdrawScreen.USER_TITLE_LINE_1");
        LINES[2] = "";
        LINES[3] = GUIStrings.getString("WithdrawScreen.USER_TITLE_LINE_2");
    }
    
    /**
     * Remembered so the completion screen can show the withdrawn sum.
     */
    private BigDecimal amount;
    
    WithdrawScreen(Account primary, Account secondary) {
        super(LINES, primary, secondary, GUIStrings.getString("WithdrawScreen.USER_WITHDRAW"));
    }
    
    protected void activated() {
        atm.setAmountFieldVisible(false);
        // Shows the primary account's type on console row 3; its label is looked up by a key built
        // from the type value.
        atm.getConsole().setText("(" + GUIStrings.getString("AccountType.USER_" + primary.getType().getValue()) + ")", 3);
    }
    
    void amountEntered(BigDecimal amount) {
        this.amount = amount;
        waitingOnCall = true;
        new WithdrawMoneyCall(this, primary.getId(),
                              GUIStrings.getString("WithdrawScreen.USER_WITHDRAW_DESCRIPTION"),
                              amount).invoke();
    }
    
    /**
     * On success, the completion screen receives this screen, the action label and the stored
     * amount.
     */
    public void handleResult(Object result) {
        waitingOnCall = false;
        atm.setScreen(new CompleteScreen(this, GUIStrings.getString("WithdrawScreen.USER_WITHDRAW"),
                                         amount, null));
    }
    
    public void webServiceCallFailed(String message) {
        waitingOnCall = false;
        atm.setScreen(new ErrorResultScreen(this, GUIStrings.getString("WithdrawScreen.USER_WITHDRAW"),
                                            message));
    }
}
