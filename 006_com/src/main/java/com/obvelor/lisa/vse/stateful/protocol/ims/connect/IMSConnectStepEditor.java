/*
 * Builds the settings panel for an IMS Connect step: a checkbox that chooses XML output and a
 * labelled dropdown of nodes naming the step to take on error. ExpressionLayout strings place the
 * controls so that the checkbox and dropdown start in one column past the label width the caller
 * passes in. Getters and setters expose both controls to the code that loads and saves the step.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IMSConnectStepEditor extends JPanel
{
	private static final Logger log = LoggerFactory.getLogger(IMSConnectStepEditor.class);
    private JCheckBox outputAsXml;
	
	private NodeListDropdown errorStepDropdown;
    
    /**
     * Constructor.
     */
    public IMSConnectStepEditor(int maxLabelWidth) {
        super();
        try {
            setLayout(new ExpressionLayout());
            
			outputAsXml = new JCheckBox(ModuleVSE.resources.get("IMSConnectStepEditor.asXML"));
			errorStepDropdown = new NodeListDropdown(false, true);
			// With maxLabelWidth 120 the checkbox starts at x 124; the label below is at least 120
			// wide and the dropdown sits 4 past its right edge, so both controls line up at 124
			// when the label text fits.
			add(outputAsXml, "name = 'outputAsXml'; x = " + (maxLabelWidth + 4) + "; place: rx = parent.rx");
			
			add(new LisaLabel(ModuleVSE.resources.get("IMSConnectStepEditor.onError")), "name = 'onExceptionStepLabel'; w = max(w, " + maxLabelWidth + "); y = outputAsXml.by + 4; h = max(h, onExceptionStep.h)");
			// The dropdown takes the label's y and height, and the label in turn takes the
			// dropdown's height if that is taller, so the row has one height.
			add(errorStepDropdown, "name = 'onExceptionStep'; x = onExceptionStepLabel.rx + 4; y = onExceptionStepLabel.y; h = onExceptionStepLabel.h; place: rx = parent.rx");

            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure while building the controls is logged and rethrown unchecked, so no
            // half-built editor is returned.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Method isEditorValid.
     * @return error message or null if valid.
     */
    public String isEditorValid() {
        // Always returns null, so this editor never reports a validation error.
        return null;
    }

	/**
	 * @return outputAsXml
	 */
	public JCheckBox getOutputAsXml() {
		return outputAsXml;
	}

	/**
	 * Sets outputAsXML.
	 * @param outputAsXML outputAsXML.
	 */
	public void setOutputAsXML(JCheckBox outputAsXML) {
		this.outputAsXml = outputAsXML;
	}

	/**
	 * @return errorStepDropdown
	 */
	public NodeListDropdown getErrorStepDropdown() {
		return errorStepDropdown;
	}

	/**
	 * Set the error step dropdown.
	 * @param errorStepDropdown errorStepDropdown.
	 */
	public void setErrorStepDropdown(NodeListDropdown errorStepDropdown) {
		this.errorStepDropdown = errorStepDropdown;
	}   
	
	
}
