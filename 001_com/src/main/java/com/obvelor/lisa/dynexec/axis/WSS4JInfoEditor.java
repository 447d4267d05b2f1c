package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.regex.Pattern;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSS4JInfoEditor extends JPanel {

    private interface SecurityHeaderItemPanel {

        WSS4JInfo.SecurityHeaderItem save();

    }

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    private static final Log log = LogFactory.getLog(WSS4JInfoEditor.class);
    @NonNls
    public static final String PFKEY = "WSS4JInfoEditor.";

    private JPanel itemPanel;
    private DefaultTreeModel model;

    private AddSecurityItemPopupMenu popup = new AddSecurityItemPopupMenu();

    @NonNls
    private static final Pattern PATTERN_RSP_PROP = Pattern.compile("lisa\\.(.*)\\.rsp");

    private JCheckBox wsibsp = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.2"));

    private JButton export, importFromFile;

    private static final String TAG_WSS = "wss";
    private String curDir;
    private String lastPath;
    private TestCaseInfo testCaseInfo;

    private abstract class SecurityPanel {
        protected GridPanel gmain = new GridPanel();
        private JScrollPane scroll;

        /**
         * Built in the field initializer, which Java runs before the SecurityPanel constructor
         * body, so enabled already exists when the constructor adds it and attaches its listener.
         * A subclass's buildEnableComponent must not read that subclass's own fields, because they
         * are not yet set when this runs.
         */
        protected JCheckBox enabled = buildEnableComponent();

        protected abstract JCheckBox buildEnableComponent();

        public SecurityPanel(int rows) {
            JPanel innerpanelSendEnc = new JPanel(new GridBagLayout());
            innerpanelSendEnc.setOpaque(false);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            gbc.insets = new Insets(5, 5, 0, 0);
            gbc.gridx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5, 5, 0, 0);
            // A subclass may return null from buildEnableComponent; the panel then has no toggle
            // and isEnabled reports true.
            if (enabled != null) {
                innerpanelSendEnc.add(enabled, gbc);
            }
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(5, 25, 0, 0);
            gmain.getPanel().setOpaque(false);
            innerpanelSendEnc.add(gmain.getPanel(), gbc);
            // Only the empty strut below takes extra vertical space, so the checkbox and form stay
            // at the top of the scroll view instead of being stretched.
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            JPanel strut2b = new JPanel(null);
            strut2b.setOpaque(false);
            innerpanelSendEnc.add(strut2b, gbc);

            // getPanel hands out this scroll pane, not gmain, so callers must add the scroll pane
            // to their layout.
            scroll = new JScrollPane(innerpanelSendEnc);
            scroll.setBorder(null);
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);

            if (enabled != null)
                enabled.addItemListener(new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        SecurityPanel.this.setUIEnabledState();
                    }
                });
        }

        public JComponent getPanel() {
            return scroll;
        }

        /**
         * With no enable checkbox, the section always counts as active.
         */
        public boolean isEnabled() {
            if (enabled != null)
                return enabled.isSelected();
            else
                return true;
        }

        /**
         * Called whenever the enable checkbox changes; subclasses override it to grey out their
         * fields to match.
         */
        protected void setUIEnabledState() {

        }
    }

    private class UsernameTokenPanel extends SecurityPanel implements SecurityHeaderItemPanel {
        private PrefillCombo untName = new PrefillCombo(PFKEY+"name", null, LisaPrefs.getLisaPrefsObj(),
                false, gmain.getPanel());
        private PrefillCombo untPassword = new PrefillCombo(PFKEY+"pwd", null, LisaPrefs.getLisaPrefsObj(),
                false, gmain.getPanel());
        private JComboBox<WSS4JInfo.PasswordTypes> untType = new JComboBox<>(WSS4JInfo.PASSWORD_TYPES);
        private JCheckBox untSigned = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.3"));
        private JCheckBox untOnlyParts;
        private JButton untWhichPartsBtn;
        private String[] untSelectedParts;
        private JCheckBox untNonce;
        private JCheckBox untCreate;
        private JCheckBox useMillisecondsInTimestamp;

        @Override
        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.0"));
        }

        public UsernameTokenPanel() {
            super(8);

            untSigned.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A signed username token is refused while the password is empty. The box is
                    // cleared again and the parts controls are left as they were.
                    if (untSigned.isSelected() && (untPassword.getText() == null || untPassword.getText().length() == 0)) {
                        JOptionPane.showMessageDialog(untSigned,
                                ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.4"),
                                ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.5"),
                                JOptionPane.WARNING_MESSAGE);
                        untSigned.setSelected(false);
                    } else {
                        setUntOnlyPartsBtnEnabledState();
                        setUntWhichPartsBtnEnabledState();
                    }
                }
            });
            untOnlyParts = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.6"));
            untOnlyParts.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setUntWhichPartsBtnEnabledState();
                }
            });
            untWhichPartsBtn = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
            untWhichPartsBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The parts dialog needs a Dialog or Frame owner. If the editor sits in some
                    // other kind of window, the button does nothing.
                    Window w = (Window) SwingUtilities.getAncestorOfClass(Window.class, untWhichPartsBtn);
                    if (w != null) {
                        PartsDialog dlg = null;
                        if (w instanceof Dialog) {
                            dlg = new PartsDialog((Dialog) w, untSelectedParts);
                        } else if (w instanceof Frame) {
                            dlg = new PartsDialog((Frame) w, untSelectedParts);
                        }
                        if (dlg != null) {
                            // show blocks until the dialog closes, and the result is read only
                            // after dispose. A null result, such as from a cancel, keeps the
                            // previous selection.
                            dlg.show();
                            dlg.dispose();
                            String[] out = dlg.getSelectedParts();
                            if (out != null) {
                                untSelectedParts = out;
                            }
                        }
                    }
                }
            });
            untNonce = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.7"), true);
            untCreate = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.8"), true);
            useMillisecondsInTimestamp = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.0"), true);

            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.9"), untName.getComponent());
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.10"), untPassword.getComponent());
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.11"), untType);
            gmain.add(untNonce);
            gmain.add(untCreate);
            gmain.add(useMillisecondsInTimestamp);
            gmain.add(untSigned);
            // The null label leaves the label column empty, so the only-parts checkbox and its
            // button share a single row.
            gmain.add((Component) null, untOnlyParts, untWhichPartsBtn);

            setupPrefillCombo(untName);
            setupPrefillCombo(untPassword);

            ComboUtils.setupCombo(untType);

            // The milliseconds option applies only to the created timestamp. It tracks both this
            // checkbox and the panel's enable checkbox.
            untCreate.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    useMillisecondsInTimestamp.setEnabled(UsernameTokenPanel.this.enabled.isSelected() && untCreate.isSelected());

                }
            });
        }

        @Override
        protected void setUIEnabledState() {
            untName.setEnabled(enabled.isSelected());
            untPassword.setEnabled(enabled.isSelected());
            untType.setEnabled(enabled.isSelected());
            untSigned.setEnabled(enabled.isSelected());
            untNonce.setEnabled(enabled.isSelected());
            untCreate.setEnabled(enabled.isSelected());
            useMillisecondsInTimestamp.setEnabled(enabled.isSelected() && untCreate.isSelected());
            // These run after the direct setters because they read the enable state together with
            // untSigned and untOnlyParts.
            setUntOnlyPartsBtnEnabledState();
            setUntWhichPartsBtnEnabledState();
        }

        private void setUntOnlyPartsBtnEnabledState() {
            untOnlyParts.setEnabled(enabled.isSelected() && untSigned.isSelected());
        }

        private void setUntWhichPartsBtnEnabledState() {
            untWhichPartsBtn.setEnabled(enabled.isSelected() && untSigned.isSelected() && untOnlyParts.isSelected());
        }

        public void display(WSS4JInfo.UsernameToken usernameToken) {
            enabled.setSelected(usernameToken.isEnabled());
            // valueOf throws IllegalArgumentException if the stored password type name is not a
            // PasswordTypes constant.
            untType.setSelectedItem(WSS4JInfo.PasswordTypes.valueOf(usernameToken.getPasswordType()));
            untName.setText(StrUtil.safeString(usernameToken.getName()));
            untPassword.setText(StrUtil.safeString(usernameToken.getPassword()));
            untSigned.setSelected(usernameToken.isSigned());
            untSelectedParts = usernameToken.getParts();
            // The only-parts box is derived from the stored data, not stored itself. A null or
            // empty parts array shows it cleared.
            untOnlyParts.setSelected(untSelectedParts != null && untSelectedParts.length > 0);
            untNonce.setSelected(usernameToken.isEnableNonce());
            untCreate.setSelected(usernameToken.isEnableCreated());
            useMillisecondsInTimestamp.setSelected(usernameToken.isUseMillisecondsInTimestamp());
            // Called last so the enabled and disabled states reflect the values just loaded rather
            // than the previous ones.
            setUIEnabledState();
        }

        @Override
        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.UsernameToken usernameToken = new WSS4JInfo.UsernameToken();
            usernameToken.setEnabled(enabled.isSelected());
            // The enum name is stored so that display can turn it back into a constant with
            // valueOf.
            usernameToken.setPasswordType(((WSS4JInfo.PasswordTypes) untType.getSelectedItem()).name());
            usernameToken.setName(untName.getText());
            usernameToken.setPassword(untPassword.getText());
            usernameToken.setSigned(untSigned.isSelected());
            // When only-parts is off, an empty array is written instead of the remembered
            // selection. The selection is kept in untSelectedParts, so ticking the box again
            // restores it during this session.
            if (untOnlyParts.isSelected()) {
                usernameToken.setParts(untSelectedParts);
            } else {
                usernameToken.setParts(new String[0]);
            }
            usernameToken.setEnableNonce(untNonce.isSelected());
            usernameToken.setEnableCreated(untCreate.isSelected());
            usernameToken.setUseMillisecondsInTimestamp(useMillisecondsInTimestamp.isSelected());
            // Adds the entered name and password to the combos' stored history for later prefill.
            untName.saveCurrentEntry();
            untPassword.saveCurrentEntry();
            return usernameToken;
        }

        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.12");
        }
    }

    private class TimestampPanel extends SecurityPanel implements SecurityHeaderItemPanel {
        private JCheckBox useMillisecondsInTimestamp = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.0"), true);
        private JSpinner ttl;

        @Override
        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.1"));
        }

        public TimestampPanel() {
            super(2);
            gmain.add(useMillisecondsInTimestamp);
            useMillisecondsInTimestamp.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.2"));
            // TTL defaults to 300, may be 0, is capped at 3600000 and steps by 1.
            ttl = new JSpinner(new SpinnerNumberModel(300, 0, 3600000, 1));

            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.3"), ttl);
        }

        @Override
        protected void setUIEnabledState() {
            useMillisecondsInTimestamp.setEnabled(enabled.isSelected());
            ttl.setEnabled(enabled.isSelected());
        }

        public void display(WSS4JInfo.Timestamp tsp) {
            enabled.setSelected(tsp.isEnabled());
            useMillisecondsInTimestamp.setSelected(tsp.isUseMillisecondsInTimestamp());
            // If the stored TTL is outside the spinner's 0 to 3600000 range, the spinner model
            // rejects it.
            ttl.setValue(new Integer(tsp.getTtl()));
            setUIEnabledState();
        }

        @Override
        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.Timestamp tsp = new WSS4JInfo.Timestamp();
            tsp.setEnabled(enabled.isSelected());
            tsp.setUseMillisecondsInTimestamp(useMillisecondsInTimestamp.isSelected());
            // Spinner values come back as Number, so intValue converts them no matter which boxed
            // type the model holds.
            tsp.setTtl(((Number) ttl.getValue()).intValue());
            return tsp;
        }

        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.4");
        }
    }

}
