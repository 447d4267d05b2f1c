/*
 * Connects the shared respond-step editor to the CTG step. display and save both take the step
 * from the controller and pass it to the base editor's matching method. The title is looked up by
 * resource key.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.BaseRespondStepEditor;

/**
 * CTG implementation of Respond step editor.
 */
public final class CTGRespondStepEditor extends BaseRespondStepEditor {

	@NonNls public static final String	copyrightNotice	= "Copyright 2013 Example Corp.  All rights reserved";
	@NonNls public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.ctg.CTGRespondStepEditor"; //$NON-NLS-1$


	@Override
	protected String getTitleResourceName() {
		return "CTGRespondStepEditor.Title"; //$NON-NLS-1$
	}

	
	@Override
	public void display() {
		// The cast assumes this editor is attached to a CTGRespondStepController; any other
		// controller raises ClassCastException.
		CTGRespondStepController controller = (CTGRespondStepController)getController();
		CTGRespondStep step = controller.getStep();
		super.display(step);
	}

	@Override
	public void save() {
		CTGRespondStepController controller = (CTGRespondStepController)getController();
		CTGRespondStep step = controller.getStep();
		super.save(step);
	}

}
