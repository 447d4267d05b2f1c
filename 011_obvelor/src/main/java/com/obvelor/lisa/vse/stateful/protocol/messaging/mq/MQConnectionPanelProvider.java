/*
 * Holds the Swing widgets for an MQ connection (host, port, channel, queue manager, CCID, exits,
 * user, password, queue manager override and an environment property table) and builds the panels
 * that show them. getMQConnectionPanel builds a bottom-tabbed panel with a standard tab and an
 * advanced tab whose inner tabs hold the environment table and the exit fields. readFromProperties
 * and writeToProperties copy values between the widgets and MQDestinationProperties. The
 * environment table is created lazily by makeMqEnvPropsPanel, so the panel must be built before
 * setEnabled, readFromProperties or writeToProperties. The table's default rows depend on the
 * protocol handler's recording mode.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.jms.mq.MQJavaEngine;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RecordingMode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Provides the MQ connection settings panels and copies their values to and from
 * {@link MQDestinationProperties}.
 */
public class MQConnectionPanelProvider {
    /**
     * May be null; displayMqEnvPropertiesPanel then falls back to defaults, but writeToProperties
     * calls it without a check.
     */
    private final MQProtocolHandler protocolHandler;
    /**
     * Each connection combo has its own prefill key and is seeded with the JVM system properties
     * and the LisaPrefs object.
     */
    protected PrefillCombo mqHostCB = new PrefillCombo("MQHOST_PFC_KEY", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected PrefillCombo mqPortCB = new PrefillCombo("MQPORT_PFC_KEY", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected PrefillCombo mqChannelCB = new PrefillCombo("MQCHANNEL_PFC_KEY", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected PrefillCombo mqQManagerCB = new PrefillCombo("MQQMANAGER_PFC_KEY", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected PrefillCombo mqCCIDCB = new PrefillCombo("MQCCID_PFC_KEY", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    /**
     * The three exit combos pass ClientUtils.FW_LARGE as an extra first constructor argument.
     */
    protected PrefillCombo mqSecurityExitCB = new PrefillCombo(ClientUtils.FW_LARGE, "MQSECURITYEXIT_PFC_KEY", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected PrefillCombo mqSendExitCB = new PrefillCombo(ClientUtils.FW_LARGE, "MQSENDEXIT_PFC_KEY", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected PrefillCombo mqReceiveExitCB = new PrefillCombo(ClientUtils.FW_LARGE, "MQRECEIVEEXIT_PFC_KEY", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected JButton exitsB = new JButton(ModuleLegacy.resources.get("jms.editor.mq.exitBL"));
    /**
     * Null until makeMqEnvPropsPanel first runs.
     */
    protected ParametersJTablePanel mqENVPropertiesTable;
    /**
     * The user combo shares a prefill key with the JNDI user fields and is given no system
     * properties.
     */
    protected PrefillCombo userCB = new PrefillCombo("lisa.prefill.jndiServerUsers", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected JPasswordField passwordTF = new JPasswordField(8);
    /**
     * Built with a shorter constructor than the other combos and no system properties.
     */
    protected PrefillCombo mqQMOverrideCB = new PrefillCombo("JMSNodeEditor.mqQMOverride", null, LisaPrefs.getLisaPrefsObj(), true, null);

    protected MQConnectionPanelProvider(MQProtocolHandler protocolHandler) {
        this.protocolHandler = protocolHandler;
    }

    /**
     * Builds the tab panels afresh on each call, but the environment table is reused across calls.
     */
    protected JPanel getMQConnectionPanel() {
        JTabbedPane connTabs = new JTabbedPane(JTabbedPane.BOTTOM);
        // Standard properties panel
        GridPanel gp = new GridPanel();
        gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqHostL"), mqHostCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqPortL"), mqPortCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqChannelL"), mqChannelCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqQManagerL"), mqQManagerCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqCCIDL"), mqCCIDCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.jndiuserL"), userCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.jndipwdL"), passwordTF);
        gp.add(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.6"), mqQMOverrideCB.getComponent());
        JPanel out = new JPanel(new BorderLayout(0, 0));
        connTabs.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardPanel.str.2"), new JScrollPane(gp.getPanel()));
        // Building the advanced tab runs makeMqEnvPropsPanel, so the environment table exists from
        // here on.
        connTabs.add(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.5"), getTabbedAdvancedConnSettings());
        out.add(connTabs, BorderLayout.CENTER);
        // Fills the table with defaults again; any call to this method replaces table rows, so
        // readFromProperties must come after the panel is built for stored values to show.
        displayMqEnvPropertiesPanel();

        return out;
    }

    protected JTabbedPane getTabbedAdvancedConnSettings() {
        JTabbedPane jtp = new JTabbedPane();
        jtp.add(ModuleLegacy.resources.get("jms.editor.mq.envpropsL"), makeMqEnvPropsPanel());
        jtp.add(ModuleLegacy.resources.get("jms.editor.mq.exitsborderL"), getMQExitsPanel());

        return jtp;
    }

    protected JPanel getMQExitsPanel() {
        GridPanel gp = new GridPanel();
        gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqSecurityExitL"), mqSecurityExitCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqSendExitL"), mqSendExitCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqReceiveExitL"), mqReceiveExitCB.getComponent());

        // The grid sits in hold2's NORTH slot so it keeps its preferred height at the top instead
        // of stretching to fill the tab.
        JPanel hold3 = new JPanel(new BorderLayout(0, 0));
        JPanel hold2 = new JPanel(new BorderLayout(0, 0));
        hold3.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.mq.exitsborderL")), BorderLayout.NORTH);
        hold2.add(gp.getPanel(), BorderLayout.NORTH);

        hold3.add(hold2, BorderLayout.CENTER);
        return hold3;
    }

    protected JPanel makeMqEnvPropsPanel() {
        JPanel p = new JPanel(new BorderLayout(0, 0));
        p.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.mqenvpropstitle")), BorderLayout.NORTH);
        // Created once and kept, so later calls put the same table and its edits into the new
        // panel.
        if (mqENVPropertiesTable == null) {
            mqENVPropertiesTable = new ParametersJTablePanel(false);
            mqENVPropertiesTable.setPopupCommandsEnabled(true);
        }
        p.add(mqENVPropertiesTable, BorderLayout.CENTER);
        displayMqEnvPropertiesPanel();

        return p;
    }

    /**
     * Replaces the whole table content with MQJavaEngine defaults; does nothing before the table
     * exists.
     */
    protected void displayMqEnvPropertiesPanel() {
        if (mqENVPropertiesTable != null) {
            ParameterList pl;

            if (protocolHandler != null) {
                RecordingMode mode = protocolHandler.getRecordingMode();
                // Passes true only for NON_DESTRUCTIVE; any other mode, including null, gives
                // false.
                pl = MQJavaEngine.buildDefaultParameterList(mode == RecordingMode.NON_DESTRUCTIVE);
            } else {
                // Without a protocol handler the defaults are built as for non-destructive
                // recording.
                pl = MQJavaEngine.buildDefaultParameterList(true);
            }

            mqENVPropertiesTable.setParameters(pl);
        }
    }

    /**
     * The environment table is used without a null check, so the panel must already have been
     * built.
     */
    public void setEnabled(boolean enabled) {
        mqHostCB.setEnabled(enabled);
        mqPortCB.setEnabled(enabled);
        mqChannelCB.setEnabled(enabled);
        mqQManagerCB.setEnabled(enabled);
        mqCCIDCB.setEnabled(enabled);

        mqSecurityExitCB.setEnabled(enabled);
        mqSendExitCB.setEnabled(enabled);
        mqReceiveExitCB.setEnabled(enabled);
        exitsB.setEnabled(enabled);
        userCB.setEnabled(enabled);
        passwordTF.setEnabled(enabled);
        mqQMOverrideCB.setEnabled(enabled);
        mqENVPropertiesTable.setEnabled(enabled);
    }

    /**
     * mqdp must not be null; its environment list is cloned, so edits in the table do not change
     * mqdp until writeToProperties runs. When that list is null, the table keeps its current rows,
     * such as the defaults.
     */
    public void readFromProperties(MQDestinationProperties mqdp) {
        mqHostCB.setText(mqdp.getHost());
        mqPortCB.setText(mqdp.getPort());
        mqChannelCB.setText(mqdp.getChannel());
        mqQManagerCB.setText(mqdp.getQManager());
        mqCCIDCB.setText(mqdp.getCCID());
        mqSecurityExitCB.setText(mqdp.getSecurityExit());
        mqSendExitCB.setText(mqdp.getSendExit());
        mqReceiveExitCB.setText(mqdp.getReceiveExit());
        userCB.setText(mqdp.getUser());
        passwordTF.setText(mqdp.getPassword());
        mqQMOverrideCB.setText(mqdp.getOverrideQMan());

        if (mqdp.getEnvironmentProperties() != null) {
            mqENVPropertiesTable.setParameters((ParameterList) mqdp.getEnvironmentProperties().clone());
        }
    }

    /**
     * The connection mode comes from the protocol handler rather than a widget, so the handler
     * must not be null. The password char array becomes a String, and the environment list is read
     * from the table model.
     */
    public void writeToProperties(MQDestinationProperties mqdp) {
        mqdp.setHost(mqHostCB.getText());
        mqdp.setPort(mqPortCB.getText());
        mqdp.setChannel(mqChannelCB.getText());
        mqdp.setQManager(mqQManagerCB.getText());
        mqdp.setCCID(mqCCIDCB.getText());
        mqdp.setSecurityExit(mqSecurityExitCB.getText());
        mqdp.setSendExit(mqSendExitCB.getText());
        mqdp.setReceiveExit(mqReceiveExitCB.getText());
        mqdp.setUser(userCB.getText());
        mqdp.setPassword(new String(passwordTF.getPassword()));
        mqdp.setOverrideQMan(mqQMOverrideCB.getText());
        mqdp.setConnectionMode(protocolHandler.getConnectionType());
        mqdp.setEnvironmentProperties(mqENVPropertiesTable.getTableModel().getParameters());
    }
}
