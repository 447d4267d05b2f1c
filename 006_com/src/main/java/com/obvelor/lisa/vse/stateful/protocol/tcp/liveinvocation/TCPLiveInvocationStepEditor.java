/*
 * Builds and runs a Swing form for a TCP live-invocation step, moving settings between the form
 * and the step held by the controller. display() builds the widgets on its first call through
 * setup(), then copies the step's values into them; save() writes the widget values back.
 * actionPerformed keeps dependent widgets in line with the checkboxes and the delimiter box. The
 * SSL keystore widgets are only enabled, and only saved, while SSL to the client is ticked.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpListenStepEditor;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.DelimiterInfo;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.SupportsCustomField;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TCPLiveInvocationStepEditor extends CustomEditor implements ActionListener {

    @NonNls
	public static final String CLASS =
        "com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor";

    private static final long serialVersionUID = -4616850201745507031L;

    /**
     * Server and port are prefill combos fed from system properties and user preferences, so
     * earlier entries can be picked again.
     */
    private PrefillCombo targetServer;
    private PrefillCombo targetPort;
    private JCheckBox useSSLToServer;
    private JCheckBox useSSLToClient;
    /**
     * The keystore file, its password and the two buttons are enabled and disabled together by
     * updateSSLFieldAvailability, based only on useSSLToClient.
     */
    private PrefillCombo sslKeystoreFile;
    private JButton selectKeystoreFile;
    private JPasswordField sslKeystorePW;
    private JButton verifySSLInfo;
    private JCheckBox treatResponseAsText;
    /**
     * Holds Charset objects, not names, so save() can cast the selected item straight to Charset.
     */
    private JComboBox responseCharset;
    private JCheckBox outputAsXML;
    private NodeListDropdown lookupStep;
    private NodeListDropdown onExceptionStep;
    
    /**
     * Holds the DelimiterInfo entries from DelimiterInfo.getResponseDelimiters(); the custom label
     * and field below are shown only when the chosen entry declares additional fields.
     */
    private JComboBox responseDelimiterBox;
    private JLabel responseCustomFieldLabel;
    private JTextField responseCustomField;

    /**
     * Returns null when the form is valid, otherwise the localized message for the first failed
     * check, in the order server, port, then on-exception step. The lookup step is not checked.
     */
    public String isEditorValid() {
        if (StrUtil.isEmpty(targetServer.getText())) {
            return ModuleLegacy.resources.get("vse.tcp.live.invocation.editor.bad.target.server");
        }

        if (StrUtil.isEmpty(targetPort.getText())) {
            return ModuleLegacy.resources.get("vse.tcp.live.invocation.editor.bad.target.port");
        }

        if (!onExceptionStep.isNodeValid()) {
            return ModuleLegacy.resources.get("vse.tcp.live.invocation.editor.bad.on.exception");
        }

        return null;
    }

    public void display() {
        // A null targetServer means the widgets have not been built yet, so setup() runs once
        // before any field is read or filled.
        if (targetServer == null) {
            setup();
        }
        
        TCPLiveInvocationStepController controller = (TCPLiveInvocationStepController) getController();
        TCPLiveInvocationStep step = controller.getStep();

        targetServer.setText(step.getTargetServer());
        targetPort.setText(step.getTargetPort());

        useSSLToServer.setSelected(step.isUseSSLToServer());
        useSSLToClient.setSelected(step.isUseSSLToClient());

        sslKeystoreFile.setText(step.getSSLKeystoreFile());
        sslKeystorePW.setText(step.getSSLKeystorePW());

        treatResponseAsText.setSelected(step.isTreatResponseAsText());
        // When the response is not treated as text, the charset box is greyed out and reset to the
        // default charset, so a later save() stores that default and not a stale choice.
        if (treatResponseAsText.isSelected()) {
            responseCharset.setEnabled(true);
            responseCharset.setSelectedItem(step.getResponseCharset());
        } else {
            responseCharset.setEnabled(false);
            responseCharset.setSelectedItem(Rules.getDefaultCharset());
        }
        // The checkbox shows the opposite of the step's flag: ticked means output as XML, unticked
        // means output as an object.
        outputAsXML.setSelected(!step.isOutputAsObject());

        lookupStep.setList(controller.getTestCaseInfo().getNodes());
        lookupStep.setCurrElement(StrUtil.safeString(step.getLookupStep()));

        onExceptionStep.setList(controller.getTestCaseInfo().getNodes());
        onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));
        
        TCPDelimiter rspDelimiter = step.getResponseDelimiter();
        // With no delimiter on the step the box keeps its current selection; otherwise
        // mapDelimiterFieldsToUIFields selects the matching DelimiterInfo and copies any custom
        // text.
        if (rspDelimiter != null) {
            responseDelimiterBox.setSelectedItem(rspDelimiter);
            mapDelimiterFieldsToUIFields(rspDelimiter, responseDelimiterBox, responseCustomField);
        }
        
        // Runs last so that, with SSL to the client off, the keystore file and password just
        // loaded are cleared again and their widgets disabled.
        updateSSLFieldAvailability();
    }

    @NonNls
    private void setup() {
        // ExpressionLayout places each component by the string key it is added under below, such
        // as "ts" or "kpw", so those keys must match the layout named here.
        setLayout(new ExpressionLayout("TCPLiveInvocationStepEditor"));

        targetServer = new PrefillCombo("lisa.vse.tcp.target.server", System.getProperties(),
                null, LisaPrefs.getLisaPrefsObj(), true, null);
        targetPort = new PrefillCombo("lisa.vse.tcp.target.port", System.getProperties(), 
                null, LisaPrefs.getLisaPrefsObj(), true, null);

        useSSLToServer = new JCheckBox(ModuleLegacy.resources.get("vse.http.live.invocation.editor.useSSLToServer"));
        
        useSSLToClient = new JCheckBox(ModuleLegacy.resources.get("vse.http.live.invocation.editor.useSSL"));

        sslKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", System.getProperties(),
                null, LisaPrefs.getLisaPrefsObj(), false, null);
        selectKeystoreFile = new JButton(ModuleLegacy.resources.get("vse.http.live.invocation.editor.selectKeystore"));
        sslKeystorePW = new JPasswordField();
        verifySSLInfo = new JButton(ModuleLegacy.resources.get("vse.http.live.invocation.editor.verifySSLInfo"));

        treatResponseAsText =
            new JCheckBox(ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor.str.0"));

        responseCharset = new JComboBox();
        
        outputAsXML = new JCheckBox(ModuleLegacy.resources.get("vse.tcp.listen.editor.asXML"));

        lookupStep = new NodeListDropdown(true, true);

        onExceptionStep = new NodeListDropdown(false, true);

        // availableCharsets() returns a map sorted by charset name, so the box lists encodings
        // alphabetically.
        for (Charset c : Charset.availableCharsets().values()) {
            responseCharset.addItem(c);
        }
        
        DelimiterInfo[] responseDelimiters = DelimiterInfo.getResponseDelimiters();
        responseDelimiterBox = new JComboBox(responseDelimiters);
        responseDelimiterBox.addActionListener(this);
        responseCustomFieldLabel = new JLabel("", SwingConstants.RIGHT);
        responseCustomField = new JTextField("");
        // Both stay hidden until the delimiter box fires an action for an entry with additional
        // fields.
        responseCustomFieldLabel.setVisible(false);
        responseCustomField.setVisible(false);

        targetPort.setWidth(8);
        targetServer.setWidth(12);
        sslKeystoreFile.setWidth(16);

        JLabel keystoreFileLabel =
            new LisaLabel(ModuleLegacy.resources.get("vse.http.live.invocation.editor.keystoreFile"));
        JLabel keystorePWLabel = new LisaLabel(ModuleLegacy.resources.get("vse.http.live.invocation.editor.keystorePW"));

        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        add("tsLabel", new LisaLabel(
        		ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor.str.2")));
        add("ts", targetServer.getComponent());
        add("tpLabel", new LisaLabel(
        		ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor.str.1")));
        add("rcLabel", new JLabel("Response encoding:"));
        add("tp", targetPort.getComponent());
        add("uss", useSSLToServer);
        add("usc", useSSLToClient);
        add("kfl", keystoreFileLabel);
        add("kf", sslKeystoreFile.getComponent());
        add("skf", selectKeystoreFile);
        add("kpwl", keystorePWLabel);
        add("kpw", sslKeystorePW);
        add("vks", verifySSLInfo);
        add("treatAsText", treatResponseAsText);
        add("resChar", responseCharset);
        add("delimLabel", new JLabel("Response Delimiter:"));
        add("delimField", responseDelimiterBox);
        add("custLabel", responseCustomFieldLabel);
        add("custField", responseCustomField);
        add("asXML", outputAsXML);
        add("lsLabel", new LisaLabel(ModuleVSE.resources.get("TCPLiveInvocationStepEditor.Lookup.Step")));
        add("ls", lookupStep);
        add("oeLabel", new LisaLabel(ModuleLegacy.resources.get("vse.tcp.listen.editor.on.exception")));
        add("oe", onExceptionStep);

        // useSSLToServer gets no listener, so ticking it never changes which keystore widgets are
        // enabled.
        useSSLToClient.addActionListener(this);

        selectKeystoreFile.addActionListener(this);

        // The verify listener is handed the controller's test execution now, so the controller
        // must already be set when display() first calls setup().
        verifySSLInfo.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(new WSS4JInfoEditor.KeystoreLog(),
        		((TCPLiveInvocationStepController) getController()).getTestCaseInfo().getTestExec(),
        		sslKeystoreFile, sslKeystorePW));
        
        treatResponseAsText.addActionListener(this);
    }

    public void save() {
        TCPLiveInvocationStepController controller = (TCPLiveInvocationStepController) getController();
        TCPLiveInvocationStep step = controller.getStep();
        
        boolean sslToServer = useSSLToServer.isSelected();
        boolean sslToClient = useSSLToClient.isSelected();
        // The keystore file and password are stored only when SSL to the client is on; otherwise
        // the step gets null for both.
        String file = sslToClient ? sslKeystoreFile.getText() : null;

        step.setTargetServer(targetServer.getText());
        step.setTargetPort(targetPort.getText());
        step.setTreatResponseAsText(treatResponseAsText.isSelected());
        // Saved even when the box is disabled, in which case it holds the default charset set by
        // display() or actionPerformed.
        step.setResponseCharset((Charset)responseCharset.getSelectedItem());
        step.setOutputAsObject(!outputAsXML.isSelected());

        step.setLookupStep(lookupStep.getCurrentNodeName());
        step.setOnError(onExceptionStep.getCurrentNodeName());

        step.setUseSSLToServer(sslToServer);
        step.setUseSSLToClient(sslToClient);
        step.setSSLKeystoreFile(file);
        step.setSSLKeystorePW(sslToClient ? new String(sslKeystorePW.getPassword()) : null);
        
        // Only a non-empty file name is passed to saveThisEntry for the prefill combo.
        if (!StrUtil.isEmpty(file)) {
            sslKeystoreFile.saveThisEntry(file);
        }
        
        DelimiterInfo delimiterInfo = (DelimiterInfo)responseDelimiterBox.getSelectedItem();
        // Each save creates a new delimiter from the selected DelimiterInfo, so nothing from the
        // step's earlier delimiter object is reused.
        TCPDelimiter rspDelim = delimiterInfo.createDelimiter();
        step.setResponseDelimiter(rspDelim);
        // The custom text is applied only while the field is visible, that is, only when the
        // chosen delimiter declares an additional field.
        if (responseCustomField.isVisible()) {
            String s = responseCustomField.getText();
            rspDelim.configure(s);
        }
    }

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        
        // Handles events from the four widgets that register this editor as listener: the client
        // SSL checkbox, the keystore button, the text checkbox and the delimiter box.
        if (source == useSSLToClient) {
            updateSSLFieldAvailability();
        } else if (source == selectKeystoreFile) {
            HttpListenStepEditor.promptForKeystoreFile(this, sslKeystoreFile);
        } else if (source == treatResponseAsText) {
            boolean treatAsText = treatResponseAsText.isSelected();
            responseCharset.setEnabled(treatAsText);
            // Turning text mode off resets the charset to the default; turning it on keeps
            // whatever charset is selected.
            if (!treatAsText) {
                responseCharset.setSelectedItem(Rules.getDefaultCharset());
            }
        } else if (source == responseDelimiterBox) {
            toggleResponseDelimiterFields();
            // Focus moves to the custom field even when it has just been hidden.
            responseCustomField.grabFocus();
        }
    }

    private void updateSSLFieldAvailability() {
        boolean ssl = useSSLToClient.isSelected();

        sslKeystoreFile.setEnabled(ssl);
        selectKeystoreFile.setEnabled(ssl);
        sslKeystorePW.setEnabled(ssl);
        verifySSLInfo.setEnabled(ssl);

        // Turning SSL to the client off also wipes the keystore file and password, so turning it
        // back on shows empty fields.
        if (!ssl) {
            sslKeystoreFile.setSelectedItem(null);
            sslKeystorePW.setText(null);
        }
    }

    
    private void toggleResponseDelimiterFields() {
        DelimiterInfo di = (DelimiterInfo) responseDelimiterBox.getSelectedItem();
        // A null or empty list of additional fields hides both the label and the field. Otherwise
        // only the first name is used as the label, so a delimiter with two fields still gets one
        // text box.
        if (di.getAdditionalFields() == null || di.getAdditionalFields().isEmpty()) {
            responseCustomFieldLabel.setVisible(false);
            responseCustomField.setVisible(false);
        } else {
            responseCustomFieldLabel.setText(di.getAdditionalFields().get(0));
            responseCustomFieldLabel.setVisible(true);
            responseCustomField.setVisible(true);
        }
    }
    
    private void mapDelimiterFieldsToUIFields(
            TCPDelimiter delimiter, JComboBox comboBox, JTextField textField) {
        // Handles a null delimiter by returning at once, leaving the box and text field as they
        // were.
        if (delimiter == null) {
            return;
        }
        
        // Selects the box entry that describes this delimiter. Visibility of the custom field is
        // left to toggleResponseDelimiterFields, which runs from the box's action event.
        DelimiterInfo di = DelimiterInfo.getDelimiterInfo(delimiter);
        comboBox.setSelectedItem(di);
        
        // Only delimiters that implement SupportsCustomField have their text copied in; for any
        // other delimiter the text field keeps its previous contents.
        if (delimiter instanceof SupportsCustomField) {
            textField.setText(((SupportsCustomField) delimiter).getCustomFieldAsString());
        }
    }

}
