/*
 * Shows the account menu for the primary account and sends each side button to a statement,
 * balance, deposit, withdrawal or transfer screen. Back leads to account selection and cancel
 * leads to the start screen. Screen.activate draws the static LINES layout, then activated() fills
 * in the account type and rewrites the bottom row, so transfer is offered, and acts, only when a
 * secondary account exists.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Account;

/**
 * The main screen for interacting with an account.
 */
final class MainScreen extends BaseAccountScreen {
	private static final String[] LINES = createEmptyLines();

	static {
		LINES[1] = GUIStrings.getString("MainScreen.USER_TITLE");
		LINES[2] = "";
		LINES[5] = formatTwoColumns(GUIStrings
				.getString("MainScreen.USER_STATEMENT"), GUIStrings
				.getString("MainScreen.USER_BALANCE"));
		LINES[8] = formatRightColumn(GUIStrings
				.getString("MainScreen.USER_DEPOSIT"));
		LINES[11] = formatTwoColumns(GUIStrings
				.getString("MainScreen.USER_BACK"), GUIStrings
				.getString("MainScreen.USER_WITHDRAWAL"));
		LINES[14] = formatTwoColumns(GUIStrings
				.getString("MainScreen.USER_CANCEL"), GUIStrings
				.getString("MainScreen.USER_TRANSFER"));
	}

	MainScreen(Account primary, Account secondary) {
		super(LINES, primary, secondary);
	}

	@Override
	protected void activated() {
		atm.setAmountFieldVisible(false);
		// Row 3 is reserved by the empty LINES[2] placeholder, because Screen.activate draws LINES
		// index k on row k+1 and centers that row before this text lands.
		atm.getConsole().setText(
				"("
						+ GUIStrings.getString("AccountType.USER_"
								+ primary.getType().getValue()) + ")",
						3);
		// When a secondary account exists, row 15 repeats LINES[14]. Otherwise only the cancel
		// label is shown, which hides transfer.
		atm.getConsole().setText(
				(secondary == null) ? formatLeftColumn(GUIStrings
						.getString("MainScreen.USER_CANCEL"))
						: formatTwoColumns(GUIStrings
								.getString("MainScreen.USER_CANCEL"),
								GUIStrings
								.getString("MainScreen.USER_TRANSFER")),
								15);
	}

	@Override
	void handleLeftButton1() {
		atm.setScreen(new StatementScreen(primary, secondary));
	}

	@Override
	void handleLeftButton3() {
		atm.setScreen(new AccountScreen());
	}

	@Override
	void handleLeftButton4() {
		atm.setScreen(new InitScreen());
	}

	@Override
	void handleRightButton1() {
		atm.setScreen(new BalanceScreen(primary, secondary));
	}

	@Override
	void handleRightButton2() {
		atm.setScreen(new DepositScreen(primary, secondary));
	}

	@Override
	void handleRightButton3() {
		atm.setScreen(new WithdrawScreen(primary, secondary));
	}

	@Override
	void handleRightButton4() {
		// With no secondary account this button does nothing, which matches the hidden transfer
		// label.
		if (secondary != null) {
			atm.setScreen(new TransferScreen(primary, secondary));
		}
	}
}
