/*
 * Shows the result of a finished account action on the console and offers two ways on: the main
 * menu for the same accounts, or the start screen. The console text is written in activated from
 * the action, the account type, an optional amount and up to four lines of extra detail.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 Screen which displays user option to return to the first screen or the main menu.
*/
final class CompleteScreen
extends Screen {
    /**
     * Static layout shared by every instance; only rows 11 and 14 carry the option labels.
     */
    private static final String[] LINES;
    static {
        LINES= createEmptyLines();
        LINES[1]= "";
        LINES[2]= "";
        LINES[5]= "";
        LINES[7]= "";
        LINES[8]= "";
        LINES[9]= "";
        LINES[11]= formatRightColumn(GUIStrings.getString("CompleteScreen.USER_OPTION_1"));
        LINES[14]= formatRightColumn(GUIStrings.getString("CompleteScreen.USER_OPTION_2"));
    }// static initializer
    private BaseAccountScreen back;
    private String action;
    private BigDecimal amount;
    private String extra;

    CompleteScreen(BaseAccountScreen back, String action, BigDecimal amount, String extra) {
        super(LINES);
        this.back= back;
        this.action= action;
        this.amount= amount;
        this.extra= extra;
    }// CompleteScreen(BaseAccountScreen, String, BigDecimal, String)
    
    /**
     * The title uses the action as given, while the amount line turns "withdraw", in any case,
     * into "Withdrawal". Amounts are formatted as currency for the default locale, and the amount
     * field is blanked. Extra text is split on newlines, and only the first four lines go to
     * console rows 8 to 11.
     */
    protected void activated() {
    	
    	String word= this.action;
    	if("withdraw".equalsIgnoreCase(word)) {
    		word= "Withdrawal";
    	}
        atm.getConsole().setText(MessageFormat.format(GUIStrings.getString("CompleteScreen.USER_TITLE_LINE_1"), this.action), 2);
        atm.getConsole().setText("(" + this.back.getDisplayType() + ")", 3);
        if(this.amount == null) {
            atm.getConsole().setText(MessageFormat.format(GUIStrings.getString("CompleteScreen.USER_TITLE_LINE_2_NO_AMOUNT"), word), 5);
        }else {
            atm.getAmountField().setText(" ");
            atm.getConsole().setText(MessageFormat.format(GUIStrings.getString("CompleteScreen.USER_TITLE_LINE_2_AMOUNT"), word,
                              NumberFormat.getCurrencyInstance().format(this.amount)), 5);
        }
    	
        atm.getConsole().setText(GUIStrings.getString("CompleteScreen.USER_TITLE_LINE_3"), 6);
    	
        if(this.extra != null) {
            String[] lines= this.extra.split("\n");
            for (int loop= 0; loop < StrictMath.min(lines.length, 4); loop++) {
                atm.getConsole().setText(lines[loop], (loop + 8));
            }
        }
    }
    
    void handleRightButton3() {
        atm.setScreen(new MainScreen(this.back.getPrimaryAccount(), this.back.getSecondaryAccount()));
    }// handleRightButton3()

    void handleRightButton4() {
        atm.setScreen(new InitScreen());
    }// handleRightButton4()
}// CompleteScreen
