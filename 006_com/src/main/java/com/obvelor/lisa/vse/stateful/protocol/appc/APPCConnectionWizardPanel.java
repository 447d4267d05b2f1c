/*
 * A recording-wizard step that fills its whole area with one APPCProtocolConfigurationEditor. It
 * works on the configuration object passed to its constructor. activate copies that configuration
 * into the editor. save validates through the editor and writes the endpoint back into the same
 * object, returning false when validation fails.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc;

import com.google.common.annotations.VisibleForTesting;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;

/**
 * The wizard panel presented to the user to configure APPC connection params.
 */
public class APPCConnectionWizardPanel extends WizardStep {

    private static final long serialVersionUID = 1L;

    /**
     * Built once per class and shared by every panel instance.
     */
    @NonNls
    private static final TextMessage header = new TextMessage(
            ModuleVSE.resources.get("APPCConnectionWizardPanel.Header"), true);
    public static final String ENDPOINT_KEY = "vse.appc.recorder.APPCConnectionWizardPanel.endpoint";

    private APPCProtocolConfiguration config;
    private APPCProtocolConfigurationEditor editor;

    /**
     * Stores the configuration before building the editor; activate and save both need the editor,
     * so they must not run before construction completes.
     */
    APPCConnectionWizardPanel(APPCProtocolConfiguration config) {
        initConfiguration(config);
        setupEditor();
    }

    private void initConfiguration(APPCProtocolConfiguration config) {
        this.config = config;
    }

    @VisibleForTesting
    APPCProtocolConfiguration getConfig() {
        return config;
    }

    private void setupEditor() {
        setLayout(new GridLayout(1, 1));
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        editor = new APPCProtocolConfigurationEditor();
        add(editor);
    }

    public Component getHeaderComponent() {
        return header.getComponent();
    }

    @Override
    public void activate() {
        editor.display(getConfig());
    }

    @Override
    public boolean save() {
        // The editor has already shown the error dialog by the time false comes back, and in that
        // case the configuration is left unchanged.
        return editor.save(getConfig());
    }
}
