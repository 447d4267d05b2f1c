/*
 * Wizard step where the user picks a capture file and a transport protocol, configures that
 * protocol in a nested wizard, and has both written to a VSFromPCAPTransportProtocol on save. The
 * transportProtocol field is the shared state. It is seeded from the VSFromPCAPTransportProtocol
 * in configureUI(), cleared by the protocol combo when the selection stops matching it, created or
 * kept by the Configure button, used by activate() to select the combo entry, and required to be
 * non-null by isEditorValid(). save() runs isEditorValid() first and only then converts the path
 * and stores the file and the protocol.
 */
package com.obvelor.lisa.vse.stateful.protocol.pcap;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

/**
 * Default recorder wizard step (panel) to enter PCAP file to be used.
 *
 */
public class VSFromPCAPDefinitionsPanel extends WizardStep implements ActionListener {

    /**
     * Preference key under which the file combo keeps its earlier entries; save() adds the current
     * text to them.
     */
    private static final String PCAP_PREFILL_KEY = "vse.pcap.file.key";

    /**
     * Protocol chosen and configured in this step; null means none is ready, which makes
     * isEditorValid() fail.
     */
    private TransportProtocol transportProtocol;
    private VSFromPCAPTransportProtocol pcapTransportProtocol;
    /**
     * Used only in isEditorValid() to resolve property references in the typed path before the
     * path is checked.
     */
    private RecordingWizard wizard;

    /**
     * Static, so every instance of this step shares one header message.
     */
    private static final TextMessage header = new TextMessage(
            ModuleLegacy.resources.get("vse.recorder.frompcap.cnxn.header"), 
            true);

    private PrefillCombo pcapCombo;
    private JComboBox protocol;
    private JButton configure;

    /**
     * Create instance of WizardStep.
     *
     * @param wizard attached wizard
     */
    public VSFromPCAPDefinitionsPanel(RecordingWizard wizard,
                                      VSFromPCAPTransportProtocol pcapTransportProtocol) {
        this.pcapTransportProtocol = pcapTransportProtocol;
        this.wizard = wizard;
        configureUI();
    }

    /**
     * Configure ui control.
     */
    protected void configureUI() {
        this.setLayout(new ExpressionLayout());
        this.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

        JPanel content = this.createPanel(new ExpressionLayout("PCAPDefinitionsPanel"),
                false);

        this.pcapCombo = new PrefillCombo(PCAP_PREFILL_KEY, null, null,
                                                    LisaPrefs.getLisaPrefsObj(), 
                                                    false,
                                                    null);
        this.pcapCombo.addAction(
                ModuleLegacy.resources.get("vse.recorder.pcap.browse.fs"), 
                ModuleLegacy.resources.getIcon("icon.browse"),
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String title = ModuleLegacy.resources.get("vse.recorder.pcap.chooser.title");
                        File pcapDataFile = LisaBrowseForStreamButton
                                .browseForFileOrDirectory(title, 
                                                          VSFromPCAPDefinitionsPanel.this.pcapCombo.getText(),
                                                          VSFromPCAPDefinitionsPanel.this.pcapCombo.getComponent());
                        // Only a regular file replaces the combo text; a null result or a chosen
                        // directory leaves the text as it was.
                        if (pcapDataFile != null && pcapDataFile.isFile()) {
                            String path = pcapDataFile.getAbsolutePath();
                            if (StringUtils.isNotBlank(path)) {
                                VSFromPCAPDefinitionsPanel.this.pcapCombo.setText(path);
                            }
                        }
                    }
                });
        ProtocolInfo[] infos = ProtocolInfo.getProtocolInfos(true, new String[] { "PCAPCON" });
        this.protocol = new JComboBox(infos);
        this.protocol.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Configure is enabled whenever some entry is selected, even before any protocol
                // exists, because pressing it creates one.
                VSFromPCAPDefinitionsPanel.this.configure.setEnabled(
                       VSFromPCAPDefinitionsPanel.this.protocol.getSelectedItem() != null);
                // Choosing a different protocol, or the empty entry, drops the earlier one, so it
                // must be configured.
                Object selected = VSFromPCAPDefinitionsPanel.this.protocol.getSelectedItem();
                TransportProtocol current = VSFromPCAPDefinitionsPanel.this.transportProtocol;
                // The current protocol is matched by looking up the ProtocolInfo for its class
                // name and comparing it with the selection. After a switch from protocol A to B
                // the field is null, so save() reports no configured protocol until Configure is
                // pressed for B.
                if (current != null
                        && (selected == null || !selected.equals(ProtocolInfo.getProtocolInfo(current.getClass().getName())))) {
                    VSFromPCAPDefinitionsPanel.this.transportProtocol = null;
                }
            }
        });
        this.configure = new JButton(ModuleVSE.resources.get("autogen.vse.stateful.protocol.pcap.VSFromPCAPDefinitionsPanel.str.2", 
                new String[0]));
        this.configure.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProtocolInfo transportProtocolInfo = (ProtocolInfo) 
                        VSFromPCAPDefinitionsPanel.this.protocol.getSelectedItem();
                // tpTemp serves only for the class-name check. A protocol of the same class is
                // kept with its earlier settings, while a missing or different one is replaced by
                // a fresh instance from the selected entry.
                TransportProtocol tpTemp = transportProtocolInfo.createTransportProtocol();
                if (VSFromPCAPDefinitionsPanel.this.transportProtocol == null ||
                        StringUtils.equals(tpTemp.getClass().getName(), 
                                VSFromPCAPDefinitionsPanel.this.transportProtocol.getClass().getName()) == false) {
                    VSFromPCAPDefinitionsPanel.this.transportProtocol = 
                            transportProtocolInfo.createTransportProtocol();
                }
                // A separate wizard runs the protocol's configuration steps. Its session gets the
                // same object this panel holds, and that object is what save() later passes on.
                RecordingWizard configWizard = new RecordingWizard();
                configWizard.getRecordingSession().setTransportProtocol(
                        VSFromPCAPDefinitionsPanel.this.transportProtocol);
                // The step named RecordingStep is marked skipped both before and after the
                // protocol's steps are added.
                configWizard.skipStep("RecordingStep");
                WizardStep[] configSteps = VSFromPCAPDefinitionsPanel.this.transportProtocol
                        .getWizardSteps(configWizard, WizardPhase.CONFIGURATION);
                for (WizardStep configStep : configSteps) {
                    configWizard.addPanel(configStep, false);
                }
                configWizard.skipStep("RecordingStep");
                configWizard.showRecordingWizard(
                        ModuleLegacy.resources.get("vse.recorder.from.pcap.transport.config.title"),
                        0);
            }
        });
        // Starts from any protocol already stored, and Configure stays enabled only if one exists
        // until the combo fires its first action.
        this.transportProtocol = pcapTransportProtocol.getTransportProtocol();
        this.configure.setEnabled(this.transportProtocol != null);
        content.add("pcapLabel", new JLabel(ModuleLegacy.resources.get("vse.recorder.pcap.file.desc"), SwingConstants.RIGHT));
        content.add("pcap", this.pcapCombo.getComponent());
        content.add("protocolLabel", 
                new JLabel(ModuleLegacy.resources.get("vse.recorder.init.transport.protocol"), 
                        SwingConstants.RIGHT));
        content.add("protocol", this.protocol);
        content.add("configure", this.configure);
        this.add(content, "name = 'content';place: rx = parent.rx");
    }

    /**
     * Create a JPanel and set it to be non-opague.
     * 
     * @param layoutManager
     *            manager to give new panel
     * @param scrollable
     *            if panel should be scrollable
     * @return non-opaque JPanel
     */
    protected JPanel createPanel(LayoutManager layoutManager,
                                 boolean scrollable) {
        // Panels are made non-opaque so the step's background shows through; a scrollable panel is
        // also told not to force its width.
        JPanel result = scrollable ? new ScrollableJPanel(layoutManager)
                                  : new JPanel(layoutManager);
        result.setOpaque(false);
        if (scrollable) {
            ((ScrollableJPanel)result).setForceWidth(false);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
    }

    public Component getHeaderComponent() {
        return VSFromPCAPDefinitionsPanel.header.getComponent();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.gui.WizardPanel#activate()
     */
    public void activate() {
        // Runs each time the step is shown. The file text is reloaded from the stored value, and
        // setSelectedItem fires the combo's action listener, which keeps the protocol when the
        // entry matches its class and enables Configure.
        this.pcapCombo.setText(this.pcapTransportProtocol.getPcapFile());
        if (this.transportProtocol != null) {
            String className = this.transportProtocol.getClass().getName();
            protocol.setSelectedItem(ProtocolInfo.getProtocolInfo(className));
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.gui.WizardPanel#save()
     */
    public boolean save() {
        boolean result = false;
        String message = this.isEditorValid();
        if (message == null) {
            try {
                // The typed text, not the property-resolved path checked in isEditorValid(), is
                // converted against the canonical project directory, so stored references stay
                // unresolved. getCanonicalPath can throw IOException, which is caught below.
                String pcapFilePath = ProjectManager.convertPathToPropertyString(this.pcapCombo.getText(),
                                LisaFrame.getLisaMainPanel().getCurrentProject()
                                        .getProjectDir().getCanonicalPath());
                // The entry goes into the combo's history only after the conversion succeeds.
                this.pcapCombo.saveCurrentEntry();
                this.pcapTransportProtocol.configure(pcapFilePath, this.transportProtocol);
                result = true;
            } catch(Exception e) {
                // Any failure during conversion or configure is shown in an error dialog, and
                // save() returns false.
                LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, e.getMessage(), e);
            }
        } else {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
        }
        return result;
    }

    public String isEditorValid() {
        String result = null;
        // Checks run in this order: an empty resolved path, a path that is not a regular file (its
        // message formats in the path), then a missing protocol. A null result means the step is
        // valid.
        String pcapPath = this.wizard.getTestExec().parseInState(this.pcapCombo.getText());
        if (StrUtil.isEmpty(pcapPath)) {
            result = ModuleLegacy.resources.get("vse.recorder.from.pcap.file.not.selected");
        } else if (!(new File(pcapPath).isFile())) {
            String msg = ModuleLegacy.resources.get("vse.recorder.from.pcap.file.invalid.selected");
            result = MessageFormat.format(msg, pcapPath);
        } else if (this.transportProtocol == null) {
            result = ModuleLegacy.resources.get("vse.recorder.from.pcap.no.configured.transport.protocol");
        }
        return result;
    }

}
