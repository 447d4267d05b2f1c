/*
 * Supplies the CTG respond step to the step framework. Icons, the editor name and the help text
 * come from module resources. createImpl builds a fresh step with zero think time and sets this
 * controller as the next node. subFillPropsReferenced adds the state key from which the step reads
 * its interaction.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import javax.swing.Icon;

/**
 * CTG-specific implementation of Respond step controller.
 */
public final class CTGRespondStepController extends StepDelegateController<CTGRespondStep> {

	@NonNls public static final String	copyrightNotice	= "Copyright 2013 Example Corp.  All rights reserved";
	@NonNls public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.ctg.CTGRespondStepController"; //$NON-NLS-1$
	
	private static final String EDITOR_NAME = ModuleVSE.resources.get("CTGRespondStepController.Editor.Name"); //$NON-NLS-1$
	
	
	
	public Icon getSmallIcon() { return ModuleVSE.resources.getIcon("CTGRespondStepController.Icon.Small"); } //$NON-NLS-1$
	public Icon getLargeIcon() { return ModuleVSE.resources.getIcon("CTGRespondStepController.Icon.Large"); } //$NON-NLS-1$
	public String getEditorName() { return EDITOR_NAME; }
	public String getHelpString() { return ModuleVSE.resources.get("CTGRespondStepController.Help"); } //$NON-NLS-1$


	@Override
	protected CTGRespondStep createImpl() {
		CTGRespondStep step = new CTGRespondStep();
		// Both think-time bounds are zero, so the step adds no delay of its own before replying.
		setThinkTime(0L, 0L);
		// The next node is set to this controller itself.
		setNextNode(this);
		return step;
	}
	
	
	
	@Override // the current interaction is read from state by the step
	public void subFillPropsReferenced(Collection<String> list) {
		super.subFillPropsReferenced(list);
		list.add("lisa.vse.ctg.current.interaction"); //$NON-NLS-1$
	}

}
