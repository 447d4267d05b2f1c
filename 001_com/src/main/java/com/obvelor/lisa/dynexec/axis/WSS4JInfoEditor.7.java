package com.obvelor.lisa.dynexec.axis;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.SecurityUtils;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.LisaLabel;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSS4JInfoEditor extends JPanel {
    private final static Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor");
    private DefaultTreeModel model;
    private JCheckBox wsibsp=new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.2", new String[0]));

    private KeystoreLog ksLog = new KeystoreLog();

    public String isEditorValid() {
        return null;
    }

    /**
     * Rebuilds the whole header list from the tree on every call: each top-level node becomes one
     * header, in tree order, and its child nodes become that header's items in tree order. May
     * block on a modal prompt when millisecond settings conflict.
     */
    public void save(WSS4JInfo info) {
        List headers = new ArrayList();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        for (int i=0; i<root.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt(i);
            SecurityPanel p = (SecurityPanel)node.getUserObject();

            WSS4JInfo.SecurityHeader header ;
            if (p instanceof SendPanel ) {
                SendPanel sp = (SendPanel)p;
                header = sp.save();
                headers.add(header);
            } else if (p instanceof RecvPanel) {
                RecvPanel rp = (RecvPanel)p;
                header = rp.save();
                headers.add(header);
            } else {
                log.error("Unexpected panel type under root: "+p);
                continue;
            }

            List items = new ArrayList();
            List conflictItems = new ArrayList();
            for (int j=0; j<node.getChildCount(); j++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(j);
                SecurityHeaderItemPanel sp = (SecurityHeaderItemPanel) child.getUserObject();
                WSS4JInfo.SecurityHeaderItem item = sp.save();
                items.add(item);

                // specially handle the generation of conflicts for
                // UsernameTokenVerifier and Timestamp
                if (item.isEnabled() &&
                    (item instanceof WSS4JInfo.TimestampRec || item instanceof WSS4JInfo.UsernameTokenVerifier)) {
                    conflictItems.add(item);
                }
            }

            // Conflicts are checked only within one header: enabled TimestampRec and
            // UsernameTokenVerifier items under the same header must agree on milliseconds, while
            // items under different headers are never compared. Disabled items are not collected,
            // so they keep their own value.
            if (conflictItems.size() > 1) {
                // detect the conflict and ask the user to pick which value it should be on all of them
                WSS4JInfo.SecurityHeaderItem item = (WSS4JInfo.SecurityHeaderItem) conflictItems.get(0);
                boolean currentVal = true; //initialize it, even though it will be changed...
                if (item instanceof WSS4JInfo.TimestampRec)
                    currentVal = ((WSS4JInfo.TimestampRec)item).isUseMillisecondsInTimestamp();
                else if (item instanceof WSS4JInfo.UsernameTokenVerifier)
                    currentVal = ((WSS4JInfo.UsernameTokenVerifier)item).isUseMillisecondsInTimestamp();

                // now detect if there's a different one
                boolean conflict = false;
                boolean newVal = true; //again, initialize, then change
                // Starts at 1 because item 0 supplied the reference value; the loop stops at the
                // first item that differs, since one mismatch is enough to prompt.
                for (int j=1; j<conflictItems.size(); j++) {
                    item = (WSS4JInfo.SecurityHeaderItem)conflictItems.get(j);
                    if (item instanceof WSS4JInfo.TimestampRec)
                        newVal = ((WSS4JInfo.TimestampRec)item).isUseMillisecondsInTimestamp();
                    else if (item instanceof WSS4JInfo.UsernameTokenVerifier)
                        newVal = ((WSS4JInfo.UsernameTokenVerifier)item).isUseMillisecondsInTimestamp();

                    if (currentVal != newVal) {
                        conflict = true;
                        break;
                    }
                }

                if (conflict) {
                    // need to decide which one to use for all of the conflicting items
                    StringBuffer msg = new StringBuffer();
                    msg.append(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.12", new String[0]));
                    //need to know what header's I'm in
                    if (header.getRole() != null && header.getRole().length() > 0)
                        msg.append(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.13", new String[]{header.getRole()} ));
                    msg.append(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.15", new String[0]));
                    // The dialog offers two custom options, so a return of 0 (YES_OPTION) means
                    // the first one was chosen; the second option, closing the dialog (-1) or
                    // anything else yields false, so dismissing the prompt turns milliseconds off
                    // on every conflicting item.
                    boolean useMS = (JOptionPane.showOptionDialog(this,
                                  msg.toString(),
                                  ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.16", new String[0]),
                                  JOptionPane.OK_CANCEL_OPTION,
                                  JOptionPane.ERROR_MESSAGE,
                                  null,
                                  new Object[]{
                                      ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.17", new String[0]),
                                      ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.18", new String[0])
                                  },
                                  ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.17", new String[0])) == JOptionPane.YES_OPTION);
                    // set all the collected items to that value
                    for (int j=0; j<conflictItems.size(); j++) {
                        WSS4JInfo.SecurityHeaderItem securityHeaderItem = (WSS4JInfo.SecurityHeaderItem)conflictItems.get(j);
                        if (securityHeaderItem instanceof WSS4JInfo.TimestampRec)
                            ((WSS4JInfo.TimestampRec)securityHeaderItem).setUseMillisecondsInTimestamp(useMS);
                        else if (securityHeaderItem instanceof WSS4JInfo.UsernameTokenVerifier)
                            ((WSS4JInfo.UsernameTokenVerifier)securityHeaderItem).setUseMillisecondsInTimestamp(useMS);
                    }

                }
            }

            // Runs after any conflict prompt, so the items stored on the header carry the value
            // the user picked; the list holds the same objects that were changed above.
            header.setItems( (WSS4JInfo.SecurityHeaderItem[])
                      (WSS4JInfo.SecurityHeaderItem[]) items.toArray(new WSS4JInfo.SecurityHeaderItem[0]));
        }

        info.setHeaders( (WSS4JInfo.SecurityHeader[]) (WSS4JInfo.SecurityHeader[]) headers.toArray(new WSS4JInfo.SecurityHeader[0]) );
        info.setWsiBSPCompliant(wsibsp.isSelected());
    }

    private interface SecurityHeaderItemPanel {
        WSS4JInfo.SecurityHeaderItem save();
    }

    public static class PartsDialog extends JDialog {
        public static final Insets TOP_LEFT = new Insets(5,5,0,0);
        public static final Insets TOP_LEFT_RIGHT = new Insets(5,5,0,5);
        public static final Insets TOP_LEFT_BOTTOM_RIGHT = new Insets(5,5,5,5);

        /**
         * Parses entries built by the add button, "{type}{namespace}rest"; for
         * "{Content}{urn:x}Body" this gives groups "Content", "urn:x" and "Body". The groups are
         * greedy, so a namespace holding "}{" splits at the last such pair.
         */
        private static final Pattern PATTERN = Pattern.compile("[{](.*)[}][{](.*)[}](.*)");

        private JRadioButton element;
        private JRadioButton content;
        private JTextField namespace;
        private JTextField elementName;
        private DefaultListModel listModel;
        private JList parts=new JList(listModel = new DefaultListModel());
        private JButton addButton;
        private JButton removeButton;
        private JButton okButton;
        private JButton cancelButton;

        private String[] selectedParts;

        public PartsDialog(Dialog owner, String[] selectedParts) throws HeadlessException {
            super(owner,ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.1", new String[0]),true);
            init(selectedParts);
        }
        public PartsDialog(Frame owner, String[] selectedParts) throws HeadlessException {
            super(owner,ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.1", new String[0]),true);
            init(selectedParts);
        }

        private void init(String[] sp) {
            // A null array starts the dialog with an empty list.
            if (sp != null) {
                for (int i=0; i<sp.length; i++) {
                    String part = sp[i];
                    listModel.addElement(part);
                }
            }

            element = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.2", new String[0]));
            element.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.3", new String[0]));
            content = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.4", new String[0]));
            content.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.5", new String[0]));
            ButtonGroup bg = new ButtonGroup();
            bg.add(element);
            bg.add(content);
            element.setSelected(true);

            namespace = new JTextField(40);
            elementName = new JTextField(40);

            addButton = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.6", new String[0]));
            removeButton = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.7", new String[0]));
            okButton = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.8", new String[0]));
            cancelButton = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.9", new String[0]));

            removeButton.setEnabled(false);

            // listeners
            namespace.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                    parts.clearSelection();
                }

                public void focusLost(FocusEvent e) {
                    ;
                }
            });

            parts.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    Object selectedValue = parts.getSelectedValue();
                    if (selectedValue != null) {
                        if (selectedValue instanceof String) {
                            String value = (String)selectedValue;
                            Matcher matcher = PATTERN.matcher(value);
                            // Entries that do not match the pattern leave the radio buttons and
                            // text fields as they were, yet can still be removed.
                            if (matcher.matches()) {
                                String type = matcher.group(1);
                                // The stored type text is always the literal "Content" or
                                // "Element", yet it is compared here against a resource string;
                                // Content is selected only when the two are equal, otherwise
                                // Element is.
                                if (ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.4", new String[0]).equals(type)) {
                                    content.setSelected(true);
                                } else {
                                    element.setSelected(true);
                                }

                                namespace.setText(matcher.group(2));
                                elementName.setText(matcher.group(3));
                            }
                        }

                        removeButton.setEnabled(true);
                    } else {
                        removeButton.setEnabled(false);
                    }
                }
            });

            addButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String el = elementName.getText();
                    // Blank element names are ignored; both the name and the namespace are
                    // trimmed, and an empty namespace is kept as "{}" so the pattern still finds
                    // three groups. Duplicates are not rejected.
                    if (el != null && el.trim().length() > 0) {
                        String ns = namespace.getText();
                        StringBuffer buf = new StringBuffer();
                        if (content.isSelected()) buf.append("{Content}");
                        else buf.append("{Element}");
                        if (ns != null && ns.trim().length() != 0) {
                            buf.append("{").append(ns.trim()).append("}");
                        } else {
                            buf.append("{}");
                        }
                        buf.append(el.trim());

                        listModel.addElement(buf.toString());
                    }
                }
            });

            removeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object selectedValue = parts.getSelectedValue();
                    if (selectedValue != null) {
                        listModel.removeElement(selectedValue);
                    }
                }
            });

            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // compute the selectedParts
                    String[] results = new String[listModel.getSize()];
                    listModel.copyInto(results);
                    selectedParts = results;
                    setVisible(false);
                }
            });
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });

            // layout
            Container contentPane = getContentPane();
            contentPane.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();

            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            gbc.insets = TOP_LEFT;

            contentPane.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.13", new String[0])), gbc);
            gbc.gridy++;
            contentPane.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.14", new String[0])), gbc);
            gbc.gridy++;
            contentPane.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.2", new String[0])), gbc);

            gbc.gridy = 0;
            gbc.gridx++;
            contentPane.add(element, gbc);
            gbc.gridx++;
            gbc.weightx = 1.0;
            contentPane.add(content, gbc);

            // Namespace and element name span the two radio-button columns, and the add button
            // sits in column 3 on the element-name row.
            gbc.gridx = 1;
            gbc.gridy++;
            gbc.gridwidth = 2;
            contentPane.add(namespace, gbc);
            gbc.gridy++;
            contentPane.add(elementName, gbc);

            gbc.gridwidth = 1;
            gbc.gridx += 2;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            gbc.insets = TOP_LEFT_RIGHT;
            contentPane.add(addButton, gbc);

            gbc.insets = TOP_LEFT_RIGHT;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 4;
            contentPane.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.15", new String[0])), gbc);

            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridy++;
            gbc.weighty = 1.0;
            JScrollPane scroll = new JScrollPane(parts);
            scroll.setPreferredSize(new Dimension(400, 150));
            contentPane.add(scroll, gbc);

            // last OK/Cancel line
            JPanel buttons = new JPanel(new GridBagLayout());
            buttons.setOpaque(false);
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.anchor = GridBagConstraints.NORTHWEST;
            gbc2.gridx = 0;
            gbc2.gridy = 0;
            gbc2.insets = new Insets(3,3,0,0);
            gbc2.weightx = 0.0;
            buttons.add(removeButton,gbc2);
            gbc2.gridx++;
            gbc2.insets = new Insets(0,0,0,0);
            gbc2.fill = GridBagConstraints.HORIZONTAL;
            gbc2.weightx = 1.0;
            // The empty strut takes all extra width, pushing OK and Cancel to the right while
            // remove stays at the left.
            JPanel strut = new JPanel();
            strut.setLayout(null);
            strut.setOpaque(false);
            buttons.add(strut, gbc2);
            gbc2.fill = GridBagConstraints.NONE;
            gbc2.insets = new Insets(3,3,0,0);
            gbc2.weightx = 0.0;
            gbc2.gridx++;
            buttons.add(okButton, gbc2);
            gbc2.gridx++;
            buttons.add(cancelButton, gbc2);

            gbc.insets = TOP_LEFT_BOTTOM_RIGHT;
            gbc.weighty = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridy++;
            contentPane.add(buttons, gbc);

            pack();
            setLocationRelativeTo(getOwner());

        }

        /**
         * Null until OK has been pressed at least once.
         */
        public String[] getSelectedParts() {
            return selectedParts;
        }
    }

    public static class KeystoreVerifyActionListener implements ActionListener {

        private PrefillCombo keystoreFile;
        private JPasswordField keystorePassword;
        private JPasswordField keyPassword;
        private PrefillCombo alias;
        private TestExec ts;
        private KeystoreLog ksLog;

        /**
         * Keystore-only check: with no key password the listener never loads aliases.
         */
        public KeystoreVerifyActionListener(KeystoreLog ksLog, TestExec ts, PrefillCombo sigKeystoreFile, JPasswordField sigKeystorePassword) {
            this(ksLog, ts, sigKeystoreFile, sigKeystorePassword, null, null);
        }
        public KeystoreVerifyActionListener(KeystoreLog ksLog, TestExec ts, PrefillCombo sigKeystoreFile, JPasswordField sigKeystorePassword,
                                            JPasswordField sigKeyPassword, PrefillCombo sigAlias) {
            this.ksLog = ksLog;
            this.ts = ts;
            this.keystoreFile = sigKeystoreFile;
            this.keystorePassword = sigKeystorePassword;
            this.keyPassword = sigKeyPassword;
            this.alias = sigAlias;
        }

        /**
         * Verification runs on a new thread so the event thread stays free to show the log;
         * showLog is therefore called at once and the log may fill in after it appears.
         */
        public void actionPerformed(ActionEvent e) {
            new Thread() {
                public void run() {
                    if (keyPassword == null) {
                        if (!verifyKeystoreInfo(ksLog, ts, keystoreFile.getText(), keystorePassword.getPassword()))
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.KeystoreVerifyActionListener.str.0", new String[0]));
                    } else {
                        // A missing alias combo is passed as an empty alias. The alias list is
                        // loaded even when verification fails.
                        if (!verifyKeystoreInfo(ksLog, ts, keystoreFile.getText(), keystorePassword.getPassword(), keyPassword.getPassword(), alias==null ? "" : alias.getText()))
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.KeystoreVerifyActionListener.str.0", new String[0]));
                        //populate the alias dropdown
                        onVerification();
                    }
                    // This closing log entry is appended whether or not verification succeeded.
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.KeystoreVerifyActionListener.str.1", new String[0]));
                }
            }.start();

            ksLog.showLog(keystoreFile.getComponent());
        }

        /**
         * Called from the worker thread, so combo items are added off the event thread. Aliases
         * are appended to whatever the combo already holds, so repeated verification can list the
         * same alias more than once.
         */
        protected void onVerification() {
            //fill the alias dropdown with the keystore's aliases
            if (alias != null) {
                try {
                    KeyStore keyStore = SecurityUtils.loadKeyStore(keystoreFile.getText(), keystorePassword.getPassword());
                    if (keyStore != null) {
                        Enumeration aliasEnum = keyStore.aliases();
                        while (aliasEnum.hasMoreElements()) {
                            String keyAlias = (String)aliasEnum.nextElement();
                            alias.addItem(keyAlias);
                        }
                    }
                } catch (KeyStoreException keyEx) {
                    // Only KeyStoreException is caught here; it is reported in the keystore log
                    // rather than thrown.
                    ksLog.appendLog( keyEx.getMessage() );
                }
            }
        }
    }

}
