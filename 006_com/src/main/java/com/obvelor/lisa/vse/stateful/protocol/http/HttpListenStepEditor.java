/*
 * Provides the Swing editor for an HTTP listen step: it loads the step's settings into controls,
 * keeps the SSL controls enabled or disabled to match the checkboxes, checks the input, and writes
 * it back to the step. The controls are built lazily on the first display() call, which then
 * refreshes them from the controller's step on every call. isEditorValid() returns null when the
 * input is acceptable, or else a localized message, and save() copies the control values into the
 * same step object. The keystore chooser is a static field, so every editor instance shares it and
 * it remembers the last folder.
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
import com.obvelor.lisa.utils.ui.SslUiUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** UI Class: Http Listen Step Editor
 */
@SuppressWarnings("serial")
public final class HttpListenStepEditor extends CustomEditor implements ActionListener {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.http.HttpListenStepEditor";

    private static final Logger log = LoggerFactory.getLogger(HttpListenStepEditor.class);

    /**
     * Shared by all instances and only configured once, so the dialog reopens where the last
     * selection left off; it lists directories and files ending in .jks, compared in lower case.
     */
    private static final JFileChooser keystoreFileChooser = new JFileChooser();
    static {
        keystoreFileChooser.setDialogTitle(ModuleVSE.resources.get("HttpConnectionPanel.Label.Select.Keystore"));
        keystoreFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        keystoreFileChooser.setFileFilter(new FileFilter() {
            public boolean accept(File f) { return f.isDirectory() || f.getName().toLowerCase().endsWith(".jks"); }
            public String getDescription() { return ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.Files"); }
        });
        keystoreFileChooser.setMultiSelectionEnabled(false);
    }

    /**
     * Public and static so other panels can reuse it with their own combo. The current text is
     * preselected in the dialog. Nothing changes if the user cancels or picks something that is
     * not an existing regular file.
     */
    public static void promptForKeystoreFile(Component owner, PrefillCombo sslKeystoreFile) {
        String fileName = sslKeystoreFile.getText();
        if (!StrUtil.isEmpty(fileName))
            keystoreFileChooser.setSelectedFile(new File(fileName));
        if (keystoreFileChooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
            File file = keystoreFileChooser.getSelectedFile();
            if ((file != null) && file.isFile()) {
                try {
                    // The canonical path resolves relative segments and links; if that fails with
                    // an IOException, the absolute path is used so a selection is never lost.
                    fileName = file.getCanonicalPath();
                }
                catch (IOException ioe) {
                    fileName = file.getAbsolutePath();
                }

                // Convert the file path to the LISA standard
                fileName = ProjectManager.convertPathToPropertyString(fileName);
                sslKeystoreFile.setText(fileName);
            }
        }
    }

    private PrefillCombo listenPort;
    private PrefillCombo bindAddress;
    private JCheckBox bindOnly;
    private JCheckBox useSSL;

    private JCheckBox sslClientAuth;
    private JRadioButton sslRequestClientAuth;
    private JRadioButton sslRequireClientAuth;

    private PrefillCombo sslKeystoreFile;
    /**
     * Shows the resolved form of the keystore path when the path holds a property expression;
     * otherwise its text is null.
     */
    private JLabel sslKeystorePathLabel = new MaxPreferredWidthLabel(500);
    private JButton selectKeystoreFile;
    private PasswordAndPropertyEditor sslKeystorePW;
    private JButton verifySSLInfo;
    private PrefillCombo basePath;
    private JCheckBox outputAsXML;
    private NodeListDropdown onExceptionStep;

    @Override
    public void display() {
        // listenPort is the first control setup() creates, so a null value means the controls have
        // not been built yet.
        if (listenPort == null)
            setup();

        HttpListenStepController controller = (HttpListenStepController) getController();
        HttpListenStep step = controller.getStep();
        listenPort.setText(step.getListenPort());
        bindAddress.setText(step.getBindAddress());
        bindOnly.setSelected(step.isBindOnly());
        useSSL.setSelected(step.isUseSSL());

        // REQUEST and REQUIRE tick the checkbox and select the matching radio button. Any other
        // value clears only the checkbox and leaves the radio selection unchanged, which stays
        // disabled until the checkbox is ticked.
        switch (step.getSSLClientAuthType()) {
            case REQUEST:   sslClientAuth.setSelected(true); sslRequestClientAuth.setSelected(true); break;
            case REQUIRE:   sslClientAuth.setSelected(true); sslRequireClientAuth.setSelected(true); break;
            default:sslClientAuth.setSelected(false); break;
        }

        String sslServerKeystoreFile = step.getSSLKeystoreFile();
        // An empty stored path is shown as a property reference rather than a blank field, and the
        // label under the field is refreshed to show how it resolves.
        sslKeystoreFile.setText(StrUtil.isEmpty(sslServerKeystoreFile) ? "{{ssl.server.cert.path}}" : sslServerKeystoreFile);
        updateSslServerKeystorePathLabel();
        basePath.setText(step.getBasePath());
        // The step stores the opposite flag, so outputAsObject = true shows as an unticked XML
        // box.
        outputAsXML.setSelected(!step.isOutputAsObject());
        onExceptionStep.setList(controller.getTestCaseInfo().getNodes());
        onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));
        // An empty base path is shown as "/" so the field never appears blank; save() then stores
        // whatever the field holds.
        if (StrUtil.isEmpty(basePath.getText()))
            basePath.setText("/");

        // Runs last so the enabled state reflects the checkbox values just loaded rather than
        // those from a previous display.
        updateSSLFieldAvailability();
    }

    private void setup() {
        setLayout(new ExpressionLayout());
        // Each PrefillCombo is tied to a preference key and can draw entries from system
        // properties and saved preferences.
        listenPort = new PrefillCombo("lisa.vse.http.listen.port", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
        bindAddress = new PrefillCombo("lisa.vse.http.bind.address", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
        bindOnly = new JCheckBox(ModuleVSE.resources.get("HttpListenStepEditor.Label.Bind.Only"));
        useSSL = new JCheckBox(ModuleVSE.resources.get("HttpConnectionPanel.Label.SSL.To.Client"));

        sslClientAuth = new JCheckBox(ModuleVSE.resources.get("SSL.Client.Auth"));
        ButtonGroup sslClientAuthGroup = new ButtonGroup();
        // Request is the initial choice in the group, so enabling client auth on a new step
        // defaults to REQUEST.
        sslRequestClientAuth = new JRadioButton(ModuleVSE.resources.get("SSL.Client.Auth.Request"), true);
        sslRequireClientAuth = new JRadioButton(ModuleVSE.resources.get("SSL.Client.Auth.Require"));
        sslClientAuthGroup.add(sslRequestClientAuth);
        sslClientAuthGroup.add(sslRequireClientAuth);

        sslKeystoreFile = SslUiUtils.buildServerKeystoreFilePrefillCombo();
        sslKeystoreFile.addItemListener(
                new ItemListener()
                {
                    public void itemStateChanged(ItemEvent e)
                    {
                        updateSslServerKeystorePathLabel();
                    }
                }
        );
        // All three key events refresh the label, so it follows the text while the user types and
        // not only when an item is chosen.
        sslKeystoreFile.addKeyListener(
                new KeyListener() {

                    public void keyTyped(KeyEvent e)
                    {
                        updateSslServerKeystorePathLabel();
                    }

                    public void keyPressed(KeyEvent e)
                    {
                        updateSslServerKeystorePathLabel();
                    }

                    public void keyReleased(KeyEvent e)
                    {
                        updateSslServerKeystorePathLabel();
                    }
                }
        );
        selectKeystoreFile = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Select"));
        // setup() reads the step's stored password to build the password editor, so the controller
        // must already be attached when display() first runs.
        HttpListenStepController controller = (HttpListenStepController) getController();
        HttpListenStep step = controller.getStep();
        String sslServerKeystorePW = step.getSSLKeystorePW();
        sslKeystorePW = SslUiUtils.buildServerKeystorePasswordEditor(sslServerKeystorePW, controller.getTestCaseInfo().getTestExec());
        verifySSLInfo = new JButton(ModuleVSE.resources.get("HttpConnectionPanel.Label.Verify"));
        basePath = new PrefillCombo("lisa.vse.http.base.path", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
        outputAsXML = new JCheckBox(ModuleVSE.resources.get("HttpListenStepEditor.Label.Output.XML"));
        onExceptionStep = new NodeListDropdown(false, true);
        listenPort.setWidth(8);
        bindAddress.setWidth(12);
        sslKeystoreFile.setWidth(16);
        arrangeComponents();
        useSSL.addActionListener(this);
        selectKeystoreFile.addActionListener(this);
        // The verify action receives the keystore combo and the password field themselves, so it
        // checks whatever they hold when the button is pressed.
        verifySSLInfo.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(new WSS4JInfoEditor.KeystoreLog(), ((HttpListenStepController) getController()).getTestCaseInfo().getTestExec(), sslKeystoreFile, sslKeystorePW.asJPasswordField()));
        sslClientAuth.addActionListener(this);
        SwingMisc.repaintContainer(this);
    }

    private void arrangeComponents() {
        JLabel keystoreFileLabel = new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.File"), JLabel.RIGHT);
        JLabel keystorePWLabel = new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.Password"), JLabel.RIGHT);

        keystoreFileLabel.setLabelFor(sslKeystoreFile.getComponent());
        // ExpressionLayout constraints refer to other components by their 'name' values, so
        // renaming one means updating every expression that uses it. lpl takes the widest of
        // itself, bpl and oel, and the other two labels copy lpl.w, so all three left-hand labels
        // line up.
        add(new JLabel(ModuleVSE.resources.get("HttpListenStepEditor.Label.Listen.Port"), JLabel.RIGHT), "name = 'lpl'; w = max(w, bpl.w, oel.w); h = max(h, lp.h, bal.h, ba.h, bo.h)");
        // The listen port field gets a third of the width left over after the fixed-width pieces
        // and the 16 pixels of gaps; the bind address field takes the rest up to the Bind Only
        // checkbox.
        add(listenPort.getComponent(), "name = 'lp'; x = lpl.rx + 4; y = lpl.y; h = lpl.h; place: w = (parent.w - bo.w - lpl.w - bal.w - 16) / 3");
        add(new JLabel(ModuleVSE.resources.get("HttpListenStepEditor.Label.Bind.Address"), JLabel.RIGHT), "name = 'bal'; x = lp.rx + 4; y = lpl.y; h = lpl.h");
        add(bindAddress.getComponent(), "name = 'ba'; x = bal.rx + 4; y = lpl.y; h = lpl.h; place: rx = bo.x - 4");
        add(bindOnly, "name = 'bo'; y = lpl.y; h = lpl.h; size: x = ba.rx + 4; place: x = parent.rx - w");
        add(useSSL, "name = 'us'; x = lp.x; y = lp.by + 4; h = max(h, kfl.h, kf.h, skf.h)");
        add(keystoreFileLabel, "name = 'kfl'; x = us.x; y = us.by + 4; w = max(w, kpwl.w); h = us.h");
        add(sslKeystoreFile.getComponent(), "name = 'kf'; x = kfl.rx + 4; y = kfl.y; h = us.h; place: rx = skf.x - 4");
        // The Select and Verify buttons share one width, the larger of the two, and both sit
        // against the right edge.
        add(selectKeystoreFile, "name = 'skf'; y = kfl.y; w = max(w, vks.w); h = us.h; size: x = kf.rx + 4; place: x = parent.rx - w");
        // The resolved-path label sits under the keystore field, sharing its x position, and the
        // password row is placed below this label.
        add(sslKeystorePathLabel, "name = 'defaultKsFilePropLabel'; x = kf.x; y = kfl.by - 2; h = skf.h");
        add(keystorePWLabel, "name = 'kpwl'; x = kfl.x; y = defaultKsFilePropLabel.by + 4; w = kfl.w; h = max(h, kpw.h, vks.h)");
        add(sslKeystorePW.getComponent(), "name = 'kpw'; x = kpwl.rx + 4; y = kpwl.y; h = kpwl.h; place: rx = vks.x - 8");
        add(verifySSLInfo, "name = 'vks'; y = kpwl.y; w = skf.w; h = kpwl.h; size: x = kpw.rx + 8; place: x = parent.rx - w");
        add(sslClientAuth, "name = 'sslClientAuth'; x = lp.x; y = kpwl.by + 4; h = max(h, sslRequestClientAuth.h, sslRequireClientAuth.h)");
        add(sslRequestClientAuth, "name = 'sslRequestClientAuth'; x = sslClientAuth.rx + 16; y = sslClientAuth.y; h = sslClientAuth.h");
        add(sslRequireClientAuth, "name = 'sslRequireClientAuth'; x = sslClientAuth.rx + 16; y = sslRequestClientAuth.by + 4; h = sslClientAuth.h");
        add(new JLabel(ModuleVSE.resources.get("HttpDataPanel.Label.Base.Path"), JLabel.RIGHT), "name = 'bpl'; y = sslRequireClientAuth.by + 4; w = lpl.w; h = max(h, bp.h)");
        add(basePath.getComponent(), "name = 'bp'; x = bpl.rx + 4; y = bpl.y; place: rx = parent.rx");
        add(outputAsXML, "name = 'asXML'; x = bp.x; y = bpl.by + 4");
        add(new JLabel(ModuleVSE.resources.get("HttpListenStepEditor.Label.Env.Error"), JLabel.RIGHT), "name = 'oel'; y = asXML.by + 4; w = lpl.w; h = max(h, oe.h)");
        add(onExceptionStep, "name = 'oe'; x = oel.rx + 4; y = oel.y; h = oel.h");
    }

    /**
     * Only the SSL checkbox, the Select button and the client-auth checkbox are registered with
     * this listener; events from any other source are ignored.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == useSSL) {
            updateSSLFieldAvailability();
        }
        else if (source == selectKeystoreFile) {
            promptForKeystoreFile(this, sslKeystoreFile);
        }
        else if (source == sslClientAuth) {
            updateSSLClientAuthAvailability();
        }
    }

    private void updateSSLFieldAvailability() {
        boolean ssl = useSSL.isSelected();
        // The client-auth checkbox is enabled before updateSSLClientAuthAvailability runs, because
        // that method reads isEnabled(); turning SSL off therefore also disables both radio
        // buttons.
        sslClientAuth.setEnabled(ssl);
        updateSSLClientAuthAvailability();
        sslKeystoreFile.setEnabled(ssl);
        selectKeystoreFile.setEnabled(ssl);
        sslKeystorePW.getComponent().setEnabled(ssl);
        verifySSLInfo.setEnabled(ssl);
    }

    private void updateSSLClientAuthAvailability() {
        // The radio buttons are usable only when SSL is on and client auth is ticked.
        boolean isSSLClientAuthEnabledAndSelected = sslClientAuth.isEnabled() && sslClientAuth.isSelected();
        sslRequestClientAuth.setEnabled(isSSLClientAuthEnabledAndSelected);
        sslRequireClientAuth.setEnabled(isSSLClientAuthEnabledAndSelected);
    }

    public String isEditorValid() {
        // Checks run in order and the first failure is returned: listen port, then keystore
        // details, then the exception step.
        String portText = listenPort.getText().trim();
        if (StrUtil.isEmpty(portText))
            return ModuleVSE.resources.get("HttpListenStepEditor.Validation.Missing.Listen.Port");

        // A port holding a property expression is accepted as it stands, because it only gets a
        // value when the test runs. A literal must parse to an integer from 1 to 65535: "8080"
        // passes, while "0", "70000" and "abc" all return the invalid-port message.
        if (!TestExec.hasState(portText)) {
            try {
                int port = Integer.parseInt(portText);
                if (port < 1 || port > 65535)
                    throw new NumberFormatException();
            }
            catch (NumberFormatException nfe) {
                return ModuleVSE.resources.get("HttpListenStepEditor.Validation.Valid.Listen.Port");
            }
        }

        String ksErrMsg = validateKeystoreInfo();
        if (ksErrMsg != null)
            return ksErrMsg;

        return
                !onExceptionStep.isNodeValid() ? ModuleVSE.resources.get("HttpListenStepEditor.Validation.Exception.Step") : null;
    }

    public void save() {
        HttpListenStepController controller = (HttpListenStepController) getController();
        HttpListenStep step = controller.getStep();
        step.setListenPort(listenPort.getText().trim());
        step.setBindAddress(bindAddress.getText());
        step.setBindOnly(bindOnly.isSelected());
        step.setBasePath(basePath.getText());
        step.setOutputAsObject(!outputAsXML.isSelected());
        step.setOnError(onExceptionStep.getCurrentNodeName());

        boolean ssl = useSSL.isSelected();
        step.setUseSSL(ssl);
        // The SSL fields are reset to null and NONE first, so saving with SSL turned off clears
        // any keystore and client-auth values stored before.
        step.setSSLKeystoreFile(null);
        step.setSSLKeystorePW(null);
        SSLClientAuthType sslClientAuthType = SSLClientAuthType.NONE;
        step.setSSLClientAuthType(sslClientAuthType);

        if (ssl) {
            String file = ProjectManager.convertPathToPropertyString(sslKeystoreFile.getText());
            step.setSSLKeystoreFile(file);
            if (!StrUtil.isEmpty(file))
                sslKeystoreFile.saveThisEntry(file);
            
            String serverKeystorePw = null;
            try 
            {
                serverKeystorePw = sslKeystorePW.getValue();
            }
            catch (LisaException e) 
            {
                // If the password cannot be read, the error is logged and a null password is
                // stored rather than stopping the save.
                log.error("Problem getting server keystore password entry", e);
            }
            step.setSSLKeystorePW(serverKeystorePw);

            // If client auth is ticked but neither radio button is selected, the type stays NONE.
            if (ssl && (sslClientAuth.isSelected())) {
                if (sslRequestClientAuth.isSelected()) {
                    sslClientAuthType = SSLClientAuthType.REQUEST;
                }
                else if (sslRequireClientAuth.isSelected()) {
                    sslClientAuthType = SSLClientAuthType.REQUIRE;
                }
            }
            step.setSSLClientAuthType(sslClientAuthType);
        }
    }

    /**
     * A plain path is not resolved, so the label is set to null and shows nothing. A path with
     * property syntax is expanded through the step's TestExec, so the user sees where it points.
     */
    private void updateSslServerKeystorePathLabel() {
        String path = sslKeystoreFile.getText();
        String label = null;

        if (TestExec.hasState(path)) {
            TestExec testExec = ((HttpListenStepController) getController()).getTestCaseInfo().getTestExec();
            label = testExec.parseInState(path);
        }

        sslKeystorePathLabel.setText(label);
    }

    private String validateKeystoreInfo() {
        // Keystore details matter only when SSL is on; with SSL off they are not checked at all.
        if (!useSSL.isSelected())
            return null;

        // The path is converted the same way save() converts it, so validation judges the value
        // that would be stored.
        String keystoreFile = ProjectManager.convertPathToPropertyString(sslKeystoreFile.getText());
        String keystorePwd = null;

        try 
        {
            keystorePwd = sslKeystorePW.getValue();
        }
        catch (LisaException e) 
        {
            // A password that cannot be read is logged and stays null, so it fails the
            // empty-password check below.
            log.error("Problem getting the server keystore password", e);
        }

        if (StrUtil.isEmpty(keystoreFile))
            return ModuleVSE.resources.get("HttpTransportProtocolUiHelper.Error.SSL.Server.Keystore.Path");
        if (StrUtil.isEmpty(keystorePwd))
            return ModuleVSE.resources.get("HttpTransportProtocolUiHelper.Error.SSL.Server.Keystore.Password");

        return null;
    }
}
