package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

// Editor panels for WS-Security header items such as encryption and decryption.
public class WSS4JInfoEditor extends JPanel {

    private TestCaseInfo testCaseInfo;
    private String lastPath = null;

    private KeystoreLog ksLog = new KeystoreLog();

    /**
     * Each panel builds a new security header item from its current control values. save() does
     * not change an existing item.
     */
    private interface SecurityHeaderItemPanel {

        WSS4JInfo.SecurityHeaderItem save();
    }

    
    private class EncryptionPanel extends SecurityPanel implements SecurityHeaderItemPanel {

        /**
         * This runs after super(9) returns, so gmain already exists. The preference key is the
         * same one DecryptPanel uses, so both panels share one keystore-file history.
         */
        private PrefillCombo encKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
        private JButton encKeystoreFileBrowse = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
        private JPasswordField encKeystorePassword;
        private JPasswordField encKeyPassword;
        private PrefillCombo encAlias;
        private JComboBox encKeyIdType;
        private JComboBox encAlgorithm;
        private JCheckBox encOnlyParts;
        private JComboBox encKeyTransport;
        private JButton encWhichPartsBtn;
        private String[] encSelectedParts;
        private JButton encVerify;

        @Override
        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.0"));
        }

        public EncryptionPanel() {
            super(9);
                        
            encKeystoreFileBrowse.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    final JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.15"));
                    fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                    fileChooser.setFileFilter(new FileFilter() {
                        @Override
                        public boolean accept(final File f) {
                            return true;
                        }

                        @Override
                        public String getDescription() {
                            return ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.16");
                        }

                    });
                    // lastPath belongs to the outer editor, so both panels' browse buttons open
                    // where the last keystore was chosen. The stored value is a file path, and
                    // JFileChooser falls back to a directory that contains it.
                    if (lastPath != null) {
                        fileChooser.setCurrentDirectory(new File(lastPath));
                    }
                    fileChooser.setMultiSelectionEnabled(false);
                    final int returnVal = fileChooser.showDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17"));
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        final File selectedFile = fileChooser.getSelectedFile();
                        // Only an existing regular file is accepted. A directory or a missing name
                        // leaves the field and lastPath unchanged.
                        if (selectedFile != null && selectedFile.isFile()) {
                            final String path = selectedFile.getPath();
                            lastPath = path;
                            encKeystoreFile.setText(path);
                        }
                    }
                }
                
            });
            encKeystorePassword = new JPasswordField();
            encAlias = new PrefillCombo("WSS4JInfoEditor.keystoreAlias", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
            encKeyPassword = new JPasswordField();
            encKeyIdType = new JComboBox(WSS4JInfo.ENC_KEY_IDS);
            encAlgorithm = new JComboBox(WSS4JInfo.ENC_SYM_ALGOS);
            encKeyTransport = new JComboBox(WSS4JInfo.ENC_KEY_TRANSPORTs);
            encOnlyParts = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.1"));
            // The parts button also depends on this box, so its state is recomputed on each click.
            encOnlyParts.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setEncWhichPartsBtnEnabledState();
                }
            });
            encWhichPartsBtn = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
            encWhichPartsBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // PartsDialog takes only a Dialog or a Frame as owner. With no ancestor
                    // window, or any other window type, the click does nothing.
                    final Window ownerWindow = (Window) SwingUtilities.getAncestorOfClass(Window.class, encWhichPartsBtn);
                    if (ownerWindow != null) {
                        PartsDialog dlg = null;
                        if (ownerWindow instanceof Dialog) {
                            dlg = new PartsDialog((Dialog) ownerWindow, encSelectedParts);
                        } else if (ownerWindow instanceof Frame) {
                            dlg = new PartsDialog((Frame) ownerWindow, encSelectedParts);
                        }
                        if (dlg != null) {
                            dlg.show();
                            dlg.dispose();
                            // The selection is read once show() returns. A null result keeps the
                            // earlier parts, so cancelling does not clear them.
                            final String[] selectedParts = dlg.getSelectedParts();
                            if (selectedParts != null) {
                                encSelectedParts = selectedParts;
                            }
                        }
                    }
                }
            });
            encVerify = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18"));
            encVerify.addActionListener(new KeystoreVerifyActionListener(ksLog, testCaseInfo.getTestExec(), encKeystoreFile, encKeystorePassword, encKeyPassword, encAlias));
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.1"), encKeystoreFile.getComponent(), encKeystoreFileBrowse);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.3"), encKeystorePassword);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.4"), encAlias.getComponent());
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.5"), encKeyPassword, encVerify);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.6"), encKeyIdType);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.7"), encAlgorithm);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.2"), encKeyTransport);
            // A null label leaves the label cell empty, so the checkbox and its button fill the
            // row.
            gmain.add((Component) null, encOnlyParts, encWhichPartsBtn);
            // Toggling the panel's enable box re-applies the enabled state to every control.
            enabled.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    setUIEnabledState();
                }
            });
            
            // The history-backed combos and the fixed-choice combos get their setup only after
            // every row has been added to gmain.
            setupPrefillCombo(encAlias);
            setupPrefillCombo(encKeystoreFile);
            ComboUtils.setupCombo(encKeyIdType);
            ComboUtils.setupCombo(encAlgorithm);
            ComboUtils.setupCombo(encKeyTransport);
        }

        @Override
        protected void setUIEnabledState() {
            encKeystoreFile.setEnabled(enabled.isSelected());
            encKeystoreFileBrowse.setEnabled(enabled.isSelected());
            encKeystorePassword.setEnabled(enabled.isSelected());
            encAlias.setEnabled(enabled.isSelected());
            encKeyPassword.setEnabled(enabled.isSelected());
            encKeyIdType.setEnabled(enabled.isSelected());
            encAlgorithm.setEnabled(enabled.isSelected());
            encOnlyParts.setEnabled(enabled.isSelected());
            encVerify.setEnabled(enabled.isSelected());
            encKeyTransport.setEnabled(enabled.isSelected());
            // setUIEnabledState alone would only enable the button whenever the panel is enabled,
            // so the parts button gets its two-condition rule here.
            setEncWhichPartsBtnEnabledState();
        }

        /**
         * The parts button is usable only when the panel is enabled and "only parts" is checked.
         * Both checkbox listeners call this, so it is recomputed whenever either one changes.
         */
        private void setEncWhichPartsBtnEnabledState() {
            this.encWhichPartsBtn.setEnabled(enabled.isSelected() && encOnlyParts.isSelected());
        }

        public void display(WSS4JInfo.Encryption encryption) {
            this.encKeystoreFile.setText(encryption.getKeystoreData().getFile());
            this.encKeystorePassword.setText(encryption.getKeystoreData().getPassword());
            this.encAlias.setText(encryption.getKeystoreData().getDefaultAlias());
            this.encKeyPassword.setText(encryption.getKeystoreData().getKeyPassword());
            // Each stored name must match an enum constant exactly, because valueOf throws on an
            // unknown name. save() writes name(), so a saved item displays again without change.
            this.encKeyIdType.setSelectedItem(WSS4JInfo.EncryptionKeyId.valueOf(encryption.getKeyId()));
            this.encAlgorithm.setSelectedItem(WSS4JInfo.EncryptionAlgorithms.valueOf(encryption.getAlgorithm()));
            this.encKeyTransport.setSelectedItem(WSS4JInfo.EncryptionKeyTransports.valueOf(encryption.getKeyTransport()));
            this.encSelectedParts = encryption.getParts();
            // Derived, not stored: a null or empty parts array shows the box unchecked, and any
            // array with one or more entries shows it checked.
            this.encOnlyParts.setSelected(encSelectedParts != null && encSelectedParts.length > 0);
            // The enabled checkbox is set before setUIEnabledState runs, so the controls follow
            // the loaded value rather than the previous one.
            this.enabled.setSelected(encryption.isEnabled());
            setUIEnabledState();
        }

        @Override
        public WSS4JInfo.SecurityHeaderItem save() {
            final WSS4JInfo.Encryption encryption = new WSS4JInfo.Encryption();
            encryption.setEnabled(enabled.isSelected());
            // An empty field leaves the keystore file as new Encryption() sets it, instead of
            // overwriting it with "".
            if (!encKeystoreFile.getText().isEmpty()) {
                encryption.getKeystoreData().setFile(encKeystoreFile.getText());
            }
            encryption.getKeystoreData().setPassword(encKeystorePassword.getPassword());
            // As with the file, an empty alias leaves the default alias untouched.
            if (!encAlias.getText().isEmpty()) {
                encryption.getKeystoreData().setDefaultAlias(encAlias.getText());
            }
            encryption.getKeystoreData().setKeyPassword(encKeyPassword.getPassword());
            // These casts assume each combo holds only the enum values it was built from. A combo
            // with no selection would fail here.
            encryption.setKeyId(((WSS4JInfo.EncryptionKeyId) encKeyIdType.getSelectedItem()).name());
            encryption.setAlgorithm(((WSS4JInfo.EncryptionAlgorithms) encAlgorithm.getSelectedItem()).name());
            encryption.setKeyTransport(((WSS4JInfo.EncryptionKeyTransports) encKeyTransport.getSelectedItem()).name());
            // An unchecked box saves an empty array, not null. The parts chosen earlier stay in
            // encSelectedParts, so re-checking the box before saving keeps them. If the box is
            // checked but no parts were ever chosen, encSelectedParts may still be null, and null
            // is saved.
            if (encOnlyParts.isSelected()) {
                encryption.setParts(encSelectedParts);
            } else {
                encryption.setParts(new String[0]);
            }
            // Saving pushes the current file and alias into the shared preference history, so
            // later panels offer them in their lists.
            encKeystoreFile.saveCurrentEntry();
            encAlias.saveCurrentEntry();
            return encryption;
        }

        @Override
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.3");
        }

    }

    
    private class DecryptPanel extends SecurityPanel implements SecurityHeaderItemPanel {

        /**
         * This shares its preference key with EncryptionPanel, so files picked in either panel
         * appear in both histories.
         */
        private PrefillCombo decryptKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
        private JButton decryptKeystoreFileBrowse = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
        private JPasswordField decryptKeystorePassword;
        private JPasswordField decryptKeyPassword;
        private PrefillCombo decryptAlias;
        private JButton decryptVerify;

        @Override
        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.DecryptPanel.str.0"));
        }

        public DecryptPanel() {
            super(5);
            decryptKeystoreFileBrowse.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    final JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.15"));
                    fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                    fileChooser.setFileFilter(new FileFilter() {
                        @Override
                        public boolean accept(final File f) {
                            return true;
                        }

                        @Override
                        public String getDescription() {
                            return ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.16");
                        }

                    });
                    // This starts from the same shared lastPath as the encryption panel's browse
                    // button.
                    if (lastPath != null) {
                        fileChooser.setCurrentDirectory(new File(lastPath));
                    }
                    fileChooser.setMultiSelectionEnabled(false);
                    final int returnVal = fileChooser.showDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17"));
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        final File selectedFile = fileChooser.getSelectedFile();
                        // As in EncryptionPanel, only an existing regular file updates the field
                        // and lastPath.
                        if (selectedFile != null && selectedFile.isFile()) {
                            final String path = selectedFile.getPath();
                            lastPath = path;
                            decryptKeystoreFile.setText(path);
                        }
                    }
                }
            });
            decryptKeystorePassword = new JPasswordField();
            decryptAlias = new PrefillCombo("WSS4JInfoEditor.keystoreAlias", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
            decryptKeyPassword = new JPasswordField();
            decryptVerify = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18"));
            decryptVerify.addActionListener(new KeystoreVerifyActionListener(ksLog, testCaseInfo.getTestExec(), decryptKeystoreFile, decryptKeystorePassword, decryptKeyPassword, decryptAlias));
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.1"), decryptKeystoreFile.getComponent(), decryptKeystoreFileBrowse);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.3"), decryptKeystorePassword);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.4"), decryptAlias.getComponent());
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.5"), decryptKeyPassword, decryptVerify);
            final JCheckBox failNotEnc = new JCheckBox();
            failNotEnc.setEnabled(false);
            setupPrefillCombo(decryptAlias);
            setupPrefillCombo(decryptKeystoreFile);
        }

        /**
         * The decrypt panel has no dependent controls, so every field follows the enable box
         * directly.
         */
        @Override
        protected void setUIEnabledState() {
            decryptKeystoreFile.setEnabled(enabled.isSelected());
            decryptKeystoreFileBrowse.setEnabled(enabled.isSelected());
            decryptKeystorePassword.setEnabled(enabled.isSelected());
            decryptAlias.setEnabled(enabled.isSelected());
            decryptKeyPassword.setEnabled(enabled.isSelected());
            decryptVerify.setEnabled(enabled.isSelected());
        }

        /**
         * The loaded enabled flag is applied before setUIEnabledState, so the fields match the
         * stored item.
         */
        public void display(WSS4JInfo.Decryption decryption) {
            this.decryptKeystoreFile.setText(decryption.getKeystoreData().getFile());
            this.decryptKeystorePassword.setText(decryption.getKeystoreData().getPassword());
            this.decryptAlias.setText(decryption.getKeystoreData().getDefaultAlias());
            this.decryptKeyPassword.setText(decryption.getKeystoreData().getKeyPassword());
            this.enabled.setSelected(decryption.isEnabled());
            setUIEnabledState();
        }

        @Override
        public WSS4JInfo.SecurityHeaderItem save() {
            final WSS4JInfo.Decryption decryption = new WSS4JInfo.Decryption();
            decryption.setEnabled(enabled.isSelected());
            // An empty field leaves the keystore defaults of new Decryption() in place.
            if (!decryptKeystoreFile.getText().isEmpty()) {
                decryption.getKeystoreData().setFile(decryptKeystoreFile.getText());
            }
            decryption.getKeystoreData().setPassword(decryptKeystorePassword.getPassword());
            // An empty alias is not written, so the default alias stays as constructed.
            if (!decryptAlias.getText().isEmpty()) {
                decryption.getKeystoreData().setDefaultAlias(decryptAlias.getText());
            }
            decryption.getKeystoreData().setKeyPassword(decryptKeyPassword.getPassword());
            // The file and alias entered here are recorded in the same histories the encryption
            // panel reads.
            decryptKeystoreFile.saveCurrentEntry();
            decryptAlias.saveCurrentEntry();
            return decryption;
        }

        @Override
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.DecryptPanel.str.1");
        }

    }

}
