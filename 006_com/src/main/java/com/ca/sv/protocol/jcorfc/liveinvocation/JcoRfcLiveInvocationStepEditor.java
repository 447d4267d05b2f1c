/*
 * Edits a live invocation step: a destination configuration panel, a step configuration panel, and
 * a labelled node dropdown placed below them. display fills the panels from the controller's step,
 * save writes the panel values back, and isEditorValid returns the first validation message.
 * Creation order matters: the step panel and the dropdown label both size themselves from the
 * destination panel's widest label, so that panel must exist first.
 */
package com.ca.sv.protocol.jcorfc.liveinvocation;

import com.ca.sv.protocol.jcorfc.StepConfigurationPanel;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor for the live invocation step; wraps the destination configuration panel and the step panel.
 */
public class JcoRfcLiveInvocationStepEditor extends CustomEditor {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Acme Software Ltd.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(JcoRfcLiveInvocationStepEditor.class);

    @NonNls
    public static final String CLASS = "com.ca.sv.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStepEditor";

    private final JcoRfcDestinationConfigurationPanel configPanel;

    private final StepConfigurationPanel stepPanel;

    private final NodeListDropdown lookupStep;

    public JcoRfcLiveInvocationStepEditor() {
        ExpressionLayout layout = new ExpressionLayout("JcoRfcLiveInvocationStepEditor");
        // Created before the layout is set, but added only after the dropdown, so the constraint
        // replaced below can refer to both.
        LisaLabel lsLabel = new LisaLabel(ModuleVSE.resources.get("TCPLiveInvocationStepEditor.Lookup.Step"));
        setLayout(layout);

        configPanel = new JcoRfcDestinationConfigurationPanel();
        add("configPanel", configPanel);

        // Receives the destination panel's widest label width; with labels 95 and 130 wide, it
        // gets 130.
        stepPanel = new StepConfigurationPanel(configPanel.getMaxLabelWidth());
        add("stepPanel", stepPanel);

        lookupStep = new NodeListDropdown(true, true);
        // The names "lsLabel" and "ls" given here are the ones the constraint below refers to, so
        // renaming either breaks that expression.
        add("lsLabel", lsLabel);
        add("ls", lookupStep);

        // Replaces the label's constraint: its width is at least the destination panel's widest
        // label, it sits 4 below the step panel's bottom edge, and its height is at least the
        // dropdown's. With a widest label of 120, the expression becomes "w = max(w, 120); y =
        // stepPanel.by + 4; h = max(h, ls.h)".
        layout.replaceConstraint(lsLabel,
                "w = max(w, " + configPanel.getMaxLabelWidth() + "); "
                        + "y = stepPanel.by + 4; "
                        + "h = max(h, ls.h)");
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.editor.CustomEditor#isEditorValid()
     */
    @Override
    public String isEditorValid() {
        // A null message means valid. Destination errors take priority over step panel errors.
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
        // The controller must be a JcoRfcLiveInvocationStepController, otherwise this cast throws
        // ClassCastException.
        JcoRfcLiveInvocationStepController controller = (JcoRfcLiveInvocationStepController) getController();
        JcoRfcLiveInvocationStep step = controller.getStep();

        controller.getTestCaseInfo().getTestExec();

        configPanel.initialize(step.getSystemName(), step.getPropertyFile());
        stepPanel.initialize(step);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.editor.CustomEditor#save()
     */
    @Override
    public void save() {
        JcoRfcLiveInvocationStepController controller = (JcoRfcLiveInvocationStepController) getController();
        JcoRfcLiveInvocationStep step = controller.getStep();

        // Mirrors display in the other direction. The destination name arrives trimmed, and the
        // step panel then writes its own settings to the same step.
        step.setPropertyFile(configPanel.getPropertyFile());
        step.setSystemName(configPanel.getSystemName());

        stepPanel.updateStep(step);

    }
}
