/*
 * Supplies the HTTP listen step's icons, editor name and help text from the module resources,
 * creates new step instances, and adds the state keys the step uses to a property collection.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import javax.swing.Icon;

/**
 * Controller for the TestNode.
 */
public final class HttpListenStepController extends StepDelegateController<HttpListenStep>
{
	@NonNls
	public static final String CLASS="com.obvelor.lisa.vse.stateful.protocol.http.HttpListenStepController";
	
	private final static String EDITOR_NAME = ModuleVSE.resources.get("HttpListenStepController.Editor.Name");

	public Icon getSmallIcon()
	{
		return ModuleVSE.resources.getIcon("HttpListenStepController.Icon.Small");
	}

	public Icon getLargeIcon()
	{
		return ModuleVSE.resources.getIcon("HttpListenStepController.Icon.Large");
	}

	public String getEditorName()
	{
		return EDITOR_NAME;
	}

	public String getHelpString()
	{
		return ModuleVSE.resources.get("HttpListenStepController.Help");
	}

	@Override
	protected HttpListenStep createImpl()
	{
		HttpListenStep step = new HttpListenStep();
		// Think time and next node are set on this controller, not on the new step.
		setThinkTime(0, 0);
		setNextNode(this);
		return step;
	}

	@Override
	public void subFillPropsSet(Collection col)
	{
		super.subFillPropsSet(col);

		// These are the keys under which HttpListenStep.createRequest stores the transaction, its
		// body and its raw request.
		col.add(HttpListenStep.CURRENT_TRANSACTION_PROPERTY);
		col.add(HttpListenStep.CURRENT_TRANSACTION_PROPERTY_BODY);
		col.add(HttpListenStep.CURRENT_TRANSACTION_PROPERTY_RAW);
		col.add("lisa.vse.request");
	}
}
