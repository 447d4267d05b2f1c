/*
 * Swing panel that edits a CTGConfiguration's connection and SSL settings in one of two modes
 * chosen by forWizard. In wizard mode it shows the target host, target port and server-facing SSL
 * rows and hides the bind address rows; in the other mode it does the reverse. The expected call
 * order is: the constructor builds and lays out the components, activate copies the configuration
 * into the fields, and save writes the fields back and validates them. crossVerify runs after
 * setup, after activate and on each SSL checkbox toggle. It keeps the keystore fields enabled only
 * while their checkbox is selected.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.ui.VSEFileChooser;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpTransportProtocolUiHelper;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel listens only for the two keystore Select buttons; the SSL checkboxes use a separate
 * listener created in setup.
 */
final class CTGConnectionPanel extends JPanel implements ActionListener {
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	private static final Logger log = LoggerFactory.getLogger(CTGConnectionPanel.class);
	/**
	 * Preference keys handed to PrefillCombo along with LisaPrefs, one per remembered combo. The
	 * server-facing keystore combo uses a literal key instead.
	 */
	private static final String LISTEN_PORT_KEY = "vse.ctg.CTGConnectionPanel.listen";
	private static final String BIND_ADDRESS_KEY = "vse.ctg.CTGConnectionPanel.bind.address";
	private static final String TARGET_HOST_KEY = "vse.ctg.CTGConnectionPanel.host";
	private static final String TARGET_PORT_KEY = "vse.ctg.CTGConnectionPanel.port";
	private static final String CLIENT_KEY_STORE_KEY = "vse.ctg.CTGConnectionPanel.client.key.store";

	/**
	 * Both port combos offer 2006 as their only preset, and setup also puts 2006 into their text.
	 * The target host combo starts with no presets.
	 */
	private static final String[] DEF_LISTEN_PORTS = { "2006" };
	private static final String[] DEF_TARGET_HOSTS = {};
	private static final String[] DEF_TARGET_PORTS = { "2006" };

	/**
	 * Static, so every panel instance shares one chooser. It is preselected from the field's
	 * current text before each prompt.
	 */
	private static final VSEFileChooser keystoreFileChooser = new VSEFileChooser();

	private TestExec testExec;
	private CTGConfiguration configuration;
	/**
	 * Fixed at construction. It decides which rows are visible, which label key is used for the
	 * listen port, and which configuration keys activate and save touch.
	 */
	private boolean forWizard;

	private PrefillCombo listenPort;

	// used for project mode
	private PrefillCombo bindAddress;
	private JCheckBox bindOnly;

	// used for wizard
	private PrefillCombo targetHost;
	private PrefillCombo targetPort;

	private JCheckBox expectSSLFromClients;
	private PrefillCombo clientFacingSSLKeyStoreFile;
	private JPasswordField clientFacingSSLKeyStorePassword;
	private JButton clientFacingSelectKeyStoreFile;
	private JButton clientFacingVerifySSLInfo;

	// used for wizard
	private JCheckBox initiateSSLToServer;
	private PrefillCombo serverFacingSSLKeyStoreFile;
	private JPasswordField serverFacingSSLKeyStorePassword;
	private JButton serverFacingSelectKeyStoreFile;
	private JButton serverFacingVerifySSLInfo;
	
	
	CTGConnectionPanel(TestExec testExec, CTGConfiguration configuration, boolean forWizard) {
		this.testExec = testExec;
		this.configuration = configuration;
		this.forWizard = forWizard;
		setup();
	}

	private void setup() {
		// The listen port label text comes from a different resource key in each mode.
		String listenPortKey = forWizard ? "HttpConnectionPanel.Label.Listen.Port" : "CTGListenStepEditor.Label.Listen.Port";
		JLabel bindLabel = new LisaLabel(ModuleVSE.resources.get("HttpListenStepEditor.Label.Bind.Address"));
		JLabel targetHostLabel = new LisaLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Target.Host"));
		JLabel targetPortLabel = new LisaLabel(ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor.str.1"));

		JSeparator serverSeparator = new JSeparator(SwingConstants.HORIZONTAL);
		LisaLabel serverKSFLabel = new LisaLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.File"));
		LisaLabel serverKSPWLabel = new LisaLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.Password"));

		// Shared by both SSL checkboxes, so toggling either one re-applies enablement for both
		// sections.
		ActionListener verify = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				crossVerify();
			}

		};

		// Each add call below passes a name along with the component;
		// ExpressionLayout("CTGConnectionPanel") uses that name to place the component.
		setLayout(new ExpressionLayout("CTGConnectionPanel"));

		listenPort = new PrefillCombo(LISTEN_PORT_KEY, null, DEF_LISTEN_PORTS, LisaPrefs.getLisaPrefsObj(), true, null);
		bindAddress = new PrefillCombo(BIND_ADDRESS_KEY, null, null, LisaPrefs.getLisaPrefsObj(), true, null);
		bindOnly = new JCheckBox(ModuleVSE.resources.get("HttpListenStepEditor.Label.Bind.Only"));

		targetHost = new PrefillCombo(TARGET_HOST_KEY, null, DEF_TARGET_HOSTS, LisaPrefs.getLisaPrefsObj(), true, null);
		targetPort = new PrefillCombo(TARGET_PORT_KEY, null, DEF_TARGET_PORTS, LisaPrefs.getLisaPrefsObj(), true, null);

		expectSSLFromClients = new JCheckBox(ModuleVSE.resources.get("CTGConnectionPanel.SSL.From.Clients"), false);
		clientFacingSSLKeyStoreFile = new PrefillCombo(CLIENT_KEY_STORE_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), false, null);
		clientFacingSSLKeyStorePassword = new JPasswordField();
		clientFacingSelectKeyStoreFile = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Select"));
		clientFacingVerifySSLInfo = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Verify"));

		initiateSSLToServer = new JCheckBox(ModuleVSE.resources.get("CTGConnectionPanel.SSL.To.Server"), false);
		serverFacingSSLKeyStoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), false, null);
		serverFacingSSLKeyStorePassword = new JPasswordField();
		serverFacingSelectKeyStoreFile = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Select"));
		serverFacingVerifySSLInfo = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Verify"));

		// Overwritten by activate with the configuration's stored listen and target ports.
		listenPort.setText("2006");
		targetPort.setText("2006");

		// The SSL rows start disabled to match their unselected checkboxes. crossVerify at the end
		// of setup recomputes this state anyway.
		clientFacingSSLKeyStoreFile.setEnabled(false);
		clientFacingSSLKeyStorePassword.setEnabled(false);
		clientFacingSelectKeyStoreFile.setEnabled(false);
		clientFacingSelectKeyStoreFile.addActionListener(this);
		clientFacingVerifySSLInfo.setEnabled(false);

		serverFacingSSLKeyStoreFile.setEnabled(false);
		serverFacingSSLKeyStorePassword.setEnabled(false);
		serverFacingSelectKeyStoreFile.setEnabled(false);
		serverFacingSelectKeyStoreFile.addActionListener(this);
		serverFacingVerifySSLInfo.setEnabled(false);

		expectSSLFromClients.addActionListener(verify);
		initiateSSLToServer.addActionListener(verify);

		// Each Verify button checks the keystore file and password of its own side only.
		clientFacingVerifySSLInfo.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(new WSS4JInfoEditor.KeystoreLog(), testExec, clientFacingSSLKeyStoreFile, clientFacingSSLKeyStorePassword));
		serverFacingVerifySSLInfo.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(new WSS4JInfoEditor.KeystoreLog(), testExec, serverFacingSSLKeyStoreFile, serverFacingSSLKeyStorePassword));

		add("connectionInfo", new JLabel(ModuleVSE.resources.get("CTGConnectionPanel.Connection.Info")));
		add("connectionSep", new JSeparator(SwingConstants.HORIZONTAL));
		add("listenPortLabel", new LisaLabel(ModuleVSE.resources.get(listenPortKey)));
		add("listenPort", listenPort.getComponent());
		add("bindLabel", bindLabel);
		add("bindAddress", bindAddress.getComponent());
		add("bindOnly", bindOnly);

		add("targetHostLabel", targetHostLabel);
		add("targetHost", targetHost.getComponent());
		add("targetPortLabel", targetPortLabel);
		add("targetPort", targetPort.getComponent());

		add("sslFromClients", expectSSLFromClients);
		add("clientSep", new JSeparator(SwingConstants.HORIZONTAL));

		add("cfKeyStoreFileLabel", new LisaLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.File")));
		add("cfKeyStoreFile", clientFacingSSLKeyStoreFile.getComponent());
		add("cfSelectKF", clientFacingSelectKeyStoreFile);
		add("cfKeyStorePWLabel", new LisaLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.Password")));
		add("cfKeyStorePW", clientFacingSSLKeyStorePassword);
		add("cfVerify", clientFacingVerifySSLInfo);

		add("sslToServer", initiateSSLToServer);
		add("serverSep", serverSeparator);
		add("sfKeyStoreFileLabel", serverKSFLabel);
		add("sfKeyStoreFile", serverFacingSSLKeyStoreFile.getComponent());
		add("sfSelectKF", serverFacingSelectKeyStoreFile);
		add("sfKeyStorePWLabel", serverKSPWLabel);
		add("sfKeyStorePW", serverFacingSSLKeyStorePassword);
		add("sfVerify", serverFacingVerifySSLInfo);

		// Only visibility differs between the modes; all components are still created and added in
		// both.
		if (forWizard) {
			bindLabel.setVisible(false);
			bindAddress.getComponent().setVisible(false);
			bindOnly.setVisible(false);
		} else {
			targetHostLabel.setVisible(false);
			targetHost.getComponent().setVisible(false);
			targetPortLabel.setVisible(false);
			targetPort.getComponent().setVisible(false);

			initiateSSLToServer.setVisible(false);
			serverSeparator.setVisible(false);
			serverKSFLabel.setVisible(false);
			serverFacingSSLKeyStoreFile.getComponent().setVisible(false);
			serverFacingSelectKeyStoreFile.setVisible(false);
			serverKSPWLabel.setVisible(false);
			serverFacingSSLKeyStorePassword.setVisible(false);
			serverFacingVerifySSLInfo.setVisible(false);
		}

		// This must run after the visibility calls, because crossVerify uses
		// initiateSSLToServer.isVisible() to detect wizard mode. Outside wizard mode the
		// server-facing fields are left as disabled by setup.
		crossVerify();
	}

	/**
	 * Events are told apart by source identity. Any other source is ignored.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == clientFacingSelectKeyStoreFile) {
			promptForKeyStoreFile(clientFacingSSLKeyStoreFile);
		} else if (event.getSource() == serverFacingSelectKeyStoreFile) {
			promptForKeyStoreFile(serverFacingSSLKeyStoreFile);
		}
	}

	/**
	 * The field is left unchanged if the dialog is cancelled or the choice is not an existing
	 * regular file, for example a directory. A canonical path is tried first and the absolute path
	 * is used if that throws. The result then goes through
	 * ProjectManager.convertPathToPropertyString before it is written back.
	 */
	private void promptForKeyStoreFile(PrefillCombo keyStoreFile) {
		String fileName = keyStoreFile.getText();
		if (!StrUtil.isEmpty(fileName)) {
			keystoreFileChooser.setSelectedFile(new File(fileName));
		}
		if (keystoreFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File file = keystoreFileChooser.getSelectedFile();
			if (file != null && file.isFile()) {
				try {
					fileName = file.getCanonicalPath();
				} catch (IOException ioe) {
					fileName = file.getAbsolutePath();
				}

				fileName = ProjectManager.convertPathToPropertyString(fileName);
				keyStoreFile.setText(fileName);
			}
		}
	}

	/**
	 * When a checkbox is cleared, its keystore file and password are also emptied, not just
	 * disabled. Re-selecting the checkbox does not restore them.
	 */
	private void crossVerify() {
		// client facing section
		boolean sslFromClients = expectSSLFromClients.isSelected();

		clientFacingSSLKeyStoreFile.setEnabled(sslFromClients);
		clientFacingSSLKeyStorePassword.setEnabled(sslFromClients);
		clientFacingSelectKeyStoreFile.setEnabled(sslFromClients);
		clientFacingVerifySSLInfo.setEnabled(sslFromClients);

		if (!sslFromClients) {
			clientFacingSSLKeyStoreFile.setSelectedItem(null);
			clientFacingSSLKeyStorePassword.setText(null);
		}

		// The server-facing section is skipped outside wizard mode, where setup hides this
		// checkbox.
		if (initiateSSLToServer.isVisible()) {
			// server facing section
			boolean sslToServer = initiateSSLToServer.isSelected();

			serverFacingSSLKeyStoreFile.setEnabled(sslToServer);
			serverFacingSSLKeyStorePassword.setEnabled(sslToServer);
			serverFacingSelectKeyStoreFile.setEnabled(sslToServer);
			serverFacingVerifySSLInfo.setEnabled(sslToServer);

			if (!sslToServer) {
				serverFacingSSLKeyStoreFile.setSelectedItem(null);
				serverFacingSSLKeyStorePassword.setText(null);
			}
		}
	}

	/**
	 * Populates the fields shown in the current mode from the configuration. Boolean settings use
	 * the parsed getters with testExec, while text fields use the raw unparsed strings.
	 */
	void activate() {
		listenPort.setText(configuration.getListenPortUnparsed());

		if (forWizard) {
			targetPort.setText(configuration.getTargetPortUnparsed());
			targetHost.setText(configuration.getTargetHostUnparsed());
			initiateSSLToServer.setSelected(configuration.isInitiateSSLToServerParsed(testExec));
			serverFacingSSLKeyStoreFile.setText(configuration.getServerFacingKeyStoreFileUnparsed());
			serverFacingSSLKeyStorePassword.setText(configuration.getServerFacingKeyStorePasswordUnparsed());
		} else {
			bindAddress.setText(configuration.getBindAddressUnparsed());
			bindOnly.setSelected(configuration.isNeedSeparateBindParsed(testExec));
		}
		// The checkbox is set before crossVerify runs. If SSL from clients is off, crossVerify
		// empties the keystore path and password that the next two lines load.
		expectSSLFromClients.setSelected(configuration.isExpectSSLFromClientsParsed(testExec));
		clientFacingSSLKeyStoreFile.setText(configuration.getClientFacingKeyStoreFileUnparsed());
		clientFacingSSLKeyStorePassword.setText(configuration.getClientFacingKeyStorePasswordUnparsed());

		if (forWizard) {
			// The focus request is queued on the event thread, so it runs after the current event
			// has finished.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					targetHost.requestFocus();
				}
			});
		}

		crossVerify();
	}

	/**
	 * Writes the fields into the configuration before validating. A validation failure therefore
	 * leaves the new values in the configuration.
	 */
	String save(RecordingSession session) {
		configuration.setListenPortUnparsed(listenPort.getText());

		if (forWizard) {
			configuration.setTargetHostUnparsed(targetHost.getText());
			configuration.setTargetPortUnparsed(targetPort.getText());
			// Booleans are stored as "true" or "false" strings. Keystore paths are normalized with
			// ProjectManager.convertPathToPropertyString, and passwords are copied out of the
			// password field's char array into plain Strings.
			configuration.setInitiateSSLToServerUnparsed(String.valueOf(initiateSSLToServer.isSelected()));
			configuration.setServerFacingKeyStoreFileUnparsed(ProjectManager.convertPathToPropertyString(serverFacingSSLKeyStoreFile.getText()));
			configuration.setServerFacingKeyStorePasswordUnparsed(new String(serverFacingSSLKeyStorePassword.getPassword()));
			// Records the current keystore path in the combo's remembered entries.
			serverFacingSSLKeyStoreFile.saveCurrentEntry();
		} else {
			configuration.setBindAddressUnparsed(bindAddress.getText());
			configuration.setNeedSeparateBindUnparsed(Boolean.toString(bindOnly.isSelected()));
		}

		configuration.setExpectSSLFromClientsUnparsed(String.valueOf(expectSSLFromClients.isSelected()));
		configuration.setClientFacingKeyStoreFileUnparsed(ProjectManager.convertPathToPropertyString(clientFacingSSLKeyStoreFile.getText()));
		configuration.setClientFacingKeyStorePasswordUnparsed(new String(clientFacingSSLKeyStorePassword.getPassword()));

		clientFacingSSLKeyStoreFile.saveCurrentEntry();

		// Returns null when HttpTransportProtocolUiHelper.validate accepts the configuration. If
		// it throws IllegalArgumentException, the exception is logged and its message is returned
		// for the caller to display.
		try {
			HttpTransportProtocolUiHelper.validate(session, configuration, testExec);
			return null;
		} catch (IllegalArgumentException iae) {
			log.error(iae.getMessage(), iae);
			return iae.getMessage();
		}
	}

}
