/*
 * Edits a mobile worker step by showing the current step's parameter list in an editable table.
 */
package com.obvelor.lisa.mobile.worker;

import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.gui.ParametersJTablePanel;

public class MobileWorkerEditor extends CustomEditor {
    private static final long serialVersionUID = -4766130448142320420L;
    private ParametersJTablePanel paramPanel = null;

    public String isEditorValid() {
        return null;
    }

    public void display() {
        // The null check stops repeated display calls from adding a second panel.
        if (paramPanel == null) {
            setup();
        }
    }

    public void save() {

    }

    /**
     * The cast requires the controller to be a MobileWorkerController; the table gets popup
     * commands and editable cells.
     */
    private void setup() {
        // controller of this editor
        MobileWorkerController controller = (MobileWorkerController) getController();
        // current step of the controller
        MobileWorkerNode node = controller.getStep();

        paramPanel = new ParametersJTablePanel(node.getParameters(), true);
        paramPanel.setPopupCommandsEnabled(true);
        paramPanel.getTableModel().setEditable(true);
        add(paramPanel);

    }
}
