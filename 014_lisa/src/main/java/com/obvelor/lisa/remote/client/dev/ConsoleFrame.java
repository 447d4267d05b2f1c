package com.obvelor.lisa.remote.client.dev;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * 
 *  ConsoleFrame is the main Jframe for the developer console
 * 
 */
public class ConsoleFrame extends JFrame {

	public ConsoleFrame() throws InvocationTargetException, InterruptedException {
		AgentConsole ac = new AgentConsole(true);

		// Get the menu bar and add an "about" menu item to the "Help" menu
		configureMenuBar(ac);
		
		// Set the frame's content pane to the content pane used in AgentConsole
		setContentPane(ac);

		// Time to set some other frame attributes
		setIconImage(AgentConsole.LISA_ICON.getImage());

		setTitle(ac.getTitle());
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

	}

	/**
	 * Adds About to the last menu of the console's bar, which is taken to be the Help menu; a bar
	 * with no menus would ask for index -1.
	 */
	protected void configureMenuBar(AgentConsole ac) {
		// Get the menu bar:
		JMenuBar menuBar = ac.getMenuBar();

		// Get the bar's last (help) menu:
		int menuCount = menuBar.getMenuCount();
		JMenu helpMenu = menuBar.getMenu(menuCount - 1);
		if (helpMenu != null) {
			JMenuItem aboutMenuItem = new JMenuItem("About");
			aboutMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showSplashScreen();
				}
			});
			helpMenu.addSeparator();
			helpMenu.add(aboutMenuItem);
		}

		// Attach the menu bar to the frame:
		setJMenuBar(menuBar);
	}

	protected void showSplashScreen() {
		// The second argument is shown as the dialog's title.
		JOptionPane.showMessageDialog(this, "LISA Agent Dev Console", "Copyright Example Corp 2012",
				JOptionPane.INFORMATION_MESSAGE, AgentConsole.getIcon("client.png"));
	}
}
