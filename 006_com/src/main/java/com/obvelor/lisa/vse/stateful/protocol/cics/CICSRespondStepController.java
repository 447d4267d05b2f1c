/*
 * Controller for the CICS respond step. It supplies icons, the editor name and help text from
 * resource bundles, creates steps with zero think time and this controller as the next node, and
 * lists the CICS state properties the step references.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import javax.swing.Icon;

public final class CICSRespondStepController extends StepDelegateController<CICSRespondStep> {
	
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.cics.CICSRespondStepController";
	
	private static final String EDITOR_NAME = ModuleVSE.resources.get("autogen.vse.stateful.protocol.cics.CICSRespondStepController.str.0");
	
	public Icon getSmallIcon() {
		// Reuses the listen step controller's icon keys, as the step annotation also does.
		return ModuleVSE.resources.getIcon("autogen.vse.stateful.protocol.cics.CICSListenStepController.str.1");
	}

	public Icon getLargeIcon() {
		return ModuleVSE.resources.getIcon("autogen.vse.stateful.protocol.cics.CICSListenStepController.str.2");
	}

	public String getEditorName() {
		return EDITOR_NAME;
	}

	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.editor.nodes.cicsrespondstep");
	}

	protected CICSRespondStep createImpl() {
		CICSRespondStep s = new CICSRespondStep();
		// A new step gets zero think time, and the next node is set to this controller.
		setThinkTime(0L, 0L);
		setNextNode(this);
		return s;
	}

	@Override
	public void subFillPropsReferenced(Collection<String> c) {
		// Adds the five CICS state property names to the base properties so they are reported as
		// referenced.
		super.subFillPropsReferenced(c);
		c.add("lisa.vse.cics.request.metadata");
		c.add("lisa.vse.cics.command.type");
		c.add("lisa.vse.cics.playback.token");
		c.add("lisa.vse.cics.agent.token");
		c.add("lisa.vse.cics.client.token");
	}

}
