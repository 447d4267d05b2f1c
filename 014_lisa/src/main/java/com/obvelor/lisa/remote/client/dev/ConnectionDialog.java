/*
 * Modal dialog for editing the broker URL of the console. The constructor shows the current broker
 * connection without its query part. Enter or OK calls commit, which normalises the text, stores
 * it and restarts the JMS, persistence and transaction connections. Only after a successful commit
 * does it retitle the console, refresh its agents and close. On an invalid URL an error box
 * appears and the dialog stays open.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Dialog for user to input the broker connection URL
 * 
 */
public class ConnectionDialog extends JDialog {
	private JTextField m_con = new JTextField();

	/**
	 * Creates the dialog
	 * 
	 * @param console
	 */
	public ConnectionDialog(final AgentConsole console) {
		super((Frame) SwingUtilities.getRoot(console), true);
		setSize(400, 90);
		setTitle("Broker URL");
		getContentPane().setLayout(new BorderLayout());

		String cn = JMSConnectionConstants.getBrokerConnection();
		if (cn.indexOf("?") != -1) {
			cn = cn.substring(0, cn.indexOf("?"));
		}

		m_con.setText(cn);
		m_con.setCaretPosition(0);
		// The whole text is preselected so typing replaces it.
		m_con.select(0, cn.length());
		getContentPane().add(m_con, BorderLayout.CENTER);
		m_con.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter runs the same sequence as OK.
					if (commit()) {
						console.resetTitle();
						((Frame) SwingUtilities.getRoot(console)).setTitle(console.getTitle());
						console.updateAgents();
						setVisible(false);
						dispose();
					}
				}
			}
		});

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (commit()) {
					console.resetTitle();
					((Frame) SwingUtilities.getRoot(console)).setTitle(console.getTitle());
					console.updateAgents();
					setVisible(false);
					dispose();
				}
			}
		});

		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});

		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.add(Box.createHorizontalGlue());
		tb.add(ok);
		tb.add(cancel);
		getContentPane().add(tb, BorderLayout.SOUTH);
	}

	private boolean commit() {
		try {
			String cn = m_con.getText();
			if (cn.indexOf("://") == -1) {
				cn = "tcp://" + cn;
			}
			URI uri = new URI(cn);
			if (uri.getPort() < 0) {
				String auth = uri.getRawAuthority();
				if (auth != null) {
					int end = cn.indexOf(auth, cn.indexOf("://")) + auth.length();
					cn = cn.substring(0, end) + ":2009" + cn.substring(end);
				} else {
					cn += ":2009";
				}
			}

			// unless embedded, clear out any pending broker process
			if (!cn.startsWith("vm://")) {
				JMSConnectionConstants.unsetBrokerProcess();
			}

			// The new URL is stored first, then the console connection is terminated and
			// reinitialised, then the persistence and transaction connections are reset.
			JMSConnectionConstants.setBrokerConnection(cn);
			JMSConsoleClient.terminateConnection();
			JMSConsoleClient.initConnection();
			PersistManager.resetConnection();
			TransactionsClient.resetConnection();
			return true;
		} catch (URISyntaxException e1) {
			// Returning false keeps the dialog open for correction.
			JOptionPane.showMessageDialog(this, "Invalid URL", "Invalid URL", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	public static void display(AgentConsole console) {
		ConnectionDialog dlg = new ConnectionDialog(console);
		Frame owner = (Frame) SwingUtilities.getRoot(console);
		// The offsets 200 and 45 are half of the 400x90 dialog size, which centres it on the owner
		// frame.
		dlg.setLocation(owner.getLocation().x + (owner.getWidth() / 2) - 200, owner.getLocation().y +
				(owner.getHeight() / 2) - 45);
		dlg.setVisible(true);
	}
}
