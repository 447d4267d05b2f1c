package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import java.text.MessageFormat;

/**
 * Screen which displays when a general error has occurred processing a service.
 * <p/>
 * @suppress Class is package protected
 */
final class ErrorResultScreen extends Screen
	{
	/**
	 * The lines to display when this <code>Screen</code> is visible.
	 */
	private static final String[] LINES = createEmptyLines();

	static
		{
		// Rows 2, 3 and 9 are filled in when the screen is activated, with the action, the account
		// type and the error text.
		LINES[1] = "";
		LINES[2] = "";
		LINES[5] = GUIStrings.getString("ErrorResultScreen.USER_TITLE_LINE_1");
		LINES[6] = GUIStrings.getString("ErrorResultScreen.USER_TITLE_LINE_2");
		LINES[8] = "";
		LINES[11] = formatLeftColumn(GUIStrings.getString("ErrorResultScreen.USER_BACK"));
		LINES[14] = formatLeftColumn(GUIStrings.getString("ErrorResultScreen.USER_CANCEL"));
		}

	/**
	 * The original screen to return to upon back.
	 */
	private BaseAccountScreen back;

	/**
	 * The action which caused the error.
	 */
	private String action;

	/**
	 * The error message returned by the service.
	 */
	private String error;

	/**
	 * Creates a new <code>ErrorResultScreen</code>.
	 * <p/>
	 * @param back The original screen to return to upon back.
	 * @param action The action which caused the error.
	 * @param error The error message returned by the service.
	 */
	ErrorResultScreen(BaseAccountScreen back, String action, String error)
		{
		super(LINES);
		this.back = back;
		this.action = action;
		this.error = error;
		}

	// Overrides
	protected void activated()
		{
		this.atm.getConsole().setText(MessageFormat.format(GUIStrings.getString("ErrorResultScreen.USER_ACTIVATED_MSG"), this.action), 2);
		this.atm.getConsole().setText("(" + this.back.getDisplayType() + ")", 3);
		this.atm.getConsole().setText(this.error, 9);
		}

	// Overrides
	void handleLeftButton3()
		{
		// This returns to the same screen instance that caused the error, so its amount and flags
		// are kept as they were.
		this.atm.setScreen(this.back);
		}

	// Overrides
	void handleLeftButton4()
		{
		this.atm.setScreen(new InitScreen());
		}
	}
