/*
 * Panel with an output-as-XML checkbox and a labelled dropdown for picking the step to go to on
 * error, positioned with expression layout rules. Any exception while building it is logged and
 * rethrown unchecked, so the constructor never returns a half-built panel.
 */
package com.ca.sv.protocol.jcoidoc.listen;

import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoIdocStepEditor extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(JcoIdocStepEditor.class);

    private JCheckBox outputAsXml;

    private NodeListDropdown errorStepDropdown;

    public JcoIdocStepEditor () {
        try {
            setLayout(new ExpressionLayout());
            outputAsXml = new JCheckBox(ModuleVSE.resources.get(
                "IMSConnectStepEditor.asXML", new String[0]));
            errorStepDropdown = new NodeListDropdown(false, true);
            this.add(outputAsXml, "name = 'outputAsXml'; place: rx = parent.rx");
            // The label sits 4 pixels below the checkbox and indented 4 pixels, and its height
            // grows to match the dropdown.
            this
                .add(
                    new JLabel(ModuleVSE.resources.get("IMSConnectStepEditor.onError",
                        new String[0]), JLabel.RIGHT),
                    "name = 'onExceptionStepLabel'; y = outputAsXml.by + 4; h = max(h, onExceptionStep.h); x = outputAsXml.x + 4");
            // The dropdown sits 4 pixels to the right of the label and takes the label's y and
            // height.
            this
                .add(
                    errorStepDropdown,
                    "name = 'onExceptionStep'; x = onExceptionStepLabel.rx + 4; y = onExceptionStepLabel.y; h = onExceptionStepLabel.h");
            this.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        }
        catch (Exception exc) {
            log.error(exc.getMessage(), exc);
            // Rethrown as a RuntimeException so callers need no checked handling; the original
            // stays attached as the cause.
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    public String isEditorValid () {
        return null;
    }

    public JCheckBox getOutputAsXml () {
        return outputAsXml;

    }

    /**
     * Only swaps the field; the component already added to the panel stays on screen.
     */
    public void setOutputAsXML (final JCheckBox outputAsXml) {
        this.outputAsXml = outputAsXml;
    }

    public NodeListDropdown getErrorStepDropdown () {

        return errorStepDropdown;
    }

    /**
     * Like setOutputAsXML, this changes the field but not the dropdown shown in the panel.
     */
    public void setErrorStepDropdown (final NodeListDropdown errorStepDropdown) {
        this.errorStepDropdown = errorStepDropdown;
    }

}
