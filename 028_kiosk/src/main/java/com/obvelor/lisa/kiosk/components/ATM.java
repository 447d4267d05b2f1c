/*
 * A Swing panel that draws an ATM face with a title strip, a column of four buttons on each side,
 * a central console and a footer. A card component and hidden password and amount fields sit over
 * it. Every side button sends a command from L1 to L4 or from R1 to R4, and actionPerformed passes
 * it to the current Screen. setScreen swaps that screen and activates it with this panel and the
 * console. Screens such as AccountScreen call back into the panel through its getters and
 * setScreen. Layout is manual: doLayout sizes the edges from their preferred sizes and lines the
 * buttons and fields up with console components 5, 8, 11, 14 and 6.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Account;
import com.obvelor.lisa.kiosk.ws.AccountType;
import com.obvelor.lisa.kiosk.ws.User;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class ATM extends JPanel implements ActionListener
{
	/**
	 * Currency format for the default locale. It renders zero and parsed amounts, and its symbol
	 * is removed from input before parsing.
	 */
	private static final NumberFormat CURRENCY_PARSER = NumberFormat.getCurrencyInstance();
	/**
	 * Checks os.name case-insensitively for "windows". When true, ButtonPanel widens its preferred
	 * width by 10 pixels.
	 */
	private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0;
	
	private Card card = new Card();
	private JPasswordField pwd = new JPasswordField();
	private JTextField amount = new JTextField();
	
	private JPanel title;
	private JPanel left;
	private Console console = new Console();
	private JPanel right;
	private JPanel footer;
	
	private Screen screen;
	
	public ATM()
	{
		// The null layout manager means children are placed only by the overridden doLayout below.
		super(null);
		
		// Each edge panel paints a slice of Console.BACKGROUND_IMAGE scaled to its own size, with
		// source coordinates measured from the image's edges.
		title = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)) {
			@Override
			protected void paintComponent(Graphics g) {
				g.drawImage(Console.BACKGROUND_IMAGE.getImage(), 0, 0, getWidth(), getHeight(),
								52, 28, Console.BACKGROUND_IMAGE.getIconWidth() - 51, 32, null);
			}
		};
		// The left and right columns are ButtonPanels, so their buttons follow the console rows
		// rather than a layout manager.
		left = new ButtonPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				g.drawImage(Console.BACKGROUND_IMAGE.getImage(), 0, 0, getWidth(), getHeight(),
							49, 28, 52, Console.BACKGROUND_IMAGE.getIconHeight() - 50, null);
			}
		};
		right = new ButtonPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				g.drawImage(Console.BACKGROUND_IMAGE.getImage(), 0, 0, getWidth(), getHeight(),
								Console.BACKGROUND_IMAGE.getIconWidth() - 51, 32,
								Console.BACKGROUND_IMAGE.getIconWidth() - 49,
								Console.BACKGROUND_IMAGE.getIconHeight() - 50, null);
			}
		};
		footer = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)) {
			@Override
			protected void paintComponent(Graphics g) {
				g.drawImage(Console.BACKGROUND_IMAGE.getImage(), 0, 0, getWidth(), getHeight(),
								52, Console.BACKGROUND_IMAGE.getIconHeight() - 50,
								Console.BACKGROUND_IMAGE.getIconWidth() - 51,
								Console.BACKGROUND_IMAGE.getIconHeight() - 51, null);
			}
		};
		
		// Title
		JLabel t1 = new JLabel(GUIStrings.getString("ATM.USER_TITLE_LINE_1")),
				t2 = new JLabel(GUIStrings.getString("ATM.USER_TITLE_LINE_2"));
		t1.setFont(Application.BOLD_TITLE_FONT);
		t1.setForeground(Color.white);
		t2.setFont(Application.PLAIN_TITLE_FONT);
		t2.setForeground(new Color(0x396DCF));
		title.add(t1);
		title.add(t2);
		// The empty border sets the title's preferred height, and doLayout reserves exactly that
		// height at the top.
		title.setBorder(BorderFactory.createEmptyBorder(24, 0, 16, 0));
		
		configureButtonPanel(left, true);
		configureButtonPanel(right, false);
		
		// The 78-pixel bottom padding makes up the footer's preferred height, and the card is
		// drawn inside that band.
		footer.setBorder(BorderFactory.createEmptyBorder(0, 0, 78, 0));
		
		// The card stays hidden until a screen calls setCardVisible(true).
		card.setVisible(false);
		
		configureTextField(pwd);
		configureTextField(amount);
		
		// Swing paints lower-index children on top, so adding the card and both fields first keeps
		// them drawn above the console they overlap.
		add(card);
		add(pwd);
		add(amount);
		add(title);
		add(console);
		add(left);
		add(right);
		add(footer);
		
		// Only double clicks count. With no user selected, a message goes to console row 8;
		// otherwise the AuthScreen takes over.
		card.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent event)
			{
				if (event.getClickCount() == 2)
				{
					if (card.getUser() == null)
						console.setText(GUIStrings.getString("ATM.USER_CARD_NOT_SELECTED"), 8);
					else
						setScreen(new AuthScreen());
				}
			}
		});
		
		setScreen(new InitScreen());
	}
	
	private void configureButtonPanel(JPanel panel, boolean left)
	{
		// Four buttons per side with ids 1 to 4 from top to bottom, matched to console rows by
		// ButtonPanel.doLayout.
		for (int id = 1; id <= 4; id++)
			createButton(panel, left, id);
	}
	
	private void createButton(JPanel panel, boolean left, int id)
	{
		JButton button = new Button(left);
		// Gives commands such as "L3" or "R1", which actionPerformed compares exactly.
		button.setActionCommand((left ? "L" : "R") + id);
		button.addActionListener(this);
		panel.add(button);
	}
	
	private void configureTextField(JTextField field)
	{
		field.setHorizontalAlignment(JTextField.CENTER);
		field.setForeground(Console.TEXT_COLOR);
		field.setCaretColor(Console.TEXT_COLOR);
		field.setFont(Console.CONSOLE_FONT);
		field.setBorder(null);
		field.setOpaque(false);
		// Fields start hidden and are shown by setPasswordFieldVisible or setAmountFieldVisible.
		field.setVisible(false);
		
		if (field instanceof JPasswordField)
			((JPasswordField) field).setEchoChar('*');
	}
	
	void setScreen(Screen next)
	{
		// The field is assigned before activate, so button events from then on reach the new
		// screen.
		screen = next;
		screen.activate(this, console);
	}
	
	Console getConsole()
	{
		return console;
	}
	
	User getUser()
	{
		return card.getUser();
	}
	
	/**
	 * Linear search that returns the first account whose type equals the argument. It returns null
	 * when no user is selected, the array is null, or nothing matches.
	 */
	Account getAccount(AccountType type)
	{
		Account accounts[] = card.getUser() == null ? null : card.getUser().getAccounts();
		Account account;
		
		if (accounts != null) for (int loop = 0; loop < accounts.length; loop++)
		{
			account = accounts[loop];
			
			if (account.getType().equals(type))
				return account;
		}
		
		return null;
	}
	
	public void userListChanged()
	{
		// Any screen other than the welcome screen is left unchanged when the user list changes.
		if (screen instanceof WelcomeScreen)
			setScreen(new InitScreen());
	}
	
	public User[] getUsers()
	{
		return card.getUsers();
	}
	
	public void setUsers(User users[])
	{
		card.setUsers(users);
	}
	
	void setCardVisible(boolean state)
	{
		card.setVisible(state);
		// Revalidating triggers doLayout, which places the card only while it is visible.
		revalidate();
		repaint();
	}
	
	void setPasswordFieldVisible(boolean state)
	{
		pwd.setVisible(state);
		
		if (state)
		{
			// The field is cleared and focused each time it is shown, so an earlier entry never
			// carries over.
			pwd.setText(null);
			pwd.requestFocus();
		}
		
		revalidate();
		repaint();
	}
	
	String getPassword()
	{
		String pw = new String(pwd.getPassword()).trim();
		// Whitespace-only or empty input gives null.
		return pw.length() == 0 ? null : pw;
	}
	
	void setAmountFieldVisible(boolean state)
	{
		amount.setVisible(state);
		
		if (state)
		{
			// Shows a zero amount without the symbol, for example "$0.00" becomes "0.00" in a
			// dollar locale.
			String amountText = CURRENCY_PARSER.format(0L);
			amountText = amountText.replace(CURRENCY_PARSER.getCurrency().getSymbol(), "");
			amount.setText(amountText);
			amount.requestFocus();
		}
		
		revalidate();
		repaint();
	}
	
	BigDecimal getAmount()
	{
		// The symbol is removed, then the rest is parsed with the locale's number format, which
		// stops at the first character it cannot read, so "12abc" parses as 12.
		String text = amount.getText().trim();
		text = text.replace(CURRENCY_PARSER.getCurrency().getSymbol(), "");
		try{
			Number parsedResult = NumberFormat.getNumberInstance().parse(text);
			// Going through toString keeps the decimal text of the Long or Double parsed, for
			// example 12.345, instead of its binary expansion.
			BigDecimal returnedResult = new BigDecimal(parsedResult.toString());
			
			// Zero and negative amounts return null and leave the field as typed.
			if (returnedResult.compareTo(new BigDecimal("0")) > 0)
			{
				// Make sure it has two places after the decimal point
				returnedResult = returnedResult.setScale(2, RoundingMode.HALF_DOWN);
				amount.setText(CURRENCY_PARSER.format(returnedResult));
				
				return returnedResult;
			}
			else
				return null;
		}catch(ParseException pe){
			// Unparseable text prints the stack trace and returns null.
			pe.printStackTrace();
			return null;
		}
	}
	public JTextField getAmountField(){
		return amount;
	}
	
	public void actionPerformed(ActionEvent event)
	{
		// Commands outside L1 to L4 and R1 to R4 are ignored.
		String command = event.getActionCommand();

		try {
			if ("L1".equals(command))
				screen.handleLeftButton1();
			else if ("L2".equals(command))
				screen.handleLeftButton2();
			else if ("L3".equals(command))
				screen.handleLeftButton3();
			else if ("L4".equals(command))
				screen.handleLeftButton4();
			else if ("R1".equals(command))
				screen.handleRightButton1();
			else if ("R2".equals(command))
				screen.handleRightButton2();
			else if ("R3".equals(command))
				screen.handleRightButton3();
			else if ("R4".equals(command))
				screen.handleRightButton4();
		}
		catch (IllegalStateException ise) {
            // An IllegalStateException from a screen handler shows its message in an error dialog
            // without a stack trace.
            JOptionPane.showMessageDialog(this, ise.getMessage(), GUIStrings.getString("ATM.USER_ERROR"), JOptionPane.ERROR_MESSAGE);
        }
        catch (Throwable th) {
            JOptionPane.showMessageDialog(this, th.getMessage(), GUIStrings.getString("ATM.USER_ERROR"), JOptionPane.ERROR_MESSAGE);
            th.printStackTrace();
        }
		
		// Gives focus back to a visible password field after the click or dialog took it.
		if (pwd.isVisible()) pwd.requestFocus();
	}
	
	public Dimension getPreferredSize()
	{
		Dimension prefTitle = title.getPreferredSize();
		Dimension prefLeft = left.getPreferredSize();
		Dimension prefConsole = console.getPreferredSize();
		Dimension prefRight = right.getPreferredSize();
		Dimension prefFooter = footer.getPreferredSize();
		// Width is left plus console plus right, and height is title plus console plus footer,
		// matching how doLayout stacks them.
		int width = prefLeft.width + prefConsole.width + prefRight.width;
		int height = prefTitle.height + prefConsole.height + prefFooter.height;
		
		return new Dimension(width, height);
	}
	
	public void doLayout()
	{
		Dimension prefTitle = title.getPreferredSize();
		Dimension prefLeft = left.getPreferredSize();
		console.getPreferredSize();
		Dimension prefRight = right.getPreferredSize();
		Dimension prefFooter = footer.getPreferredSize();
		int contentY = prefTitle.height;
		int width = getWidth(), height = getHeight();
		
		title.setBounds(0, 0, width, prefTitle.height);
		footer.setBounds(0, height - prefFooter.height, width, prefFooter.height);
		// Height left for the middle band once the title and footer are placed.
		height -= prefTitle.height + prefFooter.height;
		
		left.setBounds(0, contentY, prefLeft.width, height);
		right.setBounds(width - prefRight.width, contentY, prefRight.width, height);
		// The console takes whatever width remains between the two columns, so it stretches while
		// the columns keep their preferred width.
		width -= prefLeft.width + prefRight.width;
		console.setBounds(prefLeft.width, contentY, width, height);
		
		if (card.isVisible())
		{
			// The card is centred horizontally with its bottom 6 pixels above the panel's bottom
			// edge.
			int x = (getWidth() - card.getWidth()) / 2;
			card.setLocation(x, (getHeight() - card.getHeight()) - 6);
		}
		
		if (pwd.isVisible())
		{
			// The password and amount fields share one slot: console component 6, converted to
			// this panel's coordinates and given the same size, so the field covers that console
			// line.
			JLabel label = (JLabel) console.getComponent(6);
			Point point = SwingUtilities.convertPoint(console, label.getX(), label.getY(), this);
			pwd.setBounds(point.x, point.y,
							label.getWidth(), label.getHeight());
		}
		if (amount.isVisible())
		{
			JLabel label = (JLabel) console.getComponent(6);
			Point point = SwingUtilities.convertPoint(console, label.getX(), label.getY(), this);
			amount.setBounds(point.x, point.y,
							label.getWidth(), label.getHeight());
		}
	}
	
	/**
	 * A button column whose preferred size is the widest button, with height equal to each
	 * button's height plus 4, summed.
	 */
	private class ButtonPanel extends JPanel
	{
		public Dimension getPreferredSize()
		{
			int width = 0, height = 0;
			
			for (Component component : getComponents())
			{
				Dimension pref = component.getPreferredSize();
				width = StrictMath.max(width, pref.width);
				height += pref.height + 4;
			}
			
			if (IS_WINDOWS)
				width += 10;
			
			return new Dimension(width, height);
		}
		
		public void doLayout()
		{
			// Button i is placed 2 pixels below the top of console component indices[i] and spans
			// the panel's width. This needs at least four buttons and a console holding component
			// 14.
			for (int loop = 0; loop < indices.length; loop++)
			{
				Component button = getComponent(loop);
				Rectangle rect = console.getComponent(indices[loop]).getBounds();
				Dimension pref = button.getPreferredSize();
				int y = rect.y + 2;
					
				button.setBounds(0, y, getWidth(), pref.height);
			}
		}
	}
	
	private static final int indices[] = { 5, 8, 11, 14 };
}
