/*
 * Top-level window that hosts the agent console: it picks a look and feel, builds an AgentConsole,
 * adds an About entry to that console's last menu, and takes the console's icon and title. The
 * look and feel is set before the AgentConsole is created so that the new components are built
 * with it. Any exception while setting it is ignored and the default look and feel stays. Closing
 * the window disposes it.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.utils.VersionUtils;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Frame for Console
 */
public class ConsoleFrame extends JFrame {

    public ConsoleFrame() throws InvocationTargetException,
            InterruptedException {
        super();
        try {
        	// Nimbus needs JRE 1.6.0_10 or later
        	if ((VersionUtils.getMinorVersion() > 5 && VersionUtils.getRevision() > 9) || VersionUtils.getMinorVersion() > 6) {
        		UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
        	}
        	else {
	            System.out.println("JRE 1.6.0_10 or greater is required to run the Acme TraceKit...");
	            if (VersionUtils.isWindows()) {
	                UIManager.setLookAndFeel(new WindowsLookAndFeel());
	            }
        	}
        } catch (Exception e) {
        }
        AgentConsole ac = new AgentConsole(true);
        configureMenuBar(ac);
        setContentPane(ac);
        setIconImage(AgentConsole.LISA_ICON.getImage());
        setTitle(ac.getTitle());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    /**
     * Treats the last menu of the console's menu bar as the help menu and appends a separator and
     * an About item that opens the splash dialog.
     */
    protected void configureMenuBar(AgentConsole ac) {
        JMenuBar menuBar = ac.getMenuBar();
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
    }

    /**
     * Shows a modal information dialog with the client icon, blocking the event thread until it is
     * dismissed.
     */
    protected void showSplashScreen()
    {
        JOptionPane.showMessageDialog(this, "Acme TraceKit",
                "Copyright Acme 2014", JOptionPane.INFORMATION_MESSAGE, AgentConsole.getIcon("client.png"));
    }

}
