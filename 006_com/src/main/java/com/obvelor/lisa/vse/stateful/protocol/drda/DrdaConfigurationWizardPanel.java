/*
 * Wraps one DrdaConfigurationEditor as a wizard step that fills a single-cell grid. activate loads
 * the wrapped protocol's current values into the editor, and save returns the editor's
 * validate-and-store result for that same protocol. The header message is a static shared by every
 * instance.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DrdaConfigurationWizardPanel extends WizardStep {

    private static final Log log = LogFactory.getLog(DrdaConfigurationWizardPanel.class);

    /**
     * Built once per class load from the resource string and shared across all panels.
     */
    private static final TextMessage header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.tcp.connection.header"), true);

    private DrdaTransportProtocol protocol;

    private DrdaConfigurationEditor editor;
    
    public DrdaConfigurationWizardPanel(DrdaTransportProtocol protocol) {
        this.protocol = protocol;
        try {
            setLayout(new GridLayout(1, 1));
            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

            editor = new DrdaConfigurationEditor();

            add(editor);
            
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public Component getHeaderComponent() {
        return(header.getComponent());
    }

    @Override
    public void activate() {
        // Refreshes the fields from the protocol each time the step is shown, discarding unsaved
        // edits.
        editor.display(protocol);
    }

    @Override
    public boolean save() {
        return(editor.save(protocol));
    }

}
