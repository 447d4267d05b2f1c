/*
 * Builds the HTTP connection step of the recording wizard, where the user picks listener (gateway)
 * mode or proxy mode, the listen and target addresses, and SSL on each hop. The constructor runs
 * setup, which creates every control and lays it out in one GridBagLayout. Setup also wires the
 * mode radios and the SSL checkboxes to crossVerify, which recomputes enabled states and the
 * default target port. activate copies the handler's configuration into the controls and builds
 * fresh SSLInfo objects; the lazily created certificate dialogs edit those objects in place. save
 * writes the controls of the selected mode back into the same configuration and validates it, so
 * activate must run before save, because only activate assigns the SSLInfo fields that save reads.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.TestRegistryDialog;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecorderSelector;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.lisa.ws.nx.ui.SSLInfoEditor;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.ColorizeFilter;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.StretchyIcon;
import com.obvelor.util.swing.controls.WindowDragListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard step panel for HTTP recording; each instance keeps its own controls, cached dialogs and
 * SSLInfo objects, while the header message and icons are static and shared by all instances.
 */
public final class HttpConnectionPanel2 extends RecorderSelector.SmartWizardStep{

	// log
	@SuppressWarnings("unused")
	private static final Logger log=LoggerFactory.getLogger(HttpConnectionPanel.class);

	// header
	private static final TextMessage header = new TextMessage(
		ModuleVSE.resources.get("HttpConnectionPanel.Header"), true);

	// Ports
	public static final String LISTEN_PORT_KEY = "vse.http.recorder.HttpConnectionPanel.listen";
	/**
	 * Preference keys under which each PrefillCombo restores and saves its last-used value; both
	 * listen-port combos use LISTEN_PORT_KEY, so they restore the same remembered port.
	 */
	public static final String TARGET_HOST_KEY = "vse.http.recorder.HttpConnectionPanel.host";
	public static final String TARGET_PORT_KEY = "vse.http.recorder.HttpConnectionPanel.port";

	/**
	 * Suggestion lists for the combos; DEF_TARGET_HOSTS is empty, so the target host combo starts
	 * with only what the preferences remember.
	 */
	public static final String[] DEF_LISTEN_PORTS = new String[] { "8001" };
	public static final String[] DEF_TARGET_HOSTS = new String[] {  };
	public static final String[] DEF_TARGET_PORTS = new String[] { "80", "443" };
	
	/**
	 * Tints applied to the one arrow image by ColorizeFilter; ARROW_COLOR1 and ARROW_COLOR3 hold
	 * the same RGB values, so those two rows draw identical arrows.
	 */
	private static final Color ARROW_COLOR1 = new Color( 113, 148, 183 );
	private static final Color ARROW_COLOR2 = new Color( 113, 183, 148 );
	private static final Color ARROW_COLOR3 = new Color( 113, 148, 183 );
	private static final Color ARROW_COLOR4 = new Color( 183, 113, 148 );

	// needed
	private RecordingWizard				wizard;
	/**
	 * Source of the HttpTransportProtocolConfiguration, which activate reads and save writes.
	 */
	private HttpProtocolHandler			protocolHandler;
	/**
	 * Used only by activate to evaluate the parsed boolean settings; the SSL editor and validation
	 * take their TestExec from the wizard instead.
	 */
	private TestExec					testExec;

	// components
	private PrefillCombo				listenPort, listenPortProxy;
	/**
	 * The unsuffixed controls belong to the listener row and the Proxy-suffixed ones to the proxy
	 * row; save chooses between each pair by whether the listener radio is selected.
	 */
	private PrefillCombo				targetHost;
	private PrefillCombo				targetPort;
	/**
	 * Both radios share one ButtonGroup, so selecting one clears the other; crossVerify and save
	 * treat "listener not selected" as proxy mode.
	 */
	private JRadioButton				listener;
	private JRadioButton				proxy;
	/**
	 * The client-to-LISA box is enabled only while the matching LISA-to-server box is checked; see
	 * crossVerify.
	 */
	private JCheckBox					useSSLFromClientToLisa;
	private JCheckBox					useSSLFromClientToLisaProxy;
	private JButton						configureLisaAsServerCerts;
	private JButton						configureLisaAsServerCertsProxy;
	private JCheckBox					useSSLFromLisaToServer;
	private JCheckBox					useSSLFromLisaToServerProxy;
	private JButton						configureLisaAsClientCerts;
	private JButton						configureLisaAsClientCertsProxy;
	private JCheckBox					desensitize;
	private JCheckBox					treatAllAsStateless;
	
	// icons
	private static final ImageIcon LAPTOP = ModuleVSE.resources.getIcon( "icon.vse.recoder.laptop" );
	/**
	 * Icons are loaded once per class from the module resources; SSL_OFF and SSL_ON serve as the
	 * unchecked and checked faces of the SSL checkboxes.
	 */
	private static final ImageIcon SERVER = ModuleVSE.resources.getIcon( "icon.vse.recoder.server" );
	private static final ImageIcon SSL_CERT = ModuleVSE.resources.getIcon( "icon.vse.recoder.sslcert" );
	private static final ImageIcon SSL_OFF = ModuleVSE.resources.getIcon( "icon.vse.recoder.ssl.off" );
	private static final ImageIcon SSL_ON = ModuleVSE.resources.getIcon( "icon.vse.recoder.ssl.on" );
	private static final ImageIcon ARROW_BLUE = ModuleVSE.resources.getIcon( "icon.vse.recoder.blue.arrow" );
	private static final ImageIcon ARROW_BLUE_SHORT = ModuleVSE.resources.getIcon( "icon.vse.recoder.blue.arrow.short" );
	/**
	 * Shown in a LISA panel while that panel's radio is selected; the disabled variant is shown
	 * otherwise.
	 */
	private static final ImageIcon LISA_PROXY = ModuleVSE.resources.getIcon( "icon.vse.recoder.lisa.proxy" );
	private static final ImageIcon LISA_PROXY_DISABLED = ModuleVSE.resources.getIcon( "icon.vse.recoder.lisa.proxy.disabled" );

	// address of this machine
	private final String firstNonLoopbackAddress = SocketUtils.getFirstNonLoopbackAddress(false);

	// listen address label next to the short arrow
	private JLabel listenLabel;

	// ssl dialog
	private Dialog sslDialog;
	/**
	 * Certificate dialogs, built on the first click of a server-cert button and reused afterwards;
	 * activate sets both back to null.
	 */
	private Dialog sslDialogProxy;
	
	// ssl infos
	private SSLInfo sslInfoClient;
	/**
	 * Four separate SSLInfo objects, so edits made in one mode's dialog do not change the other
	 * mode's values; activate replaces all four.
	 */
	private SSLInfo sslInfoServer;
	private SSLInfo sslInfoServerProxy;
	private SSLInfo sslInfoClientProxy;


	/**
	 * ctor
	 * 
	 * @param wizard         what wizard
	 * @param protocolHandler protocol
	 */
	HttpConnectionPanel2(RecordingWizard wizard, HttpProtocolHandler protocolHandler, TestExec testExec) {
		// The three references are stored before setup runs; setup reads none of them directly,
		// and they are used later by the dialogs, activate and save.
		this.wizard = wizard;
		this.protocolHandler = protocolHandler;
		this.testExec = testExec;
		// Builds every control; until activate runs, the fields show only preference and default
		// values, not the handler's configuration.
		setup();
	}

	// make UI
	private void setup() {
		// listener mode is the default
		boolean proxyIsDefault = false;

		// layout
		setLayout(new GridBagLayout());

		//
		// create all components
		//

		// listen port (prefill and auto-save last used)
		listenPort = new PrefillCombo(
			LISTEN_PORT_KEY,
			null,
			DEF_LISTEN_PORTS,
			LisaPrefs.getLisaPrefsObj(),
			true,
			null);
		// The second argument is the display width handed to ComboUtils; the target host combo
		// gets 150 because host names are longer than ports.
		ComboUtils.setupPrefillCombo(listenPort, 70);
		// Separate combo for proxy mode with the same key and defaults, so it starts with the same
		// value as listenPort.
		listenPortProxy = new PrefillCombo(
			LISTEN_PORT_KEY,
			null,
			DEF_LISTEN_PORTS,
			LisaPrefs.getLisaPrefsObj(),
			true,
			null);
		ComboUtils.setupPrefillCombo(listenPortProxy, 70);

		// target host (prefill and auto-save last used)
		targetHost = new PrefillCombo(
			TARGET_HOST_KEY,
			null,
			DEF_TARGET_HOSTS,
			LisaPrefs.getLisaPrefsObj(),
			true,
			null);
		ComboUtils.setupPrefillCombo(targetHost, 150);

		// target port (prefill and auto-save last used)
		targetPort = new PrefillCombo(
			TARGET_PORT_KEY,
			null,
			DEF_TARGET_PORTS,
			LisaPrefs.getLisaPrefsObj(),
			true,
			null);
		ComboUtils.setupPrefillCombo(targetPort, 70);

		// radio behaviors
		listener = new JRadioButton(ModuleVSE.resources.get("HttpConnectionPanel2.Label.Listen.Button"), !proxyIsDefault);
		proxy = new JRadioButton(ModuleVSE.resources.get("HttpConnectionPanel2.Label.Proxy.Button"), proxyIsDefault);
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(listener);
		buttonGroup.add(proxy);

		// arrow lock behaviors
		useSSLFromClientToLisa = new JCheckBox(
			ModuleVSE.resources.get("HttpConnectionPanel2.Label.SSL"), SSL_OFF, false) {
			// Returns the default cursor while the box is disabled, so the hand cursor set below
			// shows only when the box can be clicked.
			public Cursor getCursor() {
				if (isEnabled()) {
					return super.getCursor();
				}
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			}
		};
		useSSLFromClientToLisa.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// A checked box shows the SSL_ON lock and an unchecked one SSL_OFF, so the icon alone
		// shows the SSL state of that hop.
		useSSLFromClientToLisa.setSelectedIcon(SSL_ON);
		useSSLFromClientToLisa.setToolTipText(ModuleVSE.resources.get("HttpConnectionPanel2.Tooltip.SSL.From.Client"));

		useSSLFromLisaToServer = new JCheckBox(
			ModuleVSE.resources.get("HttpConnectionPanel2.Label.SSL"), SSL_OFF, false) {
			public Cursor getCursor() {
				if (isEnabled()) {
					return super.getCursor();
				}
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			}
		};
		useSSLFromLisaToServer.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		useSSLFromLisaToServer.setSelectedIcon(SSL_ON);
		useSSLFromLisaToServer.setToolTipText(ModuleVSE.resources.get("HttpConnectionPanel2.Tooltip.SSL.From.Server"));

		// ssl config buttons
		configureLisaAsServerCerts = ButtonManager.makeIconButton(SSL_CERT);
		configureLisaAsServerCerts.setToolTipText(ModuleVSE.resources.get("HttpConnectionPanel2.Tooltip.Configure.SSL.Certs.Server"));
		configureLisaAsClientCerts = ButtonManager.makeIconButton(SSL_CERT);
		configureLisaAsClientCerts.setToolTipText(ModuleVSE.resources.get("HttpConnectionPanel2.Tooltip.Configure.SSL.Certs.Client"));

		// arrow lock behaviors
		useSSLFromClientToLisaProxy = new JCheckBox(
			ModuleVSE.resources.get("HttpConnectionPanel2.Label.SSL"), SSL_OFF, false) {
			public Cursor getCursor() {
				if (isEnabled()) {
					return super.getCursor();
				}
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			}
		};
		useSSLFromClientToLisaProxy.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		useSSLFromClientToLisaProxy.setSelectedIcon(SSL_ON);
		useSSLFromClientToLisaProxy.setToolTipText(ModuleVSE.resources.get("HttpConnectionPanel2.Tooltip.SSL.From.Client"));

		useSSLFromLisaToServerProxy = new JCheckBox(
			ModuleVSE.resources.get("HttpConnectionPanel2.Label.SSL"), SSL_OFF, false) {
			public Cursor getCursor() {
				if (isEnabled()) {
					return super.getCursor();
				}
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			}
		};
		useSSLFromLisaToServerProxy.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		useSSLFromLisaToServerProxy.setSelectedIcon(SSL_ON);
		useSSLFromLisaToServerProxy.setToolTipText(ModuleVSE.resources.get("HttpConnectionPanel2.Tooltip.SSL.From.Server"));

		// ssl config buttons
		configureLisaAsServerCertsProxy = ButtonManager.makeIconButton(SSL_CERT);
		configureLisaAsServerCertsProxy.setToolTipText(ModuleVSE.resources.get("HttpConnectionPanel2.Tooltip.Configure.SSL.Certs.Server"));
		configureLisaAsClientCertsProxy = ButtonManager.makeIconButton(SSL_CERT);
		configureLisaAsClientCertsProxy.setToolTipText(ModuleVSE.resources.get("HttpConnectionPanel2.Tooltip.Configure.SSL.Certs.Client"));

		
		// open the server-facing ssl dialog (created once)
		configureLisaAsServerCerts.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The dialog is built lazily on first click and then reused. It captures
					// whichever sslInfoServer object exists at that moment, so activate clears
					// the cached dialog whenever it replaces the field.
					if (sslDialog == null)
						sslDialog = createSSLDialog(
							ModuleVSE.resources.get("HttpConnectionPanel2.Label.SSL.Info"),
							sslInfoServer);
					sslDialog.setVisible(true);
				}
			});
		
		// open the server-facing ssl dialog for proxy mode (created once)
		configureLisaAsServerCertsProxy.addActionListener(
			new ActionListener() {
				// Same lazy pattern as the listener button, but bound to sslInfoServerProxy and
				// cached separately in sslDialogProxy.
				public void actionPerformed(ActionEvent e) {
					if (sslDialogProxy == null)
						sslDialogProxy = createSSLDialog(
							ModuleVSE.resources.get("HttpConnectionPanel2.Label.SSL.Info"),
							sslInfoServerProxy);
					sslDialogProxy.setVisible(true);
				}
			});
		
		

		// desensitize button
		desensitize = new JCheckBox(ModuleVSE.resources.get("HttpConnectionPanel2.Label.Desensitize"));
		desensitize.setToolTipText(ModuleVSE.resources.get("HttpConnectionPanel2.Tooltip.Desensitize"));
		
		// treat all as stateless (defaults to false)
		treatAllAsStateless = new JCheckBox(ModuleVSE.resources.get("HttpConnectionPanel2.Label.All.Stateless"), false);
		
		// assign new default ports
		listenPort.setText("8001");
		listenPortProxy.setText("8001");
		// The literal defaults here are replaced by activate; crossVerify can later swap "80" to
		// "443" because it rewrites only ports equal to one of those two values.
		targetPort.setText("80");
		
		
		//////////////////////////////////
		////
		//// add components to layout
		////		
		//////////////////////////////////
		GridBagConstraints gbc = new GridBagConstraints();
		// Row 0 spans every column and holds the listener radio together with its assistant
		// button.
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.add(listener);
		JButton listenerAssistant = ButtonManager.makeIconButton(
			ModuleVSE.resources.get("HttpConnectionPanel2.Label.Assist"),
			ModuleVSE.resources.getIcon("HttpConnectionPanel2.Icon.Assist"));
		listenerAssistant.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Document-modal dialog owned by the window of the assistant button, so it blocks
				// input to that window until it is closed.
				JDialog dlg = new JDialog(SwingMisc.getOwnerWindow(listenerAssistant), Dialog.ModalityType.DOCUMENT_MODAL);
				WindowDragListener.setupDragAndLook(dlg);
				dlg.getContentPane().setLayout(new BorderLayout());
				// Remembers entered URLs under its own preference key, separate from the host and
				// port keys.
				PrefillCombo urlAddress = new PrefillCombo("ws.url.key", null, LisaPrefs.getLisaPrefsObj(), false, null);
				ComboUtils.setupPrefillCombo(urlAddress, 350);
				String cancel = "Cancel";
				AbstractAction closeAction = new AbstractAction(cancel) {
					public void actionPerformed(ActionEvent e) {
						dlg.setVisible(false);
						dlg.dispose();
					}
				};
				OkCancelPanel okc = new OkCancelPanel(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Empty input returns without closing, so pressing OK on a blank field
						// does nothing.
						String text = urlAddress.getText();
						if (StrUtil.isEmpty(text)) {
							return;
						}
						try {
							URL url = new URL(text);
							targetHost.setText(url.getHost());
							// URL.getPort returns -1 when no port is written, which is why the
							// branches test port > 0 and port <= 0 before writing the scheme
							// default.
							int port = url.getPort();
							if (port > 0) {
								targetPort.setText("" + port);
							}
							if (url.getProtocol().startsWith("https")) {
								if (port <= 0) {
									targetPort.setText("443");
								}
								// Only the enabled state of the box changes here, not its check
								// state; the next crossVerify run recomputes enabled states from
								// the radios.
								useSSLFromLisaToServer.setEnabled(true);
								closeAction.actionPerformed(e);
							}
							else {
								useSSLFromLisaToServer.setEnabled(false);
								if (port <= 0) {
									targetPort.setText("80");
								}
							}
							closeAction.actionPerformed(e);
						} catch (MalformedURLException e1) {
							// A URL that cannot be parsed shows a warning and leaves the dialog
							// open for correction.
							LisaGuiPanel.warningMsg(dlg, ModuleVSE.resources.get("HttpConnectionPanel2.Label.Problem"), ModuleVSE.resources.get("HttpConnectionPanel2.Error.Unable.To.Parse.URL"));
						}
					}
				}, 
					closeAction
				);
				WindowDragListener.setupDrag(okc);
				dlg.getContentPane().add(okc, BorderLayout.SOUTH);
				ClientUtils.LisaTitlePanel titlePanel = ClientUtils.getTitlePanel(ModuleVSE.resources.get("HttpConnectionPanel2.Label.Lisa.Assistant"));
				titlePanel.setTitleIcon(TestRegistryDialog.TITLEPANEL_ICON);
				dlg.getContentPane().add(titlePanel, BorderLayout.NORTH);
				JPanel assistant = new JPanel(new GridBagLayout());
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.anchor = GridBagConstraints.WEST;
				gbc.weightx = 1;
				gbc.gridx = 0;
				assistant.add(new JLabel(ModuleVSE.resources.get("HttpConnectionPanel2.Label.Assistant.URL")), gbc);
				assistant.add(urlAddress.getComponent(), gbc);
				gbc.weighty = 1;
				gbc.fill = GridBagConstraints.BOTH;
				assistant.add(new JPanel(), gbc);
				dlg.getContentPane().add(assistant, BorderLayout.CENTER);
				// Enter and Escape are routed to OK and Cancel, and OK is also the root pane's
				// default button.
				ITKODialog.assignEnterEscButtons(dlg.getContentPane(), okc.getOk(), okc.getCancel());
				dlg.getRootPane().setDefaultButton(okc.getOk());
				dlg.pack();
				Point locationOnScreen = listenerAssistant.getLocationOnScreen();
				// Places the dialog just right of the button with its bottom 5 pixels above the
				// button's bottom; a button at (100,200) sized 30x20 and a dialog 150 high give
				// (131,65).
				dlg.setLocation(locationOnScreen.x + listenerAssistant.getWidth() + 1, locationOnScreen.y + listenerAssistant.getHeight() - dlg.getHeight() - 5);
				dlg.setVisible(true);
			}
		});
		p.add(listenerAssistant);
		add(p, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		// The laptop icon spans the three listener rows in column 0.
		gbc.gridheight = 3;
		gbc.insets = new Insets(0, 15, 0, 15);
		add(new JLabel(LAPTOP), gbc); /* laptop icon */
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridheight = 1;

		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		// Column 1 of the first listener row holds the client-to-LISA SSL box, right-aligned so it
		// sits against the LISA panel.
		add(createLockPanel(useSSLFromClientToLisa), gbc); /* I/L lock */

		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx++;
		gbc.gridheight = 3;
		gbc.insets = new Insets(0, 15, 0, 15);
		gbc.fill = GridBagConstraints.VERTICAL;
		// The LISA panel takes column 2 across three rows and fills vertically; its label shows
		// this machine's address followed by a colon, ahead of the listen-port combo.
		add(createLisaPanel(listener, listenPort, new JLabel(firstNonLoopbackAddress + ":"), configureLisaAsServerCerts, configureLisaAsClientCerts), gbc); /* LISA lock panel */

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx++;
		// Column 3 of the first listener row holds the LISA-to-server SSL box.
		add(createLockPanel(useSSLFromLisaToServer), gbc); /* LS lock */

		// short arrow
		gbc.gridx = 0;
		gbc.gridy++;
		// gridx is reset and then advanced so the arrow row starts in column 1, skipping the
		// laptop column that the icon above spans.
		gbc.gridx++;

		// The short arrow carries a text label, which is kept in listenLabel so updateListenLabel
		// can rewrite it.
		ArrowLabel arrowLabel = makeShortArrowLabel( firstNonLoopbackAddress, ARROW_COLOR1 );
		listenLabel = arrowLabel.getTextLabel();
		// Sets the initial text before the listener is added, since the combo already holds "8001"
		// and would otherwise show no port until the first edit.
		updateListenLabel();
		// Every insert, remove or attribute change in the listen-port text rewrites the label, so
		// it follows each keystroke.
		listenPort.addDocumentListener(
			new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					updateListenLabel();
				}

				public void removeUpdate(DocumentEvent e) {
					updateListenLabel();
				}

				public void changedUpdate(DocumentEvent e) {
					updateListenLabel();
				}
			});
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(arrowLabel, gbc); /* arrow */
		// Column 2 is taken by the LISA panel's three-row span, so the long arrow below goes to
		// column 3 and the target fields to column 4.
		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		// long arrow
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(makeLongArrowLabel(ARROW_COLOR1), gbc); /* arrow */
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;

		// Server icon, host combo and port combo sit in one GridPanel row, which fills column 4
		// horizontally.
		GridPanel gp = new GridPanel();
		targetHost.setShowColon(true);
		gp.add(new JLabel(SERVER), targetHost.getComponent(), targetPort.getComponent());
		JPanel targetPanel = gp.getPanel();
		add(targetPanel, gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		gbc.gridx = 0;
		// Leaves row 3 as the last row of the three-row spans before the proxy section starts.
		gbc.gridy++;

		// proxy section
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p2.add(proxy);
		JButton proxyAssistant = ButtonManager.makeIconButton(
			ModuleVSE.resources.get("HttpConnectionPanel2.Label.Assist"),
			ModuleVSE.resources.getIcon("HttpConnectionPanel2.Icon.Assist"));
		proxyAssistant.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
			}
		});
		p2.add(proxyAssistant);
		add(p2, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		// In proxy mode the laptop icon and the LISA panel span seven rows, covering the three
		// destination rows and the empty rows between them.
		gbc.gridheight = 7;
		gbc.insets = new Insets(0, 15, 0, 0);
		add(new JLabel(LAPTOP), gbc); /* laptop icon */
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridheight = 1;
		
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		add(createLockPanel(useSSLFromClientToLisaProxy), gbc); /* I/L lock */

		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx++;
		gbc.gridheight = 7;
		gbc.insets = new Insets(0, 15, 0, 15);
		gbc.fill = GridBagConstraints.VERTICAL;
		// Same panel builder as the listener row, but bound to the proxy radio, the proxy
		// listen-port combo and the proxy certificate buttons.
		add(createLisaPanel(proxy, listenPortProxy, new JLabel(firstNonLoopbackAddress + ":"), configureLisaAsServerCertsProxy, configureLisaAsClientCertsProxy), gbc); /* LISA lock panel */

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx++;
		add(createLockPanel(useSSLFromLisaToServerProxy), gbc); /* LS lock */

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridx++;

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		// Proxy mode draws three destination rows with literal address text and server icons; none
		// of these rows is editable or read by save.
		add(makeShortArrowLabel( "1.1.1.1", ARROW_COLOR2 ), gbc); /* arrow */

		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(makeLongArrowLabel( ARROW_COLOR2 ), gbc); /* arrow */
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		gbc.gridx++;
		add(new JLabel("1.1.1.1", SERVER, SwingConstants.LEFT), gbc); /* ip */

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridx = 0;
		// Two row steps leave an empty row between destination rows, inside the seven-row span.
		gbc.gridy++;

		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(makeShortArrowLabel( "2.2.2.2", ARROW_COLOR3 ), gbc); /* arrow */

		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(makeLongArrowLabel( ARROW_COLOR3 ), gbc); /* arrow */
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		gbc.gridx++;
		add(new JLabel("2.2.2.2", SERVER, SwingConstants.LEFT), gbc); /* ip */

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridy++;

		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(makeShortArrowLabel( "3.3.3.3", ARROW_COLOR4 ), gbc); /* arrow */

		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(makeLongArrowLabel( ARROW_COLOR4 ), gbc); /* arrow */
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		gbc.gridx++;
		add(new JLabel("3.3.3.3", SERVER, SwingConstants.LEFT), gbc); /* ip */

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridy++;
		// The separator spans every column, and the two option boxes below it use that full width.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		add(new JSeparator(JSeparator.HORIZONTAL), gbc); /* sep */

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy++;
		add(desensitize, gbc);
		gbc.gridy++;
		add(treatAllAsStateless, gbc);
		gbc.gridy++;

		// Called once before any listener exists, so the initial enabled states already match
		// listener mode.
		crossVerify();

		// make things dependent
		ActionListener verify = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				crossVerify();
			}
		};
		useSSLFromLisaToServer.addActionListener(verify);
		useSSLFromLisaToServerProxy.addActionListener(verify);
		useSSLFromClientToLisa.addActionListener(verify);
		useSSLFromClientToLisaProxy.addActionListener(verify);
		listener.addActionListener(verify);
		proxy.addActionListener(verify);
	}

	//#################################################################################################

	private Dialog createSSLDialog(String title, final SSLInfo info) {
		// The owner is the nearest Window ancestor of this panel, looked up each time a dialog is
		// created.
		final JDialog dlg = new JDialog((Window)SwingUtilities.getAncestorOfClass(Window.class, this), title);
		dlg.getContentPane().setLayout(new BorderLayout());
		WindowDragListener.setupDragAndLook(dlg);
		ClientUtils.LisaTitlePanel titlePanel = ClientUtils.getTitlePanel(title);
		titlePanel.setTitleIcon(TestRegistryDialog.TITLEPANEL_ICON);
		dlg.getContentPane().add(titlePanel, BorderLayout.NORTH);
		final SSLInfoEditor comp = new SSLInfoEditor(wizard.getTestExec());
		// display runs only when the dialog is created, so a cached dialog that is reopened shows
		// its editor as last left rather than reloading the info.
		comp.display(info);
		dlg.getContentPane().add(comp, BorderLayout.CENTER);
		WindowDragListener.setupDrag(comp);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		final JButton ok = new JButton(ModuleVSE.resources.get("HttpConnectionPanel2.Label.OK")) {
			public Cursor getCursor() {
				if (isEnabled()) {
					return super.getCursor();
				}
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			}
		};
		ok.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SSLInfo sslInfo = comp.getSSLInfo();
				if (sslInfo != null) {
					// Copies the editor's result into the shared SSLInfo in place, so the panel
					// field that holds the same object sees the change; a null result leaves it
					// unchanged.
					info.set(sslInfo);
				}
				dlg.setVisible(false);
				// dispose releases the native window, and AWT still lets the cached dialog be
				// shown again with setVisible(true).
				dlg.dispose();
			}
		});
		final JButton cancel = new JButton(ModuleVSE.resources.get("HttpConnectionPanel2.Label.Cancel")) {
			public Cursor getCursor() {
				if (isEnabled()) {
					return super.getCursor();
				}
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			}
		};
		cancel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlg.setVisible(false);
				dlg.dispose();
			}
		});
		// On macOS Cancel is placed before OK; on other systems OK comes first.
		buttonPanel.add(OSUtils.isOSX() ? cancel : ok);
		buttonPanel.add(OSUtils.isOSX() ? ok : cancel);
		ITKODialog.assignEnterEscButtons(dlg.getContentPane(), ok, cancel);
		dlg.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		WindowDragListener.setupDrag(buttonPanel);
		dlg.getRootPane().setDefaultButton(ok);
		dlg.pack();
		SwingMisc.centerWindow(dlg);
		return dlg;
	}
	
	//
	// Listen address label
	//
	private void updateListenLabel() {
		// An empty port shows the address alone; port "8001" shows the address followed by
		// ":8001".
		String text = listenPort.getText();
		if (StrUtil.isEmpty(text))
			listenLabel.setText(firstNonLoopbackAddress);
		else
			listenLabel.setText(firstNonLoopbackAddress + ":" + text);
	}
	
	//
	// helper functions
	//

	// create the Lisa proxy panel
	private JPanel createLisaPanel(
		final JRadioButton radioButton, 
		final PrefillCombo port, 
		JLabel label, 
		JButton configureLisaAsServerCerts, 
		JButton configureLisaAsClientCerts) {
		// The title row holds the server-cert button at the left, the LISA icon in the middle and
		// the client-cert button at the right; the address label and port combo sit below it.
		JPanel p = new JPanel(new BorderLayout());
		GridPanel gp = new GridPanel();
		gp.add(label, port.getComponent());
		JPanel panel = gp.getPanel();
		final JPanel titlePanel = new JPanel(new GridBagLayout());
		// The icon starts from the radio's current state, since the change listener only reacts to
		// later changes.
		final JLabel comp = new JLabel(radioButton.isSelected() ? LISA_PROXY : LISA_PROXY_DISABLED);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		titlePanel.add(configureLisaAsServerCerts, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		titlePanel.add(comp, gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		titlePanel.add(configureLisaAsClientCerts, gbc);
		p.add(titlePanel, BorderLayout.NORTH);
		p.add(panel, BorderLayout.CENTER);
		p.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.LIGHT_GRAY),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// A button's ChangeListener fires on any model change, such as press or rollover, not only
		// selection, so the icon is recomputed from isSelected each time instead of being toggled.
		radioButton.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				comp.setIcon(
					radioButton.isSelected() 
						? LISA_PROXY 
						: LISA_PROXY_DISABLED);
			}
		});
		return p;
	}

	// create the lock panel
	private JPanel createLockPanel(final JCheckBox checkBox) {
		// A zero-gap left flow keeps the checkbox at its preferred size inside its grid cell.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(checkBox);
		return panel;
	}

	// make a stretching arrow of the given color without text
	private ArrowLabel makeLongArrowLabel( Color color) {
		// Passing no text means no text label is created, so getTextLabel returns null for these
		// arrows.
		return new ArrowLabel(color);
	}



	// make a stretching arrow of the given color with a text label
	private ArrowLabel makeShortArrowLabel(String text, Color color) {
		return new ArrowLabel(text, color);
	}

	//#################################################################################################

	// big arrow
	private class ArrowLabel extends JPanel {

		/**
		 * Null for arrows built without text.
		 */
		private JLabel textLabel;

		// long arrow
		public ArrowLabel( Color color  ) {
			this(null, color);
		}

		// short arrow with text
		public ArrowLabel(String text, Color color) {
			super(new GridBagLayout());

			// gbc
			GridBagConstraints gbc = new GridBagConstraints();

			// add text label if text given  
			if (text != null) {
				textLabel = new JLabel(text, SwingConstants.LEFT);
				add(textLabel, gbc);
				// The text label sits first at the left; the arrow that follows is inset 5 pixels
				// from it.
				gbc.insets = new Insets(0, 5, 0, 0);
			}

			// label that holds arrow image
			JLabel label = new JLabel();
			label.setHorizontalTextPosition(SwingConstants.LEFT);
			// Each arrow is the short-arrow image tinted with the row's color and wrapped in a
			// StretchyIcon tied to this label.
			label.setIcon(new StretchyIcon(label, ColorizeFilter.colorize(ARROW_BLUE_SHORT.getImage(),color), 6, 16 ));

			// add label with arrow image
			gbc.insets = new Insets(0, 5, 0, 0);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			// The arrow label takes all spare width in its cell, so the arrow stretches with the
			// cell.
			gbc.weightx = 1;
			add(label, gbc);
		}

		/**
		 * Used only for the listener row's short arrow, whose text updateListenLabel rewrites.
		 */
		public JLabel getTextLabel() {
			return textLabel;
		}

	}

	// verify dependencies
	private void crossVerify() {

		// target dialog depends on whether gateway is selected
		targetHost.setEnabled(listener.isSelected());
		// The target host, target port, listen port and LISA-to-server box of the listener row are
		// usable only while listener mode is selected.
		targetPort.setEnabled(listener.isSelected());
		listenPort.setEnabled(listener.isSelected());
		useSSLFromLisaToServer.setEnabled(listener.isSelected());

		// The proxy row's port and LISA-to-server box follow the proxy radio in the same way.
		listenPortProxy.setEnabled(proxy.isSelected());
		useSSLFromLisaToServerProxy.setEnabled(proxy.isSelected());

		// client to LISA SSL is only available when LISA to server SSL is on
		useSSLFromClientToLisa
			.setEnabled(
				listener.isSelected()
					&& useSSLFromLisaToServer.isSelected());

		// The client-cert button follows the same two conditions as the client-to-LISA box.
		configureLisaAsClientCerts
			.setEnabled(
				listener.isSelected()
					&& useSSLFromLisaToServer.isSelected());

		// The server-cert button needs the client box enabled and checked; being enabled already
		// requires listener mode and a checked LISA-to-server box, so unchecking that box disables
		// this button even while the client box stays checked.
		configureLisaAsServerCerts
			.setEnabled(
					listener.isSelected()
						&& useSSLFromClientToLisa.isEnabled()
						&& useSSLFromClientToLisa.isSelected());

		// Proxy copies of the same three rules, driven by the proxy radio and the proxy SSL boxes.
		useSSLFromClientToLisaProxy
			.setEnabled(
				proxy.isSelected()
					&& useSSLFromLisaToServerProxy.isSelected());

		configureLisaAsClientCertsProxy
			.setEnabled(
				proxy.isSelected()
					&& useSSLFromLisaToServerProxy.isSelected());

		configureLisaAsServerCertsProxy
			.setEnabled(
					proxy.isSelected()
						&& useSSLFromClientToLisaProxy.isEnabled()
						&& useSSLFromClientToLisaProxy.isSelected());

		// When the target port still holds one of the two defaults, it is swapped to match the
		// LISA-to-server SSL box: "443" when checked, "80" otherwise. Any other port the user
		// typed is left alone. This keys off the LISA-to-server box, not the client-facing box.
		if (targetPort.getText().equals("80") || targetPort.getText().equals("443"))
			targetPort.setText(useSSLFromLisaToServer.isSelected() ? "443" : "80");
	}

	//#################################################################################################

	public Component getHeaderComponent() {
		// The header TextMessage is static, so every instance returns a component from the same
		// object.
		return header.getComponent();
	}

	//
	// Model -> UI
	//
	public void activate() {

		// Reads the configuration that save later writes back into.
		HttpTransportProtocolConfiguration config = protocolHandler.getConfig();

		// Both listen-port combos get the same stored value, so switching modes starts from the
		// same port.
		listenPort.setText(config.getListenPortUnparsed());
		listenPortProxy.setText(config.getListenPortUnparsed());
		targetPort.setText(config.getTargetPortUnparsed());
		targetHost.setText(config.getTargetHostUnparsed());

		// ssl info
		this.sslInfoClient = new SSLInfo(
			config.getClientFacingKeyStoreFileUnparsed(), 
			config.getClientFacingKeyStorePasswordUnparsed(),
			config.getKeyPasswordUnparsed(),
			config.getAliasUnparsed());
		// Client-facing and server-facing infos differ only in keystore file and password; both
		// take the same key password and alias from the configuration.
		this.sslInfoServer = new SSLInfo(
			config.getServerFacingKeyStoreFileUnparsed(), 
			config.getServerFacingKeyStorePasswordUnparsed(),
			config.getKeyPasswordUnparsed(),
			config.getAliasUnparsed());
		
		// ssl info
		this.sslInfoClientProxy = new SSLInfo(
			config.getClientFacingKeyStoreFileUnparsed(), 
			config.getClientFacingKeyStorePasswordUnparsed(),
			config.getKeyPasswordUnparsed(),
			config.getAliasUnparsed());
		// Proxy-mode infos are built from the same values but as separate objects, so each mode's
		// dialog edits its own copy.
		this.sslInfoServerProxy = new SSLInfo(
			config.getServerFacingKeyStoreFileUnparsed(), 
			config.getServerFacingKeyStorePasswordUnparsed(),
			config.getKeyPasswordUnparsed(),
			config.getAliasUnparsed());
		sslDialog = null;
		sslDialogProxy = null;

		// data
		if (StrUtil.safeBooleanValue(
				config.getUseGatewayUnparsed(), false))
			listener.setSelected(true);
		else
			proxy.setSelected(true);

		// The loaded SSL flags go only to the listener-row boxes; the proxy-row boxes keep
		// whatever state they already had.
		useSSLFromLisaToServer.setSelected(config.isInitiateSSLToServerParsed(testExec));

		useSSLFromClientToLisa.setSelected(config.isExpectSSLFromClientsParsed(testExec));
		
		// The parsed getters take the TestExec, so the stored values are evaluated through it
		// rather than read as raw text.
		desensitize.setSelected(config.getDesensitizeParsed(testExec));

		treatAllAsStateless.setSelected(config.getAllAreStatelessParsed(testExec));
		

		// setting focus
		SwingUtilities.invokeLater(
			new Runnable() {
				// Deferred with invokeLater so focus is requested after the current event
				// finishes; listener mode focuses the target host, otherwise the listen port.
				public void run() {
					if (listener.isSelected())
						targetHost.requestFocus();
					else
						listenPort.requestFocus();
				}
			});
		// Runs after all selections are loaded, so enabled states match them; a stored port of
		// "80" with LISA-to-server SSL on is changed to "443" here.
		crossVerify();
	}

	public boolean save() {
		HttpTransportProtocolConfiguration config = protocolHandler.getConfig();

		// The gateway flag is the listener radio's state written as "true" or "false".
		config.setUseGatewayUnparsed(
			Boolean.toString(listener.isSelected()));
		config.setTargetHostUnparsed(targetHost.getText());
		// Target host and port always come from the listener-row combos, whichever mode is
		// selected.
		config.setTargetPortUnparsed(targetPort.getText());

		// Each SSL flag is taken from the box of the selected mode's row.
		config.setExpectSSLFromClientsUnparsed(
			listener.isSelected() 
				? String.valueOf(useSSLFromClientToLisa.isSelected())
				: String.valueOf(useSSLFromClientToLisaProxy.isSelected()));
		
		config.setInitiateSSLToServerUnparsed(
			listener.isSelected() 
				? String.valueOf(useSSLFromLisaToServer.isSelected())
				: String.valueOf(useSSLFromLisaToServerProxy.isSelected()));

		// The keystore path comes from the selected mode's server-facing info and is converted by
		// ProjectManager before it is stored.
		String keyStoreFile = 
			ProjectManager.convertPathToPropertyString(
				listener.isSelected()
					? sslInfoServer.getKeystorePath()
					: sslInfoServerProxy.getKeystorePath());

		// Only the server-facing keystore file and password are written here; the client-facing
		// SSLInfo objects are not read by save.
		config.setServerFacingKeyStoreFileUnparsed(keyStoreFile);
		config.setServerFacingKeyStorePasswordUnparsed(
			listener.isSelected()
				? sslInfoServer.getKeystorePassword()
				: sslInfoServerProxy.getKeystorePassword());
		// The listen port comes from the selected mode's combo.
		config.setListenPortUnparsed(
			listener.isSelected()
				? listenPort.getText()
				: listenPortProxy.getText());
		config.setDesensitizeUnparsed(String.valueOf(desensitize.isSelected()));
		config.setAllAreStatelessUnparsed(String.valueOf(treatAllAsStateless.isSelected()));

		// The configuration already holds the new values when validation runs, so it keeps them
		// even when false is returned.
		try {
			HttpTransportProtocolUiHelper.validate(
				wizard.getRecordingSession(),
				config, wizard.getTestExec());
			return true;
		} catch (IllegalArgumentException iae) {
			// A validation failure shows its message in an error dialog titled for the recorder,
			// and the false result tells the caller the step did not save.
			LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, iae.getMessage());
			return false;
		}
	}

	/**
	 * getProtocolHandler
	 *
	 * @return              selected protocol handler
	 */
	public HttpProtocolHandler getProtocolHandler() {
		return this.protocolHandler;
	}

	public String getTitle() {
		// The step title is read from the module resources on each call.
		return ModuleVSE.resources.get("HttpConnectionPanel2.Title");
	}
}
