/*
 * Supplies the design-time controller for the IMS Connect listen step: help text, the two icons
 * and the editor name from ModuleVSE resources, plus new step instances. createImpl builds a step
 * with the no-argument constructor, so its listen port starts empty, then zeroes the controller's
 * think time and passes the controller to setNextNode before returning the step.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect.listen;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.tcp.listen.AbstractTCPListenStepController;

import javax.swing.Icon;

public class IMSConnectListenStepController extends AbstractTCPListenStepController<IMSConnectListenStep> {
	/** Class as a define String. */
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.listen.IMSConnectListenStepController";
	/**
	 * Kept as a resource key rather than resolved text; getEditorName returns this key unchanged.
	 */
	@NonNls
	private static final String EDITOR_NAME = "IMSConnectListenStepController.editor.name";
	private static final String HELP_STRING = ModuleVSE.resources.get("IMSConnectListenStepController.help.string");

	@Override
	public String getHelpString() {
		return HELP_STRING;
	}

	@Override
	public Icon getLargeIcon() {
		return ModuleVSE.resources.getIcon("IMSConnectListenStepController.icon.large");
	}

	@Override
	public Icon getSmallIcon() {
		return ModuleVSE.resources.getIcon("IMSConnectListenStepController.icon.small");
	}

	@Override
	protected IMSConnectListenStep createImpl() {
		IMSConnectListenStep o = new IMSConnectListenStep();
		setThinkTime(0L, 0L);
		setNextNode(this);
		return o;
	}

	@Override
	public String getEditorName() {
		return EDITOR_NAME;
	}
}
