/*
 * A modal Swing dialog collects one program entry: a program name, a LINK or DTP type, a region
 * and/or group, and filters that depend on the type. The constructor first builds deduplicated
 * region, LPAR, CICSplex and user-group choices from the connected agents, then lays out the form.
 * showDialog blocks until OK or Cancel, and the caller then reads the values through the getters.
 * Changing the region refills the DTP connection-name choices from connectionList. OK closes the
 * dialog only after editInput accepts the input, including a duplicate check against currentList.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.mainframe.pdu.ConnectionList;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.vse.ModuleVSE;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.WindowConstants;

public class ManuallyAddPrograms
extends JDialog
implements ActionListener {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
    private JPanel contentPanel;
    JPanel dtpFilterPanel = null;
    JPanel lnkFilterPanel = null;
    private UpperCaseTextField program;
    private JComboBox<String> programType;
    private JComboBox<String> region;
    private JComboBox<String> groupType;
    private JComboBox<String> group;
    private UpperCaseTextField lnkTransID;
    private UpperCaseTextField lnkSysID;
    private UpperCaseTextField eibTransID;
    private UpperCaseTextField userID;
    private JComboBox<String> dtpConnName;
    private JComboBox<String> dtpConnType;
    private UpperCaseTextField dtpTransID;
    private UpperCaseTextField dtpEIBTransID;
    private JLabel statusMessage;
    private JCheckBox anyRegion;
    /**
     * Existing program rows, passed unchanged to the duplicate check in editInput.
     */
    private ArrayList<ArrayList<Object>> currentList;
    /**
     * Each set below collects distinct non-blank values from the agents, and the
     * DefaultComboBoxModel after it is built from that set. Combo order therefore follows HashSet
     * iteration order, not input order.
     */
    HashSet<String> regionList = new HashSet();
    DefaultComboBoxModel<String> regionModel;
    HashSet<String> lparList = new HashSet();
    DefaultComboBoxModel<String> lparModel;
    HashSet<String> cicsplexList = new HashSet();
    DefaultComboBoxModel<String> cicsplexModel;
    HashSet<String> usergroupList = new HashSet();
    DefaultComboBoxModel<String> usergroupModel;
    HashSet<String> connNameList = new HashSet();
    DefaultComboBoxModel<String> connNameModel;
    /**
     * Connections keyed by agent. setConnectionForRegion reads it to offer connection names for
     * the agent whose ApplID matches the chosen region. It may be null, which leaves the name list
     * empty.
     */
    HashMap<SystemInformation, ArrayList<ConnectionList.Connections>> connectionList;
    /**
     * Index of the entry being edited, or -1 when a new entry is being added. It decides edit mode
     * and is forwarded to the duplicate check.
     */
    private int currentEntry = -1;
    private JButton btnOK;
    private JButton btnCancel;

    /**
     * The constants carry localized labels. Those same strings are the items of the groupType
     * combo, so every comparison against a selection compares localized text.
     */
    public static enum GroupType {
        LPAR(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Enum.01", new String[0])),
        CICSPLEX(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Enum.02", new String[0])),
        USER(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Enum.03", new String[0]));

        private final String groupType;

        private GroupType(String value) {
          this.groupType = value;
        }

        public String getValue() {
          return this.groupType;
        }

        public String getDisplayValue() {
          return this.groupType;
        }

        /**
         * Reverse lookup from a label to its constant. It returns null when no label matches, for
         * example for text in another locale.
         */
        public static GroupType getType(String value) {
            for (GroupType v : GroupType.values()) {
                if (!v.getValue().equals(value)) continue;
                return v;
            }
            return null;
        }    }

    /**
     * Localized labels for the DTP connection-type combo. getDTPConnType and setDTPConnType map
     * them to and from the protocol's own ConnectionType.
     */
    public static enum ConnectionType {
        REPLACE(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Enum.Replace", new String[0])),
        PASS_THROUGH(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Enum.PassThru", new String[0]));

        private final String connectionType;

        private ConnectionType(String value) {
          this.connectionType = value;
        }

        public String getValue() {
          return this.connectionType;
        }

        public String getDisplayValue() {
          return this.connectionType;
        }

        /**
         * Returns null when no label matches, the same as GroupType.getType.
         */
        public static ConnectionType getType(String value) {
            for (ConnectionType v : ConnectionType.values()) {
                if (!v.getValue().equals(value)) continue;
                return v;
            }
            return null;
        }
    }

    /**
     * Set only by the OK and Cancel branches of actionPerformed. It is read by showDialog after
     * the modal dialog is hidden.
     */
    private boolean okPressed = false;
    /**
     * True when an existing entry is edited. In that case the program name is locked and not
     * required in editInput.
     */
    private boolean edit = true;

    public ManuallyAddPrograms(ArrayList<SystemInformation> connectedAgents, HashMap<SystemInformation, ArrayList<ConnectionList.Connections>> connectionList, ArrayList<ArrayList<Object>> currentList) {
        // Delegates with currentEntry -1, which puts the dialog in add mode.
        this(connectedAgents, connectionList, currentList, -1);
    }

    public ManuallyAddPrograms(ArrayList<SystemInformation> connectedAgents, HashMap<SystemInformation, ArrayList<ConnectionList.Connections>> connectionList, ArrayList<ArrayList<Object>> currentList, int currentEntry) {
        this.currentList = currentList;
        this.currentEntry = currentEntry;
        this.connectionList = connectionList;
        // Must run before the filter panels are built. It creates the models the combos below use
        // and may prepare connNameModel for the first region.
        this.buildUniqueSelectionLists(connectedAgents);
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.program = new UpperCaseTextField();
        this.program.setColumns(10);
        this.programType = new JComboBox();
        // The item strings are the protocol program-type names. actionPerformed and getProgramType
        // depend on these exact strings.
        this.programType.addItem(new String(ProgramUpdate.Programs.ProgramType.LINK.toString()));
        this.programType.addItem(new String(ProgramUpdate.Programs.ProgramType.DTP.toString()));
        this.programType.addActionListener(this);
        // The region combo is editable, so a region not offered by any agent can be typed. Each
        // selection or edit fires actionPerformed, which reloads the DTP connection names.
        this.region = new JComboBox<String>(this.regionModel);
        this.region.setEditable(true);
        UpperCaseTextField ucRegion = new UpperCaseTextField();
        this.region.setEditor(ucRegion);
        this.region.addActionListener(this);
        this.anyRegion = new JCheckBox(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Checkbox.Label", new String[0]), false);
        this.anyRegion.addItemListener(new ItemListener(){

            @Override
            public void itemStateChanged(ItemEvent e) {
                // A state change of 1 is ItemEvent.SELECTED. Ticking the box blanks and locks the
                // region, so validation then needs a group. Setting the blank item also fires the
                // region action and refreshes connection names for a blank ApplID, which usually
                // yields an empty list.
                if (e.getStateChange() == 1) {
                    ManuallyAddPrograms.this.region.setEnabled(false);
                    ManuallyAddPrograms.this.region.setSelectedItem("");
                } else {
                    ManuallyAddPrograms.this.region.setEnabled(true);
                }
            }
        });
        // Starts on the LPAR model to match index 0 of groupType below.
        this.group = new JComboBox<String>(this.lparModel);
        this.group.setEditable(true);
        UpperCaseTextField ucGroup = new UpperCaseTextField();
        this.group.setEditor(ucGroup);
        this.groupType = new JComboBox();
        this.groupType.addItem(new String(GroupType.LPAR.getValue()));
        this.groupType.addItem(new String(GroupType.CICSPLEX.getValue()));
        this.groupType.addItem(new String(GroupType.USER.getValue()));
        this.groupType.setEditable(false);
        // The index is set before the listener is added, so no model swap happens during
        // construction.
        this.groupType.setSelectedIndex(0);
        this.groupType.addActionListener(this);
        this.buildLinkFilterPanel();
        this.buildDTPFilterPanel();
        this.statusMessage = new JLabel();
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        this.btnOK = new JButton(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.OK", new String[0]));
        buttonPane.add(this.btnOK);
        this.btnOK.addActionListener(this);
        this.btnCancel = new JButton(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Cancel", new String[0]));
        buttonPane.add(this.btnCancel);
        this.btnCancel.addActionListener(this);
        // Pressing Enter anywhere in the dialog triggers OK and so runs validation.
        this.getRootPane().setDefaultButton(this.btnOK);
        Dimension lnkFilterPreferred = this.lnkFilterPanel.getPreferredSize();
        Dimension dtpFilterPreferred = this.dtpFilterPanel.getPreferredSize();
        // Both filter panels share one grid cell and only one is visible. Row 8 is fixed to the
        // taller panel's height so switching the program type does not change the layout. For
        // example, heights of 120 and 135 px give a 135 px row.
        int maxFilterPanelHeight = (int)(lnkFilterPreferred.getHeight() > dtpFilterPreferred.getHeight() ? lnkFilterPreferred.getHeight() : dtpFilterPreferred.getHeight());
        // The status row is given the height of a text field, so showing or clearing an error
        // message does not resize the dialog.
        int errorMessageHeight = (int)this.program.getPreferredSize().getHeight();
        // The columns are label, gap, field, wide gap and a growing column for the companion
        // control. Odd rows after the first spacer hold content and the rest are gaps.
        FormLayout dialogLayout = new FormLayout("right:pref, 5dlu, pref, 20dlu, left:pref:grow", "1dlu, pref, 3dlu, pref, 3dlu, pref, 10dlu, " + maxFilterPanelHeight + "px, 3dlu, " + errorMessageHeight + "px, 3dlu, pref, 10dlu");
        PanelBuilder builder = new PanelBuilder(dialogLayout);
        CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();
        builder.add(new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Program.Label", new String[0])), cc.xy(1, 2));
        builder.add(this.program, cc.xy(3, 2, "f, c"));
        builder.add(this.programType, cc.xy(5, 2, "f, c"));
        builder.add(new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Region.Label", new String[0])), cc.xy(1, 4));
        builder.add(this.region, cc.xy(3, 4, "f, c"));
        builder.add(this.anyRegion, cc.xy(5, 4, "f, c"));
        builder.add(new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Group.Label", new String[0])), cc.xy(1, 6));
        builder.add(this.group, cc.xy(3, 6, "f, c"));
        builder.add(this.groupType, cc.xy(5, 6, "f, c"));
        builder.add(this.lnkFilterPanel, cc.xywh(1, 8, 5, 1, "f, t"));
        // Added to the same cell as the LINK panel and hidden at once. The initial LINK program
        // type shows the LINK filters.
        builder.add(this.dtpFilterPanel, cc.xywh(1, 8, 5, 1, "f, t"));
        this.dtpFilterPanel.setVisible(false);
        builder.add(this.statusMessage, cc.xywh(1, 10, 5, 1, "l, b"));
        builder.add(buttonPane, cc.xywh(1, 12, 5, 1, "r, b"));
        this.contentPanel = builder.getPanel();
        this.getContentPane().add(this.contentPanel, "Center");
        Dimension contentPanelSize = this.contentPanel.getPreferredSize();
        this.setResizable(false);
        this.setTitle(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Title", new String[0]));
        // The window takes the packed preferred size of the content plus 10 px of height, and
        // setResizable(false) keeps it fixed.
        this.setBounds(0, 0, (int)contentPanelSize.getWidth(), (int)contentPanelSize.getHeight() + 10);
        this.setLocationRelativeTo(null);
        this.edit = true;
        // The program name is read-only by default and becomes editable only in add mode, when
        // currentEntry is negative. An edit can therefore change filters but not the name.
        this.program.setEditable(false);
        if (this.currentEntry < 0) {
            this.edit = false;
            this.program.setEditable(true);
        }
    }

    /**
     * Builds four upper-casing text fields in a label/field grid. The grid is wrapped in a
     * one-cell outer panel that centres it and carries the titled border.
     */
    private void buildLinkFilterPanel() {
        this.lnkTransID = new UpperCaseTextField();
        this.lnkTransID.setColumns(10);
        this.lnkTransID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.LinkTrnID.ToolTip", new String[0]));
        this.lnkSysID = new UpperCaseTextField();
        this.lnkSysID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.LinkSysID.ToolTip", new String[0]));
        this.eibTransID = new UpperCaseTextField();
        this.eibTransID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.EIBTrnID.ToolTip", new String[0]));
        this.userID = new UpperCaseTextField();
        this.userID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.UserID.ToolTip", new String[0]));
        FormLayout filterLayout = new FormLayout("right:pref, 5dlu, fill:pref, 5dlu", "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");
        PanelBuilder builder = new PanelBuilder(filterLayout);
        CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();
        builder.add(new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.LinkTrnID.Label", new String[0])), cc.xy(1, 1));
        builder.add(this.lnkTransID, cc.xy(3, 1));
        builder.add(new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.LinkSysID.Label", new String[0])), cc.xy(1, 3));
        builder.add(this.lnkSysID, cc.xy(3, 3));
        builder.add(new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.EIBTrnID.Label", new String[0])), cc.xy(1, 5));
        builder.add(this.eibTransID, cc.xy(3, 5));
        builder.add(new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.UserID.Label", new String[0])), cc.xy(1, 7));
        builder.add(this.userID, cc.xy(3, 7));
        JPanel innerPanel = builder.getPanel();
        // The grow column and row let the inner form stay centred when row 8 is taller than this
        // panel.
        FormLayout linkPanelLayout = new FormLayout("pref:grow", "pref:grow");
        PanelBuilder linkPanelBuilder = new PanelBuilder(linkPanelLayout);
        CellConstraints cc2 = new CellConstraints();
        linkPanelBuilder.add(innerPanel, cc2.xy(1, 1, "c, c"));
        this.lnkFilterPanel = linkPanelBuilder.getPanel();
        // 4 and 2 are TitledBorder.LEADING and TitledBorder.TOP, which place the title at the
        // leading edge of the top border.
        this.lnkFilterPanel.setBorder(new TitledBorder(null, ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Filters.Label", new String[0]), 4, 2, null, null));
    }

    /**
     * Builds the DTP filters in the same wrapped, centred layout as the LINK panel.
     */
    private void buildDTPFilterPanel() {
        this.dtpConnName = new JComboBox();
        this.dtpConnName.setEditable(true);
        UpperCaseTextField ucConnName = new UpperCaseTextField();
        ucConnName.setColumns(10);
        this.dtpConnName.setEditor(ucConnName);
        this.dtpConnName.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.ConnName.ToolTip", new String[0]));
        // connNameModel is set here only if the constructor found connection names for the first
        // region. Otherwise the combo keeps its own empty model.
        if (this.connNameModel != null) {
            this.dtpConnName.setModel(this.connNameModel);
        }
        this.dtpConnType = new JComboBox();
        this.dtpConnType.addItem(new String(ConnectionType.REPLACE.getValue()));
        this.dtpConnType.addItem(new String(ConnectionType.PASS_THROUGH.getValue()));
        this.dtpConnType.setEditable(false);
        // REPLACE is the initial type. That matches dtpTransID starting disabled, and because the
        // index is set before the listener is added, no event fires here.
        this.dtpConnType.setSelectedIndex(0);
        this.dtpConnType.addActionListener(this);
        this.dtpConnType.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.ConnType.ToolTip", new String[0]));
        this.dtpTransID = new UpperCaseTextField();
        this.dtpTransID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.DTPTransID.ToolTip", new String[0]));
        this.dtpTransID.setEnabled(false);
        this.dtpEIBTransID = new UpperCaseTextField();
        this.dtpEIBTransID.setToolTipText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.DTPEIBTransID.ToolTip", new String[0]));
        FormLayout filterLayout = new FormLayout("right:pref, 5dlu, fill:pref, 5dlu", "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");
        PanelBuilder builder = new PanelBuilder(filterLayout);
        CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();
        builder.add(new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.ConnName.Label", new String[0])), cc.xy(1, 1));
        builder.add(this.dtpConnName, cc.xy(3, 1));
        builder.add(new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.ConnType.Label", new String[0])), cc.xy(1, 3));
        builder.add(this.dtpConnType, cc.xy(3, 3));
        builder.add(new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.DTPTransID.Label", new String[0])), cc.xy(1, 5));
        builder.add(this.dtpTransID, cc.xy(3, 5));
        builder.add(new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.DTPEIBTransID.Label", new String[0])), cc.xy(1, 7));
        builder.add(this.dtpEIBTransID, cc.xy(3, 7));
        JPanel innerPanel = builder.getPanel();
        FormLayout dtpPanelLayout = new FormLayout("pref:grow", "pref:grow");
        PanelBuilder dtpPanelBuilder = new PanelBuilder(dtpPanelLayout);
        CellConstraints cc2 = new CellConstraints();
        dtpPanelBuilder.add(innerPanel, cc2.xy(1, 1, "c, c"));
        this.dtpFilterPanel = dtpPanelBuilder.getPanel();
        this.dtpFilterPanel.setBorder(new TitledBorder(null, ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.DTP.Filters", new String[0]), 4, 2, null, null));
    }

    /**
     * The branches are independent checks on the event source rather than an else chain, and at
     * most one of them matches a given event. Programmatic setSelectedItem calls from the setters
     * also reach this method.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.btnCancel) {
            this.okPressed = false;
            this.setVisible(false);
            this.dispose();
        }
        if (e.getSource() == this.btnOK) {
            // The old error is cleared first. If validation fails, editInput sets a new message,
            // the method returns, and the dialog stays open.
            this.statusMessage.setText("");
            if (!this.editInput()) {
                return;
            }
            this.okPressed = true;
            // Hiding the modal dialog lets the setVisible(true) call in showDialog return, and it
            // then returns okPressed.
            this.setVisible(false);
            this.dispose();
        }
        if (e.getSource() == this.programType) {
            // Only the filter panel that matches the selected type is shown. Values typed into the
            // hidden panel remain in its fields.
            if (this.programType.getSelectedItem().toString().equals(ProgramUpdate.Programs.ProgramType.LINK.toString())) {
                this.dtpFilterPanel.setVisible(false);
                this.lnkFilterPanel.setVisible(true);
            }
            if (this.programType.getSelectedItem().toString().equals(ProgramUpdate.Programs.ProgramType.DTP.toString())) {
                this.lnkFilterPanel.setVisible(false);
                this.dtpFilterPanel.setVisible(true);
            }
        }
        // Swaps the group combo to the model for the chosen group type. Swapping the model
        // replaces the current group selection with that model's selected item.
        if (e.getSource() == this.groupType) {
            if (this.groupType.getSelectedItem().toString().equals(GroupType.LPAR.getValue())) {
                this.group.setModel(this.lparModel);
            }
            if (this.groupType.getSelectedItem().toString().equals(GroupType.CICSPLEX.getValue())) {
                this.group.setModel(this.cicsplexModel);
            }
            if (this.groupType.getSelectedItem().toString().equals(GroupType.USER.getValue())) {
                this.group.setModel(this.usergroupModel);
            }
        }
        if (e.getSource() == this.region) {
            // Rebuilds the DTP connection-name choices for whatever region text is now selected or
            // typed.
            this.setConnectionForRegion(this.region.getSelectedItem().toString());
        }
        if (e.getSource() == this.dtpConnType) {
            // Pass-through enables the DTP transaction ID. Replace disables and empties it, so
            // getDTPTransID returns "" for REPLACE.
            if (this.dtpConnType.getSelectedItem().toString().equals(ConnectionType.PASS_THROUGH.getDisplayValue())) {
                this.dtpTransID.setEnabled(true);
            } else if (this.dtpConnType.getSelectedItem().toString().equals(ConnectionType.REPLACE.getDisplayValue())) {
                this.dtpTransID.setEnabled(false);
                this.dtpTransID.setText("");
            }
        }
    }

    /**
     * Collects the names of every connection listed under an agent whose ApplID, after trimming,
     * equals the region after trimming, deduplicated through connNameList. The set is cleared
     * first, so names never carry over from an earlier region.
     */
    private void setConnectionForRegion(String region) {
        this.connNameList.clear();
        if (this.connectionList == null) {
            // With no connection map, the set is emptied but the combo keeps its previous model.
            return;
        }
        for (SystemInformation si : this.connectionList.keySet()) {
            if (!si.getApplID().trim().equals(region.trim()) || this.connectionList.get(si) == null) continue;
            for (ConnectionList.Connections conns : this.connectionList.get(si)) {
                this.connNameList.add(conns.getName());
            }
        }
        // While the constructor runs, dtpConnName is still null, so only connNameModel is stored,
        // and buildDTPFilterPanel installs it later. After that, the combo gets a new model each
        // time.
        if (this.connNameList.size() > 0) {
            this.connNameModel = new DefaultComboBoxModel<>(this.connNameList.toArray(new String[0]));
            if (this.dtpConnName != null) {
                this.dtpConnName.setModel(this.connNameModel);
            }
        } else if (this.dtpConnName != null) {
            this.connNameModel = new DefaultComboBoxModel<>();
            this.dtpConnName.setModel(this.connNameModel);
        }
    }

    /**
     * Blank values are skipped but stored untrimmed, so " A" and "A" stay two choices. Each
     * DefaultComboBoxModel built from a non-empty array selects its first item.
     */
    private void buildUniqueSelectionLists(ArrayList<SystemInformation> connectedAgents) {
        for (SystemInformation si : connectedAgents) {
            if (!si.getApplID().trim().isEmpty()) {
                this.regionList.add(si.getApplID());
            }
            if (!si.getLpar().trim().isEmpty()) {
                this.lparList.add(si.getLpar());
            }
            if (!si.getCicsplex().trim().isEmpty()) {
                this.cicsplexList.add(si.getCicsplex());
            }
            if (si.getUserGroup().trim().isEmpty()) continue;
            this.usergroupList.add(si.getUserGroup());
        }
        this.regionModel = new DefaultComboBoxModel<>(this.regionList.toArray(new String[0]));
        this.lparModel = new DefaultComboBoxModel<>(this.lparList.toArray(new String[0]));
        this.cicsplexModel = new DefaultComboBoxModel<>(this.cicsplexList.toArray(new String[0]));
        this.usergroupModel = new DefaultComboBoxModel<>(this.usergroupList.toArray(new String[0]));
        if (this.regionList.size() > 0) {
            // Uses the same first element that regionModel selects, so the initial connection
            // names match the region shown at start-up.
            this.setConnectionForRegion(this.regionList.toArray(new String[0])[0]);
        }
    }

    /**
     * The checks run in order and the first failure sets its message, moves focus and returns
     * false. A new entry needs a program name, and at least one of region or group must be
     * non-blank.
     */
    private boolean editInput() {
        if (!this.edit && this.program.getText().trim().isEmpty()) {
            this.statusMessage.setText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Error.01", new String[0]));
            this.program.requestFocus();
            return false;
        }
        if (this.region.getSelectedItem() == null || this.region.getSelectedItem().toString().trim().isEmpty()) {
            // With Any Region ticked the region is "", so a group is required. For example, region
            // "" with group "" fails, while region "" with group "PLEX1" passes.
            if (this.group.getSelectedItem() == null || this.group.getSelectedItem().toString().trim().isEmpty()) {
                this.statusMessage.setText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Error.02", new String[0]));
                this.region.requestFocus();
                return false;
            }
        }
        // Compares the entered program, type, region, group and group type against currentList and
        // passes currentEntry, which is -1 when adding.
        boolean dupe = CICSProtocolHandler.checkForDuplicates(this.currentList, this.getProgram(), this.getProgramType(), this.getRegion(), this.getGroup(), this.getGroupType(), this.currentEntry);
        if (dupe) {
            this.statusMessage.setText(ModuleVSE.resources.get("Mainframe.CICSLink.ManualAdd.Error.03", new String[0]));
            this.region.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * setVisible on an application-modal dialog blocks until it is hidden. The result is true only
     * if OK passed validation, and field values stay readable after dispose.
     */
    public boolean showDialog() {
        this.setVisible(true);
        return this.okPressed;
    }

    public String getProgram() {
        return this.program.getText().trim();
    }

    public void setProgram(String program) {
        // Trims the value before storing it. Like every setter here, it calls trim on its
        // argument.
        this.program.setText(program.trim());
    }

    public String getProgramType() {
        return (String) this.programType.getSelectedItem();
    }

    public void setProgramType(String programType) {
        // The setters of combo-backed fields fire actionPerformed even when the selection does not
        // change. This one switches the visible filter panel.
        this.programType.setSelectedItem(programType.trim());
    }

    public String getRegion() {
        // Returned untrimmed. The value is "" when Any Region is ticked.
        return (String)this.region.getSelectedItem();
    }

    public void setRegion(String region) {
        // This fires the region action and so replaces the connection-name model. Call it before
        // setDTPConnName, or the chosen name is overwritten.
        this.region.setSelectedItem(region.trim());
    }

    public String getGroup() {
        // Returns null when no group is selected, otherwise the trimmed selection.
        if (this.group == null || this.group.getSelectedItem() == null) {
            return null;
        }
        return this.group.getSelectedItem().toString().trim();
    }

    public void setGroup(String group) {
        // Call this after setGroupType, because changing the group type swaps the group model and
        // replaces the selection.
        this.group.setSelectedItem(group.trim());
    }

    public String getGroupType() {
        return (String) this.groupType.getSelectedItem();
    }

    public void setGroupType(GroupType group) {
        // A null or blank type falls back to LPAR. The selection fires the group-type action,
        // which installs the matching model.
        if (group == null || group.getValue() == null || group.getValue().trim().isEmpty()) {
            this.groupType.setSelectedItem(GroupType.LPAR.getValue());
            return;
        }
        this.groupType.setSelectedItem(group.getValue());
    }

    public String getLnkTransID() {
        return this.lnkTransID.getText().trim();
    }

    public void setLnkTransID(String lnkTransID) {
        this.lnkTransID.setText(lnkTransID.trim());
    }

    public String getLnkSysID() {
        return this.lnkSysID.getText().trim();
    }

    public void setLnkSysID(String lnkSysID) {
        this.lnkSysID.setText(lnkSysID.trim());
    }

    public String getEIBTransID() {
        return this.eibTransID.getText().trim();
    }

    public void setEIBTransID(String eibTransID) {
        this.eibTransID.setText(eibTransID.trim());
    }

    public String getUserID() {
        return this.userID.getText().trim();
    }

    public void setUserID(String userID) {
        this.userID.setText(userID.trim());
    }

    public String getDTPConnName() {
        return (String)this.dtpConnName.getSelectedItem();
    }

    public void setDTPConnName(String connName) {
        this.dtpConnName.setSelectedItem(connName.trim());
    }

    public ProgramUpdate.Programs.DTPProgramFilters.ConnectionType getDTPConnType() {
        // Maps the localized label back to the protocol enum. It returns null only if neither
        // label matches.
        if (((String)this.dtpConnType.getSelectedItem()).equals(ConnectionType.REPLACE.getDisplayValue())) {
            return ProgramUpdate.Programs.DTPProgramFilters.ConnectionType.REPLACE;
        }
        if (((String)this.dtpConnType.getSelectedItem()).equals(ConnectionType.PASS_THROUGH.getDisplayValue())) {
            return ProgramUpdate.Programs.DTPProgramFilters.ConnectionType.PASS_THROUGH;
        }
        return null;
    }

    public void setDTPConnType(ProgramUpdate.Programs.DTPProgramFilters.ConnectionType connType) {
        // Null is treated as REPLACE. Selecting REPLACE fires the action that disables and empties
        // the DTP transaction ID, so set the type before setDTPTransID.
        if (connType == null) {
            this.dtpConnType.setSelectedItem(ConnectionType.REPLACE.getValue());
        } else if (connType.equals(ProgramUpdate.Programs.DTPProgramFilters.ConnectionType.REPLACE)) {
            this.dtpConnType.setSelectedItem(ConnectionType.REPLACE.getValue());
        } else if (connType.equals(ProgramUpdate.Programs.DTPProgramFilters.ConnectionType.PASS_THROUGH)) {
            this.dtpConnType.setSelectedItem(ConnectionType.PASS_THROUGH.getValue());
        }
    }

    public String getDTPTransID() {
        // Returns "" whenever REPLACE is selected, since that selection clears the field.
        return this.dtpTransID.getText().trim();
    }

    public void setDTPTransID(String transID) {
        this.dtpTransID.setText(transID.trim());
    }

    public String getDTPEIBTransID() {
        // The trimmed DTP EIB transaction ID. Unlike the DTP transaction ID, this field stays
        // enabled for both connection types.
        return this.dtpEIBTransID.getText().trim();
    }

    public void setDTPEIBTransID(String eibTransID) {
        this.dtpEIBTransID.setText(eibTransID.trim());
    }
}
