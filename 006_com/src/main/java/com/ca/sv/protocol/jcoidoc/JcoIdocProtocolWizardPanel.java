/*
 * Wizard step that shows one JcoIdocProtocolConfiguration in a JcoIdocProtocolConfigurationEditor.
 * The constructor stores the configuration and builds the editor. activate hands that same
 * configuration to the editor's display, and save passes it to the editor's save.
 */
package com.ca.sv.protocol.jcoidoc;

import com.google.common.annotations.VisibleForTesting;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;

public class JcoIdocProtocolWizardPanel extends WizardStep {
    private static final long serialVersionUID = 1L;

    @NonNls
    private static final TextMessage header = new TextMessage(ModuleVSE.resources.get("IDocProtocolWizardPanel.header", new String[0]), true);

    private com.ca.sv.protocol.jcoidoc.JcoIdocProtocolConfiguration config;
    private JcoIdocProtocolConfigurationEditor editor;

    JcoIdocProtocolWizardPanel(com.ca.sv.protocol.jcoidoc.JcoIdocProtocolConfiguration config) {
        initConfiguration(config);
        setupEditor();
    }

    private void initConfiguration(com.ca.sv.protocol.jcoidoc.JcoIdocProtocolConfiguration config) {
        this.config = config;
    }

    @VisibleForTesting
    JcoIdocProtocolConfiguration getConfig() {
        return config;
    }

    private void setupEditor() {
        // A 1x1 grid makes the single editor fill the whole panel, and the empty border adds 4
        // pixels on the left and right only.
        setLayout(new GridLayout(1, 1));
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        editor = new JcoIdocProtocolConfigurationEditor();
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
        // The editor's boolean is returned unchanged, so the wizard sees exactly what the editor
        // reports.
        return editor.save(getConfig());
    }

}
