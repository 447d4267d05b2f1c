/*
 * A recording-wizard step that shows an RTTEDPHEditor for the protocol. It validates the editor
 * and writes it back when the step is saved.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;

public class RTTEDPHWizardPanel extends WizardStep {

    private RecordingWizard wizard;
    private RequestToTestExecDPH protocol;
    private RTTEDPHEditor editor;

    RTTEDPHWizardPanel(RecordingWizard wizard, RequestToTestExecDPH protocol) {
        this.wizard = wizard;
        this.protocol = protocol;
        this.editor = new RTTEDPHEditor(protocol);

        setLayout(new GridLayout(1, 1));
        add(editor);
    }

    public Component getHeaderComponent() {
        return new TextMessage(ModuleLegacy.resources.get("vse.rtte.editor.wizard.header",new String[0]), true).getComponent();
    }

    public void activate() {
    }

    /**
     * Returns true only after a valid editor has been saved. Otherwise it shows the message under
     * the recorder's title, and returns false so the protocol is left unchanged.
     */
    public boolean save() {
        String message = editor.isEditorValid();

        if (message == null) {
            editor.save();
        }
        else {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
        }

        return (message == null);
    }

}
