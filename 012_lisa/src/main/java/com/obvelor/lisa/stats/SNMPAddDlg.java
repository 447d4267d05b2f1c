/*
 * Shows a modal dialog that collects the settings for an SNMP monitor. An SNMPObjectTreeView on
 * the left calls showObjectNode to fill the OID, name, MIB name and description fields. The form
 * on the right takes host, port, community, scale and SNMP version. The OID can also come from a
 * parsed MIB (mibIt) or from a live walk of the agent (walkIt). OK runs save, which validates the
 * form and copies the fields into instance fields, then sets saved and closes the dialog; the
 * caller reads those fields afterwards. Static last* fields carry host, port, community and
 * version from one dialog instance to the next.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.gui.ContextHelpMgr;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.stats.snmp.MibParsePanel;
import com.obvelor.lisa.stats.snmp.SNMP4JWalker;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This dialog implements a panel to add an SNMP monitor.
 * <p/>
 * It includes a panel with an MIB tree on the left, and editors on the right.
 */
class SNMPAddDlg extends JDialog implements IObjectNodeViewer {
    protected static Log cat = LogFactory.getLog(SNMPAddDlg.class);
    public static final String title = Strings.get("stats.snmpi.addtitle");
    ContextHelpMgr helper = null;
    Frame frame;
    JTextField hostTF;
    JTextField portTF;
    JTextField communityTF;
    JCheckBox snmpv2CB;
    JTextField oidTF;
    JTextField nameTF;
    JTextField mibnameTF;
    JTextArea descTF;
    JComboBox scaleCombo = new JComboBox(MetricCollector.SCALES_STRINGS);
    JComboBox defOIDsCombo;
    /**
     * Fields host through snmpv1 are filled only by a successful save, so they are meaningful only
     * when saved is true.
     */
    String host;
    String oid;
    int port;
    String scale;
    String community;
    String name;
    String mibName;
    String desc;
    boolean snmpv1;
    /**
     * Set only by the OK handler after save succeeds; Cancel and done leave it false.
     */
    boolean saved = false;
    // static, remember last time
    static String lastHost = "";
    static String lastOid = "";
    /**
     * 161 is the standard SNMP agent port and is used as the prefill until a save stores another
     * port.
     */
    static int lastPort = 161;
    static String lastCommunity = "public";
    static boolean lastSNMPv2 = false;
    public static ParameterList defOIDs = null;
    public static String[] defNames = null;

    /* Constructor to target the dialog */
    public SNMPAddDlg(Frame parent) {
        super(parent, title, true);
        frame = parent;
        // Without a main panel there is no help manager, and every later help call is skipped
        // through the null checks.
        helper = (LisaFrame.getLisaMainPanel() == null) ?
                null : LisaFrame.getLisaMainPanel().getContextHelpMgr();
        if (helper != null) {
            // This help text stays until cleared, and done clears it whichever button closes the
            // dialog.
            helper.setHelpTextIDUntilCleared("gui.stats.snmp.adddlg");
        }
        setup();
    }

    private void setup() {
        try {
            JLabel l = null;
            JPanel base = new JPanel(new java.awt.BorderLayout());
            // border around the whole panel
            base.setBorder(
                    Borders.createGroupBox(
                            Strings.get("stats.snmpi.mibobjT"), 0, 0, 0, 0));
            /* top */
            JPanel p = new JPanel(new java.awt.BorderLayout());
            // Labels go in pb and editors in pc, in the same order, so row i of one pairs with row
            // i of the other. The seven rows are host, port, community, name, MIB name, OID and
            // scale, so a new field needs a row added to both grids.
            JPanel pb = new JPanel(new java.awt.GridLayout(7, 1, 10, 5));
            JPanel pc = new JPanel(new java.awt.GridLayout(7, 1, 10, 5));
            hostTF = new ITKOTextField(lastHost, 20);
            l = new JLabel(Strings.get("stats.snmpi.hostL"), JLabel.LEFT);
            pb.add(l);
            pc.add(hostTF);
            portTF = new JTextField(Integer.toString(lastPort), 10);
            l = new JLabel(Strings.get("stats.snmpi.portL"), JLabel.LEFT);
            pb.add(l);
            pc.add(portTF);
            communityTF = new ITKOTextField(lastCommunity, 20);
            l = new JLabel(Strings.get("stats.snmpi.commL") + " ", JLabel.LEFT);
            pb.add(l);
            pc.add(communityTF);
            // note, name field
            nameTF = new ITKOTextField("", 20);
            l = new JLabel(Strings.get("stats.snmpi.nameL"), JLabel.LEFT);
            pb.add(l);
            pc.add(nameTF);
            // note, mib name field
            mibnameTF = new ITKOTextField("", 20);
            l = new JLabel(Strings.get("stats.snmpi.mib-nameL"), JLabel.LEFT);
            pb.add(l);
            pc.add(mibnameTF);
            // note, oid field
            oidTF = new ITKOTextField("", 20);
            l = new JLabel(Strings.get("stats.snmpi.oidL"), JLabel.LEFT);
            pb.add(l);
            pc.add(oidTF);
            l = new JLabel(Strings.get("stats.snmpi.scaleL"), JLabel.LEFT);
            scaleCombo.setEditable(false);
            // The combo is not editable, so "Auto" is selected only if it is one of
            // MetricCollector.SCALES_STRINGS.
            scaleCombo.setSelectedItem("Auto");
            pb.add(l);
            pc.add(scaleCombo);
            JPanel p3 = new JPanel(new java.awt.BorderLayout());
            JPanel p4 = new JPanel(new java.awt.BorderLayout());
            JPanel pb3 = new JPanel(new java.awt.GridLayout(1, 1, 10, 5));
            JPanel pc3 = new JPanel(new java.awt.GridLayout(1, 1, 10, 5));
            // spacer
            l = new JLabel(" ", JLabel.LEFT);
            snmpv2CB = new JCheckBox(Strings.get("stats.snmpi.snmpv"));
            snmpv2CB.setSelected(lastSNMPv2);
            pb3.add(l);
            pc3.add(snmpv2CB);
            p3.add(pb3, BorderLayout.WEST);
            p3.add(pc3, BorderLayout.CENTER);
            p4.add(p3, BorderLayout.NORTH);
            /* build the center row stuff */
            JPanel p2 = new JPanel(new java.awt.BorderLayout());
            l = new JLabel(Strings.get("stats.snmpi.descL"), JLabel.LEFT);
            descTF = new JTextArea(6, 20);
            JScrollPane jpp = new JScrollPane(descTF);
            // The description is read-only and is filled only by showObjectNode from the tree
            // selection.
            descTF.setEditable(false);
            descTF.setWrapStyleWord(true);
            descTF.setLineWrap(true);
            p2.add(l, BorderLayout.NORTH);
            p2.add(jpp, BorderLayout.CENTER);
            p2.add(p4, BorderLayout.SOUTH);
            /* add the center row stuff to the base */
            base.add(p2, BorderLayout.CENTER);
            p.add(pb, BorderLayout.WEST);
            p.add(pc, BorderLayout.CENTER);
            base.add(p, BorderLayout.NORTH);
            JPanel buttonPanel = new JPanel(
                    new java.awt.FlowLayout(FlowLayout.CENTER));
            // Ok
            JButton ok = new JButton(Strings.get("common.ok.b"));
            buttonPanel.add(ok);
            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (save()) {
                        saved = true;
                        done();
                    }
                }
            });
            JButton mibIt = new JButton(Strings.get("stats.snmpi.mibB"));
            mibIt.setToolTipText(Strings.get("stats.snmpi.walkhelp"));
            buttonPanel.add(mibIt);
            mibIt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mibIt();
                }
            });
            // walk it
            JButton walkIt = new JButton(Strings.get("stats.snmpi.walkB"));
            walkIt.setToolTipText(Strings.get("stats.snmpi.walkhelp"));
            buttonPanel.add(walkIt);
            walkIt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    walkIt();
                }
            });
            // Cancel
            JButton cancel = new JButton(Strings.get("common.cancel.b"));
            buttonPanel.add(cancel);
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    done();
                }
            });
            base.add(buttonPanel, BorderLayout.SOUTH);
            // now make a panel with the tree view as well
            JSplitPane jsp = new JSplitPane(
                    JSplitPane.HORIZONTAL_SPLIT,
                    new SNMPObjectTreeView(this),
                    base);
            jsp.setDividerLocation(175);
            // Enter and Escape act as OK and Cancel.
            ITKODialog.assignEnterEscButtons(jsp, ok, cancel);
            setContentPane(jsp);
        } catch (Exception ex) {
            // A setup failure is only logged, so the dialog may open partly built.
            cat.error(Strings.get("stats.snmpi.setupprob"), ex);
        }
    }

    /**
     * show the selected object node
     */
    public void showObjectNode(StatsNodeItem ni) {
        // Each null node attribute blanks its field, so fields from an earlier selection are not
        // left behind.
        oidTF.setText((ni.oid == null) ? "" : ni.oid);
        nameTF.setText((ni.name == null) ? "" : ni.name);
        mibnameTF.setText((ni.mibName == null) ? "" : ni.mibName);
        descTF.setText((ni.desc == null) ? "" : ni.desc);
        if (descTF.getLineCount() > 0)
            descTF.setCaretPosition(0);
        repaint();
    }

    /**
     * pick an OID from a parsed MIB
     */
    private void mibIt() {
        String oid = MibParsePanel.doParseMibGetOIDDialog(this);
        // An empty or null result, for example when the MIB dialog is cancelled, leaves the
        // current OID unchanged.
        if (!StrUtil.isEmpty(oid)) {
            oidTF.setText(oid);
        }
    }

    /**
     * walk the SNMP tree from the OID and let the user pick one
     */
    private void walkIt() {
        try {
            String oid = oidTF.getText();
            if (oid.length() == 0) {
                // With no OID given, the walk starts from the walker's default start OID.
                oid = SNMP4JWalker.DEFAULT_STARTOID;
            }

            // The port is parsed here without isEditorValid, so a non-numeric port throws and is
            // reported by the catch below. The last argument is true (SNMPv1) when the v2 checkbox
            // is unchecked.
            SNMP4JWalker w = new SNMP4JWalker(
                hostTF.getText(),
                Integer.parseInt(portTF.getText()),
                oid,
                communityTF.getText(),
                !snmpv2CB.isSelected());
            w.walkSNMPTree();
            SNMPWalkDlg dlg = new SNMPWalkDlg(frame, w.getWalkList());
            SwingMisc.showDialogBox(frame, dlg, true);
            // The OID is replaced only if the user saved a choice in the walk dialog.
            if (dlg.saved) {
                oidTF.setText(dlg.savedOID);
            }
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(
                this, title, Strings.get("stats.snmpi.badgetMsg"), tw);
        }
    }

    /**
     * dispose of this dialog
     */
    void done() {
        // Both OK and Cancel end here, so the help text set in the constructor is always cleared
        // before the dialog is disposed.
        if (helper != null) helper.clearSetHelpText();
        dispose();
    }

    /**
     * Check editor
     *
     * @return true if the editor is valid
     */
    private boolean isEditorValid() {
        // check host
        if (hostTF.getText().length() == 0) {
            LisaGuiPanel.errorMsg(
                this, title, Strings.get("stats.snmpi.needhostMsg"));
            return false;
        }
        try {
            // check port
            String s = portTF.getText();
            // An empty port and a non-numeric port both end in the same "need port" message. The
            // checks run as host, then port, then OID, and the first failure shows its message and
            // stops.
            if (s.length() == 0) {
                throw new Exception();
            }
            Integer.parseInt(s);
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(
                this, title, Strings.get("stats.snmpi.needportMsg"));
            return false;
        }
        // check oid
        if (oidTF.getText().length() == 0) {
            LisaGuiPanel.errorMsg(
                this, title, Strings.get("stats.snmpi.needoidMsg"));
            return false;
        }
        return true;
    }

    /**
     * Saves changes
     *
     * @return true if changes successfully saved
     */
    public boolean save() {
        // isEditorValid shows its own message; returning false keeps the dialog open because the
        // OK handler calls done only on true.
        if (!isEditorValid()) {
            return false;
        }
        // now find our data, save it for the caller to get after the
        // blocking call
        host = hostTF.getText();
        // Safe to parse because isEditorValid has already checked that the port parses.
        port = Integer.parseInt(portTF.getText());
        oid = oidTF.getText();
        scale = (String) scaleCombo.getSelectedItem();
        community = communityTF.getText();
        name = nameTF.getText();
        // A blank name falls back to the OID. For example, OID 1.3.6.1.2.1.1.3.0 with an empty
        // name field gives that OID string as the name.
        if (name.length() == 0) name = oid;
        snmpv1 = !snmpv2CB.isSelected();
        // save for next time
        lastHost = host;
        lastPort = port;
        lastCommunity = community;
        lastSNMPv2 = !snmpv1;
        return true;
    }
}
