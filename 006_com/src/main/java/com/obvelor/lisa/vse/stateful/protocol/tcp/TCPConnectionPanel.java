/*
 * Recording-wizard step that collects how a TCP recording listens and forwards: the listen port,
 * the target host and port, whether request and response bodies are text and in which charset, and
 * SSL use with its keystore. setup builds and lays out the controls once, activate fills them from
 * the protocol handler and its transport configuration, and save checks the input and writes it
 * back to the handler, returning false to keep the wizard on this step. crossVerify runs after
 * setup, after activate and on every checkbox or keystore-button action, so dependent controls
 * stay enabled, disabled or cleared to match the checkboxes.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.ui.VSEFileChooser;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPConnectionPanel extends WizardStep implements ActionListener {
	
  /**
   * These keys are passed to the three PrefillCombo fields together with the LISA preferences
   * object.
   */
  public static final String LISTEN_PORT_KEY = "vse.tcp.recorder.TCPConnectionPanel.listen";
  public static final String TARGET_HOST_KEY = "vse.tcp.recorder.TCPConnectionPanel.host";
  public static final String TARGET_PORT_KEY = "vse.tcp.recorder.TCPConnectionPanel.port";

  private static final TextMessage header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.tcp.connection.header"), true);
  /**
   * Static, so one file chooser is shared by every instance of this panel; promptForKeystoreFile
   * points it at the current keystore path before showing it.
   */
  private static final VSEFileChooser keystoreFileChooser = new VSEFileChooser();
  private static Logger log = LoggerFactory.getLogger(TCPConnectionPanel.class);

  JLabel keystoreFileLabel = new JLabel(ModuleLegacy.resources.get("vse.http.listen.editor.keystoreFile"), SwingConstants.RIGHT);
  JLabel keystorePWLabel = new JLabel(ModuleLegacy.resources.get("vse.http.listen.editor.keystorePW"), SwingConstants.RIGHT);

  private PrefillCombo listenPort;
  private PrefillCombo targetHost;
  private PrefillCombo targetPort;
  private RecordingWizard wizard;
  private JCheckBox treatRequestAsText;
  private JCheckBox treatResponseAsText;
  private TCPProtocolHandler protocolHandler;
  private JComboBox<Charset> requestCharacterSet;
  private JComboBox<Charset> responseCharacterSet;
  private JCheckBox useSSLToClient;
  private JCheckBox useSSLToServer;
  private PrefillCombo sslKeyStoreFile;
  private JPasswordField sslKeyStorePassword;
  private JButton selectKeystoreFile;
  private JButton verifySSLInfo;


  public TCPConnectionPanel(RecordingWizard wizard, TCPProtocolHandler protocolHandler) {
    this.wizard = wizard;
    this.protocolHandler = protocolHandler;
    setup();
  }
  
	@NonNls
  private void setup() {
    // Container.add(String, Component) hands each name used below to this layout through
    // addLayoutComponent, so those names are how ExpressionLayout identifies each control.
    setLayout(new ExpressionLayout("TCPConnectionPanel"));
    
    listenPort = new PrefillCombo(LISTEN_PORT_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
    targetHost = new PrefillCombo(TARGET_HOST_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
    targetPort = new PrefillCombo(TARGET_PORT_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
    
    treatRequestAsText = new JCheckBox(ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.TCPConnectionPanel.str.1"));
    // Both text checkboxes call crossVerify, so that each charset box is enabled only while its
    // checkbox is checked.
    treatRequestAsText.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    	  crossVerify();
    	}
    });
    treatResponseAsText = new JCheckBox(ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor.str.0"));
    treatResponseAsText.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		crossVerify();
      }
    });

    requestCharacterSet = new JComboBox<Charset>();
    responseCharacterSet = new JComboBox<Charset>();
    // Both boxes list every charset the JVM offers and start on the platform default; activate
    // replaces that only when the handler has a charset set.
    for (Charset c : Charset.availableCharsets().values()) {
      requestCharacterSet.addItem(c);
      responseCharacterSet.addItem(c);
    }
    
    requestCharacterSet.setSelectedItem(Charset.defaultCharset());
    responseCharacterSet.setSelectedItem(Charset.defaultCharset());
    
    add("lrp", new JLabel(ModuleLegacy.resources.get("vse.recorder.tcp.connection.listen.port"), SwingConstants.RIGHT));
    add("lp", listenPort.getComponent());
    
    add("wsh", new JLabel(ModuleLegacy.resources.get("vse.recorder.tcp.connection.target.host"), SwingConstants.RIGHT));
    add("th", targetHost.getComponent());
    
    add("wsp", new JLabel(ModuleLegacy.resources.get("vse.recorder.tcp.connection.target.port"), SwingConstants.RIGHT));
    add("tp", targetPort.getComponent());

    add("separator1", new JSeparator(SwingConstants.HORIZONTAL));
    
    add("treatrequestastext", treatRequestAsText);
    add("requestcharsetlbl", new JLabel(ModuleVSE.resources.get("vse.stateful.protocol.tcp.connection.requestcharset"), SwingConstants.RIGHT));
    add("requestcharsetbox", requestCharacterSet);

    add("separator2", new JSeparator(SwingConstants.HORIZONTAL));
    
    add("treatresponseastext", treatResponseAsText);
    add("responsecharsetlbl", new JLabel(ModuleVSE.resources.get("vse.stateful.protocol.tcp.connection.responsecharset"), SwingConstants.RIGHT));
    add("responsecharsetbox", responseCharacterSet);
    
    add("separator3", new JSeparator(SwingConstants.HORIZONTAL));
        
    useSSLToClient = new JCheckBox(ModuleLegacy.resources.get("vse.recorder.http.cnxn.use.ssl.client"), false);
    useSSLToServer = new JCheckBox(ModuleLegacy.resources.get("vse.recorder.http.cnxn.use.ssl.server"), false);
    sslKeyStoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), false, null);
    selectKeystoreFile = new JButton(ModuleLegacy.resources.get("vse.http.listen.editor.selectKeystore"));
    selectKeystoreFile.addActionListener(this);
    sslKeyStorePassword = new JPasswordField();
    verifySSLInfo = new JButton(ModuleLegacy.resources.get("vse.http.listen.editor.verifySSLInfo"));
    // The verify listener is given the keystore field and the password field themselves, so it
    // checks whatever they hold when the button is pressed.
    verifySSLInfo.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(
            new WSS4JInfoEditor.KeystoreLog(),
            wizard.getTestExec(), 
            sslKeyStoreFile, 
            sslKeyStorePassword));

    // These start disabled because client SSL starts unchecked, and the crossVerify call at the
    // end of setup derives the same state from the checkboxes.
    sslKeyStoreFile.setEnabled(false);
    sslKeyStorePassword.setEnabled(false);
    verifySSLInfo.setEnabled(false);
    selectKeystoreFile.setEnabled(false);
    
    useSSLToClient.addActionListener(new ActionListener() {        
      public void actionPerformed(ActionEvent event) {
        crossVerify();
      }
    });
    
    useSSLToServer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        crossVerify();
      }
    });
    
    add("useSSLToServer", useSSLToServer);
    add("useSSLToClient", useSSLToClient);
    add("keyStoreFileLabel", keystoreFileLabel);
    add("keyStoreFile", sslKeyStoreFile.getComponent());
    add("keyStoreFileBtn", selectKeystoreFile);
    add("keyStorePasswordLbl", keystorePWLabel);
    add("keyStorePassword", sslKeyStorePassword);
    add("verifySSLInfo", verifySSLInfo);
    add("separator4", new JSeparator(SwingConstants.HORIZONTAL));
    
    setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    
    crossVerify();
  }

	/**
	 * Keeps the SSL and character set controls consistent with the current selections.
	 */
	private void crossVerify() {
	  // Client SSL depends on server SSL: with server SSL off, client SSL is unchecked and
	  // disabled, which in turn disables and empties the keystore controls.
	  boolean sslToServer = useSSLToServer.isSelected();
	  
	  if (!(sslToServer)) {
	    useSSLToClient.setSelected(false);  // uncheck the SSL to client checkbox - this is subordinate.
	  }
   
	  useSSLToClient.setEnabled(sslToServer);
	  boolean sslToClient = useSSLToClient.isSelected();
	  
	  // convenience: flip between "80" and "443" based on sslToServer - if 80/443 or 443/80 
	  if (targetPort.getText().equals("80") || targetPort.getText().equals("443")) {
	    // Only the exact texts 80 and 443 are switched, so 80 becomes 443 when server SSL is
	    // checked and goes back when it is cleared, while a port such as 8080 is left alone.
	    targetPort.setText(sslToServer ? "443" : "80");
	  }
	  
	  sslKeyStoreFile.setEnabled(sslToClient);
	  sslKeyStorePassword.setEnabled(sslToClient);
	  selectKeystoreFile.setEnabled(sslToClient);
	  verifySSLInfo.setEnabled(sslToClient);
	  
	  // This clearing happens on every call, so unchecking client SSL loses the keystore path and
	  // password, and checking it again does not bring them back.
	  if (!sslToClient) {
	    sslKeyStoreFile.setSelectedItem(null);
	    sslKeyStorePassword.setText(null);
	  }

	  requestCharacterSet.setEnabled(treatRequestAsText.isSelected());
    responseCharacterSet.setEnabled(treatResponseAsText.isSelected());
	}

	public void activate() {
	  
    listenPort.setText(protocolHandler.getListenPortUnparsed());
    targetHost.setText(protocolHandler.getTargetHostUnparsed());
    targetPort.setText(protocolHandler.getTargetPortUnparsed());
    treatRequestAsText.setSelected(protocolHandler.isTreatRequestAsText());
    treatResponseAsText.setSelected(protocolHandler.isTreatResponseAsText());
    
    // A null charset leaves the current selection in place, which is either the platform default
    // from setup or whatever was last chosen.
    if (protocolHandler.getRequestCharset() != null) {
      requestCharacterSet.setSelectedItem(protocolHandler.getRequestCharset());
    }

    if (protocolHandler.getResponseCharset() != null) {
      responseCharacterSet.setSelectedItem(protocolHandler.getResponseCharset());
    }
     
   
    TCPTransportProtocolConfiguration config = protocolHandler.getConfig();

    // SSL settings are copied from the config whether or not a keystore file is set, so SSL to
    // the server alone is kept as well.
    useSSLToServer.setSelected(Boolean.valueOf(config.getUseSslToServerUnparsed()));
    // Boolean.valueOf gives true only for the text true in any letter case; null or any other text
    // gives false.
    useSSLToClient.setSelected(Boolean.valueOf(config.getUseSslToClientUnparsed()));
    sslKeyStoreFile.setText(config.getKeystoreFileUnparsed());
    sslKeyStorePassword.setText(config.getKeystorePasswordUnparsed());

    // Runs after the config values are copied, so a keystore file and password loaded while client
    // SSL is off are cleared again here.
    crossVerify();
	}

  /**
   * @return header component
   */
  public Component getHeaderComponent() {
    return header.getComponent();
  }

  /**
   * Store changes in the model
   * @return true if model is OK, false if we should not advance
   */
  public boolean save() {
    TestExec t = wizard.getTestExec();

    // The texts are resolved through the test state only to validate them; configure below still
    // receives the unresolved texts.
    String host = t.parseInState(targetHost.getText());
    // -1 is the fallback for text that gives no number, so such input lands in the
    // missing-information check below.
    int listenPortInt = StrUtil.safeIntValue(t.parseInState(listenPort.getText()), -1);
    int targetPortInt = StrUtil.safeIntValue(t.parseInState(targetPort.getText()), -1);

    String message = null;

    // Missing input is checked first, so a listen port of 0 or an empty host reports missing
    // information even if the other port is 70000; the 65535 limit is checked only when all three
    // values are present.
    if (listenPortInt < 1 || StrUtil.isEmpty(host) || targetPortInt < 1) {
      message = ModuleLegacy.resources.get("vse.recorder.tcp.connection.missing.info");
    } else if (listenPortInt > 65535 || targetPortInt > 65535) {
       message = ModuleLegacy.resources.get("vse.recorder.tcp.connection.bad.port");
    }

    if (message != null) {
      LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
      return false;
    }

    // check for port in use error
    try {
      // An IllegalArgumentException from configure is reported as the port being in use, and save
      // then stops before any text, charset or SSL setting is written to the handler.
      protocolHandler.configure(listenPort.getText(), targetHost.getText(), targetPort.getText());
    } catch (IllegalArgumentException iae) {
      message = (ModuleLegacy.resources.get("vse.recorder.tcp.connection.port.in.use"));
      LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
      return false;
    }

    protocolHandler.setTreatRequestAsText(treatRequestAsText.isSelected());
    protocolHandler.setTreatResponseAsText(treatResponseAsText.isSelected());
    protocolHandler.setRequestCharset((Charset)requestCharacterSet.getSelectedItem());
    protocolHandler.setResponseCharset((Charset)responseCharacterSet.getSelectedItem());
        
    // SSL settings go to the handler together with the test exec, with the password passed as the
    // char array taken from the password field.
    protocolHandler.configureSSL(t, 
        useSSLToServer.isSelected(), 
        useSSLToClient.isSelected(), 
        sslKeyStoreFile.getText(), 
        sslKeyStorePassword.getPassword());
    
    return true;
  }

 
  /**
   * Handles the keystore file button and re-checks the controls.
   * @param ae the event we watch
   */
  public void actionPerformed(ActionEvent ae) {
    // Only the keystore button registers this panel as its listener, but the source is still
    // checked, and crossVerify runs either way.
    if (ae.getSource() == selectKeystoreFile) {
      promptForKeystoreFile();
    }
    crossVerify();
  }


  /**
   * Prompt the user for a keystore file using the data from the chooser.
   */
  private void promptForKeystoreFile() {
    // if there's already a value, use it as a guide
    String fileName = sslKeyStoreFile.getText();

    // Seeds the shared chooser with the current path so it opens at that file; an empty field
    // leaves the chooser where it last was.
    if (!StrUtil.isEmpty(fileName)) {
      keystoreFileChooser.setSelectedFile(new File(fileName));
    }

    // now prompt
    if (keystoreFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      File keystoreFile = keystoreFileChooser.getSelectedFile();
      // Only an existing regular file is accepted, so cancelling or picking anything else leaves
      // the field unchanged.
      if (keystoreFile != null && keystoreFile.isFile()) {

        try {
          // The canonical path is preferred, with the absolute path used instead when resolving it
          // fails with an IOException.
          fileName = keystoreFile.getCanonicalPath();
        } catch (IOException ioe) {
          fileName = keystoreFile.getAbsolutePath();
        }

        sslKeyStoreFile.setText(fileName);
      }
    }
  }


}
