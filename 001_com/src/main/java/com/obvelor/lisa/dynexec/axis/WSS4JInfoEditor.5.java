package com.obvelor.lisa.dynexec.axis;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileFilter;

/**
 * This form manages data entry for all of the WS-Security settings.  Each type of processor is managed as a sub-panel, with changes
 * to that panels data being tracked/managed by the subpanel.
 */
public class WSS4JInfoEditor extends JPanel {
    // This is the path the user last selected from a file
    private String lastPath;
    
    // The current test case info object we're managing data for
    private TestCaseInfo testCaseInfo;
    
    // A logger for tracking keystore verification tasks
    private KeystoreLog ksLog = new KeystoreLog();

    /**
     * Every processor sub-panel builds a fresh WSS4JInfo item from its current widget state.
     * Nothing is cached between calls.
     */
    private interface SecurityHeaderItemPanel {
        public WSS4JInfo.SecurityHeaderItem save();
    }

    
    private class SigVerifyPanel extends SecurityPanel implements SecurityHeaderItemPanel {
        /**
         * Field initializers run only after super(5) returns, so gmain must already exist once the
         * SecurityPanel constructor has run; otherwise gmain.getPanel() fails here.
         */
        private PrefillCombo sigVerifyKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
        private JButton sigVerifyKeystoreFileBrowse = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14", new String[] {}));
        private JPasswordField sigVerifyKeystorePassword;
        private JPasswordField sigVerifyKeyPassword;
        private PrefillCombo sigVerifyAlias;
        private JButton sigVerifyVerify;
        
        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SigVerifyPanel.str.0", new String[] {}));
        }
        
        public SigVerifyPanel() {
            super(5);
            sigVerifyKeystoreFileBrowse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.15", new String[] {}));
                    fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                    // This filter accepts every file and only provides the description text shown
                    // in the chooser.
                    fileChooser.setFileFilter(new FileFilter() {
                        public boolean accept(File f) {
                            return true;
                        }
                        
                        public String getDescription() {
                            return ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.16", new String[] {});
                        }
                    });
                    // lastPath belongs to the outer editor, so every browse button opens in the
                    // directory last picked by any panel.
                    if (lastPath != null)
                        fileChooser.setCurrentDirectory(new File(lastPath));
                    fileChooser.setMultiSelectionEnabled(false);
                    // showDialog uses a custom approve-button label. Any other return value, such
                    // as a cancel or an error, leaves the field unchanged.
                    int returnValue = fileChooser.showDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17", new String[] {}));
                    if (returnValue == JFileChooser.APPROVE_OPTION) {
                        File selectedFile = fileChooser.getSelectedFile();
                        // isFile() rejects directories and paths that do not exist, so the field
                        // keeps its previous text in those cases.
                        if (selectedFile != null && selectedFile.isFile()) {
                            String path = selectedFile.getPath();
                            lastPath = path;
                            sigVerifyKeystoreFile.setText(path);
                        }
                    }
                }
            });
            sigVerifyKeystorePassword = new JPasswordField();
            sigVerifyAlias = new PrefillCombo("WSS4JInfoEditor.keystoreAlias", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
            sigVerifyKeyPassword = new JPasswordField();
            sigVerifyVerify = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18", new String[] {}));
            // The outer testCaseInfo must already be set when this panel is built, because
            // getTestExec() is called here once and the result is handed to the listener; a later
            // change to testCaseInfo is not seen by this button.
            sigVerifyVerify.addActionListener(
                    new KeystoreVerifyActionListener(
                            ksLog, testCaseInfo.getTestExec(),
                            sigVerifyKeystoreFile, sigVerifyKeystorePassword, 
                            sigVerifyKeyPassword, sigVerifyAlias));
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.1", new String[] {}), sigVerifyKeystoreFile.getComponent(), sigVerifyKeystoreFileBrowse);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.3", new String[] {}), sigVerifyKeystorePassword);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.4", new String[] {}), sigVerifyAlias.getComponent());
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.5", new String[] {}), sigVerifyKeyPassword, sigVerifyVerify);
            setupPrefillCombo(sigVerifyAlias);
            setupPrefillCombo(sigVerifyKeystoreFile);
        }
        
        /**
         * Every input follows the single enabled checkbox, including the browse and verify
         * buttons.
         */
        protected void setUIEnabledState() {
            sigVerifyKeystoreFile.setEnabled(enabled.isSelected());
            sigVerifyKeystoreFileBrowse.setEnabled(enabled.isSelected());
            sigVerifyKeystorePassword.setEnabled(enabled.isSelected());
            sigVerifyAlias.setEnabled(enabled.isSelected());
            sigVerifyKeyPassword.setEnabled(enabled.isSelected());
            sigVerifyVerify.setEnabled(enabled.isSelected());
        }

        public void display(WSS4JInfo.SignatureVerifier sigVerify) {
            enabled.setSelected(sigVerify.isEnabled());
            sigVerifyKeystoreFile.setText(sigVerify.getKeystoreData().getFile());
            sigVerifyKeystorePassword.setText(sigVerify.getKeystoreData().getPassword());
            sigVerifyAlias.setText(sigVerify.getKeystoreData().getDefaultAlias());
            sigVerifyKeyPassword.setText(sigVerify.getKeystoreData().getKeyPassword());
            // This must follow enabled.setSelected, since it reads the checkbox to enable or
            // disable every field.
            setUIEnabledState();
        }

        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.SignatureVerifier sigVerify = new WSS4JInfo.SignatureVerifier();
            sigVerify.setEnabled(enabled.isSelected());
            // An empty entry leaves the file unset on the new object rather than storing an empty
            // string. The same applies to the alias below.
            if (!sigVerifyKeystoreFile.getText().isEmpty())
                sigVerify.getKeystoreData().setFile(sigVerifyKeystoreFile.getText());
            // Passwords are stored even when empty, unlike the file and alias.
            sigVerify.getKeystoreData().setPassword(sigVerifyKeystorePassword.getPassword());
            if (!sigVerifyAlias.getText().isEmpty())
                sigVerify.getKeystoreData().setDefaultAlias(sigVerifyAlias.getText());
            sigVerify.getKeystoreData().setKeyPassword(sigVerifyKeyPassword.getPassword());
            // The combo history is recorded only after its text has been copied into the item. It
            // holds the file and alias only, never the passwords.
            sigVerifyKeystoreFile.saveCurrentEntry();
            sigVerifyAlias.saveCurrentEntry();
            return sigVerify;
        }
        
        /**
         * The text returned here is the label this panel shows wherever it is listed by
         * toString().
         */
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SigVerifyPanel.str.1", new String[] {});
        }
        
    } 

    private class SAML1VerifyPanel extends SecurityPanel implements SecurityHeaderItemPanel {
        /**
         * This relies on gmain existing after super(0), just like the signature verifier panel's
         * fields.
         */
        private PrefillCombo samlSigKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
        private JButton samlSigKeystoreFileBrowse = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14", new String[] {}));
        private JPasswordField samlSigKeystorePassword;
        private PrefillCombo samlSigKeystoreAlias;
        private JPasswordField samlSigKeyPassword;
        
        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1VerifyPanel.str.0", new String[] {}));
        }
        
        /**
         * super(0) is used here, while the signature verifier panel passes 5. The argument's
         * meaning is defined by SecurityPanel.
         */
        public SAML1VerifyPanel() {
            super(0);
            samlSigKeystoreFileBrowse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.15", new String[] {}));
                    fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                    fileChooser.setFileFilter(new FileFilter() {
                        public boolean accept(File f) {
                            return true;
                        }
                        
                        public String getDescription() {
                            return ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.16", new String[] {});
                        }
                    });
                    if (lastPath != null)
                        fileChooser.setCurrentDirectory(new File(lastPath));
                    fileChooser.setMultiSelectionEnabled(false);
                    int returnValue = fileChooser.showDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17", new String[] {}));
                    if (returnValue == JFileChooser.APPROVE_OPTION) {
                        File selectedFile = fileChooser.getSelectedFile();
                        if (selectedFile != null && selectedFile.isFile()) {
                            String path = selectedFile.getPath();
                            lastPath = path;
                            samlSigKeystoreFile.setText(path);
                        }
                    }
                }
            });
            samlSigKeystorePassword = new JPasswordField();
            samlSigKeystoreAlias = new PrefillCombo("WSS4JInfoEditor.keystoreAlias", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
            samlSigKeyPassword = new JPasswordField();
            setupPrefillCombo(samlSigKeystoreAlias);
            setupPrefillCombo(samlSigKeystoreFile);
        }
        
        protected void setUIEnabledState() {
            samlSigKeystoreFile.setEnabled(enabled.isSelected());
            samlSigKeystoreFileBrowse.setEnabled(enabled.isSelected());
            samlSigKeystorePassword.setEnabled(enabled.isSelected());
            samlSigKeystoreAlias.setEnabled(enabled.isSelected());
            samlSigKeyPassword.setEnabled(enabled.isSelected());
        }

        public void display(WSS4JInfo.SAML1AssertionToken saml1) {
            WSS4JInfo.Signature senderVouches = saml1.getSenderVouches();
            samlSigKeystoreFile.setText(senderVouches.getKeystoreData().getFile());
            samlSigKeystorePassword.setText(senderVouches.getKeystoreData().getPassword());
            samlSigKeystoreAlias.setText(senderVouches.getKeystoreData().getDefaultAlias());
            samlSigKeyPassword.setText(senderVouches.getKeystoreData().getKeyPassword());
            // Here the checkbox is set after the fields, whereas the other panels set it first.
            // Either order works because setUIEnabledState, which reads it, runs last.
            enabled.setSelected(saml1.isEnabled());
            setUIEnabledState();
        }

        public WSS4JInfo.SecurityHeaderItem save() {
            // The saved item is a SAML1AssertionVerifier, while display() reads a
            // SAML1AssertionToken. Both expose getSenderVouches().
            WSS4JInfo.SAML1AssertionVerifier saml1 = new WSS4JInfo.SAML1AssertionVerifier();
            WSS4JInfo.Signature senderVouches = saml1.getSenderVouches();
            saml1.setEnabled(enabled.isSelected());
            // An empty entry leaves the sender-vouches file unset on the new object rather than
            // storing an empty string.
            if (!samlSigKeystoreFile.getText().isEmpty())
                senderVouches.getKeystoreData().setFile(samlSigKeystoreFile.getText());
            senderVouches.getKeystoreData().setPassword(samlSigKeystorePassword.getPassword());
            if (!samlSigKeystoreAlias.getText().isEmpty())
                senderVouches.getKeystoreData().setDefaultAlias(samlSigKeystoreAlias.getText());
            senderVouches.getKeystoreData().setKeyPassword(samlSigKeyPassword.getPassword());
            // The history for the SAML file and alias is recorded after their values have been
            // copied.
            samlSigKeystoreFile.saveCurrentEntry();
            samlSigKeystoreAlias.saveCurrentEntry();
            return saml1;
        }
        
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1VerifyPanel.str.1", new String[] {});
        }
        
    } 

    private class TimestampRecvPanel extends SecurityPanel implements SecurityHeaderItemPanel {
        /**
         * The millisecond checkbox starts selected. display() overwrites it from the stored item.
         */
        private JCheckBox useMillisecondsInTimestamp = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.0", new String[] {}), true);
        private JCheckBox useStrictTimestamp = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampRecvPanel.str.0", new String[] {}));
        private JSpinner ttl;

        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampRecvPanel.str.1", new String[] {}));
        }
        
        public TimestampRecvPanel() {
            super(3);
            gmain.add(useMillisecondsInTimestamp);
            gmain.add(useStrictTimestamp);
            useStrictTimestamp.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampRecvPanel.str.2", new String[] {}));
            useMillisecondsInTimestamp.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.2", new String[] {}));
            // The TTL defaults to 300, may range from 0 to 3,600,000 and steps by 1. A stored
            // value outside that range is not clamped by the model.
            ttl = new JSpinner(new SpinnerNumberModel(300, 0, 3600000, 1));
            ttl.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampRecvPanel.str.3", new String[] {}));
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.3", new String[] {}), ttl);
        }

        @Override
        protected void setUIEnabledState() {
            useMillisecondsInTimestamp.setEnabled(enabled.isSelected());
            useStrictTimestamp.setEnabled(enabled.isSelected());
            ttl.setEnabled(enabled.isSelected());
        }

        public void display(WSS4JInfo.TimestampRec tsp) {
            enabled.setSelected(tsp.isEnabled());
            useStrictTimestamp.setSelected(tsp.isTimestampStrict());
            useMillisecondsInTimestamp.setSelected(tsp.isUseMillisecondsInTimestamp());
            // The TTL is boxed as an Integer so that its type matches the SpinnerNumberModel's
            // values.
            ttl.setValue(new Integer(tsp.getTtl()));
            setUIEnabledState();
        }

        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.TimestampRec tsp = new WSS4JInfo.TimestampRec();
            tsp.setEnabled(enabled.isSelected());
            tsp.setTimestampStrict(useStrictTimestamp.isSelected());
            tsp.setUseMillisecondsInTimestamp(useMillisecondsInTimestamp.isSelected());
            // The spinner value is read through Number, so any numeric model value converts to
            // int.
            tsp.setTtl(((Number)ttl.getValue()).intValue());
            return tsp;
        }
        
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampRecvPanel.str.4", new String[] {});
        }
        
    } 

    private class SignatureConfirmationPanel extends SecurityPanel implements SecurityHeaderItemPanel {
        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureConfirmationPanel.str.0", new String[] {}));
        }
        
        public SignatureConfirmationPanel() {
            super(0);
        }

        /**
         * Only the enabled flag exists for this item. super(0) and the absence of fields mean
         * nothing else is shown or saved.
         */
        public void display(WSS4JInfo.SignatureConfirmation tsp) {
            enabled.setSelected(tsp.isEnabled());
            setUIEnabledState();
        }

        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.SignatureConfirmation tsp = new WSS4JInfo.SignatureConfirmation();
            tsp.setEnabled(enabled.isSelected());
            return tsp;
        }
        
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureConfirmationPanel.str.1", new String[] {});
        }
        
    } 

    private class UsernameTokenVerifierPanel extends SecurityPanel implements SecurityHeaderItemPanel {
        /**
         * Both combos call gmain.getPanel() during field setup, so SecurityPanel must create gmain
         * in its constructor.
         */
        private PrefillCombo untName = new PrefillCombo("WSS4JInfoEditor.name", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
        private PrefillCombo untPassword = new PrefillCombo("WSS4JInfoEditor.pwd", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
        private JCheckBox untSigned = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenVerifierPanel.str.1", new String[] {}));
        private JCheckBox useMillisecondsInTimestamp;
        
        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenVerifierPanel.str.0", new String[] {}));
        }
        
        public UsernameTokenVerifierPanel() {
            super(4);
            // This runs after the click has already toggled the box, so isSelected() reflects the
            // new state.
            untSigned.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Signing requires a password; refuse the selection without one
                    if (untSigned.isSelected() && (untPassword.getText() == null || (untPassword.getText().length() == 0))) {
                        JOptionPane.showMessageDialog(untSigned, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenVerifierPanel.str.2", new String[] {}),  ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.5", new String[] {}), JOptionPane.WARNING_MESSAGE);
                        // Deselecting here keeps the stored signed flag false whenever the
                        // password is empty at the time of the click.
                        untSigned.setSelected(false);
                    }
                }
            });
            useMillisecondsInTimestamp = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.0", new String[] {}), true);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.9", new String[] {}), untName.getComponent());
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.10", new String[] {}), untPassword.getComponent());
            gmain.add(useMillisecondsInTimestamp);
            gmain.add(untSigned);
            setupPrefillCombo(untName);
            setupPrefillCombo(untPassword);
        }

        @Override
        protected void setUIEnabledState() {
            untName.setEnabled(enabled.isSelected());
            untPassword.setEnabled(enabled.isSelected());
            untSigned.setEnabled(enabled.isSelected());
            useMillisecondsInTimestamp.setEnabled(enabled.isSelected());
        }

        public void display(WSS4JInfo.UsernameToken usernameToken) {
            enabled.setSelected(usernameToken.isEnabled());
            untName.setText(StrUtil.safeString(usernameToken.getName()));
            untPassword.setText(StrUtil.safeString(usernameToken.getPassword()));
            useMillisecondsInTimestamp.setSelected(usernameToken.isUseMillisecondsInTimestamp());
            untSigned.setSelected(usernameToken.isSigned());
            setUIEnabledState();
        }

        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.UsernameTokenVerifier usernameToken = new WSS4JInfo.UsernameTokenVerifier();
            usernameToken.setEnabled(enabled.isSelected());
            usernameToken.setName(untName.getText());
            // The password is taken as plain combo text, not from a password field, so it is
            // visible in the editor.
            usernameToken.setPassword(untPassword.getText());
            usernameToken.setUseMillisecondsInTimestamp(useMillisecondsInTimestamp.isSelected());
            usernameToken.setSigned(untSigned.isSelected());
            untName.saveCurrentEntry();
            // This records the password text in the combo's prefill history, the same way the name
            // is recorded.
            untPassword.saveCurrentEntry();
            return usernameToken;
        }
        
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenVerifierPanel.str.3", new String[] {});
        }
        
    }
    
}
