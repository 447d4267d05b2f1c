/*
 * Links DrdaLiveInvocationStep to the editor framework by supplying its help text, its editor name
 * and new step instances, and publishes STEP_INSTANCE_KEY, which is built from the step class name
 * plus ".key".
 */
package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation.AbstractTCPLiveInvocationStepController;

/**
 * The Class DrdaLiveInvocationStepController.
 */
public class DrdaLiveInvocationStepController extends AbstractTCPLiveInvocationStepController<DrdaLiveInvocationStep>
{

	/** The Constant CLASS. */
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaLiveInvocationStepController";
	
	/** The Constant EDITOR_NAME. */
	@NonNls
	private static final String EDITOR_NAME = "DrdaLiveInvocationStepEditor";
		
	/** The Constant STEP_INSTANCE_KEY. */
	public static final String STEP_INSTANCE_KEY = DrdaLiveInvocationStep.class.getName() + ".key";
	
	/** The Constant HELP_STRING. */
	private static final String HELP_STRING = ModuleLegacy.resources.get("vse.drda.live.invocation.help.string", new String[0]);
	

	@Override
	public String getHelpString() {
		return HELP_STRING;
	}
	
	
	@Override
	protected DrdaLiveInvocationStep createImpl()
	{
		// A bare step from the no-argument constructor, whose target, addresses and delimiter are
		// filled in later by initialize or the editor; think time is zeroed and this controller is
		// set as the next node before it is returned.
		DrdaLiveInvocationStep step = new DrdaLiveInvocationStep() ;
		
		setThinkTime(0, 0);
		setNextNode(this) ;
		
		return step ;
	}
	
	
	@Override
	public String getEditorName()
	{
		return EDITOR_NAME;
	}

}
