/*
 * Swing editor for a live-invocation step, covering the target server and port, an optional SSL
 * keystore, the output format, and the lookup and on-exception steps. display() builds the widgets
 * once on first use, copies the step and its SSL context into them, then applies the SSL enable
 * rules. save() writes the values back the other way. The SSL check box decides through
 * actionPerformed which keystore widgets can be used. isEditorValid() reports the first problem as
 * a message, or null when the fields are acceptable.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpListenStepEditor;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public final class CTGLiveInvocationStepEditor extends CustomEditor implements ActionListener
{
  /** Contains the copyright notice. */
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

  /** The full name to this class. */
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.ctg.CTGLiveInvocationStepEditor";

  /** Preference key entry. */
  @NonNls
  private static final String TARGET_SERVER_PREF_KEY = "lisa.vse.ctg.target.server";

  /** Preference key entry. */
  @NonNls
  private static final String TARGET_PORT_PREF_KEY = "lisa.vse.ctg.target.port";

  /** Field for server. */
  private PrefillCombo targetServer;

  /** Field for the port. */
  private PrefillCombo targetPort;

  /** The check box for whether to use SSL. */
  private JCheckBox useSSL;

  /** The keystore file. */
  private PrefillCombo sslKeystoreFile;

  /** The button to choose the keystore file. */
  private JButton selectKeystoreFile;

  /** The field for the keystore password. */
  private JPasswordField sslKeystorePW;

  /** The button to do the verify. */
  private JButton verifySSLInfo;

  /** Whether we should output as XML or LISA object. */
  private JCheckBox outputAsXML;

  /** The drop down for the lookup step. */
  private NodeListDropdown lookupStep;

  /** The drop down when we have an exception. */
  private NodeListDropdown onExceptionStep;

  @Override
  public void display()
  {
    // Widgets are created lazily on the first display, with a null targetServer marking that setup
    // has not run yet.
    if (targetServer == null)
      setup();

    CTGLiveInvocationStepController cont = (CTGLiveInvocationStepController) getController();
    CTGLiveInvocationStep st = cont.getStep();

    VSESSLContext ssl = st.getSSLContext();

    // #1 fill in GUI
    targetServer.setText(st.getTargetServer());
    targetPort.setText(st.getTargetPort());

    useSSL.setSelected(ssl.isUseSSL());
    sslKeystoreFile.setText(ssl.getSSLKeyStoreFile());
    sslKeystorePW.setText(ssl.getSSLKeyStorePW());

    // The check box shows the inverse of the step's output-as-object flag, and save() inverts it
    // back.
    outputAsXML.setSelected(!st.isOutputAsObject());

    lookupStep.setList(cont.getTestCaseInfo().getNodes());
    lookupStep.setCurrElement(StrUtil.safeString(st.getLookupStep()));

    onExceptionStep.setList(cont.getTestCaseInfo().getNodes());
    onExceptionStep.setCurrElement(StrUtil.safeString(st.getOnError()));

    // #2 handle GUI overrides
    updateSSLFieldAvailability();
  }

  @NonNls
  private void setup()
  {
    setLayout(new ExpressionLayout("CTGLiveInvocationStepEditor"));

    // The server and port combos use the two preference keys above, with the system properties and
    // the LISA preference object as their sources.
    targetServer = new PrefillCombo(TARGET_SERVER_PREF_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(),
        true, null);
    targetPort = new PrefillCombo(TARGET_PORT_PREF_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(),
        true, null);

    useSSL = new JCheckBox(ModuleVSE.resources.get("CTGLiveInvocationStepEditor.use.ssl"));
    // This combo uses the same preference key as the WSS4J keystore editor's keystore field, and
    // unlike the server and port combos it is built with false in that position.
    sslKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", //
        System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), false, null);
    selectKeystoreFile = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Select"));
    sslKeystorePW = new JPasswordField();
    verifySSLInfo = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Verify"));

    outputAsXML = new JCheckBox(ModuleVSE.resources.get("HttpListenStepEditor.Label.Output.XML"));

    lookupStep = new NodeListDropdown(true, true);
    onExceptionStep = new NodeListDropdown(false, true);

    sslKeystoreFile.setWidth(16);

    JLabel l_sslKeystoreFile = new LisaLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.File"));
    JLabel l_sslKeystorePW = new LisaLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.Password"));

    setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

    // Each component is added under a constraint name that must match an entry in the
    // ExpressionLayout created for this editor; a name missing there leaves the component
    // unplaced.
    add("targetServerLabel",// 
        new LisaLabel(ModuleVSE.resources
            .get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor.str.2")));
    add("targetServer", targetServer.getComponent());
    add("targetPortLabel", //
        new LisaLabel(ModuleVSE.resources
            .get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor.str.1")));
    add("targetPort", targetPort.getComponent());
    add("useSSL", useSSL);
    add("keyStoreFileLabel", l_sslKeystoreFile);
    add("keyStoreFile", sslKeystoreFile.getComponent());
    add("selectKF", selectKeystoreFile);
    add("keyStorePWLabel", l_sslKeystorePW);
    add("keyStorePW", sslKeystorePW);
    add("verify", verifySSLInfo);
    add("outputAsXML", outputAsXML);
    add("lsLabel", //
        new LisaLabel(ModuleVSE.resources.get("TCPLiveInvocationStepEditor.Lookup.Step")));
    add("ls", lookupStep);
    add("oeLabel",// 
        new LisaLabel(ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.str.5")));
    add("oe", onExceptionStep);

    useSSL.addActionListener(this);
    selectKeystoreFile.addActionListener(this);
    // The verify listener gets the controller's test exec as it is at setup time, plus the
    // keystore file and password widgets themselves rather than their current text.
    verifySSLInfo.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(new WSS4JInfoEditor.KeystoreLog(), //
        ((CTGLiveInvocationStepController) getController()).getTestCaseInfo().getTestExec(), //
        sslKeystoreFile, sslKeystorePW));

    SwingMisc.repaintContainer(this);
  }

  @Override
  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();

    // Choosing a keystore file goes through the HTTP listen editor's prompt, which is handed the
    // combo to fill; toggling SSL re-applies the enable rules, and any other source is ignored.
    if (src == selectKeystoreFile)
      HttpListenStepEditor.promptForKeystoreFile(this, sslKeystoreFile);
    else if (src == useSSL)
      updateSSLFieldAvailability();
  }

  private void updateSSLFieldAvailability()
  {
    boolean iSet = useSSL.isSelected();

    sslKeystoreFile.setEnabled(iSet);
    selectKeystoreFile.setEnabled(iSet);

    sslKeystorePW.setEnabled(iSet);

    verifySSLInfo.setEnabled(iSet);

    // Turning SSL off also clears the keystore file and password, so ticking the box again shows
    // empty fields. display() calls this too, so a step with SSL off is shown with blank keystore
    // fields.
    if (!iSet)
    {
      sslKeystoreFile.setSelectedItem(null);
      sslKeystorePW.setText(null);
    }
  }

  @Override
  public String isEditorValid()
  {
    // Checks run in order and the first failure's message is returned, with null meaning the
    // editor is valid; the lookup step is not checked here.
    if (StrUtil.isEmpty(targetServer.getText()))
      return ModuleVSE.resources.get("HttpLiveInvocationStepEditor.Validation.Target.Server");

    if (StrUtil.isEmpty(targetPort.getText()))
      return ModuleVSE.resources.get("HttpLiveInvocationStepEditor.Validation.Target.Port");

    if (!onExceptionStep.isNodeValid())
      return ModuleVSE.resources.get("HttpListenStepEditor.Validation.Exception.Step");

    return null;
  }

  @Override
  public void save()
  {
    CTGLiveInvocationStepController cont = (CTGLiveInvocationStepController) getController();
    CTGLiveInvocationStep st = cont.getStep();
    VSESSLContext ssl = st.getSSLContext();

    boolean iSet = useSSL.isSelected();
    // With SSL off, null is stored for both the keystore file and the password instead of the
    // field contents.
    String keystoreFile = iSet ? sslKeystoreFile.getText() : null;

    st.setTargetServer(targetServer.getText());
    st.setTargetPort(targetPort.getText());

    st.setOutputAsObject(!outputAsXML.isSelected());
    st.setLookupStep(lookupStep.getCurrentNodeName());
    st.setOnError(onExceptionStep.getCurrentNodeName());

    ssl.setUseSSL(iSet);
    ssl.setSSLKeyStoreFile(keystoreFile);
    // getPassword returns a char array, which is turned into a String for the SSL context.
    ssl.setSSLKeyStorePW(iSet ? new String(sslKeystorePW.getPassword()) : null);

    // The combo remembers only a non-empty keystore path for later prefill, and that can happen
    // only while SSL is selected.
    if (!StrUtil.isEmpty(keystoreFile))
      sslKeystoreFile.saveThisEntry(keystoreFile);
  }
}
