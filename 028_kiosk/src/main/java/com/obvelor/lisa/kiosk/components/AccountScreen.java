/*
 * A Screen where the user picks checking or savings. Its text lines are filled once in a static
 * block and shared by every instance. On activation it looks up both accounts and clears console
 * rows 9 and 12 for any that are missing. Right buttons 2 and 3 open MainScreen with the chosen
 * account first and the other second, and right button 4 returns to InitScreen.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Account;
import com.obvelor.lisa.kiosk.ws.AccountType;

final class AccountScreen extends Screen
{
	/**
	 * One static array handed to every AccountScreen, so changing it affects all instances.
	 */
	private static final String LINES[] = createEmptyLines();
	private Account checking, savings;
	
	static
	{
		LINES[3] = GUIStrings.getString("AccountScreen.USER_TITLE_LINE_1");
		LINES[4] = GUIStrings.getString("AccountScreen.USER_TITLE_LINE_2");
		LINES[8] = formatRightColumn(GUIStrings.getString("AccountScreen.USER_ACCOUNT_TYPE_1"));
		LINES[11] = formatRightColumn(GUIStrings.getString("AccountScreen.USER_ACCOUNT_TYPE_2"));
		LINES[14] = formatRightColumn(GUIStrings.getString("AccountScreen.USER_CANCEL"));
	}
	
	AccountScreen()
	{
		super(LINES);
	}
	
	protected void activated()
	{
		checking = atm.getAccount(AccountType.CHECKING);
		savings = atm.getAccount(AccountType.SAVINGS);
		
		// Only a missing account's console row is cleared.
		if (checking == null) atm.getConsole().setText(null, 9);
		if (savings == null) atm.getConsole().setText(null, 12);
	}
	
	void handleRightButton2()
	{
		// Without a checking account this button does nothing. The second MainScreen argument may
		// be null when there is no savings account.
		if (checking != null)
			atm.setScreen(new MainScreen(checking, savings));
	}
	
	void handleRightButton3()
	{
		if (savings != null)
			atm.setScreen(new MainScreen(savings, checking));
	}
	
	void handleRightButton4()
	{
		atm.setScreen(new InitScreen());
	}
}
