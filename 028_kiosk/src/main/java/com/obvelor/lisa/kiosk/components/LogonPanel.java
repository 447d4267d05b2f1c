package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.DeleteTokenCall;
import com.obvelor.lisa.kiosk.ws.GetTokenCall;
import com.obvelor.lisa.kiosk.ws.GetUserCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;
import com.obvelor.lisa.kiosk.ws.Role;
import com.obvelor.lisa.kiosk.ws.User;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The logon panel displays how someone gains access to the back office utility.
 * <p/>
 * @suppress Class is package protected
 */
final class LogonPanel extends JPanel
	implements ResultHandler, ActionListener
	{
	/**
	 * The back office instance which is querying for access.
	 */
	private BackOffice backOffice;

	/**
	 * The user id to be authenticated.
	 */
	private JTextField userId;

	/**
	 * The password of the user to authenticate.
	 */
	private JPasswordField password;

	/**
	 * The button to press to authenticate.
	 */
	private JButton logon;

	/**
	 * Indicates which call is being made to the web service.
	 */
	private Call call;

	/**
	 * Creates a new <code>LogonPanel</code> instance.
	 * <p/>
	 * @param backOffice The back office instance which is querying for access.
	 */
	LogonPanel(BackOffice backOffice)
		{
		super(new GridBagLayout());
		this.backOffice = backOffice;

		this.userId = new JTextField(10);
		this.password = new JPasswordField(10);
		this.logon = new JButton(GUIStrings.getString("LogonPanel.USER_LOGIN"));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets.bottom = 4;
		this.add(new JLabel(GUIStrings.getString("LogonPanel.USER_USER_ID"), SwingConstants.RIGHT), gbc);
		gbc.gridx ++;
		gbc.insets.left = 4;
		this.add(this.userId, gbc);
		gbc.gridx = 0;
		gbc.gridy ++;
		gbc.insets.left = 0;
		this.add(new JLabel(GUIStrings.getString("LogonPanel.USER_PASSWORD"), SwingConstants.RIGHT), gbc);
		gbc.gridx ++;
		gbc.insets.left = 4;
		this.add(this.password, gbc);
		gbc.gridy ++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets.left = 0;
		gbc.insets.bottom = 0;
		this.add(this.logon, gbc);

		// Pressing Enter in either field starts a logon the same way as clicking the button.
		this.userId.addActionListener(this);
		this.password.addActionListener(this);
		this.logon.addActionListener(this);
		}

	/**
	 * Clears out the user id and password fields; positions focus on the user id.
	 */
	void activated()
		{
		this.userId.setText(null);
		this.password.setText(null);
		this.userId.requestFocus();
		}

	// Corresponds to the logon ActionListener
	public void actionPerformed(ActionEvent event)
		{
		String id = this.userId.getText().trim();
		// The password is trimmed, so leading or trailing spaces are never sent.
		String pwd = new String(this.password.getPassword()).trim();
		String message = null;
		if (id.length() == 0)
			{
			message = GUIStrings.getString("LogonPanel.USER_USER_ID_NOT_ENTERED");
			}
		else if (pwd.length() == 0)
			{
			message = GUIStrings.getString("LogonPanel.USER_PASSWORD_NOT_ENTERED");
			}

		if (message == null)
			{
			// The inputs stay disabled until the chain of calls ends in success or failure, which
			// prevents overlapping calls.
			this.setComponentsEnabled(false);
			// Go about getting a token
			this.call = Call.GET_TOKEN;
			new GetTokenCall(this, id, pwd, false).invoke();
			}
		else
			{
			JOptionPane.showMessageDialog(this, message, GUIStrings.getString("LogonPanel.USER_ENTRY_ERROR"), JOptionPane.ERROR_MESSAGE);
			}
		}

	/**
	 * Enables and disables the fields used to enter logon info.
	 * <p/>
	 * @param state true if the fields should be editable; false if not.
	 */
	private void setComponentsEnabled(boolean state)
		{
		this.userId.setEnabled(state);
		this.password.setEnabled(state);
		this.logon.setEnabled(state);
		}

	public void handleResult(Object result)
		{
		// The call field decides how each result is read; its order is GET_TOKEN, then GET_USER,
		// then DELETE_TOKEN only for non-admins.
		switch (this.call)
			{
			case GET_TOKEN:
				if (result == null)
					{
					webServiceCallFailed(GUIStrings.getString("LogonPanel.USER_LOGIN_INVALID"));
					}
				else
					{
					// Check to make sure the user is an administrator role
					String id = this.userId.getText().trim();
					this.call = Call.GET_USER;
					new GetUserCall(this, id).invoke();
					}
				break;

			case GET_USER:
				User user = (User) result;
				if (! Role.ADMIN.equals(user.getRoleKey()))
					{
					// A non-admin user's token is deleted before the error is shown, so no token
					// is left behind from a login that was refused.
					this.call = Call.DELETE_TOKEN;
					new DeleteTokenCall(this, false).invoke();
					}
				else
					{
					this.setComponentsEnabled(true);
					this.call = null;
					this.backOffice.showAdminPanel();
					}
				break;

			case DELETE_TOKEN:
				webServiceCallFailed(GUIStrings.getString("LogonPanel.USER_NOT_ADMIN"));
				break;
			}
		}

	public void webServiceCallFailed(String message)
		{
		// Matching service exceptions for a bad user or password are replaced with a single
		// generic message. A null message would throw here.
		if (GUIStrings.getString("LogonPanel.USER_INVALID_USER_PASSWORD_EXCEPTION").equals(message) ||
			(message.startsWith(GUIStrings.getString("LogonPanel.USER_INVALID_USER_EXCEPTION_STARTSWITH")) &&
			 message.endsWith(GUIStrings.getString("LogonPanel.USER_INVALID_USER_EXCEPTION_ENDSWITH"))))
			{
			message = GUIStrings.getString("LogonPanel.USER_USERID_PASSWORD_INVALID");
			}
		JOptionPane.showMessageDialog(this, message, GUIStrings.getString("LogonPanel.USER_LOGIN_ERROR"), JOptionPane.ERROR_MESSAGE);
		this.setComponentsEnabled(true);
		this.call = null;
		this.userId.requestFocus();
		}

	/**
	 * Identifies the web service call which is currently underway. The calls are chained.
	 */
	private static enum Call
		{
		GET_TOKEN, GET_USER, DELETE_TOKEN
		}
	}
