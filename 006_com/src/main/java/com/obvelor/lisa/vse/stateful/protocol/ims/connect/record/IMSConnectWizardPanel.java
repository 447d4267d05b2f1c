package com.obvelor.lisa.vse.stateful.protocol.ims.connect.record;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectTransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard to display/set all the configurations relative to the recording.
 */
public class IMSConnectWizardPanel extends WizardStep {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved"; //$NON-NLS$

    private static final Logger log = LoggerFactory.getLogger(IMSConnectWizardPanel.class);

    private static final TextMessage IMS_CONNECT_HEADER = new TextMessage(ModuleVSE.resources.get("IMSConnectConfigurationEditor.header"),
                    true);

    private final IMSConnectTransportProtocol protocol;

    private final RecordingWizard wizard;

    private final IMSConnectConfigurationEditor editor;

    private static final long serialVersionUID = 1L; //$NON-NLS$

    /**
     * Exceptions raised while building the panel are logged and rethrown unchecked, so a failed
     * construction never leaves a half-built step.
     */
    public IMSConnectWizardPanel(RecordingWizard w, IMSConnectTransportProtocol impl) {
        protocol = impl;
        wizard = w;
        try {
            setLayout(new GridLayout(1, 1));
            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            editor = new IMSConnectConfigurationEditor(w);
            add(editor);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * The header is static, so every instance of this step hands out the component of one shared
     * TextMessage.
     */
    public Component getHeaderComponent() {
        return IMS_CONNECT_HEADER.getComponent();
    }

    @Override
    public void activate() {
        // Each activation reloads the editor from the protocol, replacing any unsaved edits.
        editor.display(protocol);
    }

    @Override
    public boolean save() {
        // Returns the editor's result: false when validation fails, in which case the protocol
        // keeps its previous values.
        return editor.save(protocol);
    }

}
