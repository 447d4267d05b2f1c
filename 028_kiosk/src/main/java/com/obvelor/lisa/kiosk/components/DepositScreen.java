package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Account;
import com.obvelor.lisa.kiosk.ws.DepositMoneyCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Screen where the user provides a custom deposit amount.
 * <p/>
 * @suppress Class is package protected
 */
final class DepositScreen extends CustomAmountScreen
	implements ResultHandler
	{
	/**
	 * Parses date values in the format used for web service communications: yyyy-MM-dd'T'HH:mm:ss.SSSZ
	 */
	private static final DateFormat WS_DATE_PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Formats a date using the <code>DateFormat.LONG</code> style for both date and time.
	 */
	private static final DateFormat DISPLAY_FORMATTER = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

	/**
	 * The lines to display when this <code>Screen</code> is visible.
	 */
	private static final String[] LINES = createEmptyLines();

	static
		{
		// Amount lines go in first; the title rows set after them are rows 1 to 3 and do not
		// overlap.
		addAmountLines(LINES);
		LINES[1] = GUIStrings.getString("DepositScreen.USER_TITLE_LINE_1");
		LINES[2] = "";
		LINES[3] = GUIStrings.getString("DepositScreen.USER_TITLE_LINE_2");
		}

	/**
	 * The amount of the deposit entered by the user.
	 */
	private BigDecimal amount;

	/**
	 * Creates a new <code>DepositScreen</code> instance.
	 */
	DepositScreen(Account primary, Account secondary)
		{
		super(LINES, primary, secondary, GUIStrings.getString("DepositScreen.USER_DEPOSIT"));
		}

	// Overrides
	protected void activated()
		{
		// Hide amount field
		this.atm.setAmountFieldVisible(false);
		this.atm.getConsole().setText("(" + GUIStrings.getString("AccountType.USER_" + this.primary.getType().getValue()) + ")", 3);
		}

	// Overrides
	void amountEntered(BigDecimal amount)
		{
		this.amount = amount;
		// Set before invoke so that any button press during the call is ignored; both the result
		// and the failure callback clear it again.
		this.waitingOnCall = true;
		new DepositMoneyCall(this, this.primary.getId(), GUIStrings.getString("DepositScreen.USER_ATM_DEPOSIT"), amount).invoke();
		}

	// Corresponds to web service call
	public void handleResult(Object result)
		{
		String text = result.toString();
		// The timestamp is taken to be the last space-separated token of the result; with no
		// space, lastIndexOf gives -1 and p becomes 0, so the whole text is parsed.
		int p = text.lastIndexOf(' ') + 1;
		String extra = null;
		// Any parse or format failure leaves extra null, and the completion screen is still shown,
		// just without the timestamp line.
		try
			{
			// WS_DATE_PARSER is a shared SimpleDateFormat, which is not thread safe; this relies
			// on results being handled one at a time.
			Date ts = WS_DATE_PARSER.parse(text.substring(p).trim());
			extra = MessageFormat.format(GUIStrings.getString("DepositScreen.USER_SUCCESSFUL_DEPOSIT"), DISPLAY_FORMATTER.format(ts));
			}
		catch (Throwable th)
			{
			}

		this.waitingOnCall = false;
		this.atm.setScreen(new CompleteScreen(this, GUIStrings.getString("DepositScreen.USER_DEPOSIT"), this.amount, extra));
		}

	public void webServiceCallFailed(String message)
		{
		this.waitingOnCall = false;
		this.atm.setScreen(new ErrorResultScreen(this, GUIStrings.getString("DepositScreen.USER_DEPOSIT"), message));
		}
	}
