/*
 * Swing pane for editing a pass-through step's timeout, request and response property names,
 * output format and on-error step. The widgets are built on the first display call. display copies
 * the values of the step stored under the controller's key into them, and save copies them back.
 * isEditorValid checks the two property names and the chosen node before saving is allowed.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Handles the Editor Pane display for the input properties to configure the Passthrough step for the Transaction Tree.
 */
public class MessagingPassThroughEditor extends CustomEditor {

    private JTextField timeoutTF;

    private PrefillCombo requestPropertyName;
    private PrefillCombo responsePropertyName;
    private JCheckBox outputAsXML;
    private NodeListDropdown onExceptionStep;

    /**
     * Set once setup has run, so the widgets and layout are created only on the first display.
     */
    private boolean doneSetup;

    public MessagingPassThroughEditor() {
        doneSetup = false;
    }

    /**
     * @return null if valid
     */
    @Override
    public String isEditorValid() {
        // The checks run in order and the first failing one decides the message; null means all
        // three passed. The timeout field is not checked here.
        if (StrUtil.isEmpty(requestPropertyName.getText())) {
            return Strings.get("vse.conversational.editor.bad.request.property");
        }
        if (StrUtil.isEmpty(responsePropertyName.getText())) {
            return Strings.get("vse.conversational.editor.bad.response.property");
        }
        if (!onExceptionStep.isNodeValid()) {
            return Strings.get("vse.conversational.editor.bad.on.exception");
        }
        return null;
    }

    /**
     * Builds the pane with widgets
     */
    private void setup() {
        setLayout(new ExpressionLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
        // Both combos take prefill values from system properties and the shared preference object,
        // under the preference keys the step defines.
        requestPropertyName = new PrefillCombo(MessagingPassThroughStep.REQUEST_NAME_PREF_KEY,
                System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
        responsePropertyName = new PrefillCombo(MessagingPassThroughStep.RESPONSE_NAME_PREF_KEY,
                System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
        timeoutTF = new JTextField();
        outputAsXML = new JCheckBox(Strings.get("vse.conversational.editor.asXML"));
        onExceptionStep = new NodeListDropdown(false, true);

        requestPropertyName.setWidth(20);
        responsePropertyName.setWidth(20);

        // Layout expressions refer to components by the names given here, so renaming one means
        // updating every expression that uses it. Labels share the widest label width, and each
        // row sits four pixels below the one above.
        add(new JLabel(Strings.get("vse.messaging.timeout"), 4),
                "name = 'ptsl'; w = max(w, rspl.w); h = max(h, rn.h)");
        add(timeoutTF, "name = 'timeout'; x = ptsl.rx + 4; y = ptsl.y; w = 40; place: rx = parent.rx");
        add(new JLabel(Strings.get("vse.conversational.editor.request.property"), 4), "name = 'rnl'; y = timeout.by + 4; w = max(w, rspl.w); h = max(h, rn.h)");
        add(requestPropertyName.getComponent(), "name = 'rn'; x = rnl.rx + 4; y = rnl.y; w = 40; place: rx = parent.rx");
        add(new JLabel(Strings.get("vse.conversational.editor.response.property"), 4), "name = 'rspl'; y = rnl.by + 4;  w = max(w, rnl.w); h = max(h, rn.h)");
        add(responsePropertyName.getComponent(), "name = 'rsp'; x = rspl.rx + 4; y = rspl.y; w = 40; place: rx = parent.rx");
        add(outputAsXML, "name = 'asXML'; x = rsp.x; y = rspl.by + 4");
        add(new JLabel("If environment error:", 4), "name = 'oel'; y = asXML.by + 4; w = rnl.w; h = max(h, oe.h)");
        add(onExceptionStep, "name = 'oe'; x = oel.rx + 4; y = oel.y; h = oel.h");

        SwingMisc.repaintContainer(this);
        doneSetup = true;
    }

    /**
     * Sets Pane widget values
     */
    @Override
    public void display() {
        // Setup must come first, because every widget used below is null until it has run.
        if (!doneSetup) {
            setup();
        }
        MessagingPassThroughController controller = (MessagingPassThroughController) getController();
        MessagingPassThroughStep step = (MessagingPassThroughStep) controller.getAttribute(controller.getStepInstanceKey());
        requestPropertyName.setText(step.getRequestPropertyName());
        responsePropertyName.setText(step.getResponsePropertyName());
        timeoutTF.setText(step.getTimeout());
        // The checkbox shows the inverse of the step flag: checked means XML output, that is
        // isOutputAsObject is false.
        outputAsXML.setSelected(!step.isOutputAsObject());
        // The node list is reloaded on each display so the dropdown offers the current nodes
        // before the stored on-error name is selected.
        onExceptionStep.setList(controller.getTestCaseInfo().getNodes());
        onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));
    }

    /**
     * Saves the values in the widgets
     */
    @Override
    public void save() {
        // save expects display to have run, since the widgets only exist after setup.
        MessagingPassThroughController controller = (MessagingPassThroughController) getController();
        MessagingPassThroughStep step = (MessagingPassThroughStep) controller.getAttribute(controller.getStepInstanceKey());
        step.setTimeout(timeoutTF.getText());
        step.setRequestPropertyName(requestPropertyName.getText());
        step.setResponsePropertyName(responsePropertyName.getText());
        // Inverted back the same way display inverted it, so an unchecked box stores the response
        // as an object.
        step.setOutputAsObject(!outputAsXML.isSelected());
        step.setOnError(onExceptionStep.getCurrentNodeName());
    }
}
