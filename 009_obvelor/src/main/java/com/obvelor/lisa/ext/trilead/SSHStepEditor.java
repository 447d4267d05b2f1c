/*
 * A Swing editor for an SSH test step, which loads its fields from the SSHStep stored on the node
 * under "lisa.sshstep.key" in display() and writes them back in save(). The four buttons each call
 * testButton with a mode constant. testButton reads the fields and resolves them against the
 * test's state with parseInState, then validates them. It then runs a callback in a processing
 * dialog: the callback opens a connection through makeConnection, then runs a command, reports the
 * connection test, or hands a session to the single shared XtermUI. The conn field is shared:
 * makeConnection sets it and the callback reads it right after. The GUI is built lazily on the
 * first display() call, so display() must run before save() or a test button can work.
 */
package com.obvelor.lisa.ext.trilead;

import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.ext.trilead.xterm.XtermUI;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.MutableGridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** An editor for the SSHStep */
public class SSHStepEditor extends CustomEditor {

	private static final long serialVersionUID = -580321237042596823L;
	/**
	 * Used only by testButton, to log a cancelled dialog at info level and a failed run at debug
	 * level.
	 */
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.ext.ssh");
	
	/** Execution modes for the test buttons: connection test, SSH command, terminal launch and terminal command. */
	public static int EXEC_TEST_CONN_ONLY = 1;
	public static int EXEC_SSH_CMD = 2;
	public static int EXEC_LAUNCH_TERM = 3;
	public static int EXEC_TERM_CMD = 4;
	
	/** GUI object declarations. */
	private JPanel editor;
    /**
     * Shows the node's stored response. display() and the end of every testButton run refresh it
     * through setNodeInfo.
     */
    private ViewResultMasterPanel results;
    private PrefillCombo usernameCB;
    private JPasswordField passwordCB;
    private PrefillCombo hostCB;
    private PrefillCombo portCB;
    private JComboBox authCB;
    private PrefillCombo privateKeyCB;
    private JPasswordField privateKeyPassCB;
    /**
     * Its listener decides which command fields and buttons are enabled, so the selected mode also
     * decides which test buttons can be pressed.
     */
    private JComboBox modeCB;
    private PrefillCombo nonIntCommandCB;
    private PrefillCombo intExpectCB;
    private PrefillCombo intCommandCB;
    private PrefillCombo intExpectAfterCB;
    private NodeListDropdown onError;
    private JButton execB;
    private JButton launchTermB;
    private JButton execTermB;
    
    /** The non-GUI object declarations. */
    private XtermUI lisaTerminal;
    /**
     * Holds the connection from the latest makeConnection call. The testButton callback reads it
     * immediately after that call returns.
     */
    private Connection conn;
    
    /** Right then.  Here is where we do all the GUI setup. */
	private void setup() {
		 // The order matters: setupEditor creates editor and setupResponseEditor creates results,
		 // and both must be assigned before the add calls below place them in the layout.
		 setupEditor();
         setupResponseEditor();
         setLayout(new BorderLayout());
         add(editor, BorderLayout.NORTH);
         add(results, BorderLayout.CENTER);
	}
	
	/** We're just setting up the editor portion of the GUI.  The response editing is below. */
	private void setupEditor() {
        usernameCB = new PrefillCombo(getClass().getName() + ".user", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        passwordCB = new JPasswordField();
        hostCB = new PrefillCombo(getClass().getName() + ".host", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        portCB = new PrefillCombo(getClass().getName() + ".port", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        privateKeyCB = new PrefillCombo(getClass().getName() +  ".private", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        // The key fields start disabled to match the default password scheme. The authCB listener
        // below enables them only for the public-key choice.
        privateKeyCB.setEnabled(false);
        privateKeyPassCB = new JPasswordField();
        privateKeyPassCB.setEnabled(false);
        authCB = new JComboBox<>(TrileadConnectionFactory.AUTH_TYPES);
        authCB.setEditable(false);
        authCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selected item is compared with this exact text, so any other authentication
				// entry leaves both key fields disabled.
				if( authCB.getSelectedItem().equals("Authenticate with Public Key") ) {
					privateKeyCB.setEnabled(true);
					privateKeyPassCB.setEnabled(true);
				} else {
					privateKeyCB.setEnabled(false);
					privateKeyPassCB.setEnabled(false);
				}
			}
		});
        modeCB = new JComboBox<>(SSHStep.MODE_ARR);
        modeCB.setEditable(false);
        modeCB.setEnabled(true);
        // This listener uses fields that are assigned further down in setupEditor. It only works
        // because it runs on later action events, after setup has finished.
        modeCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The interactive shell mode enables the expect fields, the interactive command
				// and both terminal buttons. Every other mode enables only the SSH command field
				// and its test button.
				if (modeCB.getSelectedItem().equals("Interactive Login Shell")) {
					nonIntCommandCB.setEnabled(false);
					intCommandCB.setEnabled(true);
					intExpectCB.setEnabled(true);
					execB.setEnabled(false);
					intExpectAfterCB.setEnabled(true);
					launchTermB.setEnabled(true);
					execTermB.setEnabled(true);
				} else {
					nonIntCommandCB.setEnabled(true);
					intCommandCB.setEnabled(false);
					intExpectCB.setEnabled(false);
					execB.setEnabled(true);
					intExpectAfterCB.setEnabled(false);
					launchTermB.setEnabled(false);
					execTermB.setEnabled(false);
				}
			}
		});
        nonIntCommandCB = new PrefillCombo(getClass().getName() + ".command", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        intExpectCB = new PrefillCombo(getClass().getName() + ".expect", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        // These initial enabled states match the non-interactive branch of the modeCB listener,
        // which display() selects when the step has no mode.
        intExpectCB.setEnabled(false);
        intCommandCB = new PrefillCombo(getClass().getName() + ".intCommand", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        intCommandCB.setEnabled(false);
        intExpectAfterCB = new PrefillCombo(getClass().getName() + ".expectAfter", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
		intExpectAfterCB.setEnabled(false);
        onError = new NodeListDropdown(false, true);
        // Empty is disallowed here, and isEditorValid also rejects a missing current node before
        // any test runs.
        onError.setAllowEmpty(false);
        onError.setAllowProperty(true);
        
        JButton testConnB = new JButton("Test Connection");
        testConnB.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent event) {
            	testButton(EXEC_TEST_CONN_ONLY);
            }
        });
        JPanel testConnHolder = new JPanel(new FlowLayout(FlowLayout.LEFT));
        testConnHolder.add(testConnB);
        
        execB = new JButton("Test SSH Command");
        execB.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
        		testButton(EXEC_SSH_CMD);
        	}
        });
        JPanel testExecHolder = new JPanel(new FlowLayout(FlowLayout.LEFT));
        testExecHolder.add(execB);
        
        /* A single terminal instance shared by the terminal buttons */
        lisaTerminal = new XtermUI(LisaFrame.getMe());
              
        // Launch Terminal and Test Terminal Command drive the same lisaTerminal instance. Their
        // branches in testButton differ only in the number passed to startEngine.
        launchTermB = new JButton("Launch Terminal");
        launchTermB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				testButton(EXEC_LAUNCH_TERM);
			}
		});
        JPanel termButtonHolder = new JPanel(new FlowLayout(FlowLayout.LEFT));
        termButtonHolder.add(launchTermB);
        
        execTermB = new JButton("Test Terminal Command");
        execTermB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				testButton(EXEC_TERM_CMD);
			}
		});
        
        // The 9 matches the nine add calls below, one per label or button row. Likewise the 6 in
        // gpData matches its six add calls.
        MutableGridPanel gpConnect = new MutableGridPanel(9, 5);
        gpConnect.add("Username: ", new Component[] { usernameCB.getComponent() } );
        gpConnect.add("Password: ", new Component[] { passwordCB } );
        gpConnect.add("Host: ", new Component[] { hostCB.getComponent() } );
        gpConnect.add("Port: ", new Component[] { portCB.getComponent() });
        gpConnect.add("Authentication Scheme", new Component[] { authCB });
        gpConnect.add("Private Key", new Component[] { privateKeyCB.getComponent() });
        gpConnect.add("Private Key Passphrase", new Component[] { privateKeyPassCB });
        gpConnect.add("On Error: ", new Component[] { onError });
        gpConnect.add(new Component[] { testConnHolder });
        JPanel connectPanel = gpConnect.getPanel();
        connectPanel.setBorder(Borders.createGroupBox("Connection Information"));
        
        MutableGridPanel gpData = new MutableGridPanel(6, 5);
        gpData.add("Shell Mode", new Component[] { modeCB } );
        gpData.add("SSH Command: ", new Component[] { nonIntCommandCB.getComponent() } );
        gpData.add(new Component[] { testExecHolder });
        gpData.add("Expect Before:", new Component[] { intExpectCB.getComponent() });
        gpData.add("Interactive Command:", new Component[] { intCommandCB.getComponent() });
        gpData.add(new Component[] { termButtonHolder });
        JPanel dataPanel = gpData.getPanel();
        dataPanel.setBorder(Borders.createGroupBox("Command Information"));
        
        // One row with two columns: connection settings on the left and command settings on the
        // right.
        editor = new JPanel(new GridLayout(1, 2));
        editor.setBorder(Borders.createGroupBox(null));
        editor.add(connectPanel);
        editor.add(dataPanel);
	}

    /** Just setting up the response editing portion of the GUI. */
    private void setupResponseEditor() {
        results = new ViewResultMasterPanel(false, true);
    }
    
    /**
     * Opens a connection with the given settings and tests it.
     * @return true if the connection test passed
     * @throws Exception when the connection cannot be opened, so the caller shows its cause
     */
    private boolean makeConnection(String tsHostname, int tsPort, String tsUsername, String tsPassword, String tsAuth, String tsPrivateKey, String tsPrivateKeyPass) throws Exception {
		boolean bPassed = false;
		// conn is cleared first, so if getConnection throws, conn is left null instead of still
		// pointing at the previous run's connection. The exception then reaches the Throwable
		// handler in testButton.
		conn = null;
		
		conn = TrileadConnectionFactory.getConnection(tsHostname, tsPort, tsUsername, tsPassword, tsAuth, tsPrivateKey, tsPrivateKeyPass);
		bPassed = TrileadConnectionFactory.testConnection(conn);
		
		return bPassed;
	}
    
    /**
     * Raw field values are kept for the terminal setters, and state-resolved values are used to
     * connect. Validation runs only after the port has parsed, and the SSH work runs inside a
     * processing dialog.
     */
    private void testButton(final int execMode) {
        final TestNodeInfo ni = (TestNodeInfo) getController();
        final TestCaseInfo tci = ni.getTestCaseInfo();
        final TestExec ts = tci.getTestExec();
        
    	final String sshErrorNode = onError.getCurrentNodeName();
    	final String sshMode = modeCB.getSelectedItem().toString();
    	final String sshHostname = hostCB.getText();
        // parseInState resolves property references against the running test's state. The
        // unresolved sshHostname is still passed to the terminal later.
        final String tsHostname = ts.parseInState(sshHostname);
        final String sshPort = portCB.getText();
        // Parsed before validation runs; a blank or non-numeric port stops the test with a
        // message before the "Need a host" check.
        final int tsPort;
        try {
            // The trim lets padded text such as " 22 " parse as 22. Because parseInState runs
            // first, a property reference can also supply the number.
            tsPort = Integer.parseInt(ts.parseInState(sshPort).trim());
        } catch (NumberFormatException nfe) {
            LisaGuiPanel.infoMsg(this, getName(), "Need a numeric port");
            return;
        }
        final String sshUsername = usernameCB.getText();
        final String tsUsername = ts.parseInState(sshUsername);
        // getPassword returns a char array, which is turned into a String here so that it can go
        // through parseInState like the other fields.
        final String sshPassword = new String(passwordCB.getPassword());
        final String tsPassword = ts.parseInState(sshPassword);
        final String sshCommand = nonIntCommandCB.getText();
        final String tsCommand = ts.parseInState(sshCommand);
        final String sshAuth = authCB.getSelectedItem().toString();
        final String tsAuth = ts.parseInState(sshAuth);
        final String sshPrivateKey = privateKeyCB.getText();
        final String tsPrivateKey = ts.parseInState(sshPrivateKey);
        final String sshPrivateKeyPass = new String(privateKeyPassCB.getPassword());
        final String tsPrivateKeyPass = ts.parseInState(sshPrivateKeyPass);

        // The port has already been parsed at this point, so a bad port is reported before a
        // missing host or error node.
        String msg = isEditorValid();
        if (msg != null) {
            LisaGuiPanel.infoMsg(this, getName(), msg);
            return;
        }
        
        // Collects the status text built inside the callback. Text is shown after the dialog only
        // when something was appended, so a terminal launch or a zero exit code shows no message.
        final StringBuffer sb = new StringBuffer();
        
        try {
            // An exception thrown by the callback comes out of doProcessingDialog and is caught by
            // the Throwable handler below. Cancelling the dialog raises
            // ProcessingDialogCancelledException instead.
            LisaGuiPanel.doProcessingDialog(getName(), this, "Doing SSH", new ProcessingCallback() {
            	public void doCallback(final Object o) throws Throwable {
            		// A connection is made for every mode. bPassed is only consulted in the
            		// connection-test branch, so the command and terminal modes go on even when
            		// the test fails.
            		boolean bPassed = makeConnection(tsHostname, tsPort, tsUsername, tsPassword, tsAuth, tsPrivateKey, tsPrivateKeyPass);
        			
        			// If we're running an ssh command
            		if (execMode == EXEC_SSH_CMD) {
            			Session sess = null;
            			try {
            			sess = conn.openSession();
            			
            			// msg starts as stdout. For example, exit status 1 replaces it with stderr
            			// and adds "Exit code = 1" to the status, while exit status 0 keeps stdout
            			// and adds nothing.
            			SSHResult result = SSHStep.execSSHCommand(sess, tsCommand);
            			String msg = result.getStdout();
            			
            			if( result.getExitStatus() != null ) {
            				if( result.getExitStatus().intValue() != 0 ) {
            					msg = result.getStderr();
            					sb.append("SSH command completed. Exit code = " + result.getExitStatus());
            				}
            				
            				// The exit status is stored in the state only when one was returned.
            				// With a null status, stdout is kept and the not-completed message is
            				// added.
            				ts.setStateValue("ssh.last.exitstatus", result.getExitStatus());
            			} else
            				sb.append("SSH command not completed.  No exit code returned.");
            			
            			// The output becomes the node's response. The results panel shows it at
            			// the end of testButton, and save() stores it.
            			ni.setRet(msg);
            			} finally {
            				if (sess != null)
        					sess.close();
        				// The session is closed before the connection is handed back, and both
        				// happen even when the command throws.
        				TrileadConnectionFactory.cleanupConnection(conn, tsHostname, tsUsername, tsAuth, false);
            			}
        			} 
            		// If we're testing the connection.
        			else if( execMode == EXEC_TEST_CONN_ONLY ) {
        				if( bPassed ) {
        					sb.append("Connection Test Passed.");
        					// After a passing test the last argument is false. After a failed test
        					// it is true, as in the else branch.
        					TrileadConnectionFactory.cleanupConnection(conn, tsHostname, tsUsername, tsAuth, false);
        				} else {
        					sb.append("Connection Test Failed.");
        					TrileadConnectionFactory.cleanupConnection(conn, tsHostname, tsUsername, tsAuth, true);
        				}
        			}
        			// Or if we're opening the actual terminal
        			else if( execMode == EXEC_LAUNCH_TERM ) {
        				// loadEngine gets the resolved host, user and auth together with a new
        				// session on conn. The setters that follow get the raw, unresolved field
        				// text.
        				lisaTerminal.loadEngine(tsHostname, tsUsername, tsAuth, conn.openSession());
        				lisaTerminal.setSshAuth(sshAuth);
    					lisaTerminal.setSshErrorNode(sshErrorNode);
    					lisaTerminal.setSshHostname(sshHostname);
    					lisaTerminal.setSshMode(sshMode);
    					lisaTerminal.setSshPassword(sshPassword);
    					lisaTerminal.setSshPrivateKey(sshPrivateKey);
    					lisaTerminal.setSshPrivateKeyPassword(sshPrivateKeyPass);
    					lisaTerminal.setSshUsername(sshUsername);
    					// The engine is started with 1 here and 2 in the Test Terminal Command
    					// branch, and the terminal is shown only after it has started.
    					lisaTerminal.startEngine(1, tci);
        			   	lisaTerminal.setVisible(true);
        			}
        			else if( execMode == EXEC_TERM_CMD ) {
        				lisaTerminal.loadEngine(tsHostname, tsUsername, tsAuth, conn.openSession());
        				lisaTerminal.setSshAuth(sshAuth);
    					lisaTerminal.setSshErrorNode(sshErrorNode);
    					lisaTerminal.setSshHostname(sshHostname);
    					lisaTerminal.setSshMode(sshMode);
    					lisaTerminal.setSshPassword(sshPassword);
    					lisaTerminal.setSshPrivateKey(sshPrivateKey);
    					lisaTerminal.setSshPrivateKeyPassword(sshPrivateKeyPass);
    					lisaTerminal.setSshUsername(sshUsername);
    					lisaTerminal.startEngine(2, tci);
        			   	lisaTerminal.setVisible(true);
        			}
        			else {
        				// Reached only when testButton gets a mode other than the four constants.
        				sb.append("Unknown execution mode: " + execMode);
        			}
            	}
            }, true);
            
            if (sb.length() != 0)
                LisaGuiPanel.infoMsg(this, getName(),sb.toString());
        } catch (ProcessingDialogCancelledException can) {
			// A cancel is only logged. The results panel is still refreshed after the try block.
			log.info("You gave up, but the SSH will continue until it completes in the background.");
        } catch (Throwable tw) {
            log.debug("Test button threw a Throwable:", tw);
            // The Throwable is wrapped with the same "Error executing SSH" text that the error
            // dialog shows, so the cause travels with the message.
            TestRunException tre = new TestRunException("Error executing SSH:  " + tw.getMessage(), tw);
            LisaGuiPanel.errorMsg(this, getName(),"Error executing SSH:  " + tw.getMessage(), tre);
        }
        
        // Show the response.
        results.setNodeInfo(tci, ni);
    }

    /**
     * Draws the editor, setting it up on first use.  This method repopulates all of the GUI fields with the values
     * previously saved in the SSHStep.
     */
    public void display() {
        // A null usernameCB means setup has not run yet, so the GUI is built exactly once, on the
        // first display.
        if (usernameCB == null)
            setup();
        TestNodeInfo ni = (TestNodeInfo) getController();
        // This is the same attribute key that save() writes back to, so display and save work on
        // one SSHStep object.
        SSHStep ssh = (SSHStep) ni.getAttribute("lisa.sshstep.key");
        
        usernameCB.setText(ssh.getUsername());
        passwordCB.setText(ssh.getPassword());
        hostCB.setText(ssh.getHostname());
        portCB.setText(ssh.getPort());
        // A step with no stored auth falls back to password authentication. Selecting an item also
        // fires the authCB listener, which sets the key fields' enabled state.
        if (ssh.getAuth()==null)
        	authCB.setSelectedItem("Authenticate with Password");
        else
        	authCB.setSelectedItem(ssh.getAuth());
        privateKeyCB.setText(ssh.getPrivateKey());
        privateKeyPassCB.setText(ssh.getPrivateKeyPass());
        nonIntCommandCB.setText(ssh.getCommand());
        intCommandCB.setText(ssh.getIntCommand());
        intExpectCB.setText(ssh.getIntExpect());
        
        // A null mode falls back to the non-interactive command. As with authCB, the selection
        // fires the modeCB listener, which sets the enabled fields and buttons.
        if (ssh.getMode()==null) {
        	modeCB.setSelectedItem("Non-Interactive Command");
        } else {
        	modeCB.setSelectedItem(ssh.getMode());
        }
        
        // The node list must be set before a current name is chosen. An empty stored error node
        // defaults to "fail".
        onError.setList(ni.getTestCaseInfo().getNodes());
        if (!StrUtil.isEmpty(ssh.getErrorNode())) {
            onError.setCurrentNodeName(ssh.getErrorNode());
        } else {
            onError.setCurrentNodeName("fail");
        }
        
        results.setNodeInfo(ni.getTestCaseInfo(), ni);
    }

    /**
     * Validation for the GUI.  I.e. you didn't forget some field.
     */
    public String isEditorValid() {
        // This checks the raw host text, so a property reference counts as a host even if it later
        // resolves to nothing.
        if (StrUtil.isEmpty(hostCB.getText()))
            return "Need a host";
        if (onError.getCurrentNode() == null)
            return "Please provide an On Error Node";
        return null;
    }

    /**
     * Basically the inverse method of display().  Saves the node response and copies the value of each GUI field
     * into the corresponding field of the SSHStep.
     */
    public void save() {
        TestNodeInfo ni = (TestNodeInfo) getController();
        // getRet holds the last output that a test run stored through setRet, so a tested response
        // is kept with the node.
        ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getRet());
        
        SSHStep ssh = (SSHStep) ni.getAttribute("lisa.sshstep.key");
        // Fields are written back as raw text, and the port stays a String here. Property
        // references are therefore resolved only when a test runs.
        ssh.setUsername(usernameCB.getText());
        ssh.setPassword(new String(passwordCB.getPassword()));
        ssh.setHostname( hostCB.getText());
        ssh.setPort(portCB.getText());
    	ssh.setAuth(authCB.getSelectedItem().toString());
    	ssh.setPrivateKey(privateKeyCB.getText());
    	ssh.setPrivateKeyPass(new String(privateKeyPassCB.getPassword()));
        ssh.setCommand(nonIntCommandCB.getText());
        ssh.setIntCommand(intCommandCB.getText());
        ssh.setIntExpect(intExpectCB.getText());
        ssh.setMode(modeCB.getSelectedItem().toString());
        ssh.setErrorNode(onError.getCurrentNodeName());
    }
    
}
