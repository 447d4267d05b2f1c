/*
 * Swing panel shared by listen step editors, with a checkbox for XML output and a dropdown
 * choosing the step to go to on error. initialize copies a BaseListenStep into the controls and
 * updateStep writes them back. The checkbox is the inverse of the step's outputAsObject flag.
 */
package com.ca.sv.protocol.jcorfc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepConfigurationPanel extends JPanel {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

	private static final Logger log = LoggerFactory.getLogger(StepConfigurationPanel.class);

	private JCheckBox outputAsXml;
	private NodeListDropdown errorStepDropdown;

	public StepConfigurationPanel(int maxLabelWidth) {
		setLayout(new ExpressionLayout());
		outputAsXml = new JCheckBox(ModuleVSE.resources.get("IMSConnectStepEditor.asXML"));
		errorStepDropdown = new NodeListDropdown(false, true);

		// The checkbox starts 4 pixels past the label column. For example, maxLabelWidth 120 puts
		// it at x = 124, lined up with the dropdown.
		add(outputAsXml, "name = 'outputAsXml'; x = " + (maxLabelWidth + 4) + "; place: rx = parent.rx");
		// The label sits 4 pixels below the checkbox, is at least maxLabelWidth wide, and is as
		// tall as the dropdown.
		add(new LisaLabel(ModuleVSE.resources.get("IMSConnectStepEditor.onError")), "name = 'onExceptionStepLabel'; w = max(w, " + maxLabelWidth + "); y = outputAsXml.by + 4; h = max(h, onExceptionStep.h)");
		add(errorStepDropdown, "name = 'onExceptionStep'; x = onExceptionStepLabel.rx + 4; y = onExceptionStepLabel.y; h = onExceptionStepLabel.h; place: rx = parent.rx");
		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
	}

	public String isEditorValid() {
		// There is nothing to validate, so the panel is always valid.
		return null;
	}

	public void initialize(BaseListenStep step) {
		// A step that outputs objects shows the box unchecked, and one that outputs XML shows it
		// checked.
		outputAsXml.setSelected(!step.isOutputAsObject());
		errorStepDropdown.setCurrentNodeName(step.getOnError());
	}

	public void updateStep(BaseListenStep step) {
		// This applies the same inversion in reverse, so initialize followed by updateStep leaves
		// the step unchanged.
		step.setOutputAsObject(!outputAsXml.isSelected());
		step.setOnError(errorStepDropdown.getCurrentNodeName());
	}
}
