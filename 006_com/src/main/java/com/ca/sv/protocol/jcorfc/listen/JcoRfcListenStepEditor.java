/*
 * Lets a user edit a listen step. A server configuration panel holds the system name and property
 * file, and a step configuration panel holds the remaining step settings. display copies values
 * from the controller's step into both panels, save copies them back, and isEditorValid reports
 * the first problem found. The step panel is built after the config panel because it takes that
 * panel's widest label width.
 */
package com.ca.sv.protocol.jcorfc.listen;

import com.ca.sv.protocol.jcorfc.StepConfigurationPanel;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor for the listen step; wraps the server configuration panel and the step panel.
 */
public class JcoRfcListenStepEditor extends CustomEditor {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Acme Software Ltd.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(JcoRfcListenStepEditor.class);

    @NonNls
    public static final String CLASS = "com.ca.sv.protocol.jcorfc.listen.JcoRfcListenStepEditor";

    private final StepConfigurationPanel stepPanel;

    private JcoRfcServerConfigurationPanel configPanel;

    public JcoRfcListenStepEditor() {
        ExpressionLayout layout = new ExpressionLayout("JcoRfcListenStepEditor");
        setLayout(layout);

        configPanel = new JcoRfcServerConfigurationPanel();
        add("configPanel", configPanel);

        // Built second so it can receive the width of the config panel's widest label; with labels
        // 90 and 130 wide, it receives 130.
        stepPanel = new StepConfigurationPanel(configPanel.getMaxLabelWidth());
        add("stepPanel", stepPanel);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.editor.CustomEditor#isEditorValid()
     */
    @Override
    public String isEditorValid() {
        // A null message means valid. The config panel is checked first, so its error is shown
        // even when the step panel also has one.
        String configPanelMessage = configPanel.isEditorValid();
        if (configPanelMessage != null) {
            return configPanelMessage;
        }

        return stepPanel.isEditorValid();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.editor.CustomEditor#display()
     */
    @Override
    public void display() {
        // The controller must be a JcoRfcListenStepController, otherwise this cast throws
        // ClassCastException.
        JcoRfcListenStepController controller = (JcoRfcListenStepController) getController();
        JcoRfcListenStep step = controller.getStep();

        controller.getTestCaseInfo().getTestExec();

        configPanel.initialize(step.getSystemName(), step.getPropertyFile());
        stepPanel.initialize(step);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.editor.CustomEditor#save()
     */
    @Override
    public void save() {
        JcoRfcListenStepController controller = (JcoRfcListenStepController) getController();
        JcoRfcListenStep step = controller.getStep();

        // Mirrors display in the other direction, so values left unchanged are written back; the
        // system name arrives already trimmed by the panel.
        step.setPropertyFile(configPanel.getPropertyFile());
        step.setSystemName(configPanel.getSystemName());

        stepPanel.updateStep(step);
    }
}
