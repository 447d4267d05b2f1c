package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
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
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class WSS4JInfoEditor extends JPanel {
	
	@NonNls private static final Pattern PATTERN_RSP_PROP = Pattern.compile("lisa\\.(.*)\\.rsp");
	private String lastPath;
	private TestCaseInfo testCaseInfo;

    private KeystoreLog ksLog = new KeystoreLog();

    private interface SecurityHeaderItemPanel {
        WSS4JInfo.SecurityHeaderItem save();
    }

    private class SAML1TokenPanel
        extends SecurityPanel
        implements SecurityHeaderItemPanel
    {
        private NodeListDropdown samlStep;
        private PrefillCombo samlProperty = new PrefillCombo("WSS4JInfoEditor.samlProperty", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
        private JRadioButton samlAssertionFromStep;
        private JRadioButton samlAssertionFromProp;
        private JCheckBox samlSenderVouches;
        private PrefillCombo samlSigKeystoreFile;
        private JButton samlSigKeystoreFileBrowse;
        private JPasswordField samlSigKeystorePassword;
        private JPasswordField samlSigKeyPassword;
        private PrefillCombo samlSigAlias;
        private JComboBox samlSigKeyIdType;
        private JComboBox samlSigAlgorithm;
        private JComboBox samlDigAlgorithm;
        private JCheckBox samlSigOnlyParts;
        private JButton samlSigWhichPartsBtn;
        private String[] samlSigSelectedParts;
        private JButton samlSigVerify;
        private JButton samlVerify;

        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1TokenPanel.str.0", new String[0])); //$NON-NLS-1$
        }

        public SAML1TokenPanel() {
            // The argument passed to the superclass constructor is kept as given.
            super(11);
            samlStep = new NodeListDropdown(false, false, false);
            // The step list is filled here from the enclosing editor's testCaseInfo, so that field
            // must be set before this panel is constructed.
            samlStep.setList(WSS4JInfoEditor.this.testCaseInfo.getNodes());
            samlAssertionFromStep = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1TokenPanel.str.2", new String[0])); //$NON-NLS-1$
            samlAssertionFromProp = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1TokenPanel.str.3", new String[0])); //$NON-NLS-1$
            ButtonGroup samlAssertionGroup = new ButtonGroup();
            // Step mode is the default until display() loads a token.
            samlAssertionFromStep.setSelected(true);
            // Both radio buttons share one listener body; each click recomputes both fields
            // because the ButtonGroup deselects the other button silently.
            samlAssertionFromProp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    samlProperty.setEnabled(samlAssertionFromProp.isSelected());
                    samlStep.getComboBox().setEnabled(samlAssertionFromStep.isSelected());
                }
            });
            samlAssertionFromStep.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    samlProperty.setEnabled(samlAssertionFromProp.isSelected());
                    samlStep.getComboBox().setEnabled(samlAssertionFromStep.isSelected()); 
                }
            });
            samlSenderVouches = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1TokenPanel.str.4", new String[0])); //$NON-NLS-1$
            samlAssertionGroup.add(samlAssertionFromStep);
            samlAssertionGroup.add(samlAssertionFromProp);
            samlSigKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
            samlSigKeystoreFileBrowse = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14", new String[0])); //$NON-NLS-1$
            samlSigKeystoreFileBrowse.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.15", new String[0])); //$NON-NLS-1$
                    fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                    fileChooser.setFileFilter(new FileFilter(){
                        public boolean accept(File f) {
                            return true;
                        }
                        public String getDescription() {
                            return ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.16", new String[0]); //$NON-NLS-1$
                        }
                    });
                    // The chooser reopens at the last file picked in this editor; lastPath holds a
                    // file path, not a folder.
                    if (lastPath != null) {
                        fileChooser.setCurrentDirectory(new File(lastPath));
                    }                        
                    fileChooser.setMultiSelectionEnabled(false);
                    int returnValue = fileChooser.showDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17", new String[0])); //$NON-NLS-1$
                    if (returnValue == JFileChooser.APPROVE_OPTION) {
                        File selectedFile = fileChooser.getSelectedFile();
                        // Only an existing regular file is accepted, so a typed name that does not
                        // exist leaves the field unchanged.
                        if (selectedFile != null && selectedFile.isFile()) {
                            String path = selectedFile.getPath();
                            lastPath = path;
                            samlSigKeystoreFile.setText(path);
                        }
                    }                       
                }
            });            
            samlSigKeystorePassword = new JPasswordField();
            samlSigAlias = new PrefillCombo("WSS4JInfoEditor.keystoreAlias", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
            samlSigKeyPassword = new JPasswordField();
            samlSigKeyIdType = new JComboBox(WSS4JInfo.SIG_KEY_IDs);
            samlSigAlgorithm = new JComboBox(WSS4JInfo.SIG_ALGOS);
            samlDigAlgorithm = new JComboBox(WSS4JInfo.DIG_ALGOS);
            samlSigOnlyParts = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.6", new String[0])); //$NON-NLS-1$
            samlSigOnlyParts.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setSamlSigWhichPartsBtnEnabledState();
                }
            });
            samlSigWhichPartsBtn = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14", new String[0])); //$NON-NLS-1$
            samlSigWhichPartsBtn.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // The parts dialog needs a Dialog or Frame owner. If the button sits in any
                    // other kind of window, nothing opens.
                    Window ancestorOfClass = (Window)SwingUtilities.getAncestorOfClass(Window.class, samlSigWhichPartsBtn);
                    if (ancestorOfClass != null) {
                        PartsDialog dlg = null;
                        if (ancestorOfClass instanceof Dialog) {
                            dlg = new PartsDialog((Dialog)ancestorOfClass, samlSigSelectedParts);
                        } else if (ancestorOfClass instanceof Frame) {
                            dlg = new PartsDialog((Frame) ancestorOfClass, samlSigSelectedParts);
                        }
                        if (dlg != null) {
                            // show() blocks until the dialog closes. The result is read after
                            // dispose(), and null keeps the previous selection, which is treated
                            // as a cancel.
                            dlg.show();
                            dlg.dispose();
                            String[] selectedParts = dlg.getSelectedParts();
                            if (selectedParts != null) {
                                samlSigSelectedParts = selectedParts;
                            }
                        }
                    }
                }
            });                            
            samlSigVerify= new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18", new String[0])); //$NON-NLS-1$
            // Both verify listeners get the live controls, so they read the current field values
            // when clicked rather than those present at construction.
            samlSigVerify.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(ksLog, testCaseInfo.getTestExec(), samlSigKeystoreFile, samlSigKeystorePassword, samlSigKeyPassword, samlSigAlias));
            samlVerify = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18", new String[0])); //$NON-NLS-1$
            samlVerify.addActionListener( new WSS4JInfoEditor.SAMLVerifyActionListener(ksLog, testCaseInfo.getTestExec(), samlAssertionFromStep, samlStep, samlProperty));
            gmain.add(samlAssertionFromStep, samlStep);
            gmain.add(samlAssertionFromProp, samlProperty.getComponent(), samlVerify);
            gmain.add(samlSenderVouches, null, null);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.1", new String[0]), samlSigKeystoreFile.getComponent(), samlSigKeystoreFileBrowse); //$NON-NLS-1$
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.3", new String[0]), samlSigKeystorePassword); //$NON-NLS-1$
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.4", new String[0]), samlSigAlias.getComponent()); //$NON-NLS-1$
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.5", new String[0]), samlSigKeyPassword, samlSigVerify); //$NON-NLS-1$
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.6", new String[0]), samlSigKeyIdType); //$NON-NLS-1$
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.7", new String[0]), samlSigAlgorithm); //$NON-NLS-1$
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.8", new String[0]), samlDigAlgorithm); //$NON-NLS-1$
            // A null label leaves the first column empty, so the checkbox lines up under the
            // fields above it.
            gmain.add((Component) null, samlSigOnlyParts, samlSigWhichPartsBtn);
            samlSenderVouches.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    setSenderVouchesEnabledState();
                }
            });
            setupPrefillCombo(samlProperty);
            setupPrefillCombo(samlSigAlias);
            setupPrefillCombo(samlSigKeystoreFile);
            ComboUtils.setupCombo(samlSigKeyIdType);
            ComboUtils.setupCombo(samlSigAlgorithm);
            ComboUtils.setupCombo(samlDigAlgorithm);
        }

        /**
         * Reapplies all enable states from the panel's master checkbox; it ends with the
         * sender-vouches fields so that their state, which also depends on that checkbox, is never
         * left stale.
         */
        protected void setUIEnabledState() {
            samlAssertionFromProp.setEnabled(enabled.isSelected());
            samlAssertionFromStep.setEnabled(enabled.isSelected());
            samlSenderVouches.setEnabled(enabled.isSelected());
            samlProperty.setEnabled(enabled.isSelected() && samlAssertionFromProp.isSelected());
            samlStep.getComboBox().setEnabled(enabled.isSelected() && samlAssertionFromStep.isSelected());
            setSenderVouchesEnabledState();          
        }

        /**
         * The signing fields apply only to sender vouches, so each needs both the panel enabled
         * and sender vouches ticked. The assertion verify button needs only the panel enabled.
         */
        private void setSenderVouchesEnabledState() {
            samlSigKeystoreFile.setEnabled(enabled.isSelected() && samlSenderVouches.isSelected());
            samlSigKeystoreFileBrowse.setEnabled(enabled.isSelected() && samlSenderVouches.isSelected());
            samlSigKeystorePassword.setEnabled(enabled.isSelected() && samlSenderVouches.isSelected());
            samlSigAlias.setEnabled(enabled.isSelected() && samlSenderVouches.isSelected());
            samlSigKeyPassword.setEnabled(enabled.isSelected() && samlSenderVouches.isSelected());
            samlSigKeyIdType.setEnabled(enabled.isSelected() && samlSenderVouches.isSelected());
            samlSigAlgorithm.setEnabled(enabled.isSelected() &&  samlSenderVouches.isSelected());
            samlDigAlgorithm.setEnabled(enabled.isSelected() && samlSenderVouches.isSelected());
            samlSigOnlyParts.setEnabled(enabled.isSelected() && samlSenderVouches.isSelected());
            samlSigVerify.setEnabled(enabled.isSelected() && samlSenderVouches.isSelected());
            samlVerify.setEnabled(enabled.isSelected());
            setSamlSigWhichPartsBtnEnabledState();         
        }        
        
        /**
         * The parts button needs all three: panel enabled, sender vouches ticked and "sign only
         * parts" ticked.
         */
        private void setSamlSigWhichPartsBtnEnabledState() {
            samlSigWhichPartsBtn.setEnabled (enabled.isSelected() && samlSenderVouches.isSelected() && samlSigOnlyParts.isSelected());            
        }
        /**
         * Loads a token into the controls. The node list is refreshed first because steps may have
         * been added or renamed since the panel was built, and the step lookup below depends on
         * it.
         */
        public void display(WSS4JInfo.SAML1AssertionToken saml1) {
            List list = testCaseInfo.getNodes();
            samlStep.setList(list);            
            String assertionProperty = saml1.getAssertionProperty();
            // A null property is treated as empty so that the pattern match and length checks
            // below do not fail.
            if (assertionProperty == null) {
                assertionProperty = ""; //$NON-NLS-1$
            }
            boolean foundNode = false;
            if ((PATTERN_RSP_PROP.matcher(assertionProperty)).matches()) {
                // step name between "lisa." and ".rsp"
                String s = assertionProperty.substring(5, assertionProperty.length()-4);
                for (int i = 0; i < list.size(); i++) {
                    TestNodeInfo node = (TestNodeInfo) list.get(i);
                    if (node.getName().equals(s)) {
                        foundNode = true;
                        break;
                    }                      
                }
            }
            // Step mode is chosen only when the property has the "lisa.<step>.rsp" shape and names
            // a step that exists in this test case; a matching shape whose step is absent falls
            // through to property mode, so the text is kept rather than lost.
            if ((PATTERN_RSP_PROP.matcher(assertionProperty)).matches() && foundNode) {
                samlAssertionFromStep.setSelected(true);
                samlProperty.setText(assertionProperty);
                samlStep.setCurrentNodeName((assertionProperty.substring(5, assertionProperty.length()-4)));                 
            } else if (assertionProperty.length() > 0){
                samlAssertionFromProp.setSelected(true);
                samlProperty.setText(assertionProperty);
                samlStep.setCurrentNodeName(null); 
            } else {             
                samlAssertionFromStep.setSelected(true);
                samlProperty.setText(assertionProperty);
                samlStep.setCurrentNodeName(null);                
            }

            WSS4JInfo.Signature senderVouches = saml1.getSenderVouches();
            samlSenderVouches.setSelected(senderVouches.isEnabled());
            samlSigKeystoreFile.setText(senderVouches.getKeystoreData().getFile());
            samlSigKeystorePassword.setText(senderVouches.getKeystoreData().getPassword());
            samlSigAlias.setText(senderVouches.getKeystoreData().getDefaultAlias());
            samlSigKeyPassword.setText(senderVouches.getKeystoreData().getKeyPassword());
            // valueOf throws if the stored name matches no enum constant, so these fields must
            // hold names written by save().
            samlSigKeyIdType.setSelectedItem(WSS4JInfo.SignatureKeyId.valueOf(senderVouches.getKeyId()));
            samlSigAlgorithm.setSelectedItem(WSS4JInfo.SignatureAlgorithms.valueOf(senderVouches.getAlgorithm()));
            samlDigAlgorithm.setSelectedItem(WSS4JInfo.MDAlgorithm.valueOf(senderVouches.getDigestAlgorithm()));
            samlSigSelectedParts = senderVouches.getParts();
            // The "sign only parts" box is derived from whether any parts were stored; null or
            // empty means all parts.
            samlSigOnlyParts.setSelected (samlSigSelectedParts != null && samlSigSelectedParts.length > 0);          
            // The master checkbox is set last, just before the enable states are recomputed, so
            // that every control reflects the loaded values.
            enabled.setSelected(saml1.isEnabled());
            setUIEnabledState();
        }

        /**
         * Always builds a new token and never edits the one passed to display(). The signing
         * settings are written even when sender vouches is off, so they survive being switched off
         * and on again.
         */
        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.SAML1AssertionToken saml1 = new WSS4JInfo.SAML1AssertionToken();
            WSS4JInfo.Signature senderVouches = saml1.getSenderVouches();
            saml1.setEnabled(enabled.isSelected());
            
            if (samlAssertionFromStep.isSelected()) {
                String ccn = samlStep.getCurrentNodeName();
                if (ccn != null && ccn.length() != 0) {
                    // This builds the same "lisa.<step>.rsp" form that display() parses back, so a
                    // saved step round-trips into step mode as long as the step still exists.
                    saml1.setAssertionProperty("lisa." + ccn + ".rsp"); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    // With step mode selected but no step chosen, an empty property is stored
                    // rather than "lisa..rsp", which display() would not match back to a step.
                    saml1.setAssertionProperty(""); //$NON-NLS-1$
                }
            } else {
                saml1.setAssertionProperty(samlProperty.getText()); 
            }         
            
            // Sender-vouches signing is stored as on only when the whole token is enabled too,
            // matching the rule the UI uses to enable the signing fields.
            senderVouches.setEnabled(enabled.isSelected() && samlSenderVouches.isSelected());
            // The keystore file and alias are written only when non-empty, so a blank field leaves
            // whatever the new token's keystore data starts with instead of storing "".
            if (!samlSigKeystoreFile.getText().isEmpty()) {
                senderVouches.getKeystoreData().setFile(samlSigKeystoreFile.getText());
            }
            senderVouches.getKeystoreData().setPassword(samlSigKeystorePassword.getPassword());
            if (!samlSigAlias.getText().isEmpty()) {
                senderVouches.getKeystoreData().setDefaultAlias(samlSigAlias.getText());
            }
            senderVouches.getKeystoreData().setKeyPassword(samlSigKeyPassword.getPassword());
            senderVouches.setKeyId(((WSS4JInfo.SignatureKeyId)samlSigKeyIdType.getSelectedItem()).name());
            senderVouches.setAlgorithm(((WSS4JInfo.SignatureAlgorithms)samlSigAlgorithm.getSelectedItem()).name());
            senderVouches.setDigestAlgorithm(((WSS4JInfo.MDAlgorithm)samlDigAlgorithm.getSelectedItem()).name());
            // Parts are kept only while "sign only parts" is ticked; otherwise an empty array is
            // stored, which display() reads back as the box unticked.
            if (samlSigOnlyParts.isSelected()) {
                senderVouches.setParts (samlSigSelectedParts);
            } else {
                senderVouches.setParts (new String[0]);
            }
            // The current entries are recorded in the prefill history only on save, so values
            // typed and then discarded are not remembered.
            samlSigKeystoreFile.saveCurrentEntry();
            samlSigAlias.saveCurrentEntry();
            return saml1;
        }
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1TokenPanel.str.6", new String[0]); //$NON-NLS-1$
        }
    }
}
