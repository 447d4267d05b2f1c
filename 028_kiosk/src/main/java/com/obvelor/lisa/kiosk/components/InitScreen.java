package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.DeleteTokenCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;

/**
 * Special startup screen which always shows at power on. It ensures that a new instance of the
 * Application cleans out any leftover use of a login token from a public terminal.
 * <p/>
 * @suppress Class is package protected
 */
final class InitScreen extends Screen
	implements ResultHandler
	{
	/**
	 * The lines to display when this <code>Screen</code> is visible.
	 */
	private static final String[] LINES = createEmptyLines();

	static
		{
		LINES[3] = GUIStrings.getString("InitScreen.USER_TITLE");
		LINES[7] = "";
		LINES[8] = "";
		}

	/**
	 * Creates a new <code>InitScreen</code> instance.
	 */
	InitScreen()
		{
		super(LINES);
		}

	// Overrides
	protected void activated()
		{
		if (DeleteTokenCall.hasATMToken())
			{
			this.atm.getConsole().setText(GUIStrings.getString("InitScreen.USER_ACTIVATED_MSG"), 8);
			this.atm.getConsole().setText(null, 9);
			this.atm.getConsole().setText(null, 15);

			// Delete the leftover token
			this.canRetryCall = false;
			new DeleteTokenCall(this, true).invoke();
			}
		else
			{
			// Go onto the next screen
			this.atm.setScreen(new SignonScreen());
			}
		}

	// Corresponds to DeleteTokenCall
	public void handleResult(Object result)
		{
		// Any result other than Boolean.TRUE, including null, is shown as a failure with the retry
		// option.
		if (Boolean.TRUE.equals(result))
			{
			// Go onto the welcome screen
			this.atm.setScreen(new WelcomeScreen());
			}
		else
			{
			webServiceCallFailed(GUIStrings.getString("InitScreen.USER_WEB_SERVICE_CALL_FAILED"));
			}
		}

	public void webServiceCallFailed(String message)
		{
		this.atm.getConsole().setText(GUIStrings.getString("InitScreen.USER_COMMUNICATION_ERROR"), 8);
		this.atm.getConsole().setText(GUIStrings.getErrorMessage(message), 9);
		this.atm.getConsole().setText(GUIStrings.getString("InitScreen.USER_RETRY"), 15);
		this.atm.getConsole().rightJustify(15);
		this.canRetryCall = true;
		}

	/**
	 * Retry logic whenever an error occurs trying to delete the ATM token.
	 */
	private boolean canRetryCall;

	// Overrides
	void handleRightButton4()
		{
		if (this.canRetryCall)
			{
			// A retry re-runs activated(), which checks again for a token and may move on to
			// sign-on if none is left.
			this.activated();
			}
		}
	}
