/*
 * Edits an HTTP live invocation step: it fills Swing controls from the step's stored values,
 * checks the user's input and writes the values back to the step and its SSL context. Widgets are
 * built lazily by setup() on the first display(), and the same instances are reused after that.
 * Checking the SSL box turns the keystore file, select, password and verify controls on or off,
 * and editing the keystore path refreshes a label that shows the path with state references
 * resolved. isEditorValid() returns the first error message found, or null when the input is
 * acceptable, before save() copies the fields into the step.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ui.PasswordAndPropertyEditor;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.utils.ui.SslUiUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpLiveInvocationStepEditor is CustomEditor UI for editing/viewing
 * properties of an HttpLiveInvocationStep test step. This step will route
 * requests and responses between consuming clients and their intended
 * targets.
 *
 */
@SuppressWarnings("serial")
public final class HttpLiveInvocationStepEditor extends CustomEditor implements ActionListener {
   @NonNls public static final String copyrightNotice   = "Copyright 2014 Acme Software.  All rights reserved";
   @NonNls public static final String CLASS             = "com.obvelor.lisa.vse.stateful.protocol.http.HttpLiveInvocationStepEditor";

   private static final Logger        log               = LoggerFactory.getLogger(HttpLiveInvocationStepEditor.class);
   /**
    * Target host, port and replacement URI are prefill combos tied to system properties and LISA
    * preferences, so typed text may hold property references.
    */
   private PrefillCombo               targetServer;
   private PrefillCombo               targetPort;
   private PrefillCombo               replacementURI;
   private JCheckBox                  hostHeaderPassThrough;
   private JCheckBox                  useSSLToServer;       // if true, target server communication will be over HTTPS
   private PrefillCombo               sslKeystoreFile;                                                         // if useSSLToServer is true, this is the required keystore info
   private JButton                    selectKeystoreFile;
   /**
    * Shows the keystore path after state expansion. It is blank unless the typed path contains a
    * state reference.
    */
   private JLabel                     sslKeystorePathLabel  = new MaxPreferredWidthLabel(500);
   private PasswordAndPropertyEditor  sslKeystorePW;
   private JButton                    verifySSLInfo;
   private JCheckBox                  outputAsXML;
   private JTextField                 badResponseCodes;
   private NodeListDropdown           lookupStep;
   private NodeListDropdown           onExceptionStep;


   @Override
   public void display() {
      // The first call builds every widget. targetServer stays null until setup() runs, so it
      // marks whether setup has happened.
      if (targetServer == null) setup();
      HttpLiveInvocationStepController controller = (HttpLiveInvocationStepController)getController();
      HttpLiveInvocationStep step = controller.getStep();
      VSESSLContext sslContext = step.getSSLContext();
      // The codes are joined with commas, and each comma then gets a space for reading, so
      // {"404","500"} shows as "404, 500".
      String badCodes = StrUtil.makeCommasFromArray(step.getBadResponseCodes()).replace(",", ", ");
      targetServer.setText(step.getTargetServer());
      targetPort.setText(step.getTargetPort());
      replacementURI.setText(step.getReplacementURI());
      hostHeaderPassThrough.setSelected(step.isHostHeaderPassThrough());
      useSSLToServer.setSelected(step.isUseSSLToServer());
      String sslClientKeystoreFile = sslContext.getSSLKeyStoreFile();
      // An empty stored keystore file is replaced by a property placeholder, so the field is never
      // blank when shown.
      sslKeystoreFile.setText(StrUtil.isEmpty(sslClientKeystoreFile) ? "{{ssl.client.cert.path}}" : sslClientKeystoreFile);
      // Update client keystore path label first so we can parse the state values if needed
      updateSslClientKeystorePathLabel();
      // do we output as xml or object
      outputAsXML.setSelected(!step.isOutputAsObject());
      // bad response codes
      badResponseCodes.setText(badCodes);
      // lookup step stuff
      lookupStep.setList(controller.getTestCaseInfo().getNodes());
      lookupStep.setCurrElement(StrUtil.safeString(step.getLookupStep()));
      // exception stuff
      onExceptionStep.setList(controller.getTestCaseInfo().getNodes());
      onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));
      // update availability of other SSL fields
      updateSSLFieldAvailability();
   }


   private void setup() {
      setLayout(new ExpressionLayout("HttpLiveInvocationStepEditor"));

      // use the system properties object so we can parse stuff
      targetServer = new PrefillCombo("lisa.vse.http.target.server", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
      targetPort = new PrefillCombo("lisa.vse.http.target.port", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
      replacementURI = new PrefillCombo("lisa.vse.http.replacement.uri", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
      hostHeaderPassThrough = new JCheckBox(ModuleVSE.resources.get("HttpConnectionPanel.Label.host.header.passthrough"));
      useSSLToServer = new JCheckBox(ModuleVSE.resources.get("HttpConnectionPanel.Label.SSL.To.Server"));
      sslKeystoreFile = SslUiUtils.buildClientKeystoreFilePrefillCombo();
      // Choosing an entry from the keystore combo refreshes the resolved-path label.
      sslKeystoreFile.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(final ItemEvent e) {
            updateSslClientKeystorePathLabel();
         }
      });
      // All three key events refresh the label, so the preview follows typing. Each call only
      // reads the combo text, so the repeats do no harm.
      sslKeystoreFile.addKeyListener(new KeyListener() {
         @Override
         public void keyTyped(final KeyEvent e) {
            updateSslClientKeystorePathLabel();
         }

         @Override
         public void keyPressed(final KeyEvent e) {
            updateSslClientKeystorePathLabel();
         }

         @Override
         public void keyReleased(final KeyEvent e) {
            updateSslClientKeystorePathLabel();
         }
      });
      selectKeystoreFile = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Select"));
      HttpLiveInvocationStepController c = (HttpLiveInvocationStepController)getController();
      HttpLiveInvocationStep step = c.getStep();
      // The stored keystore password is read from the step here, once, when the password editor is
      // built.
      String sslClientKeystorePW = step.getSSLContext().getSSLKeyStorePW();
      sslKeystorePW = SslUiUtils.buildClientKeystorePasswordEditor(sslClientKeystorePW, c.getTestCaseInfo().getTestExec());
      verifySSLInfo = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Verify"));

      outputAsXML = new JCheckBox(ModuleVSE.resources.get("HttpListenStepEditor.Label.Output.XML"));
      badResponseCodes = new JTextField(16);

      // The lookup step dropdown and the exception dropdown differ only in their first constructor
      // flag.
      lookupStep = new NodeListDropdown(true, true);
      onExceptionStep = new NodeListDropdown(false, true);

      sslKeystoreFile.setWidth(16);

      JLabel keystoreFileLabel = new LisaLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.File"));
      JLabel keystorePWLabel = new LisaLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.Password"));

      setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
      // Each add() key names a slot in the ExpressionLayout called "HttpLiveInvocationStepEditor",
      // which places the component.
      add("tsLabel", new LisaLabel(ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor.str.2")));
      add("ts", targetServer.getComponent());
      add("tpLabel", new LisaLabel(ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor.str.1")));
      add("tp", targetPort.getComponent());
      add("ruLabel", new LisaLabel(ModuleVSE.resources.get("HttpLiveInvocationStepEditor.Label.Replacement.URI")));
      add("ru", replacementURI.getComponent());
      add("hhpt", hostHeaderPassThrough);
      add("uss", useSSLToServer);
      add("kfl", keystoreFileLabel);
      add("kf", sslKeystoreFile.getComponent());
      add("skf", selectKeystoreFile);
      add("defaultKsFilePropLabel", sslKeystorePathLabel);
      add("kpwl", keystorePWLabel);
      add("kpw", sslKeystorePW.getComponent());
      add("vks", verifySSLInfo);
      add("asXML", outputAsXML);
      add("brcLabel", new LisaLabel(ModuleVSE.resources.get("HttpLiveInvocationStepEditor.Bad.Response.Codes")));
      add("brc", badResponseCodes);
      add("lsLabel", new LisaLabel(ModuleVSE.resources.get("HttpLiveInvocationStepEditor.Lookup.Step")));
      add("ls", lookupStep);
      add("oeLabel", new LisaLabel(ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.str.5")));
      add("oe", onExceptionStep);

      // add actions
      useSSLToServer.addActionListener(this);
      selectKeystoreFile.addActionListener(this);
      // Verification has its own listener, bound to the live keystore combo and password field, so
      // it checks whatever is typed at click time, not the saved values.
      verifySSLInfo.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(new WSS4JInfoEditor.KeystoreLog(), ((HttpLiveInvocationStepController)getController()).getTestCaseInfo().getTestExec(), sslKeystoreFile, sslKeystorePW.asJPasswordField()));

      // tool tips
      badResponseCodes.setToolTipText(ModuleVSE.resources.get("HttpLiveInvocationStepEditor.Bad.Response.Codes.tip"));

      SwingMisc.repaintContainer(this);
   }


   @Override
   public void actionPerformed(ActionEvent evt) {
      // Only the SSL checkbox and the Select button send events here. The Verify button is handled
      // by its own listener.
      Object source = evt.getSource();
      if (source == useSSLToServer) {
         updateSSLFieldAvailability();
      }
      else if (source == selectKeystoreFile) {
         // The file prompt is shared with HttpListenStepEditor and fills sslKeystoreFile with the
         // chosen file.
         HttpListenStepEditor.promptForKeystoreFile(this, sslKeystoreFile);
      }
   }


   /**
    * This only toggles enablement. The typed values stay in the fields when SSL is turned off.
    */
   private void updateSSLFieldAvailability() {
      boolean ssl = useSSLToServer.isSelected();
      sslKeystoreFile.setEnabled(ssl);
      selectKeystoreFile.setEnabled(ssl);
      sslKeystorePW.getComponent().setEnabled(ssl);
      verifySSLInfo.setEnabled(ssl);
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public String isEditorValid() {
      // Checks run in a fixed order and the first failure's message is returned: server, port,
      // exception step, response codes, then keystore. The lookup step is not checked.
      if (StrUtil.isEmpty(targetServer.getText())) {
         return ModuleVSE.resources.get("HttpLiveInvocationStepEditor.Validation.Target.Server");
      }
      if (StrUtil.isEmpty(targetPort.getText())) {
         return ModuleVSE.resources.get("HttpLiveInvocationStepEditor.Validation.Target.Port");
      }
      if (!onExceptionStep.isNodeValid()) {
         return ModuleVSE.resources.get("HttpListenStepEditor.Validation.Exception.Step");
      }
      // The code text is split the same way save() splits it, so a list that passes here is the
      // list that gets stored.
      String codes[] = StrUtil.makeArrayFromCommas(badResponseCodes.getText());
      if (!HttpLiveInvocationStep.areValidCodes(codes)) {
         return ModuleVSE.resources.get("HttpLiveInvocationStepEditor.Bad.Bad.Response.Codes");
      }
      // Only validate SSL if we're using it
      String ksErrMsg = validateKeystoreInfo();
      if (ksErrMsg != null) {
         return ksErrMsg;
      }

      return null;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void save() {
      HttpLiveInvocationStepController c = (HttpLiveInvocationStepController)getController();
      HttpLiveInvocationStep step = c.getStep();
      // The values are read straight from the widgets, so isEditorValid() should run first to
      // reject an empty host or port.
      boolean hhpt = hostHeaderPassThrough.isSelected();
      step.setTargetServer(targetServer.getText());
      step.setTargetPort(targetPort.getText());
      step.setReplacementURI(replacementURI.getText());
      step.setOutputAsObject(!outputAsXML.isSelected());
      step.setBadResponseCodes(StrUtil.makeArrayFromCommas(badResponseCodes.getText()));
      step.setLookupStep(lookupStep.getCurrentNodeName());
      step.setOnError(onExceptionStep.getCurrentNodeName());
      step.setHostHeaderPassThrough(hhpt);
      boolean sslToServer = useSSLToServer.isSelected();
      step.setUseSSLToServer(sslToServer);
      VSESSLContext sslContext = step.getSSLContext();
      sslContext.setUseSSL(sslToServer);
      // The keystore file and password are cleared first, so a step saved with SSL off keeps no
      // keystore data from earlier edits.
      sslContext.setSSLKeyStoreFile(null);
      sslContext.setSSLKeyStorePW(null);
      if (sslToServer) {
         String file = sslKeystoreFile.getText();
         sslContext.setSSLKeyStoreFile(file);
         if (!StrUtil.isEmpty(file)) {
            // Only non-empty paths are added to the combo's saved entries.
            sslKeystoreFile.saveThisEntry(file);
         }
         String clientKeystorePw = null;
         try {
            clientKeystorePw = sslKeystorePW.getValue();
         }
         catch (LisaException e) {
            // If the password can't be read, the failure is logged and null is stored as the
            // password. save() still completes.
            log.error("Problem getting client keystore password entry", e);
         }
         sslContext.setSSLKeyStorePW(clientKeystorePw);
      }
   }


   private void updateSslClientKeystorePathLabel() {
      final String path = sslKeystoreFile.getText();
      String label = null;
      // The label is filled only when the path holds a state reference. Otherwise it is set to
      // null, which clears any earlier preview.
      if (TestExec.hasState(path)) {
         final TestExec testExec = ((HttpLiveInvocationStepController)getController()).getTestCaseInfo().getTestExec();
         // The path is resolved against the controller's current TestExec, so the preview depends
         // on that execution's state.
         label = testExec.parseInState(path);
      }
      sslKeystorePathLabel.setText(label);
   }


   private String validateKeystoreInfo() {
      if (!useSSLToServer.isSelected()) {
         // no ssl, no checks performed
         return null;
      }
      // The path is turned into its property-string form before the emptiness check.
      String keystoreFile = ProjectManager.convertPathToPropertyString(sslKeystoreFile.getText());
      String keystorePwd = null;
      try {
         keystorePwd = sslKeystorePW.getValue();
      }
      catch (LisaException e) {
         // A failed password read is only logged. keystorePwd stays null, and the check below then
         // decides on that null.
         log.error("Problem getting the keystore password", e);
      }

      if (StrUtil.isEmpty(keystoreFile)) {
         return ModuleVSE.resources.get("HttpTransportProtocolUiHelper.Error.SSL.Client.Keystore.Path");
      }
      if (StrUtil.isEmpty(keystorePwd)) {
         return ModuleVSE.resources.get("HttpTransportProtocolUiHelper.Error.SSL.Client.Keystore.Password");
      }
      return null;
   }

}
