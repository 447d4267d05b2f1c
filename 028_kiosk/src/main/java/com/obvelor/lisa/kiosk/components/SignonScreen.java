/*
 * When shown, fetches the user list through ListUsersCall, stores it on the ATM and moves to the
 * welcome screen. On failure it shows the error and a retry label, and canRetryCall lets right
 * button 4 start the call again.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.ListUsersCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;
import com.obvelor.lisa.kiosk.ws.User;

/**
 * Screen shown while signing on, which loads the list of users.
 */
final class SignonScreen extends Screen implements ResultHandler {
	private static final String[] LINES = createEmptyLines();

	static {
		LINES[3] = GUIStrings.getString("SignonScreen.USER_TITLE_LINE_1");
		LINES[7] = "";
		LINES[8] = "";
	}

	/**
	 * Set only after a failure, so presses made before any failure or while a call is pending are
	 * ignored.
	 */
	private boolean canRetryCall;

	SignonScreen() {
		super(LINES);
	}

	@Override
	protected void activated() {
		atm.getConsole().setText("(" + GUIStrings.getString("SignonScreen.USER_ACTIVATED_MSG") + ")",
				8);
		atm.getConsole().setText(null, 9);
		atm.getConsole().setText(null, 15);
		canRetryCall = false;
		new ListUsersCall(this).invoke();
	}

	@Override
	void handleRightButton4() {
		if (canRetryCall) {
			activated();
		}
	}

	public void handleResult(Object result) {
		atm.setUsers((User[]) result);
		atm.setScreen(new WelcomeScreen());
	}

	public void webServiceCallFailed(String message) {
		atm.getConsole().setText(GUIStrings.getString("SignonScreen.USER_COMMUNICATION_ERROR"),
				8);
		atm.getConsole().setText(GUIStrings.getErrorMessage(message), 9);
		atm.getConsole().setText(GUIStrings.getString("SignonScreen.USER_RETRY"), 15);
		// Row 15 has no LINES entry, so Screen.activate never centered it; the retry label is
		// right justified here.
		atm.getConsole().rightJustify(15);
		canRetryCall = true;
	}
}
