package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.util.wsdl.UrlUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpConnectionPanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.network.NetworkUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Insets;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The view of {@link NewHTTPWSVSModelPanel}.
 */
public class NewHTTPWSVSModelPanelView {

  /**
   * The copyright notice of this class.
   */
  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

  private static final String WS_URL_KEY = "vse.http.recorder.HttpConnectionPanel.url";

  public static final String USER_FRIENDLY_URL_FORMAT_EXPRESSION = "[server[:port]]";

  /**
   * The swing GUI control delegate for the HTTP Web Services recorder form.
   */
  private JPanel delegate;

  private PrefillCombo listenPort;
  private PrefillCombo wsURL;
  private PrefillCombo targetHost;
  private PrefillCombo targetPort;
  private JCheckBox useSSL;

  /**
   * The Virtual Service Model file name.
   */
  private ProjectFileField modelFileName;

  private JLabel from;
  private JLabel to;

  /**
   * Creates the view logic for a {@link NewHTTPWSVSModelPanelState} model.
   * 
   * @param model
   *          The logical model of this form.
   */
  public NewHTTPWSVSModelPanelView(NewHTTPWSVSModelPanelState model) {
    // The constraint names given to add() later must match the layout expression named here.
    this.delegate = OptionsPanel.createPanel(new ExpressionLayout("NewHTTPWSVSModelPanel"), false);
    initializeControls();
    setupControlLookAndFeel();
    // Binding happens before the listeners are added, so the refresh handlers always see a bound
    // model.
    setupControlToModelBinding(model);
    setupOtherEventHandlers();
    addControlsToPanel();
  }

  public JPanel getDelegate() {
    return this.delegate;
  }

  public void activate() {
    this.modelFileName.setDirectory(ProjectManager.getInstance().getVSModelDir());
    // Sets the model directory to that of the current project each time the panel is shown.
    this.listenPort.requestFocus();
  }

  private void initializeControls() {
    this.listenPort = new PrefillCombo("vse.http.recorder.HttpConnectionPanel.listen", null,
        HttpConnectionPanel.DEF_LISTEN_PORTS, LisaPrefs.getLisaPrefsObj(), false, null);

    // This combo has no preset list, unlike the listen, host and port combos.
    this.wsURL = new PrefillCombo(WS_URL_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, null);

    this.targetHost = new PrefillCombo("vse.http.recorder.HttpConnectionPanel.host", null,
        HttpConnectionPanel.DEF_TARGET_HOSTS, LisaPrefs.getLisaPrefsObj(), false, null);

    this.targetPort = new PrefillCombo("vse.http.recorder.HttpConnectionPanel.port", null,
        HttpConnectionPanel.DEF_TARGET_PORTS, LisaPrefs.getLisaPrefsObj(), false, null);

    this.useSSL = new JCheckBox(ModuleVSE.resources.get("qsp.vs.capture.use.ssl", new String[] {}));

    this.modelFileName = new ProjectFileField(ProjectManager.getInstance().getVSModelDir(),
        ".vsm", false);

    this.from = new JLabel(NewHTTPWSModelPanelConstants.PROTOCOL_HTTP + "://" + USER_FRIENDLY_URL_FORMAT_EXPRESSION
        + "/...");

    this.to = new JLabel(NewHTTPWSModelPanelConstants.PROTOCOL_HTTP + "://" + OSUtils.getHostName() + "/...");
  }

  private void setupControlLookAndFeel() {
    this.useSSL.setMargin(new Insets(0, 0, 0, 0));
    this.useSSL.setOpaque(false);

    OptionsPanel.clearOpacity(this.listenPort.getComponent());
    OptionsPanel.clearOpacity(this.wsURL.getComponent());
    OptionsPanel.clearOpacity(this.targetHost.getComponent());
    OptionsPanel.clearOpacity(this.targetPort.getComponent());
  }

  private void setupControlToModelBinding(NewHTTPWSVSModelPanelState model) {
    // Text that cannot be read as a number becomes -1, which both validation and the port fallback
    // treat as invalid.
    SwingBindingUtil.bindInt(OptionsPanel.findTextField(this.listenPort.getComponent()), model, "listenOn", -1);

    SwingBindingUtil.bindText(OptionsPanel.findTextField(this.wsURL.getComponent()), model, "targetUrl");
    SwingBindingUtil.bindText(OptionsPanel.findTextField(this.targetHost.getComponent()), model, "targetHost");
    SwingBindingUtil.bindInt(OptionsPanel.findTextField(this.targetPort.getComponent()), model, "targetPort", -1);

    SwingBindingUtil.bindBoolean(this.useSSL, model, "useSsl");

    // The model file name is copied into the state through this binding only.
    SwingBindingUtil.bindFileName(this.modelFileName, model, "vsmFileName");
  }

  private void setupOtherEventHandlers() {
    /*
     * Refresh the form whenever one of the entry fields changes.
     */

    DocumentListener dl = new DocumentListener() {

      @Override
      public void insertUpdate(DocumentEvent e) {
        // Every insertion or removal in one of the fields can enable, disable or clear other
        // fields.
        NewHTTPWSVSModelPanelView.this.refreshFormState();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        NewHTTPWSVSModelPanelView.this.refreshFormState();

      }

      // Plain text documents send no attribute changes, so only insert and remove events need
      // handling.
      @Override
      public void changedUpdate(DocumentEvent e) {
        // not needed
      }
    };

    JTextField[] textFields = new JTextField[] { OptionsPanel.findTextField(this.listenPort.getComponent()),
        OptionsPanel.findTextField(this.wsURL.getComponent()),
        OptionsPanel.findTextField(this.targetHost.getComponent()),
        OptionsPanel.findTextField(this.targetPort.getComponent()), this.modelFileName.getNameField() };

    for (JTextField textField : textFields) {
      textField.getDocument().addDocumentListener(dl);
    }

    // The SSL box changes only the protocol shown in the labels.
    this.useSSL.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        NewHTTPWSVSModelPanelView.this.refreshFormState();
      }
    });

  }

  private void addControlsToPanel() {
    // The value 4 passed to JLabel is SwingConstants.RIGHT, so the labels are right-aligned; 0
    // centres the "or" label.
    this.delegate.add("lpLabel",
        new JLabel(ModuleVSE.resources.get("qsp.vs.capture.listen.port", new String[] {}), 4));
    this.delegate.add("listenPort", this.listenPort.getComponent());

    this.delegate.add("wsURLLabel", new JLabel(ModuleVSE.resources.get("qsp.vs.capture.url", new String[] {}), 4));
    this.delegate.add("wsURL", this.wsURL.getComponent());

    this.delegate.add("orLabel", new JLabel(ModuleVSE.resources.get("qsp.vs.capture.or", new String[] {}), 0));

    this.delegate.add("thLabel",
        new JLabel(ModuleVSE.resources.get("qsp.vs.capture.target.host", new String[] {}), 4));
    this.delegate.add("targetHost", this.targetHost.getComponent());

    this.delegate.add("tpLabel",
        new JLabel(ModuleVSE.resources.get("qsp.vs.capture.target.port", new String[] {}), 4));
    this.delegate.add("targetPort", this.targetPort.getComponent());

    this.delegate.add("useSSL", this.useSSL);

    this.delegate.add("mnLabel", new JLabel(ModuleVSE.resources.get("qsp.vs.capture.name", new String[] {}), 4));
    this.delegate.add("mn", this.modelFileName);

    this.delegate.add("note", new JLabel(ModuleVSE.resources.get("qsp.vs.capture.note", new String[] {})));

    this.delegate.add("fromLabel",
        new JLabel(ModuleVSE.resources.get("qsp.vs.capture.from", new String[] {}), 4));
    this.delegate.add("from", this.from);
    this.delegate.add("toLabel",
        new JLabel(ModuleVSE.resources.get("qsp.vs.capture.to", new String[] {}), 4));
    this.delegate.add("to", this.to);
  }

  public void persistFormEntries() {

    /*
     * Store the current user input on those fields.
     */
    this.listenPort.saveCurrentEntry();
    // The model file name is not saved here.
    this.wsURL.saveCurrentEntry();
    this.targetHost.saveCurrentEntry();
    this.targetPort.saveCurrentEntry();

  }

  /**
   * Handle enable / disabling of fields and updates of the labels after the state of one of the text fields changes.
   */
  private void refreshFormState() {
    // The URL wins whenever both are filled; typing into it clears the host, port and SSL fields.
    if (isUrlNonEmpty()) {
      /*
       * In that case, the URL is used. The normal target host, port and SSL
       * fields are disabled.
       */
      disableAndCleanManualEntryControl();

    } else {
      // Clearing the URL control here fires another document event and refresh, but the URL is
      // then empty so the result is the same.
      if (isManualTargetNonEmpty()) {
        /*
         * In that case, the normal target host, port and SSL fields are used.
         * The URL text field is disabled.
         */
        disableAndCleanUrlControl();

      } else {
        /*
         * No URL and no normal target host -> we don't know the target yet but
         * we enable all the fields to be able to set a value into one of them
         * and transform the form into a valid state.
         */
        enableAllControls();
      }
    }

    /*
     * To informative URL label.
     */
    updateInformativeUrlLabel_to();

    /*
     * From informative URL label.
     */
    updateInformativeUrlLabel_from();
  }

  /**
   * Update the informative URL label on the right / to).
   */
  private void updateInformativeUrlLabel_to() {

    String protocol = retrieveProtocol();

    // A blank or non-numeric listen port gives -1, and formatUrlLabel then shows ":[port]".
    int listenPortNum = StrUtil.safeIntValue(
        StrUtil.safeString(this.listenPort.getText()).trim(), -1);

    this.to.setText(formatUrlLabel(protocol, NetworkUtil.retrieveLocalHostName(), listenPortNum, null));

  }

  /**
   * Retrieve and return the protocol to be used (HTTP or HTTPS) as a string.
   * @return "http" or "https" depending on WSDL URL or manual entry.
   */
  private String retrieveProtocol() {

    String protocol = NewHTTPWSModelPanelConstants.PROTOCOL_HTTP;

    if (isUrlNonEmpty()) {
      /* in that case, ignore the use SSL check box. */
      if (StrUtil.safeString(this.wsURL.getText()).trim().startsWith(NewHTTPWSModelPanelConstants.PROTOCOL_HTTPS)) {
        protocol = NewHTTPWSModelPanelConstants.PROTOCOL_HTTPS;
      }
    } else {

      if (isManualTargetNonEmpty()) {
        /* check if SSL is to be used. */
        if (this.useSSL.isSelected()) {
          protocol = NewHTTPWSModelPanelConstants.PROTOCOL_HTTPS;
        }
      } else {
        protocol = NewHTTPWSModelPanelConstants.PROTOCOL_HTTP;
      }
    }

    return protocol;
  }

  /**
   * Update the informative URL label on the left / from).
   */
  private void updateInformativeUrlLabel_from() {

    String protocol = retrieveProtocol();

    // The defaults must match DEFAULT_HTTP_PORT and DEFAULT_HTTPS_PORT.
    int defaultRemotePort = protocol.equals(NewHTTPWSModelPanelConstants.PROTOCOL_HTTP)
        ? 80 : 443;

    String remoteHost = null;
    int remotePort = defaultRemotePort;

    if (isUrlNonEmpty()) {
      URL urlObj = UrlUtils.tryToParseUrl(StrUtil.safeString(this.wsURL.getText()).trim());
      if (urlObj != null) {
        remoteHost = urlObj.getHost();
        // A URL without a port gives -1, which the range check below replaces with the default.
        remotePort = urlObj.getPort();
      }
    } else {

      if (isManualTargetNonEmpty()) {
        remoteHost = StrUtil.safeString(this.targetHost.getText()).trim();
        remotePort = StrUtil
            .safeIntValue(StrUtil.safeString(this.targetPort.getText()).trim(), defaultRemotePort);
      }
    }

    // Example: port 0 or 70000 with https gives 443.
    if ((remotePort < 1) || (remotePort > 65535)) {
      /*
       * Reset to default value in case we do not have a sane correct port
       * number.
       */
      remotePort = defaultRemotePort;
    }

    // With no host, the label shows the "[server[:port]]" pattern instead.
    this.from.setText(formatUrlLabel(protocol, remoteHost, remotePort, USER_FRIENDLY_URL_FORMAT_EXPRESSION));
  }

  /**
   * Clear and disable the fields used to manual indicate a remote host connection details.
   */
  private void disableAndCleanManualEntryControl() {
    this.targetHost.setEnabled(false);
    this.targetPort.setEnabled(false);
    this.useSSL.setEnabled(false);
    // Clearing these fields also resets the bound state values.
    this.targetHost.setText("");
    this.targetPort.setText("");
    this.useSSL.setSelected(false);
  }

  /**
   * Clear and disable the field to set URL to a WSDL.
   */
  private void disableAndCleanUrlControl() {
    this.wsURL.setEnabled(false);
    this.wsURL.setText("");
  }

  /**
   * Enable all entry fields.
   */
  private void enableAllControls() {
    this.wsURL.setEnabled(true);
    this.targetHost.setEnabled(true);
    this.targetPort.setEnabled(true);
    this.useSSL.setEnabled(true);
  }

  /**
   * @return true, if there is a manual entry of a WSDL URL in the text field.
   */
  private boolean isUrlNonEmpty() {
    return !StrUtil.isEmpty(this.wsURL.getText());
  }

  /**
   * @return true, if there is a manual entry of a host name string in the text field.
   */
  private boolean isManualTargetNonEmpty() {
    return !StrUtil.isEmpty(this.targetHost.getText());
  }

  /**
   * Format an URL out of the user entry fields.
   *
   * @param protocol
   *          The protocol, "http" or "https".
   * @param host
   *          The host name.
   * @param port
   *          The port number.
   * @param defaultText
   *          The text used in place of the host when no host is given.
   * @return The URL label text formed from the arguments.
   */
  public static String formatUrlLabel(String protocol, String host, int port, String defaultText) {
    /*
     * Append host, strip off port number, if it is the default port for the
     * protocol; insert [port] as place holder, if no port number is
     * provided.
     */
    String s;

    if (StrUtil.isEmpty(host)) {
      s = defaultText;
    } else {
      s = host;
      // A port of 0 or less prints ":[port]" as a placeholder; a default port for its protocol is
      // left out.
      if (port > 0) {
        if (((port != 80) || (!NewHTTPWSModelPanelConstants.PROTOCOL_HTTP.equals(protocol)))
            && ((port != NewHTTPWSModelPanelConstants.DEFAULT_HTTPS_PORT)
                || (!NewHTTPWSModelPanelConstants.PROTOCOL_HTTPS.equals(protocol)))) {
          s = s + ":" + port;
        }
      } else {
        s = s + ":[port]";
      }
    }

    /*
     * Append dummy file name part.
     */
    s = "" + protocol + "://" + s + "/...";
    return s;
  }
}
