/*
 * Hosts an AgentConsole as a closable app tab. The most recently created console is also kept in a
 * static field that every panel shares. Closing, whether from the file menu or through closePanel,
 * removes the panel's children and asks the master to drop its tab.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.remote.client.dev.AgentConsole;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;

import javax.swing.JMenuItem;

public class DevConsolePanel extends LisaGuiPanel
{
	private static AgentConsole s_console;

	public DevConsolePanel (String brokerUrl, String dbinfo[])
	{
		setLayout(new BorderLayout());
		AgentConsole console = null;
		try
		{
			// If creation fails, the error is printed and no console is added.
			console = new AgentConsole(false, brokerUrl, dbinfo);
			// The static field is set only on success, so a failed creation leaves the console
			// from an earlier panel in place.
			s_console = console;
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		// When construction failed, the panel stays empty but is still usable as a tab.
		if (console != null)
			add(console, BorderLayout.CENTER);
	}

	public String getAppName ()
	{
		return "Dev Console";
	}

	protected boolean hasChanged ()
	{
		return false;
	}

	public boolean isRegistryDependent ()
	{
		return true;
	}

	public boolean closePanel (boolean mustClose)
	{
		// Closes without checking mustClose; destroy() runs only after the tab has already been
		// removed.
		close();
		destroy();
		return false;
	}

	public boolean permissionToExit ()
	{
		return true;
	}

	public String getContextHelpPage ()
	{
		return null;
	}

	public void setupFileMenu (JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close)
	{
		// now enable close
		open.setEnabled(false);
		save.setEnabled(false);
		saveAs.setEnabled(false);
		close.setEnabled(true);
		// Selecting Close in the file menu runs the same close() path as closePanel, minus the
		// destroy() call.
		close.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e)
			{
				close();
			}
		});
	}

	private void close ()
	{
		removeAll();
		master.removeAppPaneTab(this);
	}
}
