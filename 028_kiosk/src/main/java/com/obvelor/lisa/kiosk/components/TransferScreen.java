/*
 * Moves money from the primary account to the secondary account once an amount is entered through
 * the inherited custom amount flow. amountEntered builds a description from both account type
 * labels and starts TransferMoneyCall. A success opens CompleteScreen with the saved amount and a
 * failure opens ErrorResultScreen; both are given this screen.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Account;
import com.obvelor.lisa.kiosk.ws.ResultHandler;
import com.obvelor.lisa.kiosk.ws.TransferMoneyCall;

import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * Screen for transferring from one account to the next.
 */
final class TransferScreen extends CustomAmountScreen implements ResultHandler {
	private static final String[] LINES = createEmptyLines();
	static {
		// addAmountLines runs first, so the title assignments below overwrite anything it put at
		// indices 1 to 3.
		addAmountLines(LINES);
		LINES[1] = GUIStrings.getString("TransferScreen.USER_TITLE_LINE_1");
		LINES[2] = "";
		LINES[3] = GUIStrings.getString("TransferScreen.USER_TITLE_LINE_2");
	}

	private BigDecimal amount;

	TransferScreen(Account primary, Account secondary) {
		super(LINES, primary, secondary, GUIStrings.getString("TransferScreen.USER_TRANSFER"));
	}

	@Override
	protected void activated() {
		atm.setAmountFieldVisible(false);
		String msg = null;
		String type = primary.getType().getValue();
		// Without a secondary account or its type, the empty string fails both direction checks
		// and the generic message is used.
		String secondaryType = "";
		if (secondary != null && secondary.getType() != null) {
			secondaryType = secondary.getType().getValue();
		}
		if (type.equals("SAVINGS") && secondaryType.equals("CHECKING")) {
			msg = GUIStrings.getString("TransferScreen.fromSavingsToChecking");
		} else if (type.equals("CHECKING") && secondaryType.equals("SAVINGS")) {
			msg = GUIStrings.getString("TransferScreen.fromCheckingToSavings");
		} else {
			msg = GUIStrings.getString("TransferScreen.USER_ACTIVATED_MSG");
		}
		atm.getConsole().setText(msg, 3);
	}

	@Override
	void amountEntered(BigDecimal amount) {
		// Requires a secondary account. MainScreen opens this screen only when one exists.
		String description = MessageFormat.format(GUIStrings.getString("TransferScreen.USER_ATM_TRANSFER"),
				GUIStrings.getString("AccountType.USER_" + primary.getType().getValue()),
				GUIStrings.getString("AccountType.USER_" + secondary.getType().getValue()));
		// Kept so that handleResult can show the transferred amount on the completion screen.
		this.amount = amount;
		waitingOnCall = true;
		new TransferMoneyCall(this, primary.getId(), secondary.getId(), description, amount).invoke();
	}

	public void handleResult(Object result) {
		waitingOnCall = false;
		atm.setScreen(new CompleteScreen(this, GUIStrings.getString("TransferScreen.USER_TRANSFER"), amount,
				null));
	}

	public void webServiceCallFailed(String message) {
		waitingOnCall = false;
		atm.setScreen(new ErrorResultScreen(this, GUIStrings.getString("TransferScreen.USER_TRANSFER"), message));
	}
}
