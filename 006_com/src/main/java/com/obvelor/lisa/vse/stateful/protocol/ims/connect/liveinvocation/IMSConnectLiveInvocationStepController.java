/*
 * Supplies the design-time controller for the IMS Connect live invocation step: help text and
 * editor name resolved from ModuleVSE resources when the class loads, and new step instances.
 * createImpl uses the no-argument constructor, which sets the IMS Connect response delimiter and
 * binary responses, then zeroes the controller's think time and passes the controller to
 * setNextNode.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect.liveinvocation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation.AbstractTCPLiveInvocationStepController;

public class IMSConnectLiveInvocationStepController extends AbstractTCPLiveInvocationStepController<IMSConnectLiveInvocationStep> {
	
    /** Class as a define String. */
    @NonNls
	public static final String        CLASS                     = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.liveinvocation.IMSConnectLiveInvocationStepController";
    private static final String EDITOR_NAME = ModuleVSE.resources.get("IMSConnectLiveInvocationStepController.editor.name");
    public static final String STEP_INSTANCE_KEY = IMSConnectLiveInvocationStep.class.getName()+".key";

	private static final String HELP_STRING = ModuleVSE.resources.get("IMSConnectLiveInvocationStepController.help.string");

	@Override
	public String getHelpString() {
		return HELP_STRING;
	}

	@Override
	protected IMSConnectLiveInvocationStep createImpl() {
		IMSConnectLiveInvocationStep o = new IMSConnectLiveInvocationStep();
		setThinkTime(0L, 0L);
		setNextNode(this);
		return o;
	}
	
	@Override
	public String getEditorName() {
		return EDITOR_NAME;
	}

}
