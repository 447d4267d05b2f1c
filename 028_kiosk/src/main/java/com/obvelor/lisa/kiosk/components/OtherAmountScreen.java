/*
 * Lets the user type an amount for another screen and shows that screen's action and type text. A
 * valid amount goes back through amountEntered on the CustomAmountScreen this screen was opened
 * from, and the back button returns to that same screen.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * Allow users to enter a custom amount.
 */
final class OtherAmountScreen extends Screen {
	private static final String[] LINES = createEmptyLines();

	static {
		// Empty placeholders make Screen.activate center and blank rows 2, 3, 6 and 9, which
		// activated() and handleRightButton4 fill in later.
		LINES[1] = "";
		LINES[2] = "";
		LINES[5] = "";
		LINES[8] = "";
		LINES[11] = formatLeftColumn(GUIStrings
				.getString("OtherAmountScreen.USER_BACK"));
		LINES[14] = formatTwoColumns(GUIStrings
				.getString("OtherAmountScreen.USER_CANCEL"), GUIStrings
				.getString("OtherAmountScreen.USER_OK"));
	}

	private CustomAmountScreen back;
	private String type;
	private String action;

	OtherAmountScreen(CustomAmountScreen back, String type, String action) {
		super(LINES);
		this.back = back;
		this.type = type;
		this.action = action;
	}

	@Override
	protected void activated() {
		atm.getConsole().setText(
				MessageFormat
				.format(GUIStrings
						.getString("OtherAmountScreen.USER_ACTIVATED_MSG_LINE_1"),
						action), 2);
		atm.getConsole().setText("(" + type + ")",
				3);
		atm.getConsole().setText(
				MessageFormat
				.format(GUIStrings
						.getString("OtherAmountScreen.USER_ACTIVATED_MSG_LINE_2"),
						action), 6);
		atm.setAmountFieldVisible(true);
	}

	@Override
	void handleLeftButton3() {
		atm.setScreen(back);
	}

	@Override
	void handleLeftButton4() {
		atm.setScreen(new InitScreen());
	}

	@Override
	void handleRightButton4() {
		// A null amount is treated as invalid input and shown on row 9. A good amount clears that
		// row only after the back screen has taken the amount.
		BigDecimal amount = atm.getAmount();
		if (amount == null) {
			atm.getConsole().setText(
					GUIStrings.getString("OtherAmountScreen.USER_INVALID_AMOUNT"),
					9);
		} else {
			back.amountEntered(amount);
			atm.getConsole().setText(null, 9);
		}
	}
}
