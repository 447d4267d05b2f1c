package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Account;

import java.math.BigDecimal;

/**
 * Super class for screens which allow a user to enter a pre-defined or custom dollar amount which
 * is collected as a <code>BigDecimal</code>.
 * <p/>
 * @suppress Class is package protected
 */
abstract class CustomAmountScreen extends BaseAccountScreen
	{
	/**
	 * Scale two keeps the cents digits, so BigDecimal equals() treats these as distinct from
	 * values such as new BigDecimal("100").
	 */
	private static final BigDecimal ONE_HUNDRED = new BigDecimal("100.00");
	private static final BigDecimal FIFTY = new BigDecimal("50.00");
	private static final BigDecimal FORTY = new BigDecimal("40.00");
	private static final BigDecimal TWENTY = new BigDecimal("20.00");
	private static final BigDecimal TEN = new BigDecimal("10.00");

	/**
	 * The type of action being performed.
	 */
	private String action;

	/**
	 * Indicates a call to the web service has been made and we are waiting for result.
	 */
	protected boolean waitingOnCall;

	/**
	 * Adds the set of lines which describe the suggested amounts to an array of Strings.
	 */
	protected static void addAmountLines(String[] lines)
		{
		// Rows 5, 8, 11 and 14 line up with the left and right button pairs 1 to 4, so each label
		// sits beside the button whose handler uses the same amount or action.
		lines[5] = formatTwoColumns(BalanceScreen.MONEY_FORMATTER.format(ONE_HUNDRED),
			BalanceScreen.MONEY_FORMATTER.format(FORTY));
		lines[8] = formatTwoColumns(BalanceScreen.MONEY_FORMATTER.format(FIFTY),
			BalanceScreen.MONEY_FORMATTER.format(TWENTY));
		lines[11] = formatTwoColumns(GUIStrings.getString("CustomAmountScreen.USER_BACK"),
			BalanceScreen.MONEY_FORMATTER.format(TEN));
		lines[14] = formatTwoColumns(GUIStrings.getString("CustomAmountScreen.USER_CANCEL"),
			GUIStrings.getString("CustomAmountScreen.USER_OTHER"));
		}

	/**
	 * Prevents direct instantiation; for use by subclasses.
	 */
	protected CustomAmountScreen(String[] lines, Account primary, Account secondary, String action)
		{
		super(lines, primary, secondary);
		this.action = action;
		this.waitingOnCall = false;
		}

	/**
	 * The method to invoke once an amount has been entered; the amount is specified as a BigDecimal.
	 */
	abstract void amountEntered(BigDecimal amount);

	// Overrides
	void handleLeftButton1()
		{
		// Every button is ignored while a deposit or similar call is pending, so a second press
		// cannot start a second call before the result arrives.
		if (! this.waitingOnCall)
			{
			amountEntered(ONE_HUNDRED);
			}
		}

	// Overrides
	void handleLeftButton2()
		{
		if (! this.waitingOnCall)
			{
			amountEntered(FIFTY);
			}
		}

	// Overrides
	void handleLeftButton3()
		{
		if (! this.waitingOnCall)
			{
			this.atm.setScreen(new MainScreen(this.primary, this.secondary));
			}
		}

	// Overrides
	void handleLeftButton4()
		{
		if (! this.waitingOnCall)
			{
			this.atm.setScreen(new InitScreen());
			}
		}

	// Overrides
	void handleRightButton1()
		{
		if (! this.waitingOnCall)
			{
			amountEntered(FORTY);
			}
		}

	// Overrides
	void handleRightButton2()
		{
		if (! this.waitingOnCall)
			{
			amountEntered(TWENTY);
			}
		}

	// Overrides
	void handleRightButton3()
		{
		if (! this.waitingOnCall)
			{
			amountEntered(TEN);
			}
		}

	// Overrides
	void handleRightButton4()
		{
		if (! this.waitingOnCall)
			{
			// This screen is passed along so the other amount screen can hand its entered value
			// back through amountEntered.
			this.atm.setScreen(new OtherAmountScreen(this, this.getDisplayType(), this.action));
			}
		}
	}
