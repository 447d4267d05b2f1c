/*
 * Builds a Swing editor for WS-Security settings as a tree. The top level holds send and receive
 * security headers; their children are header items such as timestamps, username tokens,
 * signatures, SAML assertions, encryption, decryption and verifiers. Each tree node carries a
 * panel object that edits one header or item and also supplies the node's label.
 * display(WSS4JInfo) rebuilds the tree from a model, and save(WSS4JInfo) walks the tree in order
 * to fill a model, so between those calls the panels' widgets hold the only copy of edited values.
 * Verify buttons check keystores and SAML assertions on worker threads and stream HTML lines into
 * one shared modal log. The tree can also be exported to or imported from a .wss XML file.
 */
package com.obvelor.lisa.dynexec.axis;

import com.ca.l2w.LAFUtil;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.Base64;
import com.obvelor.util.SecurityUtils;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.FullyShowTree;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.text.RegexUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;
import javax.swing.text.html.Option;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.saml.AssertionWrapper;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

// Editor panels for WS-Security header items such as encryption and decryption.
/**
 * This form manages data entry for all of the WS-Security settings.  Each type of processor is managed as a sub-panel, with changes
 * to that panels data being tracked/managed by the subpanel.
 *
 * Provides entry-points allowing users to verify KeyStore and SAML Assertion
 * information used for WSS encryption and signing. Results of both
 * verifications are written to a KeystoreLog.
 */
public class WSS4JInfoEditor extends JPanel {

    /**
     * Implemented by every panel that can sit under a send or receive header. save(WSS4JInfo)
     * casts each child node's user object to this type, so any panel placed below a header must
     * implement it. SendPanel and RecvPanel only appear at the top level and do not implement it.
     */
    private interface SecurityHeaderItemPanel {

        /**
         * Builds a new model object from the panel's current widget values on each call; none of
         * the panels shown here keep a reference to the object they return.
         */
        WSS4JInfo.SecurityHeaderItem save();
    }

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    private static final Log log = LogFactory.getLog(WSS4JInfoEditor.class);
    @NonNls
    public static final String PFKEY = "WSS4JInfoEditor.";

    /**
     * Right side of the split pane. The tree selection listener empties it and then adds only the
     * selected node's scroll pane, so it never holds more than one panel.
     */
    private JPanel itemPanel;
    /**
     * Tree model whose root is replaced wholesale by display(). The root's children are always
     * SendPanel or RecvPanel nodes, and their children are item panels that have no children of
     * their own.
     */
    private DefaultTreeModel model;

    /**
     * A single popup serves both the add button and right-clicks on the tree. showMe() retargets
     * it to a node and re-enables its entries before each showing.
     */
    private AddSecurityItemPopupMenu popup = new AddSecurityItemPopupMenu();

    @NonNls
    private static final Pattern PATTERN_RSP_PROP = Pattern.compile("lisa\\.(.*)\\.rsp");

    /**
     * Single editor-wide flag, shown below the tree rather than in any item panel. display()
     * copies WSS4JInfo's WS-I BSP compliance value into it, and save() copies it back.
     */
    private JCheckBox wsibsp = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.2"));

    /**
     * Both buttons are kept as fields because the file browsers use them as the component that
     * owns the browse dialog.
     */
    private JButton export, importFromFile;

    private static final String TAG_WSS = "wss";
    /**
     * Folder of the last imported or exported .wss file, used as the starting folder for the next
     * import or export. It is separate from lastPath, which the keystore browse buttons share.
     */
    private String curDir;
    // This is the path the user last selected from a file
    private String lastPath;
    
    // The current test case info object we're managing data for
    private TestCaseInfo testCaseInfo;

    /**
     * Base of every node panel. It wraps a GridPanel of fields, shown below an optional "enabled"
     * checkbox, inside a transparent scroll pane. Subclasses add rows to gmain and override
     * setUIEnabledState() to grey out fields; the base class wires the checkbox so that toggling
     * it reruns that method.
     */
    private abstract class SecurityPanel {
        /**
         * This field is set while the base class initialises its fields, before any subclass field
         * initialiser runs. That order is why subclasses can pass gmain.getPanel() as the parent
         * of their PrefillCombo field initialisers.
         */
        protected GridPanel gmain = new GridPanel();
        private JScrollPane scroll;

        /**
         * buildEnableComponent() runs here, while the base part of the object is still being set
         * up and before subclass fields are assigned. Overrides must therefore only create a new
         * checkbox and must not read subclass state. A null return means the panel has no on/off
         * switch.
         */
        protected JCheckBox enabled = buildEnableComponent();

        protected abstract JCheckBox buildEnableComponent();

        /**
         * Lays out a single column: the enable checkbox, then the field grid indented 25 pixels,
         * then an empty strut. The strut takes all extra height so the fields stay at the top of
         * the scroll pane.
         */
        public SecurityPanel(int rows) {
            JPanel innerpanelSendEnc = new JPanel(new GridBagLayout());
            innerpanelSendEnc.setOpaque(false);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            gbc.insets = new Insets(5, 5, 0, 0);
            // Fixing gridx at 0 while gridy keeps its RELATIVE default places each component added
            // below the previous one in one column.
            gbc.gridx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5, 5, 0, 0);
            // A panel without a checkbox (RecvPanel) gets no switch row; its field grid becomes
            // the first row.
            if (enabled != null) {
                innerpanelSendEnc.add(enabled, gbc);
            }
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(5, 25, 0, 0);
            gmain.getPanel().setOpaque(false);
            innerpanelSendEnc.add(gmain.getPanel(), gbc);
            // Only the trailing strut gets vertical weight, so only it grows when the viewport is
            // taller than the fields.
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            JPanel strut2b = new JPanel(null);
            strut2b.setOpaque(false);
            innerpanelSendEnc.add(strut2b, gbc);

            // The scroll pane and its viewport are made non-opaque so the editor's background
            // shows behind the fields.
            scroll = new JScrollPane(innerpanelSendEnc);
            scroll.setBorder(null);
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);

            // An ItemListener also fires when setSelected() changes the checkbox from code.
            // display() methods that load the enabled flag therefore also rerun
            // setUIEnabledState() through this listener whenever the value actually changes.
            if (enabled != null)
                enabled.addItemListener(new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        SecurityPanel.this.setUIEnabledState();
                    }
                });
        }

        /**
         * Returns the scroll pane rather than gmain, because the selection listener puts the whole
         * scrolled column into itemPanel.
         */
        public JComponent getPanel() {
            return scroll;
        }

        /**
         * The tree renderer uses this to grey out item panels whose switch is off. A panel with no
         * checkbox counts as enabled.
         */
        public boolean isEnabled() {
            if (enabled != null)
                return enabled.isSelected();
            else
                return true;
        }

        /**
         * Does nothing by default. Overrides enable or disable each field from the checkbox and
         * any dependent checkboxes; the tree selection listener calls this every time a panel is
         * shown.
         */
        protected void setUIEnabledState() {

        }
    }

    /**
     * Edits a send-side username token: name, password, password type, nonce and created flags,
     * millisecond timestamps, and optional signing limited to chosen message parts. Enabling
     * follows a chain: the panel switch gates every field, "created" gates the millisecond option,
     * signing gates "only parts", and "only parts" gates the parts button.
     */
    private class UsernameTokenPanel extends SecurityPanel implements SecurityHeaderItemPanel {
        private PrefillCombo untName = new PrefillCombo(PFKEY+"name", null, LisaPrefs.getLisaPrefsObj(),
                false, gmain.getPanel());
        private PrefillCombo untPassword = new PrefillCombo(PFKEY+"pwd", null, LisaPrefs.getLisaPrefsObj(),
                false, gmain.getPanel());
        private JComboBox<WSS4JInfo.PasswordTypes> untType = new JComboBox<>(WSS4JInfo.PASSWORD_TYPES);
        private JCheckBox untSigned = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.3"));
        private JCheckBox untOnlyParts;
        private JButton untWhichPartsBtn;
        /**
         * Last parts chosen in PartsDialog or loaded by display(). The value is kept while "only
         * parts" is unchecked, but save() writes it only when that box is checked.
         */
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

            // Signing is refused while the password combo is empty or null: after a warning the
            // box is unchecked again. The parts controls are re-evaluated only in the accepted
            // case; a refused click leaves them as they were. setSelected() from display() does
            // not fire this listener, so loading a signed token with no password is not checked
            // here.
            untSigned.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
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
            // Checking or unchecking "only parts" updates only the parts button; the stored part
            // list is left untouched until save().
            untOnlyParts = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.6"));
            untOnlyParts.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setUntWhichPartsBtnEnabledState();
                }
            });
            untWhichPartsBtn = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
            untWhichPartsBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // PartsDialog has constructors only for a Dialog or a Frame owner, so the
                    // button's window ancestor is tested for both. Any other kind of window, or no
                    // window at all, means no dialog opens.
                    Window w = (Window) SwingUtilities.getAncestorOfClass(Window.class, untWhichPartsBtn);
                    if (w != null) {
                        PartsDialog dlg = null;
                        if (w instanceof Dialog) {
                            dlg = new PartsDialog((Dialog) w, untSelectedParts);
                        } else if (w instanceof Frame) {
                            dlg = new PartsDialog((Frame) w, untSelectedParts);
                        }
                        if (dlg != null) {
                            // PartsDialog is modal, so show() blocks until OK or Cancel hides it.
                            // Its results are read only after that, and the window is disposed
                            // before they are read.
                            dlg.show();
                            dlg.dispose();
                            String[] out = dlg.getSelectedParts();
                            // getSelectedParts() is null after Cancel or after closing the window,
                            // so the earlier selection survives. OK with an empty list returns an
                            // empty array, which does replace the earlier selection.
                            if (out != null) {
                                untSelectedParts = out;
                            }
                        }
                    }
                }
            });
            // Nonce, created and millisecond timestamps all start checked for a new panel;
            // display() overwrites all three with stored values.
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
            // The null first argument is cast to Component so the call resolves to the component
            // overload of gmain.add rather than the one that takes a String label.
            gmain.add((Component) null, untOnlyParts, untWhichPartsBtn);

            setupPrefillCombo(untName);
            setupPrefillCombo(untPassword);

            ComboUtils.setupCombo(untType);

            // Keeps the millisecond option tied to "created" while the user clicks. A
            // ChangeListener also fires on rollover and press, which only re-evaluates the same
            // expression.
            untCreate.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    useMillisecondsInTimestamp.setEnabled(UsernameTokenPanel.this.enabled.isSelected() && untCreate.isSelected());

                }
            });
        }

        /**
         * The two helper calls at the end apply the deeper levels of the enabling chain, so both
         * must run after the panel switch has been read.
         */
        @Override
        protected void setUIEnabledState() {
            untName.setEnabled(enabled.isSelected());
            untPassword.setEnabled(enabled.isSelected());
            untType.setEnabled(enabled.isSelected());
            untSigned.setEnabled(enabled.isSelected());
            untNonce.setEnabled(enabled.isSelected());
            untCreate.setEnabled(enabled.isSelected());
            useMillisecondsInTimestamp.setEnabled(enabled.isSelected() && untCreate.isSelected());
            setUntOnlyPartsBtnEnabledState();
            setUntWhichPartsBtnEnabledState();
        }

        /**
         * "Only parts" is available only when the panel is on and the token is signed.
         */
        private void setUntOnlyPartsBtnEnabledState() {
            untOnlyParts.setEnabled(enabled.isSelected() && untSigned.isSelected());
        }

        /**
         * The parts button needs all three: the panel on, signing on, and "only parts" checked.
         */
        private void setUntWhichPartsBtnEnabledState() {
            untWhichPartsBtn.setEnabled(enabled.isSelected() && untSigned.isSelected() && untOnlyParts.isSelected());
        }

        /**
         * valueOf throws IllegalArgumentException if the stored password type is not the name of a
         * PasswordTypes constant, and NullPointerException if it is null. setUIEnabledState() is
         * called at the end because the checkbox listener fires only when the enabled state
         * actually changes, and setSelected() on the other boxes fires no action listeners.
         */
        public void display(WSS4JInfo.UsernameToken usernameToken) {
            enabled.setSelected(usernameToken.isEnabled());
            untType.setSelectedItem(WSS4JInfo.PasswordTypes.valueOf(usernameToken.getPasswordType()));
            untName.setText(StrUtil.safeString(usernameToken.getName()));
            untPassword.setText(StrUtil.safeString(usernameToken.getPassword()));
            untSigned.setSelected(usernameToken.isSigned());
            untSelectedParts = usernameToken.getParts();
            // A null or empty parts array leaves "only parts" unchecked; any stored part checks
            // it.
            untOnlyParts.setSelected(untSelectedParts != null && untSelectedParts.length > 0);
            untNonce.setSelected(usernameToken.isEnableNonce());
            untCreate.setSelected(usernameToken.isEnableCreated());
            useMillisecondsInTimestamp.setSelected(usernameToken.isUseMillisecondsInTimestamp());
            setUIEnabledState();
        }

        /**
         * Builds a new UsernameToken from the widgets. The cast on untType relies on the combo
         * holding PasswordTypes values, as built from WSS4JInfo.PASSWORD_TYPES. When "only parts"
         * is unchecked an empty array is written, which display() reads back as unchecked.
         */
        @Override
        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.UsernameToken usernameToken = new WSS4JInfo.UsernameToken();
            usernameToken.setEnabled(enabled.isSelected());
            usernameToken.setPasswordType(((WSS4JInfo.PasswordTypes) untType.getSelectedItem()).name());
            usernameToken.setName(untName.getText());
            usernameToken.setPassword(untPassword.getText());
            usernameToken.setSigned(untSigned.isSelected());
            if (untOnlyParts.isSelected()) {
                usernameToken.setParts(untSelectedParts);
            } else {
                usernameToken.setParts(new String[0]);
            }
            usernameToken.setEnableNonce(untNonce.isSelected());
            usernameToken.setEnableCreated(untCreate.isSelected());
            usernameToken.setUseMillisecondsInTimestamp(useMillisecondsInTimestamp.isSelected());
            untName.saveCurrentEntry();
            untPassword.saveCurrentEntry();
            return usernameToken;
        }

        /**
         * Supplies the tree label: DefaultMutableTreeNode renders its user object's toString(), so
         * each panel's toString() is what the tree and the delete confirmation show.
         */
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.12");
        }
    }

    /**
     * Edits a send-side timestamp: whether it is included, millisecond precision, and a
     * time-to-live value.
     */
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
            // The spinner starts at 300 and takes integers from 0 to 3600000 in steps of 1.
            // display() replaces the start value with the stored one.
            ttl = new JSpinner(new SpinnerNumberModel(300, 0, 3600000, 1));

            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.3"), ttl);
        }

        @Override
        protected void setUIEnabledState() {
            useMillisecondsInTimestamp.setEnabled(enabled.isSelected());
            ttl.setEnabled(enabled.isSelected());
        }

        /**
         * Sets the switch first; the explicit setUIEnabledState() covers the case where the stored
         * flag equals the current one and the listener does not fire.
         */
        public void display(WSS4JInfo.Timestamp tsp) {
            enabled.setSelected(tsp.isEnabled());
            useMillisecondsInTimestamp.setSelected(tsp.isUseMillisecondsInTimestamp());
            ttl.setValue(new Integer(tsp.getTtl()));
            setUIEnabledState();
        }

        @Override
        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.Timestamp tsp = new WSS4JInfo.Timestamp();
            tsp.setEnabled(enabled.isSelected());
            tsp.setUseMillisecondsInTimestamp(useMillisecondsInTimestamp.isSelected());
            // The value is read through Number because the spinner model holds Integer values
            // here.
            tsp.setTtl(((Number) ttl.getValue()).intValue());
            return tsp;
        }

        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.4");
        }
    }

    /**
     * One log is shared by every verify button of every panel in this editor, so each verification
     * clears and reuses the same HTML view. It is assigned before the constructor body runs, so
     * every panel built later captures the same instance.
     */
    private KeystoreLog ksLog = new KeystoreLog();

	/**
	 * Edits a send-side signature: keystore file and password, key alias and key password, key
	 * identifier type, signature and digest algorithms, and optional part restriction. The verify
	 * button is given the live widgets, so it checks whatever is typed at click time, not the last
	 * saved values.
	 */
	private class SignatureTokenPanel extends SecurityPanel implements SecurityHeaderItemPanel {
		
		private PrefillCombo sigKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
		private JButton sigKeystoreFileBrowse = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
		private JPasswordField sigKeystorePassword;
		private JPasswordField sigKeyPassword;
		private PrefillCombo sigAlias;
		private JComboBox sigKeyIdType;
		private JComboBox sigAlgorithm;
		private JComboBox digAlgorithm;
		private JCheckBox sigOnlyParts;
		private JButton sigWhichPartsBtn;
		private String[] sigSelectedParts;
		private JButton sigVerify;

		protected JCheckBox buildEnableComponent() {
			return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.3"));
		}

		public SignatureTokenPanel() {
			super(9);

			// The filter accepts every file. The chooser starts from lastPath, which JFileChooser
			// turns into its parent folder when it names a file. Only an approved choice of an
			// existing regular file updates lastPath and the keystore field; a directory or a
			// missing file leaves both unchanged.
			sigKeystoreFileBrowse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setDialogTitle(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.15"));
					fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
					fileChooser.setFileFilter(new FileFilter() {
						@Override
						public boolean accept(File f) {
							return true;
						}

						@Override
						public String getDescription() {
							return ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.16");
						}
					});
					if (lastPath != null) {
						fileChooser.setCurrentDirectory(new File(lastPath));
					}
					fileChooser.setMultiSelectionEnabled(false);
					// showDialog returns APPROVE_OPTION only when the approve button is used;
					// cancelling or closing the chooser leaves everything as it was.
					int returnValue = fileChooser.showDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17"));
					if (returnValue == JFileChooser.APPROVE_OPTION) {
						File selectedFile = fileChooser.getSelectedFile();
						if (selectedFile == null || !selectedFile.isFile()) {
							return;
						}
						String path = selectedFile.getPath();
						lastPath = path;
						sigKeystoreFile.setText(path);
					}
				}
			});
			sigKeystorePassword = new JPasswordField();
			sigKeyPassword = new JPasswordField();

			// The same preference key is used by every keystore alias combo in this editor, so
			// remembered aliases are shared across panel types.
			sigAlias = new PrefillCombo("WSS4JInfoEditor.keystoreAlias", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());

			// The combos are built from WSS4JInfo's arrays, and save() casts each selection back
			// to the matching enum type, so those arrays must contain only constants of that type.
			sigKeyIdType = new JComboBox(WSS4JInfo.SIG_KEY_IDs);
			sigAlgorithm = new JComboBox(WSS4JInfo.SIG_ALGOS);
			digAlgorithm = new JComboBox(WSS4JInfo.DIG_ALGOS);

			sigOnlyParts = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.6"));
			sigOnlyParts.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSigWhichPartsBtnEnabledState();
				}
			});
			sigWhichPartsBtn = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
			sigWhichPartsBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Window ancestorOfClass = (Window) SwingUtilities.getAncestorOfClass(Window.class, sigWhichPartsBtn);
					if (ancestorOfClass != null) {
						// the selector dialog might already have a part set selected
						PartsDialog dlg = null;
						if (ancestorOfClass instanceof Dialog) {
							dlg = new PartsDialog((Dialog) ancestorOfClass, sigSelectedParts);
						} else if (ancestorOfClass instanceof Frame) {
							dlg = new PartsDialog((Frame) ancestorOfClass, sigSelectedParts);
						}
						if (dlg != null) {
							dlg.show();
							dlg.dispose();
							String[] selectedParts = dlg.getSelectedParts();
							if (selectedParts != null) {
								sigSelectedParts = selectedParts;
							}
						}
					}
				}
			});

			sigVerify = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18"));
			// testCaseInfo must already be set when any panel is constructed. Its TestExec is
			// captured here and later resolves properties in the keystore path, the passwords and
			// the alias.
			sigVerify.addActionListener(new KeystoreVerifyActionListener(ksLog, testCaseInfo.getTestExec(), sigKeystoreFile, sigKeystorePassword, sigKeyPassword, sigAlias));

			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.1"), sigKeystoreFile.getComponent(), sigKeystoreFileBrowse);
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.3"), sigKeystorePassword);
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.4"), sigAlias.getComponent());
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.5"), sigKeyPassword, sigVerify);
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.6"), sigKeyIdType);
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.7"), sigAlgorithm);
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.8"), digAlgorithm);
			gmain.add((Component) null, sigOnlyParts, sigWhichPartsBtn);

			// The prefill combos are set up only after gmain holds all rows; setupPrefillCombo
			// also makes each combo's component transparent.
			setupPrefillCombo(sigAlias);

			setupPrefillCombo(sigKeystoreFile);

			ComboUtils.setupCombo(sigKeyIdType);
			ComboUtils.setupCombo(sigAlgorithm);
			ComboUtils.setupCombo(digAlgorithm);
		}

		/**
		 * Every field follows the panel switch; the parts button also needs "only parts", so its
		 * state is computed by the helper.
		 */
		protected void setUIEnabledState() {
			sigKeystoreFile.setEnabled(enabled.isSelected());
			sigKeystoreFileBrowse.setEnabled(enabled.isSelected());
			sigKeystorePassword.setEnabled(enabled.isSelected());
			sigKeyPassword.setEnabled(enabled.isSelected());
			sigAlias.setEnabled(enabled.isSelected());
			sigKeyIdType.setEnabled(enabled.isSelected());
			sigAlgorithm.setEnabled(enabled.isSelected());
			digAlgorithm.setEnabled(enabled.isSelected());
			sigOnlyParts.setEnabled(enabled.isSelected());
			sigVerify.setEnabled(enabled.isSelected());
			setSigWhichPartsBtnEnabledState();

		}

		private void setSigWhichPartsBtnEnabledState() {
			sigWhichPartsBtn.setEnabled(enabled.isSelected() && sigOnlyParts.isSelected());
		}

		/**
		 * Copies the keystore data straight into the widgets. Each enum valueOf call throws on a
		 * name that is not a constant of the matching type. enabled is set after the fields, and
		 * setUIEnabledState() runs once more in case the switch did not change.
		 */
		public void display(WSS4JInfo.Signature w) {
			sigKeystoreFile.setText(w.getKeystoreData().getFile());
			sigKeystorePassword.setText(w.getKeystoreData().getPassword());
			sigAlias.setText(w.getKeystoreData().getDefaultAlias());
			sigKeyPassword.setText(w.getKeystoreData().getKeyPassword());
			sigKeyIdType.setSelectedItem(WSS4JInfo.SignatureKeyId.valueOf(w.getKeyId()));
			sigAlgorithm.setSelectedItem(WSS4JInfo.SignatureAlgorithms.valueOf(w.getAlgorithm()));
			digAlgorithm.setSelectedItem(WSS4JInfo.MDAlgorithm.valueOf(w.getDigestAlgorithm()));
			sigSelectedParts = w.getParts();
			sigOnlyParts.setSelected(sigSelectedParts != null && sigSelectedParts.length > 0);
			enabled.setSelected(w.isEnabled());
			setUIEnabledState();
		}

		/**
		 * Empty keystore file or alias text is not written, so those properties keep whatever
		 * value the new Signature was created with. Both passwords are always written as the char
		 * arrays taken from their fields.
		 */
		public WSS4JInfo.SecurityHeaderItem save() {
			WSS4JInfo.Signature sig = new WSS4JInfo.Signature();
			sig.setEnabled(enabled.isSelected());
			if (!sigKeystoreFile.getText().isEmpty()) {
				sig.getKeystoreData().setFile(sigKeystoreFile.getText());
			}
			sig.getKeystoreData().setPassword(sigKeystorePassword.getPassword());
			if (!sigAlias.getText().isEmpty()) {
				sig.getKeystoreData().setDefaultAlias(sigAlias.getText());
			}
			sig.getKeystoreData().setKeyPassword(sigKeyPassword.getPassword());
			sig.setKeyId(((WSS4JInfo.SignatureKeyId) sigKeyIdType.getSelectedItem()).name());
			sig.setAlgorithm(((WSS4JInfo.SignatureAlgorithms) sigAlgorithm.getSelectedItem()).name());
			sig.setDigestAlgorithm(((WSS4JInfo.MDAlgorithm) digAlgorithm.getSelectedItem()).name());
			if (sigOnlyParts.isSelected()) {
				sig.setParts(sigSelectedParts);
			} else {
				sig.setParts(new String[0]);
			}
			
			sigKeystoreFile.saveCurrentEntry();
			sigAlias.saveCurrentEntry();

			return sig;
		}

		public String toString() {
			return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.9");
		}
	}

    /**
     * Edits a send-side SAML 1 assertion token. The assertion comes either from a test step, saved
     * as the property name lisa.<step>.rsp, or from any state property. An optional sender-vouches
     * signature has the same keystore and algorithm fields as SignatureTokenPanel. Separate verify
     * buttons check the signing keystore and the assertion itself.
     */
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
            super(11);
            samlStep = new NodeListDropdown(false, false, false);
            // The step list is taken from the test case here and taken again in display(), so a
            // panel only sees steps that existed when it was built or last displayed.
            samlStep.setList(WSS4JInfoEditor.this.testCaseInfo.getNodes());
            samlAssertionFromStep = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1TokenPanel.str.2", new String[0])); //$NON-NLS-1$
            samlAssertionFromProp = new JRadioButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1TokenPanel.str.3", new String[0])); //$NON-NLS-1$
            ButtonGroup samlAssertionGroup = new ButtonGroup();
            // A new panel starts with the step as its source.
            samlAssertionFromStep.setSelected(true);
            // A ButtonGroup deselects the other radio button without firing that button's action
            // listener. Each button's listener therefore updates both the property combo and the
            // step combo.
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
                    if (lastPath != null) {
                        fileChooser.setCurrentDirectory(new File(lastPath));
                    }                        
                    fileChooser.setMultiSelectionEnabled(false);
                    int returnValue = fileChooser.showDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17", new String[0])); //$NON-NLS-1$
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
                    Window ancestorOfClass = (Window)SwingUtilities.getAncestorOfClass(Window.class, samlSigWhichPartsBtn);
                    if (ancestorOfClass != null) {
                        PartsDialog dlg = null;
                        if (ancestorOfClass instanceof Dialog) {
                            dlg = new PartsDialog((Dialog)ancestorOfClass, samlSigSelectedParts);
                        } else if (ancestorOfClass instanceof Frame) {
                            dlg = new PartsDialog((Frame) ancestorOfClass, samlSigSelectedParts);
                        }
                        if (dlg != null) {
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
            samlSigVerify.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(ksLog, testCaseInfo.getTestExec(), samlSigKeystoreFile, samlSigKeystorePassword, samlSigKeyPassword, samlSigAlias));
            samlVerify = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18", new String[0])); //$NON-NLS-1$
            // The assertion verify button is given the radio button, step dropdown and property
            // combo, so it reads the current source at click time, as save() would.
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
            gmain.add((Component) null, samlSigOnlyParts, samlSigWhichPartsBtn);
            // An item listener is used so that loading the sender-vouches flag with setSelected()
            // in display() also refreshes the signing fields.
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
         * The property combo and the step combo are each enabled only while the panel is on and
         * their own radio button is chosen. The signing fields are handled by
         * setSenderVouchesEnabledState().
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
         * Every signing field needs both the panel switch and the sender-vouches box. The
         * assertion verify button needs only the panel switch, since SAMLVerifyActionListener
         * reads none of the signing fields.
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
         * The parts button needs the panel switch, sender vouches and "only parts" all on.
         */
        private void setSamlSigWhichPartsBtnEnabledState() {
            samlSigWhichPartsBtn.setEnabled (enabled.isSelected() && samlSenderVouches.isSelected() && samlSigOnlyParts.isSelected());            
        }
        /**
         * Chooses the source from the stored property. A lisa.<step>.rsp name whose step exists in
         * the test case selects step mode; any other non-empty name selects property mode; an
         * empty or null name gives step mode with no step chosen. For example, lisa.Login.rsp
         * selects step Login only if a step named Login exists, otherwise it is shown as a plain
         * property.
         */
        public void display(WSS4JInfo.SAML1AssertionToken saml1) {
            List list = testCaseInfo.getNodes();
            samlStep.setList(list);            
            String assertionProperty = saml1.getAssertionProperty();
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
            // The property text is filled in every branch, so switching to the property radio
            // button later shows the stored name, even in step mode.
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

            // The sender-vouches data is loaded into the fields even when its flag is off, so
            // turning the flag on shows the earlier values again.
            WSS4JInfo.Signature senderVouches = saml1.getSenderVouches();
            samlSenderVouches.setSelected(senderVouches.isEnabled());
            samlSigKeystoreFile.setText(senderVouches.getKeystoreData().getFile());
            samlSigKeystorePassword.setText(senderVouches.getKeystoreData().getPassword());
            samlSigAlias.setText(senderVouches.getKeystoreData().getDefaultAlias());
            samlSigKeyPassword.setText(senderVouches.getKeystoreData().getKeyPassword());
            samlSigKeyIdType.setSelectedItem(WSS4JInfo.SignatureKeyId.valueOf(senderVouches.getKeyId()));
            samlSigAlgorithm.setSelectedItem(WSS4JInfo.SignatureAlgorithms.valueOf(senderVouches.getAlgorithm()));
            samlDigAlgorithm.setSelectedItem(WSS4JInfo.MDAlgorithm.valueOf(senderVouches.getDigestAlgorithm()));
            samlSigSelectedParts = senderVouches.getParts();
            samlSigOnlyParts.setSelected (samlSigSelectedParts != null && samlSigSelectedParts.length > 0);          
            enabled.setSelected(saml1.isEnabled());
            // Radio buttons set by setSelected() fire no action listeners, so this call is what
            // brings the step and property combos into line with the chosen source.
            setUIEnabledState();
        }

        /**
         * Step mode writes lisa.<step>.rsp, or an empty string when no step is chosen; property
         * mode writes the combo text unchanged. The sender-vouches signature is saved as enabled
         * only when both the panel and its own box are on, so a switched-off panel never saves an
         * enabled signature.
         */
        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.SAML1AssertionToken saml1 = new WSS4JInfo.SAML1AssertionToken();
            WSS4JInfo.Signature senderVouches = saml1.getSenderVouches();
            saml1.setEnabled(enabled.isSelected());
            
            if (samlAssertionFromStep.isSelected()) {
                String ccn = samlStep.getCurrentNodeName();
                if (ccn != null && ccn.length() != 0) {
                    // With step Login chosen this stores lisa.Login.rsp, which display() maps back
                    // to step mode as long as that step still exists.
                    saml1.setAssertionProperty("lisa." + ccn + ".rsp"); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    saml1.setAssertionProperty(""); //$NON-NLS-1$
                }
            } else {
                saml1.setAssertionProperty(samlProperty.getText()); 
            }         
            
            senderVouches.setEnabled(enabled.isSelected() && samlSenderVouches.isSelected());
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
            if (samlSigOnlyParts.isSelected()) {
                senderVouches.setParts (samlSigSelectedParts);
            } else {
                senderVouches.setParts (new String[0]);
            }
            samlSigKeystoreFile.saveCurrentEntry();
            samlSigAlias.saveCurrentEntry();
            return saml1;
        }
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1TokenPanel.str.6", new String[0]); //$NON-NLS-1$
        }
    }

    
    /**
     * Edits send-side encryption: keystore file, alias and passwords, key identifier type,
     * symmetric algorithm, key transport algorithm, and optional part restriction.
     */
    private class EncryptionPanel extends SecurityPanel implements SecurityHeaderItemPanel {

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
                    if (lastPath != null) {
                        fileChooser.setCurrentDirectory(new File(lastPath));
                    }
                    fileChooser.setMultiSelectionEnabled(false);
                    final int returnVal = fileChooser.showDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17"));
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        final File selectedFile = fileChooser.getSelectedFile();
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
            // The combo arrays must hold EncryptionKeyId, EncryptionAlgorithms and
            // EncryptionKeyTransports constants, since save() casts the selections to those types.
            encKeyIdType = new JComboBox(WSS4JInfo.ENC_KEY_IDS);
            encAlgorithm = new JComboBox(WSS4JInfo.ENC_SYM_ALGOS);
            encKeyTransport = new JComboBox(WSS4JInfo.ENC_KEY_TRANSPORTs);
            encOnlyParts = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.1"));
            encOnlyParts.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setEncWhichPartsBtnEnabledState();
                }
            });
            encWhichPartsBtn = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
            encWhichPartsBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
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
            gmain.add((Component) null, encOnlyParts, encWhichPartsBtn);
            // A second listener on the enable box, added on top of the one the base constructor
            // registers. Both call setUIEnabledState(), which only sets enabled flags, so running
            // it twice gives the same result.
            enabled.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    setUIEnabledState();
                }
            });
            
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
            setEncWhichPartsBtnEnabledState();
        }

        private void setEncWhichPartsBtnEnabledState() {
            this.encWhichPartsBtn.setEnabled(enabled.isSelected() && encOnlyParts.isSelected());
        }

        /**
         * Enum names are looked up with valueOf, which throws on a name that is not a constant.
         * The switch is set after the fields, and setUIEnabledState() is called directly as well.
         */
        public void display(WSS4JInfo.Encryption encryption) {
            this.encKeystoreFile.setText(encryption.getKeystoreData().getFile());
            this.encKeystorePassword.setText(encryption.getKeystoreData().getPassword());
            this.encAlias.setText(encryption.getKeystoreData().getDefaultAlias());
            this.encKeyPassword.setText(encryption.getKeystoreData().getKeyPassword());
            this.encKeyIdType.setSelectedItem(WSS4JInfo.EncryptionKeyId.valueOf(encryption.getKeyId()));
            this.encAlgorithm.setSelectedItem(WSS4JInfo.EncryptionAlgorithms.valueOf(encryption.getAlgorithm()));
            this.encKeyTransport.setSelectedItem(WSS4JInfo.EncryptionKeyTransports.valueOf(encryption.getKeyTransport()));
            this.encSelectedParts = encryption.getParts();
            this.encOnlyParts.setSelected(encSelectedParts != null && encSelectedParts.length > 0);
            this.enabled.setSelected(encryption.isEnabled());
            setUIEnabledState();
        }

        /**
         * The file and alias are written only when non-empty; both passwords and all three
         * algorithm choices are always written. Parts follow the same "only parts" rule as the
         * other signing panels.
         */
        @Override
        public WSS4JInfo.SecurityHeaderItem save() {
            final WSS4JInfo.Encryption encryption = new WSS4JInfo.Encryption();
            encryption.setEnabled(enabled.isSelected());
            if (!encKeystoreFile.getText().isEmpty()) {
                encryption.getKeystoreData().setFile(encKeystoreFile.getText());
            }
            encryption.getKeystoreData().setPassword(encKeystorePassword.getPassword());
            if (!encAlias.getText().isEmpty()) {
                encryption.getKeystoreData().setDefaultAlias(encAlias.getText());
            }
            encryption.getKeystoreData().setKeyPassword(encKeyPassword.getPassword());
            encryption.setKeyId(((WSS4JInfo.EncryptionKeyId) encKeyIdType.getSelectedItem()).name());
            encryption.setAlgorithm(((WSS4JInfo.EncryptionAlgorithms) encAlgorithm.getSelectedItem()).name());
            encryption.setKeyTransport(((WSS4JInfo.EncryptionKeyTransports) encKeyTransport.getSelectedItem()).name());
            if (encOnlyParts.isSelected()) {
                encryption.setParts(encSelectedParts);
            } else {
                encryption.setParts(new String[0]);
            }
            encKeystoreFile.saveCurrentEntry();
            encAlias.saveCurrentEntry();
            return encryption;
        }

        @Override
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.3");
        }

    }

    
    /**
     * Edits receive-side decryption keystore settings: file, keystore password, alias and key
     * password, with a verify button. save() writes only these four values and the enabled flag
     * into the Decryption model.
     */
    private class DecryptPanel extends SecurityPanel implements SecurityHeaderItemPanel {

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
                    if (lastPath != null) {
                        fileChooser.setCurrentDirectory(new File(lastPath));
                    }
                    fileChooser.setMultiSelectionEnabled(false);
                    final int returnVal = fileChooser.showDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17"));
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        final File selectedFile = fileChooser.getSelectedFile();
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
            // The verify button uses the alias-aware check, since it is given both the key
            // password field and the alias combo.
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
         * Loads the four keystore values, then the switch; setUIEnabledState() runs in case the
         * switch value did not change.
         */
        public void display(WSS4JInfo.Decryption decryption) {
            this.decryptKeystoreFile.setText(decryption.getKeystoreData().getFile());
            this.decryptKeystorePassword.setText(decryption.getKeystoreData().getPassword());
            this.decryptAlias.setText(decryption.getKeystoreData().getDefaultAlias());
            this.decryptKeyPassword.setText(decryption.getKeystoreData().getKeyPassword());
            this.enabled.setSelected(decryption.isEnabled());
            setUIEnabledState();
        }

        /**
         * As in the other keystore panels, an empty file or alias is not written, while both
         * passwords are always written.
         */
        @Override
        public WSS4JInfo.SecurityHeaderItem save() {
            final WSS4JInfo.Decryption decryption = new WSS4JInfo.Decryption();
            decryption.setEnabled(enabled.isSelected());
            if (!decryptKeystoreFile.getText().isEmpty()) {
                decryption.getKeystoreData().setFile(decryptKeystoreFile.getText());
            }
            decryption.getKeystoreData().setPassword(decryptKeystorePassword.getPassword());
            if (!decryptAlias.getText().isEmpty()) {
                decryption.getKeystoreData().setDefaultAlias(decryptAlias.getText());
            }
            decryption.getKeystoreData().setKeyPassword(decryptKeyPassword.getPassword());
            decryptKeystoreFile.saveCurrentEntry();
            decryptAlias.saveCurrentEntry();
            return decryption;
        }

        @Override
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.DecryptPanel.str.1");
        }

    }

    
    /**
     * Edits the keystore used to check signatures on received messages: the same four fields and
     * verify button as DecryptPanel, written into a SignatureVerifier.
     */
    private class SigVerifyPanel extends SecurityPanel implements SecurityHeaderItemPanel {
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
                            sigVerifyKeystoreFile.setText(path);
                        }
                    }
                }
            });
            sigVerifyKeystorePassword = new JPasswordField();
            sigVerifyAlias = new PrefillCombo("WSS4JInfoEditor.keystoreAlias", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
            sigVerifyKeyPassword = new JPasswordField();
            sigVerifyVerify = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18", new String[] {}));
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
        
        protected void setUIEnabledState() {
            sigVerifyKeystoreFile.setEnabled(enabled.isSelected());
            sigVerifyKeystoreFileBrowse.setEnabled(enabled.isSelected());
            sigVerifyKeystorePassword.setEnabled(enabled.isSelected());
            sigVerifyAlias.setEnabled(enabled.isSelected());
            sigVerifyKeyPassword.setEnabled(enabled.isSelected());
            sigVerifyVerify.setEnabled(enabled.isSelected());
        }

        /**
         * Unlike most panels, the switch is set first here. The explicit setUIEnabledState() at
         * the end still applies the final state to every field.
         */
        public void display(WSS4JInfo.SignatureVerifier sigVerify) {
            enabled.setSelected(sigVerify.isEnabled());
            sigVerifyKeystoreFile.setText(sigVerify.getKeystoreData().getFile());
            sigVerifyKeystorePassword.setText(sigVerify.getKeystoreData().getPassword());
            sigVerifyAlias.setText(sigVerify.getKeystoreData().getDefaultAlias());
            sigVerifyKeyPassword.setText(sigVerify.getKeystoreData().getKeyPassword());
            setUIEnabledState();
        }

        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.SignatureVerifier sigVerify = new WSS4JInfo.SignatureVerifier();
            sigVerify.setEnabled(enabled.isSelected());
            if (!sigVerifyKeystoreFile.getText().isEmpty())
                sigVerify.getKeystoreData().setFile(sigVerifyKeystoreFile.getText());
            sigVerify.getKeystoreData().setPassword(sigVerifyKeystorePassword.getPassword());
            if (!sigVerifyAlias.getText().isEmpty())
                sigVerify.getKeystoreData().setDefaultAlias(sigVerifyAlias.getText());
            sigVerify.getKeystoreData().setKeyPassword(sigVerifyKeyPassword.getPassword());
            sigVerifyKeystoreFile.saveCurrentEntry();
            sigVerifyAlias.saveCurrentEntry();
            return sigVerify;
        }
        
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SigVerifyPanel.str.1", new String[] {});
        }
        
    } 

    /**
     * Edits the sender-vouches keystore used when receiving SAML 1 assertions. Unlike the
     * send-side panel, it has no verify buttons, no algorithm fields and no part restriction.
     */
    private class SAML1VerifyPanel extends SecurityPanel implements SecurityHeaderItemPanel {
        private PrefillCombo samlSigKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
        private JButton samlSigKeystoreFileBrowse = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14", new String[] {}));
        private JPasswordField samlSigKeystorePassword;
        private PrefillCombo samlSigKeystoreAlias;
        private JPasswordField samlSigKeyPassword;
        
        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1VerifyPanel.str.0", new String[] {}));
        }
        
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
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.1", new String[] {}), samlSigKeystoreFile.getComponent(), samlSigKeystoreFileBrowse);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.3", new String[] {}), samlSigKeystorePassword);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.4", new String[] {}), samlSigKeystoreAlias.getComponent());
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.5", new String[] {}), samlSigKeyPassword);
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

        /**
         * The editor's display() passes a SAML1AssertionVerifier here, which compiles only because
         * that type is a SAML1AssertionToken. Only the sender-vouches keystore data and the
         * enabled flag are read.
         */
        public void display(WSS4JInfo.SAML1AssertionToken saml1) {
            WSS4JInfo.Signature senderVouches = saml1.getSenderVouches();
            samlSigKeystoreFile.setText(senderVouches.getKeystoreData().getFile());
            samlSigKeystorePassword.setText(senderVouches.getKeystoreData().getPassword());
            samlSigKeystoreAlias.setText(senderVouches.getKeystoreData().getDefaultAlias());
            samlSigKeyPassword.setText(senderVouches.getKeystoreData().getKeyPassword());
            enabled.setSelected(saml1.isEnabled());
            setUIEnabledState();
        }

        /**
         * Builds a SAML1AssertionVerifier and fills its sender-vouches keystore data. An empty
         * file or alias is not written. The enabled flag is set on the verifier itself, not on its
         * sender-vouches signature.
         */
        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.SAML1AssertionVerifier saml1 = new WSS4JInfo.SAML1AssertionVerifier();
            WSS4JInfo.Signature senderVouches = saml1.getSenderVouches();
            saml1.setEnabled(enabled.isSelected());
            if (!samlSigKeystoreFile.getText().isEmpty())
                senderVouches.getKeystoreData().setFile(samlSigKeystoreFile.getText());
            senderVouches.getKeystoreData().setPassword(samlSigKeystorePassword.getPassword());
            if (!samlSigKeystoreAlias.getText().isEmpty())
                senderVouches.getKeystoreData().setDefaultAlias(samlSigKeystoreAlias.getText());
            senderVouches.getKeystoreData().setKeyPassword(samlSigKeyPassword.getPassword());
            samlSigKeystoreFile.saveCurrentEntry();
            samlSigKeystoreAlias.saveCurrentEntry();
            return saml1;
        }
        
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SAML1VerifyPanel.str.1", new String[] {});
        }
        
    } 

    /**
     * Edits receive-side timestamp checking: millisecond precision, strict checking, and a
     * time-to-live value with the same spinner range as the send panel. Its millisecond setting is
     * one of the values that save() forces to agree with a username token verifier in the same
     * header.
     */
    private class TimestampRecvPanel extends SecurityPanel implements SecurityHeaderItemPanel {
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

        /**
         * Loads the switch first and the dependent values after; setUIEnabledState() then applies
         * the switch to all three controls.
         */
        public void display(WSS4JInfo.TimestampRec tsp) {
            enabled.setSelected(tsp.isEnabled());
            useStrictTimestamp.setSelected(tsp.isTimestampStrict());
            useMillisecondsInTimestamp.setSelected(tsp.isUseMillisecondsInTimestamp());
            ttl.setValue(new Integer(tsp.getTtl()));
            setUIEnabledState();
        }

        /**
         * Reads the spinner as a Number and stores its int value, together with the strict and
         * millisecond flags.
         */
        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.TimestampRec tsp = new WSS4JInfo.TimestampRec();
            tsp.setEnabled(enabled.isSelected());
            tsp.setTimestampStrict(useStrictTimestamp.isSelected());
            tsp.setUseMillisecondsInTimestamp(useMillisecondsInTimestamp.isSelected());
            tsp.setTtl(((Number)ttl.getValue()).intValue());
            return tsp;
        }
        
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampRecvPanel.str.4", new String[] {});
        }
        
    } 

    /**
     * Has only the enable switch; the model it saves carries only the enabled flag, and
     * setUIEnabledState() keeps the base behaviour.
     */
    private class SignatureConfirmationPanel extends SecurityPanel implements SecurityHeaderItemPanel {
        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureConfirmationPanel.str.0", new String[] {}));
        }
        
        public SignatureConfirmationPanel() {
            super(0);
        }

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

    /**
     * Edits the username token expected on receive: name, password, millisecond timestamps, and
     * whether the token must be signed. Its prefill keys equal UsernameTokenPanel's PFKEY-based
     * ones, so both panels share the same remembered names and passwords.
     */
    private class UsernameTokenVerifierPanel extends SecurityPanel implements SecurityHeaderItemPanel {
        private PrefillCombo untName = new PrefillCombo("WSS4JInfoEditor.name", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
        private PrefillCombo untPassword = new PrefillCombo("WSS4JInfoEditor.pwd", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
        private JCheckBox untSigned = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenVerifierPanel.str.1", new String[] {}));
        private JCheckBox useMillisecondsInTimestamp;
        
        protected JCheckBox buildEnableComponent() {
            return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenVerifierPanel.str.0", new String[] {}));
        }
        
        public UsernameTokenVerifierPanel() {
            super(4);
            // The warning text differs from UsernameTokenPanel's, but the title is the same;
            // unlike that panel, there are no dependent parts controls to refresh.
            untSigned.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Signing requires a password; refuse the selection without one
                    if (untSigned.isSelected() && (untPassword.getText() == null || (untPassword.getText().length() == 0))) {
                        JOptionPane.showMessageDialog(untSigned, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenVerifierPanel.str.2", new String[] {}),  ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.5", new String[] {}), JOptionPane.WARNING_MESSAGE);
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

        /**
         * The millisecond flag saved here may later be overwritten in the saved model by save()'s
         * conflict handling, while the checkbox keeps its own value.
         */
        public WSS4JInfo.SecurityHeaderItem save() {
            WSS4JInfo.UsernameTokenVerifier usernameToken = new WSS4JInfo.UsernameTokenVerifier();
            usernameToken.setEnabled(enabled.isSelected());
            usernameToken.setName(untName.getText());
            usernameToken.setPassword(untPassword.getText());
            usernameToken.setUseMillisecondsInTimestamp(useMillisecondsInTimestamp.isSelected());
            usernameToken.setSigned(untSigned.isSelected());
            untName.saveCurrentEntry();
            untPassword.saveCurrentEntry();
            return usernameToken;
        }
        
        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenVerifierPanel.str.3", new String[] {});
        }
        
    }

    /**
     * Top-level node for one outgoing security header. Its checkbox edits the header's
     * mustUnderstand flag rather than switching the header on or off. isEnabled() is overridden to
     * return true, so that flag never marks the header as off.
     */
    private class SendPanel extends SecurityPanel {
        private PrefillCombo role = new PrefillCombo("WSS4JInfoEditor.role", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel()); //$NON-NLS-1$
        
		protected JCheckBox buildEnableComponent() {
    		return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.19")); //$NON-NLS-1$
    	}

	    public SendPanel() {
	        super(1);
	        WSS4JInfoEditor.setupPrefillCombo(role);
	        gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SendPanel.str.1"), role.getComponent()); //$NON-NLS-1$
	    }

        /**
         * The header's mustUnderstand value goes into the checkbox and its role into the combo.
         * Header items are not handled here; the editor's display() builds them as child nodes.
         */
        public void display(WSS4JInfo.SecurityHeader header) {
            enabled.setSelected(header.isMustUnderstand());
            role.setText(header.getRole());
            setUIEnabledState();
        }

        /**
         * Returns a new header marked as sending, with no items yet; the editor's save() then
         * fills the items from this node's children.
         */
        public WSS4JInfo.SecurityHeader save() {
            WSS4JInfo.SecurityHeader tsp = new WSS4JInfo.SecurityHeader();
            tsp.setSend(true);
            tsp.setMustUnderstand(enabled.isSelected());
            tsp.setRole(role.getText());
            role.saveCurrentEntry();
            return tsp;
        }

        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SendPanel.str.2"); //$NON-NLS-1$
        }

        public boolean isEnabled() {
            return true;
        }
    }

    /**
     * Top-level node for one incoming security header. buildEnableComponent() returns null, so the
     * base class skips the checkbox row and its listener, and only the role is edited.
     */
    private class RecvPanel extends SecurityPanel {
        private PrefillCombo role = new PrefillCombo("WSS4JInfoEditor.role", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel()); //$NON-NLS-1$
		protected JCheckBox buildEnableComponent() {
			// no enable field for recv
    		return null;
    	}

        public RecvPanel() {
            super(1);
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SendPanel.str.1"), role.getComponent()); //$NON-NLS-1$
        }

        public void display(WSS4JInfo.SecurityHeader header) {
            role.setText(header.getRole());
            setUIEnabledState();
        }

        /**
         * setSend(false) is what makes display() put this header in the receive group on the next
         * load.
         */
        public WSS4JInfo.SecurityHeader save() {
            WSS4JInfo.SecurityHeader tsp = new WSS4JInfo.SecurityHeader();
            tsp.setSend(false);
            tsp.setRole(role.getText());
            role.saveCurrentEntry();
            return tsp;
        }

        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.RecvPanel.str.0"); //$NON-NLS-1$
        }

        public boolean isEnabled() {
            return true;
        }
    }
    
    /**
     * testCaseInfo is stored before setup() and before any panel exists, because panel
     * constructors read its node list and its TestExec.
     */
    public WSS4JInfoEditor (TestCaseInfo tci) {
      testCaseInfo = tci;
      setup();
    }

    /**
     * Builds the layout: a button bar and tree on the left, the selected node's panel on the
     * right, and the BSP checkbox under the tree. The tree starts with an empty, hidden root;
     * callers fill it with display().
     */
    private void setup() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        model = new DefaultTreeModel(root);
        // tree is assigned by its field initialiser, which runs before the constructor body, even
        // though the field is declared further down.
        tree.setModel(model);
        tree.setRootVisible(false);
        // A custom renderer sets the fonts and greying; its toString-based labels come from each
        // panel.
        DefaultTreeCellRenderer renderer = new MyDefaultTreeCellRenderer();
        tree.setCellRenderer(renderer);

        setLayout(new BorderLayout());
        itemPanel = new JPanel(new BorderLayout());
        itemPanel.setOpaque(false);
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.setOpaque(false);

        JPanel buttonPanel = new LisaGradientPanel(new FlowLayout());
        buttonPanel.setOpaque(false);
        final JButton add = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.add.b.tt"), ModuleLegacy.resources.getIcon("icon.plus-light"), "");
        // mousePressed opens the popup on press rather than on release. selPath[0] is the hidden
        // root and selPath[1] the top-level Send or Recv node, so selecting an item under a header
        // still targets that header. With nothing selected, the root is targeted with no panel,
        // which leaves only the Send and Receive entries enabled.
        add.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                TreePath tp = tree.getSelectionPath();
                SecurityPanel sp = null;
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
                if (tp != null) {
                    Object[] selPath = tp.getPath();
                    if (selPath.length > 1) {
                        selectedNode = (DefaultMutableTreeNode) selPath[1];
                        sp = (SecurityPanel) selectedNode.getUserObject();
                        log.debug("selected main:" + sp);
                    } else {
                        log.debug("path length " + selPath.length);
                    }
                } else {
                    log.debug("nothing selected");
                }
                // The popup opens just below the button: x is 0 and y is one pixel past the
                // button's height.
                popup.showMe(selectedNode, sp, add, 0, add.getSize().height + 1);
            }
        });
        buttonPanel.add(add);

        // Right-click uses the same targeting as the add button, but first selects the node under
        // the pointer. Because the popup's invoker is then a JTree, the move and delete entries
        // are shown.
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
                    SecurityPanel sp = null;
                    DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
                    if (tp != null) {
                        Object[] selPath = tp.getPath();
                        if (selPath.length > 1) {
                            selectedNode = (DefaultMutableTreeNode) selPath[1];
                            sp = (SecurityPanel) selectedNode.getUserObject();
                            log.debug("selected main:" + sp);
                        } else {
                            log.debug("path length " + selPath.length);
                        }
                    } else {
                        log.debug("nothing selected");
                    }
                    // A click on empty space passes a null path, which clears the selection; the
                    // selection listener then selects the parent of the old selection.
                    tree.setSelectionPath(tp);
                    popup.showMe(selectedNode, sp, tree, e.getX(), e.getY());
                }
            }
        });

        // The up, down and delete buttons act on the tree selection, as the popup entries do.
        JButton up = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.up.b.tt"), ModuleLegacy.resources.getIcon("icon.move-up"), "");
        up.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveSelectedNodeUp();
            }
        });
        buttonPanel.add(up);
        JButton down = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.down.b.tt"), ModuleLegacy.resources.getIcon("icon.move-down"), "");
        down.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveSelectedNodeDown();
            }
        });
        buttonPanel.add(down);
        JButton del = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.del.b"), ModuleLegacy.resources.getIcon("icon.trash"), "");
        del.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteSelectedNode();
            }
        });
        buttonPanel.add(del);
        importFromFile = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.import.b"), ModuleLegacy.resources.getIcon("icon.new.reload"), "");
        importFromFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                importFromFile();
            }
        });
        buttonPanel.add(importFromFile);
        export = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.export.b"), ModuleLegacy.resources.getIcon("icon.toolbar.save.small"), "");
        export.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportToFile();
            }
        });
        buttonPanel.add(export);
        treePanel.add(buttonPanel, BorderLayout.NORTH);

        // The preferred size gives the tree a starting width of 160 pixels; the minimum size lets
        // the divider shrink it down to 50.
        JScrollPane pane = new JScrollPane(tree);
        pane.setPreferredSize(new Dimension(160, 200));
        pane.setMinimumSize(new Dimension(50, 50));
        treePanel.add(pane, BorderLayout.CENTER);
        treePanel.add(wsibsp, BorderLayout.SOUTH);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, itemPanel);
        // A resize weight of 0 gives all extra width to the item panel on the right.
        splitPane.setResizeWeight(0);
        splitPane.setOpaque(false);
        add(splitPane, BorderLayout.CENTER);
        // Single selection keeps getSelectionPath() meaningful for the move and delete actions,
        // which act on one node.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Swaps the right-hand panel whenever the selection changes. Every node, whether a header
        // or an item, has its own panel, so selecting a header shows its role field.
        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The previous panel is removed first, so if nothing new is shown the right side
                // stays empty.
                itemPanel.removeAll();
                if (e != null) {
                    TreePath tp = e.getNewLeadSelectionPath();
                    if (tp != null) {
                        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
                        if (selectedNode != null) {
                            SecurityPanel sp = (SecurityPanel) selectedNode.getUserObject();
                            if (sp != null) {
                                // Field states are recomputed each time a panel is shown, before
                                // it is added.
                                sp.setUIEnabledState();
                                itemPanel.add(sp.getPanel(), BorderLayout.CENTER);
                            }
                        }
                    } else {
                        // selection was cleared: select the parent of the previous selection
                        if (e.getOldLeadSelectionPath() != null) tree.setSelectionPath(e.getOldLeadSelectionPath().getParentPath());
                    }
                }
                // revalidate() and repaint() are needed because components were removed and added
                // after the panel was already laid out.
                itemPanel.revalidate();
                itemPanel.repaint();
            }
        });
    }

    /**
     * FullyShowTree is used as the tree; its behaviour beyond JTree is not relied on here.
     */
    private JTree tree = new FullyShowTree();

    /**
     * Saves the tree into a new WSS4JInfo, which may show the timestamp conflict dialog, wraps its
     * XML in a wss element and writes it to the chosen file. Any failure is logged and shown in an
     * error dialog. A cancelled browse returns a null filename and nothing is done.
     */
    private void exportToFile() {
        String filename = BrowseForStreamButton.browseFilesystem(false, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.3"), curDir, //$NON-NLS-1$
                new SimpleFileFilter(new String[]{"wss"},
                		ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.5")), export, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.83")); //$NON-NLS-1$ //$NON-NLS-2$
        if (filename != null) {
            // The folder is remembered before writing, so it is kept even when the write fails.
            curDir = new File(filename).getParent();
            try {
                WSS4JInfo info = new WSS4JInfo();
                save(info);
                StringWriter out = new StringWriter();
                // The whole document is built in memory first and written in one call, so an
                // exception in writeXML produces no file.
                PrintWriter pw = new PrintWriter(out);
                XMLUtils.streamOpenTag(pw, "wss"); //$NON-NLS-1$
                info.writeXML(pw);
                XMLUtils.streamCloseTag(pw, "wss"); //$NON-NLS-1$
                StreamHelp.writeFileOfString(filename, out.toString(), false);
            } catch (Exception e) {
                log.error("An error occurred trying to save the file:" + filename, e); //$NON-NLS-1$
                LisaGuiPanel.errorMsg(this, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.3"),  //$NON-NLS-1$
                        ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.7",filename), e);  //$NON-NLS-1$
            }
        }
    }

    /**
     * Parses the chosen file and rebuilds the tree from its document element; the root element's
     * name is not checked here. The tree is replaced only once parsing and model construction have
     * both succeeded, so a failed load keeps the current tree.
     */
    private void importFromFile() {
        String filename = BrowseForStreamButton.browseFilesystem(true, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.8"), curDir,  //$NON-NLS-1$
                new SimpleFileFilter(new String[]{"wss"},
                		ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.5")), importFromFile); //$NON-NLS-1$
        if (filename != null) {
            curDir = new File(filename).getParent();
            try {
                Document doc = XMLUtils.openXMLDoc(filename, false);
                display(new WSS4JInfo(doc.getDocumentElement()));
            } catch (Exception e) {
                log.error("An error occurred trying to load the file:" + filename, e); //$NON-NLS-1$
                LisaGuiPanel.errorMsg(this, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.8"),  //$NON-NLS-1$
                        ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.9",filename), e);   //$NON-NLS-1$
            }
        }
    }

    /**
     * Swaps the selected node with its next sibling. A Send node directly above a Recv node stays
     * put, which keeps send headers before receive headers; item nodes never hold Send or Recv
     * panels, so the check only matters at the top level. For example, with Send A, Send B, Recv
     * C, moving Send B down does nothing, while moving Send A down gives Send B, Send A, Recv C.
     */
    private void moveSelectedNodeDown() {
        TreePath tp = tree.getSelectionPath();
        if (tp != null) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selectedNode.getParent();
            int index = parent.getIndex(selectedNode);
            boolean move = index < parent.getChildCount() - 1;
            if (move) {
                Object o = selectedNode.getUserObject();
                if (o instanceof SendPanel) {
                    DefaultMutableTreeNode next = (DefaultMutableTreeNode) parent.getChildAt(index + 1);
                    Object nxt = next.getUserObject();
                    if (nxt instanceof RecvPanel) {
                        move = false;
                    }
                }
            }
            if (move) {
                parent.remove(index);
                parent.insert(selectedNode, index + 1);
                // nodeStructureChanged collapses the parent's subtree, so the tree is expanded
                // again and the moved node is selected again afterwards.
                model.nodeStructureChanged(parent);
                expandEntireTree();
                tree.setSelectionPath(new TreePath(selectedNode.getPath()));
            }
        }
    }

    /**
     * Mirror of moveSelectedNodeDown(): a Recv node directly below a Send node cannot move above
     * it. For example, with Send A, Recv B, Recv C, moving Recv B up does nothing, while moving
     * Recv C up gives Send A, Recv C, Recv B.
     */
    private void moveSelectedNodeUp() {
        TreePath tp = tree.getSelectionPath();
        if (tp != null) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selectedNode.getParent();
            int index = parent.getIndex(selectedNode);
            boolean move = index > 0;
            if (move) {
                Object o = selectedNode.getUserObject();
                if (o instanceof RecvPanel) {
                    DefaultMutableTreeNode next = (DefaultMutableTreeNode) parent.getChildAt(index - 1);
                    Object nxt = next.getUserObject();
                    if (nxt instanceof SendPanel) {
                        move = false;
                    }
                }
            }
            if (move) {
                parent.remove(index);
                parent.insert(selectedNode, index - 1);
                model.nodeStructureChanged(parent);
                expandEntireTree();
                tree.setSelectionPath(new TreePath(selectedNode.getPath()));
            }
        }
    }

    /**
     * Asks for confirmation, where 0 is YES_OPTION, then removes the node together with any
     * children. After the model event the tree drops the removed selection, and the selection
     * listener selects the parent path instead.
     */
    private void deleteSelectedNode() {
        TreePath tp = tree.getSelectionPath();
        if (tp != null) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            if (selectedNode != null) {
                if (JOptionPane.showConfirmDialog(this, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.10",selectedNode), ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.11"), JOptionPane.YES_NO_OPTION) == 0) { //$NON-NLS-1$
                    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selectedNode.getParent();
                    int index = parent.getIndex(selectedNode);
                    parent.remove(index);
                    // nodesWereRemoved needs the index the child had before removal, which is why
                    // the index is read first.
                    model.nodesWereRemoved(parent, new int[]{index}, new Object[]{selectedNode});
                }
            }
        }
    }

    /**
     * Expands each top-level node; one level is enough because item nodes never have children.
     */
    private void expandEntireTree() {
        DefaultMutableTreeNode root1 = (DefaultMutableTreeNode) model.getRoot();
        for (int i = 0; i < root1.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) root1.getChildAt(i);
            tree.expandPath(new TreePath(child.getPath()));
        }
    }



    /**
     * Builds a new root off-screen and swaps it into the model at the end. Send headers are added
     * first and receive headers second, whatever their order in the array, so headers stored as
     * recv, send, send reload as send, send, recv. Items whose type does not belong to the
     * header's direction are logged and dropped.
     */
    public void display(WSS4JInfo info) {
        DefaultMutableTreeNode root1 = new DefaultMutableTreeNode();
        // Add all send entries
        WSS4JInfo.SecurityHeader[] sentries = info.getHeaders();
        // With no headers at all, one default send header is shown, so the tree always has at
        // least one top-level node to add items under.
        if (sentries == null) {
            WSS4JInfo.SecurityHeader sh = new WSS4JInfo.SecurityHeader();
            sh.setSend(true);
            sentries = new WSS4JInfo.SecurityHeader[]{sh};
        }
        for (int i = 0; i < sentries.length; i++) {
            WSS4JInfo.SecurityHeader securityHeader = sentries[i];
            if (securityHeader.isSend()) {
                SendPanel sendPanel = new SendPanel();
                sendPanel.display(securityHeader);
                DefaultMutableTreeNode sendNode = new DefaultMutableTreeNode(sendPanel);
                root1.add(sendNode);

                WSS4JInfo.SecurityHeaderItem[] items = securityHeader.getItems();
                if (items != null) {
                    for (int ii = 0; ii < items.length; ii++) {
                        WSS4JInfo.SecurityHeaderItem item = items[ii];
                        SecurityPanel temp = null;
                        // Each send item gets a new panel filled by its display(). Panels are
                        // created anew on every load, so earlier panels and their unsaved edits
                        // are discarded.
                        if (item instanceof WSS4JInfo.Timestamp) {
                            temp = new TimestampPanel();
                            ((TimestampPanel) temp).display((WSS4JInfo.Timestamp) item);
                        } else if (item instanceof WSS4JInfo.UsernameToken) {
                            temp = new UsernameTokenPanel();
                            ((UsernameTokenPanel) temp).display((WSS4JInfo.UsernameToken) item);
                        } else if (item instanceof WSS4JInfo.Signature) {
                            temp = new SignatureTokenPanel();
                            ((SignatureTokenPanel) temp).display((WSS4JInfo.Signature) item);
                        } else if (item instanceof WSS4JInfo.SAML1AssertionToken) {
                            temp = new SAML1TokenPanel();
                            ((SAML1TokenPanel) temp).display((WSS4JInfo.SAML1AssertionToken) item);
                        } else if (item instanceof WSS4JInfo.Encryption) {
                            temp = new EncryptionPanel();
                            ((EncryptionPanel) temp).display((WSS4JInfo.Encryption) item);
                        } else {
                            log.error("Unexpected Security Header type for Send Action: " + item);
                        }
                        if (temp != null) {
                            DefaultMutableTreeNode n = new DefaultMutableTreeNode(temp);
                            sendNode.add(n);
                        }
                    }
                }
            }
        }
        // A second pass over the same array adds the receive headers, so they come after every
        // send header.
        for (int i = 0; i < sentries.length; i++) {
            WSS4JInfo.SecurityHeader securityHeader = sentries[i];
            if (!securityHeader.isSend()) {
                RecvPanel recvPanel = new RecvPanel();
                recvPanel.display(securityHeader);
                DefaultMutableTreeNode recvNode = new DefaultMutableTreeNode(recvPanel);
                root1.add(recvNode);

                WSS4JInfo.SecurityHeaderItem[] items = securityHeader.getItems();
                if (items != null) {
                    for (int ii = 0; ii < items.length; ii++) {
                        WSS4JInfo.SecurityHeaderItem item = items[ii];
                        SecurityPanel temp = null;
                        // Receive items are dispatched by type in the same way; any type not
                        // listed here, including send-side ones, is logged and skipped.
                        if (item instanceof WSS4JInfo.Decryption) {
                            temp = new DecryptPanel();
                            ((DecryptPanel) temp).display((WSS4JInfo.Decryption) item);
                        } else if (item instanceof WSS4JInfo.SignatureVerifier) {
                            temp = new SigVerifyPanel();
                            ((SigVerifyPanel) temp).display((WSS4JInfo.SignatureVerifier) item);
                        } else if (item instanceof WSS4JInfo.SAML1AssertionVerifier) {
                            temp = new SAML1VerifyPanel();
                            ((SAML1VerifyPanel) temp).display((WSS4JInfo.SAML1AssertionVerifier) item);
                        } else if (item instanceof WSS4JInfo.TimestampRec) {
                            temp = new TimestampRecvPanel();
                            ((TimestampRecvPanel) temp).display((WSS4JInfo.TimestampRec) item);
                        } else if (item instanceof WSS4JInfo.SignatureConfirmation) {
                            temp = new SignatureConfirmationPanel();
                            ((SignatureConfirmationPanel) temp).display((WSS4JInfo.SignatureConfirmation) item);
                        } else if (item instanceof WSS4JInfo.UsernameTokenVerifier) {
                            temp = new UsernameTokenVerifierPanel();
                            ((UsernameTokenVerifierPanel) temp).display((WSS4JInfo.UsernameTokenVerifier) item);
                        } else {
                            log.error("Unexpected Security Header type for Recv Action: " + item);
                        }
                        if (temp != null) {
                            DefaultMutableTreeNode n = new DefaultMutableTreeNode(temp);
                            recvNode.add(n);
                        }
                    }
                }
            }
        }
        // setRoot replaces the whole tree at once; expanding afterwards uses the new root's nodes.
        model.setRoot(root1);
        for (int i = 0; i < root1.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) root1.getChildAt(i);
            tree.expandPath(new TreePath(n.getPath()));
        }
        wsibsp.setSelected(info.isWsiBSPCompliant());
    }

    /**
     * Returns null for every state of the editor; no fields are checked here.
     */
    public String isEditorValid() {
        return null;
    }

    /**
     * Rebuilds the headers array in tree order: each top-level Send or Recv panel produces a
     * header, and its child panels produce the items. Within each header, enabled TimestampRec and
     * UsernameTokenVerifier items must agree on millisecond timestamps. When they differ, the user
     * picks one value, which is then written into all of them before the items are stored.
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
                // The header is added to the list now and given its items at the end of the loop;
                // the list holds the same object, so the later setItems call still reaches it.
                headers.add(header);
            } else if (p instanceof RecvPanel) {
                RecvPanel rp = (RecvPanel)p;
                header = rp.save();
                headers.add(header);
            } else {
                // An unexpected top-level user object is logged and skipped, together with any
                // children it has.
                log.error("Unexpected panel type under root: "+p);
                continue;
            }

            List items = new ArrayList();
            List conflictItems = new ArrayList();
            for (int j=0; j<node.getChildCount(); j++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(j);
                // Every child's user object must implement SecurityHeaderItemPanel; the add menu
                // only places such panels under headers.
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

            // With zero or one such item there is nothing to compare, and no dialog is shown.
            if (conflictItems.size() > 1) {
                // detect the conflict and ask the user to pick which value it should be on all of them
                WSS4JInfo.SecurityHeaderItem item = (WSS4JInfo.SecurityHeaderItem) conflictItems.get(0);
                // The first collected item's value is the reference for the comparison that
                // follows.
                boolean currentVal = true; //initialize it, even though it will be changed...
                if (item instanceof WSS4JInfo.TimestampRec)
                    currentVal = ((WSS4JInfo.TimestampRec)item).isUseMillisecondsInTimestamp();
                else if (item instanceof WSS4JInfo.UsernameTokenVerifier)
                    currentVal = ((WSS4JInfo.UsernameTokenVerifier)item).isUseMillisecondsInTimestamp();

                // now detect if there's a different one
                boolean conflict = false;
                boolean newVal = true; //again, initialize, then change
                // Compares each later item with the first; the first difference is enough to know
                // a choice is needed. For example, a TimestampRec with milliseconds on and a
                // verifier with them off sets conflict.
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
                    // The message is assembled from resources, and the header's role is added only
                    // when it is non-empty.
                    msg.append(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.12", new String[0]));
                    //need to know what header's I'm in
                    if (header.getRole() != null && header.getRole().length() > 0)
                        msg.append(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.13", new String[]{header.getRole()} ));
                    msg.append(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.15", new String[0]));
                    // The first option returns index 0, which equals YES_OPTION, so it means
                    // milliseconds on. The second option returns 1, and closing the dialog returns
                    // CLOSED_OPTION (-1); both mean off.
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
                        // The choice is written only into the saved model items; the panels'
                        // checkboxes keep their own values until the tree is displayed again.
                        WSS4JInfo.SecurityHeaderItem securityHeaderItem = (WSS4JInfo.SecurityHeaderItem)conflictItems.get(j);
                        if (securityHeaderItem instanceof WSS4JInfo.TimestampRec)
                            ((WSS4JInfo.TimestampRec)securityHeaderItem).setUseMillisecondsInTimestamp(useMS);
                        else if (securityHeaderItem instanceof WSS4JInfo.UsernameTokenVerifier)
                            ((WSS4JInfo.UsernameTokenVerifier)securityHeaderItem).setUseMillisecondsInTimestamp(useMS);
                    }

                }
            }

            // Items are stored in child order, so the tree order becomes the order of items in the
            // header.
            header.setItems(
                      (WSS4JInfo.SecurityHeaderItem[]) items.toArray(new WSS4JInfo.SecurityHeaderItem[0]));
        }

        // Replaces the model's headers entirely, so headers that no longer have a node in the tree
        // are dropped.
        info.setHeaders( (WSS4JInfo.SecurityHeader[]) headers.toArray(new WSS4JInfo.SecurityHeader[0]) );
        info.setWsiBSPCompliant(wsibsp.isSelected());
    }

    /**
     * Modal dialog that edits a list of message parts, each stored as a string of the form
     * {Element}{namespace}name or {Content}{namespace}name. Selecting a list entry loads it back
     * into the radio buttons and text fields. OK copies the whole list into selectedParts; Cancel
     * leaves it null.
     */
    public static class PartsDialog extends JDialog {
        public static final Insets TOP_LEFT = new Insets(5,5,0,0);
        public static final Insets TOP_LEFT_RIGHT = new Insets(5,5,0,5);
        public static final Insets TOP_LEFT_BOTTOM_RIGHT = new Insets(5,5,5,5);

        /**
         * Splits a stored part into type, namespace and name. For {Element}{}Body the groups are
         * Element, an empty namespace, and Body.
         */
        private static final Pattern PATTERN = Pattern.compile("[{](.*)[}][{](.*)[}](.*)");

        private JRadioButton element;
        private JRadioButton content;
        private JTextField namespace;
        private JTextField elementName;
        private DefaultListModel listModel;
        /**
         * listModel is assigned inside the JList's initialiser, so the list and the field share
         * one model.
         */
        private JList parts=new JList(listModel = new DefaultListModel());
        private JButton addButton;
        private JButton removeButton;
        private JButton okButton;
        private JButton cancelButton;

        /**
         * Stays null until OK is pressed; callers take null to mean "keep the previous parts".
         */
        private String[] selectedParts;

        /**
         * Dialog and Frame owners need separate constructors because JDialog has separate ones;
         * true makes the dialog modal.
         */
        public PartsDialog(Dialog owner, String[] selectedParts) throws HeadlessException {
            super(owner,ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.1", new String[0]),true);
            init(selectedParts);
        }
        public PartsDialog(Frame owner, String[] selectedParts) throws HeadlessException {
            super(owner,ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.1", new String[0]),true);
            init(selectedParts);
        }

        /**
         * Fills the list with the incoming parts in order, duplicates included; a null array
         * starts with an empty list.
         */
        private void init(String[] sp) {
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
            // Element is the default type for new entries.
            element.setSelected(true);

            namespace = new JTextField(40);
            elementName = new JTextField(40);

            addButton = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.6", new String[0]));
            removeButton = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.7", new String[0]));
            okButton = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.8", new String[0]));
            cancelButton = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.9", new String[0]));

            // Remove starts disabled; the selection listener enables it only while an entry is
            // selected.
            removeButton.setEnabled(false);

            // listeners
            namespace.addFocusListener(new FocusListener() {
                // Focusing the namespace field clears the list selection, which through the
                // selection listener disables Remove.
                public void focusGained(FocusEvent e) {
                    parts.clearSelection();
                }

                public void focusLost(FocusEvent e) {
                    ;
                }
            });

            parts.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Entries that do not match PATTERN still enable Remove but leave the fields
                    // unchanged.
                    Object selectedValue = parts.getSelectedValue();
                    if (selectedValue != null) {
                        if (selectedValue instanceof String) {
                            String value = (String)selectedValue;
                            Matcher matcher = PATTERN.matcher(value);
                            if (matcher.matches()) {
                                String type = matcher.group(1);
                                // The stored type text is always the literal "Content" or
                                // "Element", as written by the add button; Content is selected
                                // only when it is "Content", otherwise Element is.
                                if ("Content".equals(type)) {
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

            // Builds the stored form from the fields: the type in braces, then the trimmed
            // namespace in braces (or {} when blank), then the trimmed name. For example Content,
            // namespace " urn:x " and name " Body " give {Content}{urn:x}Body. A blank name adds
            // nothing, and duplicates are not checked.
            addButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String el = elementName.getText();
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

            // removeElement drops the first entry equal to the selected value, so with duplicates
            // the earliest copy is removed.
            removeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object selectedValue = parts.getSelectedValue();
                    if (selectedValue != null) {
                        listModel.removeElement(selectedValue);
                    }
                }
            });

            // Copies the list into a new array of exactly its size; an empty list gives an empty
            // array, not null.
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // compute the selectedParts
                    String[] results = new String[listModel.getSize()];
                    listModel.copyInto(results);
                    selectedParts = results;
                    setVisible(false);
                }
            });
            // Cancel only hides the dialog; selectedParts keeps whatever it held, which is null
            // unless OK was pressed earlier.
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });

            // layout
            Container contentPane = getContentPane();
            // Column 0 holds the labels, columns 1 and 2 the radio buttons and the two text
            // fields, and column 3 the Add button; the list label and the list then span all four
            // columns.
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

            // Goes back to row 0 so the two radio buttons share the first row with its label.
            gbc.gridy = 0;
            gbc.gridx++;
            contentPane.add(element, gbc);
            gbc.gridx++;
            gbc.weightx = 1.0;
            contentPane.add(content, gbc);

            gbc.gridx = 1;
            gbc.gridy++;
            gbc.gridwidth = 2;
            contentPane.add(namespace, gbc);
            gbc.gridy++;
            contentPane.add(elementName, gbc);

            gbc.gridwidth = 1;
            // Moves to column 3 on the name row, so Add sits to the right of the name field.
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
            // Only the list row takes vertical weight, so resizing the dialog grows the list.
            gbc.weighty = 1.0;
            JScrollPane scroll = new JScrollPane(parts);
            scroll.setPreferredSize(new Dimension(400, 150));
            contentPane.add(scroll, gbc);

            // last OK/Cancel line
            JPanel buttons = new JPanel(new GridBagLayout());
            // Remove sits on the left, and a weighted strut pushes OK and Cancel to the right
            // edge.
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

            // pack() sizes the dialog to its contents before it is centred on its owner.
            pack();
            setLocationRelativeTo(getOwner());

        }

        public String[] getSelectedParts() {
            return selectedParts;
        }
    }

    /**
     * Holds the widgets of one panel's keystore fields and, on click, reads them on a worker
     * thread to run verifyKeystoreInfo, writing the results into the shared KeystoreLog. With a
     * key password field it runs the alias-aware check and then adds the keystore's aliases to the
     * alias combo; without one it runs the plain check.
     */
    public static class KeystoreVerifyActionListener implements ActionListener {

        private PrefillCombo keystoreFile;
        private JPasswordField keystorePassword;
        private JPasswordField keyPassword;
        private PrefillCombo alias;
        private TestExec ts;
        private KeystoreLog ksLog;

        /**
         * Passing null for the key password and alias selects the plain check in
         * actionPerformed(), which also skips filling the aliases.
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
         * Starts the worker first and then opens the modal log on the event thread. showLog()
         * clears the log at once, while the worker's appends are queued with invokeLater behind
         * it, so every line of this run appears after the clear. The modal dialog keeps processing
         * events, so lines appear while it is open.
         */
        public void actionPerformed(ActionEvent e) {
            new Thread() {
                public void run() {
                    // The key password field decides which check runs; the other widgets are read
                    // on this worker thread when the check begins.
                    if (keyPassword == null) {
                        if (!verifyKeystoreInfo(ksLog, ts, keystoreFile.getText(), keystorePassword.getPassword()))
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.KeystoreVerifyActionListener.str.0", new String[0]));
                    } else {
                        // A missing alias combo is passed as an empty alias.
                        if (!verifyKeystoreInfo(ksLog, ts, keystoreFile.getText(), keystorePassword.getPassword(), keyPassword.getPassword(), alias==null ? "" : alias.getText()))
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.KeystoreVerifyActionListener.str.0", new String[0]));
                        //populate the alias dropdown
                        onVerification();
                    }
                    // The closing line is written whether the check passed or failed.
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.KeystoreVerifyActionListener.str.1", new String[0]));
                }
            }.start();

            // The keystore field's component is used to find the window that will own the log
            // dialog.
            ksLog.showLog(keystoreFile.getComponent());
        }

        /**
         * Called from the worker thread; the combo items are added on the event thread. Aliases
         * are appended to whatever the combo already holds, so repeated verification can list the
         * same alias more than once.
         */
        protected void onVerification() {
            //fill the alias dropdown with the keystore's aliases
            if (alias != null) {
                // The keystore is loaded again, with the path and password resolved against the
                // test state. The aliases are collected on this worker thread, and only the combo
                // update runs on the event thread.
                try {
                    KeyStore keyStore = SecurityUtils.loadKeyStore(ts.parseInState(keystoreFile.getText()),
                            ts.parseInState(new String(keystorePassword.getPassword())).toCharArray());
                    // A null store adds no aliases, and the combo is left as it was.
                    if (keyStore != null) {
                        final List aliases = new ArrayList();
                        Enumeration aliasEnum = keyStore.aliases();
                        while (aliasEnum.hasMoreElements()) {
                            aliases.add(aliasEnum.nextElement());
                        }
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < aliases.size(); i++) {
                                    alias.addItem((String) aliases.get(i));
                                }
                            }
                        });
                    }
                } catch (KeyStoreException keyEx) {
                    // Only KeyStoreException is caught; its message is appended to the log.
                    ksLog.appendLog( keyEx.getMessage() );
                }
            }
        }
    }

    /**
     * Runs SAML Assertion verification on a separate thread and shows the
     * log the results are written to.
     */
    public static class SAMLVerifyActionListener implements ActionListener
    {
        private TestExec ts;
        private KeystoreLog ksLog;
        private JRadioButton samlAssertionFromStep;
        private NodeListDropdown samlStep;
        private PrefillCombo samlProperty;

        /**
         * Creates the SAMLVerifyActionListener, which is used along with
         * verifySAMLInfo() to invoke SAML Assertion verification.
         * 
         * @param ksLog KeystoreLog to write verification results to
         * @param testExec TestExec to retrieve the SAML Assertion from (either
         *  from a named state property, or from the response property of a step)
         * @param samlAssertionFromStep JRadioButton selecting whether the Assertion is taken from a step
         * @param samlStep NodeListDropdown for the step to fetch the Assertion from
         * @param samlProperty PrefillCombo for the Assertion state property name
         */
        public SAMLVerifyActionListener(KeystoreLog ksLog, TestExec testExec, 
            JRadioButton samlAssertionFromStep, NodeListDropdown samlStep, 
            PrefillCombo samlProperty)
        {
            this.ksLog = ksLog;
            this.ts = testExec;
            this.samlAssertionFromStep = samlAssertionFromStep;
            this.samlStep = samlStep;
            this.samlProperty = samlProperty;
        }

        /**
         * Handles actionPerformed() by starting a thread to perform the 
         * SAML Assertion verification, writing results to the KeyStore log
         * (where both KeyStore and SAML Assertion results are written),
         * and then shows that log.
         * 
         * @param e the ActionEvent to handle
         */
        public void actionPerformed(ActionEvent e)
        {
            (new Thread()
            {
                // Reads the radio button and the chosen source on the worker thread. Step mode
                // builds the same lisa.<step>.rsp name that SAML1TokenPanel.save() writes.
                public void run()
                {
                    String prop = null;
                    if(samlAssertionFromStep.isSelected())
                    {
                        prop = "lisa."+samlStep.getCurrentNodeName()+".rsp";
                    }
                    else
                    {
                        prop = samlProperty.getText();
                    }
                    // Uses the same failure and completion resources as the keystore listener, so
                    // both kinds of check end the log the same way.
                    if(!verifySAMLInfo(ksLog, ts, prop))
                    {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.KeystoreVerifyActionListener.str.0"));
                    }
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.KeystoreVerifyActionListener.str.1"));
                }
            }).start();
			// The property combo's component locates the owner window for the log dialog.
			ksLog.showLog(samlProperty.getComponent());
        }
    }

    /**
     * Verifies a SAML Assertion from a test state property, writing details
     * of the Assertion to the log. When the Assertion is signed, its
     * signature is verified as well.
     *
     * @param ksLog KeystoreLog to write verification results to
     * @param ts TestExec from which to fetch a potential SAML Assertion
     * @param assertionProp String containing state property to check for SAML Assertion data
     * @return true if the state property contained a valid SAML Assertion
     */
    private static boolean verifySAMLInfo(KeystoreLog ksLog, TestExec ts, 
        String assertionProp)
    {
        // Starts the report with a heading and separator before the state is read.
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.19"));
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.20"));
        try
        {
            // The kind of state object decides the path. A String is resolved with parseInState,
            // parsed as XML and wrapped; an AssertionWrapper is used as is; a SAMLAssertion is
            // converted through its DOM form. Any other object, or no object at all, fails with a
            // message naming the property.
            AssertionWrapper assertion = null;
            Object obj = ts.getStateObject(assertionProp);
            if(obj instanceof String)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.21", assertionProp));
                String s = (String)obj;
                //Print the first 100 characters (if the string has that many) of the state property
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.22", StringEscapeUtils.escapeHtml(s.substring(0, Math.min(100, s.length())))));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.23"));
                // parseInState runs on the whole string before parsing, so properties inside the
                // stored XML are substituted first; only the first 100 characters of the
                // unresolved text were logged above.
                Document doc = XMLUtils.openXMLDocFromStrBuffer(ts.parseInState(s), false);
                Element e = doc.getDocumentElement();
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.24"));
                assertion = new AssertionWrapper(e);
            }
            else if(obj instanceof AssertionWrapper)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.25", assertionProp));
                assertion = (AssertionWrapper)obj;
            }
            else if(obj instanceof SAMLAssertion)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.26", assertionProp));
                SAMLAssertion samlAssertion = (SAMLAssertion)obj;
                assertion = new AssertionWrapper((Element)samlAssertion.toDOM());
            }
            else if(obj != null)
            {
                //Bad input
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.27",assertionProp,obj.getClass().getName()));
                return false;
            }
            else
            {
                //Nothing found
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.28",assertionProp));
                return false;
            }
            if(assertion != null)
            {
            	assertion.toString();
            	ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.29"));
            }
            // Only signed assertions have their signature checked; an unsigned assertion passes
            // once it has been parsed and wrapped.
            if(assertion != null && assertion.isSigned())
            {
                try
                {
                    // Any exception from verify() counts as an invalid signature and ends the
                    // check with false, after its message is logged.
                    assertion.verify();
                }
                catch(Exception ve)
                {
                    //Not a valid signature
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.30",ve.getMessage()));
                    return false;
                }
            }
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.31"));
            return true;
        }
        catch (SAMLException e)
        {
            // SAMLException, IOException and SAXException share one message key. Any other
            // exception uses a different key and is also logged with its stack trace.
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.32",e.getMessage()));
        }
        catch (IOException e)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.32",e.getMessage()));
        }
        catch (SAXException e)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.32",e.getMessage()));
        }
        catch (Exception e)
        {
            //Any other exception is unexpected
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.33",e.getMessage()));
            log.error("SAML Assertion Verification Failed with unexpected exception", e);
        }
        //We will only reach this point if an Exception is caught
        return false;
    }

    /**
     * Verifies the contents of a Java KeyStore, producing output to print
     * user-readable information about the KeyStore contents.
     *
     * @param ksLog KeystoreLog to write verification results to
     * @param ts TestExec used to resolve properties in the file name and password
     * @param keystoreFile String containing the path and filename of the keystore to verify (may contain properties)
     * @param keystorePassword char[] containing the password (may contain properties) for the keystore
     * @return true if the KeyStore and its entries could be read (even if it had no contents)
     */
    private static boolean verifyKeystoreInfo(KeystoreLog ksLog, TestExec ts, 
        String keystoreFile, char[] keystorePassword)
    {
        // caks holds the CA certificates that printCertInfo searches for an issuer when a
        // certificate has no parent in its chain. It stays null when the file is missing or cannot
        // be read.
        KeyStore caks = null;
        String sep = File.separator;
        // The CA store path comes from a resource pattern filled with java.home and three file
        // separators.
        String filename = ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.34",System.getProperty("java.home"),sep,sep,sep);
        try
        {
            File file = new File(filename);
            if (file.exists())
            {
                // KeyStore.load accepts a null password and then skips the integrity check. Any
                // failure is logged at debug level only and leaves caks null.
                try (FileInputStream fis = new FileInputStream(file))
                {
                    caks = KeyStore.getInstance("jks");
                    caks.load(fis, null);
                }
            }
        }
        catch (Exception e)
        {
            log.debug("Unable to load trusted CA certificates", e);
        }
        // A missing CA store is reported but does not stop the check; later certificates simply
        // get no CA search.
        if (caks == null)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.35",filename));
        }
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.36"));
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.20"));

        //Resolve properties to get actual values
        keystoreFile = ts.parseInState(keystoreFile);
        // The password is resolved through a String, so properties in both the path and the
        // password are replaced before the file is opened.
        keystorePassword = ts.parseInState(new String(keystorePassword)).toCharArray();

        WSSConfig.getDefaultWSConfig();

        // Print out report
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.37",keystoreFile));
        // store ends up as whichever of the two keystores loaded. JKS is tried first, and each
        // kind of JKS load failure falls back to PKCS12 from a freshly opened stream.
        KeyStore store = null;
        KeyStore storeJKS = null;
        KeyStore storePKCS = null;
        try
        {
            // Both keystore types are created before the file is opened, so an unsupported type
            // fails without touching the file.
            storeJKS = KeyStore.getInstance("jks");
            storePKCS = KeyStore.getInstance("pkcs12");
        }
        catch (KeyStoreException e)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.38"));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
            log.debug("Unable to create keystore", e);
            return false;
        }
        // try-with-resources closes the JKS stream whether or not the load succeeds.
        try(InputStream inJKS = StreamHelp.fileOpener(keystoreFile)) 
        {
            storeJKS.load(inJKS, keystorePassword);
            store = storeJKS;
        }
        catch (IOException e)
        {
            // The file is opened again because the JKS attempt has already read and closed the
            // first stream.
            try(InputStream inPKCS = StreamHelp.fileOpener(keystoreFile))
            {
                storePKCS.load(inPKCS, keystorePassword);
                store = storePKCS;
            }
            catch (IOException e2)
            {
                // When PKCS12 also fails, the detail line carries the message of the first (JKS)
                // exception, and the check ends with false.
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.40",keystoreFile));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.41"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
                log.debug("Unable to load file: " + keystoreFile, e);
                return false;
            }
            catch (NoSuchAlgorithmException nsae)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.42"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
                log.debug("Unable to build keystore due to missing algorithm", e);
                return false;
            }
            catch (CertificateException ce)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.43"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
                log.debug("Unable to build keystore due to problem with certificate", e);
                return false;
            }
        }
        catch (NoSuchAlgorithmException nsae)
        {
            // Same fallback as above, reached when the JKS load reports a missing algorithm.
            try(InputStream inPKCS = StreamHelp.fileOpener(keystoreFile))
            {
                storePKCS.load(inPKCS, keystorePassword);
                store = storePKCS;
            }
            catch (IOException e2)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.40",keystoreFile));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.41"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",nsae.getMessage()));
                log.debug("Unable to load file: " + keystoreFile, nsae);
                return false;
            }
            catch (NoSuchAlgorithmException nsae2)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.42"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",nsae.getMessage()));
                log.debug("Unable to build keystore due to missing algorithm", nsae);
                return false;
            }
            catch (CertificateException ce)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.43"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",nsae.getMessage()));
                log.debug("Unable to build keystore due to problem with certificate", nsae);
                return false;
            }
        }
        catch (CertificateException ce)
        {
            // Same fallback again, reached when the JKS load reports a certificate problem.
            try(InputStream inPKCS = StreamHelp.fileOpener(keystoreFile))
            {
                storePKCS.load(inPKCS, keystorePassword);
                store = storePKCS;
            }
            catch (IOException e2)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.40",keystoreFile));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.41"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",ce.getMessage()));
                log.debug("Unable to load file: " + keystoreFile, ce);
                return false;
            }
            catch (NoSuchAlgorithmException nsae)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.42"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",ce.getMessage()));
                log.debug("Unable to build keystore due to missing algorithm", ce);
                return false;
            }
            catch (CertificateException ce2)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.43"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",ce.getMessage()));
                log.debug("Unable to build keystore due to problem with certificate", ce);
                return false;
            }
        }

        try
        {
            // By this point store holds the loaded keystore, since every failed load path has
            // already returned.
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.44",store.size()));
        }
        catch (KeyStoreException e)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.45"));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
            log.debug("Unable to determine keystore size", e);
            return false;
        }
        try
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.46",store.getProvider().getName()));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.47",store.getType()));
            // For each alias, logs its creation date, tries to read a key with the keystore
            // password, then prints either its certificate chain or its single certificate. A key
            // read that throws stops the whole check with false; a null key, as KeyStore returns
            // for entries that hold no key, is only reported.
            Enumeration enumeration = store.aliases();
            while (enumeration.hasMoreElements())
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.20"));
                String alias = (String) enumeration.nextElement();
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.48",alias));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.49",store.getCreationDate(alias)));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50"));
                try
                {
                    Key key = store.getKey(alias, keystorePassword);
                    if (key != null)
                    {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.51",alias));
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.52",key.getAlgorithm()));
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.53",key.getFormat()));
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.54",Base64.encodeBytes(key.getEncoded(), 0)));
                    }
                    else
                    {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.55",alias));
                    }
                }
                catch (NoSuchAlgorithmException e)
                {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.55",alias));
                    log.debug("Unable to load key for alias: " + alias + " using keystore password", e);
                    return false;
                }
                catch (UnrecoverableKeyException e)
                {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.55",alias));
                    log.debug("Unable to load key for alias: " + alias + " using keystore password", e);
                    return false;
                }
                // Each certificate is checked against the next one in the chain as its issuer. The
                // last one has no parent, so printCertInfo falls back to the self-signed or CA
                // checks. In a chain of three, index 0 is checked with the key of index 1, index 1
                // with the key of index 2, and index 2 on its own.
                Certificate certificates[] = store.getCertificateChain(alias);
                if (certificates != null)
                {
                    for (int i = 0; i < certificates.length; i++)
                    {
                        Certificate certificate = certificates[i];
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.56", Integer.valueOf(i)));
                        printCertInfo(ksLog, certificate, i + 1 < certificates.length ? certificates[i + 1] : null, caks, i);
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50"));
                    }
                }
                else
                {
                    // When an alias has no chain, its single certificate is printed as a chain of
                    // one; an alias with neither gets a message.
                    Certificate certificate = store.getCertificate(alias);
                    if (certificate != null)
                    {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.57"));
                        printCertInfo(ksLog, certificate, null, caks, 0);
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50"));
                    }
                    else
                    {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.58",alias));
                    }
                }
            }
        }
        catch (KeyStoreException e)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.59"));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
            log.debug("Unable to load keystore aliases", e);
            return false;
        }
        //If we reached this point, the KeyStore was verified
        return true;
    }

    /**
     * Alias-aware variant. It loads the store through SecurityUtils.loadKeyStore, reads a key only
     * for the configured alias and with the separate key password, prints every alias's
     * certificates, and finally fails if the configured alias is absent. The CA store and property
     * resolution work as in the four-argument version.
     */
    private static boolean verifyKeystoreInfo(KeystoreLog ksLog, TestExec ts, String keystoreFile,
            char[] keystorePassword, char[] keyPassword, String keystoreAlias) {
        // we use the cacerts keystore for validation later
        KeyStore caks = null;
        String sep = File.separator;
        String filename = ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.34", new String[] {
                System.getProperty("java.home"), sep, sep, sep });
        try {
            File file = new File(filename);
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    caks = KeyStore.getInstance("jks");
                    caks.load(fis, null);
                }
            }
        } catch (Exception ex) {
            log.debug("Unable to load trusted CA certificates", ex);
        }
        if (caks == null) {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.35", new String[] { filename }));
        }
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.36", new String[0]));
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.20", new String[0]));

        keystoreFile = ts.parseInState(keystoreFile);
        keystorePassword = ts.parseInState(new String(keystorePassword)).toCharArray();
        // The key password is always resolved; the alias is resolved only when one is given.
        keyPassword = ts.parseInState(new String(keyPassword)).toCharArray();
        if (keystoreAlias != null) {
            keystoreAlias = ts.parseInState(keystoreAlias);
        }

        WSSConfig.getDefaultWSConfig();
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.37", new String[] { keystoreFile }));
        KeyStore store = SecurityUtils.loadKeyStore(keystoreFile, keystorePassword);
        // A null store ends the check with false, and no reason is written here.
        if (store == null) {
            return false;
        }
        try {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.44", new Object[] { Integer.valueOf(
                    store.size()) }));
        } catch (KeyStoreException ex) {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.45", new String[0]));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39", new String[] { ex.getMessage() }));
            log.debug("Unable to determine keystore size", ex);
            return false;
        }
        try {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.46",
                    new String[] { store.getProvider().getName() }));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.47",
                    new String[] { store.getType() }));
            for (Enumeration enumeration = store.aliases(); enumeration.hasMoreElements();) {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.20", new String[0]));
                String alias = (String) enumeration.nextElement();
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.48", new String[] { alias }));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.49",
                        new Object[] { store.getCreationDate(alias) }));
                Key key;
                // Only the configured alias has its key read. equals() with a null keystoreAlias
                // is false, so no key is read in that case.
                if (alias.equals(keystoreAlias)) {
                    try {
                        key = store.getKey(alias, keyPassword);
                        if (key != null) {
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.52",
                                    new String[] { key.getAlgorithm() }));
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.53",
                                    new String[] { key.getFormat() }));
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.54",
                                    new String[] { Base64.encodeBytes(key.getEncoded(), 0) }));
                        } else {
                            // A null key for the configured alias gets its own message but does
                            // not fail the check.
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.61", new String[0]));
                        }
                    } catch (NoSuchAlgorithmException ex) {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.62", new String[] { alias }));
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",
                                new String[] { ex.getMessage() }));
                        log.debug("Unable to load key for alias: " + alias + " - unable to use algorithm", ex);
                        return false;
                    } catch (UnrecoverableKeyException ex) {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.63", new String[] { alias }));
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",
                                new String[] { ex.getMessage() }));
                        log.debug("Unable to load key for alias: "
                                + alias + " - unrecoverable key - may be an incorrect password", ex);
                        return false;
                    }
                }
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50", new String[0]));
                Certificate certificates[] = store.getCertificateChain(alias);
                if (certificates != null) {
                    for (int i = 0; i < certificates.length; i++) {
                        Certificate certificate = certificates[i];
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.56", new Object[] { Integer.valueOf(
                                i) }));
                        printCertInfo(ksLog, certificate, (i + 1) < certificates.length ? certificates[i + 1] : null, caks, i);
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50", new String[0]));
                    }
                    // continue skips the single-certificate branch once the chain has been
                    // printed.
                    continue;
                }
                Certificate certificate = store.getCertificate(alias);
                if (certificate != null) {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.57", new String[0]));
                    printCertInfo(ksLog, certificate, null, caks, 0);
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50", new String[0]));
                    continue;
                }
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.58", new String[] { alias }));
            }

        } catch (KeyStoreException ex) {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.59", new String[0]));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39", new String[] { ex.getMessage() }));
            log.debug("Unable to load keystore aliases", ex);
            return false;
        }
        // Runs after the listing, so the report is complete even when the alias is missing. For
        // example, an alias named signer that is absent from the store logs the not-found message
        // and returns false.
        if (keystoreAlias != null) {
            try {
                boolean foundAlias = store.containsAlias(keystoreAlias);
                if (foundAlias) {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.64", new String[0]));
                } else {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.65",
                            new String[] { keystoreAlias }));
                    log.debug("Unable to find alias: " + keystoreAlias);
                    return false;
                }
            } catch (KeyStoreException kse) {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.65",
                        new String[] { keystoreAlias }));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39", new String[] { kse.getMessage() }));
                log.debug("Unable to find alias: " + keystoreAlias, kse);
                return false;
            }
        }
        return true;
    }

    /**
     * Logs one certificate: its type, its text form with line breaks replaced by a resource
     * string, and its encoding and public key in Base64, then runs signature checks. With a
     * parent, the certificate is checked against the parent's key. Without one, an X.509
     * certificate whose subject equals its issuer is checked against itself, and any other is
     * tried against each CA certificate in caks. num is the position in the chain and is logged as
     * num + 1 after a successful parent check.
     */
    private static void printCertInfo(KeystoreLog ksLog, Certificate certificate, Certificate parent, KeyStore caks, int num) {
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.47", new String[] { certificate.getType() }));
        String s = certificate.toString();
        s = RegexUtil.replaceAll("\n", ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.67", new String[0]), s);
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.68", new String[] { s }));
        try {
            // A failure to encode the certificate is logged and the remaining details are still
            // printed.
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.69",
                    new String[] { Base64.encodeBytes(certificate.getEncoded(), 0) }));
        } catch (CertificateEncodingException cee) {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.70", new String[0]));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39", new String[] { cee.getMessage() }));
            log.debug("Cert Data: Unable to get cert data", cee);
        }
        PublicKey publicKey = certificate.getPublicKey();
        if (publicKey != null) {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.71",
                    new String[] { publicKey.getAlgorithm() }));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.72",
                    new String[] { publicKey.getFormat() }));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.73",
                    new String[] { Base64.encodeBytes(publicKey.getEncoded(), 0) }));
        } else {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.74", new String[0]));
        }
        if (parent != null) {
            try {
                // The parent's key must have made this certificate's signature; any exception is
                // reported as a failed link and does not stop the report.
                certificate.verify(parent.getPublicKey());
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.75",
                        new Object[] { Integer.valueOf(num + 1) }));
            } catch (Exception ex) {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.76", new String[] { ex.getMessage() }));
            }
        }
        if (certificate instanceof X509Certificate) {
            // note: this not validating "date valid" part yet
            X509Certificate x509 = (X509Certificate) certificate;
            // Subject equal to issuer is treated as self-signed, and the certificate is then
            // checked against its own public key.
            if (x509.getSubjectDN().equals(x509.getIssuerDN())) {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.77", new String[0]));
                try {
                    certificate.verify(certificate.getPublicKey());
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.78", new String[0]));
                } catch (Exception ex) {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.79",
                            new String[] { ex.getMessage() }));
                }

            } else if (parent == null) {
                //try _all_ p keys in this store
                boolean verified = false;
                // The CA search runs only when caks loaded; without it no verified or not-verified
                // line is written at all.
                if (caks != null) {
                    try {
                        for (Enumeration anEnum = caks.aliases(); anEnum.hasMoreElements();) {
                            String alias = (String) anEnum.nextElement();
                            Certificate tc = caks.getCertificate(alias);
                            // An alias with no plain certificate has the certificates of its chain
                            // tried instead; the first key that verifies sets verified.
                            if (tc == null) {
                                Certificate certificates[] = caks.getCertificateChain(alias);
                                for (int i = 0; i < certificates.length; i++) {
                                    Certificate tc1 = certificates[i];
                                    try {
                                        certificate.verify(tc1.getPublicKey());
                                        verified = true;
                                        break;

                                    } catch (Exception e) {
                                        //not this one
                                    }
                                }
                            } else {
                                try {
                                    certificate.verify(tc.getPublicKey());
                                    verified = true;
                                    break;
                                } catch (Exception ex) {
                                    //not this one
                                }
                            }
                        }
                    } catch (KeyStoreException kse) {
                        log.debug("Unable to get aliases from caks", kse);
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.80",
                                new String[] { kse.getMessage() }));
                    }
                    // The result is logged once per certificate after the search, whether a CA
                    // matched or not.
                    if (verified) {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.81", new String[0]));
                    } else {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.82", new String[0]));
                    }
                }
            }
        }
    }

    /**
     * Applies the shared ComboUtils setup, then clears the opaque flag on the combo's component
     * when it is a JComponent, so the panel behind it paints through.
     */
    private static void setupPrefillCombo(PrefillCombo cmbo) {
        ComboUtils.setupPrefillCombo(cmbo);
        Component comp = cmbo.getComponent();
        if (comp instanceof JComponent) {
            ((JComponent) comp).setOpaque(false);
        }
    }

    /**
     * Holds one HTML log view and shows it in a new modal dialog for each verification. Worker
     * threads add lines through appendLog(), which defers the document change to the event thread.
     */
    public static class KeystoreLog {
        /**
         * The background colour is chosen once, when the class loads, from the look-and-feel's
         * dark-theme setting.
         */
        private static final String BACKGROUND = LAFUtil.isDarkTheme() ? "#1B1B1B" : "#FFFFFF";

        private final LogEditorPane log = new LogEditorPane();
        private JPanel main;
        private JDialog dlg;

        public KeystoreLog() {
            setup();
        }

        private void setup() {
            main = new JPanel(new BorderLayout(5, 5));
            javax.swing.text.Document document = log.getDocument();
            // The style rule is added only when the pane's document is an HTMLDocument, as it is
            // for LogEditorPane's text/html content.
            if (document instanceof HTMLDocument) {
                HTMLDocument doc = (HTMLDocument) document;
                StyleSheet s = doc.getStyleSheet();
                s.addRule("body {" + "       background-color: " + BACKGROUND + ";" + "  margin-left: 8px;"
                        + "       margin-right: 8px;" + " font-size: 11pt;"
                        + "     font-family : Verdana, Arial, Helvetica, sans-serif;" + "}");
            }
            JScrollPane callLogScrollPane = new JScrollPane(log);
            callLogScrollPane.setPreferredSize(new Dimension(200, 150));
            JPanel buttons = new JPanel(new GridBagLayout());
            JButton close = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.26", // close
                    new String[0]));
            // Close only hides the dialog; showLog() then returns from setVisible and disposes it.
            close.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (dlg != null) {
                        dlg.setVisible(false);
                    }
                }
            });

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            JPanel strut = new JPanel(null);
            strut.setOpaque(false);
            buttons.add(strut, gbc);
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            gbc.insets = new Insets(0, 0, 5, 15);
            buttons.add(close, gbc);

            main.add(callLogScrollPane, BorderLayout.CENTER);
            main.add(buttons, BorderLayout.SOUTH);
            // The first clearing of the log is deferred to the event thread, as the constructor
            // may run elsewhere.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    initLog();
                }
            });

        }

        /**
         * Clears the log, puts the shared main panel into a new modal dialog owned by the
         * component's window, sizes it 600 by 450 centred on that window, and blocks until it is
         * closed. A component has only one parent, so each new dialog takes the panel over from
         * the previous one.
         */
        public void showLog(Component component) {
            initLog();
            Window parent = SwingUtilities.getWindowAncestor(component);
            if (parent instanceof Dialog) {
                // Any window that is not a Dialog is cast to Frame; a null window gives a dialog
                // with no owner window.
                dlg = new JDialog((Dialog) parent, true);
            } else {
                dlg = new JDialog((Frame) parent, true);
            }
            dlg.getContentPane().setLayout(new BorderLayout());
            dlg.getContentPane().add(main, BorderLayout.CENTER);
            SwingMisc.centerIn(parent, dlg, new Dimension(600, 450));
            dlg.setVisible(true);
            // dispose() runs only after the modal dialog has been closed, since setVisible(true)
            // blocks until then.
            dlg.dispose();
        }


        /**
         * Called on the event thread by showLog(). It locks the pane, as the queued append tasks
         * do.
         */
        public synchronized void initLog() {
            synchronized (log) {
                log.setText("");
            }
        }

        /**
         * Only queues the append: the lock on this object covers the scheduling, and the pane's
         * lock is taken on the event thread when the text is inserted. Appends run in the order
         * they were queued.
         */
        public synchronized void appendLog(final String log2Append) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (log != null) {
                        synchronized (log) {
                            log.appendHTML(log2Append);
                        }
                    }
                }
            });
        }

    }

    /**
     * Read-only HTML pane for the keystore log. It paints with antialiasing, trims trailing blanks
     * after each append, and can copy plain text to the clipboard.
     */
    public static class LogEditorPane extends JEditorPane {
        /**
         * Maximum number of characters kept. 0, used by the no-argument constructor and so by
         * KeystoreLog, turns trimming off.
         */
        private int charCacheMax = 0;

        public LogEditorPane() {
            this(0);
        }

        /**
         * The argument is stored and used as a character limit, not a line count.
         */
        public LogEditorPane(int lineCacheMax) {
            super("text/html", "");
            this.charCacheMax = lineCacheMax;
            this.setEditable(false);
        }

        /**
         * Antialiasing and fractional metrics are switched on before the normal painting runs.
         */
        public void paint(Graphics g) {
            if (g instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            super.paint(g);
        }

        /**
         * Parses t through the HTML editor kit straight into the end of the document. Trailing
         * newline and space characters are then removed one at a time, and when a limit is set
         * only the last charCacheMax characters are kept.
         */
        public void appendHTML(String t) {
            javax.swing.text.Document doc = this.getDocument();

            Reader r = new StringReader(t);
            EditorKit kit = this.getEditorKit();

            try {
                kit.read(r, doc, doc.getLength());
                while (doc.getText(doc.getLength() - 1, 1).equals("\n") || doc.getText(doc.getLength() - 1, 1).equals(" ")) {
                    doc.remove(doc.getLength() - 1, 1);
                }

                // With a limit of 1000 and 1010 characters, 1007 is greater than 1000, so the
                // first 10 characters are removed and 1000 remain. Because of the -3, a document
                // up to three characters over the limit is left untrimmed.
                if ((this.charCacheMax > 0) && ((doc.getLength() - 3) > this.charCacheMax)) {
                    doc.remove(0, doc.getLength() - this.charCacheMax);
                }
                // Moving the caret to the end scrolls the pane to the newest line.
                this.setCaretPosition(doc.getLength());
            } catch (IOException e) {
                log.error("Error trying to append to call log.", e);
            } catch (BadLocationException e) {
                log.error("Error trying to append to call log.", e);
            }
        }

        /**
         * Copies only the selected range, between the caret's dot and mark in either order, as
         * plain text through HTML2TextWriter. An empty selection copies nothing, and a write error
         * leaves the clipboard unchanged.
         */
        public void copy() {
            Clipboard clipboard;
            if ((clipboard = getClipboard()) != null) {
                try {
                    int start = Math.min(this.getCaret().getDot(), this.getCaret().getMark());
                    int end = Math.max(this.getCaret().getDot(), this.getCaret().getMark());
                    if (start != end) {
                        javax.swing.text.Document doc = this.getDocument();
                        StringWriter sw = new StringWriter();
                        HTMLWriter w = new HTML2TextWriter(sw, doc, start, end);
                        w.write();
                        StringSelection contents = new StringSelection(sw.toString());
                        clipboard.setContents(contents, defaultClipboardOwner);
                    }
                } catch (IOException e) {
                } catch (BadLocationException e) {
                }
            }

        }

        /**
         * Same as copy(), but for the whole document regardless of the selection.
         */
        public void copyAll() {
            Clipboard clipboard;
            if ((clipboard = getClipboard()) != null) {
                try {
                    javax.swing.text.Document doc = this.getDocument();
                    StringWriter sw = new StringWriter();
                    HTMLWriter w = new HTML2TextWriter(sw, doc, 0, doc.getLength());
                    w.write();
                    StringSelection contents = new StringSelection(sw.toString());
                    clipboard.setContents(contents, defaultClipboardOwner);
                } catch (IOException e) {
                } catch (BadLocationException e) {
                }
            }
        }

//
//  This owner is called whenever we lose the ownership of the
//  system clipboard.
//
        class ClipboardObserver implements ClipboardOwner {
            /**
             * Losing clipboard ownership needs no action, since the copied text is not kept
             * anywhere else.
             */
            public void lostOwnership(Clipboard clipboard,
                                      Transferable contents) {}
        }

// The system clipboard is used as default.
        private Object SandboxClipboardKey = new Object();
        private ClipboardOwner defaultClipboardOwner = new ClipboardObserver();
        /**
         * Holds at most one private clipboard, stored under SandboxClipboardKey, created the first
         * time the system clipboard cannot be used.
         */
        private Map clipboardMap = new HashMap();

// Utility method used to access either the System or Sandbox clipboard.
        private Clipboard getClipboard() {
            // The system clipboard is preferred; otherwise the pane's private clipboard is created
            // on first use and then reused.
            if (canAccessSystemClipboard()) {
                return getToolkit().getSystemClipboard();
            } else {
                Clipboard clipboard =
                    (Clipboard) clipboardMap.get(SandboxClipboardKey);
                if (clipboard == null) {
                    clipboard = new Clipboard(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.LogEditorPane.str.1"));
                    clipboardMap.put(SandboxClipboardKey, clipboard);
                }
                return clipboard;
            }
        }

// Determines if it is possible to access the System clipboard.
// If not, we will use our own Sandbox clipboard.
        private boolean canAccessSystemClipboard = true;

        /**
         * Without a SecurityManager this always allows access. With one, it checks the AWT
         * accessClipboard permission on each call while access is allowed, and after the first
         * denial it returns false without asking again.
         */
        private boolean canAccessSystemClipboard() {

            if (canAccessSystemClipboard) {
                SecurityManager sm = System.getSecurityManager();
                if (sm != null) {
                    try {
                        sm.checkPermission(new java.awt.AWTPermission("accessClipboard"));
                        return true;
                    } catch (SecurityException se) {
                        canAccessSystemClipboard = false;
                        return false;
                    }
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * HTMLWriter subclass that drops tags, comments, options and embedded style tags, so only text
     * content and BR line breaks reach the writer. The line length is raised to Integer.MAX_VALUE
     * so that no extra line breaks are inserted.
     */
    static class HTML2TextWriter extends HTMLWriter {
        public HTML2TextWriter(StringWriter sw, javax.swing.text.Document doc, int start, int end) {
            // HTMLWriter takes a start position and a length, hence end - start; the document must
            // be an HTMLDocument for this cast.
            super(sw, (HTMLDocument) doc, start, end - start);
            this.setLineLength(Integer.MAX_VALUE);
        }

        protected void comment(javax.swing.text.Element elem) {
        }

        protected void startTag(javax.swing.text.Element elem) throws IOException, BadLocationException {
        }

        protected void endTag(javax.swing.text.Element elem) throws IOException {
            closeOutUnwantedEmbeddedTags(elem.getAttributes());
        }

        /**
         * BR becomes a line separator and content elements write their text; other empty tags
         * produce nothing, since the embedded-tag methods are empty.
         */
        protected void emptyTag(javax.swing.text.Element elem) throws BadLocationException, IOException {
            AttributeSet attr = elem.getAttributes();
            Object nameAttribute = attr.getAttribute(StyleConstants.NameAttribute);
            HTML.Tag name = null;
            if (nameAttribute instanceof HTML.Tag) {
                name = (HTML.Tag) nameAttribute;
                if (name == HTML.Tag.BR) {
                    writeLineSeparator();
                }
            }
            closeOutUnwantedEmbeddedTags(attr);
            writeEmbeddedTags(attr);
            if (matchNameAttribute(attr, HTML.Tag.CONTENT)) {
                text(elem);
            }
        }

        protected void writeOption(Option option) throws IOException {}
        protected void writeEmbeddedTags(AttributeSet attr) throws IOException {}
        protected void closeOutUnwantedEmbeddedTags(AttributeSet attr) throws IOException {}
    }

    /**
     * Popup with one entry per node type: send items, then receive items, then move and delete
     * entries that are shown only when the popup is opened from the tree. showMe() records the
     * target top-level node and enables only the entries valid under it; doResults() creates and
     * inserts the chosen panel.
     */
    private class AddSecurityItemPopupMenu extends JPopupMenu {
        private JMenuItem send       = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SendPanel.str.2"));
        private JMenuItem timestamp  = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.4"));
        private JMenuItem username   = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.12"));
        private JMenuItem saml       = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.0"));
        private JMenuItem signature;
        private JMenuItem encrypt;
        private JMenuItem receive;
        private JMenuItem decrypt;
        private JMenuItem sigVerify;
        private JMenuItem samlVerify      = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.1"));
        private JMenuItem timestampRec;
        private JMenuItem usernameVerifier;
        private JMenuItem sigConf;
        private JMenuItem delete;
        private JMenuItem moveUp;
        private JMenuItem moveDown;
        /**
         * Target node set by showMe(); doResults() replaces it with the root when a Send or
         * Receive header is added.
         */
        private DefaultMutableTreeNode node;
        private JPopupMenu.Separator separator;

        public AddSecurityItemPopupMenu() {
            signature        = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.9"));
            encrypt          = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.3"));

            receive          = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.RecvPanel.str.0"));
            decrypt          = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.DecryptPanel.str.1"));
            sigVerify        = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SigVerifyPanel.str.1"));
            timestampRec     = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampRecvPanel.str.4"));
            sigConf          = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureConfirmationPanel.str.1"));
            usernameVerifier = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenVerifierPanel.str.3"));
            delete           = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.2"));
            moveUp           = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.3"));
            moveDown         = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.4"));

            // Header entries are bold and the tree actions italic, which sets them apart from the
            // item entries.
            receive.setFont(receive.getFont().deriveFont(Font.BOLD));
            send.setFont(send.getFont().deriveFont(Font.BOLD));
            delete.setFont(delete.getFont().deriveFont(Font.ITALIC));
            moveUp.setFont(moveUp.getFont().deriveFont(Font.ITALIC));
            moveDown.setFont(moveDown.getFont().deriveFont(Font.ITALIC));

            send.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SendPanel());
                }
            });
            timestamp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new TimestampPanel());
                }
            });
            username.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new UsernameTokenPanel());
                }
            });
            saml.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SAML1TokenPanel());
                }
            });
            signature.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SignatureTokenPanel());
                }
            });
            encrypt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new EncryptionPanel());
                }
            });

            receive.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new RecvPanel());
                }
            });
            decrypt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new DecryptPanel());
                }
            });
            sigVerify.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SigVerifyPanel());
                }
            });
            samlVerify.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SAML1VerifyPanel());
                }
            });
            timestampRec.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new TimestampRecvPanel());
                }
            });
            sigConf.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SignatureConfirmationPanel());
                }
            });
            usernameVerifier.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new UsernameTokenVerifierPanel());
                }
            });

            delete.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    deleteSelectedNode();
                }
            });
            moveDown.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    moveSelectedNodeDown();
                }
            });
            moveUp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    moveSelectedNodeUp();
                }
            });

            add(send);
            add(timestamp);
            add(username);
            add(saml);
            add(signature);
            add(encrypt);
            addSeparator();
            add(receive);
            add(decrypt);
            add(sigVerify);
            add(samlVerify);
            add(usernameVerifier);
            add(timestampRec);
            add(sigConf);

            separator = new JPopupMenu.Separator();
            add(separator);
            add(moveUp);
            add(moveDown);
            add(delete);

            // The separator and the tree actions start hidden; showMe() shows them only when the
            // invoker is the tree.
            separator.setVisible(false);
            delete.setVisible(false);
            moveUp.setVisible(false);
            moveDown.setVisible(false);
        }

        /**
         * Inserts a new node for the panel and selects it, which shows the panel through the
         * selection listener. Send headers are placed before the first receive header, receive
         * headers at the end, and items under the node chosen in showMe().
         */
        private void doResults(SecurityPanel resultPanel) {
            if (resultPanel != null) {
                DefaultMutableTreeNode newNode = null;
                if (resultPanel instanceof SendPanel) {
                    // For example, with Send A and Recv B at the root, the new Send goes to index
                    // 1, before Recv B; when there is no Recv node it goes at the end.
                    node = (DefaultMutableTreeNode) model.getRoot();

                    // a new Send node goes before the first Receive node
                    int index = -1;
                    for (int i = 0; i < node.getChildCount(); i++) {
                        DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
                        Object o = child.getUserObject();
                        if (o instanceof RecvPanel) {
                            index = i;
                            break;
                        }
                    }
                    if (index > -1) {
                        node.insert(newNode = new DefaultMutableTreeNode(resultPanel), index);
                        model.nodesWereInserted(node, new int[] { index });
                    } else {
                        node.add(newNode = new DefaultMutableTreeNode(resultPanel));
                        model.nodesWereInserted(node, new int[] { node.getChildCount() - 1 });
                    }
                } else if (resultPanel instanceof RecvPanel) {
                    node = (DefaultMutableTreeNode) model.getRoot();
                    // A second receive header is still added; the message that follows only tells
                    // the user that one already existed.
                    boolean contains = !doesNotContain(node, RecvPanel.class);
                    node.add(newNode = new DefaultMutableTreeNode(resultPanel));
                    model.nodesWereInserted(node, new int[] { node.getChildCount() - 1 });
                    if (contains) {
                        JOptionPane.showMessageDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.5"), ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.6"), JOptionPane.INFORMATION_MESSAGE);
                    }
                } else {
                    // Items go under the node chosen in showMe(). The entries that create them are
                    // enabled only when that node is a Send or Recv panel of the matching kind.
                    node.add(newNode = new DefaultMutableTreeNode(resultPanel));
                    model.nodesWereInserted(node, new int[] { node.getChildCount() - 1 });
                }
                // The parent is expanded so the new node is visible before it is selected.
                tree.expandPath(new TreePath(node.getPath()));
                if (newNode != null) {
                    tree.setSelectionPath(new TreePath(newNode.getPath()));
                }
            }
        }

        /**
         * The Send and Receive entries stay enabled in every case. Send items need a SendPanel
         * target, and each receive item needs a RecvPanel target that does not already hold one of
         * that type. For example, a Recv node with a DecryptPanel child leaves Decrypt disabled
         * and the other receive entries enabled.
         */
        public void showMe(DefaultMutableTreeNode node, SecurityPanel panel, JComponent add, int x, int y) {
            this.node = node;
            timestamp.setEnabled(panel instanceof SendPanel);
            username.setEnabled(panel instanceof SendPanel);
            saml.setEnabled(panel instanceof SendPanel);
            signature.setEnabled(panel instanceof SendPanel);
            encrypt.setEnabled(panel instanceof SendPanel);

            decrypt.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, DecryptPanel.class)));
            sigVerify.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, SigVerifyPanel.class)));
            timestampRec.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, TimestampRecvPanel.class)));
            sigConf.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, SignatureConfirmationPanel.class)));
            samlVerify.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, SAML1VerifyPanel.class)));
            usernameVerifier.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, UsernameTokenVerifierPanel.class)));

            // The add button is not a JTree, so the move and delete entries appear only on
            // right-clicks in the tree.
            separator.setVisible(add instanceof JTree);
            delete.setVisible(add instanceof JTree);
            moveUp.setVisible(add instanceof JTree);
            moveDown.setVisible(add instanceof JTree);
            show(add, x, y);
        }

        /**
         * Checks only direct children, matching c itself or any subclass of it.
         */
        private boolean doesNotContain(DefaultMutableTreeNode node, Class c) {
            for (int i = 0; i < node.getChildCount(); i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
                if (c.isAssignableFrom(child.getUserObject().getClass())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Renders node labels without icons, header nodes in bold, and switched-off item nodes in
     * grey, or light grey when selected.
     */
    private class MyDefaultTreeCellRenderer extends DefaultTreeCellRenderer {
        private Font origFont;
        private Font boldFont;
        private Color origFG;

        public MyDefaultTreeCellRenderer() {
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            // The font and colour are taken from the renderer's defaults on the first call and
            // reused, so each later call starts from the same base rather than from whatever the
            // previous row set.
            if (origFont == null) {
                origFont = getFont();
                boldFont = new Font(origFont.deriveFont(Font.BOLD)){};
            }

            if (origFG == null) {
                origFG = getForeground();
            }

            if (c instanceof JComponent) {
                JComponent component = (JComponent) c;
                // Selected rows keep the selection foreground that the superclass call set.
                if ((origFG != null) && !sel) {
                    component.setForeground(origFG);
                }
                if (origFont != null) {
                    component.setFont(origFont);
                }

                if (component instanceof JLabel) {
                    JLabel label = (JLabel) component;
                    // Icons are removed for every row, leaves and folders alike.
                    label.setIcon(null);
                }
                if (value instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                    Object obj = node.getUserObject();

                    if (obj instanceof SecurityPanel) {
                        SecurityPanel panel = (SecurityPanel) obj;
                        if ((obj instanceof SendPanel) || (obj instanceof RecvPanel)) {
                            if (boldFont != null) {
                                component.setFont(boldFont);
                            }
                        } else {
                            // isEnabled() reads the item panel's checkbox; header panels never
                            // reach this branch because they are handled above.
                            if (!panel.isEnabled() && (origFG != null)) {
                                component.setForeground(sel ? Color.lightGray : Color.gray);
                            }
                        }
                    }
                }
            }
            return c;
        }
    }

}
