package com.obvelor.lisa.ext.trilead.xterm;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.TestExec;
import com.trilead.ssh2.Session;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A terminal window on an SSH login shell: the shell's output is shown as it comes, each line typed
 * in the field below is sent to the shell. In mode 2 (terminal command) typed lines are first
 * expanded against the test's state. Closing the window ends the shell.
 */
public class XtermUI extends JDialog {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog("com.obvelor.lisa.ext.ssh");

	public static final int MODE_LAUNCH = 1;
	public static final int MODE_COMMAND = 2;

	private final JTextArea screen = new JTextArea(24, 80);
	private final JTextField input = new JTextField();

	private Session session;
	private String hostname;
	private int mode;
	private TestCaseInfo tci;

	private String sshAuth;
	private String sshErrorNode;
	private String sshHostname;
	private String sshMode;
	private String sshPassword;
	private String sshPrivateKey;
	private String sshPrivateKeyPassword;
	private String sshUsername;

	public XtermUI(Frame owner) {
		super(owner, false);
		screen.setEditable(false);
		screen.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(screen), BorderLayout.CENTER);
		getContentPane().add(input, BorderLayout.SOUTH);
		input.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				send(input.getText());
				input.setText("");
			}
		});
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				stopEngine();
			}
		});
		pack();
	}

	/** Takes the session to run the shell on; the earlier one, if any, is ended. */
	public void loadEngine(String hostname, String username, String auth, Session session) {
		stopEngine();
		this.hostname = hostname;
		this.session = session;
	}

	/** Starts the login shell and shows its output. */
	public void startEngine(int mode, TestCaseInfo tci) throws IOException {
		this.mode = mode;
		this.tci = tci;
		setTitle(sshUsername + "@" + sshHostname);
		screen.setText("");
		final Session sess = session;
		sess.requestDumbPTY();
		sess.startShell();
		final InputStream out = sess.getStdout();
		Thread reader = new Thread("xterm " + hostname) {
			public void run() {
				byte[] buf = new byte[4096];
				try {
					int n;
					while ((n = out.read(buf)) >= 0) {
						final String text = new String(buf, 0, n);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								screen.append(text);
								screen.setCaretPosition(screen.getDocument().getLength());
							}
						});
					}
				} catch (IOException e) {
					log.debug("Terminal output ended", e);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void send(String line) {
		if (session == null)
			return;
		if (mode == MODE_COMMAND && tci != null) {
			TestExec ts = tci.getTestExec();
			if (ts != null)
				line = ts.parseInState(line);
		}
		try {
			OutputStream in = session.getStdin();
			in.write((line + "\n").getBytes());
			in.flush();
		} catch (IOException e) {
			screen.append("\n" + e.getMessage() + "\n");
		}
	}

	private void stopEngine() {
		if (session != null) {
			session.close();
			session = null;
		}
	}

	public void setSshAuth(String sshAuth) { this.sshAuth = sshAuth; }
	public String getSshAuth() { return sshAuth; }
	public void setSshErrorNode(String sshErrorNode) { this.sshErrorNode = sshErrorNode; }
	public String getSshErrorNode() { return sshErrorNode; }
	public void setSshHostname(String sshHostname) { this.sshHostname = sshHostname; }
	public void setSshMode(String sshMode) { this.sshMode = sshMode; }
	public String getSshMode() { return sshMode; }
	public void setSshPassword(String sshPassword) { this.sshPassword = sshPassword; }
	public String getSshPassword() { return sshPassword; }
	public void setSshPrivateKey(String sshPrivateKey) { this.sshPrivateKey = sshPrivateKey; }
	public String getSshPrivateKey() { return sshPrivateKey; }
	public void setSshPrivateKeyPassword(String sshPrivateKeyPassword) { this.sshPrivateKeyPassword = sshPrivateKeyPassword; }
	public String getSshPrivateKeyPassword() { return sshPrivateKeyPassword; }
	public void setSshUsername(String sshUsername) { this.sshUsername = sshUsername; }
}
