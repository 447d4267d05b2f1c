/*
 * Shows a JCoDestinationAsset as an editable Swing form and writes the edits back into it.
 * getComponent builds the panel once through a grid manager, and setUpGUI creates the inputs and
 * loads the asset's current values. Two sub-grids hold the fields for each server type, and the
 * radio buttons switch which one is visible. hasChanged, isEditorValid and updatePayload then read
 * the inputs, so they need setUpGUI to have run first. The advanced-settings table is made in the
 * constructor, filled from the asset, shown in a cached dialog and copied back in updatePayload.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

import org.apache.commons.lang.StringUtils;

/**
 * JCo Destination Asset Editor Plugin
 */
public class JCoDestinationAssetEditorPlugin implements SpecPayloadEditorPlugin {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    /**
     * Asset being edited: it is read in setUpGUI, hasChanged and displayAdvancedConnSettingsPanel,
     * and updatePayload writes into it.
     */
    private JCoDestinationAsset destAsset;
    /**
     * Fixed at construction and applied in addToGrid, where true disables every input.
     */
    private boolean readOnly;
    /**
     * Panel cached by getComponent, so the grid and its inputs are built only once per plugin.
     */
    private JPanel panel;

    private MutableGrid<Component> serverGrid;
    /**
     * Holds only the system number row and is visible only while the application server button is
     * selected.
     */
    private MutableGrid<Component> sysNumSubGrid;
    /**
     * Holds the R/3 name and group rows and is visible only while the message server button is
     * selected.
     */
    private MutableGrid<Component> r3NameNumSubGrid;

    private JPanel serverType;
    private ButtonGroup serverTypeBG;
    private JRadioButton appServerRB;
    private JRadioButton msgServerRB;

    private PrefillCombo hostCB;
    private PrefillCombo sysnrCB;
    private PrefillCombo r3NameCB;
    private PrefillCombo groupCB;
    private PrefillCombo userCB;
    private JPasswordField passwordCB;
    private PrefillCombo clientCB;
    
    private JPanel optionsP;
    
    private ParametersJTablePanel advancedConnSettingsTable;
    
    public JCoDestinationAssetEditorPlugin(JCoDestinationAsset asset, boolean ro) {
        destAsset = asset;
        readOnly = ro;
        
        // The table starts empty and is filled at once by displayAdvancedConnSettingsPanel below.
        // Adding and removing are switched off, so only the rows loaded from the asset appear in
        // it.
        advancedConnSettingsTable = new ParametersJTablePanel(new ParameterList(), true, true, true);
        advancedConnSettingsTable.setCanAddRemove(false);
        advancedConnSettingsTable.setPopupCommandsEnabled(false);

        displayAdvancedConnSettingsPanel();
    }
    
    /**
     * setup and layout components.
     */
    protected void setUpGUI(MutableGrid<Component> grid, boolean ro) {
        serverGrid = grid;

        serverType = new JPanel(new FlowLayout(FlowLayout.LEFT));
        appServerRB = new JRadioButton(ModuleESB.resources.get("sap.jco.base.app.server"));
        msgServerRB = new JRadioButton(ModuleESB.resources.get("sap.jco.base.msg.server"));
        serverTypeBG = new ButtonGroup();
        serverTypeBG.add(appServerRB);
        serverTypeBG.add(msgServerRB);
        // Both radio buttons share one listener, and onServerTypeChange tells them apart by the
        // event source.
        java.awt.event.ActionListener serverTypeListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                onServerTypeChange(ev);
            }
        };
        appServerRB.addActionListener(serverTypeListener);
        msgServerRB.addActionListener(serverTypeListener);
        serverType.add(appServerRB);
        serverType.add(msgServerRB);
        
        // Each combo gets its own LisaPrefs key, made from this class name plus a field suffix
        // such as ".host1". This keeps the prefilled entries for each field separate.
        hostCB = new PrefillCombo(getClass().getName() + ".host1", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
        sysnrCB = new PrefillCombo(getClass().getName() + ".sysnr", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
        r3NameCB = new PrefillCombo(getClass().getName() + ".r3Name", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
        groupCB = new PrefillCombo(getClass().getName() + ".group", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
        userCB = new PrefillCombo(getClass().getName() + ".user", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
        // The password uses a plain JPasswordField, so its value is read with getPassword and
        // turned into a String wherever it is compared or saved.
        passwordCB = new JPasswordField();
        clientCB = new PrefillCombo(getClass().getName() + ".client", null, null, LisaPrefs.getLisaPrefsObj(), true, null);

        // The button only opens the advanced-settings dialog; the table edits reach the asset
        // later, in updatePayload.
        JButton advancedConnSettingsB = new JButton(ModuleESB.resources.get("sap.jco.base.advanced"));
        advancedConnSettingsB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doAdvancedConnPropsDialog();
            }
        });
        optionsP = new JPanel();
        optionsP.add(advancedConnSettingsB);
        
        // Rows appear in the order they are added, and the first cell of each is left null. The
        // sub-grids are created between the host and user rows, so their rows sit there and can be
        // hidden as a block.
        serverGrid.add(ModuleESB.resources.get("sap.jco.base.server.type.col"), new Component[]{null, serverType});
        serverGrid.add(ModuleESB.resources.get("sap.jco.base.host.col"), new Component[]{null, hostCB.getComponent()});
        sysNumSubGrid = serverGrid.subGrid();
        sysNumSubGrid.add(ModuleESB.resources.get("sap.jco.base.sys.number.col"), new Component[]{null, sysnrCB.getComponent()});
        r3NameNumSubGrid = serverGrid.subGrid();
        r3NameNumSubGrid.add(ModuleESB.resources.get("sap.jco.base.r3.name.col"), new Component[]{null, r3NameCB.getComponent()});
        r3NameNumSubGrid.add(ModuleESB.resources.get("sap.jco.base.group.col"), new Component[]{null, groupCB.getComponent()});
        serverGrid.add(ModuleESB.resources.get("sap.jco.base.user.col"), new Component[]{null, userCB.getComponent()});
        serverGrid.add(ModuleESB.resources.get("sap.jco.base.password.col"), new Component[]{null, passwordCB});
        serverGrid.add(ModuleESB.resources.get("sap.jco.base.client.col"), new Component[]{null, clientCB.getComponent()});
        serverGrid.add("", new Component[]{null, optionsP});

        // In read-only mode every input and the advanced button are disabled, but the values below
        // are still loaded for display.
        appServerRB.setEnabled(!ro);
        msgServerRB.setEnabled(!ro);
        hostCB.setEnabled(!ro);
        sysnrCB.setEnabled(!ro);
        r3NameCB.setEnabled(!ro);
        groupCB.setEnabled(!ro);
        userCB.setEnabled(!ro);
        passwordCB.setEnabled(!ro);
        clientCB.setEnabled(!ro);
        advancedConnSettingsB.setEnabled(!ro);

        String sysNumbr = destAsset.getSysnr();
        String r3_Name = destAsset.getR3Name();
        // Picks the server type from stored values. Both null (a fresh asset) or a non-empty
        // system number means application server. For example, sysnr "00" gives application
        // server, while sysnr "" with r3Name "PRD" gives message server. sysnr "" with r3Name null
        // also gives message server, because the first test needs both to be null.
        boolean isAppServer = (sysNumbr == null && r3_Name == null) || !StringUtils.isEmpty(sysNumbr);
        appServerRB.setSelected(isAppServer);
        msgServerRB.setSelected(!isAppServer);
        sysNumSubGrid.setVisible(isAppServer);
        r3NameNumSubGrid.setVisible(!isAppServer);
        
        if (isAppServer) {
            // The sub-grids are already shown above, since doClick does nothing on a disabled
            // (read-only) button; when enabled it fires the action listener as well.
            appServerRB.doClick();
            // Only the fields of the selected type are loaded; the other type's combos stay blank.
            hostCB.setText(destAsset.getHost());
            sysnrCB.setText(destAsset.getSysnr());
        } else {
            msgServerRB.doClick();
            hostCB.setText(destAsset.getHost());
            r3NameCB.setText(destAsset.getR3Name());        
            groupCB.setText(destAsset.getGroup());        
        }
        // User, password and client are shared by both server types, so they are loaded in every
        // case.
        userCB.setText(destAsset.getUser());        
        passwordCB.setText(destAsset.getPassword());        
        clientCB.setText(destAsset.getClient());        
    }

    /**
     * Called for clicks on either radio button, and also by the doClick calls in setUpGUI when the
     * buttons are enabled. Because the two sub-grids toggle in opposite directions, exactly one of
     * them is visible.
     */
    private void onServerTypeChange(ActionEvent event) {
        boolean appServerSelected = event.getSource() == appServerRB;
        sysNumSubGrid.setVisible(appServerSelected);
        r3NameNumSubGrid.setVisible(!appServerSelected);
    }
    
    /* BEGIN ADVANCED CONNECTION PROPS SUPPORT */

    protected JDialog advancedConnSettingsJD = null;

    /**
     * The dialog is built on first use and then reused, so the same table, and any edits still in
     * it, appear each time it opens. The OkCancelPanel listener only disposes the dialog; the
     * table contents are kept.
     */
    private void doAdvancedConnPropsDialog() {
        if (advancedConnSettingsJD == null) {
            advancedConnSettingsJD = new JDialog(LisaFrame.getMe());
            OkCancelPanel ok = new OkCancelPanel(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    advancedConnSettingsJD.dispose();
                }
            });
            ITKODialog.addEnterToButton(ok.getOk());
            ITKODialog.addEscToButton(ok.getCancel());
            advancedConnSettingsJD.getContentPane().add(makeadvancedConnSettingsPanel(), BorderLayout.CENTER);
            advancedConnSettingsJD.getContentPane().add(ok, BorderLayout.SOUTH);
        }
        // Each call shows the cached dialog again; the table is not reloaded from the asset here.
        SwingMisc.showDialogBox(null, advancedConnSettingsJD, true);
    }
    
    private JPanel makeadvancedConnSettingsPanel() {
        JPanel p = new JPanel(new BorderLayout(0, 0));
        p.add(ClientUtils.getTitlePanel(ModuleESB.resources.get("sap.jco.base.adv.conn.prop")), BorderLayout.NORTH);
        p.add(advancedConnSettingsTable, BorderLayout.CENTER);
        // Reloads the table from the asset's current advanced settings when the dialog panel is
        // first built. Edits made after that stay in the table until updatePayload saves them.
        displayAdvancedConnSettingsPanel();
        return p;
    }
    
    protected void displayAdvancedConnSettingsPanel() {
        if (advancedConnSettingsTable != null) {
            // The true argument is passed both here and in updatePayload and hasChanged, so all
            // three read or write the settings in the same way.
            advancedConnSettingsTable.setParameters(destAsset.getAdvancedConnSettings(true));
        }
    }

    /* END ADVANCED CONNECTION PROPS SUPPORT */

    /*************
     * Interface
     *************/

    /** not used. */
    public JComponent getOuterControl(boolean hasChanged) { return null; }

    /** not used. */
    @Override
    public void assetContextChanged(AssetContext ac) {}

    /** not used. */
    public void setPro(boolean isPro) {}
    
    /**
     * Fills the grid from the manager and loads the asset values; it is called by getComponent
     * with a fresh DefaultMutableGridManager.
     */
    public void addToGrid(MutableGridManager mgm) {
        MutableGrid<Component> mg = mgm.getGrid();
        setUpGUI(mg, readOnly);
    }

    /** return the JComponent */
    @Override
    public JComponent getComponent(boolean compact) {
        if (panel == null) {
            DefaultMutableGridManager mgm = new DefaultMutableGridManager(); 
            addToGrid(mgm);
            panel = mgm.getPanel();
        }
        return panel;
    }

    @Override
    public boolean hasChanged() {
        // The password is turned into a String so stringEquals can compare it like the other
        // fields.
        String pwd = new String(passwordCB.getPassword());
        
        // Fields of the unselected server type are compared as "", which matches the "" that
        // updatePayload stores for them. For example, in application server mode an asset r3Name
        // of null still compares equal to "". The advanced settings are compared by the strings
        // that SAPUtils builds from the table and from the asset.
        return !stringEquals(hostCB.getText(), destAsset.getHost()) ||
                !stringEquals(appServerRB.isSelected() ? sysnrCB.getText() : "", destAsset.getSysnr()) ||
                !stringEquals(appServerRB.isSelected() ? "" : r3NameCB.getText(), destAsset.getR3Name()) ||
                !stringEquals(appServerRB.isSelected() ? "" : groupCB.getText(), destAsset.getGroup()) ||
                !stringEquals(userCB.getText(), destAsset.getUser()) ||
                !stringEquals(pwd, destAsset.getPassword()) ||
                !stringEquals(clientCB.getText(), destAsset.getClient()) ||
                !SAPUtils.getClientAdvancedConnectionPropertiesString(advancedConnSettingsTable.getTableModel().getParameters()).equals(SAPUtils.getClientAdvancedConnectionPropertiesString(destAsset.getAdvancedConnSettings(true)));
    }

    @Override
    public String isEditorValid() {
        // Builds a comma-separated list of empty required fields, checking only the fields that
        // belong to the selected server type.
        String missing = "";
        if (StrUtil.isEmpty(hostCB.getText())) {
            missing = ModuleESB.resources.get("sap.jco.base.host"); 
        }
        if (appServerRB.isSelected()) {
            if (StrUtil.isEmpty(sysnrCB.getText())) {
                missing += (missing.isEmpty() ? "" : ", ") + ModuleESB.resources.get("sap.jco.base.sys.number"); //$NON-NLS-2$
            }
        } else {
            if (StrUtil.isEmpty(r3NameCB.getText())) {
                missing += (missing.isEmpty() ? "" : ", ") + ModuleESB.resources.get("sap.jco.base.r3.name"); //$NON-NLS-2$
            }
            if (StrUtil.isEmpty(groupCB.getText())) {
                missing += (missing.isEmpty() ? "" : ", ") + ModuleESB.resources.get("sap.jco.base.group"); //$NON-NLS-2$
            }
        }
        if (StrUtil.isEmpty(userCB.getText())) {
            missing += (missing.isEmpty() ? "" : ", ") + ModuleESB.resources.get("sap.jco.base.user"); //$NON-NLS-2$ 
        }
        if (StrUtil.isEmpty(new String(passwordCB.getPassword()))) {
            missing += (missing.isEmpty() ? "" : ", ") + ModuleESB.resources.get("sap.jco.base.password"); //$NON-NLS-2$ 
        }
        if (StrUtil.isEmpty(new String(clientCB.getText()))) {
            missing += (missing.isEmpty() ? "" : ", ") + ModuleESB.resources.get("sap.jco.base.client"); //$NON-NLS-2$ 
        }
        // Returns null when nothing is missing. Otherwise it returns the missing-value text
        // followed by the list; for example, an empty host and user give that text plus the host
        // label, ", " and the user label.
        return missing.isEmpty() ? null : ModuleESB.resources.get("sap.jco.base.missing.value") + missing;
    }

    @Override
    public void updatePayload() {
        // Writes every input back into the asset. The fields of the unselected server type are set
        // to "", so the next setUpGUI picks the same type from the asset.
        destAsset.setHost(hostCB.getText());
        if (appServerRB.isSelected()) {
            destAsset.setSysnr(sysnrCB.getText());
            destAsset.setR3Name("");
            destAsset.setGroup("");
        } else {
            destAsset.setSysnr("");
            destAsset.setR3Name(r3NameCB.getText());
            destAsset.setGroup(groupCB.getText());
        }
        destAsset.setUser(userCB.getText());
        destAsset.setPassword(new String(passwordCB.getPassword()));
        destAsset.setClient(clientCB.getText());
        // Copies the table rows back into the asset, including rows never shown if the dialog was
        // not opened, since the table was filled in the constructor.
        if (advancedConnSettingsTable != null) {
            destAsset.setAdvancedConnSettings(advancedConnSettingsTable.getTableModel().getParameters(), true);
        }
    }
    
    private static boolean stringEquals(String s1, String s2) {
        // Two values count as equal when both are empty by StrUtil.isEmpty; otherwise
        // String.equals decides.
        return StrUtil.isEmpty(s1) ? StrUtil.isEmpty(s2) : s1.equals(s2);
    }
}
