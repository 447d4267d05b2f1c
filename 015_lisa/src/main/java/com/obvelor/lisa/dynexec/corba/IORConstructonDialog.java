/*
 * A modal dialog for editing a CORBA object reference string, either as raw text or as
 * comma-separated server and port lists plus an object key, with an optional name after '#'.
 * editIOR splits its argument, fills the fields, shows the dialog and blocks until OK, Cancel or
 * Escape hides it, then returns the ior field. The OK listener rebuilds the string from whichever
 * mode is selected and stores it in ior. Cancel leaves ior as it was. The lookup button builds a
 * corbaloc address, resolves it through testExec when one is set, and lists names through
 * CorbaOrbWrapper in a browser dialog whose pick fills the name field.
 */
package com.obvelor.lisa.dynexec.corba;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.ejb.ModuleJ2EE;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.test.TestExec;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modal dialog to construct an IOR string, either raw or from its server, port and key parts.
 *
 */
public class IORConstructonDialog extends JDialog {
    private static final Log log = LogFactory.getLog(IORConstructonDialog.class);

    /**
     * The result that editIOR returns. It is set to the full argument on entry and replaced only
     * by the OK handler, so Cancel or Escape return the input unchanged.
     */
    private String ior = "";

    /**
     * The OK and lookup handlers test only rawIOR.isSelected(). Whenever it is not selected, the
     * server, port and key fields are used instead of the raw text.
     */
    private JRadioButton rawIOR = new JRadioButton();

    private JRadioButton sepIOR = new JRadioButton();

    private JTextArea rawIORText = new JTextArea(5, 35);

    /**
     * A comma-separated host list paired by position with portText. Both lists must hold the same
     * number of entries, or the OK and lookup handlers show an error and stop.
     */
    private JTextField serverText = new JTextField(20);

    private JTextField portText = new JTextField(9);

    private JTextField keyText = new JTextField(30);

    /**
     * The name written after '#' in the result. When it is non-empty, the separate-field prefix
     * becomes corbaname: instead of corbaloc:.
     */
    private JTextField nameText = new JTextField(30);

    private JButton nameLookup = ButtonManager.makeIconButton(ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.0"), ModuleLegacy.resources.getIcon("icon.magnifier"), "nslookup");

    /**
     * May be null. When set, the lookup handler passes the built address through parseInState
     * before it is used.
     */
    private TestExec testExec;

    /**
     * The true argument makes the dialog modal, which is what lets editIOR block in show() until
     * the dialog is hidden.
     */
    public IORConstructonDialog(Dialog owner, TestExec te) throws HeadlessException {
        super(owner, ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.2"), true);
        init(te);
    }

    public IORConstructonDialog(Frame owner, TestExec te) throws HeadlessException {
        super(owner, ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.2"), true);
        init(te);
    }

    /**
     * Wires the lookup button, lays out the grid, then adds OK and Cancel. Escape is bound to the
     * same action as Cancel.
     */
    private void init(TestExec te) {
        testExec = te;
        nameLookup.addActionListener(new ActionListener() {

            @Override
            @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SBSC", justification = "allow slow string concat legacy code")
            public void actionPerformed(ActionEvent e) {
                try {
                    // The finally block restores the default cursor, so the wait cursor is also
                    // cleared after the early return on mismatched lists and after an exception.
                    IORConstructonDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    String tempior = "";
                    if (rawIOR.isSelected()) {
                        tempior = rawIORText.getText();
                        // The lookup must reach the naming service itself, so a corbaname is
                        // turned into corbaloc and its '#' fragment dropped. For example,
                        // "corbaname:iiop:h:900/NameService#a/b" becomes
                        // "corbaloc:iiop:h:900/NameService".
                        if (tempior.startsWith("corbaname:")) {
                            tempior = tempior.replaceFirst("corbaname:", "corbaloc:");
                            int hash = tempior.indexOf("#");
                            if (hash > -1) {
                                tempior = tempior.substring(0, hash);
                            }
                        }
                    } else {
                        tempior = "corbaloc:";
                        StringTokenizer sTextTok = new StringTokenizer(serverText.getText(), ",");
                        StringTokenizer pTextTok = new StringTokenizer(portText.getText(), ",");
                        // StringTokenizer skips empty tokens, so "h1,,h2" counts as two hosts. The
                        // counts must match because the loop below takes one port for each host.
                        if (sTextTok.countTokens() != pTextTok.countTokens()) {
                            JOptionPane.showMessageDialog(IORConstructonDialog.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.3"), ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.4"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // Entries are paired by position. Servers "h1,h2", ports "900,901" and key
                        // "NameService" give "corbaloc:iiop:h1:900,iiop:h2:901/NameService". With
                        // both fields empty the loop is skipped, giving "corbaloc:/" plus the key.
                        while (sTextTok.hasMoreTokens()) {
                            tempior = tempior + "iiop:" + sTextTok.nextToken() + ":" + pTextTok.nextToken() + "";
                            if (sTextTok.hasMoreTokens()) {
                                tempior = tempior + ",";
                            }
                        }
                        tempior = tempior + "/" + keyText.getText();
                    }
                    if (testExec != null) {
                        // Runs after the whole string is built, so state references in any field
                        // or in the raw text are resolved together.
                        tempior = testExec.parseInState(tempior);
                    }
                    log.debug("Using Name Server IOR - " + tempior);
                    List l = CorbaOrbWrapper.getInstance().parseNS(tempior);
                    // Reset before the browser dialog opens, so the wait cursor is not shown while
                    // the user is choosing a name.
                    IORConstructonDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    CorbaNameServiceBrowserDialog nsd = new CorbaNameServiceBrowserDialog(IORConstructonDialog.this, l);
                    String n = nsd.selectName();
                    // A null selection leaves any name already typed in place.
                    if (n != null) {
                        nameText.setText(n);
                    }
                } catch (Exception e2) {
                    // Any failure, such as in parseInState, parseNS or the browser dialog, is
                    // reported to the user here rather than propagated.
                    LisaGuiPanel.errorMsg(IORConstructonDialog.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.6"), ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.7"), e2);
                } finally {
                    IORConstructonDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
        ButtonGroup bg = new ButtonGroup();
        bg.add(rawIOR);
        bg.add(sepIOR);
        rawIORText.setLineWrap(true);
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());
        // Row 0 holds the raw radio button and the text area across four columns. The next rows
        // hold the separate-mode radio button, then server and port, then key, then a separator,
        // then name with the lookup button, and last the button panel.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.insets = new Insets(5, 5, 0, 0);
        cp.add(rawIOR, gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 4;
        cp.add(new JScrollPane(rawIORText, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), gbc);
        gbc.gridx += 4;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;
        // A height of two rows places the separate-mode radio button beside both the server/port
        // row and the key row.
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.VERTICAL;
        cp.add(sepIOR, gbc);
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        cp.add(new JLabel(ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.8")), gbc);
        gbc.gridx++;
        gbc.weightx = 0.75d;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        cp.add(serverText, gbc);
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        cp.add(new JLabel(ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.9")), gbc);
        gbc.gridx++;
        gbc.weightx = 0.25d;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        cp.add(portText, gbc);
        gbc.gridx = 0;
        gbc.gridx++;
        gbc.gridy++;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        cp.add(new JLabel(ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.10")), gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 3;
        cp.add(keyText, gbc);
        gbc.gridx = 0;
        gbc.gridx++;
        gbc.gridy++;
        gbc.weightx = 0.75d;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 4;
        cp.add(new JPopupMenu.Separator(), gbc);
        gbc.gridx = 0;
        gbc.gridx++;
        gbc.gridy++;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        cp.add(new JLabel(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.1")), gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 3;
        cp.add(nameText, gbc);
        gbc.gridx += 3;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        // A right inset for the last column only. It is reset right after, so later components
        // keep the default insets.
        gbc.insets = new Insets(5, 5, 0, 5);
        cp.add(nameLookup, gbc);
        gbc.insets = new Insets(5, 5, 0, 0);
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER makes the button panel span the full width of the grid.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        cp.add(buttonPanel, gbc);
        gbc = new GridBagConstraints();
        gbc.gridy = 0;
        // The strut takes all spare width with weightx 1, which pushes OK and Cancel to the right
        // edge.
        JPanel strut = new JPanel();
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 5, 5, 0);
        buttonPanel.add(strut, gbc);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(10, 5, 5, 0);
        JButton okButton = new JButton(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNameServiceBrowserDialog.str.1"));
        okButton.addActionListener(new ActionListener() {

            @Override
            @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SBSC", justification = "allow slow string concat legacy code")
            public void actionPerformed(ActionEvent e) {
                // Builds the result the same way as the lookup handler, except that the prefix
                // depends on the name and the name is appended. State references are left
                // unresolved here.
                String tempior = "";
                String nsText = nameText.getText();
                if (rawIOR.isSelected()) {
                    tempior = rawIORText.getText();
                } else {
                    // With a name, the separate fields start a corbaname address. Without one,
                    // they start a corbaloc address.
                    if (nsText.length() > 0)
                        tempior = "corbaname:";
                    else
                        tempior = "corbaloc:";
                    StringTokenizer sTextTok = new StringTokenizer(serverText.getText(), ",");
                    StringTokenizer pTextTok = new StringTokenizer(portText.getText(), ",");
                    if (sTextTok.countTokens() != pTextTok.countTokens()) {
                        JOptionPane.showMessageDialog(IORConstructonDialog.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.3"), ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.4"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    while (sTextTok.hasMoreTokens()) {
                        tempior = tempior + "iiop:" + sTextTok.nextToken() + ":" + pTextTok.nextToken() + "";
                        if (sTextTok.hasMoreTokens()) {
                            tempior = tempior + ",";
                        }
                    }
                    tempior = tempior + "/" + keyText.getText();
                }
                // The name is appended only when no '#' is present yet. Raw text that already
                // contains a fragment keeps it, and the name field is then ignored. For example,
                // raw "corbaloc:iiop:h:900/NameService" with name "a/b" gives
                // "corbaloc:iiop:h:900/NameService#a/b".
                if (nsText.length() > 0 && tempior.indexOf('#') == -1)
                    tempior = tempior + "#" + nsText;
                // ior must be assigned before hide(), because hiding ends the modal show() in
                // editIOR, which then returns ior.
                ior = tempior;
                hide();
            }
        });
        buttonPanel.add(okButton, gbc);
        gbc.insets = new Insets(10, 5, 5, 5);
        // Only hides the dialog without touching ior, so editIOR returns its original argument.
        Action a = new AbstractAction(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.21")) {

            public void actionPerformed(ActionEvent e) {
                hide();
            }
        };
        JButton cancelButton = new JButton(a);
        Utils.registerEscapeKeyAction(this, new String(ModuleJ2EE.resources.get("autogen.dynexec.corba.IORConstructonDialog.str.11", new String[] { getClass().getName() })), a);
        buttonPanel.add(cancelButton, gbc);
    }

    /**
     * Blocks until the dialog is closed and returns either the edited string or, if cancelled, the
     * argument unchanged.
     */
    public String editIOR(String ior) {
        this.ior = ior;
        String name = "";
        // Splits at the first '#'. The parameter ior is reassigned to the part before it, while
        // this.ior keeps the full string for the cancel case.
        int idx = this.ior.indexOf('#');
        if (idx > -1) {
            name = this.ior.substring(idx + 1);
            ior = this.ior.substring(0, idx);
        }
        rawIORText.setText(ior);
        nameText.setText(name);
        // The separate fields are cleared first so that values from an earlier call do not remain
        // when the new string does not set them.
        portText.setText("");
        serverText.setText("");
        keyText.setText("");
        // Chooses the mode. A string starting with "IOR:" is shown raw and also decoded into the
        // fields. Any other string that is neither corbaloc nor corbaname is shown raw. Corbaloc
        // and corbaname strings are split into the separate fields.
        if (!ior.startsWith("corbaloc:") && !ior.startsWith("corbaname:")) {
            if (ior.startsWith("IOR:")) {
                rawIOR.setSelected(true);
                try {
                    IOR tIOR = new IOR(ior);
                    long pCount = tIOR.getNumProfiles();
                    StringBuffer sText = new StringBuffer();
                    StringBuffer pText = new StringBuffer();
                    StringBuffer kText = new StringBuffer();
                    // Each profile adds "major.minor@ip" to the server list, plus its port and
                    // key, all comma-joined in the same order. A parse failure is only logged,
                    // leaving the fields empty while the raw text is still shown.
                    for (long i = 0; i < pCount; i++) {
                        if (i > 0) {
                            sText.append(",");
                            pText.append(",");
                            kText.append(",");
                        }
                        sText.append(tIOR.getProfileMajorVersion(i)).append(".").append(tIOR.getProfileMinorVersion(i)).append("@").append(tIOR.getProfileIP(i));
                        pText.append(tIOR.getProfilePort(i));
                        kText.append(tIOR.getProfileKey(i));
                    }
                    serverText.setText(sText.toString());
                    portText.setText(pText.toString());
                    keyText.setText(kText.toString());
                } catch (Exception e) {
                    log.debug("Unable to parse IOR into it's parts", e);
                }
            } else {
                rawIOR.setSelected(true);
            }
        } else {
            sepIOR.setSelected(true);
            // The key is everything after the first '/'. Only the address list before it is split
            // further.
            int slash = ior.indexOf("/");
            if (slash > -1) {
                keyText.setText(ior.substring(slash + 1));
                ior = ior.substring(0, slash);
            }
            if (ior.indexOf(',') > -1) {
                StringTokenizer st = new StringTokenizer(ior, ",");
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    // Each entry is cut from the right: the text after the last ':' is the port,
                    // and the text after the next ':' is the host. For example,
                    // "corbaloc:iiop:h1:900" gives port 900 and host h1, and "iiop:h2:901" then
                    // makes the port field "900,901".
                    int colon = s.lastIndexOf(':');
                    if (colon > -1) {
                        String oldPort = portText.getText();
                        portText.setText(oldPort.length() > 0 ? "" + oldPort + "," + s.substring(colon + 1) + "" : s.substring(colon + 1));
                        s = s.substring(0, colon);
                    }
                    colon = s.lastIndexOf(':');
                    if (colon > -1) {
                        String oldServer = serverText.getText();
                        serverText.setText(oldServer.length() > 0 ? "" + oldServer + "," + s.substring(colon + 1) + "" : s.substring(colon + 1));
                        s = s.substring(0, colon);
                    }
                }
            } else {
                // A single address is split the same way. For example, "corbaname:iiop:h:900"
                // gives port 900 and server h.
                int colon = ior.lastIndexOf(':');
                if (colon > -1) {
                    portText.setText(ior.substring(colon + 1));
                    ior = ior.substring(0, colon);
                }
                colon = ior.lastIndexOf(':');
                if (colon > -1) {
                    serverText.setText(ior.substring(colon + 1));
                    ior = ior.substring(0, colon);
                }
            }
        }
        // The dialog is sized after the fields are filled, so the text area and fields fit their
        // contents, and it is then centred on its owner.
        pack();
        setLocationRelativeTo(getOwner());
        // Because the dialog is modal, show() returns only after OK, Cancel or Escape calls
        // hide(). dispose() then releases the window before the result is returned.
        show();
        dispose();
        return this.ior;
    }
}
