/*
 * Editor for the CICS respond step that sets a CICS-specific title and passes display and save to
 * the base respond editor, using the step obtained from the controller.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseRespondStepEditor;

/**
 * @see CICSListenStepController
 * @see CICSListenStepEditor
 * @see CICSListenStep
 */
public final class CICSRespondStepEditor extends BaseRespondStepEditor {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.cics.CICSRespondStepEditor";

	@Override
	protected String getTitleResourceName() {
		return ModuleVSE.resources.get("Mainframe.CICSLink.RespondStepEditor.Title");
	}

	public void display() {
		// The cast requires the controller to be a CICSRespondStepController; any other controller
		// throws ClassCastException.
		CICSRespondStepController c = (CICSRespondStepController)getController();
		CICSRespondStep s = c.getStep();
		super.display(s);
	}

	public void save() {
		CICSRespondStepController c = (CICSRespondStepController)getController();
		CICSRespondStep s = c.getStep();
		super.save(s);
	}

}
