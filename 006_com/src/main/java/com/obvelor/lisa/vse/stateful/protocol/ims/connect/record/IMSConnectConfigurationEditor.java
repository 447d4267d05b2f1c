/*
 * Swing panel for editing the IMS Connect recorder's settings: listen port, target host and port,
 * format file, character set, SSL mode and client keystore. display copies an
 * IMSConnectTransportProtocol's unparsed values into the widgets. save checks them through
 * isEditorValid, with properties expanded by the wizard's TestExec, and writes them back through
 * updateProtocol only when that check returns null. The SSL mode combo enables or disables the
 * keystore widgets through actionPerformed. The Verify button loads the keystore with the typed
 * password and reports the outcome in a dialog.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect.record;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.ui.VSEFileChooser;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSCharacterSet;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectTransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import org.apache.commons.io.FilenameUtils;

/**
 * Frontend configuration for the IMS Connect recorder: listen port, target host and port, IMS format file,
 * character set and SSL settings.
 *
 */
public class IMSConnectConfigurationEditor extends JPanel implements ActionListener {

    private static final Resources.Wrapper resources = ModuleVSE.resources;

    private JLabel listenPortLabel = new LisaLabel(resources.get("IMSConnectConfigurationEditor.LABEL_listen_port"));

    /**
     * Each PrefillCombo is tied to a preference key in the shared LisaPrefs object, and save reads
     * its text back with getText.
     */
    private PrefillCombo listenPort = new PrefillCombo("vse.ims.connect.listen.port", null, null, LisaPrefs.getLisaPrefsObj(),
            true, null);

    private JLabel targetHostLabel = new LisaLabel(resources.get("IMSConnectConfigurationEditor.LABEL_target_host"));

    private PrefillCombo targetHost = new PrefillCombo("vse.ims.connect.target.host", null, null, LisaPrefs.getLisaPrefsObj(),
                    true, null);

    private JLabel targetPortLabel = new LisaLabel(resources.get("IMSConnectConfigurationEditor.LABEL_target_port"));

    private PrefillCombo targetPort = new PrefillCombo("vse.ims.connect.target.port", null, null, LisaPrefs.getLisaPrefsObj(),
                    true, null);

    private JLabel imsFormatFileLabel = new LisaLabel(ModuleVSE.resources.get("IMSConnectConfigurationEditor.LABEL_ims_format_file"));

    /**
     * Offers project assets with the ".format" extension, and updateProtocol reads the choice
     * through getSelectedAsset.
     */
    private ProjectAssetComboBox imsFormatFile = new ProjectAssetComboBox(".format");

    private JLabel imsCharacterSetLabel = new LisaLabel(ModuleVSE.resources.get("IMSConnectConfigurationEditor.LABEL_character_set"));

    /**
     * Offers only these two values, which is why display falls back to ASCII for anything else.
     */
    private JComboBox<IMSCharacterSet> imsCharacterSet = new JComboBox<>(new IMSCharacterSet[] { IMSCharacterSet.ASCII, IMSCharacterSet.EBCDIC });

    private JLabel enableSSLLabel = new LisaLabel(ModuleVSE.resources.get("IMSConnectConfigurationEditor.LABEL_ssl_enable"));

    /**
     * Filled with the three SSLType labels in initConfigurationEditor, so its items are the
     * localized strings that the rest of the class compares against.
     */
    private JComboBox<String> enableSSL = new JComboBox<>();

    private JLabel clientKeystoreLabel = new JLabel(ModuleVSE.resources.get("IMSConnectConfigurationEditor.LABEL_ssl_keystore_name"), SwingConstants.RIGHT);

    private PrefillCombo clientKeystore = new PrefillCombo("vse.ims.connect.client.keystore.name", null, null, LisaPrefs.getLisaPrefsObj(),
                    true, null);

    private JButton cSelectKF = new JButton(ModuleVSE.resources.get("IMSConnectConfigurationEditor.LABEL_ssl_keystore_name_browse"));

    private JLabel clientPasswordLabel = new LisaLabel(ModuleVSE.resources.get("IMSConnectConfigurationEditor.LABEL_ssl_keystore_pw"));

    private JPasswordField clientPassword = new JPasswordField();

    private JButton cVerify = new JButton(ModuleVSE.resources.get("IMSConnectConfigurationEditor.LABEL_ssl_keystore_pw_verify"));

    /**
     * Static, so every editor instance shares one chooser.
     */
    private static final VSEFileChooser keystoreFileChooser = new VSEFileChooser();

    /**
     * Stays null when the no-argument constructor is used, so save, which calls
     * wizard.getTestExec, needs the wizard constructor.
     */
    private RecordingWizard wizard;

    /**
     * Widest preferred width among the labels passed to addLabel, accumulated while the panel is
     * built.
     */
    private int maxLabelWidth;

    // Localized SSL mode labels; also used for comparisons against the selected item.
    public static final String SSLType_NONE = ModuleVSE.resources.get("IMSConnectConfigurationEditor.LABEL_ssl_type_none");

    public static final String SSLType_BOTH = ModuleVSE.resources.get("IMSConnectConfigurationEditor.LABEL_ssl_type_both");

    public static final String SSLType_SERVER = ModuleVSE.resources.get("IMSConnectConfigurationEditor.LABEL_ssl_type_server");

    /**
     * Creates a new IMS Connect configuration panel based on recording wizard
     * 
     * @param w the wizard
     */
    public IMSConnectConfigurationEditor(RecordingWizard w) {
        wizard = w;
        initConfigurationEditor();
    }

    /**
     * Creates a new IMS Connect configuration panel
     */
    @NonNls
    public IMSConnectConfigurationEditor() {
        initConfigurationEditor();
    }

    private void initConfigurationEditor() {
        // Each component is later added under a string name, which this layout receives as its
        // constraint.
        setLayout(new ExpressionLayout("IMSConnectConfigurationEditor"));
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        initTooltips();
        // The keystore widgets start disabled to match the NONE mode that the combo selects first.
        toggleSSLWidgets(false);

        enableSSL.addItem(SSLType_NONE);
        enableSSL.addItem(SSLType_BOTH);
        enableSSL.addItem(SSLType_SERVER);

        // The listener is registered after the items are added, so filling the combo raises no
        // event here.
        enableSSL.addActionListener(this);
        cSelectKF.addActionListener(this);
        cVerify.addActionListener(this);

        addComponentsToPanel();
    }

    @NonNls
    private void initTooltips() {
        listenPort.setTooltipText(resources.get("IMSConnectConfigurationEditor.TIP_listen_port"));
        targetHost.setTooltipText(resources.get("IMSConnectConfigurationEditor.TIP_target_host"));
        targetPort.setTooltipText(resources.get("IMSConnectConfigurationEditor.TIP_target_port"));
        imsFormatFile.setToolTipText(resources.get("IMSConnectConfigurationEditor.TIP_ims_format_file"));
        imsCharacterSet.setToolTipText(resources.get("IMSConnectConfigurationEditor.TIP_character_set"));
        enableSSL.setToolTipText(resources.get("IMSConnectConfigurationEditor.TIP_ssl_enable"));
        clientKeystore.setTooltipText(resources.get("IMSConnectConfigurationEditor.TIP_ssl_keystore_name"));
        cSelectKF.setToolTipText(resources.get("IMSConnectConfigurationEditor.TIP_ssl_keystore_name_browse"));
        clientPassword.setToolTipText(resources.get("IMSConnectConfigurationEditor.TIP_ssl_keystore_pw"));
        cVerify.setToolTipText(resources.get("IMSConnectConfigurationEditor.TIP_ssl_keystore_name_verify"));
    }

    @NonNls
    private void addComponentsToPanel() {
        addLabel("listenPortLabel", listenPortLabel);
        add("listenPort", listenPort.getComponent());
        addLabel("targetHostLabel", targetHostLabel);
        add("targetHost", targetHost.getComponent());
        addLabel("targetPortLabel", targetPortLabel);
        add("targetPort", targetPort.getComponent());
        addLabel("imsFormatFileLabel", imsFormatFileLabel);
        add("imsFormatFile", imsFormatFile);
        addLabel("imsCharacterSetLabel", imsCharacterSetLabel);
        add("imsCharacterSet", imsCharacterSet);
        addLabel("enableSSLLabel", enableSSLLabel);
        add("enableSSL", enableSSL);
        addLabel("clientKeystoreLabel", clientKeystoreLabel);
        add("clientKeystore", clientKeystore.getComponent());
        add("cSelectKF", cSelectKF);
        addLabel("clientPasswordLabel", clientPasswordLabel);
        add("clientPassword", clientPassword);
        add("cVerify", cVerify);
    }

    /**
     * Besides adding the label, records its preferred width so that getMaxLabelWidth can report
     * the widest label on the panel.
     */
    private void addLabel(String name, JLabel label) {
        add(name, label);
        maxLabelWidth = Math.max(maxLabelWidth, label.getPreferredSize().width);
    }

    public int getMaxLabelWidth() {
        return maxLabelWidth;
    }

    /**
     * Loads the named keystore with the password field's current contents and returns null on
     * success or a localized message naming the failure. The keystore type is taken from the file
     * extension, so "client.jks" is opened as type "jks". ksName is used as given, so callers
     * expand properties first.
     */
    private String checkKeystoreFile(String ksName) {
        String ext = FilenameUtils.getExtension(ksName);
        KeyStore ks = null;
        FileInputStream kss = null;
        try {
            // An extension that names no supported keystore type throws KeyStoreException here,
            // which becomes the type error message.
            ks = KeyStore.getInstance(ext);
            kss = new FileInputStream(ksName);
            ks.load(kss, clientPassword.getPassword());
        } catch (KeyStoreException e) {
            return resources.get("IMSConnectConfigurationEditor.MSG_ks_type_error");
        } catch (FileNotFoundException e) {
            return resources.get("IMSConnectConfigurationEditor.MSG_ks_not_found");
        } catch (NoSuchAlgorithmException e) {
            return resources.get("IMSConnectConfigurationEditor.MSG_algo_error");
        } catch (CertificateException e) {
            return resources.get("IMSConnectConfigurationEditor.MSG_cert_load_error");
        } catch (IOException e) {
            // Any other IOException from opening or loading, such as the one a wrong password
            // raises, is reported with the invalid-password message.
            return resources.get("IMSConnectConfigurationEditor.MSG_ks_pw_invalid");
        } finally {
            // Close kss stream
            try {
                // The stream is null when getInstance or the FileInputStream constructor failed.
                if (kss != null)
                    kss.close();
            } catch (IOException e) {
                /* ignore close errors */}
        }
        return null;
    }

    /**
     * Checks if the configuration editor is valid
     * 
     * @param e the test context currently available
     * @return string containing message of what is wrong, null if valid
     */
    public String isEditorValid(TestExec e) {
        // Fields are checked in display order, and the first failure's message is returned. Text
        // is expanded against the TestExec before checking, so a property reference counts as
        // valid when it resolves to a usable value.
        String listenPortValue = e.parseInState(listenPort.getText());
        if (StrUtil.isEmpty(listenPortValue)) {
            return resources.get("IMSConnectConfigurationEditor.MSG_listen_port_empty");
        }
        // Text that does not parse gives the default -1, so "abc" and "0" are both rejected as
        // invalid rather than empty.
        if (StrUtil.safeIntValue(listenPortValue, -1) <= 0) {
            return resources.get("IMSConnectConfigurationEditor.MSG_listen_port_invalid", listenPortValue);
        }

        String targetHostValue = e.parseInState(targetHost.getText());
        if (StrUtil.isEmpty(targetHostValue)) {
            return resources.get("IMSConnectConfigurationEditor.MSG_target_host_empty");
        }

        String targetPortValue = e.parseInState(targetPort.getText());
        if (StrUtil.isEmpty(targetPortValue)) {
            return resources.get("IMSConnectConfigurationEditor.MSG_target_port_empty");
        }
        if (StrUtil.safeIntValue(targetPortValue, -1) <= 0) {
            return resources.get("IMSConnectConfigurationEditor.MSG_target_port_invalid", targetPortValue);
        }

        // Keystore checks run only when a mode other than NONE is selected. The format file and
        // character set are not checked.
        if (!((String) enableSSL.getSelectedItem()).equals(SSLType_NONE)) {
            String ksName = e.parseInState(clientKeystore.getText());
            if (StrUtil.isEmpty(ksName)) {
                return resources.get("IMSConnectConfigurationEditor.MSG_ks_blank");
            }
            // The password is checked without property expansion.
            if (StrUtil.isEmpty(new String(clientPassword.getPassword()))) {
                return resources.get("IMSConnectConfigurationEditor.MSG_pw_blank");
            }
            // The keystore check is the last step, so its null result is what marks an SSL
            // configuration as valid.
            return checkKeystoreFile(ksName);
        }

        // Return null only if there is no error for the current IMS Connect configuration
        return null;
    }

    /**
     * Displays the given protocol
     * 
     * @param impl the IMS Connect implentation whose data we should display.
     */
    public void display(IMSConnectTransportProtocol impl) {
        // Values are shown unparsed, so property references appear as typed.
        listenPort.setText(impl.getListenPortUnparsed());
        targetHost.setText(impl.getTargetHostUnparsed());
        targetPort.setText(impl.getTargetPortUnparsed());
        imsFormatFile.setSelectedItem(impl.getImsFormatFileUnparsed());
        IMSCharacterSet selectedCharset = IMSCharacterSet.getCharacterSet(impl.getImsCharacterSet());
        // If the character set is not a valid value, default to ASCII
        if (selectedCharset != IMSCharacterSet.ASCII && selectedCharset != IMSCharacterSet.EBCDIC) {
            selectedCharset = IMSCharacterSet.ASCII;
        }
        imsCharacterSet.setSelectedItem(selectedCharset);
        // Selecting an item fires an action event to actionPerformed, which enables or disables
        // the keystore widgets to match.
        enableSSL.setSelectedItem(impl.getEnableSSLUnparsed());
        clientKeystore.setText(impl.getClientKeystoreUnparsed());
        clientPassword.setText(impl.getClientPasswordUnparsed());
    }

    /**
     * Updates the given protocols data to match what ever that is displayed
     * 
     * @param impl the impl that is to be updated with the data from this editor
     * @return true if all data is valid
     */
    public boolean save(IMSConnectTransportProtocol impl) {
        // The protocol is left untouched when validation fails. The user sees the message in an
        // error dialog, and false is returned.
        TestExec e = wizard.getTestExec();
        String m = isEditorValid(e);
        if (m == null) {
            updateProtocol(impl);
        } else {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, m);
            return false;
        }
        return true;
    }

    private void updateProtocol(IMSConnectTransportProtocol protocol) {
        // Host and port text is trimmed before storing.
        protocol.setListenPortUnparsed(listenPort.getText().trim());
        protocol.setTargetHostUnparsed(targetHost.getText().trim());
        protocol.setTargetPortUnparsed(targetPort.getText().trim());
        protocol.setImsFormatFileUnparsed(imsFormatFile.getSelectedAsset());
        // The character set is stored by name, which display turns back into an IMSCharacterSet
        // through getCharacterSet.
        protocol.setImsCharacterSet(((IMSCharacterSet) (imsCharacterSet.getSelectedItem())).getName());
        // SERVER sets only the server flag, and BOTH also sets the client flag. Both flags are
        // written on every save, so switching back to NONE or SERVER clears them; the keystore
        // settings on impl are left in place when SSL is off.
        String sslMode = (String) enableSSL.getSelectedItem();
        protocol.setUseSslToServer(!sslMode.equals(SSLType_NONE));
        protocol.setUseSslToClient(sslMode.equals(SSLType_BOTH));
        if (!sslMode.equals(SSLType_NONE)) {
            protocol.setKeystoreFileUnparsed(clientKeystore.getText());
            protocol.setKeystorePasswordUnparsed(String.valueOf(clientPassword.getPassword()));
        }
    }

    private void toggleSSLWidgets(boolean state) {
        clientKeystore.setEnabled(state);
        cSelectKF.setEnabled(state);
        clientPassword.setEnabled(state);
        cVerify.setEnabled(state);
    }

    /**
     * Opens the shared chooser at the combo's current path, if there is one. An approved selection
     * that is an existing regular file is written back into the combo.
     */
    private void promptForKeyStoreFile(PrefillCombo keyStoreFile) {
        String fileName = keyStoreFile.getText();
        if (!StrUtil.isEmpty(fileName)) {
            keystoreFileChooser.setSelectedFile(new File(fileName));
        }
        if (keystoreFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = keystoreFileChooser.getSelectedFile();
            if ((file != null) && file.isFile()) {
                try {
                    // Falls back to the absolute path when the canonical path cannot be resolved.
                    fileName = file.getCanonicalPath();
                } catch (IOException ioe) {
                    fileName = file.getAbsolutePath();
                }
                // The path is passed through ProjectManager.convertPathToPropertyString before
                // being shown, so the stored text may differ from the chosen file's path.
                fileName = ProjectManager.convertPathToPropertyString(fileName);
                keyStoreFile.setText(fileName);
            }
        }
    }

    /**
     * Handles the action events for the buttons
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Events are dispatched by comparing the source with each registered component by
        // identity.
        Object component = e.getSource();

        if (component == enableSSL) {
            // Any mode other than NONE enables the keystore name, browse button, password and
            // verify button.
            toggleSSLWidgets(!((String) enableSSL.getSelectedItem()).equals(SSLType_NONE));
        } else if (component == cSelectKF) {
            promptForKeyStoreFile(clientKeystore);
        } else if (component == cVerify) {
            // Like isEditorValid, this expands properties in the keystore text when a wizard is
            // available.
            String ksName = clientKeystore.getText();
            if (wizard != null) {
                ksName = wizard.getTestExec().parseInState(ksName);
            }
            // Uses the password currently typed in the field, not the one stored on the protocol.
            String ret = checkKeystoreFile(ksName);
            if (ret == null) {
                JOptionPane.showMessageDialog(null, resources.get("IMSConnectConfigurationEditor.MSG_ks_pw_verified"));
            } else {
                JOptionPane.showMessageDialog(null, ret);
            }
        }
    }

    public PrefillCombo getListenPort() {
        return listenPort;
    }

    public PrefillCombo getTargetHost() {
        return targetHost;
    }

    public PrefillCombo getTargetPort() {
        return targetPort;
    }

    public ProjectAssetComboBox getImsFormatFile() {
        return imsFormatFile;
    }

    public JComboBox<IMSCharacterSet> getImsCharacterSet() {
        return imsCharacterSet;
    }

    public JComboBox<String> getEnableSSL() {
        return enableSSL;
    }

    public PrefillCombo getClientKeystore() {
        return clientKeystore;
    }

    public JPasswordField getClientPassword() {
        return clientPassword;
    }
}
