package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;

/**
 * A <code>WizardStep</code> that gathers configuration information
 * needed for a CICS VSE.
 *
 */
final class CICSLinkWizardPanel extends WizardStep {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    private static final TextMessage header = new TextMessage(ModuleVSE.resources.get(
            "Mainframe.CICSLink.WizardPanel.Title"), true);
    private RecordingWizard wizard;
    private CICSProtocolHandler protocolHandler;

    private CICSLinkPanel content;

    /**
     * Creates a wizard step that gathers configuration information needed for
     * a CICS VSE.
     *
     * @param wizard          The wizard which this step belongs to
     * @param protocolHandler The protocol handler that will be used for
     *                        recording
     */
    CICSLinkWizardPanel(RecordingWizard wizard, CICSProtocolHandler protocolHandler) {
        this.wizard = wizard;
        this.protocolHandler = protocolHandler;

        setLayout(new GridLayout(1, 1));
        content = new CICSLinkPanel(protocolHandler, protocolHandler.getRecordingSession().getTestExec());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 8));
        add(content);
    }

    public Component getHeaderComponent() {
        return header.getComponent();
    }

    @Override
    public void activate() {
    }

    /**
     * Saves any changes to make to the configuration while recording.
     *
     * @return Returns <code>true</code> if the step has finished, or
     * <code>false</code> if the step is still being used.
     */
    @Override
    public boolean save() {
        // The resource name is stored first, so it is kept even when the step refuses to finish
        // below.
        content.storeResourceName();
        // With no programs selected, the wizard stays on this step.
        if (content.getProgramsToVirtualize().size() == 0) {
            JOptionPane.showMessageDialog(null,
                    ModuleVSE.resources.get("Mainframe.CICSLink.WizardPanel.Save.Error.Text"),
                    ModuleVSE.resources.get("Mainframe.CICSLink.WizardPanel.Save.Error.Title"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Only a live recording without an import file needs data protocols and a recording start.
        // Otherwise the selected programs are simply handed to the protocol handler.
        if (wizard.getRecordingSession().willActuallyRecord() && StrUtil.isEmpty(wizard.getRecordingSession().getImportFileName())) {
            // if no data protocol is added, default to Copybook protocol
            if (wizard.getRecordingSession().getTransportProtocol().getDataProtocols(true).size() == 0) {
                wizard.getRecordingSession().getTransportProtocol().addDataProtocol(new CICSCopybookDataProtocol(), true);
            }
            if (wizard.getRecordingSession().getTransportProtocol().getDataProtocols(false).size() == 0) {
                wizard.getRecordingSession().getTransportProtocol().addDataProtocol(new CICSCopybookDataProtocol(), false);
            }
            // The step finishes only if the begin-recording request succeeds.
            return content.reqBeginRecording();
        } else {
            protocolHandler.setProgramsToVirtualize(content.getProgramsToVirtualize());
            return true;
        }
    }


}
