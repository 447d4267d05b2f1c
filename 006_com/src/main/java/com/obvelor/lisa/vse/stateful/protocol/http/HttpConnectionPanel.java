/*
 * Wizard step that edits the routing and SSL settings held in the protocol handler's
 * HttpTransportProtocolConfiguration. setup builds and lays out the controls once; activate copies
 * the configuration into them; save writes them back and returns false when
 * HttpTransportProtocolUiHelper.validate rejects the result. crossVerify enforces the dependencies
 * between controls and runs after setup, after activate and on each mode or SSL toggle. In proxy
 * mode the target host and port are cleared, and SSL from clients is only possible together with
 * SSL to the server. The client auth radios are usable only while the client auth checkbox is both
 * enabled and selected.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ui.PasswordAndPropertyEditor;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.ui.SslUiUtils;
import com.obvelor.lisa.utils.ui.VSEFileChooser;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ActionListener only for the two keystore Select buttons; other controls use anonymous
 * listeners. The protocolHandler's configuration is the single store read by activate and written
 * by save, and testExec resolves property-bearing values for the parsed getters and path labels.
 */
public final class HttpConnectionPanel extends WizardStep implements ActionListener {
  private static final Logger log = LoggerFactory.getLogger(HttpConnectionPanel.class);

  /**
   * Static, so one header instance is shared by every panel and returned by getHeaderComponent.
   */
  @NonNls
  private static final TextMessage header = new TextMessage(ModuleVSE.resources.get("HttpConnectionPanel.Header"), true);

  /**
   * Preference keys handed to the three PrefillCombo fields in setup, each paired with the DEF_
   * array of the same role below.
   */
  public static final String LISTEN_PORT_KEY = "vse.http.recorder.HttpConnectionPanel.listen";
  public static final String TARGET_HOST_KEY = "vse.http.recorder.HttpConnectionPanel.host";
  public static final String TARGET_PORT_KEY = "vse.http.recorder.HttpConnectionPanel.port";

  public final static String[] DEF_LISTEN_PORTS = new String[] { "8001" };
  /**
   * Empty, so the target host combo starts with no suggested values.
   */
  public final static String[] DEF_TARGET_HOSTS = new String[] {};
  public final static String[] DEF_TARGET_PORTS = new String[] { "80", "443" };

  /**
   * Static, so every panel and both Select buttons share one chooser and its last selection.
   */
  private static final VSEFileChooser keystoreFileChooser = new VSEFileChooser();

  private RecordingWizard wizard;
  private HttpProtocolHandler protocolHandler;
  private TestExec testExec;

  private PrefillCombo listenPort;
  private PrefillCombo targetHost;
  private PrefillCombo targetPort;
  private JRadioButton useGatewayStyle;
  private JRadioButton useProxyStyle;
  // Only allowed in gateway mode.
  private JCheckBox hostHeaderPassThrough;

  // Client keystore, for outbound connections to servers.
  private JCheckBox useSSLToServer;
  private PrefillCombo sslClientKeyStoreFile;
  /**
   * Shows the keystore path as resolved by testExec; updateSslClientKeystorePathLabel sets it to
   * null text when the path has no state.
   */
  private JLabel sslClientKeystoreFilePropLabel = new MaxPreferredWidthLabel(500);
  private PasswordAndPropertyEditor sslClientKeyStorePassword;
  private JButton sslClientSelectKeystoreFile;
  private JButton sslClientVerifySSLInfo;
  /**
   * Package-private and unlike the layout labels kept as fields; the client keystore file label is
   * laid out beside the server-facing SSL checkbox.
   */
  @NonNls
  JLabel sslClientKeystoreFileLabel = new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.File"),
                                                 SwingConstants.RIGHT);
  @NonNls
  JLabel sslClientKeystorePWLabel = new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.Password"),
                                               SwingConstants.RIGHT);

  // Server keystore, for inbound connections from clients.
  private JCheckBox useSSLToClient;
  private PrefillCombo sslServerKeyStoreFile;
  private JLabel sslServerKeystoreFilePropLabel = new MaxPreferredWidthLabel(500);
  private PasswordAndPropertyEditor sslServerKeyStorePassword;
  private JButton sslServerSelectKeystoreFile;
  private JButton sslServerVerifySSLInfo;
  @NonNls
  JLabel sslServerKeystoreFileLabel = new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.File"),
                                                 SwingConstants.RIGHT);
  @NonNls
  JLabel sslServerKeystorePWLabel = new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.Password"),
                                               SwingConstants.RIGHT);
  /**
   * Gates the two radios below, which updateSSLClientAuthAvailability enables only while this box
   * is both enabled and selected.
   */
  private JCheckBox sslClientAuth;
  private JRadioButton sslRequestClientAuth;
  private JRadioButton sslRequireClientAuth;

  /**
   * protocolHandler and wizard must be assigned before setup, because setup reads the
   * configuration's passwords and the wizard's TestExec.
   */
  HttpConnectionPanel(RecordingWizard wizard,
                      HttpProtocolHandler protocolHandler,
                      TestExec testExec) {
    this.wizard = wizard;
    this.protocolHandler = protocolHandler;
    this.testExec = testExec;
    setup();
  }

  private void setup() {
    // False means the gateway radio starts selected and the proxy radio does not.
    final boolean proxyIsDefault = false;

    // Shared listener for the two mode radios; it is attached only at the end of setup, after the
    // first crossVerify.
    ActionListener verify = new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent event) {
        crossVerify();
      }

    };
    setLayout(new ExpressionLayout());

    // Each combo keeps values under its key in the LisaPrefs object, seeded with the matching DEF_
    // array.
    listenPort = new PrefillCombo(LISTEN_PORT_KEY, null, DEF_LISTEN_PORTS, LisaPrefs.getLisaPrefsObj(), true, null);
    targetHost = new PrefillCombo(TARGET_HOST_KEY, null, DEF_TARGET_HOSTS, LisaPrefs.getLisaPrefsObj(), true, null);
    targetPort = new PrefillCombo(TARGET_PORT_KEY, null, DEF_TARGET_PORTS, LisaPrefs.getLisaPrefsObj(), true, null);
    useGatewayStyle = new JRadioButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Gateway"), !proxyIsDefault);
    useProxyStyle = new JRadioButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Proxy"), proxyIsDefault);
    hostHeaderPassThrough = new JCheckBox(ModuleVSE.resources.get("HttpConnectionPanel.Label.host.header.passthrough"), false);

    // Starting text only; activate replaces these with the configuration's unparsed values.
    listenPort.setText("8001");
    targetPort.setText("80");
    // Grouping makes gateway and proxy exclusive, so crossVerify can decide the mode from
    // useGatewayStyle alone.
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(useGatewayStyle);
    buttonGroup.add(useProxyStyle);

    useSSLToServer = new JCheckBox(ModuleVSE.resources.get("HttpConnectionPanel.Label.SSL.To.Server"), false);

    sslClientKeyStoreFile = SslUiUtils.buildClientKeystoreFilePrefillCombo();
    // Refreshes the resolved-path label when a listed entry is chosen; the key listener below
    // covers typed text by calling the same method on all three key events.
    sslClientKeyStoreFile.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        updateSslClientKeystorePathLabel();
      }

    });
    sslClientKeyStoreFile.addKeyListener(new KeyListener() {

      @Override
      public void keyTyped(KeyEvent e) {
        updateSslClientKeystorePathLabel();
      }

      @Override
      public void keyPressed(KeyEvent e) {
        updateSslClientKeystorePathLabel();
      }

      @Override
      public void keyReleased(KeyEvent e) {
        updateSslClientKeystorePathLabel();
      }

    });
    sslClientSelectKeystoreFile = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Select"));
    sslClientSelectKeystoreFile.addActionListener(this);
    // The client keystore is used for outbound connections, so its password comes from the
    // server-facing configuration value.
    String clientKeystorePassword = protocolHandler.getConfig().getServerFacingKeyStorePasswordUnparsed();
    sslClientKeyStorePassword = SslUiUtils.buildClientKeystorePasswordEditor(clientKeystorePassword, testExec);
    sslClientVerifySSLInfo = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Verify"));
    // The verify listener gets the combo and password field themselves, so it checks whatever they
    // hold when clicked.
    sslClientVerifySSLInfo.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(new WSS4JInfoEditor.KeystoreLog(), wizard.getTestExec(), sslClientKeyStoreFile, sslClientKeyStorePassword.asJPasswordField()));
    // All client keystore controls start disabled; crossVerify at the end of setup enables them
    // when SSL to the server is selected.
    sslClientKeyStoreFile.setEnabled(false);
    sslClientKeyStorePassword.getComponent().setEnabled(false);
    sslClientVerifySSLInfo.setEnabled(false);
    sslClientSelectKeystoreFile.setEnabled(false);

    // Toggling SSL to the server reruns crossVerify, which also enables or clears SSL from
    // clients.
    useSSLToServer.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent event) {
        crossVerify();
      }

    });

    useSSLToClient = new JCheckBox(ModuleVSE.resources.get("HttpConnectionPanel.Label.SSL.To.Client"), false);

    sslServerKeyStoreFile = SslUiUtils.buildServerKeystoreFilePrefillCombo();
    sslServerKeyStoreFile.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        updateSslServerKeystorePathLabel();
      }

    });
    sslServerKeyStoreFile.addKeyListener(new KeyListener() {

      @Override
      public void keyTyped(KeyEvent e) {
        updateSslServerKeystorePathLabel();
      }

      @Override
      public void keyPressed(KeyEvent e) {
        updateSslServerKeystorePathLabel();
      }

      @Override
      public void keyReleased(KeyEvent e) {
        updateSslServerKeystorePathLabel();
      }

    });
    sslServerSelectKeystoreFile = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Select"));
    sslServerSelectKeystoreFile.addActionListener(this);
    // The server keystore serves inbound client connections, so its password comes from the
    // client-facing configuration value.
    String serverKeystorePassword = protocolHandler.getConfig().getClientFacingKeyStorePasswordUnparsed();
    sslServerKeyStorePassword = SslUiUtils.buildServerKeystorePasswordEditor(serverKeystorePassword, testExec);
    sslServerVerifySSLInfo = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Verify"));
    sslServerVerifySSLInfo.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(new WSS4JInfoEditor.KeystoreLog(), wizard.getTestExec(), sslServerKeyStoreFile, sslServerKeyStorePassword.asJPasswordField()));
    sslServerKeyStoreFile.setEnabled(false);
    sslServerKeyStorePassword.getComponent().setEnabled(false);
    sslServerVerifySSLInfo.setEnabled(false);
    sslServerSelectKeystoreFile.setEnabled(false);

    // Starts disabled; crossVerify enables it together with the server keystore controls when SSL
    // from clients is selected.
    sslClientAuth = new JCheckBox(ModuleVSE.resources.get("SSL.Client.Auth"));
    sslClientAuth.setEnabled(false);

    ButtonGroup sslClientAuthGroup = new ButtonGroup();

    // Request is the group's initial choice, so one radio is always selected even while both are
    // disabled.
    sslRequestClientAuth = new JRadioButton(ModuleVSE.resources.get("SSL.Client.Auth.Request"), true);
    sslRequireClientAuth = new JRadioButton(ModuleVSE.resources.get("SSL.Client.Auth.Require"));
    sslRequestClientAuth.setEnabled(false);
    sslRequireClientAuth.setEnabled(false);

    sslClientAuthGroup.add(sslRequestClientAuth);
    sslClientAuthGroup.add(sslRequireClientAuth);

    useSSLToClient.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent event) {
        crossVerify();
      }

    });
    // Checking or unchecking client auth goes through sslClientAuthChanges, which re-evaluates the
    // two radios.
    sslClientAuth.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent event) {
        sslClientAuthChanges(event);
      }

    });
    // Listen port
    add(new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Listen.Port"), SwingConstants.RIGHT),
        "name = 'lrp'; w = max(w, wsh.w, wsp.w, rps.w); h = max(h, lp.h)");
    // ExpressionLayout constraints name each component and refer to others by name; the label
    // width above is the maximum of all four left-hand labels, so they share one right-aligned
    // column and each field starts at the label's right edge plus 4.
    add(listenPort.getComponent(), "name = 'lp'; x = lrp.rx + 4; h = lrp.h");

    // Target host
    add(new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Target.Host"), SwingConstants.RIGHT),
        "name = 'wsh'; y = lrp.by + 2; w = lrp.w; h = max(h, th.h)");
    // place: rx = parent.rx stretches the host combo to the panel's right edge.
    add(targetHost.getComponent(),
        "name = 'th'; x = wsh.rx + 4; y = wsh.y; h = wsh.h; place: rx = parent.rx");

    // Target port
    add(new JLabel(ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor.str.1"), SwingConstants.RIGHT),
        "name = 'wsp'; y = wsh.by + 2; w = lrp.w; h = max(h, tp.h)");
    add(targetPort.getComponent(), "name = 'tp'; x = wsp.rx + 4; y = wsp.y; h = wsp.h");

    // Gateway style or proxy style
    add(new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Passthru"), SwingConstants.RIGHT),
        "name = 'rps'; y = wsp.by + 2; w = lrp.w; h = max(h, ugs.h, ups.h)");
    add(useGatewayStyle, "name = 'ugs'; x = rps.rx + 4; y = rps.y; h = rps.h");
    add(useProxyStyle, "name = 'ups'; x = ugs.rx + 4; y = rps.y; h = rps.h");
    // Placed under the gateway radio because crossVerify enables it only in gateway mode.
    add(hostHeaderPassThrough, "name = 'hhpt'; x = ugs.x; y = ugs.by + 4; h = max(h, kfl.h)");

    // Use SSL to talk to Server
    add(useSSLToServer, "name = 'useSSLToServer'; x = ugs.x; y = hhpt.by + 4; h = max(h, clientkfl.h)");

    // client keystore file to use to initiate SSL to server
    add(sslClientKeystoreFileLabel, "name = 'clientkfl'; y = useSSLToServer.by - 2; w = max(w, rps.w); h = useSSLToServer.h + 5");
    // The combo fills the space between its label and the Select button, ending 4 pixels left of
    // the button.
    add(sslClientKeyStoreFile.getComponent(), "name = 'clientkf'; x = clientkfl.rx + 4; y = clientkfl.y; h = clientskf.h; place: rx = clientskf.x - 4");
    // shows the resolved value of the keystore path above
    add(sslClientKeystoreFilePropLabel, "name = 'defaultclientksfpl'; x = clientkf.x; y = clientkfl.by - 10; h = clientskf.h; place: rx = clientskf.x - 4");
    // Pinned to the panel's right edge; its width is at least the Verify button's, so both button
    // columns line up.
    add(sslClientSelectKeystoreFile, "name = 'clientskf'; y = clientkfl.y; w = max(w, clientvks.w); h = clientkfl.h; size: x = clientkf.rx + 4; place: x = parent.rx - w");

    // client keystore password to use to initiate SSL to server
    add(sslClientKeystorePWLabel, "name = 'clientkpwl'; x = clientkfl.x; y = defaultclientksfpl.by - 4; w = clientkfl.w; h = max(h, clientkpw.h, clientvks.h)");
    // The password editor ends 8 pixels left of the Verify button, which is pinned right with the
    // Select button's width.
    add(sslClientKeyStorePassword.getComponent(), "name = 'clientkpw'; x = clientkpwl.rx + 4; y = clientkpwl.y; h = clientkpwl.h; place: rx = clientvks.x - 8");
    add(sslClientVerifySSLInfo, "name = 'clientvks'; y = clientkpwl.y; w = clientskf.w; h = clientkpwl.h; size: x = clientkpw.rx + 8; place: x = parent.rx - w");

    // Instruction label pinned to the bottom of the panel, below the client Verify button.
    add(new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Tooltip.Next"), SwingConstants.CENTER), "name = 'inst'; size: y = clientvks.by + 24; place: y = parent.by - h; rx = parent.rx");

    // Use SSL when clients connect to us
    add(useSSLToClient, "name = 'us'; x = ugs.x; y = clientkpwl.by + 8; h = max(h, kfl.h)");

    // server keystore file to use to receive SSL from clients
    add(sslServerKeystoreFileLabel, "name = 'kfl'; y = us.by - 2; w = max(w, rps.w); h = us.h + 5");
    // Mirrors the client keystore rows, stacked below the SSL-from-clients checkbox.
    add(sslServerKeyStoreFile.getComponent(), "name = 'kf'; x = kfl.rx + 4; y = kfl.y; h = skf.h; place: rx = skf.x - 4");
    // shows the resolved value of the keystore path above
    add(sslServerKeystoreFilePropLabel, "name = 'defaultserverksfpl'; x = kfl.rx + 4; y = kfl.by - 10; h = skf.h; place: rx = skf.x - 4");
    add(sslServerSelectKeystoreFile, "name = 'skf'; y = kfl.y; w = max(w, vks.w); h = kfl.h; size: x = kf.rx + 4; place: x = parent.rx - w");

    // server keystore password to use to receive SSL from clients
    add(sslServerKeystorePWLabel, "name = 'kpwl'; x = kfl.x; y = defaultserverksfpl.by - 4; w = kfl.w; h = max(h, kpw.h, vks.h)");
    add(sslServerKeyStorePassword.getComponent(), "name = 'kpw'; x = kpwl.rx + 4; y = kpwl.y; h = kpwl.h; place: rx = vks.x - 8");
    add(sslServerVerifySSLInfo, "name = 'vks'; y = kpwl.y; w = skf.w; h = kpwl.h; size: x = kpw.rx + 8; place: x = parent.rx - w");

    add(new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Tooltip.Next"), SwingConstants.CENTER), "name = 'inst'; size: y = vks.by + 24; place: y = parent.by - h; rx = parent.rx");

    // Client auth options sit under the server password field, the radios indented 48 pixels.
    add(sslClientAuth,        "name = 'sslClientAuth'; x = kpw.x; y = kpwl.by + 8");
    add(sslRequestClientAuth, "name = 'sslRequestClientAuth'; x = sslClientAuth.x + 48; y = sslClientAuth.by - 4; h = max(sslRequestClientAuth.h, sslRequireClientAuth.h)");
    add(sslRequireClientAuth, "name = 'sslRequireClientAuth'; x = sslClientAuth.x + 48; y = sslRequestClientAuth.by - 4; h = max(sslRequestClientAuth.h, sslRequireClientAuth.h)");

    // Initial refresh of both path labels and of control enablement, with the configuration not
    // yet loaded; activate repeats crossVerify after loading.
    setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    updateSslClientKeystorePathLabel();
    updateSslServerKeystorePathLabel();
    crossVerify();
    useGatewayStyle.addActionListener(verify);
    useProxyStyle.addActionListener(verify);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // Matched by identity against the two Select buttons; other sources are ignored.
    if (event.getSource() == sslServerSelectKeystoreFile) {
      promptForKeystoreFile(true);
    } else if (event.getSource() == sslClientSelectKeystoreFile) {
      promptForKeystoreFile(false);
    }
  }

  /**
   * clientFacing true targets the server keystore used for inbound client connections. The current
   * text preselects a file when not empty; a cancelled dialog, or a selection that is not a
   * regular file, leaves the text unchanged. The canonical path is used, falling back to the
   * absolute path on IOException, and is converted to a property string before being stored.
   */
  private void promptForKeystoreFile(boolean clientFacing) {
    PrefillCombo sslKeystoreFileToUse = clientFacing ? sslServerKeyStoreFile : sslClientKeyStoreFile;
    String fileName = sslKeystoreFileToUse.getText();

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

        // convert the path into a property string
        fileName = ProjectManager.convertPathToPropertyString(fileName);
        sslKeystoreFileToUse.setText(fileName);
      }
    }
  }

  /**
   * zero out inappropriate data, and disable inappropriate UI buttons.
   */
  private void crossVerify() {
    // Mode is read first so proxy mode can clear the host, port and host-header settings before
    // the port default below is applied.
    boolean gateway = useGatewayStyle.isSelected();

    targetHost.setEnabled(gateway);
    targetPort.setEnabled(gateway);
    hostHeaderPassThrough.setEnabled(gateway);
    if (!gateway) {
      targetHost.setText("");
      targetPort.setText("");
      hostHeaderPassThrough.setSelected(false);
    }

    // 1) disable and update client keystore options for use when connecting to
    // servers - when not needed.
    boolean sslToServer = useSSLToServer.isSelected();
    // Client keystore controls and the SSL-from-clients checkbox follow the server-facing SSL box.
    sslClientKeyStoreFile.setEnabled(sslToServer);
    sslClientSelectKeystoreFile.setEnabled(sslToServer);
    sslClientKeyStorePassword.getComponent().setEnabled(sslToServer);
    sslClientVerifySSLInfo.setEnabled(sslToServer);
    useSSLToClient.setEnabled(sslToServer);

    // After this, sslToClient below is false whenever sslToServer is false.
    if (!sslToServer) {
      // SSL from clients is only offered together with SSL to the server
      useSSLToClient.setSelected(false);
    }

    // 2) disable and update server keystore options for use when receiving SSL
    // from clients - when not needed.
    boolean sslToClient = useSSLToClient.isSelected();
    // Server keystore controls and the client auth box follow SSL from clients.
    sslServerKeyStoreFile.setEnabled(sslToClient);
    sslServerSelectKeystoreFile.setEnabled(sslToClient);
    sslServerKeyStorePassword.getComponent().setEnabled(sslToClient);
    sslServerVerifySSLInfo.setEnabled(sslToClient);
    sslClientAuth.setEnabled(sslToClient);
    // Must follow the sslClientAuth.setEnabled call above, because it reads the box's enabled
    // state.
    updateSSLClientAuthAvailability();

    // Only the stock ports are rewritten: with SSL to the server on, "80" or "" becomes "443", and
    // turning it off turns "443" back to "80", while "8080" is left alone. In proxy mode the port
    // cleared above becomes "80" or "443" here.
    if ((targetPort.getText().equals("80")) || (targetPort.getText().equals("443")) || (targetPort.getText().equals(""))) {
      targetPort.setText(sslToServer ? "443" : "80");
    }
  }

  /**
   * Dispatches on the event source: useSSLToClient re-evaluates all server SSL fields,
   * sslClientAuth only the two radios.
   */
  private void sslClientAuthChanges(ActionEvent event) {
    Object source = event.getSource();

    if (source == useSSLToClient) {
      updateSSLFieldAvailability();
    } else if (source == sslClientAuth) {
      updateSSLClientAuthAvailability();
    }
  }

  /**
   * Enables the server keystore controls and client auth box from useSSLToClient, setting the
   * box's enabled state before the radios are re-evaluated.
   */
  private void updateSSLFieldAvailability() {
    boolean ssl = useSSLToClient.isSelected();

    sslClientAuth.setEnabled(ssl);
    updateSSLClientAuthAvailability();
    sslServerKeyStoreFile.setEnabled(ssl);
    sslServerSelectKeystoreFile.setEnabled(ssl);
    sslServerKeyStorePassword.getComponent().setEnabled(ssl);
    sslServerVerifySSLInfo.setEnabled(ssl);
  }

  private void updateSSLClientAuthAvailability() {
    // Both conditions are needed: a selected box that was disabled because SSL from clients is off
    // keeps the radios disabled.
    boolean isSSLClientAuthEnabledAndSelected = sslClientAuth.isEnabled() && sslClientAuth.isSelected();

    sslRequestClientAuth.setEnabled(isSSLClientAuthEnabledAndSelected);
    sslRequireClientAuth.setEnabled(isSSLClientAuthEnabledAndSelected);
  }

  /**
   * Shows testExec.parseInState(path) only when TestExec.hasState(path); otherwise null text
   * clears the label.
   */
  private void updateSslClientKeystorePathLabel() {
    String path = sslClientKeyStoreFile.getText();
    String label = null;

    if (TestExec.hasState(path)) {
      label = testExec.parseInState(path);
    }
    sslClientKeystoreFilePropLabel.setText(label);
  }

  /**
   * Same rule as the client label, applied to the server keystore combo.
   */
  private void updateSslServerKeystorePathLabel() {
    String path = sslServerKeyStoreFile.getText();
    String label = null;

    if (TestExec.hasState(path)) {
      label = testExec.parseInState(path);
    }
    sslServerKeystoreFilePropLabel.setText(label);
  }

  public Component getHeaderComponent() {
    return header.getComponent();
  }

  /**
   * Copies configuration into controls: text fields get unparsed strings, while checkboxes and
   * radios use values parsed through testExec.
   */
  @Override
  public void activate() {
    HttpTransportProtocolConfiguration config = protocolHandler.getConfig();

    listenPort.setText(config.getListenPortUnparsed());
    targetPort.setText(config.getTargetPortUnparsed());
    targetHost.setText(config.getTargetHostUnparsed());

    // 1) Client Keystore for use initiating SSL to server(s).
    useSSLToServer.setSelected(config.isInitiateSSLToServerParsed(testExec));
    String sslClientKeystoreFile = config.getServerFacingKeyStoreFileUnparsed();
    // An empty stored path is replaced by a property reference default, so the field never starts
    // blank.
    sslClientKeyStoreFile.setText(StrUtil.isEmpty(sslClientKeystoreFile) ? "{{ssl.client.cert.path}}" : sslClientKeystoreFile);

    // 2) Server Keystore for use when receiving SSL from clients
    useSSLToClient.setSelected(config.isExpectSSLFromClientsParsed(testExec));
    String sslServerKeystoreFile = config.getClientFacingKeyStoreFileUnparsed();
    sslServerKeyStoreFile.setText(StrUtil.isEmpty(sslServerKeystoreFile) ? "{{ssl.server.cert.path}}" : sslServerKeystoreFile);

    // REQUEST or REQUIRE checks the box and selects the matching radio; any other type only
    // unchecks the box, and the radio keeps its previous selection.
    switch (config.getSSLClientAuthTypeParsed(testExec)) {
      case REQUEST:
        sslClientAuth.setSelected(true);
        sslRequestClientAuth.setSelected(true);
        break;
      case REQUIRE:
        sslClientAuth.setSelected(true);
        sslRequireClientAuth.setSelected(true);
        break;
      default:
        sslClientAuth.setSelected(false);
        break;
    }

    if (config.isUseGatewayParsed(testExec)) {
      useGatewayStyle.setSelected(true);
    } else {
      useProxyStyle.setSelected(true);
    }

    hostHeaderPassThrough.setSelected(config.isHostHeaderPassThroughParsed(testExec));

    // Focus is requested later on the event thread: the host field in gateway mode, otherwise the
    // listen port.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        if (useGatewayStyle.isSelected()) {
          targetHost.requestFocus();
        } else {
          listenPort.requestFocus();
        }
      }

    });
    // Run last so enablement matches the loaded values; it may also rewrite a stock target port to
    // match the SSL setting.
    crossVerify();
  }

  /**
   * Writes the controls into the configuration and returns true only when validation does not
   * throw.
   */
  @Override
  public boolean save() {
    HttpTransportProtocolConfiguration config = protocolHandler.getConfig();

    // routing information
    config.setUseGatewayUnparsed(String.valueOf(useGatewayStyle.isSelected()));
    // Values are stored as unparsed strings; the booleans become "true" or "false" via
    // String.valueOf.
    config.setHostHeaderPassThroughUnparsed(String.valueOf(hostHeaderPassThrough.isSelected()));
    config.setListenPortUnparsed(listenPort.getText());
    config.setTargetHostUnparsed(targetHost.getText());
    config.setTargetPortUnparsed(targetPort.getText());

    // 1) Client Keystore for use initiating SSL to server(s).
    boolean sslToServer = useSSLToServer.isSelected();
    config.setInitiateSSLToServerUnparsed(String.valueOf(sslToServer));
    // always reset keystore information
    config.setServerFacingKeyStoreFileUnparsed(null);
    // Keystore values are nulled first, so with SSL to the server off no earlier file or password
    // remains.
    config.setServerFacingKeyStorePasswordUnparsed(null);

    if (sslToServer) {
      // get keystore info from components
      config.setServerFacingKeyStoreFileUnparsed(ProjectManager.convertPathToPropertyString(sslClientKeyStoreFile.getText()));

      // If the editor throws LisaException the error is logged and a null password is stored.
      String clientKeystorePw = null;
      try {
        clientKeystorePw = sslClientKeyStorePassword.getValue();
      } catch (LisaException e) {
        log.error("Problem getting client keystore password entry", e);
      }
      config.setServerFacingKeyStorePasswordUnparsed(clientKeystorePw);
    }

    // 2) Server Keystore for use when receiving SSL from clients
    boolean sslToClient = useSSLToClient.isSelected();
    // NONE is written before the branch so it stands whenever SSL from clients is off. Example:
    // SSL from clients on, box checked and Require selected gives REQUIRE; with the box unchecked
    // NONE is written again below.
    SSLClientAuthType sslClientAuthType = SSLClientAuthType.NONE;

    config.setExpectSSLFromClientsUnparsed(String.valueOf(sslToClient));
    // always reset keystore and auth information
    config.setClientFacingKeyStoreFileUnparsed(null);
    config.setClientFacingKeyStorePasswordUnparsed(null);
    config.setSSLClientAuthTypeUnparsed(sslClientAuthType.getType());

    if (sslToClient) {
      config.setClientFacingKeyStoreFileUnparsed(ProjectManager.convertPathToPropertyString(sslServerKeyStoreFile.getText()));

      String serverKeystorePw = null;
      try {
        serverKeystorePw = sslServerKeyStorePassword.getValue();
      } catch (LisaException e) {
        log.error("Problem getting server keystore password entry", e);
      }
      config.setClientFacingKeyStorePasswordUnparsed(serverKeystorePw);

      if (sslClientAuth.isSelected()) {
        if (sslRequestClientAuth.isSelected()) {
          sslClientAuthType = SSLClientAuthType.REQUEST;
        } else if (sslRequireClientAuth.isSelected()) {
          sslClientAuthType = SSLClientAuthType.REQUIRE;
        }
      }

      config.setSSLClientAuthTypeUnparsed(sslClientAuthType.getType());
    }

    // validate the configuration before leaving this step
    try {
      // A rejected configuration is logged, shown in an error dialog titled with
      // VSERecorderAction.TITLE, and save returns false; the values already written stay in the
      // configuration.
      HttpTransportProtocolUiHelper.validate(wizard.getRecordingSession(), config, testExec);
      return true;
    } catch (IllegalArgumentException iae) {
      log.error(iae.getMessage(), iae);
      LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, iae.getMessage());
      return false;
    }
  }
}
