/*
 * Lists the primary account's transactions from the last seven days. activated() requests them
 * with GetTransactionsCall, passing this screen as handler. handleResult writes up to seven
 * formatted rows, or a not found message, and webServiceCallFailed shows the error instead.
 * waitingOnCall is true from the request until either callback runs.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Account;
import com.obvelor.lisa.kiosk.ws.GetTransactionsCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;
import com.obvelor.lisa.kiosk.ws.Transaction;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Screen to display statement of last 7 days.
 */
final class StatementScreen extends BaseAccountScreen implements ResultHandler {
	private static final DateFormat DATE_FORMATTER = DateFormat.getDateInstance(DateFormat.SHORT);
	private static final String[] LINES = createEmptyLines();

	static {
		LINES[1] = GUIStrings.getString("StatementScreen.USER_TITLE_LINE_1");
		LINES[2] = "";
		LINES[4] = GUIStrings.getString("StatementScreen.USER_TITLE_LINE_2");
		// The empty entries at indices 6 to 12 center and clear rows 7 to 13, which are the rows
		// the transaction list and the error messages use.
		LINES[6] = "";
		LINES[7] = "";
		LINES[8] = "";
		LINES[9] = "";
		LINES[10] = "";
		LINES[11] = "";
		LINES[12] = "";
		LINES[14] = formatTwoColumns(GUIStrings.getString("StatementScreen.USER_CANCEL"),
				GUIStrings.getString("StatementScreen.USER_BACK"));
	}

	protected boolean waitingOnCall;

	StatementScreen(Account primary, Account secondary) {
		super(LINES, primary, secondary);
	}

	@Override
	protected void activated() {
		Calendar end = Calendar.getInstance();
		// The start date is a clone, so subtracting seven days leaves end at the current time.
		Calendar start = (Calendar) end.clone();
		start.add(Calendar.DATE, -7);

		atm.getConsole().setText(
				"(" + GUIStrings.getString("AccountType.USER_" + primary.getType().getValue()) + ")",
				3);
		waitingOnCall = true;
		new GetTransactionsCall(this, primary.getId(), start, end).invoke();
	}

	@Override
	void handleLeftButton4() {
		atm.setScreen(new InitScreen());
	}

	@Override
	void handleRightButton4() {
		atm.setScreen(new MainScreen(primary, secondary));
	}

	public void handleResult(Object result) {
		Transaction[] transactions = (Transaction[]) result;
		if (transactions == null || transactions.length == 0) {
			atm.getConsole().setText(GUIStrings.getString("StatementScreen.USER_NOTHING_FOUND"),
					7);
		} else {
			StringBuilder buffer = new StringBuilder(36);
			// The cap of seven keeps the list on rows 7 to 13. With ten transactions, only the
			// first seven in array order are shown.
			int cutoff = StrictMath.min(transactions.length, 7);
			for (int loop = 0, line = 7; loop < cutoff; loop++) {
				String desc = transactions[loop].getDescription();
				// Descriptions longer than 18 characters are cut to fit the %-18s column.
				if (desc.length() > 18) {
					desc = desc.substring(0, 18);
				}
				BigDecimal balance = transactions[loop].getAmount();
				String balanceText = BalanceScreen.MONEY_FORMATTER.format(balance);
				String dateText = DATE_FORMATTER.format(transactions[loop].getDate().getTime());
				String s;
				// Amounts above zero use an 11-wide column, giving 8+1+18+1+11 = 39 characters.
				// Zero and negative amounts use 12 and fill the 40-character screen width. These
				// widths are minimums, so longer dates or amounts are not cut.
				if (balance.floatValue() > 0f) {
					s = String.format("%8s %-18s %11s", dateText, desc, balanceText);
				} else {
					s = String.format("%8s %-18s %12s", dateText, desc, balanceText);
				}
				buffer.append(s);
				atm.getConsole().setLeftJustifiedText(buffer.toString(), line++);
				buffer.setLength(0);
			}
		}
		waitingOnCall = false;
	}

	public void webServiceCallFailed(String message) {
		atm.getConsole().centerJustify(7);
		atm.getConsole().setText(GUIStrings.getString("StatementScreen.USER_ERROR"),
				7);
		atm.getConsole().centerJustify(8);
		atm.getConsole().setText(GUIStrings.getErrorMessage(message), 8);
		waitingOnCall = false;
	}
}
