/*
 * A wizard step that collects a WSDL definition and, when the recording session has a model file
 * name, an HTTP listen port, then hands both to a FromWSDLProtocolHandler. activate() decides
 * whether the port controls are shown and fills the fields, first from a handler that already has
 * a port and then from a WSDL path stored on the TestExec. save() runs isEditorValid() and only
 * then calls configure on the handler. The two static helpers read and write that WSDL path under
 * WSDL_FILE_PATH_KEY.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.lisa.ws.nx.ui.WSDLPanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class WSDLDefinitionsPanel extends WizardStep {
  public static final String LISTEN_PORT_KEY = "vse.http.recorder.HttpConnectionPanel.listen";
  public static final String WSDL_FILE_PATH_KEY = "lisa.vse.sifromwsdl.wsdl.file.path";
  public static final String[] DEF_LISTEN_PORTS = { "8001" };
  @NonNls private static final TextMessage header = new TextMessage(ModuleVSE.resources.get("WSDLDefinitionsPanel.Header"), true);

  private RecordingWizard wizard;
  private WSDLPanel wsdlPanel;
  private JLabel portLabel;
  private PrefillCombo listenPort;
  private FromWSDLProtocolHandler protocolHandler;

  public WSDLDefinitionsPanel(RecordingWizard wizard, FromWSDLProtocolHandler protocolHandler) {
    this.wizard = wizard;
    this.protocolHandler = protocolHandler;
    setLayout(new ExpressionLayout("WSDLDefinitionsPanel"));
    wsdlPanel = new WSDLPanel(false);
    portLabel = new JLabel(ModuleVSE.resources.get("WSDLDefinitionsPanel.Label.Listen.Port"), JLabel.RIGHT);
    // The combo keeps its entries in the LISA preferences under LISTEN_PORT_KEY, with "8001" as
    // the default choice; the next line sets the starting text to 8001.
    listenPort = new PrefillCombo(LISTEN_PORT_KEY, null, DEF_LISTEN_PORTS, LisaPrefs.getLisaPrefsObj(), true, null);
    listenPort.setText("8001");
    setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    add("wsdlPanel", wsdlPanel);
    add("listenPortLabel", portLabel);
    add("listenPort", listenPort.getComponent());
  }

  @Override
  public void activate() {
    // The port label and combo are visible only when the model file name is non-empty, and the
    // port checks in isEditorValid and save run only while the combo is visible.
    boolean haveModelName = !StrUtil.isEmpty(wizard.getRecordingSession().getModelFileName());
    portLabel.setVisible(haveModelName);
    listenPort.getComponent().setVisible(haveModelName);

    // A listen port of 0 counts as not configured, so a handler without a port leaves the fields
    // untouched.
    if (protocolHandler != null && protocolHandler.getListenPort() != 0) {
      wsdlPanel.display(protocolHandler.getNxWSStep());
      wsdlPanel.setOperationsToMock(protocolHandler.getOperationsToTest());
      listenPort.setText(String.valueOf(protocolHandler.getListenPort()));
    }

    // This runs after the handler prefill, so a non-empty stored path replaces the WSDL URL set by
    // display().
    String wsdlFilePath = getWsdlPathFromTestExec(wizard.getTestExec());
    if (!StrUtil.isEmpty(wsdlFilePath)) {
      wsdlPanel.setWSDLUrl(wsdlFilePath);
    }
  }

  public static String getWsdlPathFromTestExec(TestExec testExec) {
    if (testExec == null) {
      return "";
    }
    // The state object is cast to String, so a non-String value stored under this key throws
    // ClassCastException.
    return StrUtil.safeString((String) testExec.getStateObject(WSDL_FILE_PATH_KEY));
  }

  public static void setWsdlPathInTestExec(TestExec testExec, String wsdlPath) {
    // Unlike the getter, this has no null guard, so testExec must be non-null.
    testExec.setStateObject(WSDL_FILE_PATH_KEY, wsdlPath);
  }

  public Component getHeaderComponent() {
    return header.getComponent();
  }

  /**
   * Returns null when valid, else an error message; the WSDL panel's message takes precedence,
   * e.g. "abc" parses to -1 and "70000" exceeds 65535, both failing the port check.
   */
  protected String isEditorValid() {
    String message = wsdlPanel.isEditorValid();
    if (message == null && listenPort.getComponent().isVisible()) { // check port
      int capturePort = StrUtil.safeIntValue(listenPort.getText(), -1);
      if (capturePort < 1 || capturePort > 65535) {
        message = ModuleVSE.resources.get("HttpTransportProtocolUiHelper.Error.Bad.Port");
      }
    }
    return message;
  }

  @Override
  public boolean save() {
    String message = isEditorValid();
    if (message == null) {
      try {
        // -1 reaches configure when the port controls are hidden.
        int capturePort = -1;
        if (listenPort.getComponent().isVisible()) {
          capturePort = StrUtil.safeIntValue(listenPort.getText(), -1);
          // The entry is saved to preferences before configure, so it is kept even when configure
          // then fails.
          listenPort.saveCurrentEntry();
        }
        protocolHandler.configure(wsdlPanel, capturePort);
        return true;
      } catch(IllegalArgumentException iae){
          LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, ModuleVSE.resources.get("WSDLDefinitionsPanel.Error.Port.In.Use"), iae);
          return false;
      } catch (Exception e) {
        LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, e.getMessage(), e);
        return false;
      }
    }
    LisaGuiPanel.errorMsg(wizard, VSERecorderAction.TITLE, message);
    return false;
  }

}
