/*
 * Controller for the APPC respond step: it builds new step instances and gives the editor name,
 * icons and help text. It also reports the two state properties the step reads, so they appear
 * among referenced properties.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.respond;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import javax.swing.Icon;

public class APPCRespondStepController extends StepDelegateController<APPCRespondStep>
{
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.appc.respond.APPCRespondStepController";
	@NonNls
	private static final String EDITOR_NAME = "APPCRespondStepController";

	private static final String HELP_STRING = ModuleVSE.resources.get("APPCRespondStep.help");
	public String getHelpString()
	{
		return HELP_STRING;
	}

	public Icon getLargeIcon()
	{
		return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg");
	}
	public Icon getSmallIcon()
	{
		return ModuleLegacy.resources.getIcon("icon.tctree.vse");
	}
	public String getEditorName()
	{
		return EDITOR_NAME;
	}

	@Override
	protected APPCRespondStep createImpl()
	{
		APPCRespondStep step = new APPCRespondStep();
		// Think time and next node are set on the controller, not on the new step, and the next
		// node is the controller itself.
		setThinkTime(0, 0);
		setNextNode(this);

		return step;
	}

	@Override
	public void subFillPropsReferenced(Collection<String> c)
	{
		super.subFillPropsReferenced(c);

		// These match the state keys the step reads for its endpoint and pending request.
		c.add("lisa.vse.appc.current.txn.endpoint");
		c.add("lisa.vse.appc.current.pending.request");
	}
}
