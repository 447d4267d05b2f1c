/*
 * Wizard step that shows a CopybookDataProtocolEditor for a CopybookDataProtocol's config. The
 * constructor creates the editor and registers it on the protocol, activate loads the protocol's
 * current config into the editor, and save writes the editor's values back to that config and
 * returns the editor's result.
 */
package com.obvelor.lisa.vse.stateful.protocol.copybook;

import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopybookDataProtocolConfigurationWizardPanel extends WizardStep {
    private static final Logger log = LoggerFactory.getLogger(CopybookDataProtocolConfigurationWizardPanel.class);
    private CopybookDataProtocolEditor editor;
    private final CopybookDataProtocol dataProtocol;

    public CopybookDataProtocolConfigurationWizardPanel(CopybookDataProtocol dataProtocol) {
        this.dataProtocol = dataProtocol;
        try {
            setLayout(new GridLayout(1, 1));
            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            editor = new CopybookDataProtocolEditor();
            add(editor);
            dataProtocol.setEditor(editor);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void activate() {
        editor.display(dataProtocol.getConfig());
    }

    @Override
    public boolean save() {
        return editor.save(dataProtocol.getConfig());
    }

    /**
     * Builds a new header component on each call from the resource text.
     */
    public Component getHeaderComponent() {
        return new TextMessage(ModuleVSE.resources.get("CopybookDataProtocolConfigurationWizardPanel.LABEL_vse_copybook_header"), true).getComponent();
    }
}
