package com.obvelor.lisa.vse.stateful.protocol.appc;

import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APPC step GUI
 *
 */
public class APPCStepEditor extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(APPCStepEditor.class);

    private JCheckBox outputAsXml;
    private NodeListDropdown errorStepDropdown;

    /**
     * create a new step editor
     */
    public APPCStepEditor() {
        try {
            // The constraint strings below name each component and position the next ones relative
            // to it, so these names must stay in sync.
            setLayout(new ExpressionLayout());

            outputAsXml = new JCheckBox(ModuleVSE.resources.get("APPCStepEditor.asXML"));

            errorStepDropdown = new NodeListDropdown(false, true);

            add(outputAsXml, "name = 'outputAsXml'; place: rx = parent.rx");

            // The label is placed 4 pixels below the checkbox and is at least as tall as the
            // dropdown.
            add(new JLabel(ModuleVSE.resources.get("APPCStepEditor.onError"), SwingConstants.RIGHT), "name = 'onExceptionStepLabel'; "
                    + "y = outputAsXml.by + 4; h = max(h, onExceptionStep.h); x = outputAsXml.x + 4");
            // The dropdown sits to the right of its label and shares its top edge and height.
            add(errorStepDropdown, "name = 'onExceptionStep'; x = "
                    + "onExceptionStepLabel.rx + 4; y = onExceptionStepLabel.y; h = "
                    + "onExceptionStepLabel.h");

            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        } catch (Exception eIgnore) {
            log.error(eIgnore.getMessage(), eIgnore);
            throw new RuntimeException(eIgnore.getMessage(), eIgnore);
        }

    }

    /**
     * Checks the vitals of this editor. this can be overridden by subclasses to get
     * their stuff checked out.
     *
     * @return the error message, or null if all is well.
     */
    public String isEditorValid() {
        // There is nothing to validate yet, so the editor is always valid.
        return null;
    }

    /**
     * marks whether the output should be written as xml
     *
     * @return the output-as-xml checkbox
     */
    public JCheckBox getOutputAsXml() {
        return outputAsXml;
    }

    /**
     * marks whether the output should be written as xml
     *
     */
    public void setOutputAsXML(JCheckBox outputAsXml) {
        this.outputAsXml = outputAsXml;
    }

    /**
     * returns error step dropdown
     *
     * @return the error step dropdown
     */
    public NodeListDropdown getErrorStepDropdown() {
        return errorStepDropdown;
    }

    /**
     * sets error step dropdown
     *
     */
    public void setErrorStepDropdown(NodeListDropdown errorStepDropdown) {
        this.errorStepDropdown = errorStepDropdown;
    }
}
