/*
 * Builds the recording-wizard step for the gateway protocol, with a connection panel in the center
 * and a hint label below it. Activating the step passes straight through to that panel. Saving
 * asks the panel to write into the wizard's recording session. A non-null message from the panel
 * is shown as an error, and the step stays unfinished.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

final class CTGWizardPanel extends WizardStep
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved";
    /**
     * Static, so every instance shares one header built once when the class loads.
     */
    private static final TextMessage header =
                    new TextMessage(ModuleVSE.resources.get("vse.ctg.header", new String[0]), true);

    private RecordingWizard wizard;
    private CTGConnectionPanel connectionPanel;

    CTGWizardPanel(RecordingWizard aWizard, CTGConfiguration aConfiguration)
    {
        wizard = aWizard;
        connectionPanel = new CTGConnectionPanel(aWizard.getTestExec(), aConfiguration, true);

        this.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        this.setLayout(new BorderLayout(4, 4));
        this.add(connectionPanel, BorderLayout.CENTER);
        this.add(new JLabel(ModuleVSE.resources.get("HttpConnectionPanel.Tooltip.Next", new String[0]),
            SwingConstants.CENTER), BorderLayout.SOUTH);
    }

    public Component getHeaderComponent()
    {
        return header.getComponent();
    }

    /** Notify this step it is about to be shown. */
    @Override
    public void activate()
    {
        connectionPanel.activate();
    }

    /** Notify this step it was completed. */
    @Override
    public boolean save()
    {
        // The panel returns null when the session was filled in, or otherwise the text to show the
        // user.
        String complaint = connectionPanel.save(wizard.getRecordingSession());
        if (complaint == null)
        {
            return true;
        }

        // Returning false after the dialog tells the wizard the step did not complete, so it stays
        // on this step.
        LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, complaint);
        return false;
    }
}
